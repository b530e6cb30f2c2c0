/*
 * The booking states the server reports: still processing, or confirmed.
 */
package com.ixdadex.busapp.rest.models;

public enum BookingStatus {
    PROCESSING, CONFIRMED
}
