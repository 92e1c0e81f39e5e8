/*
 * Edits an event's start and end as two DateTimeControls plus an all-day checkbox. They are
 * restored from and saved to the bundle keys date1, date2, allDay, tz1 and tz2. The setters, keyed
 * by group control id, keep the two ends in step: moving the start shifts the end by the same
 * amount, while moving the end pulls the start back if it would come later. Each edit posts
 * updateFloatModel, which copies both ends into a clone of the parent's model and hands it to the
 * parent's date and time selectors. In landscape the checkbox sits beside the dates; otherwise it
 * is the last row under them.
 */
package net.ixsaza.pi3.controls.date;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class DateControlsEvent extends ViewGroup implements DateTimeSelectionActivity.DateControls {
	DateTimeSelectionActivity mParent;

	DateTimeControls mDate1;
	DateTimeControls mDate2;
	CheckBox mAllDay;

	/**
	 * Filled by cloning the parent's model in the constructor; it stays null when the clone fails.
	 */
	ModelInstance mFloatModel;

	LinearLayout mDates;
	boolean mLandscape;

	public DateControlsEvent(DateTimeSelectionActivity parent, Bundle data) {
		super(parent);
		mParent = parent;

		Context context = parent;
		long date1 = data.getLong("date1");
		long date2 = data.getLong("date2");
		boolean allDay = data.getBoolean("allDay");
		String tz1 = data.getString("tz1");
		String tz2 = data.getString("tz2");

		try {
			mFloatModel = (ModelInstance)((ModelInstance) mParent.mModel).clone();
		} catch (Exception e) {
		}

		mDates = new LinearLayout(context);
		mDates.setOrientation(LinearLayout.VERTICAL);
		mDates.setGravity(Gravity.CENTER);

		mLandscape = Utils.isLandscape(context);

		int tmp = Utils.scale(context, 8);
		// With tmp = 16 px the padding is left 16 and top 8; the right is 8 in landscape and 16 in
		// portrait; the bottom is 8 in landscape and 0 in portrait.
		mDates.setPadding(tmp, tmp / 2, mLandscape ? tmp / 2 : tmp, mLandscape ? tmp / 2 : 0);

		// start date
		mDate1 = new DateTimeControls(context, R.string.label_from, mParent.mGroup, IDS_1, date1, true, !allDay);
		mDate1.setLayoutParams(Utils.fillLineLayout());
		mDate1.setTz(tz1);
		mDates.addView(mDate1);

		// separator
		mDates.addView(Utils.getSeparatorView(context, 0, tmp / 2));

		// end date
		mDate2 = new DateTimeControls(context, R.string.label_to, mParent.mGroup, IDS_2, date2, true, !allDay);
		mDate2.setLayoutParams(Utils.fillLineLayout());
		mDate2.setTz(tz2);
		mDates.addView(mDate2);

		addView(mDates);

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
				mDate1.setShowTime(!isChecked);
				mDate2.setShowTime(!isChecked);

				// When time fields come back and the ends fall on different days, the end moves to
				// the start's day with a time after the start. If the saved default was timed, the
				// gap is the saved duration; otherwise it is 30. For example, a start time of 540
				// with a saved duration of 60 gives an end time of 600.
				if (!isChecked && mDate1.getDay() != mDate2.getDay()) {
					mDate2.setDay(mDate1.getDay());
					Prefs prefs = Prefs.getInstance(mParent);
					if (!prefs.getBoolean("appEventAllDay"))
						mDate2.setTime(mDate1.getTime() + prefs.getInt("appEventDuration"));
					else
						mDate2.setTime(mDate1.getTime() + 30);
				}

				if (isChecked) {
					// Turning all day on hides the time fields. So if zone control 15 or 16 was
					// checked, the check moves to control 1 or 4 instead.
					if (mParent.mGroup.getCheckedControl() == 15)
						mParent.mGroup.checkControl(1);
					else if (mParent.mGroup.getCheckedControl() == 16)
						mParent.mGroup.checkControl(4);
				} else {
					// a missing or zero-offset time zone falls back to the local one
					if (mDate1.getTz() == null || 
							(TimeZone.getTimeZone(mDate1.getTz()).getRawOffset() == 0
							&& TimeZone.getDefault().getRawOffset() != 0))
						mDate1.setTz(TimeZone.getDefault().getID());
					if (mDate2.getTz() == null || 
							(TimeZone.getTimeZone(mDate2.getTz()).getRawOffset() == 0
							&& TimeZone.getDefault().getRawOffset() != 0))
						mDate2.setTz(TimeZone.getDefault().getID());
				}
				// updateShowTz has to run after the zone fallback above, because it shows an
				// editor only for a control whose zone is not null.
				mParent.updateControls(false);
				updateFloatModel();
				updateShowTz();
	        } // onCheckedChanged
		});

		// In landscape the checkbox becomes a direct child that onLayout places to the right of
		// the dates. In portrait it goes at the bottom of the dates column.
		if (mLandscape) {
			mAllDay.setPadding(mAllDay.getPaddingLeft(), mAllDay.getPaddingTop(),
				tmp, mAllDay.getPaddingBottom());
			addView(mAllDay);
		} else {
			mDates.addView(mAllDay);
		}

		updateShowTz();

	} // ctor

	public void selectFirstField() {
		// Ids 1 to 3 address the start control in the accessors below, so this checks one of the
		// start's fields.
		mParent.mGroup.checkControl(mDate1.getShowTime() ? 3 : 1);
	}

	public void updateShowTz() {
		boolean allDay = mAllDay.isChecked();
		// A zone editor appears only when its control has a zone, the event is timed and the
		// appShowTimezoneEdit preference is on.
		mDate1.setShowTz(mDate1.getTz() != null && !allDay && mParent.mPrefs.getBoolean("appShowTimezoneEdit"));
		mDate2.setShowTz(mDate2.getTz() != null && !allDay && mParent.mPrefs.getBoolean("appShowTimezoneEdit"));
	}

	public void saveState(Bundle bundle) {
		bundle.putLong("date1", mDate1.getDate());
		bundle.putLong("date2", mDate2.getDate());
		bundle.putBoolean("allDay", mAllDay.isChecked());
		bundle.putString("tz1", mDate1.getTz());
		bundle.putString("tz2", mDate2.getTz());
	} // saveState

	/**
	 * Stores the current shape as the default for new events. When all day is ticked,
	 * appEventDuration is the inclusive day count: days 10 to 12 give 3. Otherwise it is the span
	 * in minutes: a 90-minute gap gives 90.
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
	 * Only id 15 reads the start's zone; every other id, 16 included, reads the end's zone.
	 */
	public String getTz(int id) {
		switch (id) {
			case 15:
				return mDate1.getTz();

			default:
				return mDate2.getTz();
		}
	}

	/**
	 * Changing the start day moves the end by the same number of days, which keeps the span. For
	 * example, start 10 and end 12 with the start set to 11 gives an end of 13. Ids outside 1 to 6
	 * change nothing but still post the refresh.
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
				// Editing the end keeps the start from coming after it. The start moves to the
				// end's day, and then to 30 before the end's time if it is later on that day.
				if (mDate1.getDay() > day)
					mDate1.setDay(day);
				if (mDate1.getDay() == day && mDate1.getTime() > mDate2.getTime())
					mDate1.setTime(mDate2.getTime() - 30);
				mDate2.setDay(day);
				break;

			default:
		}
		
		// The refresh is posted to this view's message queue, so it runs after this call returns
		// rather than inline.
		post(new Runnable() {
			public void run() {
				updateFloatModel();
			}
		});
	}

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
				// When the start and end share a day and the start would come after the new end
				// time, the start moves to 30 before it. For example, with start 600 and the end
				// set to 540, the start becomes 510.
				if (mDate1.getDay() == mDate2.getDay() && mDate1.getTime() > time)
					mDate1.setTime(time - 30);
				mDate2.setTime(time);
				break;

			default:
		}

		post(new Runnable() {
			public void run() {
				updateFloatModel();
			}
		});
	}

	/**
	 * Setting the start zone (id 15) also gives that zone to the end. Setting the end zone (id 16)
	 * leaves the start alone.
	 */
	public void setTz(int id, String timezone) {
		switch (id) {
			case 15:
				mDate1.setTz(timezone);
				mDate2.setTz(timezone);
				break;

			case 16:
				mDate2.setTz(timezone);
				break;

			default:
		}

		post(new Runnable() {
			public void run() {
				updateFloatModel();
			}
		});
	}

	public boolean hasTzEditor() {
		return true;
	}
	
	public void updateFloatModel() {
		// Nothing is pushed until the parent has both selectors.
		if (mParent.mSelectorDate != null && mParent.mSelectorTime != null) {
			mFloatModel.startMillis = mDate1.getDate();
			mFloatModel.startDay = mDate1.getDay();
			mFloatModel.startTime = mDate1.getTime();

			mFloatModel.endMillis = mDate2.getDate();
			mFloatModel.endDay = mDate2.getDay();
			mFloatModel.endTime = mDate2.getTime();
			mFloatModel.allDay = mAllDay.isChecked();
			mParent.mSelectorDate.setFloatModel(mFloatModel);
			mParent.mSelectorTime.setFloatModel(mFloatModel);
		}
	}

	/**
	 * In landscape the checkbox is measured at its natural size first, and the dates column gets
	 * exactly the remaining width. For example, a width of 800 with a 200-wide checkbox leaves
	 * 600. The view's height is the dates column's height alone.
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
		// The checkbox is centred vertically to the right of the dates. For example, a height of
		// 300 and a checkbox 60 high put it from 120 to 180.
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
