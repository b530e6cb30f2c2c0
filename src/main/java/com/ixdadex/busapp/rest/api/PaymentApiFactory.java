/*
 * Builds a PaymentApi on RetrofitFactory's setup, so it shares the interceptor handling and the
 * date format.
 */
package com.ixdadex.busapp.rest.api;

import okhttp3.Interceptor;

public class PaymentApiFactory {

    public static PaymentApi create(String endpoint, Interceptor interceptor) {
        return RetrofitFactory.createRetrofit(endpoint, interceptor).create(PaymentApi.class);
    }
}
