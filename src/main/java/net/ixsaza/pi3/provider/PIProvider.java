/*
 * Serves the app's SQLite data (tasks, notes, tags, calendars, reminders, accounts, templates and
 * more) as a content provider, routing each URI through sUriMatcher to a table or view. Writes go
 * through the base class's InTransaction hooks, which fill in default dirty and created columns,
 * derive julian-day columns and queue one delayed ACTION_DATA_CHANGED broadcast through
 * mBroadcastHandler. Deletes from ordinary callers mostly become deleted=1 flags; sync-adapter
 * deletes remove rows, and tag sync state lives per account in tags_sync. Queries hide flagged
 * rows from ordinary callers, and some URIs instead return preferences, theme colors, a backup
 * path or trigger a restore. initialize sets mDb, mContext and mAlarm and must run before any
 * other entry point.
 */
package net.ixsaza.pi3.provider;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.alerts.AlertService;
import net.ixsaza.pi3.data.model.ModelSmartGroup;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.provider.calendar.CalendarProvider2;
import net.ixsaza.pi3.provider.calendar.EmptyService;
import net.ixsaza.pi3.provider.calendar.QueryParameterUtils;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;

import org.json.JSONObject;

public class PIProvider extends SQLiteContentProvider {
	/**
	 * Action of the broadcast built by doSendUpdateNotification; its "data" extra is the list of
	 * DataUpdateElement entries gathered since the previous broadcast.
	 */
	public static final String ACTION_DATA_CHANGED = "net.ixsaza.pi3.provider.ACTION_DATA_CHANGED";

	/**
	 * Delay used when the sync adapter writes; every new write restarts the timer, so a long sync
	 * burst produces a single broadcast 30 s after its last write.
	 */
	private static final long SYNC_UPDATE_BROADCAST_TIMEOUT_MILLIS = 30 * 1000; // 30 seconds
	/**
	 * Delay for ordinary writes; three edits 200 ms apart give one broadcast about 1 s after the
	 * third edit, listing all three changes.
	 */
	private static final long UPDATE_BROADCAST_TIMEOUT_MILLIS = 1 * 1000; // 1 second

	/**
	 * Assigned in initialize, so it holds the most recently initialised provider and stays null
	 * until onCreate has run.
	 */
	private static PIProvider mInstance;

	/**
	 * Selection that pins single-item URIs to their row; the id is always bound as an argument
	 * rather than inlined.
	 */
	protected static final String GENERIC_ID = "_id";
	protected static final String SQL_WHERE_ID = GENERIC_ID + "=?";

	/**
	 * Prepended by query to the selection of ordinary callers so rows flagged by soft deletes stay
	 * hidden.
	 */
	protected static final String SQL_WHERE_NOT_DELETED = "deleted=0";

	/**
	 * Match codes returned by sUriMatcher; each must be distinct because all the switch statements
	 * below use them as case labels.
	 */
	private static final int TASKS = 1;
	private static final int TASKS_ID = 2;
	private static final int TASKS_BY_DAY = 3;
	private static final int STATS_TASKS_FOLDERS = 4;
	private static final int STATS_TASKS_CONTEXTS = 5;
	private static final int STATS_TASKS_TAGS = 6;
	private static final int CALENDARS = 10;
	private static final int CALENDARS_ID = 11;
	private static final int CALENDAR_INFO = 300;
	private static final int CONTEXTS = 20;
	private static final int CONTEXTS_ID = 21;
	private static final int FOLDERS = 30;
	private static final int FOLDERS_ID = 31;
	private static final int TAGS = 40;
	private static final int TAGS_ID = 41;
	private static final int TASKS_TAGS = 50;
	private static final int NOTES = 70;
	private static final int NOTES_ID = 71;
	private static final int NOTES_TAGS = 80;
	private static final int STATS_NOTES_FOLDERS = 82;
	private static final int STATS_NOTES_TAGS = 83;
	/**
	 * Subfolder of the app's internal files directory that holds attachment files;
	 * getAttachmentFile, isInAttachmentsFolder and getAllAttachmentFiles all build paths from it.
	 */
	public static final String ATTACHMENTS_FOLDER = "attachments";
	private static final int ACCOUNT = 100;
	private static final int ACCOUNT_ID = ACCOUNT + 1;
	private static final int REMINDERS = 210;
	private static final int REMINDERS_ID = 211;
	private static final int TASK_ALERTS = 220;
	private static final int TASK_ALERTS_ID = 221;
	private static final int ATTACHMENTS = 200;
	private static final int ATTACHMENTS_ID = 201;
	private static final int ATTACHMENTS_NAME = 202;
	private static final int SMART_GROUPS = 230;
	private static final int SMART_GROUPS_ID = 231;
	private static final int LOCATIONS = 240;
	private static final int LOCATIONS_ID = 241;
	private static final int ATTENDEES = 250;
	private static final int ATTENDEES_ID = 251;
	private static final int CONTACTS = 260;
	private static final int CONTACTS_ID = 261;
	private static final int EVENT_TEMPLATES = 500;
	private static final int EVENT_TEMPLATES_ID = 501;
	private static final int TASK_TEMPLATES = 502;
	private static final int TASK_TEMPLATES_ID = 503;
	private static final int BACKUP = 1000;
	private static final int RESTORE = 1001;
	private static final int THEME_ID = 1500;
	private static final int PREF_STRING_KEY = 1501;
	private static final int PREF_INT_KEY = 1502;
	private static final int PREF_BOOL_KEY = 1503;
	private static final int SCHEDULE_ALARM = 2000;
	private static final int SCHEDULE_ALARM_REMOVE = 2001;

	/*
	 * Count projection map used for summary of query request results. Returns
	 * number of records that match the SQL selection
	 */
	private static final HashMap<String, String> sCountProjectionMap;

	/**
	 * Any URI not registered below matches as NO_MATCH (-1), which every switch in this class
	 * sends to its default branch; "#" accepts only a numeric segment, "*" any single segment.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI("net.ixsaza.pi3.data", "calendars", CALENDARS);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "calendars/#", CALENDARS_ID);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "calendar_info", CALENDAR_INFO);

		sUriMatcher.addURI("net.ixsaza.pi3.data", "tasks", TASKS);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "tasks/#", TASKS_ID);
		// Segments 2 and 3 are the first and last julian day of the range; query parses them as
		// longs and rejects non-numeric text.
		sUriMatcher.addURI("net.ixsaza.pi3.data", "tasks/whenbyday/*/*", TASKS_BY_DAY);

		sUriMatcher.addURI("net.ixsaza.pi3.data", "tasksStatsFolders", STATS_TASKS_FOLDERS);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "tasksStatsContexts", STATS_TASKS_CONTEXTS);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "tasksStatsTags", STATS_TASKS_TAGS);

		sUriMatcher.addURI("net.ixsaza.pi3.data", "contexts", CONTEXTS);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "contexts/#", CONTEXTS_ID);

		sUriMatcher.addURI("net.ixsaza.pi3.data", "folders", FOLDERS);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "folders/#", FOLDERS_ID);

		sUriMatcher.addURI("net.ixsaza.pi3.data", "tags", TAGS);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "tags/#", TAGS_ID);

		sUriMatcher.addURI("net.ixsaza.pi3.data", "tasks_tags", TASKS_TAGS);
		
		sUriMatcher.addURI("net.ixsaza.pi3.data", "notes", NOTES);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "notes/#", NOTES_ID);

		sUriMatcher.addURI("net.ixsaza.pi3.data", "notes_tags", NOTES_TAGS);

		sUriMatcher.addURI("net.ixsaza.pi3.data", "notesStatsFolders", STATS_NOTES_FOLDERS);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "notesStatsTags", STATS_NOTES_TAGS);

		sUriMatcher.addURI("net.ixsaza.pi3.data", "sync_accounts", ACCOUNT);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "sync_accounts/#", ACCOUNT_ID);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "attachments", ATTACHMENTS);

		sUriMatcher.addURI("net.ixsaza.pi3.data", "attachments/#", ATTACHMENTS_ID);
		// Handled only by openFile; query returns null for this code.
		sUriMatcher.addURI("net.ixsaza.pi3.data", "attachment_file/*", ATTACHMENTS_NAME);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "reminders", REMINDERS);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "reminders/#", REMINDERS_ID);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "task_alerts", TASK_ALERTS);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "task_alerts/#", TASK_ALERTS_ID);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "smartGroups", SMART_GROUPS);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "smartGroups/#", SMART_GROUPS_ID);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "locations", LOCATIONS);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "locations/#", LOCATIONS_ID);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "attendees", ATTENDEES);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "attendees/#", ATTENDEES_ID);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "contacts", CONTACTS);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "contacts/#", CONTACTS_ID);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "event_templates", EVENT_TEMPLATES);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "event_templates/#", EVENT_TEMPLATES_ID);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "task_templates", TASK_TEMPLATES);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "task_templates/#", TASK_TEMPLATES_ID);

		sUriMatcher.addURI("net.ixsaza.pi3.data", "backup", BACKUP);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "restore", RESTORE);

		// The numeric segment is a resource id resolved through ThemePrefs; the pref URIs below
		// take the preference key as their last segment.
		sUriMatcher.addURI("net.ixsaza.pi3.data", "theme/#", THEME_ID);

		sUriMatcher.addURI("net.ixsaza.pi3.data", "prefString/*", PREF_STRING_KEY);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "prefInt/*", PREF_INT_KEY);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "prefBool/*", PREF_BOOL_KEY);

		// Not tables: an update on these URIs only reschedules alarms, the second passing true to
		// scheduleNextAlarm.
		sUriMatcher.addURI("net.ixsaza.pi3.data", "schedule_alarms", SCHEDULE_ALARM);
		sUriMatcher.addURI("net.ixsaza.pi3.data", "schedule_alarms_remove", SCHEDULE_ALARM_REMOVE);

		// When a caller asks for the single column _count, query installs this map so the column
		// is computed as COUNT(*) over the matching rows.
		sCountProjectionMap = new HashMap<String, String>();
		sCountProjectionMap.put(BaseColumns._COUNT, "COUNT(*)");
	}
	/**
	 * Set in initialize; used for change notification and as the notification URI owner of every
	 * returned cursor.
	 */
	private ContentResolver mContentResolver;
	private PIDatabaseHelper mDbHelper;

	private Context mContext;

	/**
	 * Created lazily by getOrCreateAlarmManager; the write paths for tasks and reminders call
	 * scheduleNextAlarm on it, so they rely on initAlarm having run.
	 */
	protected PIAlarmManager mAlarm;
	/**
	 * The no-argument Handler binds to the Looper of the thread constructing the provider; it
	 * receives the delayed message queued by sendUpdateNotification, broadcasts its snapshot and
	 * stops the EmptyService started for the first change of the batch.
	 */
	private final Handler mBroadcastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Context context = mContext;
			if (msg.what == UPDATE_BROADCAST_MSG) {
				doSendUpdateNotification(msg.getData().getParcelableArrayList("data"));
				context.stopService(new Intent(context, EmptyService.class));
			}
		}
	};
	private static final int UPDATE_BROADCAST_MSG = 1;
	/**
	 * Shared list of changes since the last broadcast; sendUpdateNotification replaces it with a
	 * fresh list whenever no message is pending, and each queued message carries a clone of it.
	 */
	static ArrayList<DataUpdateElement> mLastDataUpdateInfo = new ArrayList<PIProvider.DataUpdateElement>();

	/**
	 * Any RuntimeException during initialization is logged and reported as a failed start by
	 * returning false instead of crashing the process.
	 */
	@Override
	public boolean onCreate() {
		super.onCreate();
		try {
			return initialize();
		} catch (RuntimeException e) {
			Log.e("PIA3", "Cannot start provider", e);
			return false;
		}
	}

	/**
	 * Returns the instance recorded by initialize, or null before the provider has been created.
	 */
	protected static PIProvider getInstance() {
		return mInstance;
	}

	/**
	 * Reuses or creates the alarm manager, acquires its schedule wake lock, then schedules the
	 * next alarm with false, the flag every path passes except the schedule_alarms_remove update.
	 */
	protected void initAlarm() {
		mAlarm = getOrCreateAlarmManager();
		mAlarm.getScheduleNextAlarmWakeLock();
		mAlarm.scheduleNextAlarm(false);
	}

	/**
	 * Synchronized so concurrent first callers share one PIAlarmManager instead of each creating
	 * their own.
	 */
	synchronized PIAlarmManager getOrCreateAlarmManager() {
		if (mAlarm == null) {
			mAlarm = new PIAlarmManager(mContext);
		}
		return mAlarm;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void shutdown() {
		// Closing the helper and clearing mDb leaves the provider unusable until initialize runs
		// again; query then returns null because mDbHelper is null, which is what doBackup and
		// doRestore rely on while copying the file.
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
			mDb = null;
		}
	}

	/**
	 * Order matters: context and helper first, then the writable database into mDb, then the
	 * receiver, the background thread and finally the alarm, which needs mContext. doBackup and
	 * doRestore call this again after reopening, so every step must tolerate repeated calls.
	 */
	private boolean initialize() {
		mInstance = this;
		mContext = getContext();
		mContentResolver = mContext.getContentResolver();
		mDbHelper = (PIDatabaseHelper) getDatabaseHelper();
		mDb = mDbHelper.getWritableDatabase();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction("net.ixsaza.pi3.ACTION_DO_MAINTENANCE");
		// Guards against registering the same receiver twice when initialize runs again after a
		// backup or restore.
		if (!mReceiverRegistered) {
			mContext.registerReceiver(mIntentReceiver, filter);
			mReceiverRegistered = true;
		}

		postInitialize();

		initAlarm();
		return true;
	}

	private boolean mReceiverRegistered;
	/**
	 * Time zone changes and storage recovery both re-derive the zone-dependent fields before
	 * rescheduling; a plain clock change only reschedules.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("PIA3", "Provider:onReceive() " + action);
			if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
				updateTimezoneDependentFields();
				mAlarm.scheduleNextAlarm(false);
			} else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
				updateTimezoneDependentFields();
				mAlarm.scheduleNextAlarm(false);
			} else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
				mAlarm.scheduleNextAlarm(false);
			} else if ("net.ixsaza.pi3.ACTION_DO_MAINTENANCE".equals(action)) {
				doMaintenance();
			}
		}
	};

	/**
	 * Runs the zone-dependent update off the calling thread so provider start-up does not wait for
	 * it.
	 */
	protected void postInitialize() {
		Thread thread = new PostInitializeThread();
		thread.start();
	}

	/**
	 * Starts a background thread that updates the timezone dependent fields.
	 */
	protected void updateTimezoneDependentFields() {
		// Starts a new thread on every call, so repeated zone changes can run several updates
		// concurrently.
		TimezoneCheckerThread thread = new TimezoneCheckerThread();
		thread.start();
	}

	private void doUpdateTimezoneDependentFields() {
	}

	/**
	 * Both thread classes lower their priority to background before doing the work so they do not
	 * compete with UI threads.
	 */
	private class PostInitializeThread extends Thread {
		public PostInitializeThread() {
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			doUpdateTimezoneDependentFields();
		}
	}

	private class TimezoneCheckerThread extends Thread {
		public TimezoneCheckerThread() {
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			doUpdateTimezoneDependentFields();
		}
	}

	/**
	 * The helper is a process-wide singleton obtained from PIDatabaseHelper.getInstance.
	 */
	@Override
	protected SQLiteOpenHelper getDatabaseHelper(Context context) {
		return PIDatabaseHelper.getInstance(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// All operations share one database transaction; results are filled in order so later
		// operations can back-reference earlier ones.
		int numOperations = operations.size();
		ContentProviderResult[] results = new ContentProviderResult[numOperations];
		int i = 0;
		mDb.beginTransaction();
		try {
			for (ContentProviderOperation operation : operations) {
				// Back references may include the current position
				results[i] = operation.apply(this, results, i + 1);
				i++;
			}
			// Reached only if every operation applied; any exception, checked or runtime, skips
			// this, so endTransaction in the finally block rolls back the whole batch.
			mDb.setTransactionSuccessful();
		} catch (OperationApplicationException e) {
			Log.d("PIA3", "batch failed: " + e.getLocalizedMessage());
			throw e;
		} finally {
			mDb.endTransaction();
		}
		return results;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Uri insertInTransaction(Uri aUri, ContentValues values, boolean callerIsSyncAdapter) {
		// Returns the URI with the new row id appended when the insert produced an id above 0,
		// otherwise null; for example an insert on .../tasks that yields row 42 returns
		// .../tasks/42, while an unmatched URI returns null.
		long id = 0;

		// The defaults below run before the switch, so every branch sees dirty and createdDate
		// already filled for the URI types those helpers list.
		final int match = sUriMatcher.match(aUri);

		// Default the DIRTY value to '1'
		updateDirty(match, values);

		// Default the CREATED value to now
		updateCreatedDate(match, values);

		switch (match) {
		case TASKS:
			// Derives startDay, endDay and completedDay from the millisecond columns;
			// handleTaskQuery filters on these day columns, so a task inserted without them would
			// never match a day-range query.
			updateTaskDates(values);

			id = mDbHelper.getInserter("tasks").insert(values);
			sendUpdateNotification("tasks", id, callerIsSyncAdapter);
			break;
		// Insert on this URI does nothing and returns null.
		case TASKS_BY_DAY:
			// Only used for querying
			break;
		case NOTES:
			// Ensures createdDate is present so updateNoteDates can derive createdDay from it.
			if (!values.containsKey("createdDate")) {
				values.put("createdDate", System.currentTimeMillis());
			}
			updateNoteDates(values);

			id = mDbHelper.getInserter("notes").insert(values);
			sendUpdateNotification("notes", id, callerIsSyncAdapter);
			break;
		case CALENDARS:
			id = mDbHelper.getInserter("calendars").insert(values);
			sendUpdateNotification("calendars", id, callerIsSyncAdapter);
			break;
		case CONTEXTS:
			id = mDbHelper.getInserter("contexts").insert(values);
			sendUpdateNotification("contexts", id, callerIsSyncAdapter);
			break;
		case TASKS_TAGS:
			id = mDbHelper.getInserter("tasks_tags").insert(values);
			sendUpdateNotification("tasks_tags", id, callerIsSyncAdapter);
			break;
		case NOTES_TAGS:
			id = mDbHelper.getInserter("notes_tags").insert(values);
			sendUpdateNotification("notes_tags", id, callerIsSyncAdapter);
			break;
		case FOLDERS:
			id = mDbHelper.getInserter("folders").insert(values);
			sendUpdateNotification("folders", id, callerIsSyncAdapter);
			break;
		// tags holds only the tag's own columns; dirty, deleted and _sync_id are moved out because
		// they live per account in tags_sync. Because updateDirty already ran, dirty is always
		// present here and is the caller's value or 1.
		case TAGS: {
			id = 0;
			String serverId = null;
			int dirty = 0;

			// Sync fields are kept in tags_sync, not in tags
			if (values.containsKey("_sync_id")) {
				serverId = values.getAsString("_sync_id");
				values.remove("_sync_id");
			}
			if (values.containsKey("deleted")) {
				values.remove("deleted");
			}
			if (values.containsKey("dirty")) {
				dirty = values.getAsInteger("dirty");
				values.remove("dirty");
			}

			// The account the sync id belongs to comes from the URI query string, not from the
			// values.
			String accountId = aUri.getQueryParameter("account_id");
			// If only sync columns were supplied, no tags row is created and id stays 0.
			if (values.size() != 0) {
				// Create in tags
				id = mDbHelper.getInserter("tags").insert(values);
			}

			// Create in tags_sync for every account
			mDb.execSQL("INSERT INTO tags_sync(account_id,tag_id,dirty) SELECT _id," + id
					+ ",1 FROM sync_accounts");
			// Every account first gets a dirty row so it will upload the new tag; the caller's own
			// row is then given its server id and the caller's dirty value. With accounts 1 and 2,
			// tag 7 and account_id=2, the rows become (1,7,dirty 1) and (2,7,dirty from the
			// caller, sync id).
			if ((accountId != null) && (serverId != null)) {
				// Create specific sync id for caller account id
				ContentValues valuesUpdate = new ContentValues();
				valuesUpdate.put("_sync_id", serverId);
				valuesUpdate.put("dirty", dirty);
				mDb.update("tags_sync", valuesUpdate, "account_id=" + accountId + " AND tag_id=" + id, null);
			}

			sendUpdateNotification("tags", id, callerIsSyncAdapter);
		}
			break;
		// This branch, like attachments, task alerts and contacts below, inserts without sending a
		// change broadcast.
		case CALENDAR_INFO:
			id = mDbHelper.getInserter("calendar_info").insert(values);
			break;
		case ATTACHMENTS:
			id = mDbHelper.getInserter("attachments").insert(values);
			break;
		case REMINDERS:
			id = mDbHelper.getInserter("reminders").insert(values);
			// For a reminder of parent_type 1 the parent task is flagged has_alarm=1; a missing
			// parent_type unboxes a null Integer, and that exception is swallowed so the reminder
			// row remains inserted.
			try {
				// Update has alarm
				int parentType = values.getAsInteger("parent_type");
				if (parentType == 1) {
					String parentId = values.getAsString("parent_id");
					ContentValues valuesHasAlarm = new ContentValues();
					valuesHasAlarm.put("has_alarm", 1);
					mDb.update("tasks", valuesHasAlarm, "_id=" + parentId, null);
				}
			} catch (Exception e) {
				// ignore
			}
			// After any reminder insert the next alarm is rescheduled and the alert notification
			// refreshed, so a new reminder takes effect at once.
			mAlarm.scheduleNextAlarm(false);
			sendUpdateNotification("reminders", id, callerIsSyncAdapter);

			AlertService.updateAlertNotification(mContext);
				break;
		case TASK_ALERTS:
			id = mDbHelper.getInserter("task_alerts").insert(values);
			break;
		case SMART_GROUPS:
			// predicate_parsed is recomputed from predicate whenever predicate is supplied, the
			// same as on update, so the two columns stay consistent.
			if (values.containsKey("predicate")) {
				values.put("predicate_parsed", ModelSmartGroup.getFilterSelection(mContext, values.getAsString("predicate")));
			}
			id = mDbHelper.getInserter("smart_groups").insert(values);
			sendUpdateNotification("smartGroups", id, callerIsSyncAdapter);
				break;
		case LOCATIONS:
			id = mDbHelper.getInserter("locations").insert(values);
			sendUpdateNotification("locations", id, callerIsSyncAdapter);
				break;
		case ATTENDEES:
			id = mDbHelper.getInserter("attendees").insert(values);
			sendUpdateNotification("attendees", id, callerIsSyncAdapter);
				break;
		case CONTACTS:
			id = mDbHelper.getInserter("contacts").insert(values);
				break;
		case EVENT_TEMPLATES:
			id = mDbHelper.getInserter("event_templates").insert(values);
			sendUpdateNotification("event_templates", id, callerIsSyncAdapter);
				break;
		case TASK_TEMPLATES:
			id = mDbHelper.getInserter("task_templates").insert(values);
			sendUpdateNotification("task_templates", id, callerIsSyncAdapter);
				break;
		case ACCOUNT:
			id = mDbHelper.getInserter("sync_accounts").insert(values);
		sendUpdateNotification("sync_accounts", id, callerIsSyncAdapter);
			break;
		default:
			break;
		}

		// An id of 0 or below, including every branch that never assigns id, yields null.
		return (id > 0) ? ContentUris.withAppendedId(aUri, id) : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int updateInTransaction(Uri aUri, ContentValues values, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
		// Returns the row count reported by the last update the branch ran, which for some
		// branches is not the main table.
		int count = 0;

		long id = 0;
		final int match = sUriMatcher.match(aUri);
		/* restrict single item uris to their id */
		switch (match) {
		case ATTACHMENTS_ID:
		case REMINDERS_ID:
		case ACCOUNT_ID:
		case CALENDARS_ID:
		case CONTEXTS_ID:
		case FOLDERS_ID:
		case TAGS_ID:
		case NOTES_ID:
		case TASKS_ID:
		case TASK_ALERTS_ID:
		case SMART_GROUPS_ID:
		case LOCATIONS_ID:
		case ATTENDEES_ID:
		case CONTACTS_ID:
		case EVENT_TEMPLATES_ID:
		case TASK_TEMPLATES_ID:
			// For single-item URIs the caller's selection and arguments are discarded and replaced
			// by _id=?; for collection URIs id stays 0, and that 0 is what the broadcast element
			// carries.
			id = Long.parseLong(aUri.getLastPathSegment());
			selection = SQL_WHERE_ID;
			selectionArgs = new String[] { aUri.getLastPathSegment() };
				break;
		default:
			break;
		}

		/* set default value on dirty field */
		updateDirty(match, values);

		// updateDirty has already set dirty=1 unless the caller supplied it, so a sync adapter
		// must pass dirty=0 explicitly to avoid marking its own writes as local changes.
		switch (match) {
		case TASKS:
		case TASKS_ID:
			// Only the date keys present in values are re-derived, so a partial update leaves the
			// other day columns untouched.
			updateTaskDates(values);
			count = mDb.update("tasks", values, selection, selectionArgs);
			sendUpdateNotification("tasks", id, callerIsSyncAdapter);
			break;
		case NOTES:
		case NOTES_ID:
			updateNoteDates(values);
			count = mDb.update("notes", values, selection, selectionArgs);
			sendUpdateNotification("notes", id, callerIsSyncAdapter);
				break;
		case CALENDARS:
		case CALENDARS_ID:
			count = mDb.update("calendars", values, selection, selectionArgs);
			// A calendar color change is mirrored to every account whose task or note calendar is
			// among the updated calendars; the caller's selection is embedded in each subselect
			// and its arguments reused for each statement.
			if (values.containsKey("calendar_color")) {
				// Update account color as well
				ContentValues valuesColor = new ContentValues();
				valuesColor.put("color", values.getAsInteger("calendar_color"));
				mDb.update("sync_accounts", valuesColor, "taskCalendarId IN (SELECT _id FROM calendars WHERE " + selection + ")", selectionArgs);
				mDb.update("sync_accounts", valuesColor, "noteCalendarId IN (SELECT _id FROM calendars WHERE " + selection + ")", selectionArgs);
			}
			sendUpdateNotification("calendars", id, callerIsSyncAdapter);
			break;
		case CONTEXTS_ID:
		case CONTEXTS: {
			count = mDb.update("contexts", values, selection, selectionArgs);

			sendUpdateNotification("contexts", id, callerIsSyncAdapter);
			break;
		}
		case FOLDERS_ID:
		case FOLDERS: {
			count = mDb.update("folders", values, selection, selectionArgs);

			sendUpdateNotification("folders", id, callerIsSyncAdapter);
			break;
		}
		// Values are split: dirty, deleted and _sync_id go to tags_sync, the rest to tags. Because
		// updateDirty ran first, cv_sync always holds at least dirty.
		case TAGS_ID:
		case TAGS: {
			// Sync fields are stored in tags_sync
			ContentValues cv_sync = new ContentValues();

			if (values.containsKey("dirty")) {
				cv_sync.put("dirty", values.getAsInteger("dirty"));
				values.remove("dirty");
			}
			if (values.containsKey("deleted")) {
				cv_sync.put("deleted", values.getAsInteger("deleted"));
				values.remove("deleted");
			}
			if (values.containsKey("_sync_id")) {
				cv_sync.put("_sync_id", values.getAsString("_sync_id"));
				values.remove("_sync_id");
			}

			// accountId stays null for ordinary callers, which later skips the step that dirties
			// other accounts.
			String accountId = null;
			// A sync adapter updates only its own account's tags_sync rows, for tags matched by
			// the selection against the tags table.
			if (callerIsSyncAdapter) {
				accountId = aUri.getQueryParameter("account_id");
				// Update sync table as well
				if (cv_sync.size() != 0) {
					count = mDb.update("tags_sync", cv_sync, "tag_id IN (SELECT _id FROM tags" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection)
							+ ") AND account_id=" + accountId, selectionArgs);
				}
			} else {
				// Only the sync adapter may set the sync id
				if (cv_sync.containsKey("_sync_id")) {
					cv_sync.remove("_sync_id");
				}
				// Ordinary callers cannot set _sync_id, and their dirty and deleted values apply
				// to the rows of every account, selected through view_tags.
				if (cv_sync.size() != 0) {
					count = mDb.update("tags_sync", cv_sync, "tag_id IN (SELECT _id FROM view_tags"
							+ (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")", selectionArgs);
				}
			}
			// Normal tags table
			if (values.size() != 0) {
				// For a sync adapter for account 3 sending {name, dirty=0} on tags/7: tags_sync
				// (3,7) gets dirty 0, tags row 7 gets the name, and the rows of other accounts for
				// tag 7 are set dirty 1 below so they upload the rename.
				count = mDb.update("tags", values, selection, selectionArgs);

				// Mark all other sync's as dirty
				if (accountId != null) {
					ContentValues valuesDirty = new ContentValues();
					valuesDirty.put("dirty", 1);
					mDb.update("tags_sync", valuesDirty, "account_id!=" + accountId + " AND tag_id IN (SELECT _id FROM tags"
							+ (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")", selectionArgs);
				}
			}
			sendUpdateNotification("tags", id, callerIsSyncAdapter);
			break;
		}
		// Accounts have no dirty or createdDate defaults, so values pass through unchanged.
		case ACCOUNT_ID:
		case ACCOUNT: {
			count = mDb.update("sync_accounts", values, selection, selectionArgs);

			// Update calendar as well
			if (values.containsKey("color")) {
				// An account color change is mirrored to calendar_color of the account's task and
				// note calendars; any failure of this mirror is swallowed so the account update
				// still stands.
				try {
					ContentValues valuesColor = new ContentValues();
					valuesColor.put("calendar_color", values.getAsInteger("color"));
					mDb.update("calendars", valuesColor, "_id IN (SELECT taskCalendarId FROM sync_accounts WHERE " + selection + ") OR _id IN (SELECT noteCalendarId FROM sync_accounts WHERE "
							+ selection + ")", selectionArgs);
				} catch (Exception e) {
					// ignore
				}
			}

			sendUpdateNotification("sync_accounts", id, callerIsSyncAdapter);
				break;
		}
		case ATTACHMENTS:
		case ATTACHMENTS_ID: {
			count = mDb.update("attachments", values, selection, selectionArgs);

			sendUpdateNotification("attachments", id, callerIsSyncAdapter);
				break;
		}
		// Alerts of the affected tasks are removed using the selection before the update changes
		// the reminders; has_alarm is then recomputed for all tasks and the alarm rescheduled.
		case REMINDERS_ID:
		case REMINDERS:
			deleteTaskAlarms(selection, selectionArgs);
			count = mDb.update("reminders", values, selection, selectionArgs);
			updateTasksHasAlarm();
			mAlarm.scheduleNextAlarm(false);

			sendUpdateNotification("reminders", id, callerIsSyncAdapter);

			AlertService.updateAlertNotification(mContext);
				break;
		// Task alerts are updated without a dirty default or a broadcast.
		case TASK_ALERTS:
		case TASK_ALERTS_ID:
			count = mDb.update("task_alerts", values, selection, selectionArgs);
				break;
		case SMART_GROUPS:
		case SMART_GROUPS_ID:
			if (values.containsKey("predicate")) {
				values.put("predicate_parsed", ModelSmartGroup.getFilterSelection(mContext, values.getAsString("predicate")));
			}
			count = mDb.update("smart_groups", values, selection, selectionArgs);
			sendUpdateNotification("smartGroups", id, callerIsSyncAdapter);
				break;
		case LOCATIONS:
		case LOCATIONS_ID:
			count = mDb.update("locations", values, selection, selectionArgs);
			sendUpdateNotification("locations", id, callerIsSyncAdapter);
				break;
		case ATTENDEES:
		case ATTENDEES_ID:
			count = mDb.update("attendees", values, selection, selectionArgs);
			sendUpdateNotification("attendees", id, callerIsSyncAdapter);
				break;
		case CONTACTS:
		case CONTACTS_ID:
			count = mDb.update("contacts", values, selection, selectionArgs);
				break;
		case EVENT_TEMPLATES:
		case EVENT_TEMPLATES_ID:
			count = mDb.update("event_templates", values, selection, selectionArgs);
			sendUpdateNotification("event_templates", id, callerIsSyncAdapter);
				break;
		case TASK_TEMPLATES:
		case TASK_TEMPLATES_ID:
			count = mDb.update("task_templates", values, selection, selectionArgs);
			sendUpdateNotification("task_templates", id, callerIsSyncAdapter);
				break;
		// An update on this URI is only a trigger: values are ignored and the returned count is 0.
		case SCHEDULE_ALARM:
			mAlarm.scheduleNextAlarm(false);
			break;
		case SCHEDULE_ALARM_REMOVE:
			mAlarm.scheduleNextAlarm(true);
			break;
		case CALENDAR_INFO:
			count = mDb.update("calendar_info", values, selection, selectionArgs);
				break;
		default: {
			// we did not match a uri, that is ok
		}
		}

		return count;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int deleteInTransaction(Uri aUri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
		// Single-item URIs are pinned to their id the same way as in updateInTransaction.
		int count = 0;
		long id = 0;
		final int match = sUriMatcher.match(aUri);
		/* restrict single item uris to their id */
		switch (match) {
		case ATTACHMENTS_ID:
		case REMINDERS_ID:
		case ACCOUNT_ID:
		case CALENDARS_ID:
		case CONTEXTS_ID:
		case FOLDERS_ID:
		case TAGS_ID:
		case NOTES_ID:
		case TASKS_ID:
		case TASK_ALERTS_ID:
		case SMART_GROUPS_ID:
		case LOCATIONS_ID:
		case ATTENDEES_ID:
		case CONTACTS_ID:
		case EVENT_TEMPLATES_ID:
		case TASK_TEMPLATES_ID:
			id = Long.parseLong(aUri.getLastPathSegment());
			selection = SQL_WHERE_ID;
			selectionArgs = new String[] { aUri.getLastPathSegment() };
			break;
		default:
			break;
		}

		// alreadyProcessed becomes true only when the soft-delete switch below handled the URI;
		// every other case falls through to a real delete.
		boolean alreadyProcessed = false;
		// Ordinary callers flag rows with deleted=1 so the sync adapter can still see and
		// propagate the deletion; calendars, accounts, tasks_tags, notes_tags and task alerts are
		// not in this switch and are physically deleted even for ordinary callers.
		if (!callerIsSyncAdapter) {
			// Mark items as deleted but don't actually delete them
			ContentValues values = new ContentValues();
			values.put("deleted", 1);
			alreadyProcessed = true;
			switch (match) {
			// Before flagging tasks, their subtasks are promoted: deleting task 5 whose children 8
			// and 9 have parentId 5 sets 8 and 9 to parentId 0 and dirty 1, then flags task 5.
			case TASKS:
			case TASKS_ID: {
				// Mark children as top level
				ArrayList<String> listTaskIds = new ArrayList<String>();
				// Retrieve selected tasks
				Cursor toBeDeleted = mDb.query("tasks", new String[] { "_id" }, selection, selectionArgs, null, null, null);
				if (toBeDeleted != null) {
					while (toBeDeleted.moveToNext()) {
						listTaskIds.add(toBeDeleted.getString(0));
					}
					toBeDeleted.close();
				}
				// Skipped when the selection matched nothing, so no IN clause with an empty list
				// is built.
				if (listTaskIds.size() != 0) {
					ContentValues cv_parent = new ContentValues();
					cv_parent.put("parentId", 0);
					cv_parent.put("dirty", 1);
					mDb.update("tasks", cv_parent, "parentId IN (" + Utils.listStrToString(listTaskIds) + ")", null);
				}

				// The next alarm is rescheduled because flagged tasks must no longer fire.
				count = mDb.update("tasks", values, selection, selectionArgs);
				sendUpdateNotification("tasks", id, callerIsSyncAdapter);
				mAlarm.scheduleNextAlarm(false);
				break;
			}
			case CONTEXTS:
			case CONTEXTS_ID:
				count = mDb.update("contexts", values, selection, selectionArgs);
				sendUpdateNotification("contexts", id, callerIsSyncAdapter);
				break;
			case FOLDERS:
			case FOLDERS_ID:
				count = mDb.update("folders", values, selection, selectionArgs);
				sendUpdateNotification("folders", id, callerIsSyncAdapter);
				break;
			// Tags are flagged in tags_sync for every account rather than in tags, matching the
			// selection through view_tags.
			case TAGS:
			case TAGS_ID:
				count = mDb.update("tags_sync", values, "tag_id IN (SELECT _id FROM view_tags"
						+ (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")", selectionArgs);
				sendUpdateNotification("tags", id, callerIsSyncAdapter);
				break;
			case NOTES:
			case NOTES_ID:
				count = mDb.update("notes", values, selection, selectionArgs);
				sendUpdateNotification("notes", id, callerIsSyncAdapter);
				break;
			case ATTACHMENTS:
			case ATTACHMENTS_ID:
				count = mDb.update("attachments", values, selection, selectionArgs);
				sendUpdateNotification("attachments", id, callerIsSyncAdapter);
				break;
			// Reminders follow the same order as on update: clear task alerts, flag, recompute
			// has_alarm, reschedule, refresh the alert notification.
			case REMINDERS:
			case REMINDERS_ID:
				deleteTaskAlarms(selection, selectionArgs);
				count = mDb.update("reminders", values, selection, selectionArgs);
				updateTasksHasAlarm();
				mAlarm.scheduleNextAlarm(false);
				sendUpdateNotification("reminders", id, callerIsSyncAdapter);

				AlertService.updateAlertNotification(mContext);
				break;
			case SMART_GROUPS:
			case SMART_GROUPS_ID:
				count = mDb.update("smart_groups", values, selection, selectionArgs);
				sendUpdateNotification("smartGroups", id, callerIsSyncAdapter);
				break;
			case LOCATIONS:
			case LOCATIONS_ID:
				count = mDb.update("locations", values, selection, selectionArgs);
				sendUpdateNotification("locations", id, callerIsSyncAdapter);
				break;
			case ATTENDEES:
			case ATTENDEES_ID:
				count = mDb.update("attendees", values, selection, selectionArgs);
				sendUpdateNotification("attendees", id, callerIsSyncAdapter);
				break;
			case CONTACTS:
			case CONTACTS_ID:
				count = mDb.update("contacts", values, selection, selectionArgs);
				break;
			case EVENT_TEMPLATES:
			case EVENT_TEMPLATES_ID:
				count = mDb.update("event_templates", values, selection, selectionArgs);
				sendUpdateNotification("event_templates", id, callerIsSyncAdapter);
				break;
			case TASK_TEMPLATES:
			case TASK_TEMPLATES_ID:
				count = mDb.update("task_templates", values, selection, selectionArgs);
				sendUpdateNotification("task_templates", id, callerIsSyncAdapter);
				break;
			default:
				alreadyProcessed = false;
				break;
			}
		}

		// Reached for sync-adapter deletes and for ordinary deletes on URIs the soft-delete switch
		// does not handle.
		if (!alreadyProcessed) {
			switch (match) {
			case TASKS:
			case TASKS_ID: {
				count = mDb.delete("tasks", selection, selectionArgs);
				sendUpdateNotification("tasks", id, callerIsSyncAdapter);
				mAlarm.scheduleNextAlarm(false);
				break;
			}
			case CALENDARS:
			case CALENDARS_ID: {
				count = mDb.delete("calendars", selection, selectionArgs);
				sendUpdateNotification("calendars", id, callerIsSyncAdapter);
				break;
			}
			case CONTEXTS:
			case CONTEXTS_ID: {
				count = mDb.delete("contexts", selection, selectionArgs);

				sendUpdateNotification("contexts", id, callerIsSyncAdapter);
				break;
			}
			case FOLDERS:
			case FOLDERS_ID: {
				count = mDb.delete("folders", selection, selectionArgs);
				sendUpdateNotification("folders", id, callerIsSyncAdapter);
				break;
			}
			case TAGS:
			case TAGS_ID: {
				// The deleting account comes from the account_id query parameter and is inlined
				// into the SQL.
				String accountId = aUri.getQueryParameter("account_id");
				// Mark as deleted for the other accounts
				ContentValues values = new ContentValues();
				// Tag 7 held by accounts 1 and 2, deleted by account 1's adapter: (2,7) is flagged
				// deleted so account 2 removes it too, (1,7) is removed, and tag 7 survives; once
				// account 2 deletes as well, no tags_sync row refers to it and the last statement
				// removes it from tags.
				values.put("deleted", 1);
				mDb.update("tags_sync", values, "account_id!=" + accountId + " AND tag_id IN (SELECT _id FROM view_tags"
						+ (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")", selectionArgs);

				// Remove the sync entries of the caller account
				count = mDb.delete("tags_sync", "_id IN (SELECT _id FROM view_tags_sync WHERE account_id=" + accountId
						+ (TextUtils.isEmpty(selection) ? "" : " AND " + selection) + ")", selectionArgs);

				// Delete base tags no longer referenced by any account
				mDb.delete("tags", "0=(SELECT COUNT(*) FROM tags_sync WHERE tags_sync.tag_id=tags._id)", null);

				sendUpdateNotification("tags", id, callerIsSyncAdapter);
				break;
			}
			case TASKS_TAGS: {
				count = mDb.delete("tasks_tags", selection, selectionArgs);
				sendUpdateNotification("tasks_tags", id, callerIsSyncAdapter);
				break;
			}
			case NOTES:
			case NOTES_ID: {
				count = mDb.delete("notes", selection, selectionArgs);
				sendUpdateNotification("notes", id, callerIsSyncAdapter);
				break;
			}
			case NOTES_TAGS: {
				count = mDb.delete("notes_tags", selection, selectionArgs);
				sendUpdateNotification("notes_tags", id, callerIsSyncAdapter);
				break;
			}
			case ACCOUNT_ID:
			case ACCOUNT: {
				count = mDb.delete("sync_accounts", selection, selectionArgs);
				sendUpdateNotification("sync_accounts", id, callerIsSyncAdapter);
				break;
			}
			case ATTACHMENTS:
			case ATTACHMENTS_ID: {
				// Delete real files
				Cursor c = mDb.query("attachments", new String[] {"data_uri"}, selection, selectionArgs, null, null, null);
				// Files named by the last path segment of each data_uri are removed before the
				// rows; this file deletion is not undone if the surrounding transaction later
				// rolls back.
				String uri;
				if (c != null) {
					if (c.moveToFirst()) {
						do {
							uri = c.getString(0);
							if (!TextUtils.isEmpty(uri)) {
								// deleteAttachmentFile removes only files that resolve inside the
								// attachments folder.
								deleteAttachmentFile(mContext, Uri.parse(uri).getLastPathSegment());
							}
						} while (c.moveToNext());
					}
					c.close();
				}

				count = mDb.delete("attachments", selection, selectionArgs);
				sendUpdateNotification("attachments", id, callerIsSyncAdapter);
				break;
			}
			// Unlike the soft-delete branch, this hard delete of reminders sends no change
			// broadcast.
			case REMINDERS:
			case REMINDERS_ID: {
				deleteTaskAlarms(selection, selectionArgs);
				count = mDb.delete("reminders", selection, selectionArgs);
				updateTasksHasAlarm();
				mAlarm.scheduleNextAlarm(false);

				AlertService.updateAlertNotification(mContext);
				break;
			}
			case TASK_ALERTS:
			case TASK_ALERTS_ID: {
				count = mDb.delete("task_alerts", selection, selectionArgs);
				break;
			}
			case SMART_GROUPS:
			case SMART_GROUPS_ID: {
				count = mDb.delete("smart_groups", selection, selectionArgs);
				sendUpdateNotification("smartGroups", id, callerIsSyncAdapter);
				break;
			}
			case LOCATIONS:
			case LOCATIONS_ID: {
				count = mDb.delete("locations", selection, selectionArgs);
				sendUpdateNotification("locations", id, callerIsSyncAdapter);
				break;
			}
			case ATTENDEES:
			case ATTENDEES_ID: {
				count = mDb.delete("attendees", selection, selectionArgs);
				sendUpdateNotification("attendees", id, callerIsSyncAdapter);
				break;
			}
			case CONTACTS:
			case CONTACTS_ID: {
				count = mDb.delete("contacts", selection, selectionArgs);
				sendUpdateNotification("contacts", id, callerIsSyncAdapter);
				break;
			}
			case EVENT_TEMPLATES:
			case EVENT_TEMPLATES_ID: {
				count = mDb.delete("event_templates", selection, selectionArgs);
				sendUpdateNotification("event_templates", id, callerIsSyncAdapter);
				break;
			}
			case TASK_TEMPLATES:
			case TASK_TEMPLATES_ID: {
				count = mDb.delete("task_templates", selection, selectionArgs);
				sendUpdateNotification("task_templates", id, callerIsSyncAdapter);
				break;
			}
			default: {
				// we did not match a uri, that is ok
			}
			}
		}
		return count;
	}

	/**
	 * Tell the world that we've written some data.
	 */
	@Override
	protected void notifyChange(boolean syncToNetwork) {
		// Every change notifies the single root URI; query registers each cursor on that same URI,
		// so any write refreshes every open cursor.
		mContentResolver.notifyChange(PIContract.CONTENT_URI, null /* observer */, syncToNetwork);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// mDbHelper is null only between shutdown and initialize, that is while a backup or
		// restore copies the database file.
		if (mDbHelper == null) {
			return null;
		}

		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String groupBy = null;

		final int match = sUriMatcher.match(uri);

		// Append id if necessary
		switch (match) {
		case CALENDARS_ID:
		case TASKS_ID:
		case CONTEXTS_ID:
		case FOLDERS_ID:
		case SMART_GROUPS_ID:
		case LOCATIONS_ID:
		case ATTENDEES_ID:
		case CONTACTS_ID:
		case NOTES_ID:
		case ACCOUNT_ID:
		case ATTACHMENTS_ID:
		case REMINDERS_ID:
		case TAGS_ID:
		case TASK_ALERTS_ID:
		case EVENT_TEMPLATES_ID:
		case TASK_TEMPLATES_ID:
			// Segment 1 is the numeric id; the clause added with appendWhere precedes the caller's
			// selection in the final SQL, so this id has to be bound before the caller's
			// arguments.
			String listId = uri.getPathSegments().get(1);
			selectionArgs = QueryParameterUtils.insertSelectionArg(selectionArgs, listId);
			qb.appendWhere(SQL_WHERE_ID);
			break;
		}

		// The deleted=0 filter is skipped for the listed URIs; for all others an ordinary caller
		// gets it, for example "title LIKE ?" becomes "deleted=0 AND (title LIKE ?)".
		if ((match != ACCOUNT) && (match != ACCOUNT_ID) && (match != CALENDAR_INFO) && (match != STATS_TASKS_FOLDERS) && (match != STATS_TASKS_CONTEXTS)
				&& (match != STATS_TASKS_TAGS) && (match != STATS_NOTES_FOLDERS) && (match != STATS_NOTES_TAGS) && (match != TASKS_TAGS) && (match != NOTES_TAGS)
				&& (match != TASK_ALERTS) && (match != BACKUP) && (match != RESTORE)) {
			// Hide deleted items unless the caller is the sync adapter
			if (!"true".equals(uri.getQueryParameter("caller_is_syncadapter"))) {
				// Only the exact query parameter value "true" marks a sync adapter here.
				if (!TextUtils.isEmpty(selection)) {
					selection = SQL_WHERE_NOT_DELETED + " AND (" + selection + ")";
				} else {
					selection = SQL_WHERE_NOT_DELETED;
				}
			}
		}

		switch (match) {
		// The deleted filter is already in selection, and handleTaskQuery builds the rest of the
		// WHERE itself.
		case TASKS_BY_DAY: {
			// Tasks for a range of julian days
			long start = 0;
			long end = 0;

			try {
				// Segments 2 and 3 are parsed as longs; text such as "abc" is rejected with
				// IllegalArgumentException rather than a NumberFormatException.
				start = Long.valueOf(uri.getPathSegments().get(2));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Cannot parse begin " + uri.getPathSegments().get(2));
			}
			try {
				end = Long.valueOf(uri.getPathSegments().get(3));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Cannot parse end " + uri.getPathSegments().get(3));
			}

			return handleTaskQuery(qb, start, end, projection, selection, selectionArgs, sortOrder);
		}
		case STATS_TASKS_FOLDERS:
			qb.setTables("view_tasks_folders");
			break;
		case STATS_TASKS_CONTEXTS:
			qb.setTables("view_tasks_contexts");
			break;
		case STATS_TASKS_TAGS:
			qb.setTables("view_tasks_tags");
			break;
		case STATS_NOTES_FOLDERS:
			qb.setTables("view_notes_folders");
			break;
		case STATS_NOTES_TAGS:
			qb.setTables("view_notes_tags");
			break;
		case TASKS:
		case TASKS_ID:
			qb.setTables("view_tasks");
			break;
		case CALENDARS:
		case CALENDARS_ID:
			qb.setTables("calendars");
			break;
		case CALENDAR_INFO:
			qb.setTables("calendar_info");
			break;
		case CONTEXTS:
		case CONTEXTS_ID:
			qb.setTables("view_contexts");
			break;
		case FOLDERS:
		case FOLDERS_ID:
			qb.setTables("view_folders");
			break;
		case NOTES:
		case NOTES_ID:
			qb.setTables("view_notes");
			break;
		case TAGS:
		case TAGS_ID: {
			// Without an account the merged view_tags is read; with one, view_tags_sync is
			// filtered to that account, for example "name=?" with account 3 becomes "(name=?) AND
			// account_id=3".
			String accountId = uri.getQueryParameter("account_id");
			if (accountId == null) {
				qb.setTables("view_tags");
			} else {
				qb.setTables("view_tags_sync");
				StringBuilder tempSelection = new StringBuilder();
				tempSelection.append(TextUtils.isEmpty(selection) ? "" : "(" + selection + ") AND ");
				tempSelection.append("account_id").append("=").append(accountId);
				selection = tempSelection.toString();
			}
			break;
		}
		case TASKS_TAGS:
			qb.setTables("view_tasks_tags_details");
			break;
		case NOTES_TAGS:
			qb.setTables("view_notes_tags_details");
			break;
		case ACCOUNT:
		case ACCOUNT_ID:
			qb.setTables("sync_accounts");
			break;
		case ATTACHMENTS:
		case ATTACHMENTS_ID:
			qb.setTables("attachments");
			break;
		case ATTACHMENTS_NAME:
			// Open file function will handle this
			return null;
		case REMINDERS:
		case REMINDERS_ID:
			qb.setTables("reminders");
			break;
		case TASK_ALERTS:
		case TASK_ALERTS_ID:
			qb.setTables("view_task_alerts");
			break;
		case SMART_GROUPS:
		case SMART_GROUPS_ID:
			qb.setTables("smart_groups");
			break;
		case LOCATIONS:
		case LOCATIONS_ID:
			qb.setTables("locations");
			break;
		case ATTENDEES:
		case ATTENDEES_ID:
			qb.setTables("attendees");
			break;
		case CONTACTS:
		case CONTACTS_ID:
			qb.setTables("contacts");
			break;
		case EVENT_TEMPLATES:
		case EVENT_TEMPLATES_ID:
			qb.setTables("event_templates");
			break;
		case TASK_TEMPLATES:
		case TASK_TEMPLATES_ID:
			qb.setTables("task_templates");
			break;
		// Returns a one-row cursor whose single column holds the path of the copied database, or
		// null if the copy failed.
		case BACKUP: {
			String fileName = uri.getQueryParameter("backup_prefix");
			return doBackup(fileName);
		}
		// Restores and returns null; a failed copy surfaces as IllegalStateException.
		case RESTORE: {
			String fileName = uri.getQueryParameter("restore_file_name");
			doRestore(fileName);
			return null;
		}
		// Returns one row of _id = resource id and the theme color for it.
		case THEME_ID:
			int resId = Integer.parseInt(uri.getPathSegments().get(1));

			ThemePrefs theme = ThemePrefs.getInstance(mContext);
			int color = theme.getColor(resId);

			MatrixCursor cursorColor = new MatrixCursor(new String[] {BaseColumns._ID, "color"});
			cursorColor.addRow(new Object[] {resId, color});
			return cursorColor;
		// These three branches each return one row of key and value; the boolean variant stores 1
		// or 0.
		case PREF_STRING_KEY:
			String keyString = uri.getPathSegments().get(1);
			
			Prefs prefs = Prefs.getInstance(mContext);
			String stringValue = prefs.getString(keyString);

			MatrixCursor cursorPrefString = new MatrixCursor(new String[] {"key", "value"});
			cursorPrefString.addRow(new Object[] {keyString, stringValue});
			return cursorPrefString;
		case PREF_INT_KEY:
			String keyInt = uri.getPathSegments().get(1);
			
			Prefs prefsInt = Prefs.getInstance(mContext);
			int intValue = prefsInt.getInt(keyInt);

			MatrixCursor cursorPrefInt = new MatrixCursor(new String[] {"key", "value"});
			cursorPrefInt.addRow(new Object[] {keyInt, intValue});
			return cursorPrefInt;
		case PREF_BOOL_KEY:
			String keyBool = uri.getPathSegments().get(1);
			
			Prefs prefsBool = Prefs.getInstance(mContext);
			boolean boolValue = prefsBool.getBoolean(keyBool);

			MatrixCursor cursorPrefBool = new MatrixCursor(new String[] {"key", "value"});
			cursorPrefBool.addRow(new Object[] {keyBool, (boolValue ? 1 : 0)});
			return cursorPrefBool;
		default:
			// we did not match a uri, index will be -1
			return null;
		}

		String limit = null;

		// This path never groups or limits results.
		return query(db, qb, projection, selection, selectionArgs, sortOrder, groupBy, limit);
	}

	/*
	 * This method open the files that are saved in the internal storage.
	 * @param Uri 
	 * @param mode
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri url, String mode) throws FileNotFoundException {
		// Only attachment file URIs are served here; all others go to the superclass.
		int match = sUriMatcher.match(url);
		ParcelFileDescriptor fd = null;

		switch (match) {
		case ATTACHMENTS_NAME:
			// A trailing ".mp4" is removed so "clip.mp4" opens the stored file "clip".
			String fileName = url.getLastPathSegment();
			// Remove video extension if present
			if (fileName.endsWith(".mp4")) {
				fileName = fileName.substring(0, fileName.length() - 4);
			}

			// Create file descriptor
			File saveFile = getAttachmentFile(mContext, fileName);
			// A name that resolves outside the attachments folder, such as one containing "..", is
			// refused with FileNotFoundException.
			if (!isInAttachmentsFolder(mContext, saveFile)) {
				throw new FileNotFoundException(fileName);
			}
			// Any "w" in the mode gives read-write access, every other mode read-only.
			int imode = mode.contains("w") ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_READ_ONLY;
			try {
				// A missing file is created empty, even for read-only access, so the caller gets a
				// descriptor rather than an error.
				if (!saveFile.exists()) {
					saveFile.createNewFile();
				}
				fd = ParcelFileDescriptor.open(saveFile, imode);
			} catch (Exception e) {
				Log.e("PIA3", "", e);
				throw new FileNotFoundException(fileName);
			}
			break;
		default:
			fd = super.openFile(url, mode);
		}
		return fd;
	}

	/**
	 * Creates the attachments folder if needed but never the file itself; the name is not
	 * validated, so callers check the result with isInAttachmentsFolder.
	 */
	public static File getAttachmentFile(Context ctx, String fileName) {
		String folderName = ctx.getFilesDir().getAbsolutePath() + "/" + ATTACHMENTS_FOLDER;
		File folder = new File(folderName);
		if (!folder.exists()) {
			folder.mkdir();
		}

		folderName = ctx.getFilesDir().getAbsolutePath() + "/" + ATTACHMENTS_FOLDER + "/" + fileName;
		return new File(folderName);
	}

	/**
	 * Deletes only files inside the attachments folder; any error is logged and swallowed.
	 */
	public static void deleteAttachmentFile(Context ctx, String fileName) {
		try {
			File saveFile = getAttachmentFile(ctx, fileName);
			if (isInAttachmentsFolder(ctx, saveFile)) {
				saveFile.delete();
			}
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}

	private static boolean isInAttachmentsFolder(Context ctx, File file) {
		try {
			String folderPath = new File(ctx.getFilesDir(), ATTACHMENTS_FOLDER).getCanonicalPath();
			// Comparing canonical paths against the folder path plus a separator accepts "a.jpg"
			// inside the folder but rejects the folder itself, a parent reached through "..", and
			// a sibling such as "attachments2/a.jpg"; an IOException counts as outside.
			return file.getCanonicalPath().startsWith(folderPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns an empty array when the folder does not exist yet.
	 */
	public static String[] getAllAttachmentFiles(Context ctx) {
		String folderName = ctx.getFilesDir().getAbsolutePath() + "/" + ATTACHMENTS_FOLDER;
		File folder = new File(folderName);
		if (!folder.exists()) {
			return new String[] {};
		}

		// File.list returns null if the folder cannot be read.
		return folder.list();
	}

	private Cursor query(SQLiteDatabase db, SQLiteQueryBuilder qb, String[] projection, String selection, String[] selectionArgs, String sortOrder, String groupBy, String limit) {
		// The count map is installed only for a projection of exactly one _count column.
		if ((projection != null) && (projection.length == 1) && BaseColumns._COUNT.equals(projection[0])) {
			qb.setProjectionMap(sCountProjectionMap);
		}

		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null /* having */, sortOrder, limit);

		if (c != null) {
			// Cursors watch the root URI, the same one notifyChange signals.
			c.setNotificationUri(mContentResolver, PIContract.CONTENT_URI);
		}

		return c;
	}

	/**
	 * Builds the day-range WHERE for tasks: a task matches if its dates overlap [begin, end], it
	 * was completed in the range, it has only a start on or before end, or only an end inside the
	 * range, plus optional preference-driven extras.
	 */
	private Cursor handleTaskQuery(SQLiteQueryBuilder qb, long begin, long end, String[] projection, String selection, String[] selectionArgs, String sort) {
		Cursor c;

		// Prefs
		Prefs prefs = Prefs.getInstance(mContext);
		// "Today" options apply only when today lies within [begin, end]; "everyday" options apply
		// only to single-day queries where begin equals end.
		boolean undatedToday = prefs.getBoolean("taskUndatedToday");
		boolean overdueToday = prefs.getBoolean("taskOverdueToday");
		boolean starredToday = prefs.getBoolean("taskStarredToday");

		boolean undatedEveryday = prefs.getBoolean("taskUndated1DayEveryday");
		boolean overdueEveryday = prefs.getBoolean("taskOverdue1DayEveryday");
		boolean starredEveryday = prefs.getBoolean("taskStarred1DayEveryday");

		String beginStr = String.valueOf(begin);
		String endStr = String.valueOf(end);
		Log.i("PIA3", "Tasks query from " + begin + " to " + end);
		long startTime = System.currentTimeMillis();

		// Update query
		int todayJulianDay = UtilsDate.getTodayJulianDay();
		// SQLiteQueryBuilder wraps the appended clause in parentheses before ANDing it with
		// selection, so the deleted=0 filter applies to every OR branch built here.
		qb.setTables("view_tasks");

		// Normal date rules
		qb.appendWhere("(endDay>=? AND startDay<=?)");

		// Completed Tasks
		qb.appendWhere(" OR (completedDay>=? AND completedDay<=?)");

		// Start day exists, but no end date
		qb.appendWhere(" OR (startDay<=? AND endDay=0)");
		// End day exists, but no start date
		qb.appendWhere(" OR (endDay>=? AND endDay<=? AND startDay=0)");

		// No Date
		if ((undatedToday && ((todayJulianDay >= begin) && (todayJulianDay <= end))) || (undatedEveryday && (begin == end))) {
			// Undated tasks are those with both day columns 0.
			qb.appendWhere(" OR (startDay=0 AND endDay=0)");
		}

		// Overdue
		if (overdueToday && ((todayJulianDay >= begin) && (todayJulianDay <= end))) {
			// Overdue extras inline today's julian day instead of binding it, so they add no
			// placeholders.
			qb.appendWhere(" OR (startDay<" + todayJulianDay + " OR endDay<" + todayJulianDay + ")");
		}

		// Starred
		if ((starredToday && ((todayJulianDay >= begin) && (todayJulianDay <= end))) || (starredEveryday && (begin == end))) {
			// Starred tasks join the result regardless of their dates.
			qb.appendWhere(" OR (starred=1)");
		}

		// Overdue Everyday
		if (overdueEveryday && (begin == end)) {
			// With begin = end = today + 2, this adds every task whose start or end day falls
			// before that day.
			qb.appendWhere(" OR (startDay<" + begin + " OR endDay<" + begin + ")");
		}

		// Appending arguments
		String[] tempSelectionArgs = new String[] {beginStr, endStr, beginStr, endStr, endStr, beginStr, endStr};
		// The seven values fill the seven placeholders above in order: endDay>=begin,
		// startDay<=end, completedDay from begin to end, startDay<=end, endDay from begin to end.
		// They precede the caller's arguments because this clause precedes selection.
		if (selectionArgs == null) {
			selectionArgs = tempSelectionArgs;
		} else {
			selectionArgs = Utils.combine(tempSelectionArgs, selectionArgs);
		}

		// Runs on mDb rather than the readable database taken in query, and gets no notification
		// URI, unlike other query results.
		c = qb.query(mDb, projection, selection, selectionArgs, null, null, sort);

		long endTime = System.currentTimeMillis();
		Log.i("PIA3", "Tasks query took " + (endTime - startTime) + "ms");

		return c;
	}

	/**
	 * Returns a new array with newArg appended: {"a"} with "b" gives {"a","b"}, and null with "b"
	 * gives {"b"}.
	 */
	private String[] appendArg(String[] args, String newArg) {
		String[] newArgs = new String[(args == null) ? 1 : args.length + 1];

		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				newArgs[i] = args[i];
			}
		}

		newArgs[newArgs.length - 1] = newArg;

		return newArgs;
	}

	/**
	 * Only the listed URI types get dirty=1 by default; accounts, task alerts, calendar info and
	 * the tag link tables are left untouched.
	 */
	private void updateDirty(int match, ContentValues values) {
		// Default to dirty field
		switch (match) {
		case TASKS:
		case TASKS_ID:
		case NOTES:
		case NOTES_ID:
		case TAGS:
		case TAGS_ID:
		case CONTEXTS:
		case CONTEXTS_ID:
		case FOLDERS:
		case FOLDERS_ID:
		case SMART_GROUPS:
		case SMART_GROUPS_ID:
		case LOCATIONS:
		case LOCATIONS_ID:
		case ATTENDEES:
		case ATTENDEES_ID:
		case CALENDARS:
		case CALENDARS_ID:
		case CONTACTS:
		case CONTACTS_ID:
		case EVENT_TEMPLATES:
		case EVENT_TEMPLATES_ID:
		case TASK_TEMPLATES:
		case TASK_TEMPLATES_ID:
		case ATTACHMENTS:
		case ATTACHMENTS_ID:
		case REMINDERS:
		case REMINDERS_ID: {
			// A caller-supplied dirty value, including 0 from a sync adapter, is kept.
			if (!values.containsKey("dirty")) {
				values.put("dirty", 1);
			}
			break;
		}
		}
	}

	/**
	 * Called only on insert; tags are not listed, so tag rows receive no createdDate.
	 */
	private void updateCreatedDate(int match, ContentValues values) {
		// Default all created date times to current time
		switch (match) {
		case TASKS:
		case TASKS_ID:
		case NOTES:
		case NOTES_ID:
		case CONTEXTS:
		case CONTEXTS_ID:
		case FOLDERS:
		case FOLDERS_ID:
		case SMART_GROUPS:
		case SMART_GROUPS_ID:
		case LOCATIONS:
		case LOCATIONS_ID:
		case ATTENDEES:
		case ATTENDEES_ID:
		case CALENDARS:
		case CALENDARS_ID:
		case CONTACTS:
		case CONTACTS_ID:
		case EVENT_TEMPLATES:
		case EVENT_TEMPLATES_ID:
		case TASK_TEMPLATES:
		case TASK_TEMPLATES_ID:
		case ATTACHMENTS:
		case ATTACHMENTS_ID: 
		case REMINDERS:
		case REMINDERS_ID:
			if (!values.containsKey("createdDate")) {
				values.put("createdDate", System.currentTimeMillis());
			}
			break;
		}

		// Tasks additionally record the julian day of creation unless the caller supplies
		// created_day.
		switch (match) {
		case TASKS:
		case TASKS_ID: {
			// Default to julian day
			if (!values.containsKey("created_day")) {
				values.put("created_day", UtilsDate.getTodayJulianDay());
			}
			break;
		}
		}
	}

	/**
	 * Each supplied millisecond date also sets its julian-day column and, for start and end, an
	 * iCalendar-style string from Time.format2445; a value of 0 clears the day to 0 and the string
	 * to null.
	 */
	private void updateTaskDates(ContentValues values) {
		if (values.containsKey("startDate")) {
			long dateStart = values.getAsLong("startDate");
			if (dateStart == 0) {
				values.put("startDay", 0);
				values.putNull("startRaw");
			} else {
				// Update start day julian day format
				values.put("startDay", UtilsDate.getJulianDay(dateStart));

				Time timeStart = new Time();
				timeStart.set(dateStart);
				values.put("startRaw", timeStart.format2445());
			}
		}
		if (values.containsKey("endDate")) {
			long dateEnd = values.getAsLong("endDate");
			if (dateEnd == 0) {
				values.put("endDay", 0);
				values.putNull("endRaw");
			} else {
				// Update end day julian day format
				values.put("endDay", UtilsDate.getJulianDay(dateEnd));

				Time timeEnd = new Time();
				timeEnd.set(dateEnd);
				values.put("endRaw", timeEnd.format2445());
			}
		}
		// A completed time of 0 means not completed and sets completedDay to 0.
		if (values.containsKey("completed")) {
			long dateCompleted = values.getAsLong("completed");
			// if task wasn't completed
			if (dateCompleted == 0) {
				values.put("completedDay", 0);
			} else {
				values.put("completedDay", UtilsDate.getJulianDay(dateCompleted));
			}
		}
	}

	/**
	 * Same derivation for notes: createdDate, pinDate and completedDate each set their day column,
	 * 0 giving day 0.
	 */
	private void updateNoteDates(ContentValues values) {
		if (values.containsKey("createdDate")) {
			long dateCreated = values.getAsLong("createdDate");
			if (dateCreated == 0) {
				values.put("createdDay", 0);
			} else {
				values.put("createdDay", UtilsDate.getJulianDay(dateCreated));
			}
		}
		if (values.containsKey("pinDate")) {
			long datePin = values.getAsLong("pinDate");
			if (datePin == 0) {
				values.put("pinDay", 0);
			} else {
				values.put("pinDay", UtilsDate.getJulianDay(datePin));
			}
		}
		if (values.containsKey("completedDate")) {
			long datePin = values.getAsLong("completedDate");
			if (datePin == 0) {
				values.put("completedDay", 0);
			} else {
				values.put("completedDay", UtilsDate.getJulianDay(datePin));
			}
		}
		// Every note insert and update refreshes modifiedDate unless the caller sets it.
		if (!values.containsKey("modifiedDate")) {
			values.put("modifiedDate", System.currentTimeMillis());
		}
	}

	/**
	 * The delay is chosen by the latest call, so a sync write following a user edit pushes the
	 * pending broadcast out to 30 s.
	 */
	private void sendUpdateNotification(String dataType, long id, boolean callerIsSyncAdapter) {
		long delayTime = UPDATE_BROADCAST_TIMEOUT_MILLIS;
		if (callerIsSyncAdapter) {
			delayTime = SYNC_UPDATE_BROADCAST_TIMEOUT_MILLIS;
		}
		// Changes arriving in a row are collected and sent in one delayed broadcast
		if (mBroadcastHandler.hasMessages(UPDATE_BROADCAST_MSG)) {
			// Removing the pending message and reposting it below restarts the delay while keeping
			// the list, so it accumulates all changes of the burst.
			mBroadcastHandler.removeMessages(UPDATE_BROADCAST_MSG);
		} else{
			// This is the first request in a while, so start a service to keep
			// us running until the broadcast is sent
			mLastDataUpdateInfo = new ArrayList<PIProvider.DataUpdateElement>();
			// The first change of a burst starts EmptyService; the handler stops it after
			// broadcasting.
			mContext.startService(new Intent(mContext, EmptyService.class));
		}

		// send the message
		Message msg = mBroadcastHandler.obtainMessage(UPDATE_BROADCAST_MSG);
		Bundle bundle = new Bundle();
		mLastDataUpdateInfo.add(new DataUpdateElement(dataType, id));
		// The message gets a clone so later additions to the shared list do not change a snapshot
		// already queued.
		bundle.putParcelableArrayList("data", (ArrayList<Parcelable>) mLastDataUpdateInfo.clone());
		msg.setData(bundle);
		mBroadcastHandler.sendMessageDelayed(msg, delayTime);
	}

	/**
	 * Sent with no receiver permission, so any registered receiver gets the change list.
	 */
	private void doSendUpdateNotification(ArrayList<Parcelable> updateInfo) {
		Intent intent = new Intent(ACTION_DATA_CHANGED);
		intent.putParcelableArrayListExtra("data", updateInfo);
		mContext.sendBroadcast(intent, null);
	}

	/**
	 * One changed item: the data type string used by sendUpdateNotification and the row id, which
	 * is 0 for collection-URI writes.
	 */
	public static class DataUpdateElement implements Parcelable {
		String mDataType;
		long mId;

		public DataUpdateElement(String dataType, long id) {
			mDataType = dataType;
			mId = id;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mDataType);
			dest.writeLong(mId);
		}

		private DataUpdateElement(Parcel in) {
			mDataType = in.readString();
			mId = in.readLong();
		}

		/**
		 * Parcelable requires this static CREATOR field to rebuild elements from a parcel.
		 */
		@SuppressWarnings("unused")
		public static final Parcelable.Creator<DataUpdateElement> CREATOR = new Parcelable.Creator<DataUpdateElement>() {
			@Override
			public DataUpdateElement createFromParcel(Parcel in) {
				return new DataUpdateElement(in);
			}

			@Override
			public DataUpdateElement[] newArray(int size) {
				return new DataUpdateElement[size];
			}
		};
	}

	/**
	 * Closes the database, copies its file to a temporary file and reopens it; any failure,
	 * including a prefix shorter than three characters or null, leaves the cursor null.
	 */
	@SuppressLint("NewApi")
	private Cursor doBackup(String filePrefix) {
		MatrixCursor c = null;
		// Stop access
		String dbPath = mDb.getPath();
		// shutdown clears mDb, so the path has to be read before it.
		shutdown();

		try {
			// Copy database to a temporary file
			File srcFile = new File(dbPath);
			File dstFile = File.createTempFile(filePrefix, null);

			// Copy file
			CalendarProvider2.copyFile(srcFile, dstFile);

			// Return cursor file path
			c = new MatrixCursor(new String[] {"1"});
			// The single column is named "1" and holds the absolute path of the copy.
			c.addRow(new String[] {dstFile.getAbsolutePath()});
		} catch (Exception e) {
			// ignore
		}

		// Restart access
		initialize();
		return c;
	}

	/**
	 * Copies the given file over the database file while the database is closed, then reopens; on
	 * failure the database is reopened first and the error is rethrown wrapped.
	 */
	@SuppressLint("NewApi")
	private void doRestore(String filePathName) {
		// Stop access
		String dbPath = mDb.getPath();
		shutdown();

		try {
			// Copy the backup over the database file
			File srcFile = new File(filePathName);
			File dstFile = new File(dbPath);

			// Creates the database file if it is absent so the copy has a target.
			dstFile.createNewFile();
			CalendarProvider2.copyFile(srcFile, dstFile);
		} catch (Exception e) {
			// Restart access before reporting the failure
			initialize();
			throw new IllegalStateException("Restore failed", e);
		}

		// Restart access
		initialize();
	}

	/**
	 * Three independent steps: remove attachment files no row refers to, drop calendar_info rows
	 * for calendars the calendar provider no longer lists, and move event metadata from
	 * descriptions into note properties.
	 */
	private void doMaintenance() {
		// 1) Delete non-referenced attachments
		// Get files
		String[] files = getAllAttachmentFiles(mContext);
		// The query has no deleted filter, so files of soft-deleted attachment rows are kept.
		ArrayList<String> filesInDatabase = new ArrayList<String>();

		// Get URI's
		Cursor c = mDb.query("attachments", new String[] {"data_uri"}, null, null, null, null, null);
		String uri;
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					uri = c.getString(0);
					if (uri != null) {
						uri = Uri.parse(uri).getLastPathSegment();
						filesInDatabase.add(uri);
					}
				} while (c.moveToNext());
			}
			c.close();
		}

		// Delete filenames not stored in database
		for (String fileName : files) {
			// A file on disk is kept only if its name equals the last path segment of some
			// data_uri.
			if (!filesInDatabase.contains(fileName)) {
				deleteAttachmentFile(mContext, fileName);
			}
		}

		ContentResolver cr = mContext.getContentResolver();

		// 2) Remove all calendar info entries that are not referenced in
		// calendars
		c = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] {"_id"}, null, null, null);
		// If the calendar provider lists no calendars the list is empty, and SQLite treats NOT IN
		// () as true, so every calendar_info row is deleted.
		ArrayList<String> ids = new ArrayList<String>();
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					ids.add(c.getString(0));
				} while (c.moveToNext());
			}
			c.close();
		}
		// Delete non-referenced items
		mDb.delete("calendar_info", "calendar_id NOT IN (" + TextUtils.join(",", ids) + ")", null);

		// 3) Move metadata from event descriptions into note properties
		c = cr.query(PIOwnCalendarContract.Events.CONTENT_URI, new String[] {"_id"}, null, null, null);
		ids.clear();
		if (c != null) {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
			c.close();
		}
		// Descriptions are read through the calendar provider, not mDb.
		c = cr.query(PIOwnCalendarContract.Events.CONTENT_URI, new String[] {"_id", "description"}, null, null, null);
		if (c != null) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			String note;
			while (c.moveToNext()) {
				note = c.getString(1);
				String id;
				int pos;
				// Everything after the metadata marker and its newline is parsed as JSON.
				if ((note != null) && ((pos = note.indexOf("––PocketInformantMetaData––\n")) != -1)) {
					id = c.getString(0);
					try {
						// Parse metadata
						JSONObject json = new JSONObject(note.substring(pos + "––PocketInformantMetaData––\n".length()));
						// icon and tags are optional; tags is a comma list rewritten with the
						// library's tag separator.
						String icon = json.has("icon") ? json.getString("icon") : null;
						String tags = json.has("tags") ? json.getString("tags") : null;
						// The description is cut at the marker and the two values are written back
						// as note properties, so the metadata survives without the marker block.
						tags = tags == null ? null : tags.replace(",", PICalendarContractUtils.TAG_SEPARATOR);

						// Strip metadata from notes
						note = note.substring(0, pos);
						// Add icon back in
						note = PICalendarContractUtils.setPropertyToNotes(note, "Icon", icon);
						// Add tag back in
						note = PICalendarContractUtils.setPropertyToNotes(note, "Tags", tags);

						// Add update operation
						ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, id)).withValue("description", note).build());
					} catch (Exception e) {
						Log.e("PIA3", "Exception on maintenance", e);
					}
				}
			}
			c.close();

			// One event with malformed JSON is logged and skipped; the rest are still written in a
			// single batch.
			if (ops.size() != 0) {
				try {
					cr.applyBatch("net.ixsaza.pi3.provider.calendar", ops);
				} catch (Exception e) {
					Log.e("PIA3", "Exception on maintenance", e);
				}
			}
		}
	}

	/**
	 * For each reminder matched by the selection whose parent_type is 1, all task_alerts of that
	 * task are removed, not only those from the matched reminder.
	 */
	private void deleteTaskAlarms(String selection, String[] selectionArgs) {
		Cursor cursor = mDb.query("reminders", new String[] {"parent_id", "parent_type"}, selection, selectionArgs, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Parent type 1 is a task
				if (cursor.getInt(1) == 1) {
					// The task id is read as a long and inlined into the delete.
					long id = cursor.getLong(0);
					mDb.delete("task_alerts", "task_id=" + id, null);
				}
			}
			cursor.close();
		}
	}

	private void updateTasksHasAlarm() {
		// Recomputes has_alarm for every task: MIN(COUNT(*), 1) is 1 when at least one non-deleted
		// task reminder exists, else 0; a task with three reminders, one flagged deleted, gets 1,
		// and with all three flagged gets 0.
		mDb.execSQL("UPDATE tasks SET has_alarm=(SELECT MIN(COUNT(*), 1) FROM reminders WHERE parent_type=1 AND reminders.parent_id=tasks._id AND deleted= 0);");
	}
}
