/*
 * Same themed screen with an action bar as the other variants, on ActivityWithLoader. The content
 * area is a RelativeLayout, so subclasses can position children against each other. onCreate sets
 * the theme, wraps the root in PopupEngine's container, then adds the bar, the content area and a
 * shadow. The Menu key shows the bar's menu, and Back goes to popups before the activity.
 */
package net.ixsaza.pi3.controls.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.ShadowView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public abstract class ActionBarRelativeActivity extends ActivityWithLoader {

	public static final int ID_ACTION_BAR = 10000;
	
	public ActionBarEx mActionBar;
	public View mContentView;
	public RelativeLayout mMainLayout;
	protected RelativeLayout mContainer;

	public View getPopupWrapper() {
		return mContentView;
	}
	
    @Override 
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

		ThemePrefs theme = ThemePrefs.getInstance(this);
		
		// With appDarkBgFix set, the dark theme is used regardless of ThemePrefs. Otherwise
		// isLight() picks the variant within the family chosen by API level.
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
		
		// This has to precede setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mMainLayout = new RelativeLayout(this);
		
    	mContentView = PopupEngine.wrapContentView(mMainLayout);
    	setContentView(mContentView);
		
    	// A value of 0 places the bar at the top; any other value places it at the bottom.
    	boolean actionOnTop = Prefs.getInstance(this).getInt("abActionBarPos") == 0;
		
		mActionBar = new ActionBarEx(this, mContentView, actionOnTop, prepareMenuListener());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		mActionBar.setLayoutParams(rlp);
		mActionBar.setId(ID_ACTION_BAR);
		mMainLayout.addView(mActionBar);
		
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// The content area is laid out against the bar's fixed id so that it never overlaps the
		// bar.
		rlp.addRule(mActionBar.isOnTop() ? RelativeLayout.BELOW : RelativeLayout.ABOVE, ID_ACTION_BAR);
		rlp.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		
		mContainer = new RelativeLayout(this);
		mContainer.setLayoutParams(rlp);
		mContainer.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		mMainLayout.addView(mContainer);
		
		ShadowView shadow = new ShadowView(this, actionOnTop ? ShadowView.Direction.TOP_TO_BOTTOM : ShadowView.Direction.BOTTOM_TO_TOP);
		shadow.setupRelativeLayoutParams(ID_ACTION_BAR);
		// The shadow is added last so it draws over the content's edge by the bar.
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
		// This returns true only if a popup is open and handles the press itself.
		return container != null && container.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		if (!processBackButton()) {
			super.onBackPressed();
		}
	}
	
	protected abstract PopupEngine.MenuListener prepareMenuListener();

}
