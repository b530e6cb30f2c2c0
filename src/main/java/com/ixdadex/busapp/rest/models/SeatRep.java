/*
 * One cell of the seat grid: its id, number, row and column, whether it is a seat, its status and
 * its traveller group.
 */
package com.ixdadex.busapp.rest.models;

public class SeatRep {
    public String id;
    public String seatNo;
    public int row;
    public int column;
    public boolean isSeat;
    public SeatStatusRep seatStatusType;
    public TravellerGroupType travellerGroupType;
}
