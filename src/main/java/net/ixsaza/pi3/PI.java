package net.ixsaza.pi3;

import android.util.Log;

/**
 * Application-wide constants and the shared log calls.
 */
public class PI {
	/**
	 * Account type of the calendars kept in sync with the PIO service (Google Calendar ones use
	 * "net.ixsaza.gcal").
	 */
	public static final String PIO_ACCOUNT_TYPE = "net.ixsaza.pio";

	public static void log(Throwable e) {
		Log.e("PIA3", "", e);
	}

	public static void log(String message) {
		Log.i("PIA3", message);
	}
}
