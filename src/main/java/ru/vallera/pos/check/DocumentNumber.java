package ru.vallera.pos.check;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The number of a receipt as printed in its barcode: digits only, fixed width,
 * cash (4) + shift (4) + document number (4) [+ date yyyyMMdd (8)], e.g. 00030012004520240315
 * is receipt 45 of shift 12 of cash 3 of 15 March 2024. The 12-digit form without the date is
 * not full.
 */
public class DocumentNumber {

	private static final int NUMBER_WIDTH = 4;
	private static final int SHORT_LENGTH = 3 * NUMBER_WIDTH;
	private static final String DATE_FORMAT = "yyyyMMdd";
	/**
	 * 12 digits of numbers plus the 8 characters of "yyyyMMdd" give 20.
	 */
	private static final int FULL_LENGTH = SHORT_LENGTH + DATE_FORMAT.length();

	private Long cashNumber;
	private Long shiftNumber;
	private Long documentNumber;
	private Date documentDate;

	private DocumentNumber() {
	}

	/**
	 * The parts of a barcode of 12 or 20 digits; null for anything else or an impossible date.
	 */
	public static DocumentNumber parseDocumentNumber(String barcode) {
		if (barcode == null) {
			return null;
		}
		String digits = barcode.trim();
		// matches needs the whole string to be ASCII digits. trim removes only the ends, so a
		// space inside fails.
		if ((digits.length() != SHORT_LENGTH && digits.length() != FULL_LENGTH) || !digits.matches("\\d+")) {
			return null;
		}
		DocumentNumber result = new DocumentNumber();
		// Long.valueOf drops leading zeros: "0003" gives 3.
		result.cashNumber = Long.valueOf(digits.substring(0, NUMBER_WIDTH));
		result.shiftNumber = Long.valueOf(digits.substring(NUMBER_WIDTH, 2 * NUMBER_WIDTH));
		result.documentNumber = Long.valueOf(digits.substring(2 * NUMBER_WIDTH, SHORT_LENGTH));
		if (digits.length() == FULL_LENGTH) {
			// SimpleDateFormat is not thread-safe, so a new one is made per call instead of being
			// shared.
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
			// Non-lenient parsing rejects dates such as 20240230 instead of rolling them into
			// March.
			format.setLenient(false);
			try {
				result.documentDate = format.parse(digits.substring(SHORT_LENGTH));
			} catch (ParseException e) {
				return null;
			}
		}
		return result;
	}

	/**
	 * True if the barcode carries the date as well.
	 */
	public boolean isFull() {
		// Only a 20-digit barcode sets documentDate, so this is false exactly for the 12-digit
		// form.
		return documentDate != null;
	}

	public Long getCashNumber() {
		return cashNumber;
	}

	public Long getShiftNumber() {
		return shiftNumber;
	}

	public Long getDocumentNumber() {
		return documentNumber;
	}

	/**
	 * The start (00:00, server time zone) of the receipt's day; null if not full.
	 */
	public Date getDocumentDate() {
		return documentDate;
	}

}
