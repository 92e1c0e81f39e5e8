/*
 * Backs a settings row with a boolean pref. The two check icons are tinted once at construction,
 * and each redraw reads the pref afresh to pick one of them. A tap writes the inverse and then
 * reports the change through valueChanged, so any relaunch flag follows the stored value.
 */
package net.ixsaza.pi3.settings.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * A boolean pref shown as a check mark on the right. A tap inverts the stored value.
 */
public class InitializerCheckBox extends SettingInitializer {
	Prefs mPrefs;
	String mKey;
	Drawable mCheckOn;
	Drawable mCheckOff;

	public InitializerCheckBox(Prefs prefs, String key) {
		mPrefs = prefs;
		mKey = key;
		// Both icons are built up front, so getRightDrawable only chooses between them and never
		// tints on a redraw.
		mCheckOn = Utils.getColoredIcon(prefs.mCtx, R.drawable.btn_check_on, ThemePrefs.COLOR_TEXT);
		mCheckOff = Utils.getColoredIcon(prefs.mCtx, R.drawable.btn_check_off, ThemePrefs.COLOR_TEXT);
	}

	@Override
	public CharSequence getValue() {
		return null;
	}

	@Override
	public Drawable getRightDrawable() {
		return mPrefs.getBoolean(mKey) ? mCheckOn : mCheckOff;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public boolean getRightPriority() {
		return false;
	}

	@Override
	public boolean isInMenuTrigger(View view, int x, int y) {
		return false;
	}

	@Override
	public void onTap(Context ctx, GroupedListAdapter adapter) {
		mPrefs.setBoolean(mKey, !mPrefs.getBoolean(mKey));
		// No adapter refresh is made here, because the write happens within the tap and the list
		// redraws when the tap ends.
		valueChanged();
	}
}
