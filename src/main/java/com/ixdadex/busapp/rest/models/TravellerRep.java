/*
 * The primary traveller's name, phone number and traveller group.
 */
package com.ixdadex.busapp.rest.models;

public class TravellerRep {
    public String name;
    public String primaryPhone;
    public TravellerGroupType travellerGroupType;
}
