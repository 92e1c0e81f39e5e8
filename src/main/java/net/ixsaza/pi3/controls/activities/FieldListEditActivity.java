/*
 * Lets the user choose which named fields are active, as a checklist. The field names arrive as
 * one comma-joined string under "fields", in the launching intent or the saved state. Each row's
 * checkbox reads and writes a boolean preference named after its field, and a checked box means
 * the preference is false. The menu sets every field at once. The Kiwi calls forward each
 * lifecycle, dialog and result event to that library.
 */
package net.ixsaza.pi3.controls.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.amazon.android.Kiwi;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.IconCheckMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;

public class FieldListEditActivity extends ActionBarListActivity {

	Prefs mPrefs;
	String[] mFields;
	FieldListAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = Prefs.getInstance(this);
		
		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
    		
    	});
    	mActionBar.addTitleButton(R.string.title_field_list);
    	// Commands 6100 and 6101 match the cases in prepareMenuListener.
    	mActionBar.setMenu(new int[] {
        		R.string.menu_check_all,
        		R.string.menu_uncheck_all 
        	}, new int [] {
				6100,
				6101
	        });
		
		int padding = mActionBar.enableLandscapePadding(true);
		// The sides get three times the padding returned by the bar.
		mContainer.setPadding(3 * padding, 0, 3 * padding, 0);
		
		// Saved state wins over the intent, so a recreated activity restores the list it saved in
		// onSaveInstanceState.
		Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		mFields = TextUtils.split(extras.getString("fields"), ",");
		mAdapter = new FieldListAdapter();
		mListView.setAdapter(mAdapter);
		
		Kiwi.onCreate(this, true);
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		// The array is re-joined with the same "," separator that onCreate splits on.
		outState.putString("fields", TextUtils.join(",", mFields));
		super.onSaveInstanceState(outState);
	}

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {

			public void itemSelected(int id) {
				switch (id) {
    			case 6100:
    			case 6101:
    				// 6100 writes false to every field, which shows all rows checked; 6101 writes
    				// true, which shows all rows unchecked.
    				for (String field : mFields)
    					mPrefs.setBoolean(field, id == 6101);
    				// The rows read their checked state from the preferences, so a redraw makes
    				// them show the new values.
    				mAdapter.notifyDataSetChanged();
    				break;
    			}
			}
			
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The super method runs only when Kiwi does not handle the result.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		// When Kiwi has no dialog for this id, the super method is called.
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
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

	private class FieldListAdapter extends BaseAdapter {
		
		public int getCount() {
			return mFields.length;
		}

		public Object getItem(int position) {
			return mFields[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			FieldView v;
			// A recycled row is reused and given its new field by setField.
			if (convertView == null)
				v = new FieldView(FieldListEditActivity.this);
			else
				v = (FieldView)convertView;
			v.setField((String)getItem(position));
			return v;
		}
	}
	
	private class FieldView extends IconCheckMenuListItem {

		String mField;
		
		public FieldView(Context ctx) {
			// The popup wrapper is passed in so the row can attach popups to the screen.
			super(ctx, null, FieldListEditActivity.this.mContentView);
			// The row's menu and icon are hidden, leaving only the label and checkbox.
			mMenu.setVisibility(View.GONE);
			mIcon.setVisibility(View.GONE);
			mName.setPadding(Utils.scale(ctx, 4.0f), 0, 0, 0);
			mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The stored value is the opposite of the checkbox: checked writes false.
					mPrefs.setBoolean(mField, !isChecked);
				}
				
			});
		}
		
		public void setField(String field) {
			// mField is set before setChecked. That call can fire the listener above, which then
			// writes to this row's new field; the value written equals the value just read.
			mField = field;
			mName.setText(Prefs.getFieldLabel(mField));
			mCheck.setChecked(!mPrefs.getBoolean(mField));
		}

		
		@Override
		public int[] getMenuLabels() {
			// With no menu labels or commands, the plain BasicMenuListener below has nothing to
			// act on.
			return null;
		}
	
		@Override
		public int[] getMenuCommands() {
			return null;
		}
	
		@Override
		public PopupEngine.MenuListener getMenuListener() {
			return new PopupEngine.BasicMenuListener();
		}
		
	}
	
}
