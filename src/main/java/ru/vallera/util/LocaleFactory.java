package ru.vallera.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocaleFactory {

	// "ru" or "ru_RU"
	private static final Pattern LOCALE_PATTERN = Pattern.compile("([a-z]{2})(_([A-Z]{2}))?");

	/**
	 * The locale written as "ru" or "ru_RU"; null for null or anything else (e.g. "ru-RU").
	 */
	public static Locale getLocale(String localeAsString) {
		if (localeAsString == null) {
			return null;
		}
		// matches needs the whole string, so "ru_RU.UTF-8" or "RU" give null.
		Matcher m = LOCALE_PATTERN.matcher(localeAsString);
		if (!m.matches()) {
			return null;
		}
		String country = m.group(3);
		// A missing country becomes "", which gives the language-only locale.
		return new Locale(m.group(1), country == null ? "" : country);
	}

}
