// Stand-in for Android's Contacts provider (authority com.android.contacts, the system app
// com.android.providers.contacts), which Robolectric does not have. A small working replacement
// backed by SQLite with only the URIs, columns and MIME types the app uses: contacts (by id, the
// filter URI, the photo and as_vcard), raw_contacts, data and groups. Its tables and views carry
// the names the app's own raw SQL puts into selections (view_raw_contacts, data, mimetypes).
// Raw contacts aggregate into contacts by display name, as the platform does for raw contacts of
// different accounts; a contact shows the name of its first named raw contact and is starred
// when any of them is. The host registers it (the app's manifest does not).
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.google.vcard.VCardComposer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ContactsProvider2 extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_PHOTO = 3;
	private static final int CONTACTS_FILTER = 4;
	private static final int CONTACTS_AS_VCARD = 5;
	private static final int RAW_CONTACTS = 6;
	private static final int RAW_CONTACTS_ID = 7;
	private static final int DATA = 8;
	private static final int DATA_ID = 9;
	private static final int GROUPS = 10;
	private static final int GROUPS_ID = 11;

	private static final UriMatcher msMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String a = ContactsContract.AUTHORITY;
		msMatcher.addURI(a, "contacts", CONTACTS);
		msMatcher.addURI(a, "contacts/#", CONTACTS_ID);
		msMatcher.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
		msMatcher.addURI(a, "contacts/filter", CONTACTS_FILTER);
		msMatcher.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
		msMatcher.addURI(a, "contacts/as_vcard/*", CONTACTS_AS_VCARD);
		msMatcher.addURI(a, "raw_contacts", RAW_CONTACTS);
		msMatcher.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
		msMatcher.addURI(a, "data", DATA);
		msMatcher.addURI(a, "data/#", DATA_ID);
		msMatcher.addURI(a, "groups", GROUPS);
		msMatcher.addURI(a, "groups/#", GROUPS_ID);
	}

	SQLiteOpenHelper mHelper;

	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context ctx) {
			super(ctx, "contacts2.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE mimetypes (_id INTEGER PRIMARY KEY AUTOINCREMENT, mimetype TEXT NOT NULL UNIQUE)");
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, last_time_contacted INTEGER NOT NULL DEFAULT 0)");
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
					+ " account_name TEXT, account_type TEXT, starred INTEGER NOT NULL DEFAULT 0,"
					+ " display_name TEXT, display_name_alt TEXT)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
					+ " mimetype_id INTEGER NOT NULL,"
					+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT,"
					+ " data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)");
			db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
					+ " sourceid TEXT, title TEXT, group_visible INTEGER NOT NULL DEFAULT 1)");
			db.execSQL("CREATE VIEW view_raw_contacts AS SELECT * FROM raw_contacts");
			db.execSQL("CREATE VIEW view_data AS SELECT data.*, mimetypes.mimetype AS mimetype,"
					+ " raw_contacts.contact_id AS contact_id,"
					+ " (SELECT groups.sourceid FROM groups WHERE groups._id = data.data1"
					+ " AND mimetypes.mimetype = 'vnd.android.cursor.item/group_membership') AS group_sourceid"
					+ " FROM data JOIN mimetypes ON data.mimetype_id = mimetypes._id"
					+ " JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
			// A contact shows the names of its first raw contact that has one.
			String named = " FROM raw_contacts r WHERE r.contact_id = c._id ORDER BY IFNULL(r.display_name, '') = '', r._id LIMIT 1)";
			// The lookup key here is the contact id as text, which is what openAssetFile matches.
			// Platform lookup keys are built from the raw contacts and are not plain ids. This
			// view also has only six columns, so a projection naming any other Contacts column
			// makes SQLite fail, where the platform provider returns it.
			db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, CAST(c._id AS TEXT) AS lookup,"
					+ " (SELECT r.display_name" + named + " AS display_name,"
					+ " (SELECT r.display_name_alt" + named + " AS display_name_alt,"
					+ " (SELECT MAX(r.starred) FROM raw_contacts r WHERE r.contact_id = c._id) AS starred,"
					+ " c.last_time_contacted AS last_time_contacted FROM contacts c");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Only contacts URIs get a MIME type in this stub. Raw_contacts, data and groups URIs give
	 * null, while the platform provider returns their directory and item types, such as
	 * RawContacts.CONTENT_TYPE.
	 */
	@Override
	public String getType(Uri uri) {
		switch (msMatcher.match(uri)) {
		case CONTACTS:
			return Contacts.CONTENT_TYPE;
		case CONTACTS_ID:
			return Contacts.CONTENT_ITEM_TYPE;
		case CONTACTS_AS_VCARD:
			return Contacts.CONTENT_VCARD_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String table;
		switch (msMatcher.match(uri)) {
		case CONTACTS:
			table = "view_contacts";
			break;
		case CONTACTS_ID:
			table = "view_contacts";
			selection = DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri));
			break;
		case CONTACTS_FILTER: {
			table = "view_contacts";
			String filter = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : "";
			// Names match at the start of any word; phone numbers and e-mail addresses at their
			// start (the app puts a leading % before digits to match anywhere).
			selection = DatabaseUtils.concatenateWhere(selection,
					"_id IN (SELECT contact_id FROM view_raw_contacts WHERE display_name LIKE ? OR display_name LIKE ?"
					+ " OR display_name_alt LIKE ?) OR _id IN (SELECT contact_id FROM view_data WHERE mimetype IN (?, ?) AND data1 LIKE ?)");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {
					filter + "%", "% " + filter + "%", filter + "%", Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, filter + "%" });
			break;
		}
		case CONTACTS_PHOTO:
			table = "view_data";
			selection = DatabaseUtils.concatenateWhere(selection,
					"contact_id=" + Long.parseLong(uri.getPathSegments().get(1)) + " AND data15 IS NOT NULL");
			selection = DatabaseUtils.concatenateWhere(selection, "mimetype=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { Photo.CONTENT_ITEM_TYPE });
			break;
		case RAW_CONTACTS:
			table = "view_raw_contacts";
			break;
		case RAW_CONTACTS_ID:
			table = "view_raw_contacts";
			selection = DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri));
			break;
		case DATA:
			table = "view_data";
			break;
		case DATA_ID:
			table = "view_data";
			selection = DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri));
			break;
		case GROUPS:
			table = "groups";
			break;
		case GROUPS_ID:
			table = "groups";
			selection = DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), Contacts.CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues cv = new ContentValues(values);
		long id;
		switch (msMatcher.match(uri)) {
		case RAW_CONTACTS: {
			long contactId = db.insertOrThrow("contacts", "_id", new ContentValues());
			cv.put("contact_id", contactId);
			id = db.insertOrThrow("raw_contacts", null, cv);
			break;
		}
		case DATA: {
			cv.put("mimetype_id", getMimetypeId(db, cv.getAsString("mimetype")));
			cv.remove("mimetype");
			fixStructuredName(cv, values.getAsString("mimetype"));
			id = db.insertOrThrow("data", null, cv);
			updateRawContact(db, cv.getAsLong("raw_contact_id"));
			break;
		}
		case GROUPS:
			id = db.insertOrThrow("groups", null, cv);
			break;
		default:
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues cv = new ContentValues(values);
		int count;
		switch (msMatcher.match(uri)) {
		case CONTACTS_ID:
			// Starring a contact stars each of its raw contacts.
			count = db.update("raw_contacts", cv, "contact_id=" + ContentUris.parseId(uri), null);
			break;
		case RAW_CONTACTS_ID: {
			long rawId = ContentUris.parseId(uri);
			count = db.update("raw_contacts", cv, DatabaseUtils.concatenateWhere(selection, "_id=" + rawId), selectionArgs);
			updateRawContact(db, rawId);
			break;
		}
		case DATA:
		case DATA_ID: {
			if (msMatcher.match(uri) == DATA_ID)
				selection = DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri));
			if (cv.containsKey("mimetype")) {
				cv.put("mimetype_id", getMimetypeId(db, cv.getAsString("mimetype")));
				cv.remove("mimetype");
			}
			ArrayList<Long> rawIds = selectLongs(db, "SELECT DISTINCT raw_contact_id FROM view_data WHERE " + where(selection), selectionArgs);
			count = db.update("data", cv, "_id IN (SELECT _id FROM view_data WHERE " + where(selection) + ")", selectionArgs);
			for (long rawId : rawIds)
				updateRawContact(db, rawId);
			break;
		}
		case GROUPS_ID:
			count = db.update("groups", cv, DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri)), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Cannot update " + uri);
		}
		notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count = 0;
		switch (msMatcher.match(uri)) {
		case CONTACTS_ID: {
			// Deleting a contact deletes all of its raw contacts.
			for (long rawId : selectLongs(db, "SELECT _id FROM raw_contacts WHERE contact_id=" + ContentUris.parseId(uri), null))
				count += deleteRawContact(db, rawId);
			break;
		}
		case RAW_CONTACTS:
		// Matching raw contacts, their data and any contact left empty are removed at once. For a
		// caller that is not a sync adapter, the platform instead sets the deleted flag on a raw
		// contact that belongs to an account and leaves removal to sync.
		case RAW_CONTACTS_ID: {
			if (msMatcher.match(uri) == RAW_CONTACTS_ID)
				selection = DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri));
			for (long rawId : selectLongs(db, "SELECT _id FROM view_raw_contacts WHERE " + where(selection), selectionArgs))
				count += deleteRawContact(db, rawId);
			break;
		}
		case DATA:
		case DATA_ID: {
			if (msMatcher.match(uri) == DATA_ID)
				selection = DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri));
			ArrayList<Long> rawIds = selectLongs(db, "SELECT DISTINCT raw_contact_id FROM view_data WHERE " + where(selection), selectionArgs);
			count = db.delete("data", "_id IN (SELECT _id FROM view_data WHERE " + where(selection) + ")", selectionArgs);
			for (long rawId : rawIds)
				updateRawContact(db, rawId);
			break;
		}
		case GROUPS:
		case GROUPS_ID:
			if (msMatcher.match(uri) == GROUPS_ID)
				selection = DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri));
			// Groups are removed outright here. For a caller that is not a sync adapter, the
			// platform marks the group deleted and dirty instead.
			count = db.delete("groups", selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Cannot delete " + uri);
		}
		notifyChange();
		return count;
	}

	/**
	 * CONTENT_VCARD_URI with a contact's lookup key serves that contact's vCard 3.0.
	 */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		if (msMatcher.match(uri) != CONTACTS_AS_VCARD)
			throw new FileNotFoundException(uri.toString());
		ArrayList<Long> ids = selectLongs(mHelper.getReadableDatabase(), "SELECT _id FROM view_contacts WHERE lookup=?",
				new String[] { uri.getLastPathSegment() });
		if (ids.size() == 0)
			throw new FileNotFoundException(uri.toString());
		VCardComposer composer = new VCardComposer(getContext(), -1073741823);
		composer.init(ContentUris.withAppendedId(Contacts.CONTENT_URI, ids.get(0)), null, null, null);
		try {
			File file = File.createTempFile("contact", ".vcf", getContext().getCacheDir());
			FileOutputStream out = new FileOutputStream(file);
			out.write(composer.createOneEntry().getBytes("UTF-8"));
			out.close();
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			file.delete();
			return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
	}

	private static String where(String selection) {
		return TextUtils.isEmpty(selection) ? "1" : "(" + selection + ")";
	}

	private static ArrayList<Long> selectLongs(SQLiteDatabase db, String sql, String[] args) {
		ArrayList<Long> list = new ArrayList<Long>();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext())
			list.add(c.getLong(0));
		c.close();
		return list;
	}

	private static long getMimetypeId(SQLiteDatabase db, String mimetype) {
		if (mimetype == null)
			throw new IllegalArgumentException("mimetype is required");
		ArrayList<Long> ids = selectLongs(db, "SELECT _id FROM mimetypes WHERE mimetype=?", new String[] { mimetype });
		if (ids.size() != 0)
			return ids.get(0);
		ContentValues cv = new ContentValues();
		cv.put("mimetype", mimetype);
		return db.insertOrThrow("mimetypes", null, cv);
	}

	/**
	 * As on the platform, a name given only in parts gets its display name (data1) joined from
	 * them.
	 */
	private static void fixStructuredName(ContentValues cv, String mimetype) {
		if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) && TextUtils.isEmpty(cv.getAsString(StructuredName.DISPLAY_NAME)))
			cv.put(StructuredName.DISPLAY_NAME, join(cv.getAsString(StructuredName.PREFIX), cv.getAsString(StructuredName.GIVEN_NAME),
					cv.getAsString(StructuredName.MIDDLE_NAME), cv.getAsString(StructuredName.FAMILY_NAME), cv.getAsString(StructuredName.SUFFIX)));
	}

	/** Joins the non-empty parts with single spaces; null when none is left. */
	private static String join(String... parts) {
		StringBuilder b = new StringBuilder();
		for (String p : parts) {
			if (!TextUtils.isEmpty(p)) {
				if (b.length() != 0)
					b.append(' ');
				b.append(p);
			}
		}
		return b.length() == 0 ? null : b.toString();
	}

	private int deleteRawContact(SQLiteDatabase db, long rawId) {
		ArrayList<Long> contactIds = selectLongs(db, "SELECT contact_id FROM raw_contacts WHERE _id=" + rawId, null);
		db.delete("data", "raw_contact_id=" + rawId, null);
		int count = db.delete("raw_contacts", "_id=" + rawId, null);
		for (long contactId : contactIds)
			db.delete("contacts", "_id=" + contactId + " AND NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id=" + contactId + ")", null);
		return count;
	}

	/**
	 * Recomputes a raw contact's display names from its data, as the platform does: the structured
	 * name, else the company, else a phone number, else an e-mail address. The alternative name
	 * puts the family name first ("Lee, Ann"). The raw contact is then aggregated again.
	 */
	private void updateRawContact(SQLiteDatabase db, long rawId) {
		String name = null, alt = null;
		Cursor c = db.rawQuery("SELECT data1, data2, data3, data4, data5, data6 FROM view_data WHERE raw_contact_id=? AND mimetype=? ORDER BY _id LIMIT 1",
				new String[] { String.valueOf(rawId), StructuredName.CONTENT_ITEM_TYPE });
		if (c.moveToFirst()) {
			name = c.getString(0);
			String given = join(c.getString(1), c.getString(4));
			String family = join(c.getString(3), c.getString(2));
			alt = family == null || given == null ? join(family, given) : family + ", " + given;
			if (alt != null && !TextUtils.isEmpty(c.getString(5)))
				alt += ", " + c.getString(5);
			if (alt == null)
				alt = name;
		}
		c.close();
		for (String mimetype : new String[] { Organization.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE }) {
			if (!TextUtils.isEmpty(name))
				break;
			c = db.rawQuery("SELECT data1 FROM view_data WHERE raw_contact_id=? AND mimetype=? AND IFNULL(data1, '') != '' ORDER BY _id LIMIT 1",
					new String[] { String.valueOf(rawId), mimetype });
			if (c.moveToFirst())
				name = alt = c.getString(0);
			c.close();
		}
		ContentValues cv = new ContentValues();
		cv.put("display_name", name);
		cv.put("display_name_alt", alt);
		db.update("raw_contacts", cv, "_id=" + rawId, null);
		aggregate(db, rawId, name);
	}

	/**
	 * Joins a named raw contact to a contact whose raw contact has the same name (ignoring case)
	 * and none of the same account; one whose name no longer matches the rest of its contact gets
	 * a contact of its own.
	 */
	private void aggregate(SQLiteDatabase db, long rawId, String name) {
		if (TextUtils.isEmpty(name))
			return;
		Cursor c = db.rawQuery("SELECT contact_id, account_name, account_type FROM raw_contacts WHERE _id=" + rawId, null);
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		long contactId = c.getLong(0);
		String[] args = { name, String.valueOf(rawId), c.getString(1), c.getString(2) };
		c.close();
		if (selectLongs(db, "SELECT _id FROM raw_contacts WHERE display_name=? COLLATE NOCASE AND _id!=? AND contact_id=" + contactId,
				new String[] { args[0], args[1] }).size() != 0)
			return;
		ArrayList<Long> targets = selectLongs(db, "SELECT contact_id FROM raw_contacts WHERE display_name=? COLLATE NOCASE AND _id!=?"
				+ " AND contact_id NOT IN (SELECT contact_id FROM raw_contacts WHERE account_name IS ? AND account_type IS ?) ORDER BY contact_id", args);
		boolean alone = selectLongs(db, "SELECT _id FROM raw_contacts WHERE _id!=" + rawId + " AND contact_id=" + contactId, null).size() == 0;
		long target;
		if (targets.size() != 0)
			target = targets.get(0);
		else if (!alone)
			target = db.insertOrThrow("contacts", "_id", new ContentValues());
		else
			return;
		ContentValues cv = new ContentValues();
		cv.put("contact_id", target);
		db.update("raw_contacts", cv, "_id=" + rawId, null);
		if (alone)
			db.delete("contacts", "_id=" + contactId, null);
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null, false);
	}
}
