/*
 * Resolves localized strings from the operday-messages bundle, loaded through
 * ExtendedResourceBundleControl, for either the default locale or a given one.
 */
package ru.vallera.operday.resources;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.util.ExtendedResourceBundleControl;

public class ResourceBundleWorker {
    private static final Logger log = LoggerFactory.getLogger(ResourceBundleWorker.class);

    private static final String RESOURCE_BUNDLE_NAME = "operday-messages";

    public static String getLocalValue(String key) {
        return getLocalValue(key, null);
    }

    public static String getLocalValue(String key, Locale locale) {
        ResourceBundle resourceBundle;
        // A null locale goes to the getBundle overload without a locale, which uses the JVM
        // default locale.
        if (locale != null) {
            resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, locale, new ExtendedResourceBundleControl());
        } else {
            resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, new ExtendedResourceBundleControl());
        }
        String result = resourceBundle.getString(key);
        // A blank value is still returned and only logged; a missing key makes getString throw
        // MissingResourceException instead.
        if (StringUtils.isBlank(result)) {
            log.info("Couldn't get localized string for key: {}", key);
        }
        return result;
    }
}
