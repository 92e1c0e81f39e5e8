/*
 * Hosts an editable list of location ContentValues passed in the launching intent's extras under
 * "list", and returns the edited list with RESULT_OK, or RESULT_CANCELED without data. The list
 * lives in mLocations, which LocationListAdapter reads and changes directly, and editor results
 * come back through onActivityResult to the adapter. An optional "cookie" extra is passed back
 * unchanged, and "closeOnReturn" closes the screen as soon as an editor returns successfully. Each
 * lifecycle and dialog callback also calls the matching Kiwi method. A static helper formats a
 * model's locations as text.
 */
package net.ixsaza.pi3.controls.location;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class LocationConfigureActivity extends ActionBarListActivity {
	/**
	 * Set from the extras, or when the list starts empty; it is saved and restored with the
	 * instance state.
	 */
	boolean mCloseOnReturn;
	ArrayList<ContentValues> mLocations;
	LocationListAdapter mAdapter;
	String mCookie;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}

	// onCreate body; the public onCreate wraps it with the Kiwi hook
	private void onCreateLocationConfigureActivity(Bundle savedInstanceState) {
		// call the default onCreate
		super.onCreate(savedInstanceState);

		// set up the action bar
		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}));

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish, new View.OnClickListener() {
			public void onClick(View v) {
				saveAndClose();
			}
		}));

		// When the activity is recreated from saved state, init is skipped here and runs in
		// onRestoreInstanceState instead, so mAdapter is only set once that callback has run.
		if (savedInstanceState == null) {
			init(getIntent().getExtras());
			
			// if there are no locations, trigger the add event right away
			if (mLocations.size() == 0) {
				// Posting defers the editor launch until after onCreate returns, including the
				// Kiwi.onCreate call that follows it.
				mListView.post(new Runnable() {
					public void run() {
						mCloseOnReturn = true;
						mAdapter.addNewLocation();
					}
				});
			}
		}
	}

	private void init(Bundle bundle) {
		if (bundle.containsKey("cookie"))
			mCookie = bundle.getString("cookie");

		mLocations = bundle.getParcelableArrayList("list");

		if (bundle.containsKey("closeOnReturn"))
			mCloseOnReturn = bundle.getBoolean("closeOnReturn");

		mAdapter = new LocationListAdapter(this);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setAdapter(mAdapter);
	}

	protected void saveAndClose() {
		Intent data = new Intent();
		Bundle extras = new Bundle();
		extras.putParcelableArrayList("list", mLocations);
		if (mCookie != null)
			extras.putString("cookie", mCookie);

		data.putExtras(extras);

		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// init rebuilds mLocations and the adapter from the saved bundle before the superclass
		// restores view state.
		init(state);
		
		super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mCookie != null)
			outState.putString("cookie", mCookie);

		outState.putParcelableArrayList("list", mLocations);
		outState.putBoolean("closeOnReturn", mCloseOnReturn);
		
		super.onSaveInstanceState(outState);
	}

	// push the activity result down to the adapter
	private void onActivityResultLocationConfigureActivity(int requestCode, int resultCode, Intent data) {
		// The adapter updates mLocations first, so a save triggered below returns the list with
		// the edited or new location already in it.
		mAdapter.onActivityResult(requestCode, resultCode, data);

		// if requested, close with an OK result as soon as the editor returns successfully
		if (resultCode == RESULT_OK && mCloseOnReturn)
			saveAndClose();

		super.onActivityResult(requestCode, resultCode, data);
	}

	// builds a formatted list of locations
	public static CharSequence formatLocations(CharSequence loc, ParcelableEntity model) {
		ArrayList<ContentValues> mLocations = model.getSubValues(PIContract.PILocations.CONTENT_URI);
		
		SpannableStringBuilder persp = new SpannableStringBuilder();

		// start with the single location, if any
		if (!TextUtils.isEmpty(loc))
			persp.append(loc);
		
		// Example: loc "Home" with titles "Home", "Office" and an empty one gives "Home\nOffice";
		// an empty loc with titles "A", "A" gives "A\nA", because only the single location is
		// filtered out, not repeated titles.
		if (mLocations.size() != 0) {
			// add each listed location that has a title and differs from the single location
			for (ContentValues cv : mLocations) {
				CharSequence curLoc = cv.getAsString("title");
				
				if (!TextUtils.isEmpty(curLoc) && (TextUtils.isEmpty(loc) || !loc.equals(curLoc))) {				
					// append a line break if there's already any content
					if (persp.length() != 0)
						persp.append("\n");
					
					persp.append(curLoc);
				}
			}
		}

		// Returns null rather than an empty builder when there is nothing to show.
		if (persp.length() == 0)
			persp = null;

		return persp;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi handles the result first; this activity's own handling runs only when Kiwi returns
		// false.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
			onActivityResultLocationConfigureActivity(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreateLocationConfigureActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// This form passes only the id to Kiwi, and falls back to the superclass together with the
		// arguments.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id, args);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Kiwi.onDestroy(this);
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
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}

}
