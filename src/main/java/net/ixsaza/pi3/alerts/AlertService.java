/*
 * Reacts to a reminder alarm by moving the due scheduled alerts to the fired state, then rebuilds
 * the notification and opens the alert list when new alerts fired. Tasks and events run the same
 * path over two tables with different column names and two separate notifications. A notification
 * lists the fired alerts; its delete intent goes back to AlertReceiver, which dismisses them.
 * updateAlertNotification lets the receiver refresh both notifications quietly after dismissing or
 * snoozing.
 */
package net.ixsaza.pi3.alerts;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * Started by AlertReceiver when a task or event alarm goes off: turns the due alerts into fired
 * ones, shows them in the notification and opens AlertActivity.
 */
public class AlertService extends Service {
	/**
	 * Separate ids keep the task and event notifications apart; they also serve as PendingIntent
	 * request codes, so the two content intents do not replace each other.
	 */
	private static final int NOTIFICATION_ID_TASKS = 1;
	private static final int NOTIFICATION_ID_EVENTS = 2;

	private static final int STATE_SCHEDULED = 0;
	private static final int STATE_FIRED = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no alarm, so nothing is processed; the service still stops.
		if (intent != null) {
			try {
				processAlarm(intent);
			} catch (RuntimeException e) {
				Log.e("PIA3", "Cannot process alarm", e);
			}
		}
		// Stops only if no later start is pending.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void processAlarm(Intent intent) {
		boolean task = PIContract.ACTION_TASK_REMINDER.equals(intent.getAction());
		Uri uri = task ? PIContract.PITaskAlerts.CONTENT_URI : PIOwnCalendarContract.CalendarAlerts.CONTENT_URI;
		long now = System.currentTimeMillis();
		// An alarm delivered a little early still fires the alerts of its time
		long alarmTime = Math.max(now, intent.getLongExtra(task ? "alarm_time" : "alarmTime", 0));

		ContentResolver cr = getContentResolver();
		Cursor c = cr.query(uri, new String[] { "_id" }, "state=? AND " + (task ? "alarm_time" : "alarmTime") + "<=?",
				new String[] { String.valueOf(STATE_SCHEDULED), String.valueOf(alarmTime) }, null);
		int fired = 0;
		if (c != null) {
			try {
				ContentValues values = new ContentValues();
				values.put("state", STATE_FIRED);
				if (task) {
					values.put("received_time", now);
					values.put("notify_time", now);
				}
				while (c.moveToNext()) {
					// Each row is updated separately and counted, so fired is the number of alerts
					// that changed state in this run.
					fired += cr.update(uri, values, "_id=?", new String[] { c.getString(0) });
				}
			} finally {
				c.close();
			}
		}

		if (task) {
			// Arm the next task alarm
			cr.update(Uri.withAppendedPath(PIContract.CONTENT_URI, "schedule_alarms"), new ContentValues(), null, null);
		}

		// Sound and vibration only when this alarm fired something new.
		ArrayList<String> ids = postNotification(this, task, fired != 0);
		// The alert list opens only for new alerts that can still be shown, for instance not for
		// events whose instance could not be loaded.
		if ((fired != 0) && (ids.size() != 0)) {
			Intent alertIntent = getAlertActivityIntent(this, uri, ids);
			alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(alertIntent);
		}
	}

	/**
	 * Shows the fired task and event alerts in the notification bar, or removes the
	 * notification where none are left. Quiet: sound and vibration are only for new alerts.
	 */
	public static void updateAlertNotification(Context context) {
		try {
			postNotification(context, true, false);
			postNotification(context, false, false);
		} catch (RuntimeException e) {
			Log.e("PIA3", "Cannot update alert notification", e);
		}
	}

	private static Intent getAlertActivityIntent(Context context, Uri uri, ArrayList<String> ids) {
		Intent intent = new Intent(context, AlertActivity.class);
		intent.setData(uri);
		intent.putStringArrayListExtra("list", ids);
		return intent;
	}

	/**
	 * Builds or cancels the notification of the fired alerts of tasks or events.
	 *
	 * @return the ids as AlertActivity lists them: task ids or "eventId:beginMillis"
	 */
	private static ArrayList<String> postNotification(Context context, boolean task, boolean alert) {
		Uri uri = task ? PIContract.PITaskAlerts.CONTENT_URI : PIOwnCalendarContract.CalendarAlerts.CONTENT_URI;
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> titles = new ArrayList<String>();

		// Sorted by alarm time, so the titles read earliest first.
		Cursor c = context.getContentResolver().query(uri,
				task ? new String[] { "task_id", "title" } : new String[] { "event_id", "begin" },
				"state=?", new String[] { String.valueOf(STATE_FIRED) },
				task ? "alarm_time ASC" : "alarmTime ASC");
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String id = task ? c.getString(0) : ModelInstance.getUniqueId(c.getString(0), c.getString(1));
					// One task or event instance with several fired alerts is listed once.
					if (ids.contains(id)) {
						continue;
					}
					if (task) {
						ids.add(id);
						titles.add(c.getString(1));
					} else {
						ModelInstance instance = ModelInstance.getInstanceById(context, id);
						// Event alerts whose instance cannot be loaded are left out of the list
						// and the count.
						if (instance != null) {
							ids.add(id);
							titles.add(String.valueOf(instance.getTitle()));
						}
					}
				}
			} finally {
				c.close();
			}
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int notificationId = task ? NOTIFICATION_ID_TASKS : NOTIFICATION_ID_EVENTS;
		// With nothing fired left the notification is removed, for example after every alert was
		// dismissed.
		if (ids.size() == 0) {
			nm.cancel(notificationId);
			return ids;
		}

		String title;
		String text;
		// One alert shows its own title; two or more show the count as title and the titles
		// joined, e.g. "Call, Shop".
		if (ids.size() == 1) {
			title = titles.get(0);
			text = context.getString(task ? R.string.title_task_alarms : R.string.title_event_alarms);
		} else {
			title = context.getString(task ? R.string.label_alarm_n_tasks : R.string.label_alarm_n_events, ids.size());
			text = TextUtils.join(", ", titles);
		}

		// Swiping the notification away sends "delete", which dismisses every fired alert of this
		// kind.
		Intent deleteIntent = new Intent(context, AlertReceiver.class);
		deleteIntent.setAction("delete");
		deleteIntent.setData(uri);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.icon_alarm);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setNumber(ids.size());
		// FLAG_UPDATE_CURRENT puts the current id list into the intent kept from an earlier
		// notification.
		builder.setContentIntent(PendingIntent.getActivity(context, notificationId, getAlertActivityIntent(context, uri, ids),
				PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, deleteIntent, 0));
		if (alert) {
			builder.setTicker(title);
			setAlert(context, builder);
		}
		nm.notify(notificationId, builder.getNotification());
		return ids;
	}

	/**
	 * Sound and vibration as the alarm settings say.
	 */
	private static void setAlert(Context context, NotificationCompat.Builder builder) {
		Prefs prefs = Prefs.getInstance(context);
		// Silent mode skips sound and vibration both.
		if (prefs.getBoolean(Prefs.ALARM_SILENT)) {
			return;
		}

		String sound = prefs.getString(Prefs.ALARM_SOUND);
		// An empty sound setting uses the system default sound.
		if (TextUtils.isEmpty(sound)) {
			builder.setDefaults(android.app.Notification.DEFAULT_SOUND);
		} else {
			builder.setSound(Uri.parse(sound));
		}

		int times = prefs.getInt(Prefs.ALARM_VIBRATE_HOW);
		if (times > 0) {
			// Pattern of pause/on pairs: times=3 gives {0, 400, 200, 400, 200, 400}, three 400 ms
			// buzzes with 200 ms gaps and no delay before the first.
			long[] pattern = new long[times * 2];
			for (int i = 0; i < times; i++) {
				pattern[i * 2] = (i == 0) ? 0 : 200;
				pattern[i * 2 + 1] = 400;
			}
			builder.setVibrate(pattern);
		}
	}
}
