/*
 * Reconciles Google calendar-list entries with local calendar rows of account type
 * "net.ixsaza.gcal" in three phases. First it pages through the server list into the engine's
 * mCalendars and reminder index. Then each server calendar is compared with its device rows: dirty
 * rows are patched to the server, clean but different rows are overwritten locally, missing
 * calendars are inserted, and local rows absent from the server are deleted. Last, the remaining
 * dirty rows are patched. Server requests go into a BatchRequest and local changes into a
 * ContentProviderOperation list that the callbacks also append to, so each batch must execute
 * before the list is applied.
 */
package net.ixsaza.pi3.sync.net.google.calendar.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.net.google.calendar.GCalSyncEngine;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * This maps Google calendar list entries to local calendars of account type "net.ixsaza.gcal".
 */
public class ModelGCalCalendar {

    /**
     * Columns read into device entities. isEqual, deviceToServer and the dirty check all rely on
     * name, calendar_location, calendar_timezone, calendar_color, _sync_id, dirty and _id being
     * present.
     */
    public static final String[] PROJECTION_CALENDAR = new String[] {
        "_id",
        "account_name",
        "account_type",
        "_sync_id",
        "name",
        "calendar_displayName",
        "calendar_location",
        "calendar_color",
        "calendar_timezone",
        "dirty"
    };

    /**
     * Builds the index of Google calendars (uid on server, _id in local database).
     *
     * @param cr The content resolver
     * @return The index
     */
    public static BiMap<String, Long> buildCalendarIndex(ContentResolver cr) {
        // Reads _sync_id and _id of every local Google calendar. SyncUtils turns the rows into the
        // bidirectional index and closes the cursor.
        Cursor c = cr.query(
                PIOwnCalendarContract.Calendars.CONTENT_URI,
                new String[] { "_sync_id", "_id"},
                " " + "account_type" + " = ?",
                new String[] { "net.ixsaza.gcal" },
                null);
        return SyncUtils.buildIndexAndCloseCursor(c);
    }

    /**
     * Location is compared with TextUtils.equals, so two nulls match. Summary, time zone and color
     * call equals on the server value, so those must be non-null. Color is compared as lowercase
     * text, e.g. device 0xFF3366CC becomes "#3366cc", which does not equal a server "#3366CC".
     */
    public static boolean isEqual(ContentValues device, CalendarListEntry server) {
        return server.getSummary().equals(device.getAsString("name")) &&
            TextUtils.equals(server.getLocation(), device.getAsString("calendar_location")) &&
            server.getTimeZone().equals(device.getAsString("calendar_timezone")) &&
            server.getBackgroundColor().equals(colorDeviceToServer(device.getAsInteger("calendar_color")));
    }

    public static CalendarListEntry deviceToServer (ContentValues device) {
        return deviceToServer(device, null);
    }

    /**
     * Converts a device Calendar entry to a server model
     * @param device
     */
    public static CalendarListEntry deviceToServer (ContentValues device, CalendarListEntry server) {
        // When an entry is passed in it is modified in place and returned. In syncCalendars this
        // changes the very entry held in the engine's mCalendars.
        if (server == null)
            server = new CalendarListEntry();
        server.setId(device.getAsString("_sync_id"));
        server.setSummary(device.getAsString("name"));
        server.setBackgroundColor(colorDeviceToServer(device.getAsInteger("calendar_color")));
        server.setLocation(device.getAsString("calendar_location"));
        server.setTimeZone(device.getAsString("calendar_timezone"));
        return server;
    }

    /**
     * Builds a complete row for insert or update. The dirty flag is set to 0 so a row written from
     * server data is not sent back as a local change, and sync_events is turned on.
     */
    public static ContentValues serverToDevice (GCalSyncEngine parent, CalendarListEntry server) {
        ContentValues device = new ContentValues();
        device.put ("name", server.getSummary());
        device.put ("account_name", "Google Calendar");
        device.put ("account_type", "net.ixsaza.gcal");
        device.put ("ownerAccount", parent.mAccount.mUsername);
        device.put("calendar_color", colorServerToDevice(server.getBackgroundColor()));
        device.put ("calendar_displayName", server.getSummary());
        device.put ("calendar_location", server.getLocation());
        device.put ("calendar_timezone", server.getTimeZone());
        device.put ("sync_events", 1);
        device.put("_sync_id", server.getId());
        device.put("dirty", 0);
        return device;
    }

    /**
     * Returns the builder rather than a Uri so callers can append a row id before calling build().
     * The account query parameters are attached to every request made through it.
     */
    static Uri.Builder getContentUri() {
        return PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter("account_name", "Google Calendar")
            .appendQueryParameter("account_type", "net.ixsaza.gcal")
            .appendQueryParameter("caller_is_syncadapter", "true");
    }

    public static void syncCalendars(final GCalSyncEngine parent)
        throws IOException {
        ContentResolver cr = parent.mCtx.getContentResolver();
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ///////////// LOAD SERVER CALENDARS /////////////

        {
            // A one-element array lets the anonymous callback store the next page token. It starts
            // as null, so the first request fetches the first page.
            final String[] pageToken = new String[1];
            do {
            // Each page gets its own batch holding one list request. applyChanges executes it, the
            // callback sets pageToken, and the loop stops when the server returns no next token.
            BatchRequest batch = parent.mClient.batch();
            parent.mClient.calendarList().list().setPageToken(pageToken[0]).queue (batch, new JsonBatchCallback<CalendarList>() {
                @Override
                public void onSuccess(CalendarList t, HttpHeaders responseHeaders)
                    throws IOException {
                    for (CalendarListEntry list : t.getItems()) {
                        parent.mCalendars.add(list);
                        // A later entry with the same id replaces the earlier reminder list.
                        parent.mCalendarRemindersIndex.put(list.getId(), list.getDefaultReminders());
                    }
                    pageToken[0] = t.getNextPageToken();
                }
                @Override
                public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders)
                    throws IOException {
                    // This exception propagates out of batch.execute and syncCalendars, which
                    // aborts the whole sync in the engine.
                    throw new IOException ("Error receiving the list of task lists, stop the sync");
                }
            });
            // The operations list is still empty here, so this call only executes the list
            // request.
            applyChanges (cr, batch, operations);
            } while (pageToken[0] != null);
        }

        ///////////// UPDATE DEVICE FROM SERVER /////////////

        {
            // One batch collects every patch queued in this phase, and their callbacks append to
            // the same cleared operations list.
            BatchRequest batch = parent.mClient.batch();
            operations.clear();

            // Ids collected here drive the deletion pass after the loop.
            HashSet<String> serverCalendarIds = new HashSet<String>();

            for (CalendarListEntry serverCalendar : parent.mCalendars) {
                String serverCalendarId = serverCalendar.getId();
                serverCalendarIds.add(serverCalendarId);

                // Check if calendar exists on device
                Cursor c = cr.query(
                        getContentUri().build(),
                        PROJECTION_CALENDAR,
                        "_sync_id" + "=? AND " + "account_type" + "=?",
                        new String[]{ serverCalendarId, "net.ixsaza.gcal"},
                        null
                );
                // A null cursor skips this server calendar entirely, neither updating nor
                // inserting it.
                if (c != null) {
                    // Check every matching device calendar that differs from the server
                    long id = 0;
                    ParcelableEntityIterator i = PIOwnCalendarContract.CalendarEntity.newEntityIterator (c);
                    while (i.hasNext()) {
                        ParcelableEntity device = i.next();
                        // Set for every matching row, even one equal to the server entry, so an
                        // identical existing row still prevents an insert.
                        id = device.getEntityValues().getAsLong("_id");
                        if (isEqual (device.getEntityValues(), serverCalendar))
                            continue;
                        // A dirty device row takes precedence. Its values overwrite the server
                        // entry, a patch is queued, and PatchCallback clears the flag only if the
                        // patch succeeds.
                        final boolean dirty = (device.getEntityValues().getAsInteger("dirty") == 1);
                        if (dirty) {
                            deviceToServer (device.getEntityValues(), serverCalendar);
                            parent.mClient.calendarList().patch(serverCalendar.getId(), serverCalendar).queue(
                                batch, new PatchCallback(id, operations)
                            );
                        } else {
                            // A clean row that differs is overwritten with server values, and
                            // serverToDevice also resets dirty to 0.
                            operations.add (ContentProviderOperation.newUpdate(
                                getContentUri().appendPath("" + id).build()
                            ).withValues(serverToDevice(parent, serverCalendar)).build());
                        }
                    }
                    i.close();
                    if (id == 0) { // Device calendar was not found
                        ContentValues cv = serverToDevice (parent, serverCalendar);
                        operations.add(
                                ContentProviderOperation.newInsert(
                                        getContentUri().build()
                                ).withValues(cv).build()
                        );
                    }
                }
            }
            // Any local Google calendar whose _sync_id is not among the server ids is deleted. A
            // row without a _sync_id is deleted too, e.g. device rows A, B, C and server ids A, B
            // give one delete for C.
            Cursor c = cr.query(
                    getContentUri().build(),
                    new String[] { "_sync_id", "_id"},
                    "account_type" + "=?",
                    new String[] { "net.ixsaza.gcal" },
                    null
            );
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String uid = c.getString(0);
                        if (!serverCalendarIds.contains(uid)) {
                            Uri uri = getContentUri().appendPath("" + c.getLong(1)).build();
                            operations.add( ContentProviderOperation.newDelete(uri).build());
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }


            // The patches execute first so their success callbacks can add the dirty=0 updates.
            // Those updates are then applied with the other updates, inserts and deletes in one
            // provider batch.
            applyChanges (cr, batch, operations);
        }

        ///////////// UPDATE SERVER FROM DEVICE /////////////

        // Make a list of all modified calendars in the local database with the dirty
        // flag set. For every modified calendar apply the updates on the server
        // side.

        {
            // Rows whose patch succeeded in the previous phase are no longer dirty. Rows whose
            // patch failed are returned here again and retried.
            ArrayList<ParcelableEntity> deviceModified = getModifiedCalendars(cr);
            if (deviceModified.size() == 0)
                return;
            BatchRequest batch = parent.mClient.batch();

            operations.clear();
            for (ParcelableEntity deviceModel : deviceModified) {
                CalendarListEntry serverCalendar = deviceToServer(deviceModel.getEntityValues());

                // Dirty rows with no _sync_id have no server counterpart to patch and are skipped,
                // so they stay dirty.
                if (!TextUtils.isEmpty(serverCalendar.getId())) {
                    parent.mClient.calendarList().patch(serverCalendar.getId(), serverCalendar).queue(
                        batch, new PatchCallback(
                            deviceModel.getEntityValues().getAsLong("_id"),
                            operations
                        )
                    );
                }
            }

            if (batch.size() != 0)
                batch.execute();
            if (operations.size() != 0) {
                // Unlike applyChanges, a provider failure in this last phase is only logged and
                // does not abort the sync.
                try {
                    cr.applyBatch("net.ixsaza.pi3.provider.calendar", operations);
                } catch (Exception e) {
                    Log.e("PIA3", "", e);
                }
            }
        }
    }

    /**
     * Executes the server batch before applying operations because batch callbacks add operations
     * during execute. A provider failure is rethrown as IOException so the engine stops the sync.
     * With both empty it does nothing.
     */
    private static void applyChanges (
        ContentResolver cr,
        BatchRequest batch,
        ArrayList<ContentProviderOperation> operations
    ) throws IOException {
        if (batch.size() != 0)
            batch.execute();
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
     * Get all modified calendars in the local calendar provider that have the dirty flag set
     *
     * @param cr The content resolver to use
     * @return list of entities having the dirty flag set (or empty list, never null)
     */
    public static ArrayList<ParcelableEntity> getModifiedCalendars(ContentResolver cr) {
        ArrayList<ParcelableEntity> calendars = new ArrayList<ParcelableEntity>();
        // Selects dirty Google calendars. When Utils.isAPI(14) holds, rows flagged deleted are
        // also excluded.
        Cursor c = cr.query(
            getContentUri().build(),
            PROJECTION_CALENDAR,
            " " + "dirty" + " = 1 AND " +
                (Utils.isAPI(14)? "deleted" + " = 0 AND " : "") + " " +
                "account_type" + " = ?",
            new String[]{ "net.ixsaza.gcal" },
            null
        );
        if (c != null) {
            ParcelableEntityIterator i = PIOwnCalendarContract.CalendarEntity.newEntityIterator(c);
            while(i.hasNext()) {
                ParcelableEntity entity = i.next();
                calendars.add(entity);
            }
            i.close();
        }

        return calendars;
    }


    /**
     * Get all calendars in the local calendar provider that are marked as deleted
     * (only on API level 14 and above)
     *
     * @param cr The content resolver to use
     * @return list of _SYNC_ID specifying the calendars marked for delete
     */
    public static ArrayList<String> getDeletedCalendars(ContentResolver cr) {
        // Collects the _sync_id of rows flagged deleted. When Utils.isAPI(14) does not hold, the
        // list is returned empty without querying.
        ArrayList<String> calendars = new ArrayList<String>();

        if (Utils.isAPI(14)) {
            Cursor c = cr.query(
                    getContentUri().build(),
                    new String[]{"_sync_id"},
                    " " + "deleted" + " = " + 1 + " AND " +
                            " " + "account_type" + " = ?",
                    new String[]{"net.ixsaza.gcal"},
                    null
            );
            if (c != null) {
                while (c.moveToNext())
                    calendars.add(c.getString(0));
                c.close();
            }
        }

        return calendars;
    }

    /**
     * The alpha byte is dropped, e.g. 0xFF3366CC gives r=0x33, g=0x66, b=0xCC and the text
     * "#3366cc". Hex digits are always lowercase.
     */
    private static String colorDeviceToServer (int device) {
        int r = (device >> 16) & 0xFF;
        int g = (device >>  8) & 0xFF;
        int b = device  & 0xFF;
        return String.format("#%02x%02x%02x", r, g, b);
    }

    // Parses "#rrggbb" into an opaque ARGB color; opaque black if the value is missing or invalid
    private static int colorServerToDevice (String server) {
        int color = 0xFF000000;
        try {
            if (!TextUtils.isEmpty(server) && server.length() == 7) {
                // For "#3366cc", characters 1-2, 3-4 and 5-6 parse to 0x33, 0x66 and 0xCC, giving
                // 0xFF3366CC. A string of any length other than 7 is not parsed at all.
                int r = Integer.parseInt(server.substring(1, 3), 16);
                int g = Integer.parseInt(server.substring(3, 5), 16);
                int b = Integer.parseInt(server.substring(5, 7), 16);
                color = 0xFF000000 | r << 16 | g << 8 | b;
            }
        } catch (Exception e) {
            Log.e ("PIA3", "GCal color parsing exception", e);
        }
        return color;
    }

    /**
     * Clears the dirty flag of local row mId by adding an update to the shared operations list,
     * which the caller applies after the batch executes. A failed patch adds nothing, leaving the
     * row dirty so the next dirty-row query picks it up again.
     */
    static class PatchCallback extends JsonBatchCallback<CalendarListEntry> {
        long mId;
        ArrayList<ContentProviderOperation> mOperations;
        public PatchCallback (long id, ArrayList<ContentProviderOperation> operations) {
            super();
            mId = id;
            mOperations = operations;
        }
        @Override
        public void onSuccess(CalendarListEntry t, HttpHeaders responseHeaders)
            throws IOException {
            mOperations.add(
                    ContentProviderOperation.newUpdate(
                            getContentUri().appendPath("" + mId).build()
                    )
                            .withValue("dirty", 0)
                            .build()
            );
        }
        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {

        }
    }

    /**
     * After a successful server insert, writes the returned server id into the local row's
     * _sync_id and clears dirty. The row is addressed by the _id held in mCv, so mCv must contain
     * it. Failure adds no operation.
     */
    static class InsertCallback extends JsonBatchCallback<CalendarListEntry> {
        ContentValues mCv;
        ArrayList<ContentProviderOperation> mOperations;
        public InsertCallback (ContentValues cv, ArrayList<ContentProviderOperation> operations) {
            super();
            mCv = cv;
            mOperations = operations;
        }
        @Override
        public void onSuccess(CalendarListEntry model, HttpHeaders responseHeaders)
            throws IOException {
            ContentValues cvNew = new ContentValues();
            cvNew.put("_sync_id", model.getId());
            cvNew.put("dirty", 0);
            mOperations.add(
                    ContentProviderOperation.newUpdate(
                            getContentUri().appendPath(mCv.getAsString("_id")).build()
                    ).withValues(cvNew).build()
            );
        }
        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {

        }
    }

    /**
     * After a successful server delete, removes local rows by matching _sync_id and account type
     * rather than by row id. Failure adds no operation.
     */
    static class DeleteCallback extends JsonBatchCallback<Void> {
        String mUid;
        ArrayList<ContentProviderOperation> mOperations;
        public DeleteCallback (String uid, ArrayList<ContentProviderOperation> operations) {
            super();
            mUid = uid;
            mOperations = operations;
        }
        @Override
        public void onSuccess(Void t, HttpHeaders responseHeaders)
            throws IOException {
            mOperations.add (
                ContentProviderOperation.newDelete(
                    getContentUri().build()
                ).withSelection(
                    "_sync_id" + "=? AND " + "account_type" + " = ?",
                    new String[] { mUid, "net.ixsaza.gcal" })
                .build()
            );
        }
        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {

        }
    }

}
