/*
 * Saves tag, folder, context and calendar entries through their one-title editors and checks them
 * by reading the providers back. create opens an editor with a plain intent, types into its first
 * field and presses Done, and count returns how many rows hold that exact title in the given
 * column. The last test covers Back on an unchanged and on a changed editor.
 */
package net.ixsaza.pi3.mainview.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The one-title editors started from the main menu and the calendar manager. */
@RunWith(RobolectricTestRunner.class)
public class SmallEditorsTest {
	EditorTestKit mKit;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	/** Opens the editor with the menu's plain intent, types the title and presses Done. */
	<T extends Activity> void create(Class<T> cls, String title) {
		// Each editor gets a bare intent with no extras.
		T editor = EditorTestKit.start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
		EditorTestKit.edits(editor).get(0).setText(title);
		EditorTestKit.click(editor, R.string.button_done);
		assertTrue(cls.getSimpleName(), editor.isFinishing());
	}

	/**
	 * The same column is both the projection and the match, so each caller names its table's title
	 * column.
	 */
	int count(Uri uri, String column, String title) {
		Cursor c = mKit.mCr.query(uri, new String[] { column }, column + "=?", new String[] { title }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void tagFolderContext() {
		create(TagEditorActivity.class, "urgent");
		// A count of exactly one shows that Done wrote the title once.
		assertEquals(1, count(PIContract.PITags.CONTENT_URI, "tag_title", "urgent"));
		create(FolderEditorActivity.class, "Garden");
		assertEquals(1, count(PIContract.PIFolders.CONTENT_URI, "folder_title", "Garden"));
		create(ContextEditorActivity.class, "@phone");
		assertEquals(1, count(PIContract.PIContexts.CONTENT_URI, "context_title", "@phone"));
	}

	/** A new calendar goes to the own calendar provider under the online service's account. */
	@Test
	public void calendar() {
		create(CalendarEditorActivity.class, "Club");
		Cursor c = mKit.mCr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] { "account_name", "account_type" },
				"calendar_displayName=?", new String[] { "Club" }, null);
		assertTrue(c.moveToFirst());
		// The expected account is named "PIO Calendar" with PI.PIO_ACCOUNT_TYPE as its type.
		assertEquals("PIO Calendar", c.getString(0));
		assertEquals(PI.PIO_ACCOUNT_TYPE, c.getString(1));
		c.close();
	}

	/** Back leaves an untouched editor at once, and asks to save an edited one. */
	@Test
	public void backAsksToSaveChanges() {
		TagEditorActivity untouched = EditorTestKit.start(TagEditorActivity.class, new Intent(RuntimeEnvironment.getApplication(), TagEditorActivity.class));
		// Nothing was typed, so Back finishes at once without a dialog.
		untouched.onBackPressed();
		assertTrue(untouched.isFinishing());

		TagEditorActivity editor = EditorTestKit.start(TagEditorActivity.class, new Intent(RuntimeEnvironment.getApplication(), TagEditorActivity.class));
		EditorTestKit.edits(editor).get(0).setText("later");
		editor.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The positive button saves; the count below expects exactly one "later" tag.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditorTestKit.idle();
		assertTrue(editor.isFinishing());
		assertEquals(1, count(PIContract.PITags.CONTENT_URI, "tag_title", "later"));
	}
}
