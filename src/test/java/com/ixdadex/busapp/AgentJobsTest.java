/*
 * Runs each agent task end to end under Robolectric: sign-in, main menu, trip search and results,
 * seat map, traveller form, bank payment, the bookings list with its export, booking details and
 * confirmation, password change, language settings and log-out. Each test first resets the stub
 * server, then drives screens through Agent's helpers. It checks both what the views show and what
 * the app stored, such as the user, search request, booking and invoice. Some tests set up data by
 * calling the API directly, through Agent.bookAndPay or a second agent's client. Two tests change
 * Robolectric's behaviour: one uses a WebView shadow that records posted forms, the other an
 * AsyncTask executor that holds a fetch back until the screen shows.
 */
package com.ixdadex.busapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixdadex.busapp.data.LoggedInUser;
import com.ixdadex.busapp.data.SearchRequest;
import com.ixdadex.busapp.locale.LocaleManager;
import com.ixdadex.busapp.rest.api.ApiService;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.BookingStatus;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;
import com.ixdadex.busapp.rest.models.SeatRep;
import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.stub.StubServer;
import com.ixdadex.busapp.util.Crypto;
import com.ixdadex.busapp.widgets.BookingListAdapter;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.ixdadex.busapp.Agent.app;
import static com.ixdadex.busapp.Agent.dialog;
import static com.ixdadex.busapp.Agent.items;
import static com.ixdadex.busapp.Agent.next;
import static com.ixdadex.busapp.Agent.pick;
import static com.ixdadex.busapp.Agent.tap;
import static com.ixdadex.busapp.Agent.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agent's jobs, each run through the app's screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AgentJobsTest {

    @Before
    public void startServer() {
        // Resetting before every test keeps bookings, reservations, invoices and changed passwords
        // from leaking into the next test. The bookings list test, for example, relies on its 11
        // bookings being numbered from BK000001.
        StubServer.start().reset();
    }

    @Test
    public void signInFailsWithWrongPasswordThenSavesUserClosesLoginAndSignsInAutomaticallyNextStart() {
        // A wrong password keeps the login screen open and shows the error text instead of
        // starting another screen.
        Activity login = Host.launch();
        Agent.logIn(login, Agent.EMAIL, "wrong1");
        Host.waitFor(() -> login.findViewById(R.id.error_message).getVisibility() == View.VISIBLE);
        assertEquals("Log-in failed.", text(login, R.id.error_message));

        // Auto sign-in is checked before the second attempt so that the successful login saves the
        // user. The final launch then has to reach the main menu without any typing.
        login.<CheckBox>findViewById(R.id.auto_sign_in).setChecked(true);
        Agent.logIn(login, Agent.EMAIL, Agent.PASSWORD);
        assertTrue(next(login) instanceof MainActivity);
        assertTrue(login.isFinishing());
        // These ids come from the stub server's account for the first agent. Location 1 is also
        // the origin id that the search test finds in the stored request.
        LoggedInUser user = app().getLastLoggedInUser();
        assertEquals("101", user.getUserId());
        assertEquals("1", user.getLocationId());
        assertEquals(Agent.EMAIL, user.getUsername());

        // The new launch has to move on to MainActivity by itself, which is how the saved auto
        // sign-in is observed.
        Activity again = Host.launch();
        assertTrue(next(again) instanceof MainActivity);
    }

    @Test
    public void mainMenuButtonsOpenTheirScreensAndDeviceLabelIsSaved() {
        Activity main = Agent.signIn();
        // Buttons and screens are matched by index. Each tap starts a screen from the same main
        // activity, which stays in place so the loop can tap it again.
        int[] buttons = {R.id.searchTripButton, R.id.myBookingsButton, R.id.settingsButton};
        Class<?>[] screens = {SearchTripActivity.class, MyBookingsActivity.class, SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(screens[i], next(tap(main, buttons[i])).getClass());
        }

        Agent.saveDeviceLabel(main, "K1");
        assertEquals("K1", app().getDeviceLabel());
    }

    @Test
    public void searchStartsAtUsersLocationLeavesOriginOutOfDestinationsTakesSeatCountAndStoresRequest() {
        Activity search = Agent.searchScreen(Agent.signIn());
        // The origin defaults to the signed-in user's location and is shown by its Myanmar name
        // under the default locale.
        assertEquals("ရန်ကုန်", text(search, R.id.sourceName));

        tap(search, R.id.destinationBoard);
        List<String> destinations = items();
        // Four destinations are offered, with the origin left out; the one picked becomes
        // destination id 3 in the stored request.
        assertEquals(4, destinations.size());
        assertFalse(destinations.contains("ရန်ကုန်"));
        pick("မန္တလေး");
        tap(search, R.id.numberOfSeats);
        // The seat-count dialog's rows are number labels, picked here by their text.
        pick("2");

        Activity results = Agent.results(search);
        assertTrue(results instanceof TripResultsActivity);
        SearchRequest request = app().getSearchRequest();
        assertEquals("1", request.getSourceId());
        assertEquals("3", request.getDestinationId());
        assertEquals(2, request.getNumberOfTickets());
        // The title uses the English names of both ends even though the boards showed Myanmar
        // names.
        assertEquals("Yangon - Mandalay", results.getTitle().toString());
    }

    @Test
    public void resultsListDaysTripsByDepartureWithPricesReloadOnDateChangeAndTellNoTrip() {
        Activity search = Agent.searchScreen(Agent.signIn());
        Activity results = Agent.results(search);
        List<List<String>> trips = Agent.trips(results);
        // Today's default search lists three trips in departure order. The first text of each row
        // begins with the time and an opening parenthesis, and every row shows a price of 20,000
        // per ticket for 1 ticket.
        assertEquals(3, trips.size());
        String[] times = {"8:00 AM", "7:00 PM", "8:30 PM"};
        for (int i = 0; i < 3; i++) {
            assertTrue(trips.get(i).get(0), trips.get(i).get(0).startsWith(times[i] + " ("));
            assertTrue(trips.get(i).contains("20,000 per ticket x 1"));
        }

        // Tomorrow is picked through the date picker. Calendar.add rolls the month and year over,
        // so this also works on the last day of a month.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        tap(results, R.id.dateMonthDay);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = results.findViewById(R.id.tripResultsListView);
        // The old adapter is captured so that the wait ends only after the reload has replaced it
        // and the progress wrapper is gone. Checking the wrapper alone could pass before the new
        // request starts.
        Object before = list.getAdapter();
        Host.waitFor(() -> list.getAdapter() != before
                && results.findViewById(R.id.progressBarWrapper).getVisibility() == View.GONE);
        // Only the month and day are compared, formatted the same English way for the stored
        // request and for the expected arrival text.
        String dayText = new SimpleDateFormat("MMM d", Locale.ENGLISH).format(day.getTime());
        assertEquals(dayText, new SimpleDateFormat("MMM d", Locale.ENGLISH).format(app().getSearchRequest().getDate()));
        trips = Agent.trips(results);
        assertEquals(3, trips.size());
        // The first trip arrives at 1:00 PM on the picked day, so the joined row text holds the
        // arrival time followed by that day.
        assertTrue(trips.get(0).toString(), String.join("|", trips.get(0)).contains("Arrives 1:00 PM, " + dayText));

        // The search screen is still alive behind the results, so it can be driven again. The
        // destination picked here has no trips, so the new results show an empty list and the
        // no-trip message.
        tap(search, R.id.destinationBoard);
        pick("ပုဂံ");
        Activity none = Agent.results(search);
        assertEquals(0, Agent.trips(none).size());
        assertEquals(View.VISIBLE, none.findViewById(R.id.statusMessageLayout).getVisibility());
        assertEquals(none.getString(R.string.label_no_trip_found), text(none, R.id.statusMessage));
    }

    @Test
    public void seatMapPicksOnlyTicketCountReservesAndTellsSeatTakenMeanwhile() throws Exception {
        Activity seats = Agent.seatMap(Agent.results(Agent.searchScreen(Agent.signIn())), 0);
        Button continueButton = seats.findViewById(R.id.continue_button);
        // Continue is disabled while no seat is picked.
        assertFalse(continueButton.isEnabled());
        Agent.seat(seats, "1A").performClick();
        Agent.seat(seats, "1B").performClick();
        // With one ticket requested, the second tap does not raise the count above one, so the
        // info reads 1/1.
        assertEquals("Selected: 1/1", text(seats, R.id.seat_selection_info));
        assertTrue(continueButton.isEnabled());

        // A second agent reserves 1A through its own client, using the trip and sub-route ids from
        // the seat map's intent. The app's own reservation on Continue is then refused.
        ApiService other = Agent.otherAgent();
        ReservedSeatRep taken = new ReservedSeatRep();
        taken.subRouteId = seats.getIntent().getStringExtra("INTENT_SUBROUTE_ID");
        for (SeatRep seat : other.getBuses(seats.getIntent().getStringExtra("INTENT_TRIP_ID"), 1).execute().body().get(0).seatRepList) {
            if ("1A".equals(seat.seatNo)) {
                taken.reservedSeatIdList = Collections.singletonList(seat.id);
            }
        }
        assertTrue(other.reserveSeats(taken).execute().isSuccessful());
        tap(seats, R.id.continue_button);
        // The refusal appears as an alert with this string as its message. The wait polls because
        // the reservation answer arrives in the background.
        String message = seats.getString(R.string.TK_RS_00002);
        Host.waitFor(() -> message.equals(shadowOf((AlertDialog) dialog()).getMessage()));

        // Tapping the seats again ends with only 1B chosen. The traveller screen receives 1B as
        // its seat list, along with the id of the new reservation.
        Agent.seat(seats, "1A").performClick();
        Agent.seat(seats, "1B").performClick();
        Activity traveller = next(tap(seats, R.id.continue_button));
        assertTrue(traveller instanceof TravellerInfoActivity);
        assertEquals(Arrays.asList("1B"), traveller.getIntent().getStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS"));
        assertNotNull(traveller.getIntent().getStringExtra("SEATS_RESERVATION_ID"));
    }

    @Test
    public void travellerSubmitNeedsValidFormAndBookingNoteStartsWithDeviceLabel() {
        Activity main = Agent.signIn();
        Agent.saveDeviceLabel(main, "K1");
        Activity seats = Agent.seatMap(Agent.results(Agent.searchScreen(main)), 0);
        Agent.seat(seats, "1A").performClick();
        Activity traveller = next(tap(seats, R.id.continue_button));
        Button submit = traveller.findViewById(R.id.submitReservation);
        // Submit starts disabled while the form is empty.
        assertFalse(submit.isEnabled());
        Agent.type(traveller, R.id.primaryTravellerNameEditText, "Aung Aung");
        Agent.type(traveller, R.id.phoneEditText, "09123");
        Agent.type(traveller, R.id.noteEditText, "note");
        tap(traveller, R.id.travellerGroupTypeBoard);
        assertEquals(Arrays.asList("Male only", "Female only", "Mixed"), items());
        pick(2);
        // A five-digit phone keeps submit disabled and the six-digit phone below enables it, so
        // the form's phone check rejects 09123 and accepts 091234.
        assertFalse(submit.isEnabled());
        Agent.type(traveller, R.id.phoneEditText, "091234");
        assertTrue(submit.isEnabled());

        Activity payment = next(tap(traveller, R.id.submitReservation));
        assertTrue(payment instanceof PaymentMethodActivity);
        // The stored special request is the device label in brackets, a space, then the typed
        // note. The payment screen is handed the stored booking's id.
        assertEquals("[K1] note", app().getBookingInfo().specialRequest);
        assertEquals(app().getBookingInfo().id, payment.getIntent().getStringExtra("BOOKING_ID"));
    }

    /** Records what a page posts, which Robolectric's WebView does not. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Filled by postUrl; stays null until the page posts something.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Replaces WebView.postUrl for tests that use this shadow, so nothing loads and the URL
         * and bytes are kept for checking.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void paymentPostsPaddedInvoiceAndItsAmountToBankAndConfirmationPageOpensMyBookings() {
        // One 1A seat on the first trip costs 20,000 MMK.
        Activity payment = Agent.bookThroughScreens();
        assertEquals("20,000 MMK", text(payment, R.id.amountTextView));
        Activity bank = next(tap(payment, R.id.bankPaymentButton));
        assertTrue(bank instanceof WebViewActivity);
        String invoiceId = app().getInvoice().invoiceId;
        assertEquals(invoiceId, bank.getIntent().getStringExtra("INVOICE_ID"));

        WebView webView = bank.findViewById(R.id.webView);
        PostingWebView posted = Shadow.extract(webView);
        // Invoice ids are left-padded with zeros to 20 characters; a 7-character id gets 13 zeros.
        // substring throws if an id is longer than 20.
        String padded = "00000000000000000000".substring(invoiceId.length()) + invoiceId;
        String form = new String(posted.postedData, StandardCharsets.UTF_8);
        // Both the reference id and the invoice number of request entry 1 carry the padded id. The
        // amount is sent as the plain number 20000, without separators.
        assertTrue(form, form.contains("REQUEST[1].REFERENCEID=" + padded + "&REQUEST[1].INVOICENO=" + padded + "&"));
        assertTrue(form, form.contains("&REQUEST[1].AMOUNT=20000&"));

        // Simulates the bank's confirmation page finishing its load, which makes the app schedule
        // the opening of My Bookings.
        posted.getWebViewClient().onPageFinished(webView, "https://bank.example/ticketvendor/payment/confirmation?id=1");
        // Nothing has started after 3 seconds, but something has after 1001 ms more, so the delay
        // is over 3 seconds and at most 4.001 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(bank).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertTrue(next(bank) instanceof MyBookingsActivity);
    }

    @Test
    public void myBookingsListsPaidPagesByLoadMoreSortsAndExportsSheetToShare() throws Exception {
        Activity main = Agent.signIn();
        // Eleven paid bookings from location 1 to 3 on today's first trip, made through the API
        // before the list opens.
        Agent.bookAndPay("1", "3", 11);
        Activity bookings = next(tap(main, R.id.myBookingsButton));
        RecyclerView list = bookings.findViewById(R.id.myBookingListView);
        BookingListAdapter adapter = (BookingListAdapter) list.getAdapter();
        // The first page holds ten bookings, and the adapter adds one more row after them, giving
        // 11 items. Tapping that last row loads the eleventh booking. After that there are 11
        // bookings and still 11 items, so the extra row no longer shows.
        assertEquals(11, adapter.getItemCount());
        assertEquals(10, adapter.getBookingCount());
        // The default order puts the newest booking, BK000011, first.
        assertTrue(Agent.texts(Agent.row(list, 0)).contains("Ref# BK000011"));
        Agent.row(list, 10).performClick();
        Host.waitFor(() -> adapter.getBookingCount() == 11);
        assertEquals(11, adapter.getItemCount());

        // Export shares an .xls file. Its first sheet has a header row plus the 11 loaded
        // bookings, 12 rows in all, with the oldest, BK000001, last.
        assertTrue(shadowOf(bookings).clickMenuItem(R.id.action_export));
        Intent share = shadowOf(bookings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().endsWith(".xls"));
        Sheet sheet = Workbook.getWorkbook(new File(stream.getPath())).getSheet(0);
        assertEquals(12, sheet.getRows());
        assertEquals("Ref ID", sheet.getCell(0, 0).getContents());
        assertEquals("BK000001", sheet.getCell(0, 11).getContents());

        // Sorting by departure date reloads from the first page, so ten bookings are loaded and
        // BK000001 comes first.
        assertTrue(shadowOf(bookings).clickMenuItem(R.id.action_sort));
        pick("By Departure Date");
        Host.waitFor(() -> adapter.getBookingCount() == 10);
        assertTrue(Agent.texts(Agent.row(list, 0)).contains("Ref# BK000001"));
    }

    @Test
    public void bookingDetailsFetchesProcessingBookingWhileShownShowsSubRouteQrAndSeatsSharesImageAndConfirmationButtons() {
        Activity payment = Agent.bookThroughScreens();
        next(tap(payment, R.id.bankPaymentButton));
        // The invoice is paid on the server after the app stored its booking, so the app's copy
        // still reads PROCESSING while the details screen later shows CONFIRMED.
        StubServer.start().markInvoicePaid(app().getInvoice().invoiceId);
        BookingInfoRep booking = app().getBookingInfo();
        assertEquals(BookingStatus.PROCESSING, booking.bookingStatus);
        // English is saved and the locale-change flag is cleared, so the details show English
        // place names.
        LocaleManager.saveLocale(app(), Locale.ENGLISH);
        LocaleManager.clearLocaleChanged();

        // The fetch waits until the screen shows, so onCreate must not wait for the fetch.
        CountDownLatch shown = new CountDownLatch(1);
        // Every AsyncTask runs on a new thread that waits for the latch, for up to 5 seconds,
        // before running. An interrupt fails the test.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                shown.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            task.run();
        }).start());
        // The processing screen must already show the booking reference at the end of its message
        // before the fetch is released.
        Activity processing = Host.start(new Intent(payment, BookingDetailsActivity.class)
                .putExtra("INTENT_KEY_SHOW_CONFIRMATION", true));
        assertTrue(text(processing, R.id.messageTextView).endsWith(" " + booking.bookingReferenceNumber));
        shown.countDown();
        // Once the fetch returns, the processing screen is replaced by the details screen, which
        // Host.current answers.
        Host.waitFor(() -> Host.current(processing) != processing);
        Activity details = Host.current(processing);
        assertEquals("Booking Ref# " + booking.bookingReferenceNumber, text(details, R.id.bookingRefNumber));
        assertEquals("CONFIRMED", text(details, R.id.bookingStatus));
        assertEquals("Yangon", text(details, R.id.bookingSource));
        assertEquals("Naypyitaw", text(details, R.id.bookingDestination));
        assertNotNull(((ImageView) details.findViewById(R.id.qrCodeImageView)).getDrawable());
        // The seat text is the seat number followed by its type in parentheses.
        assertEquals("1A (Standard)", text(details, R.id.seatDescription));

        // The image leaves out the amounts, and the operator name takes the status message's line.
        int height = details.findViewById(R.id.bookingDetailsWrapper).getHeight()
                - details.findViewById(R.id.serviceAmountWrapper).getHeight() - details.findViewById(R.id.netAmountWrapper).getHeight();
        // Printing writes a bitmap into the cache's images folder and shares it through the app's
        // file provider inside a chooser. images[0] is the image just written, because each test
        // starts from a fresh cache.
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_print));
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData();
        assertEquals("content", image.getScheme());
        assertEquals("com.ixdadex.busapp.shwemyanmar.fileprovider", image.getAuthority());
        File[] images = new File(details.getCacheDir(), "images").listFiles();
        assertEquals(height, BitmapFactory.decodeFile(images[0].getPath()).getHeight());

        // Both buttons start screens from the same details activity, which stays in place so the
        // second tap works.
        assertTrue(next(tap(details, R.id.go_main_menu_btn)) instanceof MainActivity);
        assertTrue(next(tap(details, R.id.go_another_trip_btn)) instanceof SearchTripActivity);
    }

    @Test
    public void bookingConfirmationShowsBookingOfIdWithItsRoute() throws Exception {
        Agent.signIn();
        // A paid booking from location 3 to 1, opened on the confirmation screen by its id alone.
        BookingInfoRep booking = Agent.bookAndPay("3", "1", 1).get(0);
        Activity confirmation = Host.start(new Intent(app(), BookingConfirmationActivity.class)
                .putExtra("BOOKING_ID", booking.id));
        // Polls because the booking is fetched in the background; the reference text stays empty
        // until the fetch ends.
        Host.waitFor(() -> text(confirmation, R.id.bookingRefNumber).length() > 0);
        assertEquals(booking.bookingReferenceNumber, text(confirmation, R.id.bookingRefNumber));
        assertEquals("CONFIRMED", text(confirmation, R.id.bookingStatus));
        assertEquals("Traveller 0", text(confirmation, R.id.traveller));
        // The route joins the two English names with a hyphen and no spaces, unlike the results
        // title.
        assertEquals("Mandalay-Yangon", text(confirmation, R.id.bookingRoute));
    }

    @Test
    public void changePasswordNeedsMatchingNewPasswordsFailsOnWrongCurrentAndNewOneSignsIn() {
        Activity main = Agent.signIn();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_change_password));
        Activity change = next(main);
        Button button = change.findViewById(R.id.change_password_btn);
        // The first two checks run while the current password is still empty. Once it is typed and
        // both new passwords match, the button enables.
        assertFalse(button.isEnabled());
        Agent.type(change, R.id.password, "abcd");
        Agent.type(change, R.id.confirmed_password, "abcd");
        assertFalse(button.isEnabled());
        Agent.type(change, R.id.password, "newpass1");
        Agent.type(change, R.id.confirmed_password, "newpass2");
        assertFalse(button.isEnabled());
        Agent.type(change, R.id.current_password, "wrong1");
        Agent.type(change, R.id.confirmed_password, "newpass1");
        assertTrue(button.isEnabled());
        // The server rejects the wrong current password, and the error text shows on the same
        // screen.
        tap(change, R.id.change_password_btn);
        Host.waitFor(() -> change.findViewById(R.id.error_message).getVisibility() == View.VISIBLE);
        assertEquals("Change password failed.", text(change, R.id.error_message));

        Agent.type(change, R.id.current_password, Agent.PASSWORD);
        Agent.type(change, R.id.password, "newpass1");
        Agent.type(change, R.id.confirmed_password, "newpass1");
        tap(change, R.id.change_password_btn);
        Host.waitFor(() -> change.findViewById(R.id.message_box).getVisibility() == View.VISIBLE);
        assertEquals("Password is successfully changed.", text(change, R.id.success_message));

        // Logging in again with the new password shows that the server stored it.
        Activity login = Host.launch();
        Agent.logIn(login, Agent.EMAIL, "newpass1");
        assertTrue(next(login) instanceof MainActivity);
    }

    @Test
    public void settingsZawgyiShowsFontBoxAndConvertsLocationNamesOnReturnEnglishShowsEnglish() {
        Activity main = Agent.signIn();
        String[] languages = {"Myanmar (Zawgyi)", "English"};
        // The expected origin name for each language: the Myanmar name passed through
        // Crypto.convert for Zawgyi, and the English name for English.
        String[] origins = {Crypto.convert("ရန်ကုန်"), "Yangon"};
        for (int i = 0; i < 2; i++) {
            Activity settings = next(tap(main, R.id.settingsButton));
            tap(settings, R.id.localeTextView);
            pick(languages[i]);
            // The system-font checkbox shows only while Zawgyi is picked.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, settings.findViewById(R.id.userSystemFontCheckBox).getVisibility());
            tap(settings, R.id.saveSettingsButton);
            assertTrue(settings.isFinishing());
            // Saving finishes the settings screen, so Host.back returns to the main menu. The
            // search screen then reads the origin in the new language and is left the same way.
            main = Host.back(main);
            Activity search = Agent.searchScreen(main);
            assertEquals(origins[i], text(search, R.id.sourceName));
            main = Host.back(main);
        }
    }

    @Test
    public void logOutClearsTokenAndOpensLogin() {
        Activity main = Agent.signIn();
        // Logging out drops the stored token at once, then starts the login screen and finishes
        // the main menu.
        assertTrue(app().hasAuthToken());
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_logout));
        assertFalse(app().hasAuthToken());
        assertTrue(next(main) instanceof LoginActivity);
        assertTrue(main.isFinishing());
    }
}
