/*
 * Draws an icon, wrapped in a FilteredDrawable, at a scaled size with a horizontal margin that
 * counts toward the intrinsic width. setIcon or setDrawable must be called before draw, which uses
 * the icon without a null check, while the intrinsic sizes report 0 until then. Each setter
 * returns this, so calls can be chained after the constructor.
 */
package net.ixsaza.pi3.controls.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import net.ixsaza.pi3.shared.Utils;

public class ItemIconDrawable extends Drawable {
	FilteredDrawable mIcon;
	Context mCtx;
	int mXMargin;
	boolean mLeftAlign;
	float mScale;

	public ItemIconDrawable(Context ctx) {
		this(ctx, 1.0f);
	}
	
	public ItemIconDrawable(Context ctx, float scale) {
		mCtx = ctx.getApplicationContext();
		// The default margin is scaled along with the icon; setMargin replaces it with a raw pixel
		// value that is not multiplied by mScale.
		mXMargin = (int) (Utils.scale(ctx, 5.0f) * scale);
		mLeftAlign = true;
		mScale = scale;
	}

	public ItemIconDrawable setIcon(int icon) {
		mIcon = new FilteredDrawable(mCtx, icon);
		return this;
	}
	
	public ItemIconDrawable setDrawable(Drawable drawable) {
		mIcon = new FilteredDrawable(drawable);
		return this;
	}
	
	public ItemIconDrawable setLeftAlign(boolean align) {
		mLeftAlign = align;
		return this;
	}
	
	public ItemIconDrawable setMargin(int margin) {
		mXMargin = margin;
		return this;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Example: a 24 px icon at scale 1.5 with margin 7 is drawn from x 0 to 36 when left
		// aligned, leaving 7 blank px on the right, or from 7 to 43 otherwise; the intrinsic width
		// is 43 in both cases.
		int curX = mLeftAlign ? 0 : mXMargin;

		// size the icon to its scaled dimensions, shifted by the margin when right-aligned
		mIcon.setBounds(curX, 0, curX + (int) (mIcon.getIntrinsicWidth() * mScale),
				(int) (mIcon.getIntrinsicHeight() * mScale));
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
		return mIcon == null ? 0 : (int) (mIcon.getIntrinsicWidth() * mScale) + mXMargin;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return mIcon == null ? 0 : (int) (mIcon.getIntrinsicHeight() * mScale);
	}
}
