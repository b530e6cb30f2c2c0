package com.ixdadex.busapp.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A titled list of choices, each a label shown to the user with a value handed back to the
 * caller.
 */
public class SortDialog {

    private Context context;
    private String title;

    public SortDialog(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    /**
     * labels and values are matched by position: tapping row i reports values[i] and labels[i].
     * Back or a tap outside reports onCancel instead.
     */
    public void show(final String[] labels, final String[] values, final ListPickerListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index in labels, so values must be at least as
                        // long as labels or tapping a later row throws
                        // ArrayIndexOutOfBoundsException.
                        listener.onItemSelected(values[which], labels[which]);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Tapping a row dismisses the dialog without calling the cancel listener,
                        // so one show reports at most one of onItemSelected and onCancel.
                        listener.onCancel();
                    }
                })
                .show();
    }

    public interface ListPickerListener {
        void onItemSelected(String value, String label);

        void onCancel();
    }
}
