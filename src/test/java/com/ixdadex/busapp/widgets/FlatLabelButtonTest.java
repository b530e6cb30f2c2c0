/*
 * Inflates activity_main and takes its FlatLabelButton with id searchTripButton. It checks that
 * the label text and image come from the layout's attributes. It checks that a click on the inner
 * label reaches the listener set on the button itself. A separately built button checks that an
 * android:onClick attribute leaves a click listener registered.
 */
package com.ixdadex.busapp.widgets;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdadex.busapp.MainActivity;
import com.ixdadex.busapp.shwemyanmar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** FlatLabelButton: label and image from its layout attributes, clicks on the label reach the button's listener, and a click handler may be declared in XML. */
@RunWith(RobolectricTestRunner.class)
public class FlatLabelButtonTest {

    @Test
    public void showsAttributeLabelAndImageAndPassesLabelClicksOnAndTakesDeclaredClickHandler() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Inflated on its own with no parent, so the test works on a fresh view tree apart from
        // the activity's content.
        View main = activity.getLayoutInflater().inflate(R.layout.activity_main, null);
        FlatLabelButton button = main.findViewById(R.id.searchTripButton);
        TextView label = button.findViewById(R.id.buttonText);

        assertEquals("Search Trip", label.getText().toString());
        assertNotNull(((ImageView) button.findViewById(R.id.buttonImage)).getDrawable());

        List<View> clicked = new ArrayList<>();
        button.setOnClickListener(clicked::add);
        // The click goes to the child TextView, yet the listener registered on the button receives
        // it exactly once.
        label.performClick();
        assertEquals(1, clicked.size());

        // Built from an attribute set holding only android:onClick="onClick"; the test checks only
        // that a listener is registered and never clicks it.
        FlatLabelButton declared = new FlatLabelButton(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.onClick, "onClick").build());
        assertTrue(declared.hasOnClickListeners());
    }
}
