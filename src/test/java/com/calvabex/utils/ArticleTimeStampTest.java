/*
 * Checks ArticleTimeStamp's three behaviours: the label for an article's age, the colour that
 * marks recent articles, and conversion of a server timestamp into the device zone. useUtc and
 * restoreZone wrap every test. They save the JVM-wide default zone, force UTC, and put the saved
 * zone back afterwards, so expected strings formatted here with SimpleDateFormat use a fixed zone.
 * minutesAgo builds each age from the clock at the moment it is called.
 */
package com.calvabex.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ArticleTimeStampTest {

    /**
     * Milliseconds per minute, so minutesAgo(180) subtracts 180 × 60,000 = 10,800,000 ms from now.
     */
    private static final long MINUTE = 60_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private TimeZone defaultZone;

    @Before
    public void useUtc() {
        // Saved before overwriting because TimeZone.setDefault changes the zone for the whole JVM,
        // and later tests would otherwise inherit it.
        defaultZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    private static Timestamp minutesAgo(long minutes) {
        return new Timestamp(System.currentTimeMillis() - minutes * MINUTE);
    }

    @Test
    public void recentArticlesReadAsMinutesAgo() {
        // Ages under an hour count minutes, with "min" for 1 and "mins" otherwise; passing true
        // upper-cases the label.
        assertEquals("1 min ago", ArticleTimeStamp.getTimeStamp(context, minutesAgo(1), false));
        assertEquals("5 mins ago", ArticleTimeStamp.getTimeStamp(context, minutesAgo(5), false));
        assertEquals("5 MINS AGO", ArticleTimeStamp.getTimeStamp(context, minutesAgo(5), true));
    }

    @Test
    public void olderArticlesShowTheTimeOfDayThenTheDate() {
        // At 180 minutes the label switches to the time of day with its zone; at 48 hours, the
        // next case, it switches to weekday, month and day.
        Timestamp threeHours = minutesAgo(180);
        assertEquals(new java.text.SimpleDateFormat("h:mm a zzz", java.util.Locale.US).format(threeHours),
                ArticleTimeStamp.getTimeStamp(context, threeHours, false));

        Timestamp twoDays = minutesAgo(48 * 60);
        assertEquals(new java.text.SimpleDateFormat("EEE, MMM dd", java.util.Locale.US).format(twoDays),
                ArticleTimeStamp.getTimeStamp(context, twoDays, false));
        // A null timestamp gives an empty string rather than an exception.
        assertEquals("", ArticleTimeStamp.getTimeStamp(context, null, false));
    }

    @Test
    public void onlyArticlesOfTheLastHalfHourAreRed() {
        // The cutoff includes 30 minutes: 30 is red, 31 is grey, and null is grey.
        assertEquals("#ff0000", ArticleTimeStamp.getTimeStampColor(context, minutesAgo(30)));
        assertEquals("#808080", ArticleTimeStamp.getTimeStampColor(context, minutesAgo(31)));
        assertEquals("#808080", ArticleTimeStamp.getTimeStampColor(context, null));
    }

    @Test
    public void serverTimeIsConvertedToTheDeviceZone() {
        // Overrides the UTC set by useUtc; restoreZone still restores the zone saved before the
        // test.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Timestamp server = Timestamp.valueOf("2018-11-08 11:17:35.0");

        Timestamp local = ArticleTimeStamp.convertToLocalTime(server, "UTC");

        // 11:17:35 read as UTC is 06:17:35 in New York, which is five hours behind at standard
        // time.
        assertEquals(Timestamp.valueOf("2018-11-08 06:17:35.0"), local);
        // An unknown zone id returns the input unchanged instead of converting it or failing.
        assertEquals(server, ArticleTimeStamp.convertToLocalTime(server, "Nowhere/Zone"));
    }
}
