/*
 * Extends the icon-and-menu row with a CheckBox placed between the text column and the menu
 * button. onMeasure gives each visible fixed element a slot of mButtonSize and leaves the rest of
 * the width to the text column. onLayout then places icon, text, check box and menu from left to
 * right.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;

public abstract class IconCheckMenuListItem extends IconMenuListItem {

	protected CheckBox mCheck;
	
	public IconCheckMenuListItem(Context context, Drawable menuDrawable, View vg) {
		super(context, menuDrawable, vg);
		mCheck = new CheckBox(context);
		addView(mCheck);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// All fixed slots subtract a full mButtonSize; for example, width 480 with a slot of 88
		// and all three visible leaves 480 - 264 = 216 for the text column.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
		int remaining = w;
		if( mIcon.getVisibility() != View.GONE ) {
			mIcon.measure(widthMeasureSpec, widthMeasureSpec);
			remaining -= mButtonSize;
		}
		if( mCheck.getVisibility() != View.GONE ) {
			// The check box takes its natural size but is centred inside a full slot in onLayout.
			mCheck.measure(heightMeasureSpec, heightMeasureSpec); //Don't restrict sizes
			remaining -= mButtonSize;
		}
		if( mMenu.getVisibility() != View.GONE ) {
			mMenu.measure(widthMeasureSpec, widthMeasureSpec);
			remaining -= mButtonSize;
		}
		mInfoContainer.measure(MeasureSpec.makeMeasureSpec(remaining, MeasureSpec.EXACTLY), heightMeasureSpec);
		// The row is never shorter than one slot.
		setMeasuredDimension(w, Math.max(mButtonSize, mInfoContainer.getMeasuredHeight()));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int h = getMeasuredHeight();
		int start = 0;
		if( mIcon.getVisibility() != View.GONE ) {
			mIcon.layout(start+(mButtonSize-mIcon.getMeasuredWidth())/2, (h-mIcon.getMeasuredHeight())/2, start+(mButtonSize+mIcon.getMeasuredWidth())/2, (h+mIcon.getMeasuredHeight())/2);
			start += mButtonSize;
		}
		mInfoContainer.layout(start, (h-mInfoContainer.getMeasuredHeight())/2, start+mInfoContainer.getMeasuredWidth(), (h+mInfoContainer.getMeasuredHeight())/2);
		start += mInfoContainer.getMeasuredWidth();
		if( mCheck.getVisibility() != View.GONE ) {
			mCheck.layout(start+(mButtonSize-mCheck.getMeasuredWidth())/2, (h-mCheck.getMeasuredHeight())/2, start+(mButtonSize+mCheck.getMeasuredWidth())/2, (h+mCheck.getMeasuredHeight())/2);
			start += mButtonSize;
		}
		// A menu that is INVISIBLE still reserves its slot in onMeasure but is not laid out here.
		if( mMenu.getVisibility() == View.VISIBLE ) {
			mMenu.layout(start, (h-mMenu.getMeasuredHeight())/2, start+mMenu.getMeasuredWidth(), (h+mMenu.getMeasuredHeight())/2);
		}
	}
}
