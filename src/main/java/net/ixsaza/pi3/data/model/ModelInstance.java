/*
 * Represents one occurrence of a calendar event and loads such occurrences from the app's calendar
 * provider. Loading happens in two stages. First, a day-range query over the instances table (or
 * an id query over the events table, for search) builds bare objects from cursor rows. Then
 * loadBirthdayYears, loadTagColors and loadEventInfo query again by event id to add year counts to
 * titles and to attach tag and per-event colours and icons. The no-title label and the fallback
 * colour are static fields; the build methods set them and the row converters read them, so the
 * build methods must run first. Instances can also move by days or to a new date, convert stored
 * times to the device zone, and travel as a Parcel.
 */
package net.ixsaza.pi3.data.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.mainview.xday.MainViewXDay;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.shared.json.PIJSONException;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;

/**
 * Fields are public, and the loaders below write them directly. getColor combines the three colour
 * fields in a fixed priority order.
 */
public class ModelInstance extends BaseTimedModel implements Parcelable, Cloneable {

	private static final boolean PROFILE = false;
	private static final String TAG = "CalEvent";
	
	/**
	 * These selections test the dispAllday alias that EVENT_PROJECTION defines at position 19, so
	 * they only work in queries that use that projection. dispAllday is 1 for flagged all-day rows
	 * and for any row lasting at least a day.
	 */
	private static final String EVENTS_WHERE = "dispAllday=0";
	private static final String ALLDAY_WHERE = "dispAllday=1";
	private static final String DISPLAY_AS_ALLDAY = "dispAllday";

	/**
	 * Timed rows are ordered by start, then longer ones first (end descending), then by title
	 * ignoring case. All-day rows use the same order on julian days.
	 */
	private static final String SORT_EVENTS_BY =
    "begin ASC, end DESC, title COLLATE NOCASE ASC";
	private static final String SORT_ALLDAY_BY =
    "startDay ASC, endDay DESC, title COLLATE NOCASE ASC";
	
	/**
	 * Each constant is a position in EVENT_SEARCH_PROJECTION's sibling EVENT_PROJECTION and must
	 * match it. Position 8, the instance _id, has no constant and is never read.
	 */
	private static final int PROJECTION_TITLE_INDEX = 0;
	private static final int PROJECTION_LOCATION_INDEX = 1;
	private static final int PROJECTION_ALL_DAY_INDEX = 2;
	private static final int PROJECTION_COLOR_INDEX = 3;
	private static final int PROJECTION_TIMEZONE_INDEX = 4;
	private static final int PROJECTION_EVENT_ID_INDEX = 5;
	private static final int PROJECTION_BEGIN_INDEX = 6;
	private static final int PROJECTION_END_INDEX = 7;
	private static final int PROJECTION_START_DAY_INDEX = 9;
	private static final int PROJECTION_END_DAY_INDEX = 10;
	private static final int PROJECTION_START_MINUTE_INDEX = 11;
	private static final int PROJECTION_END_MINUTE_INDEX = 12;
	private static final int PROJECTION_HAS_ALARM_INDEX = 13;
	private static final int PROJECTION_RRULE_INDEX = 14;
	private static final int PROJECTION_RDATE_INDEX = 15;
	private static final int PROJECTION_SELF_ATTENDEE_STATUS_INDEX = 16;
	private static final int PROJECTION_ORGANIZER_INDEX = 17;
	private static final int PROJECTION_GUESTS_CAN_INVITE_OTHERS_INDEX = 18;
	private static final int PROJECTION_DISPLAY_AS_ALLDAY = 19;
	private static final int PROJECTION_CALENDAR_ID = 20;
	private static final int PROJECTION_NOTE = 21;
	private static final int PROJECTION_AVAILABILITY = 22;

	/**
	 * Indices into EVENT_SEARCH_PROJECTION, used to query the Events table
	 * when searching.
	 */
	private static final int SEARCH_TITLE_INDEX = 0;
	private static final int SEARCH_LOCATION_INDEX = 1;
	private static final int SEARCH_ALL_DAY_INDEX = 2;
	private static final int SEARCH_COLOR_INDEX = 3;
	private static final int SEARCH_TIMEZONE_INDEX = 4;
	private static final int SEARCH_EVENT_ID_INDEX = 5;
	private static final int SEARCH_DTSTART_INDEX = 6;
	private static final int SEARCH_DTEND_INDEX = 7;
	private static final int SEARCH_DURATION_INDEX = 8;
	private static final int SEARCH_HAS_ALARM_INDEX = 9;
	private static final int SEARCH_RRULE_INDEX = 10;
	private static final int SEARCH_RDATE_INDEX = 11;
	
	private static final int SEARCH_SELF_ATTENDEE_STATUS_INDEX = 12;
	private static final int SEARCH_ORGANIZER_INDEX = 13;
	private static final int SEARCH_GUESTS_CAN_INVITE_OTHERS_INDEX = 14;
	private static final int SEARCH_CALENDAR_ID = 15;
	private static final int SEARCH_NOTE = 16;

	/**
	 * Calendar colour, chosen in this order: the CalendarInfoCache entry, then the row's
	 * calendar_color with full alpha, then mNoColorColor.
	 */
	public int color;
	/**
	 * Colour of the first tag named in the event notes, set by loadTagColors. It stays 0 when no
	 * tag matches.
	 */
	public int mTagColor;
	/**
	 * Per-event colour set by loadEventInfo. A nonzero value here beats both the tag colour and
	 * the calendar colour in getColor.
	 */
	public int mEventColor;
	public String mEventIcon;
	public String mTagIcon;
	public CharSequence title;
	public CharSequence location;
	public boolean allDay;
	public String organizer;
	public boolean guestsCanModify;
	/**
	 * Julian day numbers. For instance rows they come straight from the provider; otherwise they
	 * are derived with UtilsDate.getJulianDay.
	 */
	public int startDay;
	public int endDay;
	public int startTime;	// start minute
	public int endTime;
	public boolean hasAlarm;
	public boolean hasNote;
	public int availability;
	public boolean isRepeating;

	public String mRRule;

	public long mCalendarId;

	public int selfAttendeeStatus;

	/**
	 * Start as stored. getStartAbsoluteMillis and getEndAbsoluteMillis shift these values through
	 * adjustTz.
	 */
	public long startMillis;
	/**
	 * A value of -1 means not yet computed. getStartAbsoluteTime fills the value on first use.
	 */
	public int startAbsoluteTime = -1;	// start minute in real time
	public long endMillis;
	public int endAbsoluteTime = -1;
	/**
	 * Fallback colour shared by all instances. It is 0 until buildEventsFromCursor or
	 * buildSearchEventsFromCursor has run.
	 */
	private static int mNoColorColor;
	
	public String mTimeZone;

	/**
	 * Shared no-title label, read by generateEventFromCursor and generateSearchEventFromCursor.
	 */
	private static String mNoTitleString;

	/**
	 * Compares the stored endMillis with the current time, without the adjustTz shift.
	 */
	public boolean isPast() {
		return endMillis < System.currentTimeMillis();
	}

	/**
	 * Priority is per-event colour, then tag colour, then calendar colour, and the OR forces an
	 * opaque alpha. For example, mEventColor 0 and mTagColor 0x3366cc give 0xff3366cc.
	 */
	public int getColor() {
		return 0xff000000 | (mEventColor != 0 ? mEventColor : (mTagColor != 0 ? mTagColor : color));
	}

	public boolean isRepeating() {
		return isRepeating;
	}

	public boolean hasAlarm() {
		return hasAlarm;
	}

	public boolean hasNote() {
		return hasNote;
	}

	public String getCompareTitle() {
		return title.toString();
	}

	public CharSequence getTitle() {
		return title;
	}

	public CharSequence getSubTitle() {
		return location;
	}

	public int getStartDay() {
		return startDay;
	}

	public int getEndDay() {
		return endDay;
	}

	public int getStartTime() {
		return startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	/**
	 * Combines the event id and the occurrence start, e.g. "42:5000". Occurrences of the same
	 * event share mId, and only startMillis tells them apart.
	 */
	public String getUniqueId() {
		return mId + ":" + startMillis;
	}

	/** Generates a unique ID from a model id and a start time. */
	public static String getUniqueId(String id, String begin) {
		return id + ":" + begin;
	}

	public ModelInstance() { }

	// If adding elements here, make sure they are also added to copyTo()!
	@Override
	public final Object clone() throws CloneNotSupportedException {
		// The result of super.clone() is discarded. The returned object is a new instance filled
		// by copyTo.
		super.clone();
		ModelInstance copy = new ModelInstance();
		copyTo(copy);
		return copy;
	}
	
	/**
	 * title and location are copied as references, so both objects share the same CharSequence.
	 * The cached absolute times are not copied: a fresh target keeps -1 and recomputes them on
	 * demand.
	 */
	public final void copyTo(ModelInstance obj) {
		obj.mId = mId;
		obj.title = title;
		obj.color = color;
		obj.mTagColor = mTagColor;
		obj.mEventColor = mEventColor;
		obj.mEventIcon = mEventIcon;
		obj.mTagIcon = mTagIcon;
		obj.location = location;
		obj.allDay = allDay;
		obj.startDay = startDay;
		obj.endDay = endDay;
		obj.startTime = startTime;
		obj.endTime = endTime;
		obj.startMillis = startMillis;
		obj.endMillis = endMillis;
		obj.mTimeZone = mTimeZone;
		obj.hasAlarm = hasAlarm;
		obj.hasNote = hasNote;
		obj.availability = availability;
		obj.isRepeating = isRepeating;
		obj.mRRule = mRRule;
		obj.mCalendarId = mCalendarId;
		obj.selfAttendeeStatus = selfAttendeeStatus;
		obj.organizer = organizer;
		obj.guestsCanModify = guestsCanModify;
	}

	/**
	 * Unlike the plain constructor, this sets mTimeZone to the device's default zone id. Every
	 * other field gets its zero or null value.
	 */
	public final static ModelInstance newInstance() {
		ModelInstance result = new ModelInstance();
		result.mId = 0;
		result.title = null;
		result.color = 0;
		result.mTagColor = 0;
		result.mEventColor = 0;
		result.mEventIcon = null;
		result.mTagIcon = null;
		result.location = null;
		result.allDay = false;
		result.startDay = 0;
		result.endDay = 0;
		result.startTime = 0;
		result.endTime = 0;
		result.startMillis = 0;
		result.mTimeZone = TimeZone.getDefault().getID();
		result.endMillis = 0;
		result.hasAlarm = false;
		result.hasNote = false;
		result.availability = 0;
		result.isRepeating = false;
		result.mRRule = null;
		result.mCalendarId = 0;
		result.selfAttendeeStatus = 0;
		return result;
	}

	// Instance IDs have the form "eventId:beginMillis".
	public static boolean isInstanceId(String id) {
		// Only checks for a colon. A bare event id such as "42" returns false, and "42:5000"
		// returns true.
		return id.contains(":");
	}

	/*
	 * Returns an instance of a ModelInstance from its ID in string form.
	 */
	public static ModelInstance getInstanceById(Context ctx, String id) {
		// Any failure (a missing part, a non-numeric part, or an exception inside getInstance) is
		// logged and yields null.
		ModelInstance me = null;
		String[] props = id.split(":");
		try {
			me = getInstance(ctx, Long.parseLong(props[0]), Long.parseLong(props[1]));
		} catch (Exception e) {
			PI.log(e);
		}
		
		return me;
	}

	/*
	 * Returns the "real" event ID from a unique (instance) ID.
	 */
	public static String idFromUnique(String id) {
		String realId = null;
		// An id without a colon returns the whole string. An id of just ":" splits into an empty
		// array, so parts[0] throws and null is returned.
		String[] parts = id.split(":");
		try {
			realId = parts[0];
		} catch (Exception e) {
			PI.log(e);
		}
		return realId;
	}

	/*
	 * Returns the "real" begin time from a unique (instance) ID.
	 */
	public static String beginFromUnique(String id) {
		String realId = null;
		// Without a colon, parts has a single element, so parts[1] throws, is logged, and null is
		// returned.
		String[] parts = id.split(":");
		try {
			realId = parts[1];
		} catch (Exception e) {
			PI.log(e);
		}
		return realId;
	}
	
	//-----------------------------------------------------------------------
	// EVENTS
	public static final String[] EVENT_PROJECTION = new String[] {
		"title", // 0 must match PROJECTION_TITLE_INDEX
		"eventLocation", // 1 must match PROJECTION_LOCATION_INDEX
		"allDay", // 2 must match PROJECTION_ALL_DAY_INDEX
		"calendar_color", // 3 must match PROJECTION_COLOR_INDEX
		"eventTimezone", // 4 must match PROJECTION_TIMEZONE_INDEX
		"event_id", // 5 must match PROJECTION_EVENT_ID_INDEX
		"begin", // 6 must match PROJECTION_BEGIN_INDEX
		"end", // 7 must match PROJECTION_END_INDEX
		"_id", // 8 must match instance id
		"startDay", // 9 must match PROJECTION_START_DAY_INDEX
		"endDay", // 10 must match PROJECTION_END_DAY_INDEX
		"startMinute", // 11 must match PROJECTION_START_MINUTE_INDEX
		"endMinute", // 12 must match PROJECTION_END_MINUTE_INDEX
		"hasAlarm", // 13 must match PROJECTION_HAS_ALARM_INDEX
		"rrule", // 14 must match PROJECTION_RRULE_INDEX
		"rdate", // 15 must match PROJECTION_RDATE_INDEX
		"selfAttendeeStatus", // 16 must match PROJECTION_SELF_ATTENDEE_STATUS_INDEX
		"organizer", // 17 must match PROJECTION_ORGANIZER_INDEX
		"guestsCanModify", // 18 must match PROJECTION_GUESTS_CAN_INVITE_OTHERS_INDEX
		"allDay=1 OR (end-begin)>=86400000 AS dispAllday", // 19
		"calendar_id", // 20 must match PROJECTION_CALENDAR_ID
		"description", // 21 must match PROJECTION_NOTE
		"availability", // 22 must match PROJECTION_AVAILABILITY
	};

	/**
	 * Search reads the events table directly. It therefore has dtstart, dtend and duration where
	 * the instance projection has begin, end and the day and minute columns, and its positions
	 * differ from EVENT_PROJECTION.
	 */
	public static final String[] EVENT_SEARCH_PROJECTION = new String[] {
		"title", // 0 must match SEARCH_TITLE_INDEX
		"eventLocation", // 1 must match SEARCH_LOCATION_INDEX
		"allDay", // 2 must match SEARCH_ALL_DAY_INDEX
		"calendar_color", // 3 must match SEARCH_COLOR_INDEX
		"eventTimezone", // 4 must match SEARCH_TIMEZONE_INDEX
		"_id", // 5 must match SEARCH_EVENT_ID_INDEX
		"dtstart", // 6 must match SEARCH_DTSTART_INDEX
		"dtend", // 7 must match SEARCH_DTEND_INDEX
		"duration", // 8 must match SEARCH_DURATION_INDEX
		"hasAlarm", // 9 must match SEARCH_HAS_ALARM_INDEX
		"rrule", // 10 must match SEARCH_RRULE_INDEX
		"rdate", // 11 must match SEARCH_RDATE_INDEX
		"selfAttendeeStatus", // 12 must match SEARCH_SELF_ATTENDEE_STATUS_INDEX
		"organizer", // 13 must match SEARCH_ORGANIZER_INDEX
		"guestsCanModify", // 14 must match SEARCH_GUESTS_CAN_INVITE_OTHERS_INDEX
		"calendar_id", // 15 must match SEARCH_CALENDAR_ID
		"description", // 16 must match SEARCH_NOTE
	};

	/**
	 * Returns null instead of propagating a PIJSONException from the Parcel constructor.
	 */
	public static final Creator<ModelInstance> CREATOR = new Creator<ModelInstance>() {

		@Override
		public ModelInstance createFromParcel(Parcel source) {
			ModelInstance me;
			try {
				me = new ModelInstance(source);
			} catch (PIJSONException e) {
				Log.e("PIA3", "", e);
				me = null;
			}
	    	return me;
		}

		@Override
		public ModelInstance[] newArray(int size) {
			return new ModelInstance[size];
		}

	};

	/** Full constructor of sorts */
	private ModelInstance(Parcel in) throws PIJSONException {
		// Reads fields in exactly the order writeToParcel writes them; changing one side without
		// the other shifts every later value. mCalendarId, selfAttendeeStatus and the cached
		// absolute times are not in the stream, so they keep their constructor defaults of 0, 0
		// and -1.
		this();
		mId = in.readLong();
		color = in.readInt();
		mTagColor = in.readInt();
		mEventColor = in.readInt();
		mEventIcon = in.readString();
		mTagIcon = in.readString();
		title = in.readString();
		location = in.readString();
		allDay = in.readInt() == 1;
		organizer = in.readString();
		guestsCanModify = in.readInt() == 1;
		startDay = in.readInt();
		endDay = in.readInt();
		startTime = in.readInt();
		endTime = in.readInt();
		startMillis = in.readLong();
		endMillis = in.readLong();
		mTimeZone = in.readString();
		hasAlarm = in.readInt() == 1;
		hasNote = in.readInt() == 1;
		availability = in.readInt();
		isRepeating = in.readInt() == 1;
		mRRule = in.readString();
	}

	public int describeContents() {
	    return 0;
	}
	 
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeInt(color);
		dest.writeInt(mTagColor);
		dest.writeInt(mEventColor);
		dest.writeString(mEventIcon);
		dest.writeString(mTagIcon);
		// Titles are flattened to String. Spans are lost, but the text survives, including any
		// year suffix added by loadBirthdayYears.
		dest.writeString(title == null ? null : title.toString());
		dest.writeString(location == null ? null : location.toString());
 		dest.writeInt(allDay ? 1 : 0);
		dest.writeString(organizer);
		dest.writeInt(guestsCanModify ? 1 : 0);
		dest.writeInt(startDay);
		dest.writeInt(endDay);
		dest.writeInt(startTime);
		dest.writeInt(endTime);
		dest.writeLong(startMillis);
		dest.writeLong(endMillis);
		dest.writeString(mTimeZone);
		dest.writeInt(hasAlarm ? 1 : 0);
		dest.writeInt(hasNote ? 1 : 0);
		dest.writeInt(availability);
		dest.writeInt(isRepeating ? 1 : 0);
		dest.writeString(mRRule);
	}

	/**
	 * Move the event to a new julian day.
	 * @param julianDay New day
	 * @param startHour New start time in minutes, or -1 to keep the current time.
	 */
	public void moveTo(int julianDay, int startHour) {
		// Converts the julian day to millis, then uses the long overload for both the all-day and
		// the timed handling.
		long newDate = UtilsDate.julianDayToDate(julianDay);
		moveTo(newDate, startHour);
	}

	/**
	 * Moves the event to a new starting day, while keeping the time in startTime
	 * (eg, move to a new day, same time).
	 * @param newDate
	 */
	public void moveTo(long newDate) {
		// A startHour of -1 keeps the hour and minute of the current start.
		moveTo(newDate, -1);
	}

	public void moveBy(int days) {
		if (allDay) {
			endDay += days;
			startDay += days;
			// All-day times are GMT midnights. endMillis is the midnight after endDay, so a
			// one-day event on day D runs from D to D+1. Moving days 10..12 by 2 gives 12..14.
			startMillis = UtilsDate.julianDayToDate(startDay, "GMT");
			endMillis = UtilsDate.julianDayToDate(endDay + 1, "GMT");
			// Reached when endDay is before startDay. The event then lasts one day minus one
			// second.
			if (endMillis <= startMillis) {
				endMillis = startMillis + DateUtils.DAY_IN_MILLIS - DateUtils.SECOND_IN_MILLIS;
			}
		} else {
			// Adding to monthDay and normalizing rolls over months and years; e.g. the 30th of a
			// 31-day month plus 3 becomes the 2nd of the next month. Only startMillis and
			// endMillis change, and the duration in millis is kept. startDay, endDay and the
			// minute fields keep their old values.
			Time time = new Time();
			time.set(startMillis);
			time.monthDay += days;
			long newStart = time.normalize(true);
			endMillis = newStart + (endMillis - startMillis);
			startMillis = newStart;
		}
	}

	/**
	 * Move the event to a new time.
	 * @param newDate New day and time
	 * @param startHour New start time in minutes, or -1 to keep the current time.
	 */
	public void moveTo(long newDate, int startHour) {
		if (allDay) {
			int newDay = UtilsDate.getJulianDay(newDate);
			// endDay moves by the same number of days as startDay, so a multi-day span keeps its
			// length. Moving a 10..12 event to day 20 gives 20..22.
			endDay += newDay - startDay;
			startDay = newDay;
			startMillis = UtilsDate.julianDayToDate(startDay, "GMT");
			endMillis = UtilsDate.julianDayToDate(endDay + 1, "GMT");
			if (endMillis <= startMillis) {
				endMillis = startMillis + DateUtils.DAY_IN_MILLIS - DateUtils.SECOND_IN_MILLIS;
			}
		} else {
			// The date comes from newDate, but the clock time comes from the current start unless
			// startHour is given. startHour is in minutes since midnight: 570 gives hour 9, minute
			// 30.
			Time newTime = new Time();
			newTime.set(newDate);
			Time time = new Time();
			time.set(startMillis);
			time.year = newTime.year;
			time.month = newTime.month;
			time.monthDay = newTime.monthDay;
			if (startHour != -1) {
				time.hour = startHour / 60;
				time.minute = startHour % 60;
			}
			// End shifts by exactly as much as start, so the duration in millis is unchanged.
			long newStart = time.normalize(true);
			endMillis = newStart + (endMillis - startMillis);
			startMillis = newStart;
		}
	}
	
	//------------------------------------------------------------------------
	// EVENTS

	/**
	 * Loads the instance of an event that occurs on the day of beginMillis.
	 * @param context
	 * @param id Event id
	 * @param beginMillis Millis representing an event time on the instance.
	 * @return The loaded ModelInstance, or null if none was found.
	 */
	public static ModelInstance getInstance(Context context, long id, long beginMillis)
	{
		ModelInstance result = null;
		// Queries the instances of this event for the day of beginMillis and the following day.
		// Only the first row the provider returns is used.
		int julianDay = UtilsDate.getJulianDay(beginMillis);
				
		Uri.Builder builder = PIOwnCalendarContract.Instances.CONTENT_BY_DAY_URI
				.buildUpon();
		ContentUris.appendId(builder, julianDay);
		ContentUris.appendId(builder, julianDay + 1);
		
		String where = "event_id="+id;
		
		Cursor cEvents = context.getContentResolver().query(builder.build(),
				ModelInstance.EVENT_PROJECTION,
				where,
				null /* selection args */,
				null /* sort order */);       
		
		if (cEvents != null) {
			if (cEvents.moveToFirst()) {
				// The no-title label must be set before generateEventFromCursor reads it.
				mNoTitleString = context.getResources().getString(R.string.label_no_title);
				result = generateEventFromCursor(context, cEvents);
			}
			
			// The decorators run on a one-element list. When no row was found, that element is
			// null.
			ArrayList<BaseModel> models = new ArrayList<BaseModel>();
			models.add(result);
			ModelInstance.loadBirthdayYears(context, models);
			ModelInstance.loadTagColors(context, models);
			ModelInstance.loadEventInfo(context, models);
			cEvents.close();
		}
		
		return result;
	}

    /**
     * Loads the events.
     * @param models The ArrayList which will hold the generated events.
     * @param requestId The ID associated with the load request
     * @param sequenceNumber The atomic integer which indicates whether the request is current.
     */
	public static void loadEvents(
			Context ctx, ArrayList<BaseModel> models,
			int startJulianDay,
			int days, int requestId, AtomicInteger sequenceNumber)
	{
		Cursor cEvents = null;
		Cursor cAllday = null;

		// The list is cleared first, so a call that returns early for a stale request leaves it
		// empty.
		models.clear();
		
		// The range is inclusive: start day 100 with 7 days ends at day 106.
		int endJulianDay = startJulianDay + days - 1;

		// Because the flag is true, both selections also exclude rows whose selfAttendeeStatus is
		// 2.
		boolean hideDeclined = true;
		try {

			// Setup the query
			String eventsWhere = EVENTS_WHERE;
			String allDayWhere = ALLDAY_WHERE;
			if (hideDeclined) {
				String hide = " AND selfAttendeeStatus!=2";
				eventsWhere += hide;
				allDayWhere += hide;
			}
			
			ContentResolver cr = ctx.getContentResolver();
			cEvents = instancesQuery(ctx, cr, EVENT_PROJECTION, startJulianDay, endJulianDay, eventsWhere, null, SORT_EVENTS_BY);
			cAllday = instancesQuery(ctx, cr, EVENT_PROJECTION, startJulianDay, endJulianDay, allDayWhere, null, SORT_ALLDAY_BY);

			// Checked after both queries. If another request has changed sequenceNumber in the
			// meantime, the rows are dropped, and the finally block still closes both cursors.
			if (sequenceNumber != null && requestId != sequenceNumber.get()) {
				return;
			}
			
			// All-day rows are added before timed rows, so the list holds all-day events first,
			// each group in its own sort order.
			buildEventsFromCursor(models, cAllday, ctx, startJulianDay, endJulianDay);
			buildEventsFromCursor(models, cEvents, ctx, startJulianDay, endJulianDay);
			
			// Decorate the events after all of them are loaded
			loadBirthdayYears(ctx, models);
			loadTagColors(ctx, models);
			loadEventInfo(ctx, models);
		} finally {
			if (cEvents != null) {
				cEvents.close();
			}
			if (cAllday != null) {
				cAllday.close();
			}
		}
	}

    /**
     * Searches for events.
     * @param models The ArrayList which will hold the generated events.
     */
	public static void searchEvents(
			Context ctx, ArrayList<BaseModel> models,
			String searchString, String selectionClause)
	{
		Cursor c = null;
		
		ContentResolver cr = ctx.getContentResolver();
		// doSearch fills this buffer, and its content becomes the body of an _id IN (...) clause.
		// If the buffer stays empty, no query runs and models is left untouched.
		StringBuffer filter = new StringBuffer();
		String[] projection = new String[] {
				"_id",
				"title",
				"description",
				"eventLocation"};

		doSearch(cr, PIOwnCalendarContract.Events.CONTENT_URI, projection, searchString, filter, selectionClause);
		if (filter.length() != 0) {
			try {
				// Keeps every row without an original_sync_id, and drops rows that have one
				// together with an eventStatus of 2. Results are ordered by title ignoring case,
				// then by start.
				c = cr.query(PIOwnCalendarContract.Events.CONTENT_URI, EVENT_SEARCH_PROJECTION,
						"_id IN (" + filter.toString() + ") AND "
						+ "( original_sync_id IS NULL OR eventStatus!=2)",
						null, "title COLLATE NOCASE ASC, dtstart");
				
				buildSearchEventsFromCursor(models, c, ctx);
				
				loadBirthdayYears(ctx, models);
				loadTagColors(ctx, models);
				loadEventInfo(ctx, models);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}
	
	public static void loadBirthdayYears(Context ctx, ArrayList<BaseModel> models) {
		// Does nothing unless the eventYears preference is on.
		if (models.size() == 0 || !Prefs.getInstance(ctx).getBoolean("eventYears")) {
			return;
		}
		
		ArrayList<String> list = new ArrayList<String>();
		for (BaseModel model : models) {
			if (model instanceof ModelInstance) {
				ModelInstance event = (ModelInstance)model;
				// Only events whose RRULE contains "yearly", in any letter case, qualify. Each id
				// is collected once, so the IN list has no duplicates.
				if (!TextUtils.isEmpty(event.mRRule) && event.mRRule.toLowerCase().contains("yearly")) {
					String id = String.valueOf(model.mId);
					if (!list.contains(id)) {
						list.add(id);
					}
				}
			}
		}
		
		if (list.size() != 0) {
			// The event row's dtstart is the first occurrence and serves as the base year.
			Cursor c = ctx.getContentResolver().query(PIOwnCalendarContract.Events.CONTENT_URI,
					new String[]{"_id", "dtstart"},
					"_id IN (" + TextUtils.join(",", list) + ")", null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						long eventId = c.getLong(0);
						long start = c.getLong(1);
						// Every model with a matching id is updated, so several occurrences of one
						// event each get their own count.
						for (BaseModel model : models) {
							if (model.mId == eventId && model instanceof ModelInstance) {
								ModelInstance event = (ModelInstance)model;
								Time startTime = new Time("UTC");
								startTime.set(event.getStartMillis());
								Time originalStart = new Time("UTC");
								originalStart.set(start);
								// Years are compared in UTC. An occurrence in year Y+30 of an
								// event first dated in year Y turns "Party" into "Party (30)". A
								// difference of 0 or less leaves the title unchanged.
								int years = startTime.year - originalStart.year;
								if (years > 0) {
									SpannableStringBuilder str = new SpannableStringBuilder();
									str.append(event.title);
									str.append(" (");
									str.append(""+years);
									str.append(")");
									event.title = str;
								}
							}
						}
					} while (c.moveToNext());
				}
				c.close();
			}
		}
	}
	
	/**
	 * Joins the ids of ModelInstance entries only, keeping duplicates; e.g. instances with ids 3,
	 * 3 and 7 give "3,3,7". Any other model type is skipped without adding a comma.
	 */
	public static String getInstanceModelIds(List<BaseModel> models) {
		StringBuffer str = new StringBuffer();
		boolean first = true;
		for (BaseModel model : models) {
			if (model instanceof ModelInstance) {
				if (!first) {
					str.append(",");
				}
				str.append(model.mId);
				first = false;
			}
		}
		return str.toString();
	}
	
	/**
	 * getInstanceById may return null, and that null is still added, so models can contain null
	 * entries.
	 */
	public static void loadInstances(Context ctx, ArrayList<ModelInstance> models, ArrayList<String> ids) {
		for (String id : ids) {
			ModelInstance model = getInstanceById(ctx, id);
			models.add(model);
		}
	}
	
	public static void loadTagColors(Context ctx, ArrayList<BaseModel> models) {
		if (models.size() == 0) {
			return;
		}
		
		// The id list feeds the IN clauses below. An empty list skips every query.
		String ids = BaseModel.getModelIds(models);
		if (!TextUtils.isEmpty(ids)) {
			ContentResolver cr = ctx.getContentResolver();
			
			HashMap<Long, Integer> indexColors = new HashMap<Long, Integer>();
			HashMap<Long, String> indexIcons = new HashMap<Long, String>();
			HashMap<String, Long> indexTitles = new HashMap<String, Long>();
			// Reads every tag once to build maps from id to colour, id to icon, and title to id.
			// Titles are trimmed, and a later tag with the same title replaces the earlier
			// mapping.
			Cursor cIndex = cr.query(PIContract.PITags.CONTENT_URI,
					new String[]{"_id", "tag_color", "tag_icon", "tag_title"},
					null, null, null);
			if (cIndex != null) {
				try {
					while (cIndex.moveToNext()) {
						long id = cIndex.getLong(0);
						int color = cIndex.getInt(1);
						String icon = cIndex.getString(2);
						String title = cIndex.getString(3).trim();
						
						indexColors.put(id, color);
						indexIcons.put(id, icon);
						indexTitles.put(title, id);
					}
				} finally {
					cIndex.close();
				}
			}
			
			Cursor c = cr.query(PIOwnCalendarContract.Events.CONTENT_URI,
					new String[]{"_id", "description"},
					"_id IN (" + ids + ")", null, null);
			if (c != null) {
				while (c.moveToNext()) {
					long id = c.getLong(0);
					String notes = c.getString(1);
					if (notes != null) {
						// Only the first tag listed in the notes' Tags property counts. Its
						// trimmed title is looked up, and a tag id of 0, or an id without a colour
						// entry, is ignored.
						String value = PICalendarContractUtils.getPropertyFromNotes(notes, "Tags");
						if (value != null) {
							String[] titles = value.split(PICalendarContractUtils.TAG_SEPARATOR);
							if (titles != null && titles.length > 0) {
								String stag = titles[0].trim();
								if (indexTitles.containsKey(stag)) {
									long rtag = indexTitles.get(stag);
									if (rtag != 0 && indexColors.containsKey(rtag)) {
										int color = indexColors.get(rtag);
										String icon = indexIcons.get(rtag);

										// Applied to every model with this event id, so all
										// occurrences of the event get the same tag colour and
										// icon.
										for (BaseModel model : models) {
											if (model.mId == id && model instanceof ModelInstance) {
												ModelInstance event = (ModelInstance)model;
												event.mTagColor = color;
												event.mTagIcon = icon;
											}
										}
									}
								}
							}
						}
					}
				}
				c.close();
			}
		}
	}
	
	public static void loadEventInfo(Context ctx, ArrayList<BaseModel> models) {
		if (models.size() == 0) {
			return;
		}
		
		String ids = BaseModel.getModelIds(models);
		if (!TextUtils.isEmpty(ids)) {
			
			ContentResolver cr = ctx.getContentResolver();
			
			Cursor cIcon = cr.query(PIOwnCalendarContract.Events.CONTENT_URI,
					new String[]{"_id", "description"},
					"_id IN (" + ids + ")", null, null);
			if (cIcon != null) {
				while (cIcon.moveToNext()) {
					long id = cIcon.getLong(0);
					String notes = cIcon.getString(1);
					if (notes != null) {
						// The Icon property from the notes is converted by
						// UtilsText.stringToEmoji. Events without one keep their previous
						// mEventIcon.
						String icon = PICalendarContractUtils.getPropertyFromNotes(notes, "Icon");
						if (icon != null) {

							for (BaseModel model : models) {
								if (model.mId == id && model instanceof ModelInstance) {
									ModelInstance event = (ModelInstance)model;
									event.mEventIcon = UtilsText.stringToEmoji(icon);
								}
							}
						}
					}
				}
				cIcon.close();
			}
			
			// On API 14 and above the colour comes from the eventColor column. Below that it comes
			// from the extended property named net.ixsaza.pi3.color. Either way, a 0 leaves
			// getColor to fall back to the tag or calendar colour.
			if (Utils.isAPI(14)) {
				Cursor cColor = cr.query(PIOwnCalendarContract.Events.CONTENT_URI,
						new String[]{"_id", "eventColor"},
						"_id IN (" + ids + ")", null, null);
				
				if (cColor != null) {
					while (cColor.moveToNext()) {
						long id = cColor.getLong(0);
						// Every returned row sets mEventColor, so a 0 here replaces any earlier
						// value for that event.
						int color = cColor.getInt(1);

						for (BaseModel model : models) {
							if (model.mId == id && model instanceof ModelInstance) {
								ModelInstance event = (ModelInstance)model;
								event.mEventColor = color;
							}
						}
					}
					cColor.close();
				}
				
			} else {
				// The property name is bound through the ? argument, while the id list is part of
				// the clause text.
				Cursor cColor = cr.query(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI,
						new String[]{"event_id", "value"},
						"event_id IN (" + ids + ")" + " AND "
						+ "name=?",
						new String[]{"net.ixsaza.pi3.color"},
						null);
				if (cColor != null) {
					while (cColor.moveToNext()) {
						long id = cColor.getLong(0);
						int color = cColor.getInt(1);

						for (BaseModel model : models) {
							if (model.mId == id && model instanceof ModelInstance) {
								ModelInstance event = (ModelInstance)model;
								event.mEventColor = color;
							}
						}
					}
					cColor.close();
				}
			}
		}
	}
	
	/**
	 * Performs a query to return all visible instances in the given range of julian days.
	 * This is a blocking function and should not be done in the UI thread.
	 *
	 * @param startday The first julian day of the range
	 * @param endday The last julian day of the range
	 */
	private static final Cursor instancesQuery(Context ctx, ContentResolver cr, String[] projection,
			int startday, int endday,
			String selection, String[] selectionArgs, String orderBy) {

		// This visibility clause is used only when the appUseACalVisibility preference is on.
		String WHERE_CALENDARS_SELECTED = " visible =1";
		String DEFAULT_SORT_ORDER = "begin ASC";

		Uri.Builder builder = PIOwnCalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
		// Without calendarLocalTimezone the range widens by one day on each side, e.g. days
		// 100..106 are queried as 99..107. buildEventsFromCursor then drops timed events whose
		// device-zone days fall outside the requested range.
		if (!Prefs.getInstance(ctx).getBoolean("calendarLocalTimezone")) {
			ContentUris.appendId(builder, startday -1);
			ContentUris.appendId(builder, endday +1);
		} else {
			ContentUris.appendId(builder, startday);
			ContentUris.appendId(builder, endday);
		}

		Prefs prefs = Prefs.getInstance(ctx);
		if (prefs.getBoolean("appUseACalVisibility")) {
			if (TextUtils.isEmpty(selection)) {
				selection = WHERE_CALENDARS_SELECTED;
			} else {
				selection = "(" + selection + ") AND " + WHERE_CALENDARS_SELECTED;
			}
		} else {
			// Otherwise appHiddenCalendars becomes a calendar_id NOT IN list. This branch calls
			// selection.length(), so selection must not be null here. For example, "dispAllday=0"
			// with hidden "4,9" becomes "(dispAllday=0) AND calendar_id NOT IN (4,9)".
			String hiddenCalendars = prefs.getString("appHiddenCalendars");
			if (!TextUtils.isEmpty(hiddenCalendars)) {
				if (selection.length() != 0) {
					selection = "(" + selection + ") AND ";
				}
				selection += "calendar_id NOT IN (" + hiddenCalendars + ")";
			}
		}
		// A null orderBy falls back to begin ASC.
		return cr.query(builder.build(), projection, selection, selectionArgs,
				orderBy == null ? DEFAULT_SORT_ORDER : orderBy);
	}
	public static void buildEventsFromCursor(ArrayList<BaseModel> models,
			Cursor cEvents, Context ctx,
			final int begin, final int end) {

		// Check if we should return early because there are no events or don't have to
		// refresh the data.
		if (cEvents == null || models == null) {
			Log.e(TAG, "buildEventsFromCursor: null cursor or null mModels list!");
			return;
		}

		final int numEvents = cEvents.getCount();
		if (numEvents == 0) {
			return;
		}

		// The no-title string is static and set here, in buildSearchEventsFromCursor and in
		// getInstance. The fallback colour is static and set only in the two build methods.
		// generateEventFromCursor reads both and generateInstanceFromCV the colour, so an event
		// built before they are set gets a null title or a colour of 0.
		mNoTitleString = ctx.getResources().getString(R.string.label_no_title);
		mNoColorColor = 0xff000000;

		boolean localTimezone = Prefs.getInstance(ctx).getBoolean("calendarLocalTimezone");

		while (cEvents.moveToNext()) {
			ModelInstance e = generateEventFromCursor(ctx, cEvents);

			// In non-local mode, timed events are tested on the julian days of their device-zone
			// start and end, which matches the widened query. All-day events, and every event in
			// local mode, use the stored startDay and endDay. An event is kept if it touches any
			// day in begin..end: for 100..106, an event ending on day 99 is skipped and one
			// spanning 99..100 is kept.
			if ((!e.allDay) && (!localTimezone)) {
				int firstJulianDay = UtilsDate.getJulianDay(e.getStartAbsoluteMillis());
				if (end < firstJulianDay) {
					continue;
				}
				int lastJulianDay = UtilsDate.getJulianDay(e.getEndAbsoluteMillis());
				if (begin > lastJulianDay) {
					continue;
				}
			}
			else {
				if (e.startDay > end || e.endDay < begin) {
					continue;
				}
			}
			
			models.add(e);
		}
	}

	/**
	 * Unlike buildEventsFromCursor there is no day filter, so every row becomes a model.
	 */
	public static void buildSearchEventsFromCursor(ArrayList<BaseModel> models, Cursor cEvents, Context ctx) {
		// Check if we should return early because there are no events or don't have to
		// refresh the data.
		if (cEvents == null || models == null) {
			Log.e(TAG, "buildEventsFromCursor: null cursor or null mModels list!");
			return;
		}

		final int numEvents = cEvents.getCount();
		if (numEvents == 0) {
			return;
		}

		mNoTitleString = ctx.getResources().getString(R.string.label_no_title);
		mNoColorColor = 0xff000000;

		while (cEvents.moveToNext()) {
			ModelInstance e = generateSearchEventFromCursor(ctx, cEvents);
			
			models.add(e);
		}
	}

	/**
	 * Generate a ModelInstance object from passed-in ContentValues.
	 * @param ctx
	 * @param cv
	 * @return
	 */
	public static ModelInstance generateInstanceFromCV(
			Context ctx, ContentValues cv)
	{
		// Fields whose keys are absent stay zero or null. mTimeZone and mRRule are read without a
		// key check, so an absent key leaves them null.
		ModelInstance result = new ModelInstance();
		
		if (cv.containsKey("_id")) {
			result.mId = cv.getAsLong("_id");
		}
		
		if (cv.containsKey("title")) {
			result.title = cv.getAsString("title");
		}
		
		if (cv.containsKey("eventLocation")) {
			result.location = cv.getAsString("eventLocation");
		}
		
		if (cv.containsKey("allDay")) {
			result.allDay = cv.getAsInteger("allDay") != 0;
		}
		
		if (cv.containsKey("organizer")) {
			result.organizer = cv.getAsString("organizer");
		}
		
		if (cv.containsKey("guestsCanModify")) {
			result.guestsCanModify = cv.getAsInteger("guestsCanModify") != 0;
		}
		
		// Unlike the cursor converters, this method reads the label from resources, so it does not
		// depend on mNoTitleString.
		if (TextUtils.isEmpty(result.title)) {
			result.title = ctx.getResources().getString(R.string.label_no_title);
		}

		if (cv.containsKey("calendar_id")) {
			result.mCalendarId = cv.getAsLong("calendar_id");
			// The calendar's cached colour wins. eventColor is used only when that colour is 0,
			// and it goes into color, not mEventColor.
			result.color = CalendarInfoCache.getInstance(ctx).getColor(result.mCalendarId);
		}
		
		if (result.color == 0) {
			if (cv.containsKey("eventColor") && cv.get("eventColor") != null) {
				result.color = cv.getAsInteger("eventColor") | 0xff000000;
			} else {
				result.color = mNoColorColor;
			}
		}
		
		if (cv.containsKey("dtstart")) {
			result.startMillis = cv.getAsLong("dtstart");
		}
		// Minutes and day are derived even without dtstart, in which case they describe a
		// startMillis of 0.
		result.startTime = UtilsDate.computeMinutes(result.startMillis);
		result.startDay = UtilsDate.getJulianDay(result.startMillis);
		
		if (cv.containsKey("dtend")) {
			result.endMillis = cv.getAsLong("dtend");
		}
		result.endTime = UtilsDate.computeMinutes(result.endMillis);
		result.endDay = UtilsDate.getJulianDay(result.endMillis);
		result.mTimeZone = cv.getAsString("eventTimezone");
		
		if (cv.containsKey("hasAlarm")) {
			result.hasAlarm = cv.getAsInteger("hasAlarm") != 0;
		}
		
		if (cv.containsKey("description")) {
			result.hasNote = !TextUtils.isEmpty(cv.getAsString("description"));
		}
		
		if (cv.containsKey("availability")) {
			result.availability = cv.getAsInteger("availability");
		}

		result.mRRule = cv.getAsString("rrule");
		String rdate = cv.getAsString("rdate");
		// A row counts as repeating if it has an RRULE, an RDATE, or both.
		if (TextUtils.isEmpty(result.mRRule) && TextUtils.isEmpty(rdate)) {
			result.isRepeating = false;
		} else {
			result.isRepeating = true;
		}
		
		if (cv.containsKey("selfAttendeeStatus")) {
			result.selfAttendeeStatus = cv.getAsInteger("selfAttendeeStatus");
		}
		
		return result;
	}
	
	private static ModelInstance generateEventFromCursor(Context ctx, Cursor cEvents) {

		ModelInstance e = new ModelInstance();

		// The event id becomes mId, not the instance _id. All occurrences of one event therefore
		// share mId and differ only by startMillis in getUniqueId.
		e.mId = cEvents.getLong(PROJECTION_EVENT_ID_INDEX);  
		
		e.title = cEvents.getString(PROJECTION_TITLE_INDEX);
		e.location = cEvents.getString(PROJECTION_LOCATION_INDEX);
		e.allDay = cEvents.getInt(PROJECTION_ALL_DAY_INDEX) != 0;
		e.organizer = cEvents.getString(PROJECTION_ORGANIZER_INDEX);
		e.guestsCanModify = cEvents.getInt(PROJECTION_GUESTS_CAN_INVITE_OTHERS_INDEX) != 0;

		if (e.title == null || e.title.length() == 0) {
			e.title = mNoTitleString;
		}
		
		e.mCalendarId = cEvents.getLong(PROJECTION_CALENDAR_ID);
		// A nonzero cached calendar colour wins. Otherwise the row's calendar_color is used with
		// the alpha forced to 0xff. If that column is null, mNoColorColor is used.
		e.color = CalendarInfoCache.getInstance(ctx).getColor(e.mCalendarId);
		if (e.color == 0) {
			if (!cEvents.isNull(PROJECTION_COLOR_INDEX)) {
				e.color = cEvents.getInt(PROJECTION_COLOR_INDEX) | 0xff000000;
			} else {
				e.color = mNoColorColor;
			}
		}
		
		long eStart = cEvents.getLong(PROJECTION_BEGIN_INDEX);  
		long eEnd = cEvents.getLong(PROJECTION_END_INDEX);

		e.startMillis = eStart;
		// Day and minute fields come straight from the instance row rather than being computed
		// from the millis.
		e.startTime = cEvents.getInt(PROJECTION_START_MINUTE_INDEX);
		e.startDay = cEvents.getInt(PROJECTION_START_DAY_INDEX);
		e.endMillis = eEnd;
		e.endTime = cEvents.getInt(PROJECTION_END_MINUTE_INDEX);
		e.endDay = cEvents.getInt(PROJECTION_END_DAY_INDEX);
		e.mTimeZone = cEvents.getString(PROJECTION_TIMEZONE_INDEX);

		e.hasAlarm = cEvents.getInt(PROJECTION_HAS_ALARM_INDEX) != 0;
		// Notes count only if cleanNotes leaves some text. The search converter tests the raw
		// description instead.
		e.hasNote = !TextUtils.isEmpty(PICalendarContractUtils.cleanNotes(cEvents.getString(PROJECTION_NOTE)));
		e.availability = cEvents.getInt(PROJECTION_AVAILABILITY);

		e.mRRule = cEvents.getString(PROJECTION_RRULE_INDEX);
		String rdate = cEvents.getString(PROJECTION_RDATE_INDEX);
		if (TextUtils.isEmpty(e.mRRule) && TextUtils.isEmpty(rdate)) {
			e.isRepeating = false;
		} else {
			e.isRepeating = true;
		}
		e.selfAttendeeStatus = cEvents.getInt(PROJECTION_SELF_ATTENDEE_STATUS_INDEX);
		
		return e;
	}
	
	private static ModelInstance generateSearchEventFromCursor(Context ctx, Cursor cEvents) {

		ModelInstance e = new ModelInstance();

		// In the search projection, position 5 is the events table _id, which is the event id
		// itself.
		e.mId = cEvents.getLong(SEARCH_EVENT_ID_INDEX);  
		
		e.title = cEvents.getString(SEARCH_TITLE_INDEX);
		e.location = cEvents.getString(SEARCH_LOCATION_INDEX);
		e.allDay = cEvents.getInt(SEARCH_ALL_DAY_INDEX) != 0;
		e.organizer = cEvents.getString(SEARCH_ORGANIZER_INDEX);
		e.guestsCanModify = cEvents.getInt(SEARCH_GUESTS_CAN_INVITE_OTHERS_INDEX) != 0;

		if (e.title == null || e.title.length() == 0) {
			e.title = mNoTitleString;
		}
		
		e.mCalendarId = cEvents.getLong(SEARCH_CALENDAR_ID);
		e.color = CalendarInfoCache.getInstance(ctx).getColor(e.mCalendarId);
		if (e.color == 0) {
			if (!cEvents.isNull(SEARCH_COLOR_INDEX)) {
				e.color = cEvents.getInt(SEARCH_COLOR_INDEX) | 0xff000000;
			} else {
				e.color = mNoColorColor;
			}
		}
		
		long eStart = cEvents.getLong(SEARCH_DTSTART_INDEX);  
		
		long eEnd;
		// When dtend is null, the end is start plus the parsed duration. For example, a duration
		// worth 3600000 ms gives an end one hour after start.
		if (cEvents.isNull(SEARCH_DTEND_INDEX)) {
			String duration = cEvents.getString(SEARCH_DURATION_INDEX);
			UtilsRRule.Duration dur = new UtilsRRule.Duration();
			dur.parse(duration);
			eEnd = eStart + dur.getMillis();
		} else {
			eEnd = cEvents.getLong(SEARCH_DTEND_INDEX);
		}

		e.startMillis = eStart;
		// The events table has no day or minute columns, so UtilsDate derives them from the
		// millis. availability is not in this projection and stays 0.
		e.startTime = UtilsDate.computeMinutes(e.startMillis);
		e.startDay = UtilsDate.getJulianDay(e.startMillis);
		e.endMillis = eEnd;
		e.endTime = UtilsDate.computeMinutes(e.endMillis);
		e.endDay = UtilsDate.getJulianDay(e.endMillis);
		e.mTimeZone = cEvents.getString(SEARCH_TIMEZONE_INDEX);

		e.hasAlarm = cEvents.getInt(SEARCH_HAS_ALARM_INDEX) != 0;
		e.hasNote = !TextUtils.isEmpty(cEvents.getString(SEARCH_NOTE));

		e.mRRule = cEvents.getString(SEARCH_RRULE_INDEX);
		String rdate = cEvents.getString(SEARCH_RDATE_INDEX);
		if (TextUtils.isEmpty(e.mRRule) && TextUtils.isEmpty(rdate)) {
			e.isRepeating = false;
		} else {
			e.isRepeating = true;
		}
		e.selfAttendeeStatus = cEvents.getInt(SEARCH_SELF_ATTENDEE_STATUS_INDEX);

		return e;
	}

	/**
	 * Logs a subset of the fields at error level under the "Cal" tag.
	 */
	public final void dump() {
		Log.e("Cal", "+-----------------------------------------+");
		Log.e("Cal", "+        id = " + mId);
		Log.e("Cal", "+     color = " + color);
		Log.e("Cal", "+     title = " + title);
		Log.e("Cal", "+  location = " + location);
		Log.e("Cal", "+    allDay = " + allDay);
		Log.e("Cal", "+  startDay = " + startDay);
		Log.e("Cal", "+    endDay = " + endDay);
		Log.e("Cal", "+ startTime = " + startTime);
		Log.e("Cal", "+   endTime = " + endTime);
		Log.e("Cal", "+ organizer = " + organizer);
		Log.e("Cal", "+  guestwrt = " + guestsCanModify);
	}
	
	/**
	 * Does this event intersect the given julian day and time range?
	 * 
	 * @param julianDay The display or retrieve julian day.
	 * @param startMinute minutes since midnight
	 * @param endMinute minutes since midnight
	 * @return true if the events times all overlap.
	 */
	public final boolean intersects(int julianDay, int startMinute, int endMinute) {
		// The event must span julianDay. If it ends that day, its end must reach startMinute, and
		// an end exactly at startMinute counts only for a zero-length single-day event. If it
		// starts that day, it must start by endMinute. Example: day 10, times 540..600, queried
		// with 600..660, gives false, because the event only touches the window. A zero-length
		// event at 600 gives true.
		return endDay >= julianDay
				&& startDay <= julianDay
				&& (endDay != julianDay || endTime >= startMinute
						&& (endTime != startMinute || startTime == endTime
						&& startDay == endDay))
				&& (startDay != julianDay || startTime <= endMinute);
	}
	
	/**
	 * Adds the event location to the event title, exactly as done on
	 * the calendar displays.
	 * @return event title with location appended if present.
	 */
	public String getTitleAndLocation() {
		// The location is appended unless the title already ends with it. An empty location always
		// matches endsWith, so nothing is appended.
		String text = title.toString();
		if (location != null) {
			String loc = location.toString();
			if (!text.endsWith(loc)) {
				text += ", " + loc;
			}
		}

		return text;
	}

	public void setStartMillis(long startMillis) {
		this.startMillis = startMillis;
	}

	/**
	 * This returns the millis of the event in local (that is, its original) time.  Use
	 * {@link #getStartAbsoluteMillis()} to get real time.
	 * @see net.ixsaza.pi3.data.model.BaseTimedModel#getStartMillis()
	 */
	@Override
	public long getStartMillis() {
		return startMillis;
	}

	@Override
	public long getMillis() {
		return startMillis;
	}

	public void setEndMillis(long endMillis) {
		this.endMillis = endMillis;
	}

	@Override
	public long getEndMillis() {
		return endMillis;
	}

	private long adjustTz(long millis) {
		// Returns millis unchanged when mTimeZone is empty or equals the device zone id. Otherwise
		// it adds the event-zone offset minus the device-zone offset, both taken at that instant.
		// With an event zone of UTC+2 and a device zone of UTC, two hours are added.
		// TimeZone.getTimeZone maps an unknown id to GMT.
		if (!TextUtils.isEmpty(mTimeZone)) {
			TimeZone tzDefault = TimeZone.getDefault();
			if (!tzDefault.getID().equals(mTimeZone)) {
				TimeZone tzEvent = TimeZone.getTimeZone(mTimeZone);
				millis += (tzEvent.getOffset(millis) - tzDefault.getOffset(millis));
			}
		}
		return millis;
	}
	
	public long getStartAbsoluteMillis() {
		return adjustTz(startMillis);
	}

	public long getEndAbsoluteMillis() {
		return adjustTz(endMillis);
	}
	
	private void calculateAbsoluteTime() {
		// The shift is computed once from the start and applied to both ends. Results below 0 gain
		// MINUTES_IN_DAY and results above it lose it: startTime 60 with a shift of -120 gives
		// -60, which wraps to MINUTES_IN_DAY - 60. A result equal to MINUTES_IN_DAY is kept as is.
		int adjMinutes = (int)((adjustTz(startMillis) - startMillis) / 60000);
		
		startAbsoluteTime = startTime + adjMinutes;
		if (startAbsoluteTime < 0) {
			startAbsoluteTime += MainViewXDay.MINUTES_IN_DAY;
		} else if (startAbsoluteTime > MainViewXDay.MINUTES_IN_DAY) {
			startAbsoluteTime -= MainViewXDay.MINUTES_IN_DAY;
		}
		
		endAbsoluteTime = endTime + adjMinutes;
		if (endAbsoluteTime < 0) {
			endAbsoluteTime += MainViewXDay.MINUTES_IN_DAY;
		} else if (endAbsoluteTime > MainViewXDay.MINUTES_IN_DAY) {
			endAbsoluteTime -= MainViewXDay.MINUTES_IN_DAY;
		}
	}
	
	public int getStartAbsoluteTime() {
		// Computed once and then cached. Changing startMillis, startTime or mTimeZone afterwards
		// does not reset the cached values.
		if (startAbsoluteTime == -1) {
			calculateAbsoluteTime();
		}
		return startAbsoluteTime;
	}
	
	public int getEndAbsoluteTime() {
		if (endAbsoluteTime == -1) {
			calculateAbsoluteTime();
		}
		return endAbsoluteTime;
	}

	@Override
	public boolean drawAsAllDay() {
		// Same rule as the dispAllday projection column: flagged all-day, or lasting at least
		// DAY_IN_MILLIS. A 09:00 to 09:00 next-day event counts; 09:00 to 08:59 next day does not.
		return allDay || endMillis - startMillis >= DateUtils.DAY_IN_MILLIS;
	}
}
