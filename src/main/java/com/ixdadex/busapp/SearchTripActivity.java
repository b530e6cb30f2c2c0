/*
 * Loads the list of locations from the API behind a progress layout, then builds a trip search
 * form from them and sends a search to the results screen. onCreate starts the asynchronous
 * location call, and on success onLocationsLoaded swaps in the real layout and wires every click
 * handler, so none of the pickers exist before the data arrives. The picked origin, destination,
 * date, seat count and traveller type live in fields that the dialog callbacks write and the
 * search button reads. A search stores a SearchRequest on the application and starts
 * TripResultsActivity.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixdadex.busapp.data.LoggedInUser;
import com.ixdadex.busapp.data.SearchRequest;
import com.ixdadex.busapp.http.AuthCallAsyncTask;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.util.FontHelper;
import com.ixdadex.busapp.widgets.DatePickerHelper;
import com.ixdadex.busapp.widgets.SortDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class SearchTripActivity extends BaseActivity {

    /**
     * Lets a dialog hand the choice back to the click handler that opened it; the location picker
     * passes the LocationRep at the tapped index.
     */
    interface LocationCallback {
        void onLocationSelected(LocationRep rep);
    }

    /**
     * Receives the tapped label parsed as an int, so values range from 1 to 9.
     */
    interface SeatCountCallback {
        void onSeatCountSelected(int seatCount);
    }

    /**
     * Receives true only when the first row, the foreigner label, was tapped.
     */
    interface TravellerTypeCallback {
        void onTravellerTypeSelected(boolean foreign);
    }

    /**
     * Both are set in onLocationsLoaded and then replaced only by the picker callbacks; they are
     * null until the locations have loaded.
     */
    private LocationRep originLocation;
    private LocationRep destinationLocation;
    /**
     * Created in onLocationsLoaded and handed to DatePickerHelper; the search button reads its
     * time when tapped.
     */
    private Calendar travelDate;
    /**
     * Used as-is when the user never opens the seat or traveller pickers: one seat, national
     * traveller.
     */
    private int seatCount = 1;
    private boolean foreignTraveller = false;

    /**
     * Uses the Myanmar name with a Myanmar font and the English name otherwise. Both the
     * pickers and the sort order go through this, so they always agree.
     */
    private final String getLocationName(LocationRep rep) {
        if (((MainApplication) getApplication()).usesMyanmarFont()) {
            return rep.nameMM;
        } else {
            return rep.nameEN;
        }
    }

    /**
     * When two locations share an id, the later one in the list wins; used only to resolve the
     * saved last origin id.
     */
    private Map<String, LocationRep> mapLocationsById(List<LocationRep> locations) {
        Map<String, LocationRep> map = new HashMap<>();
        for (final LocationRep r : locations) {
            map.put(r.id, r);
        }
        return map;
    }

    /**
     * Offers seat counts 1 through 9. The label text is parsed back with Integer.parseInt, so the
     * items must stay plain digits. Cancel leaves seatCount unchanged.
     */
    private void showSeatCountPicker(final SeatCountCallback seatCountCallback) {
        SortDialog alert = new SortDialog(this, "How many seats?");
        List<String> items = new ArrayList<>();
        items.add("1");
        items.add("2");
        items.add("3");
        items.add("4");
        items.add("5");
        items.add("6");
        items.add("7");
        items.add("8");
        items.add("9");

        // The same array serves as both labels and values, so selectedItem and selectedValue are
        // equal.
        String[] seatCountItems = items.toArray(new String[items.size()]);
        alert.show(seatCountItems, seatCountItems, new SortDialog.ListPickerListener() {
            @Override
            public void onItemSelected(String selectedItem, String selectedValue) {
                int seatCount = Integer.parseInt(selectedItem);
                seatCountCallback.onSeatCountSelected(seatCount);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Item order carries the meaning: index 0 is the foreigner label, so which == 0 maps to
     * foreign = true, and swapping the two items would invert the result.
     */
    private void showTravellerTypePicker(final TravellerTypeCallback callback) {
        List<String> items = new ArrayList();
        items.add(getResources().getString(R.string.label_traveller_foreigner));
        items.add(getResources().getString(R.string.label_traveller_national));

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Select Traveller Type");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,
                android.R.id.text1, items.toArray(new String[0])) {
            // Renders every row in the app's bold typeface instead of the default dialog font.
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setTypeface(FontHelper.getTypeface(getContext(), Typeface.BOLD));
                return view;
            }
        };
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onTravellerTypeSelected(which == 0);
            }
        });

        // Cancel has no listener, so it only dismisses and the callback is never called.
        builderSingle.setNegativeButton("Cancel", null);
        builderSingle.show();
    }

    /**
     * Labels are built in the same order as locations, so the tapped index maps straight back
     * through locations.get(which). Callers pass a fresh copy of the list, which keeps that
     * mapping stable while the dialog is open.
     */
    private void showLocationPicker(String title, final List<LocationRep> locations, final LocationCallback locationCallback) {
        List<String> items = new ArrayList<>();
        for (LocationRep rep : locations) {
            items.add(getLocationName(rep));
        }
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(title);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,
                android.R.id.text1, items.toArray(new String[0])) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setTypeface(FontHelper.getTypeface(getContext(), Typeface.NORMAL));
                return view;
            }
        };

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocationRep selectedLocation = locations.get(which);
                locationCallback.onLocationSelected(selectedLocation);
            }
        });
        builderSingle.setNegativeButton("Cancel", null);
        builderSingle.show();
    }

    /**
     * Runs once, on a successful location load. Names are unescaped first, defaults are chosen
     * from the list in API order, and only then is the list sorted by display name. The fallback
     * reads locations.get(1), so the list needs at least two entries.
     */
    private void onLocationsLoaded(final List<LocationRep> locations) {
        MainApplication app = (MainApplication) getApplication();
        for (LocationRep loc : locations) {
            // Done in place before any name is read, since getLocationName returns nameMM when the
            // Myanmar font is used.
            loc.nameMM = app.unescapeText(loc.nameMM);
        }
        Map<String, LocationRep> locationsMap = mapLocationsById(locations);

        LoggedInUser lastLoggedInUser = app.getLastLoggedInUser();
        // Example: the saved id matches the first location, so the destination falls through to
        // the second. With any other matching id, the first location becomes the destination.
        if (lastLoggedInUser.hasLastSourceLocation()) {
            originLocation = locationsMap.get(lastLoggedInUser.getLastSourceLocationId());
            if (originLocation != null) {
                destinationLocation = locations.get(0);
                if (destinationLocation.id.equals(originLocation.id)) {
                    destinationLocation = locations.get(1);
                }
            }
        }

        // Covers a user with no saved origin and a saved id that is no longer in the list.
        if (originLocation == null || destinationLocation == null) {
            originLocation = locations.get(0);
            destinationLocation = locations.get(1);
        }

        // Sorting by the shown name means both pickers list places alphabetically in the script
        // being displayed. The sort mutates the same list that the click handlers below capture.
        Collections.sort(locations, new Comparator<LocationRep>() {
            @Override
            public int compare(LocationRep o1, LocationRep o2) {
                return getLocationName(o1).compareTo(getLocationName(o2));
            }
        });

        // setup date/seat
        setContentView(R.layout.activity_search_trip);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TextView dateLabel = (TextView) findViewById(R.id.dateLabel);
        dateLabel.setTypeface(FontHelper.getTypeface(this, Typeface.BOLD));
        dateLabel.setText(getResources().getString(R.string.label_departing_date));

        final TextView seatsLabel = (TextView) findViewById(R.id.seatsLabel);
        seatsLabel.setTypeface(FontHelper.getTypeface(this, Typeface.BOLD));
        seatsLabel.setText(getResources().getString(R.string.label_number_of_seats));

        final TextView seatUnitLabel = (TextView) findViewById(R.id.seatUnitLabel);
        seatUnitLabel.setTypeface(FontHelper.getTypeface(this, Typeface.BOLD));
        seatUnitLabel.setText(getResources().getString(R.string.label_seat_unit));

        final View sourceBoard = findViewById(R.id.sourceBoard);
        final View destinationBoard = findViewById(R.id.destinationBoard);

        final TextView sourceNameView = (TextView) findViewById(R.id.sourceName);
        sourceNameView.setTypeface(FontHelper.getTypeface(this, Typeface.BOLD));

        final TextView destinationNameView = (TextView) findViewById(R.id.destinationName);
        destinationNameView.setTypeface(FontHelper.getTypeface(this, Typeface.BOLD));

        sourceNameView.setText(getLocationName(originLocation));
        destinationNameView.setText(getLocationName(destinationLocation));
        // For Zawgyi the two name views get line spacing of 1 extra pixel with a multiplier of 1.
        if (app.isZawgyi()) {
            sourceNameView.setLineSpacing(1, 1);
            destinationNameView.setLineSpacing(1, 1);
        }

        // The origin picker offers every location. Picking the current destination swaps the two:
        // with origin A and destination B, picking B yields origin B and destination A.
        sourceBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Captured when the board is tapped, before the callback overwrites
                // originLocation, so the swap can restore it.
                final LocationRep previousOrigin = originLocation;
                List<LocationRep> choices = new ArrayList<>();
                choices.addAll(locations);

                showLocationPicker("Travelling From", choices, new LocationCallback() {
                    @Override
                    public void onLocationSelected(LocationRep rep) {
                        originLocation = rep;
                        sourceNameView.setText(getLocationName(originLocation));
                        // A reference comparison works here because both fields always hold
                        // objects from the same locations list.
                        if (originLocation == destinationLocation) {
                            destinationLocation = previousOrigin;
                            destinationNameView.setText(getLocationName(destinationLocation));
                        }
                    }
                });
            }
        });

        // The current origin object is removed from the choices, so the destination cannot be set
        // equal to it from this picker.
        destinationBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<LocationRep> choices = new ArrayList<>();
                choices.addAll(locations);
                choices.remove(originLocation);
                showLocationPicker("Travelling To", choices, new LocationCallback() {
                    @Override
                    public void onLocationSelected(LocationRep rep) {
                        destinationLocation = rep;
                        destinationNameView.setText(getLocationName(destinationLocation));
                    }
                });
            }
        });

        final TextView monthDayView = (TextView) findViewById(R.id.dateMonthDay);
        final TextView dayNameView = (TextView) findViewById(R.id.dateDayName);
        // The date starts at the current moment. The empty listener means a date change triggers
        // no extra work; the search simply reads travelDate when tapped.
        travelDate = Calendar.getInstance();
        DatePickerHelper.bindDatePicker(this, travelDate, monthDayView, dayNameView, null, new DatePickerHelper.DateChangeListener() {
            @Override
            public void onDateChanged() {

            }
        });

        // Shows the chosen count as text; the seatCount field is what the search uses.
        final TextView seatsView = (TextView) findViewById(R.id.numberOfSeats);
        seatsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSeatCountPicker(new SeatCountCallback() {
                    @Override
                    public void onSeatCountSelected(int s) {
                        seatCount = s;
                        seatsView.setText("" + seatCount);
                    }
                });
            }
        });

        final TextView travellerTypeView = (TextView) findViewById(R.id.travellerType);
        travellerTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTravellerTypePicker(new TravellerTypeCallback() {
                    @Override
                    public void onTravellerTypeSelected(boolean foreign) {
                        foreignTraveller = foreign;
                        // The label is chosen from the same string resources as the picker rows,
                        // so it matches what was tapped.
                        travellerTypeView.setText(foreignTraveller ? getResources().getString(R.string.label_traveller_foreigner)
                                : getResources().getString(R.string.label_traveller_national));
                    }
                });
            }
        });

        final Button searchButton = (Button) findViewById(R.id.searchButton);
        searchButton.setTypeface(FontHelper.getTypeface(this, Typeface.BOLD));
        searchButton.setText(getResources().getString(R.string.label_search_now));
        // Reads all five fields at tap time, after loading has guaranteed that origin, destination
        // and date are set.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request holds ids and is kept on the application. The next
                // screen receives only the English names as extras.
                SearchRequest searchRequest = new SearchRequest(originLocation.id,
                        destinationLocation.id, travelDate.getTime(), seatCount, foreignTraveller);

                MainApplication app = (MainApplication) getApplication();
                app.setSearchRequest(searchRequest);

                Application appContext = getApplication();
                // Built with the application context and the English names, whatever script the
                // form shows.
                Intent tripSearchIntent = new Intent(appContext, TripResultsActivity.class);
                tripSearchIntent.putExtra("INTENT_KEY_SOURCE_NAME", originLocation.nameEN);
                tripSearchIntent.putExtra("INTENT_KEY_DESTINATION_NAME", destinationLocation.nameEN);
                startActivity(tripSearchIntent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_progress);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        {
            MainApplication app = (MainApplication) getApplication();
            Call<List<LocationRep>> locationCall = app.getApiService().getLocations();
            AuthCallAsyncTask<List<LocationRep>> asyncTask = new AuthCallAsyncTask<List<LocationRep>>(this, app, locationCall);
            asyncTask.setListener(new AuthCallAsyncTask.ActivityErrorListener<List<LocationRep>>(this) {
                @Override
                public void onSuccess(List<LocationRep> locationReps) {
                    onLocationsLoaded(locationReps);
                }
            });
            asyncTask.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_logout) {
            ((MainApplication) getApplication()).clearAuthToken();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return true;
        } else if (id == R.id.action_change_password) {
            startActivity(new Intent(this, ChangePasswordActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
