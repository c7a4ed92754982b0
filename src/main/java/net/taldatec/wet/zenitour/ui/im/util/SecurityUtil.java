/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns the digest as hex.
 */
package net.taldatec.wet.zenitour.ui.im.util;

import java.security.MessageDigest;

public class SecurityUtil {

	/** 32位小写十六进制MD5 */
	public static String getMD5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff maps each byte to 0–255 so %02x prints two digits; for example -1
			// becomes "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
