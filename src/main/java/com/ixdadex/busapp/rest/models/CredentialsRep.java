/*
 * The body posted to authenticate: username, password and app id.
 */
package com.ixdadex.busapp.rest.models;

public class CredentialsRep {
    public String username;
    public String password;
    public String appId;
}
