/*
 * Static conversion helpers: the parse methods return a caller-supplied default on any failure
 * instead of throwing, while getDate throws.
 */
package ru.vallera.operday.transport.sending.erpi;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public abstract class ParseMethods {
	/**
	 * Shared medium-style date format in the default locale, used by parseDate, so the accepted
	 * text depends on the JVM locale.
	 */
	private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	/**
	 * Returns null when no DatatypeFactory can be created; the calendar takes the JVM's default
	 * time zone.
	 */
	public static XMLGregorianCalendar formatDate2XMLDate(Date date) {
		GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        DatatypeFactory df;
        try {
            df = DatatypeFactory.newInstance();
        } catch ( DatatypeConfigurationException e ) {
            return null;
        }
        return df.newXMLGregorianCalendar(calendar);
		
	}
	/**
	 * No trimming is done: "12" gives 12, but " 12", null or "abc" give defValue.
	 */
	public static Integer parseIntWithDefValue(String value, Integer defValue) {
		Integer result;
		try {
			result = Integer.parseInt(value);
		} catch (Exception e) {
			result = defValue;
		}
		return result;
	}
	/**
	 * Same contract as parseIntWithDefValue for long values; text beyond the Long range also
	 * yields defValue.
	 */
	public static Long parseLongWithDefValue(String value, Long defValue) {
		Long result;
		try {
			result = Long.valueOf(value);
		} catch (Exception e) {
			result = defValue;
		}
		return result;
	}
	/**
	 * "true" or "false" in any case, blanks trimmed; anything else yields defValue.
	 */
	public static Boolean parseBooleanWithDefValue(String value, Boolean defValue) {
		String trimmed = value == null ? null : value.trim();
		if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
			return Boolean.valueOf(trimmed);
		}
		return defValue;
	}

	public static Date parseDate(String value, Date defValue) {
		try {
			return dateFormat.parse(value);
		} catch (Exception e) {
			return defValue;
		}
	}
	/**
	 * Expects the XML Schema lexical form, such as a date with year, month and day; malformed text
	 * makes the factory throw IllegalArgumentException.
	 */
	public static Date getDate(String value) throws DatatypeConfigurationException {
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(value).toGregorianCalendar().getTime();
	}
}
