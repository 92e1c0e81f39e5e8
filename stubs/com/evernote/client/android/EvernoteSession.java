// Stand-in for the Evernote Android SDK 1.x session (com.evernote.client.android.EvernoteSession),
// which is not served in that form. Sign-in is not rebuilt: authenticate() opens a stand-in screen
// that hands the code a token and its note store address and answers with REQUEST_CODE_OAUTH, as
// the SDK's OAuth screen does. The client factory builds the served evernote-api clients (EDAM over
// Thrift/HTTP) against the given server address and that note store address.
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class EvernoteSession {
	public static final int REQUEST_CODE_OAUTH = 14390;
	static final String PREFS = "evernote_session";
	static final String KEY_TOKEN = "token";
	static final String KEY_NOTE_STORE_URL = "noteStoreUrl";

	private static EvernoteSession msInstance;

	private final Context mCtx;
	private final String mServerUrl;

	private EvernoteSession(Context ctx, String serverUrl) {
		mCtx = ctx.getApplicationContext();
		mServerUrl = serverUrl;
	}

	/** The consumer key and secret are kept by the real SDK for OAuth; this stand-in needs neither. */
	public static synchronized EvernoteSession getInstance(Context ctx, String consumerKey, String consumerSecret, String serverUrl) {
		if (msInstance == null || !msInstance.mServerUrl.equals(serverUrl) || msInstance.mCtx != ctx.getApplicationContext()) {
			msInstance = new EvernoteSession(ctx, serverUrl);
		}
		return msInstance;
	}

	static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public String getAuthToken() {
		return prefs(mCtx).getString(KEY_TOKEN, null);
	}

	public void authenticate(Context ctx) {
		if (ctx instanceof Activity) {
			((Activity) ctx).startActivityForResult(new Intent(ctx, EvernoteOAuthActivity.class)
					.putExtra(EvernoteOAuthActivity.EXTRA_SERVER_URL, mServerUrl), REQUEST_CODE_OAUTH);
		}
	}

	public ClientFactory getClientFactory() {
		return new ClientFactory(mServerUrl, getAuthToken(), prefs(mCtx).getString(KEY_NOTE_STORE_URL, null));
	}
}
