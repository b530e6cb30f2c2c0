/*
 * Holds one transliterator for each direction as static fields, made when the class loads and
 * shared by every call. convert turns Unicode text into Zawgyi, and toUnicode turns Zawgyi back
 * into Unicode.
 */
package com.ixdadex.busapp.util;

import com.google.myanmartools.TransliterateU2Z;
import com.google.myanmartools.TransliterateZ2U;

/**
 * Converts Myanmar text between Unicode and Zawgyi; null stays null.
 */
public class Crypto {
    private static final TransliterateU2Z unicodeToZawgyi = new TransliterateU2Z("Unicode to Zawgyi");
    private static final TransliterateZ2U zawgyiToUnicode = new TransliterateZ2U("Zawgyi to Unicode");

    public static String convert(String text) {
        return text == null ? null : unicodeToZawgyi.convert(text);
    }

    public static String toUnicode(String text) {
        return text == null ? null : zawgyiToUnicode.convert(text);
    }
}
