/*
 * Runs a single Retrofit call on a background thread with no login or retry. A successful response
 * keeps its headers and body. A 401 or 403 becomes a SessionExpiredException, so the caller
 * decides how to recover. Any other status becomes an Exception carrying the code. onPostExecute
 * chooses the callback from the recorded error.
 */
package com.ixdadex.busapp.http;

import android.content.Context;
import android.os.AsyncTask;

import okhttp3.Headers;

import retrofit2.Call;
import retrofit2.Response;

public class HttpCallAsyncTask<T> extends AsyncTask<String, String, T> {
    public static String TAG = "HttpCallAsyncTask";
    private Headers headers = null;
    private Exception error = null;
    private Context context;
    private HttpCallback listener;
    private Call<T> call;

    public HttpCallAsyncTask(Context context, Call<T> call) {
        this.context = context;
        this.call = call;
    }

    protected T runRequest(String... params) {
        error = null;
        try {
            Response<T> response = call.execute();
            if (response.isSuccessful()) {
                // Headers are captured only on success; on failure they stay null.
                headers = response.headers();

                return response.body();
            } else {
                if (response.code() == 401 || response.code() == 403) {
                    SessionExpiredException sessionExpiredException = new SessionExpiredException(response.code());
                    error = sessionExpiredException;
                } else {
                    // The message is just the status code, e.g. "404".
                    error = new Exception(response.code() + "");
                }
                return null;
            }
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    public void setListener(HttpCallback listener) {
        this.listener = listener;
    }

    protected void onPreExecute() {

    }

    protected T doInBackground(String... values) {
        return runRequest(values);
    }

    protected void onPostExecute(T result) {
        if (isCancelled()) {
            return;
        }

        // The callback depends only on the error, so a successful response with an empty body
        // still reaches onSuccess with a null body.
        if (error != null) {
            listener.onFailure(error);
        } else {
            listener.onSuccess(result, headers);
        }
    }

    public interface HttpCallback<T> {
        public void onSuccess(T body, Headers headers);

        public void onFailure(Exception error);
    }
}
