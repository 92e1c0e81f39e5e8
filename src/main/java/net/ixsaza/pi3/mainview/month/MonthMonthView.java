package net.ixsaza.pi3.mainview.month;

import android.content.Context;
import android.text.format.Time;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * One month of the month grid when it scrolls by month: the six week rows from the week holding
 * the month's first day, with the month's own days drawn at full strength.
 */
public class MonthMonthView extends ViewGroup implements MonthListViewItem {

	public static final int WEEKS = 6;

	MonthListAdapter mAdapter;
	MonthWeekView[] mWeeks;
	/** Months since the reference month (1902-01 is 816 months before 1970-01). */
	int mMonthNumber;

	public MonthMonthView(Context ctx, MonthListAdapter adapter) {
		super(ctx);
		mAdapter = adapter;
		mWeeks = new MonthWeekView[WEEKS];
		for (int i = 0; i < WEEKS; i++) {
			mWeeks[i] = new MonthWeekView(ctx, adapter);
			addView(mWeeks[i]);
		}
	}

	/**
	 * targetMonth is not used: the month's own days are the highlighted ones.
	 */
	@Override
	public void init(int monthNumber, int cellHeight, int selectedDay, int targetMonth) {
		mMonthNumber = monthNumber;
		int months = monthNumber - 816;
		Time first = new Time();
		first.set(1, Math.floorMod(months, 12), 1970 + Math.floorDiv(months, 12));
		int jd = UtilsDate.getJulianDay(first.normalize(true));
		int week = UtilsDate.getWeeksSinceFirstDay(jd - 1, UtilsDate.getFirstDayOfWeek(getContext()));
		for (int i = 0; i < WEEKS; i++)
			mWeeks[i].init(week + i, cellHeight, selectedDay, first.month);
		requestLayout();
	}

	@Override
	public void initModels(int gridStartJd, ArrayList<ArrayList<BaseModel>> eventLists) {
		for (MonthWeekView w : mWeeks)
			w.initModels(gridStartJd, eventLists);
	}

	@Override
	public void setSwipedCells(Time from, Time to) {
		for (MonthWeekView w : mWeeks)
			w.setSwipedCells(from, to);
	}

	@Override
	public int getTodayIndex() {
		MonthWeekView w = getTodayWeek();
		return w == null ? -1 : w.getTodayIndex();
	}

	@Override
	public MonthWeekView getTodayWeek() {
		for (MonthWeekView w : mWeeks) {
			if (w.getTodayIndex() != -1)
				return w;
		}
		return null;
	}

	@Override
	public long getFirstDay() {
		return mWeeks[0].getFirstDay();
	}

	@Override
	public int getFirstJulianDay() {
		return mWeeks[0].getFirstJulianDay();
	}

	@Override
	public Time getFirstTime(int y) {
		return mWeeks[0].getFirstTime(y);
	}

	@Override
	public Time getLastTime(int y) {
		return mWeeks[WEEKS - 1].getLastTime(y);
	}

	@Override
	public int getFirstMonth() {
		return mWeeks[0].getFirstMonth();
	}

	@Override
	public int getLastMonth() {
		return mWeeks[WEEKS - 1].getLastMonth();
	}

	/** The week row under y, or null above or below the rows. */
	private MonthWeekView weekAt(int y) {
		for (MonthWeekView w : mWeeks) {
			if (y >= w.getTop() && y < w.getBottom())
				return w;
		}
		return null;
	}

	@Override
	public Time getDayFromLocation(int x, int y) {
		MonthWeekView w = weekAt(y);
		return w == null ? null : w.getDayFromLocation(x, y - w.getTop());
	}

	@Override
	public Time getWeekFromLocation(int x, int y) {
		MonthWeekView w = weekAt(y);
		return w == null ? null : w.getWeekFromLocation(x, y - w.getTop());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The row height is taken at measure time, so a month fills the list once it has a size.
		int cell = mAdapter.getCellHeight();
		for (MonthWeekView w : mWeeks) {
			w.mHeight = cell;
			w.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, cell * WEEKS);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int y = 0;
		for (MonthWeekView w : mWeeks) {
			w.layout(0, y, w.getMeasuredWidth(), y + w.getMeasuredHeight());
			y += w.getMeasuredHeight();
		}
	}
}
