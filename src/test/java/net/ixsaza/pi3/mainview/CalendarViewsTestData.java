/*
 * Puts fixture rows into the app's providers through the application's content resolver, and
 * offers static helpers for driving MainActivity under Robolectric. Each instance creates one
 * local event calendar and one visible task calendar in its constructor. insertEvent files events
 * in the first, insertTask files tasks in the second, and insertNote takes its calendar id from
 * the caller. The other helpers turn julian days into times, join model titles, start the activity
 * with preset preferences, wait on the main looper and search the view tree.
 */
package net.ixsaza.pi3.mainview;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.android.KiwiPaid;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.BaseTimedModel;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test data for the calendar views: events, tasks and notes put in through the providers. */
public class CalendarViewsTestData {
	/**
	 * One hour in milliseconds, used for all-day spans.
	 */
	public static final long HOUR = 3600 * 1000L;

	public final ContentResolver mCr;
	public final int mToday;
	/**
	 * The event calendar made by the constructor; every event inserted here goes to it.
	 */
	long mCalendarId;
	long mTaskCalendarId;

	public CalendarViewsTestData() {
		mCr = RuntimeEnvironment.getApplication().getContentResolver();
		mToday = UtilsDate.getTodayJulianDay();
		// The query parameters mark the insert as coming from a sync adapter of the local account;
		// the values repeat the same account.
		Uri cals = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", "local").appendQueryParameter("account_type", "local").build();
		ContentValues cal = new ContentValues();
		cal.put("account_name", "local");
		cal.put("account_type", "local");
		cal.put("name", "Home");
		cal.put("calendar_displayName", "Home");
		cal.put("calendar_color", 0xff3366cc);
		cal.put("calendar_access_level", 700);
		cal.put("calendar_timezone", TimeZone.getDefault().getID());
		cal.put("visible", 1);
		cal.put("sync_events", 1);
		mCalendarId = ContentUris.parseId(mCr.insert(cals, cal));
		mTaskCalendarId = insertTaskCalendar(true);
	}

	/** The time of day, in hours, on the julian day. */
	public static long at(int julianDay, double hours) {
		Time t = new Time();
		UtilsDate.jdToTime(julianDay, t);
		t.hour = (int) hours;
		t.minute = (int) Math.round((hours - t.hour) * 60);
		return t.normalize(false);
	}

	/**
	 * A null rrule stores a single event with dtend. Otherwise dtend is left out and the span
	 * becomes a duration in whole seconds; for example, 9:00 to 9:15 gives P900S. All-day events
	 * get the UTC time zone, and others the default zone.
	 */
	public long insertEvent(String title, long start, long end, boolean allDay, String rrule) {
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", mCalendarId);
		cv.put("title", title);
		cv.put("dtstart", start);
		cv.put("allDay", allDay ? 1 : 0);
		cv.put("eventTimezone", allDay ? "UTC" : TimeZone.getDefault().getID());
		if (rrule == null) {
			cv.put("dtend", end);
		} else {
			cv.put("rrule", rrule);
			cv.put("duration", "P" + (end - start) / 1000 + "S");
		}
		return ContentUris.parseId(mCr.insert(PIOwnCalendarContract.Events.CONTENT_URI, cv));
	}

	/** An all-day event on the julian day, from 00:00 UTC to 00:00 UTC the next day. */
	public long insertAllDayEvent(String title, int julianDay) {
		// Midnight UTC of the julian day; the event spans exactly 24 hours, so it covers one UTC
		// day.
		long start = UtilsDate.julianDayToDate(julianDay, "UTC");
		return insertEvent(title, start, start + 24 * HOUR, true, null);
	}

	/**
	 * A task calendar is made from a display name and a visibility flag only; tasks and notes can
	 * be filed in it.
	 */
	public long insertTaskCalendar(boolean visible) {
		ContentValues cal = new ContentValues();
		cal.put("calendar_displayName", visible ? "Tasks" : "Hidden");
		cal.put("visible", visible ? 1 : 0);
		return ContentUris.parseId(mCr.insert(PIContract.PICalendars.CONTENT_URI, cal));
	}

	public long insertTask(String title, long due) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("calendar_id", mTaskCalendarId);
		cv.put("endDate", due);
		return ContentUris.parseId(mCr.insert(PIContract.PITasks.CONTENT_URI, cv));
	}

	/**
	 * The pin is stored twice: as a date from the julian day, and as the julian day itself.
	 */
	public long insertNote(String title, int pinDay, long calendarId) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("calendar_id", calendarId);
		cv.put("pinDate", UtilsDate.julianDayToDate(pinDay));
		cv.put("pinDay", pinDay);
		return ContentUris.parseId(mCr.insert(PIContract.PINotes.CONTENT_URI, cv));
	}

	public long getTaskCalendarId() {
		return mTaskCalendarId;
	}

	/** The titles of the models, comma-separated, as the views list them. */
	public static String titles(ArrayList<BaseModel> models) {
		// Each model must be a note or a BaseTimedModel, since each kind is cast for its own
		// getTitle; the list is joined with commas and has no trailing separator.
		StringBuilder b = new StringBuilder();
		for (BaseModel m : models)
			b.append(b.length() == 0 ? "" : ",").append(m instanceof ModelNote ? ((ModelNote) m).getTitle() : ((BaseTimedModel) m).getTitle());
		return b.toString();
	}

	/** Starts the real MainActivity, paid, in the given view mode, day count and day. */
	public static MainActivity startMainActivity(int viewMode, int numDays, int day) {
		// The preferences are written before the activity is built, so it starts in that mode,
		// with that day count and on that day.
		Prefs prefs = Prefs.getInstance(RuntimeEnvironment.getApplication());
		prefs.setInt("appViewMode", viewMode);
		prefs.setInt("appNumDays", numDays);
		prefs.setInt("appCurrentDay1", day);
		prefs.setBoolean("appCurrentDateWasToday", false);
		// Callers' tearDown resets this flag, since it stays set across tests otherwise.
		KiwiPaid.set(true);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main looper until the condition holds (the model loader works on its own thread). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds: idle the looper, check the condition, let background threads run for
		// 20 ms of real time, then advance the looper clock by 100 ms so delayed posts fire. The
		// test fails if the condition never holds.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		fail("condition not met in time");
	}

	/** The views of the class under root that are shown. */
	public static <T extends View> ArrayList<T> findShown(View root, Class<T> cls) {
		ArrayList<T> found = new ArrayList<T>();
		// isShown also requires every ancestor to be visible, so a match inside a hidden subtree
		// is skipped even though the recursion still visits it.
		if (cls.isInstance(root) && root.isShown())
			found.add(cls.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(findShown(((ViewGroup) root).getChildAt(i), cls));
		}
		return found;
	}
}
