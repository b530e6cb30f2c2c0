/*
 * Lets a direct-sales user pick seats on one bus and hold them before traveller details are
 * entered. onCreate shows a progress layout, asks the wrapper API for buses matching the trip id
 * and ticket count from the intent, and hands the first bus returned to loadSeatMap. loadSeatMap
 * swaps in the seat layout and builds one table row per bus row. It wires each available seat to
 * toggle in and out of two shared sets, one of buttons and one of seat ids, capped at the ticket
 * count. The continue button sends the held ids to reserveSeats and, on success, opens the
 * traveller info screen with the reservation id and seat numbers.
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

import com.ixdadex.busapp.http.HttpCallAsyncTask;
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

import okhttp3.Headers;
import retrofit2.Call;

public class DirectSalesSeatAssignmentActivity extends BaseActivity {

    /**
     * Replaces the progress layout set in onCreate with the seat map, so it runs only once the bus
     * list has arrived; numOfTickets is both the selection cap and the exact count that enables
     * continue.
     */
    private void loadSeatMap(final BusRep bus, final int numOfTickets) {
        setContentView(R.layout.activity_seat_assignment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final MainApplication app = (MainApplication) getApplication();

        TextView tripSummary = (TextView)findViewById(R.id.tripSummaryTextView);
        tripSummary.setTypeface(FontHelper.getTypeface(this, Typeface.NORMAL));
        // Seat numbers are passed as null because none are chosen yet; the traveller screen later
        // passes the chosen ones to the same formatter.
        tripSummary.setText(BookingSummaryFormatter.formatBookingSummary(this, app.getBookableOption(), null));

        // Both sets change together in the seat click handler: the buttons give the count and the
        // highlight state, and the ids are what gets submitted.
        final Set<Button> selectedSeatButtons = new HashSet<>();
        final Set<String> selectedSeatsReservationId = new HashSet<>();

        SparseArray<SeatRep> seats = new SparseArray<>();

        // The row weight sum starts at 4 and only grows when a seat sits in a higher column, so a
        // bus with fewer columns still lays out four weight units per row.
        int maxCol = 4; // minimum

        for (SeatRep seat : bus.seatRepList) {
            // Seats are keyed by row * 10 + column so the grid loop below can find them by
            // position; for example, row 3, column 2 is stored under 32.
            seats.put(seat.row * 10 + seat.column, seat);
            if (seat.column > maxCol) {
                maxCol = seat.column;
            }
        }

        final TextView seatSelectionInfo = (TextView)findViewById(R.id.seat_selection_info);

        seatSelectionInfo.setText("Selected: 0/" + numOfTickets);

        final Button continueButton = (Button)findViewById(R.id.continue_button);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog and the disabled button stop a second reservation request
                // while one is in flight.
                final ProgressDialog progress = ProgressDialog.show(DirectSalesSeatAssignmentActivity.this, "Seats", "Submitting seats. Please wait...");
                continueButton.setEnabled(false);

                ReservedSeatRep entity = new ReservedSeatRep();
                entity.subRouteId = getIntent().getStringExtra("INTENT_SUBROUTE_ID");
                // The ids come from a HashSet, so their order in the request is not the order in
                // which they were tapped.
                entity.reservedSeatIdList = new ArrayList<>(selectedSeatsReservationId);
                MainApplication app = (MainApplication) getApplication();
                // The foreign flag is set only when a search request exists; otherwise the entity
                // keeps its default value.
                if(app.getSearchRequest() != null) {
                    entity.foreign = app.getSearchRequest().isForeign();
                }
                Call<ReservedSeatRep> call = app.getWrapperApi().reserveSeats(entity);

                HttpCallAsyncTask<ReservedSeatRep> t = new HttpCallAsyncTask<ReservedSeatRep>(DirectSalesSeatAssignmentActivity.this, call);
                t.setListener(new HttpCallAsyncTask.HttpCallback<ReservedSeatRep>() {
                    @Override
                    public void onSuccess(ReservedSeatRep result, Headers info) {
                        progress.dismiss();
                        // Continue is re-enabled on both success and failure, so the user can
                        // submit again after returning to this screen or after an error.
                        continueButton.setEnabled(true);

                        // Maps each held id back to its seat number by scanning the bus's whole
                        // seat list, which makes k selected seats against n seats cost k × n
                        // comparisons.
                        ArrayList<String> selectedSeats = new ArrayList<>();
                        for(String id : selectedSeatsReservationId) {
                            for (SeatRep seat : bus.seatRepList) {
                                if (id.equals(seat.id)) {
                                    selectedSeats.add(seat.seatNo);
                                }
                            }
                        }

                        Intent intent = new Intent(DirectSalesSeatAssignmentActivity.this, DirectSalesTravellerInfoActivity.class);
                        // The reservation id returned by the server is what the traveller screen
                        // later sends as reservedSeatId.
                        intent.putExtra("SEATS_RESERVATION_ID", result.id);
                        intent.putStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS", selectedSeats);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        progress.dismiss();
                        continueButton.setEnabled(true);
                        ErrorDialog.show(DirectSalesSeatAssignmentActivity.this, "Seat Assign Error", exception.getMessage());
                    }
                });
                t.execute();
            }
        });

        // Starts disabled and is re-enabled by the seat click handler only when exactly
        // numOfTickets seats are selected.
        continueButton.setEnabled(false);

        TableLayout tableLayout = (TableLayout) findViewById(R.id.seatsTableLayout);
        tableLayout.setStretchAllColumns(true);
        // Rows and columns run from 1 up to the bus type's counts, which matches the row * 10 +
        // column keys built above.
        for (int y = 1; y <= bus.busTypeRep.numOfRow; y++) {
            TableRow row = new TableRow(this);
            row.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            row.setPadding(0, 10, 0, 10);

            TableRow.LayoutParams rowParam = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            rowParam.topMargin = 0;
            rowParam.rightMargin = 30;
            rowParam.leftMargin = 30;
            row.setLayoutParams(rowParam);
            row.setWeightSum(maxCol);

            for (int x = 1; x <= bus.busTypeRep.numOfColumn; x++) {
                // Every grid position needs a SeatRep, aisle cells included; isSeat decides
                // whether an aisle or a seat button is drawn.
                SeatRep currentSeat = seats.get(y * 10 + x);

                if (!currentSeat.isSeat) {
                    // The aisle is an invisible, disabled button with weight 1, so it takes up a
                    // column's share of width and keeps the seats in each row aligned.
                    Button aisle = new Button(this);
                    TableRow.LayoutParams p = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    p.weight = 1;
                    aisle.setLayoutParams(p);

                    aisle.setText("");
                    aisle.setBackgroundResource(R.drawable.shape_aisle);
                    aisle.setEnabled(false);
                    aisle.setVisibility(View.INVISIBLE);
                    row.addView(aisle);
                } else {
                    final Button seat = new Button(this);
                    TableRow.LayoutParams p = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    p.weight = 1;
                    seat.setLayoutParams(p);

                    seat.setText(currentSeat.seatNo);
                    seat.setTextSize(14);

                    // Only available seats get the selection toggle; every other status falls into
                    // the branch below.
                    if (currentSeat.seatStatusType == SeatStatusRep.AVAILABLE) {
                        final String seatReservationId = currentSeat.id;
                        seat.setBackgroundResource(R.drawable.shape_seat);

                        seat.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping a selected seat clears it, and tapping an unselected
                                // seat adds it only while under the cap; with 2 tickets, a third
                                // tap does nothing but the label is still refreshed.
                                if (selectedSeatButtons.contains(seat)) {
                                    seat.setBackgroundResource(R.drawable.shape_seat);
                                    selectedSeatButtons.remove(seat);
                                    selectedSeatsReservationId.remove(seatReservationId);
                                } else {
                                    if (selectedSeatButtons.size() < numOfTickets) {
                                        seat.setBackgroundResource(R.drawable.shape_seat_selected);
                                        selectedSeatButtons.add(seat);
                                        selectedSeatsReservationId.add(seatReservationId);
                                    }
                                }

                                seatSelectionInfo.setText("Selected: " + selectedSeatButtons.size() + "/" + numOfTickets);
                                continueButton.setEnabled(selectedSeatButtons.size() == numOfTickets);
                            }
                        });
                    } else {

                        // A taken seat that carries a group type shows a larger symbol in place of
                        // its number: one for female-only, one for male-only, and a third for any
                        // other type.
                        if (currentSeat.travellerGroupType != null) {
                            seat.setTextSize(18);
                            seat.setText(currentSeat.travellerGroupType == TravellerGroupType.FEMALE_ONLY ? "\uD83D\uDC69" : currentSeat.travellerGroupType == TravellerGroupType.MALE_ONLY ? "\uD83D\uDC68" : "\uD83D\uDC6A");
                        }

                        // Pending seats also replace the text with their own symbol and open an
                        // explanatory dialog when tapped; seats with any other non-available
                        // status only get the disabled background and no listener.
                        if(currentSeat.seatStatusType == SeatStatusRep.PENDING) {
                            seat.setBackgroundResource(R.drawable.shape_seat_pending);
                            seat.setText("\uD83D\uDD58");
                            seat.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(DirectSalesSeatAssignmentActivity.this);
                                    alertDialog.setTitle("Temporarily Hold");
                                    alertDialog.setMessage("This seat is currently being viewed by another user.\n\nIt may be free 10 minutes later if that user does not complete the booking.");
                                    alertDialog.show();
                                }
                            });
                        } else {
                            seat.setBackgroundResource(R.drawable.shape_seat_disabled);
                        }
                    }

                    row.addView(seat);
                }
            }
            tableLayout.addView(row);
        }

        // An empty padded row adds space below the last seat row.
        TableRow emptyRow = new TableRow(this);
        emptyRow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        emptyRow.setPadding(0, 40, 0, 40);
        tableLayout.addView(emptyRow);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        final String tripId = getIntent().getStringExtra("INTENT_TRIP_ID");
        // The ticket count falls back to 1 when the intent carries none, and it is sent with the
        // bus query.
        final int numberOfTickets = getIntent().getIntExtra("INTENT_NUMBER_OF_TICKETS", 1);
        final MainApplication application = (MainApplication) getApplication();
        Call<List<BusRep>> call = application.getWrapperApi().getBuses(tripId, numberOfTickets);

        HttpCallAsyncTask<List<BusRep>> t = new HttpCallAsyncTask<List<BusRep>>(this, call);
        t.setListener(new HttpCallAsyncTask.HttpCallback<List<BusRep>>() {
            @Override
            public void onSuccess(List<BusRep> result, Headers info) {
                // An empty result leaves the progress layout on screen, and only the first bus in
                // the list is ever shown.
                if(result.size() > 0) {
                    loadSeatMap(result.get(0), numberOfTickets);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                ErrorDialog.show(DirectSalesSeatAssignmentActivity.this, "Bus Error", exception.getMessage());
            }
        });
        t.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No items are handled here; every menu action is left to BaseActivity.
        return super.onOptionsItemSelected(item);
    }
}
