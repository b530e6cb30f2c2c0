/*
 * A sign-in answer: whether it was authenticated, and the token it returned.
 */
package com.ixdadex.busapp.rest.models;

public class AuthenticationTokenRep {
    public boolean authenticated;
    public String authenticationToken;
}
