/*
 * Declares the Retrofit calls to the operator server: sign-in, password change, locations, trip
 * search, bus seat maps, seat reservation, and booking create, fetch and list. Each method returns
 * an unsent Call. Query arguments become URL parameters, Path fills the braces in the path, and
 * Body is sent as JSON through the Gson converter that RetrofitFactory adds.
 */
package com.ixdadex.busapp.rest.api;

import com.ixdadex.busapp.rest.models.AccountRep;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingInfoListRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.BusRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The operator's API at service_end_point.
 */
public interface ApiService {
    @POST("authenticate")
    Call<AuthenticationTokenRep> authenticate(@Body CredentialsRep credentials);

    @POST("account/password")
    Call<AccountRep> changePassword(@Body AccountRep account);

    @GET("locations")
    Call<List<LocationRep>> getLocations();

    /**
     * The date is passed as a preformatted string; passengerType is an int such as
     * SearchRequest.getPassengerType gives, 1 for foreign or 2 for national.
     */
    @GET("trips")
    Call<List<BookableOptionRep>> searchTrips(@Query("sourceId") String sourceId, @Query("destinationId") String destinationId,
                                              @Query("date") String date, @Query("passengerType") int passengerType,
                                              @Query("numberOfTickets") int numberOfTickets);

    @GET("trips/{tripId}/buses")
    Call<List<BusRep>> getBuses(@Path("tripId") String tripId, @Query("numberOfTickets") int numberOfTickets);

    @POST("reservations")
    Call<ReservedSeatRep> reserveSeats(@Body ReservedSeatRep reservedSeat);

    @POST("bookings")
    Call<BookingInfoRep> createBooking(@Body BookingInfoRep bookingInfo);

    @GET("bookings/{id}")
    Call<BookingInfoRep> fetchBookingInfo(@Path("id") String id);

    /**
     * offset and limit ask for one page; BookingInfoListRep returns that page along with
     * totalRowCount.
     */
    @GET("bookings")
    Call<BookingInfoListRep> getBookings(@Query("status") String status, @Query("keyword") String keyword,
                                         @Query("offset") int offset, @Query("limit") int limit,
                                         @Query("sort") String sortKey);
}
