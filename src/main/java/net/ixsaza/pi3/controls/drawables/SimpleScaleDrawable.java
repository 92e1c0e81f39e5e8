/*
 * Draws a drawable, wrapped in a FilteredDrawable, at the canvas origin scaled by a fixed factor,
 * and forwards colour filters to the wrapper.
 */
package net.ixsaza.pi3.controls.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class SimpleScaleDrawable extends Drawable {
	FilteredDrawable mIcon;
	float mScale;

	public SimpleScaleDrawable(Drawable icon, float scale) {
		mIcon = new FilteredDrawable(icon);
		mScale = scale;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// size the icon to its scaled dimensions
		mIcon.setBounds(0, 0, (int) (mIcon.getIntrinsicWidth() * mScale), (int) (mIcon.getIntrinsicHeight() * mScale));
		mIcon.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mIcon.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
	
	@Override
	public int getIntrinsicWidth() {
		// The int cast truncates: a 25 px icon at scale 0.5 becomes 12 px, and draw uses the same
		// truncation, so layout and drawing agree.
		return mIcon == null ? 0 : (int) (mIcon.getIntrinsicWidth() * mScale);
	}
	
	@Override
	public int getIntrinsicHeight() {
		return mIcon == null ? 0 : (int) (mIcon.getIntrinsicHeight() * mScale);
	}

}
