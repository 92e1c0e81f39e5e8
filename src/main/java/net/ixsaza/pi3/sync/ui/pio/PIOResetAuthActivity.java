/*
 * Reuses the sign-in screen to collect fresh credentials for an existing account rather than
 * create one. The info text differs and signup is not offered. After a successful doAuthenticate,
 * createAccountAndClose writes no provider rows and instead returns the entered username and
 * password to the caller as result extras. Lifecycle, dialog and result callbacks are forwarded to
 * Kiwi in the same order as in the creation screen.
 */
package net.ixsaza.pi3.sync.ui.pio;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOCalendar;
import net.ixsaza.pi3.sync.net.pio.model.ModelSession;
import net.ixsaza.pi3.sync.net.pio.model.ModelUser;
import net.ixsaza.pi3.sync.ui.BaseAuthActivity;
import net.ixsaza.pi3contract.model.SyncAccount;

public class PIOResetAuthActivity extends BaseAuthActivity
{
	/**
	 * Filled by doAuthenticate when a session opens, and null otherwise.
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
		view.setText(R.string.label_sync_pi_online_reset_info);
	}
	
	@Override
	protected boolean isSignupEnabled(StringBuffer message, StringBuffer url)
	{
		// Returns false and leaves both buffers untouched, so no signup is offered.
		return false;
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
			// cache the calendars of the account
			result = user.getUID();
			// When no session starts, the UID is still returned and the calendar fetch is skipped.
			ModelSession session = PIONetUtils.startSession(this, result, errctx);
			if (session != null)
			{
				mCalendars = PIONetUtils.getCalendars(this, session, 0L, errctx);
				PIONetUtils.endSession(session.getSessionId(), errctx);
			}
		}
		
		return result;
	}

	@Override
	protected void createAccountAndClose(String authToken)
	{
		Intent intent = new Intent();
		intent.putExtra("userName", mUsername.getText().toString());
		intent.putExtra("password", mPassword.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected SyncAccount createAccount(String authToken)
	{
		// Builds no account on this screen; the credentials leave through createAccountAndClose
		// instead.
		return null;
	}

	
	// Kiwi
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results that Kiwi does not handle fall through to the base class.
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
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		if (dialog != null)
			return dialog;
		else
			return super.onCreateDialog(id);
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args)
	{
		// Kiwi is asked with the id alone; args go only to the base fallback.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		if (dialog != null)
			return dialog;
		else
			return super.onCreateDialog(id, args);
	}
	
	@Override
	public void onDestroy()
	{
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
