// Stand-in for the Evernote Android SDK's OAuth screen: sign-in is not rebuilt, so it hands the
// session a token of its own and returns at once with RESULT_OK.
package com.evernote.client.android;

import java.util.UUID;

import android.app.Activity;
import android.os.Bundle;

public class EvernoteOAuthActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvernoteSession.prefs(this).edit().putString(EvernoteSession.KEY_TOKEN, "S=s1:U=" + UUID.randomUUID()).commit();
		setResult(RESULT_OK);
		finish();
	}
}
