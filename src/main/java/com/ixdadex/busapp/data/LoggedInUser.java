/*
 * Holds the signed-in agent's id, name, password and location id. All four are set once by the
 * constructor and have no setters.
 */
package com.ixdadex.busapp.data;

/**
 * The signed-in agent as saved by MainApplication; the last source location is the user's own
 * location.
 */
public class LoggedInUser {
    private String userId;
    private String username;
    private String password;
    private String locationId;

    public LoggedInUser(String userId, String username, String password, String locationId) {
        this.userId = userId;
        this.username = username;
        this.password = password;
        this.locationId = locationId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getLocationId() {
        return locationId;
    }

    /**
     * False for a null or empty location id; getLastSourceLocationId returns the same field as
     * getLocationId.
     */
    public boolean hasLastSourceLocation() {
        return locationId != null && !locationId.isEmpty();
    }

    public String getLastSourceLocationId() {
        return locationId;
    }
}
