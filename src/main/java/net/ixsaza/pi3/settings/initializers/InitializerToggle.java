package net.ixsaza.pi3.settings.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;

/**
 * An int pref holding an index into labelIds. Each tap moves to the next label, and the last
 * wraps round to the first.
 */
public class InitializerToggle extends SettingInitializer {
	Prefs mPrefs;
	String mKey;
	int[] mLabelIds;

	public InitializerToggle(Prefs prefs, String key, int[] labelIds) {
		mPrefs = prefs;
		mKey = key;
		mLabelIds = labelIds;
	}

	@Override
	public CharSequence getValue() {
		return mPrefs.mCtx.getText(mLabelIds[mPrefs.getInt(mKey)]);
	}

	@Override
	public Drawable getRightDrawable() {
		return null;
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
		mPrefs.setInt(mKey, (mPrefs.getInt(mKey) + 1) % mLabelIds.length);
		valueChanged();
	}
}
