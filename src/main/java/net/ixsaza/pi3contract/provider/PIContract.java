/*
 * Defines the public contract of a content provider: authority strings, table URIs, column-name
 * interfaces, numeric codes for enumerated columns, and helpers that read rows back as
 * ParcelableEntity values. Every table URI is built by appending one path segment to CONTENT_URI
 * or CONTENT_URI_DEMO. Each Entity class exposes newEntityIterator, which wraps a cursor in a
 * PICursorEntityIterator subclass. That subclass copies the current row into ContentValues and,
 * when a ContentResolver is supplied, runs further queries through the shared readAttachments,
 * readAlarms, readAttendees, readLocations and readTaskTags helpers to attach child rows as named
 * sub-values. PITaskAlerts separately stores task reminder firings and turns their times into
 * AlarmManager broadcasts.
 */
package net.ixsaza.pi3contract.provider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;

import net.ixsaza.pi3contract.shared.PICursorEntityIterator;
import net.ixsaza.pi3contract.shared.PIDatabaseUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

/**
 * Holds only static constants, nested column interfaces, table classes and static helpers, so
 * everything is reached through the class name. The nested Entity classes depend on the column
 * constants of the sibling table classes. The shared read* methods depend on the parent-type codes
 * declared on PIAttachments, PIReminders and PILocations.
 */
public class PIContract {
    public static final String AUTHORITY = "net.ixsaza.pi3.data";
    /**
     * Second authority used only for the *_DEMO URIs. Only some tables (notes, tasks, tags,
     * folders, calendars, contexts, prefs and a few others) define a demo counterpart;
     * attachments, reminders, locations, attendees and sync accounts do not.
     */
    public static final String AUTHORITY_DEMO = "net.ixsaza.pi3demo.data";
    public static final String AUTHORITY_PI2 = "net.ixsaza.pocketinformant.database";

    /**
     * Base for every table URI and also for the data URI of each alarm Intent: scheduleAlarm
     * appends the alarm time to it as an id segment.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI_DEMO = Uri.parse("content://" + AUTHORITY_DEMO);

    public static final String BACKUP_CONTENT = "backup";
    public static final Uri BACKUP_URI = Uri.parse("content://" + AUTHORITY + "/" + BACKUP_CONTENT);
    public static final String RESTORE_CONTENT = "restore";
    public static final Uri RESTORE_URI = Uri.parse("content://" + AUTHORITY + "/" + RESTORE_CONTENT);
    
    // Call Query params
    public static final String CALLER_ACCOUNT_ID = "account_id";
    /**
     * These strings are parameter names that callers pass to the provider alongside a query or
     * call, not column names. CALLER_ACCOUNT_ID has the same text, account_id, as
     * PIAttachmentColumns.ACCOUNT_ID, so the two can be confused when both appear in one request.
     */
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
    public static final String BACKUP_FILE_PREFIX = "backup_prefix";
    public static final String RESTORE_FILE_NAME = "restore_file_name";
    
    // Broadcast intents
    public static final String ACTION_TASK_REMINDER = "net.ixsaza.pi3.provider.TASK_REMINDER";
    /**
     * scheduleAlarm builds its broadcast with ACTION_TASK_REMINDER, so whatever receives task
     * alarms must declare that exact action string. The note action uses the same naming pattern
     * with a different suffix.
     */
    public static final String ACTION_NOTE_REMINDER = "net.ixsaza.pi3.provider.NOTE_REMINDER";
    
    /**
     * Bookkeeping columns inherited by most row types, together with _id from BaseColumns. Every
     * entity iterator below copies them the same way: dirty and deleted as int, createdDate as
     * long, _sync_id as string. A new table whose column interface extends this one should copy
     * them the same way to stay consistent.
     */
    public static interface PIItemColumns extends BaseColumns {
        public static final String DIRTY = "dirty";
        public static final String DELETED = "deleted";
        public static final String CREATED_DATE = "createdDate";
        public static final String _SYNC_ID = "_sync_id";
    }

    /**
     * Sensitivity is stored as an int code from 0 to 3. PINotes, PINoteEntity, PITasks and
     * PITaskEntity implement this interface, so SENSITIVITY resolves to the same column name for
     * notes and tasks.
     */
    public static interface PISensitivityColumns {
        public static final String SENSITIVITY = "sensitivity";
        public static final int SENS_NORMAL = 0;
        public static final int SENS_PERSONAL = 1;
        public static final int SENS_PRIVATE = 2;
        public static final int SENS_CONFIDENTIAL = 3;
    }

    /**
     * Only a color column beyond _id. PITheme exposes it under the theme path for both
     * authorities.
     */
    protected static interface PIThemeColumns extends BaseColumns {
        public static final String COLOR = "color";
    }

    /**
     * Tag columns carry a tag_ prefix, unlike the plain title used by notes and tasks. The
     * tag-link queries in PINoteEntity and readTaskTags sort by PITags.TITLE, which is tag_title.
     */
    protected static interface PITagColumns extends PIItemColumns {
        public static final String TITLE = "tag_title";
        public static final String ICON = "tag_icon";
        public static final String COLOR = "tag_color";
    }

    /**
     * Smart group rows hold their title, target entity name, predicate text, parsed predicate and
     * icon. PISmartGroupEntity copies all five as strings.
     */
    protected static interface PISmartGroupColumns extends PIItemColumns {
        public static final String TITLE = "title";
        public static final String ENTITY_NAME = "entity";
        public static final String PREDICATE = "predicate";
        public static final String PREDICATE_PARSED = "predicate_parsed";
        public static final String ICON = "icon";
    }

    protected static interface PIContactColumns extends PIItemColumns {
        public static final String VCARD = "vcard";
    }

    public static final class PIContacts implements PIContactColumns {
        public static final String CONTENT = "contacts";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
    }

    /**
     * Private constructor: the class serves only as a namespace for newEntityIterator and its
     * iterator type.
     */
    public static final class PIContactEntity implements PIContactColumns {
        private PIContactEntity() {
        }

        /**
         * No ContentResolver is taken, so the iterator yields the contact row's own values with no
         * child sub-values.
         */
        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        private static class ParcelableEntityIteratorImpl extends
                PICursorEntityIterator {
            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            /**
             * Reads _id with getColumnIndexOrThrow, so a cursor without an _id column fails here;
             * the other five columns are handed to PIDatabaseUtils helpers whose names mark them
             * as optional. The cursor is advanced exactly once after the entity is built, which is
             * how the enclosing iterator moves from row to row.
             */
            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor iterator) throws
                    RemoteException {
                long id = iterator.getLong(
                        iterator.getColumnIndexOrThrow(PIContacts._ID));
                ContentValues cv = new ContentValues();
                cv.put(PIContacts._ID, id);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIContacts.DIRTY);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIContacts.DELETED);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PIContacts.CREATED_DATE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PIContacts._SYNC_ID);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PIContacts.VCARD);
                ParcelableEntity entity = new ParcelableEntity(cv);
                iterator.moveToNext();
                return entity;
            }
        }
    }

    /**
     * PARENT_TYPE and PARENT_ID together identify the owning record. The parent-type codes come
     * from PIAttachments (note 1, event 2, task 3, event template 4, task template 5), a numbering
     * different from the reminder and location tables.
     */
    protected static interface PIAttachmentColumns extends PIItemColumns {
        public static final String ACCOUNT_ID = "account_id";
        public static final String PARENT_TYPE = "parent_type";
        public static final String PARENT_ID = "parent_id";
        public static final String TYPE = "type";
        public static final String CONTACT_ID = "contact_id";
        public static final String SEQ = "seq";
        public static final String DATA_URI = "data_uri";
    }

    /**
     * Same parent_type/parent_id pairing as attachments, but the codes come from PILocations. LAT
     * and LONG are read as doubles and RADIUS as a float by both readLocations and
     * PILocationEntity.
     */
    protected static interface PILocationColumns extends PIItemColumns {
        public static final String PARENT_TYPE = "parent_type";
        public static final String PARENT_ID = "parent_id";
        public static final String TITLE = "title";
        public static final String DESC = "desc";
        public static final String LAT = "lat";
        public static final String LONG = "long";
        public static final String RADIUS = "radius";
    }

    /**
     * Key/value pair columns. PIPref exposes them through three typed endpoints rather than a
     * single table URI.
     */
    protected static interface PIPrefColumns extends BaseColumns {
        public static final String KEY = "key";
        public static final String VALUE = "value";
    }

    /**
     * Reminder rows point at their owner through parent_type/parent_id, using the PIReminders
     * codes (event 0, task 1, event template 2, task template 3). DATE is read as a long,
     * RELATIVE, ACTION and SEQ as ints, SOUND and EMAIL as strings.
     */
    protected static interface PIReminderColumns extends PIItemColumns {
        public static final String PARENT_TYPE = "parent_type";
        public static final String PARENT_ID = "parent_id";
        public static final String DATE = "date";
        public static final String RELATIVE = "relative";
        public static final String ACTION = "action";
        public static final String SOUND = "sound";
        public static final String SEQ = "seq";
        public static final String EMAIL = "email";
    }

    /**
     * Context column names carry a context_ prefix for account, title and icon, so
     * PITaskEntity.populateCv can read a joined context title next to the task's own title. LAT,
     * LONG and RADIUS share names with the location table.
     */
    protected static interface PIContextColumns extends PIItemColumns {
        public static final String ACCOUNT_ID = "context_account_id";
        public static final String TITLE = "context_title";
        public static final String SEQ = "seq";
        public static final String ICON = "context_icon";
        public static final String LAT = "lat";
        public static final String LONG = "long";
        public static final String RADIUS = "radius";
    }

    /**
     * Folder columns use a folder_ prefix for account, title and type, keeping folder_title
     * distinct from the task title when both appear in one joined row. COMPLETED is read as a long
     * by PIFolderEntity.
     */
    protected static interface PIFolderColumns extends PIItemColumns {
        public static final String ACCOUNT_ID = "folder_account_id";
        public static final String TITLE = "folder_title";
        public static final String SEQ = "seq";
        public static final String COMPLETED = "completed";
        public static final String TYPE = "folder_type";
    }

    /**
     * ITEM_TYPE tells whether a calendar holds tasks (0) or notes (1). ACCOUNT_TYPE uses the codes
     * 0 to 5 declared here. PITaskEntity.populateCv reads CALENDAR_COLOR from a task cursor, which
     * works only when the task query joins this column in.
     */
    protected static interface PICalendarColumns extends PIItemColumns {
        public static final String CALENDAR_DISPLAY_NAME = "calendar_displayName";
        public static final String OWNER_ACCOUNT = "owner_account";
        public static final String CALENDAR_NOTE = "calendar_note";
        public static final String CALENDAR_ICON = "calendar_icon";
        public static final String CALENDAR_COLOR = "calendar_color";
        public static final String CALENDAR_TIME_ZONE = "calendar_timeZone";
        public static final String VISIBLE = "visible";
        public static final String ITEM_TYPE = "item_type";
        public static final String ACCOUNT_TYPE = "account_type";
        public static final int ITEM_TYPE_TASK = 0;
        public static final int ITEM_TYPE_NOTE = 1;
        /**
         * This account numbering matches PISyncAccounts.TYPE_* for 0 to 4 only. The last constant
         * here is 5, while the same-named constant in PISyncAccounts is 6, and 5 there means
         * another account kind, so values must not be copied between the two columns unchanged.
         */
        public static final int ACCOUNT_TYPE_LOCAL = 0;
        public static final int ACCOUNT_TYPE_PIO = 1;
        public static final int ACCOUNT_TYPE_TOODLEDO = 2;
        public static final int ACCOUNT_TYPE_GTASK = 3;
        public static final int ACCOUNT_TYPE_EXTASK = 4;
        public static final int ACCOUNT_TYPE_EVERNOTE = 5;
    }

    /**
     * Per-calendar icon and color keyed by calendar_id. The icon and color column names match
     * those in PICalendarColumns.
     */
    protected static interface PICalendarInfoColumns extends BaseColumns {
        public static final String CALENDAR_ICON = "calendar_icon";
        public static final String CALENDAR_COLOR = "calendar_color";
        public static final String CALENDAR_ID = "calendar_id";
    }

    /**
     * Base for notes and timed items. Every note and task row has title, note and calendar_id in
     * addition to the common item columns.
     */
    protected static interface PICalendarItemColumns extends PIItemColumns {
        public static final String TITLE = "title";
        public static final String NOTE = "note";
        public static final String CALENDAR_ID = "calendar_id";
    }

    /**
     * Note-specific columns. Several names differ from their task equivalents even though they
     * mean similar things: createdDay here versus created_day for tasks, and completedDate here
     * versus completed for tasks. Selections must use the constant from the right interface.
     */
    protected static interface PINoteColumns extends PICalendarItemColumns {
        public static final String FIRST_TAG_ID = "firstTagId";
        public static final String STARRED = "starred";
        public static final String VOICE_NOTE = "voiceNote";
        public static final String ICON = "note_icon";
        public static final String CREATED_DAY = "createdDay";
        public static final String MODIFIED_DATE = "modifiedDate";
        
        public static final String PIN_DATE = "pinDate";
        public static final String PIN_DAY = "pinDay";
        public static final String ALARM_TIME = "alarmTime";
        public static final String ALARM_STATUS = "alarmStatus";
        
        public static final String FOLDER_ID = "folderId";
        public static final String COMPLETED_DAY = "completedDay";
        public static final String COMPLETED_DATE = "completedDate";
        public static final String REMINDER_ADDED = "reminderAdded";
        /**
         * Alarm status codes 0 scheduled, 1 displayed, 2 dismissed. These are the same numbers
         * PITaskAlertColumns uses for STATE_SCHEDULED, STATE_FIRED and STATE_DISMISSED.
         */
        public static final int ALARM_STATUS_SCHEDULED = 0;
        public static final int ALARM_STATUS_DISPLAYED = 1;
        public static final int ALARM_STATUS_DISMISSED = 2;
    }

    /**
     * One row links a task or task template to a tag. IS_TEMPLATE separates the two kinds because
     * both share this table; readTaskTags filters on is_template=1 for templates and 0 for tasks.
     */
    protected static interface PITaskTagColumns extends BaseColumns {
        public static final String TASK_ID = "task_id";
        public static final String TAG_ID = "tag_id";
        public static final String IS_TEMPLATE = "is_template";
    }

    /**
     * Templates carry every task column plus template_title. PITaskTemplateEntity depends on this
     * when it calls PITaskEntity.populateCv on a template cursor.
     */
    protected interface PITaskTemplateColumns extends PITaskColumns {
        public static final String TEMPLATE_TITLE = "template_title";
    }
    
    /**
     * TYPE uses TYPE_REGULAR 0 and TYPE_CHECKLIST 1. REC_TYPE uses 0 for due, 1 for completed and
     * 2 for start. Several names here break the pattern of the other interfaces (task_type,
     * task_seq, task_icon, task_color), so use these constants rather than retyping the strings.
     */
    protected interface PITaskColumns extends PITimedItemColumns {
        public static final String STARRED = "starred";
        public static final String FIRST_TAG_ID = "firstTagId";
        public static final String TYPE = "task_type";
        public static final int TYPE_REGULAR = 0;
        public static final int TYPE_CHECKLIST = 1;
        public static final String PARENT_ID = "parentId";
        public static final String CONTEXT_ID = "contextId";
        public static final String ACTION = "action";
        public static final String REC_TYPE = "recType";
        public static final int REC_TYPE_DUE = 0;
        public static final int REC_TYPE_COMPLETED = 1;
        public static final int REC_TYPE_START = 2;
        public static final String HAS_ALARM = "has_alarm";
        public static final String FOLDER_ID = "folderId";
        /**
         * The completed-date column is literally named completed, the same text as
         * PIFolderColumns.COMPLETED. A selection over a task-and-folder join must qualify it with
         * its table.
         */
        public static final String COMPLETED_DATE = "completed";
        public static final String ICON = "task_icon";
        public static final String COLOR = "task_color";
        public static final String START_DATE_WITH_TIME = "startDateWithTime";
        public static final String END_DATE_WITH_TIME = "endDateWithTime";
        public static final String IMPORTANCE = "importance";
        public static final String PROGRESS = "progress";
        public static final String COMPLETED_DAY = "completedDay";
        public static final String RRULE = "rrule";
        public static final String CREATED_DAY = "created_day";
        public static final String SEQ = "task_seq";
        // Priority kept as text
        public static final String FC_PRIORITY = "fc_priority";
    }

    /**
     * Start and end are each kept three ways: the raw value, read as a string; the date, read as a
     * long; and the day, read as an int by populateCv. All three forms are present in both PITasks
     * and PITaskTemplates.
     */
    protected static interface PITimedItemColumns extends PICalendarItemColumns {
        public static final String START_RAW = "startRaw";
        public static final String END_RAW = "endRaw";
        public static final String START_DATE = "startDate";
        public static final String END_DATE = "endDate";
        public static final String START_DAY = "startDay";
        public static final String END_DAY = "endDay";
    }
    
    /**
     * One row per planned firing of a task reminder. ALARM_TIME, CREATION_TIME, RECEIVED_TIME and
     * NOTIFY_TIME are milliseconds, and STATE holds one of the three codes below.
     * PITaskAlerts.insert fills every column except _id.
     */
    protected static interface PITaskAlertColumns extends BaseColumns {
        public static final String TASK_ID = "task_id";
        public static final String REMINDER_ID = "reminder_id";
        public static final String ALARM_TIME = "alarm_time";
        public static final String CREATION_TIME = "creation_time";
        public static final String RECEIVED_TIME = "received_time";
        public static final String NOTIFY_TIME = "notify_time";
        public static final String STATE = "state";
        
        public static final String DEFAULT_SORT_ORDER = "begin ASC,title ASC";
        
        /** State value for {@link #STATE} indicating that
         * an alarm has been scheduled to be fired here. */
        public static final int STATE_SCHEDULED = 0;

        /** State value for {@link #STATE} indicating that
         * an alarm has been received. */
        public static final int STATE_FIRED = 1;

        /** State value for {@link #STATE} indicating that
         * an alarm has been dismissed.  */
        public static final int STATE_DISMISSED = 2;
    }

    /**
     * Links events to tags, by local event_id or by event_sync_id. IS_TEMPLATE marks rows owned by
     * event templates.
     */
    protected static interface EXP_PIEventTagColumns extends BaseColumns {
        public static final String EVENT_ID = "event_id";
        public static final String EVENT_SYNC_ID = "event_sync_id";
        public static final String TAG_ID = "tag_id";
        public static final String IS_TEMPLATE = "is_template";
    }

    /**
     * Per-event icon and color keyed by event_id, with IS_TEMPLATE marking template rows.
     */
    public static interface EXP_PIEventInfoColumns extends BaseColumns {
        public static final String EVENT_ID = "event_id";
        public static final String IS_TEMPLATE = "is_template";
        public static final String EVENT_ICON = "event_icon";
        public static final String EVENT_COLOR = "event_color";
    }

    /**
     * Static helpers around the task_alerts table. insert stores a scheduled row.
     * findNextAlarmTime and alarmExists query it. rescheduleMissedAlarms re-arms recent scheduled
     * rows through scheduleAlarm, which posts the broadcast to AlarmManager. No state is kept
     * between calls.
     */
    public static final class PITaskAlerts implements PITaskAlertColumns {
        public static final String CONTENT = "task_alerts";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final Uri CONTENT_URI_BY_TASK = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT + "/by_task");

        public static final String TABLE_NAME = "task_alerts";

        /**
         * Paired with the ascending ALARM_TIME sort, the first matching row is the earliest alarm
         * at or after the bound time.
         */
        private static final String WHERE_FINDNEXTALARMTIME = PITaskAlerts.ALARM_TIME + ">=?";
        private static final String SORT_ORDER_ALARMTIME_ASC = PITaskAlerts.ALARM_TIME + " ASC";
        /**
         * Expands to state=0 AND alarm_time<? AND alarm_time>?. The first placeholder takes the
         * upper bound (now) and the second the lower bound (one day earlier); passing them the
         * other way round matches nothing.
         */
        private static final String WHERE_RESCHEDULE_MISSED_ALARMS = 
                PITaskAlerts.STATE + "=" + PITaskAlerts.STATE_SCHEDULED + 
                " AND " + ALARM_TIME + "<?" + 
                " AND " + ALARM_TIME + ">?";
        /**
         * Binds task_id and reminder_id in that order; alarmExists supplies the arguments in the
         * same order.
         */
        private static final String WHERE_ALARM_EXISTS = 
                TASK_ID + "=? AND " + REMINDER_ID + "=?";
        
        /**
         * Creates a row in STATE_SCHEDULED with creation time set to now and received and notify
         * times set to 0. It returns whatever ContentResolver.insert gives back for the new row.
         * It does not call scheduleAlarm, so arming the system alarm is a separate step.
         */
        public static final Uri insert(ContentResolver cr, long taskId, long reminderId, long alarmTime) {
            ContentValues values = new ContentValues();
            values.put(TASK_ID, taskId);
            values.put(REMINDER_ID, reminderId);
            values.put(ALARM_TIME, alarmTime);
            values.put(CREATION_TIME, System.currentTimeMillis());
            values.put(RECEIVED_TIME, 0);
            values.put(NOTIFY_TIME, 0);
            values.put(STATE, STATE_SCHEDULED);
            return cr.insert(CONTENT_URI, values);
        }

        /**
         * Finds the next alarm after (or equal to) the given time and returns
         * the time of that alarm or -1 if no such alarm exists.
         *
         * @param cr the ContentResolver
         * @param millis the time in UTC milliseconds
         * @return the next alarm time in UTC milliseconds or -1
         */
        public static final long findNextAlarmTime(ContentResolver cr, long millis) {
            // -1 is the "no alarm" result, returned when the cursor is null or empty.
            long alarmTime = -1;
            // Example: stored alarm times 100, 250 and 400 with millis 250 match 250 and 400
            // because the bound is inclusive, and the ascending sort puts 250 first, so 250 is
            // returned.
            Cursor cursor = cr.query(CONTENT_URI,
                    new String[] { ALARM_TIME },
                    WHERE_FINDNEXTALARMTIME,
                    new String[] { Long.toString(millis) },
                    SORT_ORDER_ALARMTIME_ASC);
            if (cursor != null) {
                try {
                    // Only the first row is read; the sort guarantees it holds the smallest
                    // matching time.
                    if (cursor.moveToFirst()) {
                        alarmTime = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            return alarmTime;
        }

        /**
         * Re-arms alarms still marked scheduled whose time fell within the last day, such as
         * alarms lost while the device was off. Rows older than a day or already fired or
         * dismissed are left alone.
         */
        public static final void rescheduleMissedAlarms(ContentResolver cr, Context context, AlarmManager manager) {
            long now = System.currentTimeMillis();
            // 24*60*60*1000 = 86,400,000 ms is computed in int arithmetic, which fits, and only
            // then subtracted from the long now. Multiplying by a few dozen more days would
            // overflow int before the widening.
            long oneDayEarlier = now - 24 * 60 * 60 * 1000;
            // Both bounds are exclusive. An alarm exactly at now, or exactly 86,400,000 ms before
            // it, is not rescheduled.
            Cursor cursor =
                cr.query(
                CONTENT_URI,
                new String[] { ALARM_TIME },
                WHERE_RESCHEDULE_MISSED_ALARMS,
                new String[] { Long.toString(now), Long.toString(oneDayEarlier) },
                // sort by ALARM_TIME ASC so that each distinct alarm time
                // is scheduled only once
                SORT_ORDER_ALARMTIME_ASC);
            if (cursor != null) {
                try {
                    // Because rows arrive sorted, equal times are adjacent and comparing with the
                    // previous time is enough to skip repeats. Example: times 100, 100, 200 lead
                    // to scheduleAlarm(100) and scheduleAlarm(200), two calls. The initial -1
                    // cannot equal a real time inside the window.
                    long lastTime = -1;
                    while (cursor.moveToNext()) {
                        long newAlarmTime = cursor.getLong(0);
                        if (lastTime != newAlarmTime) {
                            // The manager passed in may be null; scheduleAlarm then looks it up on
                            // each call.
                            scheduleAlarm(context, manager, newAlarmTime);
                            lastTime = newAlarmTime;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * Schedules an alarm to fire at the specified time.
         *
         * @param context the Context
         * @param manager the AlarmManager
         * @param alarmTime the time in UTC milliseconds
         */
        public static void scheduleAlarm(Context context, AlarmManager manager, long alarmTime) {
            // A null manager is replaced with the system AlarmManager obtained from the context,
            // so callers may pass null.
            if (manager == null) {
                manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
            Intent intent = new Intent(ACTION_TASK_REMINDER);

            // the alarm time in the data URI gives each alarm a distinct intent
            intent.setData(ContentUris.withAppendedId(PIContract.CONTENT_URI, alarmTime));
            // The time is also carried as a long extra, so the receiver does not need to parse it
            // from the URI.
            intent.putExtra(ALARM_TIME, alarmTime);

            // Request code 0 and flags 0 mean the PendingIntent is matched purely on the Intent's
            // action and data, which is what makes the per-time de-duplication above work.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
            // RTC_WAKEUP interprets alarmTime as wall-clock UTC milliseconds and wakes the device
            // when it fires.
            manager.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
        }

        /**
         * Returns true if the given alarm exists in the database.
         *
         * @param cr the ContentResolver
         * @return return true if the alarm exists
         */
        public static final boolean alarmExists(ContentResolver cr, long taskId, long reminderId, long alarmTime) {
            // The selection binds only taskId and reminderId, so any row for that task and
            // reminder pair counts. The result is true when the cursor has at least one row and
            // false when it is empty or null.
            Cursor cursor =
                cr.query(CONTENT_URI,
                        new String[] { ALARM_TIME },
                        WHERE_ALARM_EXISTS,
                        new String[] { Long.toString(taskId), Long.toString(reminderId) },
                        null /* sortOrder */);
            if (cursor != null) {
                try {
                    return cursor.getCount() > 0;
                } finally {
                    cursor.close();
                }
            }
            return false;
        }

        /**
         * Checks the tasks table rather than task_alerts, matching _id against taskId written
         * directly into the selection. A null cursor or no matching row gives false.
         */
        public static final boolean taskExists(ContentResolver cr, long taskId) {
            Cursor cursor =
                cr.query(PIContract.PITasks.CONTENT_URI,
                        new String[] { PIContract.PITasks._ID },
                        PIContract.PITasks._ID + "=" + taskId,
                        null,
                        null);
            if (cursor != null) {
                try {
                    return cursor.getCount() > 0;
                } finally {
                    cursor.close();
                }
            }
            return false;
        }

    }

    /**
     * Appends one sub-value per attachment row owned by the parent, in cursor order; nothing is
     * added when there are none. parentType must be a PIAttachments.PARENT_TYPE_* code. Example:
     * note 12 yields the selection parent_id=12 AND parent_type=1.
     */
    public static void readAttachments(ContentResolver cr, ParcelableEntity entity, long id,
            int parentType) {
        Cursor cAttachments = cr.query(
                PIContract.PIAttachments.CONTENT_URI,
                new String[] {PIContract.PIAttachments._ID,
                        PIContract.PIAttachments._SYNC_ID,
                        PIContract.PIAttachments.CREATED_DATE,
                        PIContract.PIAttachments.DIRTY,
                        PIContract.PIAttachments.ACCOUNT_ID,
                        PIContract.PIAttachments.PARENT_TYPE,
                        PIContract.PIAttachments.PARENT_ID,
                        PIContract.PIAttachments.TYPE, PIContract.PIAttachments.SEQ,
                        PIContract.PIAttachments.CONTACT_ID,
                        PIContract.PIAttachments.DATA_URI},
                PIContract.PIAttachments.PARENT_ID + "=" + id + " AND "
                        + PIContract.PIAttachments.PARENT_TYPE + "=" + parentType,
                null,
                null);
        // A null cursor is ignored silently, leaving the entity without attachment sub-values.
        if (cAttachments != null) {
            // moveToFirst returns false on an empty result, so the do-while body runs only when at
            // least one row exists.
            if (cAttachments.moveToFirst()) {
                do {
                    ContentValues cvAttach = new ContentValues();
                    PIDatabaseUtils.cursorLongToContentValuesIfPresent(cAttachments, cvAttach,
                            PIAttachments._ID);
                    PIDatabaseUtils.cursorStringToContentValuesIfPresent(cAttachments, cvAttach,
                            PIAttachments._SYNC_ID);
                    PIDatabaseUtils.cursorLongToContentValuesIfPresent(cAttachments, cvAttach,
                            PIAttachments.CREATED_DATE);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cAttachments, cvAttach, PIAttachments.DIRTY);
                    PIDatabaseUtils.cursorLongToContentValuesIfPresent(cAttachments, cvAttach,
                            PIAttachments.ACCOUNT_ID);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cAttachments, cvAttach,
                            PIAttachments.PARENT_TYPE);
                    PIDatabaseUtils.cursorLongToContentValuesIfPresent(cAttachments, cvAttach,
                            PIAttachments.PARENT_ID);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cAttachments, cvAttach,
                            PIAttachments.TYPE);
                    PIDatabaseUtils.cursorLongToContentValuesIfPresent(cAttachments, cvAttach,
                            PIAttachments.CONTACT_ID);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cAttachments, cvAttach,
                            PIAttachments.SEQ);
                    PIDatabaseUtils.cursorStringToContentValuesIfPresent(cAttachments, cvAttach,
                            PIAttachments.DATA_URI);
                    // Each sub-value is tagged with the attachments URI. This lets a consumer of
                    // getSubValues tell attachment rows apart from the tag, reminder, location and
                    // attendee rows added to the same list.
                    entity.getSubValues().add(
                            new Entity.NamedContentValues(PIContract.PIAttachments.CONTENT_URI,
                                    cvAttach));
                } while (cAttachments.moveToNext());
            }
            cAttachments.close();
        }
    }

    /**
     * Appends the parent's reminder rows as sub-values tagged with the reminders URI. parentType
     * must be a PIReminders code, for example 1 for a task, which differs from the attachment code
     * 3 for a task. Only the eight projected columns can reach cvAlarms; the parent is implied by
     * the entity that holds them.
     */
    public static void readAlarms(ContentResolver cr, ParcelableEntity entity, long id,
            int parentType) {
        Cursor cAlarms =
                cr.query(PIContract.PIReminders.CONTENT_URI,
                        new String[] {PIContract.PIReminders._ID,
                                PIContract.PIReminders.PARENT_TYPE, PIContract.PIReminders.DATE,
                                PIContract.PIReminders.RELATIVE, PIContract.PIReminders.ACTION,
                                PIContract.PIReminders.SOUND, PIContract.PIReminders.SEQ,
                                PIContract.PIReminders.EMAIL},
                        PIContract.PIReminders.PARENT_TYPE
                                + "=" + parentType + " AND " + PIContract.PIReminders.PARENT_ID
                                + "=" + id,
                        null,
                        null);
        if (cAlarms != null) {
            if (cAlarms.moveToFirst()) {
                do {
                    ContentValues cvAlarms = new ContentValues();
                    PIDatabaseUtils.cursorLongToContentValuesIfPresent(cAlarms, cvAlarms,
                            PIContract.PIReminders._ID);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cAlarms, cvAlarms,
                            PIContract.PIReminders.PARENT_TYPE);
                    PIDatabaseUtils.cursorLongToContentValuesIfPresent(cAlarms, cvAlarms,
                            PIContract.PIReminders.DATE);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cAlarms, cvAlarms,
                            PIContract.PIReminders.RELATIVE);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cAlarms, cvAlarms,
                            PIContract.PIReminders.ACTION);
                    PIDatabaseUtils.cursorStringToContentValuesIfPresent(cAlarms, cvAlarms,
                            PIContract.PIReminders.SOUND);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cAlarms, cvAlarms,
                            PIContract.PIReminders.SEQ);
                    PIDatabaseUtils.cursorStringToContentValuesIfPresent(cAlarms, cvAlarms,
                            PIContract.PIReminders.EMAIL);
                    entity.getSubValues().add(
                            new Entity.NamedContentValues(PIContract.PIReminders.CONTENT_URI,
                                    cvAlarms));
                } while (cAlarms.moveToNext());
            }
            cAlarms.close();
        }
    }

    /**
     * A null projection requests all columns, so every attendee field the helpers name can be
     * present. isTemplate becomes 1 or 0 in the selection, so event 42 as a template gives
     * is_template=1 AND event_id=42. Only event templates call this in the shown code.
     */
    public static void readAttendees(ContentResolver cr, ParcelableEntity entity, long id,
            boolean isTemplate) {
        Cursor cAttendees =
                cr.query(PIContract.PIAttendees.CONTENT_URI,
                        null,
                        PIContract.PIAttendees.IS_TEMPLATE + "="
                                + (isTemplate ? 1 : 0) + " AND "
                                + PIContract.PIAttendees.EVENT_ID + "=" + id,
                        null,
                        null);
        if (cAttendees != null) {
            if (cAttendees.moveToFirst()) {
                do {
                    ContentValues cvAttendee = new ContentValues();
                    PIDatabaseUtils.cursorLongToContentValuesIfPresent(cAttendees, cvAttendee,
                            PIContract.PIAttendees._ID);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cAttendees, cvAttendee,
                            PIContract.PIAttendees.DIRTY);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cAttendees, cvAttendee,
                            PIContract.PIAttendees.DELETED);
                    PIDatabaseUtils.cursorLongToContentValuesIfPresent(cAttendees, cvAttendee,
                            PIContract.PIAttendees.CREATED_DATE);
                    PIDatabaseUtils.cursorStringToContentValuesIfPresent(cAttendees, cvAttendee,
                            PIContract.PIAttendees._SYNC_ID);
                    PIDatabaseUtils.cursorLongToContentValuesIfPresent(cAttendees, cvAttendee,
                            PIContract.PIAttendees.EVENT_ID);
                    PIDatabaseUtils.cursorStringToContentValuesIfPresent(cAttendees, cvAttendee,
                            PIContract.PIAttendees.ATTENDEE_EMAIL);
                    PIDatabaseUtils.cursorStringToContentValuesIfPresent(cAttendees, cvAttendee,
                            PIContract.PIAttendees.ATTENDEE_NAME);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cAttendees, cvAttendee,
                            PIContract.PIAttendees.ATTENDEE_RELATIONSHIP);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cAttendees, cvAttendee,
                            PIContract.PIAttendees.ATTENDEE_TYPE);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cAttendees, cvAttendee,
                            PIContract.PIAttendees.ATTENDEE_STATUS);
                    entity.getSubValues().add(
                            new Entity.NamedContentValues(PIContract.PIAttendees.CONTENT_URI,
                                    cvAttendee));
                } while (cAttendees.moveToNext());
            }
            cAttendees.close();
        }
    }

    /**
     * Appends location rows for the parent, tagged with the locations URI. parentType must be a
     * PILocations code: task 1, event template 4, task template 5. These differ again from the
     * attachment and reminder numbering.
     */
    public static void readLocations(ContentResolver cr, ParcelableEntity entity, long id,
            int parentType) {
        Cursor cLocations = cr.query(
                PIContract.PILocations.CONTENT_URI,
                new String[] {PIContract.PILocations._ID,
                        PIContract.PILocations._SYNC_ID,
                        PIContract.PILocations.CREATED_DATE,
                        PIContract.PILocations.DIRTY,
                        PIContract.PILocations.PARENT_TYPE,
                        PIContract.PILocations.PARENT_ID,
                        PIContract.PILocations.TITLE,
                        PIContract.PILocations.DESC,
                        PIContract.PILocations.LAT,
                        PIContract.PILocations.LONG,
                        PIContract.PILocations.RADIUS},
                PIContract.PILocations.PARENT_ID + "=" + id + " AND "
                        + PIContract.PILocations.PARENT_TYPE + "=" + parentType,
                null,
                null);
        if (cLocations != null) {
            if (cLocations.moveToFirst()) {
                do {
                    ContentValues cvLocation = new ContentValues();
                    // DELETED is not in the projection above, so only the projected columns end up
                    // in cvLocation.
                    PIDatabaseUtils.cursorLongToContentValuesIfPresent(cLocations, cvLocation,
                            PIContract.PILocations._ID);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cLocations, cvLocation,
                            PIContract.PILocations.DIRTY);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cLocations, cvLocation,
                            PIContract.PILocations.DELETED);
                    PIDatabaseUtils.cursorLongToContentValuesIfPresent(cLocations, cvLocation,
                            PIContract.PILocations.CREATED_DATE);
                    PIDatabaseUtils.cursorStringToContentValuesIfPresent(cLocations, cvLocation,
                            PIContract.PILocations._SYNC_ID);
                    PIDatabaseUtils.cursorIntToContentValuesIfPresent(cLocations, cvLocation,
                            PIContract.PILocations.PARENT_TYPE);
                    PIDatabaseUtils.cursorLongToContentValuesIfPresent(cLocations, cvLocation,
                            PIContract.PILocations.PARENT_ID);
                    PIDatabaseUtils.cursorStringToContentValuesIfPresent(cLocations, cvLocation,
                            PIContract.PILocations.TITLE);
                    PIDatabaseUtils.cursorStringToContentValuesIfPresent(cLocations, cvLocation,
                            PIContract.PILocations.DESC);
                    // Latitude and longitude are read as doubles and radius as a float, matching
                    // PILocationEntity and PIContextEntity.
                    PIDatabaseUtils.cursorDoubleToContentValuesIfPresent(cLocations, cvLocation,
                            PIContract.PILocations.LAT);
                    PIDatabaseUtils.cursorDoubleToContentValuesIfPresent(cLocations, cvLocation,
                            PIContract.PILocations.LONG);
                    PIDatabaseUtils.cursorFloatToContentValuesIfPresent(cLocations, cvLocation,
                            PIContract.PILocations.RADIUS);
                    entity.getSubValues().add(
                            new Entity.NamedContentValues(PIContract.PILocations.CONTENT_URI,
                                    cvLocation));
                } while (cLocations.moveToNext());
            }
            cLocations.close();
        }
    }

    public static final class PIPref implements PIPrefColumns {
        public static final String CONTENT_STRING = "prefString";
        public static final Uri CONTENT_STRING_URI = Uri.parse(CONTENT_URI + "/" + CONTENT_STRING);
        public static final Uri CONTENT_STRING_URI_DEMO = Uri.parse(CONTENT_URI_DEMO + "/" + CONTENT_STRING);
        public static final String CONTENT_INT = "prefInt";
        public static final Uri CONTENT_INT_URI = Uri.parse(CONTENT_URI + "/" + CONTENT_INT);
        public static final Uri CONTENT_INT_URI_DEMO = Uri.parse(CONTENT_URI_DEMO + "/" + CONTENT_INT);
        public static final String CONTENT_BOOL = "prefBool";
        public static final Uri CONTENT_BOOL_URI = Uri.parse(CONTENT_URI + "/" + CONTENT_BOOL);
        public static final Uri CONTENT_BOOL_URI_DEMO = Uri.parse(CONTENT_URI_DEMO + "/" + CONTENT_BOOL);
    }

    /**
     * Notes table URIs plus names for statistics endpoints. Folder and tag stats have their own
     * URIs, and STATS_COUNT, STATS_FOLDER_ID and STATS_TAG_ID name the columns those results
     * carry.
     */
    public static final class PINotes implements PINoteColumns, PISensitivityColumns {
        public static final String CONTENT = "notes";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO = Uri.parse(PIContract.CONTENT_URI_DEMO + "/" + CONTENT);

        /**
         * Same string as PITasks.STATS_COUNT, so code reading counts can use either constant.
         */
        public static final String STATS_COUNT = "statsCount";

        public static final String STATS_FOLDERS = "notesStatsFolders";
        public static final Uri STATS_FOLDERS_URI = Uri.parse(PIContract.CONTENT_URI + "/" + STATS_FOLDERS);
        public static final String STATS_FOLDER_ID = "statsFolderId";

        public static final String STATS_TAGS = "notesStatsTags";
        public static final Uri STATS_TAGS_URI = Uri.parse(PIContract.CONTENT_URI + "/" + STATS_TAGS);
        public static final String STATS_TAG_ID = "statsTagId";
    }

    /**
     * Namespace for the note iterator; the private constructor prevents instances.
     */
    public static final class PINoteEntity implements PINoteColumns,
            PISensitivityColumns {
        private PINoteEntity() {
        }

        /**
         * With a non-null resolver each note also gains its tag links and attachments. With null,
         * only the note row's own columns are returned.
         */
        public static ParcelableEntityIterator newEntityIterator(Cursor cursor,
                ContentResolver cr) {
            return new ParcelableEntityIteratorImpl(cursor, cr);
        }

        private static class ParcelableEntityIteratorImpl extends
                PICursorEntityIterator {
            ContentResolver mResolver;

            public ParcelableEntityIteratorImpl(Cursor cursor, ContentResolver cr) {
                super(cursor);
                mResolver = cr;
            }

            /**
             * Builds the entity from the current row, then, when a resolver is available, issues
             * one tag query and one attachment query per note, and finally advances the cursor
             * once. For N notes this means about 2N extra queries.
             */
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor) throws RemoteException {

                ContentValues cv = new ContentValues();

                // _id is mandatory: getColumnIndexOrThrow fails if the cursor lacks it, whereas
                // every other column is passed to helpers named as optional.
                long id = cursor.getLong(
                        cursor.getColumnIndexOrThrow(PIContract.PINotes._ID));
                cv.put(PIContract.PINotes._ID, id);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PIContract.PINotes.DIRTY);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PIContract.PINotes.DELETED);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PIContract.PINotes.CREATED_DATE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, PIContract.PINotes._SYNC_ID);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, PIContract.PINotes.TITLE);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PIContract.PINotes.CALENDAR_ID);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PIContract.PINotes.FOLDER_ID);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PIContract.PINotes.FIRST_TAG_ID);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PIContract.PINotes.STARRED);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PIContract.PINotes.CREATED_DATE);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PIContract.PINotes.CREATED_DAY);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PIContract.PINotes.VOICE_NOTE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, PIContract.PINotes.NOTE);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PIContract.PINotes.SENSITIVITY);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, PIContract.PINotes.ICON);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PIContract.PINotes.PIN_DATE);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PIContract.PINotes.PIN_DAY);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PIContract.PINotes.COMPLETED_DATE);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PIContract.PINotes.COMPLETED_DAY);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PIContract.PINotes.MODIFIED_DATE);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PIContract.PINotes.REMINDER_ADDED);
                ParcelableEntity entity = new ParcelableEntity(cv);

                // The stored resolver may be null; the child lookups are skipped and the entity
                // holds only note columns.
                if (mResolver != null) {
                    // Example: note 12 gives note_id=12, with rows ordered by tag title ignoring
                    // case. Only tag_id is projected and copied, so each tag sub-value holds just
                    // the tag id.
                    Cursor cNotesTags = mResolver.query(PIContract.PINotesTags.CONTENT_URI,
                            new String[] {PIContract.PINotesTags.TAG_ID},
                            PIContract.PINotesTags.NOTE_ID + "=" + id,
                            null,
                            PIContract.PITags.TITLE + " COLLATE NOCASE");
                    if (cNotesTags != null) {
                        if (cNotesTags.moveToFirst()) {
                            do {
                                ContentValues cvTags = new ContentValues();
                                PIDatabaseUtils.cursorLongToContentValuesIfPresent(cNotesTags, cvTags,
                                        PIContract.PINotesTags.TAG_ID);
                                entity.getSubValues().add(
                                        new Entity.NamedContentValues(PIContract.PINotesTags.CONTENT_URI, cvTags));
                            } while (cNotesTags.moveToNext());
                        }
                        cNotesTags.close();
                    }

                    // Notes use attachment parent type 1. Reminders and locations are not read for
                    // notes.
                    readAttachments(mResolver, entity, id, PIContract.PIAttachments.PARENT_TYPE_NOTE);
                }

                // The cursor moves only after the child queries, but those use the captured id
                // rather than the cursor, so their results do not depend on this ordering.
                cursor.moveToNext();

                return entity;
            }
        }
    }

    /**
     * Link table between notes and tags, exposed under both authorities.
     */
    public static final class PINotesTags implements PINoteTagColumns {
        public static final String CONTENT = "notes_tags";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO = Uri.parse(PIContract.CONTENT_URI_DEMO + "/" + CONTENT);
    }

    /**
     * note_id plus tag_id form one link; PINoteEntity reads only tag_id for a given note_id.
     */
    protected interface PINoteTagColumns extends BaseColumns {
        public static final String NOTE_ID = "note_id";
        public static final String TAG_ID = "tag_id";
    }

    /**
     * Task table URIs for both authorities, plus a by-day variant and statistics endpoints for
     * folders, contexts and tags.
     */
    public static final class PITasks implements PISensitivityColumns, PITaskColumns {
        public static final String CONTENT = "tasks";
        public static final Uri CONTENT_URI =
                Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final String CONTENT_BY_DAY = "tasks/whenbyday";
        public static final Uri CONTENT_BY_DAY_URI =
                Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT_BY_DAY);
        public static final Uri CONTENT_URI_DEMO =
                Uri.parse(PIContract.CONTENT_URI_DEMO + "/" + CONTENT);
        public static final Uri CONTENT_BY_DAY_URI_DEMO =
                Uri.parse(PIContract.CONTENT_URI_DEMO + "/" + CONTENT_BY_DAY);

        public static final String STATS_FOLDERS = "tasksStatsFolders";
        public static final Uri STATS_FOLDERS_URI = Uri.parse(PIContract.CONTENT_URI + "/" + STATS_FOLDERS);
        public static final String STATS_FOLDER_ID = "statsFolderId";

        public static final String STATS_CONTEXTS = "tasksStatsContexts";
        public static final Uri STATS_CONTEXTS_URI = Uri.parse(PIContract.CONTENT_URI + "/" + STATS_CONTEXTS);
        public static final String STATS_CONTEXT_ID = "statsContextId";

        public static final String STATS_TAGS = "tasksStatsTags";
        public static final Uri STATS_TAGS_URI = Uri.parse(PIContract.CONTENT_URI + "/" + STATS_TAGS);
        public static final String STATS_TAG_ID = "statsTagId";

        public static final String STATS_COUNT = "statsCount";
    }

    /**
     * Shared task-row reading used by both the task and task-template iterators, plus the tag
     * reader they both call.
     */
    public static final class PITaskEntity implements PISensitivityColumns, PITaskColumns {
        private PITaskEntity() {
        }

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor, ContentResolver cr) {
            return new ParcelableEntityIteratorImpl(cursor, cr);
        }

        /**
         * Fills cv from the cursor's current row without moving it and without adding _id, which
         * callers put in themselves. The joined columns context_title, folder_title and
         * calendar_color are copied only when the caller's query produced them.
         */
        public static void populateCv(ContentValues cv, Cursor cursor) {
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.DIRTY);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.DELETED);
            PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PITasks.CREATED_DATE);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, PITasks._SYNC_ID);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, PITasks.TITLE);
            PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PITasks.CALENDAR_ID);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, PITasks.START_RAW);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, PITasks.END_RAW);
            PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PITasks.START_DATE);
            PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PITasks.END_DATE);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.START_DAY);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.END_DAY);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.START_DATE_WITH_TIME);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.END_DATE_WITH_TIME);
            PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PITasks.PARENT_ID);
            PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PITasks.CONTEXT_ID);
            PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PITasks.FOLDER_ID);
            PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PITasks.COMPLETED_DATE);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.COMPLETED_DAY);
            PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PITasks.FIRST_TAG_ID);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.STARRED);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.TYPE);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.ACTION);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.IMPORTANCE);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.PROGRESS);
            // These columns come from other tables. Their prefixed names let them sit in one
            // joined row with the task's own title column.
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv,
                    PIContexts.TITLE);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv,
                    PIFolders.TITLE);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv,
                    PICalendars.CALENDAR_COLOR);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv,
                    PITasks.NOTE);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, PITasks.RRULE);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.REC_TYPE);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, PITasks.ICON);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.COLOR);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.CREATED_DAY);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.SEQ);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.SENSITIVITY);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, PITasks.FC_PRIORITY);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PITasks.HAS_ALARM);
        }

        /**
         * Call this method to read all tags relating to a task
         * 
         * @param cr A content resolver instance from where to pull the data
         * @param entity The entity to which the extras will be attached to
         * @param id The ID of the parent entity that needs to be queried
         * @param isTemplate A boolean value which determines whether the parent entity
         *          that is queried is a template or not
         */
        public static void readTaskTags(ContentResolver cr,
                ParcelableEntity entity, long id, boolean isTemplate) {
            // Tasks and templates share the tasks_tags table and are separated by is_template.
            // Example: task 9 gives is_template=0 AND task_id=9. Each matching row becomes a
            // sub-value holding only its tag_id, tagged with the tasks_tags URI and sorted by tag
            // title ignoring case.
            Cursor cTasksTags =
                    cr.query(PIContract.PITasksTags.CONTENT_URI,
                            new String[] {PIContract.PITasksTags.TAG_ID},
                            PIContract.PITasksTags.IS_TEMPLATE + "="
                                    + (isTemplate ? 1 : 0) + " AND "
                                    + PIContract.PITasksTags.TASK_ID + "=" + id,
                            null,
                            PIContract.PITags.TITLE + " COLLATE NOCASE");
            if (cTasksTags != null) {
                if (cTasksTags.moveToFirst()) {
                    do {
                        ContentValues cvTags = new ContentValues();
                        PIDatabaseUtils.cursorLongToContentValuesIfPresent(cTasksTags, cvTags,
                                PIContract.PITasksTags.TAG_ID);
                        entity.getSubValues().add(
                                new Entity.NamedContentValues(PIContract.PITasksTags.CONTENT_URI,
                                        cvTags));
                    } while (cTasksTags.moveToNext());
                }
                cTasksTags.close();
            }
        }
        
        /**
         * Task iterator: with a resolver it attaches tags, reminders, attachments and locations to
         * each task.
         */
        private static class ParcelableEntityIteratorImpl extends
                PICursorEntityIterator {
            ContentResolver mResolver;

            public ParcelableEntityIteratorImpl(Cursor cursor, ContentResolver cr) {
                super(cursor);
                mResolver = cr;
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor iterator) throws RemoteException {
                ContentValues cv = new ContentValues();

                long id = iterator.getLong(iterator
                        .getColumnIndexOrThrow(PIContract.PITasks._ID));
                cv.put(PIContract.PITasks._ID, id);
                // _id goes in first, then every other task column through the shared populateCv.
                PITaskEntity.populateCv(cv, iterator);
                ParcelableEntity entity = new ParcelableEntity(cv);

                // Each child table uses its own task code: reminders PARENT_TYPE_TASK is 1,
                // attachments PARENT_TYPE_TASK is 3 and locations PARENT_TYPE_TASK is 1. Swapping
                // in another class's constant would read another parent kind's rows.
                if (mResolver != null) {
                    readTaskTags(mResolver, entity, id, false);

                    readAlarms(mResolver, entity, id,
                            PIContract.PIReminders.PARENT_TYPE_TASK);

                    readAttachments(mResolver, entity, id,
                            PIContract.PIAttachments.PARENT_TYPE_TASK);

                    readLocations(mResolver, entity, id,
                            PIContract.PILocations.PARENT_TYPE_TASK);
                }

                // Advanced once per call, after the four child reads.
                iterator.moveToNext();

                return entity;
            }
        }
    }

    /**
     * Task template table under the main authority only.
     */
    public static final class PITaskTemplates implements PITaskTemplateColumns {
        public static final String CONTENT = "task_templates";
        public static final Uri CONTENT_URI =
                Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
    }

    public static final class PITaskTemplateEntity
            implements PITaskTemplateColumns {
        private PITaskTemplateEntity() {
        }

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor,
                ContentResolver cr) {
            return new ParcelableEntityIteratorImpl(cursor, cr);
        }

        private static class ParcelableEntityIteratorImpl extends
                PICursorEntityIterator {
            ContentResolver mResolver;

            public ParcelableEntityIteratorImpl(Cursor cursor, ContentResolver cr) {
                super(cursor);
                mResolver = cr;
            }

            /**
             * Copies template_title, then _id, then all task columns through populateCv. Child
             * rows are read with the template codes: tags with is_template=1, reminders 3,
             * attachments 5, locations 5.
             */
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor) throws
                    RemoteException {
                ContentValues cv = new ContentValues();
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv,
                        PIContract.PITaskTemplates.TEMPLATE_TITLE);

                long id = cursor.getLong(
                        cursor.getColumnIndexOrThrow(PIContract.PITaskTemplates._ID));
                cv.put(PIContract.PITaskTemplates._ID, id);
                PITaskEntity.populateCv(cv, cursor);
                // The cursor is advanced before the child reads, which is safe because id was
                // captured first and the child queries go through the resolver.
                cursor.moveToNext();
                ParcelableEntity entity = new ParcelableEntity(cv);

                if (mResolver != null) {
                    PITaskEntity.readTaskTags(mResolver, entity, id, true);

                    readAlarms(mResolver, entity, id,
                            PIContract.PIReminders.PARENT_TYPE_TASK_TEMPLATE);

                    readAttachments(mResolver, entity, id,
                            PIContract.PIAttachments.PARENT_TYPE_TASK_TEMPLATE);

                    readLocations(mResolver, entity, id,
                            PIContract.PILocations.PARENT_TYPE_TASK_TEMPLATE);
                }

                return entity;
            }
        }
    }

    /**
     * Event template table under the main authority only.
     */
    public static final class PIEventTemplates implements PIEventTemplateColumns {
        public static final String CONTENT = "event_templates";
        public static final Uri CONTENT_URI =
                Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
    }

    /**
     * Combines the template-specific columns with sync and event columns from
     * PIOwnCalendarContract. PIEventTemplateEntity fills the latter through
     * PIOwnCalendarContract.EventsEntity.populateCv.
     */
    protected static interface PIEventTemplateColumns extends BaseColumns,
            PIOwnCalendarContract.SyncColumns, PIOwnCalendarContract.EventsColumns {
        public static final String TEMPLATE_TITLE = "template_title";
        public static final String TEMPLATE_TAGS = "template_tags";
        public static final String TEMPLATE_ICON = "template_icon";
    }

    public static final class PIEventTemplateEntity
            implements PIEventTemplateColumns {
        private PIEventTemplateEntity() {
        }

        public static ParcelableEntityIterator newEntityIterator(
                Cursor cursor, ContentResolver cr) {
            return new ParcelableEntityIteratorImpl(cursor, cr);
        }

        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {
            ContentResolver mResolver;

            public ParcelableEntityIteratorImpl(Cursor cursor, ContentResolver cr) {
                super(cursor);
                mResolver = cr;
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor) throws
                    RemoteException {
                // Reads the three template columns, then _id, then the event columns, and advances
                // the cursor. With a resolver it attaches attendees (is_template=1), reminders
                // with code 2, and attachments and locations with code 4. Tags are not read here.
                ContentValues cv = new ContentValues();
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv,
                        PIContract.PIEventTemplates.TEMPLATE_TITLE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv,
                        PIContract.PIEventTemplates.TEMPLATE_ICON);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv,
                        PIContract.PIEventTemplates.TEMPLATE_TAGS);

                long id = cursor.getLong(
                        cursor.getColumnIndexOrThrow(PIContract.PIEventTemplates._ID));
                cv.put(PIContract.PIEventTemplates._ID, id);
                PIOwnCalendarContract.EventsEntity.populateCv(cv, cursor);
                cursor.moveToNext();
                ParcelableEntity entity = new ParcelableEntity(cv);

                if (mResolver != null) {
                    readAttendees(mResolver, entity, id, true);

                    readAlarms(mResolver, entity, id,
                            PIContract.PIReminders.PARENT_TYPE_EVENT_TEMPLATE);

                    readAttachments(mResolver, entity, id,
                            PIContract.PIAttachments.PARENT_TYPE_EVENT_TEMPLATE);

                    readLocations(mResolver, entity, id,
                            PIContract.PILocations.PARENT_TYPE_EVENT_TEMPLATE);
                }

                return entity;
            }
        }
    }

    /**
     * Reminder parent codes 0 event, 1 task, 2 event template, 3 task template, used by readAlarms
     * callers and stored in PARENT_TYPE.
     */
    public static final class PIReminders implements PIReminderColumns {
        public static final String CONTENT = "reminders";
        public static final Uri CONTENT_URI =
                Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final int PARENT_TYPE_EVENT = 0;
        public static final int PARENT_TYPE_TASK = 1;
        public static final int PARENT_TYPE_EVENT_TEMPLATE = 2;
        public static final int PARENT_TYPE_TASK_TEMPLATE = 3;
    }

    public static final class PIReminderEntity
            implements PIReminderColumns {
        private PIReminderEntity() {
        }

        public static ParcelableEntityIterator newEntityIterator(
                Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {
            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor) throws
                    RemoteException {
                // Unlike readAlarms, this copies the full reminder row including the bookkeeping
                // columns and parent_id. It suits iterating the reminders table directly rather
                // than attaching reminders to a parent.
                long id = cursor.getLong(
                        cursor.getColumnIndexOrThrow(PIContract.PIReminders._ID));
                ContentValues cv = new ContentValues();
                cv.put(PIContract.PIReminders._ID, id);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PIReminders.DIRTY);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PIReminders.DELETED);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PIReminders.CREATED_DATE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, PIReminders._SYNC_ID);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PIReminders.PARENT_TYPE);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PIReminders.PARENT_ID);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, PIReminders.DATE);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PIReminders.RELATIVE);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PIReminders.ACTION);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, PIReminders.SOUND);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, PIReminders.SEQ);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, PIReminders.EMAIL);
                ParcelableEntity entity = new ParcelableEntity(cv);
                cursor.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Attendee enumerations: TYPE_* 0 to 3 for attendeeType, RELATIONSHIP_* 0 to 4 for
     * attendeeRelationship and ATTENDEE_STATUS_* 0 to 4 for attendeeStatus. In each set 0 means
     * none.
     */
    public static final class PIAttendees implements PIAttendeeColumns{
        public static final String CONTENT = "attendees";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);

        public static final int TYPE_NONE = 0;

        public static final int TYPE_REQUIRED = 1;

        public static final int TYPE_OPTIONAL = 2;

        public static final int TYPE_RESOURCE = 3;

        public static final int RELATIONSHIP_NONE = 0;

        public static final int RELATIONSHIP_ATTENDEE = 1;

        public static final int RELATIONSHIP_ORGANIZER = 2;

        public static final int RELATIONSHIP_PERFORMER = 3;

        public static final int RELATIONSHIP_SPEAKER = 4;

        public static final int ATTENDEE_STATUS_NONE = 0;

        public static final int ATTENDEE_STATUS_ACCEPTED = 1;

        public static final int ATTENDEE_STATUS_DECLINED = 2;

        public static final int ATTENDEE_STATUS_INVITED = 3;

        public static final int ATTENDEE_STATUS_TENTATIVE = 4;

    }

    public static final class PIAttendeeEntity implements PIAttendeeColumns {
        private PIAttendeeEntity() {
        }

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        private static class ParcelableEntityIteratorImpl extends
                PICursorEntityIterator {
            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor iterator) throws
                    RemoteException {
                // Copies one attendee row including event_id; is_template is not copied, so
                // entities from this iterator do not record whether the owning event is a
                // template.
                long id = iterator.getLong(
                        iterator.getColumnIndexOrThrow(PIAttendees._ID));
                ContentValues cv = new ContentValues();
                cv.put(PIAttendees._ID, id);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIAttendees.DIRTY);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIAttendees.DELETED);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PIAttendees.CREATED_DATE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PIAttendees._SYNC_ID);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PIAttendees.EVENT_ID);
                PIDatabaseUtils.
                        cursorStringToContentValuesIfPresent(iterator, cv, PIAttendees.ATTENDEE_EMAIL);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PIAttendees.ATTENDEE_NAME);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIAttendees.ATTENDEE_RELATIONSHIP);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIAttendees.ATTENDEE_TYPE);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIAttendees.ATTENDEE_STATUS);
                ParcelableEntity entity = new ParcelableEntity(cv);
                iterator.moveToNext();
                return entity;
            }
        }
    }

    /**
     * event_id with is_template identifies the owning event or event template; readAttendees
     * filters on both.
     */
    protected static interface PIAttendeeColumns extends PIItemColumns {
        public static final String EVENT_ID = "event_id";

        public static final String IS_TEMPLATE = "is_template";

        public static final String ATTENDEE_EMAIL = "attendeeEmail";

        public static final String ATTENDEE_NAME = "attendeeName";

        public static final String ATTENDEE_RELATIONSHIP = "attendeeRelationship";

        public static final String ATTENDEE_TYPE = "attendeeType";

        public static final String ATTENDEE_STATUS = "attendeeStatus";
    }

    public static final class PIAttachments implements PIAttachmentColumns{
        public static final String CONTENT = "attachments";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final String CONTENT_FILE = "attachment_file";
        public static final Uri CONTENT_FILE_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT_FILE);

        public static final int TYPE_CONTACT = 0;
        public static final int TYPE_IMAGE = 1;
        public static final int TYPE_AUDIO = 2;
        public static final int TYPE_PDF = 100;

        public static final int PARENT_TYPE_NOTE = 1;
        public static final int PARENT_TYPE_EVENT = 2;
        public static final int PARENT_TYPE_TASK = 3;
        public static final int PARENT_TYPE_EVENT_TEMPLATE = 4;
        public static final int PARENT_TYPE_TASK_TEMPLATE = 5;
    }

    public static final class PIAttachmentEntity implements PIAttachmentColumns {
        private PIAttachmentEntity() {
        }

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        private static class ParcelableEntityIteratorImpl extends
                PICursorEntityIterator {
            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor iterator) throws
                    RemoteException {
                // Full copy of an attachment row, including the deleted flag that readAttachments
                // does not project.
                long id = iterator.getLong(
                        iterator.getColumnIndexOrThrow(PIAttachments._ID));
                ContentValues cv = new ContentValues();
                cv.put(PIAttachments._ID, id);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIAttachments.DIRTY);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIAttachments.DELETED);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PIAttachments.CREATED_DATE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PIAttachments._SYNC_ID);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PIAttachments.ACCOUNT_ID);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIAttachments.PARENT_TYPE);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PIAttachments.PARENT_ID);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIAttachments.TYPE);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIAttachments.SEQ);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PIAttachments.CONTACT_ID);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PIAttachments.DATA_URI);
                ParcelableEntity entity = new ParcelableEntity(cv);
                iterator.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Location parent codes: 0 event, 1 task, 2 context, 3 none, 4 event template, 5 task
     * template, declared out of numeric order. Each value must stay unique because rows store only
     * the number.
     */
    public static final class PILocations implements PILocationColumns{
        public static final String CONTENT = "locations";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);

        public static final int PARENT_TYPE_EVENT = 0;
        public static final int PARENT_TYPE_TASK = 1;
        public static final int PARENT_TYPE_NONE = 3;

        public static final int PARENT_TYPE_CONTEXT = 2;
        public static final int PARENT_TYPE_EVENT_TEMPLATE = 4;
        public static final int PARENT_TYPE_TASK_TEMPLATE = 5;
    }

    public static final class PILocationEntity implements PILocationColumns {
        private PILocationEntity() {
        }

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        private static class ParcelableEntityIteratorImpl extends
                PICursorEntityIterator {
            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor iterator) throws
                    RemoteException {
                // Full copy of a location row, including the deleted flag that readLocations does
                // not project.
                long id = iterator.getLong(
                        iterator.getColumnIndexOrThrow(PILocations._ID));
                ContentValues cv = new ContentValues();
                cv.put(PILocations._ID, id);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PILocations.DIRTY);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PILocations.DELETED);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PILocations.CREATED_DATE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PILocations._SYNC_ID);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PILocations.PARENT_TYPE);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PILocations.PARENT_ID);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PILocations.TITLE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PILocations.DESC);
                PIDatabaseUtils.cursorDoubleToContentValuesIfPresent(iterator, cv, PILocations.LAT);
                PIDatabaseUtils.cursorDoubleToContentValuesIfPresent(iterator, cv, PILocations.LONG);
                PIDatabaseUtils.cursorFloatToContentValuesIfPresent(iterator, cv, PILocations.RADIUS);
                ParcelableEntity entity = new ParcelableEntity(cv);
                iterator.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Contexts table under both authorities.
     */
    public static final class PIContexts implements PIContextColumns {
        public static final String CONTENT = "contexts";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO = Uri.parse(PIContract.CONTENT_URI_DEMO + "/" + CONTENT);
    }

    public static final class PIContextEntity implements PIContextColumns {
        private PIContextEntity() {
        }

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        private static class ParcelableEntityIteratorImpl extends
        PICursorEntityIterator {
            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor iterator) throws
                    RemoteException {
                long id = iterator.getLong(
                        iterator.getColumnIndexOrThrow(PIContexts._ID));
                ContentValues cv = new ContentValues();
                cv.put(PIContexts._ID, id);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIContexts.DIRTY);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIContexts.DELETED);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PIContexts.CREATED_DATE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PIContexts._SYNC_ID);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PIContexts.ACCOUNT_ID);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PIContexts.TITLE);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIContexts.SEQ);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PIContexts.ICON);
                PIDatabaseUtils.cursorDoubleToContentValuesIfPresent(iterator, cv, PIContexts.LAT);
                PIDatabaseUtils.cursorDoubleToContentValuesIfPresent(iterator, cv, PIContexts.LONG);
                PIDatabaseUtils.cursorFloatToContentValuesIfPresent(iterator, cv, PIContexts.RADIUS);
                // The literal account_type is the same text as PISyncAccountColumns.TYPE and
                // PICalendarColumns.ACCOUNT_TYPE; it is not a PIContextColumns constant, so it is
                // copied only when the query joins it in.
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, "account_type");
                ParcelableEntity entity = new ParcelableEntity(cv);
                iterator.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Theme rows under both authorities, each with an id and a color.
     */
    public static final class PITheme implements PIThemeColumns {
        public static final String CONTENT = "theme";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO = Uri.parse(PIContract.CONTENT_URI_DEMO + "/" + CONTENT);
    }

    /**
     * Has no URI; it only gives access to the tag sync info column names.
     */
    public static final class PITagsSyncInfo implements PITagSyncInfoColumns {
    }

    /**
     * Tags table under both authorities. Its TITLE is also the sort key for the note-tag and
     * task-tag queries.
     */
    public static final class PITags implements PITagColumns {
        public static final String CONTENT = "tags";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO = Uri.parse(PIContract.CONTENT_URI_DEMO + "/" + CONTENT);
    }

    public static final class PITagEntity implements PITagColumns {
        private PITagEntity() {
        }

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        private static class ParcelableEntityIteratorImpl extends
                PICursorEntityIterator {
            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor iterator) throws
                    RemoteException {
                // Copies id, bookkeeping columns, title, icon and color, with color read as an
                // int.
                long id = iterator.getLong(
                        iterator.getColumnIndexOrThrow(PITags._ID));
                ContentValues cv = new ContentValues();
                cv.put(PITags._ID, id);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PITags.DIRTY);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PITags.DELETED);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PITags.CREATED_DATE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PITags._SYNC_ID);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PITags.TITLE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PITags.ICON);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PITags.COLOR);
                ParcelableEntity entity = new ParcelableEntity(cv);
                iterator.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Column names for the tag sync info table.
     */
    protected interface PITagSyncInfoColumns extends PIItemColumns {
        public static final String TAG_ID = "tag_id";
        public static final String ACCOUNT_ID = "account_id";
    }

    /**
     * Per-account sync settings. TYPE holds a PISyncAccounts.TYPE_* code, LAST_SYNC and
     * LAST_SERVER_CHANGE record sync progress, and NOTE_CALENDAR_ID and TASK_CALENDAR_ID point at
     * calendars for the account.
     */
    protected interface PISyncAccountColumns extends BaseColumns {
        public static final String TYPE = "account_type";
        public static final String USERNAME = "username";
        public static final String COLOR = "color";
        public static final String ENABLED = "enabled";
        public static final String LAST_SYNC = "lastSync";
        public static final String LAST_SERVER_CHANGE = "lastServerChange";
        public static final String SYNC_PENDING = "syncPending";
        public static final String NOTE_CALENDAR_ID = "noteCalendarId";
        public static final String TASK_CALENDAR_ID = "taskCalendarId";
    }

    /**
     * Account type codes 0 to 7. Two of them cover separate protocol versions of one service (2
     * and 7), and they diverge from PICalendarColumns.ACCOUNT_TYPE_* from value 5 upward.
     */
    public static final class PISyncAccounts implements PISyncAccountColumns {
        public static final String CONTENT = "sync_accounts";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);

        public static final int TYPE_LOCAL = 0;
        public static final int TYPE_PIO = 1;
        public static final int TYPE_TOODLEDO_V2 = 2;
        public static final int TYPE_GTASK = 3;
        public static final int TYPE_EXTASK = 4;
        public static final int TYPE_GCAL = 5;
        public static final int TYPE_EVERNOTE = 6;
        public static final int TYPE_TOODLEDO_V3 = 7;
    }

    /**
     * Link table between tasks or templates and tags, separated by is_template, under both
     * authorities.
     */
    public static final class PITasksTags implements PITaskTagColumns {
        public static final String CONTENT = "tasks_tags";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO = Uri.parse(PIContract.CONTENT_URI_DEMO + "/" + CONTENT);
    }

    /**
     * Smart group table under both authorities.
     */
    public static final class PISmartGroups implements PISmartGroupColumns {
        public static final String CONTENT = "smartGroups";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO = Uri.parse(PIContract.CONTENT_URI_DEMO + "/" + CONTENT);
    }

    public static final class PISmartGroupEntity implements PISmartGroupColumns {
        private PISmartGroupEntity() {
        }

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        private static class ParcelableEntityIteratorImpl extends
        PICursorEntityIterator {
            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor iterator) throws
                    RemoteException {
                // All five smart-group fields are copied as strings after the id and bookkeeping
                // columns.
                long id = iterator.getLong(
                        iterator.getColumnIndexOrThrow(PISmartGroups._ID));
                ContentValues cv = new ContentValues();
                cv.put(PISmartGroups._ID, id);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PISmartGroups.DIRTY);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PISmartGroups.DELETED);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PISmartGroups.CREATED_DATE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PISmartGroups._SYNC_ID);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PISmartGroups.TITLE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PISmartGroups.ENTITY_NAME);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PISmartGroups.PREDICATE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PISmartGroups.PREDICATE_PARSED);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PISmartGroups.ICON);
                ParcelableEntity entity = new ParcelableEntity(cv);
                iterator.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Event-to-tag link table under both authorities.
     */
    public static final class EXP_PIEventsTags implements PIContract.EXP_PIEventTagColumns{
        public static final String CONTENT = "events_tags";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO = Uri.parse(PIContract.CONTENT_URI_DEMO + "/" + CONTENT);
    }

    /**
     * Event icon and color table under both authorities.
     */
    public static final class EXP_PIEventInfo implements EXP_PIEventInfoColumns {
        public static final String CONTENT = "event_info";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO = Uri.parse(PIContract.CONTENT_URI_DEMO + "/" + CONTENT);
    }

    /**
     * Calendar table URIs plus a lookup from sync id to local id.
     */
    public static final class PICalendars implements PICalendarColumns {
        public static final String CONTENT = "calendars";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO = Uri.parse(PIContract.CONTENT_URI_DEMO + "/" + CONTENT);

        /**
         * Returns the id of the calendar with the given sync id, or 0 if none is found.
         */
        public static long getCalendarIdBySyncId(ContentResolver cr, String syncId) {
            // 0 is the not-found result, so callers must treat 0 as absence rather than a real id.
            // syncId is bound as a selection argument. When several calendars share a sync id, the
            // first row returned wins, and with no sort order the provider decides which one that
            // is.
            long calId = 0;
            Uri uri = CONTENT_URI;
            String selection = PICalendars._SYNC_ID + "=?";
            String[] selArgs = new String[] {syncId};
            Cursor cursor = cr.query(uri, new String[]{PICalendars._ID},
                    selection, selArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    calId = cursor.getLong(0);
                }
                cursor.close();
            }
            return calId;
        }
    }

    /**
     * Calendar icon and color keyed by calendar_id, under both authorities.
     */
    public static final class PICalendarInfo implements PICalendarInfoColumns {
        public static final String CONTENT = "calendar_info";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO = Uri.parse(PIContract.CONTENT_URI_DEMO + "/" + CONTENT);
    }

    public static final class PICalendarEntity implements PICalendarColumns {
        private PICalendarEntity() {
        }

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {
            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor iterator) throws
                    RemoteException {
                // Copies the calendar row: display name, owner, note, icon and time zone as
                // strings; color, visibility, item type and account type as ints.
                long id = iterator.getLong(
                        iterator.getColumnIndexOrThrow(PICalendars._ID));
                ContentValues cv = new ContentValues();
                cv.put(PICalendars._ID, id);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PICalendars.DIRTY);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PICalendars.DELETED);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PICalendars.CREATED_DATE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PICalendars._SYNC_ID);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PICalendars.CALENDAR_DISPLAY_NAME);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PICalendars.OWNER_ACCOUNT);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PICalendars.CALENDAR_NOTE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PICalendars.CALENDAR_ICON);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PICalendars.CALENDAR_COLOR);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PICalendars.VISIBLE);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PICalendars.ITEM_TYPE);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PICalendars.ACCOUNT_TYPE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PICalendars.CALENDAR_TIME_ZONE);
                ParcelableEntity entity = new ParcelableEntity(cv);
                iterator.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Folder table under both authorities.
     */
    public static final class PIFolders implements PIFolderColumns {
        public static final String CONTENT = "folders";
        public static final Uri CONTENT_URI = Uri.parse(PIContract.CONTENT_URI + "/" + CONTENT);
        public static final Uri CONTENT_URI_DEMO = Uri.parse(PIContract.CONTENT_URI_DEMO + "/" + CONTENT);
    }

    public static final class PIFolderEntity implements PIFolderColumns {
        private PIFolderEntity() {
        }

        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        private static class ParcelableEntityIteratorImpl extends
                PICursorEntityIterator {
            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor iterator) throws
                    RemoteException {
                // COMPLETED is read as a long, and the literal account_type is copied when the
                // query joins it in, as in the context iterator.
                long id = iterator.getLong(
                        iterator.getColumnIndexOrThrow(PIFolders._ID));
                ContentValues cv = new ContentValues();
                cv.put(PIFolders._ID, id);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIFolders.DIRTY);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIFolders.DELETED);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PIFolders.CREATED_DATE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PIFolders._SYNC_ID);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PIFolders.ACCOUNT_ID);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(iterator, cv, PIFolders.TITLE);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIFolders.SEQ);
                PIDatabaseUtils.cursorLongToContentValuesIfPresent(iterator, cv, PIFolders.COMPLETED);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, PIFolders.TYPE);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(iterator, cv, "account_type");
                ParcelableEntity entity = new ParcelableEntity(cv);
                iterator.moveToNext();
                return entity;
            }
        }
    }

}
