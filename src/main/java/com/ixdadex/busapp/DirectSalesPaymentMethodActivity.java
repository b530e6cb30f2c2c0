/*
 * Hands a booking over to a browser payment page. The screen shows a progress layout and binds to
 * the Chrome Custom Tabs service. Once the service connects, it opens a tab at the
 * payment-selection URL for the booking passed in the intent. The connection callback keeps the
 * client and session in fields, and onDestroy unbinds the connection and clears them. Back and the
 * toolbar Up button both go through the same confirmation dialog before the screen closes.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.widgets.CustomFontTextView;

public class DirectSalesPaymentMethodActivity extends BaseActivity {
    /**
     * Created in onCreate and kept so onDestroy can unbind the same connection that was bound.
     */
    private CustomTabsServiceConnection connection;
    private CustomTabsClient client;
    private CustomTabsSession session;

    private CustomFontTextView fontTextView = null;

    /**
     * Asks before closing. Only the positive button finishes the activity; the negative button has
     * no listener, so it just dismisses the dialog and the screen stays.
     */
    private void confirmDismiss() {
        new AlertDialog.Builder(this)
                .setTitle("Dismiss the current selection?")
                .setMessage("Your current selection will be dismissed.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // continue with discard changes
                        DirectSalesPaymentMethodActivity.this.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onBackPressed() {
        confirmDismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName,
                                                     CustomTabsClient customTabsClient) {
                client = customTabsClient;
                // Warmup and newSession can only happen here, because the client exists only once
                // this callback has run.
                client.warmup(0L);
                session = client.newSession(null);

                // A missing extra yields 0, so the path would then end in paymentselection/0.
                Long bookingAttemptId = getIntent().getLongExtra("BOOKING_ATTEMPT_ID", 0L);
                String bookingIntegrityHash = getIntent().getStringExtra("INTENT_KEY_BOOKING_INTEGRITY_HASH");

                // For booking attempt 42 and hash h this builds the endpoint string followed by
                // paymentselection/42?integrity=h. The path is joined by plain concatenation, so
                // the endpoint resource must end with a slash.
                String url = getString(R.string.operator_wrapper_web_end_point) + "paymentselection/" + bookingAttemptId + "?integrity=" + bookingIntegrityHash;

                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(session)
                        .setToolbarColor(ContextCompat.getColor(DirectSalesPaymentMethodActivity.this, R.color.app_color_primary))
                        .setShowTitle(false)
                        .build();

                // The tab opens on top of this screen, and the progress layout stays underneath
                // until the user comes back.
                customTabsIntent.launchUrl(DirectSalesPaymentMethodActivity.this, Uri.parse(url));
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the client is cleared here; the session field keeps its last value until
                // onDestroy.
                client = null;
            }
        };

        // Nothing in the callback above runs until this binding connects, so the screen keeps
        // showing the progress layout meanwhile.
        CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", connection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (connection == null) {
            return;
        }
        // Releases the binding made in onCreate, so the activity does not leak the service
        // connection.
        unbindService(connection);
        client = null;
        session = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up is handled like Back, so leaving through the toolbar also needs confirmation.
        if (menuItem.getItemId() == android.R.id.home) {
            confirmDismiss();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
