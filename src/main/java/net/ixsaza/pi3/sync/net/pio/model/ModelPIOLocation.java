/*
 * Converts location records between the server's JSON form and rows in the device location
 * provider, and runs a two-way sync of those rows. Each location belongs to one owner: an event,
 * task, event template or task template (server uid in mItem), a context (mContext), or it is a
 * bookmark. The parent engine's index maps translate between server uids and local parent ids in
 * both directions. syncLocations first applies server deletions and changes locally, then pushes
 * device deletions, additions and updates, and finally rebuilds the eventLocation text of every
 * event whose locations changed.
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
import java.util.HashSet;
import java.util.UUID;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class ModelPIOLocation extends BasePIOModel {
	public static final String JSON_ITEM = "item";
	public static final String JSON_CONTEXT = "context";
	public static final String JSON_TITLE = "title";
	public static final String JSON_DESC = "desc";
	public static final String JSON_LAT = "lat";
	public static final String JSON_LONG = "long";
	public static final String JSON_RADIUS = "radius";
	public static final String JSON_IS_BOOKMARK = "isBookmark";
	@Override
	public String getLogType() {
		return "location";
	}

	@Override
	public String getLogName() {
		return mTitle;
	}
	
	/**
	 * Server uid of the owning event, task or template; when set, it takes precedence over
	 * mContext and mIsBookmark in saveToDevice.
	 */
	String mItem;
	String mContext;
	String mTitle;
	String mDesc;
	double mLat;
	double mLong;
	float mRadius;
	boolean mIsBookmark;
	
	public ModelPIOLocation() {}
	
	/**
	 * Only keys present in the JSON are read, so absent ones keep their defaults (null, 0, false).
	 * On a parse exception the error is logged and any fields read before it stay set. isBookmark
	 * arrives as an int, and any nonzero value means true.
	 */
	public ModelPIOLocation(PIJSONObject json)	{
		super(json);
		
		try {
    		if (json.has(JSON_ITEM))        	 	mItem = json.getString(JSON_ITEM);
    		if (json.has(JSON_CONTEXT)) 	   		mContext = json.getString(JSON_CONTEXT);
    		if (json.has(JSON_TITLE))        	 	mTitle = json.getString(JSON_TITLE);
    		if (json.has(JSON_DESC))        	 	mDesc = json.getString(JSON_DESC);
    		if (json.has(JSON_LAT))		 	    	mLat = json.getDouble(JSON_LAT);
    		if (json.has(JSON_LONG))		 	    mLong = json.getDouble(JSON_LONG);
    		if (json.has(JSON_RADIUS))		 	    mRadius = (float)json.getDouble(JSON_RADIUS);
    		if (json.has(JSON_IS_BOOKMARK)) 	 	mIsBookmark = json.getInt(JSON_IS_BOOKMARK) != 0;
    	}
    	catch(Exception x) {
    		Log.e("PIA3","",x);
    	}
	}
	
	@Override
	public PIJSONObject toJson()	{
		PIJSONObject json = super.toJson();
		try {
			 if (!TextUtils.isEmpty(mItem)) 		json.put(JSON_ITEM,mItem);
			 if (!TextUtils.isEmpty(mContext)) 		json.put(JSON_CONTEXT,mContext);
			 json.put(JSON_TITLE,TextUtils.isEmpty(mTitle) ? "..." : mTitle);
			 json.put(JSON_DESC,mDesc);
			 json.put(JSON_LAT,mLat);
			 json.put(JSON_LONG,mLong);
			 json.put(JSON_RADIUS,mRadius);
			 json.put(JSON_IS_BOOKMARK,mIsBookmark?1:0);
		}
		catch(Exception x) {
    		Log.e("PIA3","",x);
    	}
		return json;
	}
	
	/**
	 * Builds the provider operations applied after the server accepts a change. The created
	 * operation stores the server uid in _sync_id and clears dirty. The updated operation only
	 * clears dirty. The deleted operation matches by uid, so only rows already flagged as deleted
	 * are removed.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {		
		@Override
		public ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel locModel)
		{
			Uri uri = PIContract.PILocations.CONTENT_URI.
													buildUpon().
													appendQueryParameter("caller_is_syncadapter", "true").
													appendPath(""+locModel.mLocalId).build();
			return ContentProviderOperation.newUpdate(uri).
										withValue("_sync_id", locModel.mUid).
										withValue("dirty", 0).
										build();
		}
		
		@Override
		public ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel locModel)
		{
			Uri uri = PIContract.PILocations.CONTENT_URI.
					buildUpon().
					appendQueryParameter("caller_is_syncadapter", "true").
					appendPath(""+locModel.mLocalId).build();
			return ContentProviderOperation.newUpdate(uri).
										withValue("dirty", 0).
										build();
		}
		
		@Override
		public ContentProviderOperation getDeletedOperation(long accountId, String uid)
		{
			Uri uri = PIContract.PILocations.CONTENT_URI.
					buildUpon().
					appendQueryParameter("caller_is_syncadapter", "true").
					build();
			// The deleted=1 condition keeps a row that shares the uid but was never marked deleted
			// on the device.
			return ContentProviderOperation.newDelete(uri).withSelection(
					"deleted=1 AND _sync_id=?",
					new String[] { uid } ).build();
		}

		@Override
		public String getAuthority()
		{
			return "net.ixsaza.pi3.data";
		}
	};
	
	public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
		return msUpdater;
	}

	/**
	 * Returns true when the row has no _sync_id yet, and in that case assigns a fresh
	 * "PIA_"-prefixed UUID as the uid. Example: parent_type 1, parent_id 42, with the task index
	 * mapping "abc" to 42, gives mItem "abc". If the parent id is not indexed, the owner field
	 * stays unset. An unknown parent_type throws, and syncLocations then drops the row.
	 */
	public boolean loadFromDevice(PIOSyncEngine parent, ContentValues cv) throws Exception {
		mLocalId = cv.getAsLong("_id");
		mUid = cv.getAsString("_sync_id");
		boolean isNew = TextUtils.isEmpty(mUid);
		if (isNew)
			mUid = "PIA_" + UUID.randomUUID().toString();
		
		// parent types: 0 event, 1 task, 2 context, 3 bookmark, 4 event template, 5 task template
		int type = cv.getAsInteger("parent_type");
		long parentId = cv.getAsLong("parent_id");
		if (type == 0) {
			if (parent.mEventIndex.containsValue(parentId))
				mItem = parent.mEventIndex.getKeyByValue(parentId);
			mIsBookmark = false;
			mContext = null;
		}
		else if (type == 1) {
			if (parent.mTaskIndex.containsValue(parentId))
				mItem = parent.mTaskIndex.getKeyByValue(parentId);
			mIsBookmark = false;
			mContext = null;
		}
		else if (type == 4) {
			if (parent.mEventTemplateIndex.containsValue(parentId))
				mItem = parent.mEventTemplateIndex.getKeyByValue(parentId);
			mIsBookmark = false;
			mContext = null;
		}
		else if (type == 5) {
			if (parent.mTaskTemplateIndex.containsValue(parentId))
				mItem = parent.mTaskTemplateIndex.getKeyByValue(parentId);
			mIsBookmark = false;
			mContext = null;
		}
		else if (type == 2) {
			if (parent.mContextIndex.containsValue(parentId))
				mContext = parent.mContextIndex.getKeyByValue(parentId);
			mItem = null;
			mIsBookmark = false;
		}
		else if (type == 3) {
			mItem = null;
			mContext = null;
			mIsBookmark = true;
		}
		else
			throw new Exception();
		
		// Row fields are copied only after the owner is resolved, so an unknown parent type leaves
		// them unread.
		mTitle = cv.getAsString("title");
		mDesc = cv.getAsString("desc");
		mLat = cv.getAsDouble("lat");
		mLong = cv.getAsDouble("long");
		mRadius = cv.getAsFloat("radius");
		
		return isNew;
	}

	/**
	 * Reverse of loadFromDevice: resolves the owner uid to a local parent_type and parent_id,
	 * checking events, then tasks, event templates and task templates, then contexts. It returns
	 * false when the owner is not known locally, or when the location has no owner and is not a
	 * bookmark. Bookmarks get parent_id 0. dirty is set to 0 so a row written from server data is
	 * not pushed back.
	 */
	public boolean saveToDevice(PIOSyncEngine parent, ContentValues cv) {
		cv.put("_sync_id",mUid);
		cv.put("dirty", 0);
		if (!TextUtils.isEmpty(mItem)) {
			if (parent.mEventIndex.containsKey(mItem)) {
				cv.put("parent_type",0);
				cv.put("parent_id", parent.mEventIndex.get(mItem));
			}
			else if (parent.mTaskIndex.containsKey(mItem)) {
				cv.put("parent_type",1);
				cv.put("parent_id", parent.mTaskIndex.get(mItem));
			}
			else if (parent.mEventTemplateIndex.containsKey(mItem)) {
				cv.put("parent_type",4);
				cv.put("parent_id", parent.mEventTemplateIndex.get(mItem));
			}
			else if (parent.mTaskTemplateIndex.containsKey(mItem)) {
				cv.put("parent_type",5);
				cv.put("parent_id", parent.mTaskTemplateIndex.get(mItem));
			}
			else
				return false;
		}
		else if (!TextUtils.isEmpty(mContext)) {
			if (parent.mContextIndex.containsKey(mContext)) {
				cv.put("parent_type",2);
				cv.put("parent_id", parent.mContextIndex.get(mContext));
			}
			else
				return false;
		}
		else if (mIsBookmark) {
			cv.put("parent_type",3);
			cv.put("parent_id", 0);
		}
		else
			return false;
		cv.put("title",mTitle);
		cv.put("desc",mDesc);
		cv.put("lat",mLat);
		cv.put("long", mLong);
		cv.put("radius", mRadius);
		cv.put("dirty", 0);
		return true;
	}

	/**
	 * The order matters. Server deletions and changes are written first. Dirty and deleted device
	 * rows are read afterwards and sent to the server. Event location text is rebuilt last. Event
	 * ids touched in the first two steps are gathered in eventLocationsToUpdate.
	 */
	public static void syncLocations(PIOSyncEngine parent) {
		ContentResolver cr = parent.mCtx.getContentResolver();
		HashSet<Long> eventLocationsToUpdate = new HashSet<Long>();
		// A zero last-change stamp marks the first sync, which skips deletion lists in both
		// directions.
		boolean firstSync = (parent.mAccount.mLastServerChange == 0);
		//Retrieve and save any changes from server
		ArrayList<ModelPIOLocation> serverModified = PIONetUtils.getLocations(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange,parent.mErrorContext);
		if (!firstSync) {
			ArrayList<String> serverDeleted = PIONetUtils.getDeletedLocations(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange,parent.mErrorContext);
			parent.endSession(serverDeleted);
			for (String uid : serverDeleted) {
				// The parent is read before the delete so an event that loses a location still
				// gets its eventLocation text rebuilt.
				Cursor c = cr.query(PIContract.PILocations.CONTENT_URI, new String[] {"parent_type","parent_id"}, "_sync_id = ?",  new String[] {uid}, null);
				if (c != null) {
					if (c.moveToFirst()) {
						if (c.getInt(0) == 0)
							eventLocationsToUpdate.add(c.getLong(1));
					}
					
					c.close();
				}
				cr.delete(PIContract.PILocations.CONTENT_URI,"_sync_id = ?",new String[] {uid});
			}
		}
		parent.endSession(serverModified);
		for (ModelPIOLocation location : serverModified) {
			// Looks up the local row by server uid; id stays 0 when none exists, which selects
			// insert over update.
			Cursor c = cr.query(PIContract.PILocations.CONTENT_URI, new String[] {"_id"}, "_sync_id = ?",  new String[] {location.getUid()}, null);
			long id = 0;
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					id = c.getLong(0);
				}
				c.close();
			}
			ContentValues cv = new ContentValues();
			// Locations whose owner is not present on the device are skipped, not stored.
			if (!location.saveToDevice(parent,cv))
				continue;
			Uri writeUri = PIContract.PILocations.CONTENT_URI.buildUpon().
			  			appendQueryParameter("caller_is_syncadapter", "true").
			  			build();
			if (id == 0)
				cr.insert(writeUri,cv);
			else {
				writeUri = writeUri.buildUpon().appendPath(""+id).build();
				cr.update(writeUri,cv,null,null);
			}
			if (cv.getAsInteger("parent_type") == 0)
				eventLocationsToUpdate.add(cv.getAsLong("parent_id"));	
		}
		//Create added/modified lists from the device
		ArrayList<ParcelableEntity> deviceModified = getModifiedLocations(cr);
		ArrayList<String> deletedItems = new ArrayList<String>();
		if (!firstSync) {
			ArrayList<ContentValues> deviceDeleted = getDeletedLocations(cr);
			for (ContentValues location : deviceDeleted) {
				String uid = location.getAsString("_sync_id");
				// A deleted row without a sync id never reached the server, so nothing is sent for
				// it. The others are reported only if their parent is still indexed, or if they
				// are bookmarks.
				if (!TextUtils.isEmpty(uid)) {
					long parentId = location.getAsLong("parent_id");
					int type = location.getAsInteger("parent_type");
					if ((type == 0 && parent.mEventIndex.containsValue(parentId)) ||
							(type == 1 && parent.mTaskIndex.containsValue(parentId)) ||
							(type == 4 && parent.mEventTemplateIndex.containsValue(parentId)) ||
							(type == 5 && parent.mTaskTemplateIndex.containsValue(parentId)) ||
							(type == 2 && parent.mContextIndex.containsValue(parentId)) ||
							(type == 3))
						deletedItems.add(uid);
				}
			}
		}
		ArrayList<ModelPIOLocation> newItems = new ArrayList<ModelPIOLocation>();
		ArrayList<ModelPIOLocation> updatedItems = new ArrayList<ModelPIOLocation>();
		for (ParcelableEntity location : deviceModified) {
			ModelPIOLocation serverModel = new ModelPIOLocation();
			try {
				// A fresh model per row keeps owner fields from a previous row from leaking into
				// this one.
				boolean isNew = serverModel.loadFromDevice(parent,location.getEntityValues());
				((isNew) ? newItems : updatedItems).add(serverModel);
			} catch (Exception e) {
				//If mapping to server side failed, do silently ignore
			}					
		}
		//Push deletions and additions/updates to server
		parent.startSession();
		// Deletions are sent before additions and updates.
		PIONetUtils.deleteLocations(parent.mCtx,parent.mSessionInfo,deletedItems,parent.mErrorContext,parent.mAccount.mId);
		PIONetUtils.addLocations(parent.mCtx,parent.mSessionInfo,newItems,parent.mErrorContext,parent.mAccount.mId);
		PIONetUtils.updateLocations(parent.mCtx,parent.mSessionInfo,updatedItems,parent.mErrorContext,parent.mAccount.mId);
		//Update the location field of any events whose locations have changed
		parent.endSession(eventLocationsToUpdate);
		// Rebuilds each affected event's eventLocation as a comma-joined list of its remaining
		// location titles. For example, titles "Home" and "Office" give "Home,Office", and an
		// event with no locations left gets an empty string.
		for (long eventId : eventLocationsToUpdate) {
			Uri locationUri = PIOwnCalendarContract.Events.CONTENT_URI.buildUpon()
							  .appendQueryParameter("caller_is_syncadapter","true")
							  .appendQueryParameter("account_name","PIO Calendar")
							  .appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
							  .appendPath(""+eventId)
							  .build();
			StringBuilder builder = new StringBuilder();
			Cursor c = cr.query(PIContract.PILocations.CONTENT_URI, new String[] {"title"}, "parent_type=0 AND parent_id="+eventId,null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						if(builder.length() != 0)
							builder.append(",");
						builder.append(c.getString(0));
					}while(c.moveToNext());
				}
				c.close();
			}
			ContentValues cv = new ContentValues();
			cv.put("eventLocation", builder.toString());
			cr.update(locationUri,cv,null,null);
		}
		parent.startSession();
	}
	
	/**
	 * Returns rows that are dirty and not deleted, as entities; syncLocations reads their values
	 * through loadFromDevice.
	 */
	public static ArrayList<ParcelableEntity> getModifiedLocations(ContentResolver cr)
	{
		ArrayList<ParcelableEntity> models = new ArrayList<ParcelableEntity>();
		Cursor c = cr.query(PIContract.PILocations.CONTENT_URI.
				buildUpon().
				appendQueryParameter("caller_is_syncadapter", "true").
				build(),
				null, 
				"dirty = 1 AND deleted = 0", null, null);
		if (c != null)
		{		
			ParcelableEntityIterator i = PIContract.PILocationEntity.newEntityIterator(c);
			while (i.hasNext())
			{
				ParcelableEntity entity = i.next();
				models.add(entity);
			}
			i.close();
		}
		return models;			
	}
	
	/**
	 * Returns every row flagged deleted, whether or not it is dirty, keeping only its column
	 * values.
	 */
	public static ArrayList<ContentValues> getDeletedLocations(ContentResolver cr)
	{
		ArrayList<ContentValues> models = new ArrayList<ContentValues>();
		Cursor c = cr.query(
					PIContract.PILocations.CONTENT_URI.
						buildUpon().
						appendQueryParameter("caller_is_syncadapter", "true").
						build(), 
					null, 
					"deleted = 1", null, null);
		
		if (c != null)
		{		
			ParcelableEntityIterator i = PIContract.PILocationEntity.newEntityIterator(c);
			while (i.hasNext())
			{
				ParcelableEntity entity = i.next();
				models.add((entity.getEntityValues()));
			}
			i.close();
		}
		return models;
	}
}
