/*
 * Tests InvoiceListAdapter. Its footers work the same way as in the booking adapter: view types 1,
 * 2 and 3 mean invoice, load-more and progress, and appending skips invoices already listed. The
 * second test binds rows through onCreateViewHolder and onBindViewHolder. A PAID invoice must fill
 * both description lines with its paid date and payment reference. Rebinding the same holder to an
 * UNPAID invoice must empty them again.
 */
package com.ixdadex.busapp.widgets;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixdadex.busapp.MainActivity;
import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.rest.models.AmountRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.shwemyanmar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** InvoiceListAdapter: appending skips invoices already shown, footers follow the show calls, and only a paid row shows date and transaction. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceListAdapterTest {
    private Activity activity;
    private MainApplication app;

    @Before
    public void setUp() {
        // Each adapter is given this set-up MainActivity and its MainApplication.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (MainApplication) activity.getApplication();
    }

    private static InvoiceRep invoice(String id) {
        InvoiceRep invoice = new InvoiceRep();
        invoice.invoiceId = id;
        invoice.invoiceRefNumber = "INV" + id;
        // Every test invoice starts UNPAID with a net amount of 120000; the second test turns one
        // into PAID.
        invoice.invoiceStatus = "UNPAID";
        invoice.totalNetAmount = new AmountRep();
        invoice.totalNetAmount.amount = 120000;
        return invoice;
    }

    private static List<String> shown(InvoiceListAdapter adapter) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItems().get(i);
            int type = adapter.getItemViewType(i);
            shown.add(type == 1 ? ((InvoiceRep) item).invoiceId : type == 2 ? "more" : type == 3 ? "progress" : "?" + type);
        }
        return shown;
    }

    @Test
    public void appendSkipsShownInvoicesAndFootersComeAndGo() {
        InvoiceRep first = invoice("21");
        InvoiceListAdapter adapter = new InvoiceListAdapter(app, activity, Arrays.asList(first));

        adapter.showLoadMore();
        assertEquals(Arrays.asList("21", "more"), shown(adapter));
        adapter.showProgress();
        assertEquals(Arrays.asList("21", "progress"), shown(adapter));
        adapter.showLoadMore();

        // Invoice 21 is already listed, so only 22 is appended and the load-more footer
        // disappears.
        adapter.appendItems(Arrays.asList(invoice("21"), invoice("22")));
        assertEquals(Arrays.asList("21", "22"), shown(adapter));
        assertEquals(first, adapter.getItems().get(0));
    }

    @Test
    public void paidRowShowsPaidDateAndTransactionIdThatUnpaidRowInSameHolderDoesNot() {
        Calendar paid = Calendar.getInstance();
        paid.clear();
        // 23:30 on 7 March; the expected text keeps only month and day, with no time.
        paid.set(2030, Calendar.MARCH, 7, 23, 30);
        InvoiceRep invoice = invoice("21");
        invoice.invoiceStatus = "PAID";
        invoice.paidDateInString = paid.getTime();
        invoice.paymentReference = "PAY000021";
        InvoiceListAdapter adapter = new InvoiceListAdapter(app, activity, Arrays.asList(invoice));

        // A bare FrameLayout serves as the parent for inflation, and the view type comes from
        // position 0, the paid invoice's row.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);

        assertEquals(" on Mar 07", ((TextView) holder.itemView.findViewById(R.id.invoice_description_line1)).getText().toString());
        assertEquals("Transaction ID: PAY000021",
                ((TextView) holder.itemView.findViewById(R.id.invoice_description_line2)).getText().toString());

        adapter.appendItems(Arrays.asList(invoice("22")));
        // The same holder is rebound to the unpaid invoice at position 1. Both lines must come
        // back empty, or the paid text from the earlier bind would stay visible in a reused row.
        adapter.onBindViewHolder(holder, 1);
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.invoice_description_line1)).getText().toString());
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.invoice_description_line2)).getText().toString());
    }
}
