/*
 * Exercises the app's own calendar provider through a ContentResolver in the New York zone, where
 * summer time makes local and UTC days part ways. setUp adds a local calendar through a sync URI.
 * Each test inserts events either as the app, so they start dirty, or as the sync engine with a
 * _sync_id, so they count as already on the server. It then reads the result back through
 * Instances, EventDays, CalendarAlerts, the app's model loader or the alarm manager.
 * PICalendarContractUtils builds operations, exceptions and undo values as the app's screens do.
 * The default zone is set before any time is computed and restored afterwards.
 */
package net.ixsaza.pi3.provider.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract.CalendarAlerts;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract.Calendars;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract.EventDays;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract.Events;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract.Instances;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract.Reminders;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The own calendar provider (content://net.ixsaza.pi3.provider.calendar) as the app's callers use
 * it, in a zone with summer time so that local days and UTC days differ.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarProvider2Test {
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;

	private TimeZone mSavedZone;
	private Application mApp;
	private ContentResolver mCr;
	private long mCalendarId;

	@Before
	public void setUp() {
		// Saved so tearDown can restore it; the zone must be set before localMillis or event()
		// reads the default.
		mSavedZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		mApp = RuntimeEnvironment.getApplication();
		mCr = mApp.getContentResolver();
		// As CalendarEditorActivity adds a calendar
		ContentValues cal = new ContentValues();
		cal.put("calendar_displayName", "Home");
		cal.put("name", "Home");
		cal.put("calendar_color", 0x3366cc);
		cal.put("account_name", "PI");
		cal.put("account_type", "LOCAL");
		// Inserted through the sync URI, so the calendar carries the PI / LOCAL account that
		// syncUri names on every later sync request.
		mCalendarId = ContentUris.parseId(mCr.insert(syncUri(Calendars.CONTENT_URI), cal));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mSavedZone);
	}

	private static Uri syncUri(Uri uri) {
		// Besides the caller flag, the account name and type have to match the calendar's own
		// account.
		return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_name", "PI")
				.appendQueryParameter("account_type", "LOCAL").build();
	}

	/**
	 * Month is zero-based, as the Calendar constants passed in are; seconds and milliseconds stay
	 * zero and the fields are read in the default zone.
	 */
	private static long localMillis(int year, int month, int day, int hour, int minute) {
		GregorianCalendar cal = new GregorianCalendar(year, month, day, hour, minute);
		return cal.getTimeInMillis();
	}

	private ContentValues event(String title, long start, long end) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("calendar_id", mCalendarId);
		cv.put("dtstart", start);
		cv.put("dtend", end);
		// The event zone is the test's default zone, so instances expand in the same local time
		// the tests compute with.
		cv.put("eventTimezone", TimeZone.getDefault().getID());
		return cv;
	}

	private long insertSynced(ContentValues cv, String syncId) {
		// With a _sync_id and the sync URI the row counts as already on the server, which is why
		// deleting it later only flags it.
		cv.put("_sync_id", syncId);
		return ContentUris.parseId(mCr.insert(syncUri(Events.CONTENT_URI), cv));
	}

	/** The begin times of this calendar's instances in begin..end, as the month list asks for them. */
	private ArrayList<Long> instanceBegins(long begin, long end) {
		// The window goes into the path as two millisecond values, begin then end.
		Uri uri = Instances.CONTENT_URI.buildUpon().appendPath(Long.toString(begin)).appendPath(Long.toString(end)).build();
		Cursor c = mCr.query(uri, new String[] { "begin" }, "calendar_id=?",
				new String[] { Long.toString(mCalendarId) }, "begin ASC");
		ArrayList<Long> begins = new ArrayList<Long>();
		while (c.moveToNext()) {
			begins.add(c.getLong(0));
		}
		c.close();
		return begins;
	}

	private Cursor queryEvent(long id, String... columns) {
		// Asserts that the event exists and returns the cursor on its row; the caller closes it.
		Cursor c = mCr.query(ContentUris.withAppendedId(Events.CONTENT_URI, id), columns, null, null, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	/**
	 * Matches on mId and casts to ModelInstance; null when the event was not loaded.
	 */
	private static ModelInstance find(ArrayList<BaseModel> models, long eventId) {
		for (BaseModel model : models) {
			if (model.mId == eventId) {
				return (ModelInstance) model;
			}
		}
		return null;
	}

	@Test
	public void committedEventShowsOnItsDays() throws Exception {
		// 23:00 to 01:00: the occurrence runs over midnight into the next local day
		long start = localMillis(2030, Calendar.FEBRUARY, 11, 23, 0);
		// ParcelableEntity carries the event values plus the reminder row as a sub value, and
		// commit turns both into provider operations.
		ParcelableEntity entity = new ParcelableEntity(event("Night shift", start, start + 2 * HOUR));
		ContentValues reminder = new ContentValues();
		reminder.put("minutes", 15);
		reminder.put("method", 1);
		entity.addSubValue(Reminders.CONTENT_URI, reminder);
		ArrayList<ContentProviderOperation> piOperations = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Only the operations list is applied, under the own calendar authority; commit returns
		// the new event's id.
		long id = PICalendarContractUtils.commit(mCr, entity, piOperations, operations);
		mCr.applyBatch(PIOwnCalendarContract.AUTHORITY, operations);

		// The day views load it on both days, from 23:00 to 01:00
		int day = UtilsDate.getJulianDay(start);
		ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		// Four days starting the day before, which covers both days the event touches.
		ModelInstance.loadEvents(mApp, models, day - 1, 4, 0, null);
		ModelInstance instance = find(models, id);
		assertNotNull(instance);
		assertEquals(day, instance.startDay);
		assertEquals(day + 1, instance.endDay);
		// Times are minutes since local midnight: 23 * 60 = 1380 for the start and 60 for the
		// 01:00 end.
		assertEquals(23 * 60, instance.startTime);
		assertEquals(60, instance.endTime);
		assertTrue(instance.hasAlarm);
		// The same list is passed again, so the null check expects loadEvents to hold only the new
		// day, which the event does not reach.
		ModelInstance.loadEvents(mApp, models, day + 2, 1, 0, null);
		assertNull(find(models, id));

		// The date picker's dots
		Cursor days = EventDays.query(mCr, day - 3, 7, new String[] { "startDay", "endDay" });
		assertTrue(days.moveToFirst());
		assertEquals(day, days.getInt(0));
		assertEquals(day + 1, days.getInt(1));
		days.close();

		// The app's own insert leaves the event for the sync to send
		Cursor c = queryEvent(id, "dirty");
		assertEquals(1, c.getInt(0));
		c.close();
	}

	@Test
	public void weeklySeriesSkipsCancelledAndShowsMovedException() {
		// Mondays at 10:00 local time; summer time starts between the first and the second
		long start = localMillis(2030, Calendar.MARCH, 4, 10, 0);
		ContentValues cv = event("Team", start, 0);
		cv.remove("dtend");
		cv.put("duration", "PT1H");
		// COUNT=4 gives four Mondays; one cancelled and one moved leave three instances.
		cv.put("rrule", "FREQ=WEEKLY;COUNT=4");
		long seriesId = insertSynced(cv, "series-1");
		// The series row as the app reads it, the base for both exceptions.
		ContentValues series = PICalendarContractUtils.getEvent(mApp, null, seriesId).getEntityValues();

		// The second Monday cancelled, as ActionEvent deletes one occurrence
		long second = localMillis(2030, Calendar.MARCH, 11, 10, 0);
		ContentValues cancelled = new ContentValues();
		// With the last argument true the exception cancels that occurrence; it is inserted as the
		// app, not the sync engine.
		PICalendarContractUtils.setupException(series, cancelled, second, second + HOUR, true);
		mCr.insert(Events.CONTENT_URI, cancelled);

		// The third moved to Tuesday 12:00, as ActionEvent.justMove commits an exception
		long third = localMillis(2030, Calendar.MARCH, 18, 10, 0);
		long moved = localMillis(2030, Calendar.MARCH, 19, 12, 0);
		// The exception starts as a copy of the series; its id, duration and rule are then removed
		// and its times replaced by the moved slot before commit.
		ContentValues exception = new ContentValues(series);
		PICalendarContractUtils.setupException(series, exception, third, third + HOUR, false);
		ParcelableEntity exceptionEntity = new ParcelableEntity(exception);
		PICalendarContractUtils.removeSyncFields(exceptionEntity);
		exception.remove("_id");
		exception.remove("duration");
		exception.remove("rrule");
		exception.put("dtstart", moved);
		exception.put("dtend", moved + HOUR);
		PICalendarContractUtils.commit(mCr, exceptionEntity, new ArrayList<ContentProviderOperation>(),
				new ArrayList<ContentProviderOperation>());

		// From a day before the first Monday to the end of April, with begins sorted ascending.
		ArrayList<Long> begins = instanceBegins(start - 24 * HOUR, localMillis(2030, Calendar.APRIL, 30, 0, 0));
		ArrayList<Long> expected = new ArrayList<Long>();
		expected.add(start);
		expected.add(moved);
		// Still 10:00 local after the clocks change, so its gap from start is three weeks less one
		// hour: 21 * 24 - 1 = 503 hours.
		expected.add(localMillis(2030, Calendar.MARCH, 25, 10, 0));
		assertEquals(expected, begins);
	}

	@Test
	public void deleteOfSyncedEventIsSoftAndUndoes() {
		long start = localMillis(2030, Calendar.APRIL, 2, 9, 0);
		// Same times for both events, but only the first has a _sync_id.
		long syncedId = insertSynced(event("Dentist", start, start + HOUR), "ev-1");
		long localId = ContentUris.parseId(mCr.insert(Events.CONTENT_URI, event("Draft", start, start + HOUR)));
		// The whole row is read before deletion so the undo below can write it back.
		ContentValues saved = PICalendarContractUtils.getEvent(mApp, null, syncedId).getEntityValues();

		assertEquals(1, mCr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, syncedId), null, null));
		assertEquals(1, mCr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, localId), null, null));
		// The synced one stays for the sync to tell the server; the never-synced one is gone
		Cursor c = queryEvent(syncedId, "deleted", "dirty");
		// The synced event stays, flagged deleted and dirty, so the sync engine can pass the
		// delete on.
		assertEquals(1, c.getInt(0));
		assertEquals(1, c.getInt(1));
		c.close();
		c = mCr.query(ContentUris.withAppendedId(Events.CONTENT_URI, localId), null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		// A flagged row yields no instances.
		assertTrue(instanceBegins(start - HOUR, start + HOUR).isEmpty());

		// Undo, as ActionEvent writes the saved row back
		ContentValues restore = new ContentValues();
		restore.putAll(saved);
		// Sync fields are removed from the restore values, yet the stored _sync_id is expected to
		// stay "ev-1".
		PICalendarContractUtils.removeSyncFields(new ParcelableEntity(restore));
		// Setting deleted back to 0 is what brings the row and its instance back.
		restore.put("deleted", 0);
		mCr.update(ContentUris.withAppendedId(Events.CONTENT_URI, syncedId), restore, null, null);
		c = queryEvent(syncedId, "deleted", "_sync_id");
		assertEquals(0, c.getInt(0));
		assertEquals("ev-1", c.getString(1));
		c.close();
		assertEquals(1, instanceBegins(start - HOUR, start + HOUR).size());

		// A sync engine's delete removes the row
		assertEquals(1, mCr.delete(syncUri(ContentUris.withAppendedId(Events.CONTENT_URI, syncedId)), null, null));
		c = mCr.query(ContentUris.withAppendedId(Events.CONTENT_URI, syncedId), null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void reminderMakesAlertAtBeginLessMinutes() {
		// Rounded to a whole minute, then three hours ahead, so the alert time compares exactly.
		long begin = (System.currentTimeMillis() / MINUTE + 180) * MINUTE;
		long id = ContentUris.parseId(mCr.insert(Events.CONTENT_URI, event("Call", begin, begin + HOUR)));
		ContentValues reminder = new ContentValues();
		reminder.put("event_id", id);
		reminder.put("minutes", 30);
		reminder.put("method", 1);
		mCr.insert(Reminders.CONTENT_URI, reminder);

		// With begin at 15:00 the alert is at 14:30; after the move below it is at 15:30.
		long alarmTime = begin - 30 * MINUTE;
		assertEquals(alarmTime, alertTime(id));
		assertAlarmArmed(alarmTime);

		// Moving the event an hour later moves its alert along
		ContentValues move = new ContentValues();
		move.put("dtstart", begin + HOUR);
		move.put("dtend", begin + 2 * HOUR);
		// Changing dtstart is expected to recompute the alert and re-arm its alarm.
		mCr.update(ContentUris.withAppendedId(Events.CONTENT_URI, id), move, null, null);
		assertEquals(alarmTime + HOUR, alertTime(id));
		assertAlarmArmed(alarmTime + HOUR);
	}

	/** The one scheduled alert of the event. */
	private long alertTime(long eventId) {
		Cursor c = mCr.query(CalendarAlerts.CONTENT_URI, new String[] { "alarmTime", "state", "minutes" }, "event_id=?",
				new String[] { Long.toString(eventId) }, null);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		// State 0 and the reminder's 30 minutes are checked before the time is returned.
		assertEquals(0, c.getInt(1));
		assertEquals(30, c.getInt(2));
		long time = c.getLong(0);
		c.close();
		return time;
	}

	private void assertAlarmArmed(long alarmTime) {
		// Passes when an alarm with the event reminder action triggers at exactly alarmTime and
		// carries the same value in its alarmTime extra; otherwise throws AssertionError.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (PIOwnCalendarContract.ACTION_EVENT_REMINDER.equals(intent.getAction()) && alarm.getTriggerAtMs() == alarmTime) {
				assertEquals(alarmTime, intent.getLongExtra("alarmTime", 0));
				return;
			}
		}
		throw new AssertionError("no event alarm at " + alarmTime);
	}

	@Test
	public void backupThenRestoreBringsEventsBack() throws Exception {
		long start = localMillis(2030, Calendar.MAY, 6, 14, 0);
		long id = insertSynced(event("Concert", start, start + 2 * HOUR), "ev-backup");

		// Backup.doBackup asks for the file, and doRestore hands back a copy from the files folder
		Cursor c = mCr.query(PIOwnCalendarContract.BACKUP_URI.buildUpon().appendQueryParameter("backup_prefix", "cdt").build(),
				null, null, null, null);
		// The query returns one row whose first column is the path of the written backup file.
		assertTrue(c.moveToFirst());
		File backup = new File(c.getString(0));
		c.close();
		File target = new File(mApp.getFilesDir(), backup.getName());
		copy(backup, target);

		// The sync delete removes the row for good, so only the restore can bring it back.
		mCr.delete(syncUri(ContentUris.withAppendedId(Events.CONTENT_URI, id)), null, null);
		assertTrue(instanceBegins(start - HOUR, start + HOUR).isEmpty());

		// The restore is set off by a query carrying the file's absolute path; its cursor is not
		// read.
		mCr.query(PIOwnCalendarContract.RESTORE_URI.buildUpon().appendQueryParameter("restore_file_name", target.getAbsolutePath())
				.build(), null, null, null, null);
		// The copy is removed once the restore query has returned.
		target.delete();
		// The event comes back under its old id with its title, and its instance is rebuilt.
		c = queryEvent(id, "title");
		assertEquals("Concert", c.getString(0));
		c.close();
		assertEquals(1, instanceBegins(start - HOUR, start + HOUR).size());
	}

	@Test
	public void eventColorSavedForAnEventLoadsBackForIt() {
		long start = localMillis(2030, Calendar.MARCH, 4, 9, 0);
		long id = insertSynced(event("Standup", start, start + HOUR), "ev-color");
		// 0xFF3366CC is negative as an int (-13408564) because of its top byte, so the load has to
		// give back all 32 bits for the comparison to hold.
		PICalendarContractUtils.saveEventColor(mCr, id, 0xFF3366CC);
		assertEquals(0xFF3366CC, PICalendarContractUtils.loadEventColor(mCr, id));
	}

	private static void copy(File from, File to) throws Exception {
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		// Copies in 2048-byte chunks until read reports the end; the output is closed before the
		// input.
		byte[] buffer = new byte[2048];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		out.close();
		in.close();
	}
}
