/*
 * Paints the background of a list row that shows a model item: a row fill, then an optional bar or
 * full-row tint in the item's color. The constructor reads theme colors and icon preferences. It
 * rebuilds the alarm, note and recurrence icons when the theme colors differ from those cached in
 * shared statics, and it builds up and down arrow spans at the text line size. Subclasses set
 * mRect, mItemColor, mRecur and mItemColorSettings before onDraw layers the fills, customBgDraw
 * and the base class's drawing.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.ListView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public abstract class BaseModelView extends BaseItemView {

	/**
	 * Icon variants: White ones are tinted with the main background color and Black ones with the
	 * theme text color, with alpha masked by 0x60. They are built in initStaticDrawables and sized
	 * by sizeStaticDrawables.
	 */
	FilteredDrawable mRecurWhite;
	FilteredDrawable mNoteWhite;
	FilteredDrawable mAlarmWhite;
	FilteredDrawable mRecurBlack;
	FilteredDrawable mNoteBlack;
	FilteredDrawable mAlarmBlack;

	/**
	 * Outline circle glyph inside a square of the line size, set slightly below center. With a
	 * line size of 24 the center is (12, 15) and the radius is 4 (24/6 in integer math). The
	 * stroke is 1.8, because 24/8 gives 3, times 0.6.
	 */
	public static class CurrentDrawable extends Drawable {

		Paint mPaint;
		Point	mCenter;
		float   mRadius;

		public CurrentDrawable(int textLineSize) {
			setBounds(new Rect(0, 0, textLineSize, textLineSize ));
			mCenter = new Point(textLineSize / 2, textLineSize / 2 + textLineSize / 8);
			mRadius = textLineSize / 6;
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(textLineSize / 8 * 0.6f);
			mPaint.setAntiAlias(true);
		}
		public void setColor(int color) {
			mPaint.setColor(color);
		}
		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			canvas.drawCircle(bounds.left + mCenter.x, bounds.top + mCenter.y, mRadius, mPaint);
		}

		/**
		 * Alpha and color filter requests are ignored, so only setColor changes how the glyph
		 * looks.
		 */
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
	/**
	 * Up-pointing arrow outline made of seven segments, stored as x0, y0, x1, y1 groups and drawn
	 * shifted down by mYMargin. With a line size of 28 (margin 4, half 14) the path runs (4,14),
	 * (14,4), (24,14), (18,14), (18,24), (10,24), (10,14) and back to (4,14).
	 */
	public static class PreviousDrawable extends Drawable {

		Paint mPaint;
		float mLines[];
		int   mYMargin;

		public PreviousDrawable(int textLineSize) {
			setBounds(new Rect(0, 0, textLineSize, textLineSize ));
			mYMargin = textLineSize / 8;
			mLines = new float[4 * 7];
			int index = 0;
			int margin = textLineSize / 7;
			int nColumn;
			mLines[index++] = nColumn = margin;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = nColumn;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = nColumn;
			mLines[index++] = nColumn = textLineSize - margin;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = nColumn;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = textLineSize / 2 + margin;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = textLineSize / 2 + margin;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = textLineSize / 2 + margin;
			mLines[index++] = nColumn = textLineSize - margin;
			mLines[index++] = textLineSize / 2 + margin;
			mLines[index++] = nColumn;
			mLines[index++] = textLineSize / 2 - margin;
			mLines[index++] = nColumn;
			mLines[index++] = textLineSize / 2 - margin;
			mLines[index++] = nColumn;
			mLines[index++] = textLineSize / 2 - margin;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = textLineSize / 2 - margin;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = nColumn = margin;;
			mLines[index++] = textLineSize / 2;

			mPaint = new Paint();
			mPaint.setStrokeWidth(textLineSize / 8 * 0.6f);
			mPaint.setAntiAlias(true);
		}
		public void setColor(int color) {
			mPaint.setColor(color);
		}
		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			// Steps four floats at a time, so mLines must stay a multiple of four long.
			for (int index = 0; index < mLines.length; index += 4)
				canvas.drawLine(bounds.left + mLines[index + 0], bounds.top + mLines[index + 1] + mYMargin, bounds.left + mLines[index + 2], bounds.top + mLines[index + 3] + mYMargin, mPaint);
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
	/**
	 * Built like PreviousDrawable but flipped vertically. With a line size of 28 the path runs
	 * (4,14), (14,24), (24,14), (18,14), (18,4), (10,4), (10,14) and back to (4,14), a
	 * down-pointing arrow.
	 */
	public static class NextDrawable extends Drawable {

		Paint mPaint;
		float mLines[];
		int   mYMargin;

		public NextDrawable(int textLineSize) {
			setBounds(new Rect(0, 0, textLineSize, textLineSize ));
			mYMargin = textLineSize / 8;
			mLines = new float[4 * 7];
			int index = 0;
			int margin = textLineSize / 7;
			int nColumn;
			mLines[index++] = nColumn = margin;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = nColumn = textLineSize - margin;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = nColumn;
			mLines[index++] = nColumn = textLineSize - margin;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = nColumn;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = textLineSize / 2 + margin;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = textLineSize / 2 + margin;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = textLineSize / 2 + margin;
			mLines[index++] = nColumn = margin;
			mLines[index++] = textLineSize / 2 + margin;
			mLines[index++] = nColumn;
			mLines[index++] = textLineSize / 2 - margin;
			mLines[index++] = nColumn;
			mLines[index++] = textLineSize / 2 - margin;
			mLines[index++] = nColumn;
			mLines[index++] = textLineSize / 2 - margin;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = textLineSize / 2 - margin;
			mLines[index++] = textLineSize / 2;
			mLines[index++] = nColumn = margin;;
			mLines[index++] = textLineSize / 2;

			mPaint = new Paint();
			mPaint.setStrokeWidth(textLineSize / 8 * 0.6f);
			mPaint.setAntiAlias(true);
		}
		public void setColor(int color) {
			mPaint.setColor(color);
		}
		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			for (int index = 0; index < mLines.length; index += 4)
				canvas.drawLine(bounds.left + mLines[index + 0], bounds.top + mLines[index + 1] + mYMargin, bounds.left + mLines[index + 2], bounds.top + mLines[index + 3] + mYMargin, mPaint);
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

	// Statics
	static int oldTextColor;
	/**
	 * With oldTextColor, holds the theme colors seen when icons were last built, shared by all
	 * instances.
	 */
	static int oldBgColor;
	/**
	 * Icon edge last applied by sizeStaticDrawables, shared by all instances. It is reset to 0
	 * after a rebuild so the next initSizes call sizes the new drawables.
	 */
	static int mTextSize;

	boolean mAllDay;
	boolean mRecur;

	int mItemColor;
	int mItemBgColor;
	int mTextColor;
	/**
	 * Mode 2 draws a bar at mRect and mode 0 tints the whole row. In onDraw, mode 1 and any other
	 * value add no item fill.
	 */
	int mItemColorSettings;
	int mMarkedColor;
	Paint	  mBgPaint;
	/**
	 * Subclasses set left, top and, for mode 2, right; onDraw sets bottom and, in mode 0, right.
	 */
	Rect	  mRect;
	int	  mMinPadding;
	boolean mMarked;
	int     mHighlightColor;

	boolean mShowAlarm;
	boolean mShowNote;
	boolean mShowRecur;
	ImageSpan mNextSpan;
	ImageSpan mPreviousSpan;
	PreviousDrawable mPreviousDrawable;
	NextDrawable mNextDrawable;

	public void setHighlightColor(int color) {
		mHighlightColor = color;
	}
	public void setMarked(boolean marked) {
		mMarked = marked;
	}
	public BaseModelView(Context context, ListView parent, boolean fromMain, float textSize, int right, boolean leftForTime) {
		super(context, parent, fromMain, textSize, right, leftForTime);
		final ThemePrefs theme = ThemePrefs.getInstance(context);
		// The mask keeps the RGB and limits alpha, so an opaque marked color becomes alpha 0xA0.
		mMarkedColor = theme.getColor(ThemePrefs.COLOR_MARKED) & 0xA0ffffff;
		mTextColor = theme.getColor(ThemePrefs.COLOR_TEXT);
		mBgPaint = new Paint();
		mBgPaint.setStyle(Paint.Style.FILL);
		mBgPaint.setAntiAlias(false);
		mRect = new Rect();
		mMinPadding = 1;
		mMarked = false;
		// Rebuilds when either theme color differs from the cached statics or when any of this
		// instance's icon fields is null.
		if( (oldTextColor != theme.getColor(ThemePrefs.COLOR_TEXT)) ||
				(oldBgColor != theme.getColor(ThemePrefs.COLOR_BG_MAIN)) || initStaticDrawablesRequired() ) {
			oldTextColor = theme.getColor(ThemePrefs.COLOR_TEXT);
			oldBgColor = theme.getColor(ThemePrefs.COLOR_BG_MAIN);
			initStaticDrawables(context, theme);
			mTextSize = 0;
		}
		final Prefs prefs = Prefs.getInstance(context);
		mShowAlarm = prefs.getBoolean("iconAlarm");
		mShowNote = prefs.getBoolean("iconNote");
		mShowRecur = prefs.getBoolean("iconRecur");

		// Late initializers
		final int textLineSize = (int)mLeft.getTextSize();
		// Sized from mLeft, so this must run after the base constructor has set mLeft up.
		mNextDrawable = new NextDrawable(textLineSize);
		mNextSpan = new ImageSpan(mNextDrawable, ImageSpan.ALIGN_BASELINE);
		mPreviousDrawable = new PreviousDrawable(textLineSize);
		mPreviousSpan = new ImageSpan(mPreviousDrawable, ImageSpan.ALIGN_BASELINE);
	}
	/**
	 * Mode 1 makes the item color contrast with the background, mode 0 picks a color that reads
	 * on the item color, the row's fill, and any other mode uses the theme text color.
	 */
	protected int getTextColor(int bgColor) {
    	return mItemColorSettings == 1 ? Utils.makeColorContrast(bgColor, mItemColor) :
			mItemColorSettings == 0 ? Utils.pickContrastColor(bgColor, mTextColor, mItemColor) :
			mTextColor;
	}
	protected void initSizes() {
        // Icons use 90% of the text size, truncated, so a text size of 20 gives 18. Bounds are
        // reapplied only when that differs from mTextSize.
        final int newTextSize = (int) (1 * mLeft.getTextSize() * 0.9f);
		if( mTextSize != newTextSize) {
			mTextSize = newTextSize;
			sizeStaticDrawables(mTextSize);
		}
	}
	protected void initStaticDrawables(Context context, ThemePrefs theme) {
		// The 0x60 mask holds alpha at or below 0x60, so icons draw faintly in either tint.
		mAlarmBlack = new FilteredDrawable(context, R.drawable.icon_alarm, theme.getColor(ThemePrefs.COLOR_TEXT) & 0x60ffffff);
		mAlarmWhite = new FilteredDrawable(context, R.drawable.icon_alarm, theme.getColor(ThemePrefs.COLOR_BG_MAIN) & 0x60ffffff);
		mNoteBlack = new FilteredDrawable(context, R.drawable.icon_note, theme.getColor(ThemePrefs.COLOR_TEXT) & 0x60ffffff);
		mNoteWhite = new FilteredDrawable(context, R.drawable.icon_note, theme.getColor(ThemePrefs.COLOR_BG_MAIN) & 0x60ffffff);
		mRecurBlack = new FilteredDrawable(context, R.drawable.icon_recur, theme.getColor(ThemePrefs.COLOR_TEXT) & 0x60ffffff);
		mRecurWhite = new FilteredDrawable(context, R.drawable.icon_recur, theme.getColor(ThemePrefs.COLOR_BG_MAIN) & 0x60ffffff);
	}
	protected void sizeStaticDrawables(int textSize) {
		mAlarmBlack.setBounds(0, 0, textSize, textSize);
		mAlarmWhite.setBounds(0, 0, textSize, textSize);
		mNoteBlack.setBounds(0, 0, textSize, textSize);
		mNoteWhite.setBounds(0, 0, textSize, textSize);
		mRecurBlack.setBounds(0, 0, textSize, textSize);
		mRecurWhite.setBounds(0, 0, textSize, textSize);
	}
	protected boolean initStaticDrawablesRequired() {
		return mAlarmBlack == null || mAlarmWhite == null ||
			mNoteBlack == null || mNoteWhite == null ||
			mRecurBlack == null || mRecurWhite == null;
	}
    @Override
    protected void onDraw(Canvas canvas) {
    	final int cx = getMeasuredWidth();
    	final int cy = getMeasuredHeight();
		// Fills the row with mBgColor unless pressed or transparent, and always fills marked rows
		// in mMarkedColor. Otherwise it uses a non-transparent highlight color.
		if( (mBgColor != Color.TRANSPARENT && !isPressed()) || mMarked) {
			mBgPaint.setColor(mMarked ? mMarkedColor : mBgColor);
			canvas.drawRect(mLeftPadding + 0, 0, cx - mRightPadding - mLeftPadding, cy, mBgPaint);
		}
		else
			if( mHighlightColor != Color.TRANSPARENT) {
			    mBgPaint.setColor(mHighlightColor);
				canvas.drawRect(mLeftPadding + 0, 0, cx - mRightPadding - mLeftPadding, cy, mBgPaint);
			}
		// Recurring items get two layers. The back one, in mItemBgColor, is shifted right by
		// mPadding - mMinPadding, and the front one is shifted down by the same amount; with
		// mPadding 8 and mMinPadding 1 the shift is 7.
		if( mItemColorSettings == 2) {
			mRect.bottom = cy - mPadding / 2;
			if( mRecur ) {
				mBgPaint.setColor(mItemBgColor);
				canvas.drawRect(mLeftPadding + mRect.left + mPadding - mMinPadding, mRect.top, mLeftPadding + mRect.right, mRect.bottom - mPadding + mMinPadding, mBgPaint);
				mBgPaint.setColor(mItemColor);
				canvas.drawRect(mLeftPadding + mRect.left, mRect.top + mPadding - mMinPadding, mLeftPadding + mRect.right - mPadding + mMinPadding, mRect.bottom, mBgPaint);
			}
			else {
				mBgPaint.setColor(mItemColor);
				canvas.drawRect(mRect.left + mLeftPadding, mRect.top, mRect.right + mLeftPadding, mRect.bottom, mBgPaint);
			}
		}
		else
			if( !isPressed() && !mMarked && mItemColorSettings == 0) {
				mRect.right = cx - mRightPadding - mRect.left;
				mRect.bottom = cy - 1;
				if( mRecur ) {
					mBgPaint.setColor(mItemBgColor);
					canvas.drawRect(mLeftPadding + mRect.left + mPadding, mRect.top, mRect.right, mRect.bottom - mPadding, mBgPaint);
					mBgPaint.setColor(mItemColor);
					canvas.drawRect(mLeftPadding + mRect.left, mRect.top + mPadding, mRect.right - mPadding, mRect.bottom, mBgPaint);
				}
				else {
					mBgPaint.setColor(mItemColor);
					canvas.drawRect(mRect.left + mLeftPadding, mRect.top, mRect.right, mRect.bottom, mBgPaint);
				}
			}
		// Runs after the fills and before super.onDraw, so subclass output sits between them.
		customBgDraw(canvas);
		super.onDraw(canvas);
    }
	protected void customBgDraw(Canvas canvas) {
		// For derived classes only
	}
	public final void minutesToTimeString(SpannableStringBuilder builder, int minutes, boolean brief) {
		UtilsDate.minutesToTimeString(mIs24HourFormat, builder, minutes, brief);
	}

	public final String getLongestTime(boolean brief) {
		// Sample of the widest time: five characters for 24-hour, six for brief 12-hour and seven
		// for full 12-hour.
		return mIs24HourFormat ? "23:99" : (brief ? "12:99a" : "12:99AM");
	}
}
