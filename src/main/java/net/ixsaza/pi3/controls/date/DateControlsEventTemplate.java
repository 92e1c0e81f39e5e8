/*
 * Edits an event template's start and end in one of two forms. When the all-day checkbox is clear
 * it uses two DateTimeControls; when it is ticked it uses a day count picked from 1 to 31.
 * updateVisibility swaps between the two forms and asks the parent to hide its selectors in the
 * all-day form. The day and time setters, keyed by group control id, keep the ends in step much as
 * the event editor does, but there is no zone editing and updateFloatModel does nothing. In the
 * all-day form, saveState turns the day count into start and end times counted from today.
 */
package net.ixsaza.pi3.controls.date;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.ICSNumberPicker;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class DateControlsEventTemplate extends ViewGroup implements DateTimeSelectionActivity.DateControls {

	DateTimeSelectionActivity mParent;

	DateTimeControls mDate1;
	DateTimeControls mDate2;
	CheckBox mAllDay;

	LinearLayout mDates;
	boolean mLandscape;

	/**
	 * Holds the whole-day count for the all-day form, with values 1 to 31.
	 */
	private final ICSNumberPicker mDurationSpinner;

	public DateControlsEventTemplate(DateTimeSelectionActivity parent, Bundle data) {
		super(parent);
		mParent = parent;

		Context context = parent;
		long date1 = data.getLong("date1");
		long date2 = data.getLong("date2");
		boolean allDay = data.getBoolean("allDay");

		mDates = new LinearLayout(context);
		mDates.setOrientation(LinearLayout.VERTICAL);
		mDates.setGravity(Gravity.CENTER);

		mLandscape = Utils.isLandscape(context);

		int tmp = Utils.scale(context, 8);
		mDates.setPadding(tmp, tmp / 2, mLandscape ? tmp / 2 : tmp, mLandscape ? tmp / 2 : 0);

		// start date
		mDate1 = new DateTimeControls(context, R.string.label_from, mParent.mGroup, IDS_1, date1, false, true);
		mDate1.setLayoutParams(Utils.fillLineLayout());
		mDates.addView(mDate1);

		// separator
		mDates.addView(Utils.getSeparatorView(context, 0, tmp / 2));

		// end date
		mDate2 = new DateTimeControls(context, R.string.label_to, mParent.mGroup, IDS_2, date2, false, true);
		mDate2.setLayoutParams(Utils.fillLineLayout());
		mDates.addView(mDate2);

		addView(mDates);

		int margin = Utils.scale(context, 4);
		int height = Utils.scale(context, 150);

		mDurationSpinner = new ICSNumberPicker(context, height);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = margin;
		layoutParams.bottomMargin = margin;
		mDurationSpinner.setLayoutParams(layoutParams);
		// Builds 31 labels for values 1 to 31. Entry i reads i + 1 days, using the singular or
		// plural label as formatInterval picks.
		CharSequence[] allDays = new CharSequence[31];
		for (int i = 0; i < allDays.length; i++) {
			allDays[i] = UtilsDate.formatInterval(mParent, i + 1, R.string.label_day, R.string.label_days);
		}
		mDurationSpinner.setMinValue(1);
		mDurationSpinner.setMaxValue(allDays.length);
		mDurationSpinner.setDisplayedValues(allDays);

		if (allDay) {
			// duration in whole days, at least one; saveState stores N days as N days and 23:58:59
			int duration = (int)((date2 - date1) / DateUtils.DAY_IN_MILLIS);
			if (duration == 0)
				duration = 1;
			mDurationSpinner.setValue(duration);
		}
		mDates.addView(mDurationSpinner);

		// 	all day
		mAllDay = new CheckBox(context);
		mAllDay.setText(R.string.label_all_day);
		mAllDay.setTextColor(mParent.mTheme.getColor(ThemePrefs.COLOR_TEXT));
		mAllDay.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mAllDay.setBackgroundColor(Color.TRANSPARENT);
		mAllDay.setChecked(allDay);
		mAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateVisibility();
	        } // onCheckedChanged
		});

		if (mLandscape) {
			mAllDay.setPadding(mAllDay.getPaddingLeft(), mAllDay.getPaddingTop(),
				tmp, mAllDay.getPaddingBottom());
			addView(mAllDay);
		} else {
			mDates.addView(mAllDay);
		}

		updateVisibility();

	} // ctor

	/**
	 * The timed form shows both controls and hides the day count, and the all-day form does the
	 * reverse. The constructor also calls this once, so the first display matches the restored
	 * checkbox.
	 */
	private void updateVisibility() {
		final boolean allday = mAllDay.isChecked();
		mDate1.setVisibility(allday ? GONE : VISIBLE);
		mDate2.setVisibility(allday ? GONE : VISIBLE);
		mDurationSpinner.setVisibility(allday ? VISIBLE : GONE);

		mParent.setHideSelectors(allday);
	}

	public void selectFirstField() {
		// Always checks control 3, which the accessors map to the start.
		mParent.mGroup.checkControl(3);
	}

	public void saveState(Bundle bundle) {
		// In the all-day form, the start is today as filled in by jdToTime. The end is N days
		// later at 23:59, less one second. For example, N = 1 gives an end of tomorrow at
		// 23:58:59.
		if (mAllDay.isChecked()) {
			final Time t = new Time();

			UtilsDate.jdToTime(UtilsDate.getTodayJulianDay(), t);

			long startTime = t.normalize(true);

			// Time.normalize carries a monthDay past the end of the month into the next month.
			t.monthDay += mDurationSpinner.getValue();
			t.hour = 23;
			t.minute = 59;

			// Subtracting 1000 ms turns 23:59:00 into 23:58:59.
			long endTime = t.normalize(true) - 1000;

			bundle.putLong("date1", startTime);
			bundle.putLong("date2", endTime);
		} else {
			bundle.putLong("date1", mDate1.getDate());
			bundle.putLong("date2", mDate2.getDate());
		}
		bundle.putBoolean("allDay", mAllDay.isChecked());
	} // saveState

	/**
	 * Same as the event editor: the inclusive day count from the two controls when all day is
	 * ticked, and the span in minutes otherwise.
	 */
	public void setDefault() {
		Prefs prefs = Prefs.getInstance(getContext());
		prefs.setBoolean("appEventAllDay", mAllDay.isChecked());
		if (mAllDay.isChecked())
			prefs.setInt("appEventDuration", mDate2.getDay() - mDate1.getDay() + 1);
		else
			prefs.setInt("appEventDuration", (int) ((mDate2.getDate() - mDate1.getDate()) / 60000L));
	}

	/**
	 * Ids 1 to 3 read the start control, and any other id reads the end control.
	 */
	public int getDay(int id) {
		switch (id) {
			case 1:
			case 2:
			case 3:
				return mDate1.getDay();

			default:
				return mDate2.getDay();
		}
	}

	public int getTime(int id) {
		switch (id) {
			case 1:
			case 2:
			case 3:
				return mDate1.getTime();

			default:
				return mDate2.getTime();
		}
	}

	/**
	 * Changing the start day shifts the end by the same delta. Changing the end day (ids 4 to 6)
	 * pulls the start back to that day, and to 30 before the end's time if needed.
	 */
	public void setDay(int id, int day) {
		switch (id) {
			case 1:
			case 2:
			case 3:
				int delta = day - mDate1.getDay();
				mDate1.setDay(day);
				mDate2.setDay(mDate2.getDay() + delta);
				break;

			case 4:
			case 5:
			case 6:
				if (mDate1.getDay() > day)
					mDate1.setDay(day);
				if (mDate1.getDay() == day && mDate1.getTime() > mDate2.getTime())
					mDate1.setTime(mDate2.getTime() - 30);
				mDate2.setDay(day);
				break;

			default:
		} // switch
		
		post(new Runnable() {
			public void run() {
				updateFloatModel();
			}
		});
	} // setDay

	/**
	 * Unlike the event editor, setting the end time (ids 4 to 6) never moves the start.
	 */
	public void setTime(int id, int time) {
		switch (id) {
			case 1:
			case 2:
			case 3:
				int delta = time - mDate1.getTime();
				mDate1.setTime(time);
				mDate2.setTime(mDate2.getTime() + delta);
				break;

			case 4:
			case 5:
			case 6:
				mDate2.setTime(time);
				break;

			default:
		} // switch
		
		post(new Runnable() {
			public void run() {
				updateFloatModel();
			}
		});
	} // setTime

	/**
	 * With no zone editor, setTz discards its input and getTz returns the device's default zone
	 * ID.
	 */
	public boolean hasTzEditor() {
		return false;
	}

	public void setTz(int id, String timezone) {
	}

	public String getTz(int id) {
		return TimeZone.getDefault().getID();
	}

	/**
	 * Empty, so the refreshes posted by setDay and setTime have no effect.
	 */
	public void updateFloatModel() {
	}

	/**
	 * Measures the same way as the event editor: the checkbox first in landscape, then the dates
	 * column at exactly the remaining width, with the view's height taken from that column.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);

		int remainingWidth = width;

		if (mLandscape) {
			mAllDay.measure(
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST)
				);
			remainingWidth -= mAllDay.getMeasuredWidth();
		}

		mDates.measure(
			MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST)
			);

		setMeasuredDimension(width, mDates.getMeasuredHeight());
	} // onMeasure

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// In landscape the checkbox fills the space to the right of the dates, centred vertically.
		mDates.layout(0, 0, mDates.getMeasuredWidth(), mDates.getMeasuredHeight());
		if (mLandscape)
			mAllDay.layout(
				mDates.getMeasuredWidth(),
				(getMeasuredHeight() - mAllDay.getMeasuredHeight()) / 2,
				getMeasuredWidth(),
				(getMeasuredHeight() + mAllDay.getMeasuredHeight()) / 2
		);
    } // onLayout

}
