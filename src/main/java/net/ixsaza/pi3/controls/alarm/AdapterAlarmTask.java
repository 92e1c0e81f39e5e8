/*
 * Backs the task alarm list: one row per ContentValues in the activity's mAlarms plus a trailing
 * add row. Both adding and editing open DateTimeSelectionActivity with request code 112. The
 * activity hands the result back to onActivityResult here, which edits the row named by the
 * "cookie" extra or appends a new alarm. Rows whose date is 0 are shown relative to the activity's
 * mBaseDate.
 */
package net.ixsaza.pi3.controls.alarm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class AdapterAlarmTask extends BaseAdapter implements
		AdapterView.OnItemClickListener, AlarmView.OnDeleteListener {
	AlarmConfigureActivity mParent;
	/**
	 * Set once any alarm is deleted, so a later cancelled pick does not close the screen merely
	 * because the list is now empty.
	 */
	private boolean mAlarmRemoved;
	private static final int TYPE_ALARM = 0;
	private static final int TYPE_NEW = 1;
	private static final int _TYPE_COUNT = TYPE_NEW + 1;

	public AdapterAlarmTask(AlarmConfigureActivity parent) {
		mParent = parent;
	}

	@Override
	public int getCount() {
		return mParent.mAlarms.size() + 1;
	}

	@Override
	public int getViewTypeCount() {
		return _TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		return position < mParent.mAlarms.size() ? TYPE_ALARM : TYPE_NEW;
	}

	@Override
	public Object getItem(int position) {
		// Null marks the trailing add row, which getView and onItemClick treat specially.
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

		if (convertView == null) {
			if (item == null) {
				int padding = Utils.scale(mParent, 4.0f);
				ImageView newTrigger = new ImageView(mParent);
				newTrigger.setImageDrawable(Utils.getColoredIcon(mParent,
						R.drawable.btn_plus, ThemePrefs.COLOR_ICONS));
				newTrigger.setPadding(0, padding, 0, padding);
				convertView = newTrigger;
			} else if (item instanceof ContentValues) {
				convertView = new AlarmView(mParent, this);
			}
		}

		if (item != null && item instanceof ContentValues) {
			ContentValues cv = (ContentValues) item;
			((AlarmView) convertView).setAlarm(false, mParent.mBaseDate, cv,
					mParent.mTemplateEdit);
		}

		return convertView;
	}

	@Override
	public void onDelete(ContentValues cv) {
		mParent.mAlarms.remove(cv);
		mAlarmRemoved = true;
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		Object item = getItem(position);

		if (item == null) {
			addNewAlarm();
		} else {
			// getAsLong is unboxed here, so each task alarm needs a "date" key.
			long date = ((ContentValues) item).getAsLong("date");
			// a relative alarm (date 0) opens at the time its row shows
			if (date == 0)
				date = mParent.mBaseDate - ((ContentValues) item).getAsInteger("relative") * 1000L;
			Intent intent = new Intent(mParent, DateTimeSelectionActivity.class);
			// The row position goes out as a string cookie, and onActivityResult reads it back
			// from the result to find the row.
			intent.putExtra("mode", 3);
			intent.putExtra("date1", date);
			intent.putExtra("cookie", Integer.toString(position));
			mParent.startActivityForResult(intent, 112);
		}
	}

	public void addNewAlarm() {
		// No cookie is sent here, so onActivityResult treats the result as a new alarm; the picker
		// starts at the base date.
		Intent intent = new Intent(mParent, DateTimeSelectionActivity.class);
		intent.putExtra("mode", 3);
		intent.putExtra("date1", mParent.mBaseDate);
		mParent.startActivityForResult(intent, 112);
	}
	
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
			long date = data.getLongExtra("date1", 0);
			// A returned date of 0 changes nothing.
			if (date != 0) {
				if (data.hasExtra("cookie")) {
					int position = Integer.parseInt(data.getStringExtra("cookie"));
					// Positions out of range are dropped without any change.
					if (position >= 0 && position < mParent.mAlarms.size()) {
						ContentValues cv = mParent.mAlarms.get(position);
						// Editing turns a relative alarm into an absolute one by zeroing
						// "relative" and storing the picked date.
						cv.put("relative", 0);
						cv.put("date", date);
					}
				} else {
					ContentValues cv = new ContentValues();
					cv.put("relative", 0);
					cv.put("date", date);
					mParent.mAlarms.add(cv);
				}
				notifyDataSetChanged();
			}
		} else if (requestCode == 112 && mParent.mAlarms.size() == 0 && !mAlarmRemoved) {
			mParent.setResult(Activity.RESULT_CANCELED);
			mParent.finish();
		}
	}
}
