/*
 * A seat reservation: its sub-route, the chosen seat ids and the foreign-traveller flag.
 */
package com.ixdadex.busapp.rest.models;

import java.util.List;

public class ReservedSeatRep {
    public String id;
    public String subRouteId;
    public List<String> reservedSeatIdList;
    public boolean foreign;
}
