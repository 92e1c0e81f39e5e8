/*
 * A list-row ViewGroup that lays out an optional icon on the left, a bold title stacked over a
 * value (a multi-line link-aware TextView or a caller-supplied view), an optional image button on
 * the right, and a separator line along the bottom edge. setInfo fills the children and sets their
 * visibility, so it must run before measuring. onMeasure gives the icon and button their natural
 * widths first, then hands the remaining width exactly to the title and value, recording the left
 * and right column heights in fields that onLayout uses to center each column vertically. Button
 * clicks are forwarded to the overridable buttonClicked together with the cookie from the last
 * setInfo call.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.controls.drawables.SimpleScaleDrawable;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class TitleValueButtonItemView extends ViewGroup {
	/**
	 * Default sizes passed to prefs.applySize; the title and value both read the same
	 * "fontPreviewP" preference key and differ only in their defaults.
	 */
	public static final int TEXT_SIZE_PREVIEW_TITLE_DEFAULT = 16;				// For Title values
	public static final int TEXT_SIZE_PREVIEW_VALUE_DEFAULT = 18;

	/**
	 * Effective sizes, computed once per instance in the constructor.
	 */
	public final float TEXT_SIZE_PREVIEW_TITLE;				// For Title values
	public final float TEXT_SIZE_PREVIEW_VALUE;

	ImageView mIcon;
	TextView mTitle;
	TextView mStandardValue;
	View mValue;
	/**
	 * Sum of the visible title and value heights from the last onMeasure; onLayout reads it to
	 * center the left column.
	 */
	int mHeightLeft;
	/**
	 * Button height from the last onMeasure, raised to mHeightLeft when the button is padded for
	 * centering.
	 */
	int mHeightRight;
	int mPadding;
	/**
	 * Rows narrower than this hide the button in onMeasure.
	 */
	int mCompactWidth;
	/**
	 * Never above 1: icons shrink only when the title text is below its default size.
	 */
	float mIconScale;
	
	ImageButton mButton;
	/**
	 * Visibility requested by setInfo, kept apart because onMeasure overwrites the button's actual
	 * visibility by width and restores it from this field once the row is wide enough again.
	 */
	int mButtonVisibility;

	Paint mLinePaint;

	Object mCookie;
	
	/**
	 * Updated only when setInfo receives a button icon, so a hidden button keeps the previous
	 * value.
	 */
	boolean mBottomAlign;

	public ImageView getIcon(){return mIcon;}
	public TextView getTitle(){return mTitle;}
	public TextView getValue(){return mStandardValue;}
	public Object getCookie(){return mCookie;}
	
	public TitleValueButtonItemView(Context ctx, Prefs prefs) {
		super(ctx);

		mPadding = Utils.scale(ctx, 5.0f);
		mCompactWidth = Utils.scale(ctx, 160.0f);

		TEXT_SIZE_PREVIEW_TITLE = prefs.applySize("fontPreviewP", TEXT_SIZE_PREVIEW_TITLE_DEFAULT);
		TEXT_SIZE_PREVIEW_VALUE = prefs.applySize("fontPreviewP", TEXT_SIZE_PREVIEW_VALUE_DEFAULT);
		
		// Example: a title size of 12 gives 12/16 = 0.75; a size of 20 gives 1, so icons are never
		// enlarged.
		mIconScale = TEXT_SIZE_PREVIEW_TITLE<TEXT_SIZE_PREVIEW_TITLE_DEFAULT 
				? TEXT_SIZE_PREVIEW_TITLE/TEXT_SIZE_PREVIEW_TITLE_DEFAULT : 1;
		ThemePrefs theme = ThemePrefs.getInstance(ctx);

		mIcon = new ImageView(ctx);
		mIcon.setPadding(mPadding, 0, 0, 0);
		addView(mIcon);

		mTitle = new TextView(ctx);
		if (Utils.isAPI(11))
			mTitle.setTextIsSelectable(true); //API11
		mTitle.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mTitle.setTextSize(TEXT_SIZE_PREVIEW_TITLE);
		mTitle.setTypeface(mTitle.getTypeface(), Typeface.BOLD);
		addView(mTitle);

		mStandardValue = new TextView(ctx);
		if (Utils.isAPI(11))
			mStandardValue.setTextIsSelectable(true); //API11
		mStandardValue.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mStandardValue.setTextSize(TEXT_SIZE_PREVIEW_VALUE);
		mStandardValue.setMovementMethod(LinkMovementMethod.getInstance());
		mStandardValue.setLinksClickable(true);
		mStandardValue.setSingleLine(false); 
		mValue = mStandardValue;
		addView(mStandardValue);
		
		mButton = new ImageButton(ctx);
		mButton.setBackgroundDrawable(theme.getButtonBg());
		mButton.setFocusable(false);
		mButton.setOnClickListener(new OnClickListener(){
	    	  public void onClick(View v) {
		    	  // Reads mCookie when the click happens, so the handler gets the cookie from the
		    	  // most recent setInfo call.
		    	  buttonClicked(v, mCookie);
	    	  }
	    		
	    });
		addView(mButton);
		
		mLinePaint = new Paint();
		mLinePaint.setColor(theme.getColor(ThemePrefs.COLOR_SEPARATORS));
	}
	
	// This is for overriding
	protected void buttonClicked(View v, Object cookie) {
	}
	
	/**
	 * Passes a null custom view, so the value is shown in the standard TextView.
	 */
	public void setInfo(int iconResId, CharSequence title, CharSequence value, int buttonIcon, int buttonColor, Object cookie) {
		setInfo(iconResId, title, value, buttonIcon, buttonColor, cookie, null);
	}
	
	public void setInfo(int iconResId, CharSequence title, CharSequence value, int buttonIcon, int buttonColor, Object cookie, View customValue) {

		if (iconResId == 0)
			mIcon.setVisibility(GONE);
		else {
			Context ctx = getContext();

			mIcon.setImageDrawable(new SimpleScaleDrawable(Utils.getColoredIcon(ctx, iconResId), mIconScale));
			mIcon.setVisibility(VISIBLE);
		}

		// A custom value replaces whatever view currently holds the value slot; it is first
		// detached from any previous parent, because addView rejects a child that still has one.
		if (customValue != null) {
			removeView(mValue);
			mValue = customValue;
			
			// Make sure to remove the custom value from its previous parent, if any
			ViewParent vp = customValue.getParent();
			if (vp!=null && vp instanceof ViewGroup) {
				vp = (ViewGroup) vp;
				((ViewGroup) vp).removeView(customValue);
			}
			
			addView(mValue);
		} else {
			// Make sure we start with the standard value view
			if (mValue != mStandardValue) {
				removeView(mValue);
				mValue = mStandardValue;
				addView(mValue);
			}
			((TextView)mValue).setText(value); 
		}
		
		int tv, vv;
		// tv and vv record the chosen visibilities for the padding step below; a custom value
		// stays visible even when value is empty.
		mTitle.setVisibility(tv = TextUtils.isEmpty(title) ? GONE : VISIBLE);
		mValue.setVisibility(vv = (customValue == null && TextUtils.isEmpty(value)) ? GONE : VISIBLE);
		
		mButtonVisibility = buttonIcon == 0 ? GONE : VISIBLE;
		mButton.setVisibility(mButtonVisibility);
		
		mTitle.setText(title);
		
		if (buttonIcon != 0) {
	    	Context ctx = getContext();
			ThemePrefs theme = ThemePrefs.getInstance(ctx);
			FilteredDrawable drw = new FilteredDrawable(ctx, buttonIcon);
			// When the requested tint equals the text color, the theme's icon color is used
			// instead; SRC_IN keeps the drawable's shape and replaces its color.
			drw.setColorFilter(buttonColor == theme.getColor(ThemePrefs.COLOR_TEXT) ? theme.getColor(ThemePrefs.COLOR_ICONS) : buttonColor,	PorterDuff.Mode.SRC_IN);
			mButton.setImageDrawable(new SimpleScaleDrawable(drw, mIconScale));
			// Menu buttons are aligned at the bottom
			mBottomAlign = buttonIcon == R.drawable.btn_menu_item;
		}
		
		mCookie = cookie;
		
		// A lone title or value gets half-padding above and below; otherwise the title takes the
		// top half-padding and the value the bottom one. Example: mPadding 10 gives 5 px each.
		if (tv == VISIBLE && vv == GONE)
			mTitle.setPadding(mPadding, mPadding/2, 0, mPadding/2);
		else if (tv == GONE && vv == VISIBLE)
			mValue.setPadding(mPadding, mPadding/2, 0, mPadding/2);
		else {
			mTitle.setPadding(mPadding, mPadding/2, 0, 0);
			mValue.setPadding(mPadding, 0, 0, mPadding/2);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		// This runs before the children are measured, so a narrow row never reserves width for the
		// button.
		mButton.setVisibility(width < mCompactWidth ? GONE : mButtonVisibility);
		
		int remWidth = width;
		mHeightLeft = 0;
		mHeightRight= 0;
	
		if (mIcon.getVisibility() == VISIBLE) {
			mIcon.measure(
					MeasureSpec.makeMeasureSpec(remWidth, MeasureSpec.AT_MOST), 
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			remWidth -= mIcon.getMeasuredWidth();
		}

		if (mButton.getVisibility() == VISIBLE) {
			// Clears centering padding left over from an earlier pass so the button is measured at
			// its natural height.
			mButton.setPadding(0, 0, 0, 0);
			mButton.measure(
					MeasureSpec.makeMeasureSpec(remWidth, MeasureSpec.AT_MOST), 
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			remWidth -= mButton.getMeasuredWidth();
			mHeightRight= mButton.getMeasuredHeight();
		}

		if (mTitle.getVisibility() == VISIBLE) {
			// Title and value take exactly the width left after the icon and button. Example:
			// width 400, icon 40, button 48 leaves 312.
			mTitle.measure(
					MeasureSpec.makeMeasureSpec(remWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			mHeightLeft+= mTitle.getMeasuredHeight();
		}
		
		if (mValue.getVisibility() == VISIBLE) {
			mValue.measure(
					MeasureSpec.makeMeasureSpec(remWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			mHeightLeft+= mValue.getMeasuredHeight();
		}
		
		// Position the button so it is centered vertically (or bottom aligned)
		if (mHeightRight != 0 && mHeightRight < mHeightLeft) {
			int shift = (mHeightLeft-mHeightRight)/2;
			mButton.setPadding(0, mBottomAlign ? shift*2 : shift, 0, mBottomAlign ? 0 : shift);
			mHeightRight = mHeightLeft;
			mButton.measure(
					MeasureSpec.makeMeasureSpec(mButton.getMeasuredWidth(), MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(mHeightLeft, MeasureSpec.EXACTLY));
		}
		
		// When the button is taller than the text, the row takes its height and onLayout centers
		// the left column through shiftY.
		setMeasuredDimension(width, Math.max(mHeightRight, mHeightLeft));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = 0, y = 0;

		// Offset that centers the title and value block within the row; zero when the text column
		// sets the height.
		int shiftY = (getMeasuredHeight()-mHeightLeft)/2;
		if (mIcon.getVisibility() == VISIBLE) {
			// The icon is centered against the full row height on its own, not against the text
			// block.
			int shift = (getMeasuredHeight()-mIcon.getMeasuredHeight())/2;
			mIcon.layout(x, y+shift, x+=mIcon.getMeasuredWidth(), y+shift+mIcon.getMeasuredHeight());
		}
		
		if (mTitle.getVisibility() == VISIBLE) {
			mTitle.layout(x, y+shiftY, x+mTitle.getMeasuredWidth(), y+shiftY+mTitle.getMeasuredHeight());
			y+= mTitle.getMeasuredHeight();
		}
		
		if (mValue.getVisibility() == VISIBLE) {
			mValue.layout(x, y+shiftY, x+mValue.getMeasuredWidth(), y+shiftY+mValue.getMeasuredHeight());
			y+= mValue.getMeasuredHeight();
		}
		
		if (mButton.getVisibility() == VISIBLE) {
			// Usually zero, because a visible button of nonzero height makes mHeightRight equal to
			// the measured row height.
			int shift = (getMeasuredHeight()-mHeightRight)/2;
			mButton.layout(getMeasuredWidth()-mButton.getMeasuredWidth(), shift, getMeasuredWidth(), 
					shift+mButton.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// Draw separating line
		int y = getMeasuredHeight() - 1;
		// Drawn after the children, so the line on the bottom pixel row lies on top of them.
		canvas.drawLine(0, y, getMeasuredWidth(), y, mLinePaint);
	}
}
