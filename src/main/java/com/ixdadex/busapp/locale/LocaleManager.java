/*
 * Keeps the user's chosen locale and the Zawgyi font flag in the "com.ixdadex.busapp" shared
 * preferences. It maps any locale to one of three language options by country code alone: MM for
 * Myanmar Unicode, ZA for Zawgyi, anything else English. saveLocale also raises an in-memory
 * localeChanged flag, which callers read with isLocaleChanged and reset with clearLocaleChanged.
 * The country-based checks always read the saved locale, not the device one.
 */
package com.ixdadex.busapp.locale;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocaleManager {
	
	/**
	 * LinkedHashMap keeps insertion order, so getLanguageOptions lists English, Unicode, Zawgyi in
	 * that order.
	 */
	private static final Map<String,LanguageOption> languageOptions = new LinkedHashMap<String,LanguageOption>(){{
		put("en", new LanguageOption("English", new Locale("en")));
		put("en-rMM", new LanguageOption("Myanmar (Unicode)", new Locale("en", "MM")));
		put("en-rZA", new LanguageOption("Myanmar (Zawgyi)", new Locale("en", "ZA")));
	}};
	
	private static final String PREF_KEY_LOCALE_LANGUAGE = "PREF_KEY_LOCALE_LANGUAGE";
	private static final String PREF_KEY_LOCALE_COUNTRY = "PREF_KEY_LOCALE_COUNTRY";
	
	private static final String PREF_KEY_USE_SYSTEM_ZAWGYI_FONT = "PREF_KEY_USE_SYSTEM_ZAWGYI_FONT";
	public static boolean localeChanged;

    /**
     * The language is ignored and only the country decides, e.g. Locale("my","MM") gives Myanmar
     * (Unicode), while Locale("fr") gives English.
     */
    public static LanguageOption getLanguageOption(Locale locale) {
		String languageOptionId = "en";
		if(locale.getCountry() != null){
			if(locale.getCountry().equals("MM")){
				languageOptionId = "en-rMM";
			}else{
				if(locale.getCountry().equals("ZA")){
					languageOptionId = "en-rZA";
				}
			}
		}
		return languageOptions.get(languageOptionId);
	}
	
	/**
	 * A saved language without a country gives a language-only Locale; nothing saved gives my_MM,
	 * which usesMyanmarFont treats as Myanmar.
	 */
	public static Locale getSavedLocale(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);
		
		String language = prefs.getString(PREF_KEY_LOCALE_LANGUAGE, null);
		String country = prefs.getString(PREF_KEY_LOCALE_COUNTRY, null);
		if (language != null && country != null) {
			return new Locale(language, country);
		} else if (language != null) {
			return new Locale(language);
		}
		return new Locale("my", "MM");
	}

	public static void saveLocale(Context context,Locale locale) {
		String language = locale.getLanguage();
		String country = locale.getCountry();
		
		SharedPreferences prefs = context.getSharedPreferences("com.ixdadex.busapp", Context.MODE_PRIVATE);

		prefs.edit()
		.putString(PREF_KEY_LOCALE_LANGUAGE, language)
		.putString(PREF_KEY_LOCALE_COUNTRY, country)
		.apply();
		
		// The flag lives only in memory, so it is false again after the process restarts.
		LocaleManager.localeChanged = true;
	}
	
	public static void setUseSystemZawgyiFont(final Context context,
			final boolean useSystemZawgyiFont) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.ixdadex.busapp", Context.MODE_PRIVATE);
		prefs.edit().putBoolean(PREF_KEY_USE_SYSTEM_ZAWGYI_FONT, useSystemZawgyiFont).apply();
	}
	
	public static boolean isLocaleChanged() {
		return localeChanged;
	}
	
	public static void clearLocaleChanged() {
		localeChanged = false;
	}
	
	public static boolean isUseSystemZawgyiFont(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.ixdadex.busapp", Context.MODE_PRIVATE);
		boolean useSystemZawgyiFont = prefs.getBoolean(PREF_KEY_USE_SYSTEM_ZAWGYI_FONT, false);
		return useSystemZawgyiFont;
	}

	public static List<LanguageOption> getLanguageOptions() {
		// Returns a new list each call, so callers can reorder or trim it without touching the
		// map; the option objects themselves are shared.
		return new ArrayList<LanguageOption>(languageOptions.values()) ;
	}
	
	public static class LanguageOption {
		private Locale locale;
		private String name;
		public LanguageOption(String name,Locale locale) {
			this.locale = locale;
			this.name = name;
		}
		public Locale getLocale() {
			return locale;
		}
		public String getName() {
			return name;
		}
	}

	public static boolean usesMyanmarFont(Context context) {
		Locale locale = LocaleManager.getSavedLocale(context);
		// MM and ZA both count as Myanmar script, e.g. a saved en_ZA gives true here and also in
		// isZawgyi.
		boolean useMyanmarFont = locale.getCountry() != null && ("MM".equals(locale.getCountry()) || "ZA".equals(locale.getCountry()));
		return useMyanmarFont;
	}
	
	public static boolean isZawgyi(Context context) {
		Locale locale = LocaleManager.getSavedLocale(context);
		boolean isZawgyi = locale.getCountry() != null && "ZA".equals(locale.getCountry());
		return isZawgyi;
	}
}
