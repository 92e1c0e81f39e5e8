/*
 * Tests the calendars screen in event and task modes. Calendar rows are found by their name text,
 * and their checkbox, bar menu commands and row menu commands are driven through MenuTestKit. The
 * event test checks that hidden calendars are kept as a comma-separated id list in prefs, that the
 * default is stored and marked, that edit and new start editors, and that only the app's own
 * calendars can be deleted. The task test checks that visibility and colour are written to the
 * provider, that the default is stored, and that a bar command opens the settings page.
 */
package net.ixsaza.pi3.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.amazon.android.KiwiPaid;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.MenuTestKit;
import net.ixsaza.pi3.mainview.CalendarViewsTestData;
import net.ixsaza.pi3.mainview.editors.CalendarEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The calendars screen in its event and task modes (the note mode takes the task mode's path). */
@RunWith(RobolectricTestRunner.class)
public class CalendarManagerActivityTest {
	CalendarViewsTestData mData;
	Context mCtx;
	Prefs mPrefs;

	@Before
	public void setUp() {
		// The test data and EditorTestKit are built for their setup work; only mData is kept, for
		// its content resolver and task calendar id.
		mData = new CalendarViewsTestData();
		new EditorTestKit();
		mCtx = RuntimeEnvironment.getApplication();
		mPrefs = Prefs.getInstance(mCtx);
	}

	@After
	public void tearDown() {
		KiwiPaid.set(false);
	}

	CalendarManagerActivity start(int mode) {
		// The mode extra picks whether the screen lists event or task calendars.
		return EditorTestKit.start(CalendarManagerActivity.class, new Intent(mCtx, CalendarManagerActivity.class).putExtra("mode", mode));
	}

	static CheckBox check(Activity screen, String name) {
		View row = EditorTestKit.find(screen.getWindow().getDecorView(), name);
		// Climbs from the text view showing the name up to the view whose parent is the ListView,
		// which is the whole row holding the checkbox.
		while (!(row.getParent() instanceof android.widget.ListView))
			row = (View) row.getParent();
		return EditorTestKit.findAll(row, CheckBox.class).get(0);
	}

	static boolean defaultMarked(View root, String label) {
		// A calendar counts as marked default when any text on the screen ends with the default
		// label.
		for (String text : EditorTestKit.texts(root))
			if (text.endsWith(label))
				return true;
		return false;
	}

	@Test
	public void eventCalendarsAreShownHiddenMadeDefaultEditedAndOwnOnesDeleted() {
		long home = Long.parseLong(MenuTestKit.value(PIOwnCalendarContract.Calendars.CONTENT_URI, "_id", "name='Home'"));
		// Inserting through the sync adapter URI with the account parameters is how the test adds
		// a calendar under the app's own account.
		Uri cals = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", "PIO Calendar").appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).build();
		ContentValues cv = new ContentValues();
		cv.put("account_name", "PIO Calendar");
		cv.put("account_type", PI.PIO_ACCOUNT_TYPE);
		cv.put("name", "Work");
		cv.put("calendar_displayName", "Work");
		// 700 is the owner access level in CalendarContract's scale.
		cv.put("calendar_access_level", 700);
		cv.put("visible", 1);
		long work = ContentUris.parseId(mData.mCr.insert(cals, cv));
		CalendarManagerActivity screen = start(CalendarManagerActivity.MODE_EVENT);
		View root = screen.getWindow().getDecorView();

		check(screen, "Home").performClick();
		// Unticking Home stores its id alone as the hidden list.
		assertEquals("" + home, mPrefs.getString("appHiddenCalendars"));
		MenuTestKit.barMenu(screen, 7008);
		// The hide-all command lists every event calendar in id order, Home then Work.
		assertEquals(home + "," + work, mPrefs.getString("appHiddenCalendars"));
		MenuTestKit.barMenu(screen, 7007);
		// Show-all clears the hidden list to an empty string and ticks the rows again.
		assertEquals("", mPrefs.getString("appHiddenCalendars"));
		assertTrue(check(screen, "Home").isChecked());

		MenuTestKit.rowMenu(screen.getPopupWrapper(), root, "Work", 5000);
		assertEquals(work, mPrefs.getLong("defaultEventCalendar"));
		// The marked default is checked on screen as well as in prefs.
		assertTrue(defaultMarked(root, screen.getString(R.string.label_calendar_default)));

		MenuTestKit.rowMenu(screen.getPopupWrapper(), root, "Home", 7004);
		ShadowActivity.IntentForResult edit = EditorTestKit.started(screen);
		assertEquals(CalendarEditorActivity.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(home, edit.intent.getLongExtra("rowId", 0));
		MenuTestKit.barMenu(screen, 7006);
		// The bar command starts an activity for result with request code 104.
		assertEquals(104, EditorTestKit.started(screen).requestCode);

		// Only the app's own calendars can be deleted
		MenuTestKit.rowMenu(screen.getPopupWrapper(), root, "Home", 7005);
		// Home belongs to another account, so delete shows a message dialog instead of asking.
		assertEquals(screen.getString(R.string.message_cannot_delete_other_calendars), shadowOf(MenuTestKit.dialog()).getMessage().toString());
		MenuTestKit.rowMenu(screen.getPopupWrapper(), root, "Work", 7005);
		MenuTestKit.yes();
		// Work is removed from the provider as well as from the list.
		assertNull(MenuTestKit.value(PIOwnCalendarContract.Calendars.CONTENT_URI, "_id", "_id=" + work));
		assertNull(EditorTestKit.find(root, "Work"));
	}

	@Test
	public void taskCalendarsTakeVisibilityColourDefaultAndLeadToTheSyncSettings() {
		CalendarManagerActivity screen = start(CalendarManagerActivity.MODE_TASK);
		View root = screen.getWindow().getDecorView();
		long tasks = mData.getTaskCalendarId();
		Uri uri = ContentUris.withAppendedId(PIContract.PICalendars.CONTENT_URI, tasks);

		check(screen, "Tasks").performClick();
		// In task mode the tick is written to the calendar's visible column in the provider, so
		// unticking stores "0".
		assertEquals("0", MenuTestKit.value(uri, "visible", null));

		MenuTestKit.rowMenu(screen.getPopupWrapper(), root, "Tasks", 5000);
		assertEquals(tasks, mPrefs.getLong("defaultTaskCalendar"));

		MenuTestKit.rowMenu(screen.getPopupWrapper(), root, "Tasks", 7009);
		ShadowActivity.IntentForResult request = EditorTestKit.started(screen);
		assertEquals(107, request.requestCode);
		// The picked colour comes back with the same cookie the request sent, which links the
		// result to the calendar it was asked for.
		Intent picked = new Intent().putExtra("cookie", request.intent.getStringExtra("cookie")).putExtra("color", 0xff00aa00);
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, picked);
		EditorTestKit.idle();
		// The colour is stored as a signed int in decimal, so 0xff00aa00 is read back as
		// "-16733696".
		assertEquals("" + 0xff00aa00, MenuTestKit.value(uri, "calendar_color", null));

		MenuTestKit.barMenu(screen, 1501);
		request = EditorTestKit.started(screen);
		assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
		// The sync settings command opens SettingsActivity on page 6.
		assertEquals(6, request.intent.getIntExtra("page", 0));
	}
}
