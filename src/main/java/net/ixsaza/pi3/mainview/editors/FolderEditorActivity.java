/*
 * Edits one folder, meaning its title and the calendar account it belongs to, for tasks or for
 * notes depending on the app view mode. On creation it reads the mode and a calendar-id to
 * account-id map. It then loads the folder, or seeds a new one with a default account, and builds
 * the adapter, whose account field lists matching calendars. On save, verify checks the title and
 * the account's visibility, and doSave writes through the content resolver, recreating the folder
 * if its account changed, then triggers a sync. Lifecycle, result and dialog callbacks are also
 * passed to Kiwi.
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionFolder;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.initializers.IdValueInitializer;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class FolderEditorActivity extends BaseEditorActivity {

	/**
	 * Maps a calendar _id (key) to its account id (value); calendar rows are turned into account
	 * ids with get, and the folder's account is turned back into a calendar id with getKeyByValue.
	 */
	BiMap<Long, Long> mCalendarAccounts;
	/**
	 * True unless appViewMode is 5; it chooses task or note calendars, the default-calendar pref
	 * and the visibility check in verify.
	 */
	boolean mIsTask;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int which) {
				switch(which) {
					// 7005 is the id that initAdapter gives the delete entry, so this case only
					// fires for existing folders.
					case 7005: // delete
						ActionFolder.delete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
						break;
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreateFolderEditorActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	private void onCreateFolderEditorActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Prefs prefs = Prefs.getInstance(this);
		mIsTask = prefs.getInt("appViewMode") != 5;
		mCalendarAccounts = PIContractUtils.getCalendarAccounts(this, mIsTask);
		// Only on first creation: load the folder for the rowId extra (0 when absent), then
		// snapshot the adapter's entity into mInitialEntity, which doSave compares with to detect
		// an account change.
		if (savedInstanceState == null) {
			ParcelableEntity folder = PIContractUtils.getFolder(this, new String[] { "_id", "folder_title", "folder_account_id" }, getIntent().getLongExtra("rowId", 0));
			if (folder.getEntityValues().size() == 0) { // It is a new folder. Let's try to provide useful default.
				// The default pref holds a calendar id, so the map translates it to an account id;
				// if that calendar is not in the map, the first account in the map's value order
				// is used instead.
				long defaultId = prefs.getLong(mIsTask ? "defaultTaskCalendar" : "defaultNoteCalendar");
				long accountId;
				if (mCalendarAccounts.containsKey(defaultId))
					accountId = mCalendarAccounts.get(defaultId);
				else
					accountId = mCalendarAccounts.values().iterator().next();
				folder.getEntityValues().put("folder_account_id", accountId);
			}
			initAdapter(folder);
			mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
		}
	}

	@Override
	protected void initAdapter(ParcelableEntity model) {
		mAdapter = new FolderEditorAdapter(model);
		initViews();
		// A new folder gets no menu; an existing one gets a single delete entry whose id matches
		// the listener.
		if (isNew()) {
			mActionBar.hideMenu();
		} else {
			mActionBar.setMenu(new int[]{R.string.menu_delete}, new int[]{ 7005 });
		}
	}

	class FolderEditorAdapter extends BaseEditorAdapter {

		public FolderEditorAdapter(ParcelableEntity entity) {
			super(FolderEditorActivity.this, entity);
			mFields.add(new FieldInfo(getString(R.string.label_title), "folder_title", 0));
			// Calendar accounts list
			ArrayList<ContentValues> calendars = new ArrayList<ContentValues>();
			ContentResolver cr = getContentResolver();
			// Selects calendars of the current item type that are visible, plus the calendar
			// behind the folder's current account even if it is hidden, so the current choice
			// always has an entry. Sorting on the boolean _sync_id IS NOT NULL puts unsynced
			// calendars first, then orders names case-insensitively.
			Cursor c = cr.query(PIContract.PICalendars.CONTENT_URI, new String[] { "_id", "calendar_displayName", "calendar_color" }, "(item_type=" + (mIsTask ? PIContract.PICalendars.ITEM_TYPE_TASK : PIContract.PICalendars.ITEM_TYPE_NOTE) + ") AND " +
					"(visible=1 OR _id=" + mCalendarAccounts.getKeyByValue(entity.getEntityValues().getAsLong("folder_account_id")) + ") ", null, "_sync_id IS NOT NULL, calendar_displayName COLLATE NOCASE");
			if (c != null && c.moveToFirst()) {
				do {
					ContentValues cv = new ContentValues();
					// The stored choice is the account id, not the calendar id, so it matches
					// folder_account_id.
					cv.put("rowId", mCalendarAccounts.get(c.getLong(0)));
					cv.put("value", c.getString(1));
					cv.put("color", c.getInt(2));
					calendars.add(cv);
				} while (c.moveToNext());
			}
			if (c != null)
				c.close();
			FieldInfo accountField = new FieldInfo(getString(R.string.label_account), "folder_account_id", 1, calendars);
			accountField.setCustomInitializer(new IdValueInitializer());
			mFields.add(accountField);
		}
	}

	@Override
	protected int verify(ParcelableEntity entity) {
		ContentValues model = entity.getEntityValues();
		// An empty or missing title returns an error resource id. An account hidden in sync prefs
		// returns the negated warning id instead. 0 means both checks passed.
		if (TextUtils.isEmpty(model.getAsString("folder_title"))) {
			return R.string.error_folder_title_empty;
		} else if (!SyncPrefs.isAccountVisible(this, model.getAsLong("folder_account_id"), mIsTask)) {
			return -R.string.warning_account_invisible;
		}
		return 0;
	}

	@Override
	protected void doSave(ParcelableEntity entity) {
		ContentValues model = entity.getEntityValues();
		ContentResolver cr = getContentResolver();
		// Only for an existing folder (_id set) whose account differs from the snapshot. For
		// example, if account 3 becomes 5, the row is deleted, and clearing _id routes the save
		// below into the insert branch under account 5.
		if (mInitialEntity.getEntityValues().getAsLong("folder_account_id").longValue() != model.getAsLong("folder_account_id").longValue() && model.get("_id") != null) {
			// Account changed: delete the existing folder and recreate it on the new calendar
			cr.delete(PIContract.PIFolders.CONTENT_URI.buildUpon().appendPath(model.getAsString("_id")).build(), null, null);
			model.putNull("_id");
		}
		// Only the title and the account are written; the presence of _id decides between
		// inserting and updating that row's URI.
		ContentValues cv = new ContentValues();
		cv.put("folder_title", model.getAsString("folder_title"));
		cv.put("folder_account_id", model.getAsLong("folder_account_id"));
		if (model.get("_id") == null)
			cr.insert(PIContract.PIFolders.CONTENT_URI, cv);
		else
			cr.update(PIContract.PIFolders.CONTENT_URI.buildUpon().appendPath(model.getAsString("_id")).build(), cv, null, null);
		Sync.triggerSync(this, "account_type!=0");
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
