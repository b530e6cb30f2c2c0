/*
 * Searches trips for the search request held in MainApplication and shows them as a list sorted by
 * departure time. loadTrips shows a progress bar and calls the trip search through
 * AuthCallAsyncTask. Success goes to showTrips, which fills the list through showResults and
 * toggles the no-trips message, and failure goes to showLoadError. Changing the date in the header
 * builds a new SearchRequest, stores it and loads again. Tapping a row saves the chosen option on
 * the application and opens the screen that getSeatAssignmentActivityClass returns, which
 * subclasses can override.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixdadex.busapp.data.SearchRequest;
import com.ixdadex.busapp.http.AuthCallAsyncTask;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.util.FontHelper;
import com.ixdadex.busapp.util.TimeOfDayHelper;
import com.ixdadex.busapp.widgets.DatePickerHelper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

public class TripResultsActivity extends BaseActivity {

    /**
     * The progress wrapper is shown before the request, and both result paths hide it again.
     */
    protected void loadTrips() {
        final View progressBarWrapper = findViewById(R.id.progressBarWrapper);
        progressBarWrapper.setVisibility(View.VISIBLE);

        MainApplication app = (MainApplication) this.getApplication();
        SearchRequest searchRequest = app.getSearchRequest();
        // Dates go to the API as yyyy-MM-dd with English digits, whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String dateString = dateFormat.format(searchRequest.getDate());
        // Source, destination, date, passenger type and ticket count all come from the shared
        // search request.
        Call<List<BookableOptionRep>> call = app.getApiService().searchTrips(searchRequest.getSourceId(), searchRequest.getDestinationId(), dateString, searchRequest.getPassengerType(), searchRequest.getNumberOfTickets());
        AuthCallAsyncTask<List<BookableOptionRep>> task = new AuthCallAsyncTask<>(this, app, call);
        task.setListener(new AuthCallAsyncTask.ResultCallback<List<BookableOptionRep>>() {
            @Override
            public void onSuccess(List<BookableOptionRep> bookableOptionReps) {
                showTrips(bookableOptionReps);
            }

            @Override
            public void onFailure(Exception ex) {
                showLoadError(ex);
            }
        });
        task.execute();
    }

    /**
     * Lists the trips the search returned, or the no-trips message when there are none.
     */
    protected void showTrips(List<BookableOptionRep> bookableOptionReps) {
        View progressBarWrapper = findViewById(R.id.progressBarWrapper);
        progressBarWrapper.setVisibility(View.GONE);
        showResults(bookableOptionReps);

        View statusMessageLayout = findViewById(R.id.statusMessageLayout);
        // An empty result still gets an empty adapter from showResults. Only the visibility of the
        // message depends on the count.
        if (bookableOptionReps.size() > 0) {
            statusMessageLayout.setVisibility(View.GONE);
        } else {
            statusMessageLayout.setVisibility(View.VISIBLE);
            TextView statusMessageTextView = (TextView) findViewById(R.id.statusMessage);
            statusMessageTextView.setText(getResources().getString(R.string.label_no_trip_found));
            Typeface typeface = FontHelper.getTypeface(TripResultsActivity.this, Typeface.NORMAL);
            statusMessageTextView.setTypeface(typeface);
        }
    }

    /**
     * Shows why the search failed in place of the list.
     */
    protected void showLoadError(Exception ex) {
        View progressBarWrapper = findViewById(R.id.progressBarWrapper);
        progressBarWrapper.setVisibility(View.GONE);

        ListView tripResultsListView = (ListView) findViewById(R.id.tripResultsListView);
        // Clears rows from an earlier search so the error message is not shown next to old
        // results.
        tripResultsListView.setAdapter(null);

        View statusMessageLayout = findViewById(R.id.statusMessageLayout);
        statusMessageLayout.setVisibility(View.VISIBLE);

        TextView statusMessageTextView = (TextView) findViewById(R.id.statusMessage);
        String errorMessage = ex.getMessage();
        // Network I/O failures get a fixed message. Any other exception shows its own message.
        if (ex instanceof IOException) {
            errorMessage = "Internet Connection Error";
        }
        statusMessageTextView.setText(errorMessage);
        Typeface typeface = FontHelper.getTypeface(TripResultsActivity.this, Typeface.NORMAL);
        statusMessageTextView.setTypeface(typeface);
    }

    /**
     * The screen a tapped trip opens; the direct-sales results open their own seat map.
     */
    protected Class<?> getSeatAssignmentActivityClass() {
        return SeatAssignmentActivity.class;
    }

    /**
     * Sorts bookableOptions in place and turns each one into a row of strings for SimpleAdapter.
     * The click handler indexes the same sorted list, so a row position and its option always line
     * up.
     */
    protected void showResults(final List<BookableOptionRep> bookableOptions) {
        final MainApplication app = (MainApplication) this.getApplication();
        // The Myanmar font setting decides whether the Myanmar bus type and route names are shown.
        boolean useMyanmarText = app.usesMyanmarFont();

        Collections.sort(bookableOptions, new Comparator<BookableOptionRep>() {
            @Override
            public int compare(BookableOptionRep lhs, BookableOptionRep rhs) {
                // Earlier departures come first, compared by the full route's departure time
                // rather than the boarding time.
                return (int)(lhs.scheduleRep.departureDateTime.getTime() - rhs.scheduleRep.departureDateTime.getTime());
            }
        });

        // timeFormat adds the month and day for the arrival line, while clockFormat gives the time
        // alone, such as "9:05 AM".
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a, MMM d", Locale.ENGLISH);
        SimpleDateFormat clockFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);

        // Groups thousands with commas and shows no decimals, so 15000 becomes "15,000".
        DecimalFormat priceFormatter = new DecimalFormat("###,###");

        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        for (BookableOptionRep bookableOption : bookableOptions) {
            HashMap<String, String> map = new HashMap<>();
            String busType = bookableOption.busType;
            // The Myanmar bus type replaces the English one only when the font setting allows it
            // and the value is non-empty. It is unescaped before use.
            if (useMyanmarText) {
                if (bookableOption.busTypeMM != null && !bookableOption.busTypeMM.isEmpty()) {
                    busType = app.unescapeText(bookableOption.busTypeMM);
                }
            }

            // The title, time-of-day label and icon use the boarding (sub-route) departure, which
            // can differ from the full route's departure.
            Date subrouteDepartureDateTime = bookableOption.scheduleRep.subRouteDepartureDateTime;
            String title = clockFormat.format(subrouteDepartureDateTime) + " (" + TimeOfDayHelper.getTimeOfDayLabel(this, subrouteDepartureDateTime)  + ") - " + busType;
            map.put("name", title);

            // The arrival line pairs the bus-time label for the boarding time with the full
            // arrival date and time.
            String arrivalDescription = TimeOfDayHelper.getBusTimeLabel(this, subrouteDepartureDateTime) + " | " + "Arrives " + timeFormat.format(bookableOption.scheduleRep.arrivalDateTime);

            String departureDescription = null;
            if (useMyanmarText) {
                // The Myanmar route name is unescaped, and unlike the bus type it is used without
                // an empty check.
                departureDescription = app.unescapeText(bookableOption.routeNameMM);
            } else {
                departureDescription = bookableOption.routeNameEN;
            }

            // The bus number is added on its own line only when it is present.
            if (bookableOption.busNo != null && !bookableOption.busNo.isEmpty()) {
                departureDescription += "\n" + "Bus No# " + bookableOption.busNo;
            }

            map.put("departure_descr", departureDescription);

            // Keeps the text before the first hyphen of the route description and adds the route's
            // departure time. For example, "A-B" leaving at 7:00 AM gives "A-7:00 AM".
            String sourceDescription = departureDescription.split("-")[0] + "-" + clockFormat.format(bookableOption.scheduleRep.departureDateTime);

            // When boarding happens partway along the route, the boarding point's name and time
            // are added, as in "A-7:00 AM, C-9:30 AM".
            if (!bookableOption.scheduleRep.departureDateTime.equals(subrouteDepartureDateTime)) {
                String boardingDescription = (useMyanmarText ? app.unescapeText(bookableOption.source.nameMM) : bookableOption.source.nameEN) + "-" + clockFormat.format(subrouteDepartureDateTime);
                sourceDescription += ", " + boardingDescription;
            }

            map.put("source_descr", sourceDescription);

            // The icon resource id is stored as a string. SimpleAdapter parses it back and sets it
            // as the ImageView's image resource.
            map.put("departure_image", String.valueOf(TimeOfDayHelper.getTimeOfDayIcon(this, subrouteDepartureDateTime)));
            map.put("arrival_descr", arrivalDescription);

            // For a unit price of 5000 and 2 tickets, this gives "5,000 per ticket x 2", while the
            // total shows as "10,000".
            String pricePerTicketText = priceFormatter.format(bookableOption.unitprice.amount) + " per ticket x " + bookableOption.numberOfTicket;
            map.put("price_amount", priceFormatter.format(bookableOption.totalprice.amount));
            map.put("per_ticket", pricePerTicketText);
            map.put("price_currency", bookableOption.totalprice.currency.toUpperCase());

            list.add(map);
        }

        // Keys here and view ids in to are paired by position, so both arrays must keep the same
        // order and the same length of eight.
        String[] from = new String[] {
            "name", "source_descr", "departure_descr", "departure_image", "arrival_descr", "price_amount", "per_ticket", "price_currency"
        };

        int[] to = new int[] {
                R.id.listview_item_event_name,
                R.id.listview_item_event_source_description,
                R.id.listview_item_event_departure_description,
                R.id.listview_item_event_departure_image,
                R.id.listview_item_event_arrival_description,
                R.id.price_amount, R.id.per_ticket, R.id.price_currency
        };
        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.item_bookable_option, from, to);

        final ListView tripResultsListView = (ListView) findViewById(R.id.tripResultsListView);
        tripResultsListView.setAdapter(adapter);

        tripResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Ignores any position past the end of the option list.
                if (index < bookableOptions.size()) {
                    BookableOptionRep bookableOption = bookableOptions.get(index);

                    // The chosen option is kept on the application, where later screens read it
                    // back.
                    app.setBookableOption(bookableOption);

                    Intent intent = new Intent(TripResultsActivity.this, getSeatAssignmentActivityClass());
                    intent.putExtra("INTENT_TRIP_ID", bookableOption.tripId);
                    intent.putExtra("INTENT_SUBROUTE_ID", bookableOption.subRouteId);
                    intent.putExtra("INTENT_NUMBER_OF_TICKETS", bookableOption.numberOfTicket);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_results);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // The title is the source and destination names passed in the Intent.
        setTitle(getIntent().getStringExtra("INTENT_KEY_SOURCE_NAME") + " - " + getIntent().getStringExtra("INTENT_KEY_DESTINATION_NAME"));

        final TextView dateMonthDay = (TextView) findViewById(R.id.dateMonthDay);
        final TextView dateDayName = (TextView) findViewById(R.id.dateDayName);
        final TextView statusMessage = (TextView) findViewById(R.id.statusMessage);

        final MainApplication app = (MainApplication)getApplication();
        final Date date = app.getSearchRequest().getDate();

        // The calendar starts at the search date. DatePickerHelper changes it, and the listener
        // reads the new date back from it.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        DatePickerHelper.bindDatePicker(this, calendar, dateMonthDay, dateDayName, statusMessage, new DatePickerHelper.DateChangeListener() {
            @Override
            public void onDateChanged() {
                SearchRequest updatingSearchRequest = app.getSearchRequest();
                // The rebuilt request keeps source, destination, ticket count and the foreign
                // flag, and takes only the date from the calendar.
                SearchRequest newSearchRequest = new SearchRequest(updatingSearchRequest.getSourceId(), updatingSearchRequest.getDestinationId(),
                        calendar.getTime(), updatingSearchRequest.getNumberOfTickets(), updatingSearchRequest.isForeign());

                app.setSearchRequest(newSearchRequest);
                loadTrips();
            }
        });

        // First load for the date already in the search request.
        loadTrips();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including Up, is left to the base class.
        return super.onOptionsItemSelected(item);
    }

}
