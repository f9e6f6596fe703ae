package com.calvabex.utils;

import android.content.Context;

import com.calvabex.mflib_common.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ArticleTimeStamp {

    /**
     * Formats in the device time zone with US month and day names. A new formatter is made on each
     * call.
     */
    private static String formatTimeStamp(Timestamp ts, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ts);

        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * Convert server timestamp to local timestamp; returns the given timestamp if parsing fails
     */
    public static Timestamp convertToLocalTime(Timestamp timestamp, String timezoneId) {
        // On any failure, including an unknown zone id, the input timestamp is returned unchanged.
        try {
            //remove the milliseconds - eg: 2018-11-08 11:17:35.0 UTC
            String stringDate = timestamp.toString().replaceFirst("\\.\\d+$", "");
            // For example, "2018-11-08 11:17:35.0" with "UTC" becomes "2018-11-08 11:17:35 UTC".
            stringDate = stringDate + " " + timezoneId;

            String dateFormat = "yyyy-MM-dd HH:mm:ss ZZZ";
            SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(dateFormat, Locale.US);
            dateTimeFormatter.setTimeZone(TimeZone.getDefault());
            Date localDate = dateTimeFormatter.parse(stringDate);
            timestamp = new Timestamp(localDate.getTime());
        } catch (Exception ignored) {
        }

        return timestamp;
    }

    /**
     * Returns "" for a null date. Ages use whole seconds, minutes and hours, and a date in the
     * future gives negative values.
     */
    public static String getTimeStamp(Context context, Timestamp publishedDate, boolean isCaps) {

        if (publishedDate == null) {
            //published date is required
            return "";
        }

        String timeStamp = "";
        boolean isScrippsDateFormat = context.getResources().getBoolean(R.bool.scrippsDateFormat);

        //get current time
        Calendar cal = Calendar.getInstance();
        Timestamp currentTimestamp = new Timestamp(cal.getTime().getTime());

        long milliSecondsDiff = currentTimestamp.getTime() - publishedDate.getTime();
        //get seconds difference
        long secondsDiff = milliSecondsDiff / 1000;
        //get minutes difference
        long minutesDiff = secondsDiff / 60;
        //get hours
        long hoursDiff = minutesDiff / 60;

        //Scripps app date format
        if (isScrippsDateFormat) {
            if (minutesDiff < 60) {
                // Under 120 seconds always reads "1 min ago", so "1 mins ago" never appears. For
                // example, 125 seconds gives 2 minutes, which reads "2 mins ago".
                if (secondsDiff < 120) {
                    timeStamp = "1 min ago";
                } else {
                    timeStamp = String.valueOf(minutesDiff) + " mins ago";
                }

                //if caps enabled format the string to upper case
                if (isCaps) {
                    timeStamp = timeStamp.toUpperCase(Locale.US);
                }
            } else if (hoursDiff < 12) {
                //format the date in h:mm a zzz
                timeStamp = formatTimeStamp(publishedDate, "h:mm a zzz");
            } else {
                //Format the date in EEE, MMM date
                timeStamp = formatTimeStamp(publishedDate, "EEE, MMM dd");
            }
        } else {
            //Default date format
            String dateFormat = "EEE, MMM dd";
            // In this mode isCaps picks the long format with the year for items 12 hours old or
            // more. Nothing is upper-cased here.
            if (hoursDiff < 12) {
                dateFormat = "h:mm a zzz";
            } else if (isCaps) {
                dateFormat = "EEE MMM dd, yyyy h:mm a zzz";
            }

            timeStamp = formatTimeStamp(publishedDate, dateFormat);
        }

        return timeStamp;
    }

    /**
     * Red only when the scrippsDateFormat resource is set and the date is at most 30 whole minutes
     * old, which includes future dates. Otherwise, and for a null date, it is grey.
     */
    public static String getTimeStampColor(Context context, Timestamp publishedDate) {
        String hexColor = "#808080";
        boolean isScrippsDateFormat = context.getResources().getBoolean(R.bool.scrippsDateFormat);

        //if Scripps format and published date is passed
        //then highlight recently published articles
        if (isScrippsDateFormat && publishedDate != null) {
            //get current time
            Calendar cal = Calendar.getInstance();
            Timestamp currentTimestamp = new Timestamp(cal.getTime().getTime());

            //get minutes difference
            long minutesDiff = currentTimestamp.getTime() - publishedDate.getTime();
            minutesDiff = (minutesDiff / 1000) / 60;

            if (minutesDiff <= 30) {
                hexColor = "#ff0000";
            }
        }

        return hexColor;
    }
}
