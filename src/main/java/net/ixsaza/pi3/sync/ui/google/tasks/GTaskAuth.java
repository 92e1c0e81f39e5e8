/*
 * Checks that a chosen Google account can reach the Tasks API and, on success, creates a local
 * task calendar and a sync account tied to it. The flow matches the calendar variant: the callback
 * starts a TaskAuthAsyncTask, the constructor builds a Tasks client on the account's OAuth2
 * credential, and doInBackground probes it with a task-list request. onPostExecute inserts the
 * calendar row, reads the new row id from the returned URI and stores a SyncAccount that carries
 * that id, then runs onCreate.
 */
package net.ixsaza.pi3.sync.ui.google.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;

import java.util.HashSet;
import java.util.UUID;

import junit.framework.Assert;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.ui.google.GoogleAuth;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

public class GTaskAuth
{
	/**
	 * Each call to createAccountContinue on the returned callback starts a separate task.
	 */
	static public GoogleAuth.CreateAccount getAccountContinue()
	{
		return new GoogleAuth.CreateAccount()
		{
			@Override
			public void createAccountContinue(final Context ctx, final String accountName, final Runnable onCreate)
			{
				new TaskAuthAsyncTask(ctx, accountName, onCreate).execute();
			}
		};
	}
	
	static class TaskAuthAsyncTask extends GoogleAuth.AuthAsyncTask
	{
		final Tasks mClient;
		
		public TaskAuthAsyncTask(Context context, String accountName, Runnable onCreate)
		{
			super(context, accountName, onCreate);
			
			HashSet<String> scopes = new HashSet<String>();
			// Asks for the tasks scope only.
			scopes.add("https://www.googleapis.com/auth/tasks");
			final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, scopes);
			// The account must be set before the probe request, or there is no account to fetch a
			// token for.
			credential.setSelectedAccountName(accountName);
			mClient = new Tasks.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(GoogleAuth.getRootUrl()).setApplicationName("PocketInformantAndroid/3.0").build();
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// On a recoverable authorization error, the error's intent is started for result and
			// false is returned. Other errors are logged and reported through a posted dialog.
			try
			{
				// Listing task lists proves the token works; the returned lists are not used.
				mClient.tasklists().list().execute();
				return true;
			}
			catch (UserRecoverableAuthIOException userRecoverableException)
			{
				((Activity) mCtx).startActivityForResult(userRecoverableException.getIntent(), 303);
			}
			catch (Exception e)
			{
				Log.e("PIA3", "GTasks auth error", e);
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
			// Progress is hidden before the result is checked, so failures hide it too.
			hideProgress();
			if (result)
			{
				int color = 0xff6699cc;

				ContentResolver cr = mCtx.getContentResolver();
				
				// insert local task calendar into provider to get the calendar id
				ContentValues cv = new ContentValues();
				cv.put("calendar_displayName", mCtx.getString(R.string.label_gtask));
				cv.put("calendar_color", color);
				cv.put("owner_account", mAccountName);
				// A random UUID gives every inserted calendar a distinct sync id, so setting up
				// the same account again yields a separate row.
				cv.put("_sync_id", UUID.randomUUID().toString());
				cv.put("item_type", PIContract.PICalendars.ITEM_TYPE_TASK);
				cv.put("account_type", PIContract.PICalendars.ACCOUNT_TYPE_GTASK);
				
				// The provider answers with the URI of the new row. For a URI ending in /12,
				// taskCalendarId becomes 12.
				Uri uri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
				// Fails with an AssertionFailedError when the insert returns null, stopping before
				// an account with no calendar is saved.
				Assert.assertNotNull(uri);
				long taskCalendarId = Long.parseLong(uri.getLastPathSegment());
				
				// Passes the new row id where the calendar flow passes 0, linking the account to
				// its task calendar.
				SyncAccount account = new SyncAccount(PIContract.PISyncAccounts.TYPE_GTASK, taskCalendarId, 0L);
				account.mUsername = mAccountName;
				account.mColor = color;
				SyncPrefs syncPrefs = SyncPrefs.getInstance(mCtx);
				syncPrefs.addAccount(account);

				// Runs only after the account has been stored.
				mOnCreate.run();
			}
		}
	}
}
