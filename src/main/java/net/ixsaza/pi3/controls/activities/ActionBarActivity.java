/*
 * Builds a themed screen with an action bar pinned to the top or bottom and a vertical scrolling
 * column filling the rest. In onCreate the theme is chosen from preferences and API level, and the
 * root layout is wrapped by PopupEngine so that popups can sit over it. The action bar, scroller
 * and shadow are then added to that root. The Menu key opens the action bar menu, and Back first
 * goes to an open popup container. Subclasses supply the menu listener and add their views to
 * getContainer().
 */
package net.ixsaza.pi3.controls.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.ShadowView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public abstract class ActionBarActivity extends Activity {

	public static final int ID_ACTION_BAR = 10000;
	
	protected ActionBarEx mActionBar;
	protected View mContentView;
	ScrollView mScroller;
	RelativeLayout mMainLayout;
	protected LinearLayout mContainer;

	public LinearLayout getContainer() {
		return mContainer;
	}
	
	@Override 
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		ThemePrefs theme = ThemePrefs.getInstance(this);
		
		// When appDarkBgFix is set, only the dark base theme is used, whatever the light or dark
		// setting in ThemePrefs. Otherwise the light variant follows ThemePrefs.isLight(). The
		// theme family is DeviceDefault from API 14 (except on Kindle), Holo from API 11, and the
		// classic themes below that.
		if (!Prefs.getInstance(this).getBoolean("appDarkBgFix")) {
			if (Utils.isAPI(14) && !Utils.isKindle())
				setTheme(theme.isLight() ? android.R.style.Theme_DeviceDefault_Light : android.R.style.Theme_DeviceDefault);
			else if (Utils.isAPI(11))
				setTheme(theme.isLight() ? android.R.style.Theme_Holo_Light : android.R.style.Theme_Holo);
			else
				setTheme(theme.isLight() ? android.R.style.Theme_Light : android.R.style.Theme_Black);
		} else {
			if (Utils.isAPI(14) && !Utils.isKindle())
				setTheme(android.R.style.Theme_DeviceDefault);
			else if (Utils.isAPI(11))
				setTheme(android.R.style.Theme_Holo);
			else
				setTheme(android.R.style.Theme_Black);
		}
		
		// Android requires this before setContentView; a call after it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mMainLayout = new RelativeLayout(this);
		
    	// The wrapper, not mMainLayout, becomes the content view. The same wrapper is handed to
    	// ActionBarEx, and processBackButton uses it to find the popup container.
    	mContentView = PopupEngine.wrapContentView(mMainLayout);
    	setContentView(mContentView);
		
    	// A stored value of 0 means top; any other value places the bar at the bottom.
    	boolean actionOnTop = Prefs.getInstance(this).getInt("abActionBarPos") == 0;
		
		mActionBar = new ActionBarEx(this, mContentView, actionOnTop, prepareMenuListener());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		mActionBar.setLayoutParams(rlp);
		// The fixed id lets the scroller and shadow anchor to the bar through RelativeLayout
		// rules.
		mActionBar.setId(ID_ACTION_BAR);
		mMainLayout.addView(mActionBar);

		mScroller = new ScrollView(this) {

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				// Only ACTION_DOWN calls the hook, so one touch makes one call. The event still
				// goes to the normal scrolling code.
				if (ev.getAction() == MotionEvent.ACTION_DOWN)
					onScrollerTap();
				return super.onTouchEvent(ev);
			}
			
		};
		mContainer = new LinearLayout(this);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// The scroller fills the space between the bar and the opposite edge. For a top bar it is
		// placed below ID_ACTION_BAR and down to the parent's bottom.
		rlp.addRule(mActionBar.isOnTop() ? RelativeLayout.BELOW : RelativeLayout.ABOVE, ID_ACTION_BAR);
		rlp.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		
		mScroller.setLayoutParams(rlp);
		mScroller.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		mContainer.setBackgroundColor(Color.TRANSPARENT);
		mMainLayout.addView(mScroller);
		mScroller.addView(mContainer);
		
		// The shadow is added last so it is drawn above the scroller. It falls away from the bar's
		// edge.
		ShadowView shadow = new ShadowView(this, actionOnTop ? ShadowView.Direction.TOP_TO_BOTTOM : ShadowView.Direction.BOTTOM_TO_TOP);
		shadow.setupRelativeLayoutParams(ID_ACTION_BAR);
		mMainLayout.addView(shadow);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // The Menu key is consumed here and returns true; every other key goes to the default
	    // handling.
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	        mActionBar.showMenu();
	    }
	    else {
	        return super.onKeyUp(keyCode, event);
	    }
	    return true;
	}

	protected boolean processBackButton() {
		PopupEngine.PopupContainer container = PopupEngine.getContainerFromWrapper(mContentView);
		// This is true only when a popup container exists and takes the press itself.
		return container != null && container.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		if (!processBackButton()) {
			super.onBackPressed();
		}
	}
	
	protected abstract PopupEngine.MenuListener prepareMenuListener();
		
	/**
	 * Called on each touch-down in the scroller; it does nothing unless a subclass overrides it.
	 */
	protected void onScrollerTap() {}
}
