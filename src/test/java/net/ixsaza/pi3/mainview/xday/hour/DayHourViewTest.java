/*
 * Checks the hour grid of the day view through MainActivity: three timed events and one all-day
 * event are inserted for the current day, and the view is opened in one-day mode with edit-on-tap
 * turned on. After waiting for the grid's items and layout, it asserts how overlapping events
 * share columns, where the first item's rectangle starts, that the all-day event goes to the list
 * above, and that tapping an item's centre starts the event editor.
 */
package net.ixsaza.pi3.mainview.xday.hour;

import static net.ixsaza.pi3.mainview.CalendarViewsTestData.at;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.amazon.android.KiwiPaid;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.data.model.BaseTimedModel;
import net.ixsaza.pi3.mainview.CalendarViewsTestData;
import net.ixsaza.pi3.mainview.editors.EventEditorActivity;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.prefs.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hour grid (MainViewXDay in hour mode), driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DayHourViewTest {

	@After
	public void tearDown() {
		KiwiPaid.set(false);
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A single tap is a down followed by an up 50 ms later at the same point.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void gridDrawsTimedItemsBesideEachOtherAndTapOpensTheEditor() throws Exception {
		CalendarViewsTestData data = new CalendarViewsTestData();
		final int d = data.mToday;
		data.insertEvent("Lunch", at(d, 12), at(d, 13), false, null);
		// Call starts at 12:30, inside Lunch's 12:00 to 13:00, so the two overlap and must share
		// the day's width.
		data.insertEvent("Call", at(d, 12.5), at(d, 14), false, null);
		data.insertEvent("Gym", at(d, 18), at(d, 19), false, null);
		data.insertAllDayEvent("Holiday", d);
		// With this preference on, a tap on an item opens its editor.
		Prefs.getInstance(RuntimeEnvironment.getApplication()).setBoolean("editOnTap", true);

		MainActivity main = CalendarViewsTestData.startMainActivity(MainActivity.MODE_X_DAY, 1, d);
		final DayHourView hours = CalendarViewsTestData.findShown(main.getWindow().getDecorView(), DayHourView.class).get(0);
		// Waits until the three timed items exist and the view has a width, since item rectangles
		// are only meaningful once the view is laid out.
		CalendarViewsTestData.waitFor(() -> hours.mItems.size() == 3 && hours.getWidth() > 0);

		// Lunch and Call overlap, so each takes half the day's width; Gym has it all.
		DayHourView.Item lunch = hours.mItems.get(0), call = hours.mItems.get(1), gym = hours.mItems.get(2);
		assertEquals("Lunch", ((BaseTimedModel) lunch.mModel).getTitle());
		// mColumns counts how many columns the item's overlap group needs; Lunch and Call give 2,
		// Gym alone gives 1.
		assertEquals(2, lunch.mColumns);
		assertEquals(1, call.mColumn);
		assertEquals(1, gym.mColumns);
		// Lunch's top sits one pixel below the 12:00 line; with an hour height of 60 it would be
		// 12 * 60 + 1 = 721.
		assertEquals(12 * hours.mHourHeight + 1, lunch.mRect.top);
		DayListView allDay = CalendarViewsTestData.findShown(main.getWindow().getDecorView(), DayListView.class).get(0);
		// Only the all-day Holiday goes to the list, so it holds exactly one row.
		assertEquals(1, allDay.getListView().getAdapter().getCount());

		Rect r = gym.mRect;
		tap(hours, r.centerX(), r.centerY());
		assertEquals(EventEditorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
