/*
 * An invoice from the payment server; invoiceId is the value PaymentMethodActivity passes on to
 * WebViewActivity.
 */
package com.ixdadex.busapp.rest.models;

import java.util.Date;

public class InvoiceRep {
    public String invoiceId;
    public String invoiceRefNumber;
    public String invoiceStatus;
    public Date paidDateInString;
    public String paymentReference;
    public AmountRep totalNetAmount;
}
