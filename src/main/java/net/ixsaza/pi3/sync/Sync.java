package net.ixsaza.pi3.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.net.SyncService;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 * This class containing functionality for scheduling and performing syncing.
 */
public class Sync {
    /** Intent action for firing the immediate sync alarm. */
    public static final String ACTION_IMMEDIATE_SYNC = "net.ixsaza.pi3.sync.ACTION_IMMEDIATE_SYNC";

    /** Intent action for firing the automatic sync check alarm. */
    public static final String ACTION_AUTO_SYNC = "net.ixsaza.pi3.sync.ACTION_AUTO_SYNC";

    /** Clause for selecting all remote accounts. */
    public static final String ALL_ACCOUNTS = "account_type!=0";

    /** Clause for selecting accounts that sync appointments. */
    public static final String EVENT_ACCOUNTS = "account_type=1 OR account_type=5";

    /** Clause for selecting accounts that sync tasks. */
    public static final String TASK_ACCOUNTS = "account_type!=0";

    /** Clause for selecting accounts that sync notes. */
    public static final String NOTE_ACCOUNTS = "account_type!=0";

    /** Clause for selecting PocketInformant online accounts. */
    public static final String PIO_ACCOUNTS = "account_type=1";
    
    /** Identification for Google Sync accounts. */
    public final static String GOOGLE_SYNC_APP_NAME = "PocketInformantAndroid/3.0";

    /**
     * Schedule the next automatic sync check by alarm, 10 minutes from now.
     */
    public static void rescheduleAuto(Context context) {
        // Request code 0, no flags and this fixed action make the PendingIntent equal to the one
        // from any earlier call, so the cancel below drops a pending check and at most one auto
        // alarm stays set.
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_AUTO_SYNC);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager.cancel(pIntent);
        // 10 * 60 * 1000 = 600,000 ms, which fits in an int before it is added to the long time.
        long nextInterval = System.currentTimeMillis() + 10 * 60 * 1000;
        // RTC_WAKEUP uses wall-clock time and wakes the device. Changing the clock moves the
        // check.
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextInterval, pIntent);
    }

    /**
     * Reschedule a check for online updates that shows up 10 seconds from now.
     */
    public static void rescheduleImmediate(Context context) {
        // This uses the same cancel-then-set pattern on its own action. Calls less than 10 s apart
        // keep pushing the alarm back, so a burst of triggerSync calls ends in a single check 10 s
        // after the last one.
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_IMMEDIATE_SYNC);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager.cancel(pIntent);
        long nextInterval = System.currentTimeMillis() + 10 * 1000;
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextInterval, pIntent);
    }

    /**
     * Command 2 must equal SyncService.SERVICE_SYNC_ACCOUNT. The service runs the sync on its own
     * thread, so this returns before the sync starts.
     */
    public static void doSync(Context context, long accountID){
        Intent intent = new Intent(context, SyncService.class);
        // Service command: sync account
        intent.putExtra("serviceCommand", 2);
        intent.putExtra("accountId", accountID);
        intent.setData(Uri.parse("account://"+accountID));
        context.startService(intent);
    }
    
    /**
     * Command 10 must equal SyncService.SERVICE_RESET_PIO. The service resets through its PIO
     * engines, or through a new one when it holds none.
     */
    public static void resetPIOnline(Context context, String username, String password){
        Intent intent = new Intent(context, SyncService.class);
        // Service command: reset PI Online
        intent.putExtra("serviceCommand", 10);
        intent.putExtra("userName", username);
        intent.putExtra("password", password);
        context.startService(intent);
    }
    
    /**
     * Command 9 must equal SyncService.SERVICE_SYNC_REPORT.
     */
    public static void reportSyncStatus(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        // Service command: report sync status
        intent.putExtra("serviceCommand", 9);
        context.startService(intent);
    }

    /**
     * Perform a full sync of all enabled accounts.
     */
    public static boolean doFullSync(Context context) {
        // The result is true when online and at least one account exists, even if none is enabled.
        // It does not mean any sync succeeded.
        boolean result = false;
        if(Utils.isOnline(context)){
            SyncPrefs prefs = SyncPrefs.getInstance(context);
            // Called before every getAccounts read here. Keep the two calls in this order.
            prefs.invalidate();
            ArrayList<SyncAccount> accounts = prefs.getAccounts();
            if(accounts.size() != 0){
                for(SyncAccount account: accounts){
                    if(account.mEnabled){
                        doSync(context, account.mId);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Perform a recent sync of accounts with the pending sync flags set.
     */
    public static void doImmediateSync(Context context) {
        // Only runs when the device is online.
        if(Utils.isOnline(context)){
            SyncPrefs prefs = SyncPrefs.getInstance(context);
            prefs.invalidate();
            ArrayList<SyncAccount> accounts = prefs.getAccounts();
            // The pending flag is not cleared here. SyncService clears it when that account's sync
            // starts.
            for(SyncAccount account: accounts){
                if(account.mEnabled && account.mSyncPending){
                    doSync(context, account.mId);
                }
            }
        }
    }

    
    /**
     * Mark accounts as pending and request an immediate sync.
     */
    public static void triggerSync(Context context, String accountFilter){
        // accountFilter is a raw selection such as the *_ACCOUNTS clauses above. Set the flag
        // before scheduling so the alarm 10 s later finds the accounts marked.
        ContentValues cv = new ContentValues();
        cv.put("syncPending", 1);
        context.getContentResolver().update(PIContract.PISyncAccounts.CONTENT_URI, 
                cv, accountFilter, null);
        Sync.rescheduleImmediate(context);
    }

    /**
     * The main screen's first toolbar button is the backup button in place of the sync button:
     * it stops turning and sync reports no longer reach it.
     */
    public static void removeSyncButton(MainActivity activity) {
        if (activity.mSyncButton != null && activity.mSyncButton.getAnimation() != null) {
            activity.mSyncButton.getAnimation().cancel();
            activity.mSyncButton.setAnimation(null);
        }
        activity.mSyncButton = null;
    }
}
