/*
 * Voice notes are kept as note rows with voiceNote=1 in the internal notes calendar and synced
 * both ways. syncVoiceNotes pulls notes changed since the last server change and, except on the
 * first sync, removes those the server reports deleted. It matches each pulled note to a local row
 * by sync id, or else by identical title and text on an unsynced row, and inserts or updates it.
 * It then sends local deletions, additions and updates to the server. loadFromDevice and
 * saveToDevice map row columns to fields, and msUpdater builds the provider operations that write
 * back the server id and clear the dirty flag, or remove deleted rows.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class ModelPIOVoiceNote extends BasePIOModel {
    public static final String JSON_TITLE = "title";
    public static final String JSON_NOTE = "note";
    public static final String JSON_CREATED_DATE = "createdDate";
    /**
     * JSON key for the calendar uid; every note pushed from syncVoiceNotes carries the internal
     * notes calendar uid.
     */
    public static final String JSON_CALENDAR = "cal";

    /**
     * Columns read by getModifiedVoiceNotes, with each position noted beside it; loadFromDevice
     * reads _id, _sync_id, title, note and createdDate by name, not by position.
     */
    public static final String[] PROJECTION_NOTE = {
            "_id", // 0
            "_sync_id", // 1
            "calendar_id", // 2
            "title", // 3
            "note", // 4
            "folderId", // 5
            "starred", // 6
            "createdDate", // 7
    };

    /**
     * Same operations as the task template updater, aimed at the notes table: on create, write the
     * uid and reset dirty; on update, reset dirty; on delete, remove a row still flagged deleted
     * with that sync id.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {

        @Override
        public ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel model) {
            Uri uri = PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter","true").appendPath(""+model.mLocalId).build();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
            builder.withValue("_sync_id", model.mUid);
            builder.withValue("dirty", 0);

            return builder.build();
        }

        @Override
        public ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel model) {
            Uri uri = PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter","true").appendPath(""+model.mLocalId).build();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
            builder.withValue("dirty", 0);
            return builder.build();
        }

        @Override
        public ContentProviderOperation getDeletedOperation(long accountId, String uid)
        {
            Uri uri = PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter","true").build();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
            builder.withSelection("deleted=1 AND _sync_id=?", new String[] { uid });
            return builder.build();
        }

        @Override
        public String getAuthority() {
            return "net.ixsaza.pi3.data";
        }
    };

    String mCalendarUid;
    String mTitle;
    String mNote;
    /**
     * Created date as produced by PIOUtils.stringToDate; 0 means unknown, and saveToDevice then
     * leaves the column out.
     */
    long mCreatedDate;

    @Override
    public String getLogType() {
        return "voiceNote";
    }

    @Override
    public String getLogName() {
        // The title used for logging may be null when the JSON or the row had none.
        return mTitle;
    }

    public ModelPIOVoiceNote() {}
    /**
     * Each field is read only when its key is present, so a missing key leaves null or 0. An
     * exception stops parsing at the failing field and is logged.
     */
    public ModelPIOVoiceNote(PIJSONObject obj) {
        super(obj);

        try {
            if (obj.has(JSON_CALENDAR))
                mCalendarUid = obj.getString(JSON_CALENDAR);

            if (obj.has(JSON_TITLE))
                mTitle = obj.getString(JSON_TITLE);

            if (obj.has(JSON_NOTE)) {
                mNote = obj.getString(JSON_NOTE);
            }

            if (obj.has(JSON_CREATED_DATE))
                mCreatedDate = PIOUtils.stringToDate(obj.getString(JSON_CREATED_DATE), true);

        } catch (Exception ex) {
            Log.e("PIA3", "", ex);
        }
    }

    @Override
    public PIJSONObject toJson() {
        PIJSONObject obj = super.toJson();
        try {
            obj.put(JSON_CALENDAR, mCalendarUid);
            // An empty or null title is sent as "...", so the title key never holds a blank value.
            obj.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
            obj.put(JSON_NOTE, mNote);
            // Formats with the same flag used when parsing in the constructor, so the two stay
            // symmetric.
            obj.put(JSON_CREATED_DATE, PIOUtils.dateToString(mCreatedDate, true));
        } catch (Exception ex) {
            Log.e("PIA3", "", ex);
        }
        return obj;
    }

    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
        return msUpdater;
    }

    /**
     * A row is new when its _sync_id is null or empty. Such a note gets a uid made of "PIA_" and a
     * random UUID before it is added to the push lists.
     */
    public boolean loadFromDevice(PIOSyncEngine parent, ContentValues cv) {
        mLocalId = cv.getAsLong("_id");
        mUid = cv.getAsString("_sync_id");

        boolean isNew = TextUtils.isEmpty(mUid);
        if (isNew)
        mUid = "PIA_" + UUID.randomUUID().toString();

        mTitle = cv.getAsString("title");
        mNote = cv.getAsString("note");
        mCreatedDate = cv.getAsLong("createdDate");

        return isNew;
    }

    /**
     * Dirty is reset because these values mirror the server. createdDate is written only when
     * non-zero, so an update never overwrites a stored date with 0, and the insert path can still
     * fill it.
     */
    public void saveToDevice(PIOSyncEngine parent, ContentValues cv) {
        cv.put("_sync_id", mUid);
        cv.put("dirty", 0);
        cv.put("title", mTitle);
        cv.put("note", mNote);

        if (mCreatedDate != 0)
            cv.put("createdDate", mCreatedDate);
    }

    public static void syncVoiceNotes(PIOSyncEngine parent) {

        ContentResolver resolver = parent.mCtx.getContentResolver();

        // Voice notes belong to the calendar whose sync id is the internal notes calendar uid; a
        // lookup result of 0 stops the whole sync.
        long calendarId = PIContract.PICalendars.getCalendarIdBySyncId(resolver, "InternalNotesCalendarUID");
        if (calendarId == 0)
            return;

        //GET LATEST NOTES FROM SERVER

        boolean firstSync = parent.mAccount.mLastServerChange == 0;

        ArrayList<ModelPIOVoiceNote> notes = PIONetUtils.getVoiceNotes(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext);

        if (!firstSync) {
            ArrayList<String> deletedNotes = PIONetUtils.getDeletedVoiceNotes(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext);

            for (String uid : deletedNotes) {
                // Server deletions are limited to this calendar and matched by sync id; this
                // selection has no voiceNote filter.
                resolver.delete(PIContract.PINotes.CONTENT_URI, "_sync_id = ? AND calendar_id=" + calendarId, new String[]{uid});
            }
        }

        for (ModelPIOVoiceNote note : notes) {
            // The first lookup is restricted to voice notes in this calendar that have the server
            // note's sync id.
            Cursor c = resolver.query(PIContract.PINotes.CONTENT_URI, new String[] { "_id" }, "_sync_id = ? AND voiceNote = 1 AND calendar_id=" + calendarId, new String[] { note.getUid() }, null);

            long id = 0;

            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    id = c.getLong(0);
                } else {
                    // The fallback matches an unsynced voice note (null or empty sync id) with the
                    // same title and text, sending null or empty server values as "". For example,
                    // a server note with a null title and text "call back" matches a row whose
                    // title is "" and note is "call back". A row whose title column is SQL NULL
                    // does not match, because NULL never equals "".
                    Cursor c2 = resolver.query(PIContract.PINotes.CONTENT_URI, new String[] { "_id" }, "title=? AND voiceNote = 1 AND note=? AND (_sync_id IS NULL OR _sync_id = '') AND calendar_id=" + calendarId, new String [] {TextUtils.isEmpty(note.mTitle) ? "" : note.mTitle, TextUtils.isEmpty(note.mNote) ? "" : note.mNote }, null);
                    if (c2 != null) {
                        if (c2.getCount() > 0) {
                            c2.moveToFirst();
                            id = c2.getLong(0);
                        }
                        c2.close();
                    }
                }
                c.close();
            }

            ContentValues cv = new ContentValues();
            note.saveToDevice(parent, cv);
            cv.put("calendar_id", calendarId);
            // Flags the row as a voice note so later queries filtering on voiceNote = 1 find it.
            cv.put("voiceNote", 1);

            Uri uri = PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter","true").build();

            if (id == 0) {

                // When inserting a note with no created date, the server note's last-updated time
                // is used instead; if both are 0, the column stays unset.
                if (cv.get("createdDate") == null && note.mLastUpdated != 0) {
                    cv.put("createdDate", note.mLastUpdated);
                }

                Uri eventUri = resolver.insert(uri, cv);
                long eventId = Long.parseLong(eventUri.getLastPathSegment());
            }
            else {
                uri = uri.buildUpon().appendPath("" + id).build();
                resolver.update(uri, cv, null, null);
            }
        }

        //PUSH LATEST DEVICE NOTE CHANGES

        ArrayList<ParcelableEntity> modifiedDeviceModels = getModifiedVoiceNotes(resolver, parent.mAccount.mNoteCalendarId);

        ArrayList<String> delete = new ArrayList<String>();

        if (!firstSync) {
            ArrayList<String> deletedModels = getDeletedVoiceNotes(resolver, parent.mAccount.mNoteCalendarId);

            for (String uid : deletedModels)
                delete.add(uid);

            // The deletion call is made only after the first sync, and always before additions and
            // updates are sent.
            PIONetUtils.deleteVoiceNotes(parent.mCtx, parent.mSessionInfo, delete, parent.mErrorContext, parent.mAccount.mId);
        }

        ArrayList<ModelPIOVoiceNote> add = new ArrayList<ModelPIOVoiceNote>();
        ArrayList<ModelPIOVoiceNote> update = new ArrayList<ModelPIOVoiceNote>();

        for (ParcelableEntity entity : modifiedDeviceModels) {

            ModelPIOVoiceNote model = new ModelPIOVoiceNote();
            boolean isNew = model.loadFromDevice(parent, entity.getEntityValues());
            // loadFromDevice does not read the calendar, so each pushed note is tagged here with
            // the internal notes calendar uid.
            model.mCalendarUid = "InternalNotesCalendarUID";

            if (isNew)
                add.add(model);
            else
                update.add(model);
        }

        // Additions are sent before updates; both carry the account id.
        PIONetUtils.addVoiceNotes(parent.mCtx, parent.mSessionInfo, add, parent.mErrorContext, parent.mAccount.mId);
        PIONetUtils.updateVoiceNotes(parent.mCtx, parent.mSessionInfo, update, parent.mErrorContext, parent.mAccount.mId);
    }

    /**
     * Returns dirty, non-deleted voice notes in the given calendar, read with PROJECTION_NOTE
     * through the note entity iterator, which is closed afterwards.
     */
    public static ArrayList<ParcelableEntity> getModifiedVoiceNotes(ContentResolver resolver, long calendarId) {
        ArrayList<ParcelableEntity> result = new ArrayList<ParcelableEntity>();
        Cursor c = resolver.query(PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter","true").build(), PROJECTION_NOTE, "dirty = 1 AND voiceNote = 1 AND deleted = 0 AND calendar_id=" + calendarId, null, null);
        if (c != null) {
            ParcelableEntityIterator iter = PIContract.PINoteEntity.newEntityIterator(c, null);
            while (iter.hasNext()) {
                ParcelableEntity entity = iter.next();
                result.add(entity);
            }
            iter.close();
        }
        return result;
    }

    /**
     * Returns sync ids of deleted voice notes in the given calendar; rows never synced have no
     * sync id and are skipped.
     */
    public static ArrayList<String> getDeletedVoiceNotes(ContentResolver resolver, long calendarId) {
        ArrayList<String> result = new ArrayList<String>();
        Cursor c = resolver.query(PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter","true").build(), new String[]{"_sync_id"}, "voiceNote = 1 AND deleted = 1 AND _sync_id IS NOT NULL AND calendar_id=" + calendarId, null, null);
        if (c != null) {
            if (c.moveToFirst())
                do {
                    result.add(c.getString(0));

                } while (c.moveToNext());
            c.close();

        }
        return result;
    }
}
