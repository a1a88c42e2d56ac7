/*
 * Wraps the platform Base64 codec: encoding uses NO_WRAP so its output has no line breaks, and
 * decoding uses the DEFAULT flags.
 */
package com.garnovex.common.utils;

import android.util.Base64;

public class Base64Coding {
	public static byte[] encode(byte[] data) {
		return Base64.encode(data, Base64.NO_WRAP);
	}

	/**
	 * Returns null when the text is not Base64.
	 */
	public static byte[] decode(String text) {
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
