/*
 * Draws a text label on a pill-shaped rounded background, with colours from the theme and sizes
 * taken from the measured label text. The constructor measures the label once and fixes the badge
 * height, width and text offset, so a different label needs a new instance. The intrinsic width
 * adds a right margin that draw never paints, so laying the drawable out at its intrinsic size
 * leaves blank space to the right of the pill.
 */
package net.ixsaza.pi3.controls.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class BadgeDrawable extends Drawable {
	public static final float DEFAULT_TEXT_SIZE = 14;
	Paint textPaint, bgPaint;
	int mWidth, mHeight, mTextHeight, mRightMargin;
	String mLabel;

	public BadgeDrawable(Context ctx, String label) {
		this(ctx, label, 1);
	}

	public BadgeDrawable(Context ctx, String label, float scale) {
		this(ctx, label, scale, false);
	}
	
	public BadgeDrawable(Context ctx, String label, float scale, boolean bold) {
		ThemePrefs theme = ThemePrefs.getInstance(ctx);
		textPaint = new Paint();
		textPaint.setColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		textPaint.setTextSize(Utils.scale(ctx, DEFAULT_TEXT_SIZE * scale));
		textPaint.setAntiAlias(true);

		if (bold)
			textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.BOLD));

		bgPaint = new Paint();
		// ANDing with 0xA0FFFFFF keeps the theme icon colour's RGB channels and clears the alpha
		// bits outside the mask, so the background is never fully opaque.
		bgPaint.setColor(0xA0FFFFFF & theme.getColor(ThemePrefs.COLOR_ICONS));
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setAntiAlias(true);
		
		mRightMargin = (int) (Utils.scale(null, 5.0f) * scale);

		mLabel = label;
		Rect textBounds = new Rect();
		textPaint.getTextBounds(mLabel, 0, mLabel.length(), textBounds);
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		// the badge is twice as high as the label text
		mTextHeight = textBounds.height();
		// Example: a label measuring 20 by 10 px gives height 20 and width 20 + 10 = 30, or 20 +
		// 20 = 40 when bold.
		mHeight = textBounds.height() * 2;
		
		// width is the label width plus horizontal padding (wider when bold)
		mWidth = textBounds.width() + mHeight / (bold ? 1 : 2);
	}
	
	/**
	 * sets the background color for the badge
	 */
	public void setBgColor(int bgColor) {
		// set the background color
		bgPaint.setColor(bgColor);
		
		// set the text color
		textPaint.setColor(Utils.getContrastColor(bgColor));
	}
	
	public void setRightMargin(int margin) {
		mRightMargin = margin;
	}

	@Override
	public int getIntrinsicHeight() {
		return mHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return mWidth + mRightMargin;
	}

	@Override
	public void draw(Canvas canvas) {
		int curY = getBounds().top;
		int curX = getBounds().left;
		
		// Centres the pill vertically: bounds 30 px high with a 20 px badge shift it down by 5,
		// while the pill always starts at the left edge. The text baseline then sits (20 + 10) / 2
		// = 15 px below the pill's top, which centres the measured text height.
		curY += (getBounds().height() - mHeight) / 2;
		
		// draw the badge background (rounded rect)
		canvas.drawRoundRect(new RectF(curX, curY, curX + mWidth, curY + mHeight), mHeight / 2, mHeight / 2, bgPaint);
		
		// draw the text
		canvas.drawText(mLabel, curX + mWidth / 2, curY + (mHeight + mTextHeight) / 2, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
