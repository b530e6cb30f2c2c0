package com.ixdadex.busapp.http;

/**
 * A 4xx answer carrying the server's error code; the message is the error message.
 */
public class ServiceException extends Exception {
    private String errorCode;
    private String errorMessage;

    public ServiceException(String errorCode, String errorMessage) {
        // The message also goes to super, so getMessage and getErrorMessage return the same text.
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
