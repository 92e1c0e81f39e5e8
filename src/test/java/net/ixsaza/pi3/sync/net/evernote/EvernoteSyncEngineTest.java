/*
 * Runs Evernote sync rounds against a local server that is started for each test. Notes, tags and
 * note-tag links are inserted through the content provider, and GoogleAuthTest.sync runs a round
 * for the signed-in account. Results are checked on the server through a NoteStore client, which
 * uses the account's stored password as its token, and in the local rows. The first test also
 * changes the server and the device between two rounds, to show that edits, renames and deletions
 * travel in each direction. local, insert and note are small provider helpers shared by the tests.
 */
package net.ixsaza.pi3.sync.net.evernote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;

import java.util.Arrays;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3.sync.ui.google.GoogleAuthTest;
import net.ixsaza.pi3.sync.ui.evernote.EvernoteAuthTest;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.evernote.EvernoteServer;

/**
 * Evernote sync as the app runs it (Sync.doSync, then SyncService's sync thread) for an account
 * added from the sync settings, against the local replacement of Evernote's service; the test
 * stands in for the user's other devices by calling the service itself.
 */
@RunWith(RobolectricTestRunner.class)
public class EvernoteSyncEngineTest {
	/**
	 * Started in setUp and stopped in tearDown, so each test gets its own server.
	 */
	private EvernoteServer mServer;
	private Application mApp;
	private ContentResolver mCr;

	@Before
	public void setUp() throws Exception {
		mServer = EvernoteAuthTest.start();
		mApp = RuntimeEnvironment.getApplication();
		mCr = mApp.getContentResolver();
	}

	@After
	public void tearDown() {
		EvernoteAuthTest.stop(mServer);
	}

	/**
	 * Sync now, as the account's sync icon does, and waits for the service's finish report. Service
	 * starts left from earlier steps are dropped first.
	 */

	private String local(Uri uri, String column, String where, String arg) {
		// Returns the first matching row's column as text, or null when nothing matches; the
		// selection must hold exactly one placeholder for arg.
		Cursor c = mCr.query(uri, new String[] { column }, where, new String[] { arg }, null);
		String result = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return result;
	}

	private long insert(Uri uri, ContentValues cv) {
		// The URI the provider returns ends in the new row's id.
		return ContentUris.parseId(mCr.insert(uri, cv));
	}

	/**
	 * Puts the row in the account's note calendar and stores pinDate as given; the first test
	 * reads pinDate back as the server's reminder time.
	 */
	private long note(SyncAccount account, String title, String text, long pinDate) {
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", account.mNoteCalendarId);
		cv.put("title", title);
		cv.put("note", text);
		cv.put("pinDate", pinDate);
		return insert(PIContract.PINotes.CONTENT_URI, cv);
	}

	@Test
	public void notesTagsAndDeletionsTravelBothWays() throws Exception {
		// The flag is true here and false in the last test, where no tags reach the server.
		SyncAccount account = EvernoteAuthTest.finishSignIn(EvernoteAuthTest.startSignIn("Work"), true);
		// The account's password field holds the token used by every NoteStore call below.
		String token = account.mPassword;
		NoteStore.Client store = PI.getEvernoteSession(mApp).getClientFactory().createNoteStoreClient().getClient();
		// Takes the current time cut down to the whole minute and adds 1440 minutes: at 90,500 ms
		// this gives (1 + 1440) × 60,000 = 86,460,000 ms, and the reminder check later compares
		// this value exactly.
		long pinDate = (System.currentTimeMillis() / 60000L + 24 * 60) * 60000L;
		long shoppingId = note(account, "Shopping", "milk", pinDate);
		ContentValues cv = new ContentValues();
		cv.put("tag_title", "errands");
		long tagId = insert(PIContract.PITags.CONTENT_URI, cv);
		cv = new ContentValues();
		cv.put("note_id", shoppingId);
		cv.put("tag_id", tagId);
		insert(PIContract.PINotesTags.CONTENT_URI, cv);
		note(account, "Parking", "level 3", 0);

		GoogleAuthTest.sync(account.mId);
		// After the first round, the local row's _sync_id holds the server's note guid.
		String shopping = local(PIContract.PINotes.CONTENT_URI, "_sync_id", "_id=?", "" + shoppingId);
		Note sent = store.getNote(token, shopping, true, false, false, false);
		assertEquals("Shopping", sent.getTitle());
		assertTrue(sent.getContent().endsWith("<en-note>milk</en-note>"));
		assertEquals(pinDate, sent.getAttributes().getReminderTime());
		assertEquals(Arrays.asList("errands"), store.getNoteTagNames(token, shopping));
		String work = null;
		// Finds the guid of the notebook named Work, which a local folder row must carry.
		for (Notebook n : store.listNotebooks(token)) {
			if (n.getName().equals("Work")) work = n.getGuid();
		}
		assertNotNull(local(PIContract.PIFolders.CONTENT_URI, "_id", "_sync_id=?", work));

		// Elsewhere: a new note, the shopping note deleted, the tag renamed, the Work notebook removed.
		Note made = new Note();
		made.setTitle("Door code");
		made.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><en-note>1234</en-note>");
		made = store.createNote(token, made);
		store.deleteNote(token, shopping);
		Tag tag = new Tag();
		// deleteNote only marks the note inactive, so it can still be fetched to recover the guid
		// of the tag attached earlier.
		tag.setGuid(store.getNote(token, shopping, false, false, false, false).getTagGuids().get(0));
		tag.setName("chores");
		store.updateTag(token, tag);
		// Unlike deleteNote, expungeNotebook removes the notebook for good.
		store.expungeNotebook(token, work);
		// Here: the parking note deleted.
		String parking = local(PIContract.PINotes.CONTENT_URI, "_sync_id", "title=?", "Parking");
		mCr.delete(PIContract.PINotes.CONTENT_URI, "title=?", new String[] { "Parking" });

		GoogleAuthTest.sync(account.mId);
		// The server's ENML body arrives locally as a div instead of inside en-note.
		assertEquals("<div>1234</div>", local(PIContract.PINotes.CONTENT_URI, "note", "_sync_id=?", made.getGuid()));
		// The note made on the server without a notebook is stored locally with folderId 0.
		assertEquals("0", local(PIContract.PINotes.CONTENT_URI, "folderId", "_sync_id=?", made.getGuid()));
		assertNull(local(PIContract.PINotes.CONTENT_URI, "_id", "_sync_id=?", shopping));
		// Looked up by the original local id: the rename reaches the existing tag row.
		assertEquals("chores", local(PIContract.PITags.CONTENT_URI, "tag_title", "_id=?", "" + tagId));
		assertNull(local(PIContract.PIFolders.CONTENT_URI, "_id", "_sync_id=?", work));
		// The local delete reaches the server as a delete, which leaves the note fetchable but
		// inactive.
		assertFalse(store.getNote(token, parking, false, false, false, false).isActive());
	}

	@Test
	public void noteOfTwoParagraphsReachesTheServerAsValidEnml() throws Exception {
		SyncAccount account = EvernoteAuthTest.finishSignIn(EvernoteAuthTest.startSignIn("Work"), true);
		NoteStore.Client store = PI.getEvernoteSession(mApp).getClientFactory().createNoteStoreClient().getClient();
		// The body is already div markup and must reach the server unchanged inside en-note.
		note(account, "Plan", "<div>a</div><div>b</div>", 0);

		GoogleAuthTest.sync(account.mId);
		String plan = local(PIContract.PINotes.CONTENT_URI, "_sync_id", "title=?", "Plan");
		String content = store.getNote(account.mPassword, plan, true, false, false, false).getContent();
		// The content is passed as the failure message, so a mismatch shows what the server holds.
		assertTrue(content, content.endsWith("<en-note><div>a</div><div>b</div></en-note>"));
	}

	@Test
	public void accountThatDoesNotSyncTagsSendsNone() throws Exception {
		// Tag sync is off for this account.
		SyncAccount account = EvernoteAuthTest.finishSignIn(EvernoteAuthTest.startSignIn("Work"), false);
		NoteStore.Client store = PI.getEvernoteSession(mApp).getClientFactory().createNoteStoreClient().getClient();
		long shoppingId = note(account, "Shopping", "milk", 0);
		ContentValues cv = new ContentValues();
		cv.put("tag_title", "errands");
		long tagId = insert(PIContract.PITags.CONTENT_URI, cv);
		cv = new ContentValues();
		cv.put("note_id", shoppingId);
		cv.put("tag_id", tagId);
		insert(PIContract.PINotesTags.CONTENT_URI, cv);

		GoogleAuthTest.sync(account.mId);
		String shopping = local(PIContract.PINotes.CONTENT_URI, "_sync_id", "_id=?", "" + shoppingId);
		// The tag and its link exist locally, yet the server note carries none.
		assertEquals(0, store.getNoteTagNames(account.mPassword, shopping).size());
	}
}
