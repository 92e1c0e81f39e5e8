// Stand-in for the Helpshift support desk SDK (com.helpshift.Helpshift), an outside service that
// is not served. It accepts the install and showConversation calls and does nothing.
package com.helpshift;

import android.app.Activity;
import android.app.Application;

public class Helpshift {
	private Helpshift() {
	}

	public static void install(Application application, String apiKey, String domain, String appId) {
	}

	public static void showConversation(Activity activity) {
	}
}
