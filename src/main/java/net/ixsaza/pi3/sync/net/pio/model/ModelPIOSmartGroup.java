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

import net.ixsaza.pi3.data.model.ModelSmartGroup;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

import org.json.JSONObject;

/**
 * The smart group which is sent over the wire to the server
 */
public class ModelPIOSmartGroup extends BasePIOModel {
    /**
     * JSON name for title
     */
    public static final String JSON_TITLE = "title";
    /**
     * JSON name for entity type
     */
    public static final String JSON_ENTITY_NAME = "entityName";
    /**
     * JSON value for tasks
     */
    public static final String JSON_ENTITY_NAME_TASK = "Task";
    /**
     * JSON name for the json predicate
     */
    public static final String JSON_PREDICATE = "predicate";
    /**
     * JSON name for the icon
     */
    public static final String JSON_ICON = "icon";
    /**
     * A static content provider operation creator which can do the updates for us
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater =
        new PIONetUtils.ContentProviderOperationCreator() {
            // Runs after the server accepts a new smart group. It writes the model's uid into
            // _sync_id, which is how a "PIA_" uid made in loadFromDevice reaches the row. It also
            // clears dirty so the next pass does not send the group again.
            @Override
            public ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel update) {
                // build this uri for updating
                Uri syncUri =
                    PIContract.PISmartGroups.CONTENT_URI.buildUpon()
                        .appendQueryParameter("caller_is_syncadapter", "true")
                        .appendPath("" + update.mLocalId)
                        .build();

                // create the operation and send it back
                return ContentProviderOperation.newUpdate(syncUri)
                    // set the new sync id
                    .withValue("_sync_id", update.mUid)
                    // no longer dirty
                    .withValue("dirty", 0)
                    .build();
            }

            // The row already has its sync id, so an update only clears dirty. The row is found by
            // its local id, not its sync id.
            @Override
            public ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel update) {
                // build this uri for updating
                Uri syncUri =
                    PIContract.PISmartGroups.CONTENT_URI.buildUpon()
                        .appendQueryParameter("caller_is_syncadapter", "true")
                        .appendPath("" + update.mLocalId)
                        .build();

                // create the operation and send it back
                return ContentProviderOperation.newUpdate(syncUri)
                    // no longer dirty
                    .withValue("dirty", 0)
                    .build();
            }

            // The delete is keyed by sync id and only matches rows already flagged deleted=1. A
            // row with the same sync id that is not marked deleted is left in place.
            @Override
            public ContentProviderOperation getDeletedOperation(long accountId, String sync) {
                // build this uri for updating
                Uri syncUri =
                    PIContract.PISmartGroups.CONTENT_URI.buildUpon()
                        .appendQueryParameter("caller_is_syncadapter", "true")
                        .build();

                // create the operation and send it back
                return ContentProviderOperation.newDelete(syncUri)
                    // where clause matches deleted rows having this sync id
                    .withSelection("deleted=1 AND _sync_id=?", new String[] { sync })
                    .build();
            }

            @Override
            public String getAuthority() {
                // This is the authority returned alongside these operations. It has to be the
                // authority of the PISmartGroups URIs built above.
                return "net.ixsaza.pi3.data";
            }
        };
    /**
     * The title of the smart group
     */
    String mTitle;
    /**
     * The json based predicate for the smart group
     */
    String mPredicate;
    /**
     * The name of the icon
     */
    String mIcon;

    /**
     * Access the title
     *
     * @return the title of this smart group
     */
    public String getTitle() {
        return mTitle;
    }

    /* (non-Javadoc)
     * @see net.ixsaza.pi3.sync.net.pio.model.BasePIOModel#getLogType()
     */
    @Override
    public String getLogType() {
        return "smartGroup";
    }

    /* (non-Javadoc)
     * @see net.ixsaza.pi3.sync.net.pio.model.BasePIOModel#getLogName()
     */
    @Override
    public String getLogName() {
        // This can be null when the server JSON had no title.
        return mTitle;
    }

    /**
     * Construct a smart group
     */
    public ModelPIOSmartGroup() {
    }

    /**
     * Construct a smart group
     *
     *
     * @param json The json to decode
     */
    public ModelPIOSmartGroup(PIJSONObject json) {
        // construct our super
        super(json);

        // grab the data
        try {
            // title
            if (json.has(JSON_TITLE))
                mTitle = json.getString(JSON_TITLE);

            // predicate
            if (json.has(JSON_PREDICATE))
                mPredicate = json.getJSONObject(JSON_PREDICATE).toString();

            // icon
            if (json.has(JSON_ICON))
                mIcon = json.getString(JSON_ICON);
        } catch (Exception e) {
            // Parse errors are logged and swallowed. Fields read before the failure keep their
            // values, later ones stay null, and the partly filled model is still used. The
            // predicate is kept as the nested object's string form.
            Log.e("PIA3", "", e);
        }
    }

    /* (non-Javadoc)
     * @see net.ixsaza.pi3.sync.net.pio.model.BasePIOModel#toJson()
     */
    @Override
    public PIJSONObject toJson() {
        // get our super's object
        PIJSONObject json = super.toJson();

        // store the data
        try {
            // title
            json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);

            // entity
            json.put(JSON_ENTITY_NAME, JSON_ENTITY_NAME_TASK);

            // predicate
            if (mPredicate != null)
                json.put(JSON_PREDICATE, new PIJSONObject(mPredicate));

            // icon
            json.put(JSON_ICON, mIcon);
        } catch (Exception e) {
            // A failure at any put is only logged. Keys put before it remain and the object is
            // still returned. An empty title is sent as "...", and entityName is always "Task".
            Log.e("PIA3", "", e);
        }

        // return the json
        return json;
    }

    /**
     * Access the content provider operation creator which can create operations to update the device with requisit
     * sync ids
     *
     * @return The static content provider operation creator singleton
     */
    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
        // This is one shared instance. It keeps no state and works only from the arguments of each
        // call.
        return msUpdater;
    }

    /**
     * Save this smart group to the device. Sync id, title, predicate and icon are saved. <br>
     * <br>
     * Note: the model must already have a sync id.
     *
     * @param cv The content values to save to
     */
    public void saveToDevice(ContentValues cv, PIOSyncEngine parent) {
        // store the sync id
        cv.put("_sync_id", mUid);

        // the title
        cv.put("title", mTitle);

        // now convert our predicate over
        int completed = ModelSmartGroup.getCompPredicate(mPredicate);
        // The stored predicate is split in two. The completed part passes through unchanged; only
        // the remaining rule is parsed and mapped, and assemblePredicates joins the two again.
        String other = ModelSmartGroup.getOtherPredicate(mPredicate);
        ModelSmartGroup.PredicateOrList list = ModelSmartGroup.parseRule(other);
        // This maps server context and folder ids to device ids through the parent's indexes, so
        // those indexes have to be filled before smart groups are synced.
        list.convertServerToDevice(parent.mContextIndex, parent.mFolderIndex);
        // A null result means no rule is left. The column is then written as NULL, which drops the
        // completed part as well.
        JSONObject jsonList = list.toJson();

        // if we have a predicate
        if (jsonList == null) {
            // no predicate
            cv.putNull("predicate");
        } else {
            // assemble the predicate
            cv.put("predicate", ModelSmartGroup.assemblePredicates(completed, jsonList.toString()));
        }

        // the smart group icon
        cv.put("icon", mIcon);

        // no longer dirty
        cv.put("dirty", 0);
    }

    /**
     * Load this smart group from device content values. Ids, title, predicate and icon will be set, if available in
     * these content values. If no sync id exists a new uuid will be created for the device.
     *
     * @param cv The content values from the device
     *
     * @return true If this smart group is new to our server
     */
    public boolean loadFromDevice(ContentValues cv, PIOSyncEngine parent) {
        // The fields come from PROJECTION_SG: _id, _sync_id, title, predicate and icon. Dirty and
        // deleted are not read here.
        mLocalId = cv.getAsLong("_id");
        // A null or empty sync id marks the group as never synced. It then gets "PIA_" plus a
        // random UUID, 4 + 36 = 40 characters.
        mUid = cv.getAsString("_sync_id");

        // if the sync id isn't available this is the first time this smart group has been synced
        boolean isNew = TextUtils.isEmpty(mUid);

        // if it is new
        if (isNew) {
            // create a uuid
            mUid = "PIA_" + UUID.randomUUID().toString();
        }

        // the title
        mTitle = cv.getAsString("title");

        // grab the json text
        mPredicate = cv.getAsString("predicate");

        // now convert our predicate over
        int completed = ModelSmartGroup.getCompPredicate(mPredicate);
        String other = ModelSmartGroup.getOtherPredicate(mPredicate);
        ModelSmartGroup.PredicateOrList list = ModelSmartGroup.parseRule(other);
        // This is the reverse mapping, from device ids to server ids. mPredicate is overwritten
        // with the converted text, so after loading the model never holds the raw device
        // predicate.
        list.convertDeviceToServer(parent.mContextIndex, parent.mFolderIndex);
        JSONObject jsonList = list.toJson();

        // if we have a predicate
        if (jsonList == null) {
            // no predicate
            mPredicate = null;
        } else {
            // assemble the predicate
            mPredicate = ModelSmartGroup.assemblePredicates(completed, jsonList.toString());
        }

        // the smart group icon
        mIcon = cv.getAsString("icon");

        // return if this smart group is new
        return isNew;
    }

    /**
     * One full sync of smart groups between server and device
     *
     * @param parent The sync adapter
     */
    public static void syncSmartGroups(PIOSyncEngine parent) {
        // get the content resolver
        ContentResolver cr = parent.mCtx.getContentResolver();

        // detect the first time sync
        boolean firstSync = (parent.mAccount.mLastServerChange == 0);

        // start by requesting all changed smart groups from the server
        ArrayList<ModelPIOSmartGroup> serverModified =
            PIONetUtils.getSmartGroups(parent.mCtx, parent.mSessionInfo,
                parent.mAccount.mLastServerChange, parent.mErrorContext);

        // if this is not the first sync
        if (!firstSync) {
            // next get a list of all smart groups deleted on the server
            ArrayList<String> serverDeleted =
                PIONetUtils.getDeletedSmartGroups(parent.mCtx, parent.mSessionInfo,
                    parent.mAccount.mLastServerChange, parent.mErrorContext);

            // delete all of these
            for (String uid : serverDeleted)
                cr.delete(PIContract.PISmartGroups.CONTENT_URI, "_sync_id = ?", new String[] { uid });
        }

        // now update all modified smart groups in the device
        for (ModelPIOSmartGroup context : serverModified) {
            // holder for the local id
            long id = 0;

            // look for this smart group on the device
            Cursor c =
                cr.query(PIContract.PISmartGroups.CONTENT_URI,
                    new String[] { "_id" }, "_sync_id = ?", new String[] { context.getUid() }, null);
            // A null cursor counts as not found, which leads to an insert.
            if (c != null) {
                // if one exists
                if (c.getCount() > 0) {
                    // get the local id
                    c.moveToFirst();
                    // If several rows share the sync id, only the first row's id is used.
                    id = c.getLong(0);
                }

                // close
                c.close();
            }

            // grab the content values
            ContentValues cv = new ContentValues();
            // saveToDevice sets dirty=0, so rows written from the server are not picked up again
            // by getModifiedSmartGroups below. A group changed on both sides therefore ends up
            // with the server version, and the local edit is not sent.
            context.saveToDevice(cv, parent);

            // build the sync write uri
            Uri writeUri =
                PIContract.PISmartGroups.CONTENT_URI.buildUpon().appendQueryParameter(
                    "caller_is_syncadapter", "true").build();

            // if there is not an id, add it
            if (id == 0) {
                // simply add it
                cr.insert(writeUri, cv);
            } else {
                // specify the id 
                writeUri =
                    writeUri.buildUpon().appendPath("" + id).build();
                // now update this smart group
                cr.update(writeUri, cv, null, null);
            }
        }

        // next grab all smart groups from the device which have been
        // changed or added
        ArrayList<ParcelableEntity> deviceModified = getModifiedSmartGroups(cr, PROJECTION_SG);

        // define the lists for each entity of syncing
        ArrayList<ModelPIOSmartGroup> newItems = new ArrayList<ModelPIOSmartGroup>();
        // A device group lands here only if it already had a sync id. Ones that get a fresh uid go
        // to newItems.
        ArrayList<ModelPIOSmartGroup> updatedItems = new ArrayList<ModelPIOSmartGroup>();
        // This stays empty on the first sync, because device deletions are only collected when
        // mLastServerChange is not 0.
        ArrayList<String> deletedItems = new ArrayList<String>();
        // now fill the above lists from the content resolver stuffs

        // run through all deleted items ( only if this is not the first sync )
        if (!firstSync) {
            // load all deleted smart groups
            ArrayList<String> deviceDeleted = getDeletedSmartGroups(cr);

            // add all of these to the list
            for (String uid : deviceDeleted)
                deletedItems.add(uid);
        }

        // run through all the ones that were modified by the previous query
        for (ParcelableEntity item : deviceModified) {
            // make a new model
            ModelPIOSmartGroup model = new ModelPIOSmartGroup();

            // load it with the entity
            boolean isNew = model.loadFromDevice(item.getEntityValues(), parent);

            // and store it in the appropriate list
            if (isNew)
                newItems.add(model);
            else
                updatedItems.add(model);
        }

        // update any items we can on the server
        PIONetUtils.deleteSmartGroups(parent.mCtx, parent.mSessionInfo,
            deletedItems, parent.mErrorContext, parent.mAccount.mId);
        // Pushes run in the order deletes, adds, then updates. Each list may be empty.
        PIONetUtils.addSmartGroups(parent.mCtx, parent.mSessionInfo, newItems,
            parent.mErrorContext, parent.mAccount.mId);
        PIONetUtils.updateSmartGroups(parent.mCtx, parent.mSessionInfo,
            updatedItems, parent.mErrorContext, parent.mAccount.mId);
    }

    /**
     * The projection used to access the smart group data for syncs
     */
    public static final String[] PROJECTION_SG =
        new String[] { "_id", "_sync_id", "title", "predicate", "icon" };

    /**
     * Access a list of any smart groups on the device that have been modified and thus need to be updated on the
     * server.
     *
     * @param resolver the content resolver
     * @return a list of updated smart group entities which were modified on the device
     */
    public static ArrayList<ParcelableEntity> getModifiedSmartGroups(
        ContentResolver resolver, String[] projection) {
        // make the uri for accessing the smart group list
        Uri projUri =
            PIContract.PISmartGroups.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true").build();

        // the list of all smart groups to be returned
        ArrayList<ParcelableEntity> models =
            new ArrayList<ParcelableEntity>();

        // access all of the smart groups from the device modified
        Cursor c =
            resolver.query(projUri, projection, "dirty = 1 AND deleted = 0", null, null);
        // Only rows with dirty=1 and deleted=0 are taken. A row that is both dirty and deleted is
        // reported by getDeletedSmartGroups instead. A null cursor gives an empty list.
        if (c != null) {
            // create an iterator from this cursor
            ParcelableEntityIterator i =
                PIContract.PISmartGroupEntity.newEntityIterator(c);

            // run through the smart groups
            while (i.hasNext()) {
                ParcelableEntity entity = i.next();

                // add this to the list
                models.add(entity);
            }

            // close the iterator
            i.close();
        }

        // return the list
        return models;
    }

    /**
     * Access a list of smart group sync ids for all smart groups that were deleted on the device side. All sync ids
     * here should be deleted on the server.
     *
     * @param resolver the content resolver
     * @return a list of sync ids for all smart groups that were deleted on the device
     */
    public static ArrayList<String> getDeletedSmartGroups(
        ContentResolver resolver) {
        // make the uri for accessing the smart group list
        Uri projUri =
            PIContract.PISmartGroups.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true").build();

        // the list of all smart groups to be returned
        ArrayList<String> models =
            new ArrayList<String>();

        // access all of the smart groups deleted on the device
        Cursor c =
            resolver.query(projUri, new String[] { "_sync_id" },
                "deleted = 1 AND _sync_id IS NOT NULL", null, null);
        // Only rows that ever got a sync id are reported. A group created and deleted on the
        // device between syncs has a null _sync_id and is never sent to the server. An empty
        // cursor fails moveToFirst and gives an empty list.
        if (c != null) {
            // if any exist
            if (c.moveToFirst()) {
                // run through all of the smart groups
                do {
                    // add this sync id to the list
                    models.add(c.getString(0));
                } while (c.moveToNext());
            }

            // close the cursor
            c.close();
        }

        // return the list
        return models;
    }
}
