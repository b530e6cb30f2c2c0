/*
 * Body of the PIN check: the contact, the typed PIN and pinHash.
 */
package com.ixdadex.busapp.rest.models;

public class PinChallengeRep {
    public String contactType;
    public String contactDetail;
    public String pinNumber;
    public String pinHash;
}
