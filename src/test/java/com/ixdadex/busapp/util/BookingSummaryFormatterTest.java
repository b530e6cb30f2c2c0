/*
 * Robolectric tests of BookingSummaryFormatter.formatBookingSummary on one fixed option: Yangon, a
 * VIP bus, a 40000 total, departing 1 March 2030 at 08:05. The expected strings show the layout.
 * The first line holds date and time, the source name, the bus period label and the bus type.
 * After a newline come the route, bus number, an optional seat part and the total. Names switch
 * between the MM and EN fields by the saved locale. That locale defaults to Myanmar, so tests that
 * expect English save en first.
 */
package com.ixdadex.busapp.util;

import android.app.Activity;

import com.ixdadex.busapp.MainActivity;
import com.ixdadex.busapp.locale.LocaleManager;
import com.ixdadex.busapp.rest.models.AmountRep;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.rest.models.ScheduleRep;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

/** BookingSummaryFormatter: the seat part, Myanmar against English names, and a missing bus number. */
@RunWith(RobolectricTestRunner.class)
public class BookingSummaryFormatterTest {
    private Activity activity;
    private BookableOptionRep option;

    @Before
    public void setUp() {
        // A fully set-up MainActivity is built because the formatter takes an Activity and reads
        // the saved locale and resources through it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Calendar departure = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the time is exactly 08:05 and prints as
        // 8:05 AM; 08:05 falls in the morning period, hence "Morning bus".
        departure.clear();
        departure.set(2030, Calendar.MARCH, 1, 8, 5);
        option = new BookableOptionRep();
        option.scheduleRep = new ScheduleRep();
        option.scheduleRep.subRouteDepartureDateTime = departure.getTime();
        option.source = new LocationRep();
        option.source.nameEN = "Yangon";
        option.source.nameMM = "ရန်ကုန်";
        option.busType = "VIP";
        option.busTypeMM = "ဗွီအိုင်ပီ";
        option.busNo = "YGN-1234";
        option.routeNameEN = "Yangon-Mandalay";
        option.routeNameMM = "ရန်ကုန်-မန္တလေး";
        option.totalprice = new AmountRep();
        // Every expected string shows this amount with a grouping separator, as 40,000.
        option.totalprice.amount = 40000;
    }

    @After
    public void clearFlag() {
        LocaleManager.clearLocaleChanged();
    }

    private String format(ArrayList<String> seats) {
        return BookingSummaryFormatter.formatBookingSummary(activity, option, seats);
    }

    @Test
    public void seatPartMissingForNullSeatsAndBlankForNone() {
        LocaleManager.saveLocale(activity, new Locale("en"));
        String head = "Mar 01, 8:05 AM (Yangon) - Morning bus - VIP\nYangon-Mandalay | Bus No. YGN-1234";

        // A null seat list drops the Seat Number part entirely. An empty list keeps the label with
        // nothing after it, which leaves two spaces before the bar. Seats are joined with ", ".
        assertEquals(head + " | Total: 40,000", format(null));
        assertEquals(head + " | Seat Number:  | Total: 40,000", format(new ArrayList<>()));
        assertEquals(head + " | Seat Number: 1A, 1B | Total: 40,000", format(new ArrayList<>(Arrays.asList("1A", "1B"))));
    }

    @Test
    public void myanmarLocaleShowsMyanmarNamesAndEnglishShowsEnglish() {
        // No locale is saved here, so the Myanmar default applies and the source, route and bus
        // type all use their MM fields.
        assertEquals("Mar 01, 8:05 AM (ရန်ကုန်) - Morning bus - ဗွီအိုင်ပီ\nရန်ကုန်-မန္တလေး | Bus No. YGN-1234 | Total: 40,000",
                format(null));
        // An empty busTypeMM falls back to the English busType, while the source and route stay
        // Myanmar.
        option.busTypeMM = "";
        assertEquals("Mar 01, 8:05 AM (ရန်ကုန်) - Morning bus - VIP\nရန်ကုန်-မန္တလေး | Bus No. YGN-1234 | Total: 40,000",
                format(null));

        LocaleManager.saveLocale(activity, new Locale("en"));
        option.busTypeMM = "ဗွီအိုင်ပီ";
        assertEquals("Mar 01, 8:05 AM (Yangon) - Morning bus - VIP\nYangon-Mandalay | Bus No. YGN-1234 | Total: 40,000",
                format(null));
    }

    @Test
    public void missingBusNumberReadsNotAvailable() {
        LocaleManager.saveLocale(activity, new Locale("en"));
        // Both null and empty bus numbers must read "N/A".
        for (String busNo : new String[]{null, ""}) {
            option.busNo = busNo;
            assertEquals("Mar 01, 8:05 AM (Yangon) - Morning bus - VIP\nYangon-Mandalay | Bus No. N/A | Total: 40,000",
                    format(null));
        }
    }
}
