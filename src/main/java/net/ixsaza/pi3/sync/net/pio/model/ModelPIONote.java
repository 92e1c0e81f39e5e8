/*
 * Converts notes between the server's JSON form, rows of the device's note provider, and
 * ContentValues, and runs a two-way note sync. syncNotes first pulls notes the server changed or
 * deleted and writes them into local rows, matching by sync id or, for never-synced rows, by
 * identical title and text. It then reconciles each note's rows in the note–tag join table. After
 * that it reads locally modified and deleted notes and pushes them to the server as adds, updates
 * and deletes. The engine's folder and tag indexes translate between server uids and local ids in
 * both directions.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONException;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;
import net.ixsaza.pi3contract.provider.PIContract.PICalendars;
import net.ixsaza.pi3contract.provider.PIContract.PINotes;
import net.ixsaza.pi3contract.provider.PIContract.PINotesTags;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class ModelPIONote extends BasePIOModel {

	/**
	 * These keys name the fields of the server's note object; the JSON constructor reads them and
	 * toJson writes them, so renaming one changes the wire format in both directions.
	 */
	public static final String JSON_CALENDAR = "cal";
	public static final String JSON_TITLE = "title";
	public static final String JSON_FOLDER = "folder";
	public static final String JSON_TAGS = "tags";
	public static final String JSON_STARRED = "flagged";
	public static final String JSON_NOTE = "note";
	public static final String JSON_SENSITIVITY = "sensitivity";
	public static final String JSON_CREATED_DATE = "createdDate";
	public static final String JSON_PIN_TO_DATE = "pinToDate";
	public static final String JSON_ICON = "icon";

	/**
	 * Holds server tag uids as strings; null stands for no tags, since loadTagsFromDevice returns
	 * null rather than an empty array.
	 */
	String mCalendarUid;
	String mTitle;
	String mFolderUid;
	PIJSONArray mTags;
	boolean mStarred;
	String mNote;
	String mIcon;
	int mSensitivity;
	/**
	 * Both dates come from PIOUtils.stringToDate or from device longs; a createdDate of 0 is
	 * treated as unset by saveToDevice.
	 */
	long mCreatedDate;
	long mPinToDate;

	/**
	 * Used for notes read from device rows, which loadFromDevice then fills.
	 */
	public ModelPIONote() {
		super();
	}

	@Override
	public String getLogType() {
		return "note";
	}

	@Override
	public String getLogName() {
		return mTitle;
	}

	/**
	 * Each key is read only when present, so absent keys leave the defaults (null, false, 0). A
	 * failure such as a wrong value type is logged and stops reading the remaining keys, while
	 * fields already read stay set.
	 */
	public ModelPIONote(PIJSONObject json) {
		super(json);

		try {
			if (json.has(JSON_CALENDAR))
				mCalendarUid = json.getString(JSON_CALENDAR);

			if (json.has(JSON_TITLE))
				mTitle = json.getString(JSON_TITLE);

			if (json.has(JSON_FOLDER))
				mFolderUid = json.getString(JSON_FOLDER);

			if (json.has(JSON_TAGS))
				mTags = json.getJSONArray(JSON_TAGS);

			if (json.has(JSON_STARRED))
				mStarred = json.getInt(JSON_STARRED) == 1;

			if (json.has(JSON_NOTE))
				mNote = json.getString(JSON_NOTE);

			if (json.has(JSON_ICON))
				mIcon = PIOUtils.iconServerToDevice(json.getString(JSON_ICON));

			if (json.has(JSON_SENSITIVITY))
				mSensitivity = json.getInt(JSON_SENSITIVITY);

			if (json.has(JSON_CREATED_DATE))
				mCreatedDate = PIOUtils.stringToDate(json.getString(JSON_CREATED_DATE), true);

			// Fills the base class's mLastUpdated; syncNotes uses it as the createdDate of newly
			// inserted rows that lack one.
			if (json.has("lastUpdated"))
				mLastUpdated = PIOUtils.stringToDate(json.getString("lastUpdated"), true);

			if (json.has(JSON_PIN_TO_DATE))
				mPinToDate = PIOUtils.stringToDate(json.getString(JSON_PIN_TO_DATE), true);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}

	@Override
	public PIJSONObject toJson() {
		PIJSONObject json = super.toJson();
		try {
			json.put(JSON_CALENDAR, mCalendarUid);
			// A null or empty title is sent as "...", so the server never receives an empty title.
			json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
			json.put(JSON_FOLDER, mFolderUid);
			json.put(JSON_TAGS, mTags);
			// Written as 1 or 0 to match the constructor, which treats only 1 as starred.
			json.put(JSON_STARRED, mStarred ? 1 : 0);
			json.put(JSON_NOTE, mNote);
			json.put(JSON_ICON, mIcon);
			json.put(JSON_SENSITIVITY, mSensitivity);
			json.put(JSON_CREATED_DATE, PIOUtils.dateToString(mCreatedDate, true));
			json.put(JSON_PIN_TO_DATE, PIOUtils.dateToString(mPinToDate, true));
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
		return json;
	}

	// ===================================================================================
	// STATIC DATA
	// ===================================================================================
	public static final String[] PROJECTION_NOTE = new String[] { "_id", "_sync_id", "calendar_id", "title", "note", "folderId", "starred", "createdDate",
			"note_icon", "sensitivity", "pinDate" };

	// ===================================================================================
	// PUBLIC METHODS
	// ===================================================================================

	public static BiMap<String, Long> buildNoteIndex(ContentResolver cr) {
		// Builds a sync id to local _id map covering only rows in the internal notes calendar.
		long calendarId = PICalendars.getCalendarIdBySyncId(cr, "InternalNotesCalendarUID");
		Cursor c = cr.query(PINotes.CONTENT_URI, new String[] { "_sync_id", "_id" }, "calendar_id=" + calendarId, null, null);

		return SyncUtils.buildIndexAndCloseCursor(c);
	}

	/**
	 * Shared creator of provider operations, returned by getUpdater. A created note gets its
	 * server uid stored and dirty cleared, an updated note only has dirty cleared, and a deletion
	 * removes the matching rows. Every URI carries the caller_is_syncadapter query flag.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {

		@Override
		public android.content.ContentProviderOperation getCreatedOperation(long account, BasePIOModel model) {
			// Appending the local id as a path segment targets that single row.
			Uri uri = PINotes.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").appendPath("" + model.mLocalId).build();
			return ContentProviderOperation.newUpdate(uri).withValue("_sync_id", model.mUid).withValue("dirty", 0).build();
		};

		@Override
		public android.content.ContentProviderOperation getUpdatedOperation(long account, BasePIOModel model) {
			Uri uri = PINotes.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").appendPath("" + model.mLocalId).build();
			return ContentProviderOperation.newUpdate(uri).withValue("dirty", 0).build();
		}

		@Override
		public android.content.ContentProviderOperation getDeletedOperation(long account, String uid) {
			Uri uri = PINotes.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
			// Requires deleted=1, so a row with the same uid that is not flagged as deleted is
			// kept.
			return ContentProviderOperation.newDelete(uri).withSelection("deleted=1 AND _sync_id=?", new String[] { uid }).build();
		};

		@Override
		public String getAuthority() {
			return "net.ixsaza.pi3.data";
		};
	};

	public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
		return msUpdater;
	}

	/**
	 * Returns true when the row has no sync id; such a note gets a fresh "PIA_" plus random UUID
	 * uid and ends up in syncNotes' newItems. The starred, sensitivity, createdDate, pinDate and
	 * folderId columns must be non-null, because they are unboxed.
	 */
	public boolean loadFromDevice(PIOSyncEngine parent, ContentValues cv) {
		mLocalId = cv.getAsLong("_id");
		mUid = cv.getAsString("_sync_id");
		boolean isNew = TextUtils.isEmpty(mUid);
		if (isNew) {
			mUid = "PIA_" + UUID.randomUUID().toString();
		}

		mTitle = cv.getAsString("title");
		mStarred = cv.getAsInteger("starred") == 1;
		mNote = cv.getAsString("note");
		mSensitivity = sensitivityDeviceToServer(cv.getAsInteger("sensitivity"));
		mCreatedDate = cv.getAsLong("createdDate");
		mPinToDate = cv.getAsLong("pinDate");

		// A folderId of 0, or an id missing from the engine's folder index, yields no folder uid.
		long folderId = cv.getAsLong("folderId");
		if (folderId != 0 && parent.mFolderIndex.containsValue(folderId))
			mFolderUid = parent.mFolderIndex.getKeyByValue(folderId);
		else
			mFolderUid = null;
		mTags = loadTagsFromDevice(parent, mLocalId);

		mIcon = cv.getAsString("note_icon");

		return isNew;
	}

	/**
	 * Marks the row clean with dirty 0. createdDate is written only when nonzero, so an update
	 * keeps the existing value. A folder uid not found in the index is stored as folderId 0.
	 */
	public void saveToDevice(PIOSyncEngine parent, ContentValues cv) {
		cv.put("_sync_id", mUid);
		cv.put("dirty", 0);
		cv.put("title", mTitle);
		cv.put("starred", mStarred ? 1 : 0);
		cv.put("note", mNote);
		if (mCreatedDate != 0)
			cv.put("createdDate", mCreatedDate);
		cv.put("pinDate", mPinToDate);

		if (!TextUtils.isEmpty(mFolderUid) && parent.mFolderIndex.containsKey(mFolderUid))
			cv.put("folderId", parent.mFolderIndex.get(mFolderUid));
		else
			cv.put("folderId", 0);

		cv.put("sensitivity", sensitivityServerToDevice(mSensitivity));
		cv.put("note_icon", mIcon);

	}

	/**
	 * Makes the join rows for noteId equal the server's tag set. For example, if the server tags
	 * map to {5, 7} and the device has {7, 9}, it inserts (5, note) and deletes (9, note). Server
	 * tag uids missing from mTagIndex are dropped, and null tags remove every device link.
	 */
	private static void saveTagsToDevice(PIOSyncEngine parent, long noteId, PIJSONArray tags, HashMap<Long, ArrayList<Long>> index) {
		ArrayList<Long> serverTags = new ArrayList<Long>();
		ArrayList<Long> deviceTags = null;
		if (tags != null) {
			for (int i = 0; i < tags.length(); i++) {
				try {
					String tag = tags.getString(i);
					if (parent.mTagIndex.containsKey(tag))
						serverTags.add(parent.mTagIndex.get(tag));

				} catch (PIJSONException e) {
					Log.e("PIA3", "", e);
				}
			}

		}

		// A note missing from the prebuilt index, such as one just inserted, has no links, so only
		// inserts are produced.
		if (index.containsKey(noteId))
			deviceTags = index.get(noteId);
		else
			deviceTags = new ArrayList<Long>();

		ContentResolver cr = parent.mCtx.getContentResolver();

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (Long s : serverTags) {
			if (!deviceTags.contains(s)) {
				ContentValues cv = new ContentValues();
				cv.put("tag_id", s);
				cv.put("note_id", noteId);
				ops.add(ContentProviderOperation.newInsert(PINotesTags.CONTENT_URI).withValues(cv).build());
			}
		}

		for (Long s : deviceTags) {
			if (!serverTags.contains(s)) {
				ops.add(ContentProviderOperation.newDelete(PINotesTags.CONTENT_URI).withSelection("tag_id=" + s + " AND note_id=" + noteId, null).build());
			}
		}

		try {
			// The batch is skipped when there is nothing to change; a failure is only logged.
			if (ops.size() != 0)
				cr.applyBatch("net.ixsaza.pi3.data", ops);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}

	}

	/**
	 * Returns the server uids of the note's tags; tag ids unknown to the index are skipped, and an
	 * empty result becomes null.
	 */
	private PIJSONArray loadTagsFromDevice(PIOSyncEngine parent, long id) {
		PIJSONArray arr = null;
		ContentResolver cr = parent.mCtx.getContentResolver();
		Cursor c = cr.query(PINotesTags.CONTENT_URI, new String[] { "tag_id" }, "note_id=" + id, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				arr = new PIJSONArray();

				do {
					long tagId = c.getLong(0);
					if (parent.mTagIndex.containsValue(tagId))
						arr.put(parent.mTagIndex.getKeyByValue(tagId));
				} while (c.moveToNext());

			}
			c.close();
		}

		if (arr != null && arr.length() == 0)
			arr = null;

		return arr;
	}

	public static void syncNotes(PIOSyncEngine parent) {
		ContentResolver cr = parent.mCtx.getContentResolver();

		long calendarId = PICalendars.getCalendarIdBySyncId(cr, "InternalNotesCalendarUID");

		// Without the internal notes calendar, nothing is synced in either direction.
		if (calendarId == 0)
			return;

		// A last server change of 0 marks the first sync, which skips deletions on both sides.
		boolean firstSync = parent.mAccount.mLastServerChange == 0;

		ArrayList<ModelPIONote> serverModified = PIONetUtils.getNotes(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext);

		if (!firstSync) {
			ArrayList<String> serverDeleted = PIONetUtils.getDeletedNotes(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext);

			for (String uid : serverDeleted) {
				// Deletion is limited to rows of the notes calendar with that sync id.
				cr.delete(PINotes.CONTENT_URI, "_sync_id = ? AND calendar_id=" + calendarId, new String[] { uid });
			}
		}

		parent.endSession(serverModified);

		// A snapshot mapping note_id to its tag_ids, built once and shared by every
		// saveTagsToDevice call in the loop.
		HashMap<Long, ArrayList<Long>> noteTagsIndex = SyncUtils.buildTagIndex(parent.mCtx.getContentResolver(), PINotesTags.CONTENT_URI, "note_id",
				"tag_id", null);

		for (ModelPIONote note : serverModified) {
			// The lookup excludes voice notes and other calendars.
			Cursor c = cr.query(PINotes.CONTENT_URI, new String[] { "_id" }, "_sync_id = ? AND voiceNote = 0" + " AND calendar_id="
					+ calendarId, new String[] { note.getUid() }, null);
			long id = 0;

			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					id = c.getLong(0);
				} else {
					// No note with this sync id yet: look for an identical note by title and text
					Cursor c2 = cr.query(PINotes.CONTENT_URI, new String[] { "_id" }, "title=? AND voiceNote = 0" + " AND "
							+ "note=? AND calendar_id=" + calendarId + " AND (_sync_id IS NULL OR _sync_id='')",
							new String[] { Utils.notNull(note.mTitle), Utils.notNull(note.mNote) }, null);

					// Only rows with a null or empty sync id match, so a note already linked to
					// another uid is never taken over.
					if (c2 != null) {
						if (c2.getCount() > 0) {
							c2.moveToFirst();
							id = c2.getLong(0);
						}
						c2.close();
					}
				}
				c.close();
			}

			ContentValues cv = new ContentValues();

			// saveToDevice fills the note fields; calendar_id and voiceNote 0 are added afterwards
			// so inserts land in the notes calendar.
			note.saveToDevice(parent, cv);

			Uri uri = PINotes.CONTENT_URI;

			cv.put("calendar_id", calendarId);
			cv.put("voiceNote", 0);
			uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

			if (id == 0) {
				// If both createdDate and lastUpdated are 0, createdDate is left out of the
				// insert.
				if (cv.get("createdDate") == null && note.mLastUpdated != 0)
					cv.put("createdDate", note.mLastUpdated);

				Uri newUri = cr.insert(uri, cv);
				// The new id comes from the last path segment of the returned URI; if insert
				// returns null, id stays 0 and tag syncing is skipped.
				if (newUri != null)
					id = Long.parseLong(newUri.getLastPathSegment());
			} else {
				uri = uri.buildUpon().appendPath("" + id).build();
				cr.update(uri, cv, null, null);
			}

			if (id != 0) {
				saveTagsToDevice(parent, id, note.mTags, noteTagsIndex);

			}

		}

		parent.startSession();

		// ========================================================================
		// Device side sync
		// ========================================================================

		ArrayList<ParcelableEntity> deviceModified = SyncUtils.getModifiedNotes(cr, PROJECTION_NOTE, parent.mAccount.mNoteCalendarId);
		// Collects the uids of locally deleted notes, read from the account's note calendar id.
		ArrayList<String> deletedItems = new ArrayList<String>();

		if (!firstSync) {
			ArrayList<String> deviceDeleted = SyncUtils.getDeletedNotes(cr, parent.mAccount.mNoteCalendarId);
			for (String uid : deviceDeleted) {
				deletedItems.add(uid);
			}

			// Deletions are sent only on later syncs, matching the server-side skip above.
			PIONetUtils.deleteNotes(parent.mCtx, parent.mSessionInfo, deletedItems, parent.mErrorContext, parent.mAccount.mId);
		}

		ArrayList<ModelPIONote> newItems = new ArrayList<ModelPIONote>();
		ArrayList<ModelPIONote> updatedItems = new ArrayList<ModelPIONote>();

		for (ParcelableEntity e : deviceModified) {
			ModelPIONote model = new ModelPIONote();
			boolean isNew = model.loadFromDevice(parent, e.getEntityValues());
			// Every device note is sent under the internal notes calendar uid.
			model.mCalendarUid = "InternalNotesCalendarUID";

			// Notes that had no sync id are added on the server; the rest are sent as updates.
			if (isNew)
				newItems.add(model);
			else
				updatedItems.add(model);
		}

		// ========================================================================
		// Apply to server
		// ========================================================================

		PIONetUtils.addNotes(parent.mCtx, parent.mSessionInfo, newItems, parent.mErrorContext, parent.mAccount.mId);
		// Updates are sent after the adds of new notes.
		PIONetUtils.updateNotes(parent.mCtx, parent.mSessionInfo, updatedItems, parent.mErrorContext, parent.mAccount.mId);

	}

}
