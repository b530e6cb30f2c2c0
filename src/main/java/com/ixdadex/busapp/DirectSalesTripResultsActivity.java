/*
 * Reuses TripResultsActivity's screen but replaces how trips load and which seat screen opens.
 * loadTrips reads the SearchRequest kept on MainApplication and sends it to the wrapper API on an
 * HttpCallAsyncTask. The list goes back to the parent's showTrips, and most errors go to its
 * showLoadError. A SessionExpiredException is handled here instead, because the direct-sales token
 * must be dropped.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.ixdadex.busapp.data.SearchRequest;
import com.ixdadex.busapp.http.HttpCallAsyncTask;
import com.ixdadex.busapp.http.SessionExpiredException;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.shwemyanmar.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import okhttp3.Headers;
import retrofit2.Call;

/**
 * The trip results for direct sales: searched through the wrapper API, and a tapped trip opens
 * the direct-sales seat map. Everything else is TripResultsActivity's.
 */
public class DirectSalesTripResultsActivity extends TripResultsActivity {

    /**
     * Sends the same search as TripResultsActivity, without an agent sign-in. An expired
     * direct-sales session clears the token and goes back to LoginActivity.
     */
    @Override
    protected void loadTrips() {
        final View progressBarWrapper = findViewById(R.id.progressBarWrapper);
        progressBarWrapper.setVisibility(View.VISIBLE);

        final MainApplication app = (MainApplication) getApplication();
        SearchRequest searchRequest = app.getSearchRequest();
        // The date is sent as yyyy-MM-dd with the English locale, so its digits and form do not
        // change with the device language; a new formatter is made on each load.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String dateString = dateFormat.format(searchRequest.getDate());
        // getPassengerType turns the foreign flag into 1 and a national traveller into 2 for the
        // passengerType query.
        Call<List<BookableOptionRep>> call = app.getWrapperApi().searchTrips(searchRequest.getSourceId(), searchRequest.getDestinationId(), dateString, searchRequest.getPassengerType(), searchRequest.getNumberOfTickets());
        HttpCallAsyncTask<List<BookableOptionRep>> task = new HttpCallAsyncTask<>(this, call);
        task.setListener(new HttpCallAsyncTask.HttpCallback<List<BookableOptionRep>>() {
            @Override
            public void onSuccess(List<BookableOptionRep> bookableOptionReps, Headers headers) {
                showTrips(bookableOptionReps);
            }

            @Override
            public void onFailure(Exception exception) {
                if (exception instanceof SessionExpiredException) {
                    app.clearDirectSalesAuthToken();
                    Toast.makeText(DirectSalesTripResultsActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                    // Finishing first keeps these results off the back stack behind LoginActivity.
                    finish();
                    Intent intent = new Intent(DirectSalesTripResultsActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    showLoadError(exception);
                }
            }
        });
        task.execute();
    }

    @Override
    protected Class<?> getSeatAssignmentActivityClass() {
        return DirectSalesSeatAssignmentActivity.class;
    }
}
