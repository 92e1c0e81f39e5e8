/*
 * Copies contexts, folders, tags, tasks and events from an older app's SQLite file into this app's
 * content providers, and sends progress and errors as broadcasts through the owning Service.
 * startImport opens the file read-only and looks up the local account and its task calendar. It
 * then runs importLookups, importTags, importTasks and importEvents in that order, because later
 * steps read the id maps the earlier ones fill: mContextIdMap, mFolderIdMap, mTagIdMap and
 * mTaskIdMap. Failures inside those steps travel as ErrorReportException up to startImport, which
 * turns each into one error broadcast. Recurrence rows become RRULE strings through loadRRule for
 * both tasks and events.
 */
package net.ixsaza.pi3.importer;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.ical.values.DateValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;

public class ImportEngine {
	/**
	 * Owning Service; supplies the ContentResolver for every insert and sends every broadcast.
	 */
	Service mParent;
	/**
	 * Id of the first local sync account row found by startImport; every imported context and
	 * folder is assigned to it.
	 */
	long mLocalAccountId;
	/**
	 * Task calendar of that same account row; every imported task is put in it.
	 */
	long mTaskCalendarId;
	
	/**
	 * Sends the string resource id as a broadcast and leaves display to whatever receives it.
	 * openDatabase calls it directly, and startImport's catch calls it for failures thrown by the
	 * import steps.
	 */
	public void reportError(int messageId) {
		Intent i = new Intent("net.ixsaza.pi3.importer.ImportService.ACTION_REPORT_ERROR");
        i.putExtra("messageId", messageId);
        mParent.sendBroadcast(i);
	}
	
	/**
	 * Index is zero-based and total is the cursor's row count, so the last of 10 tasks reports
	 * index 9 of 10. Messages with no counter, such as the finish message and the parent-id pass,
	 * send -1 for both.
	 */
	public void reportProgress(int messageId, int index, int total) {
		Intent i = new Intent("net.ixsaza.pi3.importer.ImportService.ACTION_REPORT_PROGRESS");
        i.putExtra("messageId", messageId);
        i.putExtra("index", index);
        i.putExtra("total", total);        
        mParent.sendBroadcast(i);
	}
	
	@SuppressWarnings("serial")
	private class ErrorReportException extends Exception {
		int mMessageId;
		public ErrorReportException(int messageId) {
			mMessageId = messageId;
		}
	}
	
	public static final String PI2_DB_PATHNAME = "/sdcard/PocketInformant/pi_data";
	/**
	 * Lowest SQLite user_version accepted; openDatabase rejects files whose version is below it.
	 */
	private static final int PI2_DB_VERSION = 18;
	
	/**
	 * Tag name in the source to new tag id; filled by importTags and read by tasks and events when
	 * they split their categories text. When two source tags share a name, the id inserted last is
	 * kept.
	 */
	private HashMap<String, Long> mTagIdMap;
	/**
	 * Old lookup_id to new context id, filled by importLookups; a task whose context is not in
	 * this map is imported with no context.
	 */
	private HashMap<Long,Long> mContextIdMap;
	/**
	 * Old lookup_id to new folder id, filled by importLookups; a task whose folder is not in this
	 * map is imported with no folder.
	 */
	private HashMap<Long,Long> mFolderIdMap;
	/**
	 * Old task_id to new task id; filled during the first task pass and read by the second pass to
	 * relink parents.
	 */
	private HashMap<Long,Long> mTaskIdMap;
	
	/**
	 * Importance codes as stored in the source; importancePI2ToPI3 raises the first four by one
	 * and maps any other code to 0.
	 */
	private static final int IMPORTANCE_DB_LOW = 0;
	private static final int IMPORTANCE_DB_NORMAL = 1;
	private static final int IMPORTANCE_DB_HIGH = 2;
	private static final int IMPORTANCE_DB_TOP = 3;
	private static final int IMPORTANCE_DB_NONE = 4;
	
	
	public ImportEngine(Service parent) {
		mParent = parent;
	}
	
	/**
	 * Runs the whole import on the calling thread. If openDatabase returns null, its error has
	 * already been broadcast and nothing else runs.
	 */
	public void startImport() {
		SQLiteDatabase db = openDatabase();
		if (db != null) {
			try {
				ContentResolver cr = mParent.getContentResolver();

				// Needs at least one local account row (account_type=0); the first row's id and
				// task calendar are used. If none exists, error_unknown is reported.
				Cursor c = cr.query(PIContract.PISyncAccounts.CONTENT_URI, 
						new String[] { "_id", "taskCalendarId" }, 
						"account_type=0", 
	        			null, null);
				if (c == null || !c.moveToFirst()) {
					if (c != null) c.close();
					throw new ErrorReportException(R.string.error_unknown);
				}
				mLocalAccountId = c.getLong(0);
				mTaskCalendarId = c.getLong(1);
				c.close();
				
				// Tasks read the folder, context and tag maps and events read the tag map, so
				// these calls must keep this order.
				importLookups(db);
				importTags(db);
				importTasks(db);
				importEvents(db);
				reportProgress(R.string.message_importing_finished, -1, -1);
				
			} catch(ErrorReportException e) {
				reportError(e.mMessageId);
			} finally {
				// Reached after any exception too, so the source database is closed once the
				// error is reported.
				db.close();
			}
		}
	}
	
	/**
	 * Returns an open read-only handle or null. In both null cases an error has already been
	 * broadcast, so callers only need the null check.
	 */
	SQLiteDatabase openDatabase() {
		SQLiteDatabase db = null;
		
		File dbFile = new File(PI2_DB_PATHNAME);
        if (!dbFile.exists()) {
            reportError(R.string.error_import_file_does_not_exist);        
        } else {
	        db = SQLiteDatabase.openDatabase(PI2_DB_PATHNAME, null, SQLiteDatabase.OPEN_READONLY);
	        // getVersion reads SQLite's user_version; a file older than PI2_DB_VERSION is refused
	        // before any table is queried.
	        if (db.getVersion() < PI2_DB_VERSION) {
	            reportError(R.string.error_import_file_incorrect_version);        
        	    // Closed here because the caller receives null and has no handle left to close.
        	    db.close();
            	db = null;
	        }
        }
        return db;
	}
	
	/**
	 * First pass inserts one task per non-template source row, followed by its reminder and tag
	 * links, and records old to new ids. A second pass then relinks parents once every new id is
	 * known. A null cursor is reported as an invalid structure.
	 */
	private void importTasks(SQLiteDatabase db) throws ErrorReportException {
		String[] PI2_TASKS_ALL_COLUMNS =
		{
			"task_id", "subject", "date_start", "date_end", "date_start_time", "date_end_time", "date_alarm", "date_completed", "status", "progress",
			"importance", "recur_id", "recur_details", "categories", "note", "privacy", "external_uid", "modified", "project_id", "context_id",
			"starred", "gtd_status", "template_name", "icon", "color", "links", "priority", "parent_id", "calendar_id",
		};
		
    	mTaskIdMap = new HashMap<Long,Long>();
    	
        ContentResolver cr = mParent.getContentResolver();
		// Set when any imported row has a nonzero parent_id; only then is the second pass run.
		boolean hasParentChild = false;
		
		Cursor c = db.query("task", PI2_TASKS_ALL_COLUMNS, null, null, null, null, null);
		if (c == null)
			throw new ErrorReportException(R.string.error_import_invalid_structure);
		int index = 0;
		int total = c.getCount();
		if (c.moveToFirst()) {
			do {
				// Reported before the template check, so index advances over skipped template rows
				// too and still ends at total.
				reportProgress(R.string.message_importing_tasks_template, index, total);
				// Skip templated tasks
				String templateName = c.getString(c.getColumnIndexOrThrow("template_name"));	
				if (TextUtils.isEmpty(templateName)) {
					long oldId = c.getLong(c.getColumnIndexOrThrow("task_id"));
					ContentValues cv = new ContentValues();
					cv.put("title", c.getString(c.getColumnIndexOrThrow("subject")));
					cv.put("note", c.getString(c.getColumnIndexOrThrow("note")));
					cv.put("calendar_id", mTaskCalendarId);
					// starred and gtd_status are copied as raw integers; gtd_status is stored in
					// the action column.
					cv.put("starred", c.getInt(c.getColumnIndexOrThrow("starred")));				
					cv.put("action", c.getInt(c.getColumnIndexOrThrow("gtd_status")));
					cv.put("completed", c.getLong(c.getColumnIndexOrThrow("date_completed")));
					cv.put("importance", importancePI2ToPI3(c.getInt(c.getColumnIndexOrThrow("importance"))));
					cv.put("progress", c.getInt(c.getColumnIndexOrThrow("progress")));
					// Color is text in the source. A value that does not parse as a decimal int,
					// such as "abc", leaves task_color unset instead of failing the row.
					String color = c.getString(c.getColumnIndexOrThrow("color"));
					if (!TextUtils.isEmpty(color)) {
						try {
							cv.put("task_color", Integer.parseInt(color));
						} catch(Exception e) {
						}
					}
					
					Time taskTime = new Time();
		        	
			        long dateStart = c.getLong(c.getColumnIndexOrThrow("date_start"));
			        // A zero date means no start date, and the with-time flag is copied only
			        // together with a real date.
			        if (dateStart != 0) {
			        	cv.put("startDate", dateStart);  
			        	cv.put("startDateWithTime", c.getInt(c.getColumnIndexOrThrow("date_start_time")));
			        }
			        
			        long dateEnd = c.getLong(c.getColumnIndexOrThrow("date_end"));
			        if (dateEnd != 0) {
			        	cv.put("endDate", dateEnd);
			        	cv.put("endDateWithTime", c.getInt(c.getColumnIndexOrThrow("date_end_time")));
			        }
			        
			        long folderId = c.getLong(c.getColumnIndexOrThrow("project_id"));
			        // Folder id 0 means none. An id missing from the map, for example because its
			        // lookup insert returned null, is dropped.
			        if (folderId != 0 && mFolderIdMap.containsKey(folderId)) {
						cv.put("folderId", mFolderIdMap.get(folderId));
			        }
					
			        long contextId = c.getLong(c.getColumnIndexOrThrow("context_id"));
			        if (contextId != 0 && mContextIdMap.containsKey(contextId)) {
						cv.put("contextId", mContextIdMap.get(contextId));
			        }
			        
			        // loadRRule returns null for recur_id 0 or for a rule it cannot build; the
			        // task then gets neither rrule nor recType.
			        long recurId = c.getLong(c.getColumnIndexOrThrow("recur_id"));
			        String rrule = loadRRule(db, recurId);
			        if (!TextUtils.isEmpty(rrule)) {
			        	cv.put("rrule", rrule);
			        	
			        	// recur_details sets what the repeat is counted from: 0 due, 1 completed,
			        	// 2 start. Any other value leaves recType unset.
			        	int rruleType = c.getInt(c.getColumnIndexOrThrow("recur_details"));
			        	switch(rruleType) {
			        	case 0:
			        		cv.put("recType", PIContract.PITasks.REC_TYPE_DUE);
			        		break;
			        	case 1:
			        		cv.put("recType", PIContract.PITasks.REC_TYPE_COMPLETED);
			        		break;
			        	case 2:
			        		cv.put("recType", PIContract.PITasks.REC_TYPE_START);
			        		break;
			        	}
			        	
			        }
			        
			        ArrayList<Long> tagIds = null;
					// Names are matched exactly with no trimming, so "Work, Home" finds "Work" but
					// looks up " Home" with its leading space.
					String tags = c.getString(c.getColumnIndexOrThrow("categories"));        	
			        if (!TextUtils.isEmpty(tags)) {
			        	tagIds = new ArrayList<Long>();
			        	for (String tag : tags.split(",")) {
			        		if (mTagIdMap.containsKey(tag))
			        			tagIds.add(mTagIdMap.get(tag));
			        	}
			        }
			        
			        // Read now but written only after the insert, because the reminder row needs
			        // the new task id.
			        long alarmDate = c.getLong(c.getColumnIndexOrThrow("date_alarm"));
			        
			        long parentId = c.getLong(c.getColumnIndexOrThrow("parent_id"));
			        if (!hasParentChild && parentId != 0)
			        	hasParentChild = true;
			        // Still a source task id at this point; the second pass replaces it with the
			        // new id when the parent was imported.
			        cv.put("parentId", parentId);
			        
					Uri newUri = cr.insert(PIContract.PITasks.CONTENT_URI, cv);
					
					if (newUri != null) {
				        // The last segment of the returned URI is the new row id. A null URI skips
				        // the id map, the reminder and the tags for this row.
				        long newId = Long.parseLong(newUri.getLastPathSegment());
				        mTaskIdMap.put(oldId, newId);
				        
				        // Reminder and tag links need the new task id, so they are written after
				        // the task insert, in one batch on the net.ixsaza.pi3.data authority. The
				        // batch is skipped when there is nothing to add.
				        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				        if (alarmDate != 0) {
					        ContentProviderOperation.Builder builder =
							ContentProviderOperation.newInsert(PIContract.PIReminders.CONTENT_URI);
							builder.withValue("parent_id", newId);
							builder.withValue("parent_type", 1);
							builder.withValue("date", alarmDate);
							operations.add(builder.build());
				        }
				        
				        if (tagIds != null) {
					        for(Long tagId: tagIds) {
						        ContentProviderOperation.Builder builder =
								ContentProviderOperation.newInsert(PIContract.PITasksTags.CONTENT_URI);
								builder.withValue("task_id", newId);
								builder.withValue("tag_id", tagId);
								operations.add(builder.build());				                	
				            } 
				        }
				        
				        try {
				        	if (operations.size() != 0)
				        		cr.applyBatch("net.ixsaza.pi3.data", operations);
				        } catch(Exception e) {
				        	// The cursor is closed before throwing, because startImport's finally
				        	// closes only the database.
				        	Log.e("PIA3", "", e);
				        	c.close();
				        	throw new ErrorReportException(R.string.error_unknown);
				        }
					}
				}
				index++;
			} while(c.moveToNext());
		}
		c.close();
		
		// Second pass, run only if some imported task had a parent. It rewrites each imported task's old
		// parent id to the new id from mTaskIdMap; rows whose old parent id has no entry in the
		// map are left as they are.
		if (hasParentChild) {
	        // Selects every task with a parent, not only imported ones; the containsValue check
	        // below limits updates to rows created by this run.
	        c = cr.query(PIContract.PITasks.CONTENT_URI, new String[] {"_id", "parentId"}, "parentId != 0", null, null);
			if (c == null)
				throw new ErrorReportException(R.string.error_import_invalid_structure);
			
			reportProgress(R.string.message_updating_parent_ids, -1, -1);
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			if (c.getCount() != 0) {
				c.moveToFirst();
				
				while(!c.isAfterLast()) {
					long id = c.getLong(0);
					long oldParentId = c.getLong(1);
					// Example: source task 7 with parent 3 is imported as 120, and task 3 as 118.
					// Row 120 holds parentId 3, and since 3 is a key mapping to 118, row 120 is
					// updated to 118.
					if (mTaskIdMap.containsValue(id) && mTaskIdMap.containsKey(oldParentId)) {
						operations.add(ContentProviderOperation.newUpdate(PIContract.PITasks.CONTENT_URI)
								.withSelection("_id = " + id, null)
								.withValue("parentId", mTaskIdMap.get(oldParentId))
								.build());
					}
					c.moveToNext();
				}
			}
			c.close();
			try {
				// Applied even when the list is empty.
				cr.applyBatch("net.ixsaza.pi3.data", operations);
			} catch(Exception e) {
	        	Log.e("PIA3", "", e);
				throw new ErrorReportException(R.string.error_unknown);
			}
		}
	}
	
	/**
	 * Creates one new calendar for the imported events, then inserts each non-template event with
	 * its color, reminders and tags. When the source has no events or the calendar insert fails,
	 * calendarId stays 0 and no event is inserted.
	 */
	private void importEvents(SQLiteDatabase db) throws ErrorReportException {
		String PI2_EVENTS_ALL_COLUMNS[] =
		{
			"event_id", "subject", "location", "date_start", "date_end", "all_day", "attendees", "alarm", "status", "note", 
			"recur_id", "categories", "privacy", "exception_id", "external_uid", "modified", "template_name", 
			"icon", "color", "links", "calendar_id", "time_zone", "time_zone_end",
		};
		
        ContentResolver cr = mParent.getContentResolver();
		
		Cursor c = db.query("event", PI2_EVENTS_ALL_COLUMNS, null, null, null, null, null);
		if (c == null)
			throw new ErrorReportException(R.string.error_import_invalid_structure);
		
		// Create new calendar for these events
		long calendarId = 0; 
		if (c.getCount() != 0) {
            // Query parameters in the Android calendar provider's sync-adapter URI form, naming
            // the same account as the values below.
            Uri calendarUri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendQueryParameter("account_name", "PIO Calendar")
                    .appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
                    .build();
            ContentValues cv = new ContentValues();
            cv.put("account_name", "PIO Calendar");
            cv.put("account_type", PI.PIO_ACCOUNT_TYPE);
            cv.put("calendar_access_level", 700);
            cv.put("name", "PI2 Imported Calendar");
            cv.put("calendar_displayName", "PI2 Imported Calendar");
            cv.put("calendar_color", -12545984);
            cv.put("calendar_timezone", TimeZone.getDefault().getID());
            cv.put("dirty", 0);
            cv.put("sync_events", 1);
            cv.put("calendar_access_level", 700);
            if (Utils.isAPI(14))
            	cv.put("canOrganizerRespond", 0);
            cv.put("visible", 1);
			// Any failure, including getLastPathSegment throwing on a null URI, leaves calendarId
			// at 0.
			try {
				Uri newUri = cr.insert(calendarUri, cv);
		        calendarId = Long.parseLong(newUri.getLastPathSegment());
			} catch(Exception e) {
			}
		}
		
		int index = 0;
		int total = c.getCount();
		// With calendarId 0 the loop is skipped, but the cursor is still closed below.
		if (calendarId != 0 && c.moveToFirst()) {
			do {
				reportProgress(R.string.message_importing_events_template, index, total);
				// Skip templated events
				String templateName = c.getString(c.getColumnIndexOrThrow("template_name"));
				if (TextUtils.isEmpty(templateName)) {
					ContentValues cv = new ContentValues();
					cv.put("title", c.getString(c.getColumnIndexOrThrow("subject")));
					cv.put("description", c.getString(c.getColumnIndexOrThrow("note")));
					cv.put("calendar_id", calendarId);
					cv.put("eventLocation", c.getString(c.getColumnIndexOrThrow("location")));
					
					long dateStart = c.getLong(c.getColumnIndexOrThrow("date_start"));
					long dateEnd = c.getLong(c.getColumnIndexOrThrow("date_end"));
					
				    boolean isAllDay = (c.getInt(c.getColumnIndexOrThrow("all_day")) != 0);
				    
			        if (isAllDay) {
			        	// All-day times are moved to midnight GMT of their Julian day, the form
			        	// the calendar provider uses for all-day events.
			        	dateStart = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(dateStart), "GMT");
			        	dateEnd = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(dateEnd), "GMT");
			        	// End before start: make the event last until one second before the next day
			        	if (dateEnd < dateStart)
			        		dateEnd = dateStart + 86400000L - 1000L;
			        }

			        cv.put("dtstart", dateStart);

			        long recurId = c.getLong(c.getColumnIndexOrThrow("recur_id"));
			        String rrule = loadRRule(db, recurId);
			        // A repeating event gets a duration instead of dtend, as the calendar provider
			        // expects for repeating rows; a single event gets dtend.
			        if (!TextUtils.isEmpty(rrule)) { 
			        	cv.put("rrule", rrule);
			        	cv.put("duration", UtilsRRule.getDuration(dateStart, dateEnd, isAllDay));
			        } else {
				        cv.put("dtend", dateEnd);				        
			        }
			        
			        cv.put("allDay", isAllDay? 1: 0);
			        cv.put("calendar_id", calendarId);
			        // Every event uses the device's current default zone; the source time_zone
			        // columns are not read.
			        cv.put("eventTimezone", TimeZone.getDefault().getID());
			        
			        ArrayList<Long> tagIds = null;
					String tags = c.getString(c.getColumnIndexOrThrow("categories"));        	
			        if (!TextUtils.isEmpty(tags)) {
			        	tagIds = new ArrayList<Long>();
			        	for (String tag : tags.split(",")) {
			        		if (mTagIdMap.containsKey(tag))
			        			tagIds.add(mTagIdMap.get(tag));
			        	}
			        }
			        
					Uri newUri = cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, cv);
					
					if (newUri != null) {
				        long newId = Long.parseLong(newUri.getLastPathSegment());

				        // Written after the insert because the helper needs the event id; an
				        // empty, zero or unparsable color is skipped.
				        String color = c.getString(c.getColumnIndexOrThrow("color"));
				        if (!TextUtils.isEmpty(color)) {
				        	try {
				        		int colorInt = Integer.parseInt(color);
				        		if (colorInt != 0)
					        		PICalendarContractUtils.saveEventColor(cr, newId, colorInt);
				            } catch (Exception e) {
				            }
				        }

				        // A comma-separated list of minute values. For example "15,x,60" adds
				        // reminders at 15 and 60, and the entry that does not parse is skipped.
				        String alarmList = c.getString(c.getColumnIndexOrThrow("alarm"));
				        if (!TextUtils.isEmpty(alarmList)) {
					        String[] alarms = alarmList.split(",");
		
							if (alarms != null && alarms.length != 0) {
							    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

						        for(String alarm: alarms) {
							        int minutes = 0;
						        	try {
						        		minutes = Integer.parseInt(alarm);
						        	} catch (Exception e) {
						        		continue;
						        	}
							        
							        ContentProviderOperation.Builder builder =
									ContentProviderOperation.newInsert(PIOwnCalendarContract.Reminders.CONTENT_URI);
									builder.withValue("event_id", newId);
									builder.withValue("minutes", minutes);
									builder.withValue("method", 1);
									operations.add(builder.build());                	
						        }
						        
						        // A reminder batch failure stops the whole import with
						        // error_unknown, closing the cursor first as in importTasks.
						        try {
						        	cr.applyBatch("net.ixsaza.pi3.provider.calendar", operations);
						        } catch(Exception e) {
						        	Log.e("PIA3", "", e);
						        	c.close();
						        	throw new ErrorReportException(R.string.error_unknown);
						        }
							}
				        }
				        
				        if (tagIds != null) {
				        	// Tag links also need the new event id, so they are saved through the
				        	// helper after the insert.
				        	PICalendarContractUtils.saveEventTags(cr, newId, tagIds);				        	
				        }
					}
				}
				index++;
			} while(c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * One source table holds contexts (type 1) and folders (type 2), and each becomes a row in its
	 * own provider table under the local account. Rows of other types still count toward progress
	 * but are not imported.
	 */
	private void importLookups(SQLiteDatabase db) throws ErrorReportException {
    	mContextIdMap = new HashMap<Long,Long>();
    	mFolderIdMap = new HashMap<Long,Long>();
		
	    String PI2_LOOKUPS_ALL_COLUMNS[] =
		{
			"lookup_id", "type", "value", "custom_field_1", "custom_field_2", "custom_field_3", "custom_field_4", 
			"custom_field_5", "external_uid", "modified",
		};
		
        ContentResolver cr = mParent.getContentResolver();
		
		Cursor c = db.query("lookup", PI2_LOOKUPS_ALL_COLUMNS, null, null, null, null, null);
		if (c == null)
			throw new ErrorReportException(R.string.error_import_invalid_structure);
		int index = 0;
		int total = c.getCount();
		if (c.moveToFirst()) {
			do {
				reportProgress(R.string.message_importing_contexts_folders_template, index, total);
				long oldId = c.getLong(c.getColumnIndexOrThrow("lookup_id"));
				int type = c.getInt(c.getColumnIndexOrThrow("type"));
				
				ContentValues cv = new ContentValues();
		        if (type == 1) { // contexts
					cv.put("context_title", c.getString(c.getColumnIndexOrThrow("value")));
					cv.put("context_account_id", mLocalAccountId);
					Uri newUri = cr.insert(PIContract.PIContexts.CONTENT_URI, cv);
					if (newUri != null) {						
				        long newId = Long.parseLong(newUri.getLastPathSegment());
				        mContextIdMap.put(oldId, newId);
					}
		        } else if (type == 2) { // folders
					cv.put("folder_title", c.getString(c.getColumnIndexOrThrow("value")));
					cv.put("folder_account_id", mLocalAccountId);
					Uri newUri = cr.insert(PIContract.PIFolders.CONTENT_URI, cv);
					if (newUri != null) {						
				        long newId = Long.parseLong(newUri.getLastPathSegment());
				        mFolderIdMap.put(oldId, newId);
					}
		        }
		        index++;
			} while(c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * Each category row becomes a tag. The new id is keyed by name rather than by category_id
	 * because tasks and events refer to tags by name.
	 */
	private void importTags(SQLiteDatabase db) throws ErrorReportException {
		mTagIdMap = new HashMap<String, Long>();
		
	    String PI2_TAGS_ALL_COLUMNS[] =
		{
			"category_id", "name", "icon", "color", "external_uid", "modified", "flags",
		};
		
        ContentResolver cr = mParent.getContentResolver();
		
		Cursor c = db.query("category", PI2_TAGS_ALL_COLUMNS, null, null, null, null, null);
		if (c == null)
			throw new ErrorReportException(R.string.error_import_invalid_structure);
		int index = 0;
		int total = c.getCount();
		if (c.moveToFirst()) {
			do {
				reportProgress(R.string.message_importing_tags_template, index, total);
				String name = c.getString(c.getColumnIndexOrThrow("name"));
				
				ContentValues cv = new ContentValues();
				cv.put("tag_title", name);
				String color = c.getString(c.getColumnIndexOrThrow("color"));
				if (!TextUtils.isEmpty(color)) {
					try {
						// An unparsable color leaves tag_color unset and the tag is still
						// inserted.
						cv.put("tag_color", Integer.parseInt(color));
					} catch(Exception e) {
					}
				}
				cv.put("tag_icon", c.getString(c.getColumnIndexOrThrow("icon")));
				Uri newUri = cr.insert(PIContract.PITags.CONTENT_URI, cv);
				if (newUri != null) {
			        long newId = Long.parseLong(newUri.getLastPathSegment());
					mTagIdMap.put(name, newId);				
				}
				index++;
			} while(c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * Builds an RRULE string from one recur row. It returns null for recur_id 0, for a missing
	 * row, for an unknown type, or when any exception occurs while reading or building the rule.
	 */
	private String loadRRule(SQLiteDatabase db, long recurId) {
		String rrule = null;
		if (recurId == 0)
			return rrule;
		
	    String PI2_RECUR_ALL_FIELDS[] =
		{
			"recur_id", "parent_id", "parent_type", "type", "interval", "time_start", "time_end", "pattern_start", "pattern_end", 
			"occurrences", "day_of_week_mask", "day_of_month", "month_of_year", "instance", "modified", "time_zone",
		};
		
		Cursor c = db.query("recur", PI2_RECUR_ALL_FIELDS, 
				"recur_id=" + recurId, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				RRule ir = new RRule();
				try {
					
					int type = c.getInt(c.getColumnIndexOrThrow("type"));
					// Types 2 and 3 both become monthly and 4 and 5 both become yearly; 3 and 5
					// differ from the others by also reading instance for nth-weekday rules.
					switch(type) {
						case 0:
							ir.setFreq(Frequency.DAILY);
							break;
						case 1:
							ir.setFreq(Frequency.WEEKLY);
							break;
						case 2:
						case 3:
							ir.setFreq(Frequency.MONTHLY);
							break;
						case 4:
						case 5:
							ir.setFreq(Frequency.YEARLY);
							break;
						default:
							return rrule; // unsupported recurrence type
					}
					
					int interval = c.getInt(c.getColumnIndexOrThrow("interval"));
					// An interval of 0 or below becomes 1.
					if (interval < 1)
						interval = 1;
					ir.setInterval(interval);
					
					int weekMask = c.getInt(c.getColumnIndexOrThrow("day_of_week_mask"));
					int instance = 0;
					
					if (type == 3 || type == 5) // monthly or yearly by weekday instances
						instance = c.getInt(c.getColumnIndexOrThrow("instance"));
					
					// Types 0 and 4 never get BYDAY, even with mask bits set. Bits 1 to 64 stand
					// for Sunday to Saturday, so mask 42 (2+8+32) gives MO, WE and FR, each
					// carrying the same instance number.
					if (weekMask != 0 && type != 4 && type != 0) {
						ArrayList<WeekdayNum> byDay = new ArrayList<WeekdayNum>();

						if ((weekMask & 1) != 0) {
							byDay.add(new WeekdayNum(instance, Weekday.SU));
						}
						if ((weekMask & 2) != 0) {
							byDay.add(new WeekdayNum(instance, Weekday.MO));
						}
						if ((weekMask & 4) != 0) {
							byDay.add(new WeekdayNum(instance, Weekday.TU));
						}
						if ((weekMask & 8) != 0) {
							byDay.add(new WeekdayNum(instance, Weekday.WE));
						}
						if ((weekMask & 16) != 0) {
							byDay.add(new WeekdayNum(instance, Weekday.TH));
						}
						if ((weekMask & 32) != 0) {
							byDay.add(new WeekdayNum(instance, Weekday.FR));
						}
						if ((weekMask & 64) != 0) {
							byDay.add(new WeekdayNum(instance, Weekday.SA));
						}
						ir.setByDay(byDay);
					}
					
					int occurrences = c.getInt(c.getColumnIndexOrThrow("occurrences"));
					// A positive occurrences value takes precedence: a row holding both a count
					// and an end date gets only COUNT.
					if (occurrences > 0) {
						ir.setCount(occurrences);
					} else {
						long until = c.getLong(c.getColumnIndexOrThrow("pattern_end"));
						if (until != 0) {
							// The end is taken in the device's default zone and cut down to a
							// date. Time.month counts from 0, so an end in March gives month 2 and
							// is passed as 3.
							Time pattern_end = new Time();
							pattern_end.set(until);
					        ir.setUntil(new DateValueImpl(pattern_end.year, pattern_end.month + 1, pattern_end.monthDay));
						}
					}
					
					rrule = UtilsRRule.rruleToString(ir);
					
				} catch(Exception e) {
					rrule = null;
				}
			}
			c.close();
		}
		
		return rrule;
	}
	
	/**
	 * Example: IMPORTANCE_DB_NORMAL (1) gives 2, while IMPORTANCE_DB_NONE (4) or any unknown code
	 * gives 0.
	 */
	static int importancePI2ToPI3(int importance) {
		int result = 0;
		
    	switch(importance) {
    	case IMPORTANCE_DB_LOW:
    		result = 1;
    		break;
    	case IMPORTANCE_DB_NORMAL:
    		result = 2;
    		break;
    	case IMPORTANCE_DB_HIGH:
    		result = 3;
    		break;
    	case IMPORTANCE_DB_TOP:
    		result = 4;
    		break;
    	default:
    		break;
    	}
    	
		return result;
	}
	
	

}
