package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A single-line button whose text size shrinks, from the maximum down to the minimum, until the
 * text fits the width its parent allows. Text still too long at the minimum is left to the
 * ellipsis.
 */
public class AutoResizeButton extends Button {
	float mMinTextSize;
	float mMaxTextSize;
	Paint mTestPaint;

	public AutoResizeButton(Context context) {
		super(context);
		mTestPaint = new Paint();
		mMaxTextSize = getTextSize();
		mMinTextSize = mMaxTextSize;
	}

	/** In pixels. */
	public void setMinTextSize(float size) {
		mMinTextSize = size;
		requestLayout();
	}

	/** In pixels. */
	public void setMaxTextSize(float size) {
		mMaxTextSize = size;
		requestLayout();
	}

	/** The largest size from max down to min, in half-pixel steps, at which the text fits. */
	private float fitTextSize(int available) {
		float size = mMaxTextSize;
		CharSequence text = getText();
		if (available > 0 && text != null && text.length() != 0) {
			String str = text.toString();
			mTestPaint.set(getPaint());
			while (size > mMinTextSize) {
				mTestPaint.setTextSize(size);
				if (mTestPaint.measureText(str) <= available) break;
				size -= 0.5f;
			}
			if (size < mMinTextSize) size = mMinTextSize;
		}
		return size;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			int available = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
			float size = fitTextSize(available);
			// Only a changed size asks for another layout pass, so repeated passes settle.
			if (size != getTextSize()) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// A button of fixed size is not measured again for new text on its own.
		if (mTestPaint != null) requestLayout();
	}
}
