/*
 * Runs the database import end to end: each test builds an SQLite file at the path ImportEngine
 * names, starts ImportService under Robolectric, then reads the result back through the content
 * providers. A receiver registered in setUp stores the message id of each error or progress
 * broadcast in one of two lists. runImport polls those lists, so they must be empty or cleared
 * before a run's outcome is judged. tearDown deletes the database file and, when setUp had to
 * create directories, tries to delete the file's directory and the topmost one it created.
 */
package net.ixsaza.pi3.importer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Import of the previous version's database, from the file ImportEngine names, through ImportService
 * started with serviceCommand 1 as the welcome dialog starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportEngineTest {
	/**
	 * The file the import reads; on the host its parent directories may not exist yet, so setUp
	 * creates them.
	 */
	private static final File DB = new File(ImportEngine.PI2_DB_PATHNAME);

	private Application mApp;
	private ContentResolver mCr;
	/**
	 * The receiver fills these with the messageId extra, or 0 when the extra is absent; error
	 * broadcasts go to mErrors and progress broadcasts to mMessages.
	 */
	private final ArrayList<Integer> mMessages = new ArrayList<Integer>();
	private final ArrayList<Integer> mErrors = new ArrayList<Integer>();
	/**
	 * Topmost ancestor of the database directory that was missing before setUp, or null when the
	 * whole path already existed; tearDown deletes directories only when this is set.
	 */
	private File mCreatedDir;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mCr = mApp.getContentResolver();
		// Only the two report actions pass the filter, so no other broadcast reaches the lists.
		IntentFilter f = new IntentFilter(ImportService.ACTION_REPORT_ERROR);
		f.addAction(ImportService.ACTION_REPORT_PROGRESS);
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				(ImportService.ACTION_REPORT_ERROR.equals(intent.getAction()) ? mErrors : mMessages).add(intent.getIntExtra("messageId", 0));
			}
		}, f);
		// Providers start on the main thread, as on a device, not on the import thread.
		mCr.query(PIContract.PISyncAccounts.CONTENT_URI, null, null, null, null).close();
		mCr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, null, null, null, null).close();
		// The path is a fixed one on the device; here it is on the host, made for the test only.
		for (File d = DB.getParentFile(); d != null && !d.exists(); d = d.getParentFile())
			mCreatedDir = d;
		// mkdirs runs after the loop, so the loop still sees which directories were missing;
		// deleteDatabase then drops any file an earlier run left, together with SQLite's side
		// files.
		DB.getParentFile().mkdirs();
		SQLiteDatabase.deleteDatabase(DB);
	}

	@After
	public void tearDown() {
		SQLiteDatabase.deleteDatabase(DB);
		if (mCreatedDir != null) {
			DB.getParentFile().delete();
			mCreatedDir.delete();
		}
	}

	/**
	 * Creates the tables without column types, which SQLite accepts, and stores the given user
	 * version; the caller fills and closes the database before the service opens the same file.
	 */
	private SQLiteDatabase createPi2Database(int version) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB, null);
		db.setVersion(version);
		db.execSQL("CREATE TABLE lookup (lookup_id, type, value, custom_field_1, custom_field_2, custom_field_3, custom_field_4, custom_field_5, external_uid, modified)");
		db.execSQL("CREATE TABLE category (category_id, name, icon, color, external_uid, modified, flags)");
		db.execSQL("CREATE TABLE recur (recur_id, parent_id, parent_type, type, \"interval\", time_start, time_end, pattern_start, pattern_end, occurrences, day_of_week_mask, day_of_month, month_of_year, instance, modified, time_zone)");
		db.execSQL("CREATE TABLE task (task_id, subject, date_start, date_end, date_start_time, date_end_time, date_alarm, date_completed, status, progress, importance, recur_id, recur_details, categories, note, privacy, external_uid, modified, project_id, context_id, starred, gtd_status, template_name, icon, color, links, priority, parent_id, calendar_id)");
		db.execSQL("CREATE TABLE event (event_id, subject, location, date_start, date_end, all_day, attendees, alarm, status, note, recur_id, categories, privacy, exception_id, external_uid, modified, template_name, icon, color, links, calendar_id, time_zone, time_zone_end)");
		return db;
	}

	/**
	 * Sends the same command the welcome dialog sends, then waits up to 500 rounds of 20 ms (about
	 * ten seconds) for an error or the finished message. It does not fail on a timeout, so callers
	 * assert on the lists themselves.
	 */
	private void runImport() throws Exception {
		Intent i = new Intent(mApp, ImportService.class);
		i.putExtra("serviceCommand", 1);
		Robolectric.buildService(ImportService.class, i).create().startCommand(0, 1);
		for (int n = 0; n < 500 && mErrors.isEmpty() && !mMessages.contains(R.string.message_importing_finished); n++) {
			Thread.sleep(20);
			// Idling the main looper delivers the queued broadcasts to the receiver, which is what
			// fills the lists this loop checks.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Returns the _id of the first row whose column equals value, failing with "column=value" when
	 * none matches; the value is bound as an argument, so a quote in it needs no escaping.
	 */
	private long idOf(Uri uri, String column, String value) {
		Cursor c = mCr.query(uri, new String[] { "_id" }, column + "=?", new String[] { value }, null);
		assertTrue(column + "=" + value, c.moveToFirst());
		long id = c.getLong(0);
		c.close();
		return id;
	}

	@Test
	public void importsContextsFoldersTagsTasksAndEvents() throws Exception {
		// Version 18 is the one the service accepts; the asserts below show lookup type 1 becoming
		// a context (Home) and type 2 a folder (Work).
		SQLiteDatabase db = createPi2Database(18);
		db.execSQL("INSERT INTO lookup (lookup_id, type, value) VALUES (5, 1, 'Home'), (6, 2, 'Work')");
		db.execSQL("INSERT INTO category (category_id, name, icon, color) VALUES (1, 'Urgent', NULL, '255')");
		// Weekly every two weeks on Monday and Friday, three times.
		db.execSQL("INSERT INTO recur (recur_id, type, \"interval\", day_of_week_mask, occurrences, pattern_end, instance) VALUES (3, 1, 2, 34, 3, 0, 0)");
		// The child comes before its parent; a template is not imported.
		db.execSQL("INSERT INTO task (task_id, subject, date_start, date_end, date_alarm, date_completed, importance, recur_id, categories, project_id, context_id, starred, gtd_status, progress, parent_id, template_name)"
				+ " VALUES (11, 'Child', 0, 0, 0, 0, 1, 0, NULL, 0, 0, 0, 0, 0, 12, NULL),"
				+ " (12, 'Parent', 0, 1700000000000, 1699990000000, 0, 2, 0, 'Urgent,Gone', 6, 5, 1, 0, 50, 0, NULL),"
				+ " (13, 'Template', 0, 0, 0, 0, 0, 0, NULL, 0, 0, 0, 0, 0, 0, 'T')");
		// The alarm string '15,x' must yield exactly one reminder of 15 minutes, so the part that
		// is not a number is dropped; the color string '-65536' becomes the integer eventColor.
		db.execSQL("INSERT INTO event (event_id, subject, location, date_start, date_end, all_day, alarm, note, recur_id, categories, color, template_name)"
				+ " VALUES (1, 'Standup', 'Office', 1700000000000, 1700001800000, 0, '15,x', 'Daily', 3, 'Urgent', '-65536', NULL)");
		db.close();

		runImport();
		// Comparing with an empty list puts any error ids into the failure message.
		assertEquals(new ArrayList<Integer>(), mErrors);
		assertTrue(mMessages.contains(R.string.message_importing_finished));

		long home = idOf(PIContract.PIContexts.CONTENT_URI, "context_title", "Home");
		long work = idOf(PIContract.PIFolders.CONTENT_URI, "folder_title", "Work");
		long urgent = idOf(PIContract.PITags.CONTENT_URI, "tag_title", "Urgent");
		// The file's project_id 6 and context_id 5 are ids inside the file; they must come back as
		// the new local ids of Work and Home, not as the old numbers.
		long parent = idOf(PIContract.PITasks.CONTENT_URI, "title", "Parent");
		Cursor c = mCr.query(PIContract.PITasks.CONTENT_URI, new String[] { "folderId", "contextId", "importance", "progress", "starred" },
				"_id=" + parent, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(work, c.getLong(0));
		assertEquals(home, c.getLong(1));
		// Importance 2 in the file reads back as 3, while progress 50 and starred 1 are carried
		// over unchanged.
		assertEquals(3, c.getInt(2));
		assertEquals(50, c.getInt(3));
		assertEquals(1, c.getInt(4));
		c.close();
		// The child row comes first in the file, yet its parent_id 12 must still map to Parent's
		// new local id.
		c = mCr.query(PIContract.PITasks.CONTENT_URI, new String[] { "parentId" }, "title='Child'", null, null);
		assertTrue(c.moveToFirst());
		assertEquals(parent, c.getLong(0));
		c.close();
		// The row with a template_name must not be imported.
		c = mCr.query(PIContract.PITasks.CONTENT_URI, new String[] { "_id" }, "title='Template'", null, null);
		assertEquals(0, c.getCount());
		c.close();
		// The reminder is stored against the task's new id with parent_type 1, and its date is the
		// task's date_alarm unchanged.
		c = mCr.query(PIContract.PIReminders.CONTENT_URI, new String[] { "date" }, "parent_type=1 AND parent_id=" + parent, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1699990000000L, c.getLong(0));
		c.close();
		// 'Gone' names no category in the file, so only Urgent gets linked: exactly one row.
		c = mCr.query(PIContract.PITasksTags.CONTENT_URI, new String[] { "tag_id" }, "task_id=" + parent, null, null);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals(urgent, c.getLong(0));
		c.close();

		// Events are filed in a calendar that the import creates under this name.
		long cal = idOf(PIOwnCalendarContract.Calendars.CONTENT_URI, "name", "PI2 Imported Calendar");
		long event = idOf(PIOwnCalendarContract.Events.CONTENT_URI, "title", "Standup");
		c = mCr.query(PIOwnCalendarContract.Events.CONTENT_URI, new String[] { "calendar_id", "rrule", "dtend", "eventColor", "eventLocation" },
				"_id=" + event, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(cal, c.getLong(0));
		String rrule = c.getString(1);
		// The parts are checked one by one, so the order of the rule's parts doesn't matter.
		assertTrue(rrule, rrule.contains("FREQ=WEEKLY") && rrule.contains("INTERVAL=2") && rrule.contains("BYDAY=MO,FR") && rrule.contains("COUNT=3"));
		// With a recurrence rule present, dtend is left null.
		assertTrue(c.isNull(2));
		assertEquals(-65536, c.getInt(3));
		assertEquals("Office", c.getString(4));
		c.close();
		c = mCr.query(PIOwnCalendarContract.Reminders.CONTENT_URI, new String[] { "minutes" }, "event_id=" + event, null, null);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals(15, c.getInt(0));
		c.close();
		assertArrayEquals(new long[] { urgent }, PICalendarContractUtils.loadEventTagsAsLong(mCr, event));
	}

	@Test
	public void keepsTheParentOfTasksThatWereThereBefore() throws Exception {
		// A local parent and child exist before the import, made through the provider.
		ContentValues cv = new ContentValues();
		cv.put("title", "Local parent");
		long localParent = ContentUris.parseId(mCr.insert(PIContract.PITasks.CONTENT_URI, cv));
		cv.put("title", "Local child");
		cv.put("parentId", localParent);
		mCr.insert(PIContract.PITasks.CONTENT_URI, cv);
		// The PI2 file's own ids overlap the local ones: its task localParent has a child too.
		SQLiteDatabase db = createPi2Database(18);
		// The file's task ids equal localParent and localParent+1, so the file's parent_id is the
		// same number as a local _id; the asserts check that neither child is relinked by that
		// number.
		db.execSQL("INSERT INTO task (task_id, subject, date_start, date_end, date_alarm, date_completed, importance, recur_id, project_id, context_id, starred, gtd_status, progress, parent_id)"
				+ " VALUES (" + localParent + ", 'Parent', 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0),"
				+ " (" + (localParent + 1) + ", 'Child', 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, " + localParent + ")");
		db.close();

		runImport();
		assertEquals(new ArrayList<Integer>(), mErrors);
		assertTrue(mMessages.contains(R.string.message_importing_finished));
		// The local child keeps its local parent.
		Cursor c = mCr.query(PIContract.PITasks.CONTENT_URI, new String[] { "parentId" }, "title='Local child'", null, null);
		assertTrue(c.moveToFirst());
		assertEquals(localParent, c.getLong(0));
		c.close();
		// The imported child points at the imported Parent, looked up by title.
		c = mCr.query(PIContract.PITasks.CONTENT_URI, new String[] { "parentId" }, "title='Child'", null, null);
		assertTrue(c.moveToFirst());
		assertEquals(idOf(PIContract.PITasks.CONTENT_URI, "title", "Parent"), c.getLong(0));
		c.close();
	}

	@Test
	public void reportsMissingFileOldVersionAndMissingAccount() throws Exception {
		// setUp deleted the file, so the first error reported is the missing-file one.
		runImport();
		assertEquals(R.string.error_import_file_does_not_exist, (int) mErrors.get(0));

		mErrors.clear();
		// The file now exists, but at version 17 the service rejects it.
		createPi2Database(17).close();
		runImport();
		assertEquals(R.string.error_import_file_incorrect_version, (int) mErrors.get(0));

		// Without the local account the import stops with an error instead of ending its thread.
		mErrors.clear();
		// The version-17 file is removed first; otherwise createPi2Database would reopen it and
		// fail on CREATE TABLE, because the tables already exist.
		SQLiteDatabase.deleteDatabase(DB);
		createPi2Database(18).close();
		// Removes the account rows with account_type 0, which is the local account the comment
		// above refers to.
		mCr.delete(PIContract.PISyncAccounts.CONTENT_URI, "account_type=0", null);
		runImport();
		assertEquals(R.string.error_unknown, (int) mErrors.get(0));
		// Neither the finished message nor a hang: the error must be the only outcome.
		assertTrue(!mMessages.contains(R.string.message_importing_finished));
	}
}
