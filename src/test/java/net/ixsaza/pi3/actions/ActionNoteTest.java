/*
 * Exercises note actions on a MainActivity started in note mode under Robolectric, then checks the
 * stored rows through the content providers. Some actions go through the list's long-press menus
 * and others call ActionNote methods directly. setUp reads the sync account with account_type=0
 * and its note calendar, and insertNote places every seeded note in that calendar. Editors and
 * pickers are finished in one of two ways: the editor activity is started and done is clicked, or
 * the started request is answered with a result that echoes its cookie extra. KiwiPaid is cleared
 * after each test.
 */
package net.ixsaza.pi3.actions;

import static net.ixsaza.pi3.mainview.CalendarViewsTestData.at;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import com.amazon.android.KiwiPaid;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.mainview.CalendarViewsTestData;
import net.ixsaza.pi3.mainview.editors.NoteEditorActivity;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The note actions, through the note list's menus of the real MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ActionNoteTest {
	CalendarViewsTestData mData;
	int mToday;
	/**
	 * Read from the account row with account_type=0; Long.parseLong throws NumberFormatException
	 * if no such value comes back.
	 */
	long mLocalAccount;
	long mNoteCalendar;

	@Before
	public void setUp() {
		mData = new CalendarViewsTestData();
		new EditorTestKit();
		MenuTestKit.returningUser();
		mToday = mData.mToday;
		mLocalAccount = Long.parseLong(MenuTestKit.value(PIContract.PISyncAccounts.CONTENT_URI, "_id", "account_type=0"));
		mNoteCalendar = Long.parseLong(MenuTestKit.value(PIContract.PISyncAccounts.CONTENT_URI, "noteCalendarId", "account_type=0"));
	}

	@After
	public void tearDown() {
		KiwiPaid.set(false);
	}

	/**
	 * Waits until the title is shown, because menu finds the row to long-press by its text.
	 */
	MainActivity startNotes(final String shown) throws Exception {
		final MainActivity a = CalendarViewsTestData.startMainActivity(MainActivity.MODE_NOTE, 1, mToday);
		CalendarViewsTestData.waitFor(() -> EditorTestKit.find(a.mContentView, shown) != null);
		return a;
	}

	void menu(MainActivity a, String title, int... ids) {
		// Long-presses the row showing title to open its item menu, then picks the ids in order, a
		// submenu entry after its parent.
		MenuTestKit.longPress(a.mContentView, title);
		for (int id : ids)
			MenuTestKit.pick(a.getPopupWrapper(), id);
	}

	long insert(Uri uri, Object... pairs) {
		// Builds values from alternating column and value arguments, and returns the new id parsed
		// from the returned URI.
		return ContentUris.parseId(mData.mCr.insert(uri, MenuTestKit.values(pairs)));
	}

	long insertNote(String title, Object... pairs) {
		ContentValues cv = MenuTestKit.values(pairs);
		// title and calendar_id are put after the pairs, so they replace any keys of the same name
		// passed in.
		cv.put("title", title);
		cv.put("calendar_id", mNoteCalendar);
		return ContentUris.parseId(mData.mCr.insert(PIContract.PINotes.CONTENT_URI, cv));
	}

	static String column(long id, String column) {
		return MenuTestKit.value(ContentUris.withAppendedId(PIContract.PINotes.CONTENT_URI, id), column, null);
	}

	static void answer(Activity a, ShadowActivity.IntentForResult request, Intent data) {
		// Copies the cookie extra of the started intent into the result before delivering it as
		// RESULT_OK and idling.
		data.putExtra("cookie", request.intent.getStringExtra("cookie"));
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, data);
		EditorTestKit.idle();
	}

	@Test
	public void aNewNoteUnderTheStarredFilterIsSavedStarred() throws Exception {
		MainActivity a = CalendarViewsTestData.startMainActivity(MainActivity.MODE_NOTE, 1, mToday);
		// A note created under the starred filter must be saved starred and in the local note
		// calendar.
		ActionNote.newNote(a, new ModelNote.NoteFilter(ModelNote.NoteFilter.FILTER_STARRED));
		ShadowActivity.IntentForResult request = EditorTestKit.started(a);
		assertEquals(124, request.requestCode);
		// The editor is started from the captured intent; its first text field is set to the title
		// and done is clicked, which saves the note.
		NoteEditorActivity editor = EditorTestKit.start(NoteEditorActivity.class, request.intent);
		EditorTestKit.edits(editor).get(0).setText("Ideas");
		EditorTestKit.click(editor, R.string.button_done);
		assertEquals("1", MenuTestKit.value(PIContract.PINotes.CONTENT_URI, "starred", "title='Ideas'"));
		assertEquals("" + mNoteCalendar, MenuTestKit.value(PIContract.PINotes.CONTENT_URI, "calendar_id", "title='Ideas'"));
	}

	@Test
	public void itemMenuOpensTheEditorOnTheNoteOrACopyAndSendsIt() throws Exception {
		long id = insertNote("Recipe", "note", "Flour and eggs");
		MainActivity a = startNotes("Recipe");
		menu(a, "Recipe", R.id.MI_EDIT_TASK);
		// Edit passes the existing row id to the editor.
		assertEquals(id, EditorTestKit.started(a).intent.getLongExtra("rowId", 0));

		menu(a, "Recipe", R.id.MI_DUPLICATE);
		ContentValues copy = ((ParcelableEntity) EditorTestKit.started(a).intent.getParcelableExtra("model")).getEntityValues();
		assertEquals("Recipe", copy.getAsString("title"));
		// Duplicate passes a model whose values have no _id, so saving it yields a new row.
		assertNull(copy.get("_id"));

		menu(a, "Recipe", R.id.MI_SEND_MENU);
		// The started intent wraps the send intent in EXTRA_INTENT, which carries the title as
		// subject and the note body in the text.
		Intent send = (Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Recipe", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Flour and eggs"));
	}

	@Test
	public void deleteAsksAndUndoBringsTheNoteBack() throws Exception {
		long id = insertNote("Recipe");
		MainActivity a = startNotes("Recipe");
		// Delete asks for confirmation; after yes the row is gone, and undo from the popup wrapper
		// restores it under the same id.
		menu(a, "Recipe", R.id.MI_DELETE_TASK);
		MenuTestKit.yes();
		assertNull(column(id, "title"));
		MenuTestKit.undo(a.getPopupWrapper());
		assertEquals("Recipe", column(id, "title"));
	}

	@Test
	public void setFieldsWriteTheNote() throws Exception {
		long folder = insert(PIContract.PIFolders.CONTENT_URI, "folder_title", "Kitchen", "folder_account_id", mLocalAccount);
		long tag = insert(PIContract.PITags.CONTENT_URI, "tag_title", "Food");
		// A second calendar with no account; its item_type matches the one passed to loadCalendars
		// below.
		long other = insert(PIContract.PICalendars.CONTENT_URI, "calendar_displayName", "Archive", "item_type", 1);
		long id = insertNote("Recipe");
		MainActivity a = startNotes("Recipe");
		menu(a, "Recipe", R.id.MI_STARRED_TOGGLE);
		menu(a, "Recipe", R.id.MI_EDIT_TAGS);
		MenuTestKit.choose(0);
		MenuTestKit.yes();
		menu(a, "Recipe", R.id.MI_SUBMENU, R.id.MI_EDIT_FOLDER);
		// The folder choice at index 1 must resolve to Kitchen, as the assertion below expects its
		// id.
		MenuTestKit.choose(1);
		// The note is loaded once and the same model is reused for the title, note and attachment
		// edits, with each answer writing one field.
		ModelNote model = (ModelNote) ModelNote.loadNote(a, id);
		ActionNote.editTitle(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putExtra("note", "Pancakes"));
		ActionNote.editNote(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putExtra("note", "Milk too"));
		ArrayList<ContentValues> attachments = new ArrayList<ContentValues>();
		attachments.add(MenuTestKit.values("type", 2, "data_uri", "http://example.com/pancakes"));
		ActionNote.editAttachments(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putParcelableArrayListExtra("list", attachments));

		assertEquals("1", column(id, "starred"));
		assertEquals("" + tag, MenuTestKit.value(PIContract.PINotesTags.CONTENT_URI, "tag_id", "note_id=" + id));
		assertEquals("" + folder, column(id, "folderId"));
		assertEquals("Pancakes", column(id, "title"));
		assertEquals("Milk too", column(id, "note"));
		assertEquals("http://example.com/pancakes", MenuTestKit.value(PIContract.PIAttachments.CONTENT_URI, "data_uri", "parent_type=1 AND parent_id=" + id));

		// Another account's calendar: the note is written anew there
		ActionNote.editAccount(a, (ModelNote) ModelNote.loadNote(a, id));
		ArrayList<ContentValues> calendars = net.ixsaza.pi3.mainview.editors.BaseEditorActivity.loadCalendars(mData.mCr, 1);
		// The order of loadCalendars is not assumed: the index of Archive is read from its list,
		// and the dialog is expected to use the same order.
		MenuTestKit.choose(calendars.get(0).getAsLong("rowId") == other ? 0 : 1);
		// Moving the note to a calendar of another account writes it anew: the old row is gone and
		// a row titled Pancakes sits in Archive.
		assertNull(column(id, "title"));
		assertEquals("" + other, MenuTestKit.value(PIContract.PINotes.CONTENT_URI, "calendar_id", "title='Pancakes'"));
	}

	@Test
	public void attachmentsAreSavedForANoteInACalendarOfNoAccount() throws Exception {
		long other = insert(PIContract.PICalendars.CONTENT_URI, "calendar_displayName", "Archive", "item_type", 1);
		long id = insertNote("Recipe");
		// A direct update moves the note into the calendar with no account before the activity
		// starts; its attachments must still be saved.
		mData.mCr.update(ContentUris.withAppendedId(PIContract.PINotes.CONTENT_URI, id), MenuTestKit.values("calendar_id", other), null, null);
		MainActivity a = startNotes("Recipe");
		ArrayList<ContentValues> attachments = new ArrayList<ContentValues>();
		attachments.add(MenuTestKit.values("type", 2, "data_uri", "http://example.com/pancakes"));
		ActionNote.editAttachments(a, (ModelNote) ModelNote.loadNote(a, id));
		answer(a, EditorTestKit.started(a), new Intent().putParcelableArrayListExtra("list", attachments));

		assertEquals("http://example.com/pancakes", MenuTestKit.value(PIContract.PIAttachments.CONTENT_URI, "data_uri", "parent_type=1 AND parent_id=" + id));
	}

	@Test
	public void aVoiceNoteIsExportedToTheAppsFolder() throws Exception {
		long id = insertNote("Memo: call");
		Uri file = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath("memo").build();
		// The audio attachment points at a file URI of the provider, and three bytes are written
		// through the resolver so the export has content to copy.
		insert(PIContract.PIAttachments.CONTENT_URI, "parent_type", 1, "parent_id", id, "type", PIContract.PIAttachments.TYPE_AUDIO,
				"data_uri", file.toString(), "account_id", mLocalAccount);
		OutputStream out = mData.mCr.openOutputStream(file);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		MainActivity a = CalendarViewsTestData.startMainActivity(MainActivity.MODE_NOTE, 1, mToday);
		// The app's folder, as a backup leaves it
		File dir = new File(Environment.getExternalStorageDirectory(), "PocketInformant");
		dir.mkdirs();
		ActionNote.exportToFile(a, (ModelNote) ModelNote.loadNote(a, id));
		// The exported file name is the title with ':' replaced by '_' and .mp4 added, and the
		// bytes are unchanged; a dialog titled with the finished string follows.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(dir, "Memo_ call.mp4").toPath()));
		assertEquals(a.getString(R.string.title_export_finished), shadowOf(MenuTestKit.dialog()).getTitle().toString());
	}

	@Test
	public void pinToADayAndCompleteToggles() throws Exception {
		long id = insertNote("Recipe");
		MainActivity a = startNotes("Recipe");
		menu(a, "Recipe", R.id.MI_PIN_TO_DATE);
		ShadowActivity.IntentForResult request = EditorTestKit.started(a);
		assertEquals(502, request.requestCode);
		// The pin picker is answered with day mToday + 3 at hour 15.5 and time1 false; the stored
		// pinDate drops the time and keeps hour 0 of that day.
		answer(a, request, new Intent().putExtra("date1", at(mToday + 3, 15.5)).putExtra("time1", false));
		assertEquals("" + at(mToday + 3, 0), column(id, "pinDate"));

		// complete toggles the note: the first call sets a nonzero completedDate and the second
		// resets it to 0, and the note is reloaded before each call so each call sees the stored
		// value.
		ActionNote.complete(a, (ModelNote) ModelNote.loadNote(a, id));
		assertTrue(Long.parseLong(column(id, "completedDate")) != 0);
		ActionNote.complete(a, (ModelNote) ModelNote.loadNote(a, id));
		assertEquals("0", column(id, "completedDate"));
	}
}
