/*
 * Synchronizes one account's tasks with an Exchange server. syncAccount first claims the account
 * under a class-wide lock, then connects an ExchangeService with web credentials and syncs
 * folders. Next it loads local indexes of folders, tasks, tags per task, the earliest reminder per
 * task, and tags into the public fields. It then hands itself to ModelExTaskTask.syncTasks, which
 * reads those fields. On success it stores the sync start time as the account's last sync.
 * Progress is always reported as finished and the account released, even on failure.
 */
package net.ixsaza.pi3.sync.net.extask;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.util.HashMap;
import java.util.TimeZone;

import microsoft.exchange.webservices.data.ExchangeCredentials;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.ExchangeVersion;
import microsoft.exchange.webservices.data.StringList;
import microsoft.exchange.webservices.data.WebCredentials;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.BaseSyncEngine;
import net.ixsaza.pi3.sync.net.extask.model.ModelExTaskFolder;
import net.ixsaza.pi3.sync.net.extask.model.ModelExTaskTask;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Synchronization engine for Exchange task list.
 */
public class ExTaskSyncEngine extends BaseSyncEngine {


    /**
     * Index of folders (key=folder id; value=local folder id)
     */
    public BiMap<String,Long> mFolderIndex;

    /**
     * Index of tasks (key=task id; value=local task id)
     */
    public BiMap<String,Long> mTaskIndex;

    /**
     * Index of task tags (key=task id; value=string list of tags)
     */
    public HashMap<Long,StringList> mTaskTagIndex;

    /**
     * Index of task reminders (key=task id; value=reminder date)
     */
    public HashMap<Long,Long> mTaskReminderIndex;

    /**
     * Index of tags
     */
    public BiMap<String,Long> mTagIndex;

    /**
     * Exchange service.
     */
    public ExchangeService mService;


    /**
     * Constructor.
     *
     * @param ctx Context
     */
    public ExTaskSyncEngine( Context ctx ) {
        super(ctx);
    }

    /**
     * Synchronize a specific account.
     *
     * @param account Account
     */
    @Override
    public void syncAccount(SyncAccount account) {

        // Locking the class object makes the isSyncing check and startSync one atomic step across
        // all engine instances, so two threads cannot both start the same account.
        synchronized (ExTaskSyncEngine.class) {
            // A repeated request returns here, before the try block, so it never reaches the
            // finally block and cannot end the sync that is already running.
            if(isSyncing(account.mId)) return;
            super.syncAccount(account);

            startSync(account.mId);
        }

        // From here on, any exception is logged and swallowed, and the finally block still runs.
        try {

            reportProgress(R.string.message_sync_authenticating, -1, -1);

            ContentResolver cr = mCtx.getContentResolver();

            // Connect to Exchange service.

            mService = new ExchangeService(ExchangeVersion.Exchange2010, TimeZone.getTimeZone("UTC"));

            // The domain is optional: when it is absent or empty, credentials are built from
            // username and password alone.
            String domain = account.mExtraParams.optString(Exchange.KEY_DOMAIN, null);

            ExchangeCredentials cred;
            if(TextUtils.isEmpty(domain))
                cred = new WebCredentials(account.mUsername, account.mPassword);
            else
                cred = new WebCredentials(account.mUsername, account.mPassword, domain);

            mService.setCredentials(cred);
            // A malformed URI makes URI.create throw, which the catch below logs, and the last
            // sync time is then left unchanged.
            mService.setUrl(URI.create(account.mExtraParams.getString(Exchange.KEY_URI)));

            // Set sync time.

            long curSyncStart = System.currentTimeMillis();

            // Build entity index.

            mFolderIndex = SyncUtils.buildFolderIndex(cr, mAccount.mId);
            ModelExTaskFolder.syncFolders(this);

            // Rebuilt after folder sync so task sync sees the local folders as they stand now, not
            // as they were before.
            mFolderIndex = SyncUtils.buildFolderIndex(cr, mAccount.mId);
            // Only tasks in the account's task calendar are indexed, mapping each sync id to its
            // local row id.
            Cursor c = cr.query(PIContract.PITasks.CONTENT_URI,
                    new String[]{"_sync_id","_id"},
                    "calendar_id="+account.mTaskCalendarId,
                    null, null);
            mTaskIndex = SyncUtils.buildIndexAndCloseCursor(c);

            mTaskTagIndex = new HashMap<Long, StringList>();
            // Rows are grouped by task id into tag lists. For example, rows (5,"a"), (5,"b"),
            // (7,"c") give 5→[a,b] and 7→[c].
            c = cr.query(PIContract.PITasksTags.CONTENT_URI,
                    new String[]{"task_id","tag_title"},
                    null,
                    null,
                    "task_id");
            if(c!=null) {
                if(c.moveToFirst()) {
                    do {
                        long taskId = c.getLong(0);
                        String tag = c.getString(1);
                        if(mTaskTagIndex.containsKey(taskId))
                            mTaskTagIndex.get(taskId).add(tag);
                        else {
                            StringList tl = new StringList();
                            tl.add(tag);
                            mTaskTagIndex.put(taskId, tl);
                        }
                    } while(c.moveToNext());
                }
                c.close();
            }

            // Only the earliest reminder of each task is kept.
            mTaskReminderIndex = new HashMap<Long, Long>();
            // Rows are sorted by date ascending, so the first row seen for a parent is its
            // earliest. If a task has reminders at 200 and 100, the 100 row comes first and is
            // kept.
            c = cr.query(PIContract.PIReminders.CONTENT_URI,
                    new String[]{"parent_id","date"},
                    "parent_type=1",
                    null,
                    "date");
            if(c!=null) {
                if(c.moveToFirst()) {
                    do {
                        long taskId = c.getLong(0);
                        if(!mTaskReminderIndex.containsKey(taskId))
                            mTaskReminderIndex.put(taskId, c.getLong(1));
                    } while(c.moveToNext());
                }
                c.close();
            }

            // The query parameters mark the call as coming from the sync adapter and scope the
            // tags to this account.
            Uri tagUri = PIContract.PITags.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendQueryParameter("account_id", ""+mAccount.mId)
                    .build();
            mTagIndex = SyncUtils.buildIndexAndCloseCursor(cr.query(tagUri,
                    new String[]{"tag_title","_id"}, null, null, null));

            // Sync all tasks.
            ModelExTaskTask.syncTasks(this);

            // Update last sync time.

            account.mLastSync = curSyncStart;
            // The stored time is the one captured before indexing began, not the time the sync
            // finished.
            SyncPrefs.getInstance(mCtx).updateAccount(account);

        }
        catch(Exception ex) {
            // Failures are only logged, so the caller cannot tell a failed sync from a successful
            // one.
            Log.e("PIA3", "ExTask sync exception", ex);
        }
        finally {
            reportFinish();
            // Releases the account so later syncAccount calls are no longer rejected at the
            // isSyncing check.
            endSync(account.mId);
        }


    }

}
