package org.welvirel.tnd.utils;

public class HexaEncoding {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Two upper-case hex digits per byte, e.g. "a.jpg" gives 612E6A7067.
	 */
	public static String data2hex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}
}
