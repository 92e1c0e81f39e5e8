// Stand-in for Google Play services' sign-in failure (not served), which google-api-client-android
// wraps in its GoogleAuthIOException.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
