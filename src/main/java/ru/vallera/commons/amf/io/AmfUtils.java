/*
 * Reads typed values from an ASObject. The private get turns a null object or key into a missing
 * value. getLong and getDouble accept numbers or numeric strings, and the narrower or defaulted
 * readers are built on them. No reader throws on a missing or malformed value; each gives null,
 * zero, false or the caller's default instead.
 */
package ru.vallera.commons.amf.io;

import java.util.Date;

import flex.messaging.io.amf.ASObject;

/**
 * Null-safe readers of the values of an AMF object: a missing object or key gives null, or the
 * given default. Numbers come over AMF3 as Double or Integer, so each reader converts.
 */
public class AmfUtils {

    private static Object get(ASObject object, String key) {
        return (object == null || key == null) ? null : object.get(key);
    }

    public static Long getLong(ASObject object, String key) {
        Object value = get(object, key);
        if (value instanceof Number) {
            // A Double is truncated toward zero, so 3.9 gives 3.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                // Spaces around the digits are allowed, so " 42 " gives 42; a decimal string such
                // as "4.2" fails and gives null.
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static long getLong(ASObject object, String key, long defValue) {
        Long value = getLong(object, key);
        return value == null ? defValue : value;
    }

    public static String getString(ASObject object, String key) {
        return getString(object, key, null);
    }

    public static String getString(ASObject object, String key, String defValue) {
        Object value = get(object, key);
        // Any non-null value is turned into text, so a Double 5.0 gives "5.0"; the default is used
        // only when the value is missing.
        return value == null ? defValue : value.toString();
    }

    public static Date getDate(ASObject object, String key) {
        Object value = get(object, key);
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            // A number is taken as milliseconds since the epoch.
            return new Date(((Number) value).longValue());
        }
        return null;
    }

    public static boolean getBool(ASObject object, String key) {
        Object value = get(object, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Text counts as true only when it is "true" in any letter case; a number such as 1 gives
        // false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public static Integer getInt(ASObject object, String key) {
        Long value = getLong(object, key);
        // The long is narrowed without a range check, so 4294967297 gives 1.
        return value == null ? null : value.intValue();
    }

    public static short getShort(ASObject object, String key) {
        Long value = getLong(object, key);
        // A missing value gives 0, not null; a value out of range wraps, so 70000 gives 4464.
        return value == null ? 0 : value.shortValue();
    }

    public static Double getDouble(ASObject object, String key) {
        Object value = get(object, key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static double getDouble(ASObject object, String key, double defValue) {
        Double value = getDouble(object, key);
        return value == null ? defValue : value;
    }
}
