/*
 * Runs the direct-sales customer journey screen by screen under Robolectric, with the StubServer
 * serving each request. The private helpers build on one another: skip login leads to the PIN
 * request, then the PIN challenge, main menu, search, trip results, seat assignment, traveller
 * info and payment method. Each test starts from the deepest helper it needs and checks one
 * screen's behaviour. Every step goes through opened, which waits for the screen to start its
 * successor and then launches that intent with Host. The shared server field lets tests read the
 * PIN the server recorded for EMAIL and expire tokens partway through a flow.
 */
package com.ixdadex.busapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The direct-sales jobs (16 to 23), each run as a customer would from the launcher's skip-login
 * button, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectSalesJobsTest {
    /**
     * Used for every sign-in in these tests; the server's recorded PIN is looked up under this
     * address.
     */
    private static final String EMAIL = "buyer@example.com";

    private StubServer server;

    @Before
    public void startServer() {
        // The server is reset before every test because later assertions expect first-time values,
        // such as reservation id "1" and booking attempt 1.
        server = StubServer.start();
        server.reset();
    }

    @Test
    public void pinRequestRefusesAnInvalidEmailAndSendsAValidOne() {
        Activity request = skipLogin();
        // This address has no top-level domain, so the screen rejects it with a toast before
        // sending anything.
        Agent.type(request, R.id.email_edit_text, "buyer@example");
        Agent.tap(request, R.id.submitButton);
        assertEquals("Invalid email", ShadowToast.getTextOfLatestToast());

        Agent.type(request, R.id.email_edit_text, EMAIL);
        Agent.tap(request, R.id.submitButton);
        // The challenge screen receives the email and a 64-character lowercase hex PIN hash as
        // extras.
        Intent intent = opened(request, DirectSalesPinChallengeActivity.class).getIntent();
        assertEquals(EMAIL, intent.getStringExtra("INTENT_KEY_EMAIL"));
        assertTrue(intent.getStringExtra("INTENT_KEY_PIN_HASH").matches("[0-9a-f]{64}"));
        assertNotNull(server.lastPin(EMAIL));
        // Calls run one after another, so the invalid one would have reached the server by now.
        assertNull(server.lastPin("buyer@example"));
    }

    @Test
    public void pinChallengeRefusesEmptyAndWrongPinsAndSignsInWithTheRightOne() {
        Activity challenge = requestPin();
        MainApplication app = (MainApplication) challenge.getApplication();
        // The latest dialog is captured so the test can show that an empty PIN opens no new
        // progress dialog.
        Dialog lastDialog = ShadowDialog.getLatestDialog();
        Agent.type(challenge, R.id.pin_edit_text, "");
        Agent.tap(challenge, R.id.submitButton);
        assertEquals("Invalid email", ShadowToast.getTextOfLatestToast());
        assertSame("no request in progress", lastDialog, ShadowDialog.getLatestDialog());

        String pin = server.lastPin(EMAIL);
        // Picks a PIN that is sure to be wrong: if the server sent 000000, it types 111111,
        // otherwise 000000.
        Agent.type(challenge, R.id.pin_edit_text, pin.equals("000000") ? "111111" : "000000");
        Agent.tap(challenge, R.id.submitButton);
        // A rejected PIN only shows this toast: the screen stays open, nothing new starts and no
        // token is stored.
        Host.waitFor(() -> "PIN success: false".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(challenge.isFinishing());
        assertNull(shadowOf(challenge).peekNextStartedActivity());
        assertFalse(app.hasDirectSalesAuthToken());

        Agent.type(challenge, R.id.pin_edit_text, pin);
        Agent.tap(challenge, R.id.submitButton);
        // The right PIN opens the main menu, finishes the challenge and stores both the token and
        // the user's email on the application.
        opened(challenge, DirectSalesMainActivity.class);
        assertTrue(challenge.isFinishing());
        assertNotNull(app.getDirectSalesAuthToken());
        assertEquals(EMAIL, app.getDirectSalesUserEmail());
    }

    @Test
    public void mainMenuShowsTheEmailSearchesAndSignsOut() {
        Activity main = signIn();
        MainApplication app = (MainApplication) main.getApplication();
        assertEquals(EMAIL, Agent.text(main, R.id.userEmailTextView));

        // getNextStartedActivity also takes the search intent off the queue, so the later opened
        // call sees only the LoginActivity start.
        Agent.tap(main, R.id.searchTripButton);
        assertEquals(DirectSalesSearchTripActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Signing out clears the token and returns to login, and skip login from there leads to
        // the PIN request again.
        Agent.tap(main, R.id.signOutButton);
        assertFalse(app.hasDirectSalesAuthToken());
        assertTrue(main.isFinishing());
        Activity login = opened(main, LoginActivity.class);
        Agent.tap(login, R.id.skipLoginButton);
        opened(login, DirectSalesPinRequestActivity.class);
    }

    @Test
    public void searchLoadsTheLocationsAndAnExpiredTokenLeadsToLogin() {
        Activity main = signIn();
        MainApplication app = (MainApplication) main.getApplication();
        Activity search = search(main);
        // These are the expected names of the first two locations, shown as the default source and
        // destination.
        assertEquals("ရန်ကုန်", Agent.text(search, R.id.sourceName));
        assertEquals("နေပြည်တော်", Agent.text(search, R.id.destinationName));

        // Once every token is expired, opening search again sends the user to login and drops the
        // stored token.
        server.expireAllTokens();
        Agent.tap(main, R.id.searchTripButton);
        Activity again = opened(main, DirectSalesSearchTripActivity.class);
        opened(again, LoginActivity.class);
        assertTrue(again.isFinishing());
        assertFalse(app.hasDirectSalesAuthToken());
    }

    @Test
    public void tripResultsListTheDayAndATapOpensTheSeatMap() {
        Activity results = results();
        ListView list = (ListView) results.findViewById(R.id.tripResultsListView);
        assertEquals(3, list.getAdapter().getCount());
        // Items are ordered by departure time; the name helper reads each one's "name" map entry.
        assertEquals("8:00 AM (Morning) - ဗွီအိုင်ပီ", name(list, 0));
        assertEquals("7:00 PM (Night) - ရိုးရိုး", name(list, 1));
        assertEquals("8:30 PM (Night) - ဗွီအိုင်ပီ", name(list, 2));

        // The trip ids embed the search date as yyyyMMdd; for example, a search on 20300301 gives
        // trip R2_20300301_1900 for the 7:00 PM row.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT)
                .format(((MainApplication) results.getApplication()).getSearchRequest().getDate());
        // Position 1 is the 7:00 PM trip, so its id ends in _1900 and its subroute id adds _1_2.
        list.performItemClick(null, 1, 1);
        Intent intent = opened(results, DirectSalesSeatAssignmentActivity.class).getIntent();
        assertEquals("R2_" + day + "_1900", intent.getStringExtra("INTENT_TRIP_ID"));
        assertEquals("R2_" + day + "_1900_1_2", intent.getStringExtra("INTENT_SUBROUTE_ID"));
        assertEquals(1, intent.getIntExtra("INTENT_NUMBER_OF_TICKETS", 0));
    }

    @Test
    public void seatsAreReservedAndOpenTheTravellerInfo() {
        Intent intent = travellerInfo().getIntent();
        // The first reservation after reset gets id "1", and only the seat chosen in travellerInfo
        // (1A) is passed on.
        assertEquals("1", intent.getStringExtra("SEATS_RESERVATION_ID"));
        assertEquals(Arrays.asList("1A"), intent.getStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS"));
    }

    @Test
    public void travellerInfoMakesABookingAttemptAndOpensThePaymentMethod() {
        Intent intent = paymentMethod().getIntent();
        // The booking attempt id arrives as a long extra, so it is read through getExtras and
        // compared with Long 1.
        assertEquals(Long.valueOf(1), intent.getExtras().get("BOOKING_ATTEMPT_ID"));
        assertTrue(intent.getStringExtra("INTENT_KEY_BOOKING_INTEGRITY_HASH").matches("[0-9a-f]{64}"));
    }

    @Test
    public void paymentPageOpensInACustomTabAndBackAsksFirst() {
        Activity payment = paymentMethod();
        String hash = payment.getIntent().getStringExtra("INTENT_KEY_BOOKING_INTEGRITY_HASH");
        // The payment page is opened once the screen has loaded it, so the test waits for the
        // start instead of expecting it at once.
        Host.waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);
        Intent view = shadowOf(payment).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URL is the operator web endpoint, then paymentselection/ with booking attempt 1,
        // then the integrity hash from the intent.
        assertEquals(payment.getString(R.string.operator_wrapper_web_end_point) + "paymentselection/1?integrity=" + hash,
                view.getDataString());

        // Back only raises a confirmation dialog; the screen finishes once its positive button is
        // pressed and the main looper has run the click.
        payment.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(payment.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(payment.isFinishing());
    }

    // Shared steps

    /** Waits until the screen starts another, opens it and checks its type. */
    private static Activity opened(Activity from, Class<? extends Activity> type) {
        // Screens start their successor after background calls finish, so this polls; Host.next
        // then launches that intent and removes it from the queue.
        Host.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Activity next = Host.next(from);
        assertEquals(type, next.getClass());
        return next;
    }

    private static Activity skipLogin() {
        // Host.launch opens the launcher activity, which is LoginActivity.
        Activity login = Host.launch();
        Agent.tap(login, R.id.skipLoginButton);
        return opened(login, DirectSalesPinRequestActivity.class);
    }

    private static Activity requestPin() {
        Activity request = skipLogin();
        Agent.type(request, R.id.email_edit_text, EMAIL);
        Agent.tap(request, R.id.submitButton);
        return opened(request, DirectSalesPinChallengeActivity.class);
    }

    /** Skip login, then the email PIN sign-in; answers the direct-sales main menu. */
    private Activity signIn() {
        Activity challenge = requestPin();
        // server.lastPin gives the PIN the server issued to EMAIL in requestPin.
        Agent.type(challenge, R.id.pin_edit_text, server.lastPin(EMAIL));
        Agent.tap(challenge, R.id.submitButton);
        return opened(challenge, DirectSalesMainActivity.class);
    }

    /** Opens the search from the main menu and waits for its form. */
    private static Activity search(Activity main) {
        Agent.tap(main, R.id.searchTripButton);
        Activity search = opened(main, DirectSalesSearchTripActivity.class);
        // The test waits until the form's search button can be found before it uses the form.
        Host.waitFor(() -> search.findViewById(R.id.searchButton) != null);
        return search;
    }

    /** Signs in and searches today's trips from the first location to the second, one ticket. */
    private Activity results() {
        Activity search = search(signIn());
        Agent.tap(search, R.id.searchButton);
        Activity results = opened(search, DirectSalesTripResultsActivity.class);
        ListView list = (ListView) results.findViewById(R.id.tripResultsListView);
        // The adapter is set only once the trips have loaded, so waiting for it means the list can
        // be read.
        Host.waitFor(() -> list.getAdapter() != null);
        return results;
    }

    /** Reserves seat 1A on the day's first trip; answers the traveller info screen. */
    private Activity travellerInfo() {
        Activity results = results();
        ((ListView) results.findViewById(R.id.tripResultsListView)).performItemClick(null, 0, 0);
        Activity seats = opened(results, DirectSalesSeatAssignmentActivity.class);
        Host.waitFor(() -> seats.findViewById(R.id.seatsTableLayout) != null);
        // The seat is found by its button text inside the seat table, and that layout appears only
        // after the seat map has loaded.
        Agent.find(seats.findViewById(R.id.seatsTableLayout), Button.class, "1A").performClick();
        Agent.tap(seats, R.id.continue_button);
        return opened(seats, DirectSalesTravellerInfoActivity.class);
    }

    /** Enters the traveller of the reserved seat and submits; answers the payment screen. */
    private Activity paymentMethod() {
        Activity info = travellerInfo();
        Agent.type(info, R.id.primaryTravellerNameEditText, "Aung Aung");
        Agent.type(info, R.id.phoneEditText, "09123456789");
        // Tapping the board opens a choice dialog, and the first item is picked as the traveller
        // group.
        Agent.tap(info, R.id.travellerGroupTypeBoard);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Agent.tap(info, R.id.submitReservation);
        return opened(info, DirectSalesPaymentMethodActivity.class);
    }

    private static String name(ListView list, int position) {
        // Each adapter item is a map, and its "name" entry holds the displayed row text.
        return ((Map<?, ?>) list.getAdapter().getItem(position)).get("name").toString();
    }
}
