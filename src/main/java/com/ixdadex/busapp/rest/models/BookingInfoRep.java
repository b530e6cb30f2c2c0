/*
 * A booking as the operator API sends and receives it: status, trip, sub-route, primary traveller,
 * tickets, the three amounts, deviceNumber and userEmail. bookingDate is read in
 * ApiClientFactory's date format.
 */
package com.ixdadex.busapp.rest.models;

import java.util.Date;
import java.util.List;

public class BookingInfoRep {
    public String id;
    public String bookingReferenceNumber;
    public BookingStatus bookingStatus;
    public Date bookingDate;
    public TripRep tripRep;
    public SubRouteRep subRouteRep;
    public TravellerRep primaryTraveller;
    public List<TicketRep> ticketRepList;
    public int numberOfTicket;
    public String busNo;
    public AmountRep totalAmount;
    public AmountRep totalNetAmount;
    public AmountRep totalAgentCommissionAmount;
    public String specialRequest;
    public String reservedSeatId;
    public String deviceNumber;
    public String userEmail;
}
