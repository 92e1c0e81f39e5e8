/*
 * Runs sync commands sent through startService, chosen by the integer serviceCommand extra: one
 * account's sync, a status report from every cached engine, or a PIO server reset with a user name
 * and password. Engines are cached per account ID in six maps, one per account type. The maps are
 * created in onCreate and reused for later commands while the service lives. Syncs and resets run
 * on new background threads while onStartCommand goes on in the caller's thread, so the maps are
 * shared, and lookups, inserts and iterations synchronize on the map involved.
 */
package net.ixsaza.pi3.sync.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.evernote.EvernoteSyncEngine;
import net.ixsaza.pi3.sync.net.extask.ExTaskSyncEngine;
import net.ixsaza.pi3.sync.net.google.calendar.GCalSyncEngine;
import net.ixsaza.pi3.sync.net.google.tasks.GTaskSyncEngine;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoSyncEngine;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

public class SyncService extends Service {
	/**
	 * Progress broadcasts carry accountId, messageId, index and total; finish carries accountId;
	 * error carries messageId, as BaseSyncEngine fills them.
	 */
	public static final String ACTION_REPORT_PROGRESS = "net.ixsaza.pi3.sync.net.SyncService.ACTION_REPORT_PROGRESS";
    public static final String ACTION_REPORT_FINISH = "net.ixsaza.pi3.sync.net.SyncService.ACTION_REPORT_FINISH";
    
    public static final String ACTION_REPORT_ERROR = "net.ixsaza.pi3.sync.net.SyncService.ACTION_REPORT_ERROR";
    
    public static final String ACTION_PIO_EXPIRATION = "net.ixsaza.pi3.sync.net.SyncService.ACTION_PIO_EXPIRATION";
    
	/**
	 * Each map goes from account ID to that account's engine. The maps exist only for this service
	 * instance, so a recreated service starts with none cached.
	 */
	HashMap<Long, PIOSyncEngine> mPIOEngines;
	HashMap<Long, ToodledoSyncEngine> mToodledoEngines;
	HashMap<Long, GTaskSyncEngine> mGTaskEngines;
	HashMap<Long, GCalSyncEngine> mGCalEngines;
	HashMap<Long, ExTaskSyncEngine> mExTaskEngines;
	HashMap<Long, EvernoteSyncEngine> mEvernoteEngines;

    @Override
    public void onCreate() {
        mPIOEngines = new HashMap<Long, PIOSyncEngine>();
        mToodledoEngines = new HashMap<Long, ToodledoSyncEngine>();
        mGTaskEngines = new HashMap<Long, GTaskSyncEngine>();
        mGCalEngines = new HashMap<Long, GCalSyncEngine>();
        mExTaskEngines = new HashMap<Long, ExTaskSyncEngine>();
        mEvernoteEngines = new HashMap<Long, EvernoteSyncEngine>();
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * The work runs on a new thread, so onStartCommand returns at once and several accounts can
	 * sync in parallel. An ID that SyncPrefs does not resolve ends the thread without work, and an
	 * account type with no case below gets no engine.
	 */
	private void syncAccount(final long accountID){
		Thread syncThread = new Thread() {
            @Override
            public void run() {
                SyncPrefs prefs = SyncPrefs.getInstance(SyncService.this);
	            final SyncAccount account = prefs.getAccount(accountID);
	            if(account != null){
	            	// Clear the pending flag before syncing
	            	account.mSyncPending = false;
	            	// The flag is saved before the engine runs, so doImmediateSync skips this
	            	// account until triggerSync marks it pending again, including a trigger that
	            	// arrives during this sync.
	            	SyncPrefs.getInstance(SyncService.this).updateAccount(account);
	            	// Pick the engine for the account type, reusing one per account
	            	switch(account.mType){
	                // Lookup and insert sit inside one lock on the map, so two threads for the
	                // same new account still share one engine. The engine call itself runs after
	                // the lock is released, and the other cases follow the same pattern.
	                case PIContract.PISyncAccounts.TYPE_PIO:
	                	PIOSyncEngine pioEngine;
	                	synchronized (mPIOEngines) {
	                	if (mPIOEngines.containsKey(accountID)){
	                		pioEngine = mPIOEngines.get(accountID);
	                	} 
	                	else {
	                		pioEngine = new PIOSyncEngine(SyncService.this);
	                		mPIOEngines.put(accountID, pioEngine);
	                	}
	                	}
	                	pioEngine.syncAccount(account);
	                	break;
	                	
	                case PIContract.PISyncAccounts.TYPE_TOODLEDO_V2:
	                	ToodledoSyncEngine toodledoEngine;
	                	synchronized (mToodledoEngines) {
	                	if (mToodledoEngines.containsKey(accountID)){
	                		toodledoEngine = mToodledoEngines.get(accountID);
	                	} 
	                	else {
	                		toodledoEngine = new ToodledoSyncEngine(SyncService.this);
	                		mToodledoEngines.put(accountID, toodledoEngine);
	                	}
	                	}
	                	toodledoEngine.syncAccount(account);
	                    break;
	                    
	                case PIContract.PISyncAccounts.TYPE_GTASK:
	                	GTaskSyncEngine gtaskEngine;
	                	synchronized (mGTaskEngines) {
	                	if (mGTaskEngines.containsKey(accountID)){
	                		gtaskEngine = mGTaskEngines.get(accountID);
	                	} 
	                	else {
	                		gtaskEngine = new GTaskSyncEngine(SyncService.this);
	                		mGTaskEngines.put(accountID, gtaskEngine);
	                	}
	                	}
	                	gtaskEngine.syncAccount(account);
	                    break;
	                   
	                case PIContract.PISyncAccounts.TYPE_EXTASK:
	                	ExTaskSyncEngine exTaskEngine;
	                	synchronized (mExTaskEngines) {
	                	if (mExTaskEngines.containsKey(accountID)){
	                		exTaskEngine = mExTaskEngines.get(accountID);
	                	} 
	                	else {
	                		exTaskEngine = new ExTaskSyncEngine(SyncService.this);
	                		mExTaskEngines.put(accountID, exTaskEngine);
	                	}
	                	}
	                	exTaskEngine.syncAccount(account);
		                break;
	                    
		            case PIContract.PISyncAccounts.TYPE_GCAL:
		            	GCalSyncEngine gcalEngine;
		            	synchronized (mGCalEngines) {
		            	if (mGCalEngines.containsKey(accountID)){
		            		gcalEngine = mGCalEngines.get(accountID);
		            	} 
		            	else {
		            		gcalEngine = new GCalSyncEngine(SyncService.this);
		            		mGCalEngines.put(accountID, gcalEngine);
		            	}
		            	}
		            	gcalEngine.syncAccount(account);
		                break;
	                    
		            case PIContract.PISyncAccounts.TYPE_EVERNOTE:
		            	EvernoteSyncEngine evernoteEngine;
		            	synchronized (mEvernoteEngines) {
		            	if (mEvernoteEngines.containsKey(accountID)){
		            		evernoteEngine = mEvernoteEngines.get(accountID);
		            	} 
		            	else {
		            		evernoteEngine = new EvernoteSyncEngine(SyncService.this);
		            		mEvernoteEngines.put(accountID, evernoteEngine);
		            	}
		            	}
		            	evernoteEngine.syncAccount(account);
	                    break;
	            	}
	            }
            }
		};
		// NORM_PRIORITY is 5, so sync threads run at 4, below the default priority that the reset
		// thread keeps.
		syncThread.setPriority(Thread.NORM_PRIORITY - 1);
		syncThread.start();
	}
	
	/**
	 * Sync sends these as the literals 2, 9 and 10 in the serviceCommand extra, so a change here
	 * needs the same change there.
	 */
	static final int SERVICE_SYNC_ACCOUNT = 2;
	static final int SERVICE_SYNC_REPORT = 9;
	static final int SERVICE_RESET_PIO = 10;
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base Service result asks the system to restart the service after it is killed. Such
        // a restart can deliver a null intent, which the check below skips.
        int retVal = super.onStartCommand(intent, flags, startId);
        if(intent != null) {
            // A missing extra reads as 0, which matches no branch, so it is ignored like any other
            // unknown command.
            final int serviceCommand = intent.getIntExtra("serviceCommand", 0);
            if(serviceCommand == SERVICE_SYNC_ACCOUNT){
            	// A missing accountId is passed on as 0.
            	syncAccount(intent.getLongExtra("accountId", 0));
            } 
            else if (serviceCommand == SERVICE_SYNC_REPORT) {
            	// This runs on the caller's thread. Each map is locked while it is iterated, so a
            	// sync thread cannot insert into it mid-loop, and only engines created since this
            	// service started report anything.
            	synchronized (mPIOEngines) {
            	for(PIOSyncEngine engine: mPIOEngines.values()){
            		engine.reportSyncStatus();
            	}
            	}
            	synchronized (mToodledoEngines) {
            	for(ToodledoSyncEngine engine: mToodledoEngines.values()){
            		engine.reportSyncStatus();
            	}
            	}
            	synchronized (mGTaskEngines) {
            	for(GTaskSyncEngine engine: mGTaskEngines.values()){
            		engine.reportSyncStatus();
            	}
            	}
            	synchronized (mGCalEngines) {
            	for(GCalSyncEngine engine: mGCalEngines.values()){
            		engine.reportSyncStatus();
            	}
            	}
            	synchronized (mExTaskEngines) {
            	for(ExTaskSyncEngine engine: mExTaskEngines.values()){
            		engine.reportSyncStatus();
            	}
            	}
            	synchronized (mEvernoteEngines) {
            	for(EvernoteSyncEngine engine: mEvernoteEngines.values()){
            		engine.reportSyncStatus();
            	}
            	}
            } 
            else if (serviceCommand == SERVICE_RESET_PIO) {
                // The reset runs off the main thread. Every cached PIO engine gets the same
                // credentials; with none cached (a fresh service), a new engine sends the reset.
                Thread syncThread = new Thread() {
                    @Override
                    public void run() {
                    	ArrayList<PIOSyncEngine> engines;
                    	synchronized (mPIOEngines) {
                    		// The values are copied under the lock, so resetServer runs with the
                    		// lock released and sync threads can still add engines.
                    		engines = new ArrayList<PIOSyncEngine>(mPIOEngines.values());
                    	}
                    	if (engines.isEmpty()) {
                    		// This temporary engine is not added to mPIOEngines.
                    		new PIOSyncEngine(SyncService.this).resetServer(
                    				intent.getStringExtra("userName"), 
                    				intent.getStringExtra("password"));
                    	}
                    	for(PIOSyncEngine engine: engines){
                    		engine.resetServer(
                    				intent.getStringExtra("userName"), 
                    				intent.getStringExtra("password"));
                    	}
                    }
                };
                syncThread.start();
            }
        }
        return retVal;
    }
}
