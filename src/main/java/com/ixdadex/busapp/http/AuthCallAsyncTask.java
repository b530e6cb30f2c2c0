/*
 * Runs a Retrofit call on a background thread and makes sure an auth token exists first. If the
 * application holds no token, it logs in with the last logged-in user's saved credentials and
 * installation id, stores the token, then runs the call. If a call made with an existing token
 * gets 401 or 403, it logs in again and retries a clone once. The worker thread records a body or
 * an error, and onPostExecute passes it to the listener on the main thread. ActivityErrorListener
 * turns each kind of failure into an error dialog.
 */
package com.ixdadex.busapp.http;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.data.LoggedInUser;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.widgets.ErrorDialog;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class AuthCallAsyncTask<T> extends AsyncTask<String, String, T> {
    public static String TAG = "AuthHttpCallAsyncTask";
    /**
     * Written by runRequest on the worker thread and read by onPostExecute; reset to null at the
     * start of every run so a reused value never leaks into a new result.
     */
    private Exception error = null;
    private ResultCallback listener;
    private Call<T> call;
    private MainApplication application;

    /**
     * The context argument is not stored; only the application and the call are kept.
     */
    public AuthCallAsyncTask(Context context, MainApplication application, Call<T> call) {
        this.application = application;
        this.call = call;
    }

    /**
     * Both the code and the message come from response headers, so the exception's code is null
     * when the server sends no errorCode header.
     */
    private ServiceException createServiceException(Response response) {
        String errorCode = response.headers().get("errorCode");
        String errorMessage = getErrorMessage(response);
        return new ServiceException(errorCode, errorMessage);
    }

    /**
     * getLastLoggedInUser must return a user here, since its username and password are read
     * without a check.
     */
    private Call<AuthenticationTokenRep> buildLoginCall() {
        LoggedInUser lastLoggedInUser = application.getLastLoggedInUser();
        CredentialsRep credentialsRep = new CredentialsRep();
        credentialsRep.username = lastLoggedInUser.getUsername();
        credentialsRep.password = lastLoggedInUser.getPassword();
        credentialsRep.appId = application.getOrCreateInstallationId();
        return this.application.getApiService().authenticate(credentialsRep);
    }

    /**
     * Both 401 and 403 are treated as a rejected token that a fresh login can fix.
     */
    private boolean isAuthFailure(int responseCode) {
        return responseCode == 401 || responseCode == 403;
    }

    /**
     * Blocks on the network, so it is only called from runRequest on the worker thread; a non-2xx
     * login response throws, and runRequest's catch turns that into the task error.
     */
    private String fetchAuthToken() throws Exception {
        Call<AuthenticationTokenRep> call = buildLoginCall();
        Response<AuthenticationTokenRep> authResponse = call.execute();
        if (authResponse.isSuccessful()) {
            return authResponse.body().authenticationToken;
        } else {
            throw new Exception("Failed to authenticate");
        }
    }

    // Known error codes get a localized message, others use the server's message
    private String getErrorMessage(Response response) {
        // A 4xx response without the errorCode header gets the server's message.
        if ("PS_BS_00001".equals(response.headers().get("errorCode"))) {
            return application.getResources().getString(R.string.PS_BS_00001);
        }
        if ("TK_RS_00002".equals(response.headers().get("errorCode"))) {
            return application.getResources().getString(R.string.TK_RS_00002);
        }
        if ("TK_BS_00013".equals(response.headers().get("errorCode"))) {
            return application.getResources().getString(R.string.TK_BS_00013);
        }
        if ("TK_BS_00010".equals(response.headers().get("errorCode"))) {
            return application.getResources().getString(R.string.TK_BS_00010);
        }
        if ("TK_BS_00001".equals(response.headers().get("errorCode"))) {
            return application.getResources().getString(R.string.TK_BS_00001);
        }
        // Unknown or missing codes fall through to the raw errorMessage header, which is null when
        // the header is absent.
        return response.headers().get("errorMessage");
    }

    /**
     * Covers 400 to 499, so 401 and 403 also match; runRequest must test isAuthFailure first or
     * the re-login path would never run.
     */
    private boolean isClientError(int responseCode) {
        return responseCode >= 400 && responseCode < 500;
    }

    /**
     * Leaves either a body or an error: success returns the body, and every failure path sets
     * error and returns null.
     */
    protected T runRequest(String... params) {
        error = null;
        T body = null;
        try {
            if (application.hasAuthToken()) {
                Response<T> response = call.execute();
                if (response.isSuccessful()) {
                    body = response.body();
                } else {
                    if (isAuthFailure(response.code())) {
                        // Token rejected: log in again and retry the call once
                        String authToken = fetchAuthToken();
                        application.setAuthToken(authToken);
                        // Retrofit does not allow the same Call to be executed twice, so the retry
                        // runs a clone of the original request.
                        Call<T> retryCall = call.clone();
                        Response<T> retryCallResponse = retryCall.execute();
                        if (retryCallResponse.isSuccessful()) {
                            body = retryCallResponse.body();
                        } else {
                            // Only the status code survives as the message, e.g. a second 403
                            // gives an Exception whose message is "403".
                            error = new Exception(retryCallResponse.code() + "");
                        }
                    } else if (isClientError(response.code())) {
                        error = createServiceException(response);
                    } else {
                        // Server errors such as 500 carry the raw error body text as the exception
                        // message.
                        error = new Exception(response.errorBody().string());
                    }
                }
            } else {
                // Without a token the login comes first, so a 401 from the following call is not
                // retried and becomes a ServiceException through isClientError.
                String authToken = fetchAuthToken();
                application.setAuthToken(authToken);
                Response<T> response = call.execute();
                if (response.isSuccessful()) {
                    body = response.body();
                } else if (isClientError(response.code())) {
                    error = createServiceException(response);
                } else {
                    error = new Exception("Error code: " + response.code());
                }
            }
        } catch (Exception e) {
            // Network IOExceptions and the login failure both land here, so body stays null and
            // the listener gets onFailure.
            error = e;
            e.printStackTrace();
        }
        return body;
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    protected void onPreExecute() {

    }

    protected T doInBackground(String... values) {
        return runRequest(values);
    }

    /**
     * A null result with no recorded error, such as a successful response with an empty body,
     * calls neither callback.
     */
    protected void onPostExecute(T result) {
        if (isCancelled()) {
            return;
        }

        if (result != null) {
            listener.onSuccess(result);
        } else {
            if(error != null){
                listener.onFailure(error);
            }
        }
    }

    public interface ResultCallback<T> {
        public void onSuccess(T body);

        public void onFailure(Exception error);
    }

    /**
     * Subclasses supply onSuccess and inherit a failure handler that picks the dialog text from
     * the exception type.
     */
    public static abstract class ActivityErrorListener<T> implements ResultCallback<T> {
        private Activity activity;

        public ActivityErrorListener(Activity context) {
            this.activity = context;
        }

        @Override
        public void onFailure(Exception error) {
            if (error instanceof ServiceException) {
                ServiceException serviceException = (ServiceException) error;
                ErrorDialog.show(activity, "Error", serviceException.getErrorMessage());
            }else if(error instanceof IOException){
                ErrorDialog.show(activity, "No Connection", "Cannot connect to internet.");
            } else {
                ErrorDialog.show(activity, "Service Error", error.getMessage());
            }
        }
    }
}
