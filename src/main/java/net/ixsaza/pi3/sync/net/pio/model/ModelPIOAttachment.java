/*
 * Keeps voice-note attachment rows in the device provider in step with the server for one account.
 * The JSON constructor and toJson handle the wire format. loadFromDevice and saveToDevice
 * translate provider rows using the sync engine's indexes, which map server uids to local ids.
 * syncAttachments runs the whole cycle in a fixed order: server deletes, then server changes
 * replacing local rows, then device deletes, then blob uploads and new or updated items sent to
 * the server. msUpdater, exposed through getUpdater, builds provider operations that stamp sync
 * ids, clear dirty flags or remove rows already flagged deleted.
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
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class ModelPIOAttachment extends BasePIOModel {
    public static final String JSON_ITEM = "item";
    public static final String JSON_TYPE = "type";
    public static final String JSON_SEQ = "seq";
    public static final String JSON_BLOB_INFO = "blobInfo";
    public static final String JSON_CONTACT = "contactUid";

    /**
     * Column order matters to the entity iterator in getModifiedAttachments; loadFromDevice reads
     * _id, _sync_id, parent_type, parent_id, type, seq and contact_id from the resulting values.
     */
    public static final String[] PROJECTION_ATTACHMENT = {"_id", "_sync_id", "account_id",
            "parent_type", "parent_id", "type", "seq", "contact_id", "data_uri"};

    /**
     * Server uid of the parent item, which by the parent_type mapping can be a note, event, task
     * or either kind of template.
     */
    String mCalendarItemUid;
    int mType;
    int mSeq;
    /**
     * Server blob descriptor, set only for attachments that carry file data rather than a contact.
     */
    PIJSONObject mBlobInfo;
    String mContactUid;
    /**
     * Shared stateless creator; every operation targets the provider with
     * caller_is_syncadapter=true.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {

		// Addresses the row by its local id, writes the server uid as _sync_id and clears dirty so
		// the row is not pushed again.
		public ContentProviderOperation getCreatedOperation(long accountId,
				BasePIOModel model) {
			Uri target = PIContract.PIAttachments.CONTENT_URI
					.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.appendPath("" + model.mLocalId)
					.build();
			return ContentProviderOperation.newUpdate(target)
					.withValue("_sync_id", model.mUid)
					.withValue("dirty", 0)
					.build();
		}

		// The uid already exists, so only the dirty flag is cleared.
		public ContentProviderOperation getUpdatedOperation(long accountId,
				BasePIOModel model) {
			Uri target = PIContract.PIAttachments.CONTENT_URI
					.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.appendPath("" + model.mLocalId)
					.build();
			return ContentProviderOperation.newUpdate(target)
					.withValue("dirty", 0)
					.build();
		}

		// Matches only rows already flagged deleted=1 with this sync id, so a live row sharing the
		// uid is left alone.
		public ContentProviderOperation getDeletedOperation(long accountId,
				String uid) {
			Uri target = PIContract.PIAttachments.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.build();
			return ContentProviderOperation.newDelete(target)
				.withSelection("deleted=1 AND _sync_id=?", new String[] { uid })
				.build();
		}

		public String getAuthority() {
			return "net.ixsaza.pi3.data";
		}
		
	};

	@Override
	public String getLogType() {
		return "voiceNote";
	}
	
	@Override
	public String getLogName() {
		return "";
	}
    
	public ModelPIOAttachment() {
		super();
	}
	
	/**
	 * Every key is optional; a missing one leaves the field at null or 0. If a read throws, the
	 * exception is logged and fields read before it keep their values.
	 */
	public ModelPIOAttachment(PIJSONObject json) {
        super(json);

        try {
            if (json.has(JSON_ITEM)) {
                mCalendarItemUid = json.getString(JSON_ITEM);
            }
            if (json.has(JSON_TYPE)) {
                mType = json.getInt(JSON_TYPE);
            }
            if (json.has(JSON_SEQ)) {
                mSeq = json.getInt(JSON_SEQ);
            }
            if (json.has(JSON_BLOB_INFO)) {
                mBlobInfo = json.getJSONObject(JSON_BLOB_INFO);
            }
            if (json.has(JSON_CONTACT)) {
                mContactUid = json.getString(JSON_CONTACT);
            }
        } catch (Exception ex) {
            Log.e("PIA3", "", ex);
        }
    }

    /**
     * item, type and seq are always written, even when null or 0; blobInfo is written only when
     * present and contactUid only when non-empty.
     */
    @Override
    public PIJSONObject toJson() {
        PIJSONObject json = super.toJson();

        try {
            json.put(JSON_ITEM, mCalendarItemUid);
            json.put(JSON_TYPE, mType);
            json.put(JSON_SEQ, mSeq);

            if (mBlobInfo != null) {
                json.put(JSON_BLOB_INFO, mBlobInfo);
            }
            if (!TextUtils.isEmpty(mContactUid)) {
                json.put(JSON_CONTACT, mContactUid);
            }

        } catch (Exception ex) {
            Log.e("PIA3", "", ex);
        }

        return json;
    }
    
    public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
    	return msUpdater;
    }

	/**
	 * Precondition: cv holds non-null _id, parent_type, parent_id, type and seq, because they are
	 * unboxed into primitives. Returns true when the row has no sync id yet, in which case a fresh
	 * "PIA_"-prefixed UUID is assigned.
	 */
	public boolean loadFromDevice(PIOSyncEngine parent, ContentValues cv, PIJSONObject blobInfo) {
		boolean isNew;
		
		mLocalId = cv.getAsLong("_id");
        mUid = cv.getAsString("_sync_id");
        isNew = TextUtils.isEmpty(mUid);
    
	    if (isNew) {
	    	mUid = "PIA_" + UUID.randomUUID().toString();
	    }
		
		// The parent uid comes from a reverse lookup in the index for that type. For example,
		// parent_type 3 with parent_id 42 takes the mTaskIndex key whose value is 42. An unknown
		// type or an unindexed id leaves mCalendarItemUid unchanged.
		int parentType = cv.getAsInteger("parent_type");
		long parentId = cv.getAsLong("parent_id");
		
		// Parent types: 1 note, 2 event, 3 task, 4 event template, 5 task template
		switch(parentType) {
			case 2:
				if (parent.mEventIndex.containsValue(parentId)) {
					mCalendarItemUid = parent.mEventIndex.getKeyByValue(parentId);
				}
				break;
			case 4:
				if (parent.mEventTemplateIndex.containsValue(parentId)) {
					mCalendarItemUid = parent.mEventTemplateIndex.getKeyByValue(parentId);
				}
				break;
			case 1:
				if (parent.mNoteIndex.containsValue(parentId)){
					mCalendarItemUid = parent.mNoteIndex.getKeyByValue(parentId);
				}
				break;
			case 3:
				if (parent.mTaskIndex.containsValue(parentId)) {
					mCalendarItemUid = parent.mTaskIndex.getKeyByValue(parentId);
				}
				break;
			case 5:
				if (parent.mTaskTemplateIndex.containsValue(parentId)) {
					mCalendarItemUid = parent.mTaskTemplateIndex.getKeyByValue(parentId);
				}
				break;
		}
		
		mType = cv.getAsInteger("type");
		mSeq = cv.getAsInteger("seq");			

		// A contact attachment sends its contact uid and ignores blobInfo; any other attachment
		// takes the uploaded blobInfo, which may be null.
		if (cv.containsKey("contact_id") && cv.get("contact_id") != null) {
			long contactId = cv.getAsLong("contact_id");
			mContactUid = parent.mContactIndex.getKeyByValue(contactId);
		} else {
			mBlobInfo = blobInfo;
		}
		
		return isNew;
	}
	
	/**
	 * Fills cv for an insert and returns false when mCalendarItemUid is found in no index. In that
	 * case cv already holds _sync_id and dirty, and the caller must skip the insert. Indexes are
	 * tried in the order note, task, event, task template, event template, and the first match
	 * wins.
	 */
	public boolean saveToDevice(PIOSyncEngine parent, ContentValues cv, String dataUri) {
		
	    long parentId;
	    
        cv.put("_sync_id", mUid);
        cv.put("dirty", 0);
        
        if (parent.mNoteIndex.containsKey(mCalendarItemUid)) {
        	cv.put("parent_type", 1);
        	parentId = parent.mNoteIndex.get(mCalendarItemUid);
        	cv.put("parent_id", parentId);
        } else if (parent.mTaskIndex.containsKey(mCalendarItemUid)) {
        	cv.put("parent_type", 3);
        	parentId = parent.mTaskIndex.get(mCalendarItemUid);
        	cv.put("parent_id", parentId);
        } else if (parent.mEventIndex.containsKey(mCalendarItemUid)) {
        	cv.put("parent_type", 2);
        	parentId = parent.mEventIndex.get(mCalendarItemUid);
        	cv.put("parent_id", parentId);
        } else if (parent.mTaskTemplateIndex.containsKey(mCalendarItemUid)) {
        	cv.put("parent_type", 5);
        	parentId = parent.mTaskTemplateIndex.get(mCalendarItemUid);
        	cv.put("parent_id", parentId);        	
        } else if (parent.mEventTemplateIndex.containsKey(mCalendarItemUid)) {
        	cv.put("parent_type", 4);
        	parentId = parent.mEventTemplateIndex.get(mCalendarItemUid);
        	cv.put("parent_id", parentId);        	
        } else {
        	// Parent is not in any index.
        	return false;
        }

        cv.put("type", mType);
        cv.put("seq", mSeq);
        
        // contact_id and data_uri are exclusive: data_uri is written only for non-contact
        // attachments and only when a local copy was downloaded.
        if (!TextUtils.isEmpty(mContactUid)) {
        	cv.put("contact_id", parent.mContactIndex.get(mContactUid));
        } else {
        	if (dataUri != null) {
        		cv.put("data_uri", dataUri);
        	}
        }
        
        return true;
	}
	
	/**
	 * The order is deliberate. Server data is applied before device changes are read, so rows just
	 * replaced arrive with dirty=0 and are not echoed back.
	 */
	public static void syncAttachments(PIOSyncEngine parent) {
		
		ArrayList<ModelPIOAttachment> newItems;
		ArrayList<ModelPIOAttachment> updatedItems;
        ArrayList<ModelPIOAttachment> serverModified;
        long serverTime = parent.mAccount.mLastServerChange;

        ContentResolver cr = parent.mCtx.getContentResolver();
        
        boolean firstSync = false;
        
        // A zero last-change time means no earlier sync, so deletes are skipped in both
        // directions.
        if (serverTime  == 0) {
        	// First time we've done a sync
        	firstSync = true;
        }
        
        serverModified = PIONetUtils.getAttachments(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext);

        // Before processing changes, do deletes.
        if (!firstSync) {

            ArrayList<String> serverDeleted;

            serverDeleted = PIONetUtils.getDeletedAttachments(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext);
            
            // Each delete is scoped to this account, so equal sync ids under another account
            // survive.
            for (String s : serverDeleted) {
                cr.delete(PIContract.PIAttachments.CONTENT_URI, "_sync_id = ? AND account_id=" + parent.mAccount.mId, new String[] { s });
            }
        }

		// Process new/changed items
        for (ModelPIOAttachment item : serverModified) {
        	// Replace any local copy: delete, then insert.
        	cr.delete(PIContract.PIAttachments.CONTENT_URI, "_sync_id = ? AND account_id=" + parent.mAccount.mId, new String[] { item.getUid() });
        	
        	// Stays null for contact attachments; only items with blobInfo are downloaded into
        	// local storage.
        	String localDataUri = null;
        	
        	if (item.mBlobInfo != null) {
        		// Go get the attachments and load to local cache

                localDataUri = PIONetUtils.downloadAttachment(cr, parent.mSessionInfo.getSessionId(), item.mBlobInfo);
	        }

            ContentValues cv = new ContentValues();
            // Rows whose parent is not indexed are dropped; because the local copy was already
            // deleted above, no row for that uid remains.
            if (item.saveToDevice(parent, cv, localDataUri)) {
	                cv.put("account_id", parent.mAccount.mId);
	
	                Uri target = PIContract.PIAttachments.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
	                cr.insert(target, cv);
            }
            
        }

        // Process outbound changes.
        ArrayList<ParcelableEntity> deviceModified = getModifiedAttachments(cr, parent.mAccount.mId);

        ArrayList<String> deletedItems = new ArrayList<String>();
        if (!firstSync) {
            ArrayList<String> deviceDeleted = getDeletedAttachments(cr, parent.mAccount.mId);

            for (String s : deviceDeleted) {
                deletedItems.add(s);
            }

            // Device deletions are reported to the server, but the flagged rows are not removed
            // here.
            PIONetUtils.deleteAttachments(parent.mCtx, parent.mSessionInfo, deletedItems, parent.mErrorContext, parent.mAccount.mId);
        }

        // Returns only after deletes have been pushed, so a sync with nothing modified still
        // reports deletions.
        if (deviceModified.size() == 0) {
            return;
        }

        newItems = new ArrayList<ModelPIOAttachment>();
        updatedItems = new ArrayList<ModelPIOAttachment>();

        // A first pass counts rows with data_uri so that one request fetches exactly that many
        // upload URLs. For example, 3 modified rows with 2 data URIs give needUrls 2, and the
        // second pass consumes index 0 and then 1 in the same row order.
        int needUrls = 0;

        for (ParcelableEntity pe : deviceModified) {
            ContentValues cv = pe.getEntityValues();

            String dataUri = cv.getAsString("data_uri");

            if (dataUri != null) {
                needUrls++;
            }
        }

        ArrayList<String> uploadUrls;

        // Acquire upload URLs for the attachments we need to upload.
        uploadUrls = PIONetUtils.getUploadUrls(parent.mCtx, parent.mSessionInfo,parent.mUserId, needUrls, parent.mErrorContext);
        int urlIndex = 0;

        // OK, now go through and process them.
        for (ParcelableEntity pe : deviceModified) {

            // First, upload the attachment, if needed.

            PIJSONObject blobInfo = null;

            // Rows without data_uri, such as contact attachments, upload nothing and keep blobInfo
            // null.
            if (pe.getEntityValues().getAsString("data_uri") == null) {
                // Nothing to upload.
            } else {
                blobInfo = PIONetUtils.uploadAttachment(parent.mCtx, parent.mSessionInfo.getSessionId(),
                        pe.getEntityValues().getAsString("data_uri"), uploadUrls.get(urlIndex++), parent.mErrorContext);
            }

            ModelPIOAttachment item = new ModelPIOAttachment();
            // Whether the item is new depends only on whether the row already had a sync id; a new
            // item receives its generated uid here.
            boolean isNew = item.loadFromDevice(parent, pe.getEntityValues(), blobInfo);

            if (isNew) {
                newItems.add(item);
            } else {
                updatedItems.add(item);
            }

        }

        // New items are added before updates are sent; each list may be empty.
        PIONetUtils.addAttachments(parent.mCtx, parent.mSessionInfo, newItems, parent.mErrorContext, parent.mAccount.mId);
        PIONetUtils.updateAttachments(parent.mCtx, parent.mSessionInfo, updatedItems, parent.mErrorContext, parent.mAccount.mId);

	}

	/**
	 * Collects rows for the account that are dirty and not deleted. The result is empty when the
	 * query returns null.
	 */
	public static ArrayList<ParcelableEntity> getModifiedAttachments(
			ContentResolver cr, long accountId) {
		ArrayList<ParcelableEntity> models = new ArrayList<ParcelableEntity>();
		
		Cursor c = cr.query(PIContract.PIAttachments.CONTENT_URI
				.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.build(), PROJECTION_ATTACHMENT,
				"dirty = 1 AND deleted = 0 AND account_id=" + accountId, null,
				null);
		
		if (c != null) {
			ParcelableEntityIterator i = PIContract.PIAttachmentEntity.newEntityIterator(c);

		    while (i.hasNext()) {
		    	ParcelableEntity e = i.next();
		    	models.add(e);
		    }
			
		    i.close();
		}
		return models;
	}
	
	/**
	 * Returns the sync ids of rows flagged deleted for the account, in cursor order; an empty or
	 * null cursor yields an empty list.
	 */
	public static ArrayList<String> getDeletedAttachments(
			ContentResolver cr, long accountId) {
		ArrayList<String> models = new ArrayList<String>();
		
		Cursor c = cr.query(PIContract.PIAttachments.CONTENT_URI
				.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.build(), new String[] { "_sync_id" },
				"deleted = 1 AND account_id=" + accountId, null,
				null);
		if (c != null) {
			if (c.moveToFirst()) {

				do {
					models.add(c.getString(0));
				} while (c.moveToNext());
			}
			
			c.close();
		}
		return models;
	}
}
