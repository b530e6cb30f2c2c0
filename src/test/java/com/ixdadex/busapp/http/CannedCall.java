/*
 * Lets tests replay one fixed error response without a network and count how many times it was
 * executed. Clones share the runs counter, so a caller that clones and retries is counted in full.
 */
package com.ixdadex.busapp.http;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** A Retrofit call that always answers the same error response; its clones share the count of runs. */
final class CannedCall<T> implements Call<T> {
    /**
     * This counter is shared with every clone, so retries made through clone() add to the same
     * total.
     */
    final AtomicInteger runs;
    private final Response<T> response;

    private CannedCall(Response<T> response, AtomicInteger runs) {
        this.response = response;
        this.runs = runs;
    }

    /**
     * The arguments are passed to Headers.of, which needs alternating names and values. The code
     * must be a non-success status, because Response.error refuses 2xx.
     */
    static <T> CannedCall<T> error(int code, String... headerNamesAndValues) {
        okhttp3.Response raw = new okhttp3.Response.Builder()
                .code(code).message("canned").protocol(Protocol.HTTP_1_1)
                .request(new Request.Builder().url("http://127.0.0.1/").build())
                .headers(Headers.of(headerNamesAndValues)).build();
        Response<T> response = Response.error(ResponseBody.create(MediaType.get("text/plain"), "canned"), raw);
        return new CannedCall<>(response, new AtomicInteger());
    }

    /**
     * Each execution counts as one run and returns the same response object.
     */
    @Override
    public Response<T> execute() {
        runs.incrementAndGet();
        return response;
    }

    @Override
    public void enqueue(Callback<T> callback) {
        // Only the synchronous execute path is supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isExecuted() {
        // The counter is shared, so a fresh clone reports itself as executed once any sibling has
        // run.
        return runs.get() > 0;
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public Call<T> clone() {
        return new CannedCall<>(response, runs);
    }

    @Override
    public Request request() {
        return response.raw().request();
    }

    @Override
    public Timeout timeout() {
        return Timeout.NONE;
    }
}
