package net.ixsaza.pi3.shared;

import android.net.Uri;

public class UtilsUri {
	/**
	 * Encodes text for use as one URI path segment.
	 */
	public static String encode(String s) {
		return Uri.encode(s);
	}
}
