package com.ixdadex.busapp.widgets;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows a date in two views and lets a tap on either pick another day.
 */
public class DatePickerHelper {

    /**
     * The picked day is written into the given Calendar, so the caller reads the new date from
     * it; its time of day is kept. statusView may be null.
     */
    public static void bindDatePicker(final Activity activity, final Calendar calendar, final TextView monthDayView,
                                      final TextView dayNameView, final TextView statusView, final DateChangeListener listener) {
        // The current date shows at once, before any tap.
        showDate(calendar, monthDayView, dayNameView);

        View.OnClickListener openPicker = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // Hour, minute and second are left as they were. month is 0-based as the
                        // picker gives it, e.g. 11 is December.
                        calendar.set(year, month, dayOfMonth);
                        showDate(calendar, monthDayView, dayNameView);
                        // A message about the previous date no longer applies.
                        if (statusView != null) {
                            statusView.setText("");
                        }
                        // Unlike statusView, listener is called without a null check, so a
                        // listener must always be given. It runs after the views show the new day.
                        listener.onDateChanged();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        };
        // Both views open the same picker.
        monthDayView.setOnClickListener(openPicker);
        dayNameView.setOnClickListener(openPicker);
    }

    /**
     * English names whatever the device locale, e.g. "Dec 12" and "Saturday".
     */
    private static void showDate(Calendar calendar, TextView monthDayView, TextView dayNameView) {
        // A new formatter on each call, in English, whatever language the app is shown in.
        monthDayView.setText(new SimpleDateFormat("MMM d", Locale.ENGLISH).format(calendar.getTime()));
        dayNameView.setText(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(calendar.getTime()));
    }

    public interface DateChangeListener {
        void onDateChanged();
    }
}
