/*
 * The departure times of the trip and of the sub-route, and the arrival time.
 */
package com.ixdadex.busapp.rest.models;

import java.util.Date;

public class ScheduleRep {
    public Date departureDateTime;
    public Date subRouteDepartureDateTime;
    public Date arrivalDateTime;
}
