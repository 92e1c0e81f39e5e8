// Stand-in for the MailChimp newsletter sign-up that the app's e-mail subscription message uses
// (its mc_* strings come from it); the list server cannot be reached here and no list key is
// made. Like a server that cannot be reached, it signs nobody up: subscribe always answers false.
package com.mailchimp.signup;

import android.content.Context;
import android.util.Log;

public class MailChimpSignup {
	private MailChimpSignup() {
	}

	/** Signs address up for the newsletter; true once the list has taken it. */
	public static boolean subscribe(Context context, String address) {
		Log.w("PIA3", "MailChimpSignup: no list server, " + address + " not signed up");
		return false;
	}
}
