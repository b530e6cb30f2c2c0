/*
 * Lets a logged-in user change the password. The button is enabled only while the new and
 * confirmed passwords match and are long enough, and a click sends the current, new and confirmed
 * values with the user's id through an async HTTP call. On a positive result the saved login is
 * rebuilt from the response headers and the password in the body, and the form is replaced by a
 * message box. On a negative result or a failed call, all fields are cleared and an error is
 * shown. Without an auth token, the screen clears the token and opens the login screen.
 */
package com.ixdadex.busapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.Headers;

import com.ixdadex.busapp.data.LoggedInUser;
import com.ixdadex.busapp.http.HttpCallAsyncTask;
import com.ixdadex.busapp.rest.models.AccountRep;
import com.ixdadex.busapp.shwemyanmar.R;

import retrofit2.Call;

public class ChangePasswordActivity extends BaseActivity {

    /**
     * Clears the stored token, opens the login screen and finishes this activity so Back does not
     * return here.
     */
    private void logoutAndShowLogin() {
        MainApplication app = (MainApplication) getApplication();
        app.clearAuthToken();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final MainApplication app = (MainApplication) getApplication();
        // finish() does not return from onCreate, so the views below are still set up before the
        // activity closes.
        if(!app.hasAuthToken()) {
            logoutAndShowLogin();
        }
        final EditText currentPasswordInput = (EditText) findViewById(R.id.current_password);
        final EditText passwordInput = (EditText) findViewById(R.id.password);
        final EditText confirmPasswordInput = (EditText) findViewById(R.id.confirmed_password);
        final Button changeButton = (Button) findViewById(R.id.change_password_btn);
        // Starts disabled because the fields are empty until the watcher sees text.
        changeButton.setEnabled(false);
        final TextView errorMessageView = (TextView) findViewById(R.id.error_message);
        final TextView successMessageView = (TextView) findViewById(R.id.success_message);

        TextWatcher passwordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Enabled only when both new-password fields have at least 5 characters and are
                // equal: "abcde" twice enables it, "abcd" twice does not. The current-password
                // field is not watched, so it may still be empty.
                boolean enabled = passwordInput.getText().length() > 4 &&
                        confirmPasswordInput.getText().length() > 4 &&
                        passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString());
                changeButton.setEnabled(enabled);
            }
        };


        // One watcher is shared by both fields, so an edit to either one re-checks the pair.
        passwordInput.addTextChangedListener(passwordWatcher);
        confirmPasswordInput.addTextChangedListener(passwordWatcher);


        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so a second tap cannot send another request while this one
                // runs.
                changeButton.setEnabled(false);
                String password = passwordInput.getText().toString();
                String confirmedPassword = confirmPasswordInput.getText().toString();
                String currentPassword = currentPasswordInput.getText().toString();

                AccountRep accountReq = new AccountRep();
                accountReq.setConfirmedPassword(confirmedPassword);
                accountReq.setCurrentPassword(currentPassword);
                accountReq.setPassword(password);
                // The user id comes from the last saved login, so getLastLoggedInUser must return
                // a user here.
                accountReq.setUserId(app.getLastLoggedInUser().getUserId());

                Call<AccountRep> call = app.getApiService().changePassword(accountReq);

                HttpCallAsyncTask<AccountRep> task =
                        new HttpCallAsyncTask<>(ChangePasswordActivity.this, call);
                // Both callbacks dismiss this dialog first.
                final ProgressDialog progressDialog = ProgressDialog.show(ChangePasswordActivity.this, "Changing Password",
                        "Please wait...", true);

                task.setListener(new HttpCallAsyncTask.HttpCallback<AccountRep>() {
                    @Override
                    public void onSuccess(AccountRep accountRep, Headers apiResponse) {
                        progressDialog.dismiss();

                        if(accountRep!=null && accountRep.isResult()) {
                            //Password is successfully changed. Now update last logged in user.
                            String userIdString = apiResponse.get("Userid");
                            String username = apiResponse.get("username");
                            String locationIdString = apiResponse.get("Locationid");
                            LoggedInUser lastLoggedInUser = new LoggedInUser(userIdString, username,
                                    accountRep.getPassword(), locationIdString);
                            app.saveLastLoggedInUser(lastLoggedInUser);
                            successMessageView.setText("Password is successfully changed.");
                            successMessageView.setVisibility(View.VISIBLE);
                            errorMessageView.setVisibility(View.GONE);
                            confirmPasswordInput.setText("");
                            currentPasswordInput.setText("");
                            passwordInput.setText("");
                            // The fields are cleared before this call, so it overrides the
                            // watcher's disable and the button ends enabled, though the form is
                            // hidden next.
                            changeButton.setEnabled(true);

                            findViewById(R.id.password_change_form).setVisibility(View.GONE);
                            findViewById(R.id.message_box).setVisibility(View.VISIBLE);
                        } else {
                            // All fields are cleared on failure so the user enters everything
                            // again; clearing them fires the watcher, which turns the button off.
                            changeButton.setEnabled(true);
                            confirmPasswordInput.setText("");
                            currentPasswordInput.setText("");
                            passwordInput.setText("");
                            errorMessageView.setText("Change password failed.");
                            errorMessageView.setVisibility(View.VISIBLE);
                            successMessageView.setVisibility(View.GONE);
                        }
                        // Focus returns to the current-password field after both positive and
                        // negative results.
                        currentPasswordInput.requestFocus();

                    }

                    @Override
                    public void onFailure(Exception e) {
                        progressDialog.dismiss();
                        // Same order as the negative result: enabled first, then the clearing
                        // makes the watcher disable it again.
                        changeButton.setEnabled(true);
                        confirmPasswordInput.setText("");
                        currentPasswordInput.setText("");
                        passwordInput.setText("");
                        errorMessageView.setText("Change password failed.");
                        errorMessageView.setVisibility(View.VISIBLE);
                        successMessageView.setVisibility(View.GONE);
                        currentPasswordInput.requestFocus();
                    }
                });
                task.execute();
            }
        });
    }


    /**
     * No menu is inflated, so the action bar shows no menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
