/*
 * Feeds a RecyclerView from one Object list holding BookingInfoRep rows plus two sentinel footers,
 * a load-more row and a progress row. getItemViewType maps them to types 1, 2 and 3, and
 * onCreateViewHolder builds the matching holder. For paging, showLoadMore appends the load-more
 * footer and showProgress swaps it for the progress row. appendItems strips both footers and adds
 * only bookings whose ids are not yet shown. Every change calls notifyDataSetChanged, and all
 * holders report clicks to one listener by position.
 */
package com.ixdadex.busapp.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.TicketRep;
import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.util.FontHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BookingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * The fixed ENGLISH locale keeps month and AM/PM text in English whatever the device language;
     * these formats are reused across binds.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.ENGLISH);
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM dd, h:mm a", Locale.ENGLISH);
    private final DateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);

    private List<Object> items = Collections.emptyList();
    private BookingItemClickListener listener;
    private MainApplication app;
    private Context context;

    /**
     * One instance of each footer, so remove() finds it by identity and getItemId always returns
     * the same id for it.
     */
    private BookingLoadMoreItem loadMoreItem = new BookingLoadMoreItem();
    private BookingProgressItem progressItem = new BookingProgressItem();

    public BookingListAdapter(MainApplication app, Context c, List<BookingInfoRep> list) {
        this.context = c;
        this.app = app;
        inflater = LayoutInflater.from(c);

        // copy items to new list
        items = new ArrayList<>();
        // The copy keeps the adapter independent of the caller's list and lets it add footers
        // without touching that list.
        items.addAll(list);

        // Stable ids require unique ids; the footers' ids are negative, unlike booking ids.
        setHasStableIds(true);
    }

    /**
     * Returns the live list, footers included.
     */
    public List<?> getItems() {
        return items;
    }

    public void setListener(BookingItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing also drops any footer.
     */
    public void replaceItems(List<BookingInfoRep> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Adds without checking whether the footer is already present; a second call adds a second row
     * with the same id.
     */
    public void showLoadMore() {
        items.add(loadMoreItem);
        notifyDataSetChanged();
    }

    /**
     * Example: with shown ids "10" and "11" and incoming "11" and "12", only "12" is appended
     * after the existing rows. Ids inside the incoming list are not checked against each other.
     */
    public void appendItems(List<BookingInfoRep> list) {
        items.remove(loadMoreItem);
        items.remove(progressItem);

        Set<String> shownIds = new HashSet<>();

        for (Object o : items) {
            if (o instanceof BookingInfoRep) {
                BookingInfoRep shownBooking = (BookingInfoRep) o;
                shownIds.add(shownBooking.id);
            }
        }

        for (BookingInfoRep newBooking: list) {
            if (!shownIds.contains(newBooking.id)) {
                items.add(newBooking);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Moves from load-more to the progress row at the end; remove() does nothing if load-more is
     * absent.
     */
    public void showProgress() {
        items.remove(loadMoreItem);

        items.add(progressItem);

        notifyDataSetChanged();
    }

    public void hideFooter() {
        items.remove(loadMoreItem);
        items.remove(progressItem);

        notifyDataSetChanged();
    }

    /**
     * Counts only bookings, unlike getItemCount, which includes any footer.
     */
    public int getBookingCount() {
        int i = 0;
        for (Object o : items) {
            if (o instanceof BookingInfoRep) {
                i++;
            }
        }

        return i;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        long res = 0;

        Object o = items.get(position);
        if (o instanceof BookingInfoRep) {
            BookingInfoRep item = (BookingInfoRep) o;
            // Booking ids must be decimal strings that fit a long, or parseLong throws
            // NumberFormatException; any object of another kind gets id 0.
            res = Long.parseLong(item.id);
        } else if (o instanceof BookingLoadMoreItem) {
            BookingLoadMoreItem item = (BookingLoadMoreItem) o;
            res = item.id;
        } else if (o instanceof BookingProgressItem) {
            BookingProgressItem item = (BookingProgressItem) o;
            res = item.id;
        }

        return res;
    }

    @Override
    public int getItemViewType(int position) {
        int res = super.getItemViewType(position);

        Object o = items.get(position);
        if (o instanceof BookingInfoRep) {
            res = 1;
        } else if (o instanceof BookingLoadMoreItem) {
            res = 2;
        } else if (o instanceof BookingProgressItem) {
            res = 3;
        }

        return res;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object o = items.get(position);

        // Footer holders bind nothing, as their layouts have no data to fill.
        if (holder instanceof BookingViewHolder && o instanceof BookingInfoRep) {
            BookingViewHolder vh = (BookingViewHolder) holder;
            BookingInfoRep b = (BookingInfoRep) o;

            boolean useMyanmarText = app.usesMyanmarFont();

            String fromStation = "N/A";
            String toStation = "N/A";

            // Both ends are needed; if either is null, both show "N/A".
            if ((b.subRouteRep.source != null) && (b.subRouteRep.destination != null)) {
                fromStation = (useMyanmarText) ? app.unescapeText(b.subRouteRep.source.nameMM) : b.subRouteRep.source.nameEN;
                toStation = (useMyanmarText) ? app.unescapeText(b.subRouteRep.destination.nameMM) : b.subRouteRep.destination.nameEN;
            }

            Date busDepartureDate = b.tripRep.scheduleRep.subRouteDepartureDateTime;

            String bookingDate = dateFormat.format(busDepartureDate);
            String bookingTime = timeFormat.format(busDepartureDate);

            // The booking time uses the same English format. The int cast below truncates toward
            // zero with no grouping, so 1500.75 becomes "1500 MMK".
            String bookedOn = dateTimeFormat.format(b.bookingDate);

            // show only the integer part of the amount
            String netAmount = ((int) b.totalNetAmount.amount) + " MMK";

            String selectedSeats = "Seat Number: N/A";
            StringBuilder sb = new StringBuilder();

            // A null list leaves "Seat Number: N/A", while an empty list gives "Seat Number: "
            // with nothing after it; each ticket's seatTemplate is dereferenced.
            if (b.ticketRepList != null) {
                for (TicketRep t : b.ticketRepList) {
                    if (sb.length() != 0) sb.append(", ");
                    sb.append(t.seatTemplate.seatNo);
                }

                selectedSeats = "Seat Number: " + sb.toString();
            }

            String line1 = bookingDate + " | " + fromStation + "-" + toStation;
            String line2 = "Ref# " + b.bookingReferenceNumber;
            String line3 = bookingTime;
            String line4 = selectedSeats + " | Net Amount: " + netAmount + "\nBooked on " + bookedOn;
            String note = b.specialRequest != null && !b.specialRequest.isEmpty() ? "Note: " + b.specialRequest : "Note: n/a";

            vh.setLine1Text(line1);
            vh.setLine2Text(line2);
            vh.setLine3Text(line3);
            vh.setLine4Text(line4);
            vh.setNoteText(note);
            // A missing traveller or name sets an empty string, which also clears text left by a
            // recycled holder.
            String traveller = b.primaryTraveller != null  && b.primaryTraveller.name != null ? b.primaryTraveller.name : "";
            vh.setTravellerText(traveller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These values must match getItemViewType: 1 booking, 2 load-more, 3 progress.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_booking_info, parent, false);
            return new BookingViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.item_load_more, parent, false);
            return new BookingLoadMoreViewHolder(view);
        } else if (viewType == 3) {
            View view = inflater.inflate(R.layout.item_progress, parent, false);
            return new BookingProgressViewHolder(view);
        }

        View view = inflater.inflate(R.layout.item_booking_info, parent, false);
        return new BookingLoadMoreViewHolder(view);
    }

    /**
     * The listener gets only the view and position, so telling a footer from a booking means
     * looking up that position in getItems.
     */
    public class BookingProgressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public BookingProgressViewHolder(View view) {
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

    public class BookingLoadMoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public BookingLoadMoreViewHolder(View view) {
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

    public class BookingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView line1Text;
        private TextView line2Text;
        private TextView line3Text;
        private TextView line4Text;
        private TextView noteText;
        private TextView travellerText;

        public BookingViewHolder(View view) {
            super(view);
            // Each id must exist in item_booking_info, or the setters below throw
            // NullPointerException.
            line1Text = (TextView) view.findViewById(R.id.booking_info_line1);
            line2Text = (TextView) view.findViewById(R.id.booking_info_line2);
            line3Text = (TextView) view.findViewById(R.id.booking_info_line3);
            line4Text = (TextView) view.findViewById(R.id.booking_info_line4);
            noteText = (TextView) view.findViewById(R.id.booking_info_note);
            travellerText = (TextView) view.findViewById(R.id.booking_traveller);
            // The traveller name always uses the Zawgyi font, whatever the app's font setting.
            travellerText.setTypeface(FontHelper.getZawgyiTypeface(context, Typeface.BOLD));
            view.setOnClickListener(this);
        }

        public void setLine1Text(String text) {
            line1Text.setText(text);
        }

        public void setLine2Text(String text) {
            line2Text.setText(text);
        }

        public void setLine3Text(String text) {
            line3Text.setText(text);
        }

        public void setLine4Text(String text) {
            line4Text.setText(text);
        }

        public void setNoteText(String text) {
            noteText.setText(text);
        }

        public void setTravellerText(String text) {
            travellerText.setText(text);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getPosition());
            }
        }

    }

    /**
     * Ids -3 and -2 keep the two footers distinct from each other and from every booking id under
     * stable ids; -1 is RecyclerView.NO_ID.
     */
    public class BookingProgressItem {
        public long id = -3L;
    }

    public class BookingLoadMoreItem {
        public long id = -2L;
    }

    /**
     * position counts every row in the list, footers included.
     */
    public interface BookingItemClickListener {
        public void onItemClick(View v, int position);
    }

}
