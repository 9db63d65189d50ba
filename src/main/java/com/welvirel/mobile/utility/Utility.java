/*
 * Holds static string helpers. md5 hashes a string's UTF-8 bytes with MessageDigest.
 */
package com.welvirel.mobile.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility {

	/**
	 * MD5 of the UTF-8 bytes as 32 lower-case hex digits, e.g. "" gives
	 * d41d8cd98f00b204e9800998ecf8427e.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// Masking with 0xFF makes each byte 0 to 255, so a byte of -1 prints as ff.
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 must exist on every Java platform, so this checked case is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
