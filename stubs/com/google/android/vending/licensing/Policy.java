// Stand-in for Google Play licensing's Policy (com.google.android.vending.licensing.Policy), which
// is not served: only the reason codes a LicenseCheckerCallback may receive. The stand-in
// LicenseChecker only ever gives NOT_LICENSED.
package com.google.android.vending.licensing;

public interface Policy {
	/** The server says this copy is not licensed. */
	public static final int NOT_LICENSED = 0x0231;
	/** The answer could not be had; try again later. */
	public static final int RETRY = 0x0123;
}
