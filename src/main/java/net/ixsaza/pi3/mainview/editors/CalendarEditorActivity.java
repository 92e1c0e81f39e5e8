/*
 * Edits one of the app's own calendars. onCreate loads the row named by the "rowId" extra, or
 * starts an empty model for 0, then overlays the cached color and icon and builds the form through
 * initAdapter. verify rejects an empty title. doSave writes through the content resolver,
 * inserting when the model has no _id and updating otherwise, then stores color and icon in
 * CalendarInfoCache keyed by row id and requests a sync. mInitialEntity is copied right after the
 * form is built, and doSave compares the title against it.
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.android.Kiwi;

import java.util.TimeZone;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.mainview.editors.initializers.ColorInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IconInitializer;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class CalendarEditorActivity extends BaseEditorActivity {
    
    // #) TYPES/CONSTANTS --------------------------------------------------------------------------
    
    private static final String KEY_VIRTUAL_ICON = "virtualIcon";
    
    // #) ADAPTER CLASS ----------------------------------------------------------------------------
    
    class CalendarEditorAdapter extends BaseEditorAdapter {
        /**
         * Builds three form rows in display order: title, color and icon. Each FieldInfo pairs a
         * label with a key in the model's values.
         */
        public CalendarEditorAdapter(ParcelableEntity model) {
            super(CalendarEditorActivity.this, model);
            
            mFields.add(new FieldInfo(getString(R.string.label_title), 
                    "calendar_displayName", 0));
            
            FieldInfo colorField = new FieldInfo(getString(R.string.label_color), 
                    "calendar_color", 1);
            colorField.setCustomInitializer(new ColorInitializer());
            mFields.add(colorField);

            // KEY_VIRTUAL_ICON is not a provider column. Its value only travels between
            // CalendarInfoCache and this form: onCreate reads it from the cache, and doSave writes
            // it back there.
            FieldInfo iconField = new FieldInfo(getString(R.string.label_icon), 
                    KEY_VIRTUAL_ICON, 1);
            iconField.setCustomInitializer(new IconInitializer());
            mFields.add(iconField);
        }
    }
    
    // #) INITIALIZATION ---------------------------------------------------------------------------
    
    @Override
    protected void initAdapter(ParcelableEntity model) {
        // The color is filled in before the adapter is built, so the color row starts with a
        // value. Utils.getNewColor is given the calendars URI and the color column to pick it
        // from.
        ContentValues modelValues = model.getEntityValues(); 
        
        // pick a new color when none is set yet.
        if (modelValues.get("calendar_color") == null) {
            modelValues.put("calendar_color", Utils.getNewColor(this, 
                    PIOwnCalendarContract.Calendars.CONTENT_URI, "calendar_color"));
        }

        mAdapter = new CalendarEditorAdapter(model);
        initViews();
    }

    
    /**
     * Returns 0 when the model may be saved, otherwise the string resource of the error. A null or
     * empty display name fails.
     */
    @Override
    protected int verify(ParcelableEntity model) {
        int errorMessage = 0;

        if (TextUtils.isEmpty(model.getEntityValues().
        		getAsString("calendar_displayName"))) {
            errorMessage = R.string.error_calendar_title_empty;
        } 
            
        return errorMessage;
    }

    
    // #) EDITOR LOGIC -----------------------------------------------------------------------------

    @Override
    protected void doSave(ParcelableEntity model) {
        ContentValues modelValues = model.getEntityValues();
        
        boolean saved = false;
        
        // Every insert and update below goes through this URI, which carries the
        // caller_is_syncadapter flag and the model's account name and type as query parameters.
        Uri calendarsUri = PIOwnCalendarContract.Calendars.CONTENT_URI
                .buildUpon()
                .appendQueryParameter("caller_is_syncadapter",
                        "true")
                .appendQueryParameter(
                        "account_name",
                        modelValues.getAsString("account_name"))
                .appendQueryParameter(
                        "account_type",
                        modelValues.getAsString("account_type"))
                .build();

        // keep only the RGB part; alpha is added again when caching the color.
        final int colorValue = 0xFFFFFF
                & modelValues.getAsInteger("calendar_color").intValue();
        
        String rowIdString = modelValues.getAsString("_id");
        ContentResolver resolver = getContentResolver();

        try {
	        // An empty _id means a new calendar. The insert fills the columns a fresh calendar row
	        // gets, with the account name and type fixed to the app's own account rather than
	        // taken from the model.
	        if (TextUtils.isEmpty(rowIdString)) {
	            // Add
	            ContentValues values = new ContentValues();
	            
	            values.put("calendar_displayName",
	                    modelValues.getAsString("calendar_displayName"));
	            
	            // name is kept equal to the display name, both on insert and on edit.
	            values.put("name", 
	                    modelValues.getAsString("calendar_displayName"));
	
	            values.put("calendar_color", colorValue);
	            // dirty is set to 1 on every write in this method, together with the sync
	            // requested at its end.
	            values.put("dirty", 1);
	
	            values.put("account_name",
	            		"PIO Calendar");
	            values.put("account_type",
	            		PI.PIO_ACCOUNT_TYPE);
	            values.put("calendar_access_level",
	                    700);
	
	            values.put("calendar_timezone",
	            		TimeZone.getDefault().getID());
	            values.put("sync_events", 1);
	            values.put("calendar_access_level",
	            		700);
	            // canOrganizerRespond is only written when Utils.isAPI(14) holds.
	            if (Utils.isAPI(14)) {
		            values.put("canOrganizerRespond",
			        		0);
	            }		            
	            values.put("visible", 1);
	
	            Uri result = resolver.insert(calendarsUri, values);
	
	            // The new row id is the last segment of the returned URI, and the cache update
	            // below keys on it. If the insert throws, rowIdString stays empty, so neither the
	            // color-only update nor the cache update runs.
	            rowIdString = result.getLastPathSegment();
	            saved = true;
	            
	        } else {
	            // Edit
	            if (!mInitialEntity.getEntityValues()
	                    .getAsString("calendar_displayName")
	                    .equals(modelValues.getAsString("calendar_displayName"))) {
	
	                // Only a changed title leads to this full update. With an unchanged title,
	                // saved stays false and the color-only update below runs instead. A null
	                // initial title throws here, and the catch then also leads to the color-only
	                // update.
	                ContentValues values = new ContentValues();
	                values.put("calendar_displayName",
	                        modelValues.getAsString("calendar_displayName"));
	                values.put("name", 
	                        modelValues.getAsString("calendar_displayName"));
	                
	                values.put("calendar_color", colorValue);
	                values.put("dirty", 1);
	                
	                resolver.update(Uri.withAppendedPath(calendarsUri, rowIdString), values, null, null);
	                saved = true;
	            } 
            }
            
        } catch (Exception ex) { /* fall out to the color-only update below. */ }
        
        // - Nothing saved above: only store the color.
        if (!saved && !TextUtils.isEmpty(rowIdString)) {
	        // Reached for an edit with an unchanged title, or when a write above threw while an
	        // existing row id was already known.
	        ContentValues values = new ContentValues();
	        values.put("calendar_color", colorValue);
	        values.put("dirty", 1);
	        		        
	        resolver.update(Uri.withAppendedPath(calendarsUri, rowIdString), values, null, null);
        }
        
        if (!TextUtils.isEmpty(rowIdString)) {
            // Alpha is restored for the cache. For example, a model color of 0x80123456 is written
            // to the provider as 0x123456 and cached as 0xFF123456.
            CalendarInfoCache.getInstance(this).setColorIcon(Long.parseLong(rowIdString), 
                  	(0xFF000000 | colorValue), 
                   	modelValues.getAsString(KEY_VIRTUAL_ICON));
        }
                
        // A sync is requested after every save, whether or not a provider write succeeded.
        Sync.triggerSync(this, "account_type!=0");
    }
    
    
    // #) LIFECYCLE HANDLERS -----------------------------------------------------------------------
    
    private void onCreateCalendarEditorActivity(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // A missing extra yields 0, which means a new calendar: an empty model and no cache
            // lookups.
            long rowId = getIntent().getLongExtra("rowId", 0);

            ParcelableEntity model = rowId==0
            		? new ParcelableEntity()
            		: PICalendarContractUtils.getCalendar(this, rowId);

            if (rowId!=0) {
                // Use the cached color, if any.
                int color = CalendarInfoCache.getInstance(this).getColor(rowId);
                // A cached color of 0 counts as none, so the color read from the provider is kept.
                if (color != 0x00)
                    model.getEntityValues().put("calendar_color", color);
                
                // Add the icon to the value, with a key that is not part of the provider.
                model.getEntityValues().put(KEY_VIRTUAL_ICON, 
                        CalendarInfoCache.getInstance(this).getIcon(rowId));
            }
            
            // build the UI for editing.
            initAdapter(model);
            // copy the initial model out for later comparision.
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }
        
        // The menu is hidden for both new and existing calendars, and also on recreation.
        mActionBar.hideMenu();
    }
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kiwi.onCreate runs only after the editor is fully set up. The lifecycle callbacks below
		// forward to Kiwi in the same way.
		onCreateCalendarEditorActivity(savedInstanceState);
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
		// Kiwi sees the result first; the base class only gets it when Kiwi returns false.
		if (Kiwi.onActivityResult(this, requestCode, resultCode, intent)) return;
		super.onActivityResult(requestCode, resultCode, intent);
	}	
	
	
	@Override
	public Dialog onCreateDialog(int id) {
		// A dialog from Kiwi wins. A null return falls back to the base class.
		Dialog dlgKiwi = Kiwi.onCreateDialog(this, id);
		if (dlgKiwi != null) return dlgKiwi;
		return super.onCreateDialog(id);
	}
	
	
	@Override
	public Dialog onCreateDialog(int id, Bundle bundle) {
		// The Bundle is not passed to Kiwi, only to the base fallback.
		Dialog dlgKiwi = Kiwi.onCreateDialog(this, id);
		if (dlgKiwi != null) return dlgKiwi;
		return super.onCreateDialog(id, bundle);
	}

}
