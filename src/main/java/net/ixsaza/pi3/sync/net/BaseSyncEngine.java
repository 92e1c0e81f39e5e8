/*
 * Shared base for per-account sync engines. It keeps a set of account IDs that are currently
 * syncing and the last account handed to syncAccount, and it turns status into broadcasts with
 * SyncService's report actions. Progress and finish broadcasts carry that account's ID and are
 * skipped until an account has been set, while errors carry only a message ID.
 */
package net.ixsaza.pi3.sync.net;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;

import net.ixsaza.pi3contract.model.SyncAccount;

public class BaseSyncEngine {
	/**
	 * Because this is a set, starting the same ID twice keeps one entry, and ending an ID that was
	 * never started does nothing.
	 */
	public HashSet<Long> mIsSyncing;
	public Context mCtx;
	public SyncAccount mAccount;
	
	public BaseSyncEngine(Context ctx){
		// Get the application context
	    mCtx = ctx.getApplicationContext();
	    mIsSyncing = new HashSet<Long>();
	}
	
	/* Remembers the account being synced */
	public void syncAccount(SyncAccount account){
		mAccount = account;
	}
	
	public boolean isSyncing(){
        if(mIsSyncing.size() == 0){
            return false;
        } else {
            return true;
        }
    }
    public boolean isSyncing(long accountID){
        if(mIsSyncing.contains(accountID)){
            return true;
        } else {
            return false;
        }
    }
    public void startSync(long accountID){
        if(!mIsSyncing.contains(accountID)){
            mIsSyncing.add(accountID);
        }
    }
    public void endSync(long accountID){
        if(mIsSyncing.contains(accountID)){
            mIsSyncing.remove(accountID);
        }
    }
    /**
     * This checks whether any ID is syncing, not just the current account's. A busy engine sends
     * progress with message, index and total all 0.
     */
    public void reportSyncStatus(){
        if(isSyncing()) {
            reportProgress(0, 0, 0);
        } 
        else {
            reportFinish();
        }
    }
    public void reportProgress(int stringID, int itemCount, int totalItems) {
        if (mAccount != null){
            Intent intent = new Intent(SyncService.ACTION_REPORT_PROGRESS);
            intent.putExtra("accountId", mAccount.mId);
            intent.putExtra("messageId", stringID);
            intent.putExtra("index", itemCount);
            intent.putExtra("total", totalItems);
            mCtx.sendBroadcast(intent);
        }
    }
    public void reportFinish() {
        if (mAccount != null){
            Intent intent = new Intent(SyncService.ACTION_REPORT_FINISH);
            intent.putExtra("accountId", mAccount.mId);
            mCtx.sendBroadcast(intent);
        }
    }
	    
    public void reportError(int stringID) {
        Intent intent = new Intent(SyncService.ACTION_REPORT_ERROR);
        intent.putExtra("messageId", stringID);
        mCtx.sendBroadcast(intent);
    }
}
