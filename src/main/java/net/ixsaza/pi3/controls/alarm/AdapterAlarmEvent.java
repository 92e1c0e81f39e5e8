/*
 * Backs the event alarm list that AlarmConfigureActivity shows. It reads and edits the activity's
 * shared mAlarms list directly and adds one trailing row that creates a new alarm. Alarms store
 * minutes before the event, or seconds under "relative" when mTemplateEdit is set. Clicking a row
 * makes it current (mCurrentIndex), so getView draws it with the minutes editor instead of a plain
 * AlarmView, and editor changes flow back into the same ContentValues through onMinutesChanged.
 * Deleting an earlier row shifts mCurrentIndex down.
 */
package net.ixsaza.pi3.controls.alarm;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class AdapterAlarmEvent extends BaseAdapter implements
		AdapterView.OnItemClickListener, AlarmView.OnDeleteListener,
		CurrentEventAlarmViewNew.MinutesChangeListener {
	AlarmConfigureActivity mParent;
	private static final int TYPE_ALARM = 0;
	private static final int TYPE_CURRENT = 1;
	private static final int TYPE_NEW = 2;
	/**
	 * Three view types keep plus-icon, plain and editor rows in separate recycling pools, so a
	 * convertView handed to getView always matches its row's kind.
	 */
	private static final int _TYPE_COUNT = TYPE_NEW + 1;

	/**
	 * Index into mAlarms of the row shown with the editor, or -1 when no row is.
	 */
	int mCurrentIndex;

	public AdapterAlarmEvent(AlarmConfigureActivity parent) {
		mParent = parent;
		mCurrentIndex = -1;
	}

	@Override
	public int getCount() {
		// One row per alarm plus the trailing add row, so an empty list still shows one row.
		return mParent.mAlarms.size() + 1;
	}

	@Override
	public int getViewTypeCount() {
		return _TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		if (position < mParent.mAlarms.size())
			return position == mCurrentIndex ? TYPE_CURRENT : TYPE_ALARM;
		return TYPE_NEW;
	}

	@Override
	public boolean isEnabled(int position) {
		// The current row is disabled, so clicks on the row being edited never reach onItemClick.
		return getItemViewType(position) != TYPE_CURRENT;
	}

	@Override
	public Object getItem(int position) {
		// Null marks the trailing add row; getView and onItemClick both branch on it.
		return position < mParent.mAlarms.size() ? mParent.mAlarms
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);

		// Only fresh views are built here; a recycled view already has the right class because
		// getItemViewType separates the kinds.
		if (convertView == null) {
			if (item == null) {
				int padding = Utils.scale(mParent, 4.0f);
				ImageView newTrigger = new ImageView(mParent);
				newTrigger.setImageDrawable(Utils.getColoredIcon(mParent,
						R.drawable.btn_plus, ThemePrefs.COLOR_ICONS));
				newTrigger.setPadding(0, padding, 0, padding);
				convertView = newTrigger;
			} else if (item instanceof ContentValues) {
				if (position == mCurrentIndex)
					convertView = new CurrentEventAlarmViewNew(mParent, this,
							mParent.mTemplateEdit);
				else
					convertView = new AlarmView(mParent, this);
			}
		}

		if (item != null && item instanceof ContentValues) {
			ContentValues cv = (ContentValues) item;
			if (position == mCurrentIndex) {
				// Template alarms hold seconds, so a relative value of 900 reaches the editor as
				// 15 minutes.
				int minutes;
				if (mParent.mTemplateEdit)
					minutes = cv.getAsInteger("relative") / 60;
				else
					minutes = cv.getAsInteger("minutes");
				// The editor is reset only when its value differs, so a redraw with an unchanged
				// value leaves it as it is.
				if (((CurrentEventAlarmViewNew) convertView).getMinutes() != minutes) {
					((CurrentEventAlarmViewNew) convertView).setPosition(4);
					((CurrentEventAlarmViewNew) convertView)
							.setMinutes(minutes);
				}
			} else
				((AlarmView) convertView).setAlarm(true, 0, cv,
						mParent.mTemplateEdit);
		}

		return convertView;
	}

	@Override
	public void onMinutesChanged(CurrentEventAlarmViewNew source) {
		// Guards against having no current row (-1) or an index past the end, either of which
		// would make get() throw.
		if (mCurrentIndex >= 0 && mCurrentIndex < mParent.mAlarms.size()) {
			ContentValues cv = mParent.mAlarms.get(mCurrentIndex);
			// Writes back in the stored unit: 20 minutes goes in as 20 under "minutes", or as 1200
			// under "relative" for templates.
			cv.put(mParent.mTemplateEdit ? "relative" : "minutes",
					mParent.mTemplateEdit ? source.getMinutes()*60 : source
							.getMinutes());
			// Non-template alarms get method 1 on every change, matching what addNewAlarm sets.
			if (!mParent.mTemplateEdit)
				cv.put("method", 1);
		}
	}

	@Override
	public void onDelete(ContentValues cv) {
		// The index is taken before removal so the current index can move down. For example,
		// deleting row 1 while row 3 is current makes row 2 current.
		int index = mParent.mAlarms.indexOf(cv);
		mParent.mAlarms.remove(cv);
		if (mCurrentIndex != -1 && mCurrentIndex > index)
			mCurrentIndex--;
		notifyDataSetChanged();
	}

	@Override
	public void onDeleteCurrent(CurrentEventAlarmViewNew source) {
		// Removes by index, then clears the selection because the edited row is gone.
		mParent.mAlarms.remove(mCurrentIndex);
		mCurrentIndex = -1;
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		Object item = getItem(position);

		if (item == null) {
			addNewAlarm();
		} else {
			// Clicking the current row again does nothing; clicking another row moves the editor
			// to it.
			if (position != mCurrentIndex) {
				mCurrentIndex = position;
				notifyDataSetChanged();
			}
		}
	}

	public void addNewAlarm() {
		int seconds = 0;
		int minutes = 0;
		ContentValues values = new ContentValues();
		if (!mParent.mTemplateEdit)
			values.put("method", 1);

		// Pick the first 15-minute step not already in use
		do {
			// With 15 and 30 already present, the loop tries 15, then 30, then stores 45; in
			// template mode the same steps are 900, 1800 and 2700 seconds.
			minutes += 15;
			seconds = minutes * 60;
			values.put(mParent.mTemplateEdit ? "relative" : "minutes",
					mParent.mTemplateEdit ? seconds : minutes);
		} while (alarmExists(values));

		mParent.mAlarms.add(values);
		// The new alarm becomes current so it opens in the editor at once.
		mCurrentIndex = mParent.mAlarms.size() - 1;
		notifyDataSetChanged();
	}

	/**
	 * Compares only the field the current mode stores; getAsInteger is unboxed, so every alarm
	 * must carry that key.
	 */
	private boolean alarmExists(ContentValues values) {
		if (mParent.mTemplateEdit) {
			int seconds = values.getAsInteger("relative");
			for (ContentValues i : mParent.mAlarms)
				if (i.getAsInteger("relative") == seconds)
					return true;
		} else {
			int minutes = values.getAsInteger("minutes");
			for (ContentValues i : mParent.mAlarms)
				if (i.getAsInteger("minutes") == minutes)
					return true;
		}
		return false;
	}
}
