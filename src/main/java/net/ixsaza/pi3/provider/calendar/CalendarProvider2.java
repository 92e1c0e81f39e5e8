/*
 * Turns content URIs into work on the calendar tables and views. Inserts, updates and deletes run
 * through the transaction hooks of the base provider; each one marks the events it touches dirty,
 * drops the expanded Instances span and raises mAlarmsChanged. sendChange then rebuilds the alarms
 * and sends one notification, and inside applyBatch this happens once for the whole batch.
 * Instance queries first expand the asked span with the shared CalendarInstancesHelper, inside a
 * transaction on the writable database. scheduleNextAlarm also runs at start, on time or zone
 * changes and from its own daily broadcast, and backup and restore copy the database file itself.
 */
package net.ixsaza.pi3.provider.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.ical.values.RRule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.ixsaza.pi3.provider.SQLiteContentProvider;
import net.ixsaza.pi3.provider.calendar.CalendarDatabaseHelper.Tables;
import net.ixsaza.pi3.provider.calendar.CalendarDatabaseHelper.Views;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * The app's own calendar provider (authority net.ixsaza.pi3.provider.calendar), in the
 * vocabulary of the platform's CalendarContract.
 * <p>
 * Sync rules: URIs with caller_is_syncadapter=true come from a sync engine. A change to an event
 * (or to its reminders, attendees or properties) by anyone else marks the event dirty=1; their
 * delete of an event that has a _sync_id only sets deleted=1, so the sync can tell the server
 * (and an undo can set it back), while other deletes and all deletes by sync engines remove the
 * row. Event alarms: for each reminder (method 1) of an occurrence in a visible calendar a
 * CalendarAlerts row is made at begin - minutes, and each coming alarm time is armed with
 * CalendarAlerts.scheduleAlarm.
 */
public class CalendarProvider2 extends SQLiteContentProvider {
	/**
	 * Match codes from sUriMatcher; each _ID code pairs with its collection code, and getTable,
	 * isIdMatch and isEventChild group them by those pairs.
	 */
	private static final int CALENDARS = 1;
	private static final int CALENDARS_ID = 2;
	private static final int EVENTS = 3;
	private static final int EVENTS_ID = 4;
	private static final int REMINDERS = 5;
	private static final int REMINDERS_ID = 6;
	private static final int ATTENDEES = 7;
	private static final int ATTENDEES_ID = 8;
	private static final int EXTENDED_PROPERTIES = 9;
	private static final int EXTENDED_PROPERTIES_ID = 10;
	private static final int CALENDAR_ALERTS = 11;
	private static final int CALENDAR_ALERTS_ID = 12;
	private static final int INSTANCES = 20;
	private static final int INSTANCES_BY_DAY = 21;
	private static final int EVENT_DAYS = 22;
	private static final int BACKUP = 30;
	private static final int RESTORE = 31;

	/**
	 * Sent by scheduleNextAlarm to this package one day ahead; mIntentReceiver catches it and
	 * works out the alarms again.
	 */
	private static final String ACTION_CHECK_NEXT_ALARM = "net.ixsaza.pi3.provider.calendar.CHECK_NEXT_ALARM";
	/**
	 * Alarms are made for the coming day; an alarm missed by up to this much still rings.
	 */
	private static final long ALARM_SLACK = 2 * 60 * 60 * 1000L;
	/**
	 * Day number of 1970-01-01 in the startDay/endDay counting of the Instances table, so millis 0
	 * falls on day 2440588.
	 */
	private static final int EPOCH_JULIAN_DAY = 2440588;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String authority = PIOwnCalendarContract.AUTHORITY;
		sUriMatcher.addURI(authority, "calendars", CALENDARS);
		sUriMatcher.addURI(authority, "calendars/#", CALENDARS_ID);
		sUriMatcher.addURI(authority, "events", EVENTS);
		sUriMatcher.addURI(authority, "events/#", EVENTS_ID);
		sUriMatcher.addURI(authority, "reminders", REMINDERS);
		sUriMatcher.addURI(authority, "reminders/#", REMINDERS_ID);
		sUriMatcher.addURI(authority, "attendees", ATTENDEES);
		sUriMatcher.addURI(authority, "attendees/#", ATTENDEES_ID);
		sUriMatcher.addURI(authority, "extendedproperties", EXTENDED_PROPERTIES);
		sUriMatcher.addURI(authority, "extendedproperties/#", EXTENDED_PROPERTIES_ID);
		sUriMatcher.addURI(authority, "calendar_alerts", CALENDAR_ALERTS);
		sUriMatcher.addURI(authority, "calendar_alerts/#", CALENDAR_ALERTS_ID);
		// The two # segments are read back by position in queryInstances (segments 2 and 3), so
		// these three paths must keep four segments.
		sUriMatcher.addURI(authority, "instances/when/#/#", INSTANCES);
		sUriMatcher.addURI(authority, "instances/whenbyday/#/#", INSTANCES_BY_DAY);
		sUriMatcher.addURI(authority, "instances/groupbyday/#/#", EVENT_DAYS);
		// backup and restore are served through query, with their file names passed as query
		// parameters.
		sUriMatcher.addURI(authority, "backup", BACKUP);
		sUriMatcher.addURI(authority, "restore", RESTORE);
	}

	private Context mContext;
	private ContentResolver mContentResolver;
	private CalendarDatabaseHelper mDbHelper;
	/**
	 * Shared by every thread; its public methods are synchronized, so one expansion runs at a
	 * time.
	 */
	private final CalendarInstancesHelper mInstancesHelper = new CalendarInstancesHelper();

	/**
	 * Set only for the thread inside applyBatch, so notifyChange from other threads still sends at
	 * once; the volatile flags below are shared by all threads.
	 */
	private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<Boolean>();
	private volatile boolean mChangedInBatch;
	private volatile boolean mSyncToNetworkInBatch;
	/**
	 * Raised by any write that can move an alarm; sendChange clears it and calls scheduleNextAlarm
	 * once for all of them.
	 */
	private volatile boolean mAlarmsChanged;

	/**
	 * Clock changes, zone changes and the daily check all lead to the same full alarm rebuild.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("PIA3", "CalendarProvider:onReceive() " + intent.getAction());
			scheduleNextAlarm();
		}
	};

	@Override
	public boolean onCreate() {
		super.onCreate();
		// Any runtime failure during setup is logged and makes onCreate report false.
		try {
			mContext = getContext();
			mContentResolver = mContext.getContentResolver();
			mDbHelper = (CalendarDatabaseHelper) getDatabaseHelper();

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			filter.addAction(ACTION_CHECK_NEXT_ALARM);
			mContext.registerReceiver(mIntentReceiver, filter);

			// The first run arms the coming day's alarms and the next daily check.
			scheduleNextAlarm();
			return true;
		} catch (RuntimeException e) {
			Log.e("PIA3", "Cannot start calendar provider", e);
			return false;
		}
	}

	@Override
	protected SQLiteOpenHelper getDatabaseHelper(Context context) {
		// Hands the base provider the shared helper instance; onCreate casts it back to
		// CalendarDatabaseHelper.
		return CalendarDatabaseHelper.getInstance(context);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI.
		return null;
	}

	/**
	 * True when the values' rrule (one rule a line, without the "RRULE:" name) parses.
	 */
	public static boolean validateRecurrenceRule(ContentValues values) {
		// Null or empty rrule counts as valid.
		String rrule = values.getAsString("rrule");
		if (!TextUtils.isEmpty(rrule)) {
			for (String recur : rrule.split("\n")) {
				try {
					// Lines are stored without the property name, so "FREQ=WEEKLY;BYDAY=MO" is
					// parsed as "RRULE:FREQ=WEEKLY;BYDAY=MO"; the first line that fails to parse
					// makes the whole value invalid.
					new RRule("RRULE:" + recur);
				} catch (Exception e) {
					Log.w("PIA3", "Invalid recurrence rule: " + recur);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Null for instances, backup, restore and unknown URIs; insert, update and delete return at
	 * once on null.
	 */
	private static String getTable(int match) {
		switch (match) {
		case CALENDARS:
		case CALENDARS_ID:
			return Tables.CALENDARS;
		case EVENTS:
		case EVENTS_ID:
			return Tables.EVENTS;
		case REMINDERS:
		case REMINDERS_ID:
			return Tables.REMINDERS;
		case ATTENDEES:
		case ATTENDEES_ID:
			return Tables.ATTENDEES;
		case EXTENDED_PROPERTIES:
		case EXTENDED_PROPERTIES_ID:
			return Tables.EXTENDED_PROPERTIES;
		case CALENDAR_ALERTS:
		case CALENDAR_ALERTS_ID:
			return Tables.CALENDAR_ALERTS;
		default:
			return null;
		}
	}

	private static boolean isIdMatch(int match) {
		switch (match) {
		case CALENDARS_ID:
		case EVENTS_ID:
		case REMINDERS_ID:
		case ATTENDEES_ID:
		case EXTENDED_PROPERTIES_ID:
		case CALENDAR_ALERTS_ID:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Rows that hang off an event by event_id; changing them also changes their parent event
	 * through updateEvents.
	 */
	private static boolean isEventChild(int match) {
		switch (match) {
		case REMINDERS:
		case REMINDERS_ID:
		case ATTENDEES:
		case ATTENDEES_ID:
		case EXTENDED_PROPERTIES:
		case EXTENDED_PROPERTIES_ID:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Keeps only the values the table has a column for: event values read back from the views
	 * also carry calendar columns (account_name, cal_sync1, ...).
	 */
	private ContentValues filterColumns(String table, ContentValues values) {
		ContentValues result = new ContentValues(values);
		HashSet<String> columns = mDbHelper.getColumns(table);
		// Loops over the caller's keys while removing from the copy, so the loop never walks a map
		// it is changing.
		for (String key : values.keySet()) {
			if (!columns.contains(key)) {
				result.remove(key);
			}
		}
		return result;
	}

	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {
		int match = sUriMatcher.match(uri);
		String table = getTable(match);
		// Inserting at an id URI is refused, as is any URI without a table.
		if (table == null || isIdMatch(match)) {
			return null;
		}
		values = filterColumns(table, values);

		if (match == EVENTS) {
			// Only writes that do not come from a sync engine make the event dirty.
			if (!callerIsSyncAdapter) {
				values.put("dirty", 1);
			}
			// An exception named by its series' _sync_id is tied to the series' row as well
			String originalSyncId = values.getAsString("original_sync_id");
			// Runs only when original_id is absent and calendar_id is known; the series is looked
			// up by _sync_id within that same calendar, and with no match original_id stays unset.
			if (!TextUtils.isEmpty(originalSyncId) && values.get("original_id") == null && values.get("calendar_id") != null) {
				Cursor c = mDb.query(Tables.EVENTS, new String[] { "_id" }, "_sync_id=? AND calendar_id=?",
						new String[] { originalSyncId, values.getAsString("calendar_id") }, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						values.put("original_id", c.getLong(0));
					}
					c.close();
				}
			}
			// Done before the insert, so the next instance query or alarm rebuild includes the new
			// event.
			mInstancesHelper.invalidate();
			mAlarmsChanged = true;
		}

		long id = mDb.insert(table, null, values);
		// SQLiteDatabase.insert gives -1 on failure, which is reported as a null URI.
		if (id < 0) {
			return null;
		}
		if (isEventChild(match)) {
			ArrayList<Long> eventIds = new ArrayList<Long>();
			// event_id may be missing from the values; updateEvents skips null ids.
			eventIds.add(values.getAsLong("event_id"));
			updateEvents(match, eventIds, callerIsSyncAdapter);
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
		int match = sUriMatcher.match(uri);
		String table = getTable(match);
		if (table == null) {
			return 0;
		}
		// Limits the change to the row whose id is the URI's second path segment, together with
		// any caller selection.
		if (isIdMatch(match)) {
			selection = DatabaseUtils.concatenateWhere("_id=?", selection);
			selectionArgs = QueryParameterUtils.insertSelectionArg(selectionArgs, uri.getPathSegments().get(1));
		}
		values = filterColumns(table, values);
		if (match == EVENTS || match == EVENTS_ID) {
			// dirty is put in before the empty check, so for a non-sync caller an event update
			// whose columns were all filtered out still writes dirty=1.
			if (!callerIsSyncAdapter) {
				values.put("dirty", 1);
			}
			mInstancesHelper.invalidate();
			mAlarmsChanged = true;
		} else if (match == CALENDARS || match == CALENDARS_ID) {
			// Alarms ring for visible calendars only
			mAlarmsChanged = true;
		}
		// SQLiteDatabase.update rejects empty values, so nothing is written and 0 is returned.
		if (values.size() == 0) {
			return 0;
		}

		if (isEventChild(match)) {
			// Parents are read before the update, because the update may move rows to another
			// event; a new event_id is added so that both the old and the new parent are updated.
			ArrayList<Long> eventIds = getEventIds(table, selection, selectionArgs);
			if (values.containsKey("event_id")) {
				eventIds.add(values.getAsLong("event_id"));
			}
			int count = mDb.update(table, values, selection, selectionArgs);
			updateEvents(match, eventIds, callerIsSyncAdapter);
			return count;
		}
		return mDb.update(table, values, selection, selectionArgs);
	}

	@Override
	protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
		int match = sUriMatcher.match(uri);
		String table = getTable(match);
		if (table == null) {
			return 0;
		}
		if (isIdMatch(match)) {
			selection = DatabaseUtils.concatenateWhere("_id=?", selection);
			selectionArgs = QueryParameterUtils.insertSelectionArg(selectionArgs, uri.getPathSegments().get(1));
		}

		// Events and calendars change the expanded instances; alerts only need their rows removed;
		// the default covers the event children.
		switch (match) {
		case EVENTS:
		case EVENTS_ID:
			mInstancesHelper.invalidate();
			mAlarmsChanged = true;
			// Events go through deleteEvents so that the sync rules decide between marking and
			// removing.
			return deleteEvents(selection, selectionArgs, callerIsSyncAdapter);
		case CALENDARS:
		case CALENDARS_ID:
			// The triggers take the calendars' events along
			mInstancesHelper.invalidate();
			mAlarmsChanged = true;
			return mDb.delete(table, selection, selectionArgs);
		case CALENDAR_ALERTS:
		case CALENDAR_ALERTS_ID:
			return mDb.delete(table, selection, selectionArgs);
		default: {
			// The parent ids are read before the rows are gone.
			ArrayList<Long> eventIds = getEventIds(table, selection, selectionArgs);
			int count = mDb.delete(table, selection, selectionArgs);
			updateEvents(match, eventIds, callerIsSyncAdapter);
			return count;
		}
		}
	}

	/**
	 * Collects the matching ids first, then handles each event alone; the count covers only the
	 * selected events, not the exceptions removed with them.
	 */
	private int deleteEvents(String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> syncIds = new ArrayList<String>();
		Cursor c = mDb.query(Tables.EVENTS, new String[] { "_id", "_sync_id" }, selection, selectionArgs, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
				// A null _sync_id comes back as null, which TextUtils.isEmpty treats like an empty
				// id.
				syncIds.add(c.getString(1));
			}
			c.close();
		}

		int count = 0;
		for (int i = 0; i < ids.size(); i++) {
			String[] idArgs = new String[] { ids.get(i) };
			// Example: a user deleting an event with _sync_id "abc" gets deleted=1 and dirty=1 and
			// a count of 1; the same event deleted by a sync engine is removed outright.
			if (!callerIsSyncAdapter && !TextUtils.isEmpty(syncIds.get(i))) {
				// Kept for the sync to tell the server, marked deleted
				ContentValues values = new ContentValues();
				values.put("deleted", 1);
				values.put("dirty", 1);
				count += mDb.update(Tables.EVENTS, values, "_id=?", idArgs);
				// Exceptions made here and never synced go for good
				mDb.delete(Tables.EVENTS, "original_id=? AND (_sync_id IS NULL OR _sync_id='')", idArgs);
				// Its alert rows go now, because scheduleNextAlarm does not remove snoozed, fired
				// or dismissed ones.
				mDb.delete(Tables.CALENDAR_ALERTS, "event_id=?", idArgs);
			} else {
				count += mDb.delete(Tables.EVENTS, "_id=?", idArgs);
				// Every exception tied to the event by original_id goes along with it.
				mDb.delete(Tables.EVENTS, "original_id=?", idArgs);
			}
		}
		return count;
	}

	private ArrayList<Long> getEventIds(String table, String selection, String[] selectionArgs) {
		ArrayList<Long> eventIds = new ArrayList<Long>();
		// Distinct query, so each parent event appears once even when many child rows match.
		Cursor c = mDb.query(true, table, new String[] { "event_id" }, selection, selectionArgs, null, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				eventIds.add(c.getLong(0));
			}
			c.close();
		}
		return eventIds;
	}

	/**
	 * After a change to reminders, attendees or properties: their events become dirty unless a
	 * sync engine made the change, and hasAlarm follows the reminders.
	 */
	private void updateEvents(int match, ArrayList<Long> eventIds, boolean callerIsSyncAdapter) {
		boolean reminders = (match == REMINDERS || match == REMINDERS_ID);
		for (Long eventId : eventIds) {
			if (eventId == null) {
				continue;
			}
			// Passed as bind arguments, so the id is never spliced into the SQL text.
			Object[] args = new Object[] { eventId };
			if (!callerIsSyncAdapter) {
				mDb.execSQL("UPDATE " + Tables.EVENTS + " SET dirty=1 WHERE _id=?", args);
			}
			if (reminders) {
				// EXISTS yields 1 or 0, so hasAlarm is 1 while the event has any reminder and 0
				// after its last one is deleted.
				mDb.execSQL("UPDATE " + Tables.EVENTS + " SET hasAlarm=EXISTS (SELECT 1 FROM " + Tables.REMINDERS
						+ " WHERE event_id=?) WHERE _id=?", new Object[] { eventId, eventId });
			}
		}
		if (reminders) {
			// Reminder changes move alarm times, so the next sendChange rebuilds them.
			mAlarmsChanged = true;
		}
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// One notification and one alarm check for the whole batch
		mApplyingBatch.set(Boolean.TRUE);
		try {
			return super.applyBatch(operations);
		} finally {
			// The finally block also runs when an operation throws, so changes made before the
			// failure are still announced.
			mApplyingBatch.set(Boolean.FALSE);
			if (mChangedInBatch) {
				mChangedInBatch = false;
				// The flags are read and cleared before sending, so the next batch starts clean.
				boolean syncToNetwork = mSyncToNetworkInBatch;
				mSyncToNetworkInBatch = false;
				sendChange(syncToNetwork);
			}
		}
	}

	@Override
	protected void notifyChange(boolean syncToNetwork) {
		// Inside a batch on this thread the change is only recorded; syncToNetwork is ORed, so one
		// operation that asks for a sync makes the single batch notification ask for it too.
		if (Boolean.TRUE.equals(mApplyingBatch.get())) {
			mChangedInBatch = true;
			mSyncToNetworkInBatch |= syncToNetwork;
			return;
		}
		sendChange(syncToNetwork);
	}

	private void sendChange(boolean syncToNetwork) {
		// Alarms are rebuilt before observers are told, so they see the new CalendarAlerts rows.
		if (mAlarmsChanged) {
			mAlarmsChanged = false;
			scheduleNextAlarm();
		}
		// The events URI is the one observers watch; cursors watch the whole authority
		mContentResolver.notifyChange(PIOwnCalendarContract.Events.CONTENT_URI, null, syncToNetwork);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int match = sUriMatcher.match(uri);
		// The id condition goes into the builder's own where clause, which comes ahead of the
		// caller's selection, so its argument is put in with the others.
		if (isIdMatch(match)) {
			qb.appendWhere("_id=?");
			selectionArgs = QueryParameterUtils.insertSelectionArg(selectionArgs, uri.getPathSegments().get(1));
		}

		switch (match) {
		case EVENTS:
		case EVENTS_ID:
			// Events are read through the view, which adds calendar columns; filterColumns drops
			// those columns again when such rows are written back.
			qb.setTables(Views.EVENTS);
			break;
		case CALENDAR_ALERTS:
		case CALENDAR_ALERTS_ID:
			qb.setTables(Views.CALENDAR_ALERTS);
			break;
		case CALENDARS:
		case CALENDARS_ID:
		case REMINDERS:
		case REMINDERS_ID:
		case ATTENDEES:
		case ATTENDEES_ID:
		case EXTENDED_PROPERTIES:
		case EXTENDED_PROPERTIES_ID:
			qb.setTables(getTable(match));
			break;
		case INSTANCES:
		case INSTANCES_BY_DAY:
		case EVENT_DAYS:
			return queryInstances(qb, match, uri, projection, selection, selectionArgs, sortOrder);
		case BACKUP:
			// Returns a cursor holding the backup file's path, or null when the copy fails.
			return doBackup(uri.getQueryParameter("backup_prefix"));
		case RESTORE:
			// Restore gives no cursor, and it throws when the copy fails.
			doRestore(uri.getQueryParameter("restore_file_name"));
			return null;
		default:
			return null;
		}

		// All plain reads share one notification URI, the whole authority, the same as instance
		// queries.
		Cursor c = qb.query(mDbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		if (c != null) {
			c.setNotificationUri(mContentResolver, PIOwnCalendarContract.CONTENT_URI);
		}
		return c;
	}

	/**
	 * Occurrences overlapping instances/when/beginMs/endMs or instances/whenbyday/startDay/endDay,
	 * with their event's and calendar's columns; instances/groupbyday gives the distinct rows of
	 * the projection (startDay, endDay) instead.
	 */
	private Cursor queryInstances(SQLiteQueryBuilder qb, int match, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		List<String> segments = uri.getPathSegments();
		// For instances/when/10/20 the segments are instances, when, 10 and 20; the # patterns
		// admit digits only, so parseLong sees a number.
		long first = Long.parseLong(segments.get(2));
		long last = Long.parseLong(segments.get(3));
		long begin;
		long end;
		if (match == INSTANCES) {
			begin = first;
			end = last;
			// Overlap test: an occurrence is kept when it begins no later than the span's end and
			// ends no earlier than its start.
			qb.appendWhere("begin<=? AND end>=?");
		} else {
			// Local days lie within a day of the UTC ones
			begin = (first - EPOCH_JULIAN_DAY - 1) * CalendarInstancesHelper.DAY_IN_MILLIS;
			end = (last - EPOCH_JULIAN_DAY + 2) * CalendarInstancesHelper.DAY_IN_MILLIS;
			qb.appendWhere("startDay<=? AND endDay>=?");
		}
		selectionArgs = QueryParameterUtils.insertSelectionArg(selectionArgs, String.valueOf(first));
		selectionArgs = QueryParameterUtils.insertSelectionArg(selectionArgs, String.valueOf(last));
		qb.setTables(Views.INSTANCES);
		// groupbyday returns one row per distinct projected value, such as each startDay that has
		// any occurrence.
		qb.setDistinct(match == EVENT_DAYS);
		if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = (match == EVENT_DAYS) ? "startDay" : "begin ASC";
		}

		// Writable, because the expansion rewrites the Instances table.
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor c;
		// acquireInstanceRange needs the caller to hold a transaction; the query runs in it too.
		db.beginTransaction();
		try {
			mInstancesHelper.acquireInstanceRange(db, begin, end);
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			// Read while the expanded rows cannot change
			c.getCount();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		c.setNotificationUri(mContentResolver, PIOwnCalendarContract.CONTENT_URI);
		return c;
	}

	/**
	 * Makes the CalendarAlerts rows of the coming day from the reminders and arms their times.
	 * Scheduled rows still at their reminder's time are made anew, so moved or deleted events
	 * and reminders drop theirs; snoozed, fired and dismissed rows stay.
	 */
	void scheduleNextAlarm() {
		long now = System.currentTimeMillis();
		// Alarms from up to ALARM_SLACK ago are still made, so a short downtime does not lose
		// them.
		long windowStart = now - ALARM_SLACK;
		long windowEnd = now + CalendarInstancesHelper.DAY_IN_MILLIS;
		ArrayList<Long> alarmTimes = new ArrayList<Long>();

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Only scheduled rows whose alarmTime still equals begin-minutes*60000 are removed; a
			// snoozed row has another alarmTime and stays, as do rows before the window.
			db.delete(Tables.CALENDAR_ALERTS, "state=0 AND alarmTime=begin-minutes*60000 AND alarmTime>=?",
					new String[] { String.valueOf(windowStart) });
			// The expansion is pushed out by the longest reminder: with now=T and a 1440-minute
			// reminder it reaches T plus two days, so an occurrence two days away still gets
			// tomorrow's alarm.
			long maxMinutes = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(minutes),0) FROM " + Tables.REMINDERS, null);
			mInstancesHelper.acquireInstanceRange(db, windowStart, windowEnd + maxMinutes * 60000);
			// Example: a 10:00 occurrence with a 30-minute reminder gets alarmTime 9:30; NOT
			// EXISTS skips any event, begin and minutes already there, so a rerun adds no
			// duplicates, and end>=now leaves out occurrences already over.
			db.execSQL("INSERT INTO " + Tables.CALENDAR_ALERTS
					+ " (event_id,begin,end,alarmTime,creationTime,receivedTime,notifyTime,state,minutes)"
					+ " SELECT " + Views.INSTANCES + ".event_id,begin,end,begin-minutes*60000,?,0,0,0,minutes"
					+ " FROM " + Views.INSTANCES + " JOIN " + Tables.REMINDERS
					+ " ON (" + Tables.REMINDERS + ".event_id=" + Views.INSTANCES + ".event_id)"
					+ " WHERE visible=1 AND method=1 AND begin-minutes*60000>=? AND begin-minutes*60000<=? AND end>=?"
					+ " AND NOT EXISTS (SELECT 1 FROM " + Tables.CALENDAR_ALERTS + " a WHERE a.event_id=" + Views.INSTANCES
					+ ".event_id AND a.begin=" + Views.INSTANCES + ".begin AND a.minutes=" + Tables.REMINDERS + ".minutes)",
					new Object[] { now, windowStart, windowEnd, now });
			// Looks back a whole day, further than windowStart, so scheduled rows missed earlier
			// are armed again.
			Cursor c = db.rawQuery("SELECT DISTINCT alarmTime FROM " + Tables.CALENDAR_ALERTS
					+ " WHERE state=0 AND alarmTime>=? AND alarmTime<=?",
					new String[] { String.valueOf(now - CalendarInstancesHelper.DAY_IN_MILLIS), String.valueOf(windowEnd) });
			while (c.moveToNext()) {
				alarmTimes.add(c.getLong(0));
			}
			c.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// One arming per distinct alarm time, however many rows share it.
		for (long alarmTime : alarmTimes) {
			PIOwnCalendarContract.CalendarAlerts.scheduleAlarm(mContext, manager, alarmTime);
		}
		// Look again when the day has passed
		Intent intent = new Intent(ACTION_CHECK_NEXT_ALARM);
		intent.setPackage(mContext.getPackageName());
		// The same intent and request code give the same PendingIntent, so each run replaces the
		// last check; RTC does not wake the device, so the check waits until it is awake.
		manager.set(AlarmManager.RTC, windowEnd, PendingIntent.getBroadcast(mContext, 0, intent, 0));
	}

	/**
	 * Copies the database to a temporary file named from filePrefix; the cursor's one row holds
	 * its path.
	 */
	private Cursor doBackup(String filePrefix) {
		MatrixCursor c = null;
		// The path is read before close, since reading it opens the database.
		File dbFile = new File(mDbHelper.getWritableDatabase().getPath());
		// Closed so that all of it is in the file; the next access opens it again
		mDbHelper.close();
		try {
			// createTempFile puts the file in the default temp directory and throws for a prefix
			// under three characters.
			File dstFile = File.createTempFile(filePrefix, null);
			copyFile(dbFile, dstFile);
			// One column, named "1", holding the absolute path.
			c = new MatrixCursor(new String[] { "1" });
			c.addRow(new String[] { dstFile.getAbsolutePath() });
		} catch (IOException e) {
			Log.e("PIA3", "Calendar backup failed", e);
		}
		return c;
	}

	/**
	 * Puts the given file in place of the database.
	 */
	private void doRestore(String filePathName) {
		File srcFile = new File(filePathName);
		// The path is read before the helper is closed.
		File dbFile = new File(mDbHelper.getWritableDatabase().getPath());
		IOException failure = null;
		mDbHelper.close();
		// When the file is missing nothing is copied and the old database stays, yet the
		// instances, alarms and observers are refreshed below all the same.
		if (srcFile.isFile()) {
			try {
				// SQLiteDatabase.deleteDatabase also removes the journal and WAL files, so none of
				// them is applied over the copied file.
				SQLiteDatabase.deleteDatabase(dbFile);
				copyFile(srcFile, dbFile);
			} catch (IOException e) {
				Log.e("PIA3", "Calendar restore failed", e);
				failure = e;
			}
		}
		// The restored data has other events, so the expanded span and the alarms are rebuilt from
		// it.
		mInstancesHelper.invalidate();
		mAlarmsChanged = true;
		sendChange(false);
		if (failure != null) {
			// Thrown only after observers have been told, so they reread whatever database is now
			// in place.
			throw new IllegalStateException("Calendar restore failed", failure);
		}
	}

	/**
	 * Copies srcFile over dstFile; both streams are closed whatever happens.
	 */
	public static void copyFile(File srcFile, File dstFile) throws IOException {
		InputStream input = new FileInputStream(srcFile);
		try {
			OutputStream output = new FileOutputStream(dstFile);
			try {
				byte[] buffer = new byte[2048];
				int bytesRead;
				// read gives -1 at the end of the file; with a non-empty buffer it never gives 0,
				// so the loop ends only there.
				while ((bytesRead = input.read(buffer)) > 0) {
					output.write(buffer, 0, bytesRead);
				}
			} finally {
				output.close();
			}
		} finally {
			input.close();
		}
	}
}
