/*
 * Body and answer of the password change: the setters fill the user id and the current, new and
 * confirmed passwords for the post. isResult reads the server's result flag, which is false when
 * the answer leaves it out.
 */
package com.ixdadex.busapp.rest.models;

public class AccountRep {
    private String userId;
    private String currentPassword;
    private String password;
    private String confirmedPassword;
    private boolean result;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setConfirmedPassword(String confirmedPassword) {
        this.confirmedPassword = confirmedPassword;
    }

    public boolean isResult() {
        return result;
    }
}
