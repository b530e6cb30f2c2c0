/*
 * Fetches the buses for the trip id and ticket count taken from the intent, then draws the first
 * bus's seats as a grid of buttons. The user must select exactly as many available seats as
 * tickets before continuing. Continue reserves those seat ids for the sub-route and opens
 * TravellerInfoActivity with the reservation id and seat numbers. The selection is shared state:
 * two sets created in showSeatMap, which the seat buttons write and the continue handler reads.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixdadex.busapp.http.AuthCallAsyncTask;
import com.ixdadex.busapp.rest.models.BusRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;
import com.ixdadex.busapp.rest.models.SeatRep;
import com.ixdadex.busapp.rest.models.SeatStatusRep;
import com.ixdadex.busapp.rest.models.TravellerGroupType;
import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.util.BookingSummaryFormatter;
import com.ixdadex.busapp.util.FontHelper;
import com.ixdadex.busapp.widgets.ErrorDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;

public class SeatAssignmentActivity extends BaseActivity {

    /**
     * Replaces the progress layout with the seat layout and builds the whole grid. Each column
     * position in every row must have a SeatRep, or the lookup returns null and seat.isSeat fails.
     */
    private void showSeatMap(final BusRep bus, final int ticketCount) {

        setContentView(R.layout.activity_seat_assignment);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MainApplication app = (MainApplication) getApplication();

        TextView tripSummaryTextView = (TextView) findViewById(R.id.tripSummaryTextView);
        tripSummaryTextView.setTypeface(FontHelper.getTypeface(this, Typeface.NORMAL));
        // Summarises the bookable option stored on the application, passing null for the third
        // argument.
        tripSummaryTextView.setText(BookingSummaryFormatter.formatBookingSummary(this, app.getBookableOption(), null));

        // Buttons track which seats look selected, and ids are what gets submitted; every tap
        // updates both sets together.
        final Set<Button> selectedSeats = new HashSet<>();
        final Set<String> selectedSeatIds = new HashSet<>();

        // Starts at 4 and grows to the largest column number seen; it becomes each row's weight
        // sum.
        int maxColumns = 4;
        final SparseArray<SeatRep> sparseArray = new SparseArray<>();
        for (SeatRep r : bus.seatRepList) {
            // Row 3, column 2 gives key 32. Keys stay distinct only while column is 0–9; row 1
            // column 12 and row 2 column 2 would both give 22.
            int seatKey = r.row * 10 + r.column;
            sparseArray.put(seatKey, r);
            if (r.column > maxColumns) {
                maxColumns = r.column;
            }
        }

        final TextView seatSelectionInfo = (TextView) findViewById(R.id.seat_selection_info);
        // Starts at zero out of the ticket count and is rewritten on every seat tap.
        seatSelectionInfo.setText("Selected: 0/" + ticketCount);

        final Button continueButton = (Button) findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button is disabled while the request runs so a second tap cannot submit
                // again; both callbacks re-enable it.
                final ProgressDialog dialog = ProgressDialog.show(SeatAssignmentActivity.this, "Seats", "Submitting seats. Please wait...");
                continueButton.setEnabled(false);

                ReservedSeatRep reservedSeatRep = new ReservedSeatRep();
                reservedSeatRep.subRouteId = getIntent().getStringExtra("INTENT_SUBROUTE_ID");
                // Copies the selected ids into a list; the order follows HashSet iteration, not
                // tap order.
                reservedSeatRep.reservedSeatIdList = new ArrayList<>(selectedSeatIds);
                MainApplication app = (MainApplication) getApplication();
                // Without a search request, foreign keeps the default from the ReservedSeatRep
                // constructor.
                if (app.getSearchRequest() != null) {
                    // Taken from the search screen's request, so the reservation carries the
                    // traveller type chosen there.
                    reservedSeatRep.foreign = app.getSearchRequest().isForeign();
                }
                Call<ReservedSeatRep> call = app.getApiService().reserveSeats(reservedSeatRep);
                AuthCallAsyncTask<ReservedSeatRep> asyncTask = new AuthCallAsyncTask<>(SeatAssignmentActivity.this, app, call);
                asyncTask.setListener(new AuthCallAsyncTask.ResultCallback<ReservedSeatRep>() {
                    @Override
                    public void onSuccess(ReservedSeatRep reservedSeatRep) {
                        dialog.dismiss();
                        continueButton.setEnabled(true);
                        ArrayList<String> seatNos = new ArrayList<>();
                        for (String rs : selectedSeatIds) {
                            for (SeatRep sr : bus.seatRepList) {
                                if (rs.equals(sr.id)) {
                                    seatNos.add(sr.seatNo);
                                }
                            }
                        }
                        Intent intent = new Intent(SeatAssignmentActivity.this, TravellerInfoActivity.class);
                        intent.putExtra("SEATS_RESERVATION_ID", reservedSeatRep.id);
                        intent.putStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS", seatNos);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        dialog.dismiss();
                        continueButton.setEnabled(true);
                        ErrorDialog.show(SeatAssignmentActivity.this, "Seat Assign Error", e.getMessage());
                    }
                });
                asyncTask.execute();
            }
        });
        // Stays disabled until the number of selected seats equals ticketCount exactly.
        continueButton.setEnabled(false);

        TableLayout tableLayout = (TableLayout) findViewById(R.id.seatsTableLayout);
        tableLayout.setStretchAllColumns(true);
        // Rows and columns are numbered from 1 and bounded by the bus type's counts rather than by
        // the seat list.
        for (int rowIndex = 1; rowIndex <= bus.busTypeRep.numOfRow; rowIndex++) {
            TableRow tableRow = new TableRow(this);
            tableRow.setGravity(Gravity.CENTER);
            tableRow.setPadding(0, 10, 0, 10);

            TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            tableRowParams.topMargin = 0;
            tableRowParams.rightMargin = 30;
            tableRowParams.leftMargin = 30;
            tableRow.setLayoutParams(tableRowParams);

            // With a weight sum of maxColumns and weight 1 per button, each position takes an
            // equal share of the row.
            tableRow.setWeightSum(maxColumns);
            for (int colIndex = 1; colIndex <= bus.busTypeRep.numOfColumn; colIndex++) {
                int seatKey = rowIndex * 10 + colIndex;
                final SeatRep seat = sparseArray.get(seatKey);
                // Non-seat positions still get a button, invisible and disabled, so later seats
                // keep their column alignment.
                if (!seat.isSeat) {
                    // it's aisle
                    final Button button = new Button(this);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    lp.weight = 1;
                    button.setLayoutParams(lp);
                    button.setText("");
                    button.setBackgroundResource(R.drawable.shape_aisle);
                    button.setEnabled(false);
                    button.setVisibility(View.INVISIBLE);
                    tableRow.addView(button);
                } else {
                    final Button button = new Button(this);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    lp.weight = 1;
                    button.setLayoutParams(lp);
                    button.setText(seat.seatNo);
                    button.setTextSize(14);
                    // Only available seats get a toggle listener; every other status is shown but
                    // cannot be selected.
                    if (seat.seatStatusType == SeatStatusRep.AVAILABLE) {
                        final String seatId = seat.id;
                        button.setBackgroundResource(R.drawable.shape_seat);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deselecting is always allowed, while selecting works only below
                                // the limit. With ticketCount 2 and two seats already chosen,
                                // tapping a third available seat changes nothing.
                                if (selectedSeats.contains(button)) {
                                    button.setBackgroundResource(R.drawable.shape_seat);
                                    selectedSeats.remove(button);
                                    selectedSeatIds.remove(seatId);
                                } else if (selectedSeats.size() < ticketCount) {
                                    button.setBackgroundResource(R.drawable.shape_seat_selected);
                                    selectedSeats.add(button);
                                    selectedSeatIds.add(seatId);
                                }

                                seatSelectionInfo.setText("Selected: " + selectedSeats.size() + "/" + ticketCount);
                                continueButton.setEnabled(selectedSeats.size() == ticketCount);
                            }
                        });
                    } else {
                        // Replaces the seat number with a symbol picked by group type: one for
                        // female only, one for male only, and a third for any other type.
                        if (seat.travellerGroupType != null) {
                            button.setTextSize(18);
                            button.setText(seat.travellerGroupType == TravellerGroupType.FEMALE_ONLY ? "\uD83D\uDC69"
                                    : seat.travellerGroupType == TravellerGroupType.MALE_ONLY ? "\uD83D\uDC68"
                                    : "\uD83D\uDC6A"
                            );
                        }
                        // Pending seats get their own symbol and a tap that explains the temporary
                        // hold. Other unavailable seats get the disabled background and no
                        // listener.
                        if (seat.seatStatusType == SeatStatusRep.PENDING) {
                            button.setBackgroundResource(R.drawable.shape_seat_pending);
                            button.setText("\uD83D\uDD58");
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new AlertDialog.Builder(SeatAssignmentActivity.this).setTitle("Temporarily Hold")
                                            .setMessage("This seat is currently being viewed by another user.\n\n" +
                                                    "It may be free 10 minutes later if that user does not complete the booking.")
                                            .show();
                                }
                            });
                        } else {
                            button.setBackgroundResource(R.drawable.shape_seat_disabled);
                        }
                    }
                    tableRow.addView(button);
                }
            }
            tableLayout.addView(tableRow);
        }
        // An empty padded row added after the grid leaves space below the last seats.
        TableRow tableRow = new TableRow(this);
        tableRow.setGravity(Gravity.CENTER);
        tableRow.setPadding(0, 40, 0, 40);
        tableLayout.addView(tableRow);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ticketCount falls back to 1 when the extra is missing. Only the first bus in the result
        // is shown, and an empty result leaves the progress layout in place.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        String tripId = getIntent().getStringExtra("INTENT_TRIP_ID");
        final int ticketCount = getIntent().getIntExtra("INTENT_NUMBER_OF_TICKETS", 1);

        MainApplication app = (MainApplication) getApplication();
        Call<List<BusRep>> tripDetailCall = app.getApiService().getBuses(tripId, ticketCount);
        AuthCallAsyncTask<List<BusRep>> asyncTask = new AuthCallAsyncTask<List<BusRep>>(this, app, tripDetailCall);
        asyncTask.setListener(new AuthCallAsyncTask.ResultCallback<List<BusRep>>() {
            @Override
            public void onSuccess(List<BusRep> result) {
                if (result.size() > 0) {
                    BusRep bus = result.get(0);
                    showSeatMap(bus, ticketCount);
                }
            }

            @Override
            public void onFailure(Exception e) {
                ErrorDialog.show(SeatAssignmentActivity.this, "Bus Error", e.getMessage());
            }
        });
        asyncTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
