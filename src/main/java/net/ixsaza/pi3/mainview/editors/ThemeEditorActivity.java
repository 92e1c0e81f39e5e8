/*
 * Edits the theme colors held in Prefs instead of a content provider row. onCreate copies each
 * value in ThemePrefs.ALL_COLORS into an entity, using the constant turned into a string as the
 * key. The adapter shows one color row per constant with that same key, and doSave writes each
 * value back to Prefs under that key. verify accepts every entity, no menu is shown, and lifecycle
 * callbacks hand off to Kiwi.
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.android.Kiwi;

import net.ixsaza.pi3.mainview.editors.initializers.ColorInitializer;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class ThemeEditorActivity extends BaseEditorActivity {
	
	private void onCreateThemeEditorActivity(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);		

        if (savedInstanceState == null) {
    
        	// The entity key and the Prefs key are the same string: c = 3 gives "3" for both.
        	ParcelableEntity entity = new ParcelableEntity();
    	    Prefs p                 = Prefs.getInstance(this);
    	    for (int c : ThemePrefs.ALL_COLORS) {
    	    	
    	    	entity.getEntityValues().put(c+"", p.getInt(c+""));
    	    	
    	    }
	    	
		    initAdapter(entity);
	
			mInitialEntity  = new ParcelableEntity(mAdapter.getEntity());  // saved for tracking changes
	
        }
	    
        // The menu is hidden even when state was restored, because this call sits outside the
        // savedInstanceState check.
        mActionBar.hideMenu();
        
	}
	
	@Override
	protected void initAdapter(ParcelableEntity entity) {
		
	    mAdapter                = new ThemeEditorAdapter(entity);
	    
	    initViews(true);
	    
	}
	
	@Override
	protected int verify(ParcelableEntity entity) {
		
		// Always 0, so any combination of colors is accepted.
		return 0;
		
	}
	
	@Override
	protected void doSave(ParcelableEntity entity) {
		
		ContentValues model    = entity.getEntityValues();
		// Every color in ALL_COLORS is written back, whether changed or not, and no sync is
		// triggered.
		for (int c : ThemePrefs.ALL_COLORS) {
      
			Prefs p                 = Prefs.getInstance(this);
			p.setInt(c+"", model.getAsInteger(c+""));
      	
		}
	    
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		onCreateThemeEditorActivity(bundle);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id, bundle);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}
	
    class ThemeEditorAdapter extends BaseEditorAdapter{

		public ThemeEditorAdapter(ParcelableEntity entity) {
			
			super(ThemeEditorActivity.this, entity);
			
			// Set after super so this adapter always uses the non-tablet setting.
			mIsTablet = false;
	        
			// ALL_COLOR_NAMES is read with the same index, so it must be at least as long as
			// ALL_COLORS and in the same order.
			for (int i = 0; i < ThemePrefs.ALL_COLORS.length; i++) {
			
				FieldInfo fi = new FieldInfo(getString(ThemePrefs.ALL_COLOR_NAMES[i]), ThemePrefs.ALL_COLORS[i]+"", 1);
				fi.setCustomInitializer(new ColorInitializer());
				mFields.add(fi);
			
			}

		}
    	
    } 
    
}
