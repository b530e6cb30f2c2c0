/*
 * A bus's seat grid size and the seats placed on that grid.
 */
package com.ixdadex.busapp.rest.models;

import java.util.List;

public class BusRep {
    public BusTypeRep busTypeRep;
    public List<SeatRep> seatRepList;
}
