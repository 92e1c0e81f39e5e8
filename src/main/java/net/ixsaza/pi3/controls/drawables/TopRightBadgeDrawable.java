/*
 * Places an inner drawable in an mSize square at the top-right corner of an mPaddedSize square,
 * measured from the canvas origin.
 */
package net.ixsaza.pi3.controls.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class TopRightBadgeDrawable extends Drawable {
	Drawable mDrawable;
	int mSize, mPaddedSize;
	
	public TopRightBadgeDrawable(Drawable drawable, int size, int paddedSize) {
		mDrawable = drawable;
		mSize = size;
		mPaddedSize = paddedSize;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mDrawable != null) {
			int bounds = 0;
			// A narrower drawable is inset on all four sides by half the width difference.
			// Example: padded size 48, size 20 and a 12 px wide drawable give bounds 32, 4, 44,
			// 16.
			if (mDrawable.getIntrinsicWidth() < mSize)
				bounds = (mSize - mDrawable.getIntrinsicWidth()) / 2;
				
			mDrawable.setBounds(mPaddedSize - mSize + bounds, bounds, mPaddedSize - bounds, mSize - bounds);
			mDrawable.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public int getIntrinsicWidth() {
		return mPaddedSize;
	}

	@Override
	public int getIntrinsicHeight() {
		return mPaddedSize;
	}
	
}
