/*
 * First step of direct-sales sign-in: the user enters an email, and once it passes Android's email
 * pattern check the screen asks the server to send a PIN there. The entered email and the reply's
 * pinHash go as extras to the PIN challenge screen, which sends both back along with the PIN. This
 * screen is not finished, so Back from the challenge screen returns here.
 */
package com.ixdadex.busapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.Headers;

import com.ixdadex.busapp.http.HttpCallAsyncTask;
import com.ixdadex.busapp.rest.models.PinRequestRep;
import com.ixdadex.busapp.shwemyanmar.R;

import retrofit2.Call;

public class DirectSalesPinRequestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_sales_pin_request);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final MainApplication app = ((MainApplication) getApplication());
        final EditText emailEditText = (EditText) findViewById(R.id.email_edit_text);
        Button submitButton = (Button) findViewById(R.id.submitButton);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is not trimmed, so a trailing space makes the pattern check fail and
                // shows the invalid-email toast.
                final String email = emailEditText.getText().toString();

                // The whole string must match the pattern, so an empty field falls to the else
                // branch without any network call.
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    final ProgressDialog dialog = ProgressDialog.show(DirectSalesPinRequestActivity.this, "Please wait", "Processing...");

                    PinRequestRep pinRequestRep = new PinRequestRep();
                    pinRequestRep.contactType = "email";
                    pinRequestRep.contactDetail = email;

                    // The same PinRequestRep type serves as request body and reply; only pinHash
                    // is read from the reply.
                    Call<PinRequestRep> call = app.getWrapperApi().requestPin(pinRequestRep);
                    HttpCallAsyncTask<PinRequestRep> task = new HttpCallAsyncTask<>(DirectSalesPinRequestActivity.this, call);
                    task.setListener(new HttpCallAsyncTask.HttpCallback<PinRequestRep>() {
                        @Override
                        public void onSuccess(PinRequestRep result, Headers apiResponse) {
                            // The dialog is dismissed in both callbacks, so the screen is usable
                            // again whatever the outcome.
                            dialog.dismiss();
                            Toast.makeText(DirectSalesPinRequestActivity.this, "Verification PIN is now sent to your email.", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(DirectSalesPinRequestActivity.this, DirectSalesPinChallengeActivity.class);
                            // These keys must match the ones DirectSalesPinChallengeActivity reads
                            // in onCreate.
                            intent.putExtra("INTENT_KEY_EMAIL", email);
                            intent.putExtra("INTENT_KEY_PIN_HASH", result.pinHash);
                            startActivity(intent);
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            dialog.dismiss();
                            Toast.makeText(DirectSalesPinRequestActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                    task.execute();
                    dialog.show();
                } else {
                    Toast.makeText(DirectSalesPinRequestActivity.this, "Invalid email", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


}
