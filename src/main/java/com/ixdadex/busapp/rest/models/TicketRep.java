/*
 * One ticket of a booking: its seat and its bus number.
 */
package com.ixdadex.busapp.rest.models;

public class TicketRep {
    public SeatTemplateRep seatTemplate;
    public String busNo;
}
