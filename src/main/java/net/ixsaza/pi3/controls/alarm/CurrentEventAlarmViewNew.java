/*
 * Edits an alarm offset as days, hours and minutes, either with three number pickers or, in manual
 * mode, with a six-digit display and an on-screen number pad. The pickers hold the value:
 * getMinutes reads them, while typed digits go into DisplayView's text fields, are summed back to
 * minutes and written to the pickers by setMinutes, which then rewrites the digits through
 * updateLabels. mPosition, shared by both inner views, marks the digit the next key fills, and
 * NumPadView enables only digits that keep each field in range. Changes are reported to
 * MinutesChangeListener and shown in the AlarmView label at the top.
 */
package net.ixsaza.pi3.controls.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.ICSNumberPicker;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class CurrentEventAlarmViewNew extends LinearLayout {	
	/**
	 * Callback for the owner: onMinutesChanged fires after picker changes, typed digits, a wrap in
	 * advancePosition and pullChanges; onDeleteCurrent fires when the AlarmView's delete callback
	 * runs.
	 */
	public interface MinutesChangeListener {
		void onMinutesChanged(CurrentEventAlarmViewNew sender);
		void onDeleteCurrent(CurrentEventAlarmViewNew sender);
	}
	
	/**
	 * True while the digit display and number pad are shown instead of the pickers;
	 * NumPadView.onMeasure also reads it to choose which separator lines to draw.
	 */
	boolean mManualMode;

	/**
	 * Upper bounds of the three pickers; NumPadView.isEnabled derives the allowed tens and units
	 * digits from them, e.g. MAX_HOURS 23 allows tens 0..2 and, after a tens digit of 2, units
	 * 0..3.
	 */
	private final static int MAX_DAYS = 30;
	private final static int MAX_HOURS = 23;
	private final static int MAX_MINUTES = 59;
	
	private final ICSNumberPicker mDaysSpinner;
	private final ICSNumberPicker mHoursSpinner;
	private final ICSNumberPicker mMinutesSpinner;
	LinearLayout mContainer;
	LinearLayout mSpinContainer;

	private final AlarmView mLabel;
	MinutesChangeListener mListener;
	ThemePrefs mTheme;
	Prefs mPrefs;
	BoxLines mBoxLines;
	DisplayView mDisplayView;
	boolean mTemplateEdit;
	
	NumPadView mNumPadView;
	
	/**
	 * Indexes of the six digit fields in display order, plus POSITION_UNIT, which has no field;
	 * advancePosition steps through them and wraps at _POSITIONS.
	 */
	public final static int POSITION_DECI_DAY = 0;
	public final static int POSITION_DAY = 1;
	public final static int POSITION_DECI_HOUR = 2;
	public final static int POSITION_HOUR = 3;
	public final static int POSITION_DECI_MINUTE = 4;
	public final static int POSITION_MINUTE = 5;
	public final static int POSITION_UNIT = 6;
	public final static int _POSITIONS = 7;

	int mTime;
	/**
	 * Index of the digit the next key press fills, or -1 until setMinutes first selects
	 * POSITION_DECI_MINUTE; with -1 no field is highlighted.
	 */
	int mPosition;
	
	Paint mPaint;
	
	public BoxLines getBoxLines(){
		return mBoxLines;
	}
	
	/**
	 * Builds the label, then the pickers, then the digit display and pad, and finally restores the
	 * stored mode. switchToManualMode must run last because it touches mDisplayView and
	 * mNumPadView, which the picker callbacks also reference only once events arrive.
	 */
	public CurrentEventAlarmViewNew(Context ctx, MinutesChangeListener listener, boolean templateEdit) {
		super(ctx);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		mTemplateEdit = templateEdit;
		mPrefs = Prefs.getInstance(ctx);
		mBoxLines = new BoxLines(ctx);
		mTheme = ThemePrefs.getInstance(ctx);
		mListener = listener;
		mContainer = new LinearLayout(ctx);
		mContainer.setOrientation(VERTICAL);

		// display
		mLabel = new AlarmView(ctx, new AlarmView.OnDeleteListener() {
			@Override
			public void onDelete(ContentValues cv) {
				mListener.onDeleteCurrent(CurrentEventAlarmViewNew.this);
			}
		});
		addView(mLabel);
		
		// spinners
		mSpinContainer = new LinearLayout(ctx);
		mSpinContainer.setOrientation(HORIZONTAL);
		mSpinContainer.setGravity(Gravity.CENTER);
		int margin = Utils.scale(ctx, 4);
		// days
		int height = Utils.scale(ctx, 300);
		// When the picker would show soft input, manual mode opens instead with the cursor on the
		// units-of-day digit; the hours and minutes pickers do the same for their own fields.
		mDaysSpinner = new ICSNumberPicker(ctx, height) {
			@Override
			protected void showSoftInput() {
				setPosition(POSITION_DAY);
				switchToManualMode(true);
			}
		};
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.leftMargin = margin;
		layout.topMargin = margin;
		layout.bottomMargin = margin;
		mDaysSpinner.setLayoutParams(layout);
		mDaysSpinner.setMinValue(0);
		mDaysSpinner.setMaxValue(MAX_DAYS);
		String[] dayStrings = new String[MAX_DAYS + 1];
		for (int i = 0; i <= MAX_DAYS; i++) {
			dayStrings[i] = UtilsDate.formatIntervalDays(ctx, i);
		}
		mDaysSpinner.setDisplayedValues(dayStrings);
		// Each picker change notifies the listener, refreshes the label, rewrites the six digits
		// from the new total and re-applies the digit limits for the current position.
		mDaysSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {			
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				mListener.onMinutesChanged(CurrentEventAlarmViewNew.this);
				refreshLabel();
				mDisplayView.updateLabels();
				mNumPadView.updatePosition();
			}
		});
		mSpinContainer.addView(mDaysSpinner);

		// hours
		mHoursSpinner = new ICSNumberPicker(ctx, height) {
			@Override
			protected void showSoftInput() {
				setPosition(POSITION_HOUR);
				switchToManualMode(true);
			}
		};
		layout = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.topMargin = margin;
		layout.bottomMargin = margin;
		mHoursSpinner.setLayoutParams(layout);
		mHoursSpinner.setMinValue(0);
		mHoursSpinner.setMaxValue(MAX_HOURS);
		String[] hourStrings = new String[MAX_HOURS + 1];
		for (int i = 0; i <= MAX_HOURS; i++) {
			hourStrings[i] = UtilsDate.formatIntervalHours(ctx, i);
		}
		mHoursSpinner.setDisplayedValues(hourStrings);
		mHoursSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {			
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				mListener.onMinutesChanged(CurrentEventAlarmViewNew.this);
				refreshLabel();
				mDisplayView.updateLabels();
				mNumPadView.updatePosition();
			}
		});
		mSpinContainer.addView(mHoursSpinner);

		// minutes
		mMinutesSpinner = new ICSNumberPicker(ctx, height) {
			@Override
			protected void showSoftInput() {
				setPosition(POSITION_DECI_MINUTE);
				switchToManualMode(true);
			}
		};
		layout = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.topMargin = margin;
		layout.rightMargin = margin;
		layout.bottomMargin = margin;
		mMinutesSpinner.setLayoutParams(layout);
		mMinutesSpinner.setMinValue(0);
		mMinutesSpinner.setMaxValue(MAX_MINUTES);
		String[] minuteStrings = new String[MAX_MINUTES + 1];
		for (int i = 0; i <= MAX_MINUTES; i++) {
			minuteStrings[i] = UtilsDate.formatIntervalMinutes(ctx, i);
		}
		mMinutesSpinner.setDisplayedValues(minuteStrings);
		mMinutesSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {			
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				mListener.onMinutesChanged(CurrentEventAlarmViewNew.this);
				refreshLabel();
				mDisplayView.updateLabels();
				mNumPadView.updatePosition();
			}
		});
		mSpinContainer.addView(mMinutesSpinner);

		// The display and pad go into mContainer, which is laid over the pickers below.
		mDisplayView = new DisplayView(ctx);
		mContainer.addView(mDisplayView);
		mPosition = -1;
		mNumPadView = new NumPadView(ctx);
		mContainer.addView(mNumPadView);
				
		// Stacks both containers at the top-left corner in a box of fixed height (the scaled 300
		// used for the pickers). mContainer must be measured first, because the pickers' height
		// depends on the Done button's measured height.
		ViewGroup parent = new ViewGroup(ctx) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int width = MeasureSpec.getSize(widthMeasureSpec);
				mContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				// Shortening the pickers by the Done button's height leaves that button uncovered
				// at the bottom, so the mode can be toggled from picker mode too.
				mSpinContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - mNumPadView.mDoneButton.getMeasuredHeight(), MeasureSpec.EXACTLY));
				setMeasuredDimension(width, height);
			}
			
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				int width = getMeasuredWidth();
				int height = getMeasuredHeight();
				mContainer.layout(0, 0, width, height);
				mSpinContainer.layout(0, 0, width, mSpinContainer.getMeasuredHeight());
			}
		};
		// mContainer is added second and so is drawn over the pickers; in picker mode its display
		// and digit buttons are invisible, letting the pickers show through.
		parent.addView(mSpinContainer);
		parent.addView(mContainer);
		addView(parent);
		
		// Restores the mode saved by the last switchToManualMode call.
		switchToManualMode(mPrefs.getBoolean("appAlarmManualMode"));
	}
	
	/**
	 * A 3×4 keypad: digits 1–9 fill the top three rows, 0 sits in the middle of the bottom row and
	 * the mode button to its right. It also draws thin separator lines between the cells.
	 */
	class NumPadView extends ViewGroup implements OnClickListener {

		Button[] mNumButtons;
		Button mDoneButton;
		Paint mPaint;
		float[] mLines;
		int mLinesNum;
		
		public NumPadView(Context ctx) {
			super(ctx);
			mNumButtons = new Button[10];
			for (int i = 0; i < mNumButtons.length; i++) {
				mNumButtons[i] = createButton(ctx);
				mNumButtons[i].setOnClickListener(this);
				mNumButtons[i].setText("" + i);
				addView(mNumButtons[i]);
			}
			mDoneButton = createButton(ctx);
			mDoneButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			// The same button toggles between modes; its text names the mode it switches to.
			mDoneButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switchToManualMode(!mManualMode);
				}
			});
			mDoneButton.setText(R.string.label_swipe);
			addView(mDoneButton);
			mPaint = new Paint();
			mPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
			// Room for 19 lines of four coordinates each, the most onMeasure adds: 2 border lines,
			// 9 horizontal and 8 vertical separators in manual mode.
			mLines = new float[4 * 19];
			mLinesNum = 0;
			setWillNotDraw(false);
		}

		/**
		 * Finds which digit was pressed, stores it at the current position and moves the cursor
		 * on.
		 */
		@Override
		public void onClick(View v) {
			for (int i = 0; i < mNumButtons.length; i++) {
				if (mNumButtons[i] == v) {
					setDigit(i);
					advancePosition();
					break;
				}
			}
		}
		
		private Button createButton(Context ctx){
			Button btn = new Button(ctx);
			btn.setBackgroundDrawable(mTheme.getButtonBg());
			btn.setMinHeight(0);
			btn.setMinWidth(0);
			btn.setPadding(0, 0, 0, 0);
			btn.setTextColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
			btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
			return btn;
		}
		
		public void updateManualMode() {
			for (int i = 0; i < mNumButtons.length; i++) {
				mNumButtons[i].setVisibility(mManualMode ? VISIBLE : INVISIBLE);
			}
			mDoneButton.setText(mManualMode ? R.string.label_swipe : R.string.label_pad);
		}
		
		/**
		 * Whether digit i may be typed at mPosition. Limits follow the MAX_ constants: e.g. with a
		 * tens-of-day digit of 3, only 0 is allowed for the day so the total stays at most 30.
		 * getDeciDay and the others used here read the displayed text and give 0 when it can't be
		 * parsed.
		 */
		public boolean isEnabled(int i) {
			boolean result = true;
			switch (mPosition) {
			case POSITION_DAY:
				if (getDeciDay() >= MAX_DAYS / 10) {
					result = i <= 0;
				}
				break;
			case POSITION_DECI_HOUR:
				result = i <= MAX_HOURS / 10;
				break;
			case POSITION_HOUR:
				if (getDeciHour() >= MAX_HOURS / 10) {
					result = i <= MAX_HOURS % 10;
				}
				break;
			case POSITION_DECI_MINUTE:
				result = i <= MAX_MINUTES / 10;
				break;
			case POSITION_MINUTE:
				if (getDeciMinute() >= MAX_MINUTES / 10) {
					result = i <= MAX_MINUTES % 10;
				}
				break;
			// POSITION_DECI_DAY, POSITION_UNIT and -1 all allow 0 to 3, matching the tens of
			// MAX_DAYS.
			default:
				result = i <= 3;
				break;
			}
			return result;
		}
		
		public void updatePosition() {
			for (int i = 0; i < mNumButtons.length; i++) {
				mNumButtons[i].setEnabled(isEnabled(i));
			}	
		}

		/**
		 * Measures each button to its grid cell and rebuilds the separator line list. Height and
		 * width go to Utils.getSizeArray with counts 4 and 3, and the results are used as row
		 * heights and column widths.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			int[] rowHeights = Utils.getSizeArray(height, 4);
			int[] columnWidths = Utils.getSizeArray(width, 3);
			// The loop starts at the bottom row, middle column, for digit 0; after it, row and
			// column reset to 0 so digits 1–9 fill rows 0–2 left to right.
			int row = rowHeights.length - 1;
			int column = 1;
			for (int i = 0; i < mNumButtons.length; i++) {
				mNumButtons[i].measure(MeasureSpec.makeMeasureSpec(columnWidths[column], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(rowHeights[row], MeasureSpec.EXACTLY));
				if (row == rowHeights.length - 1) {
					column = row = 0;
				} else {
					if (++column == columnWidths.length) {
						column = 0;
						++row;
					}
				}
			}

			Utils.getSizeArray(width, 2);
			// The mode button takes the bottom-right cell.
			mDoneButton.measure(MeasureSpec.makeMeasureSpec(columnWidths[2], MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(rowHeights[3], MeasureSpec.EXACTLY));
			
			// lines
			mLinesNum = 0;
			// In manual mode the pad gets full-width lines along its top and bottom edges.
			if (mManualMode) {
				mLines[mLinesNum++] = 0;
				mLines[mLinesNum++] = 0;
				mLines[mLinesNum++] = width;
				mLines[mLinesNum++] = 0;
				mLines[mLinesNum++] = 0;
				mLines[mLinesNum++] = height - 1;
				mLines[mLinesNum++] = width;
				mLines[mLinesNum++] = height - 1;
			}
			int y = 0;
			for (row = 0; row < rowHeights.length; row++) {
				int x = 0;
				for (column = 0; column < columnWidths.length; column++) {
					// Horizontal separators run under each cell of the top three rows, inset by an
					// eighth of the width at each end. Outside manual mode only the one above the
					// mode button is kept.
					if (row < rowHeights.length - 1 && (mManualMode || (column == columnWidths.length - 1 && row == rowHeights.length - 2))) {
						mLines[mLinesNum++] = x + columnWidths[column] / 8;
						mLines[mLinesNum++] = y + rowHeights[row] - 1;
						mLines[mLinesNum++] = x + columnWidths[column] * 7 / 8;
						mLines[mLinesNum++] = y + rowHeights[row] - 1;
					}
					// Vertical separators run right of the first two columns, inset by an eighth
					// of the height; outside manual mode only the one between 0 and the mode
					// button remains.
					if (column < columnWidths.length - 1 && (mManualMode || (column == columnWidths.length - 2 && row == rowHeights.length - 1))) {
						mLines[mLinesNum++] = x + columnWidths[column] - 1;
						mLines[mLinesNum++] = y + rowHeights[row] / 8;
						mLines[mLinesNum++] = x + columnWidths[column] - 1;
						mLines[mLinesNum++] = y + rowHeights[row] * 7 / 8;
					}
					x += columnWidths[column];
				}
				y += rowHeights[row];
			}
			setMeasuredDimension(width, height);
		}

		/**
		 * Places digits 1–9 row by row; after the loop x is 0 and y is the top of the bottom row,
		 * so 0 lands in the second column and the mode button in the third.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int x = 0;
			int y = 0;
			int column = 0;
			for (int i = 1; i < mNumButtons.length; i++) {
				mNumButtons[i].layout(x, y, x + mNumButtons[i].getMeasuredWidth(), y + mNumButtons[i].getMeasuredHeight());
				if (++column == 3) {
					column = x = 0;
					y += mNumButtons[i].getMeasuredHeight();
				} else {
					x += mNumButtons[i].getMeasuredWidth();
				}
			}
			x += mNumButtons[1].getMeasuredWidth();
			mNumButtons[0].layout(x, y, x + mNumButtons[0].getMeasuredWidth(), y + mNumButtons[0].getMeasuredHeight());
			x += mNumButtons[0].getMeasuredWidth();
			mDoneButton.layout(x, y, x + mDoneButton.getMeasuredWidth(), y + mDoneButton.getMeasuredHeight());
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawLines(mLines, 0, mLinesNum, mPaint);
		}
	}
	
	/**
	 * Saves the mode to Prefs and flips the visibility of the display, digit buttons and pickers.
	 */
	public void switchToManualMode(boolean manual) {
		mManualMode = manual;
		mPrefs.setBoolean("appAlarmManualMode", manual);
		mDisplayView.setVisibility(manual ? VISIBLE : INVISIBLE);
		mNumPadView.updateManualMode();
		mDaysSpinner.setVisibility(manual ? INVISIBLE : VISIBLE);
		mHoursSpinner.setVisibility(manual ? INVISIBLE : VISIBLE);
		mMinutesSpinner.setVisibility(manual ? INVISIBLE : VISIBLE);
		// A new layout pass is needed because NumPadView builds its line list in onMeasure from
		// mManualMode.
		requestLayout();
		invalidate();
	}
	
	/**
	 * Splits a total in minutes across the three pickers. The locals are reused: days first holds
	 * whole hours, hours the minutes left over, minutes the days and days the hours left over.
	 * Example: 1530 gives 25 hours and 30 minutes, then 1 day and 1 hour, so the pickers get 1, 1,
	 * 30.
	 */
	public void setMinutes(int minutes) {
		// only update when the value changes
		if (getMinutes() != minutes) {
			int days = minutes / 60;
			int hours = minutes % 60;
			minutes = days / 24;
			days = days % 24;

			mDaysSpinner.setValue(minutes);
			mHoursSpinner.setValue(days);
			mMinutesSpinner.setValue(hours);
			
			refreshLabel();
			mDisplayView.updateLabels();
			// The first value set places the cursor on the tens-of-minute digit.
			if (mPosition == -1) {
				setPosition(POSITION_DECI_MINUTE);
			}
		}
	}
	
	/**
	 * Rebuilds the total from the pickers, e.g. 1 day, 1 hour, 30 minutes gives (24 + 1) * 60 + 30
	 * = 1530.
	 */
	public int getMinutes() {
		return (mDaysSpinner.getValue() * 24 + mHoursSpinner.getValue()) * 60 + mMinutesSpinner.getValue();
	}

	/**
	 * A template edit passes the offset in seconds under "relative"; otherwise the value goes in
	 * minutes under "minutes".
	 */
	public void refreshLabel() {
		ContentValues cv = new ContentValues();
		if (mTemplateEdit) {
			cv.put("relative", getMinutes() * 60);
		} else {
			cv.put("minutes", getMinutes());
		}
		mLabel.setAlarm(true, 0, cv, mTemplateEdit);
	}

	/**
	 * Takes a key character and subtracts '0', so '7' becomes digit 7. It is accepted only while
	 * the digit display is visible, that is in manual mode, and only if the pad would enable that
	 * digit.
	 */
	public void consumeNumber(char number) {
		if (mDisplayView.getVisibility() == VISIBLE && mNumPadView.isEnabled(number - '0')) {
			setDigit(number - '0');
			advancePosition();
		}
	}
	
	/**
	 * Reads the displayed tens-of-day digit, giving 0 when the text can't be parsed.
	 */
	public int getDeciDay() {
		int index = 0;
		try {
			index = Integer.parseInt(mDisplayView.mDeciDay.getText().toString());
		} catch (Exception e) {
		}
		return index;
	}
	
	public int getDeciHour() {
		int index = 0;
		try {
			index = Integer.parseInt(mDisplayView.mDeciHour.getText().toString());
		} catch (Exception e) {
		}
		return index;
	}	
	
	public int getDeciMinute() {
		int index = 0;
		try {
			index = Integer.parseInt(mDisplayView.mDeciMinute.getText().toString());
		} catch (Exception e) {
		}
		return index;
	}
	
	/**
	 * After the display changes, its digits are converted back to minutes and pushed to the
	 * pickers; setMinutes skips the work when the total is unchanged.
	 */
	public void setDigit(int digit) {
		mDisplayView.setDigit(digit);
		updateTime();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mBoxLines.init(w, h);
	}

	/**
	 * Box lines are drawn after the children, so they appear on top of them; onSizeChanged sizes
	 * them to the view.
	 */
	@Override
	protected void dispatchDraw(Canvas c) {
		super.dispatchDraw(c);
		mBoxLines.draw(c);
	}

	private void updateTime() {
		final int minutes = mDisplayView.getMinutes();
		setMinutes(minutes);
	}
	
	public void setPosition(int position) {
		mPosition = position;
		mDisplayView.updatePosition();	
		mNumPadView.updatePosition();
	}
	
	/**
	 * Moves the cursor to the next position; past POSITION_UNIT it wraps to the tens-of-day digit
	 * and notifies the listener, marking a full pass through the fields.
	 */
	public void advancePosition() {
		int position = mPosition + 1;
		if (position >= _POSITIONS) {
			position = POSITION_DECI_DAY;
			if (mListener != null) {
				mListener.onMinutesChanged(this);
			}
		}
		setPosition(position);	
	}
	
	public void pullChanges() {
		if (mListener != null) {
			mListener.onMinutesChanged(this);
		}
	}

	/**
	 * Six large digits separated by the day, hour and minute letters; tapping a digit moves the
	 * cursor there and the current one is highlighted.
	 */
	private class DisplayView extends RelativeLayout {
		TextView mDeciDay;
		TextView mDay;
		TextView mDeciHour;
		TextView mHour;
		TextView mDeciMinute;
		TextView mMinute;
		
		public DisplayView(Context ctx) {
			super(ctx);
			LinearLayout container = new LinearLayout(ctx);
			container.setOrientation(HORIZONTAL);
			container.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			containerLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
			container.setLayoutParams(containerLayout);
			addView(container);
			
			mDeciDay = createTextView(ctx);
			mDeciDay.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					setPosition(POSITION_DECI_DAY);
				}
			});
			container.addView(mDeciDay);
			
			mDay = createTextView(ctx);
			mDay.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					setPosition(POSITION_DAY);
				}
			});
			container.addView(mDay);
			
			// The unit letter comes from resources, followed by two spaces as a gap.
			TextView tv = createSeparator(ctx, ctx.getString(R.string.label_day_letter) + "  ");
			container.addView(tv);
	
			mDeciHour = createTextView(ctx);
			mDeciHour.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					setPosition(POSITION_DECI_HOUR);
				}
			});
			container.addView(mDeciHour);
	
			mHour = createTextView(ctx);
			mHour.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					setPosition(POSITION_HOUR);
				}
			});
			container.addView(mHour);
	
			tv = createSeparator(ctx, ctx.getString(R.string.label_hour_letter) + "  ");
			container.addView(tv);
			
			mDeciMinute = createTextView(ctx);
			mDeciMinute.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					setPosition(POSITION_DECI_MINUTE);
				}
			});
			container.addView(mDeciMinute);
			
			mMinute = createTextView(ctx);
			mMinute.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					setPosition(POSITION_MINUTE);
				}
			});
			container.addView(mMinute);

			tv = createSeparator(ctx, ctx.getString(R.string.label_minute_letter) + "  ");
			container.addView(tv);
		}
		
		private TextView createSeparator(Context ctx, String text) {
			TextView separator = new TextView(ctx);
			separator.setText(text);
			separator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36);
			return separator;
		}
		
		private TextView createTextView(Context ctx) {
			TextView view = new TextView(ctx);
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
			return view;
		}
		
		/**
		 * Highlights only the field at mPosition; a colour of 0 clears the others.
		 */
		public void updatePosition() {
			int selectionColor = mTheme.getColor(ThemePrefs.COLOR_MARKED);
			mDeciDay.setBackgroundColor(mPosition == POSITION_DECI_DAY ? selectionColor : 0);
			mDay.setBackgroundColor(mPosition == POSITION_DAY ? selectionColor : 0);
			mDeciHour.setBackgroundColor(mPosition == POSITION_DECI_HOUR ? selectionColor : 0);
			mHour.setBackgroundColor(mPosition == POSITION_HOUR ? selectionColor : 0);
			mDeciMinute.setBackgroundColor(mPosition == POSITION_DECI_MINUTE ? selectionColor : 0);
			mMinute.setBackgroundColor(mPosition == POSITION_MINUTE ? selectionColor : 0);
		}
		
		/**
		 * Writes the digit at the cursor. A tens digit also resets its units digit to 0, so typing
		 * 5 for the tens of minutes gives "50" before the units are typed. At POSITION_UNIT no
		 * field changes.
		 */
		public void setDigit(int digit) {
			switch (mPosition) {
			case POSITION_DECI_DAY:
				mDeciDay.setText("" + digit);
				mDay.setText("0");
				break;
			case POSITION_DAY:
				mDay.setText("" + digit);
				break;
			case POSITION_DECI_HOUR:
				mDeciHour.setText("" + digit);
				mHour.setText("0");
				break;
			case POSITION_HOUR:
				mHour.setText("" + digit);
				break;
			case POSITION_DECI_MINUTE:
				mDeciMinute.setText("" + digit);
				mMinute.setText("0");
				break;
			case POSITION_MINUTE:
				mMinute.setText("" + digit);
				break;
			}
			
			// getMinutes here is DisplayView's own digit sum, so the typed value reaches the
			// pickers and the listener right after each digit.
			setMinutes(getMinutes());
			mListener.onMinutesChanged(CurrentEventAlarmViewNew.this);
		}
		
		/**
		 * Sums the six digits, e.g. 0 1 / 0 2 / 3 0 gives ((0 * 10 + 1) * 24 + 0 * 10 + 2) * 60 +
		 * 3 * 10 + 0 = 1590.
		 */
		public int getMinutes() {
			return ((getDeciDay() * 10 + getDay()) * 24 + 
					getDeciHour() * 10 + getHour()) * 60 +
					getDeciMinute() * 10 + getMinute();
		}
		
		public int getDeciDay() {
			return getTextValue(mDeciDay);
		}	

		public int getDay() {
			return getTextValue(mDay);
		}	

		public int getDeciHour() {
			return getTextValue(mDeciHour);
		}	

		public int getHour() {
			return getTextValue(mHour);
		}	

		public int getDeciMinute() {
			return getTextValue(mDeciMinute);
		}	

		public int getMinute() {
			return getTextValue(mMinute);
		}	
		
		/**
		 * Empty or non-numeric text counts as 0.
		 */
		private int getTextValue(TextView textView) {
			int index = 0;
			try {
				index = Integer.parseInt(textView.getText().toString());
			} catch (Exception e) {
			}
			return index;
		}
		
		/**
		 * Splits the pickers' total into two digits per unit, e.g. 1590 minutes gives 26 hours and
		 * 30 minutes, then 1 day and 2 hours, shown as 0 1, 0 2, 3 0.
		 */
		public void updateLabels() {
			int minutes = CurrentEventAlarmViewNew.this.getMinutes();
			int hours = minutes / 60;
			minutes = minutes % 60;
			int days = hours / 24;
			hours = hours % 24;
			
			mDeciDay.setText("" + (days / 10));
			mDay.setText("" + (days % 10));
			mDeciHour.setText("" + (hours / 10));
			mHour.setText("" + (hours % 10));
			mDeciMinute.setText("" + (minutes / 10));
			mMinute.setText("" + (minutes % 10));			
		}
	}
}
