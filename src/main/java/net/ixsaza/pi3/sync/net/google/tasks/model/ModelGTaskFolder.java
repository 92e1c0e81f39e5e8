/*
 * Syncs device folders with Google task lists in three rounds, each running a server batch and
 * then applying the provider operations that the batch callbacks append to one shared list. The
 * first round sends new device folders, sends device deletions (skipped on a first sync), and
 * reads all server lists and the default list into the engine. The second round matches each
 * server list except the default to a local row by sync id: a dirty local title is patched to the
 * server, otherwise the server title is written locally; missing rows are inserted and local rows
 * whose sync id the server no longer has are deleted. The last round patches folders that are
 * still dirty.
 */
package net.ixsaza.pi3.sync.net.google.tasks.model;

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
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import net.ixsaza.pi3.sync.net.google.tasks.GTaskSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class ModelGTaskFolder {

    ////////////////////////////////////////////////////////////////
    // projections

    public static final String[] PROJECTION_FOLDER = new String[] {
            "_id",
            "_sync_id",
            "folder_title"
    };

    ////////////////////////////////////////////////////////////////
    // model conversion

    public static TaskList deviceToServer(ContentValues cv) {
        // Copies only the sync id and title; the id is empty for a folder never sent to the
        // server, which is how syncFolders tells an insert from a patch.
        TaskList model = new TaskList();
        model.setId(cv.getAsString("_sync_id"));

        model.setTitle(cv.getAsString("folder_title"));
        return model;
    }

    /**
     * dirty is set to 0 so a row written from server data is not taken as a pending local change;
     * the account id is not set here, and the insert path adds it.
     */
    public static ContentValues serverToDevice(TaskList model) {
        ContentValues cv = new ContentValues();
        cv.put("folder_title", model.getTitle());
        cv.put("_sync_id", model.getId());
        cv.put("dirty", 0);
        return cv;
    }

    ////////////////////////////////////////////////////////////////
    // sync

    static Uri.Builder getContentUri() {
        // Every write in this class goes through this builder, while the two queries use the plain
        // folder URI; buildUpon returns a fresh builder each call, so appended paths never pile up
        // between calls.
        return PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true");
    }

    public static void syncFolders (final GTaskSyncEngine parent) throws IOException {
        ContentResolver cr = parent.mCtx.getContentResolver();

        // mLastServerChange is 0 until a sync has completed, and deletions are not sent on that
        // first run.
        boolean firstSync = parent.mAccount.mLastServerChange == 0;

        // create batch operations to handle the changes from device to server
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Queued requests do not run until the batch executes; their callbacks then append to
        // operations, which is why applyChanges executes the batch before applying operations.
        BatchRequest batch = parent.mClient.batch();

        // device folders
        final ArrayList<ParcelableEntity> modifiedFolders = SyncUtils.getModifiedFolders(cr, PROJECTION_FOLDER, parent.mAccount.mId);
        for (ParcelableEntity e : modifiedFolders) {
            ContentValues cv = e.getEntityValues();

            // Only folders without a sync id are inserted here; modified folders that already have
            // one are patched in the later rounds.
            if (TextUtils.isEmpty(cv.getAsString("_sync_id"))) {
                //new folder
                final TaskList model = deviceToServer(cv);
                // On success the callback writes the server id back to the row and clears dirty;
                // on failure nothing is added, so the row keeps an empty sync id.
                parent.mClient.tasklists().insert(model)
                        .queue(batch, new InsertCallback(cv, operations));
            }
        }

        // deleted device folders
        if (!firstSync) {
            // Deleted folders are known only by sync id, so the callback removes the row by that
            // id within this account once the server delete succeeds.
            final ArrayList<String> deviceDeleted = SyncUtils.getDeletedFolders(cr, parent.mAccount.mId);
            for (final String uid : deviceDeleted) {
                parent.mClient.tasklists().delete(uid)
                    .queue(batch, new DeleteCallback(uid, operations, parent.mAccount.mId));
            }

        }

        // read all the task lists from the server
        Tasks.Tasklists.List list = parent.mClient.tasklists().list();
        // The first page arrives in this callback; further pages are fetched one by one with
        // blocking calls inside it until the page token is empty, all going into mTaskLists.
        list.queue(batch, new JsonBatchCallback<TaskLists>() {

            @Override
            public void onSuccess(TaskLists t, HttpHeaders responseHeaders) throws IOException {
                for (TaskList m : t.getItems()) {
                    Log.i("PIA3", "Task List received:" + m.getTitle());
                    parent.mTaskLists.add(m);
                }

                String nextToken = t.getNextPageToken();
                while (!TextUtils.isEmpty(nextToken)) {
                    Tasks.Tasklists.List list = parent.mClient.tasklists().list();
                    list.setPageToken(nextToken);
                    TaskLists tl = list.execute();
                    for (TaskList m : tl.getItems()) {
                        Log.i("PIA3", "Task List received:" + m.getTitle());
                        parent.mTaskLists.add(m);
                    }
                    nextToken = tl.getNextPageToken();
                }
            }

            @Override
            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
                Log.i("PIA3", "Exception on task list receiving\n" + e.toString());
                // The exception leaves batch.execute through applyChanges, ending syncFolders
                // before any server changes are applied to the device.
                throw new IOException("Error receiving the list of task lists, stop the sync");
            }
        });

        // The "@default" alias returns the default list with its real id, which the second round
        // uses to skip that list.
        Tasks.Tasklists.Get getRequest = parent.mClient.tasklists().get(GTaskSyncEngine.DEFAULT_FOLDER_ID);
        getRequest.queue(batch, new JsonBatchCallback<TaskList>() {
            @Override
            public void onSuccess(TaskList taskList, HttpHeaders responseHeaders) throws IOException {
                parent.mDefaultTaskList = taskList;
            }

            @Override
            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
                // Failure only logs and leaves mDefaultTaskList as it was; if it is null, no list
                // is skipped below.
                Log.i("PIA3", "Exception on default task list receiving\n" + e.toString());
            }
        });

        // Runs before the local queries so that new sync ids and deletions from this round are
        // visible when comparing.
        applyChanges(cr, batch, operations);

        // create batch operations to handle the changes from server to device
        batch = parent.mClient.batch();
        // The callbacks from the first round have all run by now, so clearing the shared list
        // loses nothing.
        operations.clear();

        // server folders
        final HashSet<String> serverFolderIds = new HashSet<String>();

        for (TaskList m : parent.mTaskLists) {
            String folderId = m.getId();

            //the default task list isn't mapped to a device folder
            if (parent.mDefaultTaskList != null && folderId.equals(parent.mDefaultTaskList.getId()))
                continue;

            serverFolderIds.add(folderId);

            // get local folder
            long id = 0;
            // Looks up the local row by the server id within this account; the account id is a
            // number, concatenated straight into the selection.
            Cursor c = cr.query(PIContract.PIFolders.CONTENT_URI,
                    new String[] {"_id", "folder_title", "dirty"},
                    "_sync_id=? AND folder_account_id=" + parent.mAccount.mId,
                    new String[] { m.getId() },
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                    String name = c.getString(1);
                    boolean dirty = c.getInt(2) == 1;

                    // Title is the only field compared. With server "Work" and local "Office": a
                    // dirty row patches the server to "Office", a clean row sets the local title
                    // to "Work".
                    if (!m.getTitle().equals(name)) {
                        if (dirty) {
                            // device modifications take precedence
                            m.setTitle(name);
                            // PatchCallback clears dirty on the row only after the server accepts
                            // the patch.
                            parent.mClient.tasklists().patch(m.getId(), m).queue(batch, new PatchCallback(id, operations));
                        } else {
                            // apply server field to device
                            operations.add(ContentProviderOperation
                                    .newUpdate(getContentUri().appendPath("" + id).build())
                                    .withValues(serverToDevice(m))
                                    .build());
                        }
                    }
                }
                c.close();

                // id stays 0 when no row matched, so the list is added as a new row owned by this
                // account; nothing is inserted if the query returned null.
                if (id == 0) {
                    // add to device
                    ContentValues cv = serverToDevice(m);
                    cv.put("folder_account_id", parent.mAccount.mId);
                    operations.add(ContentProviderOperation.newInsert(getContentUri().build())
                            .withValues(cv)
                            .build());
                }
            }
        }

        // deleted server folders
        Cursor c = cr.query(PIContract.PIFolders.CONTENT_URI,
                new String[] {"_sync_id", "_id"},
                "folder_account_id=" + parent.mAccount.mId,
                null,
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String uid = c.getString(0);
                    // Any account folder with a sync id not in serverFolderIds is deleted,
                    // including one linked to the default list.
                    if (!TextUtils.isEmpty(uid) && !serverFolderIds.contains(uid)) {
                        // missing from server - delete locally
                        Uri uri = getContentUri()
                                .appendPath("" + c.getLong(1))
                                .build();
                        operations.add(ContentProviderOperation.newDelete(uri).build());
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        // apply server changes
        applyChanges(cr, batch, operations);

        // update server folders with device changes
        final ArrayList<ParcelableEntity> deviceModified = SyncUtils.getModifiedFolders(cr, PROJECTION_FOLDER, parent.mAccount.mId);
        // Re-read after the second round: rows still dirty here are ones whose title already
        // matched the server or whose patch failed; with none left the method returns.
        if (deviceModified.size() == 0)
            return;

        batch = parent.mClient.batch();
        operations.clear();

        for (ParcelableEntity e: deviceModified) {
            final TaskList m = deviceToServer(e.getEntityValues());
            // Rows without a sync id are skipped because patch needs a server id.
            if (!TextUtils.isEmpty(m.getId()))
                parent.mClient.tasklists().patch(m.getId(), m)
                        .queue(
                                batch,
                                new PatchCallback(e.getEntityValues().getAsLong("_id"), operations)
                        );
        }

        // apply server changes
        if (batch.size() != 0) batch.execute();

        // apply device changes
        if (operations.size() != 0) {
            // Unlike applyChanges, a provider failure here is only logged, so the sync goes on.
            try {
                cr.applyBatch("net.ixsaza.pi3.data", operations);
            } catch (Exception ex) {
                Log.e("PIA3", "", ex);
            }
        }
    }

    /**
     * Executes the server batch first so that its callbacks fill operations, then applies them in
     * one provider batch; each step runs only when it has work, and a provider failure becomes an
     * IOException that stops the folder sync.
     */
    private static void applyChanges(ContentResolver cr, BatchRequest batch, ArrayList<ContentProviderOperation> operations) throws IOException {
        // apply server changes
        if (batch.size() != 0) batch.execute();

        // apply device changes
        if (operations.size() != 0) {
            try {
                cr.applyBatch("net.ixsaza.pi3.data", operations);
            } catch (Exception e) {
                Log.e("PIA3", "Error while applying changes", e);
                throw new IOException("Error while applying changes", e);
            }
        }
    }

    /**
     * Holds the values read for a new folder so the row can be found by its _id once the server
     * assigns a sync id.
     */
    static class InsertCallback extends JsonBatchCallback<TaskList> {
        ContentValues mCv;
        ArrayList<ContentProviderOperation> mOperations;

        public InsertCallback(ContentValues cv, ArrayList<ContentProviderOperation> operations) {
            mCv = cv;
            mOperations = operations;
        }

        @Override
        public void onSuccess(TaskList model, HttpHeaders responseHeaders) throws IOException {
            // update synced id
            ContentValues cvNew = new ContentValues();
            cvNew.put("_sync_id", model.getId());
            cvNew.put("dirty", 0);
            mOperations.add(ContentProviderOperation
                    .newUpdate(getContentUri().appendPath(mCv.getAsString("_id")).build())
                    .withValues(cvNew)
                    .build());
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
        }
    }

    /**
     * mId is the local row id whose dirty flag is cleared after a successful patch; a failure adds
     * no operation, so the row stays dirty.
     */
    static class PatchCallback extends JsonBatchCallback<TaskList> {
        long mId;
        ArrayList<ContentProviderOperation> mOperations;

        public PatchCallback(long id, ArrayList<ContentProviderOperation> operations) {
            mId = id;
            mOperations = operations;
        }

        @Override
        public void onSuccess(TaskList t, HttpHeaders responseHeaders) throws IOException {
            // update dirty state
            mOperations.add(ContentProviderOperation
                    .newUpdate(getContentUri().appendPath("" + mId).build())
                    .withValue("dirty", 0)
                    .build());
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
        }
    }

    /**
     * Deletes by selection on sync id and account id rather than by row id, since only the sync id
     * of a deleted folder is known; the account id keeps other accounts' rows out of the match.
     */
    static class DeleteCallback extends JsonBatchCallback<Void> {
        String mUid;
        ArrayList<ContentProviderOperation> mOperations;
        long mAccountId;

        public DeleteCallback(String uid, ArrayList<ContentProviderOperation> operations, long accountId) {
            mUid = uid;
            mOperations = operations;
            mAccountId = accountId;
        }

        @Override
        public void onSuccess(Void t, HttpHeaders responseHeaders) throws IOException {
            mOperations.add(ContentProviderOperation
                    .newDelete(getContentUri().build())
                    .withSelection(
                            "_sync_id=? AND folder_account_id=" + mAccountId,
                            new String[] {mUid}
                    )
                    .build());
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
        }
    }
}
