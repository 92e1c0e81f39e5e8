/*
 * Builds and migrates the app's SQLite store of calendars, tasks, notes, tags, folders, contexts,
 * reminders, locations, attendees, attachments, contacts, smart groups, templates and sync
 * accounts, shared process-wide through getInstance. A fresh install runs onCreate, which creates
 * the base tables, seeds two local calendars and a local account, and then calls every upgrade
 * step in order, so a new database passes through the same schema changes as a migrated one. An
 * existing file goes through onUpgrade, which chains those steps from its stored version. Most
 * upkeep between tables runs in SQLite triggers built from the SQL constants at the bottom, so
 * deleting or soft-deleting a row clears or removes dependent rows inside the database. Each open
 * rebuilds a map of per-table insert helpers that callers fetch with getInserter.
 */
package net.ixsaza.pi3.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.PIDatabaseUtils;

/**
 * Open helper holding the schema; its table and view names come from the nested Tables and Views
 * interfaces, which other code uses instead of literal strings.
 */
@SuppressWarnings("ConstantConditions")
public class PIDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Lazily created by getInstance and kept for the life of the process.
	 */
	private static PIDatabaseHelper sSingleton = null;
	/**
	 * Passed to the superclass and also written by hand at the end of onCreate and onUpgrade;
	 * raising it makes SQLiteOpenHelper call onUpgrade with the stored value as oldVersion.
	 */
	static final int DATABASE_VERSION = 19;
	private static final String DATABASE_NAME = "pi_data.2.db";

	/**
	 * Base table names. The two EXP_ entries are not created by onCreate; the 11-to-12 conversion
	 * only reads them and then deletes their rows.
	 */
	public interface Tables {
		String TASKS = "tasks";
		String TASK_ALERTS = "task_alerts";
		String CALENDARS = "calendars";
		String CALENDAR_INFO = "calendar_info";
		String CONTEXTS = "contexts";
		String FOLDERS = "folders";
		String TAGS = "tags";
		String TAGS_SYNC = "tags_sync";
		String TASKS_TAGS = "tasks_tags";
		String REMINDERS = "reminders";
		String LOCATIONS = "locations";
		String ATTENDEES = "attendees";
		String NOTES = "notes";
		String NOTES_TAGS = "notes_tags";
		String SYNC_ACCOUNTS = "sync_accounts";
		String ATTACHMENTS = "attachments";
		String SMART_GROUPS = "smart_groups";
		String CONTACTS = "contacts";
		String TASK_TEMPLATES = "task_templates";
		String EVENT_TEMPLATES = "event_templates";

		String EXP_EVENTS_TAGS = "events_tags";
		String EXP_EVENT_INFO = "event_info";
	}

	/**
	 * View names. Each view is dropped and recreated by its create method, so calling that method
	 * again replaces the definition instead of failing.
	 */
	public interface Views {
		String TASKS = "view_tasks";
		String TASK_ALERTS = "view_task_alerts";
		String CONTEXTS = "view_contexts";
		String FOLDERS = "view_folders";
		String TAGS = "view_tags";
		String TAGS_SYNC = "view_tags_sync";
		String NOTES = "view_notes";
		String NOTES_TAGS = "view_notes_tags";
		String NOTES_TAGS_DETAILS = "view_notes_tags_details";
		String NOTES_FOLDERS = "view_notes_folders";
		String TASKS_FOLDERS = "view_tasks_folders";
		String TASKS_CONTEXTS = "view_tasks_contexts";
		String TASKS_TAGS = "view_tasks_tags";
		String TASKS_TAGS_DETAILS = "view_tasks_tags_details";

		String EXP_EVENTS_TAGS_DETAILS = "view_events_tags_details";
	}

	/**
	 * Holds the application context from the constructor; used for the string resource and Prefs
	 * while seeding calendars and for the ContentResolver in the background conversions.
	 */
	Context mCtx;
	/**
	 * Maps a table name to an insert helper bound to the currently open database; stays null until
	 * onOpen has run at least once.
	 */
	HashMap<String, PIDatabaseUtils.InsertHelper> mInserters;
	/**
	 * Registers one helper for each listed base table; the EXP_ tables have no entry. The map is
	 * replaced wholesale on every open, so helpers never point at a database handle from an
	 * earlier open.
	 */
	private void initInserters(SQLiteDatabase db) {
		mInserters = new HashMap<String, PIDatabaseUtils.InsertHelper>();
		mInserters.put(Tables.CALENDARS, new PIDatabaseUtils.InsertHelper(db, Tables.CALENDARS));
		mInserters.put(Tables.CALENDAR_INFO, new PIDatabaseUtils.InsertHelper(db, Tables.CALENDAR_INFO));
		mInserters.put(Tables.CONTEXTS, new PIDatabaseUtils.InsertHelper(db, Tables.CONTEXTS));
		mInserters.put(Tables.FOLDERS, new PIDatabaseUtils.InsertHelper(db, Tables.FOLDERS));
		mInserters.put(Tables.TAGS, new PIDatabaseUtils.InsertHelper(db, Tables.TAGS));
		mInserters.put(Tables.TASKS, new PIDatabaseUtils.InsertHelper(db, Tables.TASKS));
		mInserters.put(Tables.TASKS_TAGS, new PIDatabaseUtils.InsertHelper(db, Tables.TASKS_TAGS));
		mInserters.put(Tables.TAGS_SYNC, new PIDatabaseUtils.InsertHelper(db, Tables.TAGS_SYNC));
		mInserters.put(Tables.NOTES, new PIDatabaseUtils.InsertHelper(db, Tables.NOTES));
		mInserters.put(Tables.SYNC_ACCOUNTS, new PIDatabaseUtils.InsertHelper(db, Tables.SYNC_ACCOUNTS));
		mInserters.put(Tables.NOTES_TAGS, new PIDatabaseUtils.InsertHelper(db, Tables.NOTES_TAGS));
		mInserters.put(Tables.ATTACHMENTS, new PIDatabaseUtils.InsertHelper(db, Tables.ATTACHMENTS));
		mInserters.put(Tables.REMINDERS, new PIDatabaseUtils.InsertHelper(db, Tables.REMINDERS));
		mInserters.put(Tables.ATTENDEES, new PIDatabaseUtils.InsertHelper(db, Tables.ATTENDEES));
		mInserters.put(Tables.LOCATIONS, new PIDatabaseUtils.InsertHelper(db, Tables.LOCATIONS));
		mInserters.put(Tables.TASK_ALERTS, new PIDatabaseUtils.InsertHelper(db, Tables.TASK_ALERTS));
		mInserters.put(Tables.SMART_GROUPS, new PIDatabaseUtils.InsertHelper(db, Tables.SMART_GROUPS));
		mInserters.put(Tables.CONTACTS, new PIDatabaseUtils.InsertHelper(db, Tables.CONTACTS));
		mInserters.put(Tables.TASK_TEMPLATES, new PIDatabaseUtils.InsertHelper(db, Tables.TASK_TEMPLATES));
		mInserters.put(Tables.EVENT_TEMPLATES, new PIDatabaseUtils.InsertHelper(db, Tables.EVENT_TEMPLATES));
	}

	/**
	 * Returns null when the database has not been opened yet or when the table has no registered
	 * helper, so callers must open the database first, for example through getWritableDatabase.
	 */
	PIDatabaseUtils.InsertHelper getInserter(String tableName) {
		return mInserters.get(tableName);
	}

	/**
	 * Synchronized so two threads calling it at once cannot each build a separate helper. Every
	 * later call returns the first instance and ignores the Context argument.
	 */
	public synchronized static PIDatabaseHelper getInstance(Context ctx) {
		if (sSingleton == null) sSingleton = new PIDatabaseHelper(ctx);
		return sSingleton;
	}

	/**
	 * Package-private so other classes go through getInstance. Only the application context is
	 * kept, so the long-lived singleton does not hold on to an Activity.
	 */
	PIDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mCtx = context.getApplicationContext();
	}

	/**
	 * Runs on every open after any create or upgrade, which is why the inserters are built here
	 * rather than in the constructor.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		initInserters(db);
	}

	/**
	 * Table creation order matters. createAccountsTable looks up the calendars seeded by
	 * createCalendarsTable, and the two views join sync_accounts, so both come after it. The notes
	 * and tasks views are not created here. They list columns that only later upgrade steps add,
	 * so they are built inside those steps.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createCalendarsTable(db);
		createContextsTable(db);
		createFoldersTable(db);
		createTagsTable(db);
		createTasksTable(db);
		createTasksTagsTable(db);
		createRemindersTable(db);
		createLocationsTable(db);
		createAttendeesTable(db);
		createNotesTable(db);
		createNotesTagsTable(db);
		createAccountsTable(db);
		createAttachmentsTable(db);
		createContactsTable(db);
		createContextsView(db);
		createFoldersView(db);
		createSmartGroupsTable(db);
		createTemplateTables(db);

		// Replays every migration on the new schema. Steps that add columns, triggers, indexes and
		// views change the fresh tables directly; the conversion steps have no old data to move,
		// and any exception they raise is caught and logged inside them, so the chain still
		// finishes.
		upgrade2to3(db);
		upgrade3to4(db);
		upgrade4to5(db);
		upgrade5to6(db);
		upgrade6to11(db);
		upgrade11to12(db);
		upgrade12to13(db);
		upgrade13to14(db);
		upgrade14to15(db);
		upgrade15to18(db);
		upgrade18to19(db);

		// Records the current version in the database file.
		db.setVersion(DATABASE_VERSION);
	}

	/**
	 * Each block runs one step and advances oldVersion to that step's target, so the following
	 * block matches and the steps chain. Example: a database at 12 runs 12to13, 13to14, 14to15,
	 * 15to18 and 18to19. A value that matches no block runs no steps, but the version is still set
	 * to 19 at the end.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 2) {
			upgrade2to3(db);
			oldVersion = 3;
		}
		if (oldVersion == 3) {
			upgrade3to4(db);
			oldVersion = 4;
		}
		if (oldVersion == 4) {
			upgrade4to5(db);
			oldVersion = 5;
		}
		if (oldVersion == 5) {
			upgrade5to6(db);
			oldVersion = 6;
		}
		if (oldVersion == 6) {
			upgrade6to11(db);
			oldVersion = 11;
		}
		if (oldVersion == 11) {
			upgrade11to12(db);
			oldVersion = 12;
		}
		if (oldVersion == 12) {
			upgrade12to13(db);
			oldVersion = 13;
		}
		if (oldVersion == 13) {
			upgrade13to14(db);
			oldVersion = 14;
		}
		if (oldVersion == 14) {
			upgrade14to15(db);
			oldVersion = 15;
		}
		if (oldVersion == 15) {
			upgrade15to18(db);
			oldVersion = 18;
		}
		// Last step in the chain; oldVersion is not advanced because nothing reads it afterwards.
		if (oldVersion == 18) {
			upgrade18to19(db);
		}
		db.setVersion(DATABASE_VERSION);
	}

	/**
	 * New columns get DEFAULT 0 because SQLite refuses to add a NOT NULL column without a default
	 * to a table that may already hold rows. The tasks views are built here because view_tasks
	 * selects task_color and created_day, which only exist after these two ALTERs.
	 */
	private void upgrade2to3(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE tasks ADD COLUMN task_color INTEGER NOT NULL DEFAULT 0;");
		db.execSQL("ALTER TABLE tasks ADD COLUMN created_day INTEGER NOT NULL DEFAULT 0;");
		createTasksView(db);
	}

	/**
	 * Gives the task template table the same two columns the previous step added to tasks.
	 */
	private void upgrade3to4(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE task_templates ADD COLUMN task_color INTEGER NOT NULL DEFAULT 0;");
		db.execSQL("ALTER TABLE task_templates ADD COLUMN created_day INTEGER NOT NULL DEFAULT 0;");
	}

	/**
	 * The alerts view joins reminders, tasks and calendars, which all exist by the time any step
	 * runs.
	 */
	private void upgrade4to5(SQLiteDatabase db) {
		createTasksAlertsView(db);
	}

	/**
	 * Removes the account_update trigger if a database still has one, then adds the note pin
	 * columns that the notes view selects.
	 */
	private void upgrade5to6(SQLiteDatabase db) {
		db.execSQL("DROP TRIGGER IF EXISTS account_update;");
		db.execSQL("ALTER TABLE notes ADD COLUMN pinDate INTEGER NOT NULL DEFAULT 0;");
		db.execSQL("ALTER TABLE notes ADD COLUMN pinDay INTEGER NOT NULL DEFAULT 0;");
	}

	/**
	 * Drops the two insert triggers before recreating them because CREATE TRIGGER without IF NOT
	 * EXISTS fails when the trigger exists; on a fresh database createTasksTagsTable and
	 * createNotesTagsTable have already made them. The two delete triggers are new and reset
	 * firstTagId whenever a tag link is removed.
	 */
	private void upgrade6to11(SQLiteDatabase db) {
		db.execSQL("DROP TRIGGER IF EXISTS tasks_tags_setup;");
		db.execSQL("DROP TRIGGER IF EXISTS notes_tags_setup;");
		db.execSQL("CREATE TRIGGER tasks_tags_setup AFTER INSERT ON " + Tables.TASKS_TAGS
				+ " BEGIN " + TASKS_TAGS_SETUP_TRIGGER_SQL + " END");
		db.execSQL("CREATE TRIGGER notes_tags_setup AFTER INSERT ON " + Tables.NOTES_TAGS
				+ " BEGIN " + NOTES_TAGS_SETUP_TRIGGER_SQL + " END");
		db.execSQL("CREATE TRIGGER tasks_tags_setup_delete DELETE ON " + Tables.TASKS_TAGS
				+ " BEGIN " + TASKS_TAGS_SETUP_DELETE_TRIGGER_SQL + " END");
		db.execSQL("CREATE TRIGGER notes_tags_setup_delete DELETE ON " + Tables.NOTES_TAGS
				+ " BEGIN " + NOTES_TAGS_SETUP_DELETE_TRIGGER_SQL + " END");
	}

	/**
	 * Moves tag links, colors and icons out of the events_tags and event_info tables. Event data
	 * goes to the calendar provider through PICalendarContractUtils, template data into columns of
	 * event_templates. The two blocks have separate try blocks, so a failure in the tag block
	 * still lets the color and icon block run.
	 */
	private void upgrade11to12(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE event_templates ADD COLUMN template_icon TEXT;");
		db.execSQL("ALTER TABLE event_templates ADD COLUMN template_tags TEXT;");

		// Convert tags
		try {
			// Tag ids grouped per event or template id. Example: rows (5,7,0), (5,9,0) and (3,7,1)
			// give eventTags {5: [7, 9]} and templateTags {3: [7]}.
			HashMap<Long, ArrayList<Long>> eventTags = new HashMap<Long, ArrayList<Long>>();
			HashMap<Long, ArrayList<Long>> templateTags = new HashMap<Long, ArrayList<Long>>();
			Cursor cTags = db.query(Tables.EXP_EVENTS_TAGS,
					new String[]{"event_id", "tag_id", "is_template"},
					null, null, null, null, null);
			if (cTags != null) {
				while (cTags.moveToNext()) {
					long id = cTags.getLong(0);
					long tagId = cTags.getLong(1);
					// Only an is_template value of exactly 1 counts as a template; any other value
					// is treated as an event.
					boolean isTemplate = cTags.getInt(2) == 1;

					HashMap<Long, ArrayList<Long>> map = isTemplate ? templateTags : eventTags;
					// Builds the list on the first tag for an id and appends on later ones,
					// keeping the cursor's row order.
					if (!map.containsKey(id)) {
						ArrayList<Long> values = new ArrayList<Long>();
						values.add(tagId);
						map.put(id, values);
					} else {
						map.get(id).add(tagId);
					}
				}
				cTags.close();
			}

			ContentResolver cr = mCtx.getContentResolver();
			for (long id : eventTags.keySet()) {
				// Event tags are written through the ContentResolver, not this database handle, so
				// they go wherever the provider stores event tags.
				PICalendarContractUtils.saveEventTags(cr, id, eventTags.get(id));
			}
			for (long id : templateTags.keySet()) {
				ContentValues cv = new ContentValues();
				// Templates keep their tags as one string made by Utils.listToString in the new
				// template_tags column, matched on event_templates._id.
				cv.put("template_tags", Utils.listToString(templateTags.get(id)));
				db.update(Tables.EVENT_TEMPLATES, cv, "_id=" + id, null);
			}

			// Runs only after every write above has succeeded; an exception earlier in the block
			// jumps to the catch and leaves the old rows in place.
			db.delete(Tables.EXP_EVENTS_TAGS, null, null);

		} catch (Exception ex) {
			Log.e("PIA3", "Tags converting exception", ex);
		}

		// Convert colors and icons
		try {
			HashMap<Long, Integer> eventColors = new HashMap<Long, Integer>();
			HashMap<Long, String> eventIcons = new HashMap<Long, String>();
			HashMap<Long, Integer> templateColors = new HashMap<Long, Integer>();
			HashMap<Long, String> templateIcons = new HashMap<Long, String>();
			Cursor cInfo = db.query(Tables.EXP_EVENT_INFO,
					new String[]{"event_id", "event_color", "event_icon", "is_template"},
					null, null, null, null, null);
			if (cInfo != null) {
				while (cInfo.moveToNext()) {
					long id = cInfo.getLong(0);
					// A NULL color becomes 0, and 0 is then skipped, so events and templates with
					// no color get no entry and keep their current value.
					int color = cInfo.isNull(1) ? 0 : cInfo.getInt(1);
					String icon = cInfo.getString(2);
					boolean isTemplate = cInfo.getInt(3) == 1;

					HashMap<Long, Integer> mapColors = isTemplate ? templateColors : eventColors;
					// A NULL icon is skipped the same way. When an id has several rows, the last
					// row read wins for both color and icon.
					HashMap<Long, String> map = isTemplate ? templateIcons : eventIcons;

					if (color != 0) mapColors.put(id, color);
					if (icon != null) map.put(id, icon);
				}
				cInfo.close();
			}

			ContentResolver cr = mCtx.getContentResolver();
			for (long id : eventColors.keySet()) {
				PICalendarContractUtils.saveEventColor(cr, id, eventColors.get(id));
			}
			for (long id : eventIcons.keySet()) {
				PICalendarContractUtils.saveEventIcon(cr, id, eventIcons.get(id));
			}
			for (long id : templateColors.keySet()) {
				ContentValues cv = new ContentValues();
				// Template colors go into the existing eventColor column, while icons use the
				// template_icon column added at the start of this step.
				cv.put("eventColor", templateColors.get(id));
				db.update(Tables.EVENT_TEMPLATES, cv, "_id=" + id, null);
			}
			for (long id : templateIcons.keySet()) {
				ContentValues cv = new ContentValues();
				cv.put("template_icon", templateIcons.get(id));
				db.update(Tables.EVENT_TEMPLATES, cv, "_id=" + id, null);
			}

			// clean up
			db.delete(Tables.EXP_EVENT_INFO, null, null);

		} catch (Exception ex) {
			Log.e("PIA3", "Icon/color converting exception", ex);
		}

	}

	/**
	 * Starts a plain background thread and returns at once, so onUpgrade, and the open that
	 * triggered it, finish before the conversion does. Nothing waits for the thread or reports its
	 * result; failures appear only in the log.
	 */
	private void upgrade12to13(SQLiteDatabase db) {
		// Background converting operations
		new Thread() {
			@Override
			public void run() {
				ContentResolver cr = mCtx.getContentResolver();
				// All event ids are collected and the cursor is closed before any write, so the
				// query cursor is never open while the same events are being rewritten.
				ArrayList<Long> eventIds = new ArrayList<Long>();
				Cursor c = cr.query(PIOwnCalendarContract.Events.CONTENT_URI,
						new String[]{"_id"},
						null, null, null);
				if (c != null) {
					while (c.moveToNext()) {
						eventIds.add(c.getLong(0));
					}

					c.close();
				}
				// Each event's tags and icon are converted in separate try blocks, so one bad
				// event or one failed field does not stop the rest of the loop.
				for (long eventId : eventIds) {
					// Re-save tags
					try {
						long[] tags = PICalendarContractUtils.loadEventTagsAsLongOld(cr, eventId);
						// A null result from the old loader means there is nothing to convert, and
						// no save is made.
						if (tags != null) PICalendarContractUtils.saveEventTags(cr, eventId, tags);
					} catch (Exception ex) {
						Log.e("PIA3", "Tag converting exception");
					}
					// Re-save icon
					try {
						String icon = PICalendarContractUtils.loadEventIconOld(cr, eventId);
						if (icon != null) PICalendarContractUtils.saveEventIcon(cr, eventId, icon);
					} catch (Exception ex) {
						Log.e("PIA3", "Icon converting exception");
					}
				}
			}
		}.start();

	}

	private void upgrade13to14(SQLiteDatabase db) {

	}

	/**
	 * IF NOT EXISTS lets this run after a create or a repeated upgrade without failing.
	 */
	private void upgrade14to15(SQLiteDatabase db) {
		db.execSQL("CREATE INDEX IF NOT EXISTS note_pin_day ON " + Tables.NOTES + " (pinDay)");
	}

	/**
	 * Adds the completion and modification columns that createNotesView later selects; DEFAULT 0
	 * is required for NOT NULL columns added to a table that may hold rows.
	 */
	private void upgrade15to18(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE notes ADD COLUMN completedDate INTEGER NOT NULL DEFAULT 0;");
		db.execSQL("ALTER TABLE notes ADD COLUMN completedDay INTEGER NOT NULL DEFAULT 0;");
		db.execSQL("ALTER TABLE notes ADD COLUMN modifiedDate INTEGER NOT NULL DEFAULT 0;");
	}

	/**
	 * The notes view is created here, not in onCreate, because it selects pinDate, pinDay,
	 * completedDate, completedDay, modifiedDate and reminderAdded. Those columns exist only after
	 * steps 5to6, 15to18 and this ALTER, so it must run last.
	 */
	private void upgrade18to19(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE notes ADD COLUMN reminderAdded INTEGER NOT NULL DEFAULT 0;");
		createNotesView(db);
	}

	/**
	 * Besides the calendars table and its trigger, this seeds two local calendars, one for tasks
	 * and one for notes, and creates the calendar_info table. createAccountsTable depends on the
	 * seeded rows.
	 */
	private void createCalendarsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.CALENDARS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "calendar_displayName TEXT,"
				+ "owner_account TEXT,"
				+ "calendar_note TEXT,"
				+ "calendar_icon TEXT,"
				+ "calendar_color INTEGER,"
				+ "visible INTEGER NOT NULL DEFAULT 1,"
				+ "item_type INTEGER NOT NULL DEFAULT 0,"
				+ "account_type INTEGER NOT NULL DEFAULT 0,"
				+ "calendar_timeZone TEXT);"
		);
		// Deleting a calendar row deletes its tasks and notes, which in turn fires task_cleanup
		// and note_cleanup for each removed row.
		db.execSQL("CREATE TRIGGER calendar_cleanup DELETE ON " + Tables.CALENDARS
				+ " BEGIN " + CALENDAR_CLEANUP_TRIGGER_SQL + " END");

		Prefs prefs = Prefs.getInstance(mCtx);

		String name = mCtx.getString(R.string.label_calendar_not_synced);
		ContentValues cv = new ContentValues();
		cv.put("calendar_displayName", name);
		cv.put("calendar_color", -13408615);
		cv.put("createdDate", System.currentTimeMillis());
		cv.put("item_type", PIContract.PICalendars.ITEM_TYPE_TASK);
		cv.put("account_type", PIContract.PICalendars.ACCOUNT_TYPE_LOCAL);
		// The new row id is stored as the default task calendar preference. SQLiteDatabase.insert
		// returns -1 on failure, and that value would be stored instead.
		prefs.setLong("defaultTaskCalendar",
				db.insert(PIDatabaseHelper.Tables.CALENDARS, null, cv));
		// Same seed for notes; both rows share the display name and color and differ only in
		// item_type.
		ContentValues cv1 = new ContentValues();
		cv1.put("calendar_displayName", name);
		cv1.put("calendar_color", -13408615);
		cv1.put("createdDate", System.currentTimeMillis());
		cv1.put("item_type", PIContract.PICalendars.ITEM_TYPE_NOTE);
		cv1.put("account_type", PIContract.PICalendars.ACCOUNT_TYPE_LOCAL);
		prefs.setLong("defaultNoteCalendar",
				db.insert(PIDatabaseHelper.Tables.CALENDARS, null, cv1));

		db.execSQL("CREATE TABLE " + Tables.CALENDAR_INFO + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "calendar_id INTEGER, calendar_icon TEXT, calendar_color INTEGER"
				+ ");");
		db.execSQL("CREATE INDEX calendar_info_calendar ON " + Tables.CALENDAR_INFO + " (calendar_id);");
	}

	/**
	 * Contexts hold a location and radius besides the title; the cleanup runs on both a soft
	 * delete and a real delete.
	 */
	private static void createContextsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.CONTEXTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "context_title TEXT,"
				+ "context_account_id INTEGER NOT NULL,"
				+ "seq INTEGER NOT NULL DEFAULT 0,"
				+ "context_icon TEXT,"
				+ "lat DECIMAL(10,6) NOT NULL DEFAULT 0,"
				+ "long DECIMAL(10,6) NOT NULL DEFAULT 0,"
				+ "radius DECIMAL(10,3) NOT NULL DEFAULT 0);"
		);
		// Fires only when deleted changes from 0 to 1, so a soft delete unassigns tasks and
		// removes the context's locations at once, just as a hard delete would.
		db.execSQL("CREATE TRIGGER context_pre_cleanup AFTER UPDATE ON " + Tables.CONTEXTS
				+ "  WHEN old.deleted=0 AND new.deleted=1 BEGIN " + CONTEXT_CLEANUP_TRIGGER_SQL + " END");
		db.execSQL("CREATE TRIGGER context_cleanup DELETE ON " + Tables.CONTEXTS
				+ " BEGIN " + CONTEXT_CLEANUP_TRIGGER_SQL + " END");
	}

	/**
	 * The INNER JOIN drops any context whose context_account_id has no sync_accounts row, and adds
	 * that account's calendar ids and type to each row.
	 */
	private static void createContextsView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS " + Views.CONTEXTS + ";");
		db.execSQL("CREATE VIEW " + Views.CONTEXTS + " AS "
				+ "SELECT "
				+ Tables.CONTEXTS + "._id AS _id,"
				+ Tables.CONTEXTS + ".dirty AS dirty,"
				+ Tables.CONTEXTS + ".createdDate AS createdDate,"
				+ Tables.CONTEXTS + ".deleted AS deleted,"
				+ Tables.CONTEXTS + "._sync_id AS _sync_id,"
				+ Tables.CONTEXTS + ".context_title AS context_title,"
				+ Tables.CONTEXTS + ".context_account_id AS context_account_id,"
				+ Tables.CONTEXTS + ".seq AS seq,"
				+ Tables.CONTEXTS + ".context_icon AS context_icon,"

				+ Tables.CONTEXTS + ".lat AS lat,"
				+ Tables.CONTEXTS + ".long AS long,"
				+ Tables.CONTEXTS + ".radius AS radius,"

				+ "taskCalendarId,"
				+ "noteCalendarId,"
				+ "account_type"

				+ " FROM " + Tables.CONTEXTS
				+ " INNER JOIN " + Tables.SYNC_ACCOUNTS + " ON (" + Tables.SYNC_ACCOUNTS +
				"._id=context_account_id)"
		);
	}

	/**
	 * Same pattern as contexts: folder_pre_cleanup fires on the 0-to-1 deleted change and
	 * folder_cleanup on real deletes, both running FOLDER_CLEANUP_TRIGGER_SQL.
	 */
	private static void createFoldersTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.FOLDERS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "folder_title TEXT,"
				+ "folder_account_id INTEGER NOT NULL,"
				+ "seq INTEGER NOT NULL DEFAULT 0,"
				+ "completed INTEGER NOT NULL DEFAULT 0,"
				+ "folder_type INTEGER NOT NULL DEFAULT 0"
				+ ");"
		);
		db.execSQL("CREATE TRIGGER folder_pre_cleanup AFTER UPDATE ON " + Tables.FOLDERS
				+ "  WHEN old.deleted=0 AND new.deleted=1 BEGIN " + FOLDER_CLEANUP_TRIGGER_SQL + " END");
		db.execSQL("CREATE TRIGGER folder_cleanup DELETE ON " + Tables.FOLDERS
				+ " BEGIN " + FOLDER_CLEANUP_TRIGGER_SQL + " END");
	}

	/**
	 * Like the contexts view, the inner join omits folders whose account row is missing.
	 */
	private static void createFoldersView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS " + Views.FOLDERS + ";");
		db.execSQL("CREATE VIEW " + Views.FOLDERS + " AS "
				+ "SELECT "
				+ Tables.FOLDERS + "._id AS _id,"
				+ Tables.FOLDERS + ".dirty AS dirty,"
				+ Tables.FOLDERS + ".createdDate AS createdDate,"
				+ Tables.FOLDERS + ".deleted AS deleted,"
				+ Tables.FOLDERS + "._sync_id AS _sync_id,"
				+ Tables.FOLDERS + ".folder_title AS folder_title,"
				+ Tables.FOLDERS + ".folder_account_id AS folder_account_id,"
				+ Tables.FOLDERS + ".seq AS seq,"
				+ Tables.FOLDERS + ".completed AS completed,"
				+ Tables.FOLDERS + ".folder_type AS folder_type,"

				+ "taskCalendarId,"
				+ "noteCalendarId,"
				+ "account_type"

				+ " FROM " + Tables.FOLDERS
				+ " INNER JOIN " + Tables.SYNC_ACCOUNTS + " ON (" + Tables.SYNC_ACCOUNTS +
				"._id=folder_account_id)"
		);
	}

	/**
	 * A tag row is shared by all accounts, and tags_sync holds one row per tag and account with
	 * that account's sync state.
	 */
	private static void createTagsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.TAGS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "tag_title TEXT,"
				+ "tag_color INTEGER NOT NULL DEFAULT 0,"
				+ "tag_icon TEXT"
				+ ");"
		);
		db.execSQL("CREATE TABLE " + Tables.TAGS_SYNC + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "tag_id INTEGER NOT NULL,"
				+ "account_id INTEGER NOT NULL"
				+ ");"
		);
		// Soft-deleting one account's sync row unlinks the tag from every task and note, not only
		// those of that account, but leaves the tags row itself.
		db.execSQL("CREATE TRIGGER tags_update AFTER UPDATE ON " + Tables.TAGS_SYNC
				+ "  WHEN old.deleted=0 AND new.deleted=1  BEGIN " + TAG_SYNC_CLEANUP_TRIGGER_SQL + " END");
		// Deleting a tag itself also removes all its tags_sync rows.
		db.execSQL("CREATE TRIGGER tags_cleanup DELETE ON " + Tables.TAGS
				+ " BEGIN " + TAG_CLEANUP_TRIGGER_SQL + " END");
		db.execSQL("CREATE INDEX " + Tables.TAGS_SYNC + "_account ON " +
				Tables.TAGS_SYNC + " (account_id);");
		db.execSQL("CREATE INDEX " + Tables.TAGS_SYNC + "_tag ON " +
				Tables.TAGS_SYNC + " (tag_id);");

		db.execSQL("DROP VIEW IF EXISTS " + Views.TAGS + ";");
		// One row per tag. Because of the LEFT JOIN, a tag with no sync rows still appears with
		// NULL sync columns. With several accounts, MAX makes the tag dirty or deleted when any
		// account's row is, and _sync_id is the largest of them. Example: dirty values 0 and 1
		// give dirty = 1.
		db.execSQL("CREATE VIEW " + Views.TAGS + " AS "
				+ "SELECT "
				+ Tables.TAGS + "._id AS _id,"
				+ "tag_title,tag_color,tag_icon,"

				+ "MAX(_sync_id) AS _sync_id,"
				+ "MAX(dirty) AS dirty,"
				+ "MAX(deleted) AS deleted "

				+ " FROM " + Tables.TAGS
				+ " LEFT JOIN " + Tables.TAGS_SYNC
				+ " ON (" + Tables.TAGS + "._id=tag_id) "
				+ " GROUP BY " + Tables.TAGS + "._id"
		);

		db.execSQL("DROP VIEW IF EXISTS " + Views.TAGS_SYNC + ";");
		// Inner join, so one row per tag and account pair; tags with no sync rows are left out.
		db.execSQL("CREATE VIEW " + Views.TAGS_SYNC + " AS "
				+ "SELECT "
				+ Tables.TAGS + "._id AS _id,"
				+ "tag_title,tag_color,tag_icon,"
				+ "dirty,deleted,account_id,_sync_id"
				+ " FROM " + Tables.TAGS + ", " + Tables.TAGS_SYNC
				+ " WHERE " + Tables.TAGS + "._id=tag_id"
		);
	}

	/**
	 * Holds tasks plus three indexes on the day and completion columns and the cleanup trigger;
	 * task_alerts is created here too. The columns task_color and created_day are added later by
	 * 2to3.
	 */
	private static void createTasksTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.TASKS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "calendar_id INTEGER,"
				+ "title TEXT,"
				+ "note TEXT,"
				+ "startRaw TEXT,"
				+ "endRaw TEXT,"
				+ "startDate INTEGER NOT NULL DEFAULT 0,"
				+ "endDate INTEGER NOT NULL DEFAULT 0,"
				+ "startDay INTEGER NOT NULL DEFAULT 0,"
				+ "endDay INTEGER NOT NULL DEFAULT 0,"

				// Whether to show Start/End as only date or date and time
				+ "startDateWithTime INTEGER NOT NULL DEFAULT 0,"
				+ "endDateWithTime INTEGER NOT NULL DEFAULT 0,"

				+ "parentId INTEGER NOT NULL DEFAULT 0,"
				+ "contextId INTEGER NOT NULL DEFAULT 0,"
				+ "folderId INTEGER NOT NULL DEFAULT 0,"
				+ "firstTagId INTEGER NOT NULL DEFAULT 0,"
				+ "completed INTEGER NOT NULL DEFAULT 0,"
				+ "completedDay INTEGER NOT NULL DEFAULT 0,"
				+ "starred INTEGER NOT NULL DEFAULT 0,"
				+ "importance INTEGER NOT NULL DEFAULT 0,"
				+ "progress INTEGER NOT NULL DEFAULT 0,"
				+ "task_type INTEGER NOT NULL DEFAULT 0,"
				+ "action INTEGER NOT NULL DEFAULT 0,"
				+ "rrule TEXT,"
				+ "recType INTEGER NOT NULL DEFAULT 0,"
				+ "task_icon TEXT,"
				+ "fc_priority TEXT,"
				+ "task_seq INTEGER NOT NULL DEFAULT 0,"
				+ "sensitivity INTEGER NOT NULL DEFAULT 0,"
				+ "has_alarm INTEGER NOT NULL DEFAULT 0"
				+ ");"
		);
		db.execSQL("CREATE INDEX tasksStartDay ON " + Tables.TASKS + " (startDay);");
		db.execSQL("CREATE INDEX tasksEndDay ON " + Tables.TASKS + " (endDay);");
		db.execSQL("CREATE INDEX tasksCompleted ON " + Tables.TASKS + " (completed);");
		// Deleting a task orphans its subtasks to parentId 0 and removes its attachments
		// (parent_type 3), reminders and locations (parent_type 1) and non-template tag links.
		db.execSQL("CREATE TRIGGER task_cleanup DELETE ON " + Tables.TASKS
				+ " BEGIN " + TASK_CLEANUP_TRIGGER_SQL + " END");

		db.execSQL("CREATE TABLE " + Tables.TASK_ALERTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "task_id INTEGER,"
				+ "reminder_id INTEGER,"
				+ "alarm_time INTEGER NOT NULL,"
				+ "creation_time INTEGER NOT NULL DEFAULT 0,"
				+ "received_time INTEGER NOT NULL DEFAULT 0,"
				+ "notify_time INTEGER NOT NULL DEFAULT 0,"
				+ "state INTEGER NOT NULL);");
		db.execSQL("CREATE INDEX taskAlertsTaskId ON " + Tables.TASK_ALERTS + " (task_id);");
	}

	/**
	 * Lists an alert only when its reminder is not deleted and has parent_type 1, its task is not
	 * deleted, and the task's calendar is visible. Alerts that fail any of these checks are
	 * hidden, not removed.
	 */
	private static void createTasksAlertsView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS " + Views.TASK_ALERTS + ";");
		db.execSQL("CREATE VIEW " + Views.TASK_ALERTS + " AS "
				+ "SELECT "
				+ Tables.TASK_ALERTS + "._id AS _id,"
				+ Tables.TASK_ALERTS + ".task_id AS task_id,"
				+ Tables.TASK_ALERTS + ".reminder_id AS reminder_id,"
				+ Tables.TASK_ALERTS + ".alarm_time AS alarm_time,"
				+ Tables.TASK_ALERTS + ".creation_time AS creation_time,"
				+ Tables.TASK_ALERTS + ".received_time AS received_time,"
				+ Tables.TASK_ALERTS + ".notify_time AS notify_time,"
				+ Tables.TASK_ALERTS + ".state AS state,"

				+ Tables.TASKS + ".title AS title,"
				+ Tables.TASKS + ".startDate AS startDate,"
				+ Tables.TASKS + ".endDate AS endDate,"
				+ Tables.TASKS + ".startDateWithTime AS startDateWithTime,"
				+ Tables.TASKS + ".endDateWithTime AS endDateWithTime,"
				+ Tables.TASKS + ".completed AS completed"

				+ " FROM " + Tables.TASKS + "," + Tables.TASK_ALERTS + "," + Tables.REMINDERS
				+ " WHERE " + Tables.TASK_ALERTS + ".reminder_id=" + Tables.REMINDERS + "._id"

				+ " AND " + Tables.REMINDERS + ".deleted=0"
				+ " AND " + Tables.REMINDERS + ".parent_type=1"
				+ " AND " + Tables.TASK_ALERTS + ".task_id=" + Tables.TASKS + "._id"

				+ " AND " + Tables.TASKS + ".deleted=0"
				+ " AND calendar_id IN (SELECT _id FROM " + Tables.CALENDARS + " WHERE visible=1) "
		);
	}

	/**
	 * Links tasks to tags; is_template separates template links from real task links, and task
	 * cleanup removes only links with is_template 0.
	 */
	private static void createTasksTagsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.TASKS_TAGS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "task_id INTEGER NOT NULL,"
				+ "tag_id INTEGER NOT NULL,"
				+ "is_template INTEGER NOT NULL DEFAULT 0"
				+ ");"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS tasks_tags_task_id ON " + Tables.TASKS_TAGS + " (task_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS tasks_tags_tag_id ON " + Tables.TASKS_TAGS + " (tag_id)");
		// Also dropped and recreated by 6to11, which adds the matching delete trigger.
		db.execSQL("CREATE TRIGGER tasks_tags_setup AFTER INSERT ON " + Tables.TASKS_TAGS
				+ " BEGIN " + TASKS_TAGS_SETUP_TRIGGER_SQL + " END");
	}

	/**
	 * parent_id and parent_type identify the owner of each reminder. The task cleanup and the
	 * alerts view treat parent_type 1 as a task, and the combined index serves that lookup.
	 */
	private static void createRemindersTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.REMINDERS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "parent_id INTEGER NOT NULL,"
				+ "parent_type INTEGER NOT NULL,"
				+ "date INTEGER NOT NULL DEFAULT 0,"
				+ "relative INTEGER NOT NULL DEFAULT 0,"
				+ "action INTEGER NOT NULL DEFAULT 0,"
				+ "sound TEXT,"
				+ "seq INTEGER NOT NULL DEFAULT 0,"
				+ "email TEXT"
				+ ");"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS reminders_parent_id ON " + Tables.REMINDERS + " (parent_id,parent_type)");
	}

	/**
	 * Uses the same owner pair as reminders; context cleanup removes parent_type 2 rows and task
	 * cleanup parent_type 1 rows.
	 */
	private static void createLocationsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.LOCATIONS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "parent_id INTEGER NOT NULL,"
				+ "parent_type INTEGER NOT NULL,"
				+ "title TEXT,"
				+ "desc TEXT,"
				+ "lat DECIMAL(10,6) NOT NULL DEFAULT 0,"
				+ "long DECIMAL(10,6) NOT NULL DEFAULT 0,"
				+ "radius DECIMAL(10,3) NOT NULL DEFAULT 0"
				+ ");"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS locations_parent_id ON " + Tables.LOCATIONS + " (parent_id,parent_type)");
	}

	/**
	 * Attendees are keyed by event_id only, with is_template marking rows that belong to
	 * templates.
	 */
	private static void createAttendeesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.ATTENDEES + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "event_id INTEGER NOT NULL,"
				+ "attendeeName TEXT,"
				+ "attendeeEmail TEXT,"
				+ "attendeeRelationship INTEGER NOT NULL DEFAULT 0,"
				+ "attendeeType INTEGER NOT NULL DEFAULT 0,"
				+ "attendeeStatus INTEGER NOT NULL DEFAULT 0,"
				+ "is_template INTEGER NOT NULL DEFAULT 0"
				+ ");"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS attendees_event_id ON " + Tables.ATTENDEES + " (event_id)");
	}

	/**
	 * The four LEFT JOINs keep every task, including tasks whose calendar, first tag, folder or
	 * context is missing or 0; those joined columns come back NULL. Created from 2to3 because the
	 * select names task_color and created_day.
	 */
	private static void createTasksView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS " + Views.TASKS + ";");
		String tasksSelect = "SELECT "
				+ Tables.TASKS + "._id AS _id,"
				+ Tables.TASKS + ".dirty AS dirty,"
				+ Tables.TASKS + ".createdDate AS createdDate,"
				+ Tables.TASKS + ".created_day AS created_day,"
				+ Tables.TASKS + ".deleted AS deleted,"
				+ Tables.TASKS + "._sync_id AS _sync_id,"
				+ "calendar_id,"
				+ Tables.TASKS + ".title AS title,note,"
				+ "startDate,endDate,startDay,endDay,"
				+ "startRaw,endRaw,"
				+ "startDateWithTime,endDateWithTime,"
				+ "parentId,"
				+ "contextId,"
				+ "folderId,"
				+ "firstTagId,"
				+ "parentId,"
				+ "task_icon,"
				+ "task_color,"
				+ "fc_priority,"
				+ "task_seq,"
				+ "sensitivity,"
				+ "has_alarm,"
				+ Tables.TASKS + ".completed AS completed,"
				+ Tables.TASKS + ".completedDay AS completedDay,"
				+ "starred,"
				+ "importance,"
				+ "progress,task_type,"
				+ "action,"
				+ "rrule,"
				+ "recType,"
				+ "visible,"
				+ "calendar_color,"

				+ "tag_color,"
				+ "tag_icon,"

				+ "context_title,"
				+ "context_icon,"

				+ "folder_title"

				+ " FROM "
				+ "((("
				+ Tables.TASKS
				+ " LEFT JOIN " + Tables.CALENDARS +
				" ON (" + Tables.TASKS + ".calendar_id=" + Tables.CALENDARS + "._id)) "
				+ " LEFT JOIN " + Tables.TAGS +
				" ON (" + Tables.TASKS + ".firstTagId=" + Tables.TAGS + "._id)) "
				+ " LEFT JOIN " + Tables.FOLDERS +
				" ON (" + Tables.TASKS + ".folderId=" + Tables.FOLDERS + "._id)) "
				+ " LEFT JOIN " + Tables.CONTEXTS +
				" ON (" + Tables.TASKS + ".contextId=" + Tables.CONTEXTS + "._id)";

		db.execSQL("CREATE VIEW " + Views.TASKS + " AS " + tasksSelect);

		db.execSQL("DROP VIEW IF EXISTS " + Views.TASKS_FOLDERS + ";");
		// Counts open, undeleted tasks in visible calendars per folder. Tasks with folderId 0 form
		// their own group, so statsFolderId 0 carries the number of unfiled tasks.
		db.execSQL("CREATE VIEW " + Views.TASKS_FOLDERS + " AS "
				+ "SELECT folderId AS statsFolderId,COUNT(_id) AS statsCount"
				+ " FROM " + Tables.TASKS + " WHERE completed=0 AND deleted=0 AND calendar_id IN " +
				"(SELECT _id FROM " + Tables.CALENDARS + " WHERE visible=1) "
				+ " GROUP BY folderId");

		db.execSQL("DROP VIEW IF EXISTS " + Views.TASKS_CONTEXTS + ";");
		db.execSQL("CREATE VIEW " + Views.TASKS_CONTEXTS + " AS "
				+ "SELECT contextId AS statsContextId,COUNT(_id) AS statsCount"
				+ " FROM " + Tables.TASKS + " WHERE completed=0 AND deleted=0 AND calendar_id IN " +
				"(SELECT _id FROM " + Tables.CALENDARS + " WHERE visible=1) "
				+ " GROUP BY contextId");

		db.execSQL("DROP VIEW IF EXISTS " + Views.TASKS_TAGS + ";");
		// Counts tag links, not distinct tasks, for the same set of open visible tasks; template
		// links count as well, since is_template is not filtered.
		db.execSQL("CREATE VIEW " + Views.TASKS_TAGS + " AS "
				+ "SELECT tag_id AS statsTagId,COUNT(task_id) AS statsCount"
				+ " FROM " + Tables.TASKS_TAGS + " WHERE task_id" +
				" IN (SELECT _id FROM " + Tables.TASKS + " WHERE completed=0 AND deleted=0 AND calendar_id IN " +
				"(SELECT _id FROM " + Tables.CALENDARS + " WHERE visible=1)) "
				+ " GROUP BY tag_id");

		db.execSQL("DROP VIEW IF EXISTS " + Views.TASKS_TAGS_DETAILS + ";");
		// LEFT JOIN keeps links whose tag row is gone, with NULL color and title.
		db.execSQL("CREATE VIEW " + Views.TASKS_TAGS_DETAILS + " AS "
				+ "SELECT "
				+ "task_id,"
				+ "is_template,"
				+ Tables.TASKS_TAGS + ".tag_id AS tag_id," +
				"tag_color," +
				"tag_title"
				+ " FROM " + Tables.TASKS_TAGS + " LEFT JOIN " + Tables.TAGS +
				" ON (" + Tables.TASKS_TAGS + ".tag_id=" + Tables.TAGS + "._id)");
	}

	/**
	 * Notes have no pin, completion, modification or reminder columns yet; the upgrade steps add
	 * them before the notes view is built.
	 */
	private static void createNotesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.NOTES + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "calendar_id INTEGER,"
				+ "title TEXT,"
				+ "note TEXT, "
				+ "folderId INTEGER NOT NULL DEFAULT 0,"
				+ "firstTagId INTEGER NOT NULL DEFAULT 0,"
				+ "starred INTEGER NOT NULL DEFAULT 0,"
				+ "createdDay INTEGER NOT NULL,"
				+ "voiceNote INTEGER NOT NULL DEFAULT 0,"
				+ "sensitivity INTEGER NOT NULL DEFAULT 0,"
				+ "note_icon TEXT"
				+ ");"
		);
		// Deleting a note removes its tag links and its attachments with parent_type 1.
		db.execSQL("CREATE TRIGGER note_cleanup DELETE ON " + Tables.NOTES
				+ " BEGIN " + NOTE_CLEANUP_TRIGGER_SQL + " END");
	}

	private static void createNotesTagsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.NOTES_TAGS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "note_id INTEGER,"
				+ "tag_id INTEGER NOT NULL"
				+ ");"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS notes_tags_event_id ON " + Tables.NOTES_TAGS + " (note_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS notes_tags_tag_id ON " + Tables.NOTES_TAGS + " (tag_id)");
		// Also dropped and recreated by 6to11, which adds the matching delete trigger.
		db.execSQL("CREATE TRIGGER notes_tags_setup AFTER INSERT ON " + Tables.NOTES_TAGS
				+ " BEGIN " + NOTES_TAGS_SETUP_TRIGGER_SQL + " END");
	}

	/**
	 * Same LEFT JOIN pattern as the tasks view: every note appears even without a calendar, first
	 * tag or folder. This view depends on columns added in 5to6, 15to18 and 18to19, so it is only
	 * built from 18to19.
	 */
	private static void createNotesView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS " + Views.NOTES + ";");
		String notesSelect = "SELECT "
				+ Tables.NOTES + "._id AS _id,"
				+ Tables.NOTES + ".dirty AS dirty,"
				+ Tables.NOTES + ".createdDate AS createdDate,"
				+ Tables.NOTES + ".deleted AS deleted,"
				+ Tables.NOTES + "._sync_id AS _sync_id,"

				+ "calendar_id,"
				+ Tables.NOTES + ".title AS title,note,"
				+ "folderId,"
				+ "firstTagId,"
				+ "note_icon,"
				+ Tables.NOTES + ".createdDate AS createdDate,"
				+ Tables.NOTES + ".createdDay AS createdDay,"
				+ "voiceNote,"
				+ "starred,"
				+ "sensitivity,"
				+ "visible,"
				+ "calendar_color,"
				+ "tag_color,"
				+ "tag_icon,"
				+ Tables.NOTES + ".pinDate AS pinDate,"
				+ Tables.NOTES + ".pinDay AS pinDay,"
				+ Tables.NOTES + ".completedDate AS completedDate,"
				+ Tables.NOTES + ".completedDay AS completedDay,"
				+ Tables.NOTES + ".modifiedDate AS modifiedDate,"
				+ Tables.NOTES + ".reminderAdded AS reminderAdded,"

				+ "folder_title"

				+ " FROM ((" + Tables.NOTES + " LEFT JOIN " + Tables.CALENDARS +
				" ON (" + Tables.NOTES + ".calendar_id=" + Tables.CALENDARS + "._id)) "

				+ " LEFT JOIN " + Tables.TAGS +
				" ON (" + Tables.NOTES + ".firstTagId=" + Tables.TAGS + "._id)) "
				+ " LEFT JOIN " + Tables.FOLDERS +
				" ON (" + Tables.NOTES + ".folderId=" + Tables.FOLDERS + "._id)";

		db.execSQL("CREATE VIEW " + Views.NOTES + " AS " + notesSelect);

		db.execSQL("DROP VIEW IF EXISTS " + Views.NOTES_FOLDERS + ";");
		// Unlike the task counts, these do not filter on completion, so completed notes are still
		// counted per folder.
		db.execSQL("CREATE VIEW " + Views.NOTES_FOLDERS + " AS "
				+ "SELECT folderId AS statsFolderId,COUNT(_id) AS statsCount"
				+ " FROM " + Tables.NOTES + " WHERE deleted=0 AND calendar_id IN " +
				"(SELECT _id FROM " + Tables.CALENDARS + " WHERE visible=1) "
				+ " GROUP BY folderId");

		db.execSQL("DROP VIEW IF EXISTS " + Views.NOTES_TAGS + ";");
		db.execSQL("CREATE VIEW " + Views.NOTES_TAGS + " AS "
				+ "SELECT tag_id AS statsTagId,COUNT(note_id) AS statsCount"
				+ " FROM " + Tables.NOTES_TAGS + " WHERE note_id" +
				" IN (SELECT _id FROM " + Tables.NOTES + " WHERE deleted=0 AND calendar_id IN " +
				"(SELECT _id FROM " + Tables.CALENDARS + " WHERE visible=1)) "
				+ " GROUP BY tag_id");

		db.execSQL("DROP VIEW IF EXISTS " + Views.NOTES_TAGS_DETAILS + ";");
		db.execSQL("CREATE VIEW " + Views.NOTES_TAGS_DETAILS + " AS "
				+ "SELECT "
				+ "note_id,"
				+ Tables.NOTES_TAGS + ".tag_id AS tag_id," +
				"tag_color," +
				"tag_title"
				+ " FROM " + Tables.NOTES_TAGS + " LEFT JOIN " + Tables.TAGS +
				" ON (" + Tables.NOTES_TAGS + ".tag_id=" + Tables.TAGS + "._id)");
	}

	/**
	 * After the table and triggers exist, one local account row is seeded and linked to the two
	 * local calendars from createCalendarsTable. It must run after that method, or both calendar
	 * ids are looked up as 0.
	 */
	private static void createAccountsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.SYNC_ACCOUNTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "account_type INTEGER NOT NULL,"
				+ "enabled INTEGER NOT NULL DEFAULT 1,"
				+ "color INTEGER,"
				+ "username TEXT NOT NULL,"
				+ "lastSync INTEGER NOT NULL DEFAULT 0,"
				+ "lastServerChange INTEGER NOT NULL DEFAULT 0, "
				+ "taskCalendarId INTEGER, "
				+ "noteCalendarId INTEGER, "
				+ "syncPending INTEGER NOT NULL DEFAULT 0);"
		);
		// Each new account gets a tags_sync row for every existing tag, marked dirty. The seeded
		// local account is inserted while tags is still empty, so it gets none.
		db.execSQL("CREATE TRIGGER account_setup AFTER INSERT"
				+ " ON " + Tables.SYNC_ACCOUNTS
				+ " BEGIN "
				+ "INSERT INTO " + Tables.TAGS_SYNC + " (account_id,tag_id,dirty)"
				+ " SELECT new._id,_id,1 FROM " + Tables.TAGS + ";"
				+ " END"
		);
		// Deleting an account removes its tag sync rows, contexts, folders and attachments. Those
		// deletes fire the context and folder cleanup triggers, which unassign affected tasks and
		// notes.
		db.execSQL("CREATE TRIGGER account_cleanup DELETE ON " + Tables.SYNC_ACCOUNTS
				+ " BEGIN " + ACCOUNT_CLEANUP_TRIGGER_SQL + " END");

		ContentValues cv = new ContentValues();
		cv.put("account_type", 0);
		cv.put("color", -13408615);
		cv.put("username", "");
		cv.put("taskCalendarId", getCalendarIdByTypes(db, PIContract.PICalendars.ACCOUNT_TYPE_LOCAL, PIContract.PICalendars.ITEM_TYPE_TASK));
		cv.put("noteCalendarId", getCalendarIdByTypes(db, PIContract.PICalendars.ACCOUNT_TYPE_LOCAL, PIContract.PICalendars.ITEM_TYPE_NOTE));
		db.insert(Tables.SYNC_ACCOUNTS, null, cv);
	}

	/**
	 * Unlike the other item tables, attachments also record their account, so account cleanup can
	 * remove them directly.
	 */
	private static void createAttachmentsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.ATTACHMENTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				// parent_type tells which kind of item parent_id refers to
				+ "account_id INTEGER NOT NULL,"
				+ "parent_type INTEGER NOT NULL,"
				+ "parent_id INTEGER NOT NULL,"
				+ "type INTEGER NOT NULL,"
				+ "seq INTEGER NOT NULL DEFAULT 0,"
				+ "contact_id INTEGER,"
				+ "data_uri TEXT"
				+ ");"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS attachments_parent_type_id ON " + Tables.ATTACHMENTS + " (parent_type,parent_id)");
		// Deleting an attachment deletes the contact row it points at; a NULL contact_id matches
		// no row.
		db.execSQL("CREATE TRIGGER accachment_cleanup DELETE ON " + Tables.ATTACHMENTS
				+ " BEGIN " + ATTACHMENT_CLEANUP_TRIGGER_SQL + " END");
	}

	private static void createContactsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.CONTACTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "vcard TEXT NOT NULL DEFAULT '');"
		);
	}

	/**
	 * The entity column defaults to 'Task' when the insert omits it.
	 */
	private static void createSmartGroupsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.SMART_GROUPS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "title TEXT NOT NULL,"
				+ "entity TEXT NOT NULL DEFAULT 'Task',"
				+ "predicate TEXT,"
				+ "predicate_parsed TEXT,"
				+ "icon TEXT"
				+ ");"
		);
	}

	/**
	 * Task templates copy the task columns and add template_title; task_color and created_day come
	 * later from 3to4. The event template table gets template_icon and template_tags in 11to12.
	 */
	private static void createTemplateTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tables.TASK_TEMPLATES + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"
				+ "calendar_id INTEGER,"
				+ "title TEXT,"
				+ "note TEXT,"
				+ "startRaw TEXT,"
				+ "endRaw TEXT,"
				+ "startDate INTEGER NOT NULL DEFAULT 0,"
				+ "endDate INTEGER NOT NULL DEFAULT 0,"
				+ "startDay INTEGER NOT NULL DEFAULT 0,"
				+ "endDay INTEGER NOT NULL DEFAULT 0,"

				// Whether to show Start/End as only date or date and time
				+ "startDateWithTime INTEGER NOT NULL DEFAULT 0,"
				+ "endDateWithTime INTEGER NOT NULL DEFAULT 0,"

				+ "parentId INTEGER NOT NULL DEFAULT 0,"
				+ "contextId INTEGER NOT NULL DEFAULT 0,"
				+ "folderId INTEGER NOT NULL DEFAULT 0,"
				+ "firstTagId INTEGER NOT NULL DEFAULT 0,"
				+ "completed INTEGER NOT NULL DEFAULT 0,"
				+ "completedDay INTEGER NOT NULL DEFAULT 0,"
				+ "starred INTEGER NOT NULL DEFAULT 0,"
				+ "importance INTEGER NOT NULL DEFAULT 0,"
				+ "progress INTEGER NOT NULL DEFAULT 0,"
				+ "task_type INTEGER NOT NULL DEFAULT 0,"
				+ "action INTEGER NOT NULL DEFAULT 0,"
				+ "rrule TEXT,"
				+ "recType INTEGER NOT NULL DEFAULT 0,"
				+ "task_icon TEXT,"
				+ "fc_priority TEXT,"
				+ "task_seq INTEGER NOT NULL DEFAULT 0,"
				+ "sensitivity INTEGER NOT NULL DEFAULT 0,"

				+ "template_title TEXT"

				+ ");"
		);
		// AUTOINCREMENT means SQLite never reuses a deleted template's id.
		db.execSQL("CREATE TABLE " + Tables.EVENT_TEMPLATES + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "lastSynced INTEGER DEFAULT 0,"
				+ "calendar_id INTEGER NOT NULL,"
				+ "title TEXT,"
				+ "eventLocation TEXT,"
				+ "description TEXT,"
				+ "eventColor INTEGER,"
				+ "eventStatus INTEGER,"
				+ "selfAttendeeStatus INTEGER NOT NULL DEFAULT 0,"
				+ "dtstart INTEGER,"
				+ "dtend INTEGER,"
				+ "eventTimezone TEXT,"
				+ "duration TEXT,"
				+ "allDay INTEGER NOT NULL DEFAULT 0,"
				+ "accessLevel INTEGER NOT NULL DEFAULT 0,"
				+ "availability INTEGER NOT NULL DEFAULT 0,"
				+ "hasAlarm INTEGER NOT NULL DEFAULT 0,"
				+ "hasExtendedProperties INTEGER NOT NULL DEFAULT 0,"
				+ "rrule TEXT,"
				+ "rdate TEXT,"
				+ "exrule TEXT,"
				+ "exdate TEXT,"
				+ "original_id INTEGER,"
				+ "original_sync_id TEXT,"
				+ "originalInstanceTime INTEGER,"
				+ "originalAllDay INTEGER,"
				+ "lastDate INTEGER,"
				+ "hasAttendeeData INTEGER NOT NULL DEFAULT 0,"
				+ "guestsCanModify INTEGER NOT NULL DEFAULT 0,"
				+ "guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1,"
				+ "guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1,"
				+ "organizer STRING,"
				+ "eventEndTimezone" + " TEXT,"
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
				+ "dirty INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_dirty INTEGER NOT NULL DEFAULT 0,"

				+ "createdDate INTEGER NOT NULL,"
				+ "deleted INTEGER NOT NULL DEFAULT 0,"
				+ "_sync_id TEXT,"

				+ "template_title TEXT"

				+ ");"
		);
	}


	/**
	 * Returns the _id of the first calendar matching both types, or 0 when none matches. The types
	 * are ints, so they are concatenated straight into the WHERE clause.
	 */
	private static long getCalendarIdByTypes(SQLiteDatabase db, int accountType, int itemType) {
		long calendarId = 0;
		Cursor c = db.query(PIDatabaseHelper.Tables.CALENDARS, new String[]{"_id"},
				"account_type=" + accountType
						+ " AND item_type=" + itemType,
				null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) calendarId = c.getLong(0);
			c.close();
		}
		return calendarId;
	}

	private static final String CALENDAR_CLEANUP_TRIGGER_SQL = "DELETE FROM " +
			Tables.TASKS + " WHERE calendar_id=old._id;" +
			"DELETE FROM " +
			Tables.NOTES + " WHERE calendar_id=old._id;";

	/**
	 * Unassigns tasks from the context and flags them dirty, then deletes locations owned by the
	 * context (parent_type 2). Shared by the soft-delete and the delete trigger.
	 */
	private static final String CONTEXT_CLEANUP_TRIGGER_SQL = "UPDATE " +
			Tables.TASKS + " SET contextId" +
			" = 0, dirty = 1 " +
			" WHERE contextId=old._id" + ";" +

			"DELETE FROM " +
			Tables.LOCATIONS +
			" WHERE parent_id=old._id" +
			" AND parent_type=2;";

	/**
	 * Moves tasks and notes of the folder to folderId 0 and flags them dirty; the items themselves
	 * are kept.
	 */
	private static final String FOLDER_CLEANUP_TRIGGER_SQL = "UPDATE " +
			Tables.TASKS + " SET folderId" +
			" = 0, dirty = 1 " +
			" WHERE folderId=old._id" + ";" +

			"UPDATE " +
			Tables.NOTES + " SET folderId" +
			" = 0, dirty = 1 " +
			" WHERE folderId=old._id" + ";";

	/**
	 * Clears firstTagId on tasks and notes that showed this tag, then removes every link and sync
	 * row for it.
	 */
	private static final String TAG_CLEANUP_TRIGGER_SQL = "UPDATE " +
			Tables.TASKS + " SET firstTagId" +
			" = 0, dirty = 1 " +
			" WHERE firstTagId=old._id" + ";" +

			"UPDATE " +
			Tables.NOTES + " SET firstTagId" +
			" = 0, dirty = 1 " +
			" WHERE firstTagId=old._id" + ";" +

			"DELETE FROM " +
			Tables.TASKS_TAGS +
			" WHERE tag_id=old._id" + ";" +

			"DELETE FROM " +
			Tables.NOTES_TAGS +
			" WHERE tag_id=old._id" + ";" +
			"DELETE FROM " +
			Tables.TAGS_SYNC +
			" WHERE tag_id=old._id" + ";";

	/**
	 * Same as the tag cleanup but keyed on old.tag_id, since it fires from a tags_sync row, and it
	 * keeps the tags_sync rows.
	 */
	private static final String TAG_SYNC_CLEANUP_TRIGGER_SQL = "UPDATE " +
			Tables.TASKS + " SET firstTagId" +
			" = 0, dirty = 1 " +
			" WHERE firstTagId=old.tag_id" + ";" +

			"UPDATE " +
			Tables.NOTES + " SET firstTagId" +
			" = 0, dirty = 1 " +
			" WHERE firstTagId=old.tag_id" + ";" +

			"DELETE FROM " +
			Tables.TASKS_TAGS +
			" WHERE tag_id=old.tag_id" + ";" +

			"DELETE FROM " +
			Tables.NOTES_TAGS +
			" WHERE tag_id=old.tag_id" + ";";

	private static final String TASK_CLEANUP_TRIGGER_SQL = "UPDATE " +
			Tables.TASKS + " SET parentId" +
			" = 0, dirty = 1 " +
			" WHERE parentId=old._id" + ";" +

			"DELETE FROM " +
			Tables.ATTACHMENTS +
			" WHERE parent_id=old._id" +
			" AND parent_type=3;" +

			"DELETE FROM " +
			Tables.REMINDERS +
			" WHERE parent_id=old._id" +
			" AND parent_type=1;" +

			"DELETE FROM " +
			Tables.LOCATIONS +
			" WHERE parent_id=old._id" +
			" AND parent_type=1;" +

			"DELETE FROM " +
			Tables.TASKS_TAGS +
			" WHERE is_template=0" +
			" AND task_id=old._id;";

	private static final String NOTE_CLEANUP_TRIGGER_SQL = "DELETE FROM " +
			Tables.NOTES_TAGS +
			" WHERE note_id=old._id" + ";" +
			"DELETE FROM " +
			Tables.ATTACHMENTS +
			" WHERE parent_id=old._id" +
			" AND parent_type=1;";

	/**
	 * Setting firstTagId to 0 and then to the new tag leaves the most recently inserted tag as the
	 * task's first tag. Example: inserting links for tags 4 then 9 leaves firstTagId 9.
	 */
	private static final String TASKS_TAGS_SETUP_TRIGGER_SQL = "UPDATE " +
			Tables.TASKS + " SET firstTagId" +
			"=0 WHERE _id=new.task_id;" +
			"UPDATE " + Tables.TASKS + " SET firstTagId" +
			"=new.tag_id " +
			" WHERE _id=new.task_id;";

	private static final String NOTES_TAGS_SETUP_TRIGGER_SQL = "UPDATE " +
			Tables.NOTES + " SET firstTagId" +
			"=0 WHERE _id=new.note_id;" +
			"UPDATE " + Tables.NOTES + " SET firstTagId" +
			"=new.tag_id " +
			" WHERE _id=new.note_id;";

	/**
	 * Resets firstTagId to 0 whenever any link of the task is removed, even when other links
	 * remain.
	 */
	private static final String TASKS_TAGS_SETUP_DELETE_TRIGGER_SQL = "UPDATE " +
			Tables.TASKS + " SET firstTagId" +
			"=0 WHERE _id=old.task_id;";

	private static final String NOTES_TAGS_SETUP_DELETE_TRIGGER_SQL = "UPDATE " +
			Tables.NOTES + " SET firstTagId" +
			"=0 WHERE _id=old.note_id;";

	/**
	 * Fired per attachment, so each deleted attachment removes at most one contact row.
	 */
	private static final String ATTACHMENT_CLEANUP_TRIGGER_SQL = "DELETE FROM " +
			Tables.CONTACTS +
			" WHERE _id=old.contact_id;";

	private static final String ACCOUNT_UPDATE_TRIGGER_SQL = "UPDATE " +
			Tables.CALENDARS + " SET calendar_color=new.color, dirty = 1 " +
			" WHERE _id=new.taskCalendarId OR _id=new.noteCalendarId;";

	/**
	 * Deleting contexts and folders here fires their own cleanup triggers, so tasks and notes
	 * referencing them are unassigned in the same statement.
	 */
	private static final String ACCOUNT_CLEANUP_TRIGGER_SQL = "DELETE FROM " +
			Tables.TAGS_SYNC +
			" WHERE account_id=old._id;" +

			"DELETE FROM " +
			Tables.CONTEXTS +
			" WHERE context_account_id=old._id;" +

			"DELETE FROM " +
			Tables.FOLDERS +
			" WHERE folder_account_id=old._id;" +

			"DELETE FROM " +
			Tables.ATTACHMENTS +
			" WHERE account_id=old._id;";


}
