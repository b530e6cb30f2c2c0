/*
 * Builds the agent's menu: the toolbar shows the app name as a small subtitle, and four buttons
 * open trip search, bookings, settings or the device-label dialog. The options menu signs out or
 * opens the password change. The device label and the agent token live on MainApplication, so
 * changes made here are seen by any screen that reads them there.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.widgets.FlatLabelButton;

/**
 * The agent's menu after sign-in: search a trip, list bookings, settings and the device label.
 */
public class MainActivity extends BaseActivity {

    /**
     * The label is stored only on Save; Cancel keeps the stored label as it was.
     */
    private void showDeviceLabelDialog() {
        final MainApplication app = (MainApplication) getApplication();
        // The text field is built in code and prefilled with the stored label, so Save with no
        // edits stores the same label again.
        final EditText labelEditText = new EditText(this);
        labelEditText.setText(app.getDeviceLabel());

        // The title and button labels are fixed English strings, not resources, so they do not
        // follow the saved language.
        new AlertDialog.Builder(this)
                .setTitle("Device Label")
                .setView(labelEditText)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Whatever was typed is stored as it is, including empty text.
                        app.setDeviceLabel(labelEditText.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);

        FlatLabelButton searchTripButton = (FlatLabelButton) findViewById(R.id.searchTripButton);
        searchTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SearchTripActivity.class));
            }
        });

        FlatLabelButton myBookingsButton = (FlatLabelButton) findViewById(R.id.myBookingsButton);
        myBookingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, MyBookingsActivity.class));
            }
        });

        FlatLabelButton settingsButton = (FlatLabelButton) findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        FlatLabelButton deviceLabelButton = (FlatLabelButton) findViewById(R.id.deviceLabelButton);
        deviceLabelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceLabelDialog();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common, menu);
        // Returning true is what makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_logout) {
            ((MainApplication) getApplication()).clearAuthToken();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return true;
        } else if (id == R.id.action_change_password) {
            startActivity(new Intent(this, ChangePasswordActivity.class));
            return true;
        }

        // Other items, Up among them, fall through to BaseActivity, which sends Up through
        // onBackPressed.
        return super.onOptionsItemSelected(item);
    }
}
