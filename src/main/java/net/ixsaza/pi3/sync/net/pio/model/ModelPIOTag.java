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
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * The tag which is sent over the wire to the server
 */
public class ModelPIOTag extends BasePIOModel {
    /**
     * JSON name for title
     */
    public static final String JSON_TITLE = "title";
    /**
     * JSON name for the icon
     */
    public static final String JSON_ICON = "icon";
    /**
     * JSON name for the color
     */
    public static final String JSON_COLOR = "color";
    /**
     * A static content provider operation creator which can do the updates for us
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater =
        new PIONetUtils.ContentProviderOperationCreator() {
            // This works like the smart group creator, except every tag URI also carries the
            // account_id of the account being synced. The uid written here is the one the model
            // held when it was sent.
            @Override
            public ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel update) {
                // build this uri for updating
                Uri syncUri =
                    PIContract.PITags.CONTENT_URI.buildUpon()
                        .appendQueryParameter("caller_is_syncadapter", "true")
                        .appendQueryParameter("account_id", "" + accountId)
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

            // Only dirty is cleared. The row is addressed by local id within the account.
            @Override
            public ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel update) {
                // build this uri for updating
                Uri syncUri =
                    PIContract.PITags.CONTENT_URI.buildUpon()
                        .appendQueryParameter("caller_is_syncadapter", "true")
                        .appendQueryParameter("account_id", "" + accountId)
                        .appendPath("" + update.mLocalId)
                        .build();

                // create the operation and send it back
                return ContentProviderOperation.newUpdate(syncUri)
                    // no longer dirty
                    .withValue("dirty", 0)
                    .build();
            }

            // The row is matched by sync id, and only if it is already flagged deleted=1.
            @Override
            public ContentProviderOperation getDeletedOperation(long accountId, String sync) {
                // build this uri for updating
                Uri syncUri =
                    PIContract.PITags.CONTENT_URI.buildUpon()
                        .appendQueryParameter("caller_is_syncadapter", "true")
                        .appendQueryParameter("account_id", "" + accountId)
                        .build();

                // create the operation and send it back
                return ContentProviderOperation.newDelete(syncUri)
                    // where clause matches deleted rows having this sync id
                    .withSelection("deleted=1 AND _sync_id=?", new String[] { sync })
                    .build();
            }

            @Override
            public String getAuthority() {
                // This has to be the authority of the PITags URIs built above.
                return "net.ixsaza.pi3.data";
            }
        };
    /**
     * The title of the tag
     */
    String mTitle;
    /**
     * The name of the icon
     */
    String mIcon;
    /**
     * The name of the color
     */
    String mColor;

    /**
     * Access the title
     *
     * @return the title of this tag
     */
    public String getTitle() {
        return mTitle;
    }

    /* (non-Javadoc)
     * @see net.ixsaza.pi3.sync.net.pio.model.BasePIOModel#getLogType()
     */
    @Override
    public String getLogType() {
        return "tag";
    }

    /* (non-Javadoc)
     * @see net.ixsaza.pi3.sync.net.pio.model.BasePIOModel#getLogName()
     */
    @Override
    public String getLogName() {
        return mTitle;
    }

    /**
     * Construct a tag
     */
    public ModelPIOTag() {
    }

    /**
     * Construct a tag
     *
     * @param json The json to decode
     */
    public ModelPIOTag(PIJSONObject json) {
        // construct our super
        super(json);

        // grab the data
        try {
            // title
            if (json.has(JSON_TITLE))
                mTitle = json.getString(JSON_TITLE);

            // color name
            if (json.has(JSON_COLOR))
                mColor = json.getString(JSON_COLOR);

            // icon name
            if (json.has(JSON_ICON))
                mIcon = PIOUtils.iconServerToDevice(json.getString(JSON_ICON));
        } catch (Exception e) {
            // The icon is turned into its device form as soon as it is parsed. The color stays in
            // server form until saveToDevice maps it with getDeviceColor. Parse errors are logged
            // and leave the remaining fields null.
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

            // color
            json.put(JSON_COLOR, mColor);

            // icon
            json.put(JSON_ICON, mIcon);
        } catch (Exception e) {
            // mColor here is already in server form, since loadFromDevice maps the device integer
            // with getServerColor. An empty title is sent as "...". A failed put is only logged.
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
        // This is one shared, stateless instance used for every account. The account id comes in
        // with each call.
        return msUpdater;
    }

    /**
     * Save this tag to the device. Sync id, title, icon and color are saved. <br>
     * <br>
     * Note: the model must already have a sync id.
     *
     * @param cv The content values to save to
     */
    public void saveToDevice(ContentValues cv) {
        // store the sync id
        cv.put("_sync_id", mUid);

        // the title
        cv.put("tag_title", mTitle);

        // the tag icon
        cv.put("tag_icon", mIcon);

        // the tag color
        cv.put("tag_color", getDeviceColor(mColor));

        // no longer dirty
        cv.put("dirty", 0);
    }

    /**
     * Load this tag from device content values. Ids, title, icon and color will be set, if available in these content
     * values. If no sync id exists a new uuid will be created for the device.
     *
     * @param cv The content values from the device
     *
     * @return true If this tag is new to our server
     */
    public boolean loadFromDevice(ContentValues cv) {
        // Device column names differ from the JSON names: tag_title, tag_icon and tag_color.
        mLocalId = cv.getAsLong("_id");
        // A null or empty sync id marks the tag as new. It then gets a 40-character "PIA_" + UUID
        // uid.
        mUid = cv.getAsString("_sync_id");

        // if the sync id isn't available this is the first time this tag has been synced
        boolean isNew = TextUtils.isEmpty(mUid);

        // if it is new
        if (isNew) {
            // create a uuid
            mUid = "PIA_" + UUID.randomUUID().toString();
        }

        // the title
        mTitle = cv.getAsString("tag_title");

        // the tag icon
        mIcon = cv.getAsString("tag_icon");

        // the tag color
        mColor = getServerColor(cv.getAsInteger("tag_color"));

        // return if this tag is new
        return isNew;
    }

    /**
     * One full sync of tags between server and device
     *
     * @param parent The sync adapter
     */
    public static void syncTags(PIOSyncEngine parent) {
        // get the content resolver
        ContentResolver cr = parent.mCtx.getContentResolver();

        // detect the first time sync
        boolean firstSync = (parent.mAccount.mLastServerChange == 0);

        // start by requesting all changed tags from the server
        ArrayList<ModelPIOTag> serverModified =
            PIONetUtils.getTags(parent.mCtx, parent.mSessionInfo,
                parent.mAccount.mLastServerChange, parent.mErrorContext);

        // if this is not the first sync
        if (!firstSync) {
            // next get a list of all tags deleted on the server
            ArrayList<String> serverDeleted =
                PIONetUtils.getDeletedTags(parent.mCtx, parent.mSessionInfo,
                    parent.mAccount.mLastServerChange, parent.mErrorContext);

            // and end this session
            parent.endSession(serverDeleted);

            // delete all of these
            for (String uid : serverDeleted)
                cr.delete(PIContract.PITags.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendQueryParameter("account_id", "" + parent.mAccount.mId)
                    .build(), "_sync_id=?", new String[] { uid });
        }

        // and end this session
        parent.endSession(serverModified);

        // now update all modified tags in the device
        for (ModelPIOTag tag : serverModified) {
            // if there is no title
            if (tag.getTitle() == null)
                // skip this one 
                continue;

            // holder for the local id
            long tagId = 0;

            // look for this tag on the device
            Cursor c =
                cr.query(PIContract.PITags.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendQueryParameter("account_id", "" + parent.mAccount.mId)
                    .build(),
                    new String[] { "_id" }, "_sync_id=?",
                    new String[] { tag.mUid }, null);
            // The tag is looked up first by sync id, then by exact title. A title match adopts the
            // existing local row and gives it the server's sync id, so no second tag with the same
            // name is inserted.
            if (c != null) {
                // if there is a tag with this sync id
                if (c.moveToFirst()) {
                    // get the local id
                    tagId = c.getLong(0);
                } else {
                    // try and find a tag with the same name
                    Cursor cByName =
                        cr.query(PIContract.PITags.CONTENT_URI.buildUpon()
                            .appendQueryParameter("caller_is_syncadapter", "true")
                            .appendQueryParameter("account_id", "" + parent.mAccount.mId)
                            .build(), new String[] { "_id" }, "tag_title=?",
                            new String[] { tag.getTitle() }, null);
                    // When several tags share the title, the first row returned wins. A null or
                    // empty cursor leaves tagId at 0, so the tag is inserted.
                    if (cByName != null) {
                        // if we have one
                        if (cByName.moveToFirst()) {
                            // get the local id
                            tagId = cByName.getLong(0);
                        }

                        // close the cursor
                        cByName.close();
                    }
                }

                // close
                c.close();
            }

            // grab the content values
            ContentValues cv = new ContentValues();
            // Tags without a title were skipped above, so tag_title is never written as null here.
            // dirty=0 keeps this row out of the device-modified query that follows, so the server
            // version wins for tags changed on both sides.
            tag.saveToDevice(cv);

            // build the sync write uri
            Uri writeUri =
                PIContract.PITags.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendQueryParameter("account_id", "" + parent.mAccount.mId)
                    .build();

            // if there is not a tag id
            if (tagId == 0) {
                // simply add it
                Uri idUri = cr.insert(writeUri, cv);

                // parse the new local id
                Long.parseLong(idUri.getLastPathSegment());
            } else {
                // add the tag id to the write
                writeUri = writeUri.buildUpon().appendPath("" + tagId).build();

                // now update this tag
                cr.update(writeUri, cv, null, null);
            }
        }

        // next grab all tags from the device which have been
        // changed or added
        ArrayList<ParcelableEntity> deviceModified = SyncUtils.getModifiedTags(cr, parent.mAccount.mId);

        // define the lists for each entity of syncing
        ArrayList<ModelPIOTag> newItems = new ArrayList<ModelPIOTag>();
        // Only tags that already had a sync id go here. Tags given a fresh uid in loadFromDevice
        // go to newItems.
        ArrayList<ModelPIOTag> updatedItems = new ArrayList<ModelPIOTag>();
        // This stays empty on the first sync, because device deletions are collected only when
        // mLastServerChange is not 0.
        ArrayList<String> deletedItems = new ArrayList<String>();
        // now fill the above lists from the content resolver stuffs

        // run through all deleted items ( only if this is not the first sync )
        if (!firstSync) {
            // load all deleted tags
            ArrayList<String> deviceDeleted = SyncUtils.getDeletedTags(cr, parent.mAccount.mId);

            // add all of these to the list
            for (String uid : deviceDeleted)
                deletedItems.add(uid);
        }

        // run through all the ones that were modified by the previous query
        for (ParcelableEntity item : deviceModified) {
            // make a new model
            ModelPIOTag model = new ModelPIOTag();

            // load it with the entity
            boolean isNew = model.loadFromDevice(item.getEntityValues());

            // and store it in the appropriate list
            if (isNew)
                newItems.add(model);
            else
                updatedItems.add(model);
        }

        // start the session
        parent.startSession();

        // update any items we can on the server
        PIONetUtils.deleteTags(parent.mCtx, parent.mSessionInfo,
            deletedItems, parent.mErrorContext, parent.mAccount.mId);
        // Adds run after deletes and before updates. The uids of new tags reach the device rows
        // through getCreatedOperation, which writes mUid into _sync_id.
        PIONetUtils.addTags(parent.mCtx, parent.mSessionInfo, newItems,
            parent.mErrorContext, parent.mAccount.mId);
        PIONetUtils.updateTags(parent.mCtx, parent.mSessionInfo,
            updatedItems, parent.mErrorContext, parent.mAccount.mId);
    }
}
