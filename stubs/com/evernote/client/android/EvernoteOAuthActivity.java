// Stand-in for the Evernote Android SDK's OAuth screen: the sign-in pages are not rebuilt, so it
// makes a token of its own, asks the service's user store for the token's note store address (the
// SDK's OAuth answer carries it as edam_noteStoreUrl), keeps both in the session and returns
// RESULT_OK; when the service can't be reached it returns RESULT_CANCELED.
package com.evernote.client.android;

import java.util.UUID;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class EvernoteOAuthActivity extends Activity {
	static final String EXTRA_SERVER_URL = "serverUrl";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String serverUrl = getIntent().getStringExtra(EXTRA_SERVER_URL);
		final String token = "S=s1:U=" + UUID.randomUUID();
		new Thread() {
			public void run() {
				int result = RESULT_CANCELED;
				try {
					String noteStoreUrl = new ClientFactory(serverUrl, token, null).createUserStoreClient().getClient().getNoteStoreUrl(token);
					EvernoteSession.prefs(EvernoteOAuthActivity.this).edit().putString(EvernoteSession.KEY_TOKEN, token)
							.putString(EvernoteSession.KEY_NOTE_STORE_URL, noteStoreUrl).commit();
					result = RESULT_OK;
				} catch (Exception e) {
					Log.e("PIA3", "Evernote sign-in failed", e);
				}
				final int finalResult = result;
				runOnUiThread(new Runnable() {
					public void run() {
						setResult(finalResult);
						finish();
					}
				});
			}
		}.start();
	}
}
