/*
 * Lets a direct-sales user choose a route, date, seat count and traveller type, then starts a trip
 * search. onCreate shows a progress layout and fetches the location list. Only when the list
 * arrives does onLocationsLoaded swap in the real search layout and wire every picker, so the
 * route, date, seat and traveller fields get their values there and later through picker
 * callbacks. The search button packs these into a SearchRequest held on the application object and
 * opens the results screen. An expired session sends the user back to login; any other load error
 * closes the screen after an error dialog.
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
import android.widget.Toast;

import okhttp3.Headers;

import com.ixdadex.busapp.data.SearchRequest;
import com.ixdadex.busapp.http.HttpCallAsyncTask;
import com.ixdadex.busapp.http.SessionExpiredException;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.util.FontHelper;
import com.ixdadex.busapp.widgets.DatePickerHelper;
import com.ixdadex.busapp.widgets.ErrorDialog;
import com.ixdadex.busapp.widgets.SortDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class DirectSalesSearchTripActivity extends BaseActivity {
    /**
     * Both always refer to entries of the loaded location list, so comparing them by identity is
     * meaningful.
     */
    private LocationRep source, destination;
    private Calendar travelDate;
    /**
     * Starts at 1, the lowest choice the seats picker offers.
     */
    private int seats = 1;
    /**
     * False means national; only the traveller type picker changes it.
     */
    private boolean foreignTraveller = false;

    /**
     * A Myanmar font shows the Myanmar name and any other the English name; sorting and pickers
     * all follow this choice.
     */
    private final String getDisplayName(LocationRep r) {
        if (((MainApplication) getApplication()).usesMyanmarFont()) {
            return r.nameMM;
        } else {
            return r.nameEN;
        }
    }

    /**
     * A later entry with the same id replaces an earlier one, so the map holds one location per
     * id.
     */
    private Map<String, LocationRep> mapById(final List<LocationRep> list) {
        final Map<String, LocationRep> m = new HashMap<>();
        for (LocationRep r : list) {
            m.put(r.id, r);
        }

        return m;
    }

    /**
     * Offers the fixed choices 1 to 9. The callback fires only on a selection, so cancelling
     * leaves the current count untouched.
     */
    private void showSeatsPicker(final SeatsCallback callback) {
        final SortDialog dialog = new SortDialog(this, "How many seats?");
        final List<String> seatOptions = new ArrayList<>();

        seatOptions.add("1");
        seatOptions.add("2");
        seatOptions.add("3");
        seatOptions.add("4");
        seatOptions.add("5");
        seatOptions.add("6");
        seatOptions.add("7");
        seatOptions.add("8");
        seatOptions.add("9");

        String[] seatItems = seatOptions.toArray(new String[seatOptions.size()]);
        // The same array serves as labels and values, so the selected string is the digit itself;
        // for example "4" parses to 4.
        dialog.show(seatItems, seatItems, new SortDialog.ListPickerListener() {
            @Override
            public void onItemSelected(String selected, String ignored) {
                int seat = Integer.parseInt(selected);
                callback.onSeatsSelected(seat);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * List order gives the tapped index its meaning: foreigner is at position 0 and national at
     * position 1.
     */
    private void showTravellerTypePicker(final TravellerTypeCallback callback) {
        final List<String> travellerTypes = new ArrayList<>();
        travellerTypes.add(getResources().getString(R.string.label_traveller_foreigner));
        travellerTypes.add(getResources().getString(R.string.label_traveller_national));

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Traveller Type");

        // create the adapter and pass in the array object
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                travellerTypes.toArray(new String[0])
        ) {
            // Replaces each row's typeface with the bold font from FontHelper.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);

                Typeface typeface = FontHelper.getTypeface(getContext(), Typeface.BOLD);
                textView.setTypeface(typeface);

                return view;
            }
        };

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the foreigner entry, so tapping it passes true and tapping national
                // passes false.
                callback.onTravellerTypeSelected(which == 0);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Names are built in the same order as the locations, so a tapped index maps straight back to
     * the LocationRep at that position.
     */
    private void showLocationPicker(final String title, final List<LocationRep> locations, final LocationCallback callback) {
        final List<String> names = new ArrayList<>();

        for (LocationRep r : locations) {
            names.add(getDisplayName(r));
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // create the adapter and pass in the array object
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                names.toArray(new String[0])
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);

                Typeface typeface = FontHelper.getTypeface(getContext(), Typeface.NORMAL);
                textView.setTypeface(typeface);

                return view;
            }
        };

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indexes the list passed to this call. For the destination picker that list lacks
                // the source, so positions differ from the full list.
                LocationRep chosen = locations.get(which);
                callback.onLocationSelected(chosen);
            }
        });
        builder.setNegativeButton("Cancel", null);

        builder.show();
    }

    /**
     * Runs once the location request succeeds. It needs at least two locations, because the
     * defaults take the first two entries.
     */
    private void onLocationsLoaded(final List<LocationRep> locations) {
        final MainApplication app = ((MainApplication) getApplication());
        for (LocationRep r : locations) {
            // Only nameMM goes through the application's unescapeText; English names are used as
            // received.
            r.nameMM = app.unescapeText(r.nameMM);
        }
        mapById(locations);

        // Defaults are taken before sorting, so they are the first two entries in server order.
        // For example, a list [C, A, B] gives source C and destination A, even though A sorts
        // first.
        if (source == null || destination == null) {
            source = locations.get(0);
            destination = locations.get(1);
        }

        // Sorts the list in place by displayed name, so the pickers show locations in order for
        // whichever script is active; the click handlers below capture this same sorted list.
        Collections.sort(locations, new Comparator<LocationRep>() {
            @Override
            public int compare(LocationRep lhs, LocationRep rhs) {
                return getDisplayName(lhs).compareTo(getDisplayName(rhs));
            }
        });

        // Replaces the progress layout set in onCreate, so every view below is looked up after
        // this call.
        setContentView(R.layout.activity_search_trip);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView dateLabel = (TextView) findViewById(R.id.dateLabel);
        dateLabel.setTypeface(FontHelper.getTypeface(this, Typeface.BOLD));
        dateLabel.setText(getResources().getString(R.string.label_departing_date));

        TextView seatsLabel = (TextView) findViewById(R.id.seatsLabel);
        seatsLabel.setTypeface(FontHelper.getTypeface(this, Typeface.BOLD));
        seatsLabel.setText(getResources().getString(R.string.label_number_of_seats));

        TextView seatUnitLabel = (TextView) findViewById(R.id.seatUnitLabel);
        seatUnitLabel.setTypeface(FontHelper.getTypeface(this, Typeface.BOLD));
        seatUnitLabel.setText(getResources().getString(R.string.label_seat_unit));

        final View sourceBoard = findViewById(R.id.sourceBoard);
        final View destinationBoard = findViewById(R.id.destinationBoard);
        final TextView sourceName = (TextView) findViewById(R.id.sourceName);
        sourceName.setTypeface(FontHelper.getTypeface(this, Typeface.BOLD));
        final TextView destinationName = (TextView) findViewById(R.id.destinationName);
        destinationName.setTypeface(FontHelper.getTypeface(this, Typeface.BOLD));

        sourceName.setText(getDisplayName(source));
        destinationName.setText(getDisplayName(destination));

        // Applies a fixed line spacing to the two name views, but only when app.isZawgyi() is
        // true.
        if (app.isZawgyi()) {
            sourceName.setLineSpacing(1.0f, 1.0f);
            destinationName.setLineSpacing(1.0f, 1.0f);
        }

        sourceBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept so that picking the current destination as the new source swaps the two
                // instead of showing the same place twice. For example, with route A to B,
                // choosing B as source gives B to A.
                final LocationRep oldSource = source;
                // The picker gets its own copy, so the shared sorted list is never changed by it.
                List<LocationRep> options = new ArrayList<>();
                options.addAll(locations);
                showLocationPicker("Travelling From", options, new LocationCallback() {
                    @Override
                    public void onLocationSelected(LocationRep s) {
                        source = s;
                        sourceName.setText(getDisplayName(s));

                        if (source == destination) {
                            destination = oldSource;
                            destinationName.setText(getDisplayName(destination));
                        }
                    }
                });
            }
        });

        destinationBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<LocationRep> options = new ArrayList<>();
                options.addAll(locations);
                // Drops the current source so it cannot also be picked as destination. Together
                // with the swap above, this keeps source and destination different.
                options.remove(source);
                showLocationPicker("Travelling To", options, new LocationCallback() {
                    @Override
                    public void onLocationSelected(LocationRep d) {
                        destination = d;
                        destinationName.setText(getDisplayName(d));
                    }
                });
            }
        });

        final TextView dateMonthDay = (TextView) findViewById(R.id.dateMonthDay);
        final TextView dateDayName = (TextView) findViewById(R.id.dateDayName);

        // This Calendar instance is handed to the date helper and read again at search time, so
        // the search uses whatever date it holds then. It starts as the current moment.
        travelDate = Calendar.getInstance();
        // The change listener is empty because nothing is recomputed when the date changes; the
        // search reads travelDate directly.
        DatePickerHelper.bindDatePicker(this, travelDate, dateMonthDay, dateDayName, null,
                new DatePickerHelper.DateChangeListener() {
                    @Override
                    public void onDateChanged() {
                    }
                });

        final TextView numberOfSeats = (TextView) findViewById(R.id.numberOfSeats);
        numberOfSeats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSeatsPicker(new SeatsCallback() {
                    @Override
                    public void onSeatsSelected(int s) {
                        seats = s;
                        // Concatenating with the empty string turns the int into the label text.
                        numberOfSeats.setText("" + s);
                    }
                });
            }
        });

        final TextView travellerType = (TextView) findViewById(R.id.travellerType);
        travellerType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTravellerTypePicker(new TravellerTypeCallback() {
                    @Override
                    public void onTravellerTypeSelected(boolean foreign) {
                        foreignTraveller = foreign;
                        travellerType.setText(foreign ? getResources().getString(R.string.label_traveller_foreigner) : getResources().getString(R.string.label_traveller_national));
                    }
                });
            }
        });

        final Button searchButton = (Button) findViewById(R.id.searchButton);
        searchButton.setTypeface(FontHelper.getTypeface(this, Typeface.BOLD));
        searchButton.setText(getResources().getString(R.string.label_search_now));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the fields as they stand when the button is tapped; getTime turns the
                // Calendar into a Date for the request.
                SearchRequest request = new SearchRequest(source.id, destination.id, travelDate.getTime(), seats, foreignTraveller);
                final MainApplication app = ((MainApplication) getApplication());
                // The request is passed through the application object rather than the intent;
                // only names travel as extras.
                app.setSearchRequest(request);

                final Application application = getApplication();
                final Intent intent = new Intent(application, DirectSalesTripResultsActivity.class);
                // English names are sent whichever script the pickers displayed.
                intent.putExtra("INTENT_KEY_SOURCE_NAME", source.nameEN);
                intent.putExtra("INTENT_KEY_DESTINATION_NAME", destination.nameEN);

                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        final MainApplication app = ((MainApplication) getApplication());
        // The layout set above is a placeholder; the real one is set in onLocationsLoaded when
        // this call succeeds.
        final Call<List<LocationRep>> call = app.getWrapperApi().getLocations();
        HttpCallAsyncTask<List<LocationRep>> getLocationsTask = new HttpCallAsyncTask<>(this, call);

        getLocationsTask.setListener(new HttpCallAsyncTask.HttpCallback<List<LocationRep>>() {
            @Override
            public void onSuccess(List<LocationRep> result, Headers apiResponse) {
                onLocationsLoaded(result);
            }

            @Override
            public void onFailure(Exception exception) {
                // Session expiry clears only the direct-sales token and opens the login screen.
                // finish removes this screen, so Back does not return to it.
                if (exception instanceof SessionExpiredException) {
                    app.clearDirectSalesAuthToken();
                    Toast.makeText(DirectSalesSearchTripActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                    finish();
                    Intent intent = new Intent(DirectSalesSearchTripActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // Any other error ends the screen once the dialog's button is pressed.
                    ErrorDialog.show(DirectSalesSearchTripActivity.this, "Error", exception.getMessage(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                }
            }
        });
        getLocationsTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Logout clears the stored auth token and finishes, so this screen is gone from the back
        // stack.
        if (id == R.id.action_logout) {
            ((MainApplication) getApplication()).clearAuthToken();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return true;
        } else if (id == R.id.action_change_password) {
            startActivity(new Intent(this, ChangePasswordActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * These callbacks let each picker report a choice without knowing which field or label it
     * updates.
     */
    interface LocationCallback {
        void onLocationSelected(LocationRep location);
    }

    interface SeatsCallback {
        void onSeatsSelected(int seats);
    }

    interface TravellerTypeCallback {
        void onTravellerTypeSelected(boolean foreignTraveller);
    }

}
