/*
 * Second step of direct-sales sign-in: the user types the emailed PIN, and the screen posts it
 * with the email and the server's PIN hash to the challenge endpoint. On first creation the email
 * and hash come from the launching intent; after recreation they come from the saved state, which
 * onSaveInstanceState writes under the same keys. An authenticated reply stores the token and
 * email on the application object and replaces this screen with the direct-sales main screen.
 */
package com.ixdadex.busapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.Headers;

import com.ixdadex.busapp.http.HttpCallAsyncTask;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.PinChallengeRep;
import com.ixdadex.busapp.shwemyanmar.R;

import retrofit2.Call;

public class DirectSalesPinChallengeActivity extends BaseActivity {
    /**
     * Both values pass unchanged from the request screen into the challenge body; neither is
     * edited on this screen.
     */
    private String email = null;
    private String pinHash = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_sales_pin_challenge);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Saved state takes priority, so a rotation or process restore keeps the values; the
        // bundle keys match the intent extra names.
        if (savedInstanceState != null) {
            email = savedInstanceState.getString("INTENT_KEY_EMAIL");
            pinHash = savedInstanceState.getString("INTENT_KEY_PIN_HASH");
        } else {
            Intent intent = getIntent();
            email = intent.getStringExtra("INTENT_KEY_EMAIL");
            pinHash = intent.getStringExtra("INTENT_KEY_PIN_HASH");
        }

        final MainApplication app = ((MainApplication) getApplication());
        final EditText pinEditText = (EditText) findViewById(R.id.pin_edit_text);
        Button submitButton = (Button) findViewById(R.id.submitButton);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are removed, so " 1234 " is sent as "1234" and an
                // all-blank entry counts as empty.
                final String pin = pinEditText.getText().toString().trim();

                if (pin.isEmpty()) {
                    Toast.makeText(DirectSalesPinChallengeActivity.this, "Invalid email", Toast.LENGTH_LONG).show();
                } else {
                    // The modal progress dialog blocks further taps until a callback dismisses it
                    // on either success or failure.
                    final ProgressDialog dialog = ProgressDialog.show(DirectSalesPinChallengeActivity.this, "Please wait", "Processing...");

                    PinChallengeRep pinChallengeRep = new PinChallengeRep();
                    // The contact type is fixed to email, matching the request screen, which only
                    // accepts email addresses.
                    pinChallengeRep.contactType = "email";
                    pinChallengeRep.contactDetail = email;
                    pinChallengeRep.pinNumber = pin;
                    pinChallengeRep.pinHash = pinHash;

                    // The call is only built here; it runs when the task executes below.
                    Call<AuthenticationTokenRep> call = app.getWrapperApi().challengePin(pinChallengeRep);
                    HttpCallAsyncTask<AuthenticationTokenRep> task = new HttpCallAsyncTask<>(DirectSalesPinChallengeActivity.this, call);
                    task.setListener(new HttpCallAsyncTask.HttpCallback<AuthenticationTokenRep>() {
                        @Override
                        public void onSuccess(AuthenticationTokenRep result, Headers apiResponse) {
                            dialog.dismiss();
                            // A reply can succeed over HTTP yet report authenticated as false;
                            // that case keeps the user on this screen to try again.
                            if (result.authenticated) {
                                Toast.makeText(DirectSalesPinChallengeActivity.this, "Successfully authenticated.", Toast.LENGTH_LONG).show();
                                // Token and email are stored on the application before navigating,
                                // so the main screen can read them.
                                app.setDirectSalesAuthToken(result.authenticationToken);
                                app.setDirectSalesUserEmail(email);
                                // Finishing first removes this screen from the back stack, so Back
                                // from the main screen does not return to PIN entry. The new
                                // activity still starts, because finish only schedules the close.
                                finish();

                                Intent intent = new Intent(DirectSalesPinChallengeActivity.this, DirectSalesMainActivity.class);
                                startActivity(intent);
                            } else {
                                Toast.makeText(DirectSalesPinChallengeActivity.this, "PIN success: false", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            dialog.dismiss();
                            // Shows the exception message as is and leaves the typed PIN in place
                            // for another try.
                            Toast.makeText(DirectSalesPinChallengeActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });

                    task.execute();
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("INTENT_KEY_EMAIL", email);
        outState.putString("INTENT_KEY_PIN_HASH", pinHash);
    }


}
