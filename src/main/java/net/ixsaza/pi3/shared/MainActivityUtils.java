package net.ixsaza.pi3.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.mailchimp.signup.MailChimpSignup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.importer.ImportService;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.sync.net.SyncService;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 * The main screen's helpers: its view history, the status receivers of the importer and the sync,
 * the one-time start-up messages, the tag filter rules and the checks that keep an unlicensed,
 * expired or demo copy within its limits.
 */
public class MainActivityUtils {
	/** Items of each kind (events, tasks, contacts, notes) that the demo version holds. */
	public static final int DEMO_LIMIT = 10;
	/** Days a beta build runs from its installation. */
	public static final int BETA_DAYS = 60;
	/** Days ahead of its end that the online sync subscription is announced as expiring. */
	public static final int PIO_EXPIRATION_NOTICE_DAYS = 14;

	/**
	 * One entry of the main screen's view history: a view mode, its day count and its day.
	 */
	public static class ViewHistoryElement implements Parcelable {
		int mMode;
		int mNumDays;
		int mDay;

		public ViewHistoryElement(int mode, int numDays, int day) {
			mMode = mode;
			mNumDays = numDays;
			mDay = day;
		}

		public int getMode() {
			return mMode;
		}

		public int getNumDays() {
			return mNumDays;
		}

		public int getDay() {
			return mDay;
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mMode);
			dest.writeInt(mNumDays);
			dest.writeInt(mDay);
		}

		public static final Parcelable.Creator<ViewHistoryElement> CREATOR = new Parcelable.Creator<ViewHistoryElement>() {
			public ViewHistoryElement createFromParcel(Parcel in) {
				return new ViewHistoryElement(in.readInt(), in.readInt(), in.readInt());
			}

			public ViewHistoryElement[] newArray(int size) {
				return new ViewHistoryElement[size];
			}
		};
	}

	//------------------------------------------------------------
	// Status receivers
	//------------------------------------------------------------

	/**
	 * Shows the importer's progress in a toast, its end and its errors in a dialog, and reloads
	 * the views once the import is done.
	 */
	public static BroadcastReceiver getImportStatusReceiver(final MainActivity activity) {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int messageId = intent.getIntExtra("messageId", 0);
				if (messageId == 0) return;

				if (ImportService.ACTION_REPORT_ERROR.equals(intent.getAction())) {
					Utils.showOkDialog(activity, R.string.title_import, messageId);
				} else if (messageId == R.string.message_importing_finished) {
					activity.dataChanged();
					Utils.showOkDialog(activity, R.string.title_import, messageId);
				} else {
					int index = intent.getIntExtra("index", -1);
					int total = intent.getIntExtra("total", -1);
					String text = index < 0 ? activity.getString(messageId) : activity.getString(messageId, index, total);
					PopupEngine.showToast(activity.getPopupWrapper(), text, 3000L);
				}
			}
		};
	}

	/**
	 * Follows the sync service: the toolbar's sync button turns while any account syncs, the end
	 * of a sync reloads the views, an error is shown in a toast, and the online sync
	 * subscription's end is announced.
	 */
	public static BroadcastReceiver getSyncStatusReceiver(final MainActivity activity) {
		return new BroadcastReceiver() {
			final HashSet<Long> mActiveSync = new HashSet<Long>();

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				long accountId = intent.getLongExtra("accountId", 0);

				if (SyncService.ACTION_REPORT_PROGRESS.equals(action)) {
					if (mActiveSync.add(accountId) && !activity.mSyncInProgress) {
						activity.mSyncInProgress = true;
						PopupEngine.showToast(activity.getPopupWrapper(), activity.getText(R.string.toast_sync_in_progress), 1500L);
						updateSyncStatus(activity);
					}
				} else if (SyncService.ACTION_REPORT_FINISH.equals(action)) {
					if (mActiveSync.remove(accountId) && mActiveSync.isEmpty()) {
						activity.mSyncInProgress = false;
						updateSyncStatus(activity);
						activity.dataChanged();
						PopupEngine.showToast(activity.getPopupWrapper(), activity.getText(R.string.toast_sync_finish), 1500L);
					}
				} else if (SyncService.ACTION_REPORT_ERROR.equals(action)) {
					int messageId = intent.getIntExtra("messageId", 0);
					String message = messageId != 0 ? activity.getString(messageId) : "";
					PopupEngine.showToast(activity.getPopupWrapper(), activity.getString(R.string.toast_sync_error, message), 5000L);
				} else if (SyncService.ACTION_PIO_EXPIRATION.equals(action)) {
					showPIOExpiration(activity, intent.getLongExtra("date", 0));
				}
			}
		};
	}

	/**
	 * Tells of the online sync subscription's end once it is near or past, at most once a day.
	 */
	static void showPIOExpiration(Activity activity, long expiration) {
		long now = System.currentTimeMillis();
		int days = (int) ((expiration - now + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS);
		if (expiration == 0 || days > PIO_EXPIRATION_NOTICE_DAYS) return;

		Prefs prefs = Prefs.getInstance(activity);
		int today = UtilsDate.getTodayJulianDay();
		if (prefs.getInt(Prefs.APP_LAST_EXPIRATION_MESSAGE) == today) return;
		prefs.setInt(Prefs.APP_LAST_EXPIRATION_MESSAGE, today);

		CharSequence message = expiration <= now ? activity.getText(R.string.message_pio_expired)
				: activity.getString(R.string.message_pio_expires_in, days);
		Utils.showOkDialog(activity, R.string.title_pio_expiration, message);
	}

	/**
	 * The sync button turns while a sync runs. The backup button that may stand in its place
	 * never turns.
	 */
	public static void updateSyncStatus(MainActivity activity) {
		if (activity.mSyncButton == null) return;

		boolean turning = activity.mSyncButton.getAnimation() != null;
		boolean syncing = activity.mSyncInProgress && !activity.getPrefs().getBoolean("backupOnToolbar");
		if (syncing && !turning) {
			RotateAnimation a = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			a.setDuration(1000);
			a.setInterpolator(new LinearInterpolator());
			a.setRepeatCount(Animation.INFINITE);
			activity.mSyncButton.startAnimation(a);
		} else if (!syncing && turning) {
			activity.mSyncButton.getAnimation().cancel();
			activity.mSyncButton.setAnimation(null);
		}
	}

	//------------------------------------------------------------
	// Start-up messages
	//------------------------------------------------------------

	/**
	 * First launch: welcomes the user and offers the two ways to bring data in, the import of the
	 * previous version's database and the sync settings.
	 */
	public static Runnable getWelcomeMessageRunnable(final MainActivity activity) {
		return new Runnable() {
			public void run() {
				if (activity.isFinishing()) return;
				new AlertDialog.Builder(activity)
					.setTitle(R.string.title_import_sync)
					.setMessage(R.string.message_import_sync)
					.setPositiveButton(R.string.button_import, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(activity, ImportService.class);
							intent.putExtra("serviceCommand", 1);
							activity.startService(intent);
						}
					})
					.setNeutralButton(R.string.button_sync, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(activity, SettingsActivity.class);
							intent.putExtra("page", 6);
							activity.startActivityForResult(intent, 100);
						}
					})
					.setNegativeButton(R.string.button_close, null)
					.show();
			}
		};
	}

	/** Offers the separate home screen widget app. */
	public static Runnable getWidgetMessageRunnable(final MainActivity activity) {
		return new Runnable() {
			public void run() {
				if (activity.isFinishing()) return;
				new AlertDialog.Builder(activity)
					.setTitle(R.string.title_app_widget)
					.setMessage(R.string.message_app_widget)
					.setPositiveButton(R.string.button_install, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.ixsaza.pi3widget")));
						}
					})
					.setNegativeButton(R.string.button_close, null)
					.show();
			}
		};
	}

	/** Tells of the trigger widget this app brings. */
	public static Runnable getTriggerWidgetMessageRunnable(final MainActivity activity) {
		return new Runnable() {
			public void run() {
				if (activity.isFinishing()) return;
				Utils.showOkDialog(activity, R.string.title_widget, R.string.message_app_trigger_widget);
			}
		};
	}

	/**
	 * Asks for an e-mail address for the newsletter and signs it up (from the main screen at
	 * start-up and from the settings' About page).
	 */
	public static Runnable getEmailSubscriptionMessageRunnable(final Activity activity) {
		return new Runnable() {
			public void run() {
				if (activity.isFinishing()) return;
				final EditText email = new EditText(activity);
				email.setHint(R.string.mc_email_hint);
				email.setSingleLine();
				email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				new AlertDialog.Builder(activity)
					.setTitle(R.string.mc_dialog_title)
					.setMessage(R.string.mc_subscribe_message)
					.setView(email)
					.setPositiveButton(R.string.button_subscribe, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							final String address = email.getText().toString().trim();
							if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
								Utils.showOkDialog(activity, R.string.mc_dialog_title, R.string.mc_signup_failed);
								return;
							}
							new Thread() {
								public void run() {
									final boolean done = MailChimpSignup.subscribe(activity, address);
									activity.runOnUiThread(new Runnable() {
										public void run() {
											if (!activity.isFinishing()) {
												Utils.showOkDialog(activity, R.string.mc_dialog_title, done ? R.string.mc_signup_successful : R.string.mc_signup_failed);
											}
										}
									});
								}
							}.start();
						}
					})
					.setNegativeButton(R.string.button_close, null)
					.show();
			}
		};
	}

	//------------------------------------------------------------
	// Checks
	//------------------------------------------------------------

	/**
	 * A beta build (one whose version name says so) runs BETA_DAYS from its installation: until
	 * then it tells when it ends, after that it says it has expired and closes.
	 */
	public static void checkBetaExpiration(final MainActivity activity) {
		PackageInfo info;
		try {
			info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("PIA3", "", e);
			return;
		}
		if (info.versionName == null || !info.versionName.toLowerCase().contains("beta")) return;

		long expiration = info.lastUpdateTime + BETA_DAYS * DateUtils.DAY_IN_MILLIS;
		if (System.currentTimeMillis() < expiration) {
			PopupEngine.showToast(activity.getPopupWrapper(),
					activity.getString(R.string.label_beta_expiration, UtilsDate.dateToMediumString(activity, expiration)), 3000L);
		} else {
			showClosingDialog(activity, R.string.dialog_beta_expired);
		}
	}

	/**
	 * Asks Play licensing. A refusal closes the app; a licence server that cannot be reached
	 * closes it too, unless this copy's licence was confirmed before.
	 */
	public static void checkPlayLicensing(final MainActivity activity) {
		final Prefs prefs = Prefs.getInstance(activity);
		activity.mLicenseCheckerCallback = new LicenseCheckerCallback() {
			public void allow(int reason) {
				prefs.setBoolean(Prefs.APP_LICENSE_VERIFIED, true);
			}

			public void dontAllow(int reason) {
				if (reason == Policy.RETRY) {
					if (!prefs.getBoolean(Prefs.APP_LICENSE_VERIFIED)) {
						showClosingDialog(activity, R.string.message_license_try_later);
					}
				} else {
					prefs.setBoolean(Prefs.APP_LICENSE_VERIFIED, false);
					showClosingDialog(activity, R.string.message_license_invalid);
				}
			}

			public void applicationError(int errorCode) {
				Log.e("PIA3", "Licence check failed: " + errorCode);
				showClosingDialog(activity, R.string.message_license_try_later);
			}
		};
		activity.mChecker = new LicenseChecker(activity);
		activity.mChecker.checkAccess(activity.mLicenseCheckerCallback);
	}

	static void showClosingDialog(final Activity activity, int message) {
		if (activity.isFinishing()) return;
		new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.show();
	}

	/**
	 * The demo version (the build whose data provider answers on the demo authority) holds at
	 * most DEMO_LIMIT items of each kind. Returns false, after saying so, when a new item at uri
	 * would pass that limit.
	 */
	public static boolean checkDemoLimit(Activity activity, Uri uri) {
		ProviderInfo demo = activity.getPackageManager().resolveContentProvider(PIContract.AUTHORITY_DEMO, 0);
		if (demo == null || !activity.getPackageName().equals(demo.packageName)) return true;

		if (PIContract.AUTHORITY.equals(uri.getAuthority())) {
			uri = uri.buildUpon().authority(PIContract.AUTHORITY_DEMO).build();
		}
		int count = 0;
		Cursor c = activity.getContentResolver().query(uri, new String[] { "_id" }, null, null, null);
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		if (count < DEMO_LIMIT) return true;

		Utils.showOkDialog(activity, R.string.title_demo,
				activity.getString(R.string.message_demo_limit, DEMO_LIMIT) + "\n\n" + activity.getString(R.string.message_demo));
		return false;
	}

	//------------------------------------------------------------
	// Tag filter
	//------------------------------------------------------------

	/**
	 * Removes from models each item whose tags (by the item's id in tags) don't pass the filter.
	 */
	public static void filterByTags(ArrayList<BaseModel> models, HashMap<Long, HashSet<Long>> tags, ArrayList<Long> filter, int filterMode) {
		if (filter == null || filter.size() == 0) return;

		boolean acceptUntagged = filter.contains(0L);
		for (int i = models.size() - 1; i >= 0; i--) {
			filterByTags(models, i, tags.get(models.get(i).mId), filter, filterMode, acceptUntagged);
		}
	}

	/**
	 * Removes models[index] unless its tags pass the filter: in OR mode it needs one of the
	 * filter's tags, in AND mode all of them, in NOT mode none. Tag id 0 in the filter stands for
	 * "untagged": an item without tags passes OR when the filter has it, NOT when it hasn't, and
	 * AND only when it is the filter's one tag.
	 */
	public static void filterByTags(ArrayList<BaseModel> models, int index, HashSet<Long> tagList, ArrayList<Long> filter, int filterMode, boolean acceptUntagged) {
		boolean untagged = tagList == null || tagList.isEmpty();
		boolean keep;

		switch (filterMode) {
		case MainActivity.TAG_FILTER_MODE_AND:
			keep = untagged ? acceptUntagged && filter.size() == 1 : tagList.containsAll(filter);
			break;
		case MainActivity.TAG_FILTER_MODE_NOT:
			keep = untagged ? !acceptUntagged : !containsAny(tagList, filter);
			break;
		default:
			keep = untagged ? acceptUntagged : containsAny(tagList, filter);
			break;
		}

		if (!keep) {
			models.remove(index);
		}
	}

	static boolean containsAny(HashSet<Long> tagList, ArrayList<Long> filter) {
		for (Long id : filter) {
			if (tagList.contains(id)) return true;
		}
		return false;
	}
}
