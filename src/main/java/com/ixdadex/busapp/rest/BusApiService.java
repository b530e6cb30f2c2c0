/*
 * Declares the Retrofit calls to the direct-sales wrapper server; each method returns an unsent
 * Call, resolved against the base URL the service is built with. Locations, trip search, buses and
 * reservations use the same paths and arguments as ApiService. Sign-in is instead a PIN request
 * followed by a challenge, and a booking is posted as an attempt.
 */
package com.ixdadex.busapp.rest;

import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingAttemptDescriptorRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.BusRep;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.rest.models.PinChallengeRep;
import com.ixdadex.busapp.rest.models.PinRequestRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The direct-sales wrapper API at operator_wrapper_api_end_point.
 */
public interface BusApiService {
    @GET("locations")
    Call<List<LocationRep>> getLocations();

    @GET("trips")
    Call<List<BookableOptionRep>> searchTrips(@Query("sourceId") String sourceId, @Query("destinationId") String destinationId,
                                              @Query("date") String date, @Query("passengerType") int passengerType,
                                              @Query("numberOfTickets") int numberOfTickets);

    @GET("trips/{tripId}/buses")
    Call<List<BusRep>> getBuses(@Path("tripId") String tripId, @Query("numberOfTickets") int numberOfTickets);

    @POST("reservations")
    Call<ReservedSeatRep> reserveSeats(@Body ReservedSeatRep reservedSeat);

    @POST("pin/request")
    Call<PinRequestRep> requestPin(@Body PinRequestRep pinRequest);

    /**
     * PinChallengeRep carries the PinRequestRep fields plus the typed pinNumber; the answer is an
     * AuthenticationTokenRep.
     */
    @POST("pin/challenge")
    Call<AuthenticationTokenRep> challengePin(@Body PinChallengeRep pinChallenge);

    /**
     * The answer carries the attempt's numeric id and integrityHash rather than a full booking.
     */
    @POST("bookingattempts")
    Call<BookingAttemptDescriptorRep> submitBookingInfo(@Body BookingInfoRep bookingInfo);
}
