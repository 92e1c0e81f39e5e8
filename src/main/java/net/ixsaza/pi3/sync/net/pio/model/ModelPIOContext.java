/*
 * Synchronizes contexts (entries with a title, sequence number, icon, latitude, longitude and
 * radius) between the device content provider and the server, limited to the syncing account.
 * syncContexts pulls server changes made since the account's last server change and, unless this
 * is a first sync, deletes the server-deleted contexts locally. It then inserts or updates each
 * server context, matching by sync id and then by title among rows without a sync id. Next it
 * loads the account's dirty contexts through loadFromDevice, splits them into new and updated
 * models, and sends deletions, additions and updates over the engine's current session. Every
 * local query and delete filters on context_account_id.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class ModelPIOContext extends BasePIOModel {
	
	/**
	 * Keys of the server JSON object; each maps to one field below, and only the icon is converted
	 * on the way in.
	 */
	public static final String JSON_TITLE = "title";
	public static final String JSON_SEQ = "seq";
	public static final String JSON_ICON = "icon";
	public static final String JSON_LAT = "lat";
	public static final String JSON_LONG = "long";
	public static final String JSON_RADIUS = "radius";
    
    /**
     * Columns read for dirty contexts. loadFromDevice unboxes seq, lat, long and radius into
     * primitives, so these columns must be present and non-null in each dirty row.
     */
    public static final String[] PROJECTION_CONTEXT = new String[] {
        "_id",
        "_sync_id",
        "context_title",
        "seq",
        "context_icon",
        "lat",
        "long",
        "radius"
    };
	
	/**
	 * Display title; it is also the key of the fallback match in syncContexts when a server
	 * context's sync id matches no local row.
	 */
	String mTitle;
	int mSeq;
	String mIcon;
	double mLat;
	double mLong;
	/**
	 * Kept as a float; the server double is narrowed when parsed, and the float is widened again
	 * in toJson.
	 */
	float mRadius;
	
	public String getTitle() {
        return mTitle;
    }
	
	@Override
    public String getLogType() {
        return "context";
    }

	@Override
    public String getLogName() {
        // Returns null when no title was set.
        return mTitle;
    }

	public ModelPIOContext() {
		
	}
	
	/**
	 * Missing keys leave the defaults (null, 0 or 0.0), and the icon is converted from server form
	 * to device form through PIOUtils. An exception stops parsing at the failing key, so fields
	 * after it keep their defaults.
	 */
	public ModelPIOContext(PIJSONObject p_jsonActer) {
        super(p_jsonActer);
        try {
            if (p_jsonActer.has(JSON_TITLE)) mTitle = p_jsonActer.getString(JSON_TITLE);
            if (p_jsonActer.has(JSON_SEQ)) mSeq = p_jsonActer.getInt(JSON_SEQ);
            if (p_jsonActer.has(JSON_ICON)) mIcon = PIOUtils.iconServerToDevice(p_jsonActer.getString(JSON_ICON));
            if (p_jsonActer.has(JSON_LAT)) mLat = p_jsonActer.getDouble(JSON_LAT);
            if (p_jsonActer.has(JSON_LONG)) mLong = p_jsonActer.getDouble(JSON_LONG);
            if (p_jsonActer.has(JSON_RADIUS)) mRadius = (float) p_jsonActer.getDouble(JSON_RADIUS);
            
        } catch (Exception e) {
            Log.e("PIA3", "", e);
            
        }
    }
    
	@Override
    public PIJSONObject toJson() {
        PIJSONObject p_return = super.toJson();
        
        try {
            // An empty or null title is sent as "..." so the server always receives some text;
            // mIcon is put exactly as held.
            p_return.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
            p_return.put(JSON_SEQ, mSeq);
            p_return.put(JSON_ICON, mIcon);
            p_return.put(JSON_LAT, mLat);
            p_return.put(JSON_LONG, mLong);
            p_return.put(JSON_RADIUS, mRadius);
            
        } catch (Exception e) {
            Log.e("PIA3", "", e);
            
        }
        
        return p_return;
        
    }

	/**
	 * One stateless creator shared by all context syncs; like the contact creator, every URI
	 * carries caller_is_syncadapter=true.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {

        @Override
        public ContentProviderOperation getCreatedOperation(
                long p_accountId, BasePIOModel p_model) {
            
        	// After the server accepts a new context, this stores its generated uid in _sync_id
        	// and clears dirty, so later pushes treat the row as an update.
        	Uri p_uri = PIContract.PIContexts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + p_model.mLocalId).build();
            return ContentProviderOperation.newUpdate(p_uri)
                    .withValue("_sync_id", p_model.mUid)
                    .withValue("dirty", 0)
                    .build();
            
        }

        @Override
        public ContentProviderOperation getUpdatedOperation(
                long p_accountId, BasePIOModel p_model) {
            
        	// An updated context already has its sync id, so only the dirty flag is cleared on row
        	// mLocalId.
        	Uri p_uri = PIContract.PIContexts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + p_model.mLocalId).build();
            return ContentProviderOperation.newUpdate(p_uri)
                    .withValue("dirty", 0)
                    .build();
            
        }

        @Override
        public ContentProviderOperation getDeletedOperation(
                long p_accountId, String p_uid) {
            
        	// Like the local queries in syncContexts, this delete is limited to the syncing account.
        	Uri p_uri = PIContract.PIContexts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            // Only rows that still carry deleted=1 and the given sync id are removed; the account
            // id is concatenated into the selection as a number.
            return ContentProviderOperation.newDelete(p_uri)
                    .withSelection("deleted=1 AND _sync_id=? AND context_account_id=" + p_accountId, new String[] {p_uid})
                    .build();
            
        }

        @Override
        public String getAuthority() {
            return "net.ixsaza.pi3.data";
        }
        
    };
    
    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
        return msUpdater;
    }
    
    /**
     * Writes every server field plus the sync id. context_account_id is not set here; syncContexts
     * adds it before the write.
     */
    public void saveToDevice(ContentValues p_remoteContext) {
        
        p_remoteContext.put("_sync_id", mUid);
        p_remoteContext.put("context_title", mTitle);
        p_remoteContext.put("context_icon", mIcon);
        p_remoteContext.put("seq", mSeq);
        p_remoteContext.put("lat", mLat);
        p_remoteContext.put("long", mLong);
        p_remoteContext.put("radius", mRadius);
        
        // Data from the server is not dirty
        p_remoteContext.put("dirty", 0);
        
    }
    
    /**
     * Returns true when the row has no sync id, giving it a fresh "PIA_" plus random UUID uid. For
     * example, a row with _sync_id "" counts as new, while one with any non-empty id counts as
     * updated.
     */
    public boolean loadFromDevice(ContentValues p_remoteContext) {
        
        // Is this a new item?
        mLocalId = p_remoteContext.getAsLong("_id");
        mUid = p_remoteContext.getAsString("_sync_id");
        boolean isNewItem = TextUtils.isEmpty(mUid);
        if (isNewItem) mUid = "PIA_" + UUID.randomUUID().toString();
        
        // Get title
        mTitle = p_remoteContext.getAsString("context_title");
        
        // Get Icon
        mIcon = p_remoteContext.getAsString("context_icon");
        
        // Get Seq
        mSeq = p_remoteContext.getAsInteger("seq");
        
        // Get Lat
        mLat = p_remoteContext.getAsDouble("lat");
        
        // Get Long
        mLong = p_remoteContext.getAsDouble("long");
        
        // Get Radius
        mRadius = p_remoteContext.getAsFloat("radius");
        
        return isNewItem;
        
    }
    
    /**
     * Runs one two-way context sync for p_engine.mAccount. Local rows matched to server contexts
     * are written with dirty=0 before the dirty rows are gathered, so they are not pushed back.
     * firstSync is true when the account has no recorded last server change (0).
     */
    public static void syncContexts(PIOSyncEngine p_engine) {

        // Get ContentResolver
        ContentResolver cr = p_engine.mCtx.getContentResolver();
        
        // Is this the first sync?
        boolean firstSync = p_engine.mAccount.mLastServerChange == 0;
        
        // Get modified items from server
        ArrayList<ModelPIOContext> serverModifiedContexts = PIONetUtils.getContexts(p_engine.mCtx, p_engine.mSessionInfo, p_engine.mAccount.mLastServerChange, p_engine.mErrorContext);
        
        // Unless this is the first sync, check for deleted contexts
        if (!firstSync) {  

            // Check for deleted contexts and delete them on device
            ArrayList<String> serverDeletedContexts = PIONetUtils.getDeletedContexts(p_engine.mCtx, p_engine.mSessionInfo, p_engine.mAccount.mLastServerChange, p_engine.mErrorContext);
            for (String id : serverDeletedContexts) {
                // Server deletions remove local rows of this account directly by sync id; an id
                // that matches no row deletes nothing.
                cr.delete(PIContract.PIContexts.CONTENT_URI, "_sync_id = ? AND context_account_id=" + p_engine.mAccount.mId, new String[] {id});
                
            }
            
        }
            
        // Each server context is matched by sync id within the account. The title fallback below
        // runs only when that lookup finds no row, and localContextId stays 0, leading to an
        // insert, when neither lookup matches or the first query returns no cursor.
        for (ModelPIOContext serverContext : serverModifiedContexts) {
                        
            // Check if we already contain this context
            // by looking at the uid, then at the title
            Cursor curContext = cr.query(PIContract.PIContexts.CONTENT_URI, new String[] {"_id"}, "_sync_id = ? AND context_account_id=" + p_engine.mAccount.mId, new String[] {serverContext.getUid()}, null);
            long localContextId = 0;
            if (curContext != null) {
                if (curContext.getCount() > 0) {
                    curContext.moveToFirst();
                    localContextId = curContext.getLong(0);
                    
                } else {
                    
                    // Fallback match on a row with no sync id yet and an identical title within
                    // this account. When titles repeat, the first row wins.
                    Cursor curByTitle = cr.query(PIContract.PIContexts.CONTENT_URI, new String[] {"_id"}, "context_title=? AND (_sync_id IS NULL OR _sync_id='') AND context_account_id=" + p_engine.mAccount.mId, new String[] {serverContext.getTitle()}, null);
                    if (curByTitle != null) {
                        if (curByTitle.getCount() > 0) {
                            curByTitle.moveToFirst();
                            localContextId = curByTitle.getLong(0);
                        }
                        curByTitle.close();
                    }
                    
                }
                curContext.close();
            }
            
            // Save item to device
            ContentValues cvContext = new ContentValues();
            // The account id is added after saveToDevice, so both inserted and updated rows are
            // tied to the syncing account.
            serverContext.saveToDevice(cvContext);
            
            // Add account ID
            cvContext.put("context_account_id", p_engine.mAccount.mId);
            
            Uri p_uri = PIContract.PIContexts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            // With no match the context is inserted, and the returned URI is not used.
            if (localContextId == 0) {
                cr.insert(p_uri, cvContext);
                
            } else {
                p_uri = p_uri.buildUpon().appendPath("" + localContextId).build();
                // An existing row is addressed by its id in the URI, so no selection is needed;
                // the update also writes the server uid into a row matched by title.
                cr.update(p_uri, cvContext, null, null);
                
            }
            
        }

        // Prepare data to be exported to server
        ArrayList<ParcelableEntity> deviceModifiedContexts = SyncUtils.getModifiedContexts(cr, PROJECTION_CONTEXT, p_engine.mAccount.mId);
        
        // On a first sync deletedModelsDevice stays empty, yet deleteContexts is still called with
        // it below.
        ArrayList<ModelPIOContext> newModelsDevice = new ArrayList<ModelPIOContext>();
        ArrayList<ModelPIOContext> updatedModelsDevice = new ArrayList<ModelPIOContext>();
        ArrayList<String> deletedModelsDevice = new ArrayList<String>();

        // Handle a first sync differently
        if (!firstSync) {
        	
            // Get deleted models
            ArrayList<String> deviceDeletedContexts = SyncUtils.getDeletedContexts(cr, p_engine.mAccount.mId);
            for (String id : deviceDeletedContexts) {
                deletedModelsDevice.add(id);
                
            }
            
        }
        
        // Organize modified contexts
        for (ParcelableEntity acter : deviceModifiedContexts) {
            
            // Create context model
            ModelPIOContext context = new ModelPIOContext();
            // Splits the account's dirty rows into new and updated models according to the boolean
            // returned by loadFromDevice.
            boolean isNewItem = context.loadFromDevice(acter.getEntityValues());
            if (isNewItem) {
                newModelsDevice.add(context);
            } else {
                updatedModelsDevice.add(context);
            }
            
        }
        
        // Export deleted items
        PIONetUtils.deleteContexts(p_engine.mCtx, p_engine.mSessionInfo, deletedModelsDevice, p_engine.mErrorContext, p_engine.mAccount.mId);

        // Export modified items
        PIONetUtils.addContexts(p_engine.mCtx, p_engine.mSessionInfo, newModelsDevice, p_engine.mErrorContext, p_engine.mAccount.mId);
        // Deletions are sent before additions, and additions before updates, all within the same
        // session.
        PIONetUtils.updateContexts(p_engine.mCtx, p_engine.mSessionInfo, updatedModelsDevice, p_engine.mErrorContext, p_engine.mAccount.mId);
        
    }
    
}
