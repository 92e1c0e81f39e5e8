/*
 * Runs one full sync of an account with the Toodledo web service. It authenticates for a session
 * key, fetches account info, then syncs folders, contexts, tasks and notes in that order,
 * reporting progress before each step. The engine itself is passed to each model's sync method,
 * which reads the session key, account info, error context and lookup indexes from its public
 * fields, so each field must be filled before the step that reads it. A fatal error after
 * authentication, folders, contexts or tasks throws to skip the remaining steps, and the finally
 * block pairs the earlier startSync with endSync.
 */
package net.ixsaza.pi3.sync.net.toodledo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.BaseSyncEngine;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoContext;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoFolder;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoNote;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoTask;
import net.ixsaza.pi3.sync.net.toodledo.model.ToodledoAccountInfo;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class ToodledoSyncEngine extends BaseSyncEngine {
    /**
     * Shared by every network call of this run; its fatal flag is checked after each step, and its
     * error text is read in the catch block.
     */
    public ToodledoNetUtils.ErrorContext mErrorContext;
    public ToodledoAccountInfo mAccountInfo;
    /**
     * Session key returned by authenticate; the model sync methods send it with each request.
     */
    public String mSessionKey;
    /**
     * Built from the provider only after the folder step, so the task step sees folders added or
     * removed during this run.
     */
    public BiMap<String, Long> mFolderIndex;
    public BiMap<String, Long> mContextIndex;
    public BiMap<String, Long> mTagIndex;
    /**
     * Maps a local task id to all its tag titles joined by ", "; for example tags "home" and
     * "work" on task 7 give "home, work".
     */
    public HashMap<Long, String> mTaskTagIndex;
    /**
     * Maps a local task id to the date of its earliest reminder only.
     */
    public HashMap<Long, Long> mTaskReminderIndex;
    
    public ToodledoSyncEngine(Context context) {
        super(context);
    }
    
    @Override
    public void syncAccount(SyncAccount account) {
        // Locking on the class makes the isSyncing check and startSync one step across all engine
        // instances, so two threads cannot both start the same account; the network work below
        // runs outside the lock.
        synchronized (ToodledoSyncEngine.class) {
            if (isSyncing(account.mId)) {
                return;
            }

            super.syncAccount(account);
            startSync(account.mId);
        }
        
        try {
            reportProgress(R.string.message_sync_authenticating, -1, -1);
            // Taken before any network call and stored as the last sync time only if the run
            // finishes without a fatal error.
            long curSyncStart = System.currentTimeMillis();
            
            mErrorContext = new ToodledoNetUtils.ErrorContext();
            
            mSessionKey = ToodledoNetUtils.authenticate(mCtx, account, mErrorContext);
            // An empty key means authentication failed; throwing skips every step, and the catch
            // and finally blocks still log, report and end the sync.
            if (TextUtils.isEmpty(mSessionKey)) {
                throw new Exception();
            }
                
            mAccountInfo = ToodledoNetUtils.getAccountInfo(mSessionKey, mErrorContext);
            if ((mAccountInfo == null) || mErrorContext.isFatal()) {
                throw new Exception();
            }
            
            ContentResolver cr = mCtx.getContentResolver();
            
            // Sync folders for account, build index
            reportProgress(R.string.message_sync_folders, -1, -1);
            ModelToodledoFolder.syncFolders(this);
            if (mErrorContext.isFatal()) {
                throw new Exception();
            }
            
            mFolderIndex = SyncUtils.buildFolderIndex(cr, mAccount.mId);

            // Sync contexts for account, build index
            reportProgress(R.string.message_sync_contexts, -1, -1);
            ModelToodledoContext.syncContexts(this);
            if (mErrorContext.isFatal()) {
                throw new Exception();
            }
            
            // Built after the context step for the same reason as the folder index.
            mContextIndex = SyncUtils.buildContextIndex(cr, mAccount.mId);
            
            // Sync tasks
            reportProgress(R.string.message_sync_tasks, -1, -1);
            mTaskTagIndex = new HashMap<Long, String>();
            // Sorted by task id so rows of one task arrive together while their titles are joined.
            Cursor c = cr.query(
                    PIContract.PITasksTags.CONTENT_URI,
                    new String[] { "task_id", "tag_title" },
                    null,
                    null,
                    "task_id");
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        long taskId = c.getLong(0);
                        String tagName = c.getString(1);
                        
                        // A second tag for the same task is appended to the titles already stored
                        // rather than replacing them.
                        if (mTaskTagIndex.containsKey(taskId)) {
                            mTaskTagIndex.put(taskId, mTaskTagIndex.get(taskId) + ", " + tagName);
                        }
                        else {
                            mTaskTagIndex.put(taskId, tagName);
                        }
                    }
                    while (c.moveToNext());
                }
                
                c.close();
            }
            
            mTaskReminderIndex = new HashMap<Long, Long>();
            // Sorted by date ascending so the first row seen for each task is its earliest
            // reminder.
            c = cr.query(
                    PIContract.PIReminders.CONTENT_URI,
                    new String[] { "parent_id", "date" },
                    "parent_type=1", 
                    null,
                    "date");
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        long taskId = c.getLong(0);
                        
                        // Grab earliest dated only (i.e. first in sort order)
                        if (!mTaskReminderIndex.containsKey(taskId)) {
                            mTaskReminderIndex.put(taskId, c.getLong(1));
                        }
                    }
                    while (c.moveToNext());
                }
                
                c.close();
            }
            
            mTagIndex = SyncUtils.buildIndexAndCloseCursor(cr.query(
                    PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                    .appendQueryParameter("account_id", "" + mAccount.mId).build(),
                    new String[] { "tag_title", "_id" },
                    null,
                    null,
                    null));
            
            // Runs after the tag, reminder, folder and context indexes are built, because it reads
            // them through the engine.
            ModelToodledoTask.syncTasks(this);
            if (mErrorContext.isFatal()) {
                throw new Exception();
            }
            
            // Sync notes
            reportProgress(R.string.message_sync_notes, -1, -1);
            // A fatal error here is not thrown; it is caught by the check below instead.
            ModelToodledoNote.syncNotes(this);
            
            // The sync markers advance only on a non-fatal result, so a failed run leaves the old
            // server change time and the next run fetches those changes again.
            if (!mErrorContext.isFatal()) {
                account.mLastServerChange = mAccountInfo.getServerTime();
                account.mLastSync = curSyncStart;
            }
            
            // Saved whenever this line is reached, even when the markers above were left
            // unchanged.
            SyncPrefs.getInstance(mCtx).updateAccount(account);
        }

        // General error
        catch (Exception e) {
            Log.e("PIA3", "", e);
            // Only this one server error is shown to the user; every other failure is just logged.
            if ("Excessive Tokens".equals(mErrorContext.mError)) {
                reportError(R.string.error_sync_toodledo_excessive_tokens);
            }
        }
        
        finally {
            reportFinish();
            endSync(account.mId);
        }
    }
}
