/*
 * Lists every folder from the folders content provider, sorted by title ignoring case, in an
 * action-bar list where each row shows an account icon, the title and an edit/delete popup menu.
 * Setup reads a mode from the launching intent's extras, or from the saved bundle on recreation,
 * builds the action bar and attaches a FolderListAdapter whose constructor runs the first query.
 * Tapping a row or choosing edit passes that row's ContentValues to ActionFolder.edit. The
 * new-folder command starts FolderEditorActivity, and an OK result re-queries the list, as does
 * the delete callback. Every lifecycle method also calls the matching Kiwi hook, and Kiwi gets the
 * first chance at dialogs and activity results.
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
import net.ixsaza.pi3.actions.ActionFolder;
import net.ixsaza.pi3.controls.IconMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.mainview.editors.FolderEditorActivity;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class FolderManagerActivity extends ActionBarListActivity {
	/**
	 * setFolder reads account_type and folder_title from these columns, so a column dropped here
	 * is missing from every row's ContentValues.
	 */
	public static final String[] PROJECTION_FOLDER = new String[] {
		"_id",
		"folder_title",
		"account_type",
		};

	/**
	 * The only mode restoreFromBundle knows; any other value leaves the action bar without a title
	 * button.
	 */
	public static final int MODE_MANAGE = 0;
	int mMode;
	/**
	 * Tinted once during creation and handed to every FolderView, so all rows share this one
	 * drawable object.
	 */
	Drawable mMenuDrawable;
	FolderListAdapter mAdapter;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		// Command 6000 is the one registered with setMenu in restoreFromBundle; request code 108
		// is not checked, because the result handler refreshes on any OK result.
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int command) {
				switch (command) {
				case 6000:
					Intent intent = new Intent(FolderManagerActivity.this, FolderEditorActivity.class);
					startActivityForResult(intent, 108);
					break;
				}
			}
		};
	}

	//
	// Original onCreate, wrapped by the Kiwi methods below
	//
	private void onCreateFolderManagerActivity(final Bundle icicle) {
		// The base class must finish creating before resources and its action bar fields are used
		// below.
		super.onCreate(icicle);

		// Initialize common resources
		Resources res = getResources();
		// SRC_IN keeps the drawable's alpha but replaces its colours with the theme icon colour.
		mMenuDrawable = res.getDrawable(R.drawable.btn_menu_item);
		mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);

		// On first launch the setup comes from the intent extras; on recreation
		// onRestoreInstanceState runs it with the saved bundle, so it is not repeated here.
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
		// Saved so that restoreFromBundle rebuilds the same action bar after recreation.
		outState.putInt("mode", mMode);

		super.onSaveInstanceState(outState);
	}

	private void restoreFromBundle(Bundle icicle) {
		// Bundle.getInt returns 0 for a missing key, which is MODE_MANAGE, so extras without
		// "mode" still get the manager title.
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
				mActionBar.addTitleButton(R.string.title_folder_manager);
				break;
		}

		// Add common actions
		mActionBar.setMenu(new int[] { R.string.menu_new_folder }, new int[] { 6000 });

		// Set padding based upon rotation
		int lpadding = mActionBar.enableLandscapePadding(true);
		// Side padding is three times the landscape padding, e.g. a value of 8 gives 24 on the
		// left and right, and 0 gives none.
		mContainer.setPadding(lpadding * 3, 0, lpadding * 3, 0);

		// Setup list
		mAdapter = new FolderListAdapter();
		mListView.setAdapter(mAdapter);
		// A row tap does the same as the row menu's edit command.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ParcelableEntity model = (ParcelableEntity) mAdapter.getItem(position);
				ActionFolder.edit(FolderManagerActivity.this, model.getEntityValues());
			}
		});
	}

	private void onActivityResultFolderManagerActivity(int requestCode, int resultCode, Intent data) {
		// Refreshes after any OK result, whatever the request code.
		if (resultCode == RESULT_OK) {
			mAdapter.updateList();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Holds a snapshot of the folder rows; updateList replaces the whole snapshot and notifies the
	 * list.
	 */
	private class FolderListAdapter extends BaseAdapter {
		ArrayList<ParcelableEntity> mFolders;

		public FolderListAdapter() {
			updateList();
		}

		public void updateList() {
        	// The new list is filled completely before it is swapped in, and a null cursor leaves
        	// the list empty.
        	ArrayList<ParcelableEntity> folders = new ArrayList<ParcelableEntity>();

    		ContentResolver cr = getContentResolver();
        	Cursor c = cr.query(PIContract.PIFolders.CONTENT_URI, PROJECTION_FOLDER, null, null, "folder_title COLLATE NOCASE");
        	if (c != null) {
	        	ParcelableEntityIterator iterator = PIContract.PIFolderEntity.newEntityIterator(c);
	        	while (iterator.hasNext()) {
	    			ParcelableEntity entity = iterator.next();
	    			folders.add(entity);
	            }
	        	iterator.close();
        	}
			
        	mFolders = folders;
        	notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mFolders.size();
		}

		@Override
		public Object getItem(int position) {
			return mFolders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, not the _id column, so the id of a given folder changes when
			// the sorted order shifts.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            FolderView fv;

            // A recycled view is cast straight back, which works because this adapter creates only
            // FolderView rows.
            if (convertView == null)
                fv = new FolderView(FolderManagerActivity.this);
            else
                fv = (FolderView) convertView;

            // Populate the fields.
            fv.setFolder((ParcelableEntity) getItem(position));
            return fv;
		}
	}

	private class FolderView extends IconMenuListItem {
		ParcelableEntity mFolder;
		/**
		 * Each view builds its own three padded icons; setFolder picks one of them by account
		 * type.
		 */
		Drawable mDrawablePio;
		Drawable mDrawableTdld;
		Drawable mDrawableGTask;

		public FolderView(Context context) {
	        super(context, FolderManagerActivity.this.mMenuDrawable, FolderManagerActivity.this.mContentView);

			Resources res = context.getResources();
			// A size of 32, scaled through Utils.scale, is shared by all three icons.
			int size = Utils.scale(context, 32.0f);
			mDrawablePio = new PaddedDrawable(res.getDrawable(R.drawable.icon_pi_online), size);
			mDrawableTdld = new PaddedDrawable(res.getDrawable(R.drawable.icon_toodledo), size);
			mDrawableGTask = new PaddedDrawable(res.getDrawable(R.drawable.icon_gtask), size);
			// A focusable child inside a list row stops the ListView from delivering row clicks,
			// so the menu button is made non-focusable.
			mMenu.setFocusable(false);
		}

		@Override
		public int[] getMenuLabels() {
			return new int[] { R.string.menu_edit, R.string.menu_delete };
		}

		@Override
		public int[] getMenuCommands() {
			// These codes pair with getMenuLabels by index: 7004 is edit and 7005 is delete.
			return new int[] { 7004, 7005 };
		}

		@Override
		public PopupEngine.MenuListener getMenuListener() {
			return new PopupEngine.BasicMenuListener() {
				@Override
				public void itemSelected(int command) {
					switch (command) {
					case 7004:
						ActionFolder.edit(FolderManagerActivity.this, mFolder.getEntityValues());
						break;
					case 7005:
						// The callback re-queries the folders so that the deleted row disappears.
						ActionFolder.delete(FolderManagerActivity.this.mContentView, mFolder.getEntityValues(), new Runnable() {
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

		public void setFolder(ParcelableEntity folder) {
			ContentValues cv = folder.getEntityValues();
			// Unboxing fails if account_type is missing. Values other than 1 to 3 clear the icon.
			int accountType = cv.getAsInteger("account_type");
			// Icon depends on the account the folder belongs to
			switch (accountType) {
				case 1:
					mIcon.setImageDrawable(mDrawablePio);
					break;
				case 2:
					mIcon.setImageDrawable(mDrawableTdld);
					break;
				case 3:
					mIcon.setImageDrawable(mDrawableGTask);
					break;
				default:
					mIcon.setImageDrawable(null);
					break;
			}
			// The builder is reused across rows, so it is emptied before the new title is added.
			mBuilder.clear();
			mBuilder.append(cv.getAsString("folder_title"));
			mName.setText(mBuilder);
			// Kept so that the row menu acts on the folder this view currently shows after the
			// view is recycled.
			mFolder = folder;
		}
	}

	//
	// Kiwi methods
	//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The screen is fully created before Kiwi.onCreate runs.
		onCreateFolderManagerActivity(savedInstanceState);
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
		// Kiwi is asked first, and the superclass builds the dialog only when Kiwi returns null.
		dialog = Kiwi.onCreateDialog(this, id);
		if (dialog != null) {
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		// Only the id is passed to Kiwi, and args reach only the superclass.
		dialog = Kiwi.onCreateDialog(this, id); 
		if (dialog != null) {
			return dialog;
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result that Kiwi reports as handled never reaches the refresh logic.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			onActivityResultFolderManagerActivity(requestCode, resultCode, data);
		}
	}
}
