/*
 * Opens the recurrence end picker on a weekly rule, chooses an end by date and accepts the
 * default. It checks that the UNTIL date written into the rule falls one month after the base
 * date, across a year's end and past a short month.
 */
package net.ixsaza.pi3.controls.rrule;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.Time;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The recurrence end picker. */
@RunWith(RobolectricTestRunner.class)
public class RRuleEndConfigureActivityTest {
	/**
	 * Created anew before each test and torn down after it.
	 */
	EditorTestKit mKit;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	/**
	 * Starts the picker at noon of the given day, picks end by date, presses Done at once and
	 * returns the rule from the result.
	 */
	static String endByDate(int year, int month, int day) {
		Time t = new Time();
		// month counts from zero, and a day past the month's length is carried forward by the
		// normalize call below.
		t.set(0, 0, 12, day, month, year);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RRuleEndConfigureActivity.class);
		intent.putExtra("cookie", "task");
		intent.putExtra("rule", "FREQ=WEEKLY;INTERVAL=1");
		intent.putExtra("date", t.normalize(true));
		RRuleEndConfigureActivity picker = EditorTestKit.start(RRuleEndConfigureActivity.class, intent);
		EditorTestKit.click(picker, R.string.label_recur_end_date);
		EditorTestKit.click(picker, R.string.button_done);
		return shadowOf(picker).getResultIntent().getStringExtra("rule");
	}

	/** "End by date" starts one month after the base date, as a real date also at a year's end. */
	@Test
	public void defaultEndDateIsOneMonthLater() {
		// Month 2 is March, so the 15th ends on the 15th of April; month 11 is December, so the
		// end rolls into January of the next year.
		String rule = endByDate(2025, 2, 15);
		assertTrue(rule, rule.contains("UNTIL=20250415"));
		rule = endByDate(2025, 11, 15);
		assertTrue(rule, rule.contains("UNTIL=20260115"));
		// The 31st of March plus a month overflows April's 30 days and must come out as the 1st of
		// May, not as an invalid day.
		rule = endByDate(2025, 2, 31);
		assertTrue(rule, rule.contains("UNTIL=20250501"));
	}
}
