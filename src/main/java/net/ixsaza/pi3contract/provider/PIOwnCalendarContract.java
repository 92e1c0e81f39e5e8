/*
 * Gathers the URIs, column names and small helpers that callers use to reach the app's own
 * calendar provider. EventDays.query builds a day-range query, and CalendarAlerts.scheduleAlarm
 * turns an alarm time into a wake-up broadcast. The two entity classes turn a cursor over
 * calendars or events into ParcelableEntity objects through PICursorEntityIterator. Each one's
 * getEntityAndIncrementCursor copies the current row into ContentValues and then advances the
 * cursor itself. For events, each row also triggers queries for its reminders, attendees and
 * extended properties, plus PIContract's locations and attachments, which are attached as
 * sub-values.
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

import net.ixsaza.pi3contract.shared.PICursorEntityIterator;
import net.ixsaza.pi3contract.shared.PIDatabaseUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

/**
 * Contract of the app's own calendar provider. Tables, columns and paths follow the platform's
 * CalendarContract, under the authority net.ixsaza.pi3.provider.calendar.
 */
public class PIOwnCalendarContract {
    /**
     * Every content URI in this class is built on this authority, so all of them resolve to the
     * same provider.
     */
    public static final String AUTHORITY = "net.ixsaza.pi3.provider.calendar";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Backup and restore paths; the file prefix and the file name are passed as the query
     * parameters backup_prefix and restore_file_name.
     */
    public static final Uri BACKUP_URI = Uri.parse("content://" + AUTHORITY + "/backup");
    /**
     * Like BACKUP_URI, this carries its argument only as a query parameter, restore_file_name, and
     * not as a path segment.
     */
    public static final Uri RESTORE_URI = Uri.parse("content://" + AUTHORITY + "/restore");

    /**
     * Broadcast sent when an event alarm falls due.
     */
    public static final String ACTION_EVENT_REMINDER = "net.ixsaza.pi3.provider.EVENT_REMINDER";

    /**
     * These sync bookkeeping columns exist on both calendars and events. Both entity iterators
     * copy each one that the cursor contains.
     */
    public static interface SyncColumns {
        public static final String ACCOUNT_NAME = "account_name";
        public static final String ACCOUNT_TYPE = "account_type";
        public static final String _SYNC_ID = "_sync_id";
        public static final String DIRTY = "dirty";
        public static final String DELETED = "deleted";
        public static final String CAN_PARTIALLY_UPDATE = "canPartiallyUpdate";
    }

    /**
     * populateCv copies every column named here into an event's ContentValues, so a column added
     * here is not carried by the iterator until populateCv also copies it.
     */
    public static interface EventsColumns {
        public static final String CALENDAR_ID = "calendar_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String EVENT_LOCATION = "eventLocation";
        public static final String EVENT_COLOR = "eventColor";
        public static final String STATUS = "eventStatus";
        public static final String SELF_ATTENDEE_STATUS = "selfAttendeeStatus";
        public static final String DTSTART = "dtstart";
        public static final String DTEND = "dtend";
        public static final String EVENT_TIMEZONE = "eventTimezone";
        public static final String EVENT_END_TIMEZONE = "eventEndTimezone";
        public static final String DURATION = "duration";
        public static final String ALL_DAY = "allDay";
        public static final String ACCESS_LEVEL = "accessLevel";
        public static final String AVAILABILITY = "availability";
        public static final String HAS_ALARM = "hasAlarm";
        public static final String HAS_EXTENDED_PROPERTIES = "hasExtendedProperties";
        public static final String RRULE = "rrule";
        public static final String RDATE = "rdate";
        public static final String EXRULE = "exrule";
        public static final String EXDATE = "exdate";
        public static final String ORIGINAL_ID = "original_id";
        public static final String ORIGINAL_SYNC_ID = "original_sync_id";
        public static final String ORIGINAL_INSTANCE_TIME = "originalInstanceTime";
        public static final String ORIGINAL_ALL_DAY = "originalAllDay";
        public static final String LAST_DATE = "lastDate";
        public static final String HAS_ATTENDEE_DATA = "hasAttendeeData";
        public static final String GUESTS_CAN_MODIFY = "guestsCanModify";
        public static final String GUESTS_CAN_INVITE_OTHERS = "guestsCanInviteOthers";
        public static final String GUESTS_CAN_SEE_GUESTS = "guestsCanSeeGuests";
        public static final String ORGANIZER = "organizer";
        public static final String LAST_SYNCED = "lastSynced";
        /**
         * This is a prefix, not a column. populateCv appends 1 to 10 to form sync_data1 through
         * sync_data10.
         */
        public static final String SYNC_DATA_PREFIX = "sync_data";
    }

    public static final class Calendars {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calendars");
    }

    public static final class Events {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
        /**
         * The platform calendar's events, observed for changes only.
         */
        public static final Uri ANDROID_CONTENT_URI = Uri.parse("content://com.android.calendar/events");
    }

    public static final class Reminders {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/reminders");
    }

    public static final class Attendees {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/attendees");
    }

    public static final class ExtendedProperties {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/extendedproperties");
    }

    /**
     * Event occurrences. CONTENT_URI takes /begin/end in UTC millis, CONTENT_BY_DAY_URI takes
     * /startDay/endDay as Julian days.
     */
    public static final class Instances {
        /**
         * Callers append the begin and end millis as path segments after "when". The by-day
         * variant ends in "whenbyday" and takes Julian days instead.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/instances/when");
        public static final Uri CONTENT_BY_DAY_URI = Uri.parse("content://" + AUTHORITY + "/instances/whenbyday");
    }

    /**
     * The days that have visible events: one row per event with its startDay and endDay.
     */
    public static final class EventDays {
        /**
         * query appends the start and end Julian days as two id segments after "groupbyday".
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/instances/groupbyday");

        /**
         * Queries the events of numDays Julian days from startDay on, in visible calendars.
         * Returns null when numDays is below 1.
         */
        public static final Cursor query(ContentResolver cr, int startDay, int numDays, String[] projection) {
            // A numDays below 1 would make endDay fall before startDay, so no query is made at
            // all.
            if (numDays < 1) return null;
            // The range is inclusive. For example, startDay 2460000 and numDays 7 give endDay
            // 2460006, and the URI ends in /groupbyday/2460000/2460006.
            int endDay = startDay + numDays - 1;
            Uri.Builder builder = CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, startDay);
            ContentUris.appendId(builder, endDay);
            // The visibility filter is a fixed selection with no arguments, and rows come back in
            // ascending startDay order.
            return cr.query(builder.build(), projection, "visible=1", null, "startDay");
        }
    }

    public static final class CalendarAlerts {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calendar_alerts");

        /**
         * Sets an alarm at alarmTime (UTC millis) that broadcasts ACTION_EVENT_REMINDER. The time
         * is in the data URI, so each time gets its own alarm, and in the "alarmTime" extra.
         */
        public static void scheduleAlarm(Context context, AlarmManager manager, long alarmTime) {
            // Callers may pass a null manager; the system alarm service is then fetched from the
            // context.
            if (manager == null) {
                manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
            Intent intent = new Intent(ACTION_EVENT_REMINDER);
            intent.setData(ContentUris.withAppendedId(PIOwnCalendarContract.CONTENT_URI, alarmTime));
            intent.putExtra("alarmTime", alarmTime);
            // Request code and flags are both 0, so a second call for the same time gets the
            // matching PendingIntent. AlarmManager.set then replaces that earlier alarm instead of
            // adding another.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
            // RTC_WAKEUP reads alarmTime as wall-clock UTC millis and wakes the device when the
            // alarm falls due.
            manager.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
        }
    }

    /**
     * Builds one entity per calendar row holding only that row's columns; calendars get no
     * sub-values.
     */
    public static final class CalendarEntity {
        /**
         * The private constructor means this class is only a holder for the static factory.
         */
        private CalendarEntity() {
        }

        /**
         * The returned iterator builds one entity from each row of the cursor as it advances.
         */
        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {
            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor) throws RemoteException {
                ContentValues cv = new ContentValues();
                // _id is fetched with getColumnIndexOrThrow, so a cursor without it fails with
                // IllegalArgumentException. Every other column goes through the IfPresent helpers.
                cv.put("_id", cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, SyncColumns.ACCOUNT_NAME);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, SyncColumns.ACCOUNT_TYPE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, SyncColumns._SYNC_ID);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, SyncColumns.DIRTY);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, SyncColumns.DELETED);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, SyncColumns.CAN_PARTIALLY_UPDATE);
                // The bounds are inclusive, covering cal_sync1 through cal_sync10.
                for (int i = 1; i <= 10; i++) {
                    PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "cal_sync" + i);
                }
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "name");
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "calendar_displayName");
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, "calendar_color");
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, "calendar_access_level");
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, "visible");
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, "sync_events");
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "calendar_location");
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "calendar_timezone");
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "ownerAccount");
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, "canOrganizerRespond");
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, "canModifyTimeZone");
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, "maxReminders");
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "allowedReminders");
                ParcelableEntity entity = new ParcelableEntity(cv);
                // The cursor is moved past the row before returning, so the next call reads the
                // following calendar instead of the same one.
                cursor.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Events with their reminders, attendees and extended properties, plus the PI locations and
     * attachments kept for them in PIContract.
     */
    public static final class EventsEntity {
        /**
         * The private constructor means this class is only a holder for the static members.
         */
        private EventsEntity() {
        }

        /**
         * With a null resolver each entity holds only the event row.
         */
        public static ParcelableEntityIterator newEntityIterator(Cursor cursor, ContentResolver cr) {
            return new ParcelableEntityIteratorImpl(cursor, cr);
        }

        /**
         * Copies the event columns present in the cursor into cv, _id excluded. Also used for
         * event templates, which hold the same columns.
         */
        public static void populateCv(ContentValues cv, Cursor cursor) {
            // Each column is copied with the helper for its kind: longs for ids and times, ints
            // for flags and enums, strings for text. LAST_SYNCED is taken as an int, like the flag
            // columns.
            PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, EventsColumns.CALENDAR_ID);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, EventsColumns.TITLE);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, EventsColumns.DESCRIPTION);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, EventsColumns.EVENT_LOCATION);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, EventsColumns.EVENT_COLOR);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, EventsColumns.STATUS);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, EventsColumns.SELF_ATTENDEE_STATUS);
            PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, EventsColumns.DTSTART);
            PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, EventsColumns.DTEND);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, EventsColumns.EVENT_TIMEZONE);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, EventsColumns.EVENT_END_TIMEZONE);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, EventsColumns.DURATION);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, EventsColumns.ALL_DAY);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, EventsColumns.ACCESS_LEVEL);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, EventsColumns.AVAILABILITY);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, EventsColumns.HAS_ALARM);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, EventsColumns.HAS_EXTENDED_PROPERTIES);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, EventsColumns.RRULE);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, EventsColumns.RDATE);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, EventsColumns.EXRULE);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, EventsColumns.EXDATE);
            PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, EventsColumns.ORIGINAL_ID);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, EventsColumns.ORIGINAL_SYNC_ID);
            PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, EventsColumns.ORIGINAL_INSTANCE_TIME);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, EventsColumns.ORIGINAL_ALL_DAY);
            PIDatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, EventsColumns.LAST_DATE);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, EventsColumns.HAS_ATTENDEE_DATA);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, EventsColumns.GUESTS_CAN_MODIFY);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, EventsColumns.GUESTS_CAN_INVITE_OTHERS);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, EventsColumns.GUESTS_CAN_SEE_GUESTS);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, EventsColumns.ORGANIZER);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, EventsColumns.LAST_SYNCED);
            // The same sync bookkeeping columns as in CalendarEntity are copied here, so an event
            // entity carries its own sync state.
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, SyncColumns.ACCOUNT_NAME);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, SyncColumns.ACCOUNT_TYPE);
            PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, SyncColumns._SYNC_ID);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, SyncColumns.DIRTY);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, SyncColumns.DELETED);
            PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, SyncColumns.CAN_PARTIALLY_UPDATE);
            // Both sync_dataN and cal_syncN are tried for N from 1 to 10, which is twenty column
            // names. Only the ones present in the cursor end up in cv.
            for (int i = 1; i <= 10; i++) {
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, EventsColumns.SYNC_DATA_PREFIX + i);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "cal_sync" + i);
            }
        }

        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {
            /**
             * When null, entities carry the event row alone and no further queries are made.
             */
            ContentResolver mResolver;

            public ParcelableEntityIteratorImpl(Cursor cursor, ContentResolver cr) {
                super(cursor);
                mResolver = cr;
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor) throws RemoteException {
                ContentValues cv = new ContentValues();
                // The id is read once and used twice: as the entity's _id and as the event_id
                // filter for every sub-query below.
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                cv.put("_id", id);
                // populateCv leaves _id out, which is why it is put above before the other
                // columns.
                populateCv(cv, cursor);
                ParcelableEntity entity = new ParcelableEntity(cv);

                // Each event row triggers three queries here plus the location and attachment
                // reads, so iterating N events costs at least 3N extra queries.
                if (mResolver != null) {
                    // The selection is built by concatenating the long id, so no selection
                    // arguments or quoting are needed.
                    Cursor c = mResolver.query(Reminders.CONTENT_URI, new String[] { "_id", "minutes", "method" },
                            "event_id=" + id, null, null);
                    if (c != null) {
                        while (c.moveToNext()) {
                            ContentValues sub = new ContentValues();
                            PIDatabaseUtils.cursorLongToContentValuesIfPresent(c, sub, "_id");
                            PIDatabaseUtils.cursorIntToContentValuesIfPresent(c, sub, "minutes");
                            PIDatabaseUtils.cursorIntToContentValuesIfPresent(c, sub, "method");
                            // Each sub-row is tagged with its table's CONTENT_URI. That lets a
                            // reader of getSubValues tell reminders, attendees and extended
                            // properties apart, since they all share one list.
                            entity.getSubValues().add(new Entity.NamedContentValues(Reminders.CONTENT_URI, sub));
                        }
                        // Each sub-cursor is closed once its rows are copied. A null cursor simply
                        // adds no sub-values of that kind.
                        c.close();
                    }

                    // Attendee rows carry their name, email, relationship, type and status; as
                    // with reminders, only the columns present are copied.
                    c = mResolver.query(Attendees.CONTENT_URI, new String[] { "_id", "attendeeName", "attendeeEmail",
                            "attendeeRelationship", "attendeeType", "attendeeStatus" }, "event_id=" + id, null, null);
                    if (c != null) {
                        while (c.moveToNext()) {
                            ContentValues sub = new ContentValues();
                            PIDatabaseUtils.cursorLongToContentValuesIfPresent(c, sub, "_id");
                            PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, sub, "attendeeName");
                            PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, sub, "attendeeEmail");
                            PIDatabaseUtils.cursorIntToContentValuesIfPresent(c, sub, "attendeeRelationship");
                            PIDatabaseUtils.cursorIntToContentValuesIfPresent(c, sub, "attendeeType");
                            PIDatabaseUtils.cursorIntToContentValuesIfPresent(c, sub, "attendeeStatus");
                            entity.getSubValues().add(new Entity.NamedContentValues(Attendees.CONTENT_URI, sub));
                        }
                        c.close();
                    }

                    // Extended properties are plain name and value pairs tied to the event by
                    // event_id.
                    c = mResolver.query(ExtendedProperties.CONTENT_URI, new String[] { "_id", "name", "value" },
                            "event_id=" + id, null, null);
                    if (c != null) {
                        while (c.moveToNext()) {
                            ContentValues sub = new ContentValues();
                            PIDatabaseUtils.cursorLongToContentValuesIfPresent(c, sub, "_id");
                            PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, sub, "name");
                            PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, sub, "value");
                            entity.getSubValues().add(new Entity.NamedContentValues(ExtendedProperties.CONTENT_URI, sub));
                        }
                        c.close();
                    }

                    // Locations and attachments come from PIContract's own tables, filtered by the
                    // event's id and the event parent type, and are added to the same entity.
                    PIContract.readLocations(mResolver, entity, id, PIContract.PILocations.PARENT_TYPE_EVENT);
                    PIContract.readAttachments(mResolver, entity, id, PIContract.PIAttachments.PARENT_TYPE_EVENT);
                }

                // The cursor advances only after all sub-queries for this row are done, so the
                // next call starts on the following event.
                cursor.moveToNext();
                return entity;
            }
        }
    }
}
