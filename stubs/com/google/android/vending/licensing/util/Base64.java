// Stand-in for Google Play licensing's Base64 (com.google.android.vending.licensing.util.Base64),
// which is not served. It does the real work by handing on to the platform's android.util.Base64:
// standard alphabet, padded, one line.
package com.google.android.vending.licensing.util;

public class Base64 {
	private Base64() {
	}

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/** Throws IllegalArgumentException when s is not Base64. */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
