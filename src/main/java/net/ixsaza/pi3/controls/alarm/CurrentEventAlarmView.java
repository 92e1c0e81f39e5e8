/*
 * Edits a relative alarm offset with three pickers: days (0 to 30), hours (0 to 23) and minutes (0
 * to 59). The pickers sit below an AlarmView label. setMinutes splits a total minute count across
 * the pickers, and getMinutes joins them back. Each picker change first tells the
 * MinutesChangeListener, then rebuilds the label through refreshLabel. The label's delete action
 * is forwarded as onDeleteCurrent, and onDraw adds a separator line along the top and bottom
 * edges.
 */
package net.ixsaza.pi3.controls.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.LinearLayout;

import net.ixsaza.pi3.compatibility.ICSNumberPicker;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class CurrentEventAlarmView extends LinearLayout
{
	/**
	 * Separator colour taken from the theme, used only by onDraw.
	 */
	Paint mPaint;

	private static final int MAX_DAYS = 30;
	private static final int MAX_HOURS = 23;
	private static final int MAX_MINUTES = 59;

	/**
	 * Callbacks to the owner: onMinutesChanged after any picker moves, onDeleteCurrent when the
	 * label's delete is used.
	 */
	public static interface MinutesChangeListener
	{
		public void onMinutesChanged(CurrentEventAlarmView source);
		public void onDeleteCurrent(CurrentEventAlarmView source);
	}

	private final ICSNumberPicker mDaysSpinner;
	private final ICSNumberPicker mHoursSpinner;
	private final ICSNumberPicker mMinutesSpinner;
	private final AlarmView mLabel;

	/**
	 * When true the label gets the offset in seconds under "relative", otherwise in minutes under
	 * "minutes".
	 */
	boolean mTemplateEdit;
	
	public CurrentEventAlarmView(Context ctx, final MinutesChangeListener listener, boolean templateEdit)
	{
		super(ctx);

		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);

		mTemplateEdit = templateEdit;

		mPaint = new Paint();
		mPaint.setColor(ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_SEPARATORS));

		final int _4dp = Utils.scale(ctx, 4f);
		int picker_height = Utils.scale(ctx, 150f);

		// The AlarmView's own ContentValues are ignored; the owner is told which view was deleted,
		// not which values.
		mLabel = new AlarmView(ctx, new AlarmView.OnDeleteListener() {
			@Override
			public void onDelete(ContentValues cv) {
				listener.onDeleteCurrent(CurrentEventAlarmView.this);
			}
		});
		addView(mLabel);
		
		LinearLayout spin_container = new LinearLayout(ctx);
		spin_container.setOrientation(LinearLayout.HORIZONTAL);
		spin_container.setGravity(Gravity.CENTER);
		addView(spin_container);
		
		//---- Days ----
		{
			mDaysSpinner = new ICSNumberPicker(ctx, picker_height);
			LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Only the outer pickers get side margins (left here, right on minutes), so the three
			// sit flush together inside a 4dp edge.
			layout.leftMargin = _4dp;
			layout.topMargin = _4dp;
			layout.bottomMargin = _4dp;
			mDaysSpinner.setLayoutParams(layout);

			mDaysSpinner.setMinValue(0);
			mDaysSpinner.setMaxValue(MAX_DAYS);

			// One label per value from 0 to MAX_DAYS inclusive, hence MAX_DAYS + 1 entries; the
			// hours and minutes pickers follow the same rule.
			String values[] = new String[MAX_DAYS + 1];
			for(int i = 0; i <= MAX_DAYS; ++i)
				values[i] = UtilsDate.formatIntervalDays(ctx, i);
			mDaysSpinner.setDisplayedValues(values);

			mDaysSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
				@Override
				public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
					listener.onMinutesChanged(CurrentEventAlarmView.this);
					refreshLabel();
				}
			});
			spin_container.addView(mDaysSpinner);
		}

		//---- Hours ----
		{
			mHoursSpinner = new ICSNumberPicker(ctx, picker_height);
			LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layout.topMargin = _4dp;
			layout.bottomMargin = _4dp;
			mHoursSpinner.setLayoutParams(layout);

			mHoursSpinner.setMinValue(0);
			mHoursSpinner.setMaxValue(MAX_HOURS);

			String values[] = new String[MAX_HOURS + 1];
			for(int i = 0; i <= MAX_HOURS; ++i)
				values[i] = UtilsDate.formatIntervalHours(ctx, i);
			mHoursSpinner.setDisplayedValues(values);

			mHoursSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
				@Override
				public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
					listener.onMinutesChanged(CurrentEventAlarmView.this);
					refreshLabel();
				}
			});
			spin_container.addView(mHoursSpinner);
		}

		//---- Minutes ----
		{
			mMinutesSpinner = new ICSNumberPicker(ctx, picker_height);
			LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layout.topMargin = _4dp;
			layout.rightMargin = _4dp;
			layout.bottomMargin = _4dp;
			mMinutesSpinner.setLayoutParams(layout);

			mMinutesSpinner.setMinValue(0);
			mMinutesSpinner.setMaxValue(MAX_MINUTES);

			String values[] = new String[MAX_MINUTES + 1];
			for(int i = 0; i <= MAX_MINUTES; ++i)
				values[i] = UtilsDate.formatIntervalMinutes(ctx, i);
			mMinutesSpinner.setDisplayedValues(values);

			mMinutesSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
				@Override
				public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
					listener.onMinutesChanged(CurrentEventAlarmView.this);
					refreshLabel();
				}
			});
			spin_container.addView(mMinutesSpinner);
		}

		// LinearLayout skips onDraw by default when it has no background; without this the
		// separator lines would never be drawn.
		setWillNotDraw(false);
	}

	/**
	 * Splits the total by integer division and remainder: 1570 gives 26 hours and 10 minutes, then
	 * 1 day and 2 hours, so the pickers show 1, 2 and 10.
	 */
	public void setMinutes(int minutes)
	{
		int hours = minutes / 60;
		minutes %= 60;
		
		int days = hours / 24;
		hours %= 24;

		mDaysSpinner.setValue(days);
		mHoursSpinner.setValue(hours);
		mMinutesSpinner.setValue(minutes);
		refreshLabel();
	}

	/**
	 * Inverse of setMinutes: (1 * 24 + 2) * 60 + 10 = 1570. With the picker maxima, the largest
	 * result is (30 * 24 + 23) * 60 + 59 = 44639.
	 */
	public int getMinutes()
	{
		return ((mDaysSpinner.getValue() * 24) + mHoursSpinner.getValue()) * 60 + mMinutesSpinner.getValue();
	}
	
	public void refreshLabel()
	{
		// Rebuilt from the pickers on each call; for 90 minutes, template mode stores 5400 under
		// "relative", otherwise 90 under "minutes".
		ContentValues cv = new ContentValues();
		if(mTemplateEdit)
			cv.put("relative", getMinutes()*60); //Template edit - use seconds
		else
			cv.put("minutes", getMinutes());
		mLabel.setAlarm(true, 0, cv, mTemplateEdit);
	}


	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		c.drawLine(0, 0, width, 0, mPaint);
		// The bottom line is drawn at height - 1 so it stays inside the view's bounds.
		c.drawLine(0, height-1, width, height-1, mPaint);
	}

}
