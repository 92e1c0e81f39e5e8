package net.ixsaza.pi3;

import android.content.Context;
import android.util.Log;

import com.evernote.client.android.EvernoteSession;

/**
 * Application-wide constants and the shared log calls.
 */
public class PI {
	/**
	 * Account type of the calendars kept in sync with the PIO service (Google Calendar ones use
	 * "net.ixsaza.gcal").
	 */
	public static final String PIO_ACCOUNT_TYPE = "net.ixsaza.pio";

	private static final String EVERNOTE_CONSUMER_KEY = "YOUR_EVERNOTE_CONSUMER_KEY";
	private static final String EVERNOTE_CONSUMER_SECRET = "YOUR_EVERNOTE_CONSUMER_SECRET";
	/** The setting (a system property) holding the Evernote service address. */
	public static final String EVERNOTE_SERVER_SETTING = "net.ixsaza.pi3.evernote.server";

	public static EvernoteSession getEvernoteSession(Context ctx) {
		return EvernoteSession.getInstance(ctx, EVERNOTE_CONSUMER_KEY, EVERNOTE_CONSUMER_SECRET,
				System.getProperty(EVERNOTE_SERVER_SETTING, "https://www.evernote.com"));
	}

	public static void log(Throwable e) {
		Log.e("PIA3", "", e);
	}

	public static void log(String message) {
		Log.i("PIA3", message);
	}
}
