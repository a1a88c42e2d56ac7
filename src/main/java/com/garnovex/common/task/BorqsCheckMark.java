/*
 * Builds a short check mark from an id and a key. Their concatenation is hashed with SHA-1 over
 * UTF-8 bytes, turned into uppercase hex by cvtHex, and thinned by makeCM to every fourth digit.
 */
package com.garnovex.common.task;

import android.util.Log;

import java.security.MessageDigest;

public class BorqsCheckMark {
	private static final String TAG = "BorqsCheckMark";
	final char[] MD5_HEX = "0123456789ABCDEF".toCharArray();

	public String makeCM(String id, String key) {
		try {
			StringBuilder sb;
			MessageDigest sha1;
			byte md[];
			String bs;
			String encodeType = "UTF-8";
			sha1 = MessageDigest.getInstance("SHA-1");
			String up = id + key;
			md = sha1.digest(up.getBytes(encodeType));
			bs = cvtHex(md);
			// keep every fourth hex digit of the digest
			sb = new StringBuilder(bs.length() / 4);
			// The 20-byte digest gives 40 hex digits, so the loop picks indexes 0, 4, …, 36 and
			// returns 10 characters.
			for (int i = 0; i < bs.length() / 4; i++) {
				sb.append(bs.charAt(i * 4));
			}
			return sb.toString();
		} catch (Throwable ex) {
			// Any exception is logged at debug level, and the method then returns null.
			Log.d(TAG, "makeCM() ", ex);
		}
		return null;
	}

	private String cvtHex(byte[] source) {
		char str[] = new char[source.length * 2];
		int k = 0;
		for (int i = 0; i < source.length; i++) {
			byte value = source[i];
			// Masking after the shift drops the sign bits of negative bytes, so the index stays
			// within 0 to 15.
			str[k++] = MD5_HEX[value >> 4 & 0xf];
			str[k++] = MD5_HEX[value & 0xf];
		}
		return new String(str);
	}
}
