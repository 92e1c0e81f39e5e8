/*
 * Each test runs PIO sync from start to finish. setUp points the app at a local PIOServer through
 * a system property, registers CalendarProvider2 and makes AsyncTasks run inline. It also records
 * every finish and expiration broadcast in mReports, and tearDown undoes each of these steps. The
 * sync helper calls Sync.doSync, hands the queued intent to a newly built SyncService, and polls
 * until a new finish report arrives. Tests then compare provider rows, found by _sync_id, with the
 * server's JSON items of each kind.
 */
package net.ixsaza.pi3.sync.net.pio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.amazon.android.KiwiPaid;

import java.util.ArrayList;

import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.provider.calendar.CalendarProvider2;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3.sync.net.SyncService;
import net.ixsaza.pi3.sync.ui.pio.PIOAuthActivityTest;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.pio.PIOServer;

/**
 * PIO sync as the app runs it (Sync.doSync, then SyncService's sync thread), against the local
 * replacement of the server; the test stands in for a second device by changing the server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class PIOSyncEngineTest {
	private static final String USER = "ann@example.org";
	/**
	 * 86,400,000 ms.
	 */
	private static final long DAY = 86400000L;
	private PIOServer mServer;
	private Application mApp;
	private ContentResolver mCr;
	/**
	 * Gathers every received broadcast of both actions in arrival order for the whole test;
	 * finishReports and the expiration check filter it by action.
	 */
	private ArrayList<Intent> mReports = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mCr = mApp.getContentResolver();
		mServer = PIOServer.start();
		// The property is set to the local server's URL before any sign-in or sync, and cleared in
		// tearDown so it does not carry over to other tests.
		System.setProperty(PIONetUtils.SERVER_URL_SETTING, mServer.getUrl());
		// Registers the provider under the PIOwnCalendarContract authority so that the Calendars,
		// Events and Reminders URIs resolve in this test.
		Robolectric.setupContentProvider(CalendarProvider2.class, PIOwnCalendarContract.AUTHORITY);
		// Set to true here and back to false in tearDown.
		KiwiPaid.set(true);
		// Runnable::run executes every AsyncTask body on the calling thread at once, and reset in
		// tearDown restores the executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter(SyncService.ACTION_REPORT_FINISH);
		filter.addAction(SyncService.ACTION_PIO_EXPIRATION);
		// Broadcasts reach this receiver only when the main looper runs, which is why sync idles
		// the looper while it waits.
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mReports.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		mServer.stop();
		System.clearProperty(PIONetUtils.SERVER_URL_SETTING);
		KiwiPaid.set(false);
		ShadowPausedAsyncTask.reset();
	}

	/** Signs in on the PIO sign-in screen and returns the account it saved. */
	private SyncAccount signIn() {
		PIOAuthActivityTest.signIn(USER, "secret");
		// The returned account is re-read through account(), not taken from the sign-in screen.
		return account();
	}

	private SyncAccount account() {
		SyncPrefs prefs = SyncPrefs.getInstance(mApp);
		// invalidate runs before each read, so fields such as mLastSync and mLastServerChange are
		// read again after every sync. Only the first account is used, since each test signs in
		// once.
		prefs.invalidate();
		return prefs.getAccounts().get(0);
	}

	/** Hands the command the app last sent to SyncService to a newly created service. */
	private void runServiceCommand() {
		Intent command;
		do {
			// Started intents for other components are skipped. If the queue runs out,
			// getNextStartedService returns null and the loop fails on getComponent.
			command = shadowOf(mApp).getNextStartedService();
		} while (!SyncService.class.getName().equals(command.getComponent().getClassName()));
		// startId is 1 and flags are 0, since each command goes to a newly created service.
		Robolectric.buildService(SyncService.class, command).create().get().onStartCommand(command, 0, 1);
	}

	/** Sync now, as the account's sync icon does, and waits for the service's finish report. */
	private void sync(long accountId) throws Exception {
		Sync.doSync(mApp, accountId);
		// The count is taken before the service runs, so only a report from this sync can end the
		// wait.
		int reports = finishReports();
		runServiceCommand();
		// The wait is limited to 60 seconds, and the assert below fails if no new report came in
		// that time.
		long end = System.currentTimeMillis() + 60000;
		while (finishReports() == reports && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			// Idling the main looper delivers pending broadcasts to the receiver registered in
			// setUp.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("sync finished", finishReports() > reports);
	}

	private int finishReports() {
		int count = 0;
		for (Intent report : mReports) {
			if (SyncService.ACTION_REPORT_FINISH.equals(report.getAction())) count++;
		}
		return count;
	}

	private JSONObject onServer(String kind, String key, String value) throws Exception {
		for (JSONObject item : mServer.getItems(USER, kind)) {
			// optString gives "" for a missing key, so items without the key never match a
			// non-empty value; the first match wins.
			if (value.equals(item.optString(key))) return item;
		}
		return null;
	}

	private String local(Uri uri, String column, String syncId) {
		Cursor c = mCr.query(uri, new String[] { column }, "_sync_id=?", new String[] { syncId }, null);
		// Null when no row has the _sync_id.
		String result = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return result;
	}

	private long insert(Uri uri, ContentValues cv) {
		return ContentUris.parseId(mCr.insert(uri, cv));
	}

	@Test
	public void twoWaySyncCarriesItemsAndDeletionsBothWays() throws Exception {
		// The account expires 30 days from now, so these syncs go through.
		mServer.addAccount(USER, "secret", System.currentTimeMillis() + 30 * DAY);
		mServer.putItem(USER, "calendars", new JSONObject().put("uid", "cal-work").put("title", "Work"));
		mServer.putItem(USER, "tasks", new JSONObject().put("uid", "srv-task").put("cal", "InternalTaskCalendarUID").put("title", "Call the bank"));
		mServer.putItem(USER, "notes", new JSONObject().put("uid", "srv-note").put("cal", "InternalNotesCalendarUID").put("title", "Door code"));
		SyncAccount account = signIn();

		sync(account.mId);
		assertEquals("Call the bank", local(PIContract.PITasks.CONTENT_URI, "title", "srv-task"));
		assertEquals("Door code", local(PIContract.PINotes.CONTENT_URI, "title", "srv-note"));
		String workId = local(PIOwnCalendarContract.Calendars.CONTENT_URI, "_id", "cal-work");
		assertNotNull(workId);
		// A non-zero value, read after the first sync, shows that sync stored a server change time
		// for the account.
		assertTrue(account().mLastServerChange != 0);

		ContentValues cv = new ContentValues();
		cv.put("calendar_id", account.mTaskCalendarId);
		cv.put("title", "Pay rent");
		long taskId = insert(PIContract.PITasks.CONTENT_URI, cv);
		cv = new ContentValues();
		cv.put("calendar_id", account.mNoteCalendarId);
		cv.put("title", "Shopping");
		cv.put("note", "milk");
		insert(PIContract.PINotes.CONTENT_URI, cv);
		// Dropping to whole hours and adding 48 gives the top of the hour two days ahead; for
		// example hour 500,000 since the epoch becomes hour 500,048.
		long start = (System.currentTimeMillis() / 3600000L + 48) * 3600000L;
		cv = new ContentValues();
		cv.put("calendar_id", Long.parseLong(workId));
		cv.put("title", "Dentist");
		cv.put("dtstart", start);
		cv.put("dtend", start + 3600000L);
		cv.put("eventTimezone", "Asia/Tokyo");
		long eventId = insert(PIOwnCalendarContract.Events.CONTENT_URI, cv);
		cv = new ContentValues();
		cv.put("event_id", eventId);
		cv.put("minutes", 15);
		cv.put("method", 1);
		insert(PIOwnCalendarContract.Reminders.CONTENT_URI, cv);

		sync(account.mId);
		assertNotNull(onServer("tasks", "title", "Pay rent"));
		assertEquals("milk", onServer("notes", "title", "Shopping").getString("note"));
		JSONObject event = onServer("events", "title", "Dentist");
		assertEquals("cal-work", event.getString("cal"));
		// Time zone offsets travel in seconds: Tokyo is 9 hours ahead of UTC.
		assertEquals("32400|Asia/Tokyo", event.getString("startDateTz"));
		// The alarm refers to its event through "item" holding the event's uid, and
		// relativeTrigger is in seconds: 15 minutes is 900.
		JSONObject alarm = onServer("alarms", "item", event.getString("uid"));
		assertEquals(15 * 60, alarm.getInt("relativeTrigger"));

		// One sync carries both a local deletion upward and a server deletion downward.
		mCr.delete(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, taskId), null, null);
		mServer.deleteItem(USER, "notes", "srv-note");
		sync(account.mId);
		assertNull(onServer("tasks", "title", "Pay rent"));
		assertNull(local(PIContract.PINotes.CONTENT_URI, "title", "srv-note"));
		// The server task that neither side touched stays.
		assertEquals("Call the bank", local(PIContract.PITasks.CONTENT_URI, "title", "srv-task"));
	}

	@Test
	public void expiredAccountStopsBeforeSyncing() throws Exception {
		// Dropping the milliseconds makes the time a whole second, so it can equal the date extra
		// that is compared exactly below. For example, 1,234,567 ms becomes 1,234,000.
		long expired = (System.currentTimeMillis() - DAY) / 1000 * 1000;
		mServer.addAccount(USER, "secret", expired);
		SyncAccount account = signIn();
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", account.mTaskCalendarId);
		cv.put("title", "Pay rent");
		insert(PIContract.PITasks.CONTENT_URI, cv);

		sync(account.mId);
		Intent expiration = null;
		for (Intent report : mReports) {
			if (SyncService.ACTION_PIO_EXPIRATION.equals(report.getAction())) expiration = report;
		}
		// Throws a NullPointerException if no expiration broadcast arrived.
		assertEquals(expired, expiration.getLongExtra("date", 0));
		// The local task never reached the server and mLastSync stays 0, so the expired account
		// stopped the sync.
		assertEquals(0, mServer.getItems(USER, "tasks").size());
		assertEquals(0, account().mLastSync);
	}

	@Test
	public void resetFromAFreshServiceClearsTheServerData() throws Exception {
		mServer.addAccount(USER, "secret", System.currentTimeMillis() + 30 * DAY);
		mServer.putItem(USER, "tasks", new JSONObject().put("uid", "srv-task").put("title", "Call the bank"));

		// No sign-in or finish report here: the command goes straight to a new service, and the
		// loop polls the server's task list for up to 30 seconds.
		Sync.resetPIOnline(mApp, USER, "secret");
		runServiceCommand();
		long end = System.currentTimeMillis() + 30000;
		while (mServer.getItems(USER, "tasks").size() != 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(0, mServer.getItems(USER, "tasks").size());
	}

	@Test
	public void serverTasksWithTheSameTitleStayTwoTasks() throws Exception {
		mServer.addAccount(USER, "secret", System.currentTimeMillis() + 30 * DAY);
		// The two tasks have the same title but different uids, and both must stay as separate
		// local rows.
		mServer.putItem(USER, "tasks", new JSONObject().put("uid", "t-1").put("cal", "InternalTaskCalendarUID").put("title", "Call mum"));
		mServer.putItem(USER, "tasks", new JSONObject().put("uid", "t-2").put("cal", "InternalTaskCalendarUID").put("title", "Call mum"));
		SyncAccount account = signIn();

		sync(account.mId);
		assertEquals("Call mum", local(PIContract.PITasks.CONTENT_URI, "title", "t-1"));
		assertEquals("Call mum", local(PIContract.PITasks.CONTENT_URI, "title", "t-2"));
	}

	@Test
	public void serverEditOfAnAttendeeUpdatesItsRow() throws Exception {
		mServer.addAccount(USER, "secret", System.currentTimeMillis() + 30 * DAY);
		mServer.putItem(USER, "calendars", new JSONObject().put("uid", "cal-work").put("title", "Work"));
		SyncAccount account = signIn();
		sync(account.mId);
		long start = (System.currentTimeMillis() / 3600000L + 48) * 3600000L;
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", Long.parseLong(local(PIOwnCalendarContract.Calendars.CONTENT_URI, "_id", "cal-work")));
		cv.put("title", "Dentist");
		cv.put("dtstart", start);
		cv.put("dtend", start + 3600000L);
		cv.put("eventTimezone", "UTC");
		insert(PIOwnCalendarContract.Events.CONTENT_URI, cv);
		sync(account.mId);
		String event = onServer("events", "title", "Dentist").getString("uid");

		// The attendee is added with status 0 and then stored again under the same uid with status
		// 1, so the second sync sees an edit.
		mServer.putItem(USER, "attendees", new JSONObject().put("uid", "att-1").put("event", event)
				.put("email", "bob@example.org").put("name", "Bob").put("status", 0));
		sync(account.mId);
		mServer.putItem(USER, "attendees", new JSONObject().put("uid", "att-1").put("event", event)
				.put("email", "bob@example.org").put("name", "Bob").put("status", 1));
		sync(account.mId);
		Cursor c = mCr.query(PIContract.PIAttendees.CONTENT_URI, new String[] { "attendeeStatus" }, "_sync_id=?", new String[] { "att-1" }, null);
		// One row shows the edit updated the attendee rather than adding another.
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		// Server status 1 (accepted) is device status 1.
		assertEquals(1, c.getInt(0));
		c.close();
	}
}
