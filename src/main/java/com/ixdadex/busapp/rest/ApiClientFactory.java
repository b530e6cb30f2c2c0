package com.ixdadex.busapp.rest;

import b.ab;
import b.t;
import b.w;
import b.z;

import com.google.gson.GsonBuilder;
import com.ixdadex.busapp.MainApplication;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClientFactory {

    public static GsonBuilder createGson() {
        GsonBuilder gson = new GsonBuilder();
        // Server dates must match minute precision with no zone, such as "2020-01-31 14:05"; the
        // device default time zone is used.
        gson.setDateFormat("yyyy-MM-dd HH:mm");
        return gson;
    }

    public static BusApiService createApiService(String endpoint, final MainApplication application) {
        t authInterceptor = new t() {
            @Override
            public ab a(t.a_2 chain) throws IOException {
                z original = chain.a();

                z.a_2 requestBuilder = original.e();

                // The header is added only while a token exists, so requests made before sign-in
                // go out without Authorization.
                if (application.hasDirectSalesAuthToken())
                    requestBuilder.b("Authorization", "Bearer " + application.getDirectSalesAuthToken());

                z request = requestBuilder.a();

                return chain.a(request);
            }
        };

        // Connect timeout is 60 s, and the read and write timeouts are 90 s each.
        w okHttpClient = new w.a_2()
                .a(authInterceptor)
                .a(60, TimeUnit.SECONDS)
                .b(90, TimeUnit.SECONDS)
                .c(90, TimeUnit.SECONDS)
                .a();

        GsonConverterFactory converterFactory = GsonConverterFactory.create(createGson().create());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(endpoint)
                .client(okHttpClient)
                .addConverterFactory(converterFactory)
                .build();

        return retrofit.create(BusApiService.class);
    }

}
