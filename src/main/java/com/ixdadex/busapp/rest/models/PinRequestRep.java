/*
 * Body of the PIN request: the contact type and detail, plus pinHash.
 */
package com.ixdadex.busapp.rest.models;

public class PinRequestRep {
    public String contactType;
    public String contactDetail;
    public String pinHash;
}
