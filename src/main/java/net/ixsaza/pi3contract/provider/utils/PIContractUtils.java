/*
 * Reads single rows of the PIContract content provider into ParcelableEntity objects, writes new
 * tasks and notes with their child rows, and answers small lookups on calendars, accounts and sync
 * ids. Every entity getter funnels into getEntity, which queries one row by id and hands the
 * cursor to an IteratorCreator for the matching entity type. The commit methods insert the parent
 * row at once through the resolver but only queue the child inserts in the caller's operations
 * list. As a result, the parent exists before the batch is applied. The strip methods are meant to
 * run before a commit so that copied values carry no sync state or view-only columns.
 */
package net.ixsaza.pi3contract.provider.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

/**
 * Loads and writes the rows of PIContract as ParcelableEntity objects. The get methods never
 * return null: when no row has the id, the entity is empty, which the editors read as "new".
 */
public class PIContractUtils
{
    /**
     * Lets getEntity stay type-neutral. Each getter supplies the entity iterator for its table as
     * an anonymous class.
     */
    public interface IteratorCreator
    {
        /**
         * getEntity calls this once per lookup with the query cursor. It then closes the returned
         * iterator rather than the cursor itself.
         */
        ParcelableEntityIterator create(Cursor c);
    }

    /**
     * Loads the row uri/id with the given projection through the iterator the creator makes.
     */
    public static ParcelableEntity getEntity(Context ctx, Uri uri, String[] projection, long id, IteratorCreator creator)
    {
        ParcelableEntity output = null;
        // The id is appended as a path segment, so an id of 7 turns the table uri into its ".../7"
        // item uri.
        Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(uri, id), projection, null, null, null);
        if (c != null)
        {
            ParcelableEntityIterator i = creator.create(c);
            // Only the first row is read, even if the query returned more than one.
            if (i.hasNext())
            {
                output = i.next();
            }
            // The iterator is closed whether or not a row came back.
            i.close();
        }
        // A null cursor and an empty result both end here, with a fresh empty entity instead of
        // null.
        return output != null ? output : new ParcelableEntity();
    }

    public static ParcelableEntity getTask(Context ctx, String[] projection, long id)
    {
        // The resolver is copied into a final local so the anonymous creator can capture it. The
        // task, note and both template iterators take it, while the remaining entity types are
        // built from the cursor alone.
        final ContentResolver cr = ctx.getContentResolver();
        return getEntity(ctx, PIContract.PITasks.CONTENT_URI, projection, id, new IteratorCreator() {
            public ParcelableEntityIterator create(Cursor c) {
                return PIContract.PITaskEntity.newEntityIterator(c, cr);
            }
        });
    }

    public static ParcelableEntity getNote(Context ctx, String[] projection, long id)
    {
        final ContentResolver cr = ctx.getContentResolver();
        return getEntity(ctx, PIContract.PINotes.CONTENT_URI, projection, id, new IteratorCreator() {
            public ParcelableEntityIterator create(Cursor c) {
                return PIContract.PINoteEntity.newEntityIterator(c, cr);
            }
        });
    }

    public static ParcelableEntity getTaskTemplate(Context ctx, String[] projection, long id)
    {
        final ContentResolver cr = ctx.getContentResolver();
        return getEntity(ctx, PIContract.PITaskTemplates.CONTENT_URI, projection, id, new IteratorCreator() {
            public ParcelableEntityIterator create(Cursor c) {
                return PIContract.PITaskTemplateEntity.newEntityIterator(c, cr);
            }
        });
    }

    public static ParcelableEntity getEventTemplate(Context ctx, String[] projection, long id)
    {
        final ContentResolver cr = ctx.getContentResolver();
        return getEntity(ctx, PIContract.PIEventTemplates.CONTENT_URI, projection, id, new IteratorCreator() {
            public ParcelableEntityIterator create(Cursor c) {
                return PIContract.PIEventTemplateEntity.newEntityIterator(c, cr);
            }
        });
    }

    public static ParcelableEntity getFolder(Context ctx, String[] projection, long id)
    {
        return getEntity(ctx, PIContract.PIFolders.CONTENT_URI, projection, id, new IteratorCreator() {
            public ParcelableEntityIterator create(Cursor c) {
                return PIContract.PIFolderEntity.newEntityIterator(c);
            }
        });
    }

    public static ParcelableEntity getContext(Context ctx, String[] projection, long id)
    {
        return getEntity(ctx, PIContract.PIContexts.CONTENT_URI, projection, id, new IteratorCreator() {
            public ParcelableEntityIterator create(Cursor c) {
                return PIContract.PIContextEntity.newEntityIterator(c);
            }
        });
    }

    public static ParcelableEntity getTag(Context ctx, String[] projection, long id)
    {
        return getEntity(ctx, PIContract.PITags.CONTENT_URI, projection, id, new IteratorCreator() {
            public ParcelableEntityIterator create(Cursor c) {
                return PIContract.PITagEntity.newEntityIterator(c);
            }
        });
    }

    public static ParcelableEntity getSmartGroup(Context ctx, String[] projection, long id)
    {
        return getEntity(ctx, PIContract.PISmartGroups.CONTENT_URI, projection, id, new IteratorCreator() {
            public ParcelableEntityIterator create(Cursor c) {
                return PIContract.PISmartGroupEntity.newEntityIterator(c);
            }
        });
    }

    public static ParcelableEntity getCalendar(Context ctx, String[] projection, long id)
    {
        return getEntity(ctx, PIContract.PICalendars.CONTENT_URI, projection, id, new IteratorCreator() {
            public ParcelableEntityIterator create(Cursor c) {
                return PIContract.PICalendarEntity.newEntityIterator(c);
            }
        });
    }

    /**
     * The stored contact (with its "vcard") of the id.
     */
    public static ParcelableEntity getContact(Context ctx, long id)
    {
        // A null projection asks the provider for every column, so the full contact row is
        // returned.
        return getEntity(ctx, PIContract.PIContacts.CONTENT_URI, null, id, new IteratorCreator() {
            public ParcelableEntityIterator create(Cursor c) {
                return PIContract.PIContactEntity.newEntityIterator(c);
            }
        });
    }

    /**
     * Maps the task (or note) calendar of each sync account to the account id. Accounts without
     * such a calendar (id 0) are left out.
     */
    public static BiMap<Long, Long> getCalendarAccounts(Context ctx, boolean isTask)
    {
        BiMap<Long, Long> map = new BiMap<Long, Long>();
        // The caller's flag picks which calendar column is read. The projection order fixes index
        // 0 as the account id and index 1 as the calendar id.
        String calendarColumn = isTask ? PIContract.PISyncAccounts.TASK_CALENDAR_ID : PIContract.PISyncAccounts.NOTE_CALENDAR_ID;
        Cursor c = ctx.getContentResolver().query(PIContract.PISyncAccounts.CONTENT_URI,
                new String[] { PIContract.PISyncAccounts._ID, calendarColumn }, null, null, null);
        if (c != null)
        {
            while (c.moveToNext())
            {
                long calendarId = c.getLong(1);
                // Keys are calendar ids and values are account ids. For example, rows (5, 12) and
                // (6, 0) yield {12→5}. getKeyByValue(5) then gives 12, and account 6 is absent.
                if (calendarId != 0) map.put(calendarId, c.getLong(0));
            }
            c.close();
        }
        return map;
    }

    /**
     * A task or note calendar is shown when its row exists with visible=1.
     */
    public static boolean isCalendarVisible(Context ctx, long calendarId)
    {
        boolean visible = false;
        Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(PIContract.PICalendars.CONTENT_URI, calendarId),
                new String[] { PIContract.PICalendars.VISIBLE }, null, null, null);
        if (c != null)
        {
            // Any value other than 1, such as 0 or 2, counts as hidden. So do a missing row and a
            // null cursor.
            if (c.moveToFirst()) visible = c.getInt(0) == 1;
            c.close();
        }
        return visible;
    }

    /**
     * Decodes the image at uri, or returns null when it cannot be read.
     */
    public static Bitmap getImageByUri(ContentResolver cr, String uri)
    {
        Bitmap bitmap = null;
        try
        {
            // A bad or unreadable uri throws here and is caught below. A null stream simply skips
            // decoding.
            InputStream in = cr.openInputStream(Uri.parse(uri));
            if (in != null)
            {
                try
                {
                    // The result is null when the bytes are not a decodable image.
                    bitmap = BitmapFactory.decodeStream(in);
                }
                finally
                {
                    // The finally closes the stream even if decoding throws. If close itself fails
                    // after a successful decode, the catch logs it and the decoded bitmap is still
                    // returned.
                    in.close();
                }
            }
        }
        catch (Exception e)
        {
            Log.e("PIA3", "", e);
        }
        return bitmap;
    }

    /**
     * Strips the sync state from the task and from its reminder, location and attachment rows,
     * so that writing the values back makes a row the server has never seen.
     */
    public static void removeTaskSyncFields(ParcelableEntity input)
    {
        removeSyncFields(input);
    }

    /**
     * Notes get the same stripping as tasks.
     */
    public static void removeNoteSyncFields(ParcelableEntity input)
    {
        removeSyncFields(input);
    }

    /**
     * The entity is edited in place. The three sync keys are dropped from the parent and from
     * every child row, whatever its uri. Keys that are absent are simply not there to remove.
     */
    private static void removeSyncFields(ParcelableEntity input)
    {
        ContentValues cv = input.getEntityValues();
        cv.remove("_sync_id");
        cv.remove("dirty");
        cv.remove("deleted");
        for (Entity.NamedContentValues ncv : input.getSubValues())
        {
            ncv.values.remove("_sync_id");
            ncv.values.remove("dirty");
            ncv.values.remove("deleted");
        }
    }

    /**
     * Removes the columns the tasks view joins in from other tables, which the tasks table lacks.
     */
    public static void removeTaskViewFields(ContentValues cv)
    {
        cv.remove("visible");
        cv.remove("calendar_color");
        cv.remove("tag_color");
        cv.remove("tag_icon");
        cv.remove("context_title");
        cv.remove("context_icon");
        cv.remove("folder_title");
    }

    /**
     * Removes the columns the notes view joins in from other tables, which the notes table lacks.
     */
    public static void removeNoteViewFields(ContentValues cv)
    {
        // This is the task list minus context_title and context_icon.
        cv.remove("visible");
        cv.remove("calendar_color");
        cv.remove("tag_color");
        cv.remove("tag_icon");
        cv.remove("folder_title");
    }

    /**
     * Inserts a new task (no _id) now and queues inserts of its tag, reminder, attachment and
     * location rows pointing at the new id; the caller applies the operations. For a task with an
     * _id nothing is written and that id is returned.
     */
    public static long commitTask(ContentResolver cr, ParcelableEntity input, ArrayList<ContentProviderOperation> operations)
    {
        // An entity that already has an _id is treated as stored. Nothing is inserted or queued,
        // and the existing id comes back.
        if (input.getEntityValues().get("_id") != null) return input.getEntityValues().getAsLong("_id");

        // The parent insert runs immediately, not in the batch. If the caller never applies the
        // operations, the task stays without its child rows.
        Uri uri = cr.insert(PIContract.PITasks.CONTENT_URI, input.getEntityValues());
        // The new id is the trailing number of the returned uri, so ".../tasks/42" gives 42.
        long id = ContentUris.parseId(uri);
        for (Entity.NamedContentValues ncv : input.getSubValues())
        {
            // Dropping the child's _id lets the provider assign a fresh one. Otherwise a copy of
            // an existing row would reuse the source id.
            ncv.values.remove("_id");
            if (ncv.uri.equals(PIContract.PITasksTags.CONTENT_URI))
            {
                // Tag links get the new task id, and is_template is set to 0.
                ncv.values.put("task_id", id);
                ncv.values.put("is_template", 0);
            }
            else if (ncv.uri.equals(PIContract.PIReminders.CONTENT_URI))
            {
                // Reminders, attachments and locations share the same parent_id/parent_type pair.
                // The type constant says which table parent_id refers to.
                ncv.values.put("parent_id", id);
                ncv.values.put("parent_type", PIContract.PIReminders.PARENT_TYPE_TASK);
            }
            else if (ncv.uri.equals(PIContract.PIAttachments.CONTENT_URI))
            {
                ncv.values.put("parent_id", id);
                ncv.values.put("parent_type", PIContract.PIAttachments.PARENT_TYPE_TASK);
            }
            else if (ncv.uri.equals(PIContract.PILocations.CONTENT_URI))
            {
                ncv.values.put("parent_id", id);
                ncv.values.put("parent_type", PIContract.PILocations.PARENT_TYPE_TASK);
            }
            else
            {
                // A child row with any other uri is neither rewritten into an operation nor
                // queued.
                continue;
            }
            // Each queued insert takes its child values as they stand after the rewrite above, and
            // the caller's list grows by one per recognised child.
            operations.add(ContentProviderOperation.newInsert(ncv.uri).withValues(ncv.values).build());
        }
        return id;
    }

    /**
     * As commitTask, for a note with its tag and attachment rows.
     */
    public static long commitNote(ContentResolver cr, ParcelableEntity input, ArrayList<ContentProviderOperation> operations)
    {
        // The same early return as commitTask applies to notes that already have an _id.
        if (input.getEntityValues().get("_id") != null) return input.getEntityValues().getAsLong("_id");

        Uri uri = cr.insert(PIContract.PINotes.CONTENT_URI, input.getEntityValues());
        long id = ContentUris.parseId(uri);
        for (Entity.NamedContentValues ncv : input.getSubValues())
        {
            ncv.values.remove("_id");
            if (ncv.uri.equals(PIContract.PINotesTags.CONTENT_URI))
            {
                // Note tag links carry only note_id and get no is_template value.
                ncv.values.put("note_id", id);
            }
            else if (ncv.uri.equals(PIContract.PIAttachments.CONTENT_URI))
            {
                ncv.values.put("parent_id", id);
                ncv.values.put("parent_type", PIContract.PIAttachments.PARENT_TYPE_NOTE);
            }
            else
            {
                // Reminder and location rows are not recognised here, so a note's children of
                // those kinds are never inserted.
                continue;
            }
            operations.add(ContentProviderOperation.newInsert(ncv.uri).withValues(ncv.values).build());
        }
        return id;
    }

    /**
     * The _sync_id of the row uri/id, or null.
     */
    public static String getSyncIdById(Context ctx, Uri uri, long id)
    {
        String syncId = null;
        // uri is a table uri, and the id is matched through the selection rather than appended to
        // the path.
        Cursor c = ctx.getContentResolver().query(uri, new String[] { "_sync_id" }, "_id=?",
                new String[] { String.valueOf(id) }, null);
        if (c != null)
        {
            // The result is null both when no row matches and when the matched row has a null
            // _sync_id.
            if (c.moveToFirst()) syncId = c.getString(0);
            c.close();
        }
        return syncId;
    }

    /**
     * The id of the first row of uri whose _sync_id equals syncId, or 0.
     */
    public static long getIdBySyncId(Context ctx, Uri uri, String syncId)
    {
        // 0 serves as "not found", the same value getCalendarAccounts treats as no calendar.
        long id = 0;
        Cursor c = ctx.getContentResolver().query(uri, new String[] { "_id" }, "_sync_id=?",
                new String[] { syncId }, null);
        if (c != null)
        {
            // When several rows share the sync id, only the first one the provider returns is
            // used.
            if (c.moveToFirst()) id = c.getLong(0);
            c.close();
        }
        return id;
    }
}
