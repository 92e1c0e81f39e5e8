/*
 * Implements the event actions: creating, editing, copying, converting, moving, pasting and
 * deleting events, plus quick edits of single fields such as dates, tags, alarms, locations,
 * attendees, colour and icon. Most actions either open an editor or picker activity with
 * startActivityForResult and a request code, with a matching overload or process method that
 * writes the returned values, or they write directly through the content resolver. Repeating
 * events go through a choice among RECUR_THIS, RECUR_ALL and RECUR_THIS_AND_FUTURE: one instance
 * becomes an exception row, a future split becomes a new series plus a truncated old rule, and
 * whole-series changes touch the original row. Writes are gathered into two
 * ContentProviderOperation lists, one for the calendar authority and one for the data authority,
 * applied as batches, and many writes end with Sync.triggerSync.
 */
package net.ixsaza.pi3.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Entity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;

import com.google.ical.values.DateValueImpl;
import com.google.ical.values.RRule;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.UUID;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.controls.activities.ColorSelectionActivity;
import net.ixsaza.pi3.controls.activities.IconSelectionActivity;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.controls.alarm.AlarmConfigureActivity;
import net.ixsaza.pi3.controls.attendee.AttendeesConfigureActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.controls.location.LocationConfigureActivity;
import net.ixsaza.pi3.controls.rrule.RRuleConfigureActivity;
import net.ixsaza.pi3.controls.rrule.RRuleEndConfigureActivity;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.mainview.editors.BaseEditorActivity;
import net.ixsaza.pi3.mainview.editors.EventEditorActivity;
import net.ixsaza.pi3.mainview.editors.TaskEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.ParcelablePair;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.Utils.CookieRunnable;
import net.ixsaza.pi3.shared.Utils.LongArg;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.shared.UtilsRRule.Duration;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIContract.PIAttachments;
import net.ixsaza.pi3contract.provider.PIContract.PIAttendees;
import net.ixsaza.pi3contract.provider.PIContract.PIEventTemplates;
import net.ixsaza.pi3contract.provider.PIContract.PILocations;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract.Attendees;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract.Calendars;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract.Events;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract.Reminders;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Holds only static members, and msLastMove is its only mutable state. The RECUR_* values double
 * as list positions in every recurrence dialog here, so each label array must keep the order this,
 * all, this-and-future.
 */
public class ActionEvent {
	/**
	 * Dialog positions 0, 1 and 2 map straight onto these values: each onClick compares which
	 * against them, and confirmRecur stores the raw position as the cookie.
	 */
	public static final int RECUR_THIS = 0;
	public static final int RECUR_ALL = 1;
	public static final int RECUR_THIS_AND_FUTURE = 2;
	
	/**
	 * Passed to confirmRecur: ACTION_DELETE selects the delete labels, ACTION_MOVE skips the
	 * dialog and forces RECUR_THIS, and any other value, such as ACTION_EDIT, shows the edit
	 * labels.
	 */
	public static final int ACTION_DELETE = 1;
	public static final int ACTION_EDIT = 2;
	public static final int ACTION_MOVE = 3;
	
	/**
	 * Set by processMove to the date chosen in the picker just before the move is applied; being
	 * public and static, the value outlives the call.
	 */
	public static long msLastMove;
	
	/**
	 * Opens the editor with no preset time and no preset duration, both signalled by -1.
	 */
	public static void newEvent(final Activity root, final int day) {
		newEvent(root, day, -1, -1);		
	}

	public static void newEvent(final Activity root, final int day, final int nTime, final int nDuration) {
		newEvent(root, day, nTime, nDuration, 0);
	}
	
	/**
	 * The checks run in order: a usable default calendar first, then
	 * MainActivityUtils.checkDemoLimit on the events table; if either fails, the method returns
	 * without opening the editor. A contactId of 0 and an nTime or nDuration of -1 mean that extra
	 * is not sent at all.
	 */
	public static void newEvent(final Activity root, final int day, final int nTime, final int nDuration, final long contactId) {
		if (!checkForDefaultCalendar(root))
			return;
		
		if (!MainActivityUtils.checkDemoLimit(root, Events.CONTENT_URI))
			return;
		
		Intent intent = new Intent(root, EventEditorActivity.class);
		// A stored default template id of 0 means none, so applyTemplate is requested only for a
		// nonzero id.
		long templateId = Prefs.getInstance(root).getLong("defaultEventTemplate");
		if (templateId != 0)
			intent.putExtra("applyTemplate", templateId);
		if (contactId != 0)
			intent.putExtra("contactId", contactId);
		// A day of 0 or below falls back to today's Julian day, so the editor always receives a
		// day.
		intent.putExtra("day", day <= 0 ? UtilsDate.getTodayJulianDay() : day);
		if (nTime != -1)
			intent.putExtra("minutes", nTime);
		if (nDuration != -1)
			intent.putExtra("duration", nDuration);
		// Request code 201 is shared by every event editor launch in this class; the result comes
		// back to root's onActivityResult.
		root.startActivityForResult(intent, 201);
	}

	/**
	 * Starts an event for today linked to the contact's mId.
	 */
	public static void newEvent(final Activity root, final ModelContact item) {
		newEvent(root, UtilsDate.getTodayJulianDay(), -1, -1, item.mId);
	}

	/**
	 * Returns true when defaultEventCalendar names a calendar that is still listed, or when it can
	 * be reset to one. Calendars are read with visible ones first, so the fallback is the first
	 * row of that order. When the stored id is not found, the pref is overwritten with the
	 * fallback. The fallback is 0 if the query gives no rows or a null cursor, and in that case a
	 * no-calendars dialog is shown and false is returned.
	 */
	public static boolean checkForDefaultCalendar(final Activity root) {
		Prefs prefs = Prefs.getInstance(root);
		long defaultCalendarId = prefs.getLong("defaultEventCalendar");
		long firstCalendarId = 0;
		boolean calendarExists = false;
		
		ContentResolver cr = root.getContentResolver();
		// When Utils.isAPI(14) holds, rows with deleted set are excluded; otherwise the selection
		// is an empty string and no filter applies.
		Cursor cur = cr.query(Calendars.CONTENT_URI, 
							new String[] {"_id"},
							Utils.isAPI(14) ? "deleted = 0" : "",
							null, " visible DESC");
		if (cur != null) {
			while (cur.moveToNext()) {
				long calendarId = cur.getLong(0);
				// Stops at the stored default; firstCalendarId no longer matters then because
				// calendarExists is true.
				if (calendarId == defaultCalendarId) {
					calendarExists = true;
					break;
				}
				// Only the first id seen is kept, i.e. the first row of the visible-first
				// ordering.
				if (firstCalendarId == 0)
					firstCalendarId = calendarId;
			}
			cur.close();
		}
		
		if (!calendarExists) {
			defaultCalendarId = firstCalendarId;
			prefs.setLong("defaultEventCalendar", defaultCalendarId);
		}
		// Example: no calendar rows, so firstCalendarId stays 0, the pref is set to 0, and the
		// dialog is shown before returning false.
		if (defaultCalendarId == 0) {
			Utils.showOkDialog(root, R.string.title_no_calendars, R.string.message_no_calendars);
			return false;
		}
		
		return true;
	}

	/**
	 * Opens the event editor in template mode for a new template; it needs a default calendar but
	 * does not run the demo limit check.
	 */
	public static void newTemplate(final Activity root) {
		if (!checkForDefaultCalendar(root))
			return;
		
		Intent intent = new Intent(root, EventEditorActivity.class);
		intent.putExtra("templateEdit", true);
		root.startActivityForResult(intent, 201);
	}

	/**
	 * Non-repeating instances open the stored row directly. For repeating ones the choice decides
	 * what the editor receives: an unsaved exception entity for one instance, the series row id
	 * for all, or an id-less copy of the series starting at this instance for this-and-future.
	 */
	public static void edit(final Activity root, final ModelInstance model) {
		if (model.isRepeating()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(root);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(R.string.title_edit_event);
			// No item is preselected (-1), so the action runs on the first tap rather than on a
			// confirm button.
			alert.setSingleChoiceItems(new CharSequence[] {
					root.getString(R.string.label_edit_event_this), 
					root.getString(R.string.label_edit_event_all),
					root.getString(R.string.label_edit_event_this_and_future)}, 
						-1, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case RECUR_THIS:
						// This is null when the series has no usable sync id, and then
						// single-instance editing is refused with a dialog.
						ParcelableEntity exceptionEntity = getEditException(root, model);
						if (exceptionEntity != null) {
							Intent intent = new Intent(root, EventEditorActivity.class);
							intent.putExtra("event", exceptionEntity);
							intent.putExtra("singleInstance", true);
							root.startActivityForResult(intent, 201);
						} else 
							Utils.showOkDialog(root, R.string.title_cannot_edit, R.string.message_cannot_edit_single_event);
						break;
					case RECUR_ALL:
						Intent intent = new Intent(root, EventEditorActivity.class);
						intent.putExtra("rowId", model.mId);
						root.startActivityForResult(intent, 201);
						break;
					// The series is re-read and stripped of sync fields and row ids, so the editor
					// gets an unsaved entity, and its dtstart and dtend are set to this instance's
					// times. The instance model itself travels as thisAndFutureInstance.
					case RECUR_THIS_AND_FUTURE:
						ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
						ContentValues event = entity.getEntityValues();
						PICalendarContractUtils.removeSyncFields(entity);
						ActionUtils.deleteIds(entity);
						event.put("dtstart", model.startMillis);
						event.put("dtend", model.endMillis);
						intent = new Intent(root, EventEditorActivity.class);
						intent.putExtra("event", entity);
						intent.putExtra("thisAndFutureInstance", model);
						root.startActivityForResult(intent, 201);
						break;
					}
					// Dismissed only after the chosen branch has started the editor or shown its
					// dialog.
					dialog.dismiss();
				}
			});
			alert.show();
		} else {
			Intent intent = new Intent(root, EventEditorActivity.class);
			intent.putExtra("rowId", model.mId);
			root.startActivityForResult(intent, 201);
		}
	}
	
	/**
	 * Templates are edited by row id with templateEdit set, and no recurrence prompt is shown.
	 */
	public static void editTemplate(final Activity root, final long eventId) {
		Intent intent = new Intent(root, EventEditorActivity.class);
		intent.putExtra("rowId", eventId);
		intent.putExtra("templateEdit", true);
		root.startActivityForResult(intent, 201);
	}

	/**
	 * Merges a template into an event entity in place. Title and description come from the
	 * template only when the event's are empty. Other columns are copied via
	 * Utils.putContentValues, with the date columns included only when the template defines a
	 * nonzero dtend or a duration. Template sub rows are appended as new rows, then tags, icon and
	 * colour are saved. Finally dtstart and dtend are recomputed so the event keeps its own start
	 * day.
	 */
	public static void applyTemplate(final ContentResolver cr, final ParcelableEntity eventEntity, final ParcelableEntity templateEntity) {
		ContentValues cvTemplate = templateEntity.getEntityValues();
		ContentValues cvEvent = eventEntity.getEntityValues();
		
		// 1. Title
		String title1 = cvTemplate.getAsString("title");
		// An empty or missing event title is replaced by the template's, which may itself be null.
		String title2 = cvEvent.getAsString("title");
		if (TextUtils.isEmpty(title2))
			cvEvent.put("title", title1);
		
		// 2. Note
		String note1 = cvTemplate.getAsString("description");
		String note2 = cvEvent.getAsString("description");
		if (TextUtils.isEmpty(note2))
			cvEvent.put("description", note1);

		// 3. Other fields
		long dtStart2 = cvEvent.getAsLong("dtstart");
		// Both event times are captured before Utils.putContentValues runs, because with hasDates
		// the field list includes dtstart and dtend; dtStart2 is what the date step at the end
		// uses to keep the event's own day.
		long dtEnd2 = cvEvent.getAsLong("dtend");
		String[] fields;
		// Dates count as defined when the template has a nonzero dtend or any duration value; a
		// template with dtend 0 and no duration leaves the event's dates, allDay and duration out
		// of the copy.
		boolean hasDates = cvTemplate.get("dtend") != null && cvTemplate.getAsLong("dtend") != 0 || 
							(cvTemplate.get("duration") != null);
		if (hasDates)
			fields = new String[] {
					"calendar_id",
					"eventLocation",
					"dtstart",
					"accessLevel", "dtend", "allDay", 
					"duration", "rrule", "availability"};
		else
			fields = new String[] {
					"calendar_id",
					"eventLocation",
					"accessLevel", "rrule", "availability"};
		// Copies calendar, location, access level, rrule and availability in both cases, and adds
		// the start, end, allDay and duration columns only in the hasDates case.
		Utils.putContentValues(cvEvent, cvTemplate, fields);
		
		// Attachments
		// Attendees
		// Alarms
		// Locations
		for (Entity.NamedContentValues ncv : templateEntity.getSubValues()) {
			// A copy is made so that removing _id and rewriting the parent fields happen on new
			// values rather than on the template's own sub rows.
			ContentValues cv = new ContentValues(ncv.values);
			if (cv.containsKey("_id"))
				cv.remove("_id");
					
			// Attachments are re-parented with parent_type 2, the same value editAttachments
			// passes to BaseEditorActivity.saveAttachments; parent_id is removed because it
			// pointed at the template.
			if (ncv.uri.equals(PIAttachments.CONTENT_URI)) {
				cv.remove("parent_id");
				cv.put("parent_type", 2);
				eventEntity.addSubValue(PIAttachments.CONTENT_URI, cv);
			} else if (ncv.uri.equals(PIAttendees.CONTENT_URI)) {
				// Template attendees are stored under PIAttendees but are added under the calendar
				// Attendees uri, copying only the name, email, relationship, type and status.
				ContentValues attendee = new ContentValues();
				attendee.put("attendeeName", ncv.values.getAsString("attendeeName"));
				attendee.put("attendeeEmail", ncv.values.getAsString("attendeeEmail"));
				Utils.putContentValues(attendee, ncv.values, new String[] { "attendeeRelationship", "attendeeType", "attendeeStatus" });
				eventEntity.addSubValue(Attendees.CONTENT_URI, attendee);
			} else if (ncv.uri.equals(PIContract.PIReminders.CONTENT_URI)) {
				ContentValues reminder = new ContentValues();
				// relative is divided by 60 with integer division, so a value of 900 becomes 15
				// minutes and 90 becomes 1; method is fixed at 1.
				reminder.put("minutes", ncv.values.getAsInteger("relative") / 60);
				reminder.put("method", 1);
				eventEntity.addSubValue(Reminders.CONTENT_URI, reminder);
			} else if (ncv.uri.equals(PIContract.PILocations.CONTENT_URI)) {
				// Locations use parent_type 0, the same value editLocations uses in its selection
				// for event locations.
				cv.remove("parent_id");
				cv.put("parent_type", 0);
				eventEntity.addSubValue(PILocations.CONTENT_URI, cv);
			}
		}

		// Tags
		String tags = cvTemplate.getAsString("template_tags");
		// Tags and icon come from the template-only columns template_tags and template_icon and
		// are passed on as read, null included.
		PICalendarContractUtils.saveEventTags(cr, eventEntity, tags);
		
		// Icon
		String icon = cvTemplate.getAsString("template_icon");
		PICalendarContractUtils.saveEventIcon(eventEntity, icon);
		
		// Color
		String color = cvTemplate.getAsString("eventColor");
		// eventColor is read as a string and parsed to an int; a null value is saved as colour 0.
		PICalendarContractUtils.saveEventColor(eventEntity, color == null ? 0 : Integer.parseInt(color));
		
		// Dates
		if (hasDates) {
			// Solve starting date
			Time t1 = new Time();
			// t1 holds the event's original start. t2 starts from the current dtstart, which may
			// by now hold the template's value after the copy above, and then takes t1's year,
			// month and day. When dtstart was copied, the result is the template's time of day on
			// the event's date: an event on day D at 08:00 and a template at 14:00 give 14:00 on
			// D.
			t1.set(dtStart2);
			Time t2 = new Time();
			t2.set(cvEvent.getAsLong("dtstart"));
			t2.year = t1.year;
			t2.month = t1.month;
			t2.monthDay = t1.monthDay;
			long dtStart = t2.normalize(true);
			
			// Solve ending date
			long dtStart1 = cvTemplate.getAsLong("dtstart");
			long dtEnd1;
			
			// The template's end comes from dtend when that column is present, otherwise from
			// dtstart plus the parsed duration.
			if (cvTemplate.get("dtend") != null)
				dtEnd1 = cvTemplate.getAsLong("dtend");
			else {
				Duration duration = new Duration();
				duration.parse(cvTemplate.getAsString("duration"));
				// For all-day templates the parsed duration is shortened by one day before the end
				// is computed, so a two-day duration yields an end one day after dtStart1.
				if (cvTemplate.getAsInteger("allDay") == 1)
					duration.days--;
				dtEnd1 = dtStart1 + duration.getMillis();
			}
			
			long dtEnd;
			// The branch follows the event's allDay value, which in the hasDates case is among the
			// copied fields.
			if (cvEvent.getAsInteger("allDay") == 1) {
				// The start day should remain set, and end day should last for the number of 
				// days defined in the template, decreased by 2
				long lDuration = dtEnd1 - dtStart1;
				// Rounds the template span up to whole days, subtracts 2, and clamps the result at
				// 0. Example: a span of exactly 3 days gives 3 − 2 = 1, so the end is t2 plus one
				// day; a 1-day span gives −1, clamped to 0, so the end equals dtStart.
				int nDays = (int) ((lDuration + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS);
				nDays -= 2;
				if (nDays < 0)
					nDays = 0;
				t2.monthDay += nDays;
				dtEnd = t2.normalize(true);
			} else {
				// Copy the starting date from event, apply the ending date from the template. If start
				// in the new event is later, delay the ending date as well
				dtEnd = dtEnd1 + (dtStart - dtStart1); 
			}
			// For timed events the template's length is kept by shifting its end by the same
			// offset as the start: a template running 09:00–10:30, placed so that dtStart is one
			// day later, ends one day later at 10:30. The loop then adds whole days until the end
			// is no longer before the start.
			while (dtStart > dtEnd)
				dtEnd = UtilsDate.addDays(dtEnd, 1);

			// Write to elements
			cvEvent.put("dtstart", dtStart);
			cvEvent.put("dtend", dtEnd);
		} 
	}
	
	/**
	 * Opens the editor with an unsaved copy. For repeating events the choice is either one
	 * occurrence without recurrence, via getEditInstance, or the whole series with sync fields and
	 * ids removed. The dialog offers only two items, so which is always RECUR_THIS or RECUR_ALL.
	 */
	public static void copy(final Activity root, final ModelInstance model) {
		if (model.isRepeating()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(root);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(R.string.title_copy_event);
			alert.setSingleChoiceItems(new CharSequence[] {
					root.getString(R.string.label_copy_event_this), 
					root.getString(R.string.label_copy_event_all)}, 
						-1, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case RECUR_THIS:
						// Unlike getEditException, this needs no sync id, so copying one
						// occurrence is not refused; getEditInstance copies the sub rows without
						// ActionUtils.deleteIds.
						ParcelableEntity instanceEntity = getEditInstance(root, model);
						Intent intent = new Intent(root, EventEditorActivity.class);
						intent.putExtra("event", instanceEntity);
						root.startActivityForResult(intent, 201);
						break;
						
					case RECUR_ALL:
						intent = new Intent(root, EventEditorActivity.class);
						ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
						PICalendarContractUtils.removeSyncFields(entity);
						ActionUtils.deleteIds(entity);
						intent.putExtra("event", entity);
						root.startActivityForResult(intent, 201);
						break;
					}
					dialog.dismiss();
				}
			});
			alert.show();
		} else {
			Intent intent = new Intent(root, EventEditorActivity.class);
			ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
			PICalendarContractUtils.removeSyncFields(entity);
			ActionUtils.deleteIds(entity);
			intent.putExtra("event", entity);
			root.startActivityForResult(intent, 201);
		}
	}

	/**
	 * Hands an event to the task editor with request code 200. eventMode records the recurrence
	 * choice (0 this, 1 all, 2 this-and-future) and is not sent for non-repeating events. Unlike
	 * edit and copy, sync fields and ids are left in place here.
	 */
	public static void convertToTask(final Activity root, final ModelInstance model) {
		if (model.isRepeating()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(root);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(R.string.title_convert_event);
			alert.setSingleChoiceItems(new CharSequence[] {
					root.getString(R.string.label_convert_event_this), 
					root.getString(R.string.label_convert_event_all),
					root.getString(R.string.label_convert_event_this_and_future)}, 
						-1, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case RECUR_THIS: {
						ParcelableEntity instanceEntity = getEditInstance(root, model);
						// getEditInstance removed _id, and it is put back as the series id, so the
						// entity handed over still carries the original row id.
						instanceEntity.getEntityValues().put("_id", model.mId);
						Intent intent = new Intent(root, TaskEditorActivity.class);
						intent.putExtra("event", instanceEntity);
						intent.putExtra("eventMode", 0);
						root.startActivityForResult(intent, 200);
						break;
					}
						
					case RECUR_ALL: {
						Intent intent = new Intent(root, TaskEditorActivity.class);
						ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
						intent.putExtra("event", entity);
						intent.putExtra("eventMode", 1);
						root.startActivityForResult(intent, 200);
						break;
					}
						
					case RECUR_THIS_AND_FUTURE: {
						ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
						ContentValues event = entity.getEntityValues();
						event.put("dtstart", model.startMillis);
						event.put("dtend", model.endMillis);
						Intent intent = new Intent(root, TaskEditorActivity.class);
						intent.putExtra("event", entity);
						intent.putExtra("eventMode", 2);
						root.startActivityForResult(intent, 200);
						break;
					}
					}
					dialog.dismiss();
				}
			});
			alert.show();
		} else {
			Intent intent = new Intent(root, TaskEditorActivity.class);
			ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
			intent.putExtra("event", entity);
			root.startActivityForResult(intent, 200);
		}
	}

	/**
	 * Opens the date picker in mode 4 with the instance's unique id as cookie under request code
	 * 500; processMove reads back the same cookie and date1 keys.
	 */
	public static void move(final Activity root, final ModelInstance model) {
		Intent intent = new Intent(root, DateTimeSelectionActivity.class);
		intent.putExtra("mode", 4);
		// All-day instances pass their start Julian day converted to a date; timed ones pass
		// startMillis.
		intent.putExtra("date1", model.allDay ? UtilsDate.julianDayToDate(model.startDay) : model.startMillis);
		intent.putExtra("cookie", model.getUniqueId());
		root.startActivityForResult(intent, 500);
	}
	
	/**
	 * Wraps the single returned id into the list form that confirmRecur expects. With ACTION_MOVE,
	 * confirmRecur skips its dialog, fills list and runs the callback at once, so justMove sees
	 * the loaded instance. A nonzero skipped count means a repeating instance could not become an
	 * exception.
	 */
	public static void processMove(final Activity root, Bundle extras) {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(extras.getString("cookie"));
		final ArrayList<ModelInstance> list = new ArrayList<ModelInstance>();
		final Bundle bundle = extras;
		confirmRecur(root, ids, list, new CookieRunnable() {
			@Override
			public void run() {
				// The cookie, which confirmRecur set to RECUR_THIS, is not read; a move always
				// acts on the single instance.
				msLastMove = bundle.getLong("date1");
				int nSkipped = justMove(root, list, msLastMove);
				if (nSkipped != 0)
					Utils.showOkDialog(root, 
							R.string.title_cannot_move, 
							String.format(root.getString(R.string.message_cannot_move_n_items), nSkipped));
			}
		}, ACTION_MOVE);
	}

	// This function deletes specified item
	public static void delete(final View view, final ModelInstance model, final Runnable onDone) {
		// Deletes one instance after a prompt. The stored row, not the model, decides whether to
		// ask about recurrence: a nonempty rrule gives the three-way dialog, while anything else
		// gets a plain confirmation under the key confirmDelete and then a whole-row delete. The
		// row values are loaded once and reused by doDelete.
		final Context ctx = view.getContext();
		final ContentValues cv = PICalendarContractUtils.getEvent(ctx, null, model.mId).getEntityValues();
		if (!TextUtils.isEmpty(cv.getAsString("rrule"))) {
			AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(R.string.title_delete_event);
			alert.setSingleChoiceItems(new CharSequence[] {
					ctx.getString(R.string.label_delete_event_this), 
					ctx.getString(R.string.label_delete_event_all),
					ctx.getString(R.string.label_delete_event_this_and_future)}, 
						-1, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doDelete(view, cv, model.startMillis, model.endMillis, which, onDone);
					dialog.dismiss();
				}
			});
			alert.show();
		} else {
			// The message template is filled in with the event title via String.format.
			String title = ctx.getString(R.string.title_delete_event);
			String message = String.format(ctx.getString(R.string.message_confirm_event_delete_template), cv.getAsString("title"));
			ActionUtils.actionConfirmation(ctx, "confirmDelete", title, message, new Runnable() {
				@Override
				public void run() {
					doDelete(view, cv, model.startMillis, model.endMillis, RECUR_ALL, onDone);
				}
			});
		}
	}
	
	/**
	 * Asks for confirmation under the confirmDelete key, then removes the template through
	 * doDeleteTemplate.
	 */
	public static void deleteTemplate(final View view, final ContentValues cv, final Runnable onDone) {
		final Context ctx = view.getContext();
		String title = ctx.getString(R.string.title_delete_template);
		String message = String.format(ctx.getString(R.string.message_confirm_template_delete_template), cv.getAsString("template_title"));
		ActionUtils.actionConfirmation(ctx, "confirmDelete", title, message, new Runnable() {
			@Override
			public void run() {
				doDeleteTemplate(view, cv, onDone);
			}
		});
	}

	/**
	 * Deletes the template, triggers a sync for account_type=1, runs onDone at once, and then
	 * shows a 3-second undo toast. Undo writes deleted=0 to the same row, so it brings the
	 * template back only when the provider's delete leaves the row in place with deleted set; it
	 * then syncs and runs onDone again.
	 */
	public static void doDeleteTemplate(final View view, final ContentValues cv, final Runnable onDone) {
		final Context ctx = view.getContext();
		ContentResolver cr = ctx.getContentResolver();
		Uri uri = Uri.withAppendedPath(PIEventTemplates.CONTENT_URI, cv.getAsString("_id"));
		cr.delete(uri, null, null);
		Sync.triggerSync(ctx, "account_type=1");
		if (onDone != null)
			onDone.run();

		final ContentResolver crFinal = cr;	
		PopupEngine.showToast(view, 
				ctx.getString(R.string.toast_template_deleted), 
				R.drawable.btn_undo, 
				new Runnable() {
					@Override
					public void run() {
						ContentValues cvRestore = new ContentValues();
						cvRestore.put("deleted", 0);
						Uri uri = Uri.withAppendedPath(PIEventTemplates.CONTENT_URI, cv.getAsString("_id"));
						crFinal.update(uri, cvRestore, null, null);
						Sync.triggerSync(ctx, "account_type=1");
						if (onDone != null)
							onDone.run();
					}
				}, 3000L);
	}
	
	/**
	 * Deletes according to nRecur and, where the change can be reversed, shows an undo toast for
	 * 3000 ms; onDone runs after the write and again after an undo. cv must hold the stored row,
	 * including _id, dtstart, and rrule and _sync_id where present.
	 */
	public static void doDelete(final View view, final ContentValues cv, final long startMillis, final long endMillis, int nRecur, final Runnable onDone) {
		final Context ctx = view.getContext();
		final ContentResolver cr = ctx.getContentResolver();
		// Deleting this-and-future from the very first instance is the same as deleting the
		// series, so the row is removed as a whole instead of having its rule cut to end before
		// its own start.
		if (nRecur == RECUR_THIS_AND_FUTURE && cv.getAsLong("dtstart") == startMillis)
			nRecur = RECUR_ALL;
		switch (nRecur) {
		case RECUR_ALL: {
			// Deletes the event row by its id.
			Uri uri = Events.CONTENT_URI.buildUpon().appendPath(cv.getAsString("_id")).build();
			cr.delete(uri, null, null);
			Sync.triggerSync(ctx, "account_type=1 OR account_type=5");
			if (onDone != null)
				onDone.run();
			// Undo is offered only when the row has a sync id; rows without one get a plain
			// 1.5-second toast.
			if (TextUtils.isEmpty(cv.getAsString("_sync_id")))
				PopupEngine.showToast(view, 
						ctx.getString(R.string.toast_event_deleted),
						1500L);
			else {
				PopupEngine.showToast(view, 
						ctx.getString(R.string.toast_event_deleted), 
						R.drawable.btn_undo, 
						new Runnable() {
							@Override
							public void run() {
								// Undo rewrites every stored column from cv on the same id, after
								// passing the copy through removeSyncFields and resetting deleted
								// to 0, so it relies on the delete having left the row in place.
								ContentValues cvRestore = new ContentValues();
								cvRestore.putAll(cv);
								ParcelableEntity entity = new ParcelableEntity(cvRestore);
								PICalendarContractUtils.removeSyncFields(entity);
								cvRestore.put("deleted", 0);
								cr.update(Events.CONTENT_URI.buildUpon().appendPath(cv.getAsString("_id")).build(), cvRestore, null, null);
								Sync.triggerSync(ctx, "account_type=1 OR account_type=5");
								if (onDone != null)
									onDone.run();
							}
						}, 3000L);
			}
			break;
		}

		case RECUR_THIS: {
			// May assign a local sync id to an event whose calendar has none, so that
			// single-instance deletion can also work there.
			populateSyncId(ctx, cv);
			String syncId = cv.getAsString("_sync_id");
			// Events whose sync id is missing, or starts with PIO Calendar, cannot take an
			// exception row, and the user gets a cannot-delete dialog instead.
			if (!TextUtils.isEmpty(syncId) && !syncId.startsWith("PIO Calendar")) {
				ContentValues cvException = new ContentValues();
				// setupException is called with true here and with false in getEditException. The
				// resulting row is inserted as a separate event, and its uri is kept so that undo
				// deletes exactly that row.
				PICalendarContractUtils.setupException(cv, cvException, startMillis, endMillis, true);
				
				final Uri exceptionUri = cr.insert(Events.CONTENT_URI, cvException);
				Sync.triggerSync(ctx, "account_type=1 OR account_type=5");
				if (onDone != null)
					onDone.run();
				
				PopupEngine.showToast(view, 
						ctx.getString(R.string.toast_event_deleted), 
						R.drawable.btn_undo, 
						new Runnable() {
							@Override
							public void run() {
								cr.delete(exceptionUri, null, null);
								Sync.triggerSync(ctx, "account_type=1 OR account_type=5");
								if (onDone != null)
									onDone.run();
							}
						}, 3000L);
			} else
				Utils.showOkDialog(ctx, R.string.title_cannot_delete, R.string.message_cannot_delete_single_event);
			break;
		}

		case RECUR_THIS_AND_FUTURE: {
			// Cuts the series so it ends the day before this instance: until is startMillis minus
			// one calendar day in local time, and count is reset to 0. Time months are 0-based,
			// hence month + 1 for DateValueImpl. Example: an instance on the 1st gives monthDay 0,
			// which normalize turns into the last day of the previous month. If the stored rule
			// does not parse, nothing is written and neither a toast nor onDone follows.
			final String oldRRule = cv.getAsString("rrule");
			RRule rrule = UtilsRRule.stringToRRule(oldRRule);
			if (rrule != null) {
				Time time = new Time();
				time.set(startMillis);
				--time.monthDay;
				time.normalize(true);
				DateValueImpl until = new DateValueImpl(time.year, time.month + 1, time.monthDay); 
				rrule.setUntil(until);
				rrule.setCount(0);
				
				ContentValues cvUpdate = new ContentValues();
				// dtstart is written back unchanged alongside the new rule; undo restores the
				// exact old rule string in the same way.
				cvUpdate.put("rrule", UtilsRRule.rruleToString(rrule));
				cvUpdate.put("dtstart", cv.getAsLong("dtstart"));
				cr.update(Uri.withAppendedPath(Events.CONTENT_URI, cv.getAsString("_id")), cvUpdate, null, null);
			Sync.triggerSync(ctx, "account_type=1 OR account_type=5");
			if (onDone != null)
				onDone.run();

			PopupEngine.showToast(view, 
					ctx.getString(R.string.toast_event_deleted), 
					R.drawable.btn_undo, 
					new Runnable() {
				@Override
				public void run() {
					ContentValues cvUpdate = new ContentValues();
					cvUpdate.put("rrule", oldRRule);
					cvUpdate.put("dtstart", cv.getAsLong("dtstart"));
					cr.update(Uri.withAppendedPath(Events.CONTENT_URI, cv.getAsString("_id")), cvUpdate, null, null);
					Sync.triggerSync(ctx, "account_type=1 OR account_type=5");
					if (onDone != null)
						onDone.run();
				}
			}, 3000L);
}
			break;
		}
		}
	}
	
	/**
	 * Loads each unique id into list, skipping ids that have no instance, and counts the repeating
	 * ones. With no repeating items, or for a move, onConfirm runs at once with cookie RECUR_ALL
	 * or RECUR_THIS; otherwise a dialog passes the tapped position, 0 to 2, as the cookie. A null
	 * list leaves the count at 0, so onConfirm then runs without a dialog. Example: three ids with
	 * one repeating, for a delete, show the dialog with delete labels; the same ids with
	 * ACTION_MOVE show none.
	 */
	public static void confirmRecur(final Activity root, final ArrayList<String> events, final ArrayList<ModelInstance> list, 
			final CookieRunnable onConfirm, final int action) {
		int nRecurrCount = 0;
		for (String id : events) {
			ModelInstance model = ModelInstance.getInstanceById(root, id);
			if (list != null && model != null) {
				list.add(model);
				if (model.isRepeating())
					++nRecurrCount;
			}
		}
		if ((nRecurrCount == 0) || action == ACTION_MOVE) {
			onConfirm.setCookie(action == ACTION_MOVE ? ActionEvent.RECUR_THIS : ActionEvent.RECUR_ALL);
			onConfirm.run();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(root);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(R.string.title_confirm_recurring_events);
			alert.setSingleChoiceItems(UtilsText.getStringArray(root, 
					(action == ACTION_DELETE) ? 
					new int[] {
					R.string.label_delete_event_this, 
					R.string.label_delete_event_all,
					R.string.label_delete_event_this_and_future} : 
					new int[] {
						R.string.label_edit_event_this, 
						R.string.label_edit_event_all,
						R.string.label_edit_event_this_and_future}), 
					-1, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onConfirm.setCookie(which);
					onConfirm.run();
					dialog.dismiss();
				}
			});
			alert.show();
		}
	}
	
	/**
	 * Decides which event row a single-field edit should write to, and passes that row's id as the
	 * cookie before running onSelect. For a repeating instance the user chooses: this commits a
	 * new exception event and uses its id, all uses the series id, and this-and-future commits a
	 * new series starting at the instance and truncates the old rule. Non-repeating events run
	 * onSelect at once with their own id.
	 */
	public static void prepareInstanceForEditing(final Activity root, final ModelInstance model, final CookieRunnable onSelect) {
		if (model.isRepeating()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(root);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(R.string.title_confirm_recurring_events);
			alert.setSingleChoiceItems(UtilsText.getStringArray(root, new int[] {
					R.string.label_edit_event_this, 
					R.string.label_edit_event_all,
					R.string.label_edit_event_this_and_future}), 
					-1, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					boolean bReturn = true;
					ArrayList<ContentProviderOperation> piList = new ArrayList<ContentProviderOperation>();
					ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
					ContentResolver cr = root.getContentResolver();
					switch (which) {
					case RECUR_THIS: {
							ParcelableEntity exceptionEntity = getEditException(root, model);
							if (exceptionEntity != null) {
								// The exception id comes back from commit, while its operations
								// are added to piList and operationList for the batches applied
								// below.
								long eventId = PICalendarContractUtils.commit(cr, exceptionEntity, piList, operationList);
								onSelect.setCookie(eventId);
							} else
								bReturn = false;
						}
						break;
						
					case RECUR_ALL: {
							onSelect.setCookie(model.mId);
						}
						break;
						
					case RECUR_THIS_AND_FUTURE: {
							ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
							ContentValues event = entity.getEntityValues();
							PICalendarContractUtils.removeSyncFields(entity);
							ActionUtils.deleteIds(entity);
							// The series' original dtstart is saved so the old row can be
							// rewritten with it after its rule is limited.
							long dtStart = event.getAsLong("dtstart");
							event.put("dtstart", model.startMillis);
							long eventId = PICalendarContractUtils.commit(cr, entity, piList, operationList);
							onSelect.setCookie(eventId);

							// The old series is limited to before model.startMillis by
							// UtilsRRule.limitToDate and updated directly through the resolver,
							// outside the batches. The new series keeps the stored rule and end
							// columns and changes only dtstart.
							RRule rule = UtilsRRule.stringToRRule(model.mRRule);
							UtilsRRule.limitToDate(rule, model.startMillis);
							ContentValues cvModel = new ContentValues();
							cvModel.put("rrule", UtilsRRule.rruleToString(rule));
							cvModel.put("dtstart", dtStart);
							cr.update(Uri.withAppendedPath(Events.CONTENT_URI, "" + model.mId), cvModel, null, null);
						}
						break;
					}
					// The calendar batch runs before the data batch; a failure in either is
					// logged, and onSelect still runs.
					try {
						if (operationList.size() != 0)
							cr.applyBatch("net.ixsaza.pi3.provider.calendar", operationList);
						if (piList.size() != 0)
							cr.applyBatch("net.ixsaza.pi3.data", piList);
					} catch (Exception e) {
						PI.log(e);
					}
					dialog.dismiss();
					// When no exception could be built, onSelect is skipped with no message; the
					// dialog has already been dismissed.
					if (bReturn)
						onSelect.run();
				}
			});
			alert.show();
		} else {
			onSelect.setCookie(model.mId);
			onSelect.run();
		}
	}
	
	/**
	 * Deletes the listed instances in one calendar batch and returns how many produced no
	 * operation. Each model adds at most one operation, so list.size() minus operationList.size()
	 * counts exactly the skipped ones: single-instance deletes of events without a usable sync id.
	 * Example: four instances with one such skip return 4 − 3 = 1. A sync is triggered afterwards
	 * even if the batch threw.
	 */
	public static int justDelete(final Activity root, final ArrayList<ModelInstance> list, int nRecur) {
		if (list.size() == 0)
			return 0;
		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		for (ModelInstance model : list) {
			if (model.isRepeating()) {
				// The recurrence type is decided per event
				int recur = nRecur;
				ContentValues cv = null;
				// The stored row is needed only for the single and this-and-future cases;
				// RECUR_ALL deletes by id alone.
				if (recur == RECUR_THIS_AND_FUTURE || recur == ActionEvent.RECUR_THIS)
					cv = PICalendarContractUtils.getEvent(root, null, model.mId).getEntityValues();
				// As in doDelete, this-and-future from the series' first instance becomes a full
				// delete.
				if (recur == RECUR_THIS_AND_FUTURE && cv.getAsLong("dtstart") == model.startMillis)
					recur = RECUR_ALL;
				switch (recur) {
				case RECUR_ALL: {
					Uri uri = Events.CONTENT_URI.buildUpon().appendPath("" + model.mId).build();
					operationList.add(ContentProviderOperation.newDelete(uri).build());
					break;
				}
					
				case RECUR_THIS: {
					populateSyncId(root, cv);
					String syncId = cv.getAsString("_sync_id");
					// Without a usable sync id nothing is queued, and that shows up in the
					// returned skipped count.
					if (!TextUtils.isEmpty(syncId) && !syncId.startsWith("PIO Calendar")) {
						ContentValues cvException = new ContentValues();
						PICalendarContractUtils.setupException(cv, cvException, model.startMillis, model.endMillis, true);
						operationList.add(ContentProviderOperation.newInsert(Events.CONTENT_URI).withValues(cvException).build());
					}
					break;
				}
					
				// The cut here uses UtilsRRule.limitToDate on the stored rule, and no undo is
				// offered.
				case RECUR_THIS_AND_FUTURE: {
					RRule rule = UtilsRRule.stringToRRule(cv.getAsString("rrule"));
					UtilsRRule.limitToDate(rule, model.startMillis);
					ContentValues cvUpdate = new ContentValues();
					cvUpdate.put("rrule", UtilsRRule.rruleToString(rule));
					cvUpdate.put("dtstart", cv.getAsLong("dtstart"));
					operationList.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(Events.CONTENT_URI, cv.getAsString("_id")))
								.withValues(cvUpdate).build());
					break;
				}
				}
			} else {
				Uri uri = Events.CONTENT_URI.buildUpon().appendPath("" + model.mId).build();
				operationList.add(ContentProviderOperation.newDelete(uri).build());
			}
		}
		try {
			if (operationList.size() != 0)
				root.getContentResolver().applyBatch("net.ixsaza.pi3.provider.calendar", operationList);
		} catch (Exception e) {
			PI.log(e);
		}
		
		Sync.triggerSync(root, "account_type=1 OR account_type=5");
		
		return list.size() - operationList.size();
	}
	
	/**
	 * Builds an unsaved exception entity for one occurrence of a repeating event. It returns null
	 * when the event's sync id is still empty after populateSyncId, or when it starts with PIO
	 * Calendar. The copy gets its exception fields from setupException, loses _id, duration and
	 * rrule, and takes the instance's start and end. It also inherits the series' sub rows with
	 * ids cleared by ActionUtils.deleteIds.
	 */
	public static ParcelableEntity getEditException(Context ctx, ModelInstance model) {
		ParcelableEntity exceptionEntity = null;
		ParcelableEntity entity  = PICalendarContractUtils.getEvent(ctx, null, model.mId); 
		ContentValues event = entity.getEntityValues();
		// Assigns a local sync id when both the event and its calendar have none, which makes
		// events in such calendars eligible for exceptions.
		populateSyncId(ctx, event);
		String syncId = event.getAsString("_sync_id");
		if (!TextUtils.isEmpty(syncId) && !syncId.startsWith("PIO Calendar")) {
			ContentValues cvException = new ContentValues(event);
			PICalendarContractUtils.setupException(event, cvException, model.startMillis, model.endMillis, false);
			exceptionEntity = new ParcelableEntity(cvException);
			PICalendarContractUtils.removeSyncFields(exceptionEntity);
			cvException.remove("_id");
			cvException.remove("duration");
			cvException.remove("rrule");
			cvException.put("dtstart", model.startMillis);
			cvException.put("dtend", model.endMillis);
			// The entity is rebuilt around cvException after the column edits, and the sub rows
			// are attached only to this final entity.
			exceptionEntity = new ParcelableEntity(cvException);
			exceptionEntity.setSubValues(entity.getSubValues());
			ActionUtils.deleteIds(exceptionEntity);
		}
		
		return exceptionEntity;
	}
	
	/**
	 * Returns a standalone copy of one occurrence. It has no _id, no rrule or duration, and the
	 * instance's start and end, with sync fields removed and the series' sub rows attached. No
	 * sync id is required.
	 */
	public static ParcelableEntity getEditInstance(Context ctx, ModelInstance model) {
		ParcelableEntity entity = PICalendarContractUtils.getEvent(ctx, null, model.mId);
		ContentValues event = entity.getEntityValues();
		PICalendarContractUtils.removeSyncFields(entity);
		event.remove("_id");
		event.remove("duration");
		event.remove("rrule");
		event.put("dtstart", model.startMillis);
		event.put("dtend", model.endMillis);
		ParcelableEntity instanceEntity = new ParcelableEntity(event);
		instanceEntity.setSubValues(entity.getSubValues());
		return instanceEntity;
	}
	
	/**
	 * Moves each instance to date in one pass. Repeating instances become exception events that
	 * hold the moved times, while non-repeating ones get their own row updated. model.moveTo
	 * changes the model in place, and its new allDay, startMillis and endMillis are what get
	 * written. Returns how many repeating instances could not get an exception; their series rows
	 * are left untouched.
	 */
	public static int justMove(final Activity root, final ArrayList<ModelInstance> list, long date) {
		if (list.size() == 0)
			return 0;
		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> piList = new ArrayList<ContentProviderOperation>();
		int nSkipped = 0;
		for (ModelInstance model : list) {
			if (model.isRepeating()) {
				ParcelableEntity exceptionEntity = getEditException(root, model);
				if (exceptionEntity != null) {
					model.moveTo(date);
					exceptionEntity.getEntityValues().put("allDay", model.allDay ? 1 : 0);
					exceptionEntity.getEntityValues().put("dtstart", model.startMillis);
					exceptionEntity.getEntityValues().put("dtend", model.endMillis);
					PICalendarContractUtils.commit(root.getContentResolver(), exceptionEntity, piList, operationList);
				} else
					++nSkipped;
			} else {
				model.moveTo(date);
				ContentValues cv = new ContentValues();
				cv.put("allDay", model.allDay ? 1 : 0);
				cv.put("dtstart", model.startMillis);
				cv.put("dtend", model.endMillis);
				Uri uri = Events.CONTENT_URI.buildUpon().appendPath("" + model.mId).build();
				operationList.add(ContentProviderOperation.newUpdate(uri).withValues(cv).build());
			}
		}
		try {
			if (operationList.size() != 0)
				root.getContentResolver().applyBatch("net.ixsaza.pi3.provider.calendar", operationList);
			if (piList.size() != 0)
				root.getContentResolver().applyBatch("net.ixsaza.pi3.data", piList);
		} catch (Exception e) {
			PI.log(e);
		}
		return nSkipped;
	}
	
	/**
	 * Same flow as justMove, but each instance is shifted by nDays through model.moveBy instead of
	 * being placed at a date.
	 */
	public static int justMoveNDays(final Activity root, final ArrayList<ModelInstance> list, int nDays) {
		if (list.size() == 0)
			return 0;
		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> piList = new ArrayList<ContentProviderOperation>();
		int nSkipped = 0;
		for (ModelInstance model : list) {
			if (model.isRepeating()) {
				ParcelableEntity exceptionEntity = getEditException(root, model);
				if (exceptionEntity != null) {
					model.moveBy(nDays);
					exceptionEntity.getEntityValues().put("allDay", model.allDay ? 1 : 0);
					exceptionEntity.getEntityValues().put("dtstart", model.startMillis);
					exceptionEntity.getEntityValues().put("dtend", model.endMillis);
					PICalendarContractUtils.commit(root.getContentResolver(), exceptionEntity, piList, operationList);
				} else
					++nSkipped;
			} else {
				model.moveBy(nDays);
				ContentValues cv = new ContentValues();
				cv.put("allDay", model.allDay ? 1 : 0);
				cv.put("dtstart", model.startMillis);
				cv.put("dtend", model.endMillis);
				Uri uri = Events.CONTENT_URI.buildUpon().appendPath("" + model.mId).build();
				operationList.add(ContentProviderOperation.newUpdate(uri).withValues(cv).build());
			}
		}
		try {
			if (operationList.size() != 0)
				root.getContentResolver().applyBatch("net.ixsaza.pi3.provider.calendar", operationList);
			if (piList.size() != 0)
				root.getContentResolver().applyBatch("net.ixsaza.pi3.data", piList);
		} catch (Exception e) {
			PI.log(e);
		}
		return nSkipped;
	}

	/**
	 * Pastes with the time prompt enabled.
	 */
	public static void doPaste(MainActivity root, int day, int minutes) {
		doPaste(root, day, minutes, true);
	}
	
	/**
	 * Pastes every clipboard entry at day and minutes. Each entry pairs a cut flag with an
	 * instance unique id. Cut entries are moved as in justMove, and copied ones become new
	 * non-repeating events. Entries whose instance can no longer be loaded are skipped.
	 */
	public static void doPaste(final MainActivity root, final int day, final int minutes, final boolean bCheckTime) {
		// With several entries and a nonzero minutes value, asks whether all of them should take
		// that time. Yes repeats the call with the time, no repeats it with minutes -1, and both
		// pass false so the prompt is not shown again.
		if ((root.getClipboard().size() > 1) && (minutes != 0) && bCheckTime) {
			AlertDialog.Builder alert = new AlertDialog.Builder(root);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(R.string.title_paste);
			alert.setMessage(R.string.message_multi_paste_time);
			alert.setPositiveButton(R.string.button_yes, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doPaste(root, day, minutes, false);
				}
			});
			alert.setNegativeButton(R.string.button_no, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doPaste(root, day, -1, false);
				}
			});
			alert.show();
		} else {
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			ArrayList<ContentProviderOperation> piList = new ArrayList<ContentProviderOperation>();
			boolean bClearClip = false;
			ContentValues cv;

			for (ParcelablePair<Boolean, String> element : root.getClipboard()) {
				ModelInstance model = ModelInstance.getInstanceById(root, element.second);			
				if (model == null)
					continue;
				// Any cut entry marks the clipboard for clearing after the paste.
				if (element.first) {
					// Cut (move) to new position
					bClearClip = true;
					if (model.isRepeating()) {
						ParcelableEntity exceptionEntity = getEditException(root, model);
						// A repeating instance that cannot get an exception is left where it is,
						// with no count or message.
						if (exceptionEntity != null) {
							model.moveTo(day, minutes);
							exceptionEntity.getEntityValues().put("allDay", model.allDay ? 1 : 0);
							exceptionEntity.getEntityValues().put("dtstart", model.startMillis);
							exceptionEntity.getEntityValues().put("dtend", model.endMillis);
							PICalendarContractUtils.commit(root.getContentResolver(), exceptionEntity, piList, operationList);
						}
					} else {
						model.moveTo(day, minutes);
						cv = new ContentValues();
						cv.put("allDay", model.allDay ? 1 : 0);
						cv.put("dtstart", model.startMillis);
						cv.put("dtend", model.endMillis);
						Uri uri = Events.CONTENT_URI.buildUpon().appendPath("" + model.mId).build();
						operationList.add(ContentProviderOperation.newUpdate(uri).withValues(cv).build());
					}
				} else {
					// Copy to new position
					model.moveTo(day, minutes);
					// The copy starts from the stored row with sync fields and ids removed, takes
					// the moved times, and drops duration and rrule, so only one occurrence is
					// pasted even from a series.
					ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
					ContentValues event = entity.getEntityValues();
					PICalendarContractUtils.removeSyncFields(entity);
					ActionUtils.deleteIds(entity);
					event.put("dtstart", model.startMillis);
					event.put("dtend", model.endMillis);
					event.remove("duration");
					event.remove("rrule");
					// An event time zone, when that column is present, is replaced by the device's
					// default time zone id.
					if (event.containsKey("eventTimezone"))
						event.put("eventTimezone", TimeZone.getDefault().getID());
					PICalendarContractUtils.commit(root.getContentResolver(), entity, piList, operationList);
				}
			}
			try {
				if (operationList.size() != 0)
					root.getContentResolver().applyBatch("net.ixsaza.pi3.provider.calendar", operationList);
				if (piList.size() != 0)
					root.getContentResolver().applyBatch("net.ixsaza.pi3.data", piList);
			} catch (Exception e) {
				PI.log(e);
			}
			
			// Copies stay on the clipboard for further pastes; any cut clears it and then calls
			// root.updateClipboard().
			if (bClearClip) {
				root.getClipboard().clear();
				root.updateClipboard();
			}
		}
	}
	
	/**
	 * Replaces the tags of each instance with tagIds and returns how many single-instance changes
	 * were skipped. Non-repeating events, and every event when recurType is RECUR_ALL, get their
	 * own row's tags cleared and rewritten. For repeating ones, this-and-future splits off a new
	 * series from the instance and this commits an exception. In both cases the copied tags
	 * property is removed first, so only tagIds end up on the new row.
	 */
	public static int setTags(Activity root, ArrayList<ModelInstance> list, ArrayList<Long> tagIds, int recurType) {
		if (list.size() == 0)
			return 0;

		int skipped = 0;
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> piList = new ArrayList<ContentProviderOperation>();
		ContentResolver cr = root.getContentResolver();
		
		// 1. Clear all
		for (ModelInstance model : list)
			if (!model.isRepeating() || (recurType == RECUR_ALL))
				PICalendarContractUtils.saveEventTags(root.getContentResolver(), model.mId, (String) null);
		
		// 2. Add new ones
		for (ModelInstance model : list) {
			long modelId = 0;
			// modelId stays 0 when no row should receive tags, and the check below then skips
			// saving.
			if (model.isRepeating() && (recurType != RECUR_ALL)) {
				if (recurType == RECUR_THIS_AND_FUTURE) {
					ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
					ContentValues event = entity.getEntityValues();
					PICalendarContractUtils.removeSyncFields(entity);
					ActionUtils.deleteIds(entity);
					long dtStart = event.getAsLong("dtstart");
					event.put("dtstart", model.startMillis);
					event.put("dtend", model.endMillis);
					// Walks the sub rows backwards, so removing an index does not shift the rows
					// still to be checked; only the extended property named net.ixsaza.pi3.tags is
					// dropped.
					for (int i = entity.getSubValues().size() - 1; i >= 0; --i) {
						Entity.NamedContentValues ncv = entity.getSubValues().get(i);
						if (ncv.uri.equals(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI)) {
							if ("net.ixsaza.pi3.tags".equals(ncv.values.getAsString("name")))
								entity.getSubValues().remove(i);
						}
					}
					modelId = PICalendarContractUtils.commit(cr, entity, piList, operationList);
					
					// The old series is cut at this instance and its original dtstart rewritten,
					// directly through the resolver rather than in the batches.
					RRule rule = UtilsRRule.stringToRRule(model.mRRule);
					UtilsRRule.limitToDate(rule, model.startMillis);
					ContentValues cvModel = new ContentValues();
					cvModel.put("rrule", UtilsRRule.rruleToString(rule));
					cvModel.put("dtstart", dtStart);
					cr.update(Uri.withAppendedPath(Events.CONTENT_URI, "" + model.mId), cvModel, null, null);
				} else if (recurType == RECUR_THIS) {
					ParcelableEntity exceptionEntity = getEditException(root, model);
					if (exceptionEntity != null) {
						for (int i = exceptionEntity.getSubValues().size() - 1; i >= 0; --i) {
							Entity.NamedContentValues ncv = exceptionEntity.getSubValues().get(i);
							if (ncv.uri.equals(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI)) {
								if ("net.ixsaza.pi3.tags".equals(ncv.values.getAsString("name")))
									exceptionEntity.getSubValues().remove(i);
							}
						}
						modelId = PICalendarContractUtils.commit(root.getContentResolver(), exceptionEntity, piList, operationList);
					} else
						++skipped;
				}
			} else
				modelId = model.mId;
			if (modelId != 0)
				PICalendarContractUtils.saveEventTags(cr, modelId, tagIds);
		}
		
		try {
			// This method applies the data batch before the calendar batch, unlike its neighbours,
			// and only logs failures.
			if (piList.size() != 0)
				cr.applyBatch("net.ixsaza.pi3.data", piList);
			if (operationList.size() != 0)
				cr.applyBatch("net.ixsaza.pi3.provider.calendar", operationList);
			
		} catch (Exception e) {
			PI.log(e);
		}
		Sync.triggerSync(root, "account_type=1 OR account_type=5");
		return skipped;
	}
	
	/**
	 * Moves events to a calendar the user picks. The picker starts on the shared calendar when
	 * every instance is in the same one, or on -1 when they differ. A value of -1 after the picker
	 * returns means nothing was chosen, and nothing changes. Each event is moved by deleting its
	 * row and committing a copy, with ids and sync fields removed, under the new calendar_id.
	 */
	public static void setCalendar(final Activity root, final ArrayList<String> ids, final Runnable onChange) {
		if (ids.size() == 0)
			return;
		
		final LongArg selectedId = new LongArg(-1l);
		ArrayList<ModelInstance> list = new ArrayList<ModelInstance>();
		boolean bOneCalendar = true;
		for (String id : ids) {
			ModelInstance model = ModelInstance.getInstanceById(root, id);
			list.add(model);
			// Example: calendars 3, 3, 5 set selectedId to 3, then 5 differs, so it is reset to -1
			// and later ids are no longer compared.
			if (bOneCalendar) {
				if (selectedId.getValue() == -1)
					selectedId.setValue(model.mCalendarId);
				else if (selectedId.getValue() != model.mCalendarId) {
					bOneCalendar = false;
					selectedId.setValue(-1l);
				}
			}
		}
		
		ActionUtils.selectCalendar(root, selectedId, new Runnable() {
			@Override
			public void run() {
				long calendarId = selectedId.getValue();
				if (calendarId == -1)
					return;
				ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
				ArrayList<ContentProviderOperation> piList = new ArrayList<ContentProviderOperation>();
				ContentResolver cr = root.getContentResolver();
				
				ArrayList<Long> modelIds = new ArrayList<Long>();
				for (String id : ids) {
					ModelInstance model = ModelInstance.getInstanceById(root, id);
					// Several instances of one series share mId; the list of handled ids makes
					// sure each event is recreated only once.
					if (model != null && !modelIds.contains(model.mId)) {
						modelIds.add(model.mId);
						ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
						// The delete is queued ahead of the copy's insert operations in the same
						// calendar batch.
						operationList.add(
								ContentProviderOperation.newDelete(
									Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, String.valueOf(model.mId))).build());
						ActionUtils.deleteIds(entity);
						PICalendarContractUtils.removeSyncFields(entity);
						entity.getEntityValues().put("calendar_id", calendarId);
						PICalendarContractUtils.commit(cr, entity, piList, operationList);
					}
				}
			
				try {
					if (operationList.size() != 0)
						cr.applyBatch("net.ixsaza.pi3.provider.calendar", operationList);
					if (piList.size() != 0)
						cr.applyBatch("net.ixsaza.pi3.data", piList);
				} catch (Exception e) {
				}
				
				// onChange runs whether or not the batches succeeded.
				if (onChange != null)
					onChange.run();
			}
		});
	}
	
	// This function activates specific edit function
	
	public static void editDateTime(final Activity root, final ModelInstance model) {
		// Opens the date and time picker in mode 0 with both ends. All-day instances pass Julian
		// days converted to dates, and timed ones pass their millis. Both time zone extras carry
		// the instance's zone, and the result comes back under request code 112.
		Intent intent = new Intent(root, DateTimeSelectionActivity.class);
		intent.putExtra("mode", 0);
		intent.putExtra("date1", 
				model.allDay ? UtilsDate.julianDayToDate(model.startDay) : model.startMillis);
		intent.putExtra("date2", 
				model.allDay ? UtilsDate.julianDayToDate(model.endDay) : model.endMillis);
		intent.putExtra("allDay", model.allDay);
		intent.putExtra("rowId", model.mId);
		intent.putExtra("model", model);
		intent.putExtra("cookie", model.getUniqueId());
		intent.putExtra("tz1", model.mTimeZone);
		intent.putExtra("tz2", model.mTimeZone);
		root.startActivityForResult(intent, 112);
	}
	
	/**
	 * Runs setCalendar for just this instance, with no change callback.
	 */
	public static void editCalendar(final Activity root, final ModelInstance model) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(model.getUniqueId());
		setCalendar(root, list, null);
	}
	
	/**
	 * Runs addMissingLocations on the loaded entity, then opens the location editor with the
	 * event's location sub rows under request code 132.
	 */
	public static void editLocations(final Activity root, final ModelInstance model) {
		ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
		PICalendarContractUtils.addMissingLocations(entity);
		Intent intent = new Intent(root, LocationConfigureActivity.class);
		intent.putParcelableArrayListExtra("list", entity.getSubValues(PILocations.CONTENT_URI));
		intent.putExtra("cookie", model.getUniqueId());
		root.startActivityForResult(intent, 132);
	}

	/**
	 * Replaces the event's locations with list, on the row chosen by prepareInstanceForEditing.
	 * The first entry's title becomes eventLocation. All existing parent_type 0 locations of that
	 * event are deleted and list is re-inserted in one data batch. An empty list deletes them and
	 * sets eventLocation to null.
	 */
	public static void editLocations(final Activity root, final ModelInstance model, final ArrayList<ContentValues> list) {
		prepareInstanceForEditing(root, model, new CookieRunnable() {
			@Override
			public void run() {
				Long eventId = (Long) mCookie;
				
				ContentResolver cr = root.getContentResolver();
				
				if (list.size() != 0) {
					ArrayList<ContentProviderOperation> operationsList = new ArrayList<ContentProviderOperation>();
					operationsList.add(ContentProviderOperation.newDelete(PILocations.CONTENT_URI).withSelection("parent_id=" + eventId + " AND parent_type=0", null).build());
					boolean bSetLocation = false;
					for (ContentValues values : list) {
						// Only the first list entry updates the event's location column, and that
						// update runs at once, outside the batch.
						if (!bSetLocation) {
							// Update the main location field
							ContentValues cv = new ContentValues();
							cv.put("eventLocation", values.getAsString("title"));
							cr.update(Uri.withAppendedPath(Events.CONTENT_URI, String.valueOf(eventId)), cv, null, null);
							bSetLocation = true;
						}
						
						// Entries are changed in place, with _id removed and the parent fields set
						// to the target event, so the caller's list changes too.
						if (values.containsKey("_id"))
							values.remove("_id");
						values.put("parent_type", 0);
						values.put("parent_id", eventId);
						operationsList.add(ContentProviderOperation.newInsert(PILocations.CONTENT_URI).withValues(values).build());
					}
					
					try {
						if (operationsList.size() != 0)
							cr.applyBatch("net.ixsaza.pi3.data", operationsList);
					} catch (Exception e) {
						PI.log(e);
					}
				} else {
					cr.delete(PILocations.CONTENT_URI, "parent_id=" + eventId + " AND parent_type=0", null);
					ContentValues cv = new ContentValues();
					cv.putNull("eventLocation");
					cr.update(Uri.withAppendedPath(Events.CONTENT_URI, String.valueOf(eventId)), cv, null, null);
				}
			}
		});
	}
	
	/**
	 * Opens the alarm editor in mode 1 with the event's reminder rows, under request code 116.
	 */
	public static void editAlarms(final Activity root, final ModelInstance model) {
		ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
		Intent intent = new Intent(root, AlarmConfigureActivity.class);
		intent.putExtra("mode", 1);
		intent.putExtra("templateEdit", false);
		intent.putParcelableArrayListExtra("list", entity.getSubValues(Reminders.CONTENT_URI));
		intent.putExtra("cookie", model.getUniqueId());
		root.startActivityForResult(intent, 116);
	}
	
	/**
	 * With an empty list, editAlarms deletes all reminders and inserts none.
	 */
	public static void deleteAlarms(final Activity root, final ModelInstance model) {
		editAlarms(root, model, new ArrayList<ContentValues>());
	}
	
	/**
	 * Replaces every reminder of the target event in one calendar batch: one delete by event_id,
	 * then an insert per entry. Each of the caller's values has _id stripped and event_id set.
	 */
	public static void editAlarms(final Activity root, final ModelInstance model, final ArrayList<ContentValues> list) {
		prepareInstanceForEditing(root, model, new CookieRunnable() {
			@Override
			public void run() {
				Long eventId = (Long) mCookie;
				ContentResolver cr = root.getContentResolver();
				ArrayList<ContentProviderOperation> operationsList = new ArrayList<ContentProviderOperation>();
				operationsList.add(ContentProviderOperation.newDelete(Reminders.CONTENT_URI).withSelection("event_id=" + eventId, null).build());
				for (ContentValues values : list) {
					if (values.containsKey("_id"))
						values.remove("_id");
					values.put("event_id", eventId);
					operationsList.add(ContentProviderOperation.newInsert(Reminders.CONTENT_URI).withValues(values).build());
				}
			
				try {
					if (operationsList.size() != 0)
						cr.applyBatch("net.ixsaza.pi3.provider.calendar", operationsList);
				} catch (Exception e) {
					PI.log(e);
				}
			}
		});
	}
	
	// This function activates specific action
	
	public static void showOnMap(final Activity root, final long eventId) {
		// Loads the event, fills in missing locations, and shows its location rows on a map.
		ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, eventId);
		PICalendarContractUtils.addMissingLocations(entity);
		ActionUtils.showOnMap(root, entity.getSubValues(PILocations.CONTENT_URI));
	}

	/**
	 * Opens the rule editor with the current rrule and a reference date; an instance with
	 * startMillis 0 uses the current time instead. Request code 113 is shared with
	 * editRecurrenceEnd.
	 */
	public static void editRecurrence(final Activity root, final ModelInstance model) {
		Intent intent = new Intent(root, RRuleConfigureActivity.class);
		intent.putExtra("cookie", model.getUniqueId());
		intent.putExtra("rule", model.mRRule);
		long msDate = model.startMillis;
		if (msDate == 0)
			msDate = System.currentTimeMillis();
		intent.putExtra("date", msDate);
		root.startActivityForResult(intent, 113);
	}
	
	/**
	 * Sends the same extras as editRecurrence, but opens the editor for the end of the recurrence.
	 */
	public static void editRecurrenceEnd(final Activity root, final ModelInstance model) {
		Intent intent = new Intent(root, RRuleEndConfigureActivity.class);
		intent.putExtra("cookie", model.getUniqueId());
		intent.putExtra("rule", model.mRRule);
		long msDate = model.startMillis;
		if (msDate == 0)
			msDate = System.currentTimeMillis();
		intent.putExtra("date", msDate);
		root.startActivityForResult(intent, 113);
	}
	
	/**
	 * Writes a new rrule to the series row and keeps the end columns consistent with it; when the
	 * repeat state does not change, only the rule is written.
	 */
	public static void editRecurrence(final Activity root, final ModelInstance model, String rrule) {
		ContentValues cv = new ContentValues();
		cv.put("rrule", rrule);
		// Turning repetition on stores the occurrence's length as a duration and clears dtend.
		if (!model.isRepeating() && !TextUtils.isEmpty(rrule)) {
			cv.putNull("dtend");
			cv.put("duration", UtilsRRule.getDuration(model.startMillis, model.endMillis, model.allDay));
		} else if (model.isRepeating() && TextUtils.isEmpty(rrule)) {
			cv.putNull("duration");
			ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
			String duration = entity.getEntityValues().getAsString("duration");
			// Example: a stored duration that parses to one hour gives dtend = dtstart + 3,600,000
			// ms; with no duration the fallback is 1,800,000 ms, which is 30 minutes.
			long dtEnd = entity.getEntityValues().getAsLong("dtstart");
			if (!TextUtils.isEmpty(duration)) {
				Duration dur = new Duration();
				dur.parse(duration);
				dtEnd += dur.getMillis();
			} else {
				dtEnd += 1800000;
			}
			// A stored end stays; an event kept with a duration gets its end from it.
			if (entity.getEntityValues().get("dtend") == null)
				cv.put("dtend", dtEnd);
		}
		
		ContentResolver cr = root.getContentResolver();
		cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, String.valueOf(model.mId)), cv, null, null);
	}
	
	/**
	 * Offers preset lengths and applies the chosen one through editDate. All-day events choose
	 * from 1 to 31 days, and timed events from minute values between 15 and 1440. The entry equal
	 * to the current length is highlighted.
	 */
	public static void editDuration(final Activity root, final ModelInstance model) {
		int[] valuesRaw;
		if (model.allDay) {
			valuesRaw = new int[31];
			for (int i = 0; i < valuesRaw.length; ++i)
				valuesRaw[i] = i + 1;
		} else {
			valuesRaw = new int[] {
					15, 30, 45, 60, 90, 120, 180, 240, 300, 360, 540, 720, 1080, 1440
			};
		}

		final int[] values = valuesRaw;
		
		CharSequence[] items = new CharSequence[values.length];
		int nDuration;
		// The all-day length counts both end days, so startDay 10 and endDay 12 give 3. The timed
		// length is endTime − startTime, compared directly with the minute values.
		if (model.allDay)
			nDuration = model.endDay - model.startDay + 1;
		else
			nDuration = model.endTime - model.startTime;
		int nDefaultItem = -1;
		
		for (int i = 0; i < items.length; ++i) {
			if (values[i] == nDuration)
				nDefaultItem = i;
			items[i] = model.allDay ? 
					UtilsDate.formatInterval(root, values[i], R.string.label_day, R.string.label_days) : 
						UtilsDate.formatInterval(root, (long) values[i] * 60000, false);
		}
		
		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(root, items, null);
		adapter.setSelectedItem(nDefaultItem);
		adapter.setMinHeight(Utils.scale(root, 40.0f));
		AlertDialog.Builder alert = new AlertDialog.Builder(root);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(R.string.label_duration);
		alert.setSingleChoiceItems(adapter, 0, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// All-day: start + (days − 1) days, because setDateFields adds a day when it makes
				// the end exclusive, so 3 days give start + 2 days. Timed: start + minutes ×
				// 60,000, so 90 gives start + 5,400,000 ms.
				long dtEnd = model.startMillis + (long) (values[which] - (model.allDay ? 1 : 0)) * 
						(model.allDay ? DateUtils.DAY_IN_MILLIS : 60000L);				
				editDate(root, model, model.startMillis, dtEnd, model.allDay);
			}
		});
		alert.show();
	}
	
	/**
	 * Writes new dates. For a repeating event only this occurrence changes, through an exception
	 * event; when none can be built, a cannot-edit dialog is shown and nothing is written.
	 * Non-repeating rows are updated directly.
	 */
	public static void editDate(final Activity root, final ModelInstance model, long dtStart, long dtEnd, boolean allDay) {
		ContentResolver cr = root.getContentResolver();						
		ArrayList<ContentProviderOperation> piList = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		if (model.isRepeating()) {
			ParcelableEntity exceptionEntity = getEditException(root, model);
			if (exceptionEntity != null) {
				setDateFields(exceptionEntity.getEntityValues(), dtStart, dtEnd, allDay);
				PICalendarContractUtils.commit(cr, exceptionEntity, piList, operationList);
			} else
				Utils.showOkDialog(root, R.string.title_cannot_edit, R.string.message_cannot_edit_single_event);
		} else {
			ContentValues cv = new ContentValues();
			setDateFields(cv, dtStart, dtEnd, allDay);
			Uri uri = Events.CONTENT_URI.buildUpon().appendPath("" + model.mId).build();
			operationList.add(ContentProviderOperation.newUpdate(uri).withValues(cv).build());
		}
		try {
			if (operationList.size() != 0)
				cr.applyBatch("net.ixsaza.pi3.provider.calendar", operationList);
			if (piList.size() != 0)
				cr.applyBatch("net.ixsaza.pi3.data", piList);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Stores the dates and the allDay flag. For all-day events both ends move to GMT midnights and
	 * the end becomes exclusive: an event on Julian day J gets dtstart at J's midnight and dtend
	 * at the midnight of J+1. If the computed end still lies before the start, the end is set to
	 * one day after the start minus one second.
	 */
	private static void setDateFields(ContentValues cv, long dtStart, long dtEnd, boolean allDay) {
		if (allDay) {
			dtStart = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(dtStart), "GMT");
			dtEnd = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(dtEnd) + 1, "GMT");
			if (dtEnd < dtStart)
				dtEnd = DateUtils.DAY_IN_MILLIS + dtStart - 1000;
		}
		cv.put("dtstart", dtStart);
		cv.put("dtend", dtEnd);
		cv.put("allDay", allDay ? 1 : 0);
	}

	/**
	 * Opens the plain-text editor on the title, with empty input disallowed, under request code
	 * 134.
	 */
	public static void editTitle(final Activity root, final ModelInstance model) {
		Intent intent = new Intent(root, NoteEditActivity.class);
		intent.putExtra("note", model.title == null ? "" : model.title.toString());
		intent.putExtra("allowEmpty", false);
		intent.putExtra("richEdit", false);
		intent.putExtra("cookie", model.getUniqueId());
		root.startActivityForResult(intent, 134);
	}

	/**
	 * Writes the title to the row chosen by prepareInstanceForEditing, which for a single
	 * repeating instance is a new exception event.
	 */
	public static void editTitle(final Activity root, final ModelInstance model, final String title) {
		prepareInstanceForEditing(root, model, new CookieRunnable() {
			@Override
			public void run() {
				Long eventId = (Long) mCookie;
				
				ContentValues cv = new ContentValues();
				cv.put("title", title);
				ContentResolver cr = root.getContentResolver();
				cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, String.valueOf(eventId)), cv, null, null);
			}
		});
	}
	
	/**
	 * Loads the stored description and opens the note editor under request code 140.
	 */
	public static void editNote(final Activity root, final ModelInstance model) {
		ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
		Intent intent = new Intent(root, NoteEditActivity.class);
		intent.putExtra("note", entity.getEntityValues().getAsString("description"));
		intent.putExtra("cookie", model.getUniqueId());
		root.startActivityForResult(intent, 140);
	}

	public static void editNote(final Activity root, final ModelInstance model, final String note) {
		prepareInstanceForEditing(root, model, new CookieRunnable() {
			@Override
			public void run() {
				Long eventId = (Long) mCookie;
				
				ContentValues cv = new ContentValues();
				cv.put("description", note);
				ContentResolver cr = root.getContentResolver();
				cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, String.valueOf(eventId)), cv, null, null);
			}
		});
	}
	
	/**
	 * Picks the target row first, then loads that row's tag ids into a list for
	 * ActionUtils.selectTags. The callback saves that same list object, so whatever selectTags
	 * leaves in it becomes the row's tags.
	 */
	public static void editTags(final Activity root, final ModelInstance model) {
		prepareInstanceForEditing(root, model, new CookieRunnable() {
			@Override
			public void run() {
				final Long eventId = (Long) mCookie;
				final ArrayList<Long> selected = Utils.fromArrayLong(
						PICalendarContractUtils.loadEventTagsAsLong(root.getContentResolver(), eventId));
				ActionUtils.selectTags(root, selected, new Runnable() {
					@Override
					public void run() {
						PICalendarContractUtils.saveEventTags(root.getContentResolver(), eventId, selected);
					}
				});
			}
		});
	}

	/**
	 * Clears every tag on the target row by saving null.
	 */
	public static void deleteTags(final Activity root, final ModelInstance model) {
		prepareInstanceForEditing(root, model, new CookieRunnable() {
			@Override
			public void run() {
				Long eventId = (Long) mCookie;
				PICalendarContractUtils.saveEventTags(root.getContentResolver(), eventId, (String) null);
			}
		});
	}
	
	/**
	 * Opens the attendee editor with the event's attendee rows under request code 130.
	 */
	public static void editAttendees(final Activity root, final ModelInstance model) {
		ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
		Intent intent = new Intent(root, AttendeesConfigureActivity.class);
		intent.putExtra("templateEdit", false);
		intent.putParcelableArrayListExtra("list", entity.getSubValues(Attendees.CONTENT_URI));
		intent.putExtra("cookie", model.getUniqueId());
		root.startActivityForResult(intent, 130);
	}

	/**
	 * With an empty list, editAttendees deletes every attendee of the target event.
	 */
	public static void deleteAttendees(final Activity root, final ModelInstance model) {
		editAttendees(root, model, new ArrayList<ContentValues>());
	}
	
	/**
	 * Replaces the attendees of the target event the same way editAlarms replaces reminders: a
	 * delete by event_id, then an insert per entry with _id removed.
	 */
	public static void editAttendees(final Activity root, final ModelInstance model, final ArrayList<ContentValues> list) {
		prepareInstanceForEditing(root, model, new CookieRunnable() {
			@Override
			public void run() {
				Long eventId = (Long) mCookie;
				ContentResolver cr = root.getContentResolver();
				ArrayList<ContentProviderOperation> operationsList = new ArrayList<ContentProviderOperation>();
				operationsList.add(ContentProviderOperation.newDelete(Attendees.CONTENT_URI).withSelection("event_id=" + eventId, null).build());
				for (ContentValues values : list) {
					if (values.containsKey("_id"))
						values.remove("_id");
					values.put("event_id", eventId);
					operationsList.add(ContentProviderOperation.newInsert(Attendees.CONTENT_URI).withValues(values).build());
				}
			
				try {
					if (operationsList.size() != 0)
						cr.applyBatch("net.ixsaza.pi3.provider.calendar", operationsList);
				} catch (Exception e) {
					PI.log(e);
				}
			}
		});
	}
	
	/**
	 * Passes the event entity, the instance's unique id and request code 150 to
	 * ActionUtils.editAttachments.
	 */
	public static void editAttachments(final Activity root, final ModelInstance model) {
		ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
		ActionUtils.editAttachments(root, entity, model.getUniqueId(), 150);
	}
	
	/**
	 * Saves attachments for the target event with parent type 2 and the account linked to the
	 * instance's calendar, then applies the resulting operations on the data authority.
	 */
	public static void editAttachments(final Activity root, final ModelInstance model, final ArrayList<ContentValues> list) {
		prepareInstanceForEditing(root, model, new CookieRunnable() {
			@Override
			public void run() {
				Long eventId = (Long) mCookie;
				ArrayList<ContentProviderOperation> operationsList = new ArrayList<ContentProviderOperation>();
				ContentResolver cr = root.getContentResolver();
				long accountId = SyncPrefs.getInstance(root).getAccountForEventCalendar(model.mCalendarId);
				BaseEditorActivity.saveAttachments(cr, list, String.valueOf(eventId), 2, false, accountId, operationsList);			
				try {
					if (operationsList.size() != 0)
						cr.applyBatch("net.ixsaza.pi3.data", operationsList);
				} catch (Exception e) {
					PI.log(e);
				}
			}
		});
	}
	
	/**
	 * Unlike the other pickers, the cookie here is the plain event id, which processEditColor
	 * parses back with Long.parseLong, so the colour applies to the whole series.
	 */
	public static void editColor(Activity root, ModelInstance model) {
		Intent intent = new Intent(root, ColorSelectionActivity.class);
		intent.putExtra("cookie", String.valueOf(model.mId));
		intent.putExtra("allowEmpty", true);
		root.startActivityForResult(intent, 160);
	}
	
	/**
	 * Uses the same cookie form as editColor, and processEditIcon parses it back.
	 */
	public static void editIcon(Activity root, ModelInstance model) {
		Intent intent = new Intent(root, IconSelectionActivity.class);
		intent.putExtra("cookie", String.valueOf(model.mId));
		root.startActivityForResult(intent, 161);
	}
	
	/**
	 * Saves the colour returned by the picker on the event id held in the cookie, then syncs for
	 * account_type=1.
	 */
	public static void processEditColor(Activity root, Bundle extras) {
		PICalendarContractUtils.saveEventColor(root.getContentResolver(), Long.parseLong(extras.getString("cookie")), 
				extras.getInt("color"));
		Sync.triggerSync(root, "account_type=1");
	}

	public static void processEditIcon(Activity root, Bundle extras) {
		PICalendarContractUtils.saveEventIcon(root.getContentResolver(), Long.parseLong(extras.getString("cookie")), 
				extras.getString("icon"));
		Sync.triggerSync(root, "account_type=1");
	}
	
	/**
	 * Applies one colour to each distinct event behind the given unique ids, then syncs once.
	 */
	public static void setColor(Activity root, ArrayList<String> uniqueIds, int color) {
		for (String id : uniqueToRegularIds(uniqueIds))
			PICalendarContractUtils.saveEventColor(root.getContentResolver(), Long.parseLong(id), color);
		Sync.triggerSync(root, "account_type=1");
	}
	
	public static void setIcon(Activity root, ArrayList<String> uniqueIds, String icon) {
		for (String id : uniqueToRegularIds(uniqueIds))
			PICalendarContractUtils.saveEventIcon(root.getContentResolver(), Long.parseLong(id), icon);
		Sync.triggerSync(root, "account_type=1");
	}
	
	/**
	 * Keeps the part of each unique id before the first colon, without duplicates, so several
	 * instances of one series yield one event id. Example: 42:a and 42:b give the single entry 42.
	 * An empty id splits into an empty array, and the resulting exception skips it.
	 */
	private static ArrayList<String> uniqueToRegularIds(ArrayList<String> uniqueIds) {
		ArrayList<String> regularIds = new ArrayList<String>();
		for (String uniqueId : uniqueIds) {
			try {
				String[] comps = TextUtils.split(uniqueId, ":");
				if (!regularIds.contains(comps[0]))
					regularIds.add(comps[0]);
			} catch (Exception e) {}
		}
		
		return regularIds;
	}
	
	/**
	 * Emails the event's attendees that have an address: with none nothing happens, exactly one is
	 * mailed directly, and more go through a selection step.
	 */
	public static void sendEmail(final Activity root, final ModelInstance model) {
		ParcelableEntity entity = PICalendarContractUtils.getEvent(root, null, model.mId);
		ArrayList<ContentValues> attendees = entity.getSubValues(Attendees.CONTENT_URI);
		ArrayList<String> emails = new ArrayList<String>();
		for (ContentValues cv : attendees) {
			String email = cv.getAsString("attendeeEmail");
			if (!TextUtils.isEmpty(email))
				emails.add(email);
		}
		if (emails.size() == 0)
			return;
				
		if (emails.size() == 1) {
			ActionUtils.sendEmail(root, emails, getEmailSubject(root, model), getEmailBody(root, model));
		} else {
			ActionUtils.selectAndSendEmail(root, emails, getEmailSubject(root, model), getEmailBody(root, model));
		}
	}

	/**
	 * Sends the event summary through the ActionUtils.sendEmail overload that takes no address
	 * list.
	 */
	public static void send(Activity root, ModelInstance model) {
		ActionUtils.sendEmail(root, getEmailSubject(root, model), getEmailBody(root, model));
	}
	
	/**
	 * The subject is the event label, a colon, and the display title.
	 */
	private static String getEmailSubject(final Context ctx, final ModelInstance model) {
		StringBuffer sb = new StringBuffer();
		sb.append(ctx.getString(R.string.label_event));
		sb.append(": ");
		sb.append(model.getDisplayTitle(ctx));
		return sb.toString();
	}

	/**
	 * Composes the body in order: title, optional location, From and To lines with time and date
	 * (the time is left out for all-day events), and then the description if the stored row has
	 * one.
	 */
	private static String getEmailBody(final Context ctx, final ModelInstance model) {
		StringBuffer sb = new StringBuffer();
		sb.append(model.getDisplayTitle(ctx));
		sb.append("\n");
		
		if (!TextUtils.isEmpty(model.location)) {
			sb.append(ctx.getString(R.string.label_location));
			sb.append(": ");
			sb.append(model.location);
			sb.append("\n");
		}
		
		sb.append("\n");
		long startDate;
		long endDate;
		if (model.allDay) {
			startDate = UtilsDate.julianDayToDate(model.getStartDay());
			// The all-day end is one second before the start of the day after endDay, so it
			// formats as the last day rather than the next one.
			endDate = UtilsDate.julianDayToDate(model.getEndDay() + 1) - 1000L;
		} else {
			startDate = model.getStartMillis();
			endDate = model.getEndMillis();
		}
		sb.append(ctx.getString(R.string.label_from));
		sb.append(":\n");
		if (!model.allDay) {
			sb.append(UtilsDate.dateToHoursMinutesStr(ctx, startDate));
			sb.append(", ");
		}
		sb.append(UtilsDate.dateToWeekDateMonth(ctx, startDate));
		sb.append("\n");
		sb.append(ctx.getString(R.string.label_to));
		sb.append(":\n");
		if (!model.allDay) {
			sb.append(UtilsDate.dateToHoursMinutesStr(ctx, endDate));
			sb.append(", ");
		}
		sb.append(UtilsDate.dateToWeekDateMonth(ctx, endDate));
		sb.append("\n");
		
		// Only _id and description are loaded for the note.
		ParcelableEntity entity = PICalendarContractUtils.getEvent(ctx, new String[] {"_id", "description"}, model.mId);
		if (entity != null) {
			String description = entity.getEntityValues().getAsString("description");
			if (!TextUtils.isEmpty(description)) {
				sb.append("\n");
				sb.append(ctx.getString(R.string.label_note));
				sb.append(": ");
				sb.append("\n");
				sb.append(description);
			}
		}
		
		return sb.toString();
	}

	/**
	 * Gives an event a local sync id when it has none and its calendar has none either. The id is
	 * the PIA_LOCAL_ prefix plus a random UUID, stored both in cv and on the row. The update uri
	 * carries caller_is_syncadapter together with the PIO Calendar account name and
	 * PI.PIO_ACCOUNT_TYPE. An event whose calendar has a sync id, or whose calendar cannot be
	 * loaded, is left without one.
	 */
	private static void populateSyncId(Context ctx, ContentValues cv) {
		String syncId = cv.getAsString("_sync_id");
		if (TextUtils.isEmpty(syncId)) {
			ParcelableEntity calendar = PICalendarContractUtils.getCalendar(ctx, cv.getAsLong("calendar_id"));
			// cv is updated as well, so callers read the new id as soon as this returns.
			if (calendar != null && TextUtils.isEmpty(calendar.getEntityValues().getAsString("_sync_id"))) {
				syncId = "PIA_LOCAL_" + UUID.randomUUID().toString();
				cv.put("_sync_id", syncId);

				final Uri EVENTS_URI = Events.CONTENT_URI.buildUpon()
			        .appendQueryParameter("caller_is_syncadapter", "true")
			        .appendQueryParameter("account_name", "PIO Calendar")
			        .appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
			        .build();
				
				ContentValues cvUpdate = new ContentValues();
				cvUpdate.put("_sync_id", syncId);
				ctx.getContentResolver().update(Uri.withAppendedPath(EVENTS_URI, cv.getAsString("_id")), cvUpdate, null, null);
			}
		}
	}
}
