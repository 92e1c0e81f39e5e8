/*
 * Runs the date and time picker in three of its modes and checks what it hands back or shows.
 * openTemplate builds the intent the template editor's dates field sends, and one test sends a
 * template's returned dates back in to see that the day count survives the trip. A second test
 * edits the end of an event so that it falls before the start's day and checks the returned order.
 * A third drives the 12-hour manual time picker between keypad and wheel and checks which keypad
 * buttons show.
 */
package net.ixsaza.pi3.controls.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.ICSNumberPicker;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.shared.UtilsDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The date and time picker in its event and event template modes. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeSelectionActivityTest {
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

	/** Opens the template picker the way the template editor's dates field does. */
	static DateTimeSelectionActivity openTemplate(long date1, long date2, boolean allDay) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DateTimeSelectionActivity.class);
		intent.putExtra("mode", 5);
		intent.putExtra("date1", date1);
		intent.putExtra("date2", date2);
		// allDay is passed in again on reopening, so the round trip checks only the day count
		// carried by date1 and date2.
		intent.putExtra("allDay", allDay);
		intent.putExtra("cookie", "dates");
		return EditorTestKit.start(DateTimeSelectionActivity.class, intent);
	}

	/** An all-day template of 3 days reopens as 3 days, not 4. */
	@Test
	public void allDayTemplateKeepsItsDays() {
		Time t = new Time();
		UtilsDate.jdToTime(UtilsDate.getTodayJulianDay(), t);
		// normalize(true) turns today's Julian day, filled in by jdToTime, into milliseconds for
		// the all-day start.
		long today = t.normalize(true);
		// date2 lies exactly 86400000 ms, 24 hours, after date1; this sets only the opening span,
		// which the days picker then overrides.
		DateTimeSelectionActivity picker = openTemplate(today, today + 86400000L, true);
		// The first number picker in the window holds the template's length in days.
		ICSNumberPicker days = EditorTestKit.findAll(picker.getWindow().getDecorView(), ICSNumberPicker.class).get(0);
		days.setValue(3);
		EditorTestKit.click(picker, R.string.button_done);
		Bundle result = shadowOf(picker).getResultIntent().getExtras();
		assertEquals("dates", result.getString("cookie"));
		assertEquals(true, result.getBoolean("allDay"));

		DateTimeSelectionActivity again = openTemplate(result.getLong("date1"), result.getLong("date2"), true);
		// Reopening with the returned dates must show 3 again; counting the end day once too often
		// would show 4.
		assertEquals(3, EditorTestKit.findAll(again.getWindow().getDecorView(), ICSNumberPicker.class).get(0).getValue());
	}

	/** The event editor's dates: moving the end before the start's day keeps a later start time before the end. */
	@Test
	public void endMovedBeforeTheStartsDayKeepsTheStartBeforeIt() {
		// day is tomorrow's Julian day; jdToTime fills t with its fields so the hour can be set
		// before normalizing.
		int day = UtilsDate.getTodayJulianDay() + 1;
		Time t = new Time();
		UtilsDate.jdToTime(day, t);
		t.hour = 16;
		long start = t.normalize(true); // 16:00
		// monthDay++ may run past the month's end; normalize(true) carries it into the next month.
		t.monthDay++;
		t.hour = 10;
		long end = t.normalize(true); // 10:00 the next day
		ContentValues event = new ContentValues();
		event.put("title", "Night shift");
		event.put("dtstart", start);
		event.put("dtend", end);
		event.put("allDay", 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DateTimeSelectionActivity.class);
		intent.putExtra("mode", 0);
		intent.putExtra("date1", start);
		intent.putExtra("date2", end);
		intent.putExtra("allDay", false);
		intent.putExtra("model", ModelInstance.generateInstanceFromCV(RuntimeEnvironment.getApplication(), event));
		intent.putExtra("cookie", "dtstart");
		DateTimeSelectionActivity picker = EditorTestKit.start(DateTimeSelectionActivity.class, intent);

		((DateControlsEvent) picker.mDateControls).mDate2.mDayMonthLabel.performClick(); // the end's day
		// onDaySelected takes a Julian day; day - 1 lies before the start's day while the end
		// keeps 10:00, so the start at 16:00 would fall after the end unless the picker moves it.
		picker.mSelectorDate.onDaySelected(day - 1, false); // the day before the start's
		EditorTestKit.click(picker, R.string.button_done);

		Bundle result = shadowOf(picker).getResultIntent().getExtras();
		// Only the order is asserted, not where the start moved to.
		assertTrue(result.getLong("date1") <= result.getLong("date2"));
	}

	/** 12-hour clock: leaving the keypad on the AM/PM slot, then tapping the hour wheel, shows the digits again. */
	@Test
	public void hourWheelTapAfterTheAmPmSlotShowsTheDigits() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DateTimeSelectionActivity.class);
		intent.putExtra("mode", 3); // as the task editor's completed field opens it, on the time
		intent.putExtra("date1", System.currentTimeMillis());
		intent.putExtra("cookie", "completed");
		DateTimeSelectionActivity picker = EditorTestKit.start(DateTimeSelectionActivity.class, intent);
		ManualTimePicker time = picker.mSelectorTime.mManualPicker;
		// The checks below need AM and PM buttons, so the picker must be on the 12-hour clock.
		assertFalse(time.mIs24);
		EditorTestKit.click(picker, R.string.label_pad);
		// getAM chooses the label of the current half of the day, so the click lands on the AM/PM
		// slot whatever the time is now.
		EditorTestKit.click(picker, time.getAM() ? R.string.label_am : R.string.label_pm); // the AM/PM slot
		assertEquals(View.VISIBLE, time.mNumPadView.mAMButton.getVisibility());
		// Switching back to the swipe view leaves the keypad's position on the AM/PM slot.
		EditorTestKit.click(picker, R.string.label_swipe);

		// The first number picker inside the swipe view is the hour wheel.
		ICSNumberPicker hours = EditorTestKit.findAll(time.mSwipePicker, ICSNumberPicker.class).get(0);
		long t = SystemClock.uptimeMillis();
		// Integer halves of width and height put the tap on the wheel's middle.
		hours.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, hours.getWidth() / 2, hours.getHeight() / 2, 0));
		hours.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, hours.getWidth() / 2, hours.getHeight() / 2, 0));
		EditorTestKit.idle();

		// After the tap the keypad position is back on the tens of hours, its digits show again
		// and both AM and PM buttons are hidden.
		assertEquals(ManualTimePicker.POSITION_DECI_HOUR, time.mPosition);
		assertEquals(View.VISIBLE, time.mNumPadView.mNumButtons[1].getVisibility());
		assertEquals(View.GONE, time.mNumPadView.mAMButton.getVisibility());
		assertEquals(View.GONE, time.mNumPadView.mPMButton.getVisibility());
	}
}
