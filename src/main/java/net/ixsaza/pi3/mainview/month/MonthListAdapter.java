package net.ixsaza.pi3.mainview.month;

import android.content.Context;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Backs MonthListView: one row per week (MonthWeekView) or, when scrolling by month, one row per
 * month (MonthMonthView). It keeps the selected day, the focused month, the row height and the
 * loaded models split per day, and turns taps on a row into day selections.
 */
public class MonthListAdapter extends BaseAdapter implements View.OnTouchListener {

	/** Months from 1902-01 to 2037-12, as the calendar list. */
	static final int MONTH_COUNT = 1632;
	/** Last day shown, 2037-12-31. */
	static final int LAST_JULIAN_DAY = 2465423;

	public final int MIN_CELL_HEIGHT;
	public final int MAX_CELL_HEIGHT;

	MonthListView mView;
	Context mCtx;
	Prefs mPrefs;
	boolean mScrollByMonth;
	int mFirstDayOfWeek;
	int mCellHeight;
	int mSelectedDay;
	int mFocusMonth;

	int mModelsFirstDay;
	ArrayList<ArrayList<BaseModel>> mDayModels;

	MonthGestureListener mGestureListener;
	GestureDetector mGestureDetector;

	public MonthListAdapter(MonthListView view, int julianDay) {
		mView = view;
		mCtx = view.getContext();
		mPrefs = Prefs.getInstance(mCtx);
		mScrollByMonth = mPrefs.getInt("MonthGridScrollMode") == Prefs.MONTH_GRID_SCROLL_MODE_SNAP;
		mFirstDayOfWeek = UtilsDate.getFirstDayOfWeek(mCtx);
		MIN_CELL_HEIGHT = Utils.scale(mCtx, 30);
		MAX_CELL_HEIGHT = Utils.scale(mCtx, 300);
		// 0 means no height was stored yet.
		mCellHeight = mPrefs.getInt("appMonthDayHeight");
		if (mCellHeight == 0)
			mCellHeight = Utils.scale(mCtx, 70);
		mCellHeight = Math.max(MIN_CELL_HEIGHT, Math.min(MAX_CELL_HEIGHT, mCellHeight));
		mSelectedDay = julianDay;
		Time t = new Time();
		UtilsDate.jdToTime(julianDay, t);
		mFocusMonth = t.month;
		mGestureListener = new MonthGestureListener();
		mGestureDetector = new GestureDetector(mCtx, mGestureListener);
	}

	/**
	 * By month a row of weeks takes a sixth of the list, so one month fills it.
	 */
	public int getCellHeight() {
		if (mScrollByMonth && mView.mListView.getHeight() > 0)
			return Math.max(1, mView.mListView.getHeight() / MonthMonthView.WEEKS);
		return mCellHeight;
	}

	/**
	 * @param persist store the height for the next start (done at the end of a pinch)
	 */
	public void setCellHeight(int height, boolean persist) {
		mCellHeight = height;
		if (persist)
			mPrefs.setInt("appMonthDayHeight", height);
		notifyDataSetChanged();
	}

	/** The month (0-11) whose days are drawn at full strength when scrolling by week. */
	public void updateFocusMonth(int month) {
		if (month != mFocusMonth) {
			mFocusMonth = month;
			notifyDataSetChanged();
		}
	}

	/** The fields need not be normalized; 32 January is 1 February. */
	public void setSelectedDay(Time time) {
		mSelectedDay = UtilsDate.getJulianDay(time.toMillis(true));
		notifyDataSetChanged();
	}

	/** The models on the given day, or null when that day is not loaded. */
	public ArrayList<BaseModel> getModels(int julianDay) {
		if (mDayModels == null || julianDay < mModelsFirstDay || julianDay >= mModelsFirstDay + mDayModels.size())
			return null;
		return mDayModels.get(julianDay - mModelsFirstDay);
	}

	/**
	 * Splits the models into one list per day from firstDay to firstDay + numDays (both loaded), a
	 * model going to every day it covers.
	 */
	public void setModels(int firstDay, int numDays, ArrayList<BaseModel> models) {
		ArrayList<ArrayList<BaseModel>> days = new ArrayList<ArrayList<BaseModel>>();
		for (int i = 0; i <= numDays; i++) {
			ArrayList<BaseModel> day = new ArrayList<BaseModel>();
			for (BaseModel m : models) {
				if (DayListView.isModelOnDay(mCtx, m, firstDay + i, "taskLogicMonth", false))
					day.add(m);
			}
			days.add(day);
		}
		mModelsFirstDay = firstDay;
		mDayModels = days;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (mScrollByMonth)
			return MONTH_COUNT;
		return UtilsDate.getWeeksSinceFirstDay(LAST_JULIAN_DAY - 1, mFirstDayOfWeek) + 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return mScrollByMonth ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (mScrollByMonth) {
			if (!(v instanceof MonthMonthView))
				v = new MonthMonthView(mCtx, this);
		} else {
			if (!(v instanceof MonthWeekView))
				v = new MonthWeekView(mCtx, this);
		}
		if (convertView != v) {
			v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			v.setClickable(true);
			v.setOnTouchListener(this);
		}
		MonthListViewItem item = (MonthListViewItem) v;
		// A recycled row may have shown another position, so it is set up again in full.
		item.init(position, getCellHeight(), mSelectedDay, mFocusMonth);
		if (mDayModels != null)
			item.initModels(mModelsFirstDay, mDayModels);
		v.requestLayout();
		v.invalidate();
		return v;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The callbacks read the touched row, so it is set before the event goes on.
		mGestureListener.setView(v);
		return mGestureDetector.onTouchEvent(event);
	}

	protected class MonthGestureListener extends GestureDetector.SimpleOnGestureListener {
		View mV;

		public void setView(View v) {
			mV = v;
		}

		/** The julian day under the touch, or 0. */
		private int dayAt(MotionEvent e) {
			Time t = ((MonthListViewItem) mV).getDayFromLocation((int) e.getX(), (int) e.getY());
			return t == null ? 0 : UtilsDate.getJulianDay(t.toMillis(true));
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap on the week number opens that week in the 7-day view.
			Time week = ((MonthListViewItem) mV).getWeekFromLocation((int) e.getX(), (int) e.getY());
			if (week != null) {
				if (mView.mParent instanceof MainActivity) {
					mView.playSoundEffect(SoundEffectConstants.CLICK);
					((MainActivity) mView.mParent).setViewMode(0, 7, UtilsDate.getJulianDay(week.toMillis(true)));
				}
				return true;
			}
			int jd = dayAt(e);
			if (jd != 0) {
				mView.playSoundEffect(SoundEffectConstants.CLICK);
				mSelectedDay = jd;
				notifyDataSetChanged();
				if (mView.mListener != null)
					mView.mListener.onDaySelected(jd, false);
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			int jd = dayAt(e);
			if (jd != 0 && mView.mListener != null)
				mView.mListener.onDaySelected(jd, true);
			return true;
		}
	}
}
