package net.ixsaza.pi3.sync.net.toodledo.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import net.ixsaza.pi3.sync.net.toodledo.ToodledoNetUtils;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Model of one folder, built from a provider row or from server JSON, plus the two-way folder sync
 * for one account.
 */
public class ModelToodledoFolder {
	public static final String FIELD_ID = "id";
	public static final String FIELD_TITLE = "name";
	/** local id, server id and title of a folder row */
	public static final String[] PROJECTION_FOLDER = new String[] {
		"_id", "_sync_id", "folder_title"
	};
	
	String mTitle;
	String mUid;
	
	/**
	 * Reads only the server id and title. The row's _id and dirty flag are not kept.
	 */
	private ModelToodledoFolder(ContentValues cv) {
		mUid = cv.getAsString("_sync_id");
		mTitle = cv.getAsString("folder_title");
	}
	/**
	 * If a field is missing or bad, that field and any read after it stay null.
	 */
	public ModelToodledoFolder(JSONObject iFolder) {
		try {
			mUid = iFolder.getString(FIELD_ID);
			mTitle = iFolder.getString(FIELD_TITLE);
		} catch (Exception e) {
			// no op, fields that failed to parse stay null
		}
	}
	
	/**
	 * Request parameters for an add or an edit. The id is left out when empty, so an add carries
	 * only the name.
	 */
	ArrayList<BasicNameValuePair> toParams() {
		ArrayList<BasicNameValuePair> oParams;
		oParams = new ArrayList<BasicNameValuePair>();
		if(!TextUtils.isEmpty(mUid)) oParams.add(new BasicNameValuePair(FIELD_ID, mUid));
		oParams.add(new BasicNameValuePair(FIELD_TITLE, mTitle));
		return oParams;
	}
	/**
	 * Values for writing a server folder to the device. Dirty is 0 because the row now matches the
	 * server.
	 */
	ContentValues toCV(long accountId) {
		ContentValues oFolderValues = new ContentValues();
		if(!TextUtils.isEmpty(mUid)) oFolderValues.put("_sync_id", mUid);
		oFolderValues.put("folder_title", mTitle);
		oFolderValues.put("dirty", 0);
		oFolderValues.put("folder_account_id", accountId);
		
		return oFolderValues;
	}
	
	/**
	 * The passes run in this order: push local adds, push local deletes, pull server state, then
	 * push the remaining dirty edits. A network call that fails leaves the row dirty or the delete
	 * tracked, so it is tried again on the next sync.
	 */
	public static void syncFolders(ToodledoSyncEngine iSyncEngine) {
		ContentResolver oResolver = iSyncEngine.mCtx.getContentResolver();
		// A last-change time of 0 means this account has never synced.
		boolean oIsFirstSync = iSyncEngine.mAccount.mLastServerChange == 0L;
		
		/* local folder add sync; we add every locally modified folder that has no server id yet */
		ArrayList<ParcelableEntity> oLocalFolders = SyncUtils.getModifiedFolders(oResolver, PROJECTION_FOLDER, iSyncEngine.mAccount.mId);
		for(ParcelableEntity oFolderEntity : oLocalFolders) {
			ContentValues oFolderValues = oFolderEntity.getEntityValues();
			// Rows that already have a _sync_id are pushed by the queued edit pass at the end
			// instead.
			if(TextUtils.isEmpty(oFolderValues.getAsString("_sync_id"))) {
				/* add folder */
				ModelToodledoFolder oFolder = new ModelToodledoFolder(oFolderValues);
				String oUid = ToodledoNetUtils.addFolder(iSyncEngine.mAccountInfo, oFolder.toParams(), iSyncEngine.mSessionKey, iSyncEngine.mErrorContext);
				if(!TextUtils.isEmpty(oUid)) { // it worked, so update local row with server id
					ContentValues oUidValues = new ContentValues();
					oUidValues.put("_sync_id", oUid);
					oUidValues.put("dirty", 0);
					oResolver.update(PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath(oFolderValues.getAsString("_id")).build(), oUidValues, null, null);
				} // if it didn't work, it will be retried next sync
			}
		}
		// Skipped on the first sync.
		if(!oIsFirstSync) {
			/* local folder delete sync; */
			ArrayList<String> oDeletedFolders = SyncUtils.getDeletedFolders(oResolver, iSyncEngine.mAccount.mId);
			for(String oUid : oDeletedFolders) {
				if(ToodledoNetUtils.deleteFolder(iSyncEngine.mAccountInfo, oUid, iSyncEngine.mSessionKey, iSyncEngine.mErrorContext)) {
					/* delete succeeded so delete tracking row from the DB */
					Uri.Builder oDeleteUri = PIContract.PIFolders.CONTENT_URI.buildUpon();
					oDeleteUri.appendQueryParameter("caller_is_syncadapter", "true");
					// The account id in the selection leaves a folder with the same server id
					// under another account untouched.
					oResolver.delete(oDeleteUri.build(), "_sync_id=? AND folder_account_id=" + iSyncEngine.mAccount.mId, new String[] { oUid });
				}
			}
		}
		
		/* server folder sync */
		if(iSyncEngine.mAccount.mLastServerChange < iSyncEngine.mAccountInfo.mLastFolderEdit) {
			// Runs only when the server reports a folder edit newer than the last sync. Dirty-flag
			// clears and deletes are batched, while title updates and inserts go straight to the
			// resolver.
			ArrayList<ContentProviderOperation> oQueuedEdits = new ArrayList<ContentProviderOperation>();
			ArrayList<ModelToodledoFolder> oServerFolders = ToodledoNetUtils.getFolders(iSyncEngine.mAccountInfo, iSyncEngine.mSessionKey, iSyncEngine.mErrorContext);
			// Holds the server ids present in the server list. Any local row of this account whose
			// id is absent is deleted below.
			HashSet<String> oSeen = new HashSet<String>();
			/* go through entire list of server folders and make sure they are reflected on the device
			 * if the device has dirty edits of the folder then we use the device edits and skip 
			 * overwriting with the server data.  In this case the edit is sent to the server and
			 * the dirty flag set clean.
			 * */
			for(ModelToodledoFolder oServerFolder : oServerFolders) {
				oSeen.add(oServerFolder.mUid); // mark folder as seen
				Cursor oFolderCursor = oResolver.query(PIContract.PIFolders.CONTENT_URI, new String[] { "_id", "folder_title", "dirty" }, "_sync_id=? AND folder_account_id=" + iSyncEngine.mAccount.mId, new String[] { oServerFolder.mUid }, null );
				if(oFolderCursor != null) {
					long oLocalId = 0;
					boolean oDeviceIsDirty = false;
					if(oFolderCursor.moveToFirst()) {
						oLocalId = oFolderCursor.getLong(0);
						String oDeviceTitle = oFolderCursor.getString(1);
						oDeviceIsDirty = oFolderCursor.getInt(2)==1;
						// Equal titles need no write in either direction. A dirty row with an
						// equal title stays dirty for the final pass.
						if(!oServerFolder.mTitle.equals(oDeviceTitle)) {
							if(oDeviceIsDirty) { // must now send local changes up to server
								oServerFolder.mTitle = oDeviceTitle;
								// The dirty flag is cleared only if the server accepted the edit.
								if(ToodledoNetUtils.editFolder(iSyncEngine.mAccountInfo, oServerFolder.toParams(), iSyncEngine.mSessionKey, iSyncEngine.mErrorContext)) {
									oQueuedEdits.add(ContentProviderOperation.newUpdate(PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + oLocalId).build()).withValue("dirty", 0).build());
								}
							} else {	   // no local changes and diff detected so we now must apply changes down to device
								oResolver.update(PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + oLocalId).build(), oServerFolder.toCV(iSyncEngine.mAccount.mId), null, null);
							}
						} // if(!oServerFolder.mTitle.equals(oDeviceTitle)) 
					}
					oFolderCursor.close();
					// oLocalId is still 0 when no row matched the server id.
					if(oLocalId==0)	{ // the folder was missing on device so add it
						oResolver.insert(PIContract.PIFolders.CONTENT_URI, oServerFolder.toCV(iSyncEngine.mAccount.mId));
					}
				} 
			}
			/* delete folders of this account on the device that are not in the server list */
			Cursor oFolderCursor = oResolver.query(PIContract.PIFolders.CONTENT_URI, new String[] { "_sync_id", "_id" }, "folder_account_id=" + iSyncEngine.mAccount.mId, null, null );
			if(oFolderCursor != null) {
				if(oFolderCursor.moveToFirst()) {
					do {
						String oUid = oFolderCursor.getString(0);
						if(!TextUtils.isEmpty(oUid) && !oSeen.contains(oUid)) {
							Uri oDeleteUri = PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + oFolderCursor.getLong(1)).build();
							oQueuedEdits.add(ContentProviderOperation.newDelete(oDeleteUri).build());
						}
					} while(oFolderCursor.moveToNext());
				}
				oFolderCursor.close();
			}
			/* batch sync folders to device */
			if(oQueuedEdits.size() != 0) {
				try {
					// A failed batch is only logged, and its rows stay as they were until a later
					// sync.
					oResolver.applyBatch("net.ixsaza.pi3.data", oQueuedEdits);
				} catch (Exception e) {
					Log.e("PIA3", "", e);
				} 
			}
		}
		
		/* queued folder edits sync; we edit every folder that has been locally edited since last server sync */
		ArrayList<ParcelableEntity> oQueuedFolders = SyncUtils.getModifiedFolders(oResolver, PROJECTION_FOLDER, iSyncEngine.mAccount.mId);
		// Pushes dirty folders that have a server id. Rows without one are left to the add pass of
		// a later sync.
		if(oQueuedFolders.size() != 0) {
			ArrayList<ContentProviderOperation> oQueuedEdits = new ArrayList<ContentProviderOperation>();
			for(ParcelableEntity oFolderEntity : oQueuedFolders) {
				ModelToodledoFolder oFolder = new ModelToodledoFolder(oFolderEntity.getEntityValues());
				if(!TextUtils.isEmpty(oFolder.mUid)) {
					if(ToodledoNetUtils.editFolder(iSyncEngine.mAccountInfo, oFolder.toParams(), iSyncEngine.mSessionKey, iSyncEngine.mErrorContext)) {
						oQueuedEdits.add(ContentProviderOperation.newUpdate(PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
									.appendPath(oFolderEntity.getEntityValues().getAsString("_id")).build())
								.withValue("dirty", 0).build());
					}
				}
			}

			if(oQueuedEdits.size() != 0) {
				try {
					oResolver.applyBatch("net.ixsaza.pi3.data", oQueuedEdits);
				} catch (Exception e) {
					Log.e("PIA3", "", e);
				}
			}
		}
	} // end - syncFolders(...)

} // end class - ModelToodledoFolder
