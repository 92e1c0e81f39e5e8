/*
 * A custom ViewGroup bar that lays out one row of BarButton children: primary buttons pinned left,
 * an optional filler view after them, a menu button pinned right, and optional buttons packed
 * leftward from the menu. onMeasure measures the menu, then the left buttons, gives the filler the
 * remaining width exactly, then measures the optional buttons and sets each to GONE or VISIBLE by
 * whether it still fits. onLayout positions children from those measured widths and visibilities,
 * so it relies on measure having run first. The menu button opens a PopupEngine popup from labels
 * and commands stored by setMenu, and mOnTop decides the popup direction, the separator edge and
 * the BarButton selection edge.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Vector;

import junit.framework.Assert;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;

//##################################################
// ActionBarEx
//##################################################
public class ActionBarEx extends ViewGroup {
	/**
	 * Size in sp given to title and text buttons; plain BarButtons default to 16 dip.
	 */
	public static final int TEXT_SIZE = 20;

	/**
	 * Static, so it is shared by every bar, and each constructor resets it to 0. It is the
	 * thickness of the separator strip in onDraw and the extra height added to the bar in
	 * onMeasure.
	 */
	static int HEADER_Y_PADDING = 0;
	
	Vector<BarButton> mButtons; // Primary buttons, pinned left
	/**
	 * Laid out from the last added to the first, so the last one added sits next to the menu.
	 */
	Vector<BarButton> mOptionalButtons; // Secondary buttons, pinned right
	/**
	 * Replaced by replaceMenu. Its measured height alone sets the bar height.
	 */
	BarButton mMenu;
	int mXPadding; // Left padding; also applied to the menu when mMenuXPadding is set
	boolean mMenuXPadding; // true and the menu button also gets padding
	ThemePrefs mTheme;
	View mFillerControl; // Control that fills the space between the left and the right buttons - NULL if none.
	/**
	 * Receives the choice from the main menu popup opened by showMenu.
	 */
	PopupEngine.MenuListener mListener;

	Paint mPaint;
	int mBgColor;
	int mSeparatorColor;
	/**
	 * Chooses the separator edge, the popup anchor and direction, and, copied into each BarButton
	 * at creation, the edge of its selection strip.
	 */
	boolean mOnTop;
	/**
	 * Set by replaceMenu; once true, showMenu returns at once.
	 */
	boolean mMenuRemoved;
	/**
	 * Passed to PopupEngine both to find an open popup container and to host new popups.
	 */
	View mPopupWrapper;
	
	public boolean isOnTop() { return mOnTop; }

	/** compact mode never sets padding **/
	boolean mCompactMode;
	/**
	 * When true, onLayout spreads the free width evenly among the visible optional buttons instead
	 * of using padding / 4 gaps.
	 */
	boolean mEvenButtons;
	
	public ActionBarEx(Context con, View popupWrapper, boolean onTop, PopupEngine.MenuListener listener) {
		super(con);
		
		mOnTop = onTop;
		mPopupWrapper = popupWrapper;
		mListener = listener;
		
		final boolean landscape = Utils.isLandscape(con);
		final boolean tablet = Utils.isTablet(con);
		
		// Tablets and portrait phones get a 44 minimum, landscape phones 40, both passed through
		// Utils.scale.
		MIN_BUTTON_SIZE = Utils.scale(con, (tablet || !landscape) ? 44 : 40);
		HEADER_Y_PADDING = 0;
		mMenuXPadding = false;
		mTheme = ThemePrefs.getInstance(con);
		mCompactMode = false;
		mEvenButtons = false;
		
		mMenuRemoved = false;
	    mButtons = new Vector<BarButton>();
	    mOptionalButtons = new Vector<BarButton>();

	    // The menu button is created and added before any other child; its click goes through
	    // showMenu, which applies the visibility and open-popup checks.
	    mMenu = new BarButton(this);
		mMenu.setIcon(R.drawable.btn_menu);
		mMenu.setSelectable(false);
		mMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
		addView(mMenu);
		
		// Get Drawing ready
		setWillNotDraw(false);
		mPaint = new Paint();
		// Colors are read once here, so a theme change only shows in bars built afterwards.
		mBgColor = mTheme.getColor(ThemePrefs.COLOR_BG_HEADER_SCREEN); // bar background
		mSeparatorColor = mTheme.getColor(ThemePrefs.COLOR_HEADER_SEPARATORS); // bar separator
	}
	
	public void setCompactMode(boolean compact) {
		mCompactMode = compact;
	}
	
	public void setEvenButtons(boolean even) {
		mEvenButtons = even;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Paint the background
		final int myHeight = getMeasuredHeight();
		mPaint.setColor(mBgColor);
		// The background covers the whole measured area, separator strip included, before the
		// strip is painted over it.
		canvas.drawRect(0, 0, getMeasuredWidth(), myHeight, mPaint);
		
		// Paint the separator on the edge that faces the content
		mPaint.setColor(mSeparatorColor);
		if(mOnTop) {
			canvas.drawRect(0, myHeight - HEADER_Y_PADDING, getMeasuredWidth(), myHeight, mPaint);
		} else {
			canvas.drawRect(0, 0, getMeasuredWidth(), HEADER_Y_PADDING, mPaint);
		}
		
		super.onDraw(canvas);
	}
	
	/**
	 * onMeasure re-measures any child narrower or shorter than this, and onLayout aligns the
	 * bottoms of left and optional buttons to this height and derives its padding from it.
	 */
	public int MIN_BUTTON_SIZE;
	
	/**
	 * A null argument leaves the bar with no menu child. mMenuRemoved becomes true even for a
	 * non-null replacement, so showMenu stops working and the new button's click handling is left
	 * to the caller.
	 */
	public void replaceMenu(BarButton menu) {
		if (mMenu != null)
			removeView(mMenu);
		mMenu = menu;
		if (mMenu != null)
			addView(mMenu);
			
		mMenuRemoved = true;
	}
	
	/**
	 * Order matters: hidden or replaced menus do nothing, an open popup is dismissed instead of
	 * opening a second one, so a tap toggles, and menuWillShow runs before mMenuLabels and
	 * mMenuCommands are read, so a subclass can call setMenu there.
	 */
	public void showMenu() {
		if (mMenuRemoved || mMenu.getVisibility() != View.VISIBLE)
			return;		
		
		// Decide if a popup menu is up. If so, dismiss it and do nothing else.
		final PopupEngine.PopupContainer container = PopupEngine.getContainerFromWrapper(mPopupWrapper);
		if(container != null) {
			if(container.dismissMenu()) {
				return ;
			}
		}
		
		// Do subclass stuff
		menuWillShow();
		
		// Finally show the menu if we got here
		showButtonMenu(mMenu, mMenuLabels, mMenuCommands, mListener);
	}
	/**
	 * Hook for subclasses, called just before the menu popup opens; empty by default.
	 */
	protected void menuWillShow() { }

	/**
	 * Only a tablet in landscape gets the scaled 30 inset when enabled; every other case resets it
	 * to 0. The value shifts the left buttons right in onLayout, and the menu left when
	 * enableMenuLandscapePadding(true) was called.
	 */
	public int enableLandscapePadding(boolean enable) {
		final Context con = getContext();
		if(enable && Utils.isLandscape(con) && Utils.isTablet(con)) {
			mXPadding = Utils.scale(con, 30.0f);
		} else {
			mXPadding = 0;
		}

		return mXPadding;
	}
	
	public void enableMenuLandscapePadding(boolean enable) {
		mMenuXPadding = enable;
	}
	
	/**
	 * A top bar anchors the popup at the button's bottom-left and opens down-right. A bottom bar
	 * anchors at its top-right, shifted by the bar's own top, and opens up-left. Example: button
	 * right 148, top 4 and bar top 900 give the anchor (148, 904).
	 */
	public void showButtonMenu(BarButton button, CharSequence[] items, int[] commands, PopupEngine.MenuListener listener) {
		if(mOnTop) {
			PopupEngine.showPopupMenu(mPopupWrapper, items, commands, new Point(button.getLeft(), button.getBottom()), PopupEngine.MenuDirection.DOWN_RIGHT, listener);
		} else {
			PopupEngine.showPopupMenu(mPopupWrapper, items, commands, new Point(button.getRight(), getTop() + button.getTop()), PopupEngine.MenuDirection.UP_LEFT, listener);
		}
	}
	
	/**
	 * Same as the CharSequence variant but with string resource ids, resolved by
	 * UtilsText.getStringArray; a null items or commands array opens nothing.
	 */
	public void showButtonMenu(BarButton button, int[] items, int[] commands, PopupEngine.MenuListener listener) {
		if (items == null || commands == null)
			return;
			
		if(mOnTop) {
			PopupEngine.showPopupMenu(mPopupWrapper, UtilsText.getStringArray(button.getContext(), items), commands, new Point(button.getLeft(), button.getBottom()), PopupEngine.MenuDirection.DOWN_RIGHT, listener);
		} else {
			PopupEngine.showPopupMenu(mPopupWrapper, UtilsText.getStringArray(button.getContext(), items), commands, new Point(button.getRight(), getTop() + button.getTop()), PopupEngine.MenuDirection.UP_LEFT, listener);
		}
	}
	
	public BarButton addTitleButton(int textId) {
		BarButton btn = getTitleButton(textId);
		addButton(btn);
		return btn;
	}
	
	/**
	 * The title is disabled, so it takes no clicks, yet marked selectable and active, the state
	 * BarButton uses for full icon alpha and its selection strip.
	 */
	public BarButton getTitleButton(int textId) {
		Context con = getContext();
		BarButton titleView = new BarButton(this);
		titleView.setText(textId);
		int padding = Utils.scale(con, 3.0f);
		titleView.setPadding(padding, 0, padding, padding);
		titleView.setEnabled(false);
		titleView.setSelectable(true);
		titleView.setActive(true);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
		
		return titleView;
	}

	/**
	 * A drawable id of 0 gives a text-only button; otherwise the tinted image sits before the text
	 * when left is true and after it when false.
	 */
	public BarButton getTextButton(boolean left, int textId, int drawable, View.OnClickListener listener) {
		final Context c = getContext();
		final int padding = Utils.scale(c, 3.0f);
		final BarButton button = new BarButton(this);
		button.setText(textId);
		
		FilteredDrawable image = (drawable==0) ? null : new FilteredDrawable(c, drawable, mTheme.getColor(ThemePrefs.COLOR_HEADER_ICONS));
		button.setCompoundDrawablesWithIntrinsicBounds((left) ? image : null, null, (left) ? null : image, null);
		
		int leftPadding = (left) ? (padding / 2) : padding;
		int rightPadding = (left) ? padding : (padding / 2);
		button.setPadding(leftPadding, padding, rightPadding, padding);
		button.setPadding(0, 0, 0, 0);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
		
		button.setOnClickListener(listener);
		return button;
	}

	public void addIconButton(int icon, View.OnClickListener listener) {
		BarButton btn = getIconButton(icon, listener);
		addButton(btn);
	}	
	
	/**
	 * Builds the button without adding it; addIconButton adds it as a primary button.
	 */
	public BarButton getIconButton(int icon, View.OnClickListener listener) {
		final BarButton b = new BarButton(this);
		b.setOnClickListener(listener);
		b.setIcon(icon);
		return b;
	}	

	/**
	 * onMeasure treats every child that is not optional, the menu or the filler as a left button,
	 * but onLayout only positions the ones listed in mButtons.
	 */
	public void addButton(BarButton button) {
		mButtons.add(button);
		addView(button);
	}
	
	public void addOptionalButton(BarButton button) {
		mOptionalButtons.add(button);
		addView(button);
	}
	
	// Get an optional button by its Cookie, or null.
	public BarButton getOptionalButton(Object cookie) {
		for(BarButton btn : mOptionalButtons) {
			if(cookie.equals(btn.getCookie())) {
				return btn;
			}
		}
		return null;
	}
	
	/**
	 * A null argument just removes the current filler. The filler is kept out of both button
	 * lists.
	 */
	public void setFillerControl(View button) {
		if (mFillerControl != null)
			removeView(mFillerControl);
		mFillerControl = button;
		if (mFillerControl != null)
			addView(mFillerControl);
	}
	
	public void removeOptionalButtons() {
		for(BarButton btn : mOptionalButtons) {
			// Running animations are cancelled before removal so they do not keep acting on views
			// that left the bar.
			if (btn.getAnimation() != null) {
				btn.getAnimation().cancel();
				btn.setAnimation(null);
			}
			removeView(btn);
		}
		mOptionalButtons.clear();
	}
	
	/**
	 * Removes left buttons, optional buttons and the filler, but keeps the menu button and its
	 * labels.
	 */
	public void clear() {
		for(View btn : mButtons) {
			removeView(btn);
		}
		mButtons.clear();
		for(BarButton btn : mOptionalButtons) {
			if (btn.getAnimation() != null) {
				btn.getAnimation().cancel();
				btn.setAnimation(null);
			}
			removeView(btn);
		}
		mOptionalButtons.clear();
		if (mFillerControl != null) {
			removeView(mFillerControl);
			mFillerControl = null;
		}
	}
	
	public void hideMenu() {
		// INVISIBLE, not GONE: showMenu ignores taps and onMeasure gives its width to other
		// children, but its height still sets the bar height.
		mMenu.setVisibility(View.INVISIBLE);
	}
	
	public void unhideMenu() {
		mMenu.setVisibility(View.VISIBLE);
	}
	
	CharSequence[] mMenuLabels;
	int mMenuCommands[];
	/**
	 * A label id of 0 becomes a null label entry; commands are stored as given, with no length
	 * check against the labels.
	 */
	public void setMenu(int[] intLabels, int[] commands) {
		CharSequence[] labels = new CharSequence[intLabels.length];
		Context con = getContext();
		for(int i = 0; i < labels.length; ++i) {
			if (intLabels[i] == 0)
				labels[i] = null;
			else
				labels[i] = con.getText(intLabels[i]);
		}
		
		setMenu(labels, commands);
	}
	public void setMenu(CharSequence[] labels, int[] commands) {
		// Any setMenu call makes the menu visible again, undoing hideMenu. The arrays are stored
		// by reference.
		mMenu.setVisibility(View.VISIBLE);
		mMenuLabels = labels;
		mMenuCommands = commands;
	}
	/**
	 * Elements must be non-null, since each label is unboxed for the comparison with 0.
	 */
	public void setMenuInt(ArrayList<Integer> intLabels, ArrayList<Integer> intCommands) {
		ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
		ArrayList<Integer> commands = intCommands;
		final Context con = getContext();

		for(Integer label : intLabels) {
			if (label == 0)
				labels.add(null);
			else
				labels.add(con.getText(label));
		}
		
		setMenu(labels, commands);
	}	
	public void setMenu(ArrayList<CharSequence> labels, ArrayList<Integer> commands) {
		mMenu.setVisibility(View.VISIBLE);
		// Lists of different sizes throw a junit AssertionFailedError before anything is copied.
		Assert.assertEquals(labels.size(), commands.size());
		mMenuLabels = new CharSequence[labels.size()];
		mMenuCommands = new int[labels.size()];
		for(int i = 0; i < mMenuLabels.length; ++i) {
			mMenuLabels[i] = labels.get(i);
			mMenuCommands[i] = commands.get(i);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example used below: width 480, MIN_BUTTON_SIZE 44, a 44 wide menu and left buttons 100
		// and 44 wide leave 292 for the filler and optional buttons.
		int availableWidth = MeasureSpec.getSize(widthMeasureSpec);;

		//////////////////////////////////////////////
		// Measure the menu and the left buttons, give the filler what remains, then fit the optional buttons.
		{
			int newAvailableWidth = availableWidth;
			
			// Measure the right-aligned menu first
			mMenu.measure(MeasureSpec.makeMeasureSpec(newAvailableWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			// Undersized children are re-measured EXACTLY at the larger of their own size and the
			// minimum in each dimension, so 30 by 50 becomes 44 by 50. The menu is measured even
			// when hidden.
			if(mMenu.getMeasuredWidth() < MIN_BUTTON_SIZE || mMenu.getMeasuredHeight() < MIN_BUTTON_SIZE) {
				mMenu.measure(MeasureSpec.makeMeasureSpec(Math.max(mMenu.getMeasuredWidth(), MIN_BUTTON_SIZE), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(mMenu.getMeasuredHeight(), MIN_BUTTON_SIZE), MeasureSpec.EXACTLY));
			}
			if (mMenu.getVisibility() == View.VISIBLE)
				newAvailableWidth -= mMenu.getMeasuredWidth();
			int maxHeight = Math.max(mMenu.getMeasuredHeight(), 0);
			
			for (int i = 0; i < getChildCount(); ++i) {
				View v = getChildAt(i);
				if(!mOptionalButtons.contains(v)) { 
					if (v == mMenu)
						continue;
					
					// The filler is measured afterwards with the remaining width
					if (v == mFillerControl)
						continue;
						
					v.measure(MeasureSpec.makeMeasureSpec(newAvailableWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
					if(v.getMeasuredWidth() < MIN_BUTTON_SIZE || v.getMeasuredHeight() < MIN_BUTTON_SIZE) {
						v.measure(MeasureSpec.makeMeasureSpec(Math.max(v.getMeasuredWidth(), MIN_BUTTON_SIZE), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(v.getMeasuredHeight(), MIN_BUTTON_SIZE), MeasureSpec.EXACTLY));
					}
					if (v.getVisibility() == View.VISIBLE)
						newAvailableWidth -= v.getMeasuredWidth();
					maxHeight = Math.max(maxHeight, v.getMeasuredHeight());
					
					// Width is clamped at 0 so later left buttons and the filler never get a
					// negative AT_MOST or EXACTLY size.
					if(newAvailableWidth < 0) {
						newAvailableWidth = 0;
					}
				}
			}
			if (mFillerControl != null) {
				mFillerControl.measure(MeasureSpec.makeMeasureSpec(newAvailableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
				// The remaining width is what is left after the menu, the left buttons and the filler.
				newAvailableWidth = Math.max(0, newAvailableWidth - mFillerControl.getMeasuredWidth());
			}
				
			// Measure the optional buttons and hide those that don't fit
			if(newAvailableWidth >= 0) {
				for(BarButton v : mOptionalButtons) {
					// Each optional button is measured against the full bar width, then compared
					// with what remains. With 292 left and no filler, buttons 60, 60 and 200 wide
					// leave 232, then 172, and the third becomes GONE. A later, smaller button is
					// still tested after one is hidden.
					v.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
					if(v.getMeasuredWidth() < MIN_BUTTON_SIZE || v.getMeasuredHeight() < MIN_BUTTON_SIZE) {
						v.measure(MeasureSpec.makeMeasureSpec(Math.max(v.getMeasuredWidth(), MIN_BUTTON_SIZE), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(v.getMeasuredHeight(), MIN_BUTTON_SIZE), MeasureSpec.EXACTLY));
					}
					
					if (v.getMeasuredWidth() > newAvailableWidth) {
						v.setVisibility(View.GONE);
					} else {
						v.setVisibility(View.VISIBLE);
						newAvailableWidth -= v.getMeasuredWidth();
					}
				}
			}
			
			maxHeight = mMenu.getMeasuredHeight(); // only the height of the menu item determines the bar height
			
			// Expand all children's heights to match the max
			for (int i = 0; i < getChildCount(); ++i) {
				View v = getChildAt(i);
				
				// The filler keeps its own height
				if (v == mFillerControl)
					continue;
				
				// Only children shorter than the menu are stretched to its height, keeping their
				// width; taller ones keep their own height.
				if (v.getMeasuredHeight() < maxHeight) {
					v.measure(MeasureSpec.makeMeasureSpec(v.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
				}
			}
			
			// The width is always the spec size, whatever the spec mode.
			setMeasuredDimension(availableWidth, maxHeight + HEADER_Y_PADDING);
		}
		//////////////////////////////////////////////
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int myWidth = getMeasuredWidth();
		int myHeight = getMeasuredHeight() - HEADER_Y_PADDING;
		int totalUsedWidth = 0;
		int padding = 0;
		int visibleChildCount = 0;

		// Sum up the widths of the visible buttons
		for(BarButton v : mButtons) {
			// Only VISIBLE children count, so optional buttons hidden by onMeasure free their
			// share.
			if(v.getVisibility() == View.VISIBLE) { totalUsedWidth += v.getMeasuredWidth(); ++visibleChildCount; }	
		}
		for(BarButton v : mOptionalButtons) {
			if(v.getVisibility() == View.VISIBLE) { totalUsedWidth += v.getMeasuredWidth(); ++visibleChildCount; }
		}
		if(mMenu.getVisibility() == View.VISIBLE) { totalUsedWidth += mMenu.getMeasuredWidth(); ++visibleChildCount; }
		
		// Set the initial x
		int x = 0;
		
		// Padding is 0.35 of the minimum size, 15 for a minimum of 44, and only when not compact,
		// on a tablet or in landscape, and when the buttons use under 1 / 1.2 of the width.
		if(!mCompactMode && totalUsedWidth * 1.2 < myWidth) {
			// Add some padding if we're on a tablet or in landscape
			final Context con = getContext();
			boolean tablet = Utils.isTablet(con);
			if(tablet || Utils.isLandscape(con)) {
				padding = (int) (MIN_BUTTON_SIZE *.35f);
			}
		}

		// If padding causes the total used width to exceed myWidth, reduce it
		if (padding != 0 && 
			(visibleChildCount + 1) * padding + totalUsedWidth > myWidth) {
			// Example: width 500, buttons totalling 400 with 6 visible and padding 15 give 7 * 15
			// + 400 = 505 > 500, so padding becomes (500 - 400) / 5 = 20.
			padding = (myWidth - totalUsedWidth) / (visibleChildCount - 1);
		}
		
		// Lay out the children that are pinned left
		int y = (mOnTop) ? 0 : HEADER_Y_PADDING;
		// The padding / 4 inset is added only when more than one primary button is listed, visible
		// or not.
		x += (mButtons.size() > 1) ? (padding / 4) : 0;
		x += mXPadding;
		
		for(BarButton v : mButtons) {
			if(v.getVisibility() == View.VISIBLE) {
				// Bottoms sit at MIN_BUTTON_SIZE + y, not at the bar height; y is HEADER_Y_PADDING
				// for a bottom bar so the top strip stays uncovered.
				v.layout(x, MIN_BUTTON_SIZE + y - v.getMeasuredHeight(), x + v.getMeasuredWidth(), MIN_BUTTON_SIZE + y);
				x += v.getMeasuredWidth() + padding;
			}
		}
		
		// Lay out the filler control, if it exists
		if (mFillerControl != null) {
			// The filler keeps its own height and is bottom-aligned to the bar content area.
			mFillerControl.layout(x, y + myHeight - mFillerControl.getMeasuredHeight(), x + mFillerControl.getMeasuredWidth(), y + myHeight);
			x += mFillerControl.getMeasuredWidth();
		}
		
		// Lay out the right-pinned children
		int mostLeftUsed = x;
		x = myWidth;
		if(mMenu.getVisibility() == View.VISIBLE) {
			// The menu is inset by mXPadding only when enableMenuLandscapePadding(true) was
			// called. It is centered vertically in the content height.
			int fudge = mMenuXPadding ? mXPadding : 0;
			mMenu.layout(x - fudge - mMenu.getMeasuredWidth(), (myHeight - mMenu.getMeasuredHeight()) / 2 + y, x - fudge, (mMenu.getMeasuredHeight() + myHeight) / 2 + y);
			x -= mMenu.getMeasuredWidth() + fudge;
			
		}
		
		// Lay out optional buttons
		int padding2 = padding / 4;
		if (mEvenButtons) {
			int numButtons = 0, totalWidth = 0;
			for(int i = mOptionalButtons.size(); i > 0; --i) {
				final View v = mOptionalButtons.get(i - 1);
				if(v.getVisibility() == View.VISIBLE) {
					numButtons++;
					totalWidth += v.getMeasuredWidth();
				}
			}
			
			// Add even padding
			if (numButtons > 0) {
				// Example: x 700, mostLeftUsed 300 and two 100 wide buttons give free 200 and gaps
				// of 100; x moves to 750, placing buttons at 550 and 350, with 50 at each end.
				int freeWidth = x - mostLeftUsed - totalWidth;
				padding2 = (freeWidth) / numButtons;
				x += padding2 / 2;
			}
		}
		
		// Layout buttons for real
		for(int i = mOptionalButtons.size(); i > 0; --i) {
			final View v = mOptionalButtons.get(i - 1);
			if(v.getVisibility() == View.VISIBLE) {
				x -= v.getMeasuredWidth() + padding2;
				v.layout(x, MIN_BUTTON_SIZE + y - v.getMeasuredHeight(), x + v.getMeasuredWidth(), MIN_BUTTON_SIZE + y);
			}
		} 
	}
	
	//==================================================
	// BarButton
	//==================================================
	public static class BarButton extends Button {
		/**
		 * Opaque tag the bar compares with equals in getOptionalButton.
		 */
		Object mCookie;
		
		/**
		 * When nonzero it forces an EXACTLY width in onMeasure and is the width refitText fits
		 * text into; 0 keeps normal measuring.
		 */
		int mPreferredWidth;

		/**
		 * With mSelectable, sets the icon alpha: 255 when selected or not selectable, 128 when
		 * selectable but unselected. The strip is drawn only when both are true.
		 */
		boolean mSelected;
		boolean mSelectable;
		Paint mPaint;
		Drawable mImageDrawable;
		int mIcon;
		boolean mOnTop;
		/**
		 * Both the side inset and the thickness of the selection strip; the constructor sets it to
		 * 0.
		 */
		int mSelectedMargin;
		ThemePrefs mTheme;
		
		/**
		 * The bar is used only for its context and mOnTop; the button is not added to the bar
		 * here. Minimum sizes are zeroed so Button defaults do not fight the bar's own minimum
		 * size rule.
		 */
		public BarButton(ActionBarEx bar) {
			super (bar.getContext());
			Context con = bar.getContext();
			mOnTop = bar.isOnTop();
			mTheme = ThemePrefs.getInstance(con);
			setBackgroundDrawable(mTheme.getButtonBg());
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			setPadding(0, 0, 0, 0);
			mSelected = false;
			mSelectable = false;
			mIcon = 0;
			mPreferredWidth = 0;
	
			setSingleLine(true);
			setEllipsize(TextUtils.TruncateAt.END);
			setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			setTextColor(mTheme.getColor(ThemePrefs.COLOR_HEADER_ICONS)); // bar text
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			setMinHeight(0);
			setMinimumHeight(0);
			setMinWidth(0);
			setMinimumWidth(0);
	
			mPaint = new Paint();
			mPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_HEADER_SEPARATORS)); // bar separator
			mSelectedMargin = 0;
		}
		
		//------------------------------------------------------------
		// Public Methods
		//------------------------------------------------------------
		public Object getCookie() {
			return mCookie;
		}
		
		public void setCookie(Object cookie) {
			mCookie = cookie;
		}
		
		public void setPreferredWidth(int width) {
			mPreferredWidth = width;
		}
		
		/**
		 * An id of 0 clears the icon.
		 */
		public void setIcon(int icon) {
			mIcon = icon;
			updateDrawable();
		}

		/**
		 * Starting from a scaled 16, the size drops by 0.5 until the wrapped layout is shorter
		 * than a scaled 44 or the size reaches 2; a start of 32 takes at most 60 steps. The result
		 * is set in px because it is already scaled.
		 */
		private void refitText(CharSequence text, int textWidth)
		{
		    if (textWidth > 0) {
		        int availableWidth = textWidth - this.getPaddingLeft()
		                - this.getPaddingRight();
		        Paint testPaint = new Paint();
		        testPaint.set(this.getPaint());

		        int availableHeight = Utils.scale(this.getContext(), 44.0f);

		        // Shrink the text in half steps until its layout is lower than the available height
		        float size = Utils.scaleFloat(this.getContext(), 16.0f);
		        float increment = 0.5f;
		        float minSize = 2;

		        StaticLayout layout;
		        while (size > minSize) {
		            testPaint.setTextSize(size);
		    		layout = new StaticLayout(text, new TextPaint(testPaint), availableWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);

			        int height = layout.getHeight();
		            if (height < availableHeight) {
		                break;
		            }
		
		            size -= increment;
		        }
		        
		        // Use the new size
		        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		    }
		}

		/**
		 * Text is refitted only when a preferred width is set; otherwise the current text size is
		 * kept.
		 */
		public void setFittedText(CharSequence text) {
			setText(text);
			if(mPreferredWidth != 0) {
				refitText(text, mPreferredWidth);
			}
		}
		
		public void setActive(boolean active) {
			mSelected = active;
			updateDrawable();
		}
		
		public boolean isActive() { return mSelected; }
		
		public void setSelectable(boolean selectable) {
			mSelectable = selectable;
		}
		
		/**
		 * The drawable is rebuilt on each call so alpha and tint follow the current state.
		 * btn_today comes from Utils.getTodayButton instead of a tinted FilteredDrawable.
		 */
		private void updateDrawable() {
			if(mIcon == 0) {
				mImageDrawable = null;
			} else {
				if (mIcon == R.drawable.btn_today)
					mImageDrawable = Utils.getTodayButton(getContext(), 16);
				else
					mImageDrawable = new FilteredDrawable(getContext(), mIcon, mTheme.getColor(ThemePrefs.COLOR_HEADER_ICONS));
				mImageDrawable.setAlpha((mSelected || !mSelectable) ? 255 : 128);
				invalidate();
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// The background and text are drawn first, then the strip and the icon on top.
			super.onDraw(canvas);
			
			if (mSelected && mSelectable) {
				if(mOnTop) {
					canvas.drawRect(mSelectedMargin, getMeasuredHeight() - (mSelectedMargin), getMeasuredWidth() - mSelectedMargin, getMeasuredHeight(), mPaint);
				} else {
					canvas.drawRect(mSelectedMargin, 0, getMeasuredWidth() - mSelectedMargin, mSelectedMargin, mPaint);
				}
			}
			if (mImageDrawable != null) {
				// The icon is centered at its intrinsic size: a 24 wide icon in a 48 wide button
				// spans 12 to 36.
				mImageDrawable.setBounds((getMeasuredWidth() - mImageDrawable.getIntrinsicWidth()) / 2, (getMeasuredHeight() - mImageDrawable.getIntrinsicHeight()) / 2, (getMeasuredWidth() + mImageDrawable.getIntrinsicWidth()) / 2, (getMeasuredHeight() + mImageDrawable.getIntrinsicHeight()) / 2);
				mImageDrawable.draw(canvas);
			}			
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Only the width spec is replaced; the height spec from the bar passes through
			// unchanged.
			super.onMeasure(mPreferredWidth != 0 ? MeasureSpec.makeMeasureSpec(mPreferredWidth, MeasureSpec.EXACTLY) : widthMeasureSpec, heightMeasureSpec);
		}
	}
}
