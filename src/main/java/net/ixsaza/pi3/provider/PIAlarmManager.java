package net.ixsaza.pi3.provider;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIContract.PITaskAlerts;

/**
 * Turns the task reminders into task_alerts rows and arms the AlarmManager for the next one.
 * The work runs on the main looper after the calling transaction, once for a burst of requests.
 */
public class PIAlarmManager {
	// Scheduled alerts that fell due longer ago than this are not armed again (as rescheduleMissedAlarms)
	private static final long MISSED_ALARM_WINDOW_MILLIS = 24 * 60 * 60 * 1000L;

	private final Context mContext;
	private final AlarmManager mAlarmManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private PowerManager.WakeLock mScheduleNextAlarmWakeLock;

	private boolean mNextAlarmCheckScheduled;
	private boolean mRemoveAlarms;

	private final Runnable mScheduleNextAlarmRunnable = new Runnable() {
		@Override
		public void run() {
			boolean removeAlarms;
			synchronized (PIAlarmManager.this) {
				removeAlarms = mRemoveAlarms;
				mRemoveAlarms = false;
				mNextAlarmCheckScheduled = false;
			}
			try {
				runScheduleNextAlarm(removeAlarms);
			} catch (RuntimeException e) {
				Log.e("PIA3", "Cannot schedule task alarms", e);
			} finally {
				getScheduleNextAlarmWakeLock().release();
			}
		}
	};

	public PIAlarmManager(Context context) {
		mContext = context;
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	synchronized PowerManager.WakeLock getScheduleNextAlarmWakeLock() {
		if (mScheduleNextAlarmWakeLock == null) {
			PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			mScheduleNextAlarmWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PIA3:ScheduleNextAlarm");
			mScheduleNextAlarmWakeLock.setReferenceCounted(true);
		}
		return mScheduleNextAlarmWakeLock;
	}

	/**
	 * Writes the alerts of the task reminders and arms the next one.
	 *
	 * @param removeAlarms first removes the alerts that are still scheduled
	 */
	void scheduleNextAlarm(boolean removeAlarms) {
		synchronized (this) {
			mRemoveAlarms |= removeAlarms;
			if (mNextAlarmCheckScheduled) {
				return;
			}
			mNextAlarmCheckScheduled = true;
		}
		getScheduleNextAlarmWakeLock().acquire();
		mHandler.post(mScheduleNextAlarmRunnable);
	}

	private void runScheduleNextAlarm(boolean removeAlarms) {
		ContentResolver cr = mContext.getContentResolver();
		long now = System.currentTimeMillis();

		if (removeAlarms) {
			cr.delete(PITaskAlerts.CONTENT_URI, PITaskAlerts.STATE + "=?", new String[] { String.valueOf(PITaskAlerts.STATE_SCHEDULED) });
		}

		// Alerts for the reminders of tasks still to come
		Cursor reminders = cr.query(PIContract.PIReminders.CONTENT_URI, new String[] { "_id", "parent_id", "date", "relative" }, "parent_type=?",
				new String[] { String.valueOf(PIContract.PIReminders.PARENT_TYPE_TASK) }, null);
		if (reminders != null) {
			try {
				while (reminders.moveToNext()) {
					long reminderId = reminders.getLong(0);
					long taskId = reminders.getLong(1);
					long alarmTime = getAlarmTime(cr, taskId, reminders.getLong(2), reminders.getLong(3));
					if ((alarmTime >= now) && !PITaskAlerts.alarmExists(cr, taskId, reminderId, alarmTime)) {
						PITaskAlerts.insert(cr, taskId, reminderId, alarmTime);
					}
				}
			} finally {
				reminders.close();
			}
		}

		// Arm the earliest alert still scheduled; one already due fires at once
		Cursor next = cr.query(PITaskAlerts.CONTENT_URI, new String[] { PITaskAlerts.ALARM_TIME }, PITaskAlerts.STATE + "=? AND " + PITaskAlerts.ALARM_TIME + ">=?",
				new String[] { String.valueOf(PITaskAlerts.STATE_SCHEDULED), String.valueOf(now - MISSED_ALARM_WINDOW_MILLIS) }, PITaskAlerts.ALARM_TIME + " ASC");
		if (next != null) {
			try {
				if (next.moveToFirst()) {
					PITaskAlerts.scheduleAlarm(mContext, mAlarmManager, next.getLong(0));
				}
			} finally {
				next.close();
			}
		}
	}

	/**
	 * The reminder's date, else the task's due date (or its start date) less the relative seconds;
	 * 0 when the task is gone, hidden or has no date.
	 */
	private long getAlarmTime(ContentResolver cr, long taskId, long date, long relative) {
		long alarmTime = 0;
		Cursor task = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "endDate", "startDate" }, "_id=? AND visible=1",
				new String[] { String.valueOf(taskId) }, null);
		if (task != null) {
			try {
				if (task.moveToFirst()) {
					long base = (task.getLong(0) != 0) ? task.getLong(0) : task.getLong(1);
					if (date != 0) {
						alarmTime = date;
					} else if (base != 0) {
						alarmTime = base - relative * 1000L;
					}
				}
			} finally {
				task.close();
			}
		}
		return alarmTime;
	}
}
