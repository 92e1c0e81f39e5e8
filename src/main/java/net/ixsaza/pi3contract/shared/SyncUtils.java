package net.ixsaza.pi3contract.shared;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3contract.provider.PIContract;

/**
 * Index and change queries shared by the sync engines. Every query goes through the sync-adapter
 * URIs, so rows marked deleted are seen as well.
 */
public class SyncUtils {

	/**
	 * Maps the first column (a server id) to the second (a local id) and closes the cursor. Rows
	 * without a server id are left out. A null cursor gives an empty index.
	 */
	public static BiMap<String, Long> buildIndexAndCloseCursor(Cursor c) {
		BiMap<String, Long> index = new BiMap<String, Long>();
		if (c != null) {
			while (c.moveToNext()) {
				if (!c.isNull(0)) {
					index.put(c.getString(0), c.getLong(1));
				}
			}
			c.close();
		}
		return index;
	}

	public static BiMap<String, Long> buildFolderIndex(ContentResolver cr, long accountId) {
		return buildIndexAndCloseCursor(cr.query(syncUri(PIContract.PIFolders.CONTENT_URI),
				new String[] { "_sync_id", "_id" }, "folder_account_id=" + accountId, null, null));
	}

	public static BiMap<String, Long> buildContextIndex(ContentResolver cr, long accountId) {
		return buildIndexAndCloseCursor(cr.query(syncUri(PIContract.PIContexts.CONTENT_URI),
				new String[] { "_sync_id", "_id" }, "context_account_id=" + accountId, null, null));
	}

	/**
	 * Tags keep one sync id per account, so the account id goes to the provider as a parameter.
	 */
	public static BiMap<String, Long> buildTagIndex(ContentResolver cr, long accountId) {
		return buildIndexAndCloseCursor(cr.query(tagUri(accountId),
				new String[] { "_sync_id", "_id" }, null, null, null));
	}

	/**
	 * Maps each item id (idColumn) to the ids of its tags (tagColumn), for example task id to tag
	 * ids from the tasks_tags link table.
	 */
	public static HashMap<Long, ArrayList<Long>> buildTagIndex(ContentResolver cr, Uri uri,
			String idColumn, String tagColumn, String selection) {
		HashMap<Long, ArrayList<Long>> index = new HashMap<Long, ArrayList<Long>>();
		Cursor c = cr.query(uri, new String[] { idColumn, tagColumn }, selection, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				ArrayList<Long> tags = index.get(c.getLong(0));
				if (tags == null) {
					tags = new ArrayList<Long>();
					index.put(c.getLong(0), tags);
				}
				tags.add(c.getLong(1));
			}
			c.close();
		}
		return index;
	}

	public static ArrayList<ParcelableEntity> getModifiedFolders(ContentResolver cr, String[] projection, long accountId) {
		Cursor c = cr.query(syncUri(PIContract.PIFolders.CONTENT_URI), projection,
				"dirty = 1 AND deleted = 0 AND folder_account_id=" + accountId, null, null);
		return c == null ? new ArrayList<ParcelableEntity>() : readEntities(PIContract.PIFolderEntity.newEntityIterator(c));
	}

	public static ArrayList<ParcelableEntity> getModifiedContexts(ContentResolver cr, String[] projection, long accountId) {
		Cursor c = cr.query(syncUri(PIContract.PIContexts.CONTENT_URI), projection,
				"dirty = 1 AND deleted = 0 AND context_account_id=" + accountId, null, null);
		return c == null ? new ArrayList<ParcelableEntity>() : readEntities(PIContract.PIContextEntity.newEntityIterator(c));
	}

	public static ArrayList<ParcelableEntity> getModifiedTags(ContentResolver cr, long accountId) {
		Cursor c = cr.query(tagUri(accountId), null, "dirty = 1 AND deleted = 0", null, null);
		return c == null ? new ArrayList<ParcelableEntity>() : readEntities(PIContract.PITagEntity.newEntityIterator(c));
	}

	public static ArrayList<ParcelableEntity> getModifiedTasks(ContentResolver cr, String[] projection, long calendarId) {
		Cursor c = cr.query(syncUri(PIContract.PITasks.CONTENT_URI), projection,
				"dirty = 1 AND deleted = 0 AND calendar_id=" + calendarId, null, null);
		return c == null ? new ArrayList<ParcelableEntity>() : readEntities(PIContract.PITaskEntity.newEntityIterator(c, null));
	}

	/**
	 * Voice notes are left out: they travel on their own path (ModelPIOVoiceNote).
	 */
	public static ArrayList<ParcelableEntity> getModifiedNotes(ContentResolver cr, String[] projection, long calendarId) {
		Cursor c = cr.query(syncUri(PIContract.PINotes.CONTENT_URI), projection,
				"dirty = 1 AND deleted = 0 AND voiceNote = 0 AND calendar_id=" + calendarId, null, null);
		return c == null ? new ArrayList<ParcelableEntity>() : readEntities(PIContract.PINoteEntity.newEntityIterator(c, null));
	}

	/**
	 * The deleted lists hold the sync ids of rows marked deleted. Rows that never reached the
	 * server have no sync id and are not listed.
	 */
	public static ArrayList<String> getDeletedFolders(ContentResolver cr, long accountId) {
		return readSyncIds(cr, syncUri(PIContract.PIFolders.CONTENT_URI), "folder_account_id=" + accountId);
	}

	public static ArrayList<String> getDeletedContexts(ContentResolver cr, long accountId) {
		return readSyncIds(cr, syncUri(PIContract.PIContexts.CONTENT_URI), "context_account_id=" + accountId);
	}

	public static ArrayList<String> getDeletedTags(ContentResolver cr, long accountId) {
		return readSyncIds(cr, tagUri(accountId), null);
	}

	public static ArrayList<String> getDeletedTasks(ContentResolver cr, long calendarId) {
		return readSyncIds(cr, syncUri(PIContract.PITasks.CONTENT_URI), "calendar_id=" + calendarId);
	}

	public static ArrayList<String> getDeletedNotes(ContentResolver cr, long calendarId) {
		return readSyncIds(cr, syncUri(PIContract.PINotes.CONTENT_URI), "voiceNote = 0 AND calendar_id=" + calendarId);
	}

	private static Uri syncUri(Uri uri) {
		return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
	}

	private static Uri tagUri(long accountId) {
		return syncUri(PIContract.PITags.CONTENT_URI).buildUpon()
				.appendQueryParameter("account_id", "" + accountId).build();
	}

	private static ArrayList<ParcelableEntity> readEntities(ParcelableEntityIterator i) {
		ArrayList<ParcelableEntity> entities = new ArrayList<ParcelableEntity>();
		while (i.hasNext()) {
			entities.add(i.next());
		}
		i.close();
		return entities;
	}

	private static ArrayList<String> readSyncIds(ContentResolver cr, Uri uri, String selection) {
		ArrayList<String> uids = new ArrayList<String>();
		Cursor c = cr.query(uri, new String[] { "_sync_id" },
				"deleted = 1 AND _sync_id IS NOT NULL" + (selection == null ? "" : " AND " + selection), null, null);
		if (c != null) {
			while (c.moveToNext()) {
				uids.add(c.getString(0));
			}
			c.close();
		}
		return uids;
	}
}
