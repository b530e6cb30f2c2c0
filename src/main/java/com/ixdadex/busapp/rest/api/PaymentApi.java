/*
 * Declares the one payment call: createInvoice posts to invoices with the booking id and the
 * amount as query parameters.
 */
package com.ixdadex.busapp.rest.api;

import com.ixdadex.busapp.rest.models.InvoiceRep;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The payment server at payment_end_point.
 */
public interface PaymentApi {
    @POST("invoices")
    Call<InvoiceRep> createInvoice(@Query("bookingId") String bookingId, @Query("amount") double amount);
}
