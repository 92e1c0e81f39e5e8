/*
 * Builds a sign-in screen from code and turns a user name and password into a stored sync account.
 * onCreate calls updateControls, which adds a logo and title row, the two credential fields and an
 * optional sign-up block, with subclasses filling them in through the configure hooks. Pressing
 * Next runs tryToLogin, which checks both fields, shows a cancellable progress dialog and starts
 * UserLoginTask to call doAuthenticate off the UI thread. A non-empty token leads to
 * createAccount, saving it in SyncPrefs and finishing with RESULT_OK. An empty result shows an
 * error, and cancelling from the progress dialog only clears the task and dialog.
 */
package net.ixsaza.pi3.sync.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.WizardActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.model.SyncAccount;

public abstract class BaseAuthActivity extends WizardActivity {

	protected LinearLayout mCredentialsContainer;
	protected EditText mUsername;
	protected EditText mPassword;

	/**
	 * Holds the running login task so the progress dialog's cancel listener can reach it; it is
	 * reset to null on both result and cancel.
	 */
	protected UserLoginTask mAuthTask = null;

	/**
	 * mCurrentDialog is the one hideProgress dismisses and clears, while mProgressDialog keeps its
	 * reference after dismissal.
	 */
	protected ProgressDialog mCurrentDialog = null;
	protected ProgressDialog mProgressDialog = null;

	protected boolean isFirst() {
		return true;
	}
	protected boolean isLast() {
		return true;
	}
	/**
	 * The wizard's Next action starts a login attempt instead of moving to another page.
	 */
	protected void onNext() {
		tryToLogin();
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run after super.onCreate so the container it adds views to exists; it also creates
		// mUsername and mPassword, which the save and restore methods rely on.
		updateControls();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both field values are written to the bundle so a recreated activity shows the same
		// credentials.
		outState.putString("userName", mUsername.getText().toString());
		outState.putString("password", mPassword.getText().toString());
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		// Restore runs after onCreate, so the fields built by updateControls are already present
		// to receive the saved text.
		mUsername.setText(savedInstanceState.getString("userName"));
		mPassword.setText(savedInstanceState.getString("password"));
		super.onRestoreInstanceState(savedInstanceState);
	}
	protected void updateControls() {
		// logo
		ImageView imgLogo = new ImageView(this);
		configureLogo(imgLogo);
		
		// title container
		LinearLayout layout1 = new LinearLayout(this);
		layout1.setOrientation(LinearLayout.HORIZONTAL);
		layout1.addView(imgLogo);

		int padding = Utils.scale(this, 10);
		ThemePrefs.getInstance(this);
		LinearLayout layout2 = new LinearLayout(this);
		layout2.setOrientation(LinearLayout.VERTICAL);
		layout2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout2.setPadding(padding, padding, padding, padding);
		
		// title
		TextView title = new TextView(this);
		// Scales the default size by 1.3, for example a 20px default becomes 26px, set in pixels
		// so no further unit conversion applies.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * 1.3f);
		title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		title.setBackgroundColor(Color.TRANSPARENT);
		title.setPadding(0, 0, 0, padding);
		configureTitle(title);
		layout2.addView(title);
		
		// additional info
		TextView info = new TextView(this);
		info.setBackgroundColor(Color.TRANSPARENT);
		info.setPadding(0, 0, 0, padding);
		configureInfo(info);
		layout2.addView(info);
		
		// user name
		layout1.addView(layout2);
		mContainer.addView(layout1);
		mCredentialsContainer = new LinearLayout(this);
		mCredentialsContainer.setOrientation(LinearLayout.VERTICAL);
		// The credentials block is indented twice the base padding on each side.
		mCredentialsContainer.setPadding(padding * 2, 0, padding * 2, 0);
		mUsername = new EditText(this);
		// With the dark-background preference set, both fields take the theme's text and main
		// background colors instead of the platform defaults.
		if (Prefs.getInstance(this).getBoolean("appDarkBgFix")) {
			mUsername.setTextColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_TEXT));
			mUsername.setBackgroundColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_BG_MAIN));
		}				
		mUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mUsername.setHint(R.string.label_username);
		configureUsername();
		mCredentialsContainer.addView(mUsername);
		
		// password
		mPassword = new EditText(this);
		if (Prefs.getInstance(this).getBoolean("appDarkBgFix")) {
			mPassword.setTextColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_TEXT));
			mPassword.setBackgroundColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_BG_MAIN));
		}				
		mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mPassword.setTransformationMethod(new PasswordTransformationMethod());
		mPassword.setHint(R.string.label_password);
		configurePassword();
		mCredentialsContainer.addView(mPassword);
		
		// signup container
		LinearLayout signupContainer = new LinearLayout(this);
		signupContainer.setOrientation(LinearLayout.VERTICAL);
		signupContainer.setGravity(Gravity.LEFT);
		
		// These buffers act as output parameters: isSignupEnabled fills in the message and the
		// link, and returns whether the sign-up block should be shown.
		StringBuffer signupMessage = new StringBuffer();
		final StringBuffer signupUrl = new StringBuffer();
		if (isSignupEnabled(signupMessage, signupUrl)) {
			TextView signupMessageLabel = new TextView(this);
			signupMessageLabel.setBackgroundColor(Color.TRANSPARENT);
			signupMessageLabel.setText(signupMessage);
			signupMessageLabel.setPadding(padding, 0, padding, 0);
			signupContainer.addView(signupMessageLabel);
			Button signup = new Button(this);
			signup.setText(R.string.button_signup);
			signup.setLayoutParams(Utils.wrapLayout());
			signup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The URL is read from the buffer at click time, opening it with whatever app
					// handles ACTION_VIEW for that address.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(signupUrl.toString())));
				}
			});
			signupContainer.addView(signup);
			mCredentialsContainer.addView(signupContainer);
		}
		
		mContainer.addView(mCredentialsContainer);
	}
	
	protected abstract void configureLogo(ImageView logo);
	protected abstract void configureTitle(TextView title);
	protected abstract void configureInfo(TextView info);
	protected abstract void configureUsername();
	protected abstract void configurePassword();
	protected abstract boolean isSignupEnabled(StringBuffer signupMessage, StringBuffer signupUrl);
	
	public void tryToLogin() {
		// An empty user name or password stops here with an alert, and no progress dialog or task
		// is started.
		if (TextUtils.isEmpty(mUsername.getText()) || TextUtils.isEmpty(mPassword.getText())) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(getAlertTitle());
			alert.setMessage(getAlertMessageEmptyFields());
			alert.setPositiveButton(R.string.button_ok, null);
			alert.show();
			return;
		}

		showProgress();

		// make this call in background
		mAuthTask = new UserLoginTask();
		mAuthTask.execute();
	}

	public class UserLoginTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Any exception from doAuthenticate leaves the result null, which
			// onAuthenticationResult treats the same as a failed sign-in.
			String result = null;
			try {
				result = BaseAuthActivity.this.doAuthenticate(
						mUsername.getText().toString(),
						mPassword.getText().toString());
			} catch (Exception ex) {
				Log.e("PIA3", "UserLoginTask.doInBackground: failed to authenticate");
				Log.i("PIA3", ex.toString());
			}
			return result;
		}

		@Override
		protected void onPostExecute(final String authKey) {
			// onPostExecute and onCancelled run on the UI thread, so the handlers can touch
			// dialogs and views directly.
			BaseAuthActivity.this.onAuthenticationResult(authKey);
		}

		@Override
		protected void onCancelled() {
			BaseAuthActivity.this.onAuthenticationCancel();
		}
	}

	public abstract String doAuthenticate(String userName, String password);
	protected void showProgress() {
		try {
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(getText(R.string.label_progress_auth));
			dlg.setIndeterminate(true);
			// A cancellable dialog lets Back cancel the task, which routes to onCancelled and
			// onAuthenticationCancel instead of onPostExecute.
			dlg.setCancelable(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.i("PIA3", "user cancelling authentication");
					if (mAuthTask != null) {
						mAuthTask.cancel(true);
					}
				}
			});
			mProgressDialog = dlg;
			mProgressDialog.show();
			mCurrentDialog = mProgressDialog;
		} catch (Exception ex) { }
	}
	protected void hideProgress() {
		// Exceptions from dismissing are ignored, and calling this with no dialog showing does
		// nothing.
		try {
			if (mCurrentDialog != null) {
				mCurrentDialog.dismiss();
				mCurrentDialog = null;
			}
		} catch (Exception ex) { }
	}
	
	protected abstract int getAlertTitle();
	protected abstract int getAlertMessageEmptyFields();
	protected abstract int getAlertMessageAuthError();
	
	protected abstract SyncAccount createAccount(String authToken);

	/**
	 * The account is built from the token by the subclass, stored, and the activity finishes with
	 * RESULT_OK for its caller.
	 */
	protected void createAccountAndClose(String authToken) {
		SyncAccount account = createAccount(authToken);
		SyncPrefs sp = SyncPrefs.getInstance(this);
		sp.addAccount(account);
		setResult(RESULT_OK);
		finish();
	}

	public void onAuthenticationResult(String authToken) {
		// Success needs a non-null, non-empty token, so null from a failed doAuthenticate and an
		// empty string both end up in the error alert.
		boolean success = ((authToken != null) && (authToken.length() > 0));
		Log.i("PIA3", "onAuthenticationResult(" + success + ")");
		// on the UI thread.
		mAuthTask = null;
		hideProgress();

		if (success) {
			createAccountAndClose(authToken);
		} else {
			Log.e("PIA3", "onAuthenticationResult: failed to authenticate");
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(getAlertTitle());
			alert.setMessage(getAlertMessageAuthError());
			alert.setPositiveButton(R.string.button_ok, null);
			alert.show();
		}
	}

	/**
	 * Cancellation only clears the task and dialog; no alert is shown and the activity stays open.
	 */
	public void onAuthenticationCancel() {
		Log.i("PIA3", "onAuthenticationCancel()");
		// on the UI thread.
		mAuthTask = null;
		hideProgress();
	}
}
