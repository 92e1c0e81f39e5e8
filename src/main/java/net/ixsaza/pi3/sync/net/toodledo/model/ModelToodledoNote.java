/*
 * Syncs the notes of one account's note calendar between the device provider and the server.
 * syncNotes runs fixed steps in order: it pushes new local notes, pushes local deletions, pulls
 * server edits (a dirty device row wins and is sent back up), applies server deletions, and then
 * pushes the local edits that are still dirty. Each model instance converts between a provider
 * row, server JSON and a provider row again. Folder links go through the sync engine's folder
 * index, which maps server folder ids to local folder ids.
 */
package net.ixsaza.pi3.sync.net.toodledo.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.sync.net.toodledo.ToodledoNetUtils;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

import org.json.JSONObject;

public class ModelToodledoNote {
	public static final String FIELD_ID = "id";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_TEXT = "text";
	public static final String FIELD_ADDED = "added";
	public static final String FIELD_FOLDER = "folder";
	/** local id, dirty flag, _sync_id and the note fields */
	public static final String[] PROJECTION_NOTE = new String[] {
		"_id", "dirty", "_sync_id", 
		"title", "createdDate", 
		"folderId", "note"
	};
	
	/**
	 * Provider row id, which only initFrom sets; notes parsed from server JSON keep 0 until
	 * initFrom runs.
	 */
	long mLocalId;
	String mUid;
	String mTitle;
	String mText;
	long mAdded; /* in millis */
	/**
	 * Server id of the note's folder, or null for no folder; setUid sends null as "0", and getUid
	 * reads "0" back as null.
	 */
	String mFolderUid;
	
	public long getLocalId() {
		return mLocalId; 
	}
	/**
	 * Builds a model from a local provider row; syncNotes uses it for locally added notes and for
	 * queued local edits.
	 */
	private ModelToodledoNote(ToodledoSyncEngine iSyncEngine, ContentValues iValues) {
		initFrom(iSyncEngine, iValues);
	}
	/**
	 * The fields are read in order, and getString throws on a missing key, so any field after the
	 * first missing one keeps its default; "added" comes in as seconds and becomes millis.
	 */
	public ModelToodledoNote(JSONObject iNote) {
		try {
			mUid = iNote.getString(FIELD_ID);
			mTitle = iNote.getString(FIELD_TITLE);
			mText = iNote.getString(FIELD_TEXT);
			mAdded = UtilsToodledoModel.getDate(iNote, FIELD_ADDED, System.currentTimeMillis());
			mFolderUid = UtilsToodledoModel.getUid(iNote, FIELD_FOLDER);
		} catch (Exception ignored) {
			// fields that failed to parse stay unset
		}
	}
	
	/**
	 * Overwrites every field from a provider row, including mLocalId. syncNotes uses this to turn
	 * a server model into the dirty device version before sending it back. The device time zone
	 * offset is added to createdDate: with an offset of +2 h (7,200,000 ms), 1,000,000,000,000
	 * becomes 1,000,007,200,000.
	 */
	void initFrom(ToodledoSyncEngine iSyncEngine, ContentValues iValues) {
		mLocalId = iValues.getAsLong("_id");
		mUid = iValues.getAsString("_sync_id");
		mTitle = iValues.getAsString("title");
		mText = iValues.getAsString("note");
		long oRawDate = iValues.getAsLong("createdDate");
		TimeZone oTz = TimeZone.getDefault();
		mAdded = oTz.getOffset(oRawDate) + oRawDate;
		long oFolderId = iValues.getAsLong("folderId");
		// Reset first so a reused model doesn't keep the server's folder; folderId 0, or an id not
		// in the index, leaves no folder.
		mFolderUid = null;
		if(oFolderId != 0) {
			if(iSyncEngine.mFolderIndex.containsValue(oFolderId)) {
				// Reverse lookup from local folder id to server folder id.
				mFolderUid = iSyncEngine.mFolderIndex.getKeyByValue(oFolderId);
			}
		}		
	}

	/**
	 * Returns null if any put fails. The id is left out when there is no server id, the date is
	 * sent in seconds, and a missing folder is sent as "0".
	 */
	public JSONObject toJson() {
		JSONObject oNote = new JSONObject();
		try {
			if(!TextUtils.isEmpty(mUid)) oNote.put(FIELD_ID, mUid);
			oNote.put(FIELD_TITLE, mTitle);
			oNote.put(FIELD_TEXT, mText);
			UtilsToodledoModel.setDate(oNote, FIELD_ADDED, mAdded);
			UtilsToodledoModel.setUid(oNote, FIELD_FOLDER, mFolderUid);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
			return null;
		}
		return oNote;
	}

	/**
	 * Builds a provider row with dirty set to 0, so writing it marks the row as in step with the
	 * server. Subtracting the offset reverses initFrom: 1,000,007,200,000 with +2 h becomes
	 * 1,000,000,000,000.
	 */
	ContentValues toCV(ToodledoSyncEngine iSyncEngine, long iCalendarId) {
		ContentValues oNoteValues = new ContentValues();
		if(!TextUtils.isEmpty(mUid)) oNoteValues.put("_sync_id", mUid);
		oNoteValues.put("title", mTitle);
		oNoteValues.put("note", mText);
		/* Undo the device time zone shift applied in initFrom. */
		TimeZone oTz = TimeZone.getDefault();
		oNoteValues.put("createdDate", mAdded - oTz.getOffset(mAdded) );
		long oLocalFolderId = 0; // no folder by default
		// A folder id that is unknown to the index falls back to 0, so the note shows no folder
		// instead of a wrong one.
		if(mFolderUid != null && iSyncEngine.mFolderIndex.containsKey(mFolderUid)) {
			oLocalFolderId = iSyncEngine.mFolderIndex.get(mFolderUid);
		}		
		oNoteValues.put("folderId", oLocalFolderId);
		oNoteValues.put("dirty", 0);
		oNoteValues.put("calendar_id", iCalendarId);
		return oNoteValues;
	}
	
	/**
	 * Adds run first so new notes get server ids. The final step edits only notes that have ids,
	 * so a note whose add failed is neither edited nor lost; it stays dirty for the next add
	 * attempt.
	 */
	public static void syncNotes(final ToodledoSyncEngine iSyncEngine) {
		ContentResolver oResolver = iSyncEngine.mCtx.getContentResolver();
		boolean oIsFirstSync = iSyncEngine.mAccount.mLastServerChange == 0L;
		
		/* local note add sync; we add every locally modified note that has no server id yet */
		ArrayList<ModelToodledoNote> oToAdd = new ArrayList<ModelToodledoNote>();
		// The rows the provider reports as modified for this account's note calendar, both new and
		// edited.
		ArrayList<ParcelableEntity> oLocalTasks = SyncUtils.getModifiedNotes(oResolver, PROJECTION_NOTE, iSyncEngine.mAccount.mNoteCalendarId);
		for(ParcelableEntity oTaskEntity : oLocalTasks) {
			ContentValues oTaskValues = oTaskEntity.getEntityValues();
			// Only rows without a server id are added here; edited rows that already have an id
			// are left to the last step.
			if(TextUtils.isEmpty(oTaskValues.getAsString("_sync_id"))) {
				/* add note to server */
				ModelToodledoNote oToAddNote = new ModelToodledoNote(iSyncEngine, oTaskValues);
				oToAdd.add(oToAddNote);
			}
		}
		// For each note the server accepts, the handler's operation stores the returned server id
		// and clears dirty, so the row isn't added again.
		ToodledoNetUtils.addNotes(oResolver, iSyncEngine.mAccountInfo, oToAdd, iSyncEngine.mSessionKey, iSyncEngine.mErrorContext, new ToodledoNetUtils.ItemAddedHandler() {
			public ContentProviderOperation itemAdded(long iItemId, String iUid) {
				Uri oItemUri = PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath(Long.toString(iItemId)).build();
				return ContentProviderOperation.newUpdate(oItemUri) // update row
						.withValue("dirty", 0) // clear dirty flag
						.withValue("_sync_id", iUid) // set server uid
						.build();
			}
		});
		
		// When mLastServerChange is 0 there is no earlier sync, so there are no local deletions to
		// send.
		if(!oIsFirstSync) {
			/* local note delete sync; */
			ArrayList<String> oDeleteUids = SyncUtils.getDeletedNotes(oResolver, iSyncEngine.mAccount.mNoteCalendarId);
			// Each confirmed server delete removes the local tombstone row, matched by server id
			// within this note calendar.
			ToodledoNetUtils.deleteNotes(oResolver, iSyncEngine.mAccountInfo, oDeleteUids, iSyncEngine.mSessionKey, iSyncEngine.mErrorContext, new ToodledoNetUtils.ItemDeletedHandler() {
				public ContentProviderOperation itemDeleted(String iUid) {
					/* delete succeeded so delete tracking row from the DB */
					Uri.Builder oDeleteUri = PIContract.PINotes.CONTENT_URI.buildUpon();
					oDeleteUri.appendQueryParameter("caller_is_syncadapter", "true");
					ContentProviderOperation oDeleteOp = ContentProviderOperation.newDelete(oDeleteUri.build())
					.withSelection("_sync_id=? AND calendar_id=" + iSyncEngine.mAccount.mNoteCalendarId, new String[] { iUid }).build();
					return oDeleteOp;
				}
			});

		}
		
		/* server note add/edit sync; we update every note that was edited (added would show up in edited list) since last server sync */
		if(iSyncEngine.mAccount.mLastServerChange < iSyncEngine.mAccountInfo.mLastNoteEdit) {
			// Server-edited notes whose device row is dirty; these are sent back up after the
			// loop.
			ArrayList<ModelToodledoNote> oToEdit = new ArrayList<ModelToodledoNote>();
			
			// Only notes the server changed after the last recorded server change.
			ArrayList<ModelToodledoNote> oServerNotes = ToodledoNetUtils.getModifiedNotes(iSyncEngine.mAccountInfo, iSyncEngine.mAccount.mLastServerChange, iSyncEngine.mSessionKey, iSyncEngine.mErrorContext);
			for(ModelToodledoNote oSyncNote : oServerNotes) {
				// Matches on the server id, limited to this account's note calendar, so the same
				// id in another account can't match.
				Cursor oNoteCursor = oResolver.query(PIContract.PINotes.CONTENT_URI, PROJECTION_NOTE, "_sync_id=? AND calendar_id=" + iSyncEngine.mAccount.mNoteCalendarId, new String[] { oSyncNote.mUid }, null );
				if(oNoteCursor != null) {
					// Stays 0 when no row matches, which triggers the insert below.
					long oLocalId = 0;
					ParcelableEntityIterator oNoteIterator = PIContract.PINoteEntity.newEntityIterator(oNoteCursor, null);
					if(oNoteIterator.hasNext()) {
						ContentValues oNoteValues = oNoteIterator.next().getEntityValues();
						oLocalId = oNoteValues.getAsLong("_id");
						// A row edited on the device since the last sync keeps its device version.
						if(oNoteValues.getAsInteger("dirty") != 0) {
							/* dirty -- the device edit wins */
							oSyncNote.initFrom(iSyncEngine, oNoteValues); // create model that's flipped to send back up
							oToEdit.add(oSyncNote);
						} else {	   // no local changes so we now must apply server changes down to device
							Uri oUpdateUri = PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + oLocalId).build();
							// toCV writes dirty 0, so the server version replaces the row and
							// marks it clean.
							oResolver.update(oUpdateUri, oSyncNote.toCV(iSyncEngine, iSyncEngine.mAccount.mNoteCalendarId), null, null);
						}
					}
					// Closes the cursor behind the iterator before the insert reuses the resolver.
					oNoteIterator.close();
					/* if note was added (couldn't find a match for sync id) then insert */
					if(oLocalId == 0) oResolver.insert(PIContract.PINotes.CONTENT_URI, oSyncNote.toCV(iSyncEngine, iSyncEngine.mAccount.mNoteCalendarId));
				}
			}
			
			/* send dirty device versions of server-edited notes back up to the server */
			ToodledoNetUtils.editNotes(oResolver, iSyncEngine.mAccountInfo, oToEdit, iSyncEngine.mSessionKey, iSyncEngine.mErrorContext, new ToodledoNetUtils.ItemEditedHandler() {
				// Clears dirty only on the rows the server accepted; rejected ones stay dirty for
				// the final step.
				public ContentProviderOperation itemEdited(long iItemId) {
					Uri oItemUri = PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + iItemId).build();
					return ContentProviderOperation.newUpdate(oItemUri).withValue("dirty", 0).build();
				}
			});
		}
		/* server note delete sync */
		if(!oIsFirstSync && iSyncEngine.mAccount.mLastServerChange < iSyncEngine.mAccountInfo.mLastNoteDelete) {
			// Each server-deleted id becomes a delete by server id in this calendar; an id with no
			// local row matches nothing.
			ArrayList<ContentProviderOperation> oQueuedEdits = new ArrayList<ContentProviderOperation>();
			ArrayList<String> oServerNoteUids = ToodledoNetUtils.getDeletedNotes(iSyncEngine.mAccountInfo, iSyncEngine.mAccount.mLastServerChange, iSyncEngine.mSessionKey, iSyncEngine.mErrorContext);
			for(String oServerUid : oServerNoteUids) {
				oQueuedEdits.add(ContentProviderOperation.newDelete(PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build())
					   			.withSelection("_sync_id=? AND calendar_id=" + iSyncEngine.mAccount.mNoteCalendarId, new String[] { oServerUid })
					   			.build() );
			}
			
			/* apply batched delete changes when done */
			if(oQueuedEdits.size() != 0) {
				try {
					// A failure is logged and not rethrown, so the queued edits step still runs.
					oResolver.applyBatch("net.ixsaza.pi3.data", oQueuedEdits);
				} catch (Exception e) {
					Log.e("PIA3", "", e);
				}
			}
		}
		
		/* queued note edits sync; we edit every note that has been locally edited since last server sync */
		ArrayList<ParcelableEntity> oQueuedNotes = SyncUtils.getModifiedNotes(oResolver, PROJECTION_NOTE, iSyncEngine.mAccount.mNoteCalendarId);
		// This re-reads the modified rows, so it covers every note still dirty after the steps
		// above, such as local edits the server didn't touch.
		if (oQueuedNotes.size() != 0) {
			ArrayList<ModelToodledoNote> oToEdit = new ArrayList<ModelToodledoNote>();
			for(ParcelableEntity oNoteEntity : oQueuedNotes) {
				ModelToodledoNote oNote = new ModelToodledoNote(iSyncEngine, oNoteEntity.getEntityValues());
				// Rows without a server id are skipped, because the server has nothing to edit for
				// them.
				if(!TextUtils.isEmpty(oNote.mUid)) {
					oToEdit.add(oNote);
				}
			}
			ToodledoNetUtils.editNotes(oResolver, iSyncEngine.mAccountInfo, oToEdit, iSyncEngine.mSessionKey, iSyncEngine.mErrorContext, new ToodledoNetUtils.ItemEditedHandler() {
				public ContentProviderOperation itemEdited(long iItemId) {
					Uri oItemUri = PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + iItemId).build();
					return ContentProviderOperation.newUpdate(oItemUri).withValue("dirty", 0).build();
				}
			});
		}
	}
} // end - class ModelToodledoNote
