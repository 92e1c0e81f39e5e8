/*
 * Lays out a list row as two text views side by side, with an optional button on the left and an
 * optional menu button on the right; both buttons start hidden. The leftForTime flag picks which
 * side shows the time: the time view gets only the width its text needs, or none when empty, and
 * the other view takes the rest. The menu button opens a popup built from what setMenuInfo stored,
 * placed at the row's centre converted into the wrapper's coordinates. Subclasses handle the left
 * button by overriding buttonClicked.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.drawables.MenuDrawable;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class BaseItemView extends ViewGroup
{
	protected ImageButton		mButton, mMenu;
	protected TextView			mLeft, mRight;
	protected int				mPadding, mButtonSize, mBgColor;
	protected float				mFontSize;
	ListView					mParentView;
	/**
	 * mLeftForTime decides which text view is the time: it flips wrapping, gravity and padding of
	 * both views, and which one is sized to its content in onMeasure.
	 */
	boolean						mIs24HourFormat, mLeftForTime, mSingleLine, mCompactMode;
	/**
	 * Of mGravity, only the Gravity.TOP bit is read, in onLayout.
	 */
	int							mRightPadding, mDefaultRightPadding, mLeftPadding, mGravity;
    int[]                       mValues;
    CharSequence[]              mLabels;
    PopupEngine.MenuListener    mMenuListener;
    View                        mWrapper;

    public BaseItemView(Context ctx, ListView parentView, boolean singleLine, float fontSize, int rightPadding, boolean leftForTime)
    {
		super(ctx);
		setBackgroundColor(Color.TRANSPARENT);
		mBgColor = Color.TRANSPARENT;
		mLeftForTime = leftForTime;
		mIs24HourFormat = DateFormat.is24HourFormat(ctx);
		mParentView = parentView;
		mFontSize = fontSize;
		mRightPadding = rightPadding;
		mSingleLine = singleLine;
		mButtonSize = Utils.scale(ctx, 32);
		// Padding scales with the font; a 15 dip font gives 3 dip.
		mPadding = Utils.scale(ctx, mFontSize / 5);

		ThemePrefs theme = ThemePrefs.getInstance(ctx);
		mLeft = new TextView(ctx);
		mLeft.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
		// A time on the left may wrap; otherwise the left view follows singleLine. The right view
		// below mirrors this rule.
		mLeft.setSingleLine(mLeftForTime ? false : mSingleLine);
		// With the time on the left there is no right padding, so the time sits against the event
		// text.
		mLeft.setPadding(mPadding, mPadding / 2, mLeftForTime ? 0 : mPadding, mPadding / 2);
		mLeft.setGravity((mLeftForTime ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
		mRight = new TextView(ctx);
		mRight.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mRight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
		mRight.setSingleLine(mLeftForTime ? mSingleLine : true);
		mRight.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Multi-line rows keep the extra rightPadding at the right edge; for example, rightPadding
		// 20 and padding 3 give 23, while a single-line row gets 3.
		mDefaultRightPadding = (mSingleLine ? 0 : mRightPadding) + mPadding;
		mRight.setPadding(mLeftForTime ? mPadding : 0, mPadding / 2, mDefaultRightPadding, mPadding / 2);
		mRight.setGravity((mLeftForTime ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
		mCompactModeWidth = Utils.scale(ctx, 70);

		// Button
		mButton = new ImageButton(ctx);
		mButton.setBackgroundDrawable(theme.getButtonBg());
		// Keeps the button from taking focus, which in a ListView would stop the row itself from
		// getting clicks.
		mButton.setFocusable(false);
		mButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				buttonClicked(v);
			}
		});
		mButton.setVisibility(GONE);
		addView(mButton);

		// Menu
		mMenu = new ImageButton(ctx);
		mMenu.setBackgroundDrawable(theme.getButtonBg());
		mMenu.setFocusable(false);
		mMenu.setImageDrawable(new MenuDrawable(ctx));
        mMenu.setScaleType(ImageView.ScaleType.FIT_XY);
        mMenu.setPadding(0, 0, 0, 0);
		mMenu.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // Does nothing until setMenuInfo has supplied a wrapper.
                if(mWrapper != null)
                {
                    // Determine the menu position.
                    Point pt = new Point(BaseItemView.this.getMeasuredWidth() / 2, BaseItemView.this.getMeasuredHeight() / 2);
                    Utils.translateCoordinates(pt, BaseItemView.this, mWrapper);

                    // Show the popup menu.
                    PopupEngine.showPopupMenu(mWrapper, null, mLabels, mValues, pt, PopupEngine.MenuDirection.UP_LEFT, mMenuListener);
                }
			}
        });
        mMenu.setVisibility(GONE);
        addView(mMenu);

        addView(mLeft);
        addView(mRight);
    }
    
    public void setLeftIndent(int level)
    {
		// Indent is five paddings per level, so level 2 with a 3 px padding gives 30 px; top,
		// right and bottom padding are set to zero.
		setPadding(level * 5 * mPadding, 0, 0, 0);
    }
    
	public int getDefaultRightPadding()
	{
		return mDefaultRightPadding;
	}
    
	public void setLeftPadding(int value)
	{
		mLeftPadding = value;
	}
    
	public void setGravity(int gravity)
	{
		mGravity = gravity;
	}
    
    @Override
	protected void drawableStateChanged()
	{
		// Redraws when the pressed or focused state changes.
		invalidate();
	}
    
    public void buttonClicked(View v)
    {
        // Override in descendant classes.
    }
    
	public TextView getLeftTextView()
	{
		return mLeft;
	}
    
	public TextView getRightTextView()
	{
		return mRight;
	}
    
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec), width = maxWidth;
		// vpw first holds the horizontal padding and is later reused for the vertical padding.
		int vpw = getPaddingLeft() + getPaddingRight();
		// Each visible button takes a fixed mButtonSize square out of the width left for the
		// texts.
		if(mButton.getVisibility() == VISIBLE)
		{
			mButton.measure(MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY));
			width -= mButton.getMeasuredWidth();
		}
		if(mMenu.getVisibility() == VISIBLE)
		{
			mMenu.measure(MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY));
			width -= mMenu.getMeasuredWidth();
		}
		if(mLeftForTime)
		{
            if(TextUtils.isEmpty(mLeft.getText()))
            	// Do not use any space for the time.
                mLeft.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            else
            {
                // A nonzero mForceLeftWidth fixes the text width and adds the view's own padding;
                // for example, 60 with paddings 3 and 0 gives 63.
                if(mForceLeftWidth != 0) 
                	mLeft.measure(MeasureSpec.makeMeasureSpec(mForceLeftWidth + mLeft.getPaddingLeft() + mLeft.getPaddingRight(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
                else
                	// Left (time) text view get minimal space to satisfy the text width needed.
                    mLeft.measure(MeasureSpec.makeMeasureSpec(width - vpw, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
            }

            // Right (event) text view get all the rest space.
            mRight.measure(MeasureSpec.makeMeasureSpec(width - vpw - mLeft.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
        }
		else
		{
            if(TextUtils.isEmpty(mRight.getText()))
            	// Do not use any space for the time.
                mRight.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            else
            	// Right (time) text view get minimal space to satisfy the text width needed.
                mRight.measure(MeasureSpec.makeMeasureSpec(width - vpw, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));

            // Left (event) text view get all the rest space.
            mLeft.measure(MeasureSpec.makeMeasureSpec(width - vpw - mRight.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
        }
        vpw = getPaddingTop() + getPaddingBottom();
        int measuredHeight = Math.max(mRight.getMeasuredHeight(), mLeft.getMeasuredHeight());
        // A button shorter than the text is measured again at the text's height, so it fills the
        // row vertically.
        if(mButton.getMeasuredHeight() < measuredHeight)
            mButton.measure(MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        if(mMenu.getMeasuredHeight() < measuredHeight)
            mMenu.measure(MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        // Width always takes the full spec size; height is the taller text plus vertical padding.
        setMeasuredDimension(maxWidth, measuredHeight + vpw);
    }
    
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
		int y1 = 0, y2 = 0, x = 0, w = getMeasuredWidth();
        // Gravity.TOP, or a time on the left, pins both texts to the top padding; otherwise each
        // text is centred on its own height.
        boolean forceTop = (mGravity & Gravity.TOP) != 0;

		if(!forceTop && !mLeftForTime)
			y1 = (b - t - mLeft.getMeasuredHeight()) / 2;
		else
			y1 = getPaddingTop();
		if(!forceTop && !mLeftForTime)
			y2 = (b - t - mRight.getMeasuredHeight()) / 2;
		else
			y2 = getPaddingTop();
		
		x = getPaddingLeft();
		if(mButton.getVisibility() == VISIBLE)
		{
			int y = (b - t - mButton.getMeasuredHeight()) / 2;
			// The button is shifted right by the left text view's own padding, but x moves on only
			// by the button width.
			mButton.layout(x + mLeft.getPaddingLeft(), y, x + mLeft.getPaddingLeft() + mButton.getMeasuredWidth(), y + mButton.getMeasuredHeight());
			x += mButton.getMeasuredWidth();
		}
    	mLeft.layout(x, y1, x + mLeft.getMeasuredWidth(), y1 + mLeft.getMeasuredHeight());
		// The right side is placed from the right edge inward: a visible menu sits at the far
		// right, and the right text ends where the menu starts.
		x = w - getPaddingRight();
		if(mMenu.getVisibility() == VISIBLE)
			x -= mMenu.getMeasuredWidth();
        mRight.layout(x - mRight.getMeasuredWidth(), y2, x, y2 + mRight.getMeasuredHeight());
		if(mMenu.getVisibility() == VISIBLE)
		{
			int y = (b - t - mMenu.getMeasuredHeight()) / 2;
			mMenu.layout(x, y, x + mMenu.getMeasuredWidth(), y + mMenu.getMeasuredHeight());
		}
	}

    public ImageButton getMenuButton()
    {
    	return mMenu;
    }
    
    int mForceLeftWidth;
    int mCompactModeWidth;
    
    /**
     * Stores the data for the menu popup, passed unchanged to PopupEngine.showPopupMenu; this does
     * not make the menu button visible, which callers can do through getMenuButton.
     */
    public void setMenuInfo(View wrapper, CharSequence[] labels, int[] values, PopupEngine.MenuListener menuListener)
    {
        mWrapper = wrapper;
        mLabels = labels;
        mValues = values;
        mMenuListener = menuListener;
    }
}
