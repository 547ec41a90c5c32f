/*
 * Converts binary data to and from standard Base64 text through Android's codec.
 */
package com.fenlador.commons;

import java.io.IOException;

/**
 * Base64 text of binary data (images of ads and objects stored as text), standard alphabet.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		// The output is one line, without line breaks.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Malformed input is reported to the caller as an IOException.
			throw new IOException("bad Base64 data", e);
		}
	}
}
