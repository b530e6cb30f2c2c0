/*
 * Collects the primary traveller's name, phone, note and group type for seats already held, then
 * submits a booking and moves on to payment. onCreate connects the three text fields and the
 * group-type picker to one FormValidator. That validator enables the submit button only when every
 * check passes, so it has to run after each change. The submit handler builds a BookingInfoRep
 * from the fields, the reservation id in the Intent and the installation id, and sends it through
 * AuthCallAsyncTask. On success it stores the result in MainApplication and opens
 * PaymentMethodActivity with the booking id, amount and seat numbers; Back and Up both ask before
 * closing.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdadex.busapp.http.AuthCallAsyncTask;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.TravellerGroupType;
import com.ixdadex.busapp.rest.models.TravellerRep;
import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.util.BookingSummaryFormatter;
import com.ixdadex.busapp.util.FontHelper;
import com.ixdadex.busapp.widgets.CustomFontTextView;
import com.ixdadex.busapp.widgets.ErrorDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class TravellerInfoActivity extends BaseActivity {

    /**
     * Chosen group type. It stays null until the picker returns, which keeps the form invalid.
     */
    private TravellerGroupType groupType = null;
    /**
     * When true, the note must be at least two characters long. This file only reads the flag.
     */
    private boolean noteRequired = false;

    /**
     * Receives the picked group type together with the label shown for it.
     */
    public interface GroupTypeListener {
        void onGroupTypeSelected(TravellerGroupType type, String title);
    }

    /**
     * Asks before leaving. Yes finishes the activity, and No only closes the dialog.
     */
    private void showDismissDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Dismiss the current selection?")
                .setMessage("Your current selection will be dismissed.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }})
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Offers two choices when the search's passenger type is 1, and three (adding mixed) for any
     * other value. groupNames and groupTypes are filled in step, so one row index picks the
     * matching label and type.
     */
    private void showGroupTypePicker(String title, final GroupTypeListener listener) {
        MainApplication app = (MainApplication)this.getApplication();
        int passengerType = app.getSearchRequest().getPassengerType();

        final List<String> groupNames = new ArrayList<>();
        final List<TravellerGroupType> groupTypes = new ArrayList<>();

        if (passengerType == 1) {
            groupNames.add(getString(R.string.label_male));
            groupTypes.add(TravellerGroupType.MALE_ONLY);
            groupNames.add(getString(R.string.label_female));
            groupTypes.add(TravellerGroupType.FEMALE_ONLY);
        } else {
            groupNames.add(getString(R.string.label_male_only));
            groupTypes.add(TravellerGroupType.MALE_ONLY);
            groupNames.add(getString(R.string.label_female_only));
            groupTypes.add(TravellerGroupType.FEMALE_ONLY);
            groupNames.add(getString(R.string.label_coed));
            groupTypes.add(TravellerGroupType.MIXED);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // getView applies the app typeface to each row's text1 view after the default row is
        // built, so recycled rows get it too.
        ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.select_dialog_item, android.R.id.text1, groupNames.toArray(new String[0])) {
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
                listener.onGroupTypeSelected(groupTypes.get(which), groupNames.get(which));
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // The hardware back key goes through the same confirmation as Up instead of closing at
        // once.
        showDismissDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traveller_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        // The subtitle is the app name, shrunk by the small tag.
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        final Button submitButton = findViewById(R.id.submitReservation);
        // Starts disabled, and only the validator turns it on.
        submitButton.setEnabled(false);

        final MainApplication app = (MainApplication)getApplication();

        // Seat numbers picked on the earlier screen. They are used for the summary here and passed
        // unchanged to the payment screen.
        final ArrayList<String> seatNumbers = getIntent().getStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS");

        TextView tripSummaryTextView = (TextView) findViewById(R.id.tripSummaryTextView);
        Typeface typeface = FontHelper.getTypeface(this, Typeface.NORMAL);
        tripSummaryTextView.setTypeface(typeface);

        tripSummaryTextView.setText(BookingSummaryFormatter.formatBookingSummary(this, app.getBookableOption(), seatNumbers));

        final EditText nameEditText = findViewById(R.id.primaryTravellerNameEditText);
        // The three input fields use the Zawgyi typeface from FontHelper, while the summary above
        // uses the general one.
        nameEditText.setTypeface(FontHelper.getZawgyiTypeface(this, Typeface.NORMAL));

        final EditText phoneEditText = findViewById(R.id.phoneEditText);
        phoneEditText.setTypeface(FontHelper.getZawgyiTypeface(this, Typeface.NORMAL));

        final EditText noteEditText = findViewById(R.id.noteEditText);
        noteEditText.setTypeface(FontHelper.getZawgyiTypeface(this, Typeface.NORMAL));

        final FormValidator validator = new FormValidator() {
            @Override
            public void validate() {
                // A name must be 3 to 69 characters and a phone 6 to 49. For example, a
                // 2-character name or a 50-character phone keeps submit disabled.
                boolean nameValid = nameEditText.getText().length() >= 3 && nameEditText.getText().length() < 70;
                boolean phoneValid = phoneEditText.getText().length() >= 6 && phoneEditText.getText().length() < 50;
                boolean noteValid = true;
                if (noteRequired) {
                    if (noteEditText.getText().length() <= 1) { // empty or one char
                        noteValid = false;
                    }
                }

                // All four conditions must hold, so the button stays off until a group type has
                // been picked, even when every field is filled.
                boolean valid = nameValid && phoneValid && noteValid && groupType != null;

                submitButton.setEnabled(valid);
            }
        };

        // One watcher is shared by all three fields. Only afterTextChanged acts, and it re-runs
        // the full validation on every edit.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                validator.validate();
            }
        };
        nameEditText.addTextChangedListener(textWatcher);
        phoneEditText.addTextChangedListener(textWatcher);
        noteEditText.addTextChangedListener(textWatcher);

        final CustomFontTextView groupTypeTextView = (CustomFontTextView) findViewById(R.id.travellerGroupType);
        findViewById(R.id.travellerGroupTypeBoard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupTypePicker("Select Group Type", new GroupTypeListener() {
                    @Override
                    public void onGroupTypeSelected(TravellerGroupType type, String title) {
                        // Stores the choice, shows its label and validates again, because a group
                        // type can be the last missing piece of the form.
                        groupType = type;
                        groupTypeTextView.setText(title);
                        validator.validate();
                    }
                });
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so that a second tap cannot start another request while this
                // one runs.
                submitButton.setEnabled(false);
                // Progress dialog with no fixed end, dismissed in both the success and failure
                // callbacks.
                final ProgressDialog ringProgressDialog = ProgressDialog.show(TravellerInfoActivity.this, "Reserving Seats", "Please wait...", true);

                TravellerRep primaryTraveller = new TravellerRep();
                primaryTraveller.name = nameEditText.getText().toString();
                primaryTraveller.primaryPhone = phoneEditText.getText().toString();
                primaryTraveller.travellerGroupType = groupType;

                BookingInfoRep bookingInfo = new BookingInfoRep();
                // The seat reservation id comes from the Intent that opened this screen.
                bookingInfo.reservedSeatId = getIntent().getStringExtra("SEATS_RESERVATION_ID");
                bookingInfo.primaryTraveller = primaryTraveller;
                bookingInfo.deviceNumber = app.getOrCreateInstallationId();
                bookingInfo.specialRequest = noteEditText.getText().toString();
                // When the app has a non-blank device label, it is put in brackets in front of the
                // note. For example, label "Desk1" and note "window" give "[Desk1] window".
                if (app.hasDeviceLabel()) {
                    String label = app.getDeviceLabel();
                    if (label != null && !label.trim().isEmpty()) {
                        bookingInfo.specialRequest = "[" + label + "] " + bookingInfo.specialRequest;
                    }
                }

                // AuthCallAsyncTask runs the Retrofit call and reports the outcome through the
                // listener set below.
                Call<BookingInfoRep> call = app.getApiService().createBooking(bookingInfo);
                AuthCallAsyncTask<BookingInfoRep> task = new AuthCallAsyncTask<>(TravellerInfoActivity.this, app, call);
                task.setListener(new AuthCallAsyncTask.ResultCallback<BookingInfoRep>() {
                    @Override
                    public void onSuccess(final BookingInfoRep bookingInfoRep) {
                        ringProgressDialog.dismiss();
                        // The booking is stored on the application for later screens. The id,
                        // amount and seat numbers also travel in the Intent.
                        app.setBookingInfo(bookingInfoRep);
                        Intent intent = new Intent(TravellerInfoActivity.this, PaymentMethodActivity.class);
                        intent.putExtra("BOOKING_ID", bookingInfoRep.id);
                        intent.putExtra("BOOKING_AMOUNT", bookingInfoRep.totalAmount.amount);
                        intent.putStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS", seatNumbers);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        ringProgressDialog.dismiss();
                        // Shows the exception's message in an error dialog after the progress
                        // dialog is gone.
                        ErrorDialog.show(TravellerInfoActivity.this, "Traveller Info Error", ex.getMessage());
                        ex.printStackTrace();
                    }
                });
                task.execute();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up asks for confirmation the same way the back key does. Other items go to the base
            // class.
            showDismissDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Single-method hook that re-checks the whole form. onCreate builds one instance and calls it
     * from every input change.
     */
    public interface FormValidator {
        public void validate();
    }
}
