/*
 * Drives the recurrence picker's custom controls and reads the rule string it returns. Each test
 * starts the picker with a base date and an optional starting rule, switches to custom and weekly,
 * and presses Done. The first builds a two-weekly rule on two weekdays through the interval dialog
 * and the weekday toggles. The second starts from a monthly rule and checks that switching to
 * weekly drops the month day.
 */
package net.ixsaza.pi3.controls.rrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.Time;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.shared.UtilsDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The recurrence picker's custom controls. */
@RunWith(RobolectricTestRunner.class)
public class RRuleConfigureActivityTest {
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

	/** The event editor's recurrence field: "every 2 weeks on Monday and Friday" built from the controls. */
	@Test
	public void buildsCustomWeeklyRule() {
		Time t = new Time();
		// Time.set takes second, minute, hour, day of month, month and year, with months counted
		// from zero, so this is 09:00 on the 7th of the first month.
		t.set(0, 0, 9, 7, 0, 2026); // a Wednesday
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RRuleConfigureActivity.class);
		intent.putExtra("cookie", "virtualRRuleRule");
		// A null rule opens the picker with no recurrence set.
		intent.putExtra("rule", (String) null);
		intent.putExtra("date", t.normalize(true));
		RRuleConfigureActivity picker = EditorTestKit.start(RRuleConfigureActivity.class, intent);

		EditorTestKit.click(picker, R.string.label_recurrence_custom);
		EditorTestKit.click(picker, R.string.label_recurrence_type_weekly);
		picker.mCustomControls.mInterval.performClick();
		// Item 1 of the interval dialog must give an interval of 2, as the INTERVAL=2 check below
		// needs.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		EditorTestKit.idle();
		// The weekday toggles are found by the labels at indices 1 and 5 of WEEKDAY_2, the ones
		// checked below as MO and FR.
		EditorTestKit.find(picker.mCustomControls.mWeekdayMask, UtilsDate.WEEKDAY_2[1]).performClick();
		EditorTestKit.find(picker.mCustomControls.mWeekdayMask, UtilsDate.WEEKDAY_2[5]).performClick();
		EditorTestKit.idle();
		EditorTestKit.click(picker, R.string.button_done);

		String rule = shadowOf(picker).getResultIntent().getStringExtra("rule");
		// The cookie comes back unchanged so the caller can match the result to its field.
		assertEquals("virtualRRuleRule", shadowOf(picker).getResultIntent().getStringExtra("cookie"));
		assertTrue(rule, rule.contains("FREQ=WEEKLY"));
		assertTrue(rule, rule.contains("INTERVAL=2"));
		// [A-Z,]* cannot cross a semicolon, so MO and FR must sit inside the BYDAY value in any
		// order; BYDAY=FR,MO passes, and so does BYDAY=MO,WE,FR.
		assertTrue(rule, rule.matches(".*BYDAY=[A-Z,]*MO.*") && rule.matches(".*BYDAY=[A-Z,]*FR.*"));
	}

	/** A monthly rule on the 15th switched to weekly keeps no day of the month. */
	@Test
	public void monthlyRuleSwitchedToWeeklyDropsTheMonthDay() {
		Time t = new Time();
		// The base date and BYMONTHDAY both name the 15th, so any month day kept through the
		// switch would show in the result.
		t.set(0, 0, 9, 15, 0, 2026); // a 15th
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RRuleConfigureActivity.class);
		intent.putExtra("cookie", "virtualRRuleRule");
		intent.putExtra("rule", "FREQ=MONTHLY;BYMONTHDAY=15");
		intent.putExtra("date", t.normalize(true));
		RRuleConfigureActivity picker = EditorTestKit.start(RRuleConfigureActivity.class, intent);

		EditorTestKit.click(picker, R.string.label_recurrence_custom);
		EditorTestKit.click(picker, R.string.label_recurrence_type_weekly);
		EditorTestKit.click(picker, R.string.button_done);

		String rule = shadowOf(picker).getResultIntent().getStringExtra("rule");
		assertTrue(rule, rule.contains("FREQ=WEEKLY"));
		// Only the presence of BYMONTHDAY is checked, not which weekday the weekly rule picked.
		assertFalse(rule, rule.contains("BYMONTHDAY"));
	}
}
