/*
 * The seat states on a bus: available, pending, or booked.
 */
package com.ixdadex.busapp.rest.models;

public enum SeatStatusRep {
    AVAILABLE, PENDING, BOOKED
}
