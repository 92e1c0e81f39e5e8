/*
 * onCreate builds seven tables with their event_id or calendar_id indexes, two triggers that
 * delete dependent rows, and then three views over the Events-Calendars join. onOpen reads each
 * table's column names from the schema into mColumns, which getColumns serves. One shared
 * instance, built on the application context, is handed out by getInstance.
 */
package net.ixsaza.pi3.provider.calendar;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * The database of the app's own calendar provider. Tables and columns carry the names of the
 * platform's CalendarContract; the views join events with their calendar, so callers can select
 * and sort on calendar columns (calendar_color, visible) next to event columns.
 */
public class CalendarDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Created once by getInstance and kept for the life of the process.
	 */
	private static CalendarDatabaseHelper sSingleton = null;
	static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "pi_calendar.db";

	/**
	 * Names of the real tables, used both in the CREATE statements and as keys of mColumns.
	 */
	public interface Tables {
		String CALENDARS = "Calendars";
		String EVENTS = "Events";
		String INSTANCES = "Instances";
		String REMINDERS = "Reminders";
		String ATTENDEES = "Attendees";
		String EXTENDED_PROPERTIES = "ExtendedProperties";
		String CALENDAR_ALERTS = "CalendarAlerts";
	}

	/**
	 * Names of the views; SQLite views are read-only without INSTEAD OF triggers, so writes go to
	 * the tables.
	 */
	public interface Views {
		String EVENTS = "view_events";
		String INSTANCES = "view_instances";
		String CALENDAR_ALERTS = "view_calendar_alerts";
	}

	/**
	 * A flag column: a NULL written into it stores the default instead, so "deleted=0" or
	 * "selfAttendeeStatus!=2" never meet a NULL.
	 */
	private static final String FLAG = " INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT ";

	/**
	 * Calendar columns shown next to the event columns in the views.
	 */
	private static final String[] CALENDAR_VIEW_COLUMNS = { "account_name", "account_type", "name", "calendar_displayName",
			"calendar_color", "calendar_access_level", "calendar_timezone", "calendar_location", "ownerAccount", "visible",
			"sync_events", "canOrganizerRespond", "cal_sync1", "cal_sync2", "cal_sync3", "cal_sync4", "cal_sync5",
			"cal_sync6", "cal_sync7", "cal_sync8", "cal_sync9", "cal_sync10" };

	/**
	 * volatile so the map that onOpen swaps in is seen by getColumns on other threads; it is empty
	 * until the first open, so getColumns returns null before then.
	 */
	private volatile HashMap<String, HashSet<String>> mColumns = new HashMap<String, HashSet<String>>();

	public synchronized static CalendarDatabaseHelper getInstance(Context ctx) {
		// Synchronized so two threads cannot each build a helper; the application context is
		// stored, not the caller's.
		if (sSingleton == null) sSingleton = new CalendarDatabaseHelper(ctx.getApplicationContext());
		return sSingleton;
	}

	CalendarDatabaseHelper(Context context) {
		// A null cursor factory gives the default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Example: inserting a calendar with visible set to NULL stores 1, and with dirty set to
		// NULL stores 0.
		db.execSQL("CREATE TABLE " + Tables.CALENDARS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "account_name TEXT,"
				+ "account_type TEXT,"
				+ "_sync_id TEXT,"
				+ "dirty" + FLAG + "0,"
				+ "deleted" + FLAG + "0,"
				+ "canPartiallyUpdate" + FLAG + "0,"
				+ "cal_sync1 TEXT,"
				+ "cal_sync2 TEXT,"
				+ "cal_sync3 TEXT,"
				+ "cal_sync4 TEXT,"
				+ "cal_sync5 TEXT,"
				+ "cal_sync6 TEXT,"
				+ "cal_sync7 TEXT,"
				+ "cal_sync8 TEXT,"
				+ "cal_sync9 TEXT,"
				+ "cal_sync10 TEXT,"
				+ "name TEXT,"
				+ "calendar_displayName TEXT,"
				+ "calendar_color INTEGER,"
				+ "calendar_access_level INTEGER,"
				+ "visible" + FLAG + "1,"
				+ "sync_events" + FLAG + "0,"
				+ "calendar_location TEXT,"
				+ "calendar_timezone TEXT,"
				+ "ownerAccount TEXT,"
				+ "canOrganizerRespond" + FLAG + "1);");

		// calendar_id is NOT NULL with no conflict clause, so inserting an event without it fails
		// rather than taking a default.
		db.execSQL("CREATE TABLE " + Tables.EVENTS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "calendar_id INTEGER NOT NULL,"
				+ "_sync_id TEXT,"
				+ "dirty" + FLAG + "0,"
				+ "deleted" + FLAG + "0,"
				+ "canPartiallyUpdate" + FLAG + "0,"
				+ "lastSynced" + FLAG + "0,"
				+ "sync_data1 TEXT,"
				+ "sync_data2 TEXT,"
				+ "sync_data3 TEXT,"
				+ "sync_data4 TEXT,"
				+ "sync_data5 TEXT,"
				+ "sync_data6 TEXT,"
				+ "sync_data7 TEXT,"
				+ "sync_data8 TEXT,"
				+ "sync_data9 TEXT,"
				+ "sync_data10 TEXT,"
				+ "title TEXT,"
				+ "eventLocation TEXT,"
				+ "description TEXT,"
				+ "eventColor INTEGER,"
				+ "eventColor_index TEXT,"
				+ "eventStatus INTEGER,"
				+ "selfAttendeeStatus" + FLAG + "0,"
				+ "dtstart INTEGER,"
				+ "dtend INTEGER,"
				+ "eventTimezone TEXT,"
				+ "eventEndTimezone TEXT,"
				+ "duration TEXT,"
				+ "allDay" + FLAG + "0,"
				+ "accessLevel" + FLAG + "0,"
				+ "availability" + FLAG + "0,"
				+ "hasAlarm" + FLAG + "0,"
				+ "hasExtendedProperties" + FLAG + "0,"
				+ "rrule TEXT,"
				+ "rdate TEXT,"
				+ "exrule TEXT,"
				+ "exdate TEXT,"
				+ "original_id INTEGER,"
				+ "original_sync_id TEXT,"
				+ "originalInstanceTime INTEGER,"
				+ "originalAllDay INTEGER,"
				+ "lastDate INTEGER,"
				+ "hasAttendeeData" + FLAG + "0,"
				+ "guestsCanModify" + FLAG + "0,"
				+ "guestsCanInviteOthers" + FLAG + "1,"
				+ "guestsCanSeeGuests" + FLAG + "1,"
				+ "organizer TEXT,"
				+ "isOrganizer INTEGER);");
		// calendar_id is the join key of all three views and the match column of calendar_cleanup;
		// _sync_id is indexed for selections on it.
		db.execSQL("CREATE INDEX eventsCalendarIdIndex ON " + Tables.EVENTS + " (calendar_id);");
		db.execSQL("CREATE INDEX eventsSyncIdIndex ON " + Tables.EVENTS + " (_sync_id);");

		// _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the id of a
		// deleted instance row.
		db.execSQL("CREATE TABLE " + Tables.INSTANCES + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "event_id INTEGER,"
				+ "begin INTEGER,"
				+ "end INTEGER,"
				+ "startDay INTEGER,"
				+ "endDay INTEGER,"
				+ "startMinute INTEGER,"
				+ "endMinute INTEGER);");
		// Indexed on startDay for selections by day.
		db.execSQL("CREATE INDEX instancesStartDayIndex ON " + Tables.INSTANCES + " (startDay);");

		db.execSQL("CREATE TABLE " + Tables.REMINDERS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "event_id INTEGER,"
				+ "minutes INTEGER,"
				+ "method" + FLAG + "0);");
		db.execSQL("CREATE INDEX remindersEventIdIndex ON " + Tables.REMINDERS + " (event_id);");

		db.execSQL("CREATE TABLE " + Tables.ATTENDEES + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "event_id INTEGER,"
				+ "attendeeName TEXT,"
				+ "attendeeEmail TEXT,"
				+ "attendeeStatus INTEGER,"
				+ "attendeeRelationship INTEGER,"
				+ "attendeeType INTEGER);");
		db.execSQL("CREATE INDEX attendeesEventIdIndex ON " + Tables.ATTENDEES + " (event_id);");

		db.execSQL("CREATE TABLE " + Tables.EXTENDED_PROPERTIES + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "event_id INTEGER,"
				+ "name TEXT,"
				+ "value TEXT);");
		db.execSQL("CREATE INDEX extendedPropertiesEventIdIndex ON " + Tables.EXTENDED_PROPERTIES + " (event_id);");

		// begin, end and alarmTime are NOT NULL with no conflict clause, so leaving them out or
		// writing NULL fails; the other times and state take 0 only when left out, and an explicit
		// NULL fails too, unlike the FLAG columns.
		db.execSQL("CREATE TABLE " + Tables.CALENDAR_ALERTS + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "event_id INTEGER,"
				+ "begin INTEGER NOT NULL,"
				+ "end INTEGER NOT NULL,"
				+ "alarmTime INTEGER NOT NULL,"
				+ "creationTime INTEGER NOT NULL DEFAULT 0,"
				+ "receivedTime INTEGER NOT NULL DEFAULT 0,"
				+ "notifyTime INTEGER NOT NULL DEFAULT 0,"
				+ "state INTEGER NOT NULL DEFAULT 0,"
				+ "minutes INTEGER);");
		db.execSQL("CREATE INDEX calendarAlertsEventIdIndex ON " + Tables.CALENDAR_ALERTS + " (event_id);");

		// A deleted event takes its instances, reminders, attendees, properties and alerts along;
		// a deleted calendar takes its events along (and so their rows too).
		db.execSQL("CREATE TRIGGER events_cleanup_delete DELETE ON " + Tables.EVENTS + " BEGIN "
				+ "DELETE FROM " + Tables.INSTANCES + " WHERE event_id=old._id;"
				+ "DELETE FROM " + Tables.REMINDERS + " WHERE event_id=old._id;"
				+ "DELETE FROM " + Tables.ATTENDEES + " WHERE event_id=old._id;"
				+ "DELETE FROM " + Tables.EXTENDED_PROPERTIES + " WHERE event_id=old._id;"
				+ "DELETE FROM " + Tables.CALENDAR_ALERTS + " WHERE event_id=old._id;"
				+ " END");
		// Each event this deletes fires events_cleanup_delete, which in turn removes that event's
		// dependent rows.
		db.execSQL("CREATE TRIGGER calendar_cleanup DELETE ON " + Tables.CALENDARS + " BEGIN "
				+ "DELETE FROM " + Tables.EVENTS + " WHERE calendar_id=old._id;"
				+ " END");

		// Runs last because createViews reads the Events columns from the schema, so the table
		// must already exist.
		createViews(db);
	}

	private void createViews(SQLiteDatabase db) {
		// Every event column but _id, then the calendar columns, each under its own name
		StringBuilder columns = new StringBuilder();
		// readColumns keeps declaration order, so view columns follow the Events table; _id is
		// left out here because each view selects its own _id first.
		for (String column : readColumns(db, Tables.EVENTS)) {
			if (!"_id".equals(column)) {
				columns.append(",").append(Tables.EVENTS).append(".").append(column).append(" AS ").append(column);
			}
		}
		// None of these names is an Events column, so every view column name is unique; the
		// calendar's own _sync_id, dirty and deleted are not exposed, so those names in the views
		// are the event's.
		for (String column : CALENDAR_VIEW_COLUMNS) {
			columns.append(",").append(Tables.CALENDARS).append(".").append(column).append(" AS ").append(column);
		}
		// An inner join: an event whose calendar_id matches no calendar row is absent from all
		// three views.
		String join = " FROM " + Tables.EVENTS + " JOIN " + Tables.CALENDARS + " ON (" + Tables.EVENTS + ".calendar_id="
				+ Tables.CALENDARS + "._id)";

		// Here _id is the event's id.
		db.execSQL("CREATE VIEW " + Views.EVENTS + " AS SELECT " + Tables.EVENTS + "._id AS _id" + columns + join);

		// _id is the instance's id and event_id the event's; instances without a matching event
		// are left out by the join.
		db.execSQL("CREATE VIEW " + Views.INSTANCES + " AS SELECT "
				+ Tables.INSTANCES + "._id AS _id,"
				+ Tables.INSTANCES + ".event_id AS event_id,"
				+ Tables.INSTANCES + ".begin AS begin,"
				+ Tables.INSTANCES + ".end AS end,"
				+ Tables.INSTANCES + ".startDay AS startDay,"
				+ Tables.INSTANCES + ".endDay AS endDay,"
				+ Tables.INSTANCES + ".startMinute AS startMinute,"
				+ Tables.INSTANCES + ".endMinute AS endMinute"
				+ columns + join + " JOIN " + Tables.INSTANCES + " ON (" + Tables.INSTANCES + ".event_id=" + Tables.EVENTS + "._id)");

		// _id is the alert's id; like the other views, alerts whose event or calendar is gone are
		// not listed.
		db.execSQL("CREATE VIEW " + Views.CALENDAR_ALERTS + " AS SELECT "
				+ Tables.CALENDAR_ALERTS + "._id AS _id,"
				+ Tables.CALENDAR_ALERTS + ".event_id AS event_id,"
				+ Tables.CALENDAR_ALERTS + ".begin AS begin,"
				+ Tables.CALENDAR_ALERTS + ".end AS end,"
				+ Tables.CALENDAR_ALERTS + ".alarmTime AS alarmTime,"
				+ Tables.CALENDAR_ALERTS + ".creationTime AS creationTime,"
				+ Tables.CALENDAR_ALERTS + ".receivedTime AS receivedTime,"
				+ Tables.CALENDAR_ALERTS + ".notifyTime AS notifyTime,"
				+ Tables.CALENDAR_ALERTS + ".state AS state,"
				+ Tables.CALENDAR_ALERTS + ".minutes AS minutes"
				+ columns + join + " JOIN " + Tables.CALENDAR_ALERTS + " ON (" + Tables.CALENDAR_ALERTS + ".event_id=" + Tables.EVENTS + "._id)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Runs on each open, including right after onCreate, so a new database has its column map too;
	 * Instances is not read, so getColumns returns null for it.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		// The column names of each table, read from the schema on every open
		HashMap<String, HashSet<String>> columns = new HashMap<String, HashSet<String>>();
		for (String table : new String[] { Tables.CALENDARS, Tables.EVENTS, Tables.REMINDERS, Tables.ATTENDEES,
				Tables.EXTENDED_PROPERTIES, Tables.CALENDAR_ALERTS }) {
			columns.put(table, readColumns(db, table));
		}
		// The map is filled first and then published with one write, so a reader never sees a
		// half-built map.
		mColumns = columns;
	}

	/**
	 * The column names of a table of the open database.
	 */
	HashSet<String> getColumns(String table) {
		// Returns null for a table onOpen did not read or before the first open.
		return mColumns.get(table);
	}

	private static HashSet<String> readColumns(SQLiteDatabase db, String table) {
		HashSet<String> columns = new LinkedHashSet<String>();
		// table_info yields one row per column, in declaration order, with the column's name in
		// the "name" column.
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		if (c != null) {
			// Throws IllegalArgumentException if the result has no "name" column.
			int nameIndex = c.getColumnIndexOrThrow("name");
			while (c.moveToNext()) {
				columns.add(c.getString(nameIndex));
			}
			c.close();
		}
		return columns;
	}
}
