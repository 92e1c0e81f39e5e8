package net.ixsaza.pi3.controls.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;

/**
 * The row menu icon in the theme's icon colour. Whatever bounds it is given (rows stretch it to
 * their height), the icon keeps its own proportions: it is centred at its intrinsic size, shrunk
 * only when the bounds are smaller.
 */
public class MenuDrawable extends FilteredDrawable {

	public MenuDrawable(Context ctx) {
		super(ctx, R.drawable.btn_menu_item, ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_ICONS));
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		int w = getIntrinsicWidth();
		int h = getIntrinsicHeight();
		if (w <= 0 || h <= 0) {
			super.draw(canvas);
			return;
		}
		float f = Math.min(1.0f, Math.min((float) b.width() / w, (float) b.height() / h));
		int dw = (int) (w * f);
		int dh = (int) (h * f);
		int left = b.left + (b.width() - dw) / 2;
		int top = b.top + (b.height() - dh) / 2;
		mDrawable.setBounds(left, top, left + dw, top + dh);
		mDrawable.draw(canvas);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
	}
}
