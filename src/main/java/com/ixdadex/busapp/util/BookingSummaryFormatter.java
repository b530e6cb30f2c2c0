/*
 * Builds a one-string summary of a bookable trip for display. It gives the departure time, source
 * station, time-of-day label and bus type, then the route name, bus number, chosen seats and total
 * price. Names are Myanmar or English according to the app setting.
 */
package com.ixdadex.busapp.util;

import android.app.Activity;

import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.rest.models.BookableOptionRep;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BookingSummaryFormatter {

    public static String formatBookingSummary(Activity activity, BookableOptionRep item, ArrayList<String> selectedSeats) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, h:mm a", Locale.ENGLISH);
        // Groups thousands and drops the fraction with half-even rounding: 25000 gives "25,000"
        // and 1234.5 gives "1,234".
        DecimalFormat amountFormat = new DecimalFormat("###,###");

        MainApplication app = (MainApplication) activity.getApplication();
        // This checks usesMyanmarFont, whereas FontHelper checks isZawgyi; both
        // decide whether Myanmar text is shown.
        boolean useMyanmarText = app.usesMyanmarFont();

        String busTypeText = item.busType;
        String sourceText = item.source.nameEN;

        // The bus type falls back to English when no Myanmar text exists, but the Myanmar station
        // and route names are used with no such check.
        if (useMyanmarText) {
            if (item.busTypeMM != null && !item.busTypeMM.isEmpty())
                busTypeText = app.unescapeText(item.busTypeMM);

            sourceText = app.unescapeText(item.source.nameMM);
        }

        Date departDate = item.scheduleRep.subRouteDepartureDateTime;

        // For example "Mar 05, 7:30 PM (Yangon) - <bus time label> - VIP", in the device's default
        // time zone.
        String description = dateFormat.format(departDate.getTime()) + " (" + sourceText + ") - " + TimeOfDayHelper.getBusTimeLabel(activity, departDate) + " - " + busTypeText;

        String busNo = "Bus No. N/A";
        if (item.busNo != null && !item.busNo.isEmpty()) {
            busNo = "Bus No. " + item.busNo;
        }

        description += "\n" + (useMyanmarText ? app.unescapeText(item.routeNameMM) : item.routeNameEN) + " | " +
                (busNo);

        // A null list leaves out the seat part, while an empty list still adds "Seat Number: "
        // with nothing after it.
        if (selectedSeats != null) {
            StringBuilder sb = new StringBuilder();

            for (String s : selectedSeats) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(s);
            }

            description += " | Seat Number: " + sb.toString();
        }

        String tailInfo = "Total: " + amountFormat.format(item.totalprice.amount);

        // Second line looks like "Route | Bus No. 12 | Seat Number: A1, A2 | Total: 25,000".
        return description + " | " + tailInfo;
    }

}
