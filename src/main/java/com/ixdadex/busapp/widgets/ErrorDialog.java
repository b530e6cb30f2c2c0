package com.ixdadex.busapp.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * An alert with a title, a message and a single OK button.
 */
public class ErrorDialog {

    /**
     * OK only closes the dialog.
     */
    public static void show(Activity activity, String title, String message) {
        // A null listener still gives an OK button; AlertDialog dismisses the dialog after any
        // button tap, so OK only closes it.
        show(activity, title, message, null);
    }

    /**
     * onOk runs when OK is tapped. Closing the dialog with Back or a tap outside does not call it.
     */
    public static void show(Activity activity, String title, String message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }
}
