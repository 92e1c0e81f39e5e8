package net.ixsaza.pi3.prefs;

import android.content.Context;
import android.graphics.Color;

import java.util.Collection;

import net.ixsaza.pi3.shared.Utils;

/**
 * Hold and manage color preferences.
 */
public class AccountColorPrefs extends BasePrefs {
	// prefs file
	public static final String ACCOUNT_PREFS_FILE = "net.ixsaza.pi3.AccountColorPrefs";
	
	// singleton
	static AccountColorPrefs mSingleton;
	/**
	 * Returns the first instance ever made; contexts passed on later calls are ignored.
	 */
	public static AccountColorPrefs getInstance(Context ctx) {
		if (mSingleton == null) {
			mSingleton = new AccountColorPrefs(ctx);
		}
		return mSingleton;
	}
	
	// private constructor
	private AccountColorPrefs(Context ctx) {
		super(ctx, ACCOUNT_PREFS_FILE);
	}

	// public methods
	public int getColor(String accountName, String accountType) {
		int retVal;
		// Key is "name,type"; a null part becomes the text "null", e.g. (null, "x") gives
		// "null,x".
		String key = makeKey(accountName, accountType);
		// The first lookup for an account picks a color and stores it, so later calls return that
		// same color until setColor changes it.
		if (mPrefs.contains(key)) {
			retVal = mPrefs.getInt(key, Color.BLACK);
		} else {
			// pick a standard color based on the colors already stored
			retVal = Utils.getStandardColor((Collection<Integer>) mPrefs.getAll().values());
			
			// store this color as default
			mPrefs.edit().putInt(key, retVal).commit();
		}
		return retVal;
	}
	public void setColor(String accountName, String accountType, int color) {
		mPrefs.edit().putInt(makeKey(accountName, accountType), color).commit();
	}
	
	// private methods
	private String makeKey(String accountName, String accountType) {
		return new StringBuilder(String.valueOf(accountName)).append(",").append(accountType).toString();
	}
}
