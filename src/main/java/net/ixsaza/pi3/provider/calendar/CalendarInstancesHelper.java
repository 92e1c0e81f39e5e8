package net.ixsaza.pi3.provider.calendar;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.google.ical.iter.RecurrenceIterator;
import com.google.ical.iter.RecurrenceIteratorFactory;
import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.TimeValue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.TimeZone;

import net.ixsaza.pi3.shared.UtilsRRule;

/**
 * Keeps the Instances table filled for the span of time the provider has been asked about. Each
 * event gives its occurrences from dtstart, dtend or duration, allDay and eventTimezone, repeated
 * by rrule/rdate (less exrule/exdate) with the google-rfc-2445 iterators. An occurrence that an
 * exception event points at (original_id or original_sync_id plus originalInstanceTime) is left
 * out; the exception shows in its place with its own times, unless it is cancelled (eventStatus
 * 2). Deleted events give no occurrences.
 */
public class CalendarInstancesHelper {
	static final long DAY_IN_MILLIS = 86400000L;
	private static final int EPOCH_JULIAN_DAY = 2440588;
	/**
	 * Each expansion reaches this far beyond the asked span, so that scrolling on does not expand
	 * again at once.
	 */
	private static final long EXPANSION_MARGIN = 30 * DAY_IN_MILLIS;
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private static final String[] EXPAND_PROJECTION = new String[] { "_id", "_sync_id", "calendar_id", "dtstart", "dtend",
			"duration", "allDay", "eventTimezone", "rrule", "rdate", "exrule", "exdate" };

	private boolean mExpanded = false;
	private long mMinInstance;
	private long mMaxInstance;
	private String mTimezone;

	/**
	 * Drops the expanded span; the next query expands again. Called whenever events change.
	 */
	synchronized void invalidate() {
		mExpanded = false;
	}

	/**
	 * Makes sure the Instances table holds every occurrence that overlaps begin..end (UTC
	 * millis). The caller holds a transaction on db.
	 */
	synchronized void acquireInstanceRange(SQLiteDatabase db, long begin, long end) {
		// Days and minutes of timed events are local, so a new default zone expands anew
		String timezone = TimeZone.getDefault().getID();
		if (!timezone.equals(mTimezone)) {
			mExpanded = false;
			mTimezone = timezone;
		}
		if (mExpanded && begin >= mMinInstance && end <= mMaxInstance) {
			return;
		}
		long expandBegin = begin - EXPANSION_MARGIN;
		long expandEnd = end + EXPANSION_MARGIN;
		// A span that touches the one already expanded grows it; a distant one replaces it
		if (mExpanded && expandBegin <= mMaxInstance && expandEnd >= mMinInstance) {
			expandBegin = Math.min(expandBegin, mMinInstance);
			expandEnd = Math.max(expandEnd, mMaxInstance);
		}
		expandInstances(db, expandBegin, expandEnd);
		mMinInstance = expandBegin;
		mMaxInstance = expandEnd;
		mExpanded = true;
	}

	private void expandInstances(SQLiteDatabase db, long begin, long end) {
		long startTime = System.currentTimeMillis();
		db.delete(CalendarDatabaseHelper.Tables.INSTANCES, null, null);

		// Occurrences taken over by exceptions, deleted and cancelled ones included
		HashSet<String> replaced = new HashSet<String>();
		Cursor c = db.query(CalendarDatabaseHelper.Tables.EVENTS,
				new String[] { "original_id", "original_sync_id", "calendar_id", "originalInstanceTime" },
				"originalInstanceTime IS NOT NULL", null, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				long originalTime = c.getLong(3);
				if (!c.isNull(0)) {
					replaced.add("id:" + c.getLong(0) + ":" + originalTime);
				}
				if (!c.isNull(1)) {
					replaced.add("sync:" + c.getLong(2) + ":" + c.getString(1) + ":" + originalTime);
				}
			}
			c.close();
		}

		SQLiteStatement insert = db.compileStatement("INSERT INTO " + CalendarDatabaseHelper.Tables.INSTANCES
				+ " (event_id,begin,end,startDay,endDay,startMinute,endMinute) VALUES (?,?,?,?,?,?,?)");
		TimeZone localTimezone = TimeZone.getDefault();
		c = db.query(CalendarDatabaseHelper.Tables.EVENTS, EXPAND_PROJECTION,
				"deleted=0 AND dtstart IS NOT NULL AND dtstart<=?"
						+ " AND (rrule IS NOT NULL OR rdate IS NOT NULL OR dtend IS NULL OR dtend>=?)"
						+ " AND NOT (originalInstanceTime IS NOT NULL AND eventStatus=2)",
				new String[] { String.valueOf(end), String.valueOf(begin) }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				String syncId = c.getString(1);
				long calendarId = c.getLong(2);
				long dtstart = c.getLong(3);
				boolean allDay = c.getInt(6) != 0;
				String recurrence = getRecurrenceData(c.getString(8), c.getString(9), c.getString(10), c.getString(11));
				long duration = getDuration(dtstart, c.isNull(4) ? null : c.getLong(4), c.getString(5), allDay, recurrence != null);
				// All-day events keep UTC midnights, so their days are UTC days
				TimeZone dayTimezone = allDay ? UTC : localTimezone;

				if (recurrence == null) {
					if (dtstart + duration >= begin) {
						addInstance(insert, id, dtstart, dtstart + duration, dayTimezone);
					}
					continue;
				}

				String eventTimezone = c.getString(7);
				TimeZone timezone = allDay ? UTC
						: (TextUtils.isEmpty(eventTimezone) ? localTimezone : TimeZone.getTimeZone(eventTimezone));
				// The iterators work in whole seconds
				long millisRest = allDay ? 0 : Math.floorMod(dtstart, 1000L);
				try {
					RecurrenceIterator iterator = RecurrenceIteratorFactory.createRecurrenceIterator(recurrence,
							toDateValue(dtstart, timezone, allDay), timezone, false);
					iterator.advanceTo(toDateValue(begin - duration, UTC, allDay));
					while (iterator.hasNext()) {
						long instanceBegin = toMillis(iterator.next()) + millisRest;
						if (instanceBegin > end) {
							break;
						}
						if (replaced.contains("id:" + id + ":" + instanceBegin)
								|| (syncId != null && replaced.contains("sync:" + calendarId + ":" + syncId + ":" + instanceBegin))) {
							continue;
						}
						if (instanceBegin + duration >= begin) {
							addInstance(insert, id, instanceBegin, instanceBegin + duration, dayTimezone);
						}
					}
				} catch (Exception e) {
					Log.w("PIA3", "Cannot expand recurrence of event " + id + ": " + recurrence, e);
				}
			}
			c.close();
		}
		insert.close();
		Log.i("PIA3", "Calendar instances expanded in " + (System.currentTimeMillis() - startTime) + "ms");
	}

	private static void addInstance(SQLiteStatement insert, long eventId, long begin, long end, TimeZone timezone) {
		long localBegin = begin + timezone.getOffset(begin);
		long localEnd = end + timezone.getOffset(end);
		long startDay = Math.floorDiv(localBegin, DAY_IN_MILLIS) + EPOCH_JULIAN_DAY;
		long endDay = Math.floorDiv(localEnd, DAY_IN_MILLIS) + EPOCH_JULIAN_DAY;
		long startMinute = Math.floorMod(localBegin, DAY_IN_MILLIS) / 60000;
		long endMinute = Math.floorMod(localEnd, DAY_IN_MILLIS) / 60000;
		// An end at midnight belongs to the day before, as its 24:00
		if (endMinute == 0 && endDay > startDay) {
			endMinute = 24 * 60;
			endDay--;
		}
		insert.bindLong(1, eventId);
		insert.bindLong(2, begin);
		insert.bindLong(3, end);
		insert.bindLong(4, startDay);
		insert.bindLong(5, endDay);
		insert.bindLong(6, startMinute);
		insert.bindLong(7, endMinute);
		insert.executeInsert();
	}

	/**
	 * The length of each occurrence: a single event runs to dtend (else for its duration), a
	 * repeating one for its duration (else to dtend). Without either an all-day event lasts a
	 * day and a timed one no time.
	 */
	static long getDuration(long dtstart, Long dtend, String duration, boolean allDay, boolean repeating) {
		if (!TextUtils.isEmpty(duration) && (repeating || dtend == null)) {
			UtilsRRule.Duration dur = new UtilsRRule.Duration();
			dur.parse(duration);
			return Math.max(0, dur.getMillis());
		}
		if (dtend != null) {
			return Math.max(0, dtend - dtstart);
		}
		return allDay ? DAY_IN_MILLIS : 0;
	}

	/**
	 * The RFC 2445 content lines of an event's recurrence, or null when it does not repeat. The
	 * columns hold the values without their property name ("FREQ=WEEKLY;BYDAY=MO"), one per line.
	 */
	static String getRecurrenceData(String rrule, String rdate, String exrule, String exdate) {
		StringBuilder data = new StringBuilder();
		appendRecurrence(data, "RRULE", rrule);
		appendRecurrence(data, "RDATE", rdate);
		if (data.length() == 0) {
			return null;
		}
		appendRecurrence(data, "EXRULE", exrule);
		appendRecurrence(data, "EXDATE", exdate);
		return data.toString();
	}

	private static void appendRecurrence(StringBuilder data, String name, String value) {
		if (TextUtils.isEmpty(value)) {
			return;
		}
		for (String line : value.split("\n")) {
			line = line.trim();
			if (line.length() != 0) {
				if (data.length() != 0) {
					data.append('\n');
				}
				if (!line.startsWith(name)) {
					data.append(name).append(':');
				}
				data.append(line);
			}
		}
	}

	private static DateValue toDateValue(long millis, TimeZone timezone, boolean dateOnly) {
		Calendar calendar = new GregorianCalendar(timezone);
		calendar.setTimeInMillis(millis);
		if (dateOnly) {
			return new DateValueImpl(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DAY_OF_MONTH));
		}
		return new DateTimeValueImpl(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
	}

	/**
	 * The iterators give their values in UTC.
	 */
	private static long toMillis(DateValue value) {
		Calendar calendar = new GregorianCalendar(UTC);
		calendar.clear();
		if (value instanceof TimeValue) {
			TimeValue time = (TimeValue) value;
			calendar.set(value.year(), value.month() - 1, value.day(), time.hour(), time.minute(), time.second());
		} else {
			calendar.set(value.year(), value.month() - 1, value.day());
		}
		return calendar.getTimeInMillis();
	}
}
