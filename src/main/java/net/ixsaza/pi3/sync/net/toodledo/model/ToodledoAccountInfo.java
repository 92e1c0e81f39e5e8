/*
 * Holds the account data parsed from the server's account JSON: the pro flag, a time zone shift,
 * and the last edit and delete times for each kind of data. The sync code compares these times
 * with the account's last server change, so it can skip kinds of data that haven't changed. The
 * server time is set separately through setServerTime.
 */
package net.ixsaza.pi3.sync.net.toodledo.model;

import android.util.Log;

import org.json.JSONObject;

public class ToodledoAccountInfo {
	public void setServerTime(long iTime) {
		mServerTime = iTime;
	}
	public long getServerTime() {
		return mServerTime; 
	}
	public boolean isPro() { 
		return mPro; 
	}
	/**
	 * Converts half-hour steps to millis: a shift of 3 gives 3 × 30 × 60 × 1000 = 5,400,000 ms,
	 * and negative shifts give negative values.
	 */
	public long getTimeZoneDiff() { 
		return mUserTimezoneShift * 30L * 60L * 1000L; 
	}

	public static final String JSON_PRO = "pro";
	public static final String JSON_TIMEZONE = "timezone";
	public static final String JSON_EDIT_TASK = "lastedit_task";
	public static final String JSON_DELETE_TASK = "lastdelete_task";
	public static final String JSON_EDIT_NOTE = "lastedit_notebook";
	public static final String JSON_DELETE_NOTE = "lastdelete_notebook";
	public static final String JSON_EDIT_FOLDER = "lastedit_folder";
	public static final String JSON_EDIT_CONTEXT = "lastedit_context";

	
	/** full service flag */
	boolean mPro; 
	/** user-specific timezone offset in half-hour intervals */
	int mUserTimezoneShift;
	/** user last change times for data changes, in millis */
	public long mLastTaskEdit;
	public long mLastTaskDelete;
	public long mLastNoteEdit; 
	public long mLastNoteDelete;
	public long mLastFolderEdit;
	public long mLastContextEdit;
	/** server time */
	long mServerTime;

	/**
	 * Keys are read in order; a missing or non-numeric key throws, which is logged, and every
	 * later field keeps 0. A time of 0 isn't greater than a last server change of 0 or more, so
	 * that kind of data is skipped.
	 */
	public ToodledoAccountInfo(JSONObject iAccount) {
		try {
			mPro = iAccount.getInt(JSON_PRO) != 0;
			mUserTimezoneShift = iAccount.getInt(JSON_TIMEZONE);
    		/* server sends seconds, converted to millis */
    		mLastTaskEdit = iAccount.getLong(JSON_EDIT_TASK) * 1000;
    		// Example: 1,600 seconds becomes 1,600,000 ms.
    		mLastTaskDelete = iAccount.getLong(JSON_DELETE_TASK) * 1000;
			mLastNoteEdit = iAccount.getLong(JSON_EDIT_NOTE) * 1000;
			mLastNoteDelete= iAccount.getLong(JSON_DELETE_NOTE) * 1000;
			mLastFolderEdit= iAccount.getLong(JSON_EDIT_FOLDER) * 1000;
			mLastContextEdit= iAccount.getLong(JSON_EDIT_CONTEXT) * 1000;
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}
}
