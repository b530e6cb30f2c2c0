/*
 * Starts a card payment by posting the invoice to the payment gateway inside a WebView. It then
 * opens the bookings list after the gateway shows its confirmation page. The invoice id from the
 * Intent and the invoice amount stored on MainApplication are form-encoded into the POST body.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdadex.busapp.shwemyanmar.R;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.EncodingUtils;

public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        final MainApplication app = (MainApplication)getApplication();

        String invoiceId = getIntent().getStringExtra("INVOICE_ID");
        // Padded on the left with zeros to 20 characters, so "123" becomes seventeen zeros
        // followed by 123. The same value is sent as both the reference id and the invoice number.
        invoiceId = StringUtils.leftPad(invoiceId, 20, '0');

        WebView webView=(WebView) this.findViewById(R.id.webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // When a finished URL contains both markers, MyBookingsActivity opens after 4000
                // ms, which leaves the confirmation on screen for four seconds.
                if(url.contains("confirmation") && url.contains("ticketvendor")){
                    final Intent intent = new Intent(WebViewActivity.this, MyBookingsActivity.class);
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(intent);
                                }
                            },
                            4000);
                }
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        // JavaScript is disabled by default for WebView
        webView.getSettings().setJavaScriptEnabled(true);
        // The amount is that of the invoice the payment screen created, in whole kyats.
        long amount = Math.round(app.getInvoice().totalNetAmount.amount);
        // Posts the form fields as UTF-8 bytes, with the currency fixed to MMK and the merchant id
        // taken from string resources.
        webView.postUrl("https://online.cbbank.com.mm/CBPay/servletcontroller",
                EncodingUtils.getBytes("REQUEST[1].MERCHANTID="+getString(R.string.payment_merchant_id)+"&REQUEST[1].REFERENCEID="+invoiceId+"&REQUEST[1].INVOICENO="+invoiceId+"&REQUEST[1].CURRENCY=MMK&REQUEST[1].AMOUNT="+amount+"&REQUEST[1].ITEMNAME=Booking&REQUEST[1].ITEMDESC=Description","UTF-8"));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action. Other items go to the base class.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
