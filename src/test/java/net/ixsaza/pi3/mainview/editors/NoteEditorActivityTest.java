package net.ixsaza.pi3.mainview.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The note editor with its text screen. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditorActivityTest {
	EditorTestKit mKit;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	/** "New note": the text screen opens first, then the note is saved with its title and text. */
	@Test
	public void savesNewNote() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActionNote.newNote(host, null);
		NoteEditorActivity editor = EditorTestKit.follow(host, NoteEditorActivity.class);

		ShadowActivity.IntentForResult toText = EditorTestKit.started(editor);
		NoteEditActivity text = EditorTestKit.start(NoteEditActivity.class, toText.intent);
		EditorTestKit.edits(text).get(0).setText("eggs and flour");
		EditorTestKit.click(text, R.string.button_finish);
		EditorTestKit.giveBack(editor, toText, text);

		EditorTestKit.edits(editor).get(0).setText("Shopping");
		EditorTestKit.click(editor, R.string.button_done);
		assertTrue(editor.isFinishing());

		Cursor c = mKit.mCr.query(PIContract.PINotes.CONTENT_URI, new String[] { "note", "voiceNote" }, "title=?", new String[] { "Shopping" }, null);
		assertTrue(c.moveToFirst());
		assertTrue(c.getString(0), c.getString(0).contains("eggs and flour"));
		assertEquals(0, c.getInt(1));
		c.close();
	}

	/** Saving an edited note keeps its tag links as they are instead of writing them anew. */
	@Test
	public void keepsTagLinksOnSave() {
		ContentValues tag = new ContentValues();
		tag.put("tag_title", "home");
		long tagId = ContentUris.parseId(mKit.mCr.insert(PIContract.PITags.CONTENT_URI, tag));
		ContentValues note = new ContentValues();
		note.put("title", "Plants");
		note.put("calendar_id", 2L);
		long noteId = ContentUris.parseId(mKit.mCr.insert(PIContract.PINotes.CONTENT_URI, note));
		ContentValues link = new ContentValues();
		link.put("note_id", noteId);
		link.put("tag_id", tagId);
		long linkId = ContentUris.parseId(mKit.mCr.insert(PIContract.PINotesTags.CONTENT_URI, link));
		// a later link of another note, so that a rewritten link would get a new row id
		link.put("note_id", noteId + 1000);
		mKit.mCr.insert(PIContract.PINotesTags.CONTENT_URI, link);

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActionNote.edit(host, noteId);
		NoteEditorActivity editor = EditorTestKit.follow(host, NoteEditorActivity.class);
		EditorTestKit.edits(editor).get(0).setText("Plants to water");
		EditorTestKit.click(editor, R.string.button_done);
		assertTrue(editor.isFinishing());

		// the link row itself is kept (the provider shows links without their ids)
		SQLiteDatabase db = SQLiteDatabase.openDatabase(host.getDatabasePath("pi_data.2.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT _id FROM notes_tags WHERE note_id=?", new String[] { String.valueOf(noteId) });
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(linkId, c.getLong(0));
		c.close();
		db.close();
	}
}
