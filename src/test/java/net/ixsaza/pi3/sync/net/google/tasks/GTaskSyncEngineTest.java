package net.ixsaza.pi3.sync.net.google.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.util.Calendar;

import net.ixsaza.pi3.sync.ui.google.GoogleAuthTest;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.google.GoogleServer;

/**
 * Google Tasks sync as the app runs it (Sync.doSync, then SyncService's sync thread), against the
 * local replacement of the Tasks API; the test stands in for another device by changing the
 * server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class GTaskSyncEngineTest {
	private static final String USER = "ann@example.org";
	private GoogleServer mServer;
	private ContentResolver mCr;

	@Before
	public void setUp() throws Exception {
		mServer = GoogleAuthTest.start();
		mServer.addAccount(USER);
		GoogleAuthTest.addHostAccount(USER);
		mCr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDown() {
		GoogleAuthTest.stop(mServer);
	}

	private SyncAccount signIn() {
		GoogleAuthTest.signIn(3);
		return GoogleAuthTest.accounts().get(0);
	}

	private Task onServer(String listId, String title) throws Exception {
		for (Task task : mServer.getTasks(USER, listId)) {
			if (title.equals(task.getTitle())) return task;
		}
		return null;
	}

	/** The columns of the local row whose _sync_id ends in this server id, or null. */
	private String[] local(Uri uri, String id, String... columns) {
		Cursor c = mCr.query(uri, columns, "_sync_id LIKE ?", new String[] { "%" + id }, null);
		String[] result = null;
		if (c.moveToFirst()) {
			result = new String[columns.length];
			for (int i = 0; i < columns.length; i++) result[i] = c.getString(i);
		}
		c.close();
		return result;
	}

	@Test
	public void twoWaySyncCarriesListsTasksAndDeletionsBothWays() throws Exception {
		String defaultList = mServer.getTaskLists(USER).get(0).getId();
		TaskList work = mServer.insertTaskList(USER, new TaskList().setTitle("Work"));
		Task bank = mServer.insertTask(USER, work.getId(), new Task().setTitle("Call the bank").setNotes("ask for Mr. Smith"), null);
		Task milk = mServer.insertTask(USER, defaultList, new Task().setTitle("Buy milk"), null);
		SyncAccount account = signIn();

		// Made on the device: a task due on 6 May 2030.
		Calendar due = Calendar.getInstance();
		due.clear();
		due.set(2030, Calendar.MAY, 6);
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", account.mTaskCalendarId);
		cv.put("title", "Pay rent");
		cv.put("endDate", due.getTimeInMillis());
		cv.put("note", "by transfer");
		long rentId = ContentUris.parseId(mCr.insert(PIContract.PITasks.CONTENT_URI, cv));
		// and a subtask of it
		cv = new ContentValues();
		cv.put("calendar_id", account.mTaskCalendarId);
		cv.put("title", "Print the form");
		cv.put("parentId", rentId);
		long formId = ContentUris.parseId(mCr.insert(PIContract.PITasks.CONTENT_URI, cv));

		GoogleAuthTest.sync(account.mId);
		Task rent = onServer(defaultList, "Pay rent");
		assertTrue(rent.getDue().toStringRfc3339(), rent.getDue().toStringRfc3339().startsWith("2030-05-06T00:00:00"));
		assertEquals("by transfer", rent.getNotes());
		assertEquals("needsAction", rent.getStatus());
		assertEquals(rent.getId(), onServer(defaultList, "Print the form").getParent());
		String[] folder = local(PIContract.PIFolders.CONTENT_URI, work.getId(), "_id", "folder_title");
		assertEquals("Work", folder[1]);
		// The default list holds the tasks without a folder and is no folder itself.
		assertNull(local(PIContract.PIFolders.CONTENT_URI, defaultList, "_id"));
		String[] bankRow = local(PIContract.PITasks.CONTENT_URI, "," + bank.getId(), "title", "folderId", "note", "calendar_id");
		assertEquals("Call the bank", bankRow[0]);
		assertEquals(folder[0], bankRow[1]);
		assertEquals("ask for Mr. Smith", bankRow[2]);
		assertEquals("" + account.mTaskCalendarId, bankRow[3]);
		String[] milkRow = local(PIContract.PITasks.CONTENT_URI, "," + milk.getId(), "_id", "folderId");
		assertEquals("0", milkRow[1]);

		// Another device deletes a task, adds one and edits the rent; this one deletes its copy of
		// the other and edits the rent too. The wait puts the first sync's writes before the second
		// sync's watermark second, so the third sync does not get them back.
		Thread.sleep(1100);
		mServer.deleteTask(USER, work.getId(), bank.getId());
		mServer.insertTask(USER, work.getId(), new Task().setTitle("Water plants"), null);
		mServer.updateTask(USER, defaultList, rent.getId(), new Task().setTitle("Pay rent").setNotes("in cash"));
		mCr.delete(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, Long.parseLong(milkRow[0])), null, null);
		cv = new ContentValues();
		cv.put("note", "by cheque");
		mCr.update(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, rentId), cv, null, null);
		GoogleAuthTest.sync(account.mId);
		assertNull(local(PIContract.PITasks.CONTENT_URI, "," + bank.getId(), "_id"));
		assertTrue(onServer(defaultList, "Buy milk").getDeleted());
		// The device's edit wins, in place.
		assertEquals("by cheque", onServer(defaultList, "Pay rent").getNotes());
		Task plants = onServer(work.getId(), "Water plants");
		String[] plantsRow = local(PIContract.PITasks.CONTENT_URI, "," + plants.getId(), "folderId", "_id");
		assertEquals(folder[0], plantsRow[0]);

		// On the device the form moves under the plants, into their list.
		cv = new ContentValues();
		cv.put("folderId", folder[0]);
		cv.put("parentId", plantsRow[1]);
		mCr.update(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, formId), cv, null, null);
		GoogleAuthTest.sync(account.mId);
		assertEquals(plants.getId(), onServer(work.getId(), "Print the form").getParent());
	}

	@Test
	public void syncGoesOnWhenTheDefaultListCannotBeHad() throws Exception {
		mServer.deleteTaskList(USER, "@default");
		TaskList work = mServer.insertTaskList(USER, new TaskList().setTitle("Work"));
		Task bank = mServer.insertTask(USER, work.getId(), new Task().setTitle("Call the bank"), null);
		SyncAccount account = signIn();

		GoogleAuthTest.sync(account.mId);
		String[] folder = local(PIContract.PIFolders.CONTENT_URI, work.getId(), "_id");
		assertEquals(folder[0], local(PIContract.PITasks.CONTENT_URI, "," + bank.getId(), "folderId")[0]);
		assertTrue(GoogleAuthTest.accounts().get(0).mLastSync != 0);
	}
}
