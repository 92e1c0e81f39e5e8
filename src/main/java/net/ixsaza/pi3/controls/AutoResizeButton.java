package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A single-line button whose text size shrinks, from the maximum down to the minimum, until the
 * text fits its width. Text still too long at the minimum is left to the ellipsis.
 */
public class AutoResizeButton extends Button {
	float mMinTextSize;
	float mMaxTextSize;
	Paint mTestPaint;
	boolean mInRefit;

	public AutoResizeButton(Context context) {
		super(context);
		mTestPaint = new Paint();
		mMaxTextSize = getTextSize();
		mMinTextSize = mMaxTextSize;
	}

	/** In pixels. */
	public void setMinTextSize(float size) {
		mMinTextSize = size;
		refitText(getWidth());
	}

	/** In pixels. */
	public void setMaxTextSize(float size) {
		mMaxTextSize = size;
		refitText(getWidth());
	}

	private void refitText(int width) {
		if (mInRefit) return;
		CharSequence text = getText();
		float size = mMaxTextSize;
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (available > 0 && text != null && text.length() != 0) {
			String str = text.toString();
			mTestPaint.set(getPaint());
			// Half-pixel steps, as the action bar's buttons refit their text.
			while (size > mMinTextSize) {
				mTestPaint.setTextSize(size);
				if (mTestPaint.measureText(str) <= available) break;
				size -= 0.5f;
			}
			if (size < mMinTextSize) size = mMinTextSize;
		}
		if (size != getTextSize()) {
			mInRefit = true;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			mInRefit = false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured at the largest size, so a wrap_content button asks for room for the full text.
		if (getTextSize() != mMaxTextSize && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			mInRefit = true;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxTextSize);
			mInRefit = false;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refitText(w);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		refitText(right - left);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText(getWidth());
	}
}
