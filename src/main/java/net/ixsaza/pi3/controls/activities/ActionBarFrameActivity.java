/*
 * Same themed screen with an action bar as the scrolling variant, built on ActivityWithLoader.
 * Here the area beside the bar is a FrameLayout, so children stack on top of each other instead of
 * scrolling. onCreate picks the theme, wraps the root for PopupEngine, and adds the bar, the
 * container and the shadow in that order. The Menu key opens the bar's menu, and Back goes to
 * popups first.
 */
package net.ixsaza.pi3.controls.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.ShadowView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public abstract class ActionBarFrameActivity extends ActivityWithLoader {

	public static final int ID_ACTION_BAR = 10000;
	
	public ActionBarEx mActionBar;
	protected View mContentView;
	public RelativeLayout mMainLayout;
	protected FrameLayout mContainer;

	/**
	 * Returns the PopupEngine wrapper that is the content view; code outside the class can use it
	 * to reach the popup layer.
	 */
	public View getPopupWrapper() {
		return mContentView;
	}
	
    @Override 
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

		ThemePrefs theme = ThemePrefs.getInstance(this);
		
		// With appDarkBgFix the dark base theme is always used; otherwise ThemePrefs decides
		// between light and dark. The family is chosen by API level and whether the device is a
		// Kindle.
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
		
		// This must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mMainLayout = new RelativeLayout(this);
		
    	mContentView = PopupEngine.wrapContentView(mMainLayout);
    	setContentView(mContentView);
		
    	// A preference value of 0 puts the bar at the top.
    	boolean actionOnTop = Prefs.getInstance(this).getInt("abActionBarPos") == 0;
		
		mActionBar = new ActionBarEx(this, mContentView, actionOnTop, prepareMenuListener());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		mActionBar.setLayoutParams(rlp);
		mActionBar.setId(ID_ACTION_BAR);
		mMainLayout.addView(mActionBar);
		
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// The container is anchored to the bar by ID_ACTION_BAR and stretches to the far edge of
		// the parent.
		rlp.addRule(mActionBar.isOnTop() ? RelativeLayout.BELOW : RelativeLayout.ABOVE, ID_ACTION_BAR);
		rlp.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		
		mContainer = new FrameLayout(this);
		mContainer.setLayoutParams(rlp);
		mContainer.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		mMainLayout.addView(mContainer);
		
		ShadowView shadow = new ShadowView(this, actionOnTop ? ShadowView.Direction.TOP_TO_BOTTOM : ShadowView.Direction.BOTTOM_TO_TOP);
		shadow.setupRelativeLayoutParams(ID_ACTION_BAR);
		// It is added after the container so the shadow overlaps the container's edge next to the
		// bar.
		mMainLayout.addView(shadow);
    }
    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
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
		// Back is consumed only when a popup container exists and handles it.
		return container != null && container.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		if (!processBackButton()) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Called during onCreate before any subclass fields are set, so the listener must not rely on
	 * state that a subclass sets up later.
	 */
	protected abstract PopupEngine.MenuListener prepareMenuListener();

}
