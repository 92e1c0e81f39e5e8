/*
 * Sets up the sign-in screen for the Toodledo sync account on top of BaseAuthActivity. Its
 * overrides supply the title, logo, info and signup text, add a checkbox for syncing completed
 * items to the credentials area, and check the credentials over the network. createAccount inserts
 * a task list row and a note list row into the PIContract calendars table. It then returns a
 * SyncAccount that points at both row ids and carries the checkbox choice. Every lifecycle and
 * dialog hook also forwards to Kiwi.
 */
package net.ixsaza.pi3.sync.ui.toodledo;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.android.Kiwi;

import java.util.UUID;

import junit.framework.Assert;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoNetUtils;
import net.ixsaza.pi3.sync.ui.BaseAuthActivity;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import org.json.JSONException;

public class ToodledoAuthActivity extends BaseAuthActivity {

	/**
	 * Created in updateControls, so it is null until that has run; the state save and restore
	 * below assume it already exists.
	 */
	CheckBox mSyncCompleted;

	@Override
	protected int getAlertTitle() { return R.string.title_sync_toodledo; }

	@Override
	protected void configureLogo(ImageView imageView) { imageView.setImageResource(R.drawable.logo_toodledo); }

	@Override
	protected void configureTitle(TextView tv) { tv.setText(R.string.title_sync_toodledo); }

	@Override
	protected void configureInfo(TextView tv) { tv.setText(R.string.label_sync_toodledo_info); }

	/**
	 * Fills the caller's two buffers as out-values, the signup prompt and the signup page address,
	 * and returns true so the base class offers signup.
	 */
	@Override
	protected boolean isSignupEnabled(StringBuffer infoLabel, StringBuffer signupUrl) {
		infoLabel.append(getString(R.string.label_sync_toodledo_signup));
		signupUrl.append("http://www.toodledo.com/signup.php");
		return true;
	}
	
	/**
	 * The base runs first so the credentials container exists; a new checkbox, checked by default,
	 * is then appended below the credential fields.
	 */
	@Override
	protected void updateControls() {
		super.updateControls();
		mSyncCompleted = new CheckBox(this);
		mSyncCompleted.setText(R.string.label_sync_completed);
		mSyncCompleted.setChecked(true);
		mCredentialsContainer.addView(mSyncCompleted);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// Read back under the same "completed" key in onRestoreInstanceState.
		bundle.putBoolean("completed", mSyncCompleted.isChecked());
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		mSyncCompleted.setChecked(bundle.getBoolean("completed"));
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Both are left empty, so the username and password fields keep only the setup the base class
	 * gives them.
	 */
	@Override
	protected void configureUsername() { }

	@Override
	protected void configurePassword() { }
	
	@Override
	protected int getAlertMessageAuthError() { return R.string.label_username_password; }
	
	@Override
	protected int getAlertMessageEmptyFields() { return R.string.label_empty_username_password; }

	/**
	 * Returns whatever ToodledoNetUtils.getUserId yields for these credentials, with null passed
	 * through unchanged.
	 */
	@Override
	public String doAuthenticate(String username, String password) {
		ToodledoNetUtils.ErrorContext ec = new ToodledoNetUtils.ErrorContext();
		String sessionToken = ToodledoNetUtils.getUserId(username, password, ec);
		return (sessionToken == null ? null : sessionToken);
	}

	@Override
	protected SyncAccount createAccount(String sessionToken) {
		// The same color value goes on both calendar rows and on the account.
		final int COLOR = -12285782;
		// Each row gets its own random UUID as its sync id.
		final String ID1 = UUID.randomUUID().toString();
		final String ID2 = UUID.randomUUID().toString();
		final ContentResolver cr = getContentResolver();
		final ContentValues cv = new ContentValues();
		Uri uri;
		
		// These three values stay in cv for both inserts, so the task and note rows share display
		// name, color and owner, the owner being the typed username.
		cv.put("calendar_displayName", getString(R.string.label_toodledo));
		cv.put("calendar_color", COLOR);
		cv.put("owner_account", mUsername.getText().toString());
		
		// task list (item type 0) for the Toodledo account (type 2)
		cv.put("_sync_id", ID1);
		cv.put("item_type", PIContract.PICalendars.ITEM_TYPE_TASK);
		cv.put("account_type", PIContract.PICalendars.ACCOUNT_TYPE_TOODLEDO);
		uri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
		Assert.assertNotNull(uri);
		// The new row id is the last path segment of the returned row URI, so a URI ending in 5
		// gives 5; parseLong throws if that segment is not a number.
		long taskId = Long.parseLong(uri.getLastPathSegment());
		
		// note list (item type 1)
		cv.put("_sync_id", ID2);
		cv.put("item_type", PIContract.PICalendars.ITEM_TYPE_NOTE);
		uri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
		Assert.assertNotNull(uri);
		long noteId = Long.parseLong(uri.getLastPathSegment());
		
		// The account refers to both new rows by id and keeps the typed credentials and the shared
		// color.
		SyncAccount account = new SyncAccount(PIContract.PISyncAccounts.TYPE_TOODLEDO_V2, taskId, noteId);
		account.mUsername = mUsername.getText().toString();
		account.mPassword = mPassword.getText().toString();
		account.mColor = COLOR;
		// The sign-in result is kept as "userId" and the checkbox state as "completed" in the
		// extra parameters; a JSONException is only logged, and the account is still returned.
		try {
			account.mExtraParams.put("userId", sessionToken);
			account.mExtraParams.put("completed", mSyncCompleted.isChecked());
		} catch (JSONException e) {
			Log.e("PIA3", "", e);
		}
		return account;
	}

	// Amazon Appstore (Kiwi) lifecycle hooks
	@Override
	public void onActivityResult(int requestCode,int responseCode,android.content.Intent data) {
		// Kiwi sees the result first; the base class gets it only when Kiwi reports that it did
		// not handle it.
		if (!Kiwi.onActivityResult(this, requestCode, responseCode, data)) {
			super.onActivityResult(requestCode, responseCode, data); }}
	@Override
	public void onCreate(Bundle arg0) {
		// The base onCreate runs before Kiwi.onCreate, so the activity is set up before Kiwi is
		// told about it.
		super.onCreate(arg0);
		Kiwi.onCreate(this, true); }
	@Override
	public Dialog onCreateDialog(int id) {
		// A dialog from Kiwi wins; the base builds one only when Kiwi returns null. Both overloads
		// ask Kiwi with the id alone.
		Dialog returned = Kiwi.onCreateDialog(this, id);
		return (returned != null ? returned : super.onCreateDialog(id)); }
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog returned = Kiwi.onCreateDialog(this, id);
		return (returned != null ? returned : super.onCreateDialog(id, args)); }
	@Override
	public void onDestroy() {
		// The remaining hooks call the base method first and then tell Kiwi about the same
		// lifecycle step.
		super.onDestroy();
		Kiwi.onDestroy(this); }
	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(this); }
	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(this); }
	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this); }
	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this); }

}
