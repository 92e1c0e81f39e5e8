/*
 * Draws a filled square half the configured size inside an mSize square, placed by Gravity flags;
 * positions are measured from the canvas origin and getBounds() is not used.
 */
package net.ixsaza.pi3.controls.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

public class ColorBadgeDrawable extends Drawable {
	Paint mColor;
	int mSize;
	int mGravity;
	
	public ColorBadgeDrawable(int color, int size) {
		mColor = new Paint();
		mColor.setColor(color);
		mSize = size;
		mGravity = Gravity.CENTER;
	}
	
	public ColorBadgeDrawable setGravity(int gravity) {
		mGravity = gravity;
		return this;
	}

	@Override
	public void draw(Canvas canvas) {
		int pxFromRight = 0;
		int pxFromTop = 0;

		int badgeSize = mSize / 2;

		// pxFromRight holds the square's left x and pxFromTop its top y. With mSize 20 the square
		// is 10 px and starts at x 10 for RIGHT, 5 for CENTER_HORIZONTAL, and 0 otherwise. The
		// default CENTER matches both centre checks because it combines the two centre flags.
		if ((mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
			pxFromRight = badgeSize;
		else if ((mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL)
			pxFromRight = badgeSize / 2;
		if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
			pxFromTop = badgeSize;
		else if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL)
			pxFromTop = badgeSize / 2;

		canvas.drawRect(pxFromRight, pxFromTop, pxFromRight + badgeSize, pxFromTop + badgeSize, mColor);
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
		return mSize;
	}

	@Override
	public int getIntrinsicHeight() {
		return mSize;
	}

}
