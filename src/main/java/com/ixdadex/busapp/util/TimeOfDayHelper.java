/*
 * Sorts a date into morning, afternoon or night and returns a string or a sun/moon icon for it.
 * All three methods share one split on the 12-hour clock: the 12 AM hour is night, 1–11 AM is
 * morning, 12–3 PM is afternoon and 4–11 PM is night. Hour and AM/PM come from the two shared
 * formats below, read in the device's default time zone.
 */
package com.ixdadex.busapp.util;

import android.content.Context;

import com.ixdadex.busapp.shwemyanmar.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeOfDayHelper {

    /**
     * ENGLISH keeps the meridiem text exactly "AM" or "PM" for the comparisons below, whatever the
     * device language; "h" yields 1 to 12, never 0.
     */
    private final static SimpleDateFormat hourFormat = new SimpleDateFormat("h", Locale.ENGLISH);
    private final static SimpleDateFormat amPmFormat = new SimpleDateFormat("a", Locale.ENGLISH);

    public static String getBusTimeLabel(Context context, Date d) {
        String res = null;

        // Example: 15:30 formats as "3" and "PM", giving afternoon. 00:20 gives "12" and "AM",
        // which is night. 16:00 gives "4" and "PM", also night.
        int hour = Integer.parseInt(hourFormat.format(d));
        String meridiem = amPmFormat.format(d);

        // Any meridiem other than "AM" takes the PM branch.
        if ("AM".equals(meridiem)) {
            if (hour == 12) { // 12:00 am - 12:59 am (night)
                res = context.getString(R.string.label_night_bus);
            } else { // 1:00 am - 11:59 am (morning)
                res = context.getString(R.string.label_morning_bus);
            }
        } else {
            if (hour == 12 || hour == 1 || hour == 2 || hour == 3) { // 12:00 pm - 3:59 pm (afternoon)
                res = context.getString(R.string.label_afternoon);
            } else { // 4:00 pm - 11:59 pm (night)
                res = context.getString(R.string.label_night_bus);
            }
        }

        return res;
    }

    /**
     * Same split as getBusTimeLabel, but night and morning use general labels instead of the bus
     * ones; the afternoon label is shared.
     */
    public static String getTimeOfDayLabel(Context context, Date d) {
        String res = null;

        int hour = Integer.parseInt(hourFormat.format(d));
        String meridiem = amPmFormat.format(d);

        if ("AM".equals(meridiem)) {
            if (hour == 12) { // 12:00 am - 12:59 am (night)
                res = context.getString(R.string.label_night);
            } else { // 1:00 am - 11:59 am (morning)
                res = context.getString(R.string.label_morning);
            }
        } else {
            if (hour == 12 || hour == 1 || hour == 2 || hour == 3) { // 12:00 pm - 3:59 pm (afternoon)
                res = context.getString(R.string.label_afternoon);
            } else { // 4:00 pm - 11:59 pm (night)
                res = context.getString(R.string.label_night);
            }
        }

        return res;
    }

    /**
     * Returns a drawable resource id: sun for morning and afternoon, moon for night, e.g. 9:00 AM
     * gives the sun.
     */
    public static int getTimeOfDayIcon(Context context, Date d) {
        int res;

        int hour = Integer.parseInt(hourFormat.format(d));
        String meridiem = amPmFormat.format(d);

        if ("AM".equals(meridiem)) {
            if (hour == 12) { // 12:00 am - 12:59 am (night)
                res = R.drawable.ic_action_moon;
            } else { // 1:00 am - 11:59 am (morning)
                res = R.drawable.ic_action_sun;
            }
        } else {
            if (hour == 12 || hour == 1 || hour == 2 || hour == 3) { // 12:00 pm - 3:59 pm (afternoon)
                res = R.drawable.ic_action_sun;
            } else { // 4:00 pm - 11:59 pm (night)
                res = R.drawable.ic_action_moon;
            }
        }

        return res;
    }

}
