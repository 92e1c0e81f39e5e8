/*
 * Turns boot, Wi-Fi and alarm broadcasts into sync work. Boot schedules the first automatic check,
 * and a Wi-Fi change with a connected network is handled as an automatic check. Both alarm
 * branches rearm the automatic alarm ten minutes out, whatever the settings.
 */
package net.ixsaza.pi3.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;

public class SyncReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if(intentAction != null) {
        	if(intent.getAction().equals("android.net.wifi.STATE_CHANGE")) 
            {
        		NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO );
                // A Wi-Fi change that is not connected keeps its own action, matches no branch
                // below and does nothing.
                if(networkInfo.isConnected()){
                	intentAction = Sync.ACTION_AUTO_SYNC;
                }
            }
        	
        	if(intentAction.equals("android.intent.action.BOOT_COMPLETED")) {
                Sync.rescheduleAuto(context);
            } 
            
            else if (intentAction.equals(Sync.ACTION_AUTO_SYNC)) {
                Prefs prefs = Prefs.getInstance(context);
                if (prefs.getBoolean("syncAutoEnabled")) {
                    if (Utils.isOnline(context)) {
    	                long dateNow = System.currentTimeMillis();
                        long dateLast = prefs.getLong("syncAutoLastTime");
                        // The interval is in minutes and becomes milliseconds in long arithmetic.
                        // With 60 the threshold is 3,600,000 ms, so a last run 50 minutes ago is
                        // skipped.
                        if((dateNow - dateLast) >= prefs.getInt("syncFullEveryMinutes") * 60L * 1000){
                            Sync.doFullSync(context);
                            // This is written even if doFullSync found no accounts, so the
                            // interval restarts from this check.
                            prefs.setLong("syncAutoLastTime", dateNow);
                        }
                    }
                }
                Sync.rescheduleAuto(context);
            }
            
            else if (intentAction.equals(Sync.ACTION_IMMEDIATE_SYNC)) {
                Prefs prefs = Prefs.getInstance(context);
                if (prefs.getBoolean("syncAutoEnabled")) {
                    if(prefs.getBoolean("syncImmediately")){
                        if (Utils.isOnline(context)) {
                            Sync.doImmediateSync(context);
                        }
                    }
                }
                // This cancels and replaces any pending automatic alarm, so the next automatic
                // check moves to ten minutes after this immediate one.
                Sync.rescheduleAuto(context);
            }
        }
    }
}
