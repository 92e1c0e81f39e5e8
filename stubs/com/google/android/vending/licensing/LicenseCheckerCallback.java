// Stand-in for Google Play licensing's LicenseCheckerCallback
// (com.google.android.vending.licensing.LicenseCheckerCallback), which is not served. The app
// implements it; the stand-in LicenseChecker only ever calls dontAllow.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	/** Access allowed; reason is a Policy code. */
	public void allow(int reason);

	/** Access refused; reason is a Policy code (NOT_LICENSED or RETRY). */
	public void dontAllow(int reason);

	/** The check itself went wrong (bad package name, missing permission and the like). */
	public void applicationError(int errorCode);
}
