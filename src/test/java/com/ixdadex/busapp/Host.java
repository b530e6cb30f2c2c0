package com.ixdadex.busapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the start command: opens activities as Android would, from the
 * launcher intent or from the intent a screen started, and waits for background calls.
 */
public class Host {
    /**
     * Keeps each activity's controller so that back and current can drive its lifecycle later.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails here if the app declares no launcher activity.
        assertNotNull("no launcher activity", intent);
        return start(intent);
    }

    /**
     * The intent must name its component class. setup() runs create, start and resume, so the
     * screen is shown.
     */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen that the given one started last. */
    public static Activity next(Activity from) {
        // Takes the intent off the queue, so the same screen is not opened twice.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        return start(intent);
    }

    /** Comes back to a screen after the one above it closed, as Android resumes it; answers the screen then shown. */
    public static Activity back(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.get(activity);
        // Runs the stop and restart steps Android goes through when a screen comes back to the
        // front.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Stores the controller again under the instance now shown, so later calls with that
        // instance still find it.
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen's instance now: the one Android made if it recreated the given one. */
    public static Activity current(Activity activity) {
        return controllers.get(activity).get();
    }

    /** Runs the main looper until the condition holds, while background calls finish. */
    public static void waitFor(BooleanSupplier condition) {
        // Gives background calls up to 15 s in total.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idles first, so work posted back from background threads runs before the condition
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // Sleeps 20 ms between passes so background threads can progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts the screen shows, one visible text view a line. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // Hidden views and everything inside them are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A disabled view's text is followed by " (off)".
            sb.append(((TextView) view).getText()).append(view.isEnabled() ? "" : " (off)").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
