/*
 * Runs one Google Tasks sync for an account: a lock on the class and the isSyncing/startSync pair
 * keep any account from being synced twice at once, then an OAuth2-backed Tasks client is built
 * and stored in mClient. Folders are synced first through ModelGTaskFolder.syncFolders, which
 * fills mTaskLists and mDefaultTaskList; only then is mFolderIndex built and mTaskListIndex reset,
 * and ModelGTaskTask.syncTasks runs. On success the server clock and the sync start time are saved
 * on the account, and every exit reports finish and ends the sync.
 */
package net.ixsaza.pi3.sync.net.google.tasks;

import android.content.Context;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.TaskList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.BaseSyncEngine;
import net.ixsaza.pi3.sync.net.google.tasks.model.ModelGTaskFolder;
import net.ixsaza.pi3.sync.net.google.tasks.model.ModelGTaskTask;
import net.ixsaza.pi3.sync.ui.google.GoogleAuth;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.SyncUtils;

//TODO: process failed operations for batch commands

public class GTaskSyncEngine extends BaseSyncEngine {

    ////////////////////////////////////////////////////////////////
    // consts

    public static final String DEFAULT_FOLDER_ID = "@default";

    ////////////////////////////////////////////////////////////////
    // context

    public Tasks mClient;
    public TaskList mDefaultTaskList;

    ////////////////////////////////////////////////////////////////
    // state (sync only)

    public BiMap<String, Long> mFolderIndex;

    //map task id to its task list
    public HashMap<String, String> mTaskListIndex;

    public ArrayList<TaskList> mTaskLists;

    ////////////////////////////////////////////////////////////////
    // constructor

    public GTaskSyncEngine(Context ctx) {
        super(ctx);
    }

    //////////////////////////////////////////////////////////////////////////////
    // data access

    public String folderIdToTaskList (Long folderId) {
        // Null, 0 and any folder id missing from mFolderIndex all fall back to the "@default"
        // list; otherwise the BiMap is searched in reverse, so a local folder 7 indexed under sync
        // id "abc" gives "abc". mFolderIndex must already be built by syncAccount.
        if (folderId == null
                || folderId == 0
                || !mFolderIndex.containsValue(folderId))
            return DEFAULT_FOLDER_ID;
        return mFolderIndex.getKeyByValue(folderId);
    }

    //////////////////////////////////////////////////////////////////////////////
    // overridden methods from BaseSyncEngine

    @Override
    public void syncAccount(SyncAccount account) {
        // The check and the start happen under one class-wide lock, so two instances cannot both
        // begin the same account; the network work runs outside the lock so other accounts are not
        // held up.
        synchronized (GTaskSyncEngine.class) {
            if (isSyncing(account.mId)) {
                return;
            }
            super.syncAccount(account);

            startSync(account.mId);
        }
        try {
            reportProgress(R.string.message_sync_authenticating,-1,-1);

            // Taken before any network call so that mLastSync marks when this run began.
            long curSyncStart = System.currentTimeMillis();

            //init the client
            java.util.Set<String> scopes = new HashSet<String>();
            scopes.add("https://www.googleapis.com/auth/tasks");
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(mCtx, scopes);
            credential.setSelectedAccountName(account.mUsername);

            mClient =
                    new Tasks.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                            .setRootUrl(GoogleAuth.getRootUrl())
                            .setApplicationName("PocketInformantAndroid/3.0")
                            .build();

            // sync folders
            reportProgress(R.string.message_sync_folders,-1,-1);
            // Recreated each run because the folder-list callback appends every server list it
            // receives; it must exist before syncFolders runs.
            mTaskLists = new ArrayList<TaskList>();

            ModelGTaskFolder.syncFolders(this);

            //get folder id index
            mFolderIndex = SyncUtils.buildFolderIndex(mCtx.getContentResolver(), mAccount.mId);

            // sync tasks
            reportProgress(R.string.message_sync_tasks,-1,-1);

            //reset task id index
            mTaskListIndex = new HashMap<String, String>();

            ModelGTaskTask.syncTasks(this);

            // finish sync
            account.mLastServerChange = getServerTime();
            // Reached only when both syncs finished; if getServerTime throws, the account is not
            // updated and the exception goes to the catch below.
            account.mLastSync = curSyncStart;
            SyncPrefs.getInstance(mCtx).updateAccount(account);
        } catch (Exception e) {
            // Every exception is logged and swallowed, so the caller sees no failure; the finally
            // block still reports finish and ends the sync so the account can be synced again.
            Log.e("PIA3", "GTask sync exception", e);
        } finally {
            reportFinish();
            endSync(account.mId);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // public methods

    public long getServerTime() throws Exception {
        //read the server time from the Date header of an unparsed task list response
        Tasks.Tasklists.List tasksRequest = mClient.tasklists().list();
        // Left unparsed because only the Date response header is read, not the body.
        HttpResponse response = tasksRequest.executeUnparsed();
        try {
            String serverDate = response.getHeaders().getDate();
            // Locale.US makes day and month names parse the same whatever the device locale is.
            SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
            return df.parse(serverDate).getTime();
        } finally {
            // Done in finally so the connection is released even when the header is missing or
            // fails to parse.
            response.disconnect();
        }
    }
}
