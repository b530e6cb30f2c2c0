/*
 * Checks TimeOfDayHelper's three answers for a time: the period label, the bus label and the icon
 * resource, at both edges of each period. The cases imply that night runs from 16:00 through
 * 00:59, morning from 01:00 through 11:59 and afternoon from 12:00 through 15:59. Afternoon has no
 * bus label of its own and reuses the plain afternoon string, and only night gets the moon icon.
 */
package com.ixdadex.busapp.util;

import android.content.Context;

import com.ixdadex.busapp.shwemyanmar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** TimeOfDayHelper: label, bus label and icon at the first and last minute of each period. */
@RunWith(RobolectricTestRunner.class)
public class TimeOfDayHelperTest {

    /**
     * Builds a local Date on a fixed day; clear() runs first so seconds and milliseconds are zero
     * and only hour and minute vary between cases.
     */
    private static Date at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2030, Calendar.MARCH, 1, hour, minute);
        return calendar.getTime();
    }

    @Test
    public void eachPeriodHoldsFromItsFirstToItsLastMinute() {
        Context context = RuntimeEnvironment.getApplication();
        String night = context.getString(R.string.label_night);
        String nightBus = context.getString(R.string.label_night_bus);
        String morning = context.getString(R.string.label_morning);
        String morningBus = context.getString(R.string.label_morning_bus);
        String afternoon = context.getString(R.string.label_afternoon);
        int moon = R.drawable.ic_action_moon;
        int sun = R.drawable.ic_action_sun;
        // Each row holds hour, minute, expected label, expected bus label and expected icon id;
        // the 13:00 and 14:00 rows probe inside the afternoon as well as its edges.
        Object[][] cases = {
                {0, 0, night, nightBus, moon},
                {0, 59, night, nightBus, moon},
                {1, 0, morning, morningBus, sun},
                {11, 59, morning, morningBus, sun},
                {12, 0, afternoon, afternoon, sun},
                {13, 0, afternoon, afternoon, sun},
                {14, 0, afternoon, afternoon, sun},
                {15, 59, afternoon, afternoon, sun},
                {16, 0, night, nightBus, moon},
                {23, 59, night, nightBus, moon},
        };
        for (Object[] c : cases) {
            Date time = at((Integer) c[0], (Integer) c[1]);
            // Serves as the assertion message so a failure names the time, e.g. "0:59" (minutes
            // are not zero-padded).
            String when = c[0] + ":" + c[1];
            assertEquals(when, c[2], TimeOfDayHelper.getTimeOfDayLabel(context, time));
            assertEquals(when, c[3], TimeOfDayHelper.getBusTimeLabel(context, time));
            assertEquals(when, c[4], TimeOfDayHelper.getTimeOfDayIcon(context, time));
        }
    }
}
