/*
 * Sign-in screen for the sync service reached through PIONetUtils, plugged into BaseAuthActivity
 * through its configure and alert overrides. doAuthenticate signs in, briefly opens a session to
 * cache the user's calendars, then ends it. createAccount reads that cache for the account color,
 * inserts a local task calendar and notes calendar into the provider, and builds a SyncAccount
 * holding both row ids and the entered credentials. Each lifecycle, dialog and result callback is
 * also forwarded to Kiwi.
 */
package net.ixsaza.pi3.sync.ui.pio;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import junit.framework.Assert;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOCalendar;
import net.ixsaza.pi3.sync.net.pio.model.ModelSession;
import net.ixsaza.pi3.sync.net.pio.model.ModelUser;
import net.ixsaza.pi3.sync.ui.BaseAuthActivity;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

public class PIOAuthActivity extends BaseAuthActivity
{
	/**
	 * Set by doAuthenticate only when a session opens, and null otherwise, so createAccount must
	 * cope with null.
	 */
	ArrayList<ModelPIOCalendar> mCalendars;
	
	@Override
	protected int getAlertTitle()
	{
		return R.string.title_sync_pi_online;
	}

	@Override
	protected void configureLogo(ImageView view)
	{
		view.setImageResource(R.drawable.logo_pio);
	}

	@Override
	protected void configureTitle(TextView view)
	{
		view.setText(R.string.title_sync_pi_online);
	}
	
	@Override
	protected void configureInfo(TextView view)
	{
		view.setText(R.string.label_sync_pi_online_info);
	}

	@Override
	protected boolean isSignupEnabled(StringBuffer message, StringBuffer url)
	{
		// Fills both caller-supplied buffers and returns true to offer signup.
		message.append(getString(R.string.label_sync_pi_online_signup));
		url.append("http://vendor.example/online-signup/");
		return true;
	}
	
	@Override
	protected void configureUsername()
	{
	}
	
	@Override
	protected void configurePassword()
	{
	}

	@Override
	protected int getAlertMessageAuthError()
	{
		return R.string.label_username_password;
	}
	
	@Override
	protected int getAlertMessageEmptyFields()
	{
		return R.string.label_empty_username_password;
	}
	
	@Override
	public String doAuthenticate(String username, String password)
	{
		PIONetUtils.ErrorContext errctx = new PIONetUtils.ErrorContext();
		ModelUser user = net.ixsaza.pi3.sync.net.pio.PIONetUtils.authenticate(username, password, errctx);
		String result;
		if (user == null)
			result = null;
		else
		{
			// cache the calendars to later pick the account color from them
			result = user.getUID();
			// If no session starts, mCalendars keeps its earlier value but the UID is still
			// returned, so sign-in succeeds without color data.
			ModelSession session = PIONetUtils.startSession(this, result, errctx);
			if (session != null)
			{
				mCalendars = PIONetUtils.getCalendars(this, session, 0L, errctx);
				// The session is ended right after the calendar fetch, so it is never left open.
				PIONetUtils.endSession(session.getSessionId(), errctx);
			}
		}

		return result;
	}

	@Override
	protected SyncAccount createAccount(String authToken)
	{
		// Kept when nothing is cached or when every cached calendar is an event calendar.
		int color = 0xff336699;
		
		// default to first non-events calendar
		if (mCalendars != null)
		{
			for (ModelPIOCalendar calendar : mCalendars)
			{
				// The first non-event calendar wins. For example, with calendars [events, tasks,
				// notes], the tasks calendar's device color is used.
				if (!calendar.isEventCalendar())
				{
					color = calendar.getDeviceColor();
					break;
				}
			}
		}
		
		ContentResolver cr = getContentResolver();
		
		// insert local task calendar into provider to get the calendar id
		ContentValues cv = new ContentValues();
		cv.put("calendar_displayName", getString(R.string.label_pi_online));
		cv.put("calendar_color", color);
		cv.put("owner_account", mUsername.getText().toString());
		// A fixed sync id, unlike the random one used for Google task calendars.
		cv.put("_sync_id", "InternalTaskCalendarUID");
		cv.put("item_type", PIContract.PICalendars.ITEM_TYPE_TASK);
		cv.put("account_type", PIContract.PICalendars.ACCOUNT_TYPE_PIO);
		
		Uri uri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
		Assert.assertNotNull(uri);
		// The last path segment of the returned URI is the new row id, which is parsed to a long.
		long tasks_id = Long.parseLong(uri.getLastPathSegment());
		
		// insert local notes calendar into provider to get the calendar id
		cv.put("_sync_id", "InternalNotesCalendarUID");
		// Reuses the same values, so the notes row shares the name, color, owner and account type;
		// only the sync id and item type change.
		cv.put("item_type", PIContract.PICalendars.ITEM_TYPE_NOTE);

		uri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
		Assert.assertNotNull(uri);
		long notes_id = Long.parseLong(uri.getLastPathSegment());
		
		// Task calendar id first, then notes calendar id.
		SyncAccount account = new SyncAccount(PIContract.PISyncAccounts.TYPE_PIO, tasks_id, notes_id);
		account.mUsername = mUsername.getText().toString();
		// The password is stored on the account along with the username.
		account.mPassword = mPassword.getText().toString();
		account.mColor = color;
		
		return account;
	}


	// Kiwi
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Kiwi gets the first chance at every result; only results it does not handle reach the
		// base class.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Kiwi.onCreate(this, true);
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		// A dialog built by Kiwi takes precedence, and the base dialog is the fallback.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		if (dialog != null)
			return dialog;
		else
			return super.onCreateDialog(id);
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args)
	{
		// Kiwi receives only the id; args reach only the base-class fallback.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		if (dialog != null)
			return dialog;
		else
			return super.onCreateDialog(id, args);
	}
	
	@Override
	public void onDestroy()
	{
		// The base class handles each lifecycle step before Kiwi is told of it.
		super.onDestroy();
		Kiwi.onDestroy(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Kiwi.onPause(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Kiwi.onResume(this);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		Kiwi.onStart(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		Kiwi.onStop(this);
	}
}
