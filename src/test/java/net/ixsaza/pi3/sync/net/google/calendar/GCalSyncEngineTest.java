/*
 * Each test runs Google Calendar sync from start to finish, with both sides changed between
 * rounds. setUp starts the Calendar API server and adds the user there and through addHostAccount,
 * and tearDown stops that same server. A test puts events on the server, signs in with
 * GoogleAuthTest.signIn and runs GoogleAuthTest.sync. It then compares local provider rows, found
 * by _sync_id, with the server's events. The at, onServer, local and children helpers read each
 * side, and every time is in UTC so local millis match server values exactly.
 */
package net.ixsaza.pi3.sync.net.google.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.sync.ui.google.GoogleAuthTest;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.google.GoogleServer;

/**
 * Google Calendar sync as the app runs it (Sync.doSync, then SyncService's sync thread), against
 * the local replacement of the Calendar API; the test stands in for another device by changing
 * the server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class GCalSyncEngineTest {
	/**
	 * The user is the account name, the id of the server calendar read by getEvents(USER, USER),
	 * and the _sync_id of the local calendar row.
	 */
	private static final String USER = "ann@example.org";
	private static final long HOUR = 3600000L;
	/**
	 * 86,400,000 ms; the tests build times as whole multiples of DAY and HOUR.
	 */
	private static final long DAY = 24 * HOUR;
	/**
	 * Set anew in each setUp by GoogleAuthTest.start and passed back to GoogleAuthTest.stop in
	 * tearDown.
	 */
	private GoogleServer mServer;
	private ContentResolver mCr;

	@Before
	public void setUp() throws Exception {
		// The server must exist before addAccount, which is why start comes first.
		mServer = GoogleAuthTest.start();
		mServer.addAccount(USER);
		GoogleAuthTest.addHostAccount(USER);
		mCr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDown() {
		GoogleAuthTest.stop(mServer);
	}

	/**
	 * Every test time is a timed UTC value, so the millis given here come back unchanged as local
	 * dtstart and as getDateTime().getValue().
	 */
	private static EventDateTime at(long time) {
		return new EventDateTime().setDateTime(new DateTime(time)).setTimeZone("UTC");
	}

	/**
	 * Scans the whole event list of the user's calendar and returns the first event with the id,
	 * or null. The dentist checks read status "cancelled" through it, so deleted events are still
	 * listed here.
	 */
	private Event onServer(String id) throws Exception {
		for (Event event : mServer.getEvents(USER, USER)) {
			if (event.getId().equals(id)) return event;
		}
		return null;
	}

	/** The columns of the local row with this server id, or null. */
	private String[] local(String syncId, String... columns) {
		// Only the first matching row is read.
		Cursor c = mCr.query(PIOwnCalendarContract.Events.CONTENT_URI, columns, "_sync_id=?", new String[] { syncId }, null);
		String[] result = null;
		if (c.moveToFirst()) {
			result = new String[columns.length];
			// getString turns numeric columns into decimal text, which is why the asserts compare
			// against "" + value.
			for (int i = 0; i < columns.length; i++) result[i] = c.getString(i);
		}
		c.close();
		return result;
	}

	/** "minutes method" of each reminder (or "email name" of each attendee) of the local event. */
	private ArrayList<String> children(Uri uri, String eventId, String a, String b) {
		ArrayList<String> result = new ArrayList<String>();
		// The cursor is read in the order it returns rows, and each row becomes its two columns
		// joined by a space, for example "30 1".
		Cursor c = mCr.query(uri, new String[] { a, b }, "event_id=?", new String[] { eventId }, null);
		while (c.moveToNext()) result.add(c.getString(0) + " " + c.getString(1));
		c.close();
		return result;
	}

	@Test
	public void twoWaySyncCarriesEventsRemindersExceptionsAndDeletionsBothWays() throws Exception {
		// Integer division drops today's partial day, and + 1 moves to the next midnight in UTC,
		// so base is 10:00 UTC tomorrow. Every weekly occurrence then falls at base + k * 7 * DAY.
		long base = (System.currentTimeMillis() / DAY + 1) * DAY + 10 * HOUR;
		// The series has ten weekly occurrences and an explicit 30-minute popup in place of the
		// calendar defaults.
		Event series = mServer.insertEvent(USER, USER, new Event().setSummary("Team meeting").setStart(at(base)).setEnd(at(base + HOUR))
				.setRecurrence(Arrays.asList("RRULE:FREQ=WEEKLY;COUNT=10"))
				.setReminders(new Event.Reminders().setUseDefault(false).setOverrides(Arrays.asList(new EventReminder().setMethod("popup").setMinutes(30)))));
		// The second meeting, moved two hours later on another device
		Event moved = mServer.insertEvent(USER, USER, new Event().setSummary("Team meeting").setRecurringEventId(series.getId())
				.setOriginalStartTime(at(base + 7 * DAY)).setStart(at(base + 7 * DAY + 2 * HOUR)).setEnd(at(base + 7 * DAY + 3 * HOUR)));
		// The dentist event sets no reminders, so the defaults asserted after the first sync come
		// from the calendar. Its optional attendee carries a display name.
		Event dentist = mServer.insertEvent(USER, USER, new Event().setSummary("Dentist").setStart(at(base + DAY)).setEnd(at(base + DAY + HOUR))
				.setAttendees(Arrays.asList(new EventAttendee().setEmail("dr@example.org").setDisplayName("Dr. Who").setOptional(true))));
		Event party = mServer.insertEvent(USER, USER, new Event().setSummary("Party").setStart(at(base + 3 * DAY)).setEnd(at(base + 3 * DAY + HOUR)));
		// The returned settings activity is needed later by ActionEvent.justMoveNDays.
		SettingsActivity settings = GoogleAuthTest.signIn(5);
		SyncAccount account = GoogleAuthTest.accounts().get(0);

		// The sync's watermark is the server's Date header in whole seconds: items written within the
		// second the first sync ends in would come back as server changes in the second sync.
		Thread.sleep(1100);
		// The first sync pulls all four events and creates the local calendar.
		GoogleAuthTest.sync(account.mId);
		Cursor c = mCr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] { "_id", "name", "account_type" }, "_sync_id=?",
				new String[] { USER }, null);
		assertTrue(c.moveToFirst());
		long calendarId = c.getLong(0);
		assertEquals(USER, c.getString(1));
		assertEquals("net.ixsaza.gcal", c.getString(2));
		c.close();
		String[] seriesRow = local(series.getId(), "_id", "rrule", "calendar_id");
		// The assert message is the stored rrule, so a failure shows the value that did not match.
		assertTrue(seriesRow[1], seriesRow[1].contains("FREQ=WEEKLY"));
		assertEquals("" + calendarId, seriesRow[2]);
		// The 30-minute popup becomes a local reminder with method 1.
		assertEquals(Arrays.asList("30 1"), children(PIOwnCalendarContract.Reminders.CONTENT_URI, seriesRow[0], "minutes", "method"));
		// The exception row links to its series twice, by server id (original_sync_id) and by
		// local _id (original_id). It keeps the unmoved start as originalInstanceTime, and its
		// dtstart is two hours later.
		String[] movedRow = local(moved.getId(), "original_sync_id", "original_id", "originalInstanceTime", "dtstart");
		assertEquals(series.getId(), movedRow[0]);
		assertEquals(seriesRow[0], movedRow[1]);
		assertEquals("" + (base + 7 * DAY), movedRow[2]);
		assertEquals("" + (base + 7 * DAY + 2 * HOUR), movedRow[3]);
		String dentistId = local(dentist.getId(), "_id")[0];
		// No reminders of its own: the calendar's default ones
		assertEquals(Arrays.asList("10 1"), children(PIOwnCalendarContract.Reminders.CONTENT_URI, dentistId, "minutes", "method"));
		assertEquals(Arrays.asList("dr@example.org Dr. Who"), children(PIOwnCalendarContract.Attendees.CONTENT_URI, dentistId, "attendeeEmail", "attendeeName"));

		// On the device: a new event with a reminder, the third meeting moved a day on and the dentist
		// deleted; the calendar stays as it is. Another device edits the dentist and deletes the party.
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", calendarId);
		cv.put("title", "Lunch with Ann");
		cv.put("dtstart", base + 2 * DAY);
		cv.put("dtend", base + 2 * DAY + HOUR);
		cv.put("eventTimezone", "UTC");
		// The new row has no _sync_id, so the next sync has to create it on the server.
		long lunch = ContentUris.parseId(mCr.insert(PIOwnCalendarContract.Events.CONTENT_URI, cv));
		cv = new ContentValues();
		cv.put("event_id", lunch);
		cv.put("minutes", 15);
		cv.put("method", 1);
		mCr.insert(PIOwnCalendarContract.Reminders.CONTENT_URI, cv);
		// Occurrence index 2 of the series starts at base + 14 days; moving it by one day turns it
		// into a device-made exception.
		ModelInstance third = new ModelInstance();
		third.mId = Long.parseLong(seriesRow[0]);
		third.isRepeating = true;
		third.startMillis = base + 14 * DAY;
		third.endMillis = base + 14 * DAY + HOUR;
		ActionEvent.justMoveNDays(settings, new ArrayList<ModelInstance>(Arrays.asList(third)), 1);
		mCr.delete(ContentUris.withAppendedId(PIOwnCalendarContract.Events.CONTENT_URI, Long.parseLong(dentistId)), null, null);
		mServer.updateEvent(USER, USER, dentist.getId(), onServer(dentist.getId()).clone().setLocation("Room 2"));
		// The party exists only locally after this point, so the next sync should remove the local
		// row.
		mServer.deleteEvent(USER, USER, party.getId());

		GoogleAuthTest.sync(account.mId);
		c = mCr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] { "_id" }, "_sync_id=?", new String[] { USER }, null);
		// A single row shows the second sync reused the calendar rather than adding a duplicate.
		assertEquals(1, c.getCount());
		c.close();
		Event lunchOnServer = null;
		for (Event event : mServer.getEvents(USER, USER)) {
			if ("Lunch with Ann".equals(event.getSummary())) lunchOnServer = event;
		}
		assertEquals(base + 2 * DAY, lunchOnServer.getStart().getDateTime().getValue());
		assertEquals(false, lunchOnServer.getReminders().getUseDefault());
		assertEquals(15, (int) lunchOnServer.getReminders().getOverrides().get(0).getMinutes());
		// The moved occurrence reaches the server as an exception of its series.
		SimpleDateFormat instance = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		instance.setTimeZone(TimeZone.getTimeZone("UTC"));
		Event thirdOnServer = onServer(series.getId() + "_" + instance.format(base + 14 * DAY));
		assertEquals(series.getId(), thirdOnServer.getRecurringEventId());
		assertEquals(base + 14 * DAY, thirdOnServer.getOriginalStartTime().getDateTime().getValue());
		assertEquals(base + 15 * DAY, thirdOnServer.getStart().getDateTime().getValue());
		// The server id of the new exception was written back to the local row together with its
		// series link.
		assertEquals(series.getId(), local(thirdOnServer.getId(), "original_sync_id")[0]);
		assertEquals("cancelled", onServer(dentist.getId()).getStatus());
		assertNull(local(party.getId(), "_id"));

		// The calendar renamed on the device
		cv = new ContentValues();
		cv.put("name", "Family");
		cv.put("calendar_displayName", "Family");
		// Setting dirty to 1 marks the calendar as changed, so the sync pushes the new name.
		cv.put("dirty", 1);
		mCr.update(ContentUris.withAppendedId(PIOwnCalendarContract.Calendars.CONTENT_URI, calendarId), cv, null, null);
		GoogleAuthTest.sync(account.mId);
		// The server holds a single calendar, so get(0) is the renamed one.
		assertEquals("Family", mServer.getCalendars(USER).get(0).getSummary());
		assertEquals("cancelled", onServer(dentist.getId()).getStatus());
		// The third sync neither brings the cancelled dentist back on the server nor creates a
		// local row for it.
		assertNull(local(dentist.getId(), "_id"));
	}

	@Test
	public void recurringAllDayEventFromTheDeviceReachesTheServerEndingTheNextDay() throws Exception {
		GoogleAuthTest.signIn(5);
		SyncAccount account = GoogleAuthTest.accounts().get(0);
		// The server starts empty, and this sync only creates the local calendar row looked up
		// below.
		GoogleAuthTest.sync(account.mId);
		Cursor c = mCr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] { "_id" }, "_sync_id=?", new String[] { USER }, null);
		assertTrue(c.moveToFirst());
		long calendarId = c.getLong(0);
		c.close();

		// A one-day all-day series as the event editor stores it: a duration and no end
		long day = (System.currentTimeMillis() / DAY + 1) * DAY;
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", calendarId);
		cv.put("title", "Holiday");
		cv.put("dtstart", day);
		// The row has a duration and no dtend, so the server's end date has to be worked out from
		// P1D.
		cv.put("duration", "P1D");
		cv.put("allDay", 1);
		cv.put("eventTimezone", "UTC");
		cv.put("rrule", "FREQ=WEEKLY;COUNT=4");
		mCr.insert(PIOwnCalendarContract.Events.CONTENT_URI, cv);
		GoogleAuthTest.sync(account.mId);

		Event holiday = null;
		for (Event event : mServer.getEvents(USER, USER)) {
			if ("Holiday".equals(event.getSummary())) holiday = event;
		}
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		// getDate() is non-null only for an all-day value, and the end is the following date, for
		// example a start one day ahead with an end two days ahead.
		assertEquals(date.format(day), holiday.getStart().getDate().toStringRfc3339());
		assertEquals(date.format(day + DAY), holiday.getEnd().getDate().toStringRfc3339());
	}
}
