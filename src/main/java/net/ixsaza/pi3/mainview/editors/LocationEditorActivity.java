/*
 * Edits a location's title and hands the edited entity back to the caller as the activity result,
 * without storing it anywhere. The caller passes the entity in the "model" extra and may add a
 * "cookie" string. The cookie is kept across recreation through the saved instance state and is
 * returned unchanged with the result. verify rejects an empty title, doSave does nothing, and
 * setOkResult builds the result intent. Lifecycle, result and dialog callbacks are also passed to
 * Kiwi.
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import com.amazon.android.Kiwi;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.initializers.LabelEditTextInitializer;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * This activity edits a location and returns the location to calling activity. It does not store the location itself.
 */
public class LocationEditorActivity extends BaseEditorActivity {

	/**
	 * Value taken from the caller's intent, or null when none was given; setOkResult returns it
	 * unchanged.
	 */
	String mCookie;
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreateLocationEditorActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	private void onCreateLocationEditorActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemePrefs.getInstance(this);

		// On first creation the model extra seeds the adapter and mInitialEntity. On recreation
		// only the cookie is restored here.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent.hasExtra("cookie"))
				mCookie = intent.getStringExtra("cookie");
			ParcelableEntity location = intent.getParcelableExtra("model");
			initAdapter(location);
			mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
		} else if (savedInstanceState.containsKey("cookie"))
			mCookie = savedInstanceState.getString("cookie");

		mActionBar.hideMenu(); // we have no menu
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored only when present, which matches the containsKey check on recreation.
		if (mCookie != null)
			outState.putString("cookie", mCookie);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void initAdapter(ParcelableEntity model) {
		mAdapter = new LocationEditorAdapter(model);
		initViews();
	}

	class LocationEditorAdapter extends BaseEditorAdapter {

		public LocationEditorAdapter(ParcelableEntity entity) {
			super(LocationEditorActivity.this, entity);
			// The only field; it is bound to the "title" key, and the keyboard capitalises
			// sentences.
			mFields.add(new FieldInfo(getString(R.string.label_title), "title", 0).setCustomInitializer(new LabelEditTextInitializer().setTextFlags(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)));
		}
	}

	@Override
	protected void doSave(ParcelableEntity model) {
		// Nothing to store here; the entity is returned through setOkResult
	}

	@Override
	protected int verify(ParcelableEntity entity) {
		String title = entity.getEntityValues().getAsString("title");
		// A null or empty title returns the error resource id; 0 lets the save go ahead.
		if (TextUtils.isEmpty(title))
			return R.string.error_location_title_empty;
		return 0;
	}

	@Override
	protected void setOkResult(ParcelableEntity model) {
		Intent data = new Intent();
		// The cookie is left out when the caller sent none; the model extra carries the edited
		// entity with RESULT_OK.
		if (mCookie != null)
			data.putExtra("cookie", mCookie);
		data.putExtra("model", model);
		setResult(RESULT_OK, data);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi sees the result first, and super handles it only when Kiwi returns false.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// Kiwi gets the first chance to build the dialog; super is used only when Kiwi returns
		// null.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		if (dialog != null)
			return dialog;
		return super.onCreateDialog(id, args);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		if (dialog != null)
			return dialog;
		return super.onCreateDialog(id);
	}

	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Kiwi.onDestroy(this);
	}
}
