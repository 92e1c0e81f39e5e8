/*
 * Lets the user pick the end (UNTIL) date of a recurrence rule from a month grid. setRRule stores
 * the rule and a lower-bound date, then scrolls the grid and fills the date label from the rule's
 * UNTIL. Each day tap writes a new UNTIL back into that same rule object and tells the listener.
 * The header above the grid shows the month the grid currently highlights while it scrolls.
 */
package net.ixsaza.pi3.controls.rrule;

import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.RRule;

import net.ixsaza.pi3.mainview.month.MonthListView;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class RRuleEndControlsDate extends LinearLayout implements MonthListView.OnDaySelectedListener {

	RRuleEndConfigureActivity mParent;
	OnRRuleChangeListener mListener;
	TextView mDateLabel;
	TextView mMonthYear;
	MonthListView mGrid;
	RRule mRRule;
	/**
	 * Earliest allowed end date, in the millisecond form UtilsDate.getJulianDay takes; taps before
	 * it are clamped up to it.
	 */
	long mBaseDate;
	
	@SuppressWarnings("deprecation")
	public RRuleEndControlsDate(RRuleEndConfigureActivity parent,
								OnRRuleChangeListener listener) {
		super(parent);
		mParent = parent;
		mListener = listener;

		setLayoutParams(Utils.fillLayout());
		setOrientation(LinearLayout.VERTICAL);

		ThemePrefs theme = ThemePrefs.getInstance(parent);
		int padding = Utils.scale(parent, 5) / 2;
		
		mDateLabel = new TextView(parent);
		mDateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
		mDateLabel.setPadding(0, padding, 0, padding);
		mDateLabel.setLayoutParams(Utils.fillLineLayout());
		mDateLabel.setGravity(Gravity.CENTER);
		addView(mDateLabel);
		
		mMonthYear = new TextView(parent);
		mMonthYear.setLayoutParams(Utils.fillLineLayout());
		mMonthYear.setGravity(Gravity.CENTER);
		mMonthYear.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_NH_BG));
		mMonthYear.setTextColor(theme.getColor(ThemePrefs.COLOR_NH_TEXT));
		mMonthYear.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							   Prefs.getInstance(parent).applySize("fontMonthGridP",DayListView.getListFontSizeForDays(parent, 3)));
		addView(mMonthYear);
		
		addView(Utils.getSeparatorView(parent, 42, 1));
		
		mGrid = new MonthListView(parent, parent, parent.getCurrentDay(), this);
		mGrid.setLayoutParams(Utils.fillLayout());
		addView(mGrid);
	}

	/**
	 * Must run before any day tap, because onDaySelected writes into mRRule; the rule is kept by
	 * reference, so each tap changes the caller's object.
	 */
	public void setRRule(RRule rrule, long baseDate) {
		mBaseDate = baseDate;
		mRRule = rrule;

		updateGrid();
		updateLabel();
	}

	private void updateGrid() {
		DateValue until = mRRule.getUntil();
		if (until != null) {
			// DateValue months run 1 to 12 while this helper takes a zero-based month, so a March
			// UNTIL (3) is passed as 2.
			int jd = UtilsDate.getJDFromYearMonthDay(until.year(), until.month() - 1, until.day());
			mMonthYear.setText(UtilsDate.dateToMonthYear(UtilsDate.julianDayToDate(jd)));
			mGrid.goTo(jd, false, true, true);
		}
	}
	
	private void updateLabel() {
		Time time = new Time();

		DateValue until = mRRule.getUntil();
		if (until != null) {
			time.year = until.year();
			time.month = until.month() - 1;
			time.monthDay = until.day();
			mDateLabel.setText(UtilsDate.dateToMediumString(mParent, time.toMillis(true)));
		}
	}
	
	@Override
	public void onDaySelected(int jd, boolean doubleTap) {
		boolean updateGrid = false;
		// A tap before the base date is replaced by the base date, and the grid is scrolled back
		// so it shows the stored day rather than the tapped one.
		if (jd < UtilsDate.getJulianDay(mBaseDate)) {
			jd = UtilsDate.getJulianDay(mBaseDate);
			updateGrid = true;
		}
		
		Time time = new Time();
		UtilsDate.jdToTime(jd, time);
		
		// Time months are zero-based, so one is added back for the 1-based DateValue.
		mRRule.setUntil(new DateValueImpl(time.year, time.month + 1, time.monthDay));
		if (mListener != null) mListener.onRRuleChanged(mRRule);

		// The grid is only moved when the day was clamped; otherwise it already shows the tapped
		// day.
		if (updateGrid) updateGrid();
		updateLabel();
	}

	@Override
	public void onMonthHighlighted(Time firstMonthDay) {
		Time date = new Time();
		date.year = firstMonthDay.year;
		date.month = firstMonthDay.month;
		mMonthYear.setText(UtilsDate.dateToMonthYear(date.normalize(true)));
	}

}
