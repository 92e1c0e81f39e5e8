/*
 * Edits a context record (title, icon and account) for either tasks or notes, as chosen by the
 * appViewMode preference. onCreate loads the mode and the calendar-to-account map before building
 * the form, because the adapter's calendar query depends on both. verify requires a title and
 * warns about an invisible account. doSave inserts or updates the row through the content
 * resolver, deleting and re-inserting it when the account changed, and then requests a sync.
 * Existing records get a delete menu entry whose id 7005 is handled in prepareMenuListener.
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContext;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.mainview.editors.initializers.IconInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IdValueInitializer;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class ContextEditorActivity extends BaseEditorActivity {
    
    // #) ADAPTER CLASS ----------------------------------------------------------------------------
    
    class ContextEditorAdapter extends BaseEditorAdapter {
        /**
         * The account row lists visible calendars of the current item type, plus the calendar of
         * the model's own account even when it is hidden, so the current choice stays in the list.
         */
        public ContextEditorAdapter(ParcelableEntity model) {
            super(ContextEditorActivity.this, model);
            
            mFields.add(new FieldInfo(getString(R.string.label_title), 
                    "context_title", 0));
            
            ArrayList<ContentValues> valuesTitlesList = new ArrayList<ContentValues>();
			ContentResolver cr = getContentResolver();
            // mCalendarAccounts maps calendar id to account id, and getKeyByValue turns the
            // model's account id back into its calendar id. When nothing maps, the text becomes
            // "_id=null", which matches no row. Rows without a _sync_id sort first, then by name
            // ignoring case.
            Cursor cAccounts = cr.query(PIContract.PICalendars.CONTENT_URI, 
            		new String[] {
            			"_id"
            		,   "calendar_displayName"
            		,   "calendar_color"
            		},  "(item_type=" + (mIsTask? PIContract.PICalendars.ITEM_TYPE_TASK:PIContract.PICalendars.ITEM_TYPE_NOTE)
            		+ ") AND " 
            		+ "("
            		+ "visible" + "=1"            				
        			+ " OR "
        			+ "_id" + "=" 
            		+ mCalendarAccounts.getKeyByValue(
        			model.getEntityValues().getAsLong("context_account_id"))
        			+ ") "
            		, null
            		, "_sync_id IS NOT NULL, " 
            		+ "calendar_displayName COLLATE NOCASE");

        	if (cAccounts != null && cAccounts.moveToFirst()) {
            	do {
            		ContentValues values = new ContentValues();
            		// Each choice stores the account id, not the calendar id, under rowId, because
            		// the field edits context_account_id. For example, calendar row 4 belonging to
            		// account 9 yields rowId 9.
            		values.put("rowId", mCalendarAccounts.get(cAccounts.getLong(0)));
            		values.put("value", cAccounts.getString(1));
            		values.put("color", cAccounts.getInt(2));
            		valuesTitlesList.add(values);
            	} while (cAccounts.moveToNext());
            }
        	// The cursor is closed whether or not it had rows.
        	if (cAccounts != null) {
        		cAccounts.close();
        	}
            
            FieldInfo iconField = new FieldInfo(getString(R.string.label_icon), 
                    "context_icon", 1);
            iconField.setCustomInitializer(new IconInitializer());
            mFields.add(iconField);
            
            FieldInfo accountField = new FieldInfo(getString(R.string.label_account), 
                    "context_account_id", 1, valuesTitlesList);
            accountField.setCustomInitializer(new IdValueInitializer());
            mFields.add(accountField);
        }
    }
    
    // #) MEMBER VARIABLES -------------------------------------------------------------------------
    
    boolean mIsTask;
    /**
     * Maps calendar id to account id for the current item type. It is filled in onCreate before
     * the adapter is built.
     */
    BiMap<Long, Long> mCalendarAccounts;
  
    // #) INITIALIZATION ---------------------------------------------------------------------------
    
    @Override
    protected void initAdapter(ParcelableEntity model) {
        mAdapter = new ContextEditorAdapter(model);
        initViews();
        
		// New records have nothing to delete, so the menu is hidden. Existing ones get a single
		// delete entry.
		if (isNew()) {
            mActionBar.hideMenu();
        } else {
            mActionBar.setMenu(
            	new int[] {
            		R.string.menu_delete
            	},
            	new int[] {
            		7005
            	}
            );
            
        }
    }

    
    @Override
    protected int verify(ParcelableEntity model) {
        int errorMessage = 0;
        ContentValues values = model.getEntityValues(); 
        if (TextUtils.isEmpty(values.getAsString("context_title"))) {
            errorMessage = R.string.error_context_title_empty;
        } else {
        	// The invisible-account case returns a negated resource id, while an empty title
        	// returns a positive one. The title check wins when both apply, and the account check
        	// is skipped.
        	long accountId = values.getAsLong("context_account_id");
            if (!SyncPrefs.isAccountVisible(this, accountId, true)) {
                errorMessage = -R.string.warning_account_invisible;
            }
        }
        
        return errorMessage;
    }

    
    // #) EDITOR LOGIC -----------------------------------------------------------------------------

    @Override
    protected void doSave(ParcelableEntity model) {
        ContentValues modelValues = model.getEntityValues();
        
        ContentResolver cr = getContentResolver();
        
        // For example, a context with _id 12 moved from account 3 to account 7 is deleted and then
        // inserted again under account 7 with a new row id. A new context, which has no _id, skips
        // the delete.
        if (mInitialEntity.getEntityValues().getAsLong("context_account_id").longValue() != 
        			modelValues.getAsLong("context_account_id").longValue()
						&& modelValues.get("_id") != null) {
        	cr.delete(
    			PIContract.PIContexts.CONTENT_URI
    		        .buildUpon()
    		        .appendPath(modelValues.getAsString("_id"))
    		        .build()
		        , null
		        , null);

        	// The account changed: the old row is gone, so insert a new one below.
        	modelValues.putNull("_id");
        }

        // Only these three columns are written. _id is never part of cv, and the account id is
        // stored as a string value.
        ContentValues cv = new ContentValues();
        cv.put("context_title", modelValues.getAsString("context_title"));
        cv.put("context_icon", modelValues.getAsString("context_icon"));
        cv.put("context_account_id", modelValues.getAsString("context_account_id"));

        if (modelValues.get("_id") == null) {
        	cr.insert(
    			PIContract.PIContexts.CONTENT_URI,
    			cv
    		);        	
        } else {
	        cr.update(
        			PIContract.PIContexts.CONTENT_URI
        				.buildUpon()
        				.appendPath(modelValues.getAsString("_id"))
        				.build()
    		    ,	cv
    			,	null
    			, 	null
    		);        	
        }

		// A sync is requested after every save.
		Sync.triggerSync(this, "account_type!=0");
    }

    
    // #) LIFECYCLE HANDLERS -----------------------------------------------------------------------
    
    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener() {
            @Override
            public void itemSelected(int menuId) {
                switch (menuId) {
                    case 7005:
                        // The current form values, not mInitialEntity, identify the record to
                        // delete.
                        ActionContext.delete(getPopupWrapper(), 
                                mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
                        break;
                }
            }
        };
    }
    
    private void onCreateContextEditorActivity(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Prefs prefs = Prefs.getInstance(this);
        // Any appViewMode other than 5 selects task mode.
        mIsTask = prefs.getInt("appViewMode") != 5;

        // This must happen before initAdapter, whose adapter constructor reads both mIsTask and
        // mCalendarAccounts.
        mCalendarAccounts = PIContractUtils.getCalendarAccounts(this, mIsTask);
        
        if (savedInstanceState == null) {
            // A missing extra yields 0.
            long rowId = getIntent().getLongExtra("rowId", 0);
            
            ParcelableEntity model = PIContractUtils.getContext(this, new String[] {
            		"_id", 
            		"context_title",
            		"context_icon",
            		"context_account_id"
            	}, rowId);
                   
            // An empty model means no context is stored for rowId. The form then starts with a
            // default account: the account of the default task or note calendar when it is mapped,
            // otherwise the first account the map yields.
            if (model.getEntityValues().size()==0) {
            	long defaultCalId = prefs.getLong(mIsTask? "defaultTaskCalendar":"defaultNoteCalendar");
            	Long defaultAccountId = mCalendarAccounts.containsKey(defaultCalId)
            			? mCalendarAccounts.get(defaultCalId)
            			: mCalendarAccounts.values().iterator().next();  // Any.
        		model.getEntityValues().put("context_account_id", defaultAccountId);
            }
            
            
            // On recreation none of this runs; only mIsTask and mCalendarAccounts are rebuilt
            // above.
            initAdapter(model);
            // copy the initial model out for later comparision.
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }
    }
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kiwi.onCreate runs after the editor setup. The remaining lifecycle callbacks forward to
		// Kiwi in the same way.
		onCreateContextEditorActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(this);
	}
		

	@Override
	public void onPause() {
 		super.onPause();
		Kiwi.onPause(this);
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
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Kiwi.onDestroy(this);
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Kiwi gets the result first; the base class only sees it when Kiwi returns false.
		if (Kiwi.onActivityResult(this, requestCode, resultCode, intent)) return;
		super.onActivityResult(requestCode, resultCode, intent);
	}	
	
	
	@Override
	public Dialog onCreateDialog(int id) {
		// A dialog from Kiwi wins. A null return falls back to the base class, and in the Bundle
		// overload below the Bundle only reaches that fallback.
		Dialog dlgKiwi = Kiwi.onCreateDialog(this, id);
		if (dlgKiwi != null) return dlgKiwi;
		return super.onCreateDialog(id);
	}
	
	
	@Override
	public Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dlgKiwi = Kiwi.onCreateDialog(this, id);
		if (dlgKiwi != null) return dlgKiwi;
		return super.onCreateDialog(id, bundle);
	}

}
