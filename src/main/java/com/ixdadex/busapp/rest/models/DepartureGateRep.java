/*
 * A departure gate, carrying only its English name.
 */
package com.ixdadex.busapp.rest.models;

public class DepartureGateRep {
    public String nameEN;
}
