/*
 * A compound button that inflates a layout holding a text label and an image into itself. It fills
 * them from the flatButtonLabel and flatButtonImage XML attributes. Click listeners are shared
 * with the label, so tapping the text acts like tapping the button.
 */
package com.ixdadex.busapp.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdadex.busapp.shwemyanmar.R;

public class FlatLabelButton extends LinearLayout {

    private TextView labelView;

    public FlatLabelButton(Context context) {
        // With null attrs every styled attribute is absent, so the label text is null and the
        // layout's own image stays.
        this(context, null);
    }

    public FlatLabelButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlatLabelButton, 0, 0);

        String labelText = typedArray.getString(R.styleable.FlatLabelButton_flatButtonLabel);
        Drawable imageDrawable = typedArray.getDrawable(R.styleable.FlatLabelButton_flatButtonImage);

        // Both values are read before recycle, since the TypedArray must not be used after it.
        typedArray.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the layout's views as children of this view, so the findViewById
        // calls below search them.
        inflater.inflate(R.layout.custom_flat_label_button, this, true);

        labelView = (TextView) findViewById(R.id.buttonText);
        labelView.setText(labelText);

        ImageView icon = (ImageView) findViewById(R.id.buttonImage);
        if (imageDrawable != null) {
            icon.setImageDrawable(imageDrawable);
        }
    }

    /**
     * A click handler declared in XML arrives from the base constructor, before the label exists;
     * the label then passes its clicks on to this view.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);
        if (labelView != null) {
            // The label passes itself as the view argument, so a listener that checks v receives
            // the label rather than this button.
            labelView.setOnClickListener(l);
        }
    }
}
