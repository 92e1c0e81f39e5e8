package net.ixsaza.pi3.compatibility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.BoringLayout;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Scroller;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * A number wheel in the manner of the Ice Cream Sandwich NumberPicker, for every platform: the
 * values from min to max (shown as numbers or as the displayed values, entry i labelling min + i)
 * turn by dragging or flinging, a tap above or below the middle row steps by one, and a tap on
 * the middle row calls showSoftInput. The wheel wraps around when it holds more values than it
 * shows.
 */
public class ICSNumberPicker extends View {

	public interface ICSOnValueChangeListener {
		void onValueChange(ICSNumberPicker picker, int oldVal, int newVal);
	}

	int mHeight;
	int mMinValue;
	int mMaxValue;
	int mValue;
	CharSequence[] mDisplayedValues;
	boolean mSpannedText;
	ICSOnValueChangeListener mListener;

	TextPaint mTextPaint;
	TextPaint mFadedPaint;
	Paint mLinePaint;
	int mRowHeight;
	int mPadding;
	// How far the wheel is turned from the current value's row, in pixels (down is positive).
	float mOffset;
	GestureDetector mGestureDetector;
	Scroller mScroller;
	int mLastScrollerY;

	public ICSNumberPicker(Context context, int height) {
		super(context);
		mHeight = height;
		ThemePrefs theme = ThemePrefs.getInstance(context);

		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(Utils.scaleFloat(context, 20));
		mTextPaint.setColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mFadedPaint = new TextPaint(mTextPaint);
		mFadedPaint.setColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));

		mLinePaint = new Paint();
		mLinePaint.setColor(theme.getColor(ThemePrefs.COLOR_SEPARATORS));
		mLinePaint.setStrokeWidth(Math.max(1, Utils.scale(context, 1)));

		mRowHeight = (int) (mTextPaint.getTextSize() * 2.2f);
		mPadding = Utils.scale(context, 12);
		mScroller = new Scroller(context);

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				// Keeps a scrolling parent from taking the drag.
				if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				turnBy(-distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mLastScrollerY = 0;
				mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -100000, 100000);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int middle = getHeight() / 2;
				if (e.getY() < middle - mRowHeight / 2) {
					step(-1);
				} else if (e.getY() > middle + mRowHeight / 2) {
					step(1);
				} else {
					showSoftInput();
				}
				return true;
			}
		});
		setClickable(true);
	}

	public void setOnValueChangedListener(ICSOnValueChangeListener listener) {
		mListener = listener;
	}

	public void setMinValue(int minValue) {
		mMinValue = minValue;
		if (mMaxValue < mMinValue) mMaxValue = mMinValue;
		if (mValue < mMinValue) mValue = mMinValue;
		requestLayout();
		invalidate();
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
		if (mMinValue > mMaxValue) mMinValue = mMaxValue;
		if (mValue > mMaxValue) mValue = mMaxValue;
		requestLayout();
		invalidate();
	}

	/** Sets the value without telling the listener; it is kept within min and max. */
	public void setValue(int value) {
		mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
		mOffset = 0;
		invalidate();
	}

	public int getValue() {
		return mValue;
	}

	/** Labels for min..max in order; null shows the numbers. */
	public void setDisplayedValues(CharSequence[] displayedValues) {
		mDisplayedValues = displayedValues;
		requestLayout();
		invalidate();
	}

	/** With true the labels are drawn with their styles (spans); else as plain text. */
	public void setSpannedText(boolean spanned) {
		mSpannedText = spanned;
		invalidate();
	}

	/**
	 * Called for a tap on the middle row. By default it asks for a value in a small dialog: a
	 * number, or the start of a label.
	 */
	protected void showSoftInput() {
		final Context ctx = getContext();
		final EditText edit = new EditText(ctx);
		edit.setSingleLine(true);
		if (mDisplayedValues == null) {
			edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		}
		edit.setText(getLabel(mValue).toString());
		edit.selectAll();
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setInverseBackgroundForced(true);
		alert.setView(edit);
		alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int value = findValue(edit.getText().toString());
				if (value >= mMinValue && value <= mMaxValue) {
					changeValue(value);
				}
			}
		});
		alert.setNegativeButton(R.string.button_cancel, null);
		alert.show();
	}

	/** The value whose label starts with text, or a number typed within range; else min - 1. */
	private int findValue(String text) {
		text = text.trim();
		if (mDisplayedValues != null) {
			String lower = text.toLowerCase();
			for (int v = mMinValue; v <= mMaxValue; v++) {
				if (getLabel(v).toString().toLowerCase().startsWith(lower)) return v;
			}
		}
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return mMinValue - 1;
		}
	}

	private CharSequence getLabel(int value) {
		int index = value - mMinValue;
		if (mDisplayedValues != null && index >= 0 && index < mDisplayedValues.length && mDisplayedValues[index] != null) {
			return mDisplayedValues[index];
		}
		return Integer.toString(value);
	}

	private int getValueCount() {
		return mMaxValue - mMinValue + 1;
	}

	private int getVisibleRows() {
		int h = getHeight() > 0 ? getHeight() : mHeight;
		return Math.max(1, h / mRowHeight);
	}

	private boolean wraps() {
		return getValueCount() > getVisibleRows();
	}

	/** The value n rows from value, wrapped or past the ends (then outside min..max). */
	private int valueAt(int value, int n) {
		int v = value + n;
		if (wraps()) {
			int count = getValueCount();
			v = mMinValue + (((v - mMinValue) % count) + count) % count;
		}
		return v;
	}

	private void changeValue(int newValue) {
		int old = mValue;
		mValue = newValue;
		invalidate();
		if (old != newValue && mListener != null) {
			mListener.onValueChange(this, old, newValue);
		}
	}

	private void step(int n) {
		int v = valueAt(mValue, n);
		if (v >= mMinValue && v <= mMaxValue) {
			changeValue(v);
		}
	}

	/** Turns the wheel by dy pixels; each half row passed moves the value by one. */
	private void turnBy(float dy) {
		mOffset += dy;
		while (mOffset > mRowHeight / 2f) {
			int v = valueAt(mValue, -1);
			if (v < mMinValue) {
				mOffset = Math.min(mOffset, mRowHeight / 2f);
				break;
			}
			changeValue(v);
			mOffset -= mRowHeight;
		}
		while (mOffset < -mRowHeight / 2f) {
			int v = valueAt(mValue, 1);
			if (v > mMaxValue) {
				mOffset = Math.max(mOffset, -mRowHeight / 2f);
				break;
			}
			changeValue(v);
			mOffset += mRowHeight;
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mGestureDetector.onTouchEvent(event);
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
			// Settle on the row in the middle.
			mOffset = 0;
			invalidate();
		}
		return handled || super.onTouchEvent(event);
	}

	@Override
	public void computeScroll() {
		if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
			int y = mScroller.getCurrY();
			turnBy(y - mLastScrollerY);
			mLastScrollerY = y;
			if (mScroller.isFinished()) {
				mOffset = 0;
			}
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float maxWidth = 0;
		for (int v = mMinValue; v <= mMaxValue && v - mMinValue < 1000; v++) {
			CharSequence label = getLabel(v);
			maxWidth = Math.max(maxWidth, mSpannedText ? Layout.getDesiredWidth(label, mTextPaint) : mTextPaint.measureText(label.toString()));
		}
		int width = Math.max((int) Math.ceil(maxWidth) + 2 * mPadding, Utils.scale(getContext(), 64));
		int height = mHeight;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		int middle = h / 2;
		int rows = h / mRowHeight / 2 + 2;

		// lines around the middle row
		canvas.drawLine(mPadding / 2, middle - mRowHeight / 2, w - mPadding / 2, middle - mRowHeight / 2, mLinePaint);
		canvas.drawLine(mPadding / 2, middle + mRowHeight / 2, w - mPadding / 2, middle + mRowHeight / 2, mLinePaint);

		canvas.save();
		canvas.clipRect(0, 0, w, h);
		for (int n = -rows; n <= rows; n++) {
			int v = valueAt(mValue, n);
			if (v < mMinValue || v > mMaxValue) continue;
			float centerY = middle + n * mRowHeight + mOffset;
			TextPaint paint = (n == 0) ? mTextPaint : mFadedPaint;
			drawLabel(canvas, getLabel(v), paint, w / 2, centerY, w - mPadding);
		}
		canvas.restore();
	}

	private void drawLabel(Canvas canvas, CharSequence label, TextPaint paint, int centerX, float centerY, int maxWidth) {
		if (mSpannedText) {
			int width = Math.max(1, Math.min(maxWidth, (int) Math.ceil(Layout.getDesiredWidth(label, paint))));
			TextPaint layoutPaint = new TextPaint(paint);
			layoutPaint.setTextAlign(Paint.Align.LEFT);
			BoringLayout.Metrics metrics = BoringLayout.isBoring(label, layoutPaint);
			Layout layout = (metrics != null)
					? BoringLayout.make(label, layoutPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, metrics, false, TextUtils.TruncateAt.END, width)
					: new StaticLayout(label, layoutPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
			canvas.save();
			canvas.translate(centerX - width / 2, centerY - layout.getHeight() / 2f);
			layout.draw(canvas);
			canvas.restore();
		} else {
			String text = TextUtils.ellipsize(label.toString(), paint, maxWidth, TextUtils.TruncateAt.END).toString();
			Paint.FontMetrics fm = paint.getFontMetrics();
			canvas.drawText(text, centerX, centerY - (fm.ascent + fm.descent) / 2, paint);
		}
	}
}
