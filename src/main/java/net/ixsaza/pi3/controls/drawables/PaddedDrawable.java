/*
 * Centres an inner drawable in a square of mSize pixels, measured from the canvas origin. A colour
 * filter set here is stored and passed to the inner drawable only at draw time, and only when it
 * is non-null. A null inner drawable draws nothing but still reports mSize for both sides.
 */
package net.ixsaza.pi3.controls.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class PaddedDrawable extends Drawable {
	Drawable mDrawable;
	ColorFilter mColorFilter;
	int mSize;

	public PaddedDrawable(Drawable drawable, int size) {
		mDrawable = drawable;
		mColorFilter = null;
		mSize = size;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mDrawable != null) {
			if (mColorFilter != null)
				mDrawable.setColorFilter(mColorFilter);

			// if the drawable is wider than the padded size, fill the whole area instead of centering it
			if (mDrawable.getIntrinsicWidth() > mSize)
				mDrawable.setBounds(0, 0, mSize, mSize);
			else
				mDrawable.setBounds((mSize - mDrawable.getIntrinsicWidth()) / 2,
						(mSize - mDrawable.getIntrinsicHeight()) / 2, (mSize + mDrawable.getIntrinsicWidth()) / 2,
						(mSize + mDrawable.getIntrinsicHeight()) / 2);
			// Example: mSize 48 and a 24 by 24 drawable give bounds 12, 12, 36, 36, while a
			// drawable 60 px wide is squeezed into 0, 0, 48, 48.
			mDrawable.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mColorFilter = cf;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
	
	@Override
	public int getIntrinsicWidth() {
		// same height and width
		return mSize;
	}

	@Override
	public int getIntrinsicHeight() {
		// same height and width
		return mSize;
	}

}
