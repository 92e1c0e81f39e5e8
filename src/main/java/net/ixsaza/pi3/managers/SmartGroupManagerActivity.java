/*
 * Lists every smart group from the smart-groups content provider, sorted by title ignoring case,
 * with the same icon for each row and an edit/delete popup menu per row. The mode comes from the
 * launching extras on first creation, or from the saved bundle afterwards, and drives the action
 * bar setup and the SmartGroupListAdapter, which queries as soon as it is built. A tap or the edit
 * command hands the row's ContentValues to ActionSmartGroup.edit. The new-group command opens
 * SmartGroupEditorActivity, whose OK result, like the delete callback, re-queries the list.
 * Lifecycle, dialog and result callbacks are each routed through the matching Kiwi hook.
 */
package net.ixsaza.pi3.managers;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionSmartGroup;
import net.ixsaza.pi3.controls.IconMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.mainview.editors.SmartGroupEditorActivity;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class SmartGroupManagerActivity extends ActionBarListActivity {
	/**
	 * setSmartGroup reads only the title column from these rows.
	 */
	public static final String[] PROJECTION_SG = new String[] {
		"_id",
		"title",
		};

	/**
	 * The single mode handled by restoreFromBundle; other values get no title button.
	 */
	public static final int MODE_MANAGE = 0;
	int mMode;
	/**
	 * Tinted with the theme icon colour once and shared by every row view.
	 */
	Drawable mMenuDrawable;
	SmartGroupListAdapter mAdapter;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		// Handles command 6008, registered by setMenu, and launches the editor with request code
		// 117, which the result handler ignores.
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int command) {
				switch (command) {
				case 6008:
					Intent intent = new Intent(SmartGroupManagerActivity.this, SmartGroupEditorActivity.class);
					startActivityForResult(intent, 117);
					break;
				}
			}
		};
	}

	//
	// Original onCreate, wrapped by the Kiwi methods below
	//
	private void onCreateSmartGroupManagerActivity(final Bundle icicle) {
		// The base activity is created first, because its action bar and list fields are used
		// during setup.
		super.onCreate(icicle);

		// Initialize common resources
		Resources res = getResources();
		mMenuDrawable = res.getDrawable(R.drawable.btn_menu_item);
		mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);

		// A fresh launch takes its setup from the intent extras; a recreated activity gets it from
		// onRestoreInstanceState instead.
		if (icicle == null) {
			restoreFromBundle(getIntent().getExtras());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		restoreFromBundle(icicle);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored so that recreation rebuilds the same mode.
		outState.putInt("mode", mMode);

		super.onSaveInstanceState(outState);
	}

	private void restoreFromBundle(Bundle icicle) {
		// A missing "mode" key reads as 0, i.e. MODE_MANAGE.
		mMode = icicle.getInt("mode");

		// Create buttons based upon mode
		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {
	  		public void onClick(View v) {
	  			finish();
	  		}
		});
		switch (mMode) {
			case MODE_MANAGE:
				mActionBar.addTitleButton(R.string.title_sg_manager);
				break;
		}

		// Add common actions
		mActionBar.setMenu(new int[] { R.string.menu_new_sg }, new int[] { 6008 });

		// Set padding based upon rotation
		int lpadding = mActionBar.enableLandscapePadding(true);
		// The landscape padding is tripled on both sides, e.g. 10 becomes 30.
		mContainer.setPadding(lpadding * 3, 0, lpadding * 3, 0);

		// Setup list
		mAdapter = new SmartGroupListAdapter();
		mListView.setAdapter(mAdapter);
		// A row tap opens the same editor as the row menu's edit command.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ParcelableEntity model = (ParcelableEntity) mAdapter.getItem(position);
				ActionSmartGroup.edit(SmartGroupManagerActivity.this, model.getEntityValues());
			}
		});
	}

	private void onActivityResultSmartGroupManagerActivity(int requestCode, int resultCode, Intent data) {
		// Any OK result triggers a re-query, regardless of which request produced it.
		if (resultCode == RESULT_OK) {
			mAdapter.updateList();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps a snapshot of smart-group rows, which updateList rebuilds from the provider.
	 */
	private class SmartGroupListAdapter extends BaseAdapter {
		ArrayList<ParcelableEntity> mSmartGroups;

		public SmartGroupListAdapter() {
			updateList();
		}

		public void updateList() {
        	// Rows are collected into a new list and swapped in at the end; a null cursor yields
        	// an empty list.
        	ArrayList<ParcelableEntity> folders = new ArrayList<ParcelableEntity>();

    		ContentResolver cr = getContentResolver();
        	Cursor c = cr.query(PIContract.PISmartGroups.CONTENT_URI, PROJECTION_SG, null, null, "title COLLATE NOCASE");
        	if (c != null) {
	        	ParcelableEntityIterator iterator = PIContract.PISmartGroupEntity.newEntityIterator(c);
	        	while (iterator.hasNext()) {
	    			ParcelableEntity entity = iterator.next();
	    			folders.add(entity);
	            }
	        	iterator.close();
        	}
			
        	mSmartGroups = folders;
        	notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mSmartGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return mSmartGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids do not follow the rows' _id values.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            SmartGroupView sgv;

            // A recycled row is cast back to SmartGroupView, the only view type this adapter
            // creates.
            if (convertView == null)
                sgv = new SmartGroupView(SmartGroupManagerActivity.this);
            else
            	sgv = (SmartGroupView) convertView;

            // Populate the fields.
            sgv.setSmartGroup((ParcelableEntity) getItem(position));
            return sgv;
		}
	}

	private class SmartGroupView extends IconMenuListItem {
		ParcelableEntity mSmartGroup;

		public SmartGroupView(Context context) {
	        super(context, SmartGroupManagerActivity.this.mMenuDrawable, SmartGroupManagerActivity.this.mContentView);

	        // Every smart group row shows the same coloured icon, so it is set once here rather
	        // than per row.
	        mIcon.setImageDrawable(Utils.getColoredIcon(context, R.drawable.icon_sg));
			// The menu button must not take focus, otherwise ListView item clicks would not fire.
			mMenu.setFocusable(false);
		}

		@Override
		public int[] getMenuLabels() {
			return new int[] { R.string.menu_edit, R.string.menu_delete };
		}

		@Override
		public int[] getMenuCommands() {
			// Matched to getMenuLabels by index: 7004 edits and 7005 deletes.
			return new int[] { 7004, 7005 };
		}

		@Override
		public PopupEngine.MenuListener getMenuListener() {
			return new PopupEngine.BasicMenuListener() {
				@Override
				public void itemSelected(int command) {
					switch (command) {
					case 7004:
						ActionSmartGroup.edit(SmartGroupManagerActivity.this, mSmartGroup.getEntityValues());
						break;
					case 7005:
						// After the delete, the callback refreshes the adapter to drop the row.
						ActionSmartGroup.delete(SmartGroupManagerActivity.this.mContentView, mSmartGroup.getEntityValues(), new Runnable() {
							@Override
							public void run() {
								mAdapter.updateList();
							}
						});
						break;
				   	 }
				}
			};
		}

		public void setSmartGroup(ParcelableEntity folder) {
			ContentValues cv = folder.getEntityValues();
			mBuilder.clear();
			// Both the text and any spans left from the previous row are cleared before the title
			// is appended.
			mBuilder.clearSpans();
			mBuilder.append(cv.getAsString("title"));
			mName.setText(mBuilder);
			// Remembers the shown entity so that menu commands target the current row after
			// recycling.
			mSmartGroup = folder;
		}
	}

	//
	// Kiwi methods
	//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Creation completes before Kiwi.onCreate is called.
		onCreateSmartGroupManagerActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Kiwi.onDestroy(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(this);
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

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The superclass is used only when Kiwi supplies no dialog.
		dialog = Kiwi.onCreateDialog(this, id);
		if (dialog != null) {
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		// Kiwi receives only the id, and args go to the superclass fallback.
		dialog = Kiwi.onCreateDialog(this, id); 
		if (dialog != null) {
			return dialog;
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that Kiwi consumes skip the refresh handler.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			onActivityResultSmartGroupManagerActivity(requestCode, resultCode, data);
		}
	}
}
