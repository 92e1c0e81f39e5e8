/*
 * Tests the folder, context, tag and smart group screens with one shared routine. Each test
 * inserts one item through the provider, then manage starts the screen, taps the item's row, uses
 * the new command, deletes through the row menu and undoes, checking both the started editor
 * intents and the provider row count. The tag test then checks that managing wrote no filter
 * setting, and drives the tag screen in filter mode, where taps toggle the no-tags entry and
 * choose the filter mode in prefs.
 */
package net.ixsaza.pi3.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.amazon.android.KiwiPaid;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.MenuTestKit;
import net.ixsaza.pi3.controls.activities.ActionBarFrameActivity;
import net.ixsaza.pi3.mainview.CalendarViewsTestData;
import net.ixsaza.pi3.mainview.editors.ContextEditorActivity;
import net.ixsaza.pi3.mainview.editors.FolderEditorActivity;
import net.ixsaza.pi3.mainview.editors.SmartGroupEditorActivity;
import net.ixsaza.pi3.mainview.editors.TagEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The folder, context, tag and smart group screens: a tap opens the item's editor, the menu
 * makes a new one, and a delete asks first and can be undone.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemManagersTest {
	Context mCtx;
	long mLocalAccount;

	@Before
	public void setUp() {
		new CalendarViewsTestData();
		new EditorTestKit();
		mCtx = RuntimeEnvironment.getApplication();
		// Folders and contexts need an account; the row whose account_type is 0 is used as the
		// local account.
		mLocalAccount = Long.parseLong(MenuTestKit.value(PIContract.PISyncAccounts.CONTENT_URI, "_id", "account_type=0"));
	}

	@After
	public void tearDown() {
		KiwiPaid.set(false);
	}

	long insert(Uri uri, String key1, Object value1, String key2, Object value2) {
		ContentValues cv = new ContentValues();
		// Values are stored as strings; when key2 is null only the first pair is put.
		cv.put(key1, String.valueOf(value1));
		if (key2 != null)
			cv.put(key2, String.valueOf(value2));
		return ContentUris.parseId(mCtx.getContentResolver().insert(uri, cv));
	}

	/** Tap, new, delete and undo on the screen's row that shows title. */
	void manage(Class<? extends ActionBarFrameActivity> cls, Class<?> editor, int requestCode, int newCommand, Uri uri, long id, String title) {
		// Mode 0 opens the screen for managing, not as a filter.
		ActionBarFrameActivity screen = EditorTestKit.start(cls, new Intent(mCtx, cls).putExtra("mode", 0));
		View root = screen.getWindow().getDecorView();
		MenuTestKit.tap(root, title);
		ShadowActivity.IntentForResult request = EditorTestKit.started(screen);
		assertEquals(editor.getName(), request.intent.getComponent().getClassName());
		assertEquals(requestCode, request.requestCode);
		// A tap on an existing row passes its id as rowId, while the new command below passes no
		// rowId at all.
		assertEquals(id, request.intent.getLongExtra("rowId", 0));
		MenuTestKit.barMenu(screen, newCommand);
		request = EditorTestKit.started(screen);
		assertEquals(editor.getName(), request.intent.getComponent().getClassName());
		assertFalse(request.intent.hasExtra("rowId"));

		MenuTestKit.rowMenu(screen.getPopupWrapper(), root, title, 7005);
		// The row stays until the confirmation is answered, so a delete does nothing before yes.
		assertNotNull(EditorTestKit.find(root, title));
		MenuTestKit.yes();
		assertNull(EditorTestKit.find(root, title));
		// After yes the row is gone from both the list and the provider.
		assertEquals(0, MenuTestKit.count(ContentUris.withAppendedId(uri, id), null));
		MenuTestKit.undo(screen.getPopupWrapper());
		assertNotNull(EditorTestKit.find(root, title));
		// Undo brings back the row under the same id, so counting that id's URI gives 1 again.
		assertEquals(1, MenuTestKit.count(ContentUris.withAppendedId(uri, id), null));
	}

	@Test
	public void folders() {
		long id = insert(PIContract.PIFolders.CONTENT_URI, "folder_title", "Home", "folder_account_id", mLocalAccount);
		// Folders and contexts share new command 6000 but open with request codes 108 and 110.
		manage(FolderManagerActivity.class, FolderEditorActivity.class, 108, 6000, PIContract.PIFolders.CONTENT_URI, id, "Home");
	}

	@Test
	public void contexts() {
		long id = insert(PIContract.PIContexts.CONTENT_URI, "context_title", "Phone", "context_account_id", mLocalAccount);
		manage(ContextManagerActivity.class, ContextEditorActivity.class, 110, 6000, PIContract.PIContexts.CONTENT_URI, id, "Phone");
	}

	@Test
	public void smartGroups() {
		long id = insert(PIContract.PISmartGroups.CONTENT_URI, "title", "Urgent", null, null);
		// Smart groups take no account, so only the title is inserted.
		manage(SmartGroupManagerActivity.class, SmartGroupEditorActivity.class, 117, 6008, PIContract.PISmartGroups.CONTENT_URI, id, "Urgent");
	}

	@Test
	public void tagsAndTheirFilterMode() {
		long id = insert(PIContract.PITags.CONTENT_URI, "tag_title", "Shop", null, null);
		manage(TagManagerActivity.class, TagEditorActivity.class, 105, 6002, PIContract.PITags.CONTENT_URI, id, "Shop");
		// Managing keeps no filter setting
		Prefs prefs = Prefs.getInstance(mCtx);
		// The filter screen below stores its mode under the key plus "Mode"; the managing run
		// passed no key, and a null joined into a Java string reads "null", so both of those names
		// are checked to be absent.
		assertFalse(prefs.containsKey("nullMode"));
		assertFalse(prefs.containsKey("null"));

		// As the tag filter: the "no tags" row is ticked and unticked by a tap, the mode row
		// opens the mode chooser
		TagManagerActivity filter = EditorTestKit.start(TagManagerActivity.class, new Intent(mCtx, TagManagerActivity.class)
				.putExtra("mode", TagManagerActivity.MODE_FILTER).putExtra("key", "tagFilterTask"));
		View root = filter.getWindow().getDecorView();
		MenuTestKit.tap(root, mCtx.getString(R.string.label_no_tags));
		// Ticking the no-tags row stores "0" as the filter; a second tap clears it to "".
		assertEquals("0", prefs.getString("tagFilterTask"));
		MenuTestKit.tap(root, mCtx.getString(R.string.label_no_tags));
		assertEquals("", prefs.getString("tagFilterTask"));
		MenuTestKit.tap(root, mCtx.getString(R.string.label_mode));
		MenuTestKit.choose(MainActivity.TAG_FILTER_MODE_NOT);
		// The chosen mode is stored as an int under the filter key plus "Mode".
		assertEquals(MainActivity.TAG_FILTER_MODE_NOT, prefs.getInt("tagFilterTaskMode"));
	}
}
