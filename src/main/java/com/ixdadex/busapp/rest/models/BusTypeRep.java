/*
 * The seat grid of a bus type, given as row and column counts.
 */
package com.ixdadex.busapp.rest.models;

public class BusTypeRep {
    public int numOfRow;
    public int numOfColumn;
}
