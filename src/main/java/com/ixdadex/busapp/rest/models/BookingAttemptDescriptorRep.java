/*
 * The answer to a submitted booking attempt: its numeric id and integrityHash.
 */
package com.ixdadex.busapp.rest.models;

public class BookingAttemptDescriptorRep {
    public long id;
    public String integrityHash;
}
