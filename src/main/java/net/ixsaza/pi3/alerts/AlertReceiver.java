/*
 * Handles four broadcasts: the boot broadcast, the notification's "delete" action, "snooze" and
 * the task and event reminder actions. Both "delete" and "snooze" choose the task or event alerts
 * table from the intent's data URI and change only rows that are in the fired state. Each of these
 * first three paths ends by refreshing the notification through AlertService. Reminders are not
 * handled here but passed on to AlertService.
 */
package net.ixsaza.pi3.alerts;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * Task and event alarms go to AlertService; "delete" and "snooze" (data = the alerts URI, extra
 * "value" = minutes) act on all fired alerts of AlertActivity's list; at boot the missed task
 * alarms are armed again.
 */
public class AlertReceiver extends BroadcastReceiver {
	/**
	 * The alert states as stored in the "state" column; AlertService uses the same numbers.
	 */
	private static final int STATE_SCHEDULED = 0;
	private static final int STATE_FIRED = 1;
	private static final int STATE_DISMISSED = 2;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("PIA3", "AlertReceiver:onReceive() " + action);
		ContentResolver cr = context.getContentResolver();
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			PIContract.PITaskAlerts.rescheduleMissedAlarms(cr, context, manager);
			// The notification does not survive a restart
			AlertService.updateAlertNotification(context);
		} else if ("delete".equals(action)) {
			ContentValues values = new ContentValues();
			values.put("state", STATE_DISMISSED);
			// Scheduled alerts are left alone, so dismissing never cancels a reminder that has not
			// gone off yet.
			cr.update(getAlertsUri(intent), values, "state=?", new String[] { String.valueOf(STATE_FIRED) });
			AlertService.updateAlertNotification(context);
		} else if ("snooze".equals(action)) {
			int minutes = intent.getIntExtra("value", Prefs.getInstance(context).getInt("alarmDefaultSnooze"));
			// The long factor keeps the product from overflowing int; 10 minutes gives now +
			// 600000 ms.
			long newAlarmTime = System.currentTimeMillis() + minutes * 60000L;
			boolean task = AlertActivity.isTask(intent.getData());

			ContentValues values = new ContentValues();
			values.put("state", STATE_SCHEDULED);
			// Task alerts name the column "alarm_time", event alerts "alarmTime".
			values.put(task ? "alarm_time" : "alarmTime", newAlarmTime);
			cr.update(getAlertsUri(intent), values, "state=?", new String[] { String.valueOf(STATE_FIRED) });
			if (task) {
				// The rows alone do not go off; an alarm has to be armed at the new time.
				PIContract.PITaskAlerts.scheduleAlarm(context, manager, newAlarmTime);
			} else {
				PIOwnCalendarContract.CalendarAlerts.scheduleAlarm(context, manager, newAlarmTime);
			}
			AlertService.updateAlertNotification(context);
		} else if (PIContract.ACTION_TASK_REMINDER.equals(action) || PIOwnCalendarContract.ACTION_EVENT_REMINDER.equals(action)) {
			// The copy keeps the action, data and extras, so AlertService can tell tasks from
			// events and read the alarm time extra.
			Intent serviceIntent = new Intent(intent);
			serviceIntent.setClass(context, AlertService.class);
			context.startService(serviceIntent);
		}
	}

	private static Uri getAlertsUri(Intent intent) {
		return AlertActivity.isTask(intent.getData()) ? PIContract.PITaskAlerts.CONTENT_URI : PIOwnCalendarContract.CalendarAlerts.CONTENT_URI;
	}
}
