/*
 * Shows a contact in a grouped list. setContact sets the name, with an optional star icon, the
 * text colors, the padding and the bar area that BaseModelView.onDraw paints. The view also keeps
 * the last intercepted touch point for the adapter's item interface.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.widget.ListView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;

public class ContactView extends BaseModelView implements GroupedListAdapter.ItemViewInterface {

	Drawable mStarred;
	Point mLastCoordinates;
	/**
	 * These hide the base class's statics of the same names, so assigning them leaves the shared
	 * cache alone.
	 */
	int oldTextColor;
	int oldBgColor;

	GroupedListAdapter.GroupedListItem mItem;
	@Override
	public GroupedListAdapter.GroupedListItem getItem() { return mItem; }
	@Override
	public void setItem(GroupedListAdapter.GroupedListItem item) { mItem = item; }

	@Override
	public Point getLastCoordinates() { return mLastCoordinates; }

	@Override
	public boolean isInMenuTrigger(int x, int y) { return false; }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) { 
		// Records the point before passing the event on; it starts at (0, 0).
		mLastCoordinates = new Point((int)(ev.getX()), (int)(ev.getY()));
		return super.onInterceptTouchEvent(ev);
	}
	public ContactView(Context context, ListView parent, boolean fromMain, float textSize, int right) {
		super(context, parent, fromMain, textSize, right, false);
		// Uses the same 90% scale that initSizes applies to the other icons.
		final int textSizeB = (int)(mLeft.getTextSize()  * 0.9f);
		mLastCoordinates = new Point(0, 0);
		final ThemePrefs theme = ThemePrefs.getInstance(context);
		// Must be set before setContact, which reads it through getTextColor and onDraw.
		mItemColorSettings = Prefs.getInstance(context).getInt("ContactColor");
		oldTextColor = theme.getColor(ThemePrefs.COLOR_TEXT);
		oldBgColor = theme.getColor(ThemePrefs.COLOR_BG_MAIN);
		mStarred = context.getResources().getDrawable(R.drawable.icon_starred);
		mStarred.setBounds(0, 0, textSizeB, textSizeB);
	}
	public void setContact(ModelContact model, int bgColor, int cellMode, int displayOrder, int color) {
		mCompactMode = mParentView.getMeasuredWidth() < mCompactModeWidth * 1.3f;
		SpannableStringBuilder builder = new SpannableStringBuilder();
		// Non-recurring, so onDraw draws a single bar or tint.
		mAllDay = true;
		mRecur = false;
		mBgColor = bgColor;

		mItemColor = color;
		int textColor = getTextColor(mBgColor);
		// The bar runs from mPadding/2 to 2.5*mPadding, so with mPadding 8 it covers x 4 to 20 and
		// the text starts at 24.
		if(mItemColorSettings == 2)
			mLeft.setPadding(mPadding * 3, mPadding / 2, mPadding, mPadding / 2);
		else mLeft.setPadding(mPadding, mPadding / 2, mPadding, mPadding / 2);
		mLeft.setTextColor(textColor);
		mRight.setTextColor(textColor);
		mRect.left = mPadding / 2;
		mRect.top = mPadding / 2;
		mRect.right = (int) (mPadding * 2.5f);
		int start = 0;
		if (model.isStarred()) {
            // The space is the placeholder character that the ImageSpan replaces with the star.
            builder.append(" ");
			builder.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE), builder.length() - 1, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		if( displayOrder == 0)
			builder.append(model.getFirstLastName());
		else builder.append(model.getLastFirstName());
		if(cellMode > 0) {
			start = builder.length();
			getContext();
			if( start != builder.length()) {
				builder.setSpan(new RelativeSizeSpan(0.75f), start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				builder.setSpan(new ForegroundColorSpan(textColor & 0x60ffffff), start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		mLeft.setText(builder);
	}

}
