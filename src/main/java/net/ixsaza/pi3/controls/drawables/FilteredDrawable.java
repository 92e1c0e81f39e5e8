package net.ixsaza.pi3.controls.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Wraps a drawable of its own (mutated, so a colour filter or alpha set here never reaches other
 * users of the same resource). A colour given to the constructor tints it like SRC_IN: every
 * pixel takes the colour, and the colour's alpha multiplies the icon's, so 0x60ffffff gives a
 * faint white icon.
 */
public class FilteredDrawable extends Drawable {
	Drawable mDrawable;

	public FilteredDrawable(Context ctx, int res) {
		this(ctx.getResources().getDrawable(res));
	}

	public FilteredDrawable(Context ctx, int res, int color) {
		this(ctx, res);
		setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	public FilteredDrawable(Drawable drawable) {
		mDrawable = drawable.mutate();
	}

	@Override
	public void draw(Canvas canvas) {
		mDrawable.setBounds(getBounds());
		mDrawable.draw(canvas);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		mDrawable.setBounds(bounds);
	}

	@Override
	public void setAlpha(int alpha) {
		mDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mDrawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return mDrawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mDrawable.getIntrinsicHeight();
	}
}
