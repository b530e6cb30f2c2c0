/*
 * Collects the primary traveller's name, phone, note and group type for seats already held, then
 * submits them as a booking. onCreate wires one FormValidator to the three text fields and to the
 * group type picker, and the submit button is enabled only while every rule passes.
 * showGroupTypeDialog builds the picker and reports the choice through GroupTypeListener, which
 * stores it in selectedGroupType. Submitting sends a BookingInfoRep carrying the reservation id
 * from the intent and, on success, opens the payment method screen with the booking attempt id and
 * integrity hash. Back and up both ask for confirmation before the activity finishes.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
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

import com.ixdadex.busapp.http.HttpCallAsyncTask;
import com.ixdadex.busapp.rest.models.BookingAttemptDescriptorRep;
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

import okhttp3.Headers;
import retrofit2.Call;

public class DirectSalesTravellerInfoActivity extends BaseActivity {

    /**
     * Called after any input changes, so the submit button state can be worked out again from all
     * fields at once.
     */
    public interface FormValidator {
        void onFormChanged();
    }

    /**
     * Receives both the chosen enum value and the label shown for it, so the caller can store the
     * value and display the label.
     */
    public interface GroupTypeListener {
        void onGroupTypeSelected(TravellerGroupType groupType, String name);
    }

    /**
     * Only the positive button finishes the activity; the negative button has no listener, so it
     * just closes the dialog and keeps the form as it is.
     */
    private void confirmDismiss() {
        new AlertDialog.Builder(this)
                .setTitle("Dismiss the current selection?")
                .setMessage("Your current selection will be dismissed.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DirectSalesTravellerInfoActivity.this.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void showGroupTypeDialog(String title, final GroupTypeListener listener) {
        // The passenger type on the stored search request decides which options the dialog offers.
        int passengerType = ((MainApplication)getApplication()).getSearchRequest().getPassengerType();

        final List<String> items = new ArrayList<>();

        // Passenger type 1 offers only male and female; any other adds a mixed one. The items and
        // groupTypes lists must stay in the same order and length, because the chosen index is
        // used in both.
        if(passengerType == 1) {
            items.add(getString(R.string.label_male));
            items.add(getString(R.string.label_female));
        } else {
            items.add(getString(R.string.label_male_only));
            items.add(getString(R.string.label_female_only));
            items.add(getString(R.string.label_coed));
        }

        // This list mirrors items entry for entry; male-only and female-only come first in both
        // branches, so they share indexes 0 and 1 either way.
        final List<TravellerGroupType> groupTypes = new ArrayList<>();

        if(passengerType == 1) {
            groupTypes.add(TravellerGroupType.MALE_ONLY);
            groupTypes.add(TravellerGroupType.FEMALE_ONLY);
        } else {
            groupTypes.add(TravellerGroupType.MALE_ONLY);
            groupTypes.add(TravellerGroupType.FEMALE_ONLY);
            groupTypes.add(TravellerGroupType.MIXED);
        }

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(title);

        // getView is overridden so that each row of the dialog list uses the app's typeface
        // instead of the default one.
        final ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.select_dialog_item, android.R.id.text1, items.toArray(new String[0])) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                // set the typeface of each row
                textView.setTypeface(FontHelper.getTypeface(this.getContext(), Typeface.NORMAL));
                return view;
            }
        };

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row index, and it is used in both lists, so the enum value
                // and its label always match.
                listener.onGroupTypeSelected(groupTypes.get(which), items.get(which));
            }
        });

        // Cancelling does not call the listener, so any earlier group type choice stays in place.
        builderSingle.setNegativeButton("Cancel", null);
        builderSingle.show();
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the confirmation dialog instead of leaving at once.
        confirmDismiss();
    }

    /**
     * Stays null until a group type is picked, and submit is blocked while it is null. While
     * noteRequired is false, the note passes validation whatever its length.
     */
    private TravellerGroupType selectedGroupType = null;
    private boolean noteRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traveller_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Button submitButton = (Button)findViewById(R.id.submitReservation);
        // Disabled at start because the form is empty; only the validator turns it on.
        submitButton.setEnabled(false);

        final MainApplication application = (MainApplication) getApplication();

        // These are the seat numbers sent by the seat screen, shown here in the booking summary.
        ArrayList<String> seatNumbers = getIntent().getStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS");

        TextView tripSummary = (TextView)findViewById(R.id.tripSummaryTextView);
        tripSummary.setTypeface(FontHelper.getTypeface(this, Typeface.NORMAL));
        tripSummary.setText(BookingSummaryFormatter.formatBookingSummary(this, application.getBookableOption(), seatNumbers));

        final EditText nameEditText = (EditText)findViewById(R.id.primaryTravellerNameEditText);
        // The input fields use FontHelper's Zawgyi typeface, while the summary uses the typeface
        // from getTypeface.
        nameEditText.setTypeface(FontHelper.getZawgyiTypeface(this, Typeface.NORMAL));
        final EditText phoneEditText = (EditText)findViewById(R.id.phoneEditText);
        phoneEditText.setTypeface(FontHelper.getZawgyiTypeface(this, Typeface.NORMAL));
        final EditText noteEditText = (EditText)findViewById(R.id.noteEditText);
        noteEditText.setTypeface(FontHelper.getZawgyiTypeface(this, Typeface.NORMAL));

        final FormValidator formValidator = new FormValidator() {
            @Override
            public void onFormChanged() {

                // Lengths are bounded on both ends: a name needs 3 to 69 characters and a phone
                // number 6 to 49, so a 2-letter name or a 50-digit number keeps submit off. A
                // required note needs at least 2 characters.
                boolean nameValid = nameEditText.getText().length() >= 3 && nameEditText.getText().length() < 70;
                boolean phoneValid = phoneEditText.getText().length() >= 6 && phoneEditText.getText().length() < 50;
                boolean noteValid = noteRequired ? noteEditText.getText().length() > 1 : true;

                submitButton.setEnabled(nameValid && phoneValid && noteValid && selectedGroupType != null);
            }
        };

        // One watcher is shared by all three fields, and only afterTextChanged does anything,
        // re-running the full validation.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                formValidator.onFormChanged();
            }
        };

        nameEditText.addTextChangedListener(watcher);
        phoneEditText.addTextChangedListener(watcher);
        noteEditText.addTextChangedListener(watcher);

        final CustomFontTextView groupTypeView = (CustomFontTextView)findViewById(R.id.travellerGroupType);
        findViewById(R.id.travellerGroupTypeBoard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupTypeDialog("Select Group Type", new GroupTypeListener() {
                    @Override
                    public void onGroupTypeSelected(TravellerGroupType groupType, String name) {
                        selectedGroupType = groupType;
                        groupTypeView.setText(name);
                        // Validation runs again here because picking a group type does not change
                        // any text field, so no watcher would fire.
                        formValidator.onFormChanged();
                    }
                });
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so that repeated taps cannot send a second booking while the
                // request is running.
                submitButton.setEnabled(false);

                final ProgressDialog dialog = ProgressDialog.show(DirectSalesTravellerInfoActivity.this, "Reserving Seats", "Please wait...", true);

                TravellerRep traveller = new TravellerRep();
                traveller.name = nameEditText.getText().toString();
                traveller.primaryPhone = phoneEditText.getText().toString();
                traveller.travellerGroupType = selectedGroupType;

                BookingInfoRep bookingInfo = new BookingInfoRep();
                // The reservation id returned by the seat screen's reserveSeats call links this
                // booking to the held seats.
                bookingInfo.reservedSeatId = getIntent().getStringExtra("SEATS_RESERVATION_ID");
                bookingInfo.primaryTraveller = traveller;
                // The installation id is fetched or created by the application and sent as the
                // device number.
                bookingInfo.deviceNumber = application.getOrCreateInstallationId();
                bookingInfo.specialRequest = noteEditText.getText().toString();
                // The user email stored on the application is sent with each direct-sales booking.
                bookingInfo.userEmail = application.getDirectSalesUserEmail();
                Call<BookingAttemptDescriptorRep> call = application.getWrapperApi().submitBookingInfo(bookingInfo);

                HttpCallAsyncTask<BookingAttemptDescriptorRep> t = new HttpCallAsyncTask<BookingAttemptDescriptorRep>(DirectSalesTravellerInfoActivity.this, call);
                t.setListener(new HttpCallAsyncTask.HttpCallback<BookingAttemptDescriptorRep>() {
                    @Override
                    public void onSuccess(BookingAttemptDescriptorRep result, Headers info) {
                        dialog.dismiss();
                        Intent intent = new Intent(DirectSalesTravellerInfoActivity.this, DirectSalesPaymentMethodActivity.class);
                        // The booking attempt id and integrity hash from the response are both
                        // passed on to the payment method screen.
                        intent.putExtra("BOOKING_ATTEMPT_ID", result.id);
                        intent.putExtra("INTENT_KEY_BOOKING_INTEGRITY_HASH", result.integrityHash);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        dialog.dismiss();
                        ErrorDialog.show(DirectSalesTravellerInfoActivity.this, "Traveller Info Error", exception.getMessage());
                        // Besides the dialog, the exception is written to the log output.
                        exception.printStackTrace();
                    }
                });
                t.execute();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation goes through the same confirmation as back and reports the event as
        // handled.
        if (id == android.R.id.home) {
            confirmDismiss();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
