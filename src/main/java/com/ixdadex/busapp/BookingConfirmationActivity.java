/*
 * Looks up a booking by the id passed in the launching intent and fetches it through an
 * authenticated async call. The result fills the confirmation screen with the reference number,
 * status, traveller, route and departure and arrival times. A successful result is also stored on
 * the application object, where BookingDetailsActivity later reads it with getBookingInfo. A
 * failure is shown only in an error dialog, and the views keep their layout text.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixdadex.busapp.http.AuthCallAsyncTask;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.widgets.ErrorDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import retrofit2.Call;

public class BookingConfirmationActivity extends BaseActivity {

    /**
     * Runs only from onSuccess and fills the views from the fetched booking; primaryTraveller,
     * tripRep.routeRep and tripRep.scheduleRep are read directly, so each must be present in the
     * response.
     */
    private void showBookingInfo(BookingInfoRep bookingInfoRep) {
        // No locale is given, so month names and AM/PM follow the device locale; in English a 7:30
        // in the evening on the fifth of March reads "Mar 05, 7:30 PM".
        DateFormat dateFormat = new SimpleDateFormat("MMM dd, h:mm a");
        TextView bookingRefNumberView = (TextView)findViewById(R.id.bookingRefNumber);
        bookingRefNumberView.setText(bookingInfoRep.bookingReferenceNumber);
        TextView bookingStatusView = (TextView) findViewById(R.id.bookingStatus);
        // Concatenating with an empty string shows the status in its string form.
        bookingStatusView.setText(bookingInfoRep.bookingStatus+"");
        TextView travellerView = (TextView)findViewById(R.id.traveller);
        travellerView.setText(bookingInfoRep.primaryTraveller.name);
        TextView bookingRouteView = (TextView)findViewById(R.id.bookingRoute);
        bookingRouteView.setText(bookingInfoRep.tripRep.routeRep.routeNameEN);
        TextView departureGateView = (TextView)findViewById(R.id.departureGate);
        TextView departureTimeView = (TextView)findViewById(R.id.departureTime);
        departureTimeView.setText(dateFormat.format(bookingInfoRep.tripRep.scheduleRep.departureDateTime.getTime()));
        TextView arrivalTimeView = (TextView)findViewById(R.id.arrivalTime);
        arrivalTimeView.setText(dateFormat.format(bookingInfoRep.tripRep.scheduleRep.arrivalDateTime.getTime()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_confirmation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The id comes only from this extra, so the caller must put it under the key "BOOKING_ID".
        String bookingId = intent.getStringExtra("BOOKING_ID");

        final MainApplication app = (MainApplication) getApplication();
        //Get booking information and show to the user.
        Call<BookingInfoRep> call = app.getApiService().fetchBookingInfo(bookingId);
        AuthCallAsyncTask<BookingInfoRep> task =
                new AuthCallAsyncTask<>(this, app, call);
        task.setListener(new AuthCallAsyncTask.ResultCallback<BookingInfoRep>() {
            @Override
            public void onSuccess(BookingInfoRep response) {
                //Show booking confirmation to the user.
                showBookingInfo(response);

                // Stored after the views are filled so the details screen, which reads
                // app.getBookingInfo(), gets this booking.
                app.setBookingInfo(response);
            }

            @Override
            public void onFailure(Exception e) {
                ErrorDialog.show(BookingConfirmationActivity.this, "Booking Confirmation",
                        e.getMessage());
            }
        });
        // Starts the request; onCreate returns right away and the views keep their layout text
        // until onSuccess fills them.
        task.execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_booking_confirmation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action; every other item goes to the base class.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
