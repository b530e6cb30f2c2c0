/*
 * Reads the booking id, the amount and the seat numbers from the launching Intent, and the chosen
 * trip from MainApplication, to show a summary and the amount in MMK. The bank button posts an
 * invoice for that booking and amount through an AuthCallAsyncTask, under a progress dialog. On
 * success the invoice is stored on the application and WebViewActivity opens with its id. On
 * failure the dialog closes before ActivityErrorListener reports the error.
 */
package com.ixdadex.busapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.ixdadex.busapp.http.AuthCallAsyncTask;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.util.BookingSummaryFormatter;
import com.ixdadex.busapp.util.FontHelper;
import com.ixdadex.busapp.widgets.FlatLabelButton;

import java.text.DecimalFormat;
import java.util.ArrayList;

import retrofit2.Call;

/**
 * Shows the booking and its amount, and pays through the bank: an invoice is created for the
 * booking, then the bank's page opens for it.
 */
public class PaymentMethodActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // BaseActivity then routes Up through onBackPressed, which returns to the previous screen.
        ab.setDisplayHomeAsUpEnabled(true);

        final MainApplication app = (MainApplication) getApplication();

        final String bookingId = getIntent().getStringExtra("BOOKING_ID");
        // A missing BOOKING_AMOUNT reads as 0, and that 0 is both shown and sent to createInvoice.
        final double amount = getIntent().getDoubleExtra("BOOKING_AMOUNT", 0);
        // A missing seat list comes back null and is passed to BookingSummaryFormatter unchanged.
        ArrayList<String> seatNumbers = getIntent().getStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS");

        TextView tripSummaryTextView = (TextView) findViewById(R.id.tripSummaryTextView);
        tripSummaryTextView.setTypeface(FontHelper.getTypeface(this, Typeface.NORMAL));
        tripSummaryTextView.setText(BookingSummaryFormatter.formatBookingSummary(this, app.getBookableOption(), seatNumbers));

        // "###,###" groups thousands and drops the fraction, e.g. 25000.0 gives "25,000 MMK".
        TextView amountTextView = (TextView) findViewById(R.id.amountTextView);
        // The pattern rounds half-even rather than cutting: 1234.5 gives 1,234 and 1235.5 gives
        // 1,236. The grouping sign comes from the default locale's format symbols.
        amountTextView.setText(new DecimalFormat("###,###").format(amount) + " MMK");

        FlatLabelButton bankPaymentButton = (FlatLabelButton) findViewById(R.id.bankPaymentButton);
        bankPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This four-argument show makes an indeterminate dialog that Back cannot cancel,
                // so the user waits for the answer.
                final ProgressDialog progressDialog = ProgressDialog.show(PaymentMethodActivity.this, "Creating Invoice", "Please wait...", true);

                Call<InvoiceRep> call = app.getPaymentApi().createInvoice(bookingId, amount);
                AuthCallAsyncTask<InvoiceRep> task = new AuthCallAsyncTask<>(PaymentMethodActivity.this, app, call);
                task.setListener(new AuthCallAsyncTask.ActivityErrorListener<InvoiceRep>(PaymentMethodActivity.this) {
                    @Override
                    public void onSuccess(InvoiceRep invoice) {
                        progressDialog.dismiss();
                        // Stored on the application before the bank page opens, as the booking
                        // was before this screen.
                        app.setInvoice(invoice);
                        Intent intent = new Intent(PaymentMethodActivity.this, WebViewActivity.class);
                        // WebViewActivity receives only the invoice id in the Intent; the full
                        // invoice is kept on the application.
                        intent.putExtra("INVOICE_ID", invoice.invoiceId);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(Exception error) {
                        // Dismissed before the error dialog that the parent listener shows.
                        progressDialog.dismiss();
                        super.onFailure(error);
                    }
                });
                task.execute();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }
}
