/*
 * Maps Toodledo contexts between the server's JSON fields and the local contexts table, and runs
 * the context step of a sync. syncContexts first pushes device contexts that have no server id,
 * then deletes contexts removed on the device from the server (skipped on the first sync), then
 * pulls server contexts when the server reports a context edit newer than the last sync, and
 * finally pushes every context still marked dirty. It reads the session key, account info, error
 * context and account from the engine passed in. Local writes go to the provider either directly
 * or through a batch applied at the end of a phase.
 */
package net.ixsaza.pi3.sync.net.toodledo.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import net.ixsaza.pi3.sync.net.toodledo.ToodledoNetUtils;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ModelToodledoContext {
    /**
     * The same names serve as JSON keys when reading server contexts and as request parameter
     * names in toParams.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "name";
    /**
     * The constructor from ContentValues reads the _sync_id and context_title columns of this
     * projection.
     */
    public static final String[] PROJECTION_CONTEXT = {
        "_id",
        "_sync_id",
        "context_title" };
    String mUid;
    String mTitle;
    
    /**
     * Used for device rows; mUid is null when the row has never been sent to the server.
     */
    private ModelToodledoContext(ContentValues cv) {
        mUid = cv.getAsString("_sync_id");
        mTitle = cv.getAsString("context_title");
    }
    
    /**
     * A missing field throws and is swallowed, leaving whatever was read before it; for example an
     * object with an id but no name keeps mUid and leaves mTitle null.
     */
    public ModelToodledoContext(JSONObject json) {
        try {
            mUid = json.getString(FIELD_ID);
            mTitle = json.getString(FIELD_TITLE);
        }
        catch (Exception e) {
        }
    }
    
    /**
     * The id goes in only when present, so an add request carries only the name while an edit
     * request names the context to change.
     */
    ArrayList<BasicNameValuePair> toParams() {
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // If we have an id, set the id parameter
        if (!TextUtils.isEmpty(mUid)) {
            params.add(new BasicNameValuePair(FIELD_ID, mUid));
        }
        
        params.add(new BasicNameValuePair(FIELD_TITLE, mTitle));
        
        return params;
    }
    
    /**
     * Clears the dirty flag so the written row counts as synced, and leaves _sync_id out when
     * empty so an update never overwrites an existing id.
     */
    ContentValues toCV(long accountId) {
        ContentValues cv = new ContentValues();
        
        if (!TextUtils.isEmpty(mUid)) {
            cv.put("_sync_id", mUid);
        }
        
        cv.put("context_title", mTitle);
        cv.put("dirty", 0);
        cv.put("context_account_id", accountId);
        
        return cv;
    }
    
    public static void syncContexts(ToodledoSyncEngine parent) {
        ContentResolver cr = parent.mCtx.getContentResolver();
        // A last server change time of 0 means the account has never completed a sync.
        boolean firstSync = parent.mAccount.mLastServerChange == 0;
        
        // Add newly created device contexts to the server
        ArrayList<ParcelableEntity> modContexts = SyncUtils.getModifiedContexts(
                cr, PROJECTION_CONTEXT, parent.mAccount.mId);
        for (ParcelableEntity context : modContexts) {
            ContentValues contextCV = context.getEntityValues();
            
            // See if this is a newly added context
            if (TextUtils.isEmpty(contextCV.getAsString("_sync_id"))) {
                ModelToodledoContext model = new ModelToodledoContext(contextCV);
                
                String uid = ToodledoNetUtils.addContext(parent.mAccountInfo, model.toParams(),
                        parent.mSessionKey, parent.mErrorContext);
                // When the add fails the row keeps no id and stays dirty, so the next sync tries
                // the add again.
                if (!TextUtils.isEmpty(uid)) {
                    // Update the context locally with the sync id
                    ContentValues cv = new ContentValues();
                    cv.put("_sync_id", uid);
                    cv.put("dirty", 0);

                    cr.update(
                        PIContract.PIContexts.CONTENT_URI.buildUpon()
                            .appendQueryParameter("caller_is_syncadapter", "true")
                            .appendPath(contextCV.getAsString("_id")).build(),
                        cv,
                        null,
                        null);
                }
            }
        }
        
        // Delete contexts from server
        if (!firstSync) {
            ArrayList<String> deviceDeletedContexts = SyncUtils.getDeletedContexts(cr,
                    parent.mAccount.mId);
            for (String uid : deviceDeletedContexts) {
                // The local row is removed only after the server confirms, so a failed delete is
                // retried next sync.
                if (ToodledoNetUtils.deleteContext(parent.mAccountInfo, uid, parent.mSessionKey,
                        parent.mErrorContext)) {
                    // Update the context locally
                    cr.delete(
                            PIContract.PIContexts.CONTENT_URI.buildUpon()
                                .appendQueryParameter("caller_is_syncadapter", "true")
                                .build(),
                            "_sync_id=? AND context_account_id="
                                    + parent.mAccount.mId,
                            new String[] { uid });
                }
            }
        }
        
        // Use a batch operation to handle all database updates without causing
        // concurrent modification
        ArrayList<ContentProviderOperation> batchOperation = new ArrayList<ContentProviderOperation>();
        
        // Sync down only if contexts changed on server since last sync
        if (parent.mAccount.mLastServerChange < parent.mAccountInfo.mLastContextEdit) {
            // Gather the server contexts
            ArrayList<ModelToodledoContext> serverContexts = ToodledoNetUtils.getContexts(
                    parent.mAccountInfo, parent.mSessionKey, parent.mErrorContext);

            // Build set of server context ids to track contexts deleted on server
            HashSet<String> localContextIds = new HashSet<String>();
            for (ModelToodledoContext context : serverContexts) {
                localContextIds.add(context.mUid);
                // Check if context exists on device.
                Cursor c = cr.query(PIContract.PIContexts.CONTENT_URI,
                        new String[] {
                            "_id",
                            "context_title",
                            "dirty" },
                        "_sync_id=? AND context_account_id=" + parent.mAccount.mId,
                        new String[] { context.mUid },
                        null);

                // If context found on device
                long contextId = 0;
                String deviceTitle = "";
                boolean deviceDirty = false;

                // Check if context needs to be updated
                if (c != null) {
                    if (c.moveToFirst()) {
                        contextId = c.getLong(0);
                        deviceTitle = c.getString(1);
                        deviceDirty = c.getInt(2) == 1;

                        // Handle context title change
                        if (!context.mTitle.equals(deviceTitle)) {
                            // If local changes, update the server
                            if (deviceDirty) {
                                // Push the device title to the server
                                context.mTitle = deviceTitle;
                                if (ToodledoNetUtils.editContext(parent.mAccountInfo,
                                        context.toParams(), parent.mSessionKey, parent.mErrorContext)) {
                                    // Reset dirty flag
                                    ContentValues cv = new ContentValues();
                                    cv.put("dirty", 0);
                                    batchOperation
                                            .add(ContentProviderOperation
                                                    .newUpdate(
                                                        PIContract.PIContexts.CONTENT_URI
                                                                .buildUpon()
                                                                .appendQueryParameter(
                                                                        "caller_is_syncadapter",
                                                                        "true").appendPath(
                                                                        contextId + "").build())
                                                    .withValues(cv).build());
                                }
                                // Server error, dirty flag remains
                            }
                            
                            // Otherwise sync locally
                            else {
                                // A clean device row is overwritten at once with the server title,
                                // and toCV also clears the dirty flag.
                                cr.update(
                                    PIContract.PIContexts.CONTENT_URI.buildUpon()
                                        .appendQueryParameter("caller_is_syncadapter", "true")
                                        .appendPath(contextId + "").build(),
                                    context.toCV(parent.mAccount.mId),
                                    null,
                                    null);
                            }
                        }
                    }
                    c.close();

                    // Handle new device context
                    if (contextId == 0) {
                        // Insert new context
                        cr.insert(PIContract.PIContexts.CONTENT_URI, context.toCV(parent.mAccount.mId));
                    }
                }
            }

            // Handle context deletes
            Cursor c = cr.query(PIContract.PIContexts.CONTENT_URI, new String[] {
                "_sync_id",
                "_id" }, "context_account_id=" + parent.mAccount.mId, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String uid = c.getString(0);
                        if (!TextUtils.isEmpty(uid) && !localContextIds.contains(uid)) {
                            // Delete locally
                            Uri uri = PIContract.PIContexts.CONTENT_URI
                                    .buildUpon()
                                    .appendQueryParameter("caller_is_syncadapter", "true")
                                    .appendPath(c.getLong(1) + "").build();
                            batchOperation.add(ContentProviderOperation.newDelete(uri).build());
                        }
                    }
                    while (c.moveToNext());
                }
                c.close();
            }
            // The batch is applied once for the whole pull; a failure is only logged, so queued
            // dirty resets are lost and those contexts are pushed again in the final phase or next
            // sync.
            if (batchOperation.size() != 0) {
                try {
                    cr.applyBatch("net.ixsaza.pi3.data", batchOperation);
                }
                catch (Exception e) {
                    Log.e("PIA3", "", e);
                }
            }
        }
        
        // Update server with contexts still modified on the device
        // (note the dirty flag may still be set for context changes that were
        // skipped above)
        modContexts = SyncUtils.getModifiedContexts(cr, PROJECTION_CONTEXT,
                parent.mAccount.mId);
        if (modContexts.size() != 0) {
            // The earlier batch has already been applied, so the list is reused for this phase.
            batchOperation.clear();
            for (ParcelableEntity context : modContexts) {
                ModelToodledoContext model = new ModelToodledoContext(context.getEntityValues());
                // Rows without a server id are skipped here; they only reach the server through
                // the add phase at the start of the next sync.
                if (!TextUtils.isEmpty(model.mUid)) {
                    if (ToodledoNetUtils.editContext(parent.mAccountInfo, model.toParams(),
                            parent.mSessionKey, parent.mErrorContext)) {
                        // Reset dirty flag
                        ContentValues cv = new ContentValues();
                        cv.put("dirty", 0);
                        batchOperation
                                .add(ContentProviderOperation
                                        .newUpdate(
                                        PIContract.PIContexts.CONTENT_URI
                                                .buildUpon()
                                                .appendQueryParameter(
                                                        "caller_is_syncadapter",
                                                        "true")
                                                .appendPath(
                                                        context.getEntityValues().getAsString(
                                                                "_id"))
                                                .build())
                                        .withValues(cv)
                                        .build());
                    }
                    // Server error, dirty flag will remain
                }
            }
            // Clears the dirty flags of the contexts the server accepted; a failed batch leaves
            // them dirty for the next sync.
            if (batchOperation.size() != 0) {
                try {
                    cr.applyBatch("net.ixsaza.pi3.data", batchOperation);
                }
                catch (Exception e) {
                    Log.e("PIA3", "", e);
                }
            }
        }
    }
}
