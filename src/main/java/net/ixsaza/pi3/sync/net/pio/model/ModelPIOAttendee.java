/*
 * Converts calendar attendees between the server's JSON form and rows in the app's own attendee
 * provider, and runs the two-way attendee sync. syncAttendees first applies server changes
 * (deletions since the last server change, then modified items written by sync id), then collects
 * device rows flagged dirty or deleted and sends them to the server. Last, it rebuilds the
 * calendar provider's attendee rows for each non-template event the server pass touched. The
 * parent engine's event and template indexes translate between server event keys and local event
 * ids in both directions, so loadFromDevice and saveToDevice need them to hold the relevant
 * events. msUpdater supplies the provider operations that settle local rows after the server
 * calls.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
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
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class ModelPIOAttendee extends BasePIOModel {
	
	/**
	 * Keys of the server JSON form; the three flags travel as 1 or 0 integers rather than
	 * booleans.
	 */
	public static final String JSON_EVENT = "event";
	public static final String JSON_NAME = "name";
	public static final String JSON_EMAIL = "email";
	public static final String JSON_IS_ORGANIZER = "isOrganizer";
	public static final String JSON_IS_REQUIRED = "isRequired";
	public static final String JSON_IS_RESOURCE = "isResource";
	public static final String JSON_STATUS = "status";
	
	/**
	 * Server-side status codes; loadFromDevice and saveToDevice translate between these and the
	 * provider's own attendee status values.
	 */
	public static final int STATUS_NEEDS_ACTION = 0;
	public static final int STATUS_ACCEPTED = 1; 
	public static final int STATUS_DECLINED = 2; 
	public static final int STATUS_TENTATIVE = 3; 
	
	/**
	 * Server key of the owning event, resolved to a local event id through the parent's event or
	 * template index, not a local id itself.
	 */
	String mEvent;
	String mName;
	String mEmail;
	boolean mIsOrganizer;
	boolean mIsRequired;
	boolean mIsResource;
	int mStatus;

	@Override
	public String getLogType() {
		return "attendee";
	}
	
	@Override
	public String getLogName() {
		return this.mEmail;
	}
	
	public ModelPIOAttendee() {}
	
	/**
	 * Only keys present in the JSON are read, so absent ones keep their defaults (null, false, 0 =
	 * STATUS_NEEDS_ACTION); for example {"email":"a","isOrganizer":1} gives mIsOrganizer true and
	 * mStatus 0. All reads share one try, so a failing read is logged and every later field stays
	 * at its default.
	 */
	public ModelPIOAttendee(PIJSONObject json) {
		super(json);
		
		try {
			if (json.has(JSON_EVENT))
				this.mEvent = json.getString(JSON_EVENT);
			if (json.has(JSON_NAME))
				this.mName = json.getString(JSON_NAME);
			if (json.has(JSON_EMAIL))
				this.mEmail = json.getString(JSON_EMAIL);
			if (json.has(JSON_IS_ORGANIZER))
				this.mIsOrganizer = json.getInt(JSON_IS_ORGANIZER)!=0;
			if (json.has(JSON_IS_REQUIRED))
				this.mIsRequired = json.getInt(JSON_IS_REQUIRED)!=0;
			if (json.has(JSON_IS_RESOURCE))
				this.mIsResource = json.getInt(JSON_IS_RESOURCE)!=0;
			if (json.has(JSON_STATUS))
				this.mStatus = json.getInt(JSON_STATUS);
		}
		catch (Exception ex) {
			Log.e("PIA3", "", ex);
		}
	}

	@Override
	public PIJSONObject toJson() {
		PIJSONObject rs = super.toJson();
		
		try {
			rs.put(JSON_EVENT, this.mEvent);
			rs.put(JSON_NAME, this.mName);
			rs.put(JSON_EMAIL, this.mEmail);
			rs.put(JSON_IS_ORGANIZER, this.mIsOrganizer?1:0);
			rs.put(JSON_IS_REQUIRED, this.mIsRequired?1:0);
			rs.put(JSON_IS_RESOURCE, this.mIsResource?1:0);
			rs.put(JSON_STATUS, this.mStatus);
		}
		catch (Exception ex) {
			Log.e("PIA3", "", ex);
		}
		
		return rs;
	}

	
	/**
	 * Operations on the app's attendee provider, all sent with caller_is_syncadapter=true. The
	 * created case stores the model's mUid as _sync_id and clears dirty, the updated case only
	 * clears dirty, so neither row is picked up again by getModifiedAttendees.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {
		
		@Override
		public ContentProviderOperation getCreatedOperation(long id,
				BasePIOModel model) {
			// The row is addressed by appending model.mLocalId as a path segment.
			Uri uri = PIContract.PIAttendees.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.appendPath(model.mLocalId+"")
					.build();
			return ContentProviderOperation.newUpdate(uri)
					.withValue("_sync_id", model.mUid)
					.withValue("dirty", 0)
					.build();
		}
		
		@Override
		public ContentProviderOperation getUpdatedOperation(long id,
				BasePIOModel model) {
			Uri uri = PIContract.PIAttendees.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.appendPath(model.mLocalId+"")
					.build();
			return ContentProviderOperation.newUpdate(uri)
				.withValue("dirty", 0)
				.build();
		}
		
		@Override
		public ContentProviderOperation getDeletedOperation(long id,
				String syncId) {
			// Removes only rows that are still flagged deleted and carry the given sync id, so a
			// row restored in the meantime survives.
			Uri uri = PIContract.PIAttendees.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.build();
			return ContentProviderOperation.newDelete(uri)
				.withSelection("deleted=1 AND _sync_id=?", new String[] {syncId})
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
	 * Reads one provider row into this model and returns true when it had no sync id; such a row
	 * gets a fresh "PIA_" + random UUID, which the created operation later writes back as
	 * _sync_id. The event id is looked up first among regular events, then templates; when neither
	 * knows it, an exception is thrown, which syncAttendees catches to skip the row.
	 */
	public boolean loadFromDevice(PIOSyncEngine parent, ContentValues cv)
			throws Exception {
		this.mLocalId = cv.getAsLong("_id");
		this.mUid = cv.getAsString("_sync_id");
		
		boolean isNew = TextUtils.isEmpty(this.mUid);
		
		if (isNew)
			this.mUid = "PIA_"+ UUID.randomUUID().toString();
		
		long eventId = cv.getAsLong("event_id");
		if (parent.mEventIndex.containsValue(eventId))
			this.mEvent = parent.mEventIndex.getKeyByValue(eventId);
		else if (parent.mEventTemplateIndex.containsValue(eventId))
			this.mEvent = parent.mEventTemplateIndex.getKeyByValue(eventId);
		else
			throw new Exception();
		
		this.mEmail = cv.getAsString("attendeeEmail");
		this.mName = cv.getAsString("attendeeName");
		// relationship 2 = organizer; type 1 = required, 3 = resource
		this.mIsOrganizer = cv.getAsInteger("attendeeRelationship")==PIContract.PIAttendees.RELATIONSHIP_ORGANIZER;
		// Type is a single column, so required and resource are exclusive here: type TYPE_RESOURCE
		// gives mIsRequired false and mIsResource true.
		this.mIsRequired = cv.getAsInteger("attendeeType")==PIContract.PIAttendees.TYPE_REQUIRED;
		this.mIsResource = cv.getAsInteger("attendeeType")==PIContract.PIAttendees.TYPE_RESOURCE;
		
		this.mStatus = STATUS_NEEDS_ACTION;
		// device status: 1 accepted, 2 declined, 3 invited, 4 tentative
		switch(cv.getAsInteger("attendeeStatus")) {
			case PIContract.PIAttendees.ATTENDEE_STATUS_ACCEPTED: 
				this.mStatus = STATUS_ACCEPTED; 
				break; 
			case PIContract.PIAttendees.ATTENDEE_STATUS_DECLINED: 
				this.mStatus = STATUS_DECLINED; 
				break; 
			case PIContract.PIAttendees.ATTENDEE_STATUS_INVITED:
				this.mStatus = STATUS_NEEDS_ACTION;
				break; 
			case PIContract.PIAttendees.ATTENDEE_STATUS_TENTATIVE:
				this.mStatus = STATUS_TENTATIVE;
				break; 
		}
		
		return isNew;
	}

	/**
	 * Fills cv for a provider write and returns false, writing no attendee fields, when mEvent is
	 * in neither index. is_template records which index matched; syncAttendees reads it to decide
	 * whether calendar attendees need rebuilding.
	 */
	public boolean saveToDevice(PIOSyncEngine parent, ContentValues cv) {
		
		cv.put("_sync_id", this.mUid);
		if (parent.mEventIndex.containsKey(this.mEvent)) {
			cv.put("event_id", parent.mEventIndex.get(this.mEvent));
			cv.put("is_template", 0);
		}
		else if (parent.mEventTemplateIndex.containsKey(this.mEvent)) {
			cv.put("event_id", parent.mEventTemplateIndex.get(this.mEvent));
			cv.put("is_template", 1);
		}
		else 
			return false;
		
		cv.put("attendeeName", this.mName);
		cv.put("attendeeEmail", this.mEmail);
		cv.put("attendeeRelationship", this.mIsOrganizer?PIContract.PIAttendees.RELATIONSHIP_ORGANIZER:PIContract.PIAttendees.RELATIONSHIP_ATTENDEE);
		// Required wins when both flags are set; with neither set the attendee is written as
		// optional.
		cv.put("attendeeType", this.mIsRequired?PIContract.PIAttendees.TYPE_REQUIRED:this.mIsResource?PIContract.PIAttendees.TYPE_RESOURCE:PIContract.PIAttendees.TYPE_OPTIONAL);
		
		switch(this.mStatus) {
			case STATUS_NEEDS_ACTION:
				cv.put("attendeeStatus", PIContract.PIAttendees.ATTENDEE_STATUS_INVITED);
				break;
			case STATUS_ACCEPTED:
				cv.put("attendeeStatus", PIContract.PIAttendees.ATTENDEE_STATUS_ACCEPTED);
				break;
			case STATUS_DECLINED:
				cv.put("attendeeStatus", PIContract.PIAttendees.ATTENDEE_STATUS_DECLINED);
				break;
			case STATUS_TENTATIVE:
				cv.put("attendeeStatus", PIContract.PIAttendees.ATTENDEE_STATUS_TENTATIVE);
				break;
			default:
				cv.put("attendeeStatus", PIContract.PIAttendees.ATTENDEE_STATUS_NONE);
				break;
		}
		
		// A row written from server data is stored clean so the same sync does not send it back.
		cv.put("dirty", 0);
		return true;
	}
	
	public static void syncAttendees(PIOSyncEngine parent) {
		ContentResolver cr = parent.mCtx.getContentResolver();
		
		HashSet<Long> eventAttendeesToUpdate = new HashSet<Long>();
		
		// With no recorded server change, both deletion passes (server to device and device to
		// server) are skipped.
		boolean firstSync = parent.mAccount.mLastServerChange==0; 
		ArrayList<ModelPIOAttendee> serverModified = 
			PIONetUtils.getAttendees(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext);
		
		//Remove items deleted on the server from the device
		if (!firstSync) {
			ArrayList<String> serverDeleted = 
				PIONetUtils.getDeletedAttendees(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext);
			
			// The event id is read before deleting so the event's calendar attendees can be
			// rebuilt; only non-template rows are recorded, though the delete below matches every
			// row with that sync id.
			for (String uid : serverDeleted) {
				Cursor c = cr.query(
						PIContract.PIAttendees.CONTENT_URI, 
						new String[] {"event_id"}, 
						"_sync_id = ? AND is_template=0",
						new String[] {uid},
						null);
				if (c!=null) {
					if (c.moveToFirst())
						eventAttendeesToUpdate.add(c.getLong(0));
					c.close();
				}

				//Delete on this device
				cr.delete(
						PIContract.PIAttendees.CONTENT_URI, 
						"_sync_id = ?",  
						new String[] {uid});
			}
		}
		
		//Store items modified on the server
		for (ModelPIOAttendee attendee : serverModified) {
			ContentValues cv = new ContentValues();
			if (attendee.saveToDevice(parent, cv)) {
				//Update or insert on this device
				Uri writeUri = PIContract.PIAttendees.CONTENT_URI.buildUpon()
						.appendQueryParameter("caller_is_syncadapter", "true")
						.build();
				// Update by sync id first and insert only when no row matched; a uid not yet on
				// the device updates 0 rows and is inserted.
				int updated = cr.update(writeUri, cv, "_sync_id = ?", new String[] {attendee.mUid});
				if (updated==0)
					cr.insert(writeUri, cv);
				// Template attendees have no calendar-provider copy, so only regular events are
				// queued for rebuilding.
				if (cv.getAsInteger("is_template")==0)
					eventAttendeesToUpdate.add( cv.getAsLong("event_id") );
			}
		}
		
		// Gathered after the server pass, whose writes set dirty to 0, so server data just stored
		// is not echoed back.
		ArrayList<ParcelableEntity> deviceModified = getModifiedAttendees(cr);
		ArrayList<String> deletedItems = new ArrayList<String>();
		if (!firstSync) {
			ArrayList<ContentValues> deviceDeleted = getDeletedAttendees(cr);
			for (ContentValues cv : deviceDeleted) {
				String uid =  cv.getAsString("_sync_id");
				
				// Deleted rows without a sync id were never on the server and are dropped, as are
				// rows whose event is in neither index.
				if (!TextUtils.isEmpty(uid)) {
					long eventId = cv.getAsLong("event_id");
					if (parent.mEventIndex.containsValue(eventId) || parent.mEventTemplateIndex.containsValue(eventId))
						deletedItems.add(uid);
				}
			}
		}
		ArrayList<ModelPIOAttendee> newItems = new ArrayList<ModelPIOAttendee>();
		ArrayList<ModelPIOAttendee> updatedItems = new ArrayList<ModelPIOAttendee>();
		
		// loadFromDevice's return value splits dirty rows into server adds (no sync id yet) and
		// server updates.
		for (ParcelableEntity item : deviceModified) {
			ModelPIOAttendee serverModel = new ModelPIOAttendee();
			
			try {
				boolean isNew = serverModel.loadFromDevice( parent, item.getEntityValues() );
				if (isNew)
					newItems.add(serverModel);
				else
					updatedItems.add(serverModel);
			} catch (Exception ex) {
				//attendees of unknown events are skipped
			}
		}

		// The server calls run in this order: deletions, then additions, then updates, each with
		// the account id and shared error context.
		PIONetUtils.deleteAttendees(parent.mCtx, parent.mSessionInfo, deletedItems, parent.mErrorContext, parent.mAccount.mId);

		PIONetUtils.addAttendees(parent.mCtx, parent.mSessionInfo, newItems, parent.mErrorContext, parent.mAccount.mId);

		PIONetUtils.updateAttendees(parent.mCtx, parent.mSessionInfo, updatedItems, parent.mErrorContext, parent.mAccount.mId);
		
		// Each touched event's calendar attendees are replaced wholesale: all of its rows in the
		// calendar provider are deleted, then every app-provider row with the same event_id is
		// copied in.
		for (long eventId : eventAttendeesToUpdate) {
			Uri attendeesUri = PIOwnCalendarContract.Attendees.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", "PIO Calendar")
				.appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
				.build();
			
			
			cr.delete(
					attendeesUri, 
					"event_id="+eventId, 
					null);
			
			Cursor c = cr.query(
					PIContract.PIAttendees.CONTENT_URI, 
					new String[] {
							"attendeeEmail",
							"attendeeName",
							"attendeeRelationship",
							"attendeeType",
							"attendeeStatus"
					}, 
					"event_id="+eventId, 
					null, 
					null);
			
			if (c!=null) {
				if (c.moveToFirst()) {
					do {
						ContentValues cv = new ContentValues();
						cv.put("event_id", eventId);
						cv.put("attendeeEmail", c.getString(0));
						cv.put("attendeeName", c.getString(1));
						cv.put("attendeeRelationship", c.getInt(2));
						cv.put("attendeeType", c.getInt(3));
						cv.put("attendeeStatus", c.getInt(4));
						cr.insert(attendeesUri, cv);						
					} while(c.moveToNext());
				}
				c.close();
			}			
		}
	}


	/**
	 * Returns the full entities of dirty rows that are not flagged deleted; an empty list when the
	 * query yields no cursor.
	 */
	public static ArrayList<ParcelableEntity> getModifiedAttendees(ContentResolver cr) {
			
		ArrayList<ParcelableEntity> models = new ArrayList<ParcelableEntity>();
		
		Cursor c = cr.query(
				PIContract.PIAttendees.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.build(), 
				null,
				"dirty = 1 AND deleted = 0", 
				null, 
				null);
		
		if (c!=null) {
			ParcelableEntityIterator i = PIContract.PIAttendeeEntity.newEntityIterator(c);	
			while (i.hasNext()) {
				ParcelableEntity entity = i.next();
				models.add(entity);
			}
			i.close();
		}
		
		return models;
	}

	/**
	 * Returns the values of every row flagged deleted, dirty or not; an empty list when the query
	 * yields no cursor.
	 */
	public static ArrayList<ContentValues> getDeletedAttendees(ContentResolver cr) {
		
		ArrayList<ContentValues> models = new ArrayList<ContentValues>();
		
		Cursor c = cr.query(
				PIContract.PIAttendees.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.build(), 
				null, 
				"deleted = 1", 
				null, 
				null);
		
		if (c!=null) {
			ParcelableEntityIterator i = PIContract.PIAttendeeEntity.newEntityIterator(c);	
			while (i.hasNext()) {
				ParcelableEntity entity = i.next();
				models.add(entity.getEntityValues());
			}
			i.close();
		}
		
		return models;
	}

	/**
	 * Copies the calendar-provider attendees of the event with model.mLocalId into the app
	 * provider as dirty, non-template rows without a sync id, so the next sync sends them as new.
	 * Sub-values whose uri is not the calendar Attendees uri are ignored, and nothing happens when
	 * the event is not found.
	 */
	public static void createAttendees(Context ctx, BasePIOModel model) {
		ParcelableEntity event = PICalendarContractUtils.getEvent(ctx, null, model.mLocalId); 
		if (event!=null) {
			ArrayList<Entity.NamedContentValues> subValues = event.getSubValues();
			ContentResolver cr = ctx.getContentResolver();
			for (Entity.NamedContentValues ncv : subValues) {
				if (ncv.uri.equals(PIOwnCalendarContract.Attendees.CONTENT_URI)) {
					ContentValues attendee = ncv.values;
					
					ContentValues cv = new ContentValues();
					cv.put("event_id", attendee.getAsLong("event_id"));
					cv.put("attendeeEmail", attendee.getAsString("attendeeEmail"));
					cv.put("attendeeName", attendee.getAsString("attendeeName"));
					cv.put("attendeeRelationship", attendee.getAsInteger("attendeeRelationship"));
					cv.put("attendeeType", attendee.getAsInteger("attendeeType"));
					cv.put("attendeeStatus", attendee.getAsInteger("attendeeStatus"));
					cv.put("is_template", 0);
					cv.put("dirty", 1);
					cr.insert(
							PIContract.PIAttendees.CONTENT_URI.buildUpon()
								.appendQueryParameter("caller_is_syncadapter", "true")
								.build(), 
							cv);
				}
			}
		}
	}

	/**
	 * Looks up the local event by its sync id and flags its non-template attendee rows deleted
	 * instead of removing them, so the next sync's getDeletedAttendees reports them to the server
	 * and msUpdater's deleted operation then removes them. Returns without change when no event
	 * has that sync id.
	 */
	public static void deleteAttendees(Context ctx, String syncId) {
		ParcelableEntity event = PICalendarContractUtils.getEvent(ctx, new String[] { "_id" }, "_sync_id=?", new String[] {syncId}); 
		if (event==null)
			return;

		ContentResolver cr = ctx.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("deleted", 1);
		cr.update(
				PIContract.PIAttendees.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.build(), 
				cv, 
				"event_id="+event.getEntityValues().getAsString("_id")
					+ " AND is_template=0", 
				null);
	}

	
}
