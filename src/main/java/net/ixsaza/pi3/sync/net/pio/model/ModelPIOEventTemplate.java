/*
 * Converts event templates between server JSON, device ContentValues and the event template
 * content provider, and runs a two-way sync of them. The class builds on the event model and adds
 * a template title, plus tags, icon and color stored in template-specific columns.
 * syncEventTemplates first pulls templates changed since the account's last server change and
 * removes rows the server reports deleted. It then inserts or updates each fetched template, and
 * afterwards gathers dirty and deleted local rows and pushes them to the server as delete, add and
 * update batches. msUpdater builds the provider operations that store a server uid, clear the
 * dirty flag or remove a deleted row once a push has been made.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.json.PIJSONException;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Event model whose tags, icon and color go to template_* and eventColor columns, with a template
 * name kept apart from the event title.
 */
public class ModelPIOEventTemplate extends ModelPIOEvent {

    public static final String JSON_TEMPLATE_TITLE = "templateTitle";

    /**
     * Template name; falls back to mTitle when the server JSON lacks the key or the device column
     * is empty.
     */
    String mTemplateTitle;


    public ModelPIOEventTemplate() {
        super();
    }

    /**
     * super(obj) fills mTitle first, which is why the fallback below can copy it; a parse error is
     * only logged and leaves the field unset.
     */
    public ModelPIOEventTemplate(PIJSONObject obj) {
        super(obj);

        try {
            if (obj.has(JSON_TEMPLATE_TITLE))
                mTemplateTitle = obj.getString(JSON_TEMPLATE_TITLE);
            else
                mTemplateTitle = mTitle;
        } catch (Exception e) {
            Log.e("PIA3", "", e);
        }
    }

    public PIJSONObject toJson() {
        PIJSONObject out = super.toJson();
        try {
            out.put(JSON_TEMPLATE_TITLE, mTemplateTitle);
        }
        catch (Exception e) {
            Log.e("PIA3", "", e);
        }

        return out;
    }

    /**
     * Projects sync id before row id, matching the String key and Long value of the returned map;
     * SyncUtils builds the map and closes the cursor.
     */
    public static BiMap<String, Long> buildEventTemplateIndex(ContentResolver cr) {
        Cursor c = cr.query(PIContract.PIEventTemplates.CONTENT_URI, new String[] { "_sync_id", "_id" },
                            null, null, null);

        return SyncUtils.buildIndexAndCloseCursor(c);
    }

    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
        return msUpdater;
    }

    /**
     * Writes the event columns through the superclass, then adds the template title column.
     */
    public void saveToDevice(Context ctx, ContentValues values) {
        super.saveToDevice(ctx, values);
        values.put("template_title", mTemplateTitle);
    }

    /**
     * Maps each tag title to its device tag id through parent.mTagIndex; unknown titles are
     * dropped and unreadable entries are logged and skipped. Example: tags ["work", "x"] with only
     * "work" indexed as 7 store a list holding just 7.
     */
    public void saveExtraFieldsToDevice(PIOSyncEngine parent, ContentValues values) {
        ArrayList<Long> deviceTags = new ArrayList<Long>();

        if (mTags != null) {
            for (int i = 0 ; i < mTags.length() ; i++) {
                try {
                    String tagTitle = mTags.getString(i);
                    if (parent.mTagIndex.containsKey(tagTitle)) {
                        deviceTags.add(parent.mTagIndex.get(tagTitle));
                    }
                }
                catch (PIJSONException e) {
                    Log.e("PIA3", "", e);
                }
            }
        }

        values.put("template_tags", Utils.longArrayToString(deviceTags));
        values.put("template_icon", mIcon);
        values.put("eventColor", getDeviceColor(mColor));
    }

    /**
     * The superclass decides whether the row is new; the template fields are then read on top.
     * Tags are parsed from their stored string and mapped back to titles through
     * loadTagsFromDevice.
     */
    public boolean loadFromDevice(PIOSyncEngine parent, ContentValues values,
                               boolean fullProjection) {

        boolean isNew = super.loadFromDevice(parent, values, fullProjection);

        mTemplateTitle = values.getAsString("template_title");
        if (!TextUtils.isEmpty(mTitle) && TextUtils.isEmpty(mTemplateTitle))
            mTemplateTitle = mTitle;

        String tagStr = values.getAsString("template_tags");
        mTags = loadTagsFromDevice(parent, Utils.stringToArray(tagStr));
        mIcon = values.getAsString("template_icon");

        // getAsInteger returns null for a missing color, and unboxing null into an int would
        // throw, so the color is converted only when present.
        if (values.get("eventColor") != null) {
            int oldColor = values.getAsInteger("eventColor");
            mColor = getServerColor(oldColor);
        }


        return isNew;
    }

    public static void syncEventTemplates(PIOSyncEngine parent) {

        // Stores the engine's context in the static msCtx before any other step of this sync.
        msCtx = parent.mCtx;
        ContentResolver cr = parent.mCtx.getContentResolver();

        /**
         * Fetch modified event templates from server.
         */
        boolean firstSync = parent.mAccount.mLastServerChange == 0;

        ArrayList<ModelPIOEventTemplate> serverModified = PIONetUtils.getEventTemplates(parent.mCtx,
                                                                                     parent.mSessionInfo,
                                                                                     parent.mAccount.mLastServerChange,
                                                                                     parent.mErrorContext);

        if (!firstSync) {
            ArrayList<String> serverDeleted = PIONetUtils.getDeletedEventTemplates(parent.mCtx,
                                                                                parent.mSessionInfo,
                                                                                parent.mAccount.mLastServerChange,
                                                                                parent.mErrorContext);
            for (String uid : serverDeleted) {
                cr.delete(PIContract.PIEventTemplates.CONTENT_URI, "_sync_id = ?", new String[] { uid });
            }

        }

        /**
         * Merge in the event templates we received.
         */
        for (ModelPIOEventTemplate event : serverModified) {
            // Match by server id first. If there is none, fall back to a row with no sync id yet and
            // the same template title, so a same-named local template is updated rather than duplicated. An
            // id of 0 means no match and leads to an insert.
            Cursor c = cr.query(PIContract.PIEventTemplates.CONTENT_URI, new String[] { "_id" },
                                "_sync_id = ?",
                                new String[] { event.getUid() }, null);

            long id = 0;

            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    id = c.getLong(0);
                }
                else {
                    // The title fallback is tried only when the server sent or derived a template
                    // title.
                    if (event.mTemplateTitle != null) {
                        Cursor cByName = cr.query(PIContract.PIEventTemplates.CONTENT_URI,
                                                  new String[] { "_id" },
                                                  "template_title=? AND _sync_id IS NULL",
                                                  new String[] { event.mTemplateTitle }, null);
                        if (cByName != null) {
                            if (cByName.getCount() > 0) {
                                cByName.moveToFirst();
                                id = cByName.getLong(0);
                            }
                            cByName.close();
                        }
                    }
                }
                c.close();
            }

            ContentValues values = new ContentValues();
            event.saveToDevice(parent.mCtx, values);
            event.saveExtraFieldsToDevice(parent, values);
            // calendar_id is put only when the event's calendar uid is known in the engine's
            // calendar index; otherwise the values carry no calendar column.
            if (parent.mCalendarIndex.containsKey(event.mCalendarUid))
                values.put("calendar_id", parent.mCalendarIndex.get(event.mCalendarUid));

            // Marks the write as coming from the sync adapter through a URI parameter the provider
            // can read.
            Uri writeUri = PIContract.PIEventTemplates.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .build();

            // For an insert, the new row id comes from the returned URI's last segment; for
            // example, a URI ending in /42 gives 42.
            if (id == 0) {
                Uri taskUri = cr.insert(writeUri, values);
                if (taskUri != null)
                    id = Long.parseLong(taskUri.getLastPathSegment());
            }
            else {
                // An update targets the single matched row by appending its id to the URI.
                writeUri = writeUri.buildUpon().appendPath(id + "").build();
                cr.update(writeUri, values, null, null);
            }

        }


        /**
         * Push modified local event templates to server.
         */

        ArrayList<ParcelableEntity> deviceModified = getModifiedEventTemplates(cr);

        // Local changes are sorted into three lists so each kind goes to the server in its own
        // call.
        ArrayList<ModelPIOEventTemplate> newItems = new ArrayList<>();
        ArrayList<ModelPIOEventTemplate> updatedItems = new ArrayList<>();
        ArrayList<String> deletedItems = new ArrayList<>();

        if (!firstSync) {
            ArrayList<String> deviceDeleted = getDeletedEventTemplates(cr);
            for (String uid : deviceDeleted) {
                deletedItems.add(uid);
            }
        }

        for (ParcelableEntity event : deviceModified) {
            ModelPIOEventTemplate serverModel = new ModelPIOEventTemplate();
            // isNew is true for a row with no server uid yet; such rows are sent as additions, all
            // others as updates.
            boolean isNew = serverModel.loadFromDevice(parent, event.getEntityValues(), true);

            // Reverse lookup in the calendar BiMap turns the row's calendar_id back into the
            // server calendar uid.
            serverModel.mCalendarUid = parent.mCalendarIndex.getKeyByValue(event.getEntityValues().getAsLong("calendar_id"));

            if (isNew) {
                newItems.add(serverModel);
            }
            else {
                updatedItems.add(serverModel);
            }
        }

        // Deletions are sent first, then additions, then updates.
        PIONetUtils.deleteEventTemplates(parent.mCtx, parent.mSessionInfo, deletedItems, parent.mErrorContext, parent.mAccount.mId);
        PIONetUtils.addEventTemplates(parent.mCtx, parent.mSessionInfo, newItems, parent.mErrorContext, parent.mAccount.mId);
        PIONetUtils.updateEventTemplates(parent.mCtx, parent.mSessionInfo, updatedItems, parent.mErrorContext, parent.mAccount.mId);

    }

    /**
     * Returns rows that are dirty and not deleted, with the event projection plus the four
     * template columns, each wrapped as an entity. A null cursor gives an empty list.
     */
    public static ArrayList<ParcelableEntity> getModifiedEventTemplates(ContentResolver cr) {

        ArrayList<ParcelableEntity> models = new ArrayList<>();

        Cursor c = cr.query(PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
                Utils.combine(new String[][] { PROJECTION_EVENT,
                        {
                                "template_title",
                                "template_icon",
                                "template_tags",
                                "eventColor"}} ),
                "dirty = 1 AND deleted = 0", null, null);


        if (c != null) {
            ParcelableEntityIterator i = PIContract.PIEventTemplateEntity.newEntityIterator(c, null);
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
     * Only rows flagged deleted that already have a sync id are returned, because the server
     * delete is keyed by that uid and a never-pushed row has none.
     */
    public static ArrayList<String> getDeletedEventTemplates(ContentResolver cr) {
        ArrayList<String> models = new ArrayList<>();

        Cursor c = cr.query(PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
                new String[] { "_sync_id" }, "deleted = 1 AND _sync_id IS NOT NULL", null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    models.add(c.getString(0));
                } while (c.moveToNext());
            }

            c.close();

            return models;
        }
        return models;
    }

    /**
     * Operations applied after a push to bring local rows in line with the server.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {

        // Writes the server uid into the local row named by mLocalId and clears dirty, so later
        // pulls match the row by sync id and it is no longer listed as modified.
        public ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel model) {
            Uri writeUri = PIContract.PIEventTemplates.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendPath(model.mLocalId + "")
                    .build();

            return ContentProviderOperation.newUpdate(writeUri).withValue("_sync_id", model.mUid)
                    .withValue("dirty", 0)
                    .build();
        }

        // An updated row already has its sync id, so only the dirty flag is cleared.
        public ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel model) {
            Uri writeUri = PIContract.PIEventTemplates.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendPath(model.mLocalId + "")
                    .build();

            return ContentProviderOperation.newUpdate(writeUri).withValue("dirty", 0)
                    .build();

        }

        // Removes only a row that is still flagged deleted with this sync id; a row no longer
        // flagged deleted is left in place.
        public ContentProviderOperation getDeletedOperation(long accountId, String uid) {
            Uri writeUri = PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            return ContentProviderOperation.newDelete(writeUri)
                    .withSelection("deleted=1 AND _sync_id=?", new String[] { uid }).build();
        }

        // Provider authority the built operations target.
        public String getAuthority() {
            return "net.ixsaza.pi3.data";
        }
    };
}
