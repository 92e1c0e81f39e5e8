// Stand-in for Google Play services' availability check (not served): the sign-in stand-ins in
// this package are always there, so it answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static final int SUCCESS = 0;

	public static int isGooglePlayServicesAvailable(Context ctx) {
		return SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode != SUCCESS;
	}
}
