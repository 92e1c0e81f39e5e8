/*
 * Synchronizes calendar events in both directions between the device calendar provider and Google
 * Calendar. syncEvents drives one pass: it lists changed server events per calendar, pushes new
 * and deleted device rows to the server, writes server changes into provider rows, then pushes the
 * remaining dirty rows with the server's sequence numbers. deviceToServer and serverToDevice
 * translate a provider row and its reminder and attendee sub-rows to and from an API Event. Both
 * use the engine's shared calendar and event-to-calendar indexes, which
 * getEventsModifiedDeletedAfter fills and so must run first. Server requests are queued into
 * BatchRequests whose callbacks append provider operations to a shared list, and applyChanges
 * flushes that list after each batch executes.
 */
package net.ixsaza.pi3.sync.net.google.calendar.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.ixsaza.pi3.provider.calendar.CalendarProvider2;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.sync.net.google.calendar.GCalSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class ModelGCalEvent {
	/**
	 * Columns read from event rows. Below API 14 the end time zone column does not exist, so
	 * eventTimezone is listed a second time in its place; deviceToServer reads the same fallback
	 * name.
	 */
	public final static String[] PROJECTION_EVENT;
	
	/**
	 * Event status strings of the server API. statusServerToDevice and statusDeviceToServer map
	 * them to the provider codes 2, 0 and 1.
	 */
	public final static String STATUS_DELETED = "cancelled";
	public final static String STATUS_TENTATIVE = "tentative";
	public final static String STATUS_CONFIRMED = "confirmed";
	
	/**
	 * Reminder method strings of the server API, mapped to provider codes 1 for popup, 2 for email
	 * and 3 for sms by the reminderMethod converters.
	 */
	public final static String METHOD_POPUP = "popup";
	public final static String METHOD_EMAIL = "email";
	public final static String METHOD_SMS = "sms";
	
	/**
	 * Attendee response status strings of the server API, used only by the attendeeStatus
	 * converters.
	 */
	private static final String ATTENDEE_STATUS_INVITED = "needsAction";
	private static final String ATTENDEE_STATUS_ACCEPTED = "accepted";
	private static final String ATTENDEE_STATUS_DECLINED = "declined";
	private static final String ATTENDEE_STATUS_TENTATIVE = "tentative";	

	static {
		PROJECTION_EVENT = new String[] {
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
			Utils.isAPI(14) ? "eventEndTimezone" : "eventTimezone",
			"original_sync_id",
			"originalInstanceTime",
			"originalAllDay",
			"eventStatus",
			"availability",
			"description",
			"accessLevel",
			"dirty",
			"deleted"
		};
	}

	/**
	 * Provider row _id of the event, used by the batch callbacks to clear its dirty flag.
	 */
	public long mLocalId;
	/**
	 * Server calendar id, which is the key side of parent.mCalendarIndex, not the provider
	 * calendar_id.
	 */
	public String mCalendarId;
	/**
	 * The server-side form of the event, sent in insert and update requests.
	 */
	public Event mEvent;
	
	public ModelGCalEvent(Event event, String calendarId, long localId) {
		mEvent = event;
		mCalendarId = calendarId;
		mLocalId = localId;
	}
	
	/**
	 * Every call builds a new Uri.Builder, so callers can append a row id path without changing
	 * other URIs. The account type matches the account_type filter used in this class's queries.
	 */
	static Uri.Builder getContentUri() {
		return PIOwnCalendarContract.Events.CONTENT_URI.buildUpon()
			.appendQueryParameter("account_name", "Google Calendar")
			.appendQueryParameter("account_type", "net.ixsaza.gcal")
			.appendQueryParameter("caller_is_syncadapter", "true");
	}
	
	/**
	 * Same account and sync-adapter parameters as getContentUri, but for reminder rows.
	 */
	static Uri.Builder getRemindersUri() {
		return PIOwnCalendarContract.Reminders.CONTENT_URI.buildUpon()
			.appendQueryParameter("account_name", "Google Calendar")
			.appendQueryParameter("account_type", "net.ixsaza.gcal")
			.appendQueryParameter("caller_is_syncadapter", "true");
	}

	/**
	 * Same account and sync-adapter parameters as getContentUri, but for attendee rows.
	 */
	static Uri.Builder getAttendeesUri() {
		return PIOwnCalendarContract.Attendees.CONTENT_URI.buildUpon()
			.appendQueryParameter("account_name", "Google Calendar")
			.appendQueryParameter("account_type", "net.ixsaza.gcal")
			.appendQueryParameter("caller_is_syncadapter", "true");
	}
	
	/**
	 * Returns null when the row's calendar_id has no server calendar in parent.mCalendarIndex.
	 * syncEvents skips such rows, so they stay dirty.
	 */
	public static ModelGCalEvent deviceToServer(GCalSyncEngine parent, ParcelableEntity device) {
		ContentValues cv = device.getEntityValues();
		
		long localId = cv.getAsLong("_id");

		Event server = new Event();
		String syncId = cv.getAsString("_sync_id");
		// A row never sent to the server has no sync id, so the Event is sent without one.
		// InsertCallback later stores the id the server returns.
		if (!TextUtils.isEmpty(syncId)) {
			server.setId(syncId);
		}
		
		server.setSummary(cv.getAsString("title"));
		server.setLocation(cv.getAsString("eventLocation"));
		
		boolean allDay = cv.getAsInteger("allDay") == 1;

		long dateStart = cv.getAsLong("dtstart");
		
		long dateEnd;
		// dtend counts only when it is present and non-zero. Recurring rows written by
		// serverToDevice carry a null dtend and a duration instead.
		if (cv.get("dtend") != null && cv.getAsLong("dtend") != 0L) {
			dateEnd = cv.getAsLong("dtend");
		} else {
			String duration = cv.getAsString("duration");
			if (!TextUtils.isEmpty(duration)) {
				UtilsRRule.Duration dur = new UtilsRRule.Duration();
				// In this case the end is dtstart plus the parsed duration in milliseconds.
				dur.parse(duration);
				dateEnd = dateStart + dur.getMillis(); 
			} else {
				// Default length of 30 minutes
				dateEnd = dateStart + 1000*60*30L;
			}
		}
		
		// All-day events use UTC on both ends. A timed event with no end zone reuses its start
		// zone, and below API 14 both reads hit eventTimezone.
		String tzStart = allDay ? "UTC" : cv.getAsString("eventTimezone");
		String tzEnd = allDay ? "UTC" : cv.getAsString(
			Utils.isAPI(14) ? "eventEndTimezone" : "eventTimezone");
		if (TextUtils.isEmpty(tzEnd))
			tzEnd = tzStart;

		EventDateTime start = new EventDateTime();
		EventDateTime end = new EventDateTime();
		// All-day events send date-only values, while timed events send an instant plus a zone.
		// For example, an all-day row whose dtstart is midnight UTC of a day is sent as that day's
		// YYYY-MM-DD string.
		if (allDay) {
			start.setDate(allDayDeviceToServer(dateStart));
			end.setDate(allDayDeviceToServer(dateEnd));
		} else {
			start.setDateTime(new DateTime(dateStart));
			start.setTimeZone(tzStart);
			end.setDateTime(new DateTime(dateEnd));
			end.setTimeZone(tzEnd);
		}
		server.setStart(start);
		server.setEnd(end);
		
		String rrule = cv.getAsString("rrule");
		if (!TextUtils.isEmpty(rrule)) {
			ArrayList<String> rrules = new ArrayList<String>();
			// Only one recurrence line is sent, built by UtilsRRule from the row's stored rule.
			rrules.add(UtilsRRule.stringToRRuleString(rrule));
			server.setRecurrence(rrules);
		}
		
		// Status is set only when the column holds a value. Code 2 maps to cancelled, 0 to
		// tentative, and anything else to confirmed.
		if (cv.get("eventStatus") != null)
			server.setStatus(statusDeviceToServer(cv.getAsInteger("eventStatus")));
		
		String originalSyncId = cv.getAsString("original_sync_id");
		server.setRecurringEventId(originalSyncId);
		// For an exception row, the parent's sync id and the original instance time identify the
		// occurrence it replaces. The original time is sent as a date when originalAllDay is 1.
		if (!TextUtils.isEmpty(originalSyncId)) {
			long originalDate = cv.getAsLong("originalInstanceTime");
			
			boolean originalAllDay = cv.getAsInteger("originalAllDay") == 1;
			
			EventDateTime originalServer = new EventDateTime();
			if (originalAllDay)
				originalServer.setDate(allDayDeviceToServer(originalDate));
			else {
				originalServer.setDateTime(new DateTime(originalDate));
			}
			
			server.setOriginalStartTime(originalServer);
		}
		
		String description = cv.getAsString("description");
		// An empty description is sent as null rather than as an empty string.
		if (TextUtils.isEmpty(description))
			description = null;
		server.setDescription(description);
		
		long calendarId = cv.getAsLong("calendar_id");
		// mCalendarIndex maps server calendar ids to provider calendar ids, so this lookup runs by
		// value.
		if (!parent.mCalendarIndex.containsValue(calendarId)) {
			Log.e("PIA3", "Cannot find calendar with ID " + calendarId + " on server");
			return null;
		}
		
		String serverCalendarId = parent.mCalendarIndex.getKeyByValue(calendarId);
		
		ArrayList<ContentValues> deviceReminders = device.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI);
		// When the row has reminders, the calendar defaults are turned off and the rows become
		// overrides. When it has none, no Reminders object is set.
		if (deviceReminders.size() != 0) {
			Event.Reminders reminders = new Event.Reminders();
			reminders.setUseDefault(false);
			
			List<EventReminder> values = new ArrayList<EventReminder>();
			for (ContentValues cvReminder : deviceReminders) {
				EventReminder reminder = new EventReminder();
				reminder.setMethod(reminderMethodDeviceToServer(cvReminder.getAsInteger("method")));
				reminder.setMinutes(cvReminder.getAsInteger("minutes"));
				values.add(reminder);
			}
			
			reminders.setOverrides(values);
			server.setReminders(reminders);
		}
		
		ArrayList<ContentValues> deviceAttendees = device.getSubValues(PIOwnCalendarContract.Attendees.CONTENT_URI);
		// Each attendee row maps its name, email, response status and optional flag. A status code
		// outside the four known ones is sent as null.
		if (deviceAttendees.size() != 0) {
			List<EventAttendee> attendees = new ArrayList<EventAttendee>();
			for (ContentValues cvAttendee : deviceAttendees) {
				EventAttendee attendee = new EventAttendee();
				attendee.setDisplayName(cvAttendee.getAsString("attendeeName"));
				attendee.setEmail(cvAttendee.getAsString("attendeeEmail"));
				attendee.setResponseStatus(attendeeStatusDeviceToServer(cvAttendee.getAsInteger("attendeeStatus")));
				attendee.setOptional(attendeeTypeDeviceToServer(cvAttendee.getAsInteger("attendeeType")));
				attendees.add(attendee);
			}
			
			server.setAttendees(attendees);
		}

		return new ModelGCalEvent(server, serverCalendarId, localId);
	}
	
	/**
	 * Builds a provider row plus reminder and attendee sub-rows from a server Event. Returns null
	 * when the recurrence fails CalendarProvider2's validation or when the event's calendar is
	 * missing from the engine's indexes. The event id must already be in
	 * parent.mEventCalendarIndex, which getEventsModifiedDeletedAfter fills.
	 */
	public static ParcelableEntity serverToDevice(GCalSyncEngine parent, Event server, long localId) {
		ContentValues cv = new ContentValues();
		
		cv.put("title", server.getSummary());
		cv.put("eventLocation", server.getLocation());
		
		String deviceRrule = null;
		List<String> serverRrules = server.getRecurrence();
		if (serverRrules != null && serverRrules.size() != 0) {
			// Only the first line starting with RRULE: is converted; any other recurrence lines
			// are not carried to the row.
			for (String serverRrule : serverRrules) {
				if (serverRrule.startsWith("RRULE:")) {
					deviceRrule = UtilsRRule.rruleStringToString(serverRrule);
					break;
				}
			}
		}

		EventDateTime serverStart = server.getStart();
		EventDateTime serverEnd = server.getEnd();
		// A start that has a date and no date-time marks an all-day event.
		boolean allDay = serverStart.getDate() != null;

		long dateStart;
		long dateEnd;
		
		if (allDay) {
			// Server dates become midnight GMT of the same calendar day through
			// allDayServerToDevice.
			dateStart = allDayServerToDevice(serverStart.getDate());
			dateEnd = allDayServerToDevice(serverEnd.getDate());
			Log.i("PIA3", "All-day event from " + serverStart.getDate().toStringRfc3339() + " to " + serverEnd.getDate().toStringRfc3339());
			Log.i("PIA3", "Converted to " + dateStart + " to " + dateEnd);
			
			if (!TextUtils.isEmpty(deviceRrule)) {
				Log.i("PIA3", "This event was recurring");
			}
			
			// All-day rows are stored with UTC zones, which matches the UTC that deviceToServer
			// uses when sending them back.
			cv.put("eventTimezone", "UTC");
			if (Utils.isAPI(14))
				cv.put("eventEndTimezone", "UTC");
		} else {
			dateStart = serverStart.getDateTime().getValue();
			dateEnd = serverEnd.getDateTime().getValue();
		
			cv.put("eventTimezone", serverStart.getTimeZone());
			if (Utils.isAPI(14))
				cv.put("eventEndTimezone", serverEnd.getTimeZone());
		}
		
		cv.put("dtstart", dateStart);
		// Non-recurring rows keep dtend and clear duration. Recurring rows get a null dtend and a
		// duration that UtilsRRule computes from the first instance's start and end.
		if (TextUtils.isEmpty(deviceRrule)) {
			cv.put("dtend", dateEnd);
			cv.putNull("duration");
		} else {
			cv.putNull("dtend");
			cv.put("duration", UtilsRRule.getDuration(dateStart, dateEnd, allDay));
		}
		cv.put("allDay", allDay ? 1 : 0);
		
		cv.put("rrule", deviceRrule);
		// The row is checked before any further work, so an invalid rule drops the whole event
		// from this sync.
		if (!CalendarProvider2.validateRecurrenceRule(cv)) {
			return null;
		}
		
		if (server.getStatus() != null)
			cv.put("eventStatus", statusServerToDevice(server.getStatus()));
		
		// For an exception, original_sync_id holds the series' server id. The original start is
		// stored as raw milliseconds, and originalAllDay is set when the server gave a date.
		if (!TextUtils.isEmpty(server.getRecurringEventId())) {
			cv.put("original_sync_id", server.getRecurringEventId());
			
			EventDateTime serverOriginal = server.getOriginalStartTime();
			boolean originalAllDay = false;
			long originalDate;
			if (serverOriginal.getDate() == null) {
				originalDate = serverOriginal.getDateTime().getValue();
			} else {
				originalAllDay = true;
				originalDate = serverOriginal.getDate().getValue();
			}
			
			cv.put("originalAllDay", originalAllDay ? 1 : 0);
			cv.put("originalInstanceTime", originalDate);
		} else {
			// Regular events get original_sync_id cleared explicitly, so an update overwrites any
			// earlier value.
			cv.putNull("original_sync_id");
		}
		
		cv.put("description", server.getDescription());
		
		// Two lookups map the event to its server calendar and then to the provider calendar_id. A
		// miss in either one drops the event.
		if (!parent.mEventCalendarIndex.containsKey(server.getId())) {
			Log.e("PIA3", "Cannot find calendar for event with ID " + server.getId() + " on server");
			return null;
		}
		String serverCalendarId = parent.mEventCalendarIndex.get(server.getId());
		if (!parent.mCalendarIndex.containsKey(serverCalendarId)) {
			Log.e("PIA3", "Cannot find calendar with ID " + serverCalendarId + " on server");
			return null;
		}
		cv.put("calendar_id", parent.mCalendarIndex.get(serverCalendarId).longValue());
		
		// Rows written from server data are marked clean, so getModifiedEvents does not return
		// them for pushing back.
		cv.put("dirty", 0);
		
		cv.put("_sync_id", server.getId());
		
		ParcelableEntity entity = new ParcelableEntity(cv);
		
		Event.Reminders reminders = server.getReminders();
		// Override reminders are used unless they are absent or useDefault is set; in that case
		// the calendar's defaults from parent.mCalendarRemindersIndex are copied. A null Reminders
		// leaves the event with no reminder rows.
		if (reminders != null) {
			List<EventReminder> values = reminders.getOverrides();
			if (values == null || reminders.getUseDefault())
				values = parent.mCalendarRemindersIndex.get(serverCalendarId);
			
			if (values != null) {
				for (EventReminder reminder : values) {
					ContentValues deviceReminder = new ContentValues();
					deviceReminder.put("minutes", reminder.getMinutes());
					deviceReminder.put("method", reminderMethodServerToDevice(reminder.getMethod()));
					entity.addSubValue(PIOwnCalendarContract.Reminders.CONTENT_URI, deviceReminder);
				}
			}
		}
		
		List<EventAttendee> attendees = server.getAttendees();
		if (attendees != null) {
			for (EventAttendee attendee : attendees) {
				ContentValues deviceAttendee = new ContentValues();
				deviceAttendee.put("attendeeName", attendee.getDisplayName());
				deviceAttendee.put("attendeeEmail", attendee.getEmail());
				// Each conversion has its own try block, so a failure drops only that column. For
				// the type, a null Boolean from getOptional throws when it is unboxed.
				try {
					deviceAttendee.put("attendeeStatus", attendeeStatusServerToDevice(attendee.getResponseStatus()));
				} catch (Exception e) {}
				try {
					deviceAttendee.put("attendeeType", attendeeTypeServerToDevice(attendee.getOptional()));
				} catch (Exception e) {}
				entity.addSubValue(PIOwnCalendarContract.Attendees.CONTENT_URI, deviceAttendee);
			}
		}
		
		return entity;
	}

	/**
	 * Requests are grouped into batches that applyChanges flushes whenever the server calendar
	 * changes, before the first recurrence exception, and before the final push. The final push
	 * reads dirty rows again after that flush, so rows inserted earlier in this pass, now clean,
	 * are not sent twice.
	 */
	public static void syncEvents(GCalSyncEngine parent) throws IOException {
		ContentResolver cr = parent.mCtx.getContentResolver();
		
		// A zero last-change time marks an account that has never synced, so device and server
		// deletions are both skipped in this pass.
		boolean firstSync = parent.mAccount.mLastServerChange == 0;
		
		// Fetching all modified and deleted events
		ArrayList<Event> serverEvents = new ArrayList<Event>();
		ArrayList<Event> serverDeletedEvents = new ArrayList<Event>();
		// mLastServerChange is passed as the updatedMin bound. With zero, the listing has no bound
		// and omits cancelled events.
		getEventsModifiedDeletedAfter(parent, parent.mAccount.mLastServerChange, serverEvents, serverDeletedEvents);
		
		// On a first sync, a second listing that includes cancelled events covers the last 20 days
		// (1000*60*60*24*20 = 1,728,000,000 ms). Events already collected by the first listing are
		// skipped by their id.
		if (firstSync) {
			getEventsModifiedDeletedAfter(parent, System.currentTimeMillis() - 1000*60*60*24*20, serverEvents, serverDeletedEvents);
		}
		
		Log.i("PIA3", "GCal: Modified events on server: " + serverEvents.size());
		Log.i("PIA3", "GCal: Deleted events on server: " + serverDeletedEvents.size());
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		BatchRequest batch = parent.mClient.batch();
		
		// Push new device events to server
		ArrayList<ParcelableEntity> modifiedEvents = getModifiedEvents(cr);
		String lastCalendarId = null;
		int addedToServer = 0;
		// Only rows without a sync id are inserted here. Rows that already have one are handled by
		// the server loop or by the final push.
		for (ParcelableEntity entity : modifiedEvents) {
			ContentValues cv = entity.getEntityValues();
			String syncId = cv.getAsString("_sync_id");
			if (!TextUtils.isEmpty(syncId))
				continue;

			ModelGCalEvent model = deviceToServer(parent, entity);
			if (model == null)
				continue;
			// When the target calendar changes, the pending batch and operations are flushed and a
			// new batch is started, so consecutive requests for one calendar share a batch.
			if (lastCalendarId != null && model.mCalendarId != null)
				if (!model.mCalendarId.equals(lastCalendarId)) {
					applyChanges(cr, batch, operations);
					operations.clear();
					batch = parent.mClient.batch();
				}
			lastCalendarId = model.mCalendarId;

			// On success, InsertCallback adds an operation that clears dirty and stores the server
			// id. On failure the row keeps no sync id and is inserted again on the next sync.
			parent.mClient.events().insert(model.mCalendarId, model.mEvent).queue(batch, new InsertCallback(model.mLocalId, model.mCalendarId, operations));
			++addedToServer;
		}
		Log.i("PIA3", "GCal: Pushed to server: " + addedToServer);
		
		// Get device deleted
		if (!firstSync) {
			// Deleted rows are skipped when they have no sync id or when their calendar is not
			// mapped to a server calendar.
			ArrayList<ParcelableEntity> deviceDeleted = getDeletedEvents(cr);
			int deletedOnServer = 0;
			for (ParcelableEntity entity : deviceDeleted) {
				ContentValues cv = entity.getEntityValues();
				String syncId = cv.getAsString("_sync_id");
				long calendarId = cv.getAsLong("calendar_id");
				if (TextUtils.isEmpty(syncId))
					continue;
				if (!parent.mCalendarIndex.containsValue(calendarId))
					continue;

				String serverCalendarId = parent.mCalendarIndex.getKeyByValue(calendarId);
				if (lastCalendarId != null && serverCalendarId != null)
					if (!serverCalendarId.equals(lastCalendarId)) {
						applyChanges(cr, batch, operations);
						operations.clear();
						batch = parent.mClient.batch();
					}
				lastCalendarId = serverCalendarId;
				
				// DeleteCallback removes the provider row only after the server has confirmed the
				// delete.
				parent.mClient.events().delete(serverCalendarId, syncId).queue(batch, new DeleteCallback(syncId, operations, calendarId));
				++deletedOnServer;
			}
			Log.i("PIA3", "GCal: Deleted on server: " + deletedOnServer);
		}
		
		// Applying server-side changes
		// Applying modified events
		int updatedOnDevice = 0;
		int createdOnDevice = 0;
		// exceptionsStarted flips only once. Because modified is sorted with exceptions last, the
		// flush it triggers applies every pending write for regular events before the first
		// exception is handled.
		boolean exceptionsStarted = false;
		for (Event serverEvent : serverEvents) {
			String serverCalendarId = null;
			if (parent.mEventCalendarIndex.containsKey(serverEvent.getId()))
				serverCalendarId = parent.mEventCalendarIndex.get(serverEvent.getId());
			if ((lastCalendarId != null && serverCalendarId != null && !serverCalendarId.equals(lastCalendarId)) || (!exceptionsStarted && !TextUtils.isEmpty(serverEvent.getRecurringEventId()))) {
				if (!exceptionsStarted && !TextUtils.isEmpty(serverEvent.getRecurringEventId()))
					exceptionsStarted = true;
				applyChanges(cr, batch, operations);
				operations.clear();
				batch = parent.mClient.batch();
			}
			lastCalendarId = serverCalendarId;
			
			// Finds the provider row with this server id among this account's synced calendars.
			Cursor c = cr.query(
				getContentUri().build(),
				PROJECTION_EVENT,
				"_sync_id=? " +
				"AND calendar_id IN (SELECT _id FROM Calendars WHERE account_type=? AND _sync_id IS NOT NULL)",
				new String[] {serverEvent.getId(), "net.ixsaza.gcal"},
				null
			);
			if (c != null) {
				long id = 0;
				ParcelableEntityIterator deviceEvents = PIOwnCalendarContract.EventsEntity.newEntityIterator(c, cr);
				if (deviceEvents.hasNext()) {
					ParcelableEntity deviceEvent = deviceEvents.next();
					ContentValues deviceCV = deviceEvent.getEntityValues();
					id = deviceCV.getAsLong("_id");
					// Any matching row, even a deleted or dirty one, sets id, which keeps the
					// event from being created again below.
					if (deviceCV.getAsInteger("deleted") != 0) {
						// Deleted on the device: its delete is queued above, so neither copy is written
					} else if (deviceCV.getAsInteger("dirty") != 0) {
						// Device event is dirty, push it to server
						// WARNING: new changes could be overwritten by those we have from device
						ModelGCalEvent newServerEvent = deviceToServer(parent, deviceEvent);
						if (newServerEvent != null)
							parent.mClient.events().update(newServerEvent.mCalendarId, newServerEvent.mEvent.getId(), newServerEvent.mEvent).queue(batch, new UpdateCallback(newServerEvent.mLocalId, operations));
					} else {
						// A clean row takes the server version. Its reminders and attendees are
						// replaced wholesale: all rows for the event are deleted and the server's
						// rows are inserted.
						ParcelableEntity updatedDeviceEvent = serverToDevice(parent, serverEvent, id);
						if (updatedDeviceEvent != null) {
							Uri uri = getContentUri()
								.appendPath("" + id)
								.build();
							operations.add(ContentProviderOperation.newUpdate(uri).withValues(updatedDeviceEvent.getEntityValues()).build());
							
							operations.add(ContentProviderOperation.newDelete(getRemindersUri().build()).withSelection("event_id=" + id, null).build());
							for (ContentValues cv : updatedDeviceEvent.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI)) {
								cv.put("event_id", id);
								operations.add(ContentProviderOperation.newInsert(getRemindersUri().build()).withValues(cv).build());
							}
							
							operations.add(ContentProviderOperation.newDelete(getAttendeesUri().build()).withSelection("event_id=" + id, null).build());
							for (ContentValues cv : updatedDeviceEvent.getSubValues(PIOwnCalendarContract.Attendees.CONTENT_URI)) {
								cv.put("event_id", id);
								operations.add(ContentProviderOperation.newInsert(getAttendeesUri().build()).withValues(cv).build());
							}
							++updatedOnDevice;
						}
					}
				}
				deviceEvents.close();
				
				// Create new event on device
				if (id == 0) {
					// New rows are inserted immediately rather than batched, because the reminder
					// and attendee operations need the row id from the returned Uri.
					ParcelableEntity newDeviceEvent = serverToDevice(parent, serverEvent, id);
					if (newDeviceEvent != null) {
						Uri uri = cr.insert(getContentUri().build(), newDeviceEvent.getEntityValues());
						if (uri != null) {
							String newId = uri.getLastPathSegment();
							for (ContentValues cv : newDeviceEvent.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI)) {
								cv.put("event_id", newId);
								operations.add(ContentProviderOperation.newInsert(getRemindersUri().build()).withValues(cv).build());
							}
							for (ContentValues cv : newDeviceEvent.getSubValues(PIOwnCalendarContract.Attendees.CONTENT_URI)) {
								cv.put("event_id", newId);
								operations.add(ContentProviderOperation.newInsert(getAttendeesUri().build()).withValues(cv).build());
							}
						}
						++createdOnDevice;
					}
				}
			}
		}
		
		Log.i("PIA3", "GCal: Updated on device: " + updatedOnDevice);
		Log.i("PIA3", "GCal: Created on device: " + createdOnDevice);
		if (!firstSync) {
			int deletedOnDevice = 0;
			// Rows are deleted by sync id within the mapped provider calendar. Events whose
			// calendar is not in the indexes are skipped.
			for (Event serverEvent : serverDeletedEvents) {
				Uri uri = getContentUri().build();
				if (parent.mEventCalendarIndex.containsKey(serverEvent.getId())) {
					String serverCalendarId = parent.mEventCalendarIndex.get(serverEvent.getId());
					if (parent.mCalendarIndex.containsKey(serverCalendarId)) {
						operations.add(ContentProviderOperation.newDelete(uri)
							.withSelection("_sync_id=? AND calendar_id=" + String.valueOf(parent.mCalendarIndex.get(serverCalendarId)), new String[] {serverEvent.getId()})
							.build());
						++deletedOnDevice;
					}
				}
			}
			Log.i("PIA3", "GCal: Deleted on device: " + deletedOnDevice);
		}

		// Flushes every server-side change before the final push, so the dirty query below sees
		// the results of this pass.
		applyChanges(cr, batch, operations);
		operations.clear();
		batch = parent.mClient.batch();
		
		// Push remaining device modifications, using the server's sequence numbers
		ArrayList<ParcelableEntity> deviceModified = getModifiedEvents(cr);
		if (deviceModified.size() != 0) {
			for (ParcelableEntity deviceModel : deviceModified) {
				ModelGCalEvent model = deviceToServer(parent, deviceModel);
				if (model != null && !TextUtils.isEmpty(model.mEvent.getId())) {
					// Each event is fetched synchronously to copy its current sequence number into
					// the update. Rows without a server id are left for the insert loop of a later
					// sync.
					Event serverEvent = parent.mClient.events().get(model.mCalendarId, model.mEvent.getId()).execute();
					model.mEvent.setSequence(serverEvent.getSequence());
					parent.mClient.events().update(model.mCalendarId, model.mEvent.getId(), model.mEvent).queue(batch, new UpdateCallback(model.mLocalId, operations));
				}
			}
			// This counts the updates queued, read before execution, not the number that
			// succeeded.
			int updatedOnServer = batch.size();
			applyChanges(cr, batch, operations);
			Log.i("PIA3", "GCal: Updated on server: " + updatedOnServer);
		}
	}
	
	/**
	 * Returns the dirty, non-deleted rows of this account's synced calendars. The list is empty,
	 * never null, when the query yields no cursor.
	 */
	public static ArrayList<ParcelableEntity> getModifiedEvents(ContentResolver cr) {
		ArrayList<ParcelableEntity> models = new ArrayList<ParcelableEntity>();
		
		Cursor c = cr.query(
			getContentUri().build(),
			PROJECTION_EVENT,
			"dirty = 1 AND deleted = 0 " +
			"AND calendar_id IN (SELECT _id FROM Calendars WHERE account_type=? AND _sync_id IS NOT NULL)",
			new String[] {"net.ixsaza.gcal"},
			null
		);
		if (c != null) {
			ParcelableEntityIterator i = PIOwnCalendarContract.EventsEntity.newEntityIterator(c, cr);
			while (i.hasNext()) {
				ParcelableEntity entity = i.next();
				models.add(entity);
			}
			i.close();
			return models;
		}
		
		return models;
	}
	
	/**
	 * Returns rows marked deleted that have a sync id. The iterator gets no resolver, and
	 * syncEvents reads only the entity values of these rows.
	 */
	public static ArrayList<ParcelableEntity> getDeletedEvents(ContentResolver cr) {
		ArrayList<ParcelableEntity> models = new ArrayList<ParcelableEntity>();
		
		Cursor c = cr.query(
			getContentUri().build(),
			PROJECTION_EVENT,
			"deleted = 1 AND _sync_id IS NOT NULL " +
			"AND calendar_id IN (SELECT _id FROM Calendars WHERE account_type=? AND _sync_id IS NOT NULL)",
			new String[] {"net.ixsaza.gcal"},
			null
		);
		if (c != null) {
			ParcelableEntityIterator i = PIOwnCalendarContract.EventsEntity.newEntityIterator(c, (ContentResolver) null);
			while (i.hasNext()) {
				ParcelableEntity entity = i.next();
				models.add(entity);
			}
			i.close();
			return models;
		}
		
		return models;
	}
	
	/**
	 * Lists the events of every calendar in parent.mCalendars, up to 1000 per page, following page
	 * tokens. A date of 0 lists everything without cancelled events; a positive date sets
	 * updatedMin and includes cancelled ones. Each new event is added once, keyed by its id in
	 * parent.mEventCalendarIndex, which also records its calendar for later lookups.
	 */
	public static void getEventsModifiedDeletedAfter(GCalSyncEngine parent, long date, ArrayList<Event> modified, ArrayList<Event> deleted) throws IOException {
		// A time-zone shift of 0 expresses the bound in UTC.
		DateTime dt = new DateTime(date, 0);
		
		for (CalendarListEntry calendar : parent.mCalendars) {
			Events events = null;
			do {
				Calendar.Events.List eventsRequest = parent.mClient.events().list(calendar.getId());
				eventsRequest.setMaxResults(1000);
				if (events != null)
					eventsRequest.setPageToken(events.getNextPageToken());
				if (date != 0)
					eventsRequest.setUpdatedMin(dt);
				eventsRequest.setShowDeleted(date > 0);
				events = eventsRequest.execute();
				if (events == null)
					break;
				
				if (events.getItems() != null) {
					for (Event event : events.getItems()) {
						// Events without a summary are ignored. Ids already in the index are
						// skipped, which removes duplicates across repeated calls.
						if (!TextUtils.isEmpty(event.getSummary()) && !parent.mEventCalendarIndex.containsKey(event.getId())) {
							// Cancelled series and single events go to deleted. Cancelled
							// exceptions stay in modified, so their device row is written with the
							// cancelled status.
							if (STATUS_DELETED.equals(event.getStatus()) && event.getRecurringEventId() == null) {
								deleted.add(event);
							} else {
								modified.add(event);
							}
							parent.mEventCalendarIndex.put(event.getId(), calendar.getId());
						}
					}
				}
			} while (events.getNextPageToken() != null);
		}
		
		// Regular events first, recurrence exceptions after them
		Collections.sort(modified, new Comparator<Event>() {
			@Override
			public int compare(Event lhs, Event rhs) {
				// Pairs in the same group compare as 0, and Collections.sort is stable, so events
				// keep their listing order within each group.
				if (lhs.getRecurringEventId() == null && rhs.getRecurringEventId() == null)
					return 0;
				if (lhs.getRecurringEventId() != null && rhs.getRecurringEventId() != null)
					return 0;
				if (lhs.getRecurringEventId() == null)
					return -1;
				return 1;
			}			
		});
	}
	
	/**
	 * Server requests run before the device operations because the batch callbacks add their row
	 * updates and deletes to this same list while execute() runs. Reversing the two calls would
	 * leave those additions unapplied until the next flush. A failed applyBatch is logged and thrown,
	 * so the sync stops, and the rows stay dirty and are picked up again on the next sync.
	 */
	public static void applyChanges(ContentResolver cr, BatchRequest batch, ArrayList<ContentProviderOperation> operations) throws IOException {
		if (batch.size() != 0) {
			batch.execute();
		}
		
		if (operations.size() != 0) {
			try {
				cr.applyBatch("net.ixsaza.pi3.provider.calendar", operations);
			} catch (Exception e) {
				Log.e("PIA3", "Error while applying changes", e);
				throw new IOException("Error while applying changes", e);
			}
		}
	}
	
	/**
	 * Unknown and null strings map to 1, the confirmed code.
	 */
	public static int statusServerToDevice(String server) {
		if (STATUS_DELETED.equals(server))
			return 2;
		if (STATUS_TENTATIVE.equals(server))
			return 0;
		return 1;
	}
	
	public static String statusDeviceToServer(int device) {
		switch (device) {
			case 2:
				return STATUS_DELETED;
			case 0:
				return STATUS_TENTATIVE;
			default:
				return STATUS_CONFIRMED;
		}
	}

	/**
	 * Popup, unknown and null methods all map to 1.
	 */
	public static int reminderMethodServerToDevice(String server) {
		if (METHOD_EMAIL.equals(server))
			return 2;
		if (METHOD_SMS.equals(server))
			return 3;
		return 1;
	}
	
	public static String reminderMethodDeviceToServer(int device) {
		switch (device) {
			case 2:
				return METHOD_EMAIL;
			case 3:
				return METHOD_SMS;
			default:
				return METHOD_POPUP;
		}
	}

	/**
	 * Reads the year, month and day from the RFC 3339 string and normalizes them in the default
	 * zone. It then passes the result through UtilsDate's Julian day helpers with GMT. For a
	 * string starting YYYY-MM-DD, substring(0,4) is the year, substring(5,7) the month less 1
	 * because Time months start at 0, and substring(8,10) the day. Any parse failure falls back to
	 * the raw millisecond value.
	 */
	public static long allDayServerToDevice(DateTime server) {
		long result;
		
		try {
			String rfc3339 = server.toStringRfc3339();
			Time time = new Time();
			time.year = Integer.parseInt(rfc3339.substring(0, 4));
			time.month = Integer.parseInt(rfc3339.substring(5, 7)) - 1;
			time.monthDay = Integer.parseInt(rfc3339.substring(8, 10));  
			long baseDate = time.normalize(true);
			
			result = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(baseDate), "GMT");
		} catch (Exception e) {
			result = server.getValue();
		}
	
		return result; 
	}
	
	/**
	 * Formats the UTC calendar day of the timestamp as a zero-padded YYYY-MM-DD string, adding 1
	 * because Time months start at 0. A string without a time part yields a date-only DateTime.
	 */
	public static DateTime allDayDeviceToServer(long device) {
		Time time = new Time("UTC");
		time.set(device);
		return new DateTime(String.format("%04d-%02d-%02d", time.year, time.month + 1, time.monthDay));
	}
	
	/**
	 * Codes outside the four known statuses give null.
	 */
	public static String attendeeStatusDeviceToServer(int status) {
		String serverValue;
		switch (status) {
			case PIContract.PIAttendees.ATTENDEE_STATUS_ACCEPTED:
				serverValue = ATTENDEE_STATUS_ACCEPTED;
				break;
			case PIContract.PIAttendees.ATTENDEE_STATUS_DECLINED:
				serverValue = ATTENDEE_STATUS_DECLINED;
				break;
			case PIContract.PIAttendees.ATTENDEE_STATUS_INVITED:
				serverValue = ATTENDEE_STATUS_INVITED;
				break;
			case PIContract.PIAttendees.ATTENDEE_STATUS_TENTATIVE:
				serverValue = ATTENDEE_STATUS_TENTATIVE;
				break;
			default:
				serverValue = null;
				break;
		}
		return serverValue;
	}
	/**
	 * Null or unknown strings give ATTENDEE_STATUS_NONE.
	 */
	public static int attendeeStatusServerToDevice(String status) {
		int deviceValue = PIContract.PIAttendees.ATTENDEE_STATUS_NONE;
		if (status != null) {
			if (status.equals(ATTENDEE_STATUS_INVITED))
				deviceValue = PIContract.PIAttendees.ATTENDEE_STATUS_INVITED;
			else if (status.equals(ATTENDEE_STATUS_DECLINED))
				deviceValue = PIContract.PIAttendees.ATTENDEE_STATUS_DECLINED;
			else if (status.equals(ATTENDEE_STATUS_TENTATIVE))
				deviceValue = PIContract.PIAttendees.ATTENDEE_STATUS_TENTATIVE;
			else if (status.equals(ATTENDEE_STATUS_ACCEPTED))
				deviceValue = PIContract.PIAttendees.ATTENDEE_STATUS_ACCEPTED;
		}
		return deviceValue;
	}
	
	/**
	 * Only TYPE_OPTIONAL maps to true; every other type is sent as not optional.
	 */
	public static boolean attendeeTypeDeviceToServer(int type) {
		boolean serverValue;
		switch (type) {
			case PIContract.PIAttendees.TYPE_OPTIONAL:
				serverValue = true;
				break;
			default:
				serverValue = false;
				break;
		}
		return serverValue;
	}
	public static int attendeeTypeServerToDevice(boolean optional) {
		return optional ? PIContract.PIAttendees.TYPE_OPTIONAL : PIContract.PIAttendees.TYPE_REQUIRED;
	}
	
	/**
	 * Runs while the batch executes inside applyChanges. The operation it adds is applied by that
	 * same applyChanges call, right after the batch.
	 */
	static class InsertCallback extends JsonBatchCallback<Event> {
		long mLocalId;
		String mCalendarId;
		ArrayList<ContentProviderOperation> mOperations;
		
		public InsertCallback(long localId, String calendarId, ArrayList<ContentProviderOperation> operations) {
			mLocalId = localId;
			mCalendarId = calendarId;
			mOperations = operations;
		}
		
		@Override
		public void onSuccess(Event result, HttpHeaders responseHeaders) throws IOException {
			Uri uri = getContentUri().appendPath(Long.toString(mLocalId)).build();
			mOperations.add(ContentProviderOperation.newUpdate(uri)
				.withValue("dirty", 0)
				.withValue("_sync_id", result.getId())
				.build());
		}
		
		@Override
		public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
			// A failed insert is only logged, so the row stays dirty and without a sync id.
			Log.w("PIA3", "Insert callback");
			Log.w("PIA3", e.toString());
		}
	}
	
	/**
	 * Clears dirty on success. On failure the row stays dirty and is pushed again on the next
	 * sync.
	 */
	static class UpdateCallback extends JsonBatchCallback<Event> {
		long mLocalId;
		ArrayList<ContentProviderOperation> mOperations;
		
		public UpdateCallback(long localId, ArrayList<ContentProviderOperation> operations) {
			mLocalId = localId;
			mOperations = operations;
		}
		
		@Override
		public void onSuccess(Event result, HttpHeaders responseHeaders) throws IOException {
			Uri uri = getContentUri().appendPath(Long.toString(mLocalId)).build();
			mOperations.add(ContentProviderOperation.newUpdate(uri)
				.withValue("dirty", 0)
				.build());
		}
		
		@Override
		public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
			Log.w("PIA3", "Update callback");
			Log.w("PIA3", e.toString());
		}
	}
	
	/**
	 * On success, adds a delete limited to rows that have this sync id and provider calendar_id
	 * and are still marked deleted. On failure it only logs, so the row is retried on the next
	 * sync.
	 */
	static class DeleteCallback extends JsonBatchCallback<Void> {
		String mUid;
		ArrayList<ContentProviderOperation> mOperations;
		long mCalendarId;
		
		public DeleteCallback(String uid, ArrayList<ContentProviderOperation> operations, long calendarId) {
			mUid = uid;
			mOperations = operations;
			mCalendarId = calendarId;
		}
		
		@Override
		public void onSuccess(Void result, HttpHeaders responseHeaders) throws IOException {
			Uri uri = getContentUri().build();
			mOperations.add(ContentProviderOperation.newDelete(uri)
					.withSelection("_sync_id=? AND deleted=1 AND calendar_id=" + mCalendarId, new String[] {mUid})
					.build());
		}
		
		@Override
		public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
			Log.w("PIA3", "Delete callback");
			Log.w("PIA3", e.toString());
		}
	}
}
