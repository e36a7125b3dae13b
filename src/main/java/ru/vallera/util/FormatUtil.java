package ru.vallera.util;

public class FormatUtil {

	/**
	 * "Last First Middle" as "Last F. M." (any further names become initials as well); null and
	 * blank names are returned as they are.
	 */
	public static String shortName(String fullName) {
		if (fullName == null || fullName.trim().isEmpty()) {
			return fullName;
		}
		String[] parts = fullName.trim().split("\\s+");
		StringBuilder result = new StringBuilder(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			// After trim and split on whitespace no part is empty, so charAt(0) exists. "Smith
			// John Paul" gives "Smith J. P.".
			result.append(' ').append(parts[i].charAt(0)).append('.');
		}
		return result.toString();
	}

}
