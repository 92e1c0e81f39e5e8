/*
 * Builds a bar of tab buttons plus a menu button, laid along the top, bottom, left or right edge.
 * The constructor pins the menu button to the right or bottom and fills the rest with a
 * LinearLayout; setButtons fills that layout with TabButton children built from TabButtonInfo. A
 * tab click calls TabListener and then setActiveButton, which recolours every tab. The menu button
 * calls showMenu, which opens a PopupEngine menu from the labels and commands stored by setMenu,
 * anchored at the button in the popup wrapper's coordinates. onMeasure forces the bar's thickness
 * to mSize and, when mLength is non-zero, its length as well.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;

public class TabBarEx extends RelativeLayout {

	/**
	 * Unscaled thicknesses: the constructor picks SIZE_HORIZONTAL for TOP/BOTTOM or SIZE_VERTICAL
	 * for LEFT/RIGHT and passes it through Utils.scale, while setNoText uses SIZE_NO_TEXT.
	 */
	public static final int SIZE_HORIZONTAL = 56;
	public static final int SIZE_NO_TEXT = 44;
	public static final int SIZE_VERTICAL = 48;
	
	public int getSize() {
		return mSize;
	}

	/**
	 * Takes an already scaled value, unlike the constants; onMeasure uses it on the next measure
	 * pass.
	 */
	public void setSize(int size) {
		mSize = size;
	}

	/**
	 * Zero leaves the length to the parent's measure spec; any other value is forced exactly in
	 * onMeasure.
	 */
	public void setLength(int length) {
		mLength = length;
	}

	public void setNoText() {
		mSize = Utils.scale(getContext(), SIZE_NO_TEXT);
	}

	public enum Position { TOP, BOTTOM, LEFT, RIGHT }
	
	public interface TabListener {
		void tabClicked(int id);
	}
	
	public interface ExtraDrawer {
		void drawTabButton(TabButton b, Canvas c);
	}
	
	public MenuButton getMenu() {
		return mMenu;
	}

	/**
	 * View id for the menu button, so the tab layout can be placed LEFT_OF or ABOVE it.
	 */
	private static final int ID_MENU = 1000;
	
	// Attributes
	Position mPosition;
	View mPopupWrapper;
	PopupEngine.MenuListener mListener;
	TabListener mTabListener;
	
	// State
	MenuButton mMenu;
	CharSequence[] mMenuLabels;
	int[] mMenuCommands;
	
	TabButton[] mButtons;
	
	LinearLayout mTabLayout;
	
	int mSize;
	int mLength;
	
	public static class TabButtonInfo {
		int mId;
		Drawable mDrawable;
		CharSequence mText;
		public TabButtonInfo(Context ctx, int id, int iconRId, int labelRId) {
			mId = id;
			mDrawable = ctx.getResources().getDrawable(iconRId);
			// A labelRId of 0 means no text, so TabButton reserves no label padding and draws no
			// label.
			mText = labelRId == 0 ? null : ctx.getText(labelRId);
		}
	}
	
	public TabBarEx(Context ctx, View popupWrapper, PopupEngine.MenuListener listener, TabListener tabListener, Position position) {
		super(ctx);
		mPosition = position;
		mLength = 0;
		
		mPopupWrapper = popupWrapper;
		mListener = listener;
		mTabListener = tabListener;
		
		ThemePrefs prefs = ThemePrefs.getInstance(ctx);
		setBackgroundColor(prefs.getColor(ThemePrefs.COLOR_BG_HEADER_SCREEN));
		
		mSize = Utils.scale(ctx, isHorizontal() ? SIZE_HORIZONTAL : SIZE_VERTICAL);
		
		mMenu = new MenuButton(ctx);
		RelativeLayout.LayoutParams params;
		if (isHorizontal()) {
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		} else {
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		// The menu always hugs the right and bottom edges; a horizontal bar also stretches it top
		// to bottom, and a vertical bar stretches it left to right.
		params.addRule(ALIGN_PARENT_RIGHT);
		if (isHorizontal()) {
			params.addRule(ALIGN_PARENT_TOP);
		} else {
			params.addRule(ALIGN_PARENT_LEFT);
		}
		params.addRule(ALIGN_PARENT_BOTTOM);
		mMenu.setId(ID_MENU);
		mMenu.setLayoutParams(params);
		addView(mMenu);
		
		mTabLayout = new LinearLayout(ctx);
		mTabLayout.setOrientation(isHorizontal() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		// The tab area fills what remains: in horizontal bars it ends left of the menu, in
		// vertical bars above it.
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(ALIGN_PARENT_TOP);
		params.addRule(ALIGN_PARENT_LEFT);
		if (isHorizontal()) {
			params.addRule(ALIGN_PARENT_BOTTOM);
			params.addRule(LEFT_OF, ID_MENU);
		} else {
			params.addRule(ALIGN_PARENT_RIGHT);
			params.addRule(ABOVE, ID_MENU);
		}
		mTabLayout.setLayoutParams(params);
		addView(mTabLayout);
	}
	
	/**
	 * Hook for subclasses, run just before the bar's own menu is shown.
	 */
	protected void menuWillShow() {
		// nothing
	}
	
	/**
	 * Copies the list into an array in iteration order and delegates.
	 */
	public void setButtons(List<TabButtonInfo> list) {
		TabButtonInfo [] b = new TabButtonInfo[list.size()];
		int c = 0;
		for (TabButtonInfo info : list) {
			b[c++ ] = info;
		}
		setButtons(b);
	}
	
	/**
	 * Replaces every tab; the last button built is marked last, which changes how its separator is
	 * drawn, and it is also made active.
	 */
	public void setButtons(TabButtonInfo[] buttons) {
		mTabLayout.removeAllViews();

		Context ctx = getContext();
		
		// With an empty array no tabs are added, and the leftover -1 matches no tab.
		int currentButtonId = -1;
		TabButton lastButton = null;
		for (TabButtonInfo b : buttons) {
			TabButton button = new TabButton(ctx, b);
			
			currentButtonId = b.mId;
			lastButton = button;
			mTabLayout.addView(button);
		}
		if (lastButton != null) {
			lastButton.setLastButton(true);
		}
		setActiveButton(currentButtonId);
	}
	
	/**
	 * Linear scan by TabButtonInfo id; returns the first match, or null when no tab has that id.
	 */
	public TabButton getButton(int id) {
		for (int i = 0; i < mTabLayout.getChildCount(); ++i) {
			View v = mTabLayout.getChildAt(i);
			if (v instanceof TabButton) {
				TabButton b = (TabButton)v;
				
				if (b.getInfo().mId == id) {
					return b;
				}
			}
		}
		return null;
	}
	
	public void hideMenu() {
		// INVISIBLE keeps the menu's space in the layout, and showMenu ignores clicks while the
		// menu is not VISIBLE.
		mMenu.setVisibility(View.INVISIBLE);
	}
	
	public void unhideMenu() {
		mMenu.setVisibility(View.VISIBLE);
	}
	
	public void setMenu(CharSequence[] menuLabels, int[] menuCommands) {
		mMenu.setVisibility(View.VISIBLE);
		// Stores both arrays by reference; labels and commands are paired by index.
		mMenuLabels = menuLabels;
		mMenuCommands = menuCommands;
	}
	
	public void showMenu() {
		if (mMenu.getVisibility() == View.VISIBLE) {
			PopupEngine.PopupContainer container = PopupEngine.getContainerFromWrapper(mPopupWrapper);
			// When a popup container exists and its dismissMenu returns true, the click only
			// closes the open menu and no new one opens.
			if (container == null || !container.dismissMenu()) {
				menuWillShow();
				showButtonMenu(mMenu, mMenuLabels, mMenuCommands, mListener);
			}			
		}
	}
	
	/**
	 * For a TOP bar the menu opens downward and to the right from the button's bottom-left corner;
	 * for any other position it opens upward and to the left from its top-right corner. The corner
	 * is read from the button's position in its parent and then translated from this bar into
	 * mPopupWrapper's coordinates.
	 */
	public void showButtonMenu(View button, CharSequence[] menuLabels, int[] menuCommands, PopupEngine.MenuListener listener) {
		PopupEngine.MenuDirection direction;
		Point menuOrigin; 
		if (mPosition == Position.TOP) {
			menuOrigin = new Point(button.getLeft(), button.getBottom());
			direction = PopupEngine.MenuDirection.DOWN_RIGHT;
		} else {
			menuOrigin = new Point(button.getRight(), button.getTop());
			direction = PopupEngine.MenuDirection.UP_LEFT;
		}
		Utils.translateCoordinates(menuOrigin, this, mPopupWrapper);
		
		PopupEngine.showPopupMenu(mPopupWrapper, menuLabels, menuCommands, menuOrigin, direction, listener);				
	}
	
	public void showButtonMenu(View button, int[] menuItems, int[] menuCommands, PopupEngine.MenuListener listener) {
		// Resource-id variant: resolves the ids to strings through UtilsText and does nothing when
		// either array is null.
		if (menuItems != null && menuCommands != null) {
			showButtonMenu(button, UtilsText.getStringArray(button.getContext(), menuItems), menuCommands, listener);			
		}
	}
	
	public void setMenu(ArrayList<CharSequence> labels, ArrayList<Integer> commands) {
		mMenu.setVisibility(View.VISIBLE);
		
		// Sizes must match, e.g. 3 labels with 2 commands fails the assertion before anything is
		// copied.
		Assert.assertEquals(labels.size(), commands.size());
		
		mMenuLabels = new CharSequence[labels.size()];
		mMenuCommands = new int[labels.size()];
		
		for (int i = 0; i < mMenuLabels.length; ++i) {
			mMenuLabels[i] = labels.get(i);
			mMenuCommands[i] = commands.get(i);
		}
	}
	
	public boolean isHorizontal() {
		return mPosition == Position.TOP || mPosition == Position.BOTTOM;
	}
	
	public void setActiveButton(int id) {
		for (int i = 0; i < mTabLayout.getChildCount(); ++i) {
			View v = mTabLayout.getChildAt(i);
			if (v instanceof TabButton) {
				TabButton b = (TabButton)v;
				
				// Each tab is active exactly when its id matches, so an unknown id leaves every
				// tab inactive.
				b.setActive(b.getInfo().mId == id);
			}
		}
	}
	
	/**
	 * Inner class, so it reads the bar's mPosition and mTabListener directly; it tints its icon
	 * and paints its indicator, label and separator in onDraw.
	 */
	public class TabButton extends ImageButton {
		TabButtonInfo mInfo;
		public boolean mActive;		
		boolean mLastButton;
		ExtraDrawer mExtraDrawer;
		
		public int mColorBorderActive;
		public int mColorBorder;
		int mColorBg;
		float mSeparatorWidth;
		
		int mTextMargin;
		int mSelectionPadding;
		
		Paint mPaint;
		
		public TabButtonInfo getInfo() {
			return mInfo;
		}
				
		public TabButton(Context ctx, TabButtonInfo info) {
			super(ctx);
			mInfo = info;
			
			mActive = false;
			mLastButton = false;
			
			mExtraDrawer = null;
			
			ThemePrefs prefs = ThemePrefs.getInstance(ctx);			
			setBackgroundDrawable(prefs.getButtonBg());
			setPadding(0, 0, 0, 0);
			
			setImageDrawable(mInfo.mDrawable);
			
			
			mColorBorderActive = prefs.getColor(ThemePrefs.COLOR_HEADER_ICONS);
			// The masks keep the icon colour's RGB and cut its alpha: an opaque 0xFF alpha becomes
			// 0x80 for the inactive border and 0x40 for the active fill.
			mColorBorder = mColorBorderActive & 0x80FFFFFF;
			mColorBg = mColorBorderActive & 0x40FFFFFF;
			// Weight 1 on every tab makes all tabs share the tab area equally.
			setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
			
						
			// Padding reserves room for what onDraw paints. TOP reserves its bottom for the label
			// (14 when there is text) plus the 8-unit indicator strip. BOTTOM uses a top padding
			// of 8 as the strip and a bottom padding of 14 for text. Side bars use a left padding
			// of 8 as the strip. Every value goes through Utils.scale.
			if (mPosition == Position.TOP) {
				int buttonPadding = (TextUtils.isEmpty(info.mText) ? 0 : Utils.scale(ctx, 14)) + Utils.scale(ctx, 8); 
				setPadding(0, 0, 0, buttonPadding);				
			} else if (mPosition == Position.BOTTOM) {
				setPadding(0, Utils.scale(ctx, 8), 0, TextUtils.isEmpty(info.mText) ? 0 : Utils.scale(ctx, 14));				
			} else {
				int buttonPadding = 8;
				setPadding(Utils.scale(ctx, buttonPadding), 0, 0, 0);				
			}
			
			// One pixel; this is also the paint's stroke width for the separator line.
			mSeparatorWidth = 1;
			
			mTextMargin = Utils.scale(ctx, 5);
			mSelectionPadding = Utils.scale(ctx, 8);
			
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setStrokeWidth(mSeparatorWidth);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setAntiAlias(true);
			mPaint.setTextSize(Utils.scaleFloat(ctx, 11));
			mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			
			OnClickListener listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener runs before this tab is marked active, so at that point the
					// tabs still show the previous selection.
					if (mTabListener != null) {
						mTabListener.tabClicked(mInfo.mId);
					}
					setActiveButton(mInfo.mId);
				}
			};
			setOnClickListener(listener);
		}
		
		public void setExtraDrawer(ExtraDrawer d) {
			mExtraDrawer = d;
		}
		
		public void setActive(boolean active) {
			mActive = active;
			// SRC_IN replaces the icon's colours with the full or half-alpha border colour while
			// keeping its shape.
			setColorFilter(mActive ? mColorBorderActive : mColorBorder, PorterDuff.Mode.SRC_IN);
			invalidate();
		}
		
		public void setLastButton(boolean lastButton) {
			mLastButton = lastButton;
			invalidate();
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			
			// Paint order is: active fill, indicator strip, label, separator, then the icon via
			// super.onDraw, then any ExtraDrawer on top.
			if (mActive) {
				// fill in the "active tab"
				mPaint.setColor(mColorBg);
				canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
			}
			
			mPaint.setColor(mActive ? mColorBorderActive : mColorBorder);
			// Selection indicator
			if (isHorizontal()) {
				if (mPosition == Position.TOP) {
					// TOP: the strip runs along the bottom edge, mSelectionPadding high, and stops
					// before the separator pixel.
					canvas.drawRect(0, getHeight() - mSelectionPadding, getWidth() - mSeparatorWidth, getHeight(), mPaint);				
				} else {
					// BOTTOM: the strip runs along the top edge, as tall as the top padding.
					canvas.drawRect(0, 0, getWidth() - mSeparatorWidth, getPaddingTop(), mPaint);
				}
				// Text label
				if (mInfo.mText != null) {
					// Centred by the paint's CENTER alignment; the baseline sits mTextMargin above
					// the strip for TOP, or above the bottom edge for BOTTOM.
					canvas.drawText( mInfo.mText.toString(), getWidth() / 2, getHeight() - (mPosition == Position.TOP ? mSelectionPadding : 0) - mTextMargin, mPaint);
				}
			} else {
				// Side bars: the strip runs down the left edge, as wide as the left padding.
				canvas.drawRect(0, 0, getPaddingLeft(), getHeight() - mSeparatorWidth, mPaint);
			}
			
			mPaint.setColor(mColorBorderActive);
			// Separator on the trailing edge (right for horizontal bars, bottom for vertical
			// ones), offset by half a pixel so the 1-pixel stroke falls inside the view. It leaves
			// the indicator area clear except on the last button, where it spans the whole side.
			if (mPosition == Position.TOP) {
				canvas.drawLine(getWidth() - mSeparatorWidth / 2, 0, getWidth() - mSeparatorWidth / 2, getHeight() - (mLastButton ? 0 : mSelectionPadding), mPaint);
			} else if (mPosition == Position.BOTTOM) {
				canvas.drawLine(getWidth() - mSeparatorWidth / 2, mLastButton ? 0 : getPaddingTop(), getWidth() - mSeparatorWidth / 2, getHeight(), mPaint);				
			} else {
				canvas.drawLine(mLastButton ? 0 : getPaddingLeft(), getHeight() - mSeparatorWidth / 2, getWidth(), getHeight() - mSeparatorWidth / 2, mPaint);				
			}				
			super.onDraw(canvas);
			
			if (mExtraDrawer != null) {
				mExtraDrawer.drawTabButton(this, canvas);
			}
		}
	}
	
	public class MenuButton extends ImageButton {				
		public MenuButton(Context ctx) {
			super(ctx);
			
			ThemePrefs prefs = ThemePrefs.getInstance(ctx);
			setBackgroundDrawable(prefs.getButtonBg());
			
			// The icon is chosen by orientation and tinted with the header icon colour; a click
			// goes to showMenu.
			setImageResource(isHorizontal() ? R.drawable.btn_menu : R.drawable.btn_menu_land);
			setColorFilter(prefs.getColor(ThemePrefs.COLOR_HEADER_ICONS));
			
			setPadding(Utils.scale(ctx, 2), 0, Utils.scale(ctx, 2), 0);
			OnClickListener listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showMenu();
				}
			};
			setOnClickListener(listener);			
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For example, a TOP bar with mSize 168 and mLength 0 gets a height of exactly 168, while
		// the parent's width spec passes through unchanged.
		if (isHorizontal()) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mSize, MeasureSpec.EXACTLY);
			if (mLength != 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(mLength, MeasureSpec.EXACTLY);
			}
		} else {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mSize, MeasureSpec.EXACTLY);
			if (mLength != 0) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(mLength, MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
