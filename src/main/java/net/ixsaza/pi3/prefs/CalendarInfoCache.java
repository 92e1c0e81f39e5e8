/*
 * Caches each calendar's color and icon from the PICalendarInfo provider table in two maps keyed
 * by calendar id. getInstance builds a new cache with a full query when none exists, or when more
 * than REFRESH_EVERY milliseconds have passed since the last build. setColorIcon changes the maps
 * and replaces the provider row for that id.
 */
package net.ixsaza.pi3.prefs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import net.ixsaza.pi3contract.provider.PIContract;

/**
 * Cache and manage calendar colors and icons.
 */
public class CalendarInfoCache {
	// private static instance
	static private CalendarInfoCache msSingleton = null;
	/**
	 * Time of the last rebuild in epoch milliseconds; 0 forces a build on the first call.
	 */
	static private long msLastRefresh = 0;
	static private final long REFRESH_EVERY = 60000;
	
	// instancer
	static public CalendarInfoCache getInstance(Context ctx) {
		// reget object
		if (msSingleton == null || System.currentTimeMillis() - msLastRefresh > REFRESH_EVERY) {
			// A stale cache is replaced by a new object, not refreshed in place, so callers still
			// holding the old reference keep old data.
			msSingleton = new CalendarInfoCache(ctx);
			msLastRefresh = System.currentTimeMillis();
		}

		return msSingleton;
	}
	
	// instance vars
	// calendar_id -> color
	HashMap<Long, Integer> mColors;
	// calendar_id -> icon
	HashMap<Long, String> mIcons;
	
	// readers/writers
	Context mCtx;
	
	// private constructor
	private CalendarInfoCache(Context ctx) {
		mCtx = ctx.getApplicationContext();
		
		// init data
		mColors = new HashMap<>();
		mIcons = new HashMap<>();
		
		// peel out data
		ContentResolver cr = mCtx.getContentResolver();
		// The projection order fixes the column indexes 0, 1 and 2 read below; a null cursor just
		// leaves both maps empty.
		Cursor cursor = cr.query(
				PIContract.PICalendarInfo.CONTENT_URI,
				new String[] { "calendar_id", "calendar_icon", "calendar_color" },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long calendar_id = cursor.getLong(0);
					String icon = cursor.getString(1);
					int color = cursor.getInt(2);
					
					// If the table holds several rows for one id, the last row read wins.
					mColors.put(calendar_id, color);
					mIcons.put(calendar_id, icon);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}
	
	// public methods
	public int getColor(long calendar_id) {
		// An unknown id gives 0, which cannot be told apart from a stored color of 0.
		return mColors.containsKey(calendar_id) ? mColors.get(calendar_id) : 0;		
	}
	public String getIcon(long calendar_id) {
		return mIcons.containsKey(calendar_id) ? mIcons.get(calendar_id) : null;
	}
	public void setColorIcon(long calendar_id, int color, String icon) {
		// set data
		mColors.put(calendar_id, color);
		mIcons.put(calendar_id, icon);
		
		// write to db
		ContentResolver cr = mCtx.getContentResolver();
		
		// Deleting first and then inserting keeps at most one row per id written here; the numeric
		// id is placed directly into the selection.
		cr.delete(PIContract.PICalendarInfo.CONTENT_URI, "calendar_id=" + calendar_id, null);
		
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", calendar_id);
		cv.put("calendar_color", color);
		cv.put("calendar_icon", icon);
		
		cr.insert(PIContract.PICalendarInfo.CONTENT_URI, cv);
	}
}
