// Stand-in for Tapstream's install tracking (com.tapstream.sdk.Tapstream), an outside ad service
// that is not served. It accepts the start-up call and sends nothing.
package com.tapstream.sdk;

import android.app.Application;

public class Tapstream {
	private Tapstream() {
	}

	public static void create(Application app, String accountName, String developerSecret, Config config) {
	}
}
