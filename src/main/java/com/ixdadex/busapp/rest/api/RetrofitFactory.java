/*
 * Builds Retrofit instances: each call makes a new OkHttpClient with the given interceptor and a
 * Gson converter from ApiClientFactory, and create turns the result into an ApiService.
 */
package com.ixdadex.busapp.rest.api;

import com.ixdadex.busapp.rest.ApiClientFactory;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {

    /**
     * Retrofit on an OkHttpClient carrying the interceptor, reading dates in ApiClientFactory's
     * format.
     */
    public static Retrofit createRetrofit(String endpoint, Interceptor interceptor) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        // Retrofit throws if the endpoint's path does not end in a slash.
        return new Retrofit.Builder()
                .baseUrl(endpoint)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(ApiClientFactory.createGson().create()))
                .build();
    }

    public static ApiService create(String endpoint, Interceptor interceptor) {
        return createRetrofit(endpoint, interceptor).create(ApiService.class);
    }
}
