/*
 * Checks the day list views of the day view through MainActivity. The first test inserts a daily
 * repeating event, a one-off event, an event outside the range and a task, opens a three-day list,
 * waits for the last day's items and asserts each day's titles in order and the text colour of an
 * event row. The second sets weeks to start on Saturday, opens a seven-day view on the Wednesday
 * of the current week and asserts the container's base day.
 */
package net.ixsaza.pi3.mainview.xday.list;

import static net.ixsaza.pi3.mainview.CalendarViewsTestData.at;
import static net.ixsaza.pi3.mainview.CalendarViewsTestData.titles;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.TextView;

import com.amazon.android.KiwiPaid;

import java.util.ArrayList;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.mainview.CalendarViewsTestData;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The day/week list view (MainViewXDay in list mode), driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DayListViewTest {

	@After
	public void tearDown() {
		KiwiPaid.set(false);
	}

	@Test
	public void threeDayListShowsEachItemOnItsDays() throws Exception {
		CalendarViewsTestData data = new CalendarViewsTestData();
		final int d = data.mToday;
		// COUNT=3 makes the standup repeat on d, d + 1 and d + 2, one row in each of the three
		// panes.
		data.insertEvent("Standup", at(d, 9), at(d, 9.25), false, "FREQ=DAILY;COUNT=3");
		data.insertEvent("Dentist", at(d + 1, 10), at(d + 1, 11), false, null);
		// Late is on d + 3, outside the three days shown, so it must not appear in any pane.
		data.insertEvent("Late", at(d + 3, 8), at(d + 3, 9), false, null);
		data.insertTask("Pay rent", at(d + 2, 0));

		MainActivity main = CalendarViewsTestData.startMainActivity(MainActivity.MODE_X_DAY, 3, d);
		final ArrayList<DayListView> days = CalendarViewsTestData.findShown(main.getWindow().getDecorView(), DayListView.class);
		assertEquals(3, days.size());
		// The last pane filling up is the wait condition because it must end with two items, Pay
		// rent and Standup.
		CalendarViewsTestData.waitFor(() -> days.get(2).mAdapter.getCount() == 2);

		assertEquals(d, days.get(0).getCurrentDay());
		assertEquals("Standup", titles(days.get(0).mAdapter.mModels));
		assertEquals("Standup,Dentist", titles(days.get(1).mAdapter.mModels));
		// The task due at midnight is listed before the 9:00 standup on the same day.
		assertEquals("Pay rent,Standup", titles(days.get(2).mAdapter.mModels));
		// An event row is filled with its calendar's blue, and its text reads on it
		assertEquals(Color.WHITE, ((TextView) EditorTestKit.find(days.get(0), "9a Standup")).getCurrentTextColor());
	}

	/** With Saturday as the week's first day, the week view starts on the Saturday before the day, not after it. */
	@Test
	public void saturdayWeekStartShowsTheWeekHoldingTheDay() throws Exception {
		CalendarViewsTestData data = new CalendarViewsTestData();
		Prefs p = Prefs.getInstance(RuntimeEnvironment.getApplication());
		p.setInt(Prefs.XDAY_WEEK_START, Prefs.XDAY_WEEK_START_FIRST);
		p.setInt(Prefs.CALENDAR_WEEK_START, Prefs.CALENDAR_WEEK_START_SATURDAY);
		// Subtracts the day's weekday number and adds 3 to reach the day named wed in today's
		// week.
		int wed = data.mToday - UtilsDate.julianDayToWeekday(data.mToday) + 3;

		MainActivity main = CalendarViewsTestData.startMainActivity(MainActivity.MODE_X_DAY, 7, wed);
		DayListViewContainer week = CalendarViewsTestData.findShown(main.getWindow().getDecorView(), DayListViewContainer.class).get(0);
		// The Saturday before the Wednesday is four days back; if wed were day 100, the base day
		// must be 96.
		assertEquals(wed - 4, week.getBaseDay());
	}
}
