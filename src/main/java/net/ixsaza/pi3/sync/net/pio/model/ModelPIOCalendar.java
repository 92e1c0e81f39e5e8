/*
 * Represents one PIO server calendar and runs the two-way calendar sync. The JSON constructor and
 * toJson carry fields to and from the server, while saveToDevice, loadFromDevice and
 * loadFromDevicePi map those fields onto device calendar rows. syncEventCalendars fetches server
 * changes since mLastServerChange and applies them locally: event calendars go to the own calendar
 * provider, and task/note calendars go to the PI data provider. It then gathers rows still flagged
 * dirty, sorts them into new and updated lists, and uploads them. The two
 * ContentProviderOperationCreator instances build the follow-up operations that store uids, clear
 * dirty flags and remove rows flagged deleted.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.json.PIJSONException;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class ModelPIOCalendar
	extends BasePIOModel
	implements Parcelable
{
	/**
	 * These keys are used both for parsing and in toJson; a key missing from the incoming JSON
	 * leaves its field null.
	 */
	public static final String JSON_COLOR = "color";
	public static final String JSON_ICON = "icon";
	public static final String JSON_NOTES = "notes";
	public static final String JSON_TITLE = "title";
	public static final String JSON_TZ = "tz";

	String mTitle;
	String mNotes;
	String mTz;
	String mColor;
	String mIcon;

	public int getDeviceColor() { return getDeviceColor(mColor); }
	public String getTitle() { return mTitle; }
	public boolean isEventCalendar() { return isEventCalendar(mUid); }

	/**
	 * Only the two internal uids count as task/note calendars; null or empty counts as an event
	 * calendar. For example, "InternalNotesCalendarUID" gives false, "abc" gives true and null
	 * gives true.
	 */
	public static boolean isEventCalendar(String uid) {
		return TextUtils.isEmpty(uid)
						|| (!uid.equals("InternalTaskCalendarUID")
										&& !uid.equals("InternalNotesCalendarUID"));
	}

	@Override
	public String getLogType() {
		return "calendar";
	}

	@Override
	public String getLogName() {
		return mTitle;
	}

	public ModelPIOCalendar() {}

	/**
	 * Each key is read only when present. An exception stops parsing of the later keys and is only
	 * logged, so fields read before it stay set.
	 */
	public ModelPIOCalendar(PIJSONObject json)
	{
		super(json);

		try {
			if (json.has(JSON_TITLE))
				mTitle = json.getString(JSON_TITLE);
			if (json.has(JSON_NOTES))
				mNotes = json.getString(JSON_NOTES);
			if (json.has(JSON_TZ))
				mTz = json.getString(JSON_TZ);
			if (json.has(JSON_COLOR))
				mColor = json.getString(JSON_COLOR);
			if (json.has(JSON_ICON))
				mIcon = json.getString(JSON_ICON);
		} catch (Exception ex) {
			Log.e("PIA3", "", ex);
		}
	}

	@Override
	public PIJSONObject toJson()
	{
		PIJSONObject json = super.toJson();
		try {
			// An empty or null title is sent as "...", so the title key never carries an empty
			// value.
			json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
			json.put(JSON_NOTES, mNotes);
			json.put(JSON_TZ, mTz);
			json.put(JSON_COLOR, mColor);
			json.put(JSON_ICON, mIcon);
		} catch (Exception ex) {
			Log.e("PIA3", "", ex);
		}

		return json;
	}

	/**
	 * Maps server fields onto a device calendar row. Writing dirty as 0 keeps this row out of
	 * getModifiedEventCalendars, whose query selects dirty = 1, so server data is not uploaded
	 * straight back.
	 */
	public void saveToDevice(ContentValues cv) {
		cv.put("_sync_id", mUid);
		cv.put("name", mTitle);
		cv.put("calendar_displayName", mTitle);
		cv.put("calendar_color", getDeviceColor(mColor));
		cv.put("calendar_timezone", tzServerToDevice(mTz));
		cv.put("dirty", 0);
	}

	/**
	 * Builds the upload model from a dirty event calendar row. A missing _sync_id means the row
	 * was never uploaded, so a new "PIA_" plus random UUID is assigned and true is returned;
	 * syncEventCalendars then puts the model in newItems. Color and icon come from
	 * CalendarInfoCache by local id, not from the calendar_color column.
	 */
	public boolean loadFromDevice(ContentValues cv, CalendarInfoCache prefs) {
		mLocalId = cv.getAsLong("_id");
		mUid = cv.getAsString("_sync_id");

		boolean isNew = TextUtils.isEmpty(mUid);
		if (isNew)
			mUid = "PIA_" + UUID.randomUUID().toString();

		mTitle = cv.getAsString("calendar_displayName");
		mColor = getServerColor(prefs.getColor(mLocalId));
		mIcon = prefs.getIcon(mLocalId);
		mTz = tzDeviceToServer(cv.getAsString("calendar_timezone"));

		return isNew;
	}

	/**
	 * Same as loadFromDevice but for task/note rows of the PI provider. Color is taken from the
	 * row itself, the timezone column is spelled "calendar_timeZone" to match
	 * PROJECTION_PI_CALENDAR, and mIcon is not set here.
	 */
	public boolean loadFromDevicePi(ContentValues cv) {
		mLocalId = cv.getAsLong("_id");
		mUid = cv.getAsString("_sync_id");

		boolean isNew = TextUtils.isEmpty(mUid);
		if (isNew)
			mUid = "PIA_" + UUID.randomUUID().toString();

		mTitle = cv.getAsString("calendar_displayName");
		mColor = getServerColor(cv.getAsInteger("calendar_color"));
		mTz = tzDeviceToServer(cv.getAsString("calendar_timeZone"));

		return isNew;
	}

	/**
	 * Maps _sync_id to _id for calendars of the PIO account only; the helper closes the cursor.
	 */
	public static BiMap<String, Long> buildCalendarIndex(ContentResolver cr) {
		Cursor c = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI,
						new String[] {
							"_sync_id",
							"_id"
						},
						" account_type = ?",
						new String[] {
							PI.PIO_ACCOUNT_TYPE
						},
						null);

		return SyncUtils.buildIndexAndCloseCursor(c);
	}

	/**
	 * Operations for the own calendar provider. A created row gets its uid stored and dirty
	 * cleared, an updated row only has dirty cleared, and a delete removes rows with the given
	 * uid. Every URI carries caller_is_syncadapter plus the account name and type.
	 */
	static PIONetUtils.ContentProviderOperationCreator msEventUpdater = new PIONetUtils.ContentProviderOperationCreator() {
		public ContentProviderOperation getCreatedOperation(long localId, BasePIOModel model) {
			Uri uri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
							.appendQueryParameter("caller_is_syncadapter", "true")
							.appendQueryParameter("account_name", "PIO Calendar")
							.appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
							.appendPath("" + model.mLocalId).build();
			return ContentProviderOperation
							.newUpdate(uri)
							.withValue("_sync_id", model.mUid)
							.withValue("dirty", 0)
							.build();
		}

		public ContentProviderOperation getUpdatedOperation(long localId, BasePIOModel model) {
			Uri uri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
							.appendQueryParameter("caller_is_syncadapter", "true")
							.appendQueryParameter("account_name", "PIO Calendar")
							.appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
							.appendPath("" + model.mLocalId).build();
			return ContentProviderOperation
							.newUpdate(uri)
							.withValue("dirty", 0)
							.build();
		}

		public ContentProviderOperation getDeletedOperation(long localId, String uid) {
			Uri uri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
							.appendQueryParameter("caller_is_syncadapter", "true")
							.appendQueryParameter("account_name", "PIO Calendar")
							.appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
							.build();
			// The deleted=1 condition means a row with this uid that is not flagged deleted is
			// left in place.
			return ContentProviderOperation
							.newDelete(uri)
							.withSelection("deleted=1 AND _sync_id=?", new String[] { uid })
							.build();
		}

		public String getAuthority() {
			return "net.ixsaza.pi3.provider.calendar";
		}
	};

	/**
	 * The same three operations for the PI data provider, whose URIs carry caller_is_syncadapter
	 * but no account parameters.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {
		public ContentProviderOperation getCreatedOperation(long localId, BasePIOModel model) {
			Uri uri = PIContract.PICalendars.CONTENT_URI.buildUpon()
							.appendQueryParameter("caller_is_syncadapter", "true")
							.appendPath("" + model.mLocalId).build();
			return ContentProviderOperation
							.newUpdate(uri)
							.withValue("_sync_id", model.mUid)
							.withValue("dirty", 0)
							.build();
		}

		public ContentProviderOperation getUpdatedOperation(long localId, BasePIOModel model) {
			Uri uri = PIContract.PICalendars.CONTENT_URI.buildUpon()
							.appendQueryParameter("caller_is_syncadapter", "true")
							.appendPath("" + model.mLocalId).build();
			return ContentProviderOperation
							.newUpdate(uri)
							.withValue("dirty", 0)
							.build();
		}

		public ContentProviderOperation getDeletedOperation(long localId, String uid) {
			Uri uri = PIContract.PICalendars.CONTENT_URI.buildUpon()
							.appendQueryParameter("caller_is_syncadapter", "true")
							.build();
			return ContentProviderOperation
							.newDelete(uri)
							.withSelection("deleted=1 AND _sync_id=?",
											new String[] { uid })
							.build();
		}

		public String getAuthority() { return "net.ixsaza.pi3.data"; }
	};

	public static PIONetUtils.ContentProviderOperationCreator getEventUpdater() {
		return msEventUpdater;
	}

	public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
		return msUpdater;
	}

	public static void syncEventCalendars(PIOSyncEngine parent)
	{
		ContentResolver cr = parent.mCtx.getContentResolver();

		/* 1. Initial checks */
		boolean firstSync = parent.mAccount.mLastServerChange == 0;

		/* 2. Get calendars from PIO */
		ArrayList<ModelPIOCalendar> serverModified = PIONetUtils.getCalendars(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext);

		/* 3a. Delete any local event calendars that have been deleted on server */
		if (!firstSync) {
			ArrayList<String> serverDeleted = PIONetUtils.getDeletedCalendars(parent.mCtx, parent.mSessionInfo, parent.mAccount.mLastServerChange, parent.mErrorContext);
			for (String uid : serverDeleted) {
				// Deletion is limited to event calendars; uids of the internal task/note calendars
				// are ignored here.
				if (isEventCalendar(uid))
					cr.delete(PIOwnCalendarContract.Calendars.CONTENT_URI,
					                 " account_type = ? AND _sync_id = ?",
					                 new String[] {PI.PIO_ACCOUNT_TYPE, uid });
			}
		}

		parent.endSession(serverModified);

		/* 3b. Update local event calendars with server modifications */
		CalendarInfoCache calendarInfoPrefs = CalendarInfoCache.getInstance(parent.mCtx);

		for (ModelPIOCalendar calendar : serverModified) {
			if (calendar.isEventCalendar()) {
				/* Event calendar */
				Cursor c = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI,
								new String[] {
				                    "_id"
				                },
				                " account_type = ? AND _sync_id = ?",
				                new String[] {
				                    PI.PIO_ACCOUNT_TYPE, calendar.getUid()
				                },
				                null);
				// id stays 0 when neither the uid lookup nor the name lookup finds a row, and 0
				// selects the insert branch below.
				long id = 0;

				if (c != null) {
					if (c.getCount() > 0) {
						c.moveToFirst();
						id = c.getLong(0);
					}
					else {
						// With no row under this uid, a never-synced local calendar with the same
						// display name is taken over, so the server copy updates it rather than adding a second
						// calendar with that name.
						Cursor cByName = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI,
										new String[] {
					                        "_id"
					                    },
					                    " account_type = ? AND calendar_displayName = ? AND (_sync_id IS NULL OR _sync_id = '')",
					                    new String[] {
					                        PI.PIO_ACCOUNT_TYPE, calendar.getTitle()
					                    },
					                    null);

						if (cByName != null) {
							if (cByName.getCount() > 0) {
								cByName.moveToFirst();
								id = cByName.getLong(0);
							}
							cByName.close();
						}
					}

					// The uid cursor is closed on both paths; the name cursor is closed inside its
					// own branch.
					c.close();
				}

				ContentValues cv = new ContentValues();
				calendar.saveToDevice(cv);

				Uri writeUri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
						.appendQueryParameter("caller_is_syncadapter", "true")
        				.appendQueryParameter("account_name", "PIO Calendar")
        				.appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
						.build();

				// A new row needs the account columns, owner and sync/visibility flags.
				// canOrganizerRespond is added only when Utils.isAPI(14) holds, and the new id is
				// parsed from the last path segment of the returned URI.
				if (id == 0) {
					cv.put("account_name", "PIO Calendar");
			        cv.put("account_type", PI.PIO_ACCOUNT_TYPE);
			        cv.put("calendar_access_level", 700);
			        cv.put("ownerAccount", parent.mAccount.mUsername);
			        cv.put("sync_events", 1);
			        if (Utils.isAPI(14))
			        	cv.put("canOrganizerRespond", 0);
			        cv.put("visible", 1);

			        id = Long.parseLong(cr.insert(writeUri, cv).getLastPathSegment());
				}
				else {
					// An existing row is updated through the same sync-adapter URI with its id
					// appended.
					writeUri = writeUri.buildUpon()
									.appendPath("" + id).build();
					cr.update(writeUri, cv, null, null);
				}

				// Color and icon are kept in CalendarInfoCache under the local id, which is where
				// loadFromDevice later reads them back.
				calendarInfoPrefs.setColorIcon(id, calendar.getDeviceColor(), calendar.mIcon);
			}
			else {
				/* Task/note calendar */
				ContentValues cv = new ContentValues();
				// For a task/note calendar, the server color is applied to the sync account row.
				// Both the task and note calendar rows then get dirty cleared, whichever of the
				// two this server calendar is.
				cv.put("color", calendar.getDeviceColor());
				cr.update(PIContract.PISyncAccounts.CONTENT_URI.buildUpon().appendPath("" + parent.mAccount.mId).build(),
								cv,
								null, null);
				cv = new ContentValues();
				cv.put("dirty", 0);
				cr.update(PIContract.PICalendars.CONTENT_URI.buildUpon()
								.appendPath("" + parent.mAccount.mTaskCalendarId).build(),
								cv,
								null, null);
				cr.update(PIContract.PICalendars.CONTENT_URI.buildUpon()
								.appendPath("" + parent.mAccount.mNoteCalendarId).build(),
								cv,
								null, null);
			}
		}

		/* 4. Get local event and internal calendar modifications */
		ArrayList<ParcelableEntity> deviceModified = getModifiedEventCalendars(cr);
		// Local changes are collected only after the server writes, and those writes left their
		// rows at dirty 0, so only genuine local edits are found.
		ArrayList<ParcelableEntity> devicePIModified = getModifiedTaskNoteCalendars(parent, cr);
		ArrayList<ModelPIOCalendar> newItems = new ArrayList<ModelPIOCalendar>();
		ArrayList<ModelPIOCalendar> updatedItems = new ArrayList<ModelPIOCalendar>();
		ArrayList<ModelPIOCalendar> newPIItems = new ArrayList<ModelPIOCalendar>();
		ArrayList<ModelPIOCalendar> updatedPIItems = new ArrayList<ModelPIOCalendar>();
		ModelPIOCalendar serverModel;

		// Each dirty row becomes a fresh model; rows without a _sync_id are uploaded as additions
		// and the others as updates.
		for (ParcelableEntity calendar : deviceModified) {
			serverModel = new ModelPIOCalendar();
			boolean isNew = serverModel.loadFromDevice(calendar.getEntityValues(), calendarInfoPrefs);

			if (isNew)
				newItems.add(serverModel);
			else
				updatedItems.add(serverModel);
		}

		for (ParcelableEntity piCalendar : devicePIModified) {
			serverModel = new ModelPIOCalendar();
			boolean isNew = serverModel.loadFromDevicePi(piCalendar.getEntityValues());

			if (isNew)
				newPIItems.add(serverModel);
			else
				updatedPIItems.add(serverModel);
		}

		/* 5. Upload local modifications */
		parent.startSession();
		// The four uploads follow the startSession above, with event calendars and task/note
		// calendars sent as separate new and updated batches.
		PIONetUtils.addCalendars(parent.mCtx, parent.mSessionInfo, newItems, parent.mErrorContext, parent.mAccount.mId);
		PIONetUtils.updateCalendars(parent.mCtx, parent.mSessionInfo, updatedItems, parent.mErrorContext, parent.mAccount.mId);
		PIONetUtils.addPICalendars(parent.mCtx, parent.mSessionInfo, newPIItems, parent.mErrorContext, parent.mAccount.mId);
		PIONetUtils.updatePICalendars(parent.mCtx, parent.mSessionInfo, updatedPIItems, parent.mErrorContext, parent.mAccount.mId);
	}

	/**
	 * Selects dirty rows of the PIO account. The deleted = 0 condition is added only when
	 * Utils.isAPI(14) holds, so on older levels dirty deleted rows are included as well.
	 */
	public static ArrayList<ParcelableEntity> getModifiedEventCalendars(ContentResolver cr) {
		ArrayList<ParcelableEntity> calendars = new ArrayList<ParcelableEntity>();

		Cursor c = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.build(),
					PROJECTION_CALENDAR,
					" dirty = 1 AND "
					+ (Utils.isAPI(14) ? "deleted = 0 AND " : "")
					+ " account_type = ?",
					new String[] { PI.PIO_ACCOUNT_TYPE }, null);
		if (c != null) {
			ParcelableEntityIterator i = PIOwnCalendarContract.CalendarEntity.newEntityIterator(c);

			while (i.hasNext()) {
				ParcelableEntity entity = i.next();
				calendars.add(entity);
			}

			i.close();
		}

		return calendars;
	}

	public static ArrayList<ParcelableEntity> getModifiedTaskNoteCalendars(PIOSyncEngine parent, ContentResolver cr) {
		ArrayList<ParcelableEntity> calendars = new ArrayList<ParcelableEntity>();

		// The two internal calendar ids are concatenated straight into the selection, so no
		// selection arguments are passed.
		Cursor c = cr.query(PIContract.PICalendars.CONTENT_URI.buildUpon()
					.appendQueryParameter("caller_is_syncadapter", "true")
					.build(),
					PROJECTION_PI_CALENDAR,
					" dirty = 1 AND deleted = 0 AND "
								+ "(_id = " + parent.mAccount.mTaskCalendarId
								+ " OR _id = " + parent.mAccount.mNoteCalendarId + ")",
					null,
					null);
		if (c != null) {
			ParcelableEntityIterator i = PIContract.PICalendarEntity.newEntityIterator(c);

			while (i.hasNext()) {
				ParcelableEntity entity = i.next();
				calendars.add(entity);
			}

			i.close();
		}

		return calendars;
	}

	/**
	 * Columns read by loadFromDevice through the entity values; calendar_color is fetched but
	 * loadFromDevice takes color from CalendarInfoCache instead.
	 */
	public final static String[] PROJECTION_CALENDAR = {
		"_id",
	    "account_name",
	    "account_type",
	    "_sync_id",
	    "calendar_displayName",
	    "calendar_color",
	    "calendar_timezone"
	};

	/**
	 * Uses the "calendar_timeZone" spelling, which loadFromDevicePi reads back under the same key.
	 */
	public final static String[] PROJECTION_PI_CALENDAR = {
		"_id",
	    "_sync_id",
	    "calendar_displayName",
	    "calendar_color",
	    "calendar_timeZone"
	};

	@Override
	public int describeContents() {
		return 0;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only the toJson string, so an object round-trips through the JSON
        // constructor. For example, an empty title comes back as "...".
        String str = toJson().toString();
        dest.writeString(str);
    }

    private ModelPIOCalendar(Parcel in)
    	throws PIJSONException
    {
    	this(new PIJSONObject(in.readString()));
    }

	public static final Parcelable.Creator<ModelPIOCalendar> CREATOR
			= new Parcelable.Creator<ModelPIOCalendar>() {
    	// Malformed JSON in the parcel is logged and yields null rather than an exception.
    	public ModelPIOCalendar createFromParcel(Parcel in) {
    		try {
    			return new ModelPIOCalendar(in);
    		}
    		catch (PIJSONException ex) {
    			Log.e("PIA3", "", ex);
    			return null;
    		}
    	}

    	public ModelPIOCalendar[] newArray(int size) {
    		return new ModelPIOCalendar[size];
    	}
    };
}
