/*
 * Preference file for trigger widgets that holds, per widget id, the chosen view id and the
 * show-label flag, through the inherited BasePrefs setters.
 */
package net.ixsaza.pi3.widget.trigger;

import android.content.Context;

import net.ixsaza.pi3.prefs.BasePrefs;

public class TriggerWidgetPrefs extends BasePrefs {
	
	// file name to hold preferences
	public static final String MAIN_PREFS_FILE = "net.ixsaza.pir.widget.trigger.TriggerWidgetPrefs";
	
	public static final String SHOW_LABEL = "showLabel";
	public static final String SELECTED_VIEW = "selectedView";

	private static TriggerWidgetPrefs mSingleton;
	/**
	 * Built on the first call; later calls return that same instance whatever Context they pass.
	 */
	public static TriggerWidgetPrefs getInstance(Context ctx) { if (mSingleton == null) mSingleton = new TriggerWidgetPrefs(ctx); return mSingleton; }
	private TriggerWidgetPrefs(Context ctx) { super(ctx, MAIN_PREFS_FILE); }
	@Override
	public synchronized void setDefaultsOverride() { }
}
