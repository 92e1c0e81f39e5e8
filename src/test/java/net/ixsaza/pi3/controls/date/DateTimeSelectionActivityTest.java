package net.ixsaza.pi3.controls.date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.ICSNumberPicker;
import net.ixsaza.pi3.shared.UtilsDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The date and time picker in its event template mode. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeSelectionActivityTest {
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
		intent.putExtra("allDay", allDay);
		intent.putExtra("cookie", "dates");
		return EditorTestKit.start(DateTimeSelectionActivity.class, intent);
	}

	/** An all-day template of 3 days reopens as 3 days, not 4. */
	@Test
	public void allDayTemplateKeepsItsDays() {
		Time t = new Time();
		UtilsDate.jdToTime(UtilsDate.getTodayJulianDay(), t);
		long today = t.normalize(true);
		DateTimeSelectionActivity picker = openTemplate(today, today + 86400000L, true);
		ICSNumberPicker days = EditorTestKit.findAll(picker.getWindow().getDecorView(), ICSNumberPicker.class).get(0);
		days.setValue(3);
		EditorTestKit.click(picker, R.string.button_done);
		Bundle result = shadowOf(picker).getResultIntent().getExtras();
		assertEquals("dates", result.getString("cookie"));
		assertEquals(true, result.getBoolean("allDay"));

		DateTimeSelectionActivity again = openTemplate(result.getLong("date1"), result.getLong("date2"), true);
		assertEquals(3, EditorTestKit.findAll(again.getWindow().getDecorView(), ICSNumberPicker.class).get(0).getValue());
	}
}
