/*
 * Edits one smart group row and writes it back through the content resolver. onCreate loads its
 * _id, title and predicate using the intent's "rowId" extra. initAdapter splits the stored
 * predicate into two virtual keys: a value edited by a checkbox and the remaining rule edited by a
 * button row. doSave joins the two virtual keys back into a single predicate, then inserts or
 * updates the row and triggers a sync. The rule button opens SmartGroupRuleConfigureActivity with
 * request code 119 and stores the returned "rule" extra in the entity. Every lifecycle callback
 * also hands off to Kiwi.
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
import net.ixsaza.pi3.actions.ActionSmartGroup;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.sg.SmartGroupRuleConfigureActivity;
import net.ixsaza.pi3.data.model.ModelSmartGroup;
import net.ixsaza.pi3.mainview.editors.initializers.CheckBoxInitializer;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class SmartGroupEditorActivity extends BaseEditorActivity {

	/**
	 * Key used only in the editing model, never written as a column; doSave passes its value and
	 * VIRTUAL_PREDICATE_OTHER's to ModelSmartGroup.assemblePredicates to rebuild "predicate".
	 */
	private static final String VIRTUAL_PREDICATE_COMP = "virtualPredicateComp";
	private static final String VIRTUAL_PREDICATE_OTHER = "virtualPredicateOther";
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		
		return new PopupEngine.BasicMenuListener() {

			@Override
			public void itemSelected(int id) {
				
				switch (id) {
				// 7005 is the id that initAdapter pairs with R.string.menu_delete; any other id is
				// ignored.
				case 7005:
					ActionSmartGroup.delete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
					break;
				}
				
			}
			
		};
		
	}
	
	/**
	 * Runs inside onCreate before Kiwi.onCreate; when savedInstanceState is non-null no row is
	 * read and initAdapter is not called from here.
	 */
	private void onCreateSmartGroupEditorActivity(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);		
        
        if (savedInstanceState == null) {
    
		    // A missing "rowId" extra falls back to 0L.
		    ParcelableEntity entity  = PIContractUtils.getSmartGroup(this,
        			new String[] {"_id",
    				                          "title",
    				                          "predicate"},
    				        getIntent().getLongExtra("rowId", 0L));
		    initAdapter(entity);
		
			// The snapshot is taken after initAdapter has added the virtual predicate keys, so the
			// baseline and the live entity share the same key set.
			mInitialEntity  = new ParcelableEntity(mAdapter.getEntity());  // saved for tracking changes
	
        }
	    
	}
	
	@Override
	protected void initAdapter(ParcelableEntity entity) {
		
		ContentValues model    = entity.getEntityValues();
		
		// check for virtual predicate fields
		if ((!model.containsKey(VIRTUAL_PREDICATE_COMP)) || (!model.containsKey(VIRTUAL_PREDICATE_OTHER))) {

			// Both keys are recomputed if either is absent; when both are already present they are
			// kept, so edited values are not replaced by the stored predicate.
			String predicate   = model.getAsString("predicate");
			model.put(VIRTUAL_PREDICATE_COMP, ModelSmartGroup.getCompPredicate(predicate));
			model.put(VIRTUAL_PREDICATE_OTHER, ModelSmartGroup.getOtherPredicate(predicate));
			
		}
		
	    mAdapter                = new SmartGroupEditorAdapter(entity);
	    
	    initViews();
	    
	    // A new group gets no menu, and an existing one gets a single delete entry whose id 7005
	    // the menu listener handles.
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
	
	/**
	 * Returns a string resource id as the error, or 0 for valid; TextUtils.isEmpty rejects both a
	 * null and an empty title, while a title of only spaces passes.
	 */
	@Override
	protected int verify(ParcelableEntity entity) {
		
		if (TextUtils.isEmpty(entity.getEntityValues().getAsString("title"))) {
			return R.string.error_tag_title_empty;
		}
		
		return 0;
		
	}
	
	/**
	 * A fresh ContentValues holds only title and predicate, so _id and the two virtual keys never
	 * reach the provider.
	 */
	@Override
	protected void doSave(ParcelableEntity entity) {
		
		ContentValues model    = entity.getEntityValues();
		
		ContentValues values   = new ContentValues();
		values.put("title", model.getAsString("title"));
		
		// The value is unboxed to int, so the virtual key must hold something getAsInteger can
		// convert.
		int comp               = model.getAsInteger(VIRTUAL_PREDICATE_COMP);
		String other           = model.getAsString(VIRTUAL_PREDICATE_OTHER);
		values.put("predicate", ModelSmartGroup.assemblePredicates(comp, other));
		
		ContentResolver r      = getContentResolver();

		// A null _id means insert on the base URI; otherwise the id is appended as a path segment
		// (an _id of 42 updates CONTENT_URI/42).
		if (model.get("_id") == null) {
			
			r.insert(PIContract.PISmartGroups.CONTENT_URI, values);
			
		} else {
			
			r.update(PIContract.PISmartGroups.CONTENT_URI.buildUpon().appendPath(model.getAsString("_id")).build(), values, null, null);
			
		}
		
	    // Sync runs after either the insert or the update, with the selection string
	    // "account_type=1".
	    Sync.triggerSync(this, "account_type=1");
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi sees each result first; only results it does not consume reach the base class,
		// including the rule screen's request 119.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		// Base setup and data loading finish before Kiwi.onCreate is called.
		onCreateSmartGroupEditorActivity(bundle);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Kiwi supplies the dialog for ids it recognises; a null return falls back to the base
		// class.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle bundle) {
		// Only the id is passed to Kiwi; the bundle is used only by the fallback.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id, bundle);
	}

	@Override
	public void onDestroy() {
		// In this and the following callbacks, Kiwi is called after the base class.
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
	
    /**
     * Builds the rows in order: the title, the checkbox on the comp key, a row with neither label
     * nor key, and the rule button.
     */
    class SmartGroupEditorAdapter extends BaseEditorAdapter{

		public SmartGroupEditorAdapter(ParcelableEntity entity) {
			
			super(SmartGroupEditorActivity.this, entity);
			
	        mFields.add(new FieldInfo(getString(R.string.label_title), "title", 0));
	        
	        FieldInfo fi = new FieldInfo(getString(R.string.label_include_completed), VIRTUAL_PREDICATE_COMP, 1);
	        fi.setCustomInitializer(new CheckBoxInitializer(SmartGroupEditorActivity.this));
	        mFields.add(fi);
	        
	        // This row has a null label and key and a third argument of 2, so it edits no model
	        // value.
	        mFields.add(new FieldInfo(null, null, 2));
	        fi = new FieldInfo(getString(R.string.label_rule), VIRTUAL_PREDICATE_OTHER, 1);
	        fi.setCustomInitializer(new BasicCustomInitializer() {

				@Override
				public void init(Object view, FieldInfo info) {

					// Shows the stored rule as text from formatDisplayRule and clears all four
					// compound drawables on the value view.
					ButtonFieldView bfv = (ButtonFieldView)view;
					ContentValues model      = bfv.getModel();
                	String predicate         = model.getAsString(VIRTUAL_PREDICATE_OTHER);
	                bfv.mValue.setText(ModelSmartGroup.formatDisplayRule(SmartGroupEditorActivity.this, predicate));					
	                bfv.mValue.setCompoundDrawables(null, null, null, null);
					
				}

				@Override
				public void onClick(Object view) {

					// handle click for button field view
					ButtonFieldView bfv = (ButtonFieldView)view;
					ContentValues model      = bfv.getModel();
					Intent i = new Intent(SmartGroupEditorActivity.this, SmartGroupRuleConfigureActivity.class);
					// The field key, which here is VIRTUAL_PREDICATE_OTHER, is sent as "cookie"
					// together with the current rule.
					i.putExtra("cookie", (String)bfv.mInfo.mKey);
					i.putExtra("rule", model.getAsString(VIRTUAL_PREDICATE_OTHER));
					SmartGroupEditorActivity.this.startActivityForResult(i, 119);
					
				}

				@Override
				public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras) {

					// Storing the returned rule and calling notifyDataSetChanged lets init redraw
					// the button text from the new value.
					entity.getEntityValues().put(VIRTUAL_PREDICATE_OTHER, extras.getString("rule"));
					notifyDataSetChanged();
					
				}
	        	
	        });
	        mFields.add(fi);
	        
		}
    	
    } 
    
}
