/*
 * Task templates are synced both ways between the device content provider and the server.
 * syncTaskTemplates first pulls templates changed since the account's last server change and,
 * except on the first sync, removes rows the server reports deleted. It then inserts or updates
 * each pulled template with its tags in the internal task calendar. After that it collects local
 * dirty and deleted rows and sends them as delete, add and update calls, in that order. The
 * constructor, toJson, saveToDevice and loadFromDevice add a template title to the parent task
 * model, falling back to the task title. msUpdater builds the provider operations that write a
 * server id and clear the dirty flag, clear the flag only, or remove a row flagged deleted.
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
import java.util.HashMap;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class ModelPIOTaskTemplate extends ModelPIOTask {

    /**
     * JSON key for the template's own title, kept apart from the task title that the parent class
     * serializes.
     */
    public static final String JSON_TEMPLATE_TITLE = "templateTitle";


    /**
     * Template title; when the JSON or the device row has none, the constructor and loadFromDevice
     * copy it from mTitle.
     */
    String mTemplateTitle;

    public ModelPIOTaskTemplate() {}
    /**
     * The parent constructor parses the common task fields first, so mTitle is already set when it
     * serves as the fallback. A parse error is logged and leaves mTemplateTitle at its default of
     * null.
     */
    public ModelPIOTaskTemplate(PIJSONObject obj) {
        super(obj);

        try {
            if (obj.has(JSON_TEMPLATE_TITLE))
                mTemplateTitle = obj.getString(JSON_TEMPLATE_TITLE);
            else
                mTemplateTitle = mTitle;
        } catch (Exception ex) {
            Log.e("PIA3", "", ex);
        }
    }

    @Override
    public PIJSONObject toJson() {
        // Starts from the parent's JSON so every task field is kept, then adds the template title.
        PIJSONObject obj = super.toJson();
        try {
            obj.put(JSON_TEMPLATE_TITLE, mTemplateTitle);
        } catch (Exception ex) {
            Log.e("PIA3", "", ex);
        }
        return obj;
    }

    /**
     * Builds a two-way map from _sync_id to _id for template rows in the internal task calendar,
     * using the shared index helper on a two-column query.
     */
    public static BiMap<String, Long> buildTaskTemplateIndex(ContentResolver resolver) {
        long calendarId = PIContract.PICalendars.getCalendarIdBySyncId(resolver, "InternalTaskCalendarUID");

        Cursor c = resolver.query(PIContract.PITaskTemplates.CONTENT_URI, new String[]{"_sync_id", "_id"}, "calendar_id=" + calendarId, null, null);
        return SyncUtils.buildIndexAndCloseCursor(c);
    }

    /**
     * Created rows get the server uid written as _sync_id and dirty reset, updated rows only get
     * dirty reset, and a delete removes a row only while it is still flagged deleted with that
     * sync id.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {

        @Override
        public ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel model) {
            // Targets the single row by its local id, so the uid is attached to exactly the row
            // the model was loaded from.
            Uri uri = PIContract.PITaskTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter","true").appendPath(""+model.mLocalId).build();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
            builder.withValue("_sync_id", model.mUid);
            builder.withValue("dirty", 0);

            return builder.build();
        }

        @Override
        public ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel model) {
            Uri uri = PIContract.PITaskTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter","true").appendPath(""+model.mLocalId).build();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
            builder.withValue("dirty", 0);
            return builder.build();
        }

        @Override
        public ContentProviderOperation getDeletedOperation(long accountId, String uid)
        {
            Uri uri = PIContract.PITaskTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter","true").build();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
            // Because deleted=1 is required, a row with this sync id that is not flagged deleted
            // is left in place.
            builder.withSelection("deleted=1 AND _sync_id=?", new String[] { uid });
            return builder.build();
        }

        @Override
        public String getAuthority() {
            return "net.ixsaza.pi3.data";
        }
    };

    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
        return msUpdater;
    }

    /**
     * The parent fills the task columns first; the caller adds calendar_id afterwards.
     */
    public void saveToDevice(PIOSyncEngine parent, ContentValues cv) {
        super.saveToDevice(parent, cv);
        cv.put("template_title", mTemplateTitle);
    }

    /**
     * Returns the parent's isNew unchanged. The fallback applies only when the title is non-empty
     * and the stored template title is empty: a title of "Weekly review" with a null
     * template_title yields "Weekly review".
     */
    public boolean loadFromDevice(PIOSyncEngine parent, ContentValues cv, boolean isReminded) {
        boolean isNew =super.loadFromDevice(parent, cv, isReminded);
        mTemplateTitle = cv.getAsString("template_title");

        if (!TextUtils.isEmpty(mTitle) && TextUtils.isEmpty(mTemplateTitle))
            mTemplateTitle = mTitle;

        return isNew;
    }

    public static void syncTaskTemplates(PIOSyncEngine parent) {

        ContentResolver resolver = parent.mCtx.getContentResolver();

        // Templates belong to the calendar whose sync id is the internal task calendar uid; a
        // lookup result of 0 stops the sync before anything is pulled or pushed.
        long calendarId = PIContract.PICalendars.getCalendarIdBySyncId(resolver, "InternalTaskCalendarUID");
        if (calendarId == 0)
            return;

        //GET LATEST TASK TEMPLATES FROM SERVER

        boolean firstSync = parent.mAccount.mLastServerChange == 0;

            // A last server change of 0 marks the first sync, and on that sync neither the
            // server's nor the device's deletion list is applied.
            ArrayList<ModelPIOTaskTemplate> tasks = PIONetUtils.getTaskTemplates(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext);

            if (!firstSync) {
                // Server deletions are applied by sync id alone across the whole template table,
                // with no calendar filter.
                ArrayList<String> deletedTasks = PIONetUtils.getDeletedTaskTemplates(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext);

                for (String uid : deletedTasks) {
                    resolver.delete(PIContract.PITaskTemplates.CONTENT_URI, "_sync_id = ?", new String[]{uid});
                }
            }

            // Tag links of template rows only (is_template=1), keyed by task id, are passed to
            // saveTagsToDevice for every saved template.
            HashMap<Long, ArrayList<Long>> tagIndex = SyncUtils.buildTagIndex(parent.mCtx.getContentResolver(), PIContract.PITasksTags.CONTENT_URI, "task_id", "tag_id", "is_template=1");

            for (ModelPIOTaskTemplate task : tasks) {
                // Match by sync id first. If no row matches and the server sent a template title,
                // a row with no sync id yet and the same template title is reused, so the server copy updates it
                // instead of adding a duplicate.
                Cursor c = resolver.query(PIContract.PITaskTemplates.CONTENT_URI, new String[]{"_id"}, "_sync_id = ?", new String[]{task.getUid()}, null);

                // An id of 0 means no local row matched, which selects the insert branch below.
                long id = 0;

                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        id = c.getLong(0);
                    } else if (task.mTemplateTitle != null) {
                        // Requiring a null sync id keeps the title match from taking over a row
                        // that is already linked to another server template.
                        Cursor c2 = resolver.query(PIContract.PITaskTemplates.CONTENT_URI, new String[]{"_id"}, "template_title=? AND _sync_id IS NULL", new String[]{task.mTemplateTitle}, null);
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

                // The values come from the server model, and calendar_id is added so the row lands
                // in the internal task calendar.
                ContentValues cv = new ContentValues();
                task.saveToDevice(parent, cv);
                cv.put("calendar_id", calendarId);

                Uri uri = PIContract.PITaskTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();

                if (id == 0) {
                    // The new id is parsed from the last path segment of the returned URI; if
                    // insert returns null, id stays 0 and no tags are saved.
                    Uri taskUri = resolver.insert(uri, cv);
                    if (taskUri != null) {
                        id = Long.parseLong(taskUri.getLastPathSegment());
                    }
                } else {
                    uri = uri.buildUpon().appendPath("" + id).build();
                    resolver.update(uri, cv, null, null);
                }

                if (id != 0)
                    saveTagsToDevice(parent, id, task.mTags, tagIndex, true);
            }

        //PUSH LATEST DEVICE TASK CHANGES

            ArrayList<ParcelableEntity> modifiedDeviceModels = getModifiedTaskTemplates(resolver);

            ArrayList<ModelPIOTaskTemplate> add = new ArrayList<ModelPIOTaskTemplate>();
            ArrayList<ModelPIOTaskTemplate> update = new ArrayList<ModelPIOTaskTemplate>();
            ArrayList<String> delete = new ArrayList<String>();

            if (!firstSync) {
                ArrayList<String> deletedModels = getDeletedTaskTemplates(resolver);

                for (String uid : deletedModels)
                    delete.add(uid);
            }

            for (ParcelableEntity entity : modifiedDeviceModels) {

                ModelPIOTaskTemplate model = new ModelPIOTaskTemplate();
                // The parent's loadFromDevice decides whether the row counts as new, which picks
                // the add or update list.
                boolean isNew = model.loadFromDevice(parent, entity.getEntityValues(), true);

                if (isNew)
                    add.add(model);
                else
                    update.add(model);
            }

            // Deletions go out before additions and updates; each call carries the account id.
            PIONetUtils.deleteTaskTemplates(parent.mCtx, parent.mSessionInfo, delete, parent.mErrorContext, parent.mAccount.mId);
            PIONetUtils.addTaskTemplates(parent.mCtx, parent.mSessionInfo, add, parent.mErrorContext, parent.mAccount.mId);
            PIONetUtils.updateTaskTemplates(parent.mCtx, parent.mSessionInfo, update, parent.mErrorContext, parent.mAccount.mId);
    }

    /**
     * Covers the whole template table with no calendar filter. The entity iterator is closed after
     * every entity has been copied into the list.
     */
    public static ArrayList<ParcelableEntity> getModifiedTaskTemplates(ContentResolver resolver) {
        ArrayList<ParcelableEntity> result = new ArrayList<ParcelableEntity>();
        Cursor c = resolver.query(PIContract.PITaskTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter","true").build(), Utils.combine(PROJECTION_TASK, new String[]{"template_title"}), "dirty = 1 AND deleted = 0", null, null);
        if (c != null) {
            ParcelableEntityIterator iter = PIContract.PITaskTemplateEntity.newEntityIterator(c, null);
            while (iter.hasNext()) {
                ParcelableEntity entity = iter.next();
                result.add(entity);
            }
            iter.close();
        }
        return result;
    }

    /**
     * Returns sync ids of rows flagged deleted. Rows with a null sync id are skipped because there
     * is no server id to send.
     */
    public static ArrayList<String> getDeletedTaskTemplates(ContentResolver resolver) {
        ArrayList<String> result = new ArrayList<String>();
        Cursor c = resolver.query(PIContract.PITaskTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter","true").build(), new String[]{"_sync_id"}, "deleted = 1 AND _sync_id IS NOT NULL", null, null);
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
