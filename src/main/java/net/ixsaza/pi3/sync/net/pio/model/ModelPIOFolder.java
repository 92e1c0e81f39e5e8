/*
 * Converts task folders between server JSON, device ContentValues and the folder content provider,
 * and syncs them both ways for one account. syncFolders pulls folders changed since the account's
 * last server change, deletes rows the server reports removed, then inserts or updates each
 * fetched folder, matching by sync id and then by title. It next gathers modified and deleted
 * local folders and pushes them as delete, add and update batches. Every folder query and delete
 * is limited to the account's folder_account_id, and msUpdater builds the operations that record
 * server uids and clear dirty flags after a push.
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
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Folder model carrying title, sequence, completion time and type, stored in folder_* columns of
 * the folder provider.
 */
public class ModelPIOFolder extends BasePIOModel {

    public static final String JSON_TITLE = "title";
    public static final String JSON_SEQ = "seq";
    public static final String JSON_COMPLETED = "compDate";
    public static final String JSON_TYPE = "type";


    String mTitle;
    /**
     * Ordering value, sent and stored as-is.
     */
    int mSeq;
    /**
     * Completion time as a long; converted to and from the server's string form by PIOUtils.
     */
    long mCompleted;
    int mType;

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getLogType() {
        return "folder";
    }

    @Override
    public String getLogName() {
        return mTitle;
    }

    public ModelPIOFolder() {
    }

    /**
     * Reads only keys that are present; a parse error stops the remaining keys, which keep their
     * defaults of null or 0, and is only logged.
     */
    public ModelPIOFolder(PIJSONObject obj) {
        super(obj);

        try {
            if (obj.has(JSON_TITLE)) {
                mTitle = obj.getString(JSON_TITLE);
            }
            if (obj.has(JSON_SEQ))
                mSeq = obj.getInt(JSON_SEQ);
            if (obj.has(JSON_COMPLETED))
                mCompleted = PIOUtils.stringToDate(obj.getString(JSON_COMPLETED));
            if (obj.has(JSON_TYPE)) {
                mType = obj.getInt(JSON_TYPE);
            }

        } catch (Exception e) {
            Log.e("PIA3", "", e);
        }
    }

    /**
     * An empty or null title is sent as "...", so the server always receives a non-empty title.
     */
    public PIJSONObject toJson() {
        PIJSONObject out = super.toJson();
        try {
            out.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
            out.put(JSON_SEQ, mSeq);
            out.put(JSON_COMPLETED, PIOUtils.dateToString(mCompleted));
            out.put(JSON_TYPE, mType);
        } catch (Exception e) {
            Log.e("PIA3", "", e);
        }

        return out;
    }

    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
        return msUpdater;
    }

    /**
     * Writes the server fields with dirty set to 0, marking a row written from server data as
     * matching the server.
     */
    public void saveToDevice(ContentValues values) {
        values.put("_sync_id", mUid);
        values.put("folder_title", mTitle);
        values.put("seq", mSeq);
        values.put("completed", mCompleted);
        values.put("folder_type", mType);
        values.put("dirty", 0);
    }

    /**
     * Expects values holding every PROJECTION_FOLDER column. A missing or empty sync id marks the
     * folder as new and gives it a fresh "PIA_" plus random UUID uid, which the created operation
     * later writes into _sync_id.
     */
    public boolean loadFromDevice(ContentValues values) {

        this.mLocalId = values.getAsLong("_id");
        this.mUid = values.getAsString("_sync_id");
        boolean isNew = TextUtils.isEmpty(this.mUid);
        if (isNew) {
            this.mUid = "PIA_" + UUID.randomUUID().toString();
        }
        this.mTitle = values.getAsString("folder_title");
        this.mSeq = values.getAsInteger("seq");
        this.mCompleted = values.getAsLong("completed");
        this.mType = values.getAsInteger("folder_type");

        return isNew;
    }

    public static void syncFolders(PIOSyncEngine parent) {
        ContentResolver cr = parent.mCtx.getContentResolver();

        /**
         * Fetch modified folders from server.
         */
        boolean firstSync = parent.mAccount.mLastServerChange == 0;

        ArrayList<ModelPIOFolder> serverModified = PIONetUtils.getFolders(parent.mCtx,
                                                                            parent.mSessionInfo,
                                                                            parent.mAccount.mLastServerChange,
                                                                            parent.mErrorContext);
        if (!firstSync) {
            ArrayList<String> serverDeleted = PIONetUtils.getDeletedFolders(parent.mCtx,
                    parent.mSessionInfo,
                    parent.mAccount.mLastServerChange,
                    parent.mErrorContext);
            // Deletion matches both the sync id and this account, so a folder with the same uid
            // under another account is untouched.
            for (String uid : serverDeleted) {
                cr.delete(PIContract.PIFolders.CONTENT_URI, "_sync_id = ? AND " +
                        "folder_account_id" + "=" + parent.mAccount.mId, new String[] {uid});
            }

        }

        /**
         * Merge in the folders we received.
         */
        for (ModelPIOFolder project : serverModified) {
            // The account id is appended into the selection text, while the uid goes through a
            // bound argument.
            Cursor c = cr.query(PIContract.PIFolders.CONTENT_URI, new String[] { "_id" },
                    "_sync_id = ? AND " + "folder_account_id" + "=" + parent.mAccount.mId,
                    new String[] { project.getUid() }, null);

            long id = 0;

            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    id = c.getLong(0);
                }
                else {
                    // With no sync id match, a folder with no sync id yet and the same title in
                    // this account is reused instead of inserting a duplicate.
                    Cursor cByName = cr.query(PIContract.PIFolders.CONTENT_URI,
                            new String[] { "_id" },
                            "folder_title=? AND (_sync_id IS NULL OR _sync_id='') AND " +
                            "folder_account_id" + "=" + parent.mAccount.mId,
                            new String[] { project.getTitle() }, null);
                    if (cByName != null) {
                        if (cByName.getCount() > 0) {
                            cByName.moveToFirst();
                            id = cByName.getLong(0);
                        }
                        cByName.close();
                    }
                }
                c.close();
            }


            // The account id is added after saveToDevice so that inserted rows belong to this
            // account.
            ContentValues values = new ContentValues();
            project.saveToDevice(values);
            values.put("folder_account_id", parent.mAccount.mId);

            Uri writeUri = PIContract.PIFolders.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .build();

            // An id of 0 means neither the sync id nor the title matched, so a new row is
            // inserted.
            if (id == 0) {
                cr.insert(writeUri, values);
            }
            else {
                writeUri = writeUri.buildUpon().appendPath(id + "").build();
                cr.update(writeUri, values, null, null);
            }
        }


        /**
         * Push modified local folders to server.
         */
        ArrayList<ParcelableEntity> deviceModified = SyncUtils.getModifiedFolders(cr, PROJECTION_FOLDER, parent.mAccount.mId);
        ArrayList<ModelPIOFolder> newItems = new ArrayList<>();
        ArrayList<ModelPIOFolder> updatedItems = new ArrayList<>();
        ArrayList<String> deletedItems = new ArrayList<>();

        if (!firstSync) {
            ArrayList<String> deviceDeleted = SyncUtils.getDeletedFolders(cr, parent.mAccount.mId);
            for (String uid : deviceDeleted) {
                deletedItems.add(uid);
            }
        }
        for (ParcelableEntity folder : deviceModified) {
            ModelPIOFolder serverModel = new ModelPIOFolder();

            // isNew is true when the row had no sync id; such folders go to the server as
            // additions, all others as updates.
            boolean isNew = serverModel.loadFromDevice(folder.getEntityValues());

            if (isNew) {
                newItems.add(serverModel);
            }
            else {
                updatedItems.add(serverModel);
            }
        }

        // Deletions are sent first, then additions, then updates.
        PIONetUtils.deleteFolders(parent.mCtx, parent.mSessionInfo, deletedItems, parent.mErrorContext, parent.mAccount.mId);
        PIONetUtils.addFolders(parent.mCtx, parent.mSessionInfo, newItems, parent.mErrorContext, parent.mAccount.mId);
        PIONetUtils.updateFolders(parent.mCtx, parent.mSessionInfo, updatedItems, parent.mErrorContext, parent.mAccount.mId);

    }

    /**
     * Operations applied after a push to bring local folder rows in line with the server.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {

        // Writes the server uid into the local row named by mLocalId and clears dirty, so later
        // pulls match it by sync id.
        public ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel model) {
            Uri writeUri = PIContract.PIFolders.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendPath(model.mLocalId + "")
                    .build();
            return ContentProviderOperation.newUpdate(writeUri).withValue("_sync_id", model.mUid)
                    .withValue("dirty", 0)
                    .build();
        }

        // An updated folder already has its sync id, so only the dirty flag is cleared.
        public ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel model) {
            Uri writeUri = PIContract.PIFolders.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendPath(model.mLocalId + "")
                    .build();
            return ContentProviderOperation.newUpdate(writeUri).withValue("dirty", 0)
                    .build();

        }

        // Removes only a row still flagged deleted with this uid in the given account.
        public ContentProviderOperation getDeletedOperation(long accountId, String uid) {
            Uri writeUri = PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            return ContentProviderOperation.newDelete(writeUri)
                    .withSelection("deleted=1 AND _sync_id=? AND " +
                            "folder_account_id" + "=" + accountId, new String[] { uid }).build();
        }

        // Provider authority the built operations target.
        public String getAuthority() {
            return "net.ixsaza.pi3.data";
        }
    };

    /**
     * Columns loadFromDevice reads; a column added there must be added here too.
     */
    public static final String[] PROJECTION_FOLDER = new String[] {
            "_id",
            "_sync_id",
            "folder_title",
            "seq",
            "completed",
            "folder_type"
    };
}
