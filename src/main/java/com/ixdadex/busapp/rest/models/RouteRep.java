/*
 * A route's name in English and in Myanmar.
 */
package com.ixdadex.busapp.rest.models;

public class RouteRep {
    public String routeNameEN;
    public String routeNameMM;
}
