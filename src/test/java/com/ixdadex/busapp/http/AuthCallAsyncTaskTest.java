/*
 * Checks AuthCallAsyncTask against the StubServer and against CannedCall responses. The run helper
 * starts a task, records whichever callback fires and waits on the main looper until one has. The
 * tests cover how the task signs in when a token is missing or rejected, how it retries, how 4xx
 * bodies become ServiceException messages, and which dialog ActivityErrorListener shows for each
 * kind of error.
 */
package com.ixdadex.busapp.http;

import android.app.AlertDialog;

import com.ixdadex.busapp.Host;
import com.ixdadex.busapp.MainActivity;
import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.data.LoggedInUser;
import com.ixdadex.busapp.rest.api.RetrofitFactory;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;
import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AuthCallAsyncTask against the stand-in server: sign-in before and after a rejected token, 4xx messages, and the error dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AuthCallAsyncTaskTest {
    /**
     * From this trip id the test builds the subroute id (with _1_3 appended) and the seat id (with
     * _1A appended).
     */
    private static final String TRIP = "R1_20300301_0800";

    private StubServer server;
    private MainApplication app;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // The saved user supplies the credentials the task signs in with when there is no token or
        // the token is rejected.
        app.saveLastLoggedInUser(new LoggedInUser("101", "agent1@example.com", "secret1", "1"));
    }

    /** The outcome of one task: the body on success, else the error. */
    private static final class Outcome<T> {
        T body;
        Exception error;
        /**
         * Either callback sets this flag, and run polls it through Host.waitFor.
         */
        boolean done;
    }

    private <T> Outcome<T> run(Call<T> call) {
        Outcome<T> outcome = new Outcome<>();
        // The application is passed for both constructor arguments.
        AuthCallAsyncTask<T> task = new AuthCallAsyncTask<>(app, app, call);
        task.setListener(new AuthCallAsyncTask.ResultCallback<T>() {
            @Override
            public void onSuccess(T body) {
                outcome.body = body;
                outcome.done = true;
            }

            @Override
            public void onFailure(Exception error) {
                outcome.error = error;
                outcome.done = true;
            }
        });
        task.execute();
        Host.waitFor(() -> outcome.done);
        return outcome;
    }

    private Call<ReservedSeatRep> reserveFirstSeat() {
        ReservedSeatRep reservation = new ReservedSeatRep();
        reservation.subRouteId = TRIP + "_1_3";
        reservation.reservedSeatIdList = Collections.singletonList(TRIP + "_1A");
        // Every call reserves the same seat, so a second call after a successful one is refused.
        return app.getApiService().reserveSeats(reservation);
    }

    @Test
    public void signsInWithoutTokenAndSignsInAgainOnceAfterRejectedToken() {
        // With no token at the start, the first call must sign in before fetching locations.
        app.clearAuthToken();
        Outcome<List<LocationRep>> first = run(app.getApiService().getLocations());
        assertEquals(5, first.body.size());
        String firstToken = app.getAuthToken();
        assertNotNull(firstToken);

        server.expireAllTokens();
        // After the expiry the task signs in again and still returns all five locations, under a
        // different token.
        Outcome<List<LocationRep>> afterExpiry = run(app.getApiService().getLocations());
        assertEquals(5, afterExpiry.body.size());
        assertNotEquals(firstToken, app.getAuthToken());

        CannedCall<Object> alwaysRejected = CannedCall.error(401);
        Outcome<Object> rejected = run(alwaysRejected);
        assertEquals("401", rejected.error.getMessage());
        // Two runs on the shared counter mean one retry after a second sign-in, and then the 401
        // is reported instead of being retried again.
        assertEquals(2, alwaysRejected.runs.get());
    }

    @Test
    public void clientErrorBecomesServiceExceptionWithKnownCodeLocalizedElseServerMessage() {
        assertNotNull(run(reserveFirstSeat()).body);
        // Reserving the taken seat again fails, and the known code TK_RS_00002 is replaced by its
        // localized app string.
        Exception taken = run(reserveFirstSeat()).error;
        assertTrue(taken instanceof ServiceException);
        assertEquals(app.getString(R.string.TK_RS_00002), taken.getMessage());

        // The interceptor sends an operator id the server does not know, so the server's own
        // message is passed through as is.
        Call<List<LocationRep>> wrongOperator = RetrofitFactory.create(app.getServiceEndPoint(),
                chain -> chain.proceed(chain.request().newBuilder().header("operatorid", "OP-9").build()))
                .getLocations();
        Exception unknownCode = run(wrongOperator).error;
        assertTrue(unknownCode instanceof ServiceException);
        assertEquals("Unknown operator id: OP-9", unknownCode.getMessage());
    }

    @Test
    public void errorListenerShowsOneDialogPerKindOfError() {
        // ActivityErrorListener needs a live activity to show dialogs, so MainActivity is fully
        // set up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AuthCallAsyncTask.ActivityErrorListener<Object> listener = new AuthCallAsyncTask.ActivityErrorListener<Object>(activity) {
            @Override
            public void onSuccess(Object body) {
            }
        };

        // Each error kind maps to its own title: ServiceException shows Error with its message,
        // IOException shows No Connection, and anything else shows Service Error with its message.
        listener.onFailure(new ServiceException("TK_RS_00002", "Seat gone"));
        assertDialog("Error", "Seat gone");
        listener.onFailure(new IOException("refused"));
        assertDialog("No Connection", "Cannot connect to internet.");
        listener.onFailure(new IllegalStateException("Error code: 500"));
        assertDialog("Service Error", "Error code: 500");
    }

    private static void assertDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }
}
