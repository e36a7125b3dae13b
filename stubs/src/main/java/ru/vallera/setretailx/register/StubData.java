/*
 * Shared by the stand-ins of other server modules under stubs/: reads their data files from
 * <server config dir>/modules/stubs/ (installed there by the build from stubs/config/) and names
 * the folders under the server's data dir where they leave what they receive.
 */
package ru.vallera.setretailx.register;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public final class StubData {

    /** Format of the dates in the data files. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private StubData() {
    }

    /**
     * Reads a data file (UTF-8 properties) on every call, so a changed file is seen at once.
     */
    public static Properties load(String fileName) throws IOException {
        File file = new File(GlobalServerVariables.JBOSS_CONF_HOME + File.separator + "modules"
                + File.separator + "stubs" + File.separator + fileName);
        Properties properties = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        return properties;
    }

    /** The comma-separated items of a value, trimmed; empty if the key is absent. */
    public static List<String> list(Properties properties, String key) {
        List<String> result = new ArrayList<>();
        String value = properties.getProperty(key);
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    result.add(item.trim());
                }
            }
        }
        return result;
    }

    /** A trimmed value, null if absent or blank. */
    public static String get(Properties properties, String key) {
        String value = properties.getProperty(key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    public static Long getLong(Properties properties, String key) {
        String value = get(properties, key);
        return value == null ? null : Long.valueOf(value);
    }

    public static Date getDate(Properties properties, String key) throws ParseException {
        String value = get(properties, key);
        return value == null ? null : new SimpleDateFormat(DATE_FORMAT).parse(value);
    }

    /** A folder under the server's data dir (jboss.server.data.dir). */
    public static File dataDir(String path) {
        return new File(System.getProperty("jboss.server.data.dir"), path);
    }
}
