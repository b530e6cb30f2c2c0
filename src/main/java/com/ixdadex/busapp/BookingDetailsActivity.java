/*
 * Shows a confirmed booking held on the application object: a QR code of its reference number, the
 * traveller, route, times, amounts and seats. Myanmar or English names are chosen by the app's
 * font setting. A booking still processing is fetched again, and if its status has changed it is
 * stored and the activity recreated so that onCreate reads it again; any status other than
 * confirmed gets a message layout instead. When launched with the confirmation extra, the screen
 * adds a confirmed message and buttons to the main menu or a new search. The print menu item draws
 * the details view into a PNG in the cache and offers it to other apps through a FileProvider URI.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.ixdadex.busapp.http.AuthCallAsyncTask;
import com.ixdadex.busapp.locale.QrCodeBitmapFactory;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.BookingStatus;
import com.ixdadex.busapp.rest.models.TicketRep;
import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.util.Crypto;
import com.ixdadex.busapp.util.FontHelper;
import com.ixdadex.busapp.widgets.ErrorDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;

public class BookingDetailsActivity extends BaseActivity {

    /**
     * Writes the bitmap as a PNG under cacheDir/images with a random UUID name, so each share gets
     * its own file. Returns that file, or null if opening, writing or closing the stream throws.
     */
    private File saveBitmapToCache(Bitmap backgroundBitmap) {
        try {
            String fileName = UUID.randomUUID().toString() + ".png";
            File saveDirectory = new File(getCacheDir(), "images");
            // The mkdirs result is ignored; if the directory cannot be made, the stream
            // constructor below throws and the method returns null.
            saveDirectory.mkdirs();
            FileOutputStream fos = new FileOutputStream(saveDirectory + "/" + fileName);
            // The quality argument has no effect for PNG, which is lossless.
            backgroundBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return new File(saveDirectory, fileName);
        } catch (IOException e) {
            Log.e(getClass().getCanonicalName(), e.getMessage());
        }
        // Callers must handle null; shareBookingDetails skips sharing in that case.
        return null;
    }

    /**
     * Fills every detail view from the booking. tripRep, its scheduleRep and checkInTime, the
     * three amount fields, primaryTraveller and bookingDate are read without checks, so a missing
     * one throws into onCreate's catch and shows the error dialog.
     */
    private void bindBookingDetails(BookingInfoRep bookingInfoRep) {
        MainApplication app = ((MainApplication) getApplication());
        // A Myanmar font gets Myanmar names and any other English names throughout this method.
        boolean isTextInMyanmar = app.usesMyanmarFont();

        // The English locale keeps month names and AM/PM in English whatever the device locale,
        // e.g. "Mar 05, 7:30 PM".
        DateFormat dateFormat = new SimpleDateFormat("MMM dd, h:mm a", Locale.ENGLISH);

        ImageView qrCodeImageView = (ImageView) findViewById(R.id.qrCodeImageView);
        // If encoding fails, the stack trace is printed and the image view keeps its layout
        // default, while the rest of the binding continues.
        try {
            Bitmap qrCodeBitmap = QrCodeBitmapFactory
                    .encode(bookingInfoRep.bookingReferenceNumber, BarcodeFormat.QR_CODE, 600, 300);
            qrCodeImageView.setImageBitmap(qrCodeBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        TextView bookingRefNumberView = (TextView)findViewById(R.id.bookingRefNumber);
        bookingRefNumberView.setText("Booking Ref# " + bookingInfoRep.bookingReferenceNumber);

        TextView bookingStatusView = (TextView) findViewById(R.id.bookingStatus);
        bookingStatusView.setText(bookingInfoRep.bookingStatus+"");

        TextView travellerView = (TextView)findViewById(R.id.traveller);
        // The name is shown twice: once passed through Crypto.toUnicode in the normal view, and
        // once raw in a view that uses the Zawgyi typeface.
        travellerView.setText(Crypto.toUnicode(bookingInfoRep.primaryTraveller.name));
        TextView travellerZawgyiView = (TextView)findViewById(R.id.travellerZawgyi);
        travellerZawgyiView.setTypeface(FontHelper.getZawgyiTypeface(this, Typeface.NORMAL));
        travellerZawgyiView.setText(bookingInfoRep.primaryTraveller.name);
        TextView contactNumberView = (TextView)findViewById(R.id.contactNumber);
        contactNumberView.setText(bookingInfoRep.primaryTraveller.primaryPhone);

        TextView bookingRouteView = (TextView)findViewById(R.id.bookingRoute);
        bookingRouteView.setTypeface(FontHelper.getTypeface(this, Typeface.NORMAL));
        // The route is set only when there is a trip and a Myanmar route name; otherwise the view
        // keeps its layout text, even in English mode.
        if(bookingInfoRep.tripRep != null && bookingInfoRep.tripRep.routeRep.routeNameMM != null ) {
            bookingRouteView.setText(isTextInMyanmar ? app.unescapeText(bookingInfoRep.tripRep.routeRep.routeNameMM)
                    : bookingInfoRep.tripRep.routeRep.routeNameEN);
        }

        TextView bookingSourceView = (TextView)findViewById(R.id.bookingSource);
        bookingSourceView.setTypeface(FontHelper.getTypeface(this, Typeface.NORMAL));
        // Source and destination are each set only when the sub-route and that end of it are
        // present.
        if(bookingInfoRep.subRouteRep != null && bookingInfoRep.subRouteRep.source!=null )
        bookingSourceView.setText(isTextInMyanmar ? app.unescapeText(bookingInfoRep.subRouteRep.source.nameMM)
                : bookingInfoRep.subRouteRep.source.nameEN);

        TextView bookingDestinationView = (TextView)findViewById(R.id.bookingDestination);
        bookingDestinationView.setTypeface(FontHelper.getTypeface(this, Typeface.NORMAL));
        if(bookingInfoRep.subRouteRep != null && bookingInfoRep.subRouteRep.destination!=null )
            bookingDestinationView.setText(isTextInMyanmar ? app.unescapeText(bookingInfoRep.subRouteRep.destination.nameMM)
                    : bookingInfoRep.subRouteRep.destination.nameEN);

        TextView departureGateView = (TextView)findViewById(R.id.departureGate);
        // A missing gate shows "Not available"; a gate that is present is always shown by its
        // English name.
        departureGateView.setText(bookingInfoRep.tripRep.departureGate != null ?
                bookingInfoRep.tripRep.departureGate.nameEN : "Not available");

        TextView departureTimeView = (TextView)findViewById(R.id.departureTime);
        departureTimeView.setTypeface(FontHelper.getTypeface(this, Typeface.NORMAL));

        //If it is transit departure, show transit point departure on top. Eg: SubRoute (original)
        if(!bookingInfoRep.tripRep.scheduleRep.departureDateTime
                .equals(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime)) {
            // Takes the part of the route name before the first "-" as the original departure
            // point: "Yangon - Mandalay" gives "Yangon ", which the trim below turns into
            // "Yangon". A name without "-" is used whole.
            String sourceRegion = (isTextInMyanmar ? app.unescapeText(bookingInfoRep.tripRep.routeRep.routeNameMM)
                    : bookingInfoRep.tripRep.routeRep.routeNameEN).split("-")[0];
            String subRouteSourceRegion = (isTextInMyanmar ? app.unescapeText(bookingInfoRep.subRouteRep.source.nameMM)
                    : bookingInfoRep.subRouteRep.source.nameEN);

            //Remove space
            sourceRegion = sourceRegion.trim().replace(" ", "");
            // Spaces inside the name are removed too, not only those at the ends: "Nay Pyi Taw"
            // becomes "NayPyiTaw".
            subRouteSourceRegion = subRouteSourceRegion.trim().replace(" ", "");
            String subRouteDepartureTime = dateFormat.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime.getTime())
                    + " (" + subRouteSourceRegion + ")";
            String originalDepartureTime = dateFormat.format(bookingInfoRep.tripRep.scheduleRep.departureDateTime.getTime())
                    + " (" + sourceRegion + ")";

            // The sub-route time goes on the first line and the original time on the second, e.g.
            // "Mar 05, 9:00 PM (NayPyiTaw)" above "Mar 05, 6:00 PM (Yangon)".
            departureTimeView.setText(subRouteDepartureTime + "\n" + originalDepartureTime);
        } else {
            // When both times are equal, only that one time is shown, with no place name.
            departureTimeView.setText(dateFormat.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime.getTime()));
        }

        TextView checkInTimeView = (TextView)findViewById(R.id.checkInTime);
        checkInTimeView.setTypeface(FontHelper.getTypeface(this, Typeface.NORMAL));
        checkInTimeView.setText(dateFormat.format(bookingInfoRep.tripRep.checkInTime.getTime()));

        TextView arrivalTimeView = (TextView)findViewById(R.id.arrivalTime);
        arrivalTimeView.setTypeface(FontHelper.getTypeface(this, Typeface.NORMAL));
        arrivalTimeView.setText(dateFormat.format(bookingInfoRep.tripRep.scheduleRep.arrivalDateTime.getTime()));

        // The pattern groups thousands and has no fraction digits, so 25000 shows as "25,000 MMK"
        // (the separator comes from the device locale) and any fraction is rounded away.
        DecimalFormat amountFormat = new DecimalFormat("###,###");
        TextView totalAmountView = (TextView)findViewById(R.id.totalAmount);
        totalAmountView.setText(amountFormat.format(bookingInfoRep.totalAmount.amount) + " MMK");

        TextView totalNetAmountView = (TextView)findViewById(R.id.netAmount);
        totalNetAmountView.setText(amountFormat.format(bookingInfoRep.totalNetAmount.amount) + " MMK");

        TextView commissionAmountView = (TextView)findViewById(R.id.commissionAmount);
        commissionAmountView.setText(amountFormat.format(bookingInfoRep.totalAgentCommissionAmount.amount) + " MMK");

        TextView numberOfPassengersView = (TextView)findViewById(R.id.numberOfPassengers);
        numberOfPassengersView.setText(bookingInfoRep.numberOfTicket + "");

        // The booking's own bus number is used first. When it is null or empty, the check repeats
        // for each ticket, so the first ticket with a non-empty bus number supplies it.
        String busNo = bookingInfoRep.busNo;
        // Without a ticket list, the seat view keeps its layout text.
        if(bookingInfoRep.ticketRepList != null) {
            TextView seatDescriptionView = (TextView)findViewById(R.id.seatDescription);

            String seatDescription = "";
            for(TicketRep ticket : bookingInfoRep.ticketRepList) {
                if(busNo == null || busNo.isEmpty())
                    busNo = ticket.busNo;
                if(!seatDescription.isEmpty())
                    seatDescription += "\n";
                // One line per ticket, e.g. two tickets give "A1 (VIP)\nA2 (VIP)"; a newline goes
                // before every entry except the first.
                seatDescription += ticket.seatTemplate.seatNo + " ("+ticket.seatTemplate.seatType+")";
            }
            seatDescriptionView.setText(seatDescription);
        }

        TextView specialRequestView = (TextView) findViewById(R.id.specialRequest);
        specialRequestView.setTypeface(FontHelper.getTypeface(this, Typeface.NORMAL));
        TextView specialRequestZawgyiView = (TextView) findViewById(R.id.specialRequestZawgyi);
        specialRequestZawgyiView.setTypeface(FontHelper.getZawgyiTypeface(this, Typeface.NORMAL));
        // The special request uses the same raw and converted pair as the traveller name; without
        // one, the Zawgyi view is hidden and only "Not Available" is shown.
        if(bookingInfoRep.specialRequest!=null) {
            specialRequestView.setText(Crypto.toUnicode(bookingInfoRep.specialRequest));
            specialRequestZawgyiView.setText(bookingInfoRep.specialRequest);
        } else {
            specialRequestView.setText("Not Available");
            specialRequestZawgyiView.setVisibility(View.GONE);
        }

        TextView busNoView = (TextView)findViewById(R.id.busNo);
        // Set after the ticket loop so that any bus number taken from the tickets is used.
        busNoView.setText(busNo);

        // The booked date shows only the day, with no time.
        SimpleDateFormat bookedDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        TextView bookedDateTextView = (TextView)findViewById(R.id.bookedDateTextView);
        bookedDateTextView.setTypeface(FontHelper.getTypeface(this, Typeface.NORMAL));

        bookedDateTextView.setText(bookedDateFormat.format(bookingInfoRep.bookingDate));
    }

    /**
     * Both navigation helpers finish this activity after starting the next one, so Back from there
     * does not return to this booking.
     */
    private void goToMainMenu() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void goToSearchTrip() {
        Intent intent = new Intent(this, SearchTripActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Makes a shareable image of the details view. The status message and the service and net
     * amount rows are hidden and the operator name shown; the view is drawn into a bitmap and
     * offered to other apps, and the visibilities are restored at the end.
     */
    public void shareBookingDetails() {

        // The views change, the layout and the draw happen in the same call, so the screen never
        // shows the hidden state between them.
        TextView statusMessageView = (TextView) findViewById(R.id.statusMessage);
        statusMessageView.setVisibility(View.GONE);

        TextView operatorNameView = (TextView) findViewById(R.id.operatorName);
        operatorNameView.setVisibility(View.VISIBLE);

        View serviceAmountWrapper = findViewById(R.id.serviceAmountWrapper);
        serviceAmountWrapper.setVisibility(View.GONE);

        View netAmountWrapper = findViewById(R.id.netAmountWrapper);
        netAmountWrapper.setVisibility(View.GONE);

        View bookingInfoView = findViewById(R.id.bookingDetailsWrapper);
        // Lays the view out again with the changed views, at its width and the height they need.
        bookingInfoView.measure(View.MeasureSpec.makeMeasureSpec(bookingInfoView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Keeps the current left, top and right and sets the bottom from the measured height, so
        // the bitmap below is sized to the whole content.
        bookingInfoView.layout(bookingInfoView.getLeft(), bookingInfoView.getTop(), bookingInfoView.getRight(),
                bookingInfoView.getTop() + bookingInfoView.getMeasuredHeight());
        // ARGB_8888 uses 4 bytes per pixel, so a view 1080 by 3000 pixels needs about 13 MB.
        Bitmap backgroundBitmap = Bitmap.createBitmap(
                bookingInfoView.getWidth(),
                bookingInfoView.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(backgroundBitmap);
        // Rows set to GONE take no space in the drawn image because the measure and layout above
        // already left them out.
        bookingInfoView.draw( canvas );

        //save file
        File imageFile = saveBitmapToCache(backgroundBitmap);
        if(imageFile != null) {
            // The authority string must match a FileProvider declared for the app, and that
            // provider's paths must cover cache/images, or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(this,
                    "com.ixdadex.busapp.shwemyanmar.fileprovider", imageFile);
            if(contentUri != null) {
                Intent shareIntent = new Intent();
                // ACTION_VIEW with the content type lets the chooser list apps that can open the
                // image; the same URI is also put in EXTRA_STREAM.
                shareIntent.setAction(Intent.ACTION_VIEW);
                // temp permission for receiving app to read this file
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                startActivity(Intent.createChooser(shareIntent, "Choose an app"));
            }
        }

        // Restores the on-screen state, both when a chooser was started and when the file could
        // not be saved.
        statusMessageView.setVisibility(View.VISIBLE);
        operatorNameView.setVisibility(View.GONE);
        serviceAmountWrapper.setVisibility(View.VISIBLE);
        netAmountWrapper.setVisibility(View.VISIBLE);

    }


    /**
     * The whole body runs in one try block, so any exception from layout, binding or setting up
     * the fetch is printed and shown in an error dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_booking_details);

            Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
            toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            final MainApplication app = ((MainApplication) getApplication());
            // The booking comes from the application object, such as the one stored by
            // BookingConfirmationActivity on success.
            BookingInfoRep bookingInfoRep = app.getBookingInfo();

            // A processing booking is fetched again by its id, while this pass continues below and
            // shows the unconfirmed message.
            if (BookingStatus.PROCESSING == bookingInfoRep.bookingStatus) {
                //Get booking information and show to the user.
                Call<BookingInfoRep> call = app.getApiService().fetchBookingInfo(bookingInfoRep.id);
                AuthCallAsyncTask<BookingInfoRep> task =
                        new AuthCallAsyncTask<>(this, app, call);
                task.setListener(new AuthCallAsyncTask.ResultCallback<BookingInfoRep>() {
                    @Override
                    public void onSuccess(BookingInfoRep bookingInfoRep) {
                        // Shows the screen again with the booking once it is no longer processing.
                        if (bookingInfoRep.bookingStatus != BookingStatus.PROCESSING) {
                            app.setBookingInfo(bookingInfoRep);
                            // recreate() runs onCreate again, which reads the stored booking and
                            // binds it if it is now confirmed; a result that is still processing
                            // changes nothing, and no further fetch is made.
                            recreate();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        ErrorDialog.show(BookingDetailsActivity.this, "Booking Detail Error",
                                e.getMessage());
                    }
                });
                // Until the result comes, the booking shows as not yet confirmed.
                task.execute();
            }

            // The confirmation extra adds the status message and the two navigation buttons; in
            // the unconfirmed branch below, the layout is replaced and these views are dropped.
            if (this.getIntent().getBooleanExtra("INTENT_KEY_SHOW_CONFIRMATION", false)) {
                TextView statusMessageView = (TextView) findViewById(R.id.statusMessage);
                statusMessageView.setVisibility(View.VISIBLE);
                statusMessageView.setText("The booking is confirmed.");
                View buttonWrapper = findViewById(R.id.go_main_menu);
                buttonWrapper.setVisibility(View.VISIBLE);


                Button mainMenuButton = (Button) findViewById(R.id.go_main_menu_btn);
                mainMenuButton.setTypeface(FontHelper.getTypeface(this, Typeface.NORMAL));
                mainMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToMainMenu();
                    }
                });

                Button searchTripButton = (Button) findViewById(R.id.go_another_trip_btn);
                searchTripButton.setTypeface(FontHelper.getTypeface(this, Typeface.NORMAL));
                searchTripButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToSearchTrip();
                    }
                });
            }

            // Only a confirmed booking is bound; every other status gets the message layout.
            if (bookingInfoRep!=null && bookingInfoRep.bookingStatus == BookingStatus.CONFIRMED) {
                bindBookingDetails(bookingInfoRep);
            } else {
                // Replacing the layout discards the earlier toolbar, so the new one is set as the
                // action bar again.
                setContentView(R.layout.activity_message);

                Toolbar messageToolbar = (Toolbar) findViewById(R.id.app_bar);
                setSupportActionBar(messageToolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
                String warning = getResources().getString(R.string.label_booking_unconfirmed_warning);
                // The reference number follows the warning after a space.
                messageTextView.setText(bookingInfoRep != null ? warning + " " + bookingInfoRep.bookingReferenceNumber : warning + "N/A");
            }

        } catch (Exception e) {
            e.printStackTrace();
            ErrorDialog.show(BookingDetailsActivity.this, "Booking Detail Error",
                    e.getMessage());
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_booking_details, menu);
        return true;
    }

    /**
     * action_print builds and shares the image; home finishes this activity when it was opened as
     * a confirmation and otherwise acts like Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        else if (id == R.id.action_print) {
            shareBookingDetails();
            return true;
        }
        else if (id == android.R.id.home) {
            if (this.getIntent().getBooleanExtra("INTENT_KEY_SHOW_CONFIRMATION", false)) {
                finish();
            } else {
                //otherwise go back to the previous using generic way.
                onBackPressed();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
