/*
 * Builds the Retrofit service for the bus API. createApiService wires an OkHttp client to a Gson
 * converter from createGson, with the endpoint as the base URL. The client's interceptor adds a
 * bearer token to each request when the application holds one.
 */
package com.ixdadex.busapp.rest;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.GsonBuilder;
import com.ixdadex.busapp.MainApplication;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClientFactory {

    public static GsonBuilder createGson() {
        GsonBuilder gson = new GsonBuilder();
        // Gson uses this pattern both to parse and to write Date fields, so server dates must have
        // minute precision and no seconds or zone part.
        gson.setDateFormat("yyyy-MM-dd HH:mm");
        return gson;
    }

    public static BusApiService createApiService(String endpoint, final MainApplication application) {
        Interceptor authInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request original = chain.request();

                Request.Builder requestBuilder = original.newBuilder();

                // The token is read on every request, not once when the service is built, so a
                // token obtained later is still sent. With no token the request goes out
                // unchanged. header() replaces any Authorization value the call already set.
                if (application.hasDirectSalesAuthToken())
                    requestBuilder.header("Authorization", "Bearer " + application.getDirectSalesAuthToken());

                Request request = requestBuilder.build();

                return chain.proceed(request);
            }
        };

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .build();

        GsonConverterFactory converterFactory = GsonConverterFactory.create(createGson().create());

        // Retrofit rejects a base URL that has a path but no trailing "/", and relative paths in
        // BusApiService resolve against it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(endpoint)
                .client(okHttpClient)
                .addConverterFactory(converterFactory)
                .build();

        return retrofit.create(BusApiService.class);
    }

}
