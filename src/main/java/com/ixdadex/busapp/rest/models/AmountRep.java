/*
 * An amount together with its currency, as Gson reads it from JSON.
 */
package com.ixdadex.busapp.rest.models;

public class AmountRep {
    public double amount;
    public String currency;
}
