// Stand-in for Google Play services' "services missing or out of date" sign-in failure (not served);
// google-api-client-android wraps it in GooglePlayServicesAvailabilityIOException. The stand-ins are
// always there (GooglePlayServicesUtil answers SUCCESS), so nothing raises it here.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
	private final int mConnectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
		super(message, intent);
		mConnectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return mConnectionStatusCode;
	}
}
