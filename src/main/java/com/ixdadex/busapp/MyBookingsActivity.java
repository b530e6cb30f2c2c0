/*
 * Lists the user's confirmed bookings in pages of ten, held by a BookingListAdapter whose items
 * mix bookings with load-more rows. loadBookings fetches offset zero and replaces the list behind
 * a spinner; loadMoreBookings fetches the next page and appends when the load-more row is tapped.
 * After each, the load-more row is shown again while the server's total exceeds the adapter's item
 * count. The sortKey field ties them together: the sort dialog changes it and reloads, and paging
 * reuses it so pages keep one order. Tapping a booking hands it to MainApplication and opens its
 * details; the export menu shares the loaded bookings as a spreadsheet file.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ixdadex.busapp.http.AuthCallAsyncTask;
import com.ixdadex.busapp.locale.BookingExcelExporter;
import com.ixdadex.busapp.rest.models.BookingInfoListRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.widgets.BookingListAdapter;
import com.ixdadex.busapp.widgets.SortDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

public class MyBookingsActivity extends BaseActivity {

    private BookingListAdapter adapter;
    /**
     * Sent to the server as the sort order; it must be one of the keys offered in the sort dialog.
     */
    private String sortKey = "bookingdate";

    /**
     * Only the pages already loaded are exported, and the filter drops any non-booking rows from
     * the adapter's mixed list.
     */
    private void exportBookings() {
        List items = adapter.getItems();
        List<BookingInfoRep> bookingInfos = new ArrayList<>();
        for(Object item : items) {
            if(item instanceof  BookingInfoRep) {
                bookingInfos.add((BookingInfoRep)item);
            }
        }

        String appName = getResources().getString(R.string.app_name);
        Date today = Calendar.getInstance().getTime();
        String subject = appName + " - Bookings Exported on " +
                new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(today);

        String filename = "data-export.xls";

        try {
            // BookingExcelExporter builds the file from the filtered list; an IOException from it
            // ends in the toast below and no share sheet is shown.
            File exportFile = BookingExcelExporter.exportBookings(bookingInfos, filename);
            Intent intent=new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT,subject);
            intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(exportFile));
            startActivity(intent);
        } catch (IOException e) {
            Toast.makeText(this, "Error Occurred",Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void loadMoreBookings(int offset, String sortKey) {
        MainApplication application = (MainApplication)getApplication();
        // The page size of 10 matches loadBookings, so offsets stay aligned between the first page
        // and later pages.
        Call<BookingInfoListRep> call = application.getApiService().getBookings("CONFIRMED", null, offset, 10, sortKey);
        AuthCallAsyncTask<BookingInfoListRep> task = new AuthCallAsyncTask<>(this, application, call);
        task.setListener(new AuthCallAsyncTask.ActivityErrorListener<BookingInfoListRep>(this){
            @Override
            public void onSuccess(BookingInfoListRep result) {
                adapter.appendItems(result.bookingInfoRepList);
                // For example with a total of 25 and 20 items after this page, the load-more row
                // is shown again; once the items reach 25 it is not.
                if(result.totalRowCount > adapter.getItems().size()) {
                    adapter.showLoadMore();
                }
            }
        });
        task.execute();
    }

    private void loadBookings(String sortKey) {
        // The full-screen spinner is used only for whole-list loads and is hidden on both success
        // and failure.
        final View progressBar = findViewById(R.id.progressBarWrapper);
        progressBar.setVisibility(View.VISIBLE);
        MainApplication application = (MainApplication)getApplication();
        Call<BookingInfoListRep> call = application.getApiService().getBookings("CONFIRMED", null, 0, 10, sortKey);
        AuthCallAsyncTask<BookingInfoListRep> task = new AuthCallAsyncTask<>(this, application, call);
        task.setListener(new AuthCallAsyncTask.ActivityErrorListener<BookingInfoListRep>(this){
            @Override
            public void onSuccess(BookingInfoListRep result) {
                progressBar.setVisibility(View.GONE);
                // Replacing rather than appending lets a sort change start the list over from
                // offset zero.
                adapter.replaceItems(result.bookingInfoRepList);
                if(result.totalRowCount > adapter.getItems().size()) {
                    adapter.showLoadMore();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                // The base listener's error handling runs first, then the spinner is hidden.
                super.onFailure(exception);
                progressBar.setVisibility(View.GONE);
            }
        });
        task.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_bookings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MainApplication application = (MainApplication)getApplication();

        // The adapter starts empty and is filled by the loadBookings call at the end of onCreate.
        adapter = new BookingListAdapter(application, this, new ArrayList<>());
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.myBookingListView);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter.setListener(new BookingListAdapter.BookingItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the adapter's mixed list, so each item's type decides
                // between paging and opening a booking.
                Object model = adapter.getItems().get(position);
                if(model instanceof  BookingListAdapter.BookingLoadMoreItem) {
                    adapter.showProgress();
                    // One is subtracted for the load-more row that was tapped; with 10 bookings
                    // plus that row the next request starts at offset 10.
                    loadMoreBookings(adapter.getItems().size() - 1, sortKey);
                } else if(model instanceof BookingInfoRep){
                    BookingInfoRep bookingInfo = (BookingInfoRep)model;
                    ((MainApplication)getApplication()).setBookingInfo(bookingInfo);
                    Intent intent = new Intent(MyBookingsActivity.this, BookingDetailsActivity.class);
                    intent.putExtra("BOOKING_ID", bookingInfo.id);
                    startActivity(intent);
                }
            }
        });

        loadBookings(sortKey);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_bookings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sort) {
            SortDialog sortDialog = new SortDialog(this, "Order the list");
            // Labels and keys are paired by index, so their order must stay the same in both
            // arrays.
            String[] sortKeyLabels = {"By Departure Date", "By Booking Date"};
            String[] sortKeys = {"departuredate", "bookingdate"};
            sortDialog.show(sortKeyLabels, sortKeys, new SortDialog.ListPickerListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onItemSelected(String value, String label) {
                    // The new key is stored before reloading so later load-more pages use the same
                    // order as the refreshed first page.
                    sortKey = value;
                    loadBookings(sortKey);
                }
            });
            return true;
        } else if(id == R.id.action_export){
            exportBookings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
