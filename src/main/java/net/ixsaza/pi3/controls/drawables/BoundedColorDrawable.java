package net.ixsaza.pi3.controls.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A solid colour that paints only its bounds, not the whole canvas clip; colour 0 paints nothing.
 */
public class BoundedColorDrawable extends Drawable {
	Paint mPaint;
	int mColor;
	int mAlpha;

	public BoundedColorDrawable(int color) {
		mColor = color;
		mAlpha = 255;
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		updatePaint();
	}

	private void updatePaint() {
		// The drawable's alpha scales the colour's own alpha.
		int alpha = (mColor >>> 24) * mAlpha / 255;
		mPaint.setColor((mColor & 0x00FFFFFF) | (alpha << 24));
	}

	@Override
	public void draw(Canvas canvas) {
		if ((mPaint.getColor() >>> 24) != 0) {
			canvas.drawRect(getBounds(), mPaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
		updatePaint();
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		int alpha = mPaint.getColor() >>> 24;
		return alpha == 0 ? PixelFormat.TRANSPARENT : (alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT);
	}
}
