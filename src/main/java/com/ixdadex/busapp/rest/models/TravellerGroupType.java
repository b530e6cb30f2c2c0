/*
 * The traveller groups a seat or a traveller can carry: male only, female only, or mixed.
 */
package com.ixdadex.busapp.rest.models;

public enum TravellerGroupType {
    MALE_ONLY, FEMALE_ONLY, MIXED
}
