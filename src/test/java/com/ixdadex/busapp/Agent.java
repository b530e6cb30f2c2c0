/*
 * Drives the app under Robolectric as a user would. Each helper finds views by id, sets text or
 * clicks, then drains the main looper so that posted work runs before the next check. Screen
 * changes go through next, which waits for a started activity, lets Host open it and waits until
 * no visible progress bar remains. Chained calls such as seatMap(results(searchScreen(signIn())),
 * 0) therefore each receive a screen that has finished loading. Dialog helpers read the latest
 * dialog Robolectric recorded, so they must run right after the tap that opened it. Two helpers
 * skip the screens and call the REST API directly, to set up paid bookings or a second agent's
 * reservations.
 */
package com.ixdadex.busapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdadex.busapp.rest.api.ApiService;
import com.ixdadex.busapp.rest.api.RetrofitFactory;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;
import com.ixdadex.busapp.rest.models.SeatRep;
import com.ixdadex.busapp.rest.models.TravellerGroupType;
import com.ixdadex.busapp.rest.models.TravellerRep;
import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.stub.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The steps an agent takes through the screens, shared by the job tests. */
final class Agent {
    /**
     * Credentials of the first agent on the stub server; tests reuse them to sign in again or to
     * change the password.
     */
    static final String EMAIL = "agent1@example.com";
    static final String PASSWORD = "secret1";

    /**
     * The application Robolectric created, cast so tests can reach its stored user, search
     * request, booking, invoice and API clients.
     */
    static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if the id is not in the activity's layout.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * performClick returns false when the view has no click listener, so the assertion catches
     * taps on views that do nothing. Idling afterwards runs whatever the listener posted. The same
     * activity is returned so that calls can chain into next.
     */
    static Activity tap(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
        return activity;
    }

    /**
     * Runs the tasks that are due now on the paused main looper; delayed tasks wait until a test
     * advances time with idleFor.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen starts another, opens that and waits while it shows a progress bar. */
    static Activity next(Activity from) {
        // Polls rather than checking once, because the next screen may start only after background
        // work ends. The second wait keeps callers from reading lists or texts before loading has
        // finished.
        Host.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Activity screen = Host.next(from);
        Host.waitFor(() -> !busy(screen.getWindow().getDecorView()));
        return screen;
    }

    /**
     * Depth-first search for a visible ProgressBar. A view that is not VISIBLE ends the search for
     * its whole subtree, so a spinner inside a GONE wrapper does not count.
     */
    private static boolean busy(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The instanceof test sits in the loop condition, so plain views skip the loop and fall
        // through to the ProgressBar check.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (busy(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return view instanceof ProgressBar;
    }

    /** Fills the login form and taps Sign In. */
    static void logIn(Activity login, String email, String password) {
        type(login, R.id.email_edit_text, email);
        type(login, R.id.password_edit_text, password);
        tap(login, R.id.sign_in_button);
    }

    /** Starts the app and signs in as agent1; answers the main menu. */
    static Activity signIn() {
        Activity login = Host.launch();
        logIn(login, EMAIL, PASSWORD);
        return next(login);
    }

    /**
     * Idles first so that a dialog shown by a posted task is already recorded. It then answers the
     * dialog shown most recently.
     */
    static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The rows of the latest list dialog. */
    static List<String> items() {
        // The cast fails unless the latest dialog is an AlertDialog with a list, such as one built
        // with setItems. Each row's text is the adapter item's toString.
        Adapter adapter = ((AlertDialog) dialog()).getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    static void pick(int row) {
        // Clicks the row through the shadow, which calls the dialog's item listener with that
        // index; for SortDialog that reports values[row].
        shadowOf((AlertDialog) dialog()).clickOnItem(row);
        idle();
    }

    static void pick(String item) {
        // Looks the row up by its visible label, so the first match wins when labels repeat. A
        // missing label fails with a message naming it instead of clicking row -1.
        int row = items().indexOf(item);
        assertTrue(item + " not offered", row >= 0);
        pick(row);
    }

    /** The texts of a view and its children, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // TextView subclasses such as Button or EditText also contribute their text. A view comes
        // before its children, giving a pre-order list.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        // With text null, the first view of the type is returned. For a non-null text the view is
        // cast to TextView, so this form only works for TextView types such as Button or EditText.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row at a position of a list as laid out on the screen, scrolled to. */
    static View row(RecyclerView list, int position) {
        // A RecyclerView only binds rows that it lays out, so the list is scrolled to the position
        // and given a fixed 480 by 800 pixel measure and layout pass. Without this,
        // findViewHolderForAdapterPosition returns null and the call throws.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Main menu: Device Label, typed into its dialog and saved. */
    static void saveDeviceLabel(Activity main, String label) {
        tap(main, R.id.deviceLabelButton);
        AlertDialog dialog = (AlertDialog) dialog();
        // The label field is taken to be the first EditText in the dialog's view tree.
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(label);
        // Clicking the positive button runs the save listener, and the idle lets its posted work
        // finish before the caller reads the stored label.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Main menu: Search Trip; answers the search form. */
    static Activity searchScreen(Activity main) {
        return next(tap(main, R.id.searchTripButton));
    }

    /** Search form: Search now; answers the results once loaded. */
    static Activity results(Activity search) {
        return next(tap(search, R.id.searchButton));
    }

    /** The texts of each trip row as the results list shows them. */
    static List<List<String>> trips(Activity results) {
        ListView list = results.findViewById(R.id.tripResultsListView);
        List<List<String>> rows = new ArrayList<>();
        // A null adapter, as before results arrive, gives an empty list instead of failing. Each
        // row is inflated fresh by getView with no recycled view, so its texts come from the
        // adapter data.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** Results: taps a trip; answers the seat map. */
    static Activity seatMap(Activity results, int row) {
        ListView list = results.findViewById(R.id.tripResultsListView);
        // performItemClick calls the list's item-click listener directly with the row's view,
        // passing the row index as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return next(results);
    }

    static Button seat(Activity seats, String seatNo) {
        // Seat buttons are matched by their exact label inside the seat table; the result is null
        // when no button has that label.
        return find(seats.findViewById(R.id.seatsTableLayout), Button.class, seatNo);
    }

    /** Fills the traveller form (group: the first offered) and submits; answers the payment screen. */
    static Activity submitTraveller(Activity traveller, String note) {
        // The submit button stays disabled until the form is valid, so these values must pass its
        // checks. Row 0 of the group dialog is the first group offered.
        type(traveller, R.id.primaryTravellerNameEditText, "Aung Aung");
        type(traveller, R.id.phoneEditText, "09123456");
        type(traveller, R.id.noteEditText, note);
        tap(traveller, R.id.travellerGroupTypeBoard);
        pick(0);
        return next(tap(traveller, R.id.submitReservation));
    }

    /** Signs in and books seat 1A of the first trip Yangon - Naypyitaw today; answers the payment screen. */
    static Activity bookThroughScreens() {
        Activity seats = seatMap(results(searchScreen(signIn())), 0);
        seat(seats, "1A").performClick();
        // Continue reserves the picked seat, and next waits for the traveller screen before the
        // form is filled with the given note.
        return submitTraveller(next(tap(seats, R.id.continue_button)), "window seat");
    }

    /** Another agent, signed in to the stand-in through its own client. */
    static ApiService otherAgent() throws IOException {
        // A one-element array lets the interceptor lambda read a token that is set after the
        // lambda is created. The token is null for the authenticate call itself, so only later
        // requests carry the access-token header.
        String[] token = {null};
        ApiService api = RetrofitFactory.create(app().getServiceEndPoint(), chain -> {
            // Every request from this client carries the app's operator id header.
            okhttp3.Request.Builder request = chain.request().newBuilder().header("operatorid", app().getOperatorId());
            if (token[0] != null) {
                request.header("access-token", token[0]);
            }
            return chain.proceed(request.build());
        });
        CredentialsRep credentials = new CredentialsRep();
        credentials.username = "agent2@example.com";
        credentials.password = "secret2";
        // Retrofit's body() is null for an unsuccessful response, so rejected credentials surface
        // here as a NullPointerException.
        token[0] = api.authenticate(credentials).execute().body().authenticationToken;
        return api;
    }

    /** Books seats through the stand-in's API as the signed-in agent, on today's first trip between two locations, and pays them. */
    static List<BookingInfoRep> bookAndPay(String sourceId, String destinationId, int count) throws IOException {
        ApiService api = app().getApiService();
        // Formatted with Locale.ENGLISH so the digits stay ASCII whatever the default locale is.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        // Only the first trip returned is used; an empty answer throws IndexOutOfBoundsException.
        BookableOptionRep trip = api.searchTrips(sourceId, destinationId, today, 2, 1).execute().body().get(0);
        // Copies the first bus's seat list so that removeIf does not change the response object,
        // then drops entries that are not seats. count must not exceed the number of seats left.
        List<SeatRep> seats = new ArrayList<>(api.getBuses(trip.tripId, 1).execute().body().get(0).seatRepList);
        seats.removeIf(seat -> !seat.isSeat);
        List<BookingInfoRep> bookings = new ArrayList<>();
        // Each pass reserves one seat, books it for a numbered traveller (Traveller 0, Traveller
        // 1, and so on) and pays for it, so a count of 11 gives eleven separate paid bookings.
        for (int i = 0; i < count; i++) {
            ReservedSeatRep reservation = new ReservedSeatRep();
            reservation.subRouteId = trip.subRouteId;
            reservation.reservedSeatIdList = Collections.singletonList(seats.get(i).id);
            BookingInfoRep booking = new BookingInfoRep();
            booking.reservedSeatId = api.reserveSeats(reservation).execute().body().id;
            booking.primaryTraveller = new TravellerRep();
            booking.primaryTraveller.name = "Traveller " + i;
            booking.primaryTraveller.primaryPhone = "0912345" + i;
            booking.primaryTraveller.travellerGroupType = TravellerGroupType.MIXED;
            booking = api.createBooking(booking).execute().body();
            // The invoice is created through the app's payment API and then marked paid directly
            // on the stub server, with no bank step.
            String invoiceId = app().getPaymentApi().createInvoice(booking.id, booking.totalAmount.amount)
                    .execute().body().invoiceId;
            StubServer.start().markInvoicePaid(invoiceId);
            bookings.add(booking);
        }
        return bookings;
    }
}
