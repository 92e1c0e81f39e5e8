/*
 * Keeps task folders in step between the device's folder table and the server's Tasks folder over
 * Exchange Web Services. syncFolders first pushes dirty device rows to the server, then
 * hard-deletes on the server the folders removed on the device, then pulls hierarchy changes since
 * the stored sync state. Server changes for folders already handled from the device in the same
 * run are skipped. All device-side writes are queued and applied in one batch, and only then is
 * the new sync state saved in the account's extra params. serverToDevice and deviceToServer
 * convert between a Folder and a folder row.
 */
package net.ixsaza.pi3.sync.net.extask.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import microsoft.exchange.webservices.data.ChangeCollection;
import microsoft.exchange.webservices.data.ChangeType;
import microsoft.exchange.webservices.data.DeleteMode;
import microsoft.exchange.webservices.data.Folder;
import microsoft.exchange.webservices.data.FolderChange;
import microsoft.exchange.webservices.data.FolderId;
import microsoft.exchange.webservices.data.PropertySet;
import microsoft.exchange.webservices.data.WellKnownFolderName;

import net.ixsaza.pi3.sync.net.extask.ExTaskSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class ModelExTaskFolder {
    /**
     * Columns read for modified folders: _id addresses the row to clear, and an empty _sync_id
     * marks a folder the server has never seen.
     */
    public static final String[] PROJECTION_FOLDER = new String[]{
            "_id",
            "_sync_id",
            "folder_title",
    };

    /**
     * If reading the display name fails, folder_title is left out, so an update built from these
     * values keeps the stored title. dirty is set to 0 because the row now matches the server.
     */
    public static ContentValues serverToDevice(Folder mbox) {
        ContentValues device = new ContentValues();

        try {
            device.put("folder_title", mbox.getDisplayName());
        } catch (Exception e) {
        }

        device.put("_sync_id", mbox.getId().toString());
        device.put("dirty", 0);

        return device;
    }

    /**
     * Only the title is copied; if setting it fails, the folder's name stays as it was.
     */
    public static void deviceToServer(ContentValues device, Folder mbox) {
        try {
            mbox.setDisplayName(device.getAsString("folder_title"));
        } catch (Exception e) {
        }
    }

    /**
     * buildUpon gives a fresh builder on every call, so a path appended by one caller never leaks
     * into another URI.
     */
    static Uri.Builder getContentUri() {
        return PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true");
    }

    public static void syncFolders(ExTaskSyncEngine parent)
            throws Exception {
        final ContentResolver cr = parent.mCtx.getContentResolver();

        // Check if this is the first sync
        boolean isFirstSync = parent.mAccount.mLastSync == 0;

        Folder mainTask = null;
        // The Tasks folder's id is the root whose hierarchy is synced below.
        mainTask = Folder.bind(parent.mService, WellKnownFolderName.Tasks);

        // Prepare batch operations
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Folders already sent from the device in this sync,
        // so their server changes are skipped below
        HashSet<String> ignoreChanges = new HashSet<String>();

        // Handle device changes
        ArrayList<ParcelableEntity> modifiedFolders = SyncUtils.getModifiedFolders(cr, PROJECTION_FOLDER, parent.mAccount.mId);

        for (ParcelableEntity entity : modifiedFolders) {
            ContentValues cv = entity.getEntityValues();

            // No server id yet, so the folder is created under Tasks and the new id is written
            // into cv so the queued update stores it with the cleared dirty flag.
            if (TextUtils.isEmpty(cv.getAsString("_sync_id"))) {
                Folder mbox = new Folder(parent.mService);
                deviceToServer(cv, mbox);
                mbox.save(WellKnownFolderName.Tasks);
                // The server reports this create again in the hierarchy sync; recording the id
                // stops that echo from inserting a duplicate row.
                ignoreChanges.add(mbox.getId().toString());
                cv.put("_sync_id", mbox.getId().toString());
            } else {
                Folder mbox = Folder.bind(parent.mService, new FolderId(cv.getAsString("_sync_id")));
                deviceToServer(cv, mbox);
                mbox.update();
                ignoreChanges.add(mbox.getId().toString());
            }

            // Clear dirty flag after transmitting changes to server
            operations.add(ContentProviderOperation.newUpdate(
                    getContentUri().appendPath(cv.getAsString("_id")).build())
                    .withValue("dirty", 0)
                    .withValue("_sync_id", cv.getAsString("_sync_id"))
                    .build());
        }

        // Handle device folder deletions
        if (!isFirstSync) {
            // Runs only when a previous sync exists. The local row is then removed by its server
            // id rather than by _id.
            ArrayList<String> deletedFolders = SyncUtils.getDeletedFolders(cr, parent.mAccount.mId);
            for (String uid : deletedFolders) {
                Folder mbox = Folder.bind(parent.mService, new FolderId(uid));
                ignoreChanges.add(uid);
                mbox.delete(DeleteMode.HardDelete);

                operations.add(ContentProviderOperation
                        .newDelete(getContentUri().build())
                        .withSelection("_sync_id" + "=?", new String[]{uid})
                        .build());
            }
        }

        // Handle server changes
        ChangeCollection<FolderChange> changes = parent.mService.syncFolderHierarchy(mainTask.getId(),
                PropertySet.FirstClassProperties,
                parent.mAccount.mExtraParams.optString("foldersSyncState", null));
        // With no saved state (null), the server returns the whole hierarchy, so every folder
        // arrives as a change.
        for (FolderChange change : changes) {
            Folder mbox = change.getFolder();
            // Changes without a folder id cannot be matched to a row and are skipped. A deletion
            // carries the id alone, without a folder.
            if (change.getFolderId() == null || (mbox == null && change.getChangeType() != ChangeType.Delete)) continue;
            if (ignoreChanges.contains(change.getFolderId().toString())) continue;

            switch (change.getChangeType()) {

                case Create:
                case Update:
                    ContentValues cv = serverToDevice(mbox);
                    // mFolderIndex maps a server folder id to the local row id. A known folder is
                    // updated in place; an unknown one is inserted with this account's id.
                    if (parent.mFolderIndex.containsKey(mbox.getId().toString())) {
                        long folderId = parent.mFolderIndex.get(mbox.getId().toString());
                        operations.add(ContentProviderOperation.newUpdate(getContentUri()
                                .appendPath(folderId + "")
                                .build()).withValues(cv).build());
                    } else {
                        cv.put("folder_account_id", parent.mAccount.mId);
                        operations.add(ContentProviderOperation.newInsert(getContentUri()
                                .build()).withValues(cv).build());
                    }
                    break;

                case Delete:
                    // A deletion for a folder with no local row needs no work and is dropped.
                    if (parent.mFolderIndex.containsKey(change.getFolderId().toString())) {
                        long folderId = parent.mFolderIndex.get(change.getFolderId().toString());
                        operations.add(ContentProviderOperation.newDelete(getContentUri()
                                .appendPath(folderId + "")
                                .build()).build());
                    }
                    break;

                default:
                    break;
            }
        }

        // Apply local folder changes
        applyChanges(cr, operations);

        // Preserve current sync state
        parent.mAccount.mExtraParams.put("foldersSyncState", changes.getSyncState());
    }

    /**
     * An empty batch returns early. Any batch failure is rethrown as IOException, so syncFolders
     * exits before saving the new sync state and the next run asks for the same server changes
     * again.
     */
    private static void applyChanges(ContentResolver cr, ArrayList<ContentProviderOperation> operations) throws IOException {
        if (operations.size() == 0) return;

        try {
            // All queued operations go to the provider's authority in a single applyBatch call.
            cr.applyBatch("net.ixsaza.pi3.data", operations);
        } catch (Exception e) {
            Log.e("PIA3", "Error while applying changes", e);
            throw new IOException("Error while applying changes", e);
        }
    }
}
