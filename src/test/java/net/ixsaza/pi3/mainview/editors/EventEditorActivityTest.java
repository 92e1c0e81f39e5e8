/*
 * Tests the event editor against the own calendar provider. Events reach the editor in three ways:
 * created through ActionEvent from a plain host and followed into the editor, passed as a
 * ParcelableEntity extra, or loaded by row id. Each test presses Done or reads a field, then
 * queries Events or Instances through the kit's resolver and compares times built from UtilsDate
 * Julian days. The time-zone tests pick Asia/Tokyo, or Europe/Paris when Tokyo is already the
 * device zone, so the event's zone always differs from the default.
 */
package net.ixsaza.pi3.mainview.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.Locale;
import java.util.TimeZone;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The event editor. */
@RunWith(RobolectricTestRunner.class)
public class EventEditorActivityTest {
	EditorTestKit mKit;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	/** "New event" on a day at 9:30: the titled event is saved in the own calendar. */
	@Test
	public void savesNewEvent() {
		// The calendar id the event is expected to be saved under, set as the default so a new
		// event goes there.
		long calendarId = mKit.insertEventCalendar();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Prefs.getInstance(host).setLong("defaultEventCalendar", calendarId);
		// Two days after today.
		int day = UtilsDate.getTodayJulianDay() + 2;
		ActionEvent.newEvent(host, day, 570, 60);
		// Starts the editor from the intent the host just started.
		EventEditorActivity editor = EditorTestKit.follow(host, EventEditorActivity.class);
		EditorTestKit.edits(editor).get(0).setText("Dentist");
		EditorTestKit.click(editor, R.string.button_done);
		assertTrue(editor.isFinishing());

		Cursor c = mKit.mCr.query(PIOwnCalendarContract.Events.CONTENT_URI, new String[] { "dtstart", "calendar_id" },
				"title=?", new String[] { "Dentist" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(UtilsDate.julianDayToDate(day) + 570 * 60000L, c.getLong(0));
		assertEquals(calendarId, c.getLong(1));
		c.close();
	}

	/** The dates field names the start's own time zone when it is not the device's. */
	@Test
	public void showsStartTimeZone() {
		long calendarId = mKit.insertEventCalendar();
		ParcelableEntity event = new ParcelableEntity();
		ContentValues cv = event.getEntityValues();
		// 9 × 3,600,000 ms puts the start 9 hours after the value julianDayToDate gives for
		// tomorrow.
		long start = UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay() + 1) + 9 * 3600000L;
		cv.put("calendar_id", calendarId);
		cv.put("title", "Call");
		cv.put("dtstart", start);
		cv.put("dtend", start + 3600000L);
		cv.put("allDay", 0);
		String zone = TimeZone.getDefault().getID().equals("Asia/Tokyo") ? "Europe/Paris" : "Asia/Tokyo";
		cv.put("eventTimezone", zone);
		// Only the start zone is foreign; the end stays in the device zone.
		cv.put("eventEndTimezone", TimeZone.getDefault().getID());
		cv.put("accessLevel", 0);
		cv.put("availability", 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventEditorActivity.class);
		// The event is handed over as an entity under the "event" extra and is never inserted.
		intent.putExtra("event", event);
		EventEditorActivity editor = EditorTestKit.start(EventEditorActivity.class, intent);

		String shown = EditorTestKit.field(editor, "dtstart").mValue.getText().toString();
		String name = TimeZone.getTimeZone(zone).getDisplayName(false, TimeZone.SHORT, Locale.getDefault());
		// Only the first line of the field is checked, and it must hold the start zone's short
		// standard-time name in parentheses.
		assertTrue(shown, shown.split("\n")[0].contains("(" + name + ")"));
	}

	/** Done on a stored event in another time zone, with the time zone field off: its time stays. */
	@Test
	public void savingAForeignZoneEventKeepsItsTime() {
		long calendarId = mKit.insertEventCalendar();
		long start = UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay() + 1) + 9 * 3600000L;
		String zone = TimeZone.getDefault().getID().equals("Asia/Tokyo") ? "Europe/Paris" : "Asia/Tokyo";
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", calendarId);
		cv.put("title", "Call");
		cv.put("dtstart", start);
		cv.put("dtend", start + 3600000L);
		cv.put("allDay", 0);
		// No end zone is stored here, unlike the entity above.
		cv.put("eventTimezone", zone);
		long eventId = android.content.ContentUris.parseId(mKit.mCr.insert(PIOwnCalendarContract.Events.CONTENT_URI, cv));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventEditorActivity.class);
		// The editor loads the stored row by its id.
		intent.putExtra("rowId", eventId);
		EventEditorActivity editor = EditorTestKit.start(EventEditorActivity.class, intent);
		EditorTestKit.click(editor, R.string.button_done);
		assertTrue(editor.isFinishing());

		Cursor c = mKit.mCr.query(PIOwnCalendarContract.Events.CONTENT_URI, new String[] { "dtstart", "dtend" },
				"title=?", new String[] { "Call" }, null);
		assertTrue(c.moveToFirst());
		// Pressing Done without any edit must leave both stored instants exactly as inserted.
		assertEquals(start, c.getLong(0));
		assertEquals(start + 3600000L, c.getLong(1));
		c.close();
	}

	/** "This and future" on a daily series: earlier days keep the old event, the edit starts a new one. */
	@Test
	public void splitsSeriesThisAndFuture() {
		long calendarId = mKit.insertEventCalendar();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Prefs.getInstance(host).setLong("defaultEventCalendar", calendarId);
		int day = UtilsDate.getTodayJulianDay() + 1;
		long start = UtilsDate.julianDayToDate(day) + 9 * 3600000L;
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", calendarId);
		cv.put("title", "Standup");
		cv.put("dtstart", start);
		// A daily series of one hour; it has a duration and no dtend.
		cv.put("duration", "P3600S");
		cv.put("rrule", "FREQ=DAILY");
		cv.put("allDay", 0);
		cv.put("eventTimezone", TimeZone.getDefault().getID());
		long eventId = android.content.ContentUris.parseId(mKit.mCr.insert(PIOwnCalendarContract.Events.CONTENT_URI, cv));

		// The third occurrence is two days, 2 × 86,400,000 ms, after the first, on Julian day day
		// + 2.
		ModelInstance third = ModelInstance.getInstance(host, eventId, start + 2 * 86400000L);
		ActionEvent.edit(host, third);
		// The asserts below expect item 2 of the scope dialog to edit this and all future
		// occurrences.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		EditorTestKit.idle();
		EventEditorActivity editor = EditorTestKit.follow(host, EventEditorActivity.class);
		EditorTestKit.edits(editor).get(0).setText("Standup (new)");
		EditorTestKit.click(editor, R.string.button_done);
		assertTrue(editor.isFinishing());

		String[] titles = new String[5];
		// Instances from day through day + 4, five days, one slot each in titles.
		Uri days = PIOwnCalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon().appendPath(String.valueOf(day))
				.appendPath(String.valueOf(day + 4)).build();
		Cursor c = mKit.mCr.query(days, new String[] { "title", "begin" }, "calendar_id=" + calendarId, null, "begin");
		while (c.moveToNext()) {
			// d counts days from the first occurrence, e.g. an instance on day + 2 fills
			// titles[2]; a second instance on the same day fails the test.
			int d = UtilsDate.getJulianDay(c.getLong(1)) - day;
			assertEquals("one occurrence a day", null, titles[d]);
			titles[d] = c.getString(0);
		}
		c.close();
		// Days 0 and 1 keep the old title, while days 2 and 4 show the new series.
		assertEquals("Standup", titles[0]);
		assertEquals("Standup", titles[1]);
		assertEquals("Standup (new)", titles[2]);
		assertEquals("Standup (new)", titles[4]);
	}
}
