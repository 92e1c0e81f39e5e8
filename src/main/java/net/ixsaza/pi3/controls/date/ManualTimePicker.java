/*
 * A time-of-day picker that keeps one value, mTime, as minutes since midnight and offers two ways
 * to edit it in the same space: a swipe picker (ICSTimePicker) and a manual mode with a digit
 * display and a numeric keypad. Typed digits go into the DisplayView labels, and updateTime parses
 * those labels back into mTime and pushes it to the swipe picker. Swipe changes go the other way
 * through setTime, which rewrites the labels. A cursor, mPosition, steps through deci-hour, hour,
 * deci-minute, minute and, on a 12-hour clock, AM/PM. Wrapping past the last step reports mTime to
 * the OnTimeChangedListener. The chosen mode is stored in Prefs under "appTimeManualMode", and
 * BoxLines is drawn over all children.
 */
package net.ixsaza.pi3.controls.date;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.ICSTimePicker;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Implements the ICS listener so that every swipe change is copied into mTime and the manual
 * labels.
 */
public class ManualTimePicker extends ViewGroup implements ICSTimePicker.ICSOnTimeChangedListener {

	Prefs mPrefs;
	
	/**
	 * Cursor indices in entry order. advancePosition relies on this order because it simply adds
	 * one.
	 */
	public static final int POSITION_DECI_HOUR = 0;
	public static final int POSITION_HOUR = 1;
	public static final int POSITION_DECI_MINUTE = 2;
	public static final int POSITION_MINUTE = 3;
	public static final int POSITION_AMPM = 4;
	/**
	 * Count of positions (5). advancePosition wraps to 0 when it reaches this value.
	 */
	public static final int _POSITIONS = POSITION_AMPM + 1;
	
	public interface OnTimeChangedListener {
		
		/**
		 * minutesOfDay is hour * 60 + minute. For example, 13:45 gives 825.
		 */
		public void onTimeChanged(ManualTimePicker view, int minutesOfDay);
		
	}

	private static final int HOURS_IN_HALF_DAY = 12;

	// themes
	BoxLines mBoxLines;
	ThemePrefs mTheme;
	
	// state
	boolean mManualMode;
	/**
	 * Index of the display digit that the next keypad digit writes into, one of the POSITION_
	 * constants.
	 */
	int mPosition;
	/**
	 * Current time in minutes since midnight, the shared value that both input modes read and
	 * write.
	 */
	int mTime;
	
	// input components
	LinearLayout mContainer;
	ICSTimePicker mSwipePicker;
	NumPadView mNumPadView;
	DisplayView mDisplayView;
	/**
	 * Read once from the system setting. It decides whether the AM/PM label, keypad buttons and
	 * cursor step exist at all.
	 */
	boolean mIs24;

	OnTimeChangedListener mListener;
		
    public BoxLines getBoxLines() {
    	return mBoxLines;
    }

	public ManualTimePicker(Context context, OnTimeChangedListener l) {
		super(context);
		mPrefs = Prefs.getInstance(context);
		mBoxLines = new BoxLines(context);
		mTheme = ThemePrefs.getInstance(context);
		mIs24 = DateFormat.is24HourFormat(context);
		mListener = l;
		
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		{
			// The swipe picker reports a tapped field index. Indices 0 to 3 map to deci-hour,
			// deci-minute, minute and AM/PM. Any other index keeps the current cursor, but the
			// view still switches to manual mode.
			mSwipePicker = new ICSTimePicker(context) {
				@Override
				protected void showKeypad(int position) {
					mSwipePicker.playSoundEffect(android.view.SoundEffectConstants.CLICK);
					switch (position) {
					case 0:
						setPosition(POSITION_DECI_HOUR);
						break;
					case 1:
						setPosition(POSITION_DECI_MINUTE);
						break;
					case 2:
						setPosition(POSITION_MINUTE);
						break;
					case 3:
						setPosition(POSITION_AMPM);
						break;
					default:
						break;
					}
					switchToManualMode(true);
				}
			};
			mSwipePicker.setIs24HourView(mIs24);
			mSwipePicker.setOnTimeChangedListener(this);
		}
		// Both DisplayView and NumPadView must exist before switchToManualMode runs, because it
		// updates each of them.
		mDisplayView = new DisplayView(context);
		mContainer.addView(mDisplayView);
		{
			mNumPadView = new NumPadView(context);
			mContainer.addView(mNumPadView);
		}

		// The container is added after the swipe picker, so it is drawn above it. The container
		// spans the whole view.
		addView(mSwipePicker);
		addView(mContainer);
		
		// Restores the last used mode. The call also writes the same value back to Prefs.
		switchToManualMode(mPrefs.getBoolean("appTimeManualMode"));
	}
	
	// ICSTimePicker.ICSOnTimeChangedListener
	@Override
	public void onTimeChanged(ICSTimePicker view, int hourOfDay, int minute) {
		// Converts the 24-hour picker values to minutes. For example, 9:05 gives 9 * 60 + 5 = 545.
		int time = hourOfDay * 60 + minute;
    	// setTime re-sets the picker with its listener detached, so this callback does not fire
    	// again for its own change.
    	setTime(time);
    	if (mListener != null)
    		mListener.onTimeChanged(this, mTime);
	}
	
	/**
	 * Each call persists the mode, so the picker opens in the same mode next time.
	 */
	public void switchToManualMode(boolean manualMode) {
		mManualMode = manualMode;
		mPrefs.setBoolean("appTimeManualMode", mManualMode);
		// INVISIBLE rather than GONE keeps both children laid out at full size in either mode.
		mDisplayView.setVisibility(manualMode ? View.VISIBLE : View.INVISIBLE);
		mNumPadView.updateManualMode();
		mSwipePicker.setVisibility(manualMode ? View.INVISIBLE : View.VISIBLE);
		requestLayout();
		invalidate();
	}
	
	/**
	 * Accepts minutes since midnight and updates the labels first. It then feeds hour and minute
	 * to the swipe picker with the listener removed, so no onTimeChanged echo reaches the outer
	 * listener.
	 */
	public void setTime(int time) {
		mTime = time;
		mDisplayView.updateLabels();
		mSwipePicker.setOnTimeChangedListener(null);
		mSwipePicker.setCurrentHour(mTime / 60);
		mSwipePicker.setCurrentMinute(mTime % 60);
		mSwipePicker.setOnTimeChangedListener(this);		
	}
	
	/**
	 * Keyboard entry path. It acts only while the display is visible, that is, in manual mode. The
	 * digit must pass the same per-position rule the keypad buttons use, and the cursor then
	 * advances just as after a tap.
	 */
	public void consumeNumber(char c) {
		if (mDisplayView.getVisibility() == View.VISIBLE) {
			if (mNumPadView.isEnabled(c - '0')) {
				setDigit(c - '0');
				advancePosition();
			}
		}
	}
	
	/**
	 * In 12-hour mode a zero tens digit is shown as blank text. That text fails to parse, so the
	 * method returns 0.
	 */
	public int getDeciHour() {
		int deciHour = 0;
		try {
			deciHour = Integer.parseInt(mDisplayView.mDeciHours.getText().toString());
		} catch (Exception exc) {
		}
		return deciHour;
	}
	
	/**
	 * Changing the AM/PM label alone would leave mTime stale, so updateTime recomputes it.
	 */
	public void setAM(boolean value) {
		mDisplayView.setAM(value);
		updateTime();
	}
	
	public boolean getAM() {
		return mDisplayView.getAM();
	}
	
	/**
	 * Writes the digit at the current cursor, then recomputes mTime from all labels.
	 */
	public void setDigit(int digit) {
		mDisplayView.setDigit(digit);
		updateTime();
	}

	/**
	 * BoxLines needs the final size before dispatchDraw uses it.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mBoxLines.init(w, h);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the box lines appear on top of them.
		super.dispatchDraw(canvas);
		mBoxLines.draw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// The container is measured first, so the done button's measured height is current when it
		// is subtracted for the swipe picker.
		mContainer.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		mSwipePicker.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - mNumPadView.mDoneButton.getMeasuredHeight(), MeasureSpec.EXACTLY));
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();
		mContainer.layout(0, 0, w, h);
		// The swipe picker sits at the top and stops above the done button's height. This leaves
		// the bottom strip, where the done button lies, uncovered.
		mSwipePicker.layout(0, 0, w, mSwipePicker.getMeasuredHeight());
	}

	/**
	 * Rebuilds mTime from the four digit labels. In 12-hour mode it converts to a 24-hour hour: 12
	 * AM becomes 0, 3 PM becomes 15 and 12 PM stays 12. For example, blank, "3", "0", "7" with PM
	 * gives 15 * 60 + 7 = 907.
	 */
	private void updateTime() {
		// hours
		int hours = getDeciHour() * 10 + Integer.parseInt(mDisplayView.mHours.getText().toString());
    	if (!mIs24) {
			boolean am = getAM();
			if (am && hours == HOURS_IN_HALF_DAY) {
				hours = 0;
			} else if (!am && hours != HOURS_IN_HALF_DAY) {
				hours += HOURS_IN_HALF_DAY;
			}
    	}
		// minutes
		int minutes = Integer.parseInt(mDisplayView.mDeciMinutes.getText().toString()) * 10 + Integer.parseInt(mDisplayView.mMinutes.getText().toString());
		// values
		mTime = hours * 60 + minutes;
		// The listener is detached while the picker is set, so the change is not reported back
		// into setTime.
		mSwipePicker.setOnTimeChangedListener(null);
		mSwipePicker.setCurrentHour(mTime / 60);
		mSwipePicker.setCurrentMinute(mTime % 60);
		mSwipePicker.setOnTimeChangedListener(this);
	}
	
	/**
	 * Shows the time as separate digit labels. Tapping a label moves the cursor to it. mAMPM is
	 * created only on a 12-hour clock and stays null otherwise.
	 */
	private class DisplayView extends RelativeLayout {
		
		TextView mDeciHours, mHours, mDeciMinutes, mMinutes, mAMPM;

		public DisplayView(Context context) {
			super(context);			
			// container
			LinearLayout layoutInner = new LinearLayout(context);
			{
				layoutInner.setOrientation(LinearLayout.HORIZONTAL);
				layoutInner.setGravity(Gravity.CENTER);
			}
			// layout parameters
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			{
				params.addRule(CENTER_IN_PARENT);
			}
			layoutInner.setLayoutParams(params);
			addView(layoutInner);
			// deci hours
			mDeciHours = createTextView(context);
			{
				mDeciHours.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setPosition(POSITION_DECI_HOUR);
					}
				});
			}
			layoutInner.addView(mDeciHours);
			// hours
			mHours = createTextView(context);
			{
				mHours.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setPosition(POSITION_HOUR);
					}
				});
			}
			layoutInner.addView(mHours);
			// separator
			layoutInner.addView(createSeparator(context, " : "));
			// deci minutes
			mDeciMinutes = createTextView(context);
			{
				mDeciMinutes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setPosition(POSITION_DECI_MINUTE);
					}
				});
			}
			layoutInner.addView(mDeciMinutes);
			// minutes
			mMinutes = createTextView(context);
			{
				mMinutes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setPosition(POSITION_MINUTE);
					}
				});
			}
			layoutInner.addView(mMinutes);
			// am/pm
			if (!mIs24) {
				layoutInner.addView(createSeparator(context, "  "));
				mAMPM = createTextView(context);
				{
					mAMPM.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// One tap both toggles AM/PM (which recomputes mTime) and puts the
							// cursor on the AM/PM field.
							ManualTimePicker.this.setAM(!getAM());
							setPosition(POSITION_AMPM);
						}
					});
				}
				layoutInner.addView(mAMPM);
			}
		}
		
		private TextView createSeparator(Context context, String value) {
			TextView textView = new TextView(context);
			{
				textView.setText(value);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36);
			}
			return textView;
		}
		
		private TextView createTextView(Context context) {
			TextView textView = new TextView(context);
			{
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
			}
			return textView;
		}

		/**
		 * Highlights only the label at the cursor with the theme's marked color and clears the
		 * others.
		 */
		public void updatePosition() {
			int bg = mTheme.getColor(ThemePrefs.COLOR_MARKED);
			mDeciHours.setBackgroundColor(mPosition == POSITION_DECI_HOUR ? bg : Color.TRANSPARENT);
			mHours.setBackgroundColor(mPosition == POSITION_HOUR ? bg : Color.TRANSPARENT);
			mDeciMinutes.setBackgroundColor(mPosition == POSITION_DECI_MINUTE ? bg : Color.TRANSPARENT);
			mMinutes.setBackgroundColor(mPosition == POSITION_MINUTE ? bg : Color.TRANSPARENT);
			if (mAMPM != null)
				mAMPM.setBackgroundColor(mPosition == POSITION_AMPM ? bg : Color.TRANSPARENT);
		}

		public void setAM(boolean value) {
			// Needs mAMPM, so it is only usable on a 12-hour clock. getAM below reads the state
			// back by comparing the label text with the AM string.
			mAMPM.setText(value ? R.string.label_am : R.string.label_pm);
		}
		
		public boolean getAM() {
			return mAMPM.getText().toString().equals(getContext().getString(R.string.label_am));
		}
			
		/**
		 * On a 12-hour clock a zero tens digit shows as two spaces. For example, 9 AM shows " 9".
		 * getDeciHour reads that blank as 0.
		 */
		public void setDeciHour(int deciHour) {
			if (mIs24 || deciHour != 0) {
				mDeciHours.setText("" + deciHour);
			} else {
				mDeciHours.setText("  ");
			}
		}
		
		public void setDigit(int digit) {
			switch (mPosition) {
			case POSITION_DECI_HOUR:
				// Resetting the ones digit to 0 stops an old ones digit from joining the new tens
				// digit. For example, 19 then a tens of 2 gives 20, not 29.
				setDeciHour(digit);
				mHours.setText("0");
				break;
			case POSITION_HOUR:
				mHours.setText("" + digit);
				break;
			case POSITION_DECI_MINUTE:
				mDeciMinutes.setText("" + digit);
				break;
			case POSITION_MINUTE:
				mMinutes.setText("" + digit);
				break;
			default:
				break;
			}
		}

		/**
		 * Splits mTime into labels. On a 12-hour clock, hour 0 shows as 12 AM, 12 as 12 PM and 13
		 * as 1 PM. For example, 825 gives hour 13, shown as blank, "1", ":", "4", "5" with PM.
		 */
		public void updateLabels() {
			// hours
			int hours = mTime / 60;
	    	if (!mIs24) {
				boolean am;
				if (hours >= HOURS_IN_HALF_DAY) {
					am = false;
					if (hours > HOURS_IN_HALF_DAY)
						hours -= HOURS_IN_HALF_DAY;
				} else {
					am = true;
					if (hours == 0) {
						hours = HOURS_IN_HALF_DAY;
					}
				}
				setAM(am);
	    	}
	    	setDeciHour(hours / 10);
	    	mHours.setText("" + hours % 10);
	    	// minutes    		
			int minutes = mTime % 60;
			mDeciMinutes.setText("" + minutes / 10);
			mMinutes.setText("" + minutes % 10);
		}
		
	}
	
	/**
	 * Keypad with digits 1 to 9 in three rows of three and a bottom row of an empty cell, 0 and
	 * the mode button. The AM and PM buttons share the second row, half its width each. Inset grid
	 * lines are drawn between the cells.
	 */
	class NumPadView extends ViewGroup implements View.OnClickListener {
		
		Button[] mNumButtons = new Button[10];
		Button mAMButton, mPMButton;
		Button mDoneButton;
		Paint mPaint;
		boolean mAMPMMode;
		float[] mLines;
		int mLinesNum;

		public NumPadView(Context context) {
			super(context);
			// numbers
			for (int i = 0; i < mNumButtons.length; i++) {
				mNumButtons[i] = createButton(context);
				mNumButtons[i].setOnClickListener(this);
				mNumButtons[i].setText("" + i);
				addView(mNumButtons[i]);
			}
			// am/pm
			mAMButton = createButton(context);
			mAMButton.setOnClickListener(this);
			mAMButton.setText(R.string.label_am);
			addView(mAMButton);
			mPMButton = createButton(context);
			mPMButton.setOnClickListener(this);
			mPMButton.setText(R.string.label_pm);
			addView(mPMButton);
			// done
			mDoneButton = createButton(context);
			mDoneButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			mDoneButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					switchToManualMode(!mManualMode);
				}
			});
			mDoneButton.setText(R.string.label_swipe);
			addView(mDoneButton);
			// draw
			mPaint = new Paint();
			{
				mPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
			}
			// enough coordinates for the border and all grid lines
			mLines = new float[76];
			mLinesNum = 0;
			setAMPMMode(false);
			// A ViewGroup skips onDraw unless this flag is cleared. onDraw is what paints the grid
			// lines.
			setWillNotDraw(false);
		}

		/**
		 * AM or PM sets the period and sends the cursor back to the deci-hour. A digit is written
		 * and the cursor advances. Digits disabled by updatePosition do not deliver clicks.
		 */
		@Override
		public void onClick(View v) {
			if (v == mAMButton || v == mPMButton) {
				setAM(v == mAMButton);
				setPosition(POSITION_DECI_HOUR);		
			} else {
				for (int i = 0; i < mNumButtons.length; i++) {
					if (mNumButtons[i] == v) {
						setDigit(i);
						advancePosition();
						break;
					}
				}
			}
		}
		
		private Button createButton(Context context) {
			Button button = new Button(context);
			{
				button.setBackgroundDrawable(mTheme.getButtonBg());
				button.setMinHeight(0);
				button.setMinWidth(0);
				button.setPadding(0, 0, 0, 0);
				button.setTextColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
			}
			return button;
		}
		
		/**
		 * In swipe mode only the mode button stays visible. Its label names the mode it switches
		 * to. In manual mode, setAMPMMode re-applies whether digits or AM/PM are shown.
		 */
		public void updateManualMode() {
			if (!mManualMode) {
				for (int i = 0; i < mNumButtons.length; i++)
					mNumButtons[i].setVisibility(View.INVISIBLE);
				mAMButton.setVisibility(View.INVISIBLE);
				mPMButton.setVisibility(View.INVISIBLE);
			} else {
				setAMPMMode(mAMPMMode);
			}
			mDoneButton.setText(mManualMode ? R.string.label_swipe : R.string.label_pad);
		}
		
		/**
		 * The same per-position rules as updatePosition, used for keyboard input. For example, on
		 * a 24-hour clock a tens digit of 2 allows hour digits 0 to 3 (20 to 23). On a 12-hour
		 * clock a tens digit of 1 allows 0 to 2 (10 to 12). The AM/PM position falls into the
		 * default, deci-hour rule.
		 */
		public boolean isEnabled(int digit) {
			boolean enabled = false;
			switch (mPosition) {
			case POSITION_DECI_HOUR:
			default:
				enabled = digit == 0 || digit == 1 || (digit == 2 && mIs24);
				break;
			case POSITION_HOUR:
				int deciHour = getDeciHour();
				if ((mIs24 && deciHour < 2) || (!mIs24 && deciHour < 1)) {
					enabled = true;
					break;
				}
				if (mIs24 && deciHour == 2) {
					enabled = digit <= 3;
					break;
				}
				if (!mIs24 && deciHour == 1) {
					enabled = digit <= 2;
					break;
				}
				// any other deci hour falls through to the deci minute rule
			case POSITION_DECI_MINUTE:
				enabled = digit <= 5;
				break;
			case POSITION_MINUTE:
				enabled = true;
				break;
			}
			return enabled;
		}

		/**
		 * Enables only the digits that keep the hour and minute in range at the cursor. It then
		 * always calls setAMPMMode, so leaving the AM/PM position brings the digits back.
		 */
		public void updatePosition() {
			switch (mPosition) {
			case POSITION_DECI_HOUR:
				for (int i = 0; i < mNumButtons.length; i++) {
					mNumButtons[i].setEnabled(i == 0 || i == 1 || (i == 2 && mIs24));
				}
				break;
			case POSITION_HOUR:
				int deciHour = getDeciHour();
				for (int i = 0; i < mNumButtons.length; i++) {
					if ((mIs24 && deciHour < 2) || (!mIs24 && deciHour < 1)) {
						mNumButtons[i].setEnabled(true);
					} else {
						if (mIs24 && deciHour == 2) {
							mNumButtons[i].setEnabled(i <= 3);
						} else if (!mIs24 && deciHour == 1 ) {
							mNumButtons[i].setEnabled(i <= 2);
						}	
					}
				}
				break;
			case POSITION_DECI_MINUTE:
				for (int i = 0; i < mNumButtons.length; i++) {
					mNumButtons[i].setEnabled(i <= 5);
				}
				break;
			case POSITION_MINUTE:
				for (int i = 0; i < mNumButtons.length; i++) {
					mNumButtons[i].setEnabled(true);
				}
				break;
			default:
				break;
			}
			setAMPMMode(mPosition == POSITION_AMPM);
		}
		
		/**
		 * Outside manual mode only the flag is stored and the digits stay hidden. updateManualMode
		 * shows the buttons for it later.
		 */
		public void setAMPMMode(boolean value) {
			mAMPMMode = value;
			if (!mManualMode)
				return;
			for (int i = 0; i < mNumButtons.length; i++)
				mNumButtons[i].setVisibility(mAMPMMode ? View.GONE : View.VISIBLE);
			mAMButton.setVisibility(mAMPMMode ? View.VISIBLE : View.GONE);
			mPMButton.setVisibility(mAMPMMode ? View.VISIBLE : View.GONE);
			requestLayout(); // because of adjusted lines
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			// dh is used as four row heights and dw as three column widths. Button 0 is measured
			// for the bottom-middle cell, then buttons 1 to 9 fill the rows from the top left.
			int[] dh = Utils.getSizeArray(h, 4);
			int[] dw = Utils.getSizeArray(w, 3);
			int nx = 1, ny = dh.length - 1;
			for (int i = 0; i < mNumButtons.length; i++) {
				int _w = dw[nx], _h = dh[ny];
				mNumButtons[i].measure(MeasureSpec.makeMeasureSpec(_w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_h, MeasureSpec.EXACTLY));
				if (ny == dh.length - 1) {
					nx = ny = 0;
				} else {
					nx++;
					if (nx == dw.length) {
						nx = 0;
						ny++;
					}
				}
			}
			// aw splits the width into two halves for the AM and PM buttons, which take the second
			// row's height.
			int[] aw = Utils.getSizeArray(w, 2);
			// amButton
			mAMButton.measure(MeasureSpec.makeMeasureSpec(aw[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dh[1], MeasureSpec.EXACTLY));
			// pmButton
			mPMButton.measure(MeasureSpec.makeMeasureSpec(aw[1], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dh[1], MeasureSpec.EXACTLY));
			// doneButton
			mDoneButton.measure(MeasureSpec.makeMeasureSpec(dw[2], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dh[3], MeasureSpec.EXACTLY));
			// border
			mLinesNum = 0;
			// Top and bottom edges only, across the full width, with the bottom one at h - 1 so it
			// stays inside the view. The worst case is 2 border segments, 9 horizontal and 8
			// vertical grid segments, which is 19 * 4 = 76 floats.
			if (mManualMode) {
				mLines[mLinesNum++] = 0;
				mLines[mLinesNum++] = 0;
				mLines[mLinesNum++] = w;
				mLines[mLinesNum++] = 0;
				mLines[mLinesNum++] = 0;
				mLines[mLinesNum++] = h - 1;
				mLines[mLinesNum++] = w;
				mLines[mLinesNum++] = h - 1;
			}
			// am|pm
			if (mAMPMMode && mManualMode) {
				// A vertical divider at the AM button's right edge, then top and bottom lines for
				// each half. Each line is inset from 1/8 to 7/8 of its cell.
				int y = dh[0], x = 0;
				mLines[mLinesNum++] = aw[0] - 1;
				mLines[mLinesNum++] = dh[1] / 8 + y;
				mLines[mLinesNum++] = aw[0] - 1;
				mLines[mLinesNum++] = dh[1] * 7 / 8 + y;
				for (int i = 0; i < aw.length; i++) {
					mLines[mLinesNum++] = aw[i] / 8 + x;
					mLines[mLinesNum++] = y;
					mLines[mLinesNum++] = aw[i] * 7 / 8 + x;
					mLines[mLinesNum++] = y;
					mLines[mLinesNum++] = aw[i] / 8 + x;
					mLines[mLinesNum++] = dh[1] + y - 1;
					mLines[mLinesNum++] = aw[i] * 7 / 8 + x;
					mLines[mLinesNum++] = dh[1] + y - 1;
					x += aw[i];
				}
			}
			// lines
			int y = 0;
			for (int j = 0; j < dh.length; j++) {
				int x = 0;
				for (int i = 0; i < dw.length; i++) {
					// The full grid is drawn only with the digits showing. Otherwise only the line
					// above the mode button (column 2, row 2) and the one to its left (column 1,
					// row 3) remain, framing that button in every mode. For example, a 120 px cell
					// draws from x + 15 to x + 105.
					if (j < dh.length - 1 && ((mManualMode && !mAMPMMode) || (i == dw.length - 1 && j == dh.length - 2))) {
						mLines[mLinesNum++] = dw[i] / 8 + x;
						mLines[mLinesNum++] = dh[j] + y - 1;
						mLines[mLinesNum++] = dw[i] * 7 / 8 + x;
						mLines[mLinesNum++] = dh[j] + y - 1;
						
					}
					if (i < dw.length - 1 && ((mManualMode && !mAMPMMode) || (i == dw.length - 2 && j == dh.length - 1))) {
						mLines[mLinesNum++] = dw[i] + x - 1;
						mLines[mLinesNum++] = dh[j] / 8 + y;
						mLines[mLinesNum++] = dw[i] + x - 1;
						mLines[mLinesNum++] = dh[j] * 7 / 8 + y;
					}
					x += dw[i];
				}
				y += dh[j];
			}
			setMeasuredDimension(w, h);			
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Places 1 to 9 row by row. After the first row, the AM and PM buttons are placed on
			// the second row. The loop ends at the start of the bottom row, where one cell width
			// is skipped for 0 and then the mode button follows.
			int x = 0, y = 0;
			int nx = 0, ny = 0;
			for (int i = 1; i < mNumButtons.length; i++) {
				mNumButtons[i].layout(x, y, x + mNumButtons[i].getMeasuredWidth(), y + mNumButtons[i].getMeasuredHeight());
				if (++nx == 3) {
					nx = 0;
					ny++;
					x = 0;
					y += mNumButtons[i].getMeasuredHeight();
					if (ny == 1) {
						int ax = x, ay = y;
						mAMButton.layout(ax, ay, ax + mAMButton.getMeasuredWidth(), ay + mAMButton.getMeasuredHeight());
						ax += mAMButton.getMeasuredWidth();
						mPMButton.layout(ax, ay, ax + mPMButton.getMeasuredWidth(), ay + mPMButton.getMeasuredHeight());
					}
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
	 * Both views refresh from the new cursor: the display highlight, and the keypad's enabled
	 * digits, which read the current tens-of-hours label.
	 */
	public void setPosition(int position) {		
		mPosition = position;
		mDisplayView.updatePosition();
		mNumPadView.updatePosition();
	}
	
	/**
	 * The AM/PM step is skipped on a 24-hour clock. For example, from the minute (3) the next
	 * value is 5, which wraps to 0 and reports mTime. The listener therefore fires once per
	 * completed entry.
	 */
	public void advancePosition() {
		int nextPosition = mPosition + 1;
		if (nextPosition == POSITION_AMPM && mIs24) {
			nextPosition++;
		}
		if (nextPosition >= _POSITIONS) {
			nextPosition = 0;
			if (mListener != null)
				mListener.onTimeChanged(this, mTime);
		}
		setPosition(nextPosition);
	}

	/**
	 * Reports the current mTime without changing the cursor or any labels.
	 */
	public void pullChanges() {
		if (mListener != null)
			mListener.onTimeChanged(this, mTime);
		
	}
	
}
