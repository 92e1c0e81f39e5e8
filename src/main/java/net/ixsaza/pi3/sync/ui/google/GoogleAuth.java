/*
 * Starts adding a Google task or calendar sync account and holds pieces shared by later steps.
 * createAccountStart checks Play services, then launches the system account picker with request
 * code 301 for tasks or 300 for calendars. If that launch throws, createAccountStartOld lists the
 * device's Google accounts itself, drops any already synced for that type, sorts the rest and lets
 * the user pick one in a ListDialog. The chosen name is passed to the CreateAccount callback.
 * AuthAsyncTask is a base for background authentication tasks: it shows an uncancelable progress
 * dialog before running and lets subclasses hide it.
 */
package net.ixsaza.pi3.sync.ui.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

public class GoogleAuth {
	/** The setting (a system property) holding the root address of Google's Tasks and Calendar APIs. */
	public static final String SERVER_URL_SETTING = "net.ixsaza.pi3.google.server";

	/** The services' root address; their batch requests go to its "batch". */
	public static String getRootUrl() {
		// Falls back to the public googleapis root when the property is unset.
		return System.getProperty(SERVER_URL_SETTING, "https://www.googleapis.com/");
	}

	/**
	 * The fallback picker calls this with the chosen account name and passes along the caller's
	 * onCreate runnable.
	 */
	public interface CreateAccount {
		public void createAccountContinue(Context ctx, String account, Runnable onCreate);
	}

	/**
	 * onPreExecute creates mHandler on the executing thread's Looper, so mHandler is null until
	 * the task is executed.
	 */
	public static abstract class AuthAsyncTask extends AsyncTask<Void, Void, Boolean> {
		final public Context mCtx;
		final public String mAccountName;
		final public Runnable mOnCreate;
		public Handler mHandler;
		
		public AuthAsyncTask(Context ctx, String account, Runnable onCreate) {
			mCtx = ctx;
			mAccountName = account;
			mOnCreate = onCreate;
		}
		
		@Override
		protected void onPreExecute() {
			mHandler = new Handler();
			super.onPreExecute();
			showProgress();
		}

		/**
		 * mCurrentDialog tracks the dialog that hideProgress will dismiss, while mProgressDialog
		 * keeps the last one built.
		 */
		protected ProgressDialog mCurrentDialog = null;
		protected ProgressDialog mProgressDialog = null;
		
		
		protected void showProgress() {
			try {
				mProgressDialog = new ProgressDialog(mCtx);
			    mProgressDialog.setMessage(mCtx.getText(R.string.label_progress_auth));
			    mProgressDialog.setIndeterminate(true);
			    // Because the dialog is not cancelable, the listener below runs only if the dialog
			    // is cancelled in code.
			    mProgressDialog.setCancelable(false);
			    final AuthAsyncTask task = this;
			    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Log.i("PIA3", "user cancelling authentication");
						// cancel(true) also interrupts the background work if it is running.
						task.cancel(true);
					}
				});
			    // Any exception while building or showing the dialog is swallowed, which leaves
			    // mCurrentDialog null.
			    mProgressDialog.show();
			    mCurrentDialog = mProgressDialog;
				} catch (Exception e) {
			}
		}

		/**
		 * Does nothing when no dialog is current, and clearing the field makes a repeated call a
		 * no-op.
		 */
		protected void hideProgress() {
			try {
				if (mCurrentDialog != null) {
					mCurrentDialog.dismiss();
					mCurrentDialog = null;
				}
			} catch (Exception e) {
			}
		}

	}
	
	public static void createAccountStart(final Context ctx, final CreateAccount createAccountContinue, final Runnable onCreate, final int type) {
		int retval = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
		// A user-recoverable Play services error shows a message and stops here; success and
		// non-recoverable codes continue to the picker.
		if (GooglePlayServicesUtil.isUserRecoverableError(retval)) {
			Utils.showOkDialog(ctx, R.string.title_google_accounts_not_supported, R.string.message_google_auth_not_supported);
			return;
		}
		
		// The picker lists only "com.google" accounts, always prompts even if only one exists, and
		// uses a prompt text that depends on the type.
		final Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, true,
				ctx.getString(type == PIContract.PISyncAccounts.TYPE_GTASK ? R.string.message_select_google_task_account : R.string.message_select_google_cal_account), null, null, null);
		try {
			// Only the task and calendar types launch the picker, and any other type returns
			// without action. The cast requires ctx to be an Activity.
			if (type == PIContract.PISyncAccounts.TYPE_GTASK ) {
				((Activity)ctx).startActivityForResult(intent, 301);
			} else if (type == PIContract.PISyncAccounts.TYPE_GCAL) {
				((Activity)ctx).startActivityForResult(intent, 300);
			} else {
				return;
			}
				
		} catch (Exception e) {
			// If the cast or the launch throws, the in-app account list is used instead.
			createAccountStartOld(ctx, createAccountContinue, onCreate, type);
		} 
	}
	public static void createAccountStartOld(final Context ctx, final CreateAccount createAccountContinue, final Runnable onCreate, final int type) {
		final AccountManager authManager = AccountManager.get(ctx);
		 Account[] accounts = authManager.getAccountsByType("com.google");
		// When the device has no Google accounts at all, the user is told and nothing else
		// happens.
		if ( accounts == null || accounts.length == 0 ) {
			Utils.showOkDialog(ctx, R.string.title_no_google_accounts, R.string.message_no_google_accounts);
			return;
		}
		final ArrayList<Account> availableAccounts = new ArrayList<>();
		SyncPrefs prefs = SyncPrefs.getInstance(ctx);
		ArrayList<SyncAccount> saccounts = prefs.getAccounts();
		boolean skipped = false;
		// Device accounts whose name matches an existing sync account of the same type are
		// dropped, and skipped records that at least one was dropped.
		for(Account account : accounts) {
			boolean found = false;
			for(SyncAccount saccount : saccounts) {
				if ( saccount.mType == type && saccount.mUsername.equals(account.name) ) {
					found = true;
					skipped = true;
					break;
				}
			}
			if ( !found ) {
				availableAccounts.add(account);
			}
		}
		// Since accounts was non-empty here, an empty availableAccounts means every account was
		// dropped, so skipped is true and the user is told none are left.
		if ( availableAccounts.size() == 0 ) {
			if ( skipped ) {
				Utils.showOkDialog(ctx, R.string.title_no_more_google_accounts, R.string.message_no_more_google_accounts);
				return;
			}

		} else {
			accounts = availableAccounts.toArray(new Account[]{});
		}

		Arrays.sort(accounts,new Comparator<Account>() {
			public int compare(Account object1, Account object2) {
				return object1.name.compareToIgnoreCase(object2.name);
			}
		});
		final Account[] accounts1 = accounts;
		{
			Drawable[] icons = new Drawable[accounts.length];
			CharSequence[] labels = new CharSequence[accounts.length];
			// result holds each row's own index, so the index passed back on selection lines up
			// with accounts1.
			int[] result = new int[accounts.length];
			// One tinted icon is shared by every row.
			Drawable gicon = Utils.getColoredIcon(ctx, R.drawable.icon_gtask);
			for(int i = 0 ; i < accounts.length; i++) {
				icons[i] = gicon;
				labels[i] = accounts[i].name;
				result[i] = i;
			}
			
			ListDialog.selectItem(ctx, R.string.title_select_google_account,
					type == PIContract.PISyncAccounts.TYPE_GTASK ? R.string.message_select_google_task_account : R.string.message_select_google_cal_account,
					labels, icons, result, new ListDialog.OnItemSelected() {
				
				@Override
				public void onItemSelected(int index) {
					Account account = accounts1[index];
					// Only the chosen name is handed on; creating the account is left to the
					// caller's continuation.
					createAccountContinue.createAccountContinue(ctx, account.name, onCreate);
				}
			});
			return;
		}
		
	}

	
	
}
