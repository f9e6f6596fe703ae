/*
 * Builds SectionFrontActivity against TestServer and checks the breaking-news bar, the live-TV bar
 * and the alert table filled from the server's feeds. It checks that the close buttons hide them,
 * that a closed alert stays hidden across a refresh, and that a video row in the table starts
 * VideoPlayerActivity.
 */
package com.calvabex.alertbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvabex.TestServer;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.mflib_common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The alert bars and the alert table above the main screen's list, from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AlertBarTest {

    private SectionFrontActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.startPastSetup();
        activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
    }

    private static String text(View view, int id) {
        // Casts the found view, so it throws if the id is missing or not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aBreakingNewsAlertShowsInTheBarAndStaysClosedOnceClosed() {
        ViewGroup news = activity.findViewById(R.id.breakingNewsLayout);
        ViewGroup tv = activity.findViewById(R.id.liveTVLayout);
        // The feeds load asynchronously; titles are read only once the news bar is visible.
        TestServer.idleUntil(() -> news.getVisibility() == View.VISIBLE);
        assertEquals("River bridge closed after crash", text(news, R.id.alertBarTitle));
        assertEquals("Valley News Live", text(tv, R.id.alertBarTitle));

        news.findViewById(R.id.closeNewsAlertBar).performClick();
        // Closing hides the bar at once, with no idling needed.
        assertEquals(View.GONE, news.getVisibility());

        // A pull to refresh reads the feeds again: the live-TV bar is built anew, the closed alert
        // stays closed.
        View tvBar = tv.getChildAt(0);
        activity.onRefresh();
        // Keeps the old first child so the wait ends only once the live-TV bar has been replaced
        // by a new view object.
        TestServer.idleUntil(() -> tv.getChildAt(0) != tvBar);
        assertEquals(View.VISIBLE, tv.getVisibility());
        assertEquals(View.GONE, news.getVisibility());
    }

    @Test
    public void theAlertTableListsTheAlertsPlaysAVideoAlertAndCloses() {
        ViewGroup table = activity.findViewById(R.id.alertTableListLayout);
        TestServer.idleUntil(() -> table.getVisibility() == View.VISIBLE);
        assertEquals("Alerts", text(table, R.id.alertBarLabel));
        // Rows are read by position; child 1 holds the first alert's title and child 2 is the
        // video alert clicked next.
        assertEquals("Schools close early for snow", ((TextView) table.getChildAt(1)).getText().toString());

        table.getChildAt(2).performClick();
        // Takes the intent the row click started.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The -1 default makes a missing origin extra fail the assert.
        assertEquals(VideoPlayerActivity.VIDEO_ORIGIN_ALERT_TABLE, player.getIntExtra(VideoPlayerActivity.VIDEO_ORIGIN, -1));

        table.findViewById(R.id.closeAlertTable).performClick();
        assertEquals(View.GONE, table.getVisibility());
    }
}
