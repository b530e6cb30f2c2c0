/*
 * Picks the Typeface for Myanmar text from the app settings. Zawgyi users get either the system
 * default or the bundled Zawgyi font, and everyone else gets Noto Sans Myanmar in regular or bold.
 * Bundled fonts load from the assets "fonts/" folder once and are cached by file name in a map
 * shared by all callers.
 */
package com.ixdadex.busapp.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;

import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.locale.LocaleManager;

import java.util.Hashtable;

public class FontHelper {

    public static String regularFontFile  = "NotoSansMyanmar-Regular.ttf";
    public static String boldFontFile     = "NotoSansMyanmar-Bold.ttf";
    public static String zawgyiFontFile   = "Zawgyi-One_V3.1.otf";

    private static Hashtable<String, Typeface> fontCache = new Hashtable<>();

    public static Typeface getTypeface(Context c, int style) {
        boolean zawgyi = false;
        boolean useSystemFont = false;

        // Only an Activity gives access to the application settings; any other Context keeps both
        // flags false and gets a Noto font.
        if (c instanceof Activity) {
            zawgyi = ((MainApplication) ((Activity) c).getApplication()).isZawgyi();
            useSystemFont = LocaleManager.isUseSystemZawgyiFont(c);
        }

        if (zawgyi) {
            if (useSystemFont) {
                return Typeface.DEFAULT;
            } else {
                return getZawgyiTypeface(c, style);
            }
        } else {
            // Only Typeface.BOLD picks the bold file; ITALIC and BOLD_ITALIC get the regular one.
            return loadTypeface((style == Typeface.BOLD) ? boldFontFile : regularFontFile, c);
        }
    }

    private static Typeface loadTypeface(String file, Context c) {
        // check cache first
        Typeface tf = fontCache.get(file);

        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(c.getAssets(), "fonts/" + file);
            }
            catch (Exception e) {
                // A failed load returns null and is not cached, so the next call tries the asset
                // again.
                return null;
            }

            fontCache.put(file, tf);
        }

        return tf;
    }

    public static Typeface getZawgyiTypeface(Context c, int style) {
        // style does not change the result; every style gets the same Zawgyi face.
        return loadTypeface(zawgyiFontFile, c);
    }

}
