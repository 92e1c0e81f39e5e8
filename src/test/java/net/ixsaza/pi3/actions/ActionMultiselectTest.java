/*
 * Drives the multiselect bulk commands of a started MainActivity under Robolectric, then reads the
 * rows back through the content providers to check each effect. Each test seeds tasks, notes or
 * events through CalendarViewsTestData and starts the activity. It calls itemSelected(1505), adds
 * items with select-all or openModel, and opens the menu through key events before picking entries
 * with MenuTestKit. Commands that start a picker activity are answered through the shadow's
 * receiveResult, and the looper is idled before the asserts run. KiwiPaid is set back to false
 * after each test.
 */
package net.ixsaza.pi3.actions;

import static net.ixsaza.pi3.mainview.CalendarViewsTestData.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.amazon.android.KiwiPaid;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.mainview.CalendarViewsTestData;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The bulk commands of the multiselect menu of the real MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ActionMultiselectTest {
	/**
	 * Seeds the rows the tests act on; mToday is copied from it so offsets such as mToday + 4 stay
	 * relative to the seeded day.
	 */
	CalendarViewsTestData mData;
	int mToday;
	MainActivity mMain;

	@Before
	public void setUp() {
		mData = new CalendarViewsTestData();
		// The kit is built only for what its constructor does; the instance is dropped at once.
		new EditorTestKit();
		MenuTestKit.returningUser();
		mToday = mData.mToday;
	}

	@After
	public void tearDown() {
		// set is a static call, so clearing it here keeps one test's value from reaching the next.
		KiwiPaid.set(false);
	}

	/**
	 * Starts task mode and blocks until a view showing the given text is found, so the list has
	 * loaded before selection begins.
	 */
	void startTasks(final String shown) throws Exception {
		mMain = CalendarViewsTestData.startMainActivity(MainActivity.MODE_TASK, 1, mToday);
		CalendarViewsTestData.waitFor(() -> EditorTestKit.find(mMain.mContentView, shown) != null);
	}

	/** Opens the main menu and picks the entries, a submenu's entry after its parent. */
	void menu(int... ids) {
		// A key down and then a key up open the main menu; idle lets the popup appear before pick
		// looks it up.
		mMain.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		mMain.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		EditorTestKit.idle();
		for (int id : ids)
			MenuTestKit.pick(mMain.getPopupWrapper(), id);
	}

	static String task(long id, String column) {
		// Reads one column of one task row; the delete test relies on this returning null once the
		// row is gone.
		return MenuTestKit.value(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, id), column, null);
	}

	static String event(long id, String column) {
		return MenuTestKit.value(ContentUris.withAppendedId(PIOwnCalendarContract.Events.CONTENT_URI, id), column, null);
	}

	void answer(ShadowActivity.IntentForResult request, Intent data) {
		// Delivers RESULT_OK with data for the captured request, as if the picker returned, and
		// then idles so the activity's handling completes.
		shadowOf(mMain).receiveResult(request.intent, Activity.RESULT_OK, data);
		EditorTestKit.idle();
	}

	@Test
	public void selectAllAndDeleteAskOnceAndAboutTheRepeatingEvent() throws Exception {
		long rent = mData.insertTask("Pay rent", 0);
		long milk = mData.insertTask("Buy milk", 0);
		// The daily event is not in the task list, so select-all picks up only the two tasks, and
		// openModel adds today's occurrence as the third item.
		long standup = mData.insertEvent("Standup", at(mToday - 1, 9), at(mToday - 1, 9.25), false, "FREQ=DAILY");
		startTasks("Pay rent");
		mMain.itemSelected(1505);
		menu(R.id.menu_select_all);
		assertEquals(2, mMain.getMultiselectedItems().size());
		mMain.openModel(ModelInstance.getInstanceById(mMain, standup + ":" + at(mToday, 9)));
		assertEquals(3, mMain.getMultiselectedItems().size());

		menu(R.id.menu_delete);
		// A single yes confirms the whole batch; the choice that follows concerns only the
		// repeating event and removes just this occurrence.
		MenuTestKit.yes();
		MenuTestKit.choose(ActionEvent.RECUR_THIS);
		assertEquals(null, task(rent, "title"));
		assertEquals(null, task(milk, "title"));
		// With today's occurrence deleted, the same instance id now yields start day mToday + 1,
		// the next daily occurrence.
		assertEquals(mToday + 1, ModelInstance.getInstanceById(mMain, standup + ":" + at(mToday, 9)).getStartDay());
		// A finished bulk command leaves multiselect mode.
		assertFalse(mMain.isMultiselect());
	}

	@Test
	public void moveSetsTheDayOfTasksNotesAndEventsAndQuickMovesShiftThem() throws Exception {
		long task = mData.insertTask("Pay rent", at(mToday, 17));
		long note = mData.insertNote("Recipe", mToday, mData.getTaskCalendarId());
		long lunch = mData.insertEvent("Lunch", at(mToday, 12), at(mToday, 13), false, null);
		startTasks("Pay rent");
		mMain.itemSelected(1505);
		mMain.openModel(net.ixsaza.pi3.data.model.ModelTask.loadTask(mMain, task));
		mMain.openModel(ModelNote.loadNote(mMain, note));
		mMain.openModel(ModelInstance.getInstanceById(mMain, lunch + ":" + at(mToday, 12)));

		menu(R.id.menu_move);
		ShadowActivity.IntentForResult request = EditorTestKit.started(mMain);
		assertEquals(127, request.requestCode);
		// The date picker is told not to allow an empty date, and is answered with day mToday + 4
		// at hour 0.
		assertFalse(request.intent.getBooleanExtra("allowEmpty", true));
		answer(request, new Intent().putExtra("date1", at(mToday + 4, 0)));
		// Only the day changes for tasks and events: the task due at hour 17 keeps hour 17 and the
		// event keeps hour 12, while the note's pinDate takes the picked value.
		assertEquals("" + at(mToday + 4, 17), task(task, "endDate"));
		assertEquals("" + at(mToday + 4, 0), MenuTestKit.value(ContentUris.withAppendedId(PIContract.PINotes.CONTENT_URI, note), "pinDate", null));
		assertEquals("" + at(mToday + 4, 12), event(lunch, "dtstart"));
		assertFalse(mMain.isMultiselect());

		// The row of icons: today, tomorrow, next Monday, N days
		mMain.itemSelected(1505);
		mMain.openModel(net.ixsaza.pi3.data.model.ModelTask.loadTask(mMain, task));
		mMain.openModel(ModelInstance.getInstanceById(mMain, lunch + ":" + at(mToday + 4, 12)));
		// Entry + 1 of the icon row moves items to tomorrow: the task goes from mToday + 4 to
		// mToday + 1 and still falls at hour 17.
		menu(R.id.menu_move_multi + 1);
		assertEquals("" + at(mToday + 1, 17), task(task, "endDate"));
		assertEquals("" + at(mToday + 1, 12), event(lunch, "dtstart"));

		mMain.itemSelected(1505);
		mMain.openModel(net.ixsaza.pi3.data.model.ModelTask.loadTask(mMain, task));
		mMain.openModel(ModelInstance.getInstanceById(mMain, lunch + ":" + at(mToday + 1, 12)));
		mMain.openModel(ModelNote.loadNote(mMain, note));
		menu(R.id.menu_move_multi + 3);
		// The N-days choice shifts each item from where it stands now: the note goes from mToday +
		// 4 to + 6, and the task and event go from mToday + 1 to + 3.
		MenuTestKit.choose(51);
		assertEquals("" + at(mToday + 6, 0), MenuTestKit.value(ContentUris.withAppendedId(PIContract.PINotes.CONTENT_URI, note), "pinDate", null));
		assertEquals("" + at(mToday + 3, 17), task(task, "endDate"));
		assertEquals("" + at(mToday + 3, 12), event(lunch, "dtstart"));
	}

	@Test
	public void setFieldAndTagsApplyToEverySelectedTask() throws Exception {
		long rent = mData.insertTask("Pay rent", 0);
		long milk = mData.insertTask("Buy milk", 0);
		long tag = ContentUris.parseId(mData.mCr.insert(PIContract.PITags.CONTENT_URI, MenuTestKit.values("tag_title", "Home")));
		startTasks("Pay rent");
		// Selection is made again before every command, because a finished command leaves
		// multiselect mode, as the other tests assert.
		mMain.itemSelected(1505);
		menu(R.id.menu_select_all);
		menu(R.id.menu_set_field, R.id.menu_starred);
		MenuTestKit.listPick(1);
		mMain.itemSelected(1505);
		menu(R.id.menu_select_all);
		menu(R.id.menu_set_field, R.id.menu_importance);
		// The dialog choice at index 2 is stored as importance 3, according to the assertion
		// below.
		MenuTestKit.choose(2);
		mMain.itemSelected(1505);
		menu(R.id.menu_select_all);
		menu(R.id.menu_set_tags);
		// Index 0 of the tag list is the Home tag inserted above; yes confirms that it is applied
		// to both tasks.
		MenuTestKit.choose(0);
		MenuTestKit.yes();
		mMain.itemSelected(1505);
		menu(R.id.menu_select_all);
		menu(R.id.menu_set_field, R.id.menu_set_color);
		ShadowActivity.IntentForResult request = EditorTestKit.started(mMain);
		assertEquals(155, request.requestCode);
		answer(request, new Intent().putExtra("color", 0xff445566));
		mMain.itemSelected(1505);
		menu(R.id.menu_select_all);
		menu(R.id.menu_set_field, R.id.menu_set_icon);
		request = EditorTestKit.started(mMain);
		assertEquals(154, request.requestCode);
		answer(request, new Intent().putExtra("icon", "\uE415"));
		mMain.itemSelected(1505);
		menu(R.id.menu_select_all);
		menu(R.id.menu_set_field, R.id.menu_completed);
		MenuTestKit.listPick(1);

		// Every field must reach both tasks; completed is only checked for a nonzero value.
		for (long id : new long[] { rent, milk }) {
			assertEquals("1", task(id, "starred"));
			assertEquals("3", task(id, "importance"));
			assertEquals("" + tag, MenuTestKit.value(PIContract.PITasksTags.CONTENT_URI, "tag_id", "task_id=" + id));
			assertEquals("" + 0xff445566, task(id, "task_color"));
			assertEquals("\uE415", task(id, "task_icon"));
			assertTrue(Long.parseLong(task(id, "completed")) != 0);
		}
	}

	@Test
	public void calendarOfTheSelectedEvents() throws Exception {
		long lunch = mData.insertEvent("Lunch", at(mToday, 12), at(mToday, 13), false, null);
		long gym = mData.insertEvent("Gym", at(mToday, 18), at(mToday, 19), false, null);
		ContentValues cal = MenuTestKit.values("account_name", "local", "account_type", "local", "name", "Work",
				"calendar_displayName", "Work", "calendar_access_level", 700, "visible", 1);
		// The Work calendar is inserted as a sync adapter for the local account, with its name and
		// type given both in the URI and in the values.
		Uri cals = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", "local").appendQueryParameter("account_type", "local").build();
		long work = ContentUris.parseId(mData.mCr.insert(cals, cal));
		mMain = CalendarViewsTestData.startMainActivity(MainActivity.MODE_AGENDA, 1, mToday);
		mMain.itemSelected(1505);
		mMain.openModel(ModelInstance.getInstanceById(mMain, lunch + ":" + at(mToday, 12)));
		mMain.openModel(ModelInstance.getInstanceById(mMain, gym + ":" + at(mToday, 18)));
		menu(R.id.menu_set_field, R.id.menu_calendar);
		// Calendars are listed by name: Home, Work
		MenuTestKit.choose(1);
		// Both events must now count under Work and must not be marked deleted.
		assertEquals(2, MenuTestKit.count(PIOwnCalendarContract.Events.CONTENT_URI, "calendar_id=" + work + " AND deleted=0"));
	}
}
