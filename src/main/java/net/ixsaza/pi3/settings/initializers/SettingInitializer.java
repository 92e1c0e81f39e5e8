package net.ixsaza.pi3.settings.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.settings.SettingsActivity;

/**
 * The cookie of a settings row or group header. It supplies the value shown on the right of the
 * row and acts on a tap. Subclasses call valueChanged after each write to the prefs.
 */
public abstract class SettingInitializer {
	SettingsActivity mRelaunchParent;

	public abstract CharSequence getValue();

	public abstract Drawable getRightDrawable();

	public abstract boolean isEnabled();

	public abstract boolean isSelectable();

	public abstract boolean getRightPriority();

	public abstract boolean isInMenuTrigger(View view, int x, int y);

	public abstract void onTap(Context ctx, GroupedListAdapter adapter);

	/**
	 * Once set, every change of this setting marks the settings screen as needing a relaunch of
	 * its caller. Returns this so it can be chained on the constructor.
	 */
	public SettingInitializer setNeedsRelaunch(SettingsActivity parent) {
		mRelaunchParent = parent;
		return this;
	}

	protected void valueChanged() {
		if (mRelaunchParent != null)
			mRelaunchParent.setNeedsRelaunch();
	}
}
