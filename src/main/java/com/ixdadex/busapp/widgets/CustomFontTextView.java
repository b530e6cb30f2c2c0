package com.ixdadex.busapp.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixdadex.busapp.util.FontHelper;

/**
 * A TextView in the app's font, chosen by FontHelper for the text style it was given.
 */
public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context) {
        super(context);
        // Applied after super in each constructor, so the typeface from the layout's textStyle is
        // already set when it is read.
        applyFont(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

    /**
     * Keeps the style from the layout, so bold text gets the bold font; with no typeface set the
     * style is normal.
     */
    private void applyFont(Context context) {
        Typeface typeface = getTypeface();
        int style = typeface == null ? Typeface.NORMAL : typeface.getStyle();
        // The one-argument setTypeface adds no extra style on top of the chosen font.
        setTypeface(FontHelper.getTypeface(context, style));
    }
}
