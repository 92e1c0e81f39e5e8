/*
 * Edits one tag row, covering its title, color and icon, and writes it back through the content
 * resolver. onCreate loads the row using the intent's "rowId" extra. initAdapter gives the tag a
 * color if it has none, builds the three-row adapter and sets the menu. verify requires a title,
 * and doSave copies the three columns, inserts or updates the row, then triggers a sync. The
 * delete menu entry and every lifecycle hand-off to Kiwi follow the same pattern as the smart
 * group editor.
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.android.Kiwi;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionTag;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.initializers.ColorInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IconInitializer;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class TagEditorActivity extends BaseEditorActivity {
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		
		return new PopupEngine.BasicMenuListener() {

			@Override
			public void itemSelected(int id) {
				
				switch (id) {
				// 7005 matches the delete entry that initAdapter registers for existing tags; any
				// other id is ignored.
				case 7005:
					ActionTag.delete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
					break;
				}
				
			}
			
		};
		
	}
	
	private void onCreateTagEditorActivity(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);		

        // A restored activity skips this load and the initAdapter call.
        if (savedInstanceState == null) {
    
		    // A missing "rowId" extra falls back to 0L.
		    ParcelableEntity entity  = PIContractUtils.getTag(this,
    				        new String[] {"_id",
    				                      "tag_title",
    				                      "tag_color",
    				                      "tag_icon"},
    				        getIntent().getLongExtra("rowId", 0L));
		    initAdapter(entity);
	
			// The snapshot is taken after initAdapter may have filled in tag_color, so an assigned
			// color alone does not count as a change.
			mInitialEntity  = new ParcelableEntity(mAdapter.getEntity());  // saved for tracking changes
	
        }
	    
	}
	
	@Override
	protected void initAdapter(ParcelableEntity entity) {
		
		ContentValues model    = entity.getEntityValues();
		
		// Only a null color is replaced; Utils.getNewColor receives the tags URI and the column
		// name, and any existing color is kept.
		if (model.get("tag_color") == null) {
			
			// set new color
			model.put("tag_color", Utils.getNewColor(this, PIContract.PITags.CONTENT_URI, "tag_color"));
			
		}
		
	    mAdapter                = new TagEditorAdapter(entity);
	    
	    initViews();
	    
	    // A new tag hides the menu; an existing tag gets a single delete entry.
	    if (isNew()) {
	    	
	    	mActionBar.hideMenu();
	    	
	    } else {
	    	
	    	mActionBar.setMenu(new int[] {
	    			R.string.menu_delete
	    		}, new int[] {
	    			7005
	    		});
	    	
	    }
	    
	}
	
	@Override
	protected int verify(ParcelableEntity entity) {
		
		// Rejects a null or empty title by returning its string resource id; 0 means valid.
		if (TextUtils.isEmpty(entity.getEntityValues().getAsString("tag_title"))) {
			return R.string.error_tag_title_empty;
		}
		
		return 0;
		
	}
	
	@Override
	protected void doSave(ParcelableEntity entity) {
		
		ContentValues model    = entity.getEntityValues();
		
		// Only the three editable columns are copied, so _id is never part of the written values.
		ContentValues values   = new ContentValues();
		values.put("tag_title", model.getAsString("tag_title"));
		values.put("tag_color", model.getAsInteger("tag_color"));
		values.put("tag_icon", model.getAsString("tag_icon"));
		
		ContentResolver r      = getContentResolver();

		// A null _id inserts; otherwise the update URI is CONTENT_URI with the id appended as a
		// path segment.
		if (model.get("_id") == null) {
			
			r.insert(PIContract.PITags.CONTENT_URI, values);
			
		} else {
			
			r.update(PIContract.PITags.CONTENT_URI.buildUpon().appendPath(model.getAsString("_id")).build(), values, null, null);
			
		}
		
	    // The selection string "account_type!=0" differs from the smart group editor's
	    // "account_type=1".
	    Sync.triggerSync(this, "account_type!=0");
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi may consume a result first; only the rest reach the base class.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		onCreateTagEditorActivity(bundle);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// A null dialog from Kiwi falls back to the base implementation.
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
		// Kiwi runs after the base class here and in each lifecycle callback below.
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
	
    class TagEditorAdapter extends BaseEditorAdapter{

		public TagEditorAdapter(ParcelableEntity entity) {
			
			super(TagEditorActivity.this, entity);
			
	        mFields.add(new FieldInfo(getString(R.string.label_title), "tag_title", 0));
	        
	        FieldInfo fi = new FieldInfo(getString(R.string.label_color), "tag_color", 1);
	        // Unlike the theme editor's color rows, this initializer is built with
	        // setAllowNone(true).
	        fi.setCustomInitializer(new ColorInitializer().setAllowNone(true));
	        mFields.add(fi);
	        
	        fi = new FieldInfo(getString(R.string.label_icon), "tag_icon", 1);
	        fi.setCustomInitializer(new IconInitializer());
	        mFields.add(fi);
	        
		}
    	
    } 
    
}
