/*
 * Shows a list for choosing files, with the current path saved under "filePath". On a fresh start,
 * the launching intent's extras go to restoreFromBundle. After recreation, onRestoreInstanceState
 * passes it the saved state, so one method handles both routes.
 */
package net.ixsaza.pi3.controls.activities;

import android.os.Bundle;

import net.ixsaza.pi3.controls.PopupEngine;

public class FileSelectionActivity extends ActionBarListActivity {

	String mCurPath;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When saved state exists, it is skipped here because onRestoreInstanceState restores it
		// later.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			restoreFromBundle(extras);
		}
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		restoreFromBundle(state);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("filePath", mCurPath);
        
        super.onSaveInstanceState(outState);
    }
	
	private void restoreFromBundle(Bundle extras) {
	}

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		// Returns null, so the action bar is built with no menu listener.
		return null;
	}

}
