/*
 * Checks that a chosen Google account can reach the Calendar API and, on success, registers it as
 * a calendar sync account. getAccountContinue returns a callback that starts a
 * CalendarAuthAsyncTask. The task's constructor builds a Calendar client signed with the account's
 * OAuth2 credential, and doInBackground probes it with a calendar-list request. onPostExecute
 * turns a true result into a stored SyncAccount, runs the caller's onCreate and then posts a step
 * that adds every calendar owned by the account to the hidden-calendars preference.
 */
package net.ixsaza.pi3.sync.ui.google.calendar;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.calendar.Calendar;

import java.util.ArrayList;
import java.util.HashSet;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.ui.google.GoogleAuth;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

public class GCalAuth
{
	/**
	 * Each call to createAccountContinue on the returned callback starts a new task, so the
	 * account check runs once per invocation.
	 */
	public static GoogleAuth.CreateAccount getAccountContinue()
	{
		return new GoogleAuth.CreateAccount()
		{
			@Override
			public void createAccountContinue(Context parent, String accountName, Runnable onCreate)
			{
				new CalendarAuthAsyncTask(parent, accountName, onCreate).execute();
			}
		};
	}



	static class CalendarAuthAsyncTask extends GoogleAuth.AuthAsyncTask
	{
		/**
		 * Built once in the constructor and used only by doInBackground.
		 */
		final Calendar mClient;
		
		public CalendarAuthAsyncTask(Context context, String accountName, Runnable onCreate)
		{
			super(context, accountName, onCreate);

			// Asks only for the calendar scope, so the credential requests consent for exactly
			// this set.
			HashSet<String> scopes = new HashSet<String>();
			scopes.add("https://www.googleapis.com/auth/calendar");
			final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, scopes);
			// The account must be selected before any request, or the credential has no account to
			// fetch a token for.
			credential.setSelectedAccountName(accountName);
			mClient = new Calendar.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(GoogleAuth.getRootUrl()).setApplicationName("PocketInformantAndroid/3.0").build();
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// A UserRecoverableAuthIOException means the user must still grant access. Its intent
			// is started for result and the method falls through to false, so no account is stored
			// on this attempt.
			try
			{
				// The listing only serves as a probe and its result is discarded: success proves
				// that the token and scope work.
				mClient.calendarList().list().execute();
				return true;
			}
			catch (UserRecoverableAuthIOException userRecoverableException)
			{
				((Activity) mCtx).startActivityForResult(userRecoverableException.getIntent(), 302);
			}
			catch (Exception e)
			{
				Log.e("PIA3", "GCal auth error", e);
				// The dialog is posted through the handler so that it is shown on the UI thread,
				// not on this worker thread.
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Utils.showOkDialog(mCtx,	R.string.title_google_auth_error,	R.string.message_google_auth_error);
					}
				});
			}

			return false;
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Progress is hidden whatever the result, including after failures.
			hideProgress();
			if (result)
			{
				int color = 0xff6699cc;
				// Both calendar ids are 0 because this flow inserts no local calendar row, unlike
				// the task flow.
				SyncAccount account = new SyncAccount(PIContract.PISyncAccounts.TYPE_GCAL, 0L, 0L);
				account.mUsername = mAccountName;
				account.mColor = color;
				SyncPrefs syncPrefs = SyncPrefs.getInstance(mCtx);
				syncPrefs.addAccount(account);
				
				// onCreate runs before the hiding step, because that step is posted and executes
				// only after onPostExecute returns.
				mOnCreate.run();

				// hide all calendars of this account
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Prefs prefs = Prefs.getInstance(mCtx);
						prefs.setBoolean("appUseACalVisibility", false);	
						
						// Selects the ids of all provider calendars whose ownerAccount equals the
						// new account name.
						Cursor calCursor = mCtx.getContentResolver().query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[]{"_id"}
								, "ownerAccount=?", new String[]{mAccountName}, null);
						
						if (calCursor != null)
						{
							// The preference holds comma-separated ids. For example, "3,7" plus
							// cursor ids 7 and 9 becomes "3,7,9", because the contains check skips
							// the duplicate 7.
							String hidden = prefs.getString("appHiddenCalendars");
					
							ArrayList<String> calIds = new ArrayList<String>();
							// A null or empty preference starts an empty list, so split never adds
							// a lone empty id.
							if (!TextUtils.isEmpty(hidden))
							{
								for (String id : hidden.split(","))
									calIds.add(id);
							}										
							
							while (calCursor.moveToNext())
							{
								String id = calCursor.getString(0);
								if (!calIds.contains(id))
									calIds.add(id);
							}
							
							hidden = TextUtils.join(",", calIds);
							prefs.setString("appHiddenCalendars", hidden);
							calCursor.close();
							
							// Shown whenever the query returned a cursor, even one with no rows.
							Utils.showOkDialog(mCtx, R.string.title_calendars_hidden, R.string.message_calendars_hidden);
						}
					}
				});
			}
		}
	}
}
