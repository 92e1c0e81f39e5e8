package net.ixsaza.pi3contract.shared;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Cursor-to-ContentValues copies and a per-table insert helper. A column missing from the cursor
 * or holding NULL is left out of the values.
 */
public class PIDatabaseUtils {

	/**
	 * Inserts rows into one table of the given database.
	 */
	public static class InsertHelper {
		private final SQLiteDatabase mDb;
		private final String mTable;

		public InsertHelper(SQLiteDatabase db, String table) {
			mDb = db;
			mTable = table;
		}

		/**
		 * Returns the new row id, or -1 on failure.
		 */
		public long insert(ContentValues values) {
			return mDb.insert(mTable, null, values);
		}
	}

	public static void cursorIntToContentValuesIfPresent(Cursor cursor, ContentValues values, String column) {
		DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, column);
	}

	public static void cursorLongToContentValuesIfPresent(Cursor cursor, ContentValues values, String column) {
		DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, column);
	}

	public static void cursorStringToContentValuesIfPresent(Cursor cursor, ContentValues values, String column) {
		DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, column);
	}

	public static void cursorDoubleToContentValuesIfPresent(Cursor cursor, ContentValues values, String column) {
		DatabaseUtils.cursorDoubleToContentValuesIfPresent(cursor, values, column);
	}

	public static void cursorFloatToContentValuesIfPresent(Cursor cursor, ContentValues values, String column) {
		DatabaseUtils.cursorFloatToContentValuesIfPresent(cursor, values, column);
	}
}
