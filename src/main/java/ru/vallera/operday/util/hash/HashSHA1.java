/*
 * Hashes a string's UTF-8 bytes with SHA-1 and renders the 20-byte digest as 40 lower-case hex
 * characters.
 */
package ru.vallera.operday.util.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of the UTF-8 bytes of a string, as lower-case hex.
 */
public class HashSHA1 implements Hash {

	@Override
	public String digest(String src) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(src.getBytes(StandardCharsets.UTF_8));
			StringBuilder result = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// %02x prints a negative byte unsigned, e.g. -1 as ff, so each byte gives exactly
				// two digits.
				result.append(String.format("%02x", b));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
