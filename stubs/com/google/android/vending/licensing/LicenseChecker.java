// Stand-in for Google Play licensing's LicenseChecker
// (com.google.android.vending.licensing.LicenseChecker), which is not served. There is no licence
// server here, so it always refuses: checkAccess hands the callback dontAllow(Policy.NOT_LICENSED)
// on the main thread. It takes no key, and nothing makes it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		Log.w("PIA3", "LicenseChecker: no licence server, access refused");
		mHandler.post(new Runnable() {
			public void run() {
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	/** Drops an answer not yet delivered, as the activity that asked is going away. */
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
