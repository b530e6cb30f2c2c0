/*
 * One trip option from a search: its schedule, its route and bus names in English and Myanmar, the
 * unit and total price, and the ticket count.
 */
package com.ixdadex.busapp.rest.models;

public class BookableOptionRep {
    public String tripId;
    public String subRouteId;
    public ScheduleRep scheduleRep;
    public LocationRep source;
    public String busType;
    public String busTypeMM;
    public String busNo;
    public String routeNameEN;
    public String routeNameMM;
    public AmountRep unitprice;
    public AmountRep totalprice;
    public int numberOfTicket;
}
