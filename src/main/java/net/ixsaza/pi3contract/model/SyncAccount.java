/*
 * Holds one sync account's settings and moves them between two forms. toString() and the String
 * constructor round-trip every field as JSON, including the password and mExtraParams. The private
 * toContentValues() feeds createInDatabase and updateToDatabase, and updateFromDatabase reads the
 * same columns back. The table row has neither the password nor the extra parameters, so those
 * survive only in the JSON form. createInDatabase sets mId, which updateToDatabase needs to
 * address the row.
 */
package net.ixsaza.pi3contract.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import net.ixsaza.pi3contract.provider.PIContract;

/**
 * One sync account. The whole account, password and extra parameters included, is kept as the
 * string from toString(); its row in PIContract.PISyncAccounts holds the columns the provider and
 * the sync jobs read and write.
 */
public class SyncAccount {
	/**
	 * Stays 0 until createInDatabase takes an id from the inserted row's URI, or until a
	 * serialized form carrying "id" is read. updateToDatabase and updateFromDatabase both match
	 * rows on this value.
	 */
	public long mId;
	public int mType;
	public String mUsername;
	public String mPassword;
	public int mColor;
	/**
	 * Starts true, and the JSON constructor keeps true when the "enabled" key is absent.
	 */
	public boolean mEnabled = true;
	public boolean mSyncPending;
	public long mLastSync;
	public long mLastServerChange;
	public long mTaskCalendarId;
	public long mNoteCalendarId;
	/**
	 * The constructors never leave this null: it starts empty and is replaced only by a non-null
	 * object read from "extraParams".
	 */
	public JSONObject mExtraParams = new JSONObject();

	public SyncAccount(int type, long taskCalendarId, long noteCalendarId) {
		mType = type;
		mTaskCalendarId = taskCalendarId;
		mNoteCalendarId = noteCalendarId;
	}

	/**
	 * Reads an account back from its toString() form. An unreadable string leaves the defaults.
	 */
	public SyncAccount(String serialized) {
		// If the string cannot be parsed as a JSONObject, every field keeps its initial value:
		// mEnabled true, numbers 0, names null and empty extras.
		try {
			JSONObject json = new JSONObject(serialized);
			mId = json.optLong("id");
			mType = json.optInt("type");
			// The has() check keeps an absent username or password null rather than turning it
			// into a string, so toString() omits the key again on the next round trip.
			mUsername = json.has("username") ? json.getString("username") : null;
			mPassword = json.has("password") ? json.getString("password") : null;
			mColor = json.optInt("color");
			mEnabled = json.optBoolean("enabled", true);
			mSyncPending = json.optBoolean("syncPending");
			mLastSync = json.optLong("lastSync");
			mLastServerChange = json.optLong("lastServerChange");
			mTaskCalendarId = json.optLong("taskCalendarId");
			mNoteCalendarId = json.optLong("noteCalendarId");
			JSONObject extra = json.optJSONObject("extraParams");
			if (extra != null) mExtraParams = extra;
		} catch (JSONException e) {
			Log.e("PIA3", "", e);
		}
	}

	@Override
	public String toString() {
		// These keys are exactly the ones the String constructor reads, so toString() output can
		// be passed back to it.
		JSONObject json = new JSONObject();
		try {
			json.put("id", mId);
			json.put("type", mType);
			if (mUsername != null) json.put("username", mUsername);
			if (mPassword != null) json.put("password", mPassword);
			json.put("color", mColor);
			json.put("enabled", mEnabled);
			json.put("syncPending", mSyncPending);
			json.put("lastSync", mLastSync);
			json.put("lastServerChange", mLastServerChange);
			json.put("taskCalendarId", mTaskCalendarId);
			json.put("noteCalendarId", mNoteCalendarId);
			// The extras are nested as a JSON object, not a string, which is why the constructor
			// reads them with optJSONObject.
			json.put("extraParams", mExtraParams);
		} catch (JSONException e) {
			Log.e("PIA3", "", e);
		}
		return json.toString();
	}

	/**
	 * Neither the id, the password nor mExtraParams is put here. The id is carried in the row URI
	 * instead.
	 */
	private ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(PIContract.PISyncAccounts.TYPE, mType);
		cv.put(PIContract.PISyncAccounts.USERNAME, mUsername);
		cv.put(PIContract.PISyncAccounts.COLOR, mColor);
		// Booleans are stored as 1 or 0; updateFromDatabase turns them back with != 0.
		cv.put(PIContract.PISyncAccounts.ENABLED, mEnabled ? 1 : 0);
		cv.put(PIContract.PISyncAccounts.LAST_SYNC, mLastSync);
		cv.put(PIContract.PISyncAccounts.LAST_SERVER_CHANGE, mLastServerChange);
		cv.put(PIContract.PISyncAccounts.SYNC_PENDING, mSyncPending ? 1 : 0);
		cv.put(PIContract.PISyncAccounts.TASK_CALENDAR_ID, mTaskCalendarId);
		cv.put(PIContract.PISyncAccounts.NOTE_CALENDAR_ID, mNoteCalendarId);
		return cv;
	}

	/**
	 * Inserts the account row and takes its id.
	 */
	public void createInDatabase(ContentResolver cr) {
		Uri uri = cr.insert(PIContract.PISyncAccounts.CONTENT_URI, toContentValues());
		// A null URI means no row was inserted, and mId keeps its previous value.
		if (uri != null) mId = ContentUris.parseId(uri);
	}

	public void updateToDatabase(ContentResolver cr) {
		// The row is chosen only by mId appended to CONTENT_URI, so the account needs an id from
		// createInDatabase or from its serialized form first.
		cr.update(ContentUris.withAppendedId(PIContract.PISyncAccounts.CONTENT_URI, mId), toContentValues(), null, null);
	}

	/**
	 * Reloads the table's columns into each account that has a row. Other writers (the provider
	 * when a calendar color changes, Sync.triggerSync for the pending flag) change the row only.
	 */
	public static void updateFromDatabase(ContentResolver cr, ArrayList<SyncAccount> accounts) {
		Cursor c = cr.query(PIContract.PISyncAccounts.CONTENT_URI, new String[] {
				PIContract.PISyncAccounts._ID, PIContract.PISyncAccounts.TYPE,
				PIContract.PISyncAccounts.USERNAME, PIContract.PISyncAccounts.COLOR,
				PIContract.PISyncAccounts.ENABLED, PIContract.PISyncAccounts.LAST_SYNC,
				PIContract.PISyncAccounts.LAST_SERVER_CHANGE, PIContract.PISyncAccounts.SYNC_PENDING,
				PIContract.PISyncAccounts.TASK_CALENDAR_ID, PIContract.PISyncAccounts.NOTE_CALENDAR_ID },
				null, null, null);
		// With no cursor, every account in the list is left unchanged.
		if (c == null) return;
		try {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				// Each row is compared with every account in the list. Accounts with no matching
				// row keep their fields, and all list entries sharing an id get the same values.
				for (SyncAccount account : accounts) {
					if (account.mId != id) continue;
					account.mType = c.getInt(1);
					account.mUsername = c.getString(2);
					// A null color keeps the color already in memory, while the other columns are
					// always copied over.
					if (!c.isNull(3)) account.mColor = c.getInt(3);
					account.mEnabled = c.getInt(4) != 0;
					account.mLastSync = c.getLong(5);
					account.mLastServerChange = c.getLong(6);
					account.mSyncPending = c.getInt(7) != 0;
					account.mTaskCalendarId = c.getLong(8);
					account.mNoteCalendarId = c.getLong(9);
				}
			}
		} finally {
			// The finally block closes the cursor even when a read throws.
			c.close();
		}
	}

	public static void deleteFromDatabase(ContentResolver cr, long id) {
		// This is static and takes a bare id, so a row can be removed without building an account.
		cr.delete(ContentUris.withAppendedId(PIContract.PISyncAccounts.CONTENT_URI, id), null, null);
	}
}
