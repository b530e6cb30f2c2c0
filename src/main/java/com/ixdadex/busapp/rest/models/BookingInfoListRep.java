/*
 * One list of bookings, with totalRowCount alongside it.
 */
package com.ixdadex.busapp.rest.models;

import java.util.List;

public class BookingInfoListRep {
    public List<BookingInfoRep> bookingInfoRepList;
    public int totalRowCount;
}
