/*
 * Runs Exchange task sync rounds against a local EWS server started for each test, with the
 * mailbox user signed in through ExTaskAuthActivityTest. Tests create tasks, tags and reminders
 * through the content provider and run a round with GoogleAuthTest.sync. They then read task
 * properties from the server as raw XML fragments, and local rows through small cursor helpers.
 * Between rounds the server is changed directly, as another client would change it. This checks
 * that renames and deletions come down, and that a local folder move does not drop the task.
 */
package net.ixsaza.pi3.sync.net.extask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.ui.google.GoogleAuthTest;
import net.ixsaza.pi3.sync.ui.extask.ExTaskAuthActivityTest;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.exchange.ExchangeServer;

/**
 * Exchange tasks sync as the app runs it (Sync.doSync, then SyncService's sync thread), against
 * the local replacement of the EWS service; the test stands in for another client by changing the
 * mailbox.
 */
@RunWith(RobolectricTestRunner.class)
public class ExTaskSyncEngineTest {
	/**
	 * Fresh for each test: started in setUp and stopped in tearDown.
	 */
	private ExchangeServer mServer;
	private Application mApp;
	private ContentResolver mCr;

	@Before
	public void setUp() throws Exception {
		mServer = ExTaskAuthActivityTest.startServer();
		mApp = RuntimeEnvironment.getApplication();
		mCr = mApp.getContentResolver();
	}

	@After
	public void tearDown() {
		ExTaskAuthActivityTest.stopServer(mServer);
	}

	private SyncAccount account() {
		SyncPrefs prefs = SyncPrefs.getInstance(mApp);
		// Makes the prefs re-read the accounts that sign-in stored; each test signs in before
		// calling this, and the first account is taken.
		prefs.invalidate();
		return prefs.getAccounts().get(0);
	}


	private long insert(Uri uri, ContentValues cv) {
		// The id is parsed from the end of the URI the provider returns.
		return ContentUris.parseId(mCr.insert(uri, cv));
	}

	/** The task row's title and server id, or null when there is no such row. */
	private String[] local(long id) {
		Cursor c = mCr.query(PIContract.PITasks.CONTENT_URI, new String[] { "title", "_sync_id" }, "_id=?", new String[] { "" + id }, null);
		String[] result = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : null;
		c.close();
		return result;
	}

	private long localId(String syncId) {
		Cursor c = mCr.query(PIContract.PITasks.CONTENT_URI, new String[] { "_id" }, "_sync_id=?", new String[] { syncId }, null);
		// Returns 0 when no row carries this server id.
		long result = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return result;
	}

	/** The id of the folder row with this server id, or 0. */
	private long localFolder(String syncId) {
		Cursor c = mCr.query(PIContract.PIFolders.CONTENT_URI, new String[] { "_id" }, "_sync_id=?", new String[] { syncId }, null);
		long result = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return result;
	}

	@Test
	public void tasksTravelBothWaysWithServerChangesAndDeletions() throws Exception {
		String bank = mServer.addTask("ann", "Call the bank");
		String work = mServer.addFolder("ann", "Work");
		ExTaskAuthActivityTest.signIn(mServer.getUrl(), "secret");
		SyncAccount account = account();

		// Made on the device: a task due in two days with a tag, a reminder and a monthly rule.
		long due = (System.currentTimeMillis() / 3600000L + 48) * 3600000L;
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", account.mTaskCalendarId);
		cv.put("title", "Pay rent");
		cv.put("endDate", due);
		// Monthly on day 15; the server must hold this as an absolute monthly recurrence with
		// DayOfMonth 15.
		cv.put("rrule", "FREQ=MONTHLY;INTERVAL=1;BYMONTHDAY=15");
		long rent = insert(PIContract.PITasks.CONTENT_URI, cv);
		cv = new ContentValues();
		cv.put("tag_title", "home");
		long home = insert(PIContract.PITags.CONTENT_URI, cv);
		cv = new ContentValues();
		cv.put("task_id", rent);
		cv.put("tag_id", home);
		insert(PIContract.PITasksTags.CONTENT_URI, cv);
		// Sets the reminder 15 minutes (900,000 ms) before the due time.
		long reminder = due - 15 * 60000L;
		cv = new ContentValues();
		// Ties the reminder row to the task through parent_id.
		cv.put("parent_id", rent);
		cv.put("parent_type", 1);
		cv.put("date", reminder);
		insert(PIContract.PIReminders.CONTENT_URI, cv);

		GoogleAuthTest.sync(account.mId);

		String rentId = mServer.findTask("ann", "Pay rent");
		assertNotNull(rentId);
		// The local row took the server id of the task that was found by its subject.
		assertEquals(rentId, local(rent)[1]);
		// Server properties come back as XML text, so the checks look for element fragments.
		assertTrue(mServer.getProperty("ann", rentId, "Categories").contains(">home</t:String>"));
		assertTrue(mServer.getProperty("ann", rentId, "ReminderIsSet").contains(">true<"));
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Expected server value: the reminder shifted back by the default zone's offset at that
		// instant and printed as UTC. With an offset of +2 hours, a reminder at 12:00 UTC is
		// expected as 10:00:00Z.
		String reminderOnServer = utc.format(new Date(reminder - TimeZone.getDefault().getOffset(reminder)));
		assertTrue(mServer.getProperty("ann", rentId, "ReminderDueBy").contains(">" + reminderOnServer + "<"));
		String rule = mServer.getProperty("ann", rentId, "Recurrence");
		assertTrue(rule, rule.contains("AbsoluteMonthlyRecurrence") && rule.contains(">15</t:DayOfMonth>"));
		// The task made on the server before sign-in was pulled down in the same round.
		assertEquals("Call the bank", local(localId(bank))[0]);
		assertTrue(localFolder(work) != 0);

		// Another client renames one task and deletes the other task and the folder.
		mServer.setProperty("ann", bank, "Subject", "Call the bank at nine");
		mServer.delete("ann", rentId);
		mServer.delete("ann", work);
		GoogleAuthTest.sync(account.mId);

		assertEquals("Call the bank at nine", local(localId(bank))[0]);
		// local returns null once the task row is gone.
		assertEquals(null, local(rent));
		// localFolder returns 0 once the folder row is gone.
		assertEquals(0, localFolder(work));
	}

	@Test
	public void taskMovedToAnotherFolderOnTheDeviceIsKept() throws Exception {
		String bank = mServer.addTask("ann", "Call the bank");
		String work = mServer.addFolder("ann", "Work");
		ExTaskAuthActivityTest.signIn(mServer.getUrl(), "secret");
		SyncAccount account = account();
		GoogleAuthTest.sync(account.mId);
		long id = localId(bank);

		ContentValues cv = new ContentValues();
		// Moves the synced task into the local folder that mirrors the server's Work folder.
		cv.put("folderId", localFolder(work));
		mCr.update(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, id), cv, null, null);
		GoogleAuthTest.sync(account.mId);

		// The task must survive the next round with its title unchanged.
		assertNotNull(local(id));
		assertEquals("Call the bank", local(id)[0]);
	}
}
