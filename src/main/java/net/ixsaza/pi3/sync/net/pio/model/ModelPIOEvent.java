/*
 * Maps calendar events and their exception instances between a server JSON form and the device
 * calendar provider, and runs a two-way sync of them. The JSON constructor and toJson convert to
 * and from the wire form, while saveToDevice and loadFromDevice convert to and from provider
 * column values. syncEvents first pulls server deletions and changes and writes them into the
 * provider. It then collects dirty and deleted device rows and pushes them to the server as
 * deletes, adds and updates, each split into events and exceptions. The static msCtx is only
 * assigned in syncEvents and is read by the msUpdater callbacks.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONException;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class ModelPIOEvent extends BasePIOModel {
	/**
	 * Keys of the server JSON object, read by the JSON constructor and written by toJson, so
	 * renaming one changes the wire format in both directions.
	 */
	public static final String JSON_CALENDAR = "cal";
	public static final String JSON_TITLE = "title";
	public static final String JSON_ALL_DAY = "isAllDay";
	public static final String JSON_START_DATE = "startDate";
	public static final String JSON_START_DATE_TZ = "startDateTz";
	public static final String JSON_END_DATE = "endDate";
	public static final String JSON_END_DATE_TZ = "endDateTz";
	public static final String JSON_BUSY_STATUS = "busyStatus";
	public static final String JSON_SENSITIVITY = "sensitivity";
	public static final String JSON_ICON = "icon";
	public static final String JSON_COLOR = "color";
	public static final String JSON_NOTE = "note";
    public static final String JSON_LOCATION = "location";
	public static final String JSON_EX_EVENT_UID = "event";
	public static final String JSON_EX_EVENT_OCCURRENCE = "occurrence";
	public static final String JSON_EX_EVENT_OCCURRENCE_HAS_TIME = "occurrenceHasTime";
	public static final String JSON_EX_IS_DELETED = "isDeleted";
	public static final String JSON_RECUR = "recurrence";
	public static final String JSON_TAGS = "tags";
	
	/**
	 * Server busy-status codes. availabilityServerToDevice sends only BUSY to device value 0 and
	 * every other code to 1, so TENTATIVE and OUT_OF_OFFICE come back from the device as FREE.
	 */
	public static final int BUSY_STATUS_BUSY = 0;
	public static final int BUSY_STATUS_FREE = 1;
	public static final int BUSY_STATUS_TENTATIVE = 2;
	public static final int BUSY_STATUS_OUT_OF_OFFICE = 3;
	
	String mCalendarUid;
	String mTitle;
	boolean mAllDay;
    /**
     * Start and end in milliseconds, the same values written to and read from the dtstart and
     * dtend columns.
     */
    long mStartDate;
    long mEndDate;
	String mStartDateTz;
	String mEndDateTz;
	int mBusyStatus;
	PIJSONArray mTags;
	int mSensitivity;
	String mNote;
	String mIcon;
	String mColor;
	ModelPIORecur mRecur;
	/**
	 * A non-empty value marks this object as an exception of the recurring event with that uid;
	 * toJson, saveToDevice and syncEvents all branch on it.
	 */
	String mOriginalUid;
    boolean mOriginalHasTime;
    /**
     * Start of the overridden occurrence in milliseconds, stored as originalInstanceTime on the
     * device.
     */
    long mOriginalInstanceTime;
    boolean mOriginalIsDeleted;
	
    public String getTitle(){
        return mTitle;
    }

    public long getStartDate(){
        return mStartDate;
    }

    public long getEndDate(){
        return mEndDate;
    }

    @Override
    public String getLogType(){
        return "event";
    }

    @Override
    public String getLogName(){
        return mTitle;
    }

	
	// === INITIALISATION ===
	public ModelPIOEvent(){
		super();
	}
	
	public ModelPIOEvent(PIJSONObject json){
		// Each key is read only when present, so a missing key leaves the default (null, false or
		// 0). Any exception is logged and the partly filled object is kept, with fields read
		// before the failing key still set.
		super(json);

		try {
			if (json.has(JSON_CALENDAR)) mCalendarUid = json.getString(JSON_CALENDAR);
			if (json.has(JSON_TITLE)) mTitle = json.getString(JSON_TITLE);
			if (json.has(JSON_ALL_DAY)) mAllDay = json.getInt(JSON_ALL_DAY) == 1 ? true : false;
			if (json.has(JSON_EX_EVENT_UID)){
				// Exception
				if (json.has(JSON_START_DATE)) mStartDate = PIOUtils.stringToDate(
						json.getString(JSON_START_DATE), true);
				if (json.has(JSON_END_DATE)) mEndDate = PIOUtils.stringToDate(
						json.getString(JSON_END_DATE), true);
			}
			else{
				// Event
				if (json.has(JSON_START_DATE)) mStartDate = PIOUtils.stringToDate(
						json.getString(JSON_START_DATE), true);
				if (json.has(JSON_END_DATE)) mEndDate = PIOUtils.stringToDate(
						json.getString(JSON_END_DATE), true);
				// Only non-exception all-day events are snapped to whole days; exception dates are
				// kept as parsed.
				if (mAllDay){
					// Only date, calculate number of days
					int days = (int)((mEndDate - mStartDate + 86400000L - 1000L) / 86400000L);
					mEndDate = mStartDate + days * 86400000L;
				}
			}
			if (json.has(JSON_START_DATE_TZ)) mStartDateTz = json.getString(JSON_START_DATE_TZ);
			if (json.has(JSON_END_DATE_TZ)) mEndDateTz = json.getString(JSON_END_DATE_TZ);
			if (json.has(JSON_BUSY_STATUS)) mBusyStatus = json.getInt(JSON_BUSY_STATUS);
			if (json.has(JSON_TAGS)) mTags = json.getJSONArray(JSON_TAGS);
			if (json.has(JSON_SENSITIVITY)) mSensitivity = json.getInt(JSON_SENSITIVITY);
			if (json.has(JSON_NOTE)) mNote = json.getString(JSON_NOTE);
			if (json.has(JSON_ICON)) mIcon = json.getString(JSON_ICON);
			if (json.has(JSON_COLOR)) mColor = json.getString(JSON_COLOR);
			
			// Exception overrides
			if (json.has(JSON_EX_EVENT_UID)) mOriginalUid = json.getString(JSON_EX_EVENT_UID);
			if (json.has(JSON_EX_EVENT_OCCURRENCE_HAS_TIME)) mOriginalHasTime = json.getInt(JSON_EX_EVENT_OCCURRENCE_HAS_TIME) == 1 ? true : false;
			if (json.has(JSON_EX_EVENT_OCCURRENCE)) mOriginalInstanceTime = PIOUtils.stringToDate(
					json.getString(JSON_EX_EVENT_OCCURRENCE), true);
			if (json.has(JSON_EX_IS_DELETED)) mOriginalIsDeleted = json.getInt(JSON_EX_IS_DELETED) == 1 ? true : false;
			
			// Recurrence
			if (json.has(JSON_RECUR)){
				// The recurrence is parsed relative to the start time, so it must come after
				// mStartDate has been read above.
				Time start = new Time();
				start.set(mStartDate);
				mRecur = new ModelPIORecur(json.getJSONObject(JSON_RECUR), start);
			}
		} catch (Exception e) {
			Log.e("PIA3", "", e);		
		}
	}
	
	@Override
	public PIJSONObject toJson(){
		// Whatever the base class put is kept. Any failure below is logged and the object is
		// returned with the keys written so far.
		PIJSONObject result = super.toJson();
		try {
			// Only plain events carry a calendar uid; exceptions are tied to their master through
			// JSON_EX_EVENT_UID instead.
			if (TextUtils.isEmpty(mOriginalUid)) result.put(JSON_CALENDAR, mCalendarUid);
			// An empty or null title is sent as "..." so the server always receives a non-empty
			// title.
			result.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
			if (TextUtils.isEmpty(mOriginalUid)){
				// Event
				result.put(JSON_START_DATE, PIOUtils.dateToString(mStartDate, true));
				result.put(JSON_END_DATE, PIOUtils.dateToString(mEndDate, true));
			}
			else{
				// Exception
				result.put(JSON_START_DATE, PIOUtils.dateToString(mStartDate, true));
				result.put(JSON_END_DATE, PIOUtils.dateToString(mEndDate, true));
			}
			// Both timezone fields come from the object as they stand, even though loadFromDevice
			// only fills mStartDateTz.
			result.put(JSON_START_DATE_TZ, mStartDateTz);
			result.put(JSON_END_DATE_TZ, mEndDateTz);
			result.put(JSON_ALL_DAY, mAllDay ? 1 : 0);
			result.put(JSON_BUSY_STATUS, mBusyStatus);
			result.put(JSON_TAGS, mTags);
			result.put(JSON_SENSITIVITY, mSensitivity);
			result.put(JSON_NOTE, mNote);
			result.put(JSON_ICON, mIcon);
			result.put(JSON_COLOR, mColor);
			// Exception fields are written only for exceptions, mirroring the JSON constructor,
			// which reads them whenever present.
			if (!TextUtils.isEmpty(mOriginalUid)){
				result.put(JSON_EX_EVENT_UID, mOriginalUid);
				result.put(JSON_EX_EVENT_OCCURRENCE, PIOUtils.dateToString(mOriginalInstanceTime, true));
				result.put(JSON_EX_EVENT_OCCURRENCE_HAS_TIME, mOriginalHasTime ? 1 : 0);
				result.put(JSON_EX_IS_DELETED, mOriginalIsDeleted ? 1 : 0);
			}
			if (mRecur != null){
				result.put(JSON_RECUR, mRecur.toJson());
			}
		
		} catch (Exception e) {
			Log.e("PIA3", "", e);		
		}
		
		return result;
	}
	
	// ==== SYNCING ===
    static Context msCtx;
    /**
     * Every provider call in this class goes through this URI, with the sync-adapter parameters
     * for the account named here.
     */
    static Uri EVENTS_URI = PIOwnCalendarContract.Events.CONTENT_URI
		    .buildUpon()
		    .appendQueryParameter("caller_is_syncadapter", "true")
		    .appendQueryParameter("account_name", "PIO Calendar")
		    .appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
		    .build();

	/**
	 * Callbacks that give the provider operation for each event the server accepted. Reminders and
	 * attendees are written directly through msCtx, and only the event row change is returned as
	 * an operation.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator(){

		@Override
		public ContentProviderOperation getCreatedOperation(long accountId,
				BasePIOModel model) {
			// Alarms
			ModelPIOAlarm.createReminders(msCtx, model);

			// Attendees
			ModelPIOAttendee.createAttendees(msCtx, model);
			
			// Add sync flag
			Uri result = EVENTS_URI.buildUpon().appendPath(""+ model.mLocalId).build();
			return ContentProviderOperation.newUpdate(result)
				.withValue("_sync_id", model.mUid)
				.withValue("dirty", 0)
				.build();
		}

		@Override
		public ContentProviderOperation getUpdatedOperation(long accountId,
				BasePIOModel model) {
			// Alarms
			ModelPIOAlarm.deleteReminders(msCtx, model.mUid);
			ModelPIOAlarm.createReminders(msCtx, model);

			// Attendees
			ModelPIOAttendee.deleteAttendees(msCtx, model.mUid);
			ModelPIOAttendee.createAttendees(msCtx, model);

			// Clear sync flag
			Uri result = EVENTS_URI.buildUpon().appendPath(""+ model.mLocalId).build();
			return ContentProviderOperation.newUpdate(result)
				.withValue("dirty", 0)
				.build();
		}

		@Override
		public ContentProviderOperation getDeletedOperation(long accountId,
				String uid) {
			// Alarms
			ModelPIOAlarm.deleteReminders(msCtx, uid);

			// Attendees
			ModelPIOAttendee.deleteAttendees(msCtx, uid);

			// Delete event
			return ContentProviderOperation.newDelete(EVENTS_URI)
					.withSelection("deleted=1 AND _sync_id=?", new String[]{uid})
					.build();				
		}

		@Override
		public String getAuthority() {
			return "net.ixsaza.pi3.provider.calendar";
		}
	};
	
	/**
	 * Maps _sync_id to local _id for all events in calendars of the PIO account type that have a
	 * sync id. The cursor is closed by buildIndexAndCloseCursor.
	 */
	public static BiMap<String, Long> buildEventIndex(ContentResolver cr){
		String where = "calendar_id IN (SELECT _id FROM Calendars WHERE account_type=? AND _sync_id IS NOT NULL)";
		Cursor c = cr.query(EVENTS_URI, new String[]{"_sync_id", "_id"}, where,
				new String[]{PI.PIO_ACCOUNT_TYPE}, null);
		return SyncUtils.buildIndexAndCloseCursor(c);
	}

	public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
		return msUpdater;
	}
	
	/**
	 * Only fills the given values; the caller does the insert or update. Recurring events store
	 * rrule plus duration with dtend null, and single events store dtend with rrule and duration
	 * explicitly null, so an update also clears a previous recurrence.
	 */
	public void saveToDevice(Context ctx, ContentValues values) {
		values.put("_sync_id", mUid);
		values.put("title", mTitle);
		values.put("description", mNote);
		values.put("availability", availabilityServerToDevice(mBusyStatus));
		values.put("allDay", mAllDay ? 1 : 0);
		values.put("dtstart", mStartDate);
		if (mRecur != null){
			values.put("rrule", mRecur.toRfc2445(ctx));
			values.put("duration", UtilsRRule.getDuration(mStartDate, mEndDate, mAllDay));
			values.putNull("dtend");
		}
		else{
			values.putNull("rrule");
			values.putNull("duration");
			values.put("dtend", mEndDate);
		}
		// Only the start timezone is written; mEndDateTz has no device column here.
		values.put("eventTimezone", tzServerToDevice(mStartDateTz));
		values.put("dirty", 0);
		// Any non-zero sensitivity becomes access level 2, and zero becomes 3. loadFromDevice maps
		// 2 back to sensitivity 2 and everything else to 0.
		values.put("accessLevel", mSensitivity != 0 ? 2 : 3);
		
		// Exception fields
		if (!TextUtils.isEmpty(mOriginalUid)){
			values.put("original_sync_id", mOriginalUid);
			values.put("originalInstanceTime", mOriginalInstanceTime);
			values.put("originalAllDay", mAllDay ? 1 : 0);
			values.put("eventStatus", mOriginalIsDeleted ? 2 : 0);
		}
	}
		
	/**
	 * Returns true when the row has no sync id or one starting with "PIO Calendar". Such rows get
	 * a new "PIA_" plus random UUID uid, and syncEvents sends them to the server as additions
	 * rather than updates.
	 */
	public boolean loadFromDevice(PIOSyncEngine parent, ContentValues values, boolean isTemplate) {
		mLocalId = values.getAsLong("_id");
		mUid = values.getAsString("_sync_id");
		boolean isNew = TextUtils.isEmpty(mUid) || mUid.startsWith("PIO Calendar");
		if (isNew){
			mUid = "PIA_" + UUID.randomUUID().toString();
		}
		mTitle = values.getAsString("title");
		mNote = PICalendarContractUtils.cleanNotes(values.getAsString("description"));
		mBusyStatus = availabilityDeviceToServer(values.getAsInteger("availability"));
		mAllDay = values.getAsInteger("allDay") == 1 ? true : false;
		mStartDate = values.getAsLong("dtstart");
		// Recurring rows carry a duration instead of dtend, so the end is the start plus the
		// parsed duration in milliseconds.
		if (values.get("rrule") != null){
			mRecur = ModelPIORecur.fromRfc2445(parent.mCtx, mStartDate, values.getAsString("rrule"));
			// End date from duration
			String duration = values.getAsString("duration");
			UtilsRRule.Duration dur = new UtilsRRule.Duration();
			dur.parse(duration);
			mEndDate = mStartDate + dur.getMillis();
		}
		else{
			mRecur = null;
			mEndDate = values.getAsLong("dtend");
		}
		// For example, an all-day row from midnight to the next midnight becomes start to
		// 23:59:59, a span of 86399000. The JSON constructor's rounding turns that back into one
		// whole day. Spans that go negative or stay under 12 hours after the second is taken off
		// collapse to end equals start.
		if (mAllDay){
			// Don't allow 00:00 - 00:00 dates. Set to the date
			mEndDate -= 1000L;
			if (mEndDate < mStartDate || (Math.abs(mEndDate - mStartDate) < 43200000L)){
				mEndDate = mStartDate;
			}
		}
		mStartDateTz = tzDeviceToServer(values.getAsString("eventTimezone"));
		
		// Sensitivity
		mSensitivity = (values.getAsInteger("accessLevel") != 2) ? 0 : 2;
		
		// Templates skip tags, icon and color, which need extra provider reads keyed by mLocalId.
		if (!isTemplate){
			// Tags
			mTags = loadTagsFromDevice(parent, mLocalId);
			
			// Icons and colors
			ContentResolver cr = parent.mCtx.getContentResolver();
			mIcon = PICalendarContractUtils.loadEventIcon(cr, mLocalId);
			mColor = getServerColor(PICalendarContractUtils.loadEventColor(cr, mLocalId));
		}
		
		// Exception fields
		if (!TextUtils.isEmpty(values.getAsString("original_sync_id"))){
			mOriginalUid = values.getAsString("original_sync_id");
			mOriginalInstanceTime = values.getAsLong("originalInstanceTime");
			mOriginalHasTime = values.getAsInteger("originalAllDay") == 0;
			mOriginalIsDeleted = values.getAsInteger("eventStatus") == 2;
		}
		
		return isNew;
	}
	
	/**
	 * Tag names are turned into device tag ids through parent.mTagIndex, and names missing from
	 * the index are dropped. With null tags, an empty id list is passed to saveEventTags.
	 */
	protected static void saveTagsToDevice(PIOSyncEngine parent, long id,
			PIJSONArray tags, HashMap<Long, ArrayList<Long>> tagIndex){
		ArrayList<Long> tagIds = new ArrayList<Long>();
		if (tags != null){
			for (int i = 0; i < tags.length(); i++){
				try {
					String tag = tags.getString(i);
					if (parent.mTagIndex.containsKey(tag)){
						tagIds.add(parent.mTagIndex.get(tag));
					}
				} catch (PIJSONException e) {
					Log.e("PIA3", "", e);
				}
			}
		}
		
 		ContentResolver cr = parent.mCtx.getContentResolver();
		PICalendarContractUtils.saveEventTags(cr, id, tagIds);
	}
	
	/**
	 * Icon and color are written through separate provider calls for the same event id.
	 */
	protected static void saveIconColorToDevice(PIOSyncEngine parent, long id,
			String icon, int color){
		ContentResolver cr = parent.mCtx.getContentResolver();
		PICalendarContractUtils.saveEventIcon(cr, id, icon);
		PICalendarContractUtils.saveEventColor(cr, id, color);
	}
	
	/**
	 * Reads the event's tag ids from the provider and passes them to the overload below for
	 * filtering.
	 */
	protected PIJSONArray loadTagsFromDevice(PIOSyncEngine parent, long eventId){
		ContentResolver cr = parent.mCtx.getContentResolver();
		return loadTagsFromDevice(parent, PICalendarContractUtils.loadEventTagsAsLong(cr, eventId));
	}

	/**
	 * Keeps only ids that map to a tag name in parent.mTagIndex. Returns null both for null input
	 * and when no id is valid, so toJson then sends a null tag list.
	 */
	protected PIJSONArray loadTagsFromDevice(PIOSyncEngine parent, long[] tags){
		PIJSONArray result = null;
		if (tags != null){
			result = new PIJSONArray();
			
			// Only add valid tags
			for (long id : tags){
				if (parent.mTagIndex.containsValue(id)){
					result.put(parent.mTagIndex.getKeyByValue(id));
				}
			}
		}
		
		if (result != null && result.length() == 0) result = null;
		return result;
	}

	public static void syncEvents(PIOSyncEngine parent) {
		// msCtx must be set before any msUpdater callback runs, because those callbacks read it.
		msCtx = parent.mCtx;
		ContentResolver cr = parent.mCtx.getContentResolver();
		
		// Get calendar owners first
		Cursor c = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI,
				new String[]{"_id", "ownerAccount"},
				null, null, null);
		HashMap<Long, String> calendarOwners = new HashMap<Long, String>();
		if (c != null){
			if (c.moveToFirst()) {
				do {
					calendarOwners.put(c.getLong(0), c.getString(1));
				} while (c.moveToNext());
			}
			c.close();
		}

		// A zero last-change stamp marks the first sync. Deletions are skipped in both directions
		// then, since there is no earlier state to compare against.
		boolean firstSync = parent.mAccount.mLastServerChange == 0;
		
		// Get new server changes
		ArrayList<ModelPIOEvent> serverModified = PIONetUtils.getEvents(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext);
		// Events are added before exceptions and the list is processed in order. A master from the
		// same batch is therefore saved before its exception looks up the master's calendar_id.
		serverModified.addAll(PIONetUtils.getExceptions(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext));
		
		// Get deleted items
		if (!firstSync){
			ArrayList<String> serverDeleted = PIONetUtils.getDeletedEvents(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext);
			serverDeleted.addAll(PIONetUtils.getDeletedExceptions(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext));
			
			parent.endSession(serverDeleted);
			for (String uid : serverDeleted){
				// Removes every local row whose sync id the server reported as deleted, whether it
				// is an event or an exception.
				cr.delete(EVENTS_URI, "_sync_id = ?", new String[]{ uid });
			}
		}
		
		parent.endSession(serverModified);
		
		// Process changes from the server
		HashMap<Long, ArrayList<Long>> tagIndex = PIOUtils.buildEventTagIndex(parent);
		
		for (ModelPIOEvent event : serverModified){
			// Look up local ID
			long id = 0;
			
			// Look up existing ID
			c = cr.query(EVENTS_URI, new String[]{"_id"}, "_sync_id = ?", new String[]{event.getUid()}, null);
			if (c != null){
				if (c.getCount() > 0){
					c.moveToFirst();
					id = c.getLong(0);
				}
				else{
					// Look up existing ID by name and date (prevent duplicates)
					Cursor cByName = cr.query(EVENTS_URI, new String[]{"_id"},
							"title=? AND (_sync_id IS NULL OR _sync_id='') AND dtstart="+ event.getStartDate() +" AND dtend="+ event.getEndDate(),
							new String[]{event.getTitle()}, null);
					if (cByName != null){
						if (cByName.getCount() > 0){
							cByName.moveToFirst();
							id = cByName.getLong(0);
						}
						cByName.close();
					}
				}
				c.close();
			}			
			
			// Save to device
			ContentValues values = new ContentValues();
			event.saveToDevice(parent.mCtx, values);
			
			// Special case for exceptions: Lookup calendar ID by matching exception to master event
			boolean found = false;
			// An exception without its own calendar uid takes the calendar_id of its master event,
			// found by original uid among the rows already on the device.
			if (TextUtils.isEmpty(event.mCalendarUid) && !TextUtils.isEmpty(event.mOriginalUid)){
				// Try to look up calendar id first
				c = cr.query(EVENTS_URI, new String[]{"calendar_id"}, "_sync_id = ?", new String[]{event.mOriginalUid}, null);
				if (c != null){
					if (c.moveToFirst()){
						values.put("calendar_id", c.getLong(0));
						values.put("organizer", calendarOwners.get(c.getLong(0)));
						found = true;
					}
					c.close();
				}
			}
			
			// An event whose calendar is found neither through its master nor in mCalendarIndex is
			// skipped entirely and not written to the device.
			if (found || parent.mCalendarIndex.containsKey(event.mCalendarUid)){
				if (!found){
					long calId = parent.mCalendarIndex.get(event.mCalendarUid);
					values.put("calendar_id", calId);
					values.put("organizer", calendarOwners.get(calId));
				}
				
				if (id == 0){
					try {
						Uri result = cr.insert(EVENTS_URI, values);
						// The new row id is the last path segment of the returned URI; if the
						// insert returns null, id stays 0 and the extra writes below are skipped.
						if (result != null) id = Long.parseLong(result.getLastPathSegment());
					} catch (Exception e) {
						// A failed insert leaves the event unsaved
					}
				}
				else{
					// Update existing event
					Uri result = EVENTS_URI.buildUpon().appendPath(""+ id).build();
					cr.update(result, values, null, null);																																					
				}
				
				// Save tags, icon and color
				if (id != 0){
					saveTagsToDevice(parent, id, event.mTags, tagIndex);
					saveIconColorToDevice(parent, id, event.mIcon, getDeviceColor(event.mColor));
					
					// Mark as nondirty
					ContentValues dirty = new ContentValues();
					dirty.put("dirty", 0);
					Uri result = EVENTS_URI.buildUpon().appendPath(""+ id).build();
					cr.update(result, dirty, null, null);																																					
				}
			}
		}
		
		// Get changed and new objects
		ArrayList<ParcelableEntity> deviceModified = getModifiedEvents(cr);
		ArrayList<ModelPIOEvent> newItems = new ArrayList<ModelPIOEvent>();
		ArrayList<ModelPIOEvent> updatedItems = new ArrayList<ModelPIOEvent>();
		ArrayList<ModelPIOEvent> newExItems = new ArrayList<ModelPIOEvent>();
		ArrayList<ModelPIOEvent> updatedExItems = new ArrayList<ModelPIOEvent>();
		ArrayList<String> deletedItems = new ArrayList<String>();
		ArrayList<String> deletedExItems = new ArrayList<String>();
		
		// Handle deleted events
		if (!firstSync){
			ArrayList<ParcelableEntity> deviceDeleted = getDeletedEvents(cr);
			for (ParcelableEntity item : deviceDeleted){
				// Deleted rows are split by whether they carry an original sync id, which marks an
				// exception.
				String uid = item.getEntityValues().getAsString("_sync_id");
				boolean isEx = !TextUtils.isEmpty(item.getEntityValues().getAsString("original_sync_id"));
				
				if (isEx){
					deletedExItems.add(uid);
				}
				else{
					deletedItems.add(uid);
				}				
			}
		}
		
		for (ParcelableEntity item : deviceModified){
			ModelPIOEvent event = new ModelPIOEvent();
			boolean isNew = event.loadFromDevice(parent, item.getEntityValues(), false);
			// The server calendar uid is found by reverse lookup of the row's calendar_id in
			// mCalendarIndex.
			event.mCalendarUid = parent.mCalendarIndex.getKeyByValue(item.getEntityValues().getAsLong("calendar_id"));
			
			boolean isEx = !TextUtils.isEmpty(item.getEntityValues().getAsString("original_sync_id"));
			if (isEx){
				(isNew ? newExItems : updatedExItems).add(event);
			}
			else{
				(isNew ? newItems : updatedItems).add(event);
			}
		}
		
		// Server calls then run in a fixed order: deletes, then adds, then updates, with events
		// before exceptions in each pair.
		parent.startSession();
		
		// Delete items on server
		PIONetUtils.deleteEvents(parent.mCtx, parent.mSessionInfo, deletedItems, parent.mErrorContext, parent.mAccount.mId);
		PIONetUtils.deleteExceptions(parent.mCtx, parent.mSessionInfo, deletedExItems, parent.mErrorContext, parent.mAccount.mId);
				
		// Add new items on server
		PIONetUtils.addEvents(parent.mCtx, parent.mSessionInfo, newItems, parent.mErrorContext, parent.mAccount.mId);
		PIONetUtils.addExceptions(parent.mCtx, parent.mSessionInfo, newExItems, parent.mErrorContext, parent.mAccount.mId);
		
		// Update updated objects on server
		PIONetUtils.updateEvents(parent.mCtx, parent.mSessionInfo, updatedItems, parent.mErrorContext, parent.mAccount.mId);
		PIONetUtils.updateExceptions(parent.mCtx, parent.mSessionInfo, updatedExItems, parent.mErrorContext, parent.mAccount.mId);
	}

	// Device availability: 0 = busy, 1 = free
	private static int availabilityDeviceToServer(int availability){		
		// Only device value 1 maps to FREE; any other value maps to BUSY.
		int result = BUSY_STATUS_BUSY;
		switch (availability){
		case 1:
			result = BUSY_STATUS_FREE;
			break;
		default:
			result = BUSY_STATUS_BUSY;
			break;
		}
		return result;
	}
	
	/**
	 * Only BUSY maps to device 0; FREE, TENTATIVE, OUT_OF_OFFICE and any other code map to 1.
	 */
	private static int availabilityServerToDevice(int busyStatus){
		int result = 0;
		switch (busyStatus){
		case BUSY_STATUS_BUSY:
			result = 0;
			break;
		default:
			result = 1;
			break;
		}
		return result;
	}

	/**
	 * Columns read for modified events; loadFromDevice reads its values by these names from each
	 * entity.
	 */
	public static final String[] PROJECTION_EVENT = new String[]{
		"_id",
		"_sync_id",
		"calendar_id",
		"title",
		"eventLocation",
		"dtstart",
		"dtend",
		"duration",
		"allDay",
		"rrule",
		"eventTimezone",
		"original_sync_id",
		"originalInstanceTime",
		"originalAllDay",
		"eventStatus",
		"availability",
		"description",
		"accessLevel"};

	/**
	 * Selects rows that are dirty, not deleted, and in calendars of the PIO account type that have
	 * a sync id. The entity iterator is closed after all entities are copied into the list.
	 */
	public static ArrayList<ParcelableEntity> getModifiedEvents(ContentResolver cr) {
		ArrayList<ParcelableEntity> models = new ArrayList<ParcelableEntity>();
		String where = "dirty = 1 AND deleted = 0 AND calendar_id IN " +
				"(SELECT _id FROM Calendars WHERE account_type=? AND _sync_id IS NOT NULL)";
		Cursor c = cr.query(EVENTS_URI, PROJECTION_EVENT, where,
				new String[]{PI.PIO_ACCOUNT_TYPE}, null);
		if (c != null) {
			ParcelableEntityIterator i = PIOwnCalendarContract.EventsEntity
					.newEntityIterator(c, cr);
			while (i.hasNext()) {
				ParcelableEntity entity = i.next();
				models.add(entity);
			}
			i.close();
		}
		return models;
	}

	/**
	 * Only deleted rows that have a sync id are returned, so rows that never reached the server
	 * are not reported. The projection holds just the three columns that syncEvents reads from
	 * these entities.
	 */
	public static ArrayList<ParcelableEntity> getDeletedEvents(ContentResolver cr) {
		ArrayList<ParcelableEntity> models = new ArrayList<ParcelableEntity>();
		String where = "deleted = 1 AND _sync_id IS NOT NULL AND calendar_id IN " +
				"(SELECT _id FROM Calendars WHERE account_type=? AND _sync_id IS NOT NULL)";
		Cursor c = cr.query(EVENTS_URI, new String[]{"_id", "_sync_id", "original_sync_id"}, where,
				new String[]{PI.PIO_ACCOUNT_TYPE}, null);
		if (c != null) {
			ParcelableEntityIterator i = PIOwnCalendarContract.EventsEntity
					.newEntityIterator(c, (ContentResolver) null);
			while (i.hasNext()) {
				ParcelableEntity entity = i.next();
				models.add(entity);
			}
			i.close();
		}
		return models;
	}

}
