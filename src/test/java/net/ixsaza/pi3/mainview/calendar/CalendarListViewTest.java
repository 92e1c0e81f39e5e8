package net.ixsaza.pi3.mainview.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

	@After
	public void tearDown() {
		KiwiPaid.set(false);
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
		CalendarViewsTestData.waitFor(() -> adapter.getDayColors(d + 2) != null && strip.getChildCount() > 0);
		assertEquals(1, adapter.getDayColors(d + 2).size());
		assertTrue(adapter.getDayColors(d + 1) == null || adapter.getDayColors(d + 1).isEmpty());

		// Find the cell of d + 2 in the strip and tap it.
		CalendarMonthView month = null;
		int x = -1, y = -1;
		for (int i = 0; i < strip.getChildCount() && x < 0; i++) {
			CalendarMonthView m = (CalendarMonthView) strip.getChildAt(i);
			for (int py = 0; py < m.getHeight() && x < 0; py += 2)
				for (int px = 0; px < m.getWidth() && x < 0; px += 2)
					if (m.getDayFromLocation(px, py, false) == d + 2) {
						month = m;
						x = px;
						y = py;
					}
		}
		long t = SystemClock.uptimeMillis();
		month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		month.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));

		assertEquals(d + 2, main.getCurrentDay());
		final DayListView day = CalendarViewsTestData.findShown(main.getWindow().getDecorView(), DayListView.class).get(0);
		CalendarViewsTestData.waitFor(() -> day.getCurrentDay() == d + 2 && day.getListView().getAdapter().getCount() == 2);
	}
}
