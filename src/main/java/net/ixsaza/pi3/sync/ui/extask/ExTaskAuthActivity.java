/*
 * Collects Exchange sign-in details for a task-list sync account by adding user ID, domain,
 * autodiscovery and server URL fields to the base sign-in form. doAuthenticate builds Web Services
 * credentials from the typed values. It then either uses the typed server address or autodiscovers
 * one from the username, and binds the Tasks folder to check the connection. It returns the
 * endpoint in use, or null on failure. createAccount inserts a task calendar row through the
 * content resolver and returns a SyncAccount that carries the login, domain and a given URI
 * string. Every lifecycle callback is also forwarded to the Kiwi helper.
 */
package net.ixsaza.pi3.sync.ui.extask;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.android.Kiwi;

import java.net.URI;
import java.util.UUID;

import junit.framework.Assert;

import microsoft.exchange.webservices.data.AutodiscoverLocalException;
import microsoft.exchange.webservices.data.ExchangeCredentials;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.ExchangeVersion;
import microsoft.exchange.webservices.data.Folder;
import microsoft.exchange.webservices.data.IAutodiscoverRedirectionUrl;
import microsoft.exchange.webservices.data.WebCredentials;
import microsoft.exchange.webservices.data.WellKnownFolderName;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.sync.ui.BaseAuthActivity;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import org.json.JSONException;

public class ExTaskAuthActivity extends BaseAuthActivity {
	/**
	 * These fields are built in updateControls and stay null until it runs, so instance-state
	 * saving, restoring, authentication and account creation all depend on it having run first.
	 */
	EditText mUserId;
	EditText mDomain;
	EditText mServerUrl;
	CheckBox mAuto;
	
	protected int getAlertTitle() {
		return R.string.title_sync_extask;
	}
	protected void configureLogo(ImageView logo) {
		logo.setImageResource(R.drawable.logo_exchange);
	}
	protected void configureTitle(TextView tv) {
		tv.setText(R.string.title_sync_extask);
	}
	protected void configureInfo(TextView tv) {
		tv.setText(R.string.label_sync_extask_info);
	}
	/**
	 * Always false, so the buffers are left untouched and no signup option is offered.
	 */
	protected boolean isSignupEnabled(StringBuffer signupText, StringBuffer signupUrl) {
		return false;
	}
	protected void configureUsername() {
	}
	protected void configurePassword() {
	}
	protected int getAlertMessageAuthError() {
		return R.string.label_username_password;
	}
	protected int getAlertMessageEmptyFields() {
		return R.string.label_empty_username_password;
	}
	/**
	 * The base version runs first so that mCredentialsContainer and its own fields exist. The user
	 * ID field is then inserted at index 1, just after the first child, and domain, the
	 * autodiscovery box and the server URL are appended in that order.
	 */
	protected void updateControls() {
		super.updateControls();
		
		// additional exchange fields
		mUserId = new EditText(this);
		mUserId.setHint(R.string.label_username_optional); 
		mDomain = new EditText(this);
		mDomain.setHint(R.string.label_domain);
		
		mCredentialsContainer.addView(mUserId, 1);
		mCredentialsContainer.addView(mDomain);
		
		// autodiscover
		mAuto = new CheckBox(this);
		mAuto.setText(R.string.label_use_autodiscovery);
		mCredentialsContainer.addView(mAuto);

		mServerUrl = new EditText(this);
		mServerUrl.setHint(R.string.label_exchange_server);
		mServerUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		mCredentialsContainer.addView(mServerUrl);
		
		// When the appDarkBgFix preference is on, the three text fields added here take the
		// theme's text color and main background color.
		if (Prefs.getInstance(this).getBoolean("appDarkBgFix")) {
			ThemePrefs theme = ThemePrefs.getInstance(this);
			int color1 = theme.getColor(ThemePrefs.COLOR_TEXT);
			int color2 = theme.getColor(ThemePrefs.COLOR_BG_MAIN);
			mUserId.setTextColor(color1);
			mUserId.setBackgroundColor(color2);
			mDomain.setTextColor(color1);
			mDomain.setBackgroundColor(color2);
			mServerUrl.setTextColor(color1);
			mServerUrl.setBackgroundColor(color2);
		}
		
		// INVISIBLE hides the URL field while autodiscovery is checked but keeps its space in the
		// layout.
		mAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mServerUrl.setVisibility(isChecked ? EditText.INVISIBLE : EditText.VISIBLE); 
			}
		});
		// The box is checked only after the listener is attached, so the listener runs once and
		// the form starts in autodiscovery mode with the URL field hidden.
		mAuto.setChecked(true);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle instate) {
		// These keys must match the ones read in onRestoreInstanceState.
		instate.putString("userId", mUserId.getText().toString());
		instate.putString("domain", mDomain.getText().toString());
		instate.putBoolean("auto", mAuto.isChecked());
		instate.putString("uri", mServerUrl.getText().toString());
		super.onSaveInstanceState(instate);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle instate) {
		// A missing key yields null text, and for the checkbox getBoolean yields false.
		mUserId.setText(instate.getString("userId"));
		mDomain.setText(instate.getString("domain"));
		mAuto.setChecked(instate.getBoolean("auto"));
		mServerUrl.setText(instate.getString("uri"));
		super.onRestoreInstanceState(instate);
	}
	@Override
	public String doAuthenticate(String username, String password) {
		// Stays null unless binding the Tasks folder succeeds, so null is the failure result.
		String exchangeUrl = null;
		ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010);
		
		String domain = mDomain.getText().toString();
		String userId = mUserId.getText().toString();
		// The typed username serves both as the login fallback and as the address for
		// autodiscovery.
		String exchangeIds = username;
		if (TextUtils.isEmpty(userId)) {
			userId = exchangeIds;
		}
		
		ExchangeCredentials credentials;
		// The domain goes into the credentials only when one is typed; otherwise the two-argument
		// form is used.
		if ( TextUtils.isEmpty(domain)) {
			credentials = new WebCredentials(userId, password);
		} else {
			credentials = new WebCredentials(userId, password, domain);
		}

		service.setCredentials(credentials);
		
		
		String uri;
		// In autodiscovery mode any typed URL is ignored, because the null uri forces the
		// discovery branch below.
		if (mAuto.isChecked()) {
			uri = null;
		} else {
			uri = mServerUrl.getText().toString();
		}
		// An empty typed URL also falls through to autodiscovery, even when the box is unchecked.
		if ( !TextUtils.isEmpty(uri) ) {
			if (!uri.endsWith(".asmx")) {
				uri += "/EWS/Exchange.asmx"; 
			}
			if (!uri.startsWith("https://") && !uri.startsWith("http://")) {
				uri = "https://" + uri;
			}
			service.setUrl(URI.create(uri));
		} else {
			try {
				service.autodiscoverUrl(exchangeIds, new IAutodiscoverRedirectionUrl() {
					public boolean autodiscoverRedirectionUrlValidationCallback(
							String redirectionUrl) throws AutodiscoverLocalException {
						Log.i("PIA3", "Exchange URL discovered: " + redirectionUrl);
						return redirectionUrl != null
								&& redirectionUrl.regionMatches(true, 0, "https://", 0, 8);
					}
				});
			} catch (Exception e) {
				// An autodiscovery failure is only logged, and the Tasks folder bind below then
				// decides the outcome.
				Log.e("PIA3", "Autodiscover exception", e);
			}
		}
		// binding the tasks folder verifies the connection
		try {
			Folder.bind(service, WellKnownFolderName.Tasks);
		} catch (Exception e) {
			Log.e("PIA3", "Connection exception", e);
			// Any connection or login error returns null here.
			return exchangeUrl;
		}
		
		// The result is the URL the service actually used, whether typed or discovered.
		exchangeUrl = service.getUrl().toString();
		
		return exchangeUrl;
	}
	
	/**
	 * The task-list calendar row is inserted first, and the id from the returned row URI becomes
	 * the SyncAccount's list id. The uri argument is stored unchanged under "uri" in mExtraParams.
	 */
	protected SyncAccount createAccount(String uri) {
		int color = 0xFFFF7722;
		ContentResolver cr = getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("calendar_displayName", getString(R.string.label_extask));
		cv.put("calendar_color", color);
		cv.put("owner_account", mUsername.getText().toString());
		// A random UUID gives each new list a distinct sync id.
		cv.put("_sync_id", UUID.randomUUID().toString());
		cv.put("item_type", PIContract.PICalendars.ITEM_TYPE_TASK);
		cv.put("account_type", PIContract.PICalendars.ACCOUNT_TYPE_EXTASK);

		Uri taskUri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
		// If the insert returns null, an assertion error is thrown here and no account is built.
		Assert.assertNotNull(taskUri);
		// The row id is the URI's last path segment, so a URI ending in "/42" gives 42; a
		// non-numeric segment throws NumberFormatException.
		long taskListId = Long.parseLong(taskUri.getLastPathSegment());

		
		SyncAccount account = new SyncAccount(PIContract.PISyncAccounts.TYPE_EXTASK, taskListId, 0L);
		String userId = mUserId.getText().toString();
		String exchangeIds = mUsername.getText().toString();
		// This uses the same user ID fallback as doAuthenticate, so the stored login matches the
		// one that was checked.
		if (TextUtils.isEmpty(userId)) {
			userId = exchangeIds;
		}
		account.mUsername = userId; 
		account.mPassword = mPassword.getText().toString();
		String domain = mDomain.getText().toString();
		account.mColor = color;
		try {
			account.mExtraParams.put("uri", uri);
			account.mExtraParams.put("domain", domain);
			// The typed username is also kept as "email", even when a separate user ID became the
			// login.
			account.mExtraParams.put("email", exchangeIds);
		} catch (JSONException e) {
			// A JSON error is only logged, and the account is still returned with whatever extras
			// were already put.
			Log.e("PIA3", "", e);
		}
		return account;
	}

	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Kiwi handles the result first, and the base handler runs only when Kiwi returns false.
        if (!com.amazon.android.Kiwi.onActivityResult(this, requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// In each lifecycle callback here, the base implementation runs before Kiwi's.
    	super.onCreate(savedInstanceState);
        com.amazon.android.Kiwi.onCreate(this, true);
    }
    
    @Override
    public Dialog onCreateDialog(int id)
    {
        // A non-null dialog from Kiwi takes precedence; otherwise the base activity creates the
        // dialog.
        Dialog dialog = com.amazon.android.Kiwi.onCreateDialog(this, id);
        
        if (dialog != null)
        	return dialog;
        else
        	return super.onCreateDialog(id);
    }
    
    @Override
    public Dialog onCreateDialog(int id, Bundle args)
    {
        // This variant also asks Kiwi using the id alone, and passes args only to the base
        // fallback.
        Dialog dialog = com.amazon.android.Kiwi.onCreateDialog(this, id);
        
        if (dialog != null)
        	return dialog;
        else
        	return super.onCreateDialog(id, args);
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
        com.amazon.android.Kiwi.onDestroy(this);
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
        com.amazon.android.Kiwi.onPause(this);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
        com.amazon.android.Kiwi.onResume(this);
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
        com.amazon.android.Kiwi.onStart(this);
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
        com.amazon.android.Kiwi.onStop(this);
    }


}
