/*
 * Activity that edits a list of contact data entries sharing one mimetype. It reads "type", "data"
 * and an optional "cookie" from the intent extras or from saved state, then builds the adapter
 * that fills mContainer. Done drops entries whose data1 is empty and returns the list, type and
 * cookie with RESULT_OK; Cancel returns RESULT_CANCELED. Lifecycle, dialog and activity-result
 * calls are also passed to Kiwi's static methods.
 */
package net.ixsaza.pi3.controls.contact;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarActivity;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class ContactDataEditActivity extends ActionBarActivity {
	
	AdapterContactData mAdapter;
	String mMimetype;
	String mCookie;
	/**
	 * The adapter reads and changes this list directly. The item views use its "mimetype", "data1"
	 * (value) and "data2" (type id) keys.
	 */
	ArrayList<ContentValues> mData;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}
	
	/**
	 * Adds the Cancel and Done buttons after the base onCreate. On a fresh start it loads the
	 * intent extras; after recreation, loading waits for onRestoreInstanceState instead.
	 */
	private void onCreateContactDataEditActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ContactDataEditActivity.this.setResult(RESULT_CANCELED);
						finish();
					}
				}));
		
		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent();
						Bundle b = new Bundle();
						
						// Drop entries left without a value
						for (int index = ContactDataEditActivity.this.mData.size()-1; index >= 0; index--) {
							if (TextUtils.isEmpty(ContactDataEditActivity.this.mData.get(index).getAsString("data1")))
								ContactDataEditActivity.this.mData.remove(index);
						}
						
						// The editor's latest input is already in this list, because every change
						// is copied back through onDataChanged.
						b.putParcelableArrayList("data", ContactDataEditActivity.this.mData);
						b.putString("type", ContactDataEditActivity.this.mMimetype);
						// The cookie is sent back only if one came in.
						if (ContactDataEditActivity.this.mCookie != null) b.putString("cookie", ContactDataEditActivity.this.mCookie);
						i.putExtras(b);
						ContactDataEditActivity.this.setResult(RESULT_OK, i);
						finish();
					}
				}));
		
		if (savedInstanceState == null)	{
			init(getIntent().getExtras());
			// An empty list gets one blank entry, opened straight in the editor.
			if (mData.size() == 0)
				mAdapter.newItem();
		}
	}
	
	public boolean isAddress() {
		// Compared with the platform's postal address item type string.
		return mMimetype.equals("vnd.android.cursor.item/postal-address_v2");
	}
	
	public boolean isEvent() {
		return mMimetype.equals("vnd.android.cursor.item/contact_event");
	}
	
	/**
	 * The bundle must hold "type" and "data". The adapter is created only after mData is set,
	 * because it reads mParent.mData.
	 */
	private void init(Bundle b) {
		mMimetype = b.getString("type");
		if(b.containsKey("cookie")) 
			mCookie = b.getString("cookie");
		mData = b.getParcelableArrayList("data");
		mAdapter = new AdapterContactData(this);
		initViews();
	}
	
	protected void initViews() {
		initViews(false);
	}
	
	/**
	 * When sep is true, a one-pixel separator in the theme's separator color follows each row.
	 */
	protected void initViews(boolean sep) {
		int color = ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_SEPARATORS);
		
		for (int i = 0; i < mAdapter.getCount(); i++) {
			mContainer.addView(mAdapter.getView(i, null, null));
			if(sep) mContainer.addView(Utils.getSeparatorView(this, color, 1));
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// onCreate skips init when there is saved state, so data and views are rebuilt here from
		// the saved bundle.
		init(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mCookie != null) outState.putString("cookie", mCookie);
		outState.putString("type", mMimetype);
		// Saved under the same keys as the intent extras, so init can read either bundle.
		outState.putParcelableArrayList("data", mData);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi gets the result first; super sees it only when Kiwi returns false.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreateContactDataEditActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		// A dialog from Kiwi wins; otherwise the base class builds it.
		Dialog ret = Kiwi.onCreateDialog(this, id);
		if(ret != null)
			return ret;
		else
			return super.onCreateDialog(id);
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// Kiwi is asked with the id alone; args go only to the base class.
		Dialog ret = Kiwi.onCreateDialog(this, id);
		if(ret != null)
			return ret;
		else
			return super.onCreateDialog(id, args);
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
