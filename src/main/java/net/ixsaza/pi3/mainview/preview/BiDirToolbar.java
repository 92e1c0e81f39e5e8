/*
 * Shows a themed strip of icon buttons in a single row or column that scrolls in that same
 * direction. It holds both a vertical and a horizontal scroll view and moves one shared
 * LinearLayout of buttons into whichever matches the orientation, hiding the other. Measuring and
 * layout look only at the visible scroller. A separator LINE_WIDTH thick is drawn along the top
 * edge in horizontal mode or the left edge in vertical mode, and padding on that side keeps the
 * buttons clear of it.
 */
package net.ixsaza.pi3.mainview.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class BiDirToolbar extends ViewGroup {
	int BUTTON_SIZE;
	/**
	 * Inset around each button icon; large mode adds to it but never goes below it.
	 */
	int BUTTON_PADDING;
	/**
	 * Thickness of the separator line, reused as padding on the separator side so the scroller
	 * starts just past the line.
	 */
	int LINE_WIDTH;
	Paint mPaint;
	ScrollView mVerScroll;
	HorizontalScrollView mHorScroll;
	/**
	 * The only container of buttons; button lookups and orientation queries go through it,
	 * wherever it is currently attached.
	 */
	LinearLayout mParent;
	int mOrientation;
	
	/**
	 * An icon button with a text label under it; the label stays hidden until large mode is turned
	 * on.
	 */
	private class ToolbarButton extends ViewGroup {
		ImageButton mImage;
		TextView mLabel;
		
		public ToolbarButton(int icon, int label, View.OnClickListener onClick) {
			super(BiDirToolbar.this.getContext());
			Context ctx = getContext();
			ThemePrefs theme = ThemePrefs.getInstance(ctx);
			
			mImage = new ImageButton(ctx);
			mImage.setBackgroundDrawable(theme.getButtonBg());
			FilteredDrawable drawable = new FilteredDrawable(ctx, icon);
			// SRC_IN keeps the icon's shape (its alpha) but replaces its colours with the theme
			// icon colour.
			drawable.setColorFilter(theme.getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
			mImage.setImageDrawable(drawable);
			mImage.setPadding(BUTTON_PADDING, BUTTON_PADDING, BUTTON_PADDING, BUTTON_PADDING);
			mImage.setOnClickListener(onClick);
			addView(mImage);
			
			mLabel = new TextView(ctx);
			mLabel.setText(label);
			mLabel.setTextColor(theme.getColor(ThemePrefs.COLOR_ICONS));
			// Starting GONE means onMeasure sizes the button by the icon alone.
			mLabel.setVisibility(GONE);
			addView(mLabel);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The height comes from the image only, so in large mode the label must fit inside the
			// image's enlarged bottom padding; the width grows to the label's width only while it
			// is visible.
			mImage.measure(widthMeasureSpec, heightMeasureSpec);
			mLabel.measure(widthMeasureSpec, heightMeasureSpec);
			int width = mImage.getMeasuredWidth();
			int height = mImage.getMeasuredHeight(); 
			if (mLabel.getVisibility() == VISIBLE)
				width = Math.max(width, mLabel.getMeasuredWidth());
			setMeasuredDimension(width, height);
		}

		public void setLargeMode(boolean on) {
			if (on) {
				// The padding is derived from the label's text size: with a 20px text and
				// BUTTON_PADDING 4, the sides get 14, the top 4 and the bottom 24. That frees
				// space under the icon where onLayout pins the label.
				int padding = (int)mLabel.getTextSize();
				mImage.setPadding(BUTTON_PADDING + padding/2, BUTTON_PADDING, BUTTON_PADDING + padding /2, BUTTON_PADDING + padding);
				mLabel.setVisibility(VISIBLE);
			} else {
				mImage.setPadding(BUTTON_PADDING, BUTTON_PADDING, BUTTON_PADDING, BUTTON_PADDING);
				mLabel.setVisibility(GONE);
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Both children are centred horizontally; the label is aligned to the bottom edge,
			// overlapping the image's bottom padding.
			int ileft = (getMeasuredWidth() - mImage.getMeasuredWidth())/2;
			mImage.layout(ileft, 0, ileft + mImage.getMeasuredWidth(), mImage.getMeasuredHeight());
			int leftl = (getMeasuredWidth() - mLabel.getMeasuredWidth())/2;
			mLabel.layout(leftl, getMeasuredHeight() - mLabel.getMeasuredHeight(), leftl + mLabel.getMeasuredWidth(), getMeasuredHeight());
		}
	}
	
	public BiDirToolbar(Context ctx) {
		super(ctx);
		
		ThemePrefs theme = ThemePrefs.getInstance(ctx);
		BUTTON_SIZE = Utils.scale(ctx, 40f);
		BUTTON_PADDING = Utils.scale(ctx, 4f);
		LINE_WIDTH = Utils.scale(ctx, 1f);
		
		setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER));

		mVerScroll = new ScrollView(ctx);
		mVerScroll.setLayoutParams(Utils.fillLayout());
		mHorScroll = new HorizontalScrollView(ctx);
		mHorScroll.setLayoutParams(Utils.fillLayout());
		mParent = new LinearLayout(ctx);
		mParent.setLayoutParams(Utils.fillLayout());
		mPaint = new Paint();
		mPaint.setColor(theme.getColor(ThemePrefs.COLOR_SEPARATORS));
		addView(mVerScroll);
		addView(mHorScroll);
		// force is required because a new LinearLayout already reports orientation 0. Without it
		// the early return would leave mParent outside both scrollers.
		setOrientation(0, true);
	}
	
	public void setLargeMode(boolean on) {
		// Only ToolbarButton children are switched; any other views in mParent are left as they
		// are.
		for (int i=0; i < mParent.getChildCount(); ++i) {
			View v = mParent.getChildAt(i);
			if(v instanceof ToolbarButton) {
				((ToolbarButton)v).setLargeMode(on);
			}
		}
	}
	
	public int getOrientation() {
		return mParent.getOrientation();
	}
	
	public void setOrientation(int orientation) {
		setOrientation(orientation, false);
	}
	
	public void setOrientation(int orientation, boolean force) {
		if (!force && mParent.getOrientation() == orientation)
			return;
		mParent.setOrientation(orientation);
		// A view can have only one parent, so mParent is detached from both scrollers before being
		// added to the one that matches the orientation.
		mVerScroll.removeAllViews();
		mHorScroll.removeAllViews();
		if (orientation == LinearLayout.HORIZONTAL) {
			mHorScroll.addView(mParent);
			mHorScroll.setVisibility(VISIBLE);
			mVerScroll.setVisibility(GONE);
			// Top padding leaves room for the horizontal separator that dispatchDraw paints at the
			// top edge.
			setPadding(0, LINE_WIDTH, 0, 0);
		} else {
			mVerScroll.addView(mParent);
			mVerScroll.setVisibility(VISIBLE);
			mHorScroll.setVisibility(GONE);
			setPadding(LINE_WIDTH, 0, 0, 0);
		}
	}
	
	public void removeAllButtons() {
		mParent.removeAllViews();
	}
	
	public void addButton(int icon, int label, OnClickListener onClick) {
		mParent.addView(new ToolbarButton(icon, label, onClick));
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int hPad = getPaddingLeft() + getPaddingRight();
		int vPad = getPaddingTop() + getPaddingBottom();
		// Children get the parent's size minus padding, clamped at zero, with the parent's mode
		// unchanged.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - hPad), MeasureSpec.getMode(widthMeasureSpec));
		int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - vPad), MeasureSpec.getMode(heightMeasureSpec));
		if (mHorScroll.getVisibility() == VISIBLE) {
			mHorScroll.measure(childWidthSpec, childHeightSpec); 
			// A horizontal toolbar takes the full offered width and wraps its height: a 480 width
			// spec, 1px top padding and a 48px scroller give 480x49.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHorScroll.getMeasuredHeight() + vPad);
		} else {
			mVerScroll.measure(childWidthSpec, childHeightSpec);
			setMeasuredDimension(mVerScroll.getMeasuredWidth() + hPad, MeasureSpec.getSize(heightMeasureSpec));
		}

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the visible scroller is positioned; the hidden one is GONE and is not laid out.
		if (mHorScroll.getVisibility() == VISIBLE) {
			mHorScroll.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + mHorScroll.getMeasuredWidth(), getPaddingTop() + mHorScroll.getMeasuredHeight());
		} else {
			mVerScroll.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + mVerScroll.getMeasuredWidth(), getPaddingTop() + mVerScroll.getMeasuredHeight());
		}
	}	
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The line is painted after the children so it stays on top of any button that scrolls
		// under it.
		super.dispatchDraw(canvas);
		if (mParent.getOrientation() == LinearLayout.HORIZONTAL) {
			canvas.drawRect(0, 0, getMeasuredWidth(), LINE_WIDTH, mPaint);
		} else {
			canvas.drawRect(0, 0, LINE_WIDTH, getMeasuredHeight(), mPaint);
		}
	}

}
