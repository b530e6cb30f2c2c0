/*
 * Shows a sign-in form whose button turns on only when both fields hold more than three
 * characters. Pressing it sends the credentials through the application's ApiService on an
 * HttpCallAsyncTask, behind a modal progress dialog. When the reply says authenticated, the token
 * goes to MainApplication and the user is saved with ids read from the response headers. The auto
 * sign-in choice is recorded and MainActivity replaces this screen; any other outcome re-enables
 * the button and shows a message. With auto sign-in on and a saved user, onCreate fills the fields
 * and clicks the button itself.
 */
package com.ixdadex.busapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.Headers;

import com.ixdadex.busapp.data.LoggedInUser;
import com.ixdadex.busapp.http.HttpCallAsyncTask;
import com.ixdadex.busapp.rest.api.ApiService;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.shwemyanmar.R;

import java.io.IOException;

import retrofit2.Call;

public class LoginActivity extends BaseActivity {
    public static String TAG = "LoginActivity";

    private void navigateToMain() {
        // Finishing here removes the login screen from the back stack, so Back from the main
        // screen does not return to the form.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MainApplication application = (MainApplication) getApplication();

        setContentView(R.layout.activity_login);

        String wrapperApiTenant = getString(R.string.operator_wrapper_api_tenant);

        // Only a non-blank tenant string makes the skip button visible and wires its click;
        // otherwise the button keeps whatever visibility the layout gives it.
        if(wrapperApiTenant != null && !wrapperApiTenant.trim().isEmpty()) {
            findViewById(R.id.skipLoginButton).setVisibility(View.VISIBLE);
            findViewById(R.id.skipLoginButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored direct-sales token decides the route: with one the user goes
                    // straight to the direct-sales main screen, without one to the PIN request
                    // screen first. This activity stays open underneath in both cases.
                    if(application.hasDirectSalesAuthToken()) {
                        startActivity(new Intent(LoginActivity.this, DirectSalesMainActivity.class));
                    } else {
                        startActivity(new Intent(LoginActivity.this, DirectSalesPinRequestActivity.class));
                    }
                }
            });
        }

        final EditText emailEditText = (EditText)findViewById(R.id.email_edit_text);
        final EditText passwordEditText = (EditText)findViewById(R.id.password_edit_text);
        final Button signInButton = (Button)findViewById(R.id.sign_in_button);
        final CheckBox autoSignInCheckBox = (CheckBox)findViewById(R.id.auto_sign_in);
        final TextView errorMessage = (TextView)findViewById(R.id.error_message);

        // One watcher is shared by both fields, so a change in either re-checks both lengths; for
        // example four characters in each enables the button, while a three-character password
        // such as "abc" disables it again.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean enable = emailEditText.getText().length() > 3 && passwordEditText.getText().length() > 3;
                signInButton.setEnabled(enable);
            }
        };

        emailEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

        final ApiService apiService = application.getApiService();

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indeterminate dialog is dismissed at the start of both onSuccess and
                // onFailure, so every finished request closes it.
                final ProgressDialog dialog = ProgressDialog.show(LoginActivity.this, "Signing In", "Please wait...", true);
                // The typed email and password are what get stored in LoggedInUser below, not
                // values returned by the server.
                final String email = emailEditText.getText().toString();
                final String password = passwordEditText.getText().toString();

                CredentialsRep credentials = new CredentialsRep();
                credentials.username = email;
                credentials.password = password;
                Call<AuthenticationTokenRep> loginCall = application.getApiService().authenticate(credentials);
                HttpCallAsyncTask<AuthenticationTokenRep> task = new HttpCallAsyncTask<>(LoginActivity.this, loginCall);
                task.setListener(new HttpCallAsyncTask.HttpCallback<AuthenticationTokenRep>() {
                    @Override
                    public void onSuccess(AuthenticationTokenRep result, Headers apiResponse) {
                        dialog.dismiss();

                        // A successful HTTP reply can still carry authenticated false; that case
                        // is treated as a failed log-in and the button is re-enabled for another
                        // try.
                        if(result.authenticated) {
                            signInButton.setText("Sign In");
                            // The button stays disabled on success because the activity is about
                            // to be replaced.
                            signInButton.setEnabled(false);
                            errorMessage.setVisibility(View.GONE);

                            // The token must be stored before any later call, because the
                            // interceptor in MainApplication reads it on every request to add the
                            // access-token header.
                            application.setAuthToken(result.authenticationToken);
                            // OkHttp header lookup ignores case and returns null when the header
                            // is absent; a null user id is stored as a removed key, so
                            // getLastLoggedInUser then returns null and auto sign-in will not
                            // start next time.
                            String userId = apiResponse.get("Userid");
                            String locationId = apiResponse.get("Locationid");
                            LoggedInUser user = new LoggedInUser(userId, email, password, locationId);
                            application.saveLastLoggedInUser(user);
                            application.setAutoSignIn(autoSignInCheckBox.isChecked());
                            navigateToMain();
                         } else {
                            signInButton.setText("Sign In");
                            signInButton.setEnabled(true);
                            errorMessage.setText("Log-in failed.");
                            errorMessage.setVisibility(View.VISIBLE);
                         }
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        dialog.dismiss();
                        signInButton.setText("Sign In");
                        signInButton.setEnabled(true);
                        // An IOException is reported as a connection problem; every other
                        // exception gets the generic failure text.
                        String message = exception instanceof  IOException ? "No internet connection." : "Log-in failed";
                        errorMessage.setText(message);
                        errorMessage.setVisibility(View.VISIBLE);
                    }
                });

                // The button is disabled before execute so a second tap cannot start a parallel
                // request while this one is in flight.
                signInButton.setEnabled(false);
                signInButton.setText("Signing-in...");
                errorMessage.setVisibility(View.GONE);
                task.execute();
            }
        });

        // This runs after the click listener is set, because performClick calls that listener and
        // starts a real sign-in with the saved credentials.
        if(application.isAutoSignIn() && application.getLastLoggedInUser() != null) {
            LoggedInUser lastLoggedInUser = application.getLastLoggedInUser();
            emailEditText.setText(lastLoggedInUser.getUsername());
            passwordEditText.setText(lastLoggedInUser.getPassword());
            signInButton.performClick();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
