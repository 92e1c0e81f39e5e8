/*
 * Starts MainActivity in x-day mode with the calendar strip shown. It checks that the strip's
 * adapter reports day colors only for days with events, and that tapping a day's cell changes the
 * current day of the activity and of the day list. findCell stores the month view and the point it
 * found in two fields, which the test then uses for the touch events, so the fields are valid only
 * after findCell has returned true.
 */
package net.ixsaza.pi3.mainview.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.amazon.android.KiwiPaid;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.mainview.CalendarViewsTestData;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.prefs.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calendar strip beside the day view, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CalendarListViewTest {
	/**
	 * Set by findCell to the month view holding the day, and to a point inside that day's cell.
	 */
	CalendarMonthView mMonth;
	Point mCell;

	@After
	public void tearDown() {
		KiwiPaid.set(false);
	}

	/** Finds the strip's cell of the day, once the strip shows its month. */
	boolean findCell(CalendarListView strip, int day) {
		// Each child of the strip is taken to be a month view.
		for (int i = 0; i < strip.getChildCount(); i++) {
			CalendarMonthView m = (CalendarMonthView) strip.getChildAt(i);
			// The month places its days when it is drawn.
			m.draw(new Canvas(Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888)));
			// Probes every second pixel on both axes and stops at the first point that maps to the
			// day; a cell narrower than 2 px could be missed.
			for (int y = 0; y < m.getHeight(); y += 2)
				for (int x = 0; x < m.getWidth(); x += 2)
					if (m.getDayFromLocation(x, y, false) == day) {
						mMonth = m;
						mCell = new Point(x, y);
						return true;
					}
		}
		return false;
	}

	@Test
	public void stripMarksEventDaysAndTapMovesTheDay() throws Exception {
		CalendarViewsTestData data = new CalendarViewsTestData();
		final int d = data.mToday;
		data.insertAllDayEvent("Holiday", d + 2);
		data.insertEvent("Dentist", CalendarViewsTestData.at(d + 2, 10), CalendarViewsTestData.at(d + 2, 11), false, null);
		Prefs prefs = Prefs.getInstance(RuntimeEnvironment.getApplication());
		prefs.setBoolean("calendarShowCalendar", true);
		prefs.setInt("XDayMode1", 0);

		MainActivity main = CalendarViewsTestData.startMainActivity(MainActivity.MODE_X_DAY, 1, d);
		final CalendarListView strip = CalendarViewsTestData.findShown(main.getWindow().getDecorView(), CalendarListView.class).get(0);
		final CalendarListAdapter adapter = (CalendarListAdapter) strip.getAdapter();
		// The colors load off the main thread and the months lay out their days only when drawn,
		// so both conditions are waited for together.
		CalendarViewsTestData.waitFor(() -> adapter.getDayColors(d + 2) != null && !adapter.getDayColors(d + 2).isEmpty()
				&& findCell(strip, d + 2));
		// Both events on d+2 share the one event calendar, and the day reports a single color; d+1
		// has no events, so it has none.
		assertEquals(1, adapter.getDayColors(d + 2).size());
		assertTrue(adapter.getDayColors(d + 1) == null || adapter.getDayColors(d + 1).isEmpty());

		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap.
		mMonth.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mCell.x, mCell.y, 0));
		mMonth.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, mCell.x, mCell.y, 0));

		assertEquals(d + 2, main.getCurrentDay());
		final DayListView day = CalendarViewsTestData.findShown(main.getWindow().getDecorView(), DayListView.class).get(0);
		// The day list shows the tapped day with its two events, the all-day one and the timed
		// one.
		CalendarViewsTestData.waitFor(() -> day.getCurrentDay() == d + 2 && day.getListView().getAdapter().getCount() == 2);
	}
}
