/*
 * Base for row layouts in a grouped list: it keeps the bound item, records where the last touch
 * landed, and paints a row background under its children. init loads today's date, theme colours,
 * padding and the scaled star icon, which subclasses read. A marked row is always filled with the
 * translucent marked colour. A non-transparent mBgColor is painted only while the row is not
 * pressed.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public abstract class BaseListItem extends RelativeLayout implements GroupedListAdapter.ItemViewInterface
{
	GroupedListAdapter.GroupedListItem		mItem;
	Point				mLastCoordinates = new Point(0, 0);
	int					mCurrentYear, mTodayJd, mMarkedColor, mTextColor, mIconBlackColor, mIconWhiteColor, mPadding;
	Drawable			mStarred;
	SpannableStringBuilder mBuilderTitle = new SpannableStringBuilder(), mBuilderTime = new SpannableStringBuilder();
	Time				mTime = new Time();
	boolean				mMarked = false;
	Paint				mBgPaint = new Paint();
	int					mBgColor = Color.TRANSPARENT;

	public BaseListItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public BaseListItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setMarked(boolean m)
	{
		mMarked = m;
	}
	
	public void init(float baseTextSize)
	{
        // Prepare some required values.
		mTime.setToNow();
		mCurrentYear = mTime.year;
		mTodayJd = UtilsDate.getTodayJulianDay();

        // Theme prefs.
        Context ctx = getContext();
		ThemePrefs theme = ThemePrefs.getInstance(ctx);
		// For an opaque theme colour, ANDing with 0xA0FFFFFF sets the alpha to 0xA0 (160) and
		// keeps the RGB; the icon colours below use 0x60 (96).
		mMarkedColor = theme.getColor(ThemePrefs.COLOR_MARKED) & 0xA0FFFFFF;
		mTextColor = theme.getColor(ThemePrefs.COLOR_TEXT);
		mIconBlackColor = theme.getColor(ThemePrefs.COLOR_TEXT) & 0x60FFFFFF;
		mIconWhiteColor = theme.getColor(ThemePrefs.COLOR_BG_MAIN) & 0x60FFFFFF;
		// Padding is 4 units times the text scale; for example, baseTextSize 1.5 gives 6 scaled
		// units.
		mPadding = Utils.scale(ctx, 4 * baseTextSize);
		mStarred = ctx.getResources().getDrawable(R.drawable.icon_list_starred);
		// The star's bounds scale its intrinsic size by baseTextSize; for example, 24 px at 1.25
		// becomes 30 px.
		mStarred.setBounds(0, 0, (int)(mStarred.getIntrinsicWidth() * baseTextSize), (int)(mStarred.getIntrinsicHeight() * baseTextSize));
	}
	
	protected void setTextSize(int id, float textSize)
	{
		TextView text = (TextView)findViewById(id);
		// textSize multiplies the view's current pixel size, so calling this twice on the same
		// view compounds the scale.
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * textSize);
	}
	
	protected void prepareIcon(int id, boolean shownInItem, int disabledColor)
	{
		ImageView img = (ImageView)findViewById(id);
		// A hidden icon keeps its old filter; only a shown icon gets disabledColor.
		img.setVisibility(shownInItem ? VISIBLE : GONE);
		if(shownInItem)
			img.setColorFilter(disabledColor);
	}

	/**
	 * Scheme 1 adjusts normalColor for contrast, and scheme 0 picks a color that reads on
	 * normalColor, the row's fill. Any other scheme keeps the theme text color.
	 */
	protected int getTextColor(int colorScheme, int bgColor, int normalColor)
	{
		int textColor = mTextColor;
		if(colorScheme == 1)
		{
			textColor = Utils.makeColorContrast(bgColor, normalColor);
		}
		else if(colorScheme == 0)
		{
			textColor = Utils.pickContrastColor(bgColor, mTextColor, normalColor);
		}
		return textColor;
	}
	
	@Override
	public GroupedListAdapter.GroupedListItem getItem()
	{
		return mItem;
	}
	
	@Override
	public void setItem(GroupedListAdapter.GroupedListItem item)
	{
		mItem = item;
	}
	
	@Override
	public Point getLastCoordinates()
	{
		return mLastCoordinates;
	}
	
	@Override
	public boolean isInMenuTrigger(int x, int y)
	{
		// Rows report no menu trigger area unless a subclass overrides this.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Records the touch point, in this row's coordinates, for every event that passes through,
		// even ones a child handles. A new Point is made each time, so a reference taken earlier
		// keeps its old values.
		mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		int w = getMeasuredWidth(), h = getMeasuredHeight();
		// Marked takes priority over mBgColor and ignores the pressed state.
		if((mBgColor != Color.TRANSPARENT && !isPressed()) || mMarked)
		{
			mBgPaint.setColor(mMarked ? mMarkedColor : mBgColor);
			canvas.drawRect(0, 0, w, h, mBgPaint);
		}
		// customDraw runs after the background and before the children, so what it draws appears
		// beneath them.
		customDraw(canvas);
		super.dispatchDraw(canvas);
	}
	
	protected void customDraw(Canvas canvas)
	{
		// Simply override and do your stuff if you need.
	}
	
	@Override
	protected void drawableStateChanged()
	{
		invalidate();
	}
	
    public void setLeftIndent(int level)
    {
		// Uses the same five-paddings-per-level indent as BaseItemView, with the padding from
		// init, so before init it gives zero.
		setPadding(level * 5 * mPadding, 0, 0, 0);
    }
}
