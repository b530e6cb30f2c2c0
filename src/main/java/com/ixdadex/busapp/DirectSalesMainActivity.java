/*
 * Builds the direct-sales menu from shared MainApplication state: the toolbar shows the app name
 * as a small subtitle, and the signed-in email comes from the application. One button opens
 * DirectSalesSearchTripActivity, and the other drops the direct-sales token and returns to
 * LoginActivity.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.widgets.FlatLabelButton;

/**
 * The direct-sales menu: shows who is signed in, and offers trip search and sign-out.
 */
public class DirectSalesMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_sales_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        // Html.fromHtml renders the small tag, so the subtitle is drawn smaller than the title.
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);

        final MainApplication app = (MainApplication) getApplication();

        TextView userEmailTextView = (TextView) findViewById(R.id.userEmailTextView);
        // The email is read once, when the screen is created; it is not refreshed on resume.
        userEmailTextView.setText(app.getDirectSalesUserEmail());

        FlatLabelButton searchTripButton = (FlatLabelButton) findViewById(R.id.searchTripButton);
        searchTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DirectSalesMainActivity.this, DirectSalesSearchTripActivity.class));
            }
        });

        FlatLabelButton signOutButton = (FlatLabelButton) findViewById(R.id.signOutButton);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the token, LoginActivity asks for a new PIN before direct sales opens
                // again.
                app.clearDirectSalesAuthToken();
                startActivity(new Intent(DirectSalesMainActivity.this, LoginActivity.class));
                // finish takes this menu off the back stack, so Back from LoginActivity cannot
                // return to a signed-out menu.
                finish();
            }
        });
    }
}
