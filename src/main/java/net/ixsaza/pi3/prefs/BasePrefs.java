/*
 * Keeps one SharedPreferences file, opened in multi-process mode, behind typed getters and
 * setters, and a defaults pass that subclasses fill in. The constructor and reset() both run
 * prepareDefaults, then the setDefaultsOverride hook, then commitDefaults. Setters commit right
 * away and skip empty keys. Getters fall back to false, 0 or "" for missing keys. Indexed variants
 * add "_index_" and the index to the key, while int arrays use separate keys path_0, path_1 and so
 * on, read until the first missing one.
 */
package net.ixsaza.pi3.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

public class BasePrefs {
	// vars
	public Context mCtx;
	public SharedPreferences mPrefs;
	/**
	 * Editor shared by the defaults pass; it is null until prepareDefaults runs, so setDefault*
	 * calls made outside setDefaults hit null whenever their key is absent.
	 */
	SharedPreferences.Editor mDefaultsEdit;
	
	// constants
	private static final String INDEX = "_index_";
	
	// protected constructor
	protected BasePrefs(Context ctx, String pref_file) {
		// Storing the application context means a long-lived singleton does not hold on to the
		// Activity or Service that was passed in.
		mCtx = ctx.getApplicationContext();
		mPrefs = ctx.getSharedPreferences(pref_file, Context.MODE_MULTI_PROCESS);
		
		// This runs inside the base constructor, so a subclass's setDefaultsOverride executes
		// before that subclass's own constructor body and field initializers.
		setDefaults();
	}
	
	// defaults
	private final void setDefaults() {
		// The order is required: the editor must exist before the hook queues values into it, and
		// the commit must come after the hook so all queued defaults are written in one commit.
		prepareDefaults();
		setDefaultsOverride();
		commitDefaults();
	}
	
	public void reset() {
		// Every key is removed, not only the defaulted ones; setDefaults then restores just the
		// keys the hook seeds, and all other values stay gone.
		mPrefs.edit().clear().commit();
		setDefaults();
	}
	
	public synchronized void setDefaultsOverride() {
		// override this method to set defaults
	}

	public void prepareDefaults() {
		mDefaultsEdit = mPrefs.edit();
	}
	public void commitDefaults() {
		mDefaultsEdit.commit();
	}

	/**
	 * The check looks at committed values, not at pending edits, so a user-set value is never
	 * overwritten, and if one pass queues the same key twice the later put wins.
	 */
	public void setDefaultBoolean(String key, boolean value) {
		if (!mPrefs.contains(key)) mDefaultsEdit.putBoolean(key, value);
	}
	public void setDefaultFloat(String key, float value) {
		if (!mPrefs.contains(key)) mDefaultsEdit.putFloat(key, value);
	}
	public void setDefaultInt(String key, int value) {
		if (!mPrefs.contains(key)) mDefaultsEdit.putInt(key, value);
	}
	public void setDefaultLong(String key, long value) {
		if (!mPrefs.contains(key)) mDefaultsEdit.putLong(key, value);
	}
	public void setDefaultString(String key, String value) {
		if (!mPrefs.contains(key)) mDefaultsEdit.putString(key, value);
	}
	/**
	 * Example: setDefaultBoolean("shown", 3, true) seeds the key "shown_index_3", the same key
	 * that getBoolean("shown", 3) reads.
	 */
	public void setDefaultBoolean(String key, int index, boolean value) {
		setDefaultBoolean(key + INDEX + index, value);
	}
	public void setDefaultFloat(String key, int index, float value) {
		setDefaultFloat(key + INDEX + index, value);
	}
	public void setDefaultInt(String key, int index, int value) {
		setDefaultInt(key + INDEX + index, value);
	}
	public void setDefaultLong(String key, int index, long value) {
		setDefaultLong(key + INDEX + index, value);
	}
	public void setDefaultString(String key, int index, String value) {
		setDefaultString(key + INDEX + index, value);
	}

	public void setBoolean(String key, boolean value) {
		// A null or empty key is silently ignored; otherwise each call opens its own editor and
		// commits synchronously.
		if (!TextUtils.isEmpty(key)) {
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putBoolean(key, value);
			edit.commit();
		}
	}
	public void setFloat(String key, float value) {
		if (!TextUtils.isEmpty(key)) {
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putFloat(key, value);
			edit.commit();
		}
	}
	public void setInt(String key, int value) {
		if (!TextUtils.isEmpty(key)) {
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putInt(key, value);
			edit.commit();
		}
	}
	public void setLong(String key, long value) {
		if (!TextUtils.isEmpty(key)) {
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putLong(key, value);
			edit.commit();
		}
	}
	public void setString(String key, String value) {
		if (!TextUtils.isEmpty(key)) {
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putString(key, value);
			edit.commit();
		}
	}
	public void setBoolean(String key, int index, boolean value) {
		setBoolean(key + INDEX + index, value);
	}
	public void setFloat(String key, int index, float value) {
		setFloat(key + INDEX + index, value);
	}
	public void setInt(String key, int index, int value) {
		setInt(key + INDEX + index, value);
	}
	public void setLong(String key, int index, long value) {
		setLong(key + INDEX + index, value);
	}
	public void setString(String key, int index, String value) {
		setString(key + INDEX + index, value);
	}
	public boolean containsKey(String key) {
		return mPrefs.contains(key);
	}
	/**
	 * These defaults apply only when a key is missing; SharedPreferences throws ClassCastException
	 * if the key holds a value of another type.
	 */
	public boolean getBoolean(String key) {
		return mPrefs.getBoolean(key, false);
	}
	public float getFloat(String key) {
		return mPrefs.getFloat(key, 0f);
	}
	public int getInt(String key) {
		return mPrefs.getInt(key, 0);
	}
	public long getLong(String key) {
		return mPrefs.getLong(key, 0);
	}
	public String getString(String key) {
		return mPrefs.getString(key, "");
	}
	public boolean getBoolean(String key, int index) {
		return getBoolean(key + INDEX + index);
	}
	public float getFloat(String key, int index) {
		return getFloat(key + INDEX + index);
	}
	public int getInt(String key, int index) {
		return getInt(key + INDEX + index);
	}
	public long getLong(String key, int index) {
		return getLong(key + INDEX + index);
	}
	public String getString(String key, int index) {
		return getString(key + INDEX + index);
	}
	public ArrayList<Integer> getIntArrayList(String path) {
		ArrayList<Integer> ret_val = new ArrayList<>();
		
		// read ints into array list
		int i = 0;
		// Reading stops at the first missing index, so with path_0, path_1 and path_3 stored the
		// result holds two values. The separator is "_", not INDEX, so these keys never collide
		// with the indexed setters.
		while (mPrefs.contains(path + "_" + i)) {
			ret_val.add(mPrefs.getInt(path + "_" + i, 0));
			++i;
		}
		
		return ret_val;
	}
	public int[] getIntArray(String path) {
		// convert from ArrayList<Integer> to int[]
		ArrayList<Integer> list = getIntArrayList(path);
		int[] ret_val = new int[list.size()];
		for (int i = 0; i < list.size(); ++i) ret_val[i] = list.get(i).intValue();
		
		return ret_val;
	}
	public boolean isIntArrayEmpty(String path) {
		ArrayList<Integer> list = getIntArrayList(path);
		return list.isEmpty();
	}
	public void setIntArrayList(String path, ArrayList<Integer> values) {
		SharedPreferences.Editor edit = mPrefs.edit();

		// delete previous entries
		int i = 0;
		// The scan reads committed values, so it removes every old contiguous entry. In the editor
		// a later put on the same key replaces its queued remove: shrinking from 5 values to 3
		// rewrites path_0 to path_2 and drops path_3 and path_4.
		while (mPrefs.contains(path + "_" + i)) {
			edit.remove(path + "_" + i);
			++i;
		}
		
		for (i = 0; i < values.size(); ++i) {
			edit.putInt(path + "_" + i, values.get(i).intValue());
		}
		
		// One commit writes the removals and the new values together, so readers never see a
		// half-written array.
		edit.commit();
	}
}
