/*
 * Shows the task or event alarms that are currently due and lets the user dismiss, snooze,
 * complete, edit or delete them, either one at a time or all at once. Whether the screen works on
 * tasks or events depends only on the URI it receives. restoreFromBundle fills mIds and one of the
 * model lists from the intent or saved state, and AlertListAdapter draws those models as TaskView
 * or EventView rows. Content observers and a broadcast receiver, registered in onResume and
 * removed in onPause, reload the models while the screen is visible. Each action updates the alert
 * rows in the provider, refreshes the notification and removes the item from the list, finishing
 * the activity once no items remain. Every lifecycle callback runs the activity's own step first
 * and then the matching Kiwi hook.
 */
package net.ixsaza.pi3.alerts;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.listitems.BaseModelView;
import net.ixsaza.pi3.mainview.listitems.EventView;
import net.ixsaza.pi3.mainview.listitems.TaskView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * Nearly every method branches on isTask(), so mUri must be set before the action bar, the models
 * or the adapter are built.
 */
public class AlertActivity extends ActionBarListActivity implements
		View.OnTouchListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Message code used both to post a pending reload and to cancel it, which lets a burst of
	 * changes be collapsed into one reload.
	 */
	public static final int UPDATE_BROADCAST_MSG = 1;

	/**
	 * Read from the "timePosAgenda" preference and passed unchanged as the last EventView
	 * constructor argument.
	 */
	int mEventTimePos;

	/**
	 * Last touch point the list intercepted; the long-press popup is anchored at this point.
	 */
	Point mLastCoordinates;

	TaskGestureListener mGestureListener;
	GestureDetector mGestureDetector;

	ThemePrefs mTheme;

	AlertListAdapter mAdapter;

	/**
	 * Alert ids to show. Task mode stores task ids as decimal strings, and event mode stores the
	 * values returned by getUniqueId(); the remove methods rely on these formats.
	 */
	ArrayList<String> mIds;
	/**
	 * Only the list that matches the current mode is filled and read; the other stays null.
	 */
	ArrayList<ModelTask> mTaskModels;
	ArrayList<ModelInstance> mEventModels;

	Uri mUri;
	Drawable mMenuDrawable;

	/**
	 * Created without an explicit looper, so it is bound to the thread that builds the activity
	 * and reloads the list on the UI thread.
	 */
	private final Handler mBroadcastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_BROADCAST_MSG) {
				reloadData();
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * deliverSelfNotifications returns true, so updates this app makes itself also trigger a
	 * reload.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			// Any pending reload is dropped and a new one is posted 350 ms later. For example,
			// changes at 0, 100 and 200 ms give a single reload at about 550 ms.
			if (mBroadcastHandler.hasMessages(UPDATE_BROADCAST_MSG))
				mBroadcastHandler.removeMessages(UPDATE_BROADCAST_MSG);
			Message msg = mBroadcastHandler
					.obtainMessage(UPDATE_BROADCAST_MSG);
			mBroadcastHandler.sendMessageDelayed(msg, 350);
		}
	};

	/**
	 * Unlike the observer, this receiver reloads at once and has no delay to merge repeated
	 * changes.
	 */
	BroadcastReceiver mPIDataChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// One of our data providers was updated. Reload all data.
			reloadData();
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	};

	boolean isTask() { return isTask(mUri); }
	/**
	 * Matches on a prefix, so the task alerts URI and any path below it select task mode. A null
	 * or any other URI selects event mode.
	 */
	public static boolean isTask(Uri uri) {
		return uri != null && uri.toString().startsWith(PIContract.PITaskAlerts.CONTENT_URI.toString());
	}

	/**
	 * On a fresh start the URI and the UI come from the launching intent. After recreation,
	 * onRestoreInstanceState calls restoreFromBundle with the saved state instead.
	 */
	private void onCreateAlertActivity(Bundle icicle) {
		super.onCreate(icicle);

		mGestureListener = new TaskGestureListener();
		mGestureDetector = new GestureDetector(this, mGestureListener);
		
		mTheme = ThemePrefs.getInstance(this);

		Prefs prefs = Prefs.getInstance(this);

		mEventTimePos = prefs.getInt("timePosAgenda");

		if (icicle == null)
			mUri = getIntent().getData();

		if (icicle == null)
			restoreFromBundle(getIntent().getExtras());
	}

	@Override
	protected ListView createListView() {
		// Records the coordinates of every touch before the rows see it, so a later long click
		// knows where the finger was.
		return new ListView(this) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				mLastCoordinates = new Point((int) ev.getX(), (int) ev.getY());
				return super.onInterceptTouchEvent(ev);
			}
		};
	}

	/**
	 * Restore saved settings. Called from instance state or passed intent.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		restoreFromBundle(savedInstanceState);
	}

	/** Save state in case of activity suspension */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves under the same "list", "models" and "uri" keys that restoreFromBundle reads, so a
		// recreated screen gets its models back without a reload.
		outState.putStringArrayList("list", mIds);
		if (isTask())
			outState.putParcelableArrayList("models", mTaskModels);
		else
			outState.putParcelableArrayList("models", mEventModels);

		outState.putParcelable("uri", mUri);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Observers watch descendants of both calendar event URIs and of contacts. A reload follows at
	 * once because changes made while paused were not observed. Exceptions from that reload are
	 * swallowed, so resuming continues.
	 */
	private void onResumeAlertActivity() {
		super.onResume();

		ContentResolver cr = getContentResolver();

		cr.registerContentObserver(PIOwnCalendarContract.Events.CONTENT_URI, true, mObserver);
		cr.registerContentObserver(PIOwnCalendarContract.Events.ANDROID_CONTENT_URI, true, mObserver);
		cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);

		registerReceiver(mPIDataChangeReceiver, new IntentFilter(
				"net.ixsaza.pi3.provider.ACTION_DATA_CHANGED"));

		try {
			reloadData();
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * Unregistering is wrapped in try blocks so a failure, such as unregisterReceiver throwing
	 * when the receiver is not registered, is only logged.
	 */
	private void onPauseAlertActivity() {
		super.onPause();

		ContentResolver cr = getContentResolver();

		try {
			cr.unregisterContentObserver(mObserver);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}

		try {
			unregisterReceiver(mPIDataChangeReceiver);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}

	/**
	 * Refreshes the alert notification so it matches the dismissals and snoozes made here.
	 */
	private void onStopAlertActivity() {
		super.onStop();

		// Refresh the alert notification
		AlertService.updateAlertNotification(this);
	}

	private void onDestroyAlertActivity() {
		super.onDestroy();
	}

	/********************************************************************
	 * Start UI Block
	 ********************************************************************/

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Gesture task mark as done
		mGestureListener.setView(v);
		// Only TaskView rows have this listener. The touched row is stored first so the gesture
		// callbacks know which task they apply to.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		// These ids match the ones passed to setMenu in restoreFromBundle: 10000 dismiss all,
		// 10001 complete all, 10002 snooze all for the default time, 10004 snooze all for a chosen
		// time.
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int id) {
				switch (id) {
				case 10000:
				case 10001: {
					// Dismiss all alerts
					Intent deleteIntent = new Intent();
					deleteIntent.setClass(AlertActivity.this, AlertReceiver.class);
					deleteIntent.setAction("delete");
					deleteIntent.setData(mUri);
					sendBroadcast(deleteIntent);
					// Tasks are completed only for 10001 in task mode; the event menu never offers
					// 10001.
					if (isTask() && id == 10001)
						for (ModelTask task : mTaskModels)
							ActionTask.complete(AlertActivity.this, task);
					finish();
					break;
				}
				case 10002: {
					Intent snoozeIntent = new Intent();
					snoozeIntent.setClass(AlertActivity.this, AlertReceiver.class);
					snoozeIntent.setAction("snooze");
					snoozeIntent.setData(mUri);
					// The default snooze length in minutes is sent to AlertReceiver as the "value"
					// extra.
					snoozeIntent.putExtra("value", Prefs.getInstance(AlertActivity.this)
							.getInt("alarmDefaultSnooze"));

					sendBroadcast(snoozeIntent);
					finish();
					break;
				}
				case 10004:
					// finish runs only after a length is picked, so closing the dialog without a
					// choice leaves the screen open.
					showSnoozeSelector(new Utils.CookieRunnable() {
						public void run() {
							Integer minutes = (Integer) mCookie;

							Intent snoozeIntent = new Intent();
							snoozeIntent.setClass(AlertActivity.this, AlertReceiver.class);
							snoozeIntent.setAction("snooze");
							snoozeIntent.setData(mUri);
							snoozeIntent.putExtra("value", minutes);

							sendBroadcast(snoozeIntent);
							finish();
						}
					});
				}
			}
		};
	}

	private void restoreFromBundle(Bundle bundle) {

		// The URI is applied first because isTask() decides the title, the menu ids and which
		// model list the "models" key fills.
		if (bundle.containsKey("uri"))
			mUri = bundle.getParcelable("uri");

		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mActionBar.addTitleButton(isTask() ? R.string.title_task_alarms
				: R.string.title_event_alarms);
		if (isTask())
			mActionBar.setMenu(new int[] { R.string.menu_dismiss_all,
					R.string.menu_complete_all, R.string.menu_snooze_all,
					R.string.menu_custom_snooze_all}, new int[] { 10000,
					10001, 10002, 10004 });
		else
			mActionBar.setMenu(new int[] { R.string.menu_dismiss_all,
					R.string.menu_snooze_all, R.string.menu_custom_snooze_all },
					new int[] { 10000, 10002, 10004 });

		// Get list of IDs
		mIds = bundle.getStringArrayList("list");
		// Saved state already holds the models; a new intent carries only ids, so reloadData loads
		// the models from mIds, which must be set just before.
		if (bundle.containsKey("models")) {
			if (isTask())
				mTaskModels = bundle.getParcelableArrayList("models");
			else 
				mEventModels = bundle.getParcelableArrayList("models");
		}
		else {
			reloadData();
		}

		int sidePad = mActionBar.enableLandscapePadding(true);
		// Side padding is three times the amount the action bar reports for landscape.
		mContainer.setPadding(sidePad * 3, 0, sidePad * 3, 0);

		// The adapter is created after a model list exists, because its getCount reads that list
		// directly.
		mAdapter = new AlertListAdapter();

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
	}

	/**
	 * Replaces the current list with a new one loaded from mIds. The adapter reads the fields on
	 * every call, so notifyDataSetChanged is enough to show the change.
	 */
	public void reloadData() {
		if (isTask()) {
			mTaskModels = new ArrayList<ModelTask>();
			ModelTask.loadTasks(this, mTaskModels, mIds);
		}
		else {
			mEventModels = new ArrayList<ModelInstance>();
			ModelInstance.loadInstances(this, mEventModels, mIds);
		}
	}

	/************************************************************************************
	 * Items
	 ***********************************************************************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaseModel model = (BaseModel) mAdapter.getItem(position);
		// open up the view/edit calendar activity.

		Intent launchIntent = new Intent();
		String dataString = "content://net.ixsaza.pi3/" + (isTask() ? "tasks" : "events") + "/" + model.mId;
		Uri data = Uri.parse(dataString);
		launchIntent.setData(data);
		launchIntent.setAction(Intent.ACTION_VIEW);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (!isTask()) {
			// Events also pass begin and end times so the viewer opens that specific occurrence
			// rather than only the event.
			launchIntent.putExtra("beginTime", model.getStartMillis());
			launchIntent.putExtra("endTime", ((ModelInstance)model).getEndMillis());
		}

		// Dismiss Current Alarm
		if (isTask())
			dismissTaskAlarm(((ModelTask)model).mId);
		else
			dismissEventAlarm(((ModelInstance)model).getUniqueId());

		// The alarm is dismissed before launching. That may already call finish when it was the
		// last item, and finish below closes the screen in every case.
		startActivity(launchIntent);
		finish();

		return;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {

		// Exactly one of task and instance is non-null, chosen by the mode. The anonymous listener
		// below uses them.
		ModelTask task = isTask() ? (ModelTask) mAdapter.getItem(position) : null;
		ModelInstance instance= isTask() ? null : (ModelInstance) mAdapter.getItem(position);

		ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
		ArrayList<Integer> commands = new ArrayList<Integer>();

		labels.add(getString(R.string.menu_dismiss));
		commands.add(10005);

		labels.add(getString(R.string.menu_snooze));
		commands.add(10006);

		labels.add(getString(R.string.menu_custom_snooze));
		commands.add(10003);

		labels.add(getString(R.string.menu_edit));
		commands.add(7004);

		labels.add(getString(R.string.menu_delete));
		commands.add(7005);

		// The "-" label with command 0 adds a separator. Mark completed is offered only for tasks
		// that are not yet completed.
		if (isTask() && !task.isCompleted()) {
			labels.add("-");
			commands.add(0);
			labels.add(getString(R.string.menu_mark_completed));
			commands.add(7012);
		}

		CharSequence header = isTask() ? task.getTitle() : instance.getTitle();
		// The stored touch point is translated relative to the popup wrapper before it is used as
		// the menu anchor.
		Utils.translateCoordinates(mLastCoordinates, v, getPopupWrapper());
		PopupEngine.showPopupMenu(getPopupWrapper(), header, Utils.toArrayCS(labels),
				Utils.toArrayInt(commands), mLastCoordinates, PopupEngine.MenuDirection.UP_LEFT,
				new PopupEngine.BasicMenuListener() {
					@Override
					public void itemSelected(int id) {
						switch (id) {
							// Uses the same URI scheme as onItemClick but with ACTION_EDIT. Events
							// read the startMillis and endMillis fields directly.
							case 7004: {
								Intent launchIntent = new Intent();
								Uri data = Uri.parse(isTask() ? 
										"content://net.ixsaza.pi3/tasks/" + task.mId :
										"content://net.ixsaza.pi3/events/" + instance.mId);
								if (!isTask()) {
									launchIntent.putExtra("beginTime", instance.startMillis);
									launchIntent.putExtra("endTime", instance.endMillis);
								}
								
								launchIntent.setData(data);
								launchIntent.setAction(Intent.ACTION_EDIT);
								launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(launchIntent);
								finish();
								break;
							}
							// The task is completed first, then its alert is dismissed, which also
							// removes it from this list.
							case 7012:
								if (isTask()) {
									ActionTask.complete(AlertActivity.this, task);
									dismissTaskAlarm(task.mId);
								}
								break;
							// Deletes the task or event through the popup wrapper and then
							// dismisses its alert so it leaves the list.
							case 7005:
								if (isTask()) {
									ActionTask.delete(getPopupWrapper(), task, null);
									dismissTaskAlarm(task.mId);
								} else {
									ActionEvent.delete(getPopupWrapper(), instance, null);
									dismissEventAlarm(instance.getUniqueId());
								}
								break;
							case 10005:
								if (isTask())
									dismissTaskAlarm(task.mId);
								else
									dismissEventAlarm(instance.getUniqueId());
								break;
							// The per-item actions never call finish directly; the remove methods
							// finish the activity once the last item is gone.
							case 10006:
								if (isTask())
									snoozeTaskAlarm(task.mId, Prefs.getInstance(AlertActivity.this)
												.getInt("alarmDefaultSnooze"));
								else
									snoozeEventAlarm(instance.getUniqueId(), Prefs.getInstance(AlertActivity.this)
											.getInt("alarmDefaultSnooze"));
								break;
							case 10003:
								showSnoozeSelector(new Utils.CookieRunnable() {
									public void run() {
										Integer minutes = (Integer) mCookie;
										
										if (isTask())
											snoozeTaskAlarm(task.mId, minutes);
										else 
											snoozeEventAlarm(instance.getUniqueId(), minutes);
									}
								});
						}
					}
				});

		return true;
	}

	/**
	 * Builds a single-choice dialog from Prefs.ALARM_SNOOZE, a list of minute values. Each value
	 * is turned into milliseconds for display; for example, 15 becomes 900000 ms. With -1 nothing
	 * is preselected. Choosing an option stores its minutes as the cookie, runs the callback and
	 * closes the dialog.
	 */
	protected void showSnoozeSelector(final Utils.CookieRunnable onSelect) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.title_value_selector);

		CharSequence[] options = new CharSequence[Prefs.ALARM_SNOOZE.length];
		for (int i = 0; i < Prefs.ALARM_SNOOZE.length; i++)
			options[i] = UtilsDate.formatInterval(AlertActivity.this,
					Prefs.ALARM_SNOOZE[i] * 60000L, false);

		builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onSelect.setCookie(Prefs.ALARM_SNOOZE[which]);
				onSelect.run();
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/************************************************************************************
	 * Actions
	 ***********************************************************************************/

	protected void dismissTaskAlarm(long id) {

		// Sets state 2 on every task alert row for this task id, refreshes the notification, then
		// drops the task from this screen.
		String selection = "task_id=" + id;

		ContentResolver resolver = getContentResolver();
		final ContentValues values = new ContentValues();
		values.put("state", 2);
		resolver.update(PIContract.PITaskAlerts.CONTENT_URI, values, selection, null);

		AlertService.updateAlertNotification(this);

		removeTaskAlarm(id);
	}

	protected void dismissEventAlarm(String id) {

		// The unique id is split into the event id and the begin time, so only the alert row for
		// that one occurrence is updated.
		String selection = "event_id=" + ModelInstance.idFromUnique(id)
				+ " AND begin=" + ModelInstance.beginFromUnique(id);

		ContentResolver resolver = getContentResolver();
		final ContentValues values = new ContentValues();
		values.put("state", 2);
		resolver.update(PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, values, selection, null);

		AlertService.updateAlertNotification(this);

		removeEventAlarm(id);
	}

	protected void snoozeTaskAlarm(long id, int minutes) {

		String selection = "task_id=" + id;
		// Multiplying by 60000L makes the product a long, so large minute values cannot overflow
		// int. For example, 10 minutes gives now + 600000 ms.
		final long newAlarmTime = System.currentTimeMillis() + minutes * 60000L;

		ContentResolver cr = getContentResolver();
		final ContentValues values = new ContentValues();
		values.put("state", 0);
		values.put("alarm_time", newAlarmTime);
		// Resets the row to state 0 with the new alarm_time, and AlarmManager is then scheduled
		// for that time.
		cr.update(PIContract.PITaskAlerts.CONTENT_URI, values, selection, null);

		AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PIContract.PITaskAlerts.scheduleAlarm(this, manager, newAlarmTime);

		// Nuke old notification and create a new one.
		AlertService.updateAlertNotification(this);

		removeTaskAlarm(id);
	}

	protected void snoozeEventAlarm(String id, int minutes) {

		String selection = "event_id=" + ModelInstance.idFromUnique(id)
				+ " AND begin=" + ModelInstance.beginFromUnique(id);
		final long newAlarmTime = System.currentTimeMillis() + minutes * 60000L;

		ContentResolver cr = getContentResolver();
		// The event alerts table uses an "alarmTime" column. A failed update is ignored, and the
		// alarm is still scheduled and the item still removed.
		try {
			// Owncal only
			final ContentValues values = new ContentValues();
			values.put("state", 0);
			values.put("alarmTime", newAlarmTime);
			cr.update(PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, values, selection, null);
		} catch (Exception ex) {
		}

		AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PIOwnCalendarContract.CalendarAlerts.scheduleAlarm(this, manager, newAlarmTime);

		// Nuke old notification and create a new one.
		AlertService.updateAlertNotification(this);

		removeEventAlarm(id);
	}

	/************************************************************************************
	 * Auxiliary
	 ***********************************************************************************/

	protected void removeTaskAlarm(long id) {

		// Removes the matching id string, then the first model with that id. The break ends the
		// loop right away, because continuing a for-each after remove would throw
		// ConcurrentModificationException.
		mIds.remove(String.valueOf(id));
		for (ModelTask task : mTaskModels) {
			if (task.mId == id) {
				mTaskModels.remove(task);
				break;
			}
		}

		// An empty list closes the screen. Otherwise the adapter is told to redraw without the
		// removed row.
		if (mTaskModels.size() == 0)
			finish();
		else
			mAdapter.notifyDataSetChanged();
	}

	protected void removeEventAlarm(String id) {

		// Works like removeTaskAlarm, matching by unique id string instead of numeric id.
		mIds.remove(id);
		for (ModelInstance event : mEventModels) {
			if (event.getUniqueId().equals(id)) {
				mEventModels.remove(event);
				break;
			}
		}

		if (mEventModels.size() == 0)
			finish();
		else
			mAdapter.notifyDataSetChanged();
	}

	/**********************************************************
	 * Adapter presenting the task or event alerts.
	 ***********************************************************/
	private class AlertListAdapter extends BaseAdapter {

		public AlertListAdapter() {

		}

		@Override
		public int getCount() {
			// Reads whichever model list the mode selects, so that list must be non-null whenever
			// the adapter is queried.
			return isTask() ? mTaskModels.size() : mEventModels.size();
		}

		@Override
		public Object getItem(int position) {
			return isTask() ? mTaskModels.get(position) : mEventModels.get(position) ;
		}

		@Override
		public long getItemId(int position) {
			// Returns the position as the id, so ids are not stable across removals.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BaseModelView view;

			if (isTask()) {
				TaskView taskView;
				// convertView can be cast to the current row type because the mode, and so the row
				// type, does not change during the activity's lifetime.
				if (convertView == null) {
					taskView = new TaskView(AlertActivity.this, mListView, false, 
							Prefs.getInstance(AlertActivity.this).applySize("fontTaskP", 20.0F), 0, 0);

					view = taskView;
					// Only task rows get the touch listener, so tapping to complete never applies
					// to event rows.
					taskView.setOnTouchListener(AlertActivity.this);
				}
				else {
					taskView = (TaskView) convertView;
					view = taskView;
				} 

				ModelTask task = (ModelTask) getItem(position);
				taskView.setTask(task, 0, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN), 
						2, null, null);
			} else {
				EventView eventView;
				if (convertView == null) {
					eventView = new EventView(AlertActivity.this, mListView, false,
							Prefs.getInstance(AlertActivity.this).applySize(
								"fontDayListP", 20.0F), 0, mEventTimePos);
					view = eventView;
				} else {
					eventView = (EventView) convertView;
					view = eventView;
				}

				ModelInstance event = (ModelInstance) getItem(position);
				eventView.setEvent(event, 0, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
			}

			return view;
		}
	}

	/**
	 * A tap is treated as a completion tap only when its x is less than twice the text size of the
	 * row's left text view. For example, with a 20 px text size, taps left of x = 40 count.
	 */
	protected class TaskGestureListener extends GestureDetector.SimpleOnGestureListener {
		View mV;

		public void setView(View v) {
			mV = v;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (mV instanceof TaskView) {
				// check if in left textview
				if ((int) e.getX() < (((TaskView) mV).getLeftTextView().getTextSize() * 2)) {
					mV.playSoundEffect(SoundEffectConstants.CLICK);
					ModelTask task = ((TaskView) mV).getModel();
					((TaskView) mV).toggleCompleted();
					ActionTask.complete(
							AlertActivity.this, task);
					dismissTaskAlarm(task.mId);
				}
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returns true for presses in the left zone so the detector keeps tracking the gesture
			// and onSingleTapUp fires. Elsewhere the default result applies.
			boolean retVal = super.onDown(e);

			if (mV instanceof TaskView) {
				// check if in left textview
				if ((int) e.getX() < (((TaskView) mV).getLeftTextView().getTextSize() * 2)) {
					retVal = true;
				}
			}

			return retVal;
		}
	}

	/************************************************************************************
	 * Kiwi related
	 ***********************************************************************************/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi gets the result first, and the superclass handles it only when Kiwi returns false.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle bundle) {
		// The activity's own setup, including super.onCreate, runs before the Kiwi hook.
		onCreateAlertActivity(bundle);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Kiwi gets the first chance to supply the dialog. A null result falls back to the
		// superclass.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		if (dialog == null)
			dialog = super.onCreateDialog(id);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		// Same fallback as the one-argument version, but it keeps the args when delegating to the
		// superclass.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		if (dialog == null)
			dialog = super.onCreateDialog(id, args);
		return dialog;
	}

	@Override
	public void onDestroy() {
		// Each lifecycle override below runs the activity's own step, which calls super, and then
		// the matching Kiwi hook.
		onDestroyAlertActivity();
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() {
		// The pause step unregisters the observers and the receiver before Kiwi is told about the
		// pause.
		onPauseAlertActivity();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		// The resume step registers listeners and reloads the data before Kiwi is told about the
		// resume.
		onResumeAlertActivity();
		Kiwi.onResume(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}

	@Override
	public void onStop() {
		// The stop step refreshes the alert notification before the Kiwi hook runs.
		onStopAlertActivity();
		Kiwi.onStop(this);
	}
}
