/*
 * Checks the month view through a started MainActivity: it inserts an event, a task and notes
 * around the current day, opens month mode and waits for the grid to load the day models. It then
 * asserts which titles land on which day cells and that the first whole week row starts on the
 * configured weekday. Touch events sent to a week row check that one tap moves the current day and
 * the day pane, and that a double tap switches to the day view. The dragged calendar split ratio
 * is also checked to be stored in RatioPrefs.
 */
package net.ixsaza.pi3.mainview.month;

import static net.ixsaza.pi3.mainview.CalendarViewsTestData.at;
import static net.ixsaza.pi3.mainview.CalendarViewsTestData.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.amazon.android.KiwiPaid;


import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.mainview.CalendarViewsTestData;
import net.ixsaza.pi3.mainview.xday.MainViewXDay;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.RatioPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The month view: its grid and day pane, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MonthListViewTest {

	@After
	public void tearDown() {
		// Resets the static KiwiPaid flag so a value set while a test runs does not carry into the
		// next test.
		KiwiPaid.set(false);
	}

	@Test
	public void gridShowsItemsOnTheirDaysAndTapMovesTheDay() throws Exception {
		CalendarViewsTestData data = new CalendarViewsTestData();
		final int d = data.mToday;
		// The trip runs from d + 2 at 10:00 to d + 4 at 12:00, so it must appear on three cells (d
		// + 2, d + 3, d + 4) and not on d + 5.
		data.insertEvent("Trip", at(d + 2, 10), at(d + 4, 12), false, null);
		data.insertTask("Report", at(d + 3, 0));
		data.insertNote("Shopping", d + 3, data.getTaskCalendarId());
		// This note is put in the calendar made by insertTaskCalendar(false); the assertion below
		// expects it to stay out of the grid while the note in the default task calendar shows.
		data.insertNote("Hidden", d + 3, data.insertTaskCalendar(false));
		Prefs prefs = Prefs.getInstance(RuntimeEnvironment.getApplication());
		// Weeks start on Monday here.
		prefs.setInt("calendarWeekStart", 1);
		prefs.setBoolean("calendarShowCalendar", true);

		final MainActivity main = CalendarViewsTestData.startMainActivity(MainActivity.MODE_MONTH, 1, d);
		final MonthListView grid = CalendarViewsTestData.findShown(main.getWindow().getDecorView(), MonthListView.class).get(0);
		// Models load asynchronously, so the test waits until day d + 3 holds at least its three
		// expected items (Trip, Report, Shopping) before reading any cell.
		CalendarViewsTestData.waitFor(() -> grid.getModels(d + 3) != null && grid.getModels(d + 3).size() >= 3);

		assertEquals("Trip", titles(grid.getModels(d + 2)));
		String day3 = titles(grid.getModels(d + 3));
		assertTrue(day3, day3.contains("Trip") && day3.contains("Report") && day3.contains("Shopping") && !day3.contains("Hidden"));
		assertEquals("Trip", titles(grid.getModels(d + 4)));
		// titles joins an empty list to "", which is how a day with no items is asserted.
		assertEquals("", titles(grid.getModels(d + 5)));

		// The first whole row is the current day's week.
		MonthWeekView top = null;
		// Scans the list children top-down and stops at the first row whose top is at or below the
		// list's top edge, skipping a row that is scrolled partly out of view.
		for (int i = 0; i < grid.mListView.getChildCount() && top == null; i++) {
			if (grid.mListView.getChildAt(i).getTop() >= 0)
				top = (MonthWeekView) grid.mListView.getChildAt(i);
		}
		assertTrue(top.getFirstJulianDay() <= d && d < top.getFirstJulianDay() + 7);
		// Holds only when the row's first Julian day is a multiple of 7; for example a first day
		// of 14 gives (14 + 1) % 7 = 1, tying the row start to the week-start setting of 1 above.
		assertEquals(1, (top.getFirstJulianDay() + 1) % 7);

		// A tap on a day cell moves the current day and the day pane to it.
		tap(grid, d + 3, 1);
		assertEquals(d + 3, main.getCurrentDay());
		final DayListView pane = CalendarViewsTestData.findShown(main.getWindow().getDecorView(), DayListView.class).get(0);
		// The pane reloads after the tap, so the wait needs both the new day and its three items
		// before it passes.
		CalendarViewsTestData.waitFor(() -> pane.getCurrentDay() == d + 3 && pane.getListView().getAdapter().getCount() == 3);

		// The calendar split, once dragged, is kept where the view reads it from.
		MainViewMonth view = (MainViewMonth) main.getMainView();
		view.setRatio(0.3f);
		// trackingFinished is what writes the ratio set just before it, so the stored value is
		// read only after this call.
		view.trackingFinished();
		assertEquals(0.3f, RatioPrefs.getInstance(main).getFloat("appMonthCalendarRatioP"), 0.001f);

		// A double tap opens the day in the day view.
		tap(grid, d + 4, 2);
		// The switch to the day view is asynchronous; the test waits for the main view's type to
		// change and then checks the current day followed.
		CalendarViewsTestData.waitFor(() -> main.getMainView() instanceof MainViewXDay);
		assertEquals(d + 4, main.getCurrentDay());
	}

	/** Taps the day's cell in the grid, once or twice. */
	static void tap(MonthListView grid, int day, int taps) {
		MonthWeekView row = null;
		for (int i = 0; i < grid.mListView.getChildCount(); i++) {
			MonthWeekView w = (MonthWeekView) grid.mListView.getChildAt(i);
			// Picks the laid-out row whose seven days include the day; the day must be in a row
			// that is currently a child of the list.
			if (w.getFirstJulianDay() <= day && day < w.getFirstJulianDay() + 7)
				row = w;
		}
		// getDatePoint takes the day's offset within the row, 0 to 6; for day = first + 3 it gets
		// offset 3.
		Point p = row.getDatePoint(day - row.getFirstJulianDay());
		long t = SystemClock.uptimeMillis();
		// Each tap is a down at t and an up 50 ms later, and the next tap starts 100 ms after the
		// previous one, so two taps send downs at t and t + 100.
		for (int i = 0; i < taps; i++, t += 100) {
			row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
			row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		}
	}
}
