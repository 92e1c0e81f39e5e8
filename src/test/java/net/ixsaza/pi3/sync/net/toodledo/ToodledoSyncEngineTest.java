/*
 * The test runs Toodledo sync from start to finish against ToodledoServer, which
 * ToodledoAuthActivityTest starts and stops. It signs in through that test's helper and syncs with
 * GoogleAuthTest.sync. It puts a folder, a repeating tagged task and a notebook on the server, and
 * on the device it creates a task with a tag, a reminder and a weekly rule plus a note. After
 * syncing it checks both sides, then makes server edits and deletions alongside a local deletion
 * and checks again.
 */
package net.ixsaza.pi3.sync.net.toodledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.ui.google.GoogleAuthTest;
import net.ixsaza.pi3.sync.ui.toodledo.ToodledoAuthActivityTest;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.toodledo.ToodledoServer;

/**
 * Toodledo sync as the app runs it (Sync.doSync, then SyncService's sync thread), against the local
 * replacement of its API; the test stands in for another device by changing the server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class ToodledoSyncEngineTest {
	private static final String USER = "ann@example.org";
	private ToodledoServer mServer;
	private Application mApp;
	private ContentResolver mCr;

	@Before
	public void setUp() throws Exception {
		mServer = ToodledoAuthActivityTest.startServer();
		// The password must match the one signIn uses below.
		mServer.addAccount(USER, "secret");
		mApp = RuntimeEnvironment.getApplication();
		mCr = mApp.getContentResolver();
	}

	@After
	public void tearDown() {
		ToodledoAuthActivityTest.stopServer(mServer);
	}

	private SyncAccount account() {
		SyncPrefs prefs = SyncPrefs.getInstance(mApp);
		// invalidate runs before the read, so the account is read again; only the first account is
		// used.
		prefs.invalidate();
		return prefs.getAccounts().get(0);
	}


	private JSONObject onServer(String kind, String title) {
		for (JSONObject item : mServer.getItems(USER, kind)) {
			// optString gives "" for a missing title, so the first item whose title matches is
			// returned, or null.
			if (title.equals(item.optString("title"))) return item;
		}
		return null;
	}

	/** The columns of the local row with this server id, or null. */
	private String[] local(Uri uri, String syncId, String... columns) {
		// The ids that putItem returns become the local rows' _sync_id values, which is why an
		// exact match works.
		Cursor c = mCr.query(uri, columns, "_sync_id=?", new String[] { syncId }, null);
		String[] result = null;
		if (c.moveToFirst()) {
			result = new String[columns.length];
			for (int i = 0; i < columns.length; i++) result[i] = c.getString(i);
		}
		c.close();
		return result;
	}

	private long insert(Uri uri, ContentValues cv) {
		return ContentUris.parseId(mCr.insert(uri, cv));
	}

	@Test
	public void twoWaySyncCarriesTasksNotesAndDeletionsBothWays() throws Exception {
		// putItem returns the server id, used later to find the local row by _sync_id.
		String work = mServer.putItem(USER, "folders", new JSONObject().put("name", "Work"));
		String bank = mServer.putItem(USER, "tasks", new JSONObject().put("title", "Call the bank").put("folder", work)
				.put("tag", "phone").put("repeat", "Weekly").put("repeatfrom", 1));
		String code = mServer.putItem(USER, "notebooks", new JSONObject().put("title", "Door code").put("text", "4711"));
		ToodledoAuthActivityTest.signIn(USER, "secret");
		SyncAccount account = account();

		// Made on the device: a task due in two days with a tag, a reminder and a weekly rule, and a note.
		long due = (System.currentTimeMillis() / 3600000L + 48) * 3600000L + 30 * 60000L;
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", account.mTaskCalendarId);
		cv.put("title", "Pay rent");
		cv.put("endDate", due);
		// Marks the due value as carrying a time, not just a day.
		cv.put("endDateWithTime", 1);
		cv.put("rrule", "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,WE");
		long rent = insert(PIContract.PITasks.CONTENT_URI, cv);
		cv = new ContentValues();
		cv.put("tag_title", "home");
		long home = insert(PIContract.PITags.CONTENT_URI, cv);
		cv = new ContentValues();
		cv.put("task_id", rent);
		cv.put("tag_id", home);
		insert(PIContract.PITasksTags.CONTENT_URI, cv);
		cv = new ContentValues();
		cv.put("parent_id", rent);
		cv.put("parent_type", 1);
		// The reminder is 15 minutes before due, which the server stores as remind 15.
		cv.put("date", due - 15 * 60000L);
		insert(PIContract.PIReminders.CONTENT_URI, cv);
		cv = new ContentValues();
		cv.put("calendar_id", account.mNoteCalendarId);
		cv.put("title", "Shopping");
		cv.put("note", "milk");
		insert(PIContract.PINotes.CONTENT_URI, cv);

		GoogleAuthTest.sync(account.mId);
		JSONObject task = onServer("tasks", "Pay rent");
		assertEquals("home", task.getString("tag"));
		assertEquals(15, task.getInt("remind"));
		// BYDAY=MO,WE reaches the server as the text form "Every Mon and Wed".
		assertEquals("Every Mon and Wed", task.getString("repeat"));
		assertEquals("milk", onServer("notebooks", "Shopping").getString("text"));
		String[] folder = local(PIContract.PIFolders.CONTENT_URI, work, "_id", "folder_title");
		assertEquals("Work", folder[1]);
		String[] bankRow = local(PIContract.PITasks.CONTENT_URI, bank, "_id", "title", "folderId", "rrule", "recType");
		assertEquals("Call the bank", bankRow[1]);
		assertEquals(folder[0], bankRow[2]);
		assertTrue(bankRow[3], bankRow[3].contains("FREQ=WEEKLY"));
		// Repeats from completion, as the server has it.
		assertEquals("1", bankRow[4]);
		// The tag is linked to the task's local _id, and the query reads its title back through
		// PITasksTags.
		Cursor c = mCr.query(PIContract.PITasksTags.CONTENT_URI, new String[] { "tag_title" }, "task_id=" + bankRow[0], null, null);
		assertTrue(c.moveToFirst());
		assertEquals("phone", c.getString(0));
		c.close();
		assertEquals("4711", local(PIContract.PINotes.CONTENT_URI, code, "note")[0]);

		// Another device edits and deletes on the server; this one deletes its task.
		mServer.putItem(USER, "tasks", new JSONObject().put("id", bank).put("title", "Call the bank again"));
		mServer.deleteItem(USER, "notebooks", code);
		mCr.delete(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, rent), null, null);
		GoogleAuthTest.sync(account.mId);
		assertNull(onServer("tasks", "Pay rent"));
		// The id is the server id of "Pay rent" read after the first sync; its local row must be
		// gone, as it was deleted on the device.
		assertNull(local(PIContract.PITasks.CONTENT_URI, task.getString("id"), "title"));
		assertNull(local(PIContract.PINotes.CONTENT_URI, code, "note"));
		assertEquals("Call the bank again", local(PIContract.PITasks.CONTENT_URI, bank, "title")[0]);
	}
}
