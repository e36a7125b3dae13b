/*
 * An instance is given to ResourceBundle.getBundle. The format list limits lookup to properties
 * files, newBundle reads each one itself, and the null fallback ends the search at the requested
 * locale's own candidates.
 */
package ru.vallera.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads properties bundles as UTF-8 and does not fall back to the JVM's default locale: a locale
 * without its own file gets the base bundle.
 */
public class ExtendedResourceBundleControl extends ResourceBundle.Control {

	@Override
	public List<String> getFormats(String baseName) {
		return FORMAT_PROPERTIES;
	}

	@Override
	public Locale getFallbackLocale(String baseName, Locale locale) {
		return null;
	}

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		// The format argument is not consulted; for example, base name messages with locale ru_RU
		// gives messages_ru_RU.properties.
		URL url = loader.getResource(toResourceName(toBundleName(baseName, locale), "properties"));
		if (url == null) {
			// Null tells ResourceBundle to try the next candidate locale.
			return null;
		}
		URLConnection connection = url.openConnection();
		if (reload) {
			// On reload, caching is turned off so an edited file is read anew.
			connection.setUseCaches(false);
		}
		InputStream in = connection.getInputStream();
		try {
			Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			return new PropertyResourceBundle(reader);
		} finally {
			// PropertyResourceBundle reads everything in its constructor, so closing here loses
			// nothing.
			in.close();
		}
	}

}
