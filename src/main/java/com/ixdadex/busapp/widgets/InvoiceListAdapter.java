/*
 * Feeds a RecyclerView from one Object list holding InvoiceRep rows plus two sentinel footers, a
 * load-more row and a progress row; view types 1, 2 and 3 pick the matching holder. For paging,
 * showLoadMore appends the load-more footer and showProgress swaps it for the progress row.
 * appendItems strips both footers and adds only invoices whose invoiceId is not yet shown. Paid
 * invoices show payment date and transaction id, and all rows report clicks to one listener by
 * position.
 */
package com.ixdadex.busapp.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.shwemyanmar.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InvoiceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * No Locale is given, so month names and AM/PM follow the device's default locale, unlike the
     * booking list.
     */
    private final SimpleDateFormat paidDateFormat = new SimpleDateFormat("MMM dd");
    private final DateFormat timeFormat = new SimpleDateFormat("h:mm a");

    /**
     * 25000 gives "25,000"; any fraction is dropped with half-even rounding.
     */
    private final DecimalFormat amountFormat = new DecimalFormat("###,###");

    private List<Object> items = Collections.emptyList();
    private InvoiceItemClickListener listener;
    private MainApplication app;
    private Context context;

    /**
     * Single instances, so remove() finds them by identity and their ids stay fixed.
     */
    private InvoiceLoadMoreItem loadMoreItem = new InvoiceLoadMoreItem();
    private InvoiceProgressItem progressItem = new InvoiceProgressItem();

    public InvoiceListAdapter(MainApplication app, Context c, List<InvoiceRep> list) {
        this.context = c;
        this.app = app;
        inflater = LayoutInflater.from(c);

        // copy items to new list
        items = new ArrayList<>();
        // The copy keeps the adapter independent of the caller's list.
        items.addAll(list);

        setHasStableIds(true);
    }

    /**
     * Removes any footer as well, leaving an empty list until items are appended.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setListener(InvoiceItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Example: with shown ids "5" and "6" and incoming "6" and "7", only "7" is appended after the
     * existing rows. Both footers are removed first, so none remains until showLoadMore is called
     * again.
     */
    public void appendItems(List<InvoiceRep> list) {
        items.remove(loadMoreItem);
        items.remove(progressItem);

        Set<String> shownIds = new HashSet<>();

        for (Object o : items) {
            if (o instanceof InvoiceRep) {
                InvoiceRep ir = (InvoiceRep) o;
                shownIds.add(ir.invoiceId);
            }
        }

        for (InvoiceRep ir: list) {
            if (!shownIds.contains(ir.invoiceId)) {
                items.add(ir);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the live list, footers included.
     */
    public List<?> getItems() {
        return items;
    }

    /**
     * Builds a new list of only the invoices, in display order; changing it leaves the adapter
     * untouched.
     */
    public List<InvoiceRep> getInvoices() {
        List<InvoiceRep> res = new ArrayList<>();

        for (Object o : items) {
            if (o instanceof InvoiceRep) {
                InvoiceRep i = (InvoiceRep) o;
                res.add(i);
            }
        }

        return res;
    }

    /**
     * Adds without checking whether the footer is already present.
     */
    public void showLoadMore() {
        items.add(loadMoreItem);
        notifyDataSetChanged();
    }

    /**
     * remove() does nothing if load-more is absent; the progress row always goes at the end.
     */
    public void showProgress() {
        items.remove(loadMoreItem);

        items.add(progressItem);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        long res = 0;

        Object o = items.get(position);
        if (o instanceof InvoiceRep) {
            InvoiceRep item = (InvoiceRep) o;
            // invoiceId must parse as a long, or NumberFormatException is thrown; any object of
            // another kind gets id 0.
            res = Long.parseLong(item.invoiceId);
        } else if (o instanceof InvoiceLoadMoreItem) {
            InvoiceLoadMoreItem item = (InvoiceLoadMoreItem) o;
            res = item.id;
        } else if (o instanceof InvoiceProgressItem) {
            InvoiceProgressItem item = (InvoiceProgressItem) o;
            res = item.id;
        }

        return res;
    }

    @Override
    public int getItemViewType(int position) {
        int res = super.getItemViewType(position);

        Object o = items.get(position);
        if (o instanceof InvoiceRep) {
            res = 1;
        } else if (o instanceof InvoiceLoadMoreItem) {
            res = 2;
        } else if (o instanceof InvoiceProgressItem) {
            res = 3;
        }

        return res;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object o = items.get(position);

        // Footer holders bind nothing.
        if (holder instanceof InvoiceViewHolder && o instanceof InvoiceRep) {
            InvoiceViewHolder vh = (InvoiceViewHolder) holder;
            InvoiceRep i = (InvoiceRep) o;

            vh.setTitle("Ref#" + i.invoiceRefNumber);

            // The status comparison ignores case. Only a paid invoice has description lines; an
            // unpaid one clears them, as its holder may be recycled from a paid row.
            if ("PAID".equalsIgnoreCase(i.invoiceStatus)) {
                vh.setStatus(i.invoiceStatus, R.color.app_color_success);

                // The leading space is part of the text, e.g. " on Mar 05".
                vh.setDescriptionLine1(" on " + paidDateFormat.format(i.paidDateInString));
                // A null payment reference shows "N/A".
                vh.setDescriptionLine2("Transaction ID: " + ((i.paymentReference != null) ? i.paymentReference : "N/A"));
            } else {
                vh.setStatus(i.invoiceStatus, R.color.app_color_warning);
                vh.setDescriptionLine1("");
                vh.setDescriptionLine2("");
            }

            // The total gets thousands grouping, e.g. 25000 gives "25,000", and the currency text
            // is always "MMK".
            vh.setAmount(amountFormat.format(i.totalNetAmount.amount));
            vh.setCurrency("MMK");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These values must match getItemViewType: 1 invoice, 2 load-more, 3 progress.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_invoice, parent, false);
            return new InvoiceViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.item_load_more, parent, false);
            return new InvoiceLoadMoreViewHolder(view);
        } else if (viewType == 3) {
            View view = inflater.inflate(R.layout.item_progress, parent, false);
            return new InvoiceProgressViewHolder(view);
        }

        View view = inflater.inflate(R.layout.item_invoice, parent, false);
        return new InvoiceLoadMoreViewHolder(view);
    }

    /**
     * Footer clicks reach the same listener, which gets only the view and position.
     */
    public class InvoiceProgressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public InvoiceProgressViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getPosition());
            }
        }

    }

    public class InvoiceLoadMoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public InvoiceLoadMoreViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getPosition());
            }
        }

    }

    public class InvoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleText;
        private TextView statusText;
        private TextView descriptionLine1Text;
        private TextView descriptionLine2Text;
        private TextView amountText;
        private TextView currencyText;

        public InvoiceViewHolder(View view) {
            super(view);
            // Each id must exist in item_invoice, or the setters below throw NullPointerException.
            titleText = (TextView) view.findViewById(R.id.invoice_title);
            statusText = (TextView) view.findViewById(R.id.invoice_status);
            descriptionLine1Text = (TextView) view.findViewById(R.id.invoice_description_line1);
            descriptionLine2Text = (TextView) view.findViewById(R.id.invoice_description_line2);
            amountText = (TextView) view.findViewById(R.id.invoice_amount);
            currencyText = (TextView) view.findViewById(R.id.invoice_currency);
            view.setOnClickListener(this);
        }

        public void setTitle(String text) {
            titleText.setText(text);
        }

        public void setStatus(String text, int bgColor) {
            statusText.setText(text);
        }

        public void setDescriptionLine1(String text) {
            descriptionLine1Text.setText(text);
        }

        public void setDescriptionLine2(String text) {
            descriptionLine2Text.setText(text);
        }

        public void setAmount(String text) {
            amountText.setText(text);
        }

        public void setCurrency(String text) {
            currencyText.setText(text);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getPosition());
            }
        }

    }

    // Footer ids are negative, so no invoice id matches them; -1 is RecyclerView.NO_ID.
    public class InvoiceProgressItem {
        public long id = -3L;
    }

    public class InvoiceLoadMoreItem {
        public long id = -2L;
    }

    /**
     * position counts every row in the list, footers included.
     */
    public interface InvoiceItemClickListener {
        public void onItemClick(View v, int position);
    }

}
