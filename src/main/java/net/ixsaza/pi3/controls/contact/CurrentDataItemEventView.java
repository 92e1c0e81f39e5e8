/*
 * Editor row for contact events that replaces the text box with year, month and day pickers.
 * setData parses a "yyyy-MM-dd" data1 into the pickers. updateData writes the picked date back in
 * that same format, after the base class has filled data2 and data1. Changing the year or month
 * rebuilds the day range so it matches the month's length. A stored value that cannot be parsed is
 * kept in mUnreadDate and written back unchanged until a picker moves.
 */
package net.ixsaza.pi3.controls.contact;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.ICSNumberPicker;
import net.ixsaza.pi3.shared.Utils;

public class CurrentDataItemEventView extends CurrentDataItemView {

	/**
	 * Indexed 0 to 11, matching the zero-based months of Time and GregorianCalendar.
	 */
	public static final int[] MONTHS = {
		R.string.label_month_january,
		R.string.label_month_february,
		R.string.label_month_march,
		R.string.label_month_april,
		R.string.label_month_may,
		R.string.label_month_june,
		R.string.label_month_july,
		R.string.label_month_august,
		R.string.label_month_september,
		R.string.label_month_october,
		R.string.label_month_november,
		R.string.label_month_december
		};
	
	private final ICSNumberPicker mYearSpinner;
	private final ICSNumberPicker mMonthSpinner;
	private final ICSNumberPicker mDaySpinner;
	// A stored date the pickers cannot show, such as "--07-14"; null once they hold the date.
	private String mUnreadDate;
	
	public CurrentDataItemEventView(Context ctx, String mimetype, DataChangeListener listener) {
		super(ctx, mimetype, listener);
		
		// The text box leaves the layout but still exists; the base updateData reads it, and this
		// class then overwrites data1.
		mSpinContainer.removeView(mDataEdit);
		
		int pad = Utils.scale(ctx, 4);
		int spinHeight = Utils.scale(ctx, 150);
		
		// 137 labels, from 1902 through 2038; picker index 0 stands for 1902.
		String[] years = new String[2038-1902+1];
		for (int idx = 0; idx < years.length; idx++) {
			years[idx] = ""+(1902+idx);
		}
		
		String[] months = new String[MONTHS.length];
		for (int idx = 0; idx < months.length; idx++) {
			months[idx] = ctx.getString(MONTHS[idx]);
		}
		
		mYearSpinner = new ICSNumberPicker(ctx, spinHeight);
		LinearLayout.LayoutParams pUp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mYearSpinner.setLayoutParams(pUp);
		mYearSpinner.setMinValue(0);
		mYearSpinner.setMaxValue(years.length - 1);
		mYearSpinner.setDisplayedValues(years);
		mYearSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				// A new year may leave out 29 February.
				updateDayValues();
				mUnreadDate = null;
				mListener.onDataChanged(CurrentDataItemEventView.this);
			}
		});
		mSpinContainer.addView(mYearSpinner);
		
		mMonthSpinner = new ICSNumberPicker(ctx, spinHeight);
		LinearLayout.LayoutParams pUp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mMonthSpinner.setLayoutParams(pUp2);
		mMonthSpinner.setMinValue(0);
		mMonthSpinner.setMaxValue(months.length - 1);
		mMonthSpinner.setDisplayedValues(months);
		mMonthSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				updateDayValues();
				mUnreadDate = null;
				mListener.onDataChanged(CurrentDataItemEventView.this);
			}
		});
		mSpinContainer.addView(mMonthSpinner);
		
		mDaySpinner = new ICSNumberPicker(ctx, spinHeight);
		LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mDaySpinner.setLayoutParams(p1);
		// Day index = day - 1. The maximum and labels are set later by updateDayValues.
		mDaySpinner.setMinValue(0);
		mDaySpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				mUnreadDate = null;
				mListener.onDataChanged(CurrentDataItemEventView.this);
			}
		});
		mSpinContainer.addView(mDaySpinner);
		
	}
	
	/**
	 * Picker index 83 gives 1985.
	 */
	private int getYear() { return mYearSpinner.getValue() + 1902; }
	private int getMonth() { return mMonthSpinner.getValue(); }
	private int getDay() { return mDaySpinner.getValue() + 1; }
	
	/**
	 * Clamps the day to the new month's length: 31 January moving to February 2001 (28 days) turns
	 * index 30 into 27, that is 28 February.
	 */
	private void updateDayValues() {
		String[] newValues = getMonthDays(getYear(), getMonth());
		int current = mDaySpinner.getValue();
		if (current >= newValues.length) current = newValues.length - 1;
		mDaySpinner.setValue(current);
		mDaySpinner.setMaxValue(newValues.length - 1);
		mDaySpinner.setDisplayedValues(newValues);
	}
	
	@Override
	public void setData(ContentValues cv) {
		String date = cv.getAsString("data1");
		Time time = new Time();
		// Today's date is the starting point for any field the parse does not set.
		time.setToNow();
		
		// Expects "yyyy-MM-dd", e.g. "1985-07-14" gives year 1985, month 6, day 14. Empty text, or
		// an exception while parsing, stops parsing; fields not yet set keep today's values. A
		// stored date that cannot be read, such as "--07-14" without a year, is kept in
		// mUnreadDate.
		mUnreadDate = null;
		if(!TextUtils.isEmpty(date))
		{
			try {
				time.year = Integer.parseInt(date.substring(0, 4));
				time.month = Integer.parseInt(date.substring(5, 7))-1;
				time.monthDay = Integer.parseInt(date.substring(8, 10));
				// normalize rolls out-of-range fields over, so "2001-02-30" becomes 2 March 2001.
				time.normalize(true);
			} catch (Exception e) { mUnreadDate = date; }
		}
		
		// If any picker call here throws, the pickers show today's date instead.
		try {	
			mYearSpinner.setValue(time.year - 1902);
			mMonthSpinner.setValue(time.month);
			// The day range is rebuilt after year and month are set and before the day, so the day
			// index fits the month.
			updateDayValues();
			mDaySpinner.setValue(time.monthDay - 1);
		}
		catch (Exception e) {
			time.setToNow(); // Fall back to today if the stored date cannot be shown
			mYearSpinner.setValue(time.year - 1902);
			mMonthSpinner.setValue(time.month);
			updateDayValues();
			mDaySpinner.setValue(time.monthDay - 1);
		}
		
		// The base setData fires onDataChanged, which makes the adapter call updateData. A parsed
		// date is therefore written back into the entry at once, in normalized form.
		super.setData(cv);
	}
	
	@Override
	public void updateData(ContentValues cv) {
		super.updateData(cv);
		// Replaces the data1 that the base class took from the hidden text box. Year 2001, month
		// index 1 and day 3 give "2001-02-03". An unread stored date stays until a picker moves.
		cv.put("data1", mUnreadDate != null ? mUnreadDate : String.format("%04d-%02d-%02d", getYear(), getMonth()+1, getDay()));
	}
	
	public static String[] getMonthDays(int year, int month) {
		// Uses the month's actual length: year 2000, month 1 gives 29 labels, "1" through "29".
		GregorianCalendar cal = new GregorianCalendar(year, month, 1);
		String[] ret = new String[cal.getActualMaximum(Calendar.DAY_OF_MONTH)];
		for (int idx = 0; idx < ret.length; idx++) {
			ret[idx] = ""+(idx+1);
		}
		
		return ret;
	}

}
