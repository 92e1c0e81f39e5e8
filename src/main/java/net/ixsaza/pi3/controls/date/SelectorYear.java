/*
 * Lets the user pick a day by year: a year list and a one-column calendar share a draggable
 * divider, side by side in landscape and stacked in portrait. Both work on a single Time, mTime. A
 * year tap changes its year and moves the calendar; a calendar day tap replaces mTime and
 * re-highlights the year. Each tap reports the Julian day through dayChanged. The divider ratio is
 * read from and saved to ratio prefs under one key per orientation.
 */
package net.ixsaza.pi3.controls.date;

import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.mainview.calendar.CalendarListView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class SelectorYear extends FlexibleDividerViewGroup implements AdapterView.OnItemClickListener {
	public static final float DEFAULT_RATIO_L = 0.5f;
	public static final float DEFAULT_RATIO_P = 0.5f;
	public static final float MIN_RATIO_L = 0.3f;
	public static final float MIN_RATIO_P = 0.3f;
	
	DateTimeSelectionActivity mParent;
	ListView mYearListView;
	Time mTime;
	YearListAdapter mAdapter;
	CalendarListView mCalendarListView;

	
	public SelectorYear(DateTimeSelectionActivity parent) {
		super(parent);
		mParent = parent;
		
		mTime = new Time();
		ThemePrefs theme = ThemePrefs.getInstance(mParent);
		mYearListView = new ListView(parent);
		mYearListView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
		mYearListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mYearListView.setOnItemClickListener(this);
		mYearListView.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		mYearListView.setFadingEdgeLength(0);
		mYearListView.setLayoutParams(Utils.fillLayout());
		mYearListView.setSelector(theme.getButtonBg());
		mAdapter = new YearListAdapter();
		mYearListView.setAdapter(mAdapter);
		
		boolean bLand = Utils.isLandscape(parent);
		
		mCalendarListView = new CalendarListView(mParent, mParent, false, 1) {
			@Override
			public void onDayTapped(int jd) {
				UtilsDate.jdToTime(jd, SelectorYear.this.mTime);
				mCalendarListView.setSelection(jd, jd, true);
				updateYearSelection();
				SelectorYear.this.mParent.dayChanged(jd);
			}			
		};
		mCalendarListView.getBoxLines().set(bLand, !bLand, false, false);
		
		float ratio = parent.getRatioPrefs().getFloat(bLand ? "appDsYearRatioL" : "appDsYearRatioP");
		init(new View[] { mYearListView, mCalendarListView }, bLand ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM, ratio, MIN_RATIO_L, 1);
	}
	

	public void setDay(int jd) {
		UtilsDate.jdToTime(jd, mTime);
		mCalendarListView.setSelection(jd, jd, true);
		updateYearSelection();
	}

	public void updateYearSelection() {
		mAdapter.setSelectedYear(mTime.year);
		int position = mAdapter.getYearPosition(mTime.year);
		if (mYearListView.getFirstVisiblePosition() > position || mYearListView.getLastVisiblePosition() < position) {
			// Subtracting half the visible row count centres the year, e.g. 2024 at position 122
			// with rows 0 to 10 visible gives setSelection(117).
			mYearListView.setSelection(position + ((mYearListView.getFirstVisiblePosition() - mYearListView.getLastVisiblePosition()) / 2));
		}
	}

	@Override
	protected void trackingFinished() {
		float ratio = getRatio();
		mParent.getRatioPrefs().setFloat(Utils.isLandscape(getContext()) ? "appDsYearRatioL" : "appDsYearRatioP", ratio);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int year = ((Integer)mAdapter.getItem(position)).intValue();
		mAdapter.setSelectedYear(year);
		// Month and day are kept, and normalize(true) ignores daylight saving and rolls an invalid
		// date forward, so 29 February moved to 2023 becomes 1 March.
		mTime.year = year;
		int jd = UtilsDate.getJulianDay(mTime.normalize(true));
		mCalendarListView.setSelection(jd, jd, true);
		mParent.dayChanged(jd);
	}

	
	// lists the years 1902 to 2038
	private class YearListAdapter extends BaseAdapter {
		int mSelectedYear;

		@Override
		public int getCount() {
			return 137;
		}

		@Override
		public Object getItem(int position) {
			return position + 1902;
		}

		@Override
		public long getItemId(int position) {
			return ((Integer)getItem(position)).intValue();
		}
		
		/**
		 * Inverse of getItem, e.g. 2024 gives 122; a year outside the listed range gives a
		 * position outside 0 to 136.
		 */
		public int getYearPosition(int year) {
			return  year - 1902;
		}

		public void setSelectedYear(int year) {
			mSelectedYear = year;
			this.notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			if (convertView == null) {
				tv = new TextView(mParent);
				tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				int pad = Utils.scale(mParent, 5);
				tv.setPadding(pad, pad, pad, pad);
				// Unit 0 is pixels, so this doubles the TextView's default text size as measured
				// in pixels.
				tv.setTextSize(0, tv.getTextSize() * 2);
				tv.setTextColor(ThemePrefs.getInstance(mParent).getColor(ThemePrefs.COLOR_TEXT));
				tv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			}
			else {
				tv = (TextView)convertView;
			}
			
			int year = ((Integer)getItem(position)).intValue();
			tv.setText(""+((Integer)getItem(position)).intValue());
			// The background is set on every call because a recycled view may still carry the mark
			// from another year.
			tv.setBackgroundColor(year == mSelectedYear ? ThemePrefs.getInstance(mParent).getColor(ThemePrefs.COLOR_MARKED) : android.graphics.Color.TRANSPARENT);
			
			return tv;
		}
		
	}

}
