/*
 * Drives the app's data provider through a ContentResolver under Robolectric, checking what the
 * app and a sync engine each see. setUp creates a calendar row whose id every task insert stores.
 * syncUri marks a request as coming from a sync engine, which sees soft-deleted rows and whose
 * delete is final. The reminder test follows one task alert from its row through the alarm,
 * AlertReceiver, AlertService, the notification and AlertActivity, then back to a scheduled state
 * by snoozing. The Robolectric clock and main looper are driven by hand, so posted work only runs
 * once the looper is idled.
 */
package net.ixsaza.pi3.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.amazon.android.KiwiPaid;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.ixsaza.pi3.alerts.AlertActivity;
import net.ixsaza.pi3.alerts.AlertReceiver;
import net.ixsaza.pi3.alerts.AlertService;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIContract.PITaskAlerts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The data provider's rules and the task alert path, through content://net.ixsaza.pi3.data as the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class PIProviderTest {
	/**
	 * Milliseconds in a minute; the due times and alarm times below are built from it.
	 */
	private static final long MINUTE = 60 * 1000L;

	private Application mApp;
	private ContentResolver mCr;
	/**
	 * Row id of the calendar made in setUp, put into calendar_id by insertTask.
	 */
	private long mCalendarId;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mCr = mApp.getContentResolver();
		ContentValues cal = new ContentValues();
		cal.put("calendar_displayName", "Tasks");
		// The new id is parsed from the last path segment of the Uri the insert returns.
		mCalendarId = ContentUris.parseId(mCr.insert(PIContract.PICalendars.CONTENT_URI, cal));
	}

	@After
	public void tearDown() {
		// KiwiPaid is switched on only by the reminder test, before it builds AlertActivity;
		// turning it off here keeps it from carrying into the next test.
		KiwiPaid.set(false);
	}

	private static Uri syncUri(Uri uri) {
		// Requests with caller_is_syncadapter=true count as the sync engine's: the tests expect
		// them to see rows flagged deleted and to remove rows for good.
		return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
	}

	/**
	 * Inserts as the app does, so the row starts dirty; a due of 0 is passed where the end date
	 * plays no part.
	 */
	private long insertTask(String title, long due) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("calendar_id", mCalendarId);
		cv.put("endDate", due);
		return ContentUris.parseId(mCr.insert(PIContract.PITasks.CONTENT_URI, cv));
	}

	/**
	 * Selects the single row by _id with only the given columns; the caller moves and closes the
	 * cursor.
	 */
	private Cursor queryRow(Uri uri, long id, String... columns) {
		return mCr.query(uri, columns, "_id=?", new String[] { Long.toString(id) }, null);
	}

	@Test
	public void taskKeepsDirtyAndDayFields() {
		// Three days ahead, 3 * 24 * 60 = 4320 minutes, so endDay falls on a different day from
		// created_day.
		long due = System.currentTimeMillis() + 3 * 24 * 60 * MINUTE;
		long id = insertTask("Pay rent", due);
		Cursor c = queryRow(PIContract.PITasks.CONTENT_URI, id, "dirty", "endDay", "created_day", "createdDate");
		assertTrue(c.moveToFirst());
		// The app's own insert is dirty, endDay is derived from the due time and created_day from
		// the current day.
		assertEquals(1, c.getInt(0));
		assertEquals(UtilsDate.getJulianDay(due), c.getInt(1));
		assertEquals(UtilsDate.getTodayJulianDay(), c.getInt(2));
		assertTrue(c.getLong(3) > 0);
		c.close();

		// A sync engine stores its state clean; completing the task then marks it dirty again
		ContentValues synced = new ContentValues();
		synced.put("dirty", 0);
		mCr.update(syncUri(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, id)), synced, null, null);
		ContentValues done = new ContentValues();
		done.put("completed", System.currentTimeMillis());
		mCr.update(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, id), done, null, null);
		c = queryRow(PIContract.PITasks.CONTENT_URI, id, "dirty", "completedDay");
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		// completedDay is derived from the completed time, which here is now, so it equals today's
		// Julian day.
		assertEquals(UtilsDate.getTodayJulianDay(), c.getInt(1));
		c.close();
	}

	@Test
	public void deleteIsSoftAndHiddenUntilSyncDeletes() {
		// A task and a contact go through the same delete rules; the contact needs only its vcard
		// text.
		long taskId = insertTask("Old errand", 0);
		ContentValues contact = new ContentValues();
		contact.put("vcard", "BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nEND:VCARD");
		long contactId = ContentUris.parseId(mCr.insert(PIContract.PIContacts.CONTENT_URI, contact));
		assertSoftThenHardDelete(PIContract.PITasks.CONTENT_URI, taskId);
		assertSoftThenHardDelete(PIContract.PIContacts.CONTENT_URI, contactId);
	}

	private void assertSoftThenHardDelete(Uri uri, long id) {
		// A delete by the app reports one row but only flags it, so the app's query for the same
		// id returns nothing.
		assertEquals(1, mCr.delete(ContentUris.withAppendedId(uri, id), null, null));
		Cursor c = queryRow(uri, id, "deleted");
		assertEquals(0, c.getCount());
		c.close();
		// The sync engine still sees it, to tell the server
		c = queryRow(syncUri(uri), id, "deleted");
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		c.close();

		// The same delete through the sync URI removes the row, so even the sync engine's query
		// comes back empty.
		mCr.delete(ContentUris.withAppendedId(syncUri(uri), id), null, null);
		c = queryRow(syncUri(uri), id, "deleted");
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void failedBatchThrowsAndRollsBack() throws Exception {
		// Both operations run in one applyBatch; the insert is expected to be undone when the
		// second one fails.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(PIContract.PITasks.CONTENT_URI)
				.withValue("title", "Pay rent").withValue("calendar_id", mCalendarId).build());
		// No task has this id, so the expected count fails the batch
		ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, 999999))
				.withValue("title", "Pay bills").withExpectedCount(1).build());
		try {
			mCr.applyBatch(PIContract.AUTHORITY, ops);
			// fail throws AssertionError, which the catch below does not take, so a batch that
			// succeeds still fails the test.
			fail("batch reported success");
		} catch (OperationApplicationException expected) {
		}
		// Had the first operation's row stayed it would carry this title; none is found, so the
		// batch was rolled back as a whole.
		Cursor c = mCr.query(PIContract.PITasks.CONTENT_URI, new String[] { "_id" }, "title=?", new String[] { "Pay rent" }, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void tagChangedByOneSyncIsDirtyForTheOthers() {
		// After the loop this holds the id of the last tag inserted, "Car".
		long tagId = 0;
		for (String title : new String[] { "Home", "Work", "Car" }) {
			ContentValues tag = new ContentValues();
			tag.put("tag_title", title);
			tagId = ContentUris.parseId(mCr.insert(PIContract.PITags.CONTENT_URI, tag));
		}
		// A second service: it gets a tags_sync row for each tag
		ContentValues account = new ContentValues();
		account.put("account_type", 2);
		account.put("username", "someone");
		// The new account is expected to get its own tags_sync row for every existing tag, which
		// tagSyncUri and tagDirty address through account_id.
		long otherAccount = ContentUris.parseId(mCr.insert(PIContract.PISyncAccounts.CONTENT_URI, account));
		// Account id 1 is taken as the first service's account.
		long firstAccount = 1;

		// The second service has sent the last tag, then the first one renames it
		ContentValues clean = new ContentValues();
		clean.put("dirty", 0);
		// The second service marks its copy clean first, so a dirty flag on it afterwards can only
		// come from the first service's rename.
		mCr.update(tagSyncUri(tagId, otherAccount), clean, null, null);
		ContentValues renamed = new ContentValues();
		renamed.put("tag_title", "Bike");
		renamed.put("dirty", 0);
		mCr.update(tagSyncUri(tagId, firstAccount), renamed, null, null);

		// The renaming service stays clean for its own change, while the other one must still send
		// the new title.
		assertEquals(0, tagDirty(tagId, firstAccount));
		assertEquals(1, tagDirty(tagId, otherAccount));
	}

	private static Uri tagSyncUri(long tagId, long accountId) {
		// The sync flag goes on the tag's row Uri, and account_id chooses which service's sync
		// state the update writes.
		return syncUri(ContentUris.withAppendedId(PIContract.PITags.CONTENT_URI, tagId)).buildUpon()
				.appendQueryParameter("account_id", Long.toString(accountId)).build();
	}

	private int tagDirty(long tagId, long accountId) {
		// Read as the app but with account_id, so the dirty value is the one kept for that
		// service; both accounts must show the renamed title.
		Uri uri = PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter("account_id", Long.toString(accountId)).build();
		Cursor c = queryRow(uri, tagId, "dirty", "tag_title");
		assertTrue(c.moveToFirst());
		assertEquals("Bike", c.getString(1));
		int dirty = c.getInt(0);
		c.close();
		return dirty;
	}

	@Test
	public void reminderFiresOpensAlertScreenAndSnoozes() throws Exception {
		// Rounded down to a whole minute, then 120 minutes ahead: at 10:07:30 this gives 12:07:00,
		// so alarm times compare exactly.
		long due = (System.currentTimeMillis() / MINUTE + 120) * MINUTE;
		long taskId = insertTask("Call back", due);
		ContentValues reminder = new ContentValues();
		reminder.put("parent_type", 1);
		reminder.put("parent_id", taskId);
		reminder.put("date", 0);
		// The expected alarm lies ten minutes before the due time, so relative is counted in
		// seconds: 600 s is 10 minutes.
		reminder.put("relative", 600);
		mCr.insert(PIContract.PIReminders.CONTENT_URI, reminder);
		// Runs the work the insert posted, which writes the alert row and arms its alarm.
		shadowOf(Looper.getMainLooper()).idle();

		// Due ten minutes before the task's end date, and armed
		long alarmTime = due - 10 * MINUTE;
		assertAlert(taskId, PITaskAlerts.STATE_SCHEDULED, alarmTime);
		ShadowAlarmManager.ScheduledAlarm alarm = findTaskAlarm(alarmTime);

		// At its time the alarm reaches AlertReceiver, which starts AlertService: the alert fires
		ShadowSystemClock.advanceBy(Duration.ofMillis(alarmTime - System.currentTimeMillis()));
		// Leaves only services started from here on, so the next started service is the one the
		// receiver starts.
		shadowOf(mApp).clearStartedServices();
		// The manifest routes the alarm's broadcast to AlertReceiver; Robolectric registers manifest
		// receivers by action only (no data), so it is handed on by class as the system would
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		List<ResolveInfo> receivers = mApp.getPackageManager().queryBroadcastReceivers(fired, 0);
		assertEquals(1, receivers.size());
		assertEquals(AlertReceiver.class.getName(), receivers.get(0).activityInfo.name);
		// Once the saved intent resolves to exactly one receiver, a copy of it is aimed at
		// AlertReceiver by class.
		mApp.sendBroadcast(new Intent(fired).setClass(mApp, AlertReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(mApp).getNextStartedService();
		assertNotNull(start);
		assertEquals(AlertService.class.getName(), start.getComponent().getClassName());
		// Runs onCreate and onStartCommand at once with start id 1; afterwards the alert is fired
		// and one notification is posted.
		Robolectric.buildService(AlertService.class, start).create().startCommand(0, 1);
		assertAlert(taskId, PITaskAlerts.STATE_FIRED, alarmTime);
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());

		// The alert screen opens on the task's alert and lists the task
		Intent screen = shadowOf(mApp).getNextStartedActivity();
		assertNotNull(screen);
		assertEquals(AlertActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals(PITaskAlerts.CONTENT_URI, screen.getData());
		ArrayList<String> list = new ArrayList<String>();
		list.add(Long.toString(taskId));
		assertEquals(list, screen.getStringArrayListExtra("list"));
		// Switched on before the activity is built; tearDown turns it off again.
		KiwiPaid.set(true);
		AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, screen).setup().get();
		// Built from the very intent the service started, the screen lists one row for the task.
		assertEquals(1, activity.mListView.getAdapter().getCount());

		// Snooze for five minutes, as the screen's menu sends it
		Intent snooze = new Intent();
		snooze.setClass(mApp, AlertReceiver.class);
		snooze.setAction("snooze");
		snooze.setData(PITaskAlerts.CONTENT_URI);
		snooze.putExtra("value", 5);
		// Taken before the broadcast, so the snoozed time has to lie between this plus five
		// minutes and the time after the broadcast plus five minutes.
		long before = System.currentTimeMillis();
		mApp.sendBroadcast(snooze);
		shadowOf(Looper.getMainLooper()).idle();
		long snoozed = assertAlert(taskId, PITaskAlerts.STATE_SCHEDULED, 0);
		assertTrue(snoozed >= before + 5 * MINUTE && snoozed <= System.currentTimeMillis() + 5 * MINUTE);
		findTaskAlarm(snoozed);
		// The snooze also removes the notification.
		assertEquals(0, shadowOf(nm).size());
	}

	/** Checks the task's one alert: its state, and its time unless 0 is given; returns the time. */
	private long assertAlert(long taskId, int state, long alarmTime) {
		// Exactly one alert row per task is expected; more or fewer fails here.
		Cursor c = mCr.query(PITaskAlerts.CONTENT_URI, new String[] { "alarm_time", "state" }, "task_id=?",
				new String[] { Long.toString(taskId) }, null);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		long time = c.getLong(0);
		assertEquals(state, c.getInt(1));
		c.close();
		// Passing 0 skips the time check, for the snoozed time that is only known within a range.
		if (alarmTime != 0) {
			assertEquals(alarmTime, time);
		}
		return time;
	}

	/**
	 * Returns the first scheduled alarm whose intent has the task reminder action and whose
	 * trigger time matches exactly; otherwise throws AssertionError.
	 */
	private ShadowAlarmManager.ScheduledAlarm findTaskAlarm(long alarmTime) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (PIContract.ACTION_TASK_REMINDER.equals(intent.getAction()) && alarm.getTriggerAtMs() == alarmTime) {
				return alarm;
			}
		}
		throw new AssertionError("no task alarm at " + alarmTime);
	}
}
