/*
 * Runs HttpCallAsyncTask on single calls and records the callback result, including response
 * headers. The success case authenticates against the StubServer and reads the user id header. The
 * failure cases use CannedCall to show that 401 and 403 become SessionExpiredException and that
 * other codes become a plain Exception whose message is the status code.
 */
package com.ixdadex.busapp.http;

import com.ixdadex.busapp.Host;
import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.Headers;
import retrofit2.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** HttpCallAsyncTask: headers of a success, SessionExpiredException for 401 and 403, the status code for other failures. */
@RunWith(RobolectricTestRunner.class)
public class HttpCallAsyncTaskTest {

    /**
     * The headers field is filled only on success; done is set by either callback and polled by
     * waitFor.
     */
    private static final class Outcome<T> {
        T body;
        Headers headers;
        Exception error;
        boolean done;
    }

    /**
     * Only the application context is needed, so no activity is created.
     */
    private static <T> Outcome<T> run(Call<T> call) {
        Outcome<T> outcome = new Outcome<>();
        HttpCallAsyncTask<T> task = new HttpCallAsyncTask<>(RuntimeEnvironment.getApplication(), call);
        task.setListener(new HttpCallAsyncTask.HttpCallback<T>() {
            @Override
            public void onSuccess(T body, Headers headers) {
                outcome.body = body;
                outcome.headers = headers;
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

    @Test
    public void successHandsOnBodyAndHeaders() {
        // Only the success test needs the server, because CannedCall answers the failure cases.
        StubServer.start().reset();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        CredentialsRep credentials = new CredentialsRep();
        credentials.username = "agent1@example.com";
        credentials.password = "secret1";

        Outcome<AuthenticationTokenRep> outcome = run(app.getApiService().authenticate(credentials));

        assertTrue(outcome.body.authenticated);
        // The server sends the signed-in user's id, 101 for agent1, in the Userid response header.
        assertEquals("101", outcome.headers.get("Userid"));
    }

    @Test
    public void authFailuresBecomeSessionExpiredAndOtherFailuresCarryTheirStatusCode() {
        for (int code : new int[]{401, 403}) {
            Exception error = run(CannedCall.error(code)).error;
            assertTrue(code + " gave " + error, error instanceof SessionExpiredException);
            // The message is compared with one built from the same code, so the test does not
            // depend on its wording.
            assertEquals(new SessionExpiredException(code).getMessage(), error.getMessage());
        }
        Exception conflict = run(CannedCall.error(409)).error;
        // This checks the exact class, so a subclass such as SessionExpiredException would fail
        // here.
        assertEquals(Exception.class, conflict.getClass());
        assertEquals("409", conflict.getMessage());
    }
}
