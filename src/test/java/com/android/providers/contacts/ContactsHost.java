package com.android.providers.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.LinkedHashSet;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowContentResolver;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test and launcher code only: gives the Robolectric host what a device has and Robolectric lacks,
 * the Contacts provider (the stand-in in stubs/) and contact accounts.
 */
public class ContactsHost {
	/** A Google account and the phone's local contacts, as on a typical device. */
	public static final Account GOOGLE = new Account("ann.lee@gmail.com", "com.google");
	public static final Account PHONE = new Account("vnd.sec.contact.phone", "vnd.sec.contact.phone");

	/** Registers the Contacts provider under com.android.contacts; call once per test. */
	public static ContactsProvider2 register() {
		return Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Adds accounts to the AccountManager, each with an authenticator and a syncable contacts sync
	 * adapter of its type, which ModelContactAccount.loadAccounts reads.
	 */
	public static void addAccounts(Context ctx, Account... accounts) {
		ShadowAccountManager am = shadowOf(AccountManager.get(ctx));
		for (Account account : accounts) {
			am.addAccount(account);
			am.addAuthenticator(account.type);
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		}
		LinkedHashSet<String> types = new LinkedHashSet<String>();
		for (Account account : AccountManager.get(ctx).getAccounts())
			types.add(account.type);
		SyncAdapterType[] adapters = new SyncAdapterType[types.size()];
		int i = 0;
		for (String type : types)
			adapters[i++] = new SyncAdapterType(ContactsContract.AUTHORITY, type, true, true);
		ShadowContentResolver.setSyncAdapterTypes(adapters);
	}

	/** Tests: inserts a raw contact in the account with a structured name; returns its id. */
	public static long addRawContact(Context ctx, Account account, String given, String family) {
		ContentValues cv = new ContentValues();
		cv.put(RawContacts.ACCOUNT_NAME, account.name);
		cv.put(RawContacts.ACCOUNT_TYPE, account.type);
		long rawId = ContentUris.parseId(ctx.getContentResolver().insert(RawContacts.CONTENT_URI, cv));
		addData(ctx, rawId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, family);
		return rawId;
	}

	/** Tests: inserts a data row; columnsAndValues alternate column names and values. */
	public static long addData(Context ctx, long rawId, String mimetype, Object... columnsAndValues) {
		ContentValues cv = new ContentValues();
		cv.put(Data.RAW_CONTACT_ID, rawId);
		cv.put(Data.MIMETYPE, mimetype);
		for (int i = 0; i < columnsAndValues.length; i += 2)
			cv.put((String) columnsAndValues[i], columnsAndValues[i + 1] == null ? null : columnsAndValues[i + 1].toString());
		return ContentUris.parseId(ctx.getContentResolver().insert(Data.CONTENT_URI, cv));
	}

	/** Tests: the contact id a raw contact is aggregated into. */
	public static long contactId(Context ctx, long rawId) {
		android.database.Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
				new String[] { RawContacts.CONTACT_ID }, null, null, null);
		long id = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return id;
	}
}
