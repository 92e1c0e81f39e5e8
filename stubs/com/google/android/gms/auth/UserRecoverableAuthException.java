// Stand-in for Google Play services' sign-in failure that the user can resolve through the screen
// its intent opens (not served); google-api-client-android wraps it in UserRecoverableAuthIOException.
// The GoogleAuthUtil stand-in never needs the user, so nothing raises it here.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent == null ? null : new Intent(mIntent);
	}
}
