package net.ixsaza.pi3.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;

/*
 This receiver handles two broadcasted events:
 - ACTION_BOOT_COMPLETED. Invoked after device boot is complete.
   The auto backup alarm is rescheduled, since alarms do not survive a reboot.
 - ACTION_AUTO_BACKUP. Upon receiving this event the receiver
   - performs the auto backup if enough days have passed since the last one
   - reschedules the auto backup alarm
 */

public class BackupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				Backup.reschedule(ctx);
			} else if (action.equals("net.ixsaza.pi3.backup.ACTION_AUTO_BACKUP")) {
				// Backup
				PI.log("Auto backup intent received");
				Prefs prefs = Prefs.getInstance(ctx);
				
				int today = UtilsDate.getTodayJulianDay();
				int lastBackup = prefs.getInt("backupAutoLastJD");
				
				// Days are Julian day numbers, so the difference counts whole days: last 97, today
				// 100 and backupEvery 3 give 3 >= 3, so the backup runs (while backupEnabled is on).
				if (prefs.getBoolean("backupEnabled") && today - lastBackup >= prefs.getInt("backupEvery")) {
					PI.log("Starting auto backup");
					if (Backup.doBackup(ctx, false)) {
						PI.log("Auto backup successful");
						// Only a successful backup moves the last day forward, so a failure is
						// retried on the next alarm.
						prefs.setInt("backupAutoLastJD", today);
					} else
						PI.log("Auto backup failed");
				} else
					PI.log("Backup: not enough time passed");
				
				// Reschedule
				Backup.reschedule(ctx);
			}
		}
	}
}
