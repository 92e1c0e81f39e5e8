/*
 * Screen that edits a list of alarm ContentValues passed in the intent under "list". It picks
 * AdapterAlarmEvent or AdapterAlarmTask from the "mode" extra and shares mAlarms, mBaseDate and
 * mTemplateEdit with that adapter through package fields. Done returns the edited list and any
 * cookie as RESULT_OK; Cancel returns RESULT_CANCELED. Both a fresh start and a restore go through
 * init, which also attaches the adapter to the list view. Picker results reach the task adapter,
 * each lifecycle callback is also forwarded to Kiwi, and static helpers sort alarms and format
 * them as newline-separated text.
 */
package net.ixsaza.pi3.controls.alarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.amazon.android.Kiwi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.shared.UtilsDate;

public class AlarmConfigureActivity extends ActionBarListActivity {
	public final static int MODE_EVENT = 1;
	public final static int MODE_TASK = 2;

	/**
	 * Shared with the adapters, which add, remove and edit entries in place.
	 */
	ArrayList<ContentValues> mAlarms;
	ListAdapter mAdapter;
	int mMode;
	long mBaseDate;
	/**
	 * Echoed back unchanged in the result bundle when present.
	 */
	String mCookie;
	boolean mTemplateEdit;
	/**
	 * When true, a confirmed date pick saves and closes the screen immediately.
	 */
	boolean mCloseOnReturn;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}

	private void onCreateAlarmConfigureActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar
				.addButton(mActionBar.getTextButton(true,
						R.string.button_cancel, R.drawable.btn_cancel,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								setResult(Activity.RESULT_CANCELED);
								finish();
							}
						}));
		mActionBar.addButton(mActionBar.getTextButton(true,
				R.string.button_done, R.drawable.btn_finish,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveAndClose();
					}
				}));
		// Only a fresh start reads the intent; after recreation, onRestoreInstanceState calls init
		// with the saved bundle instead.
		if (savedInstanceState == null) {
			init(getIntent().getExtras());
			if (mAlarms.size() == 0) {
				// Posted to run after the current setup. For tasks it also sets mCloseOnReturn, so
				// picking a date for the first alarm saves and closes straight away.
				mListView.post(new Runnable() {
					@Override
					public void run() {
						if (mAdapter instanceof AdapterAlarmEvent) {
							((AdapterAlarmEvent) mAdapter).addNewAlarm();
						} else if (mAdapter instanceof AdapterAlarmTask) {
							mCloseOnReturn = true;
							((AdapterAlarmTask) mAdapter).addNewAlarm();
						}
					}
				});
			}
		}

		mActionBar.hideMenu();
	}

	private void init(Bundle bundle) {
		mMode = bundle.getInt("mode");
		mTemplateEdit = bundle.getBoolean("templateEdit");
		if (bundle.containsKey("cookie"))
			mCookie = bundle.getString("cookie");
		mAlarms = bundle.getParcelableArrayList("list");
		// Only non-template events sort by minutes; template and task alarms are ordered by date,
		// then relative.
		sortAlarms(mAlarms, !mTemplateEdit && mMode == MODE_EVENT);
		if (bundle.containsKey("date"))
			mBaseDate = bundle.getLong("date");
		if (bundle.containsKey("closeOnReturn"))
			mCloseOnReturn = bundle.getBoolean("closeOnReturn");

		switch (mMode) {
		case MODE_TASK:
			mAdapter = new AdapterAlarmTask(this);
			break;
		case MODE_EVENT:
		// Any unknown mode falls back to the event adapter.
		default:
			mAdapter = new AdapterAlarmEvent(this);
			break;
		}

		// Both adapters implement OnItemClickListener, so this cast holds for either mode.
		mListView.setOnItemClickListener((AdapterView.OnItemClickListener) mAdapter);
		mListView.setAdapter(mAdapter);
	}

	protected void saveAndClose() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("list", mAlarms);
		if (mCookie != null)
			bundle.putString("cookie", mCookie);
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// init runs before the superclass restore, so the adapter is attached when the list view's
		// own state comes back.
		init(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		if (mCookie != null)
			savedInstanceState.putString("cookie", mCookie);
		savedInstanceState.putInt("mode", mMode);
		savedInstanceState.putBoolean("templateEdit", mTemplateEdit);
		savedInstanceState.putParcelableArrayList("list", mAlarms);
		// A zero base date is not saved; mBaseDate then stays at its default of 0 after restore.
		if (mBaseDate != 0)
			savedInstanceState.putLong("date", mBaseDate);
		savedInstanceState.putBoolean("closeOnReturn", mCloseOnReturn);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void onActivityResultAlarmConfigureActivity(int requestCode,
			int resultCode, Intent data) {
		if (mAdapter instanceof AdapterAlarmTask) {
			((AdapterAlarmTask) mAdapter).onActivityResult(requestCode,
					resultCode, data);
			// Runs after the adapter has stored the picked date, so the returned list already
			// includes it.
			if (resultCode == Activity.RESULT_OK && mCloseOnReturn)
				saveAndClose();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static CharSequence formatEventAlarms(Context ctx,
			ArrayList<ContentValues> alarms, boolean template) {
		// Sorts the caller's list in place before building the text.
		sortAlarms(alarms, !template);
		SpannableStringBuilder s = new SpannableStringBuilder();
		for (ContentValues i : alarms) {
			if (template) {
				// Template entries may lack a "date" key; a missing one counts as 0, meaning
				// relative.
				long date = i.get("date") != null ? i.getAsLong("date") : 0;
				if (s.length() != 0)
					s.append("\n");
				if (date == 0) {
					int seconds = i.getAsInteger("relative");
					// Relative seconds become milliseconds: 900 becomes 900000.
					s.append(UtilsDate.formatInterval(ctx, seconds * 1000L,
							false));
				} else
					s.append(UtilsDate.formatDayTime(ctx, date, true));

			} else {
				int minutes = i.getAsInteger("minutes");
				if (s.length() != 0)
					s.append("\n");
				s.append(UtilsDate
						.formatInterval(ctx, minutes * 60000L, false));
			}
		}
		return s;
	}

	public static CharSequence formatTaskAlarms(Context ctx, long baseDate,
			ArrayList<ContentValues> alarms) {
		sortAlarms(alarms, false);
		SpannableStringBuilder s = new SpannableStringBuilder();
		for (ContentValues i : alarms) {
			long date = i.getAsLong("date");
			if (s.length() != 0)
				s.append("\n");
			if (date == 0) {
				int seconds = i.getAsInteger("relative");
				// Relative alarms fall before baseDate: 3600 seconds shows the time one hour
				// earlier.
				date = baseDate - seconds * 1000L;
				s.append(UtilsDate.formatDayTime(ctx, date, true));
			} else
				s.append(UtilsDate.formatDayTime(ctx, date, true));
		}
		return s;
	}

	public static void sortAlarms(ArrayList<ContentValues> alarms, boolean event) {
		// The event comparator unboxes "minutes", so every entry needs that key.
		Collections.sort(alarms, event ? new Comparator<ContentValues>() {
			@Override
			public int compare(ContentValues lhs, ContentValues rhs) {
				return lhs.getAsInteger("minutes").compareTo(
						rhs.getAsInteger("minutes"));
			}
		} : new Comparator<ContentValues>() {
			@Override
			public int compare(ContentValues lhs, ContentValues rhs) {
				int retVal = 0;
				// Dates are compared only when both entries have one; if either lacks a date or
				// the dates tie, "relative" decides. For example, two entries with date 0 and
				// relative 600 and 300 sort the 300 first.
				if (lhs.get("date") != null && rhs.get("date") != null)
					retVal = lhs.getAsLong("date").compareTo(
							rhs.getAsLong("date"));
				if (retVal == 0)
					retVal = lhs.getAsInteger("relative").compareTo(
							rhs.getAsInteger("relative"));
				return retVal;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that Kiwi reports as handled (true) are not passed on to the adapter.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
			onActivityResultAlarmConfigureActivity(requestCode, resultCode,
					data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The activity's own setup, including super.onCreate, runs before Kiwi.onCreate.
		onCreateAlarmConfigureActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog diag = Kiwi.onCreateDialog(this, id);
		// Falls back to the superclass when Kiwi returns no dialog.
		return diag != null ? diag : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog diag = Kiwi.onCreateDialog(this, id);
		return diag != null ? diag : super.onCreateDialog(id, args);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}

}
