/*
 * Robolectric tests of LocaleManager. They check that the country of a locale picks the language
 * option, the fixed order of the options, the saved locale's default and round trip, and the two
 * font checks that read the saved locale. An @After hook clears LocaleManager's static
 * locale-changed flag so no test leaves it set for the next.
 */
package com.ixdadex.busapp.locale;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** LocaleManager: the language option per country, their order, the saved locale and the Myanmar font checks. */
@RunWith(RobolectricTestRunner.class)
public class LocaleManagerTest {
    /**
     * Robolectric's application context; saveLocale and getSavedLocale store and read the locale
     * through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, because the flag lives in static state on LocaleManager and would
     * otherwise survive into the following test.
     */
    @After
    public void clearFlag() {
        LocaleManager.clearLocaleChanged();
    }

    @Test
    public void countryAloneChoosesTheLanguageOption() {
        // Only the country decides: en_ZA gives the Zawgyi option although its language is
        // English, and a locale with no country, like plain en, falls to English.
        assertEquals("Myanmar (Unicode)", LocaleManager.getLanguageOption(new Locale("my", "MM")).getName());
        assertEquals("Myanmar (Zawgyi)", LocaleManager.getLanguageOption(new Locale("en", "ZA")).getName());
        assertEquals("English", LocaleManager.getLanguageOption(new Locale("en", "US")).getName());
        assertEquals("English", LocaleManager.getLanguageOption(new Locale("en")).getName());
    }

    @Test
    public void optionsAreEnglishThenUnicodeThenZawgyi() {
        List<String> names = new ArrayList<>();
        for (LocaleManager.LanguageOption option : LocaleManager.getLanguageOptions()) {
            names.add(option.getName() + " " + option.getLocale());
        }
        // Each entry is the name plus Locale.toString(), so the option locales are en, en_MM and
        // en_ZA in that order; the Unicode option carries en_MM, not my_MM.
        assertEquals(List.of("English en", "Myanmar (Unicode) en_MM", "Myanmar (Zawgyi) en_ZA"), names);
    }

    @Test
    public void savedLocaleDefaultsToMyanmarAndKeepsAnEmptyCountry() {
        // With nothing saved yet, the default is my_MM.
        assertEquals(new Locale("my", "MM"), LocaleManager.getSavedLocale(context));

        LocaleManager.saveLocale(context, new Locale("en"));

        Locale reloaded = LocaleManager.getSavedLocale(context);
        assertEquals("en", reloaded.getLanguage());
        // A country-less locale must come back with an empty country rather than a filled-in one;
        // that empty country is what makes plain en report no Myanmar font in the next test.
        assertEquals("", reloaded.getCountry());
    }

    @Test
    public void myanmarFontForMmAndZaWhileZawgyiOnlyForZa() {
        // The default my_MM needs the Myanmar font but is not Zawgyi, en_ZA is both, and plain en
        // is neither.
        assertTrue(LocaleManager.usesMyanmarFont(context));
        assertFalse(LocaleManager.isZawgyi(context));

        LocaleManager.saveLocale(context, new Locale("en", "ZA"));
        assertTrue(LocaleManager.usesMyanmarFont(context));
        assertTrue(LocaleManager.isZawgyi(context));

        LocaleManager.saveLocale(context, new Locale("en"));
        assertFalse(LocaleManager.usesMyanmarFont(context));
        assertFalse(LocaleManager.isZawgyi(context));
    }
}
