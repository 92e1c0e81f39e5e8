/*
 * Group header row for settings lists, styled by setGroup in one of two ways. If the group's
 * cookie is a SettingInitializer, the header acts as a setting: an expand or collapse icon on the
 * left, the setting's value and drawable on the right, double vertical padding and a transparent
 * background. If the cookie is null, it is a plain section title in the icon colour on the header
 * background, and onDraw adds separator lines along its top and bottom. onInterceptTouchEvent
 * records the touch position that getLastCoordinates returns, and isInShowTrigger hit-tests the
 * left icon area.
 */
package net.ixsaza.pi3.settings.controls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.mainview.listitems.BaseItemView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;

public class SettingHeaderView extends BaseItemView implements GroupedListAdapter.HeaderViewInterface {

	public static final int FONT_SIZE = 20;

	Point mLastCoordinates;
	GroupedListAdapter mAdapter;
	protected GroupedListAdapter.GroupedListGroup mGroup;

	@Override
	public GroupedListAdapter.GroupedListGroup getGroup() {
		return mGroup;
	}

	protected String mShowText;
	protected SpannableStringBuilder mTextBuilder;
	Paint mLinePaint;

	public SettingHeaderView(GroupedListAdapter adapter) {
		super(adapter.mCtx, adapter.mListView, true, FONT_SIZE, 0, false);

		mAdapter = adapter;
		mLeft.setTextColor(mAdapter.mTheme.getColor(ThemePrefs.COLOR_TEXT));
		mRight.setTextColor(mAdapter.mTheme.getColor(ThemePrefs.COLOR_TEXT));
		setBackgroundColor(0);

		mShowText = mAdapter.mCtx.getString(R.string.label_show);
		mTextBuilder = new SpannableStringBuilder();

		mLinePaint = new Paint();
		mLinePaint.setColor(mAdapter.mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
		mLinePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void setGroup(GroupedListAdapter.GroupedListGroup group) {
		// A non-null cookie of any other type makes this cast throw ClassCastException.
		SettingInitializer info = (SettingInitializer) group.mCookie;

		mGroup = group;
		mLeft.setText(mGroup.getTitle());

		if (info != null) {
			mLeft.setTextColor(mAdapter.mTheme.getColor(ThemePrefs.COLOR_TEXT));

			mRight.setText(info.getValue());

			// A collapsed group shows the expand drawable and an expanded one the collapse
			// drawable, so the icon shows what a tap will do.
			mLeft.setCompoundDrawablesWithIntrinsicBounds(mGroup.isCollapsed() ? mAdapter.mExpandDrawable
					: mAdapter.mCollapseDrawable, null, null, null);
			mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, info.getRightDrawable(), null);

			mLeft.setPadding(mPadding, mPadding * 2, mPadding, mPadding * 2);
			mRight.setPadding(mPadding, mPadding * 2, mPadding * 2, mPadding * 2);

			setBackgroundColor(0);
		} else {
			mLeft.setTextColor(mAdapter.mTheme.getColor(ThemePrefs.COLOR_ICONS));

			mRight.setText(null);

			mLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

			mLeft.setPadding(mPadding, mPadding, mPadding, mPadding);
			mRight.setPadding(mPadding, mPadding, mPadding * 2, mPadding);

			setBackgroundColor(mAdapter.mTheme.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER));
		}
	}

	@Override
	public boolean isInShowTrigger(int x, int y) {
		if (mGroup.isCollapsible()) {
			Rect rect = new Rect();
			mLeft.getHitRect(rect);

			// The trigger is the left label's hit rectangle cut to twice its height in width. For
			// example, a label at left 0 with height 60 accepts x from 0 to 119 across its
			// vertical range, since Rect.contains excludes the right and bottom edges.
			rect.right = rect.left + (rect.height() * 2);
			return rect.contains(x, y);
		}

		return false;
	}

	@Override
	public Point getLastCoordinates() {
		return mLastCoordinates;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every touch that passes through this view updates the stored point before normal
		// interception runs.
		mLastCoordinates = new Point((int) ev.getX(), (int) ev.getY());
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean isInMenuTrigger(int x, int y) {
		// Headers never open a menu.
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Separators are drawn only for plain section headers. The bottom line sits at h - 1 so it
		// stays inside the view's bounds.
		if (mGroup.mCookie == null) {
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();

			canvas.drawLine(0, 0, w, 0, mLinePaint);
			canvas.drawLine(0, h - 1, w, h - 1, mLinePaint);
		}

		super.onDraw(canvas);
	}
}
