/*
 * Tests BookingListAdapter, which lists bookings plus at most one footer. The helper reads view
 * types 1, 2 and 3 as booking, load-more footer and progress footer. showProgress replaces the
 * load-more footer instead of adding a second one. appendItems drops the footer and skips a
 * booking already listed, and hideFooter removes whichever footer is showing.
 */
package com.ixdadex.busapp.widgets;

import android.app.Activity;

import com.ixdadex.busapp.MainActivity;
import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.rest.models.BookingInfoRep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** BookingListAdapter: appending skips bookings already shown, and the footers follow showLoadMore, showProgress, appendItems and hideFooter. */
@RunWith(RobolectricTestRunner.class)
public class BookingListAdapterTest {

    private static BookingInfoRep booking(String id) {
        BookingInfoRep booking = new BookingInfoRep();
        booking.id = id;
        return booking;
    }

    /** Each item as its booking id, or "more" and "progress" for the footers. */
    private static List<String> shown(BookingListAdapter adapter) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Footers are entries in getItems too, so an item is cast to a booking only when its
            // view type is 1; any other type shows as "?n" so a failed assertion names it.
            Object item = adapter.getItems().get(i);
            int type = adapter.getItemViewType(i);
            shown.add(type == 1 ? ((BookingInfoRep) item).id : type == 2 ? "more" : type == 3 ? "progress" : "?" + type);
        }
        return shown;
    }

    @Test
    public void appendSkipsShownBookingsAndFootersComeAndGo() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BookingInfoRep first = booking("11");
        BookingListAdapter adapter = new BookingListAdapter((MainApplication) activity.getApplication(), activity,
                Arrays.asList(first));

        adapter.showLoadMore();
        assertEquals(Arrays.asList("11", "more"), shown(adapter));
        adapter.showProgress();
        assertEquals(Arrays.asList("11", "progress"), shown(adapter));
        adapter.showLoadMore();

        // The new "11" is a separate object with the same id as the one shown, yet it is not added
        // again; only 12 is appended and the footer is gone.
        adapter.appendItems(Arrays.asList(booking("11"), booking("12")));
        assertEquals(Arrays.asList("11", "12"), shown(adapter));
        assertEquals(first, adapter.getItems().get(0));

        adapter.showProgress();
        // hideFooter takes away the progress footer and leaves both bookings in place.
        adapter.hideFooter();
        assertEquals(Arrays.asList("11", "12"), shown(adapter));
    }
}
