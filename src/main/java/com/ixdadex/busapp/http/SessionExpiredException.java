package com.ixdadex.busapp.http;

/**
 * A 401 or 403 answer to a call made without re-login.
 */
public class SessionExpiredException extends Exception {
    public SessionExpiredException(int code) {
        // The code is appended, e.g. 401 ends the text with "(401)".
        super("Your session has expired. Please sign in again. (" + code + ")");
    }
}
