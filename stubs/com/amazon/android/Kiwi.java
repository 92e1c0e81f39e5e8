// Stand-in for Amazon Appstore DRM (com.amazon.android.Kiwi), which is not served. Like the store
// on a copy with no purchase behind it, it answers unpaid: Kiwi.onCreate(activity, true) shows the
// not-licensed dialog (built by Kiwi.onCreateDialog) and its only button ends the activity. The
// other lifecycle calls do nothing, and ids or results it does not own go back to the activity.
package com.amazon.android;

import net.ixsaza.pi3.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

public final class Kiwi {
	/** The one dialog id this stand-in owns. */
	static final int DIALOG_NOT_LICENSED = 0x4b697769;

	/**
	 * Paid answer for tests only. Package-private and false; no main or stub code sets it. Test
	 * code sets it from the package com.amazon.android under src/test/java.
	 */
	static boolean msPaid;

	private Kiwi() {
	}

	public static void onCreate(Activity activity, boolean checkLicense) {
		if (checkLicense && !msPaid) {
			Log.w("PIA3", "Kiwi: " + activity.getClass().getSimpleName() + " is not licensed");
			activity.showDialog(DIALOG_NOT_LICENSED);
		}
	}

	public static Dialog onCreateDialog(final Activity activity, int id) {
		if (id != DIALOG_NOT_LICENSED) return null;

		return new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage(R.string.message_license_invalid)
			.setCancelable(false)
			.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.create();
	}

	public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}
}
