/*
 * A bus location, with its id and its English and Myanmar names.
 */
package com.ixdadex.busapp.rest.models;

public class LocationRep {
    public String id;
    public String nameEN;
    public String nameMM;
}
