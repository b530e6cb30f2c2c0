/*
 * A booked trip: its schedule, both end locations, route names, departure gate and check-in time.
 */
package com.ixdadex.busapp.rest.models;

import java.util.Date;

public class TripRep {
    public ScheduleRep scheduleRep;
    public LocationRep source;
    public LocationRep destination;
    public RouteRep routeRep;
    public DepartureGateRep departureGate;
    public Date checkInTime;
}
