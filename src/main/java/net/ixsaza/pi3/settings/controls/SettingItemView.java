/*
 * Row for a single setting. The left label shows the item title; the right label shows the value
 * and optional drawable from the item's SettingInitializer cookie. setItem binds these and shrinks
 * the title when the setting is disabled, while the owning adapter sets colours through
 * setTextColor. onMeasure splits the width so that a long value does not wrap much, narrowing the
 * left label step by step. It skips this when the initializer reports getRightPriority and uses
 * the base measurement instead. Menu-trigger hit tests are passed to the initializer.
 */
package net.ixsaza.pi3.settings.controls;

import android.graphics.Point;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.mainview.listitems.BaseItemView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;
import net.ixsaza.pi3.shared.Utils;

public class SettingItemView extends BaseItemView implements GroupedListAdapter.ItemViewInterface {

	public static final int FONT_SIZE = 20;

	Point mLastCoordinates;
	GroupedListAdapter mAdapter;
	public GroupedListAdapter.GroupedListItem mItem;

	@Override
	public GroupedListAdapter.GroupedListItem getItem() {
		return mItem;
	}

	public SettingItemView(GroupedListAdapter adapter) {
		super(adapter.mCtx, adapter.mListView, false, FONT_SIZE, 0, false);

		mAdapter = adapter;

		// Starts at the origin so getLastCoordinates never returns null before the first touch.
		mLastCoordinates = new Point(0, 0);
		// The value label may wrap onto several lines; onMeasure tries to keep that to about one
		// line.
		mRight.setSingleLine(false);
		setBackgroundColor(0);

		mLeft.setPadding(mPadding, mPadding * 2, mPadding, mPadding * 2);
		mRight.setPadding(mPadding, mPadding * 2, mPadding * 2, mPadding * 2);
	}

	@Override
	public void setItem(GroupedListAdapter.GroupedListItem item) {
		mItem = item;
		SettingInitializer info = (SettingInitializer) mItem.mCookie;

		mLeft.setText(item.mTitle);
		setLeftIndent(item.mIndentLevel);

		if (info != null) {
			mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, info.getRightDrawable(), null);
			mRight.setText(info.getValue());
			// A disabled setting's title drops from 20 to 17.
			mLeft.setTextSize(info.isEnabled() ? FONT_SIZE : FONT_SIZE - 3);
		} else {
			mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			mRight.setText(null);
			mLeft.setTextSize(FONT_SIZE);
		}
	}

	/**
	 * Both labels get the normal text colour when enabled and the faded colour otherwise.
	 */
	public void setTextColor(boolean enabled) {
		int color = ThemePrefs.getInstance(mAdapter.mCtx).getColor(enabled ? ThemePrefs.COLOR_TEXT : ThemePrefs.COLOR_TEXT_FADED);
		mLeft.setTextColor(color);
		mRight.setTextColor(color);
	}

	@Override
	public Point getLastCoordinates() {
		return mLastCoordinates;
	}

	@Override
	public boolean isInMenuTrigger(int x, int y) {
		SettingInitializer info = (SettingInitializer) mItem.mCookie;
		// Rows without an initializer never open a menu.
		return (info != null) ? info.isInMenuTrigger(this, x, y) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		mLastCoordinates = new Point((int) ev.getX(), (int) ev.getY());
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// setItem must run before the first measure, since mItem is dereferenced here.
		SettingInitializer info = (SettingInitializer) mItem.mCookie;

		if (info == null || !info.getRightPriority()) {
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			int paddingX = getPaddingLeft() + getPaddingRight();

			// setup labels
			if (TextUtils.isEmpty(mLeft.getText())) {
				// With no title, the left label collapses to 0×0 and the value gets the full inner
				// width.
				mLeft.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
				mRight.measure(View.MeasureSpec.makeMeasureSpec(width - paddingX, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, View.MeasureSpec.AT_MOST));
			} else {
				// if right text is long enough it might wrap, so determine a
				// width for the left label that will not allow this. Prefer the
				// left hand side to be longer if possible. If the right hand
				// side is empty then we don't care how wide it will be so ignore
				// it in calculating constraints on the left.

				int maxLeft = width - paddingX;
				// Each pass narrows the left label by 5 scaled units and gives the value the rest.
				// The height ratio uses integer division, so the loop continues only while the
				// value is at least twice as tall as the title. Example: title 60 px and value 120
				// px gives 2, so the label narrows again; value 100 px gives 1, so the loop stops.
				// It also stops once maxLeft falls below half the inner width, or at once if the
				// value is empty.
				do {
					mLeft.measure(View.MeasureSpec.makeMeasureSpec(maxLeft, View.MeasureSpec.AT_MOST),
							View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, View.MeasureSpec.AT_MOST));
					mRight.measure(View.MeasureSpec.makeMeasureSpec(width - paddingX - mLeft.getMeasuredWidth(),
							View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE,
							View.MeasureSpec.AT_MOST));

					// don't wrap if there is no text
					if (TextUtils.isEmpty(mRight.getText()))
						break;

					maxLeft -= Utils.scale(getContext(), 5.0F);

					// don't let it get too small either
					if (maxLeft < (width - paddingX) / 2)
						break;
				} while (mRight.getMeasuredHeight() / mLeft.getMeasuredHeight() > 1.2);
			}

			// height fits the taller label
			int paddingY = getPaddingTop() + getPaddingBottom();
			// Width is taken from the spec whatever its mode; height is the taller label plus
			// vertical padding.
			setMeasuredDimension(width, Math.max(mRight.getMeasuredHeight(), mLeft.getMeasuredHeight()) + paddingY);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
