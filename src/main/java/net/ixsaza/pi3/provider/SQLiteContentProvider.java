/*
 * Every write entry point reads caller_is_syncadapter from the uri, opens the writable database,
 * begins a transaction, calls the matching hook and commits only if the hook returns without
 * throwing. After the commit, notifyChange runs only when something changed, asking for a network
 * sync unless the caller is a sync adapter. applyBatch hands each operation back to this
 * provider's own insert, update or delete, so those run as nested transactions inside the batch's
 * transaction.
 */
package net.ixsaza.pi3.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

import net.ixsaza.pi3.provider.calendar.QueryParameterUtils;

/**
 * A content provider backed by one SQLite database. Each insert, update, delete, batch and bulk
 * insert runs in a transaction; subclasses do the work in the *InTransaction methods and are told
 * with notifyChange once a write has changed something.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	/**
	 * Query parameter read from each write uri; when it is absent the caller counts as not a sync
	 * adapter.
	 */
	private static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

	private SQLiteOpenHelper mOpenHelper;
	/**
	 * Set again by every beginTransaction, so the hooks can use the database of the call in
	 * progress.
	 */
	protected SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database itself is opened on the first getWritableDatabase
		// in beginTransaction.
		mOpenHelper = getDatabaseHelper(getContext());
		return true;
	}

	protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

	public SQLiteOpenHelper getDatabaseHelper() {
		return mOpenHelper;
	}

	protected abstract Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter);

	protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean callerIsSyncAdapter);

	protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter);

	protected abstract void notifyChange(boolean syncToNetwork);

	private boolean isCallerSyncAdapter(Uri uri) {
		return QueryParameterUtils.readBooleanQueryParameter(uri, CALLER_IS_SYNCADAPTER, false);
	}

	private SQLiteDatabase beginTransaction() {
		// Opening here may run the helper's onCreate and onOpen on the first write.
		mDb = mOpenHelper.getWritableDatabase();
		mDb.beginTransaction();
		return mDb;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		boolean callerIsSyncAdapter = isCallerSyncAdapter(uri);
		SQLiteDatabase db = beginTransaction();
		Uri result;
		try {
			result = insertInTransaction(uri, values, callerIsSyncAdapter);
			// Skipped when the hook throws; endTransaction then rolls back, the exception
			// propagates and notifyChange is not called.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (result != null) {
			// A sync adapter write passes false, for example a uri with
			// caller_is_syncadapter=true, so the change is not synced back.
			notifyChange(!callerIsSyncAdapter);
		}
		return result;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		boolean callerIsSyncAdapter = isCallerSyncAdapter(uri);
		SQLiteDatabase db = beginTransaction();
		int count = 0;
		try {
			// All rows share one transaction; a row that throws rolls back the rows already
			// counted as well.
			for (ContentValues v : values) {
				if (insertInTransaction(uri, v, callerIsSyncAdapter) != null) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyChange(!callerIsSyncAdapter);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		boolean callerIsSyncAdapter = isCallerSyncAdapter(uri);
		SQLiteDatabase db = beginTransaction();
		int count;
		try {
			count = updateInTransaction(uri, values, selection, selectionArgs, callerIsSyncAdapter);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// A count of 0 sends no notification.
		if (count > 0) {
			notifyChange(!callerIsSyncAdapter);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		boolean callerIsSyncAdapter = isCallerSyncAdapter(uri);
		SQLiteDatabase db = beginTransaction();
		int count;
		try {
			count = deleteInTransaction(uri, selection, selectionArgs, callerIsSyncAdapter);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyChange(!callerIsSyncAdapter);
		}
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// Each operation's own insert, update or delete nests a transaction in this one and sends
		// its own notification; with SQLiteDatabase's nested transactions, one that ends without
		// success makes the whole batch roll back.
		SQLiteDatabase db = beginTransaction();
		ContentProviderResult[] results = new ContentProviderResult[operations.size()];
		try {
			for (int i = 0; i < results.length; i++) {
				// results is passed in so an operation can use the results of earlier ones as back
				// references.
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return results;
	}
}
