package net.ixsaza.pi3.compatibility;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.text.DateFormatSymbols;

import net.ixsaza.pi3.shared.Utils;

/**
 * A time of day on number wheels in the manner of the Ice Cream Sandwich TimePicker: hours, tens
 * of minutes, minutes and, on a 12-hour clock, AM/PM. A tap on a wheel's middle row calls
 * showKeypad with that wheel's position (0 hours, 1 tens of minutes, 2 minutes, 3 AM/PM).
 */
public class ICSTimePicker extends LinearLayout {

	public interface ICSOnTimeChangedListener {
		void onTimeChanged(ICSTimePicker view, int hourOfDay, int minute);
	}

	static final int POSITION_HOUR = 0;
	static final int POSITION_DECI_MINUTE = 1;
	static final int POSITION_MINUTE = 2;
	static final int POSITION_AMPM = 3;

	ColumnPicker[] mColumns = new ColumnPicker[4];
	boolean mIs24;
	int mHour;
	int mMinute;
	ICSOnTimeChangedListener mListener;

	/** One wheel; its middle-row tap goes to showKeypad with its position. */
	class ColumnPicker extends ICSNumberPicker {
		int mPosition;

		ColumnPicker(Context ctx, int height, int position) {
			super(ctx, height);
			mPosition = position;
		}

		@Override
		protected void showSoftInput() {
			showKeypad(mPosition);
		}

		void askValue() {
			super.showSoftInput();
		}
	}

	public ICSTimePicker(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		int height = Utils.scale(context, 200);
		int margin = Utils.scale(context, 4);

		ICSNumberPicker.ICSOnValueChangeListener listener = new ICSNumberPicker.ICSOnValueChangeListener() {
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				readColumns();
			}
		};
		for (int i = 0; i < mColumns.length; i++) {
			mColumns[i] = new ColumnPicker(context, height, i);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			lp.leftMargin = margin;
			lp.rightMargin = margin;
			mColumns[i].setLayoutParams(lp);
			mColumns[i].setOnValueChangedListener(listener);
			addView(mColumns[i]);
		}
		mColumns[POSITION_DECI_MINUTE].setMinValue(0);
		mColumns[POSITION_DECI_MINUTE].setMaxValue(5);
		mColumns[POSITION_MINUTE].setMinValue(0);
		mColumns[POSITION_MINUTE].setMaxValue(9);
		mColumns[POSITION_AMPM].setMinValue(0);
		mColumns[POSITION_AMPM].setMaxValue(1);
		mColumns[POSITION_AMPM].setDisplayedValues(new DateFormatSymbols().getAmPmStrings());
		setIs24HourView(false);
	}

	public void setOnTimeChangedListener(ICSOnTimeChangedListener listener) {
		mListener = listener;
	}

	public void setIs24HourView(boolean is24) {
		mIs24 = is24;
		ICSNumberPicker hours = mColumns[POSITION_HOUR];
		if (is24) {
			hours.setMinValue(0);
			hours.setMaxValue(23);
			String[] labels = new String[24];
			for (int i = 0; i < 24; i++) labels[i] = String.format("%02d", i);
			hours.setDisplayedValues(labels);
		} else {
			hours.setDisplayedValues(null);
			hours.setMaxValue(12);
			hours.setMinValue(1);
		}
		mColumns[POSITION_AMPM].setVisibility(is24 ? View.GONE : View.VISIBLE);
		updateColumns();
	}

	public void setCurrentHour(int hourOfDay) {
		mHour = ((hourOfDay % 24) + 24) % 24;
		updateColumns();
		notifyListener();
	}

	public void setCurrentMinute(int minute) {
		mMinute = ((minute % 60) + 60) % 60;
		updateColumns();
		notifyListener();
	}

	/**
	 * Called for a tap on a wheel's middle row with the wheel's position. By default it asks for
	 * that wheel's value in a small dialog.
	 */
	protected void showKeypad(int position) {
		if (position >= 0 && position < mColumns.length) {
			mColumns[position].askValue();
		}
	}

	private void updateColumns() {
		if (mIs24) {
			mColumns[POSITION_HOUR].setValue(mHour);
		} else {
			int h = mHour % 12;
			mColumns[POSITION_HOUR].setValue(h == 0 ? 12 : h);
			mColumns[POSITION_AMPM].setValue(mHour < 12 ? 0 : 1);
		}
		mColumns[POSITION_DECI_MINUTE].setValue(mMinute / 10);
		mColumns[POSITION_MINUTE].setValue(mMinute % 10);
	}

	private void readColumns() {
		int hour = mColumns[POSITION_HOUR].getValue();
		if (!mIs24) {
			hour = (hour % 12) + (mColumns[POSITION_AMPM].getValue() == 1 ? 12 : 0);
		}
		mHour = hour;
		mMinute = mColumns[POSITION_DECI_MINUTE].getValue() * 10 + mColumns[POSITION_MINUTE].getValue();
		notifyListener();
	}

	private void notifyListener() {
		if (mListener != null) {
			mListener.onTimeChanged(this, mHour, mMinute);
		}
	}
}
