/*
 * Launches the app, prints its visible text and checks that the login button is enabled only when
 * both email and password have at least four characters.
 */
package com.ixdadex.busapp;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.ixdadex.busapp.shwemyanmar.R;
import com.ixdadex.busapp.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The start command: opens the app from its launcher intent, against the stand-in server, and
 * prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void startServer() {
        // The server is started and reset before the launcher opens.
        StubServer.start().reset();
    }

    @Test
    public void launcherOpensLoginWhoseSignInNeedsFourCharacters() {
        Activity activity = Host.launch();
        System.out.println(Host.screen(activity));
        assertTrue(activity instanceof LoginActivity);

        EditText email = (EditText) activity.findViewById(R.id.email_edit_text);
        EditText password = (EditText) activity.findViewById(R.id.password_edit_text);
        Button signIn = (Button) activity.findViewById(R.id.sign_in_button);
        // Each pair checks one case: "abcd"/"abc" leaves it off, "abcd"/"abcd" turns it on, and
        // shortening the email to "abc" turns it off again.
        email.setText("abcd");
        password.setText("abc");
        assertFalse(signIn.isEnabled());
        password.setText("abcd");
        assertTrue(signIn.isEnabled());
        email.setText("abc");
        assertFalse(signIn.isEnabled());
    }
}
