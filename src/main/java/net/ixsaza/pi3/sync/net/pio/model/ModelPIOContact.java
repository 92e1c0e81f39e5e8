/*
 * Synchronizes contact records, each held as a single vCard string, between the device content
 * provider and the server. syncContacts first pulls server changes made since the account's last
 * server change. Unless this is a first sync, it also applies server deletions. It then ends the
 * server session and inserts or updates each server contact locally, matching first by sync id and
 * then by identical vCard. Next it starts a new session and pushes local changes: dirty, undeleted
 * rows are split into new and updated models, and the sync ids of rows flagged deleted are sent
 * unless this is a first sync. The shared operation creator supplies the provider operations that
 * store a sync id, clear the dirty flag, or remove a row flagged deleted.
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
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Adds the vCard text to the shared fields (local id, uid, last-updated time) that BasePIOModel
 * holds and this class reads and writes.
 */
public class ModelPIOContact extends BasePIOModel {
	
	/**
	 * Key under which the vCard text travels in server JSON objects, both when parsing and in
	 * toJson.
	 */
	public static final String JSON_VCARD = "vCard";
    
    /**
     * Columns requested when reading dirty contacts for export; loadFromDevice reads _id, _sync_id
     * and vcard from the resulting entity values.
     */
    public static final String[] PROJECTION_CONTACT = new String[] {
        "_id",
        "_sync_id",
        "vcard",
        "createdDate",
    };
	
	/**
	 * Raw vCard text. It is null when the server object had no vCard key or the device row's vcard
	 * column is null.
	 */
	String mVCard;
	
	@Override
	public String getLogType() {
        return "contact";
    }

	@Override
    public String getLogName() {
        // Keeps log lines short by logging at most the first 20 characters: a 150-character vCard
        // logs as its first 20, a 12-character one logs whole, and a null or empty vCard logs as
        // "[empty]".
        return TextUtils.isEmpty(mVCard) ? "[empty]" : (mVCard.length() < 20 ? mVCard : mVCard.substring(0, 20));
    }

	public ModelPIOContact() {
		
	}
	
	/**
	 * Base fields are parsed by the superclass constructor first; a missing vCard key leaves
	 * mVCard null, and a parse error is logged and swallowed rather than thrown.
	 */
	public ModelPIOContact(PIJSONObject p_jsonActer) {
        super(p_jsonActer);
        try {
            if (p_jsonActer.has(JSON_VCARD)) mVCard = p_jsonActer.getString(JSON_VCARD);
            
        } catch (Exception e) {
            Log.e("PIA3", "", e);
            
        }
    }
    
	@Override
    public PIJSONObject toJson() {
        // Extends the base JSON with the vCard; if the put fails, the error is logged and the base
        // object is still returned.
        PIJSONObject p_return = super.toJson();
        
        try {
            p_return.put(JSON_VCARD, mVCard);
            
        } catch (Exception e) {
            Log.e("PIA3", "", e);
            
        }
        
        return p_return;
        
    }
	
	/**
	 * Maps each contact's sync id to its local row id; SyncUtils builds the index and closes the
	 * cursor.
	 */
	public static BiMap<String, Long> buildContactIndex(ContentResolver cr) {
        Cursor cur = cr.query(PIContract.PIContacts.CONTENT_URI, new String[] {"_sync_id", "_id"}, null, null, null);
        return SyncUtils.buildIndexAndCloseCursor(cur);
    }

	/**
	 * One stateless creator shared by all contact syncs. Every URI it builds carries
	 * caller_is_syncadapter=true, the same flag the local writes in syncContacts pass.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {

        @Override
        public ContentProviderOperation getCreatedOperation(
                long p_accountId, BasePIOModel p_model) {
            
            // Used after the server accepts a new contact: it writes the model's generated uid
            // into _sync_id of row mLocalId and clears dirty. On the next push, loadFromDevice
            // therefore sees a sync id and treats the row as an update rather than a new item.
            Uri p_uri = PIContract.PIContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + p_model.mLocalId).build();
            return ContentProviderOperation.newUpdate(p_uri)
                    .withValue("_sync_id", p_model.mUid)
                    .withValue("dirty", 0)
                    .build();
            
        }

        @Override
        public ContentProviderOperation getUpdatedOperation(
                long p_accountId, BasePIOModel p_model) {
            
            // An updated contact already has its sync id, so only the dirty flag is cleared on row
            // mLocalId.
            Uri p_uri = PIContract.PIContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + p_model.mLocalId).build();
            return ContentProviderOperation.newUpdate(p_uri)
                    .withValue("dirty", 0)
                    .build();
            
        }

        @Override
        public ContentProviderOperation getDeletedOperation(
                long p_accountId, String p_uid) {
            
            // Deletes by sync id rather than by row id, and only rows that still carry deleted=1.
            Uri p_uri = PIContract.PIContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            return ContentProviderOperation.newDelete(p_uri)
                    .withSelection("deleted=1 AND _sync_id=?", new String[] {p_uid})
                    .build();
            
        }

        @Override
        public String getAuthority() {
            // Provider authority against which these operations are applied.
            return "net.ixsaza.pi3.data";
        }
        
    };
    
    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
        return msUpdater;
    }
    
    /**
     * Reads one device row into this model and returns true when the row has no sync id yet. Such
     * a row gets a fresh uid of "PIA_" followed by a random UUID, which getCreatedOperation can
     * then write back into _sync_id.
     */
    public boolean loadFromDevice(PIOSyncEngine p_engine, ContentValues p_remoteContact) {

        // Is this a new item?
        mLocalId = p_remoteContact.getAsLong("_id");
        mUid = p_remoteContact.getAsString("_sync_id");
        boolean isNewItem = TextUtils.isEmpty(mUid);
        if (isNewItem) mUid = "PIA_" + UUID.randomUUID().toString();
        
        // Get vCard
        mVCard = p_remoteContact.getAsString("vcard");
        
        return isNewItem;
        
    }
    
    /**
     * Fills the values for a local insert or update from server data. Setting dirty to 0 keeps the
     * written row out of getModifiedContacts, so it is not pushed straight back.
     */
    public void saveToDevice(PIOSyncEngine p_engine, ContentValues p_remoteContact) {

        p_remoteContact.put("_sync_id", mUid);
        p_remoteContact.put("dirty", 0);
        p_remoteContact.put("vcard", mVCard);
        
    }
    
    /**
     * Runs one two-way contact sync. The pull runs before the push, so rows rewritten from server
     * data already carry dirty=0 when the push collects dirty rows. firstSync is true when the
     * account has no recorded last server change (0).
     */
    public static void syncContacts(PIOSyncEngine p_engine) {

        // Get ContentResolver
        ContentResolver cr = p_engine.mCtx.getContentResolver();
        
        // Is this the first sync?
        boolean firstSync = p_engine.mAccount.mLastServerChange == 0;
        
        // Get modified items from server
        ArrayList<ModelPIOContact> serverModifiedContacts = PIONetUtils.getContacts(p_engine.mCtx, p_engine.mSessionInfo, p_engine.mAccount.mLastServerChange, p_engine.mErrorContext);
        
        // Unless this is the first sync, check for deleted contacts
        if (!firstSync) {  

            // Check for deleted contacts and delete them on device
            ArrayList<String> serverDeletedContacts = PIONetUtils.getDeletedContacts(p_engine.mCtx, p_engine.mSessionInfo, p_engine.mAccount.mLastServerChange, p_engine.mErrorContext);
            // Server deletions remove matching local rows directly by sync id, without going
            // through the deleted flag; an id that matches no row deletes nothing.
            for (String id : serverDeletedContacts) {
                cr.delete(PIContract.PIContacts.CONTENT_URI, "_sync_id = ?", new String[] {id});
                
            }
            
        }
            
        // End session on server
        p_engine.endSession(serverModifiedContacts);
                    
        // Each server contact is matched to a local row by sync id. Only when no row has that id
        // is an exact vCard match tried, and when several rows match, the first one returned is
        // used. localContactId stays 0 when nothing matches or the first query returns no cursor,
        // which leads to an insert.
        for (ModelPIOContact serverContact: serverModifiedContacts) {
                        
            // Check if we already contain this contact
            // by looking at the uid, then at the vCard
            Cursor curContact = cr.query(PIContract.PIContacts.CONTENT_URI, new String[] {"_id"}, "_sync_id = ?", new String[] {serverContact.getUid()}, null);
            long localContactId = 0;
            if (curContact != null) {
                if (curContact.getCount() > 0) {
                    curContact.moveToFirst();
                    localContactId = curContact.getLong(0);
                    
                } else {
                    
                    // The vCard fallback lets a row that has the same text but no matching sync id
                    // be relinked instead of duplicated: the update below writes the server uid
                    // into it through saveToDevice.
                    Cursor curByVCard = cr.query(PIContract.PIContacts.CONTENT_URI, new String[] {"_id"}, "vcard=?", new String[] {serverContact.mVCard}, null);
                    if (curByVCard != null) {
                        if (curByVCard.getCount() > 0) {
                            curByVCard.moveToFirst();
                            localContactId = curByVCard.getLong(0);
                        }
                        curByVCard.close();
                    }
                    
                }
                curContact.close();
            }
            
            // Save item to device
            ContentValues cvContact = new ContentValues();
            serverContact.saveToDevice(p_engine, cvContact);
            Uri p_uri = PIContract.PIContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            // saveToDevice never sets createdDate, so a new row gets the server's last-update time
            // as its created date whenever that time is nonzero; with mLastUpdated 0 the column is
            // left out of the insert.
            if (localContactId == 0) {
            	
            	// If a created date was not provided in list, use modified date
            	if (cvContact.get("createdDate") == null && serverContact.mLastUpdated != 0L) cvContact.put("createdDate", serverContact.mLastUpdated);
            	
            	// Do insert
                Uri localContactUri = cr.insert(p_uri, cvContact);
                // The provider's returned URI ends in the new row id, which is parsed here; a null
                // result leaves the id at 0.
                if (localContactUri != null) localContactId = Long.parseLong(localContactUri.getLastPathSegment());
                
            } else {
                // An existing row is addressed by its id appended to the URI, so no selection is
                // needed.
                p_uri = p_uri.buildUpon().appendPath("" + localContactId).build();
                cr.update(p_uri, cvContact, null, null);
                
            }
            
        }
        
        // Start Session on server
        p_engine.startSession();
        
        // Prepare data to be exported to server
        ArrayList<ParcelableEntity> deviceModifiedContacts = getModifiedContacts(cr);
        ArrayList<String> deletedModelsDevice = new ArrayList<String>();
        
        // Handle a first sync differently
        if (!firstSync) {
        	
            // Get deleted models
            ArrayList<String> deviceDeletedContacts = getDeletedContacts(cr);
            // On a first sync no deletions are gathered or sent. Otherwise every flagged row's
            // sync id is collected, and deleteContacts is called even when the list is empty.
            for (String id : deviceDeletedContacts) {
                deletedModelsDevice.add(id);
                
            }
            
            // Export deleted models
            PIONetUtils.deleteContacts(p_engine.mCtx, p_engine.mSessionInfo, deletedModelsDevice, p_engine.mErrorContext, p_engine.mAccount.mId);
            
        }
        
        // Organize modified contacts
        ArrayList<ModelPIOContact> newModelsDevice = new ArrayList<ModelPIOContact>();
        ArrayList<ModelPIOContact> updatedModelsDevice = new ArrayList<ModelPIOContact>();
        // Splits dirty rows by whether they already have a sync id. For example, a row with a null
        // _sync_id goes to newModelsDevice with a fresh "PIA_" uid, while a row whose _sync_id is
        // already set goes to updatedModelsDevice.
        for (ParcelableEntity acter : deviceModifiedContacts) {
            
            // Create contact model
            ModelPIOContact contact = new ModelPIOContact();
            boolean isNewItem = contact.loadFromDevice(p_engine, acter.getEntityValues());
            if (isNewItem) {
                newModelsDevice.add(contact);
            } else {
                updatedModelsDevice.add(contact);
            }
            
        }
        
        // Export modified items
        PIONetUtils.addContacts(p_engine.mCtx, p_engine.mSessionInfo, newModelsDevice, p_engine.mErrorContext, p_engine.mAccount.mId);
        PIONetUtils.updateContacts(p_engine.mCtx, p_engine.mSessionInfo, updatedModelsDevice, p_engine.mErrorContext, p_engine.mAccount.mId);
        
    }
    
    /**
     * Returns every row flagged dirty and not deleted, as entities built from PROJECTION_CONTACT;
     * if the query yields no cursor, the list is empty.
     */
    public static ArrayList<ParcelableEntity> getModifiedContacts(ContentResolver p_cr) {
        
        ArrayList<ParcelableEntity> p_return = new ArrayList<ParcelableEntity>();
        
        Cursor cur = p_cr.query(PIContract.PIContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), 
                ModelPIOContact.PROJECTION_CONTACT, 
                "dirty = 1 AND deleted = 0", 
                null, null);
        if (cur != null) {
            ParcelableEntityIterator urei = PIContract.PIContactEntity.newEntityIterator(cur);
            while (urei.hasNext()) {
                ParcelableEntity model = urei.next();
                p_return.add(model);
                
            }
            urei.close();
            
        }
        
        return p_return;
        
    }
    
    /**
     * Collects the sync ids of all rows flagged deleted, in cursor order; a flagged row that never
     * received a sync id contributes a null entry.
     */
    public static ArrayList<String> getDeletedContacts(ContentResolver p_cr) {
        
        ArrayList<String> p_return = new ArrayList<String>();
        
        Cursor cur = p_cr.query(PIContract.PIContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), 
                new String[]{
                    "_sync_id"
                }, 
                "deleted = 1", 
                null, null);
        
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    p_return.add(cur.getString(0));
                } while (cur.moveToNext());
            }
            cur.close();
        }
        
        return p_return;
        
    }

}
