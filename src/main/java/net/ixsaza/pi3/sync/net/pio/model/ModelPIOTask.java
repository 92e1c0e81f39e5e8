/*
 * Converts tasks between the server's JSON form and rows of the device task provider, and runs the
 * two-way task sync for one account. syncTasks first pulls server changes and deletions and writes
 * them into the task calendar through syncServerToDevice, then collects locally modified and
 * deleted rows and pushes them through syncDeviceToServer. Each direction runs twice, top-level
 * tasks first and subtasks second, with parent.mTaskIndex rebuilt in between so that parent uids
 * can be matched to local ids. The JSON constructor and toJson handle the wire form,
 * loadFromDevice and saveToDevice handle ContentValues, and static tables translate action,
 * priority and recurrence codes. Tag links live in a separate join table that is read by
 * loadTagsFromDevice and diffed by saveTagsToDevice.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONException;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Instance fields keep action, priority and recurrence type as server codes, whichever side they
 * came from; loadFromDevice converts device codes on the way in and saveToDevice converts them
 * back on the way out.
 */
public class ModelPIOTask extends BasePIOModel {
	public static final String JSON_CALENDAR = "cal";
	public static final String JSON_TITLE = "title";
	public static final String JSON_START_DATE_TIME = "startDateHasTime";
	public static final String JSON_START_DATE = "startDate";
	public static final String JSON_DUE_DATE_TIME = "dueDateHasTime";
	public static final String JSON_DUE_DATE = "dueDate";
	public static final String JSON_RECUR_TYPE = "recurrenceType";
	public static final String JSON_RECUR = "recurrence";
	public static final String JSON_PARENT = "parent";
	public static final String JSON_CONTEXT = "context";
	public static final String JSON_FOLDER = "project";
	public static final String JSON_TYPE = "type";
	public static final String JSON_TAGS = "tags";
	public static final String JSON_STARRED = "flagged";
	public static final String JSON_ACTION = "action";
	public static final String JSON_PRIORITY = "priority";
	public static final String JSON_PERCENT_COMPLETE = "complete";
	public static final String JSON_DATE_COMPLETED = "compDate";
	public static final String JSON_SENSITIVITY = "sensitivity";
	public static final String JSON_NOTE = "note";
	public static final String JSON_COLOR = "color";
	public static final String JSON_ICON = "icon";
	public static final String JSON_CREATED_DATE = "createdDate";
	public static final String JSON_SEQ = "seq";
	public static final String JSON_FC_PRIORITY = "fcPriority";

	/**
	 * Server recurrence kinds, used only through recurDeviceToServer and recurServerToDevice.
	 */
	public static final int RECUR_PIO_REPEATING = 0;
	public static final int RECUR_PIO_REGENERATING = 1;
	public static final int RECUR_PIO_RESTARTING = 2;

	public static final int ACTION_PIO_NONE = 0;
	public static final int ACTION_PIO_NEXT_ACTION = 1;
	public static final int ACTION_PIO_ACTIVE = 2;
	public static final int ACTION_PIO_PLANNING = 3;
	public static final int ACTION_PIO_DELEGATED = 4;
	public static final int ACTION_PIO_WAITING = 5;
	public static final int ACTION_PIO_HOLD = 6;
	public static final int ACTION_PIO_POSTPONED = 7;
	public static final int ACTION_PIO_SOMEDAY = 8;
	public static final int ACTION_PIO_CANCELED = 9;
	public static final int ACTION_PIO_REFERENCE = 10;

	/**
	 * Server priority codes: a smaller nonzero number means a higher priority, and 0 means none.
	 * The device uses a 0 to 4 scale, and the two priority methods translate between the scales.
	 */
	public static final int PRIORITY_PIO_TOP = 1;
	public static final int PRIORITY_PIO_HIGH = 5;
	public static final int PRIORITY_PIO_MEDIUM = 10;
	public static final int PRIORITY_PIO_LOW = 15;
	public static final int PRIORITY_PIO_NONE = 0;

	/**
	 * Columns fetched for locally modified tasks; loadFromDevice reads these same names from the
	 * ContentValues and unboxes most of them, so a column missing here leaves a null that fails on
	 * unboxing.
	 */
	public static final String[] PROJECTION_TASK = { "_id", "_sync_id",
			"calendar_id", "title", "startDate", "endDate",
			"startDateWithTime", "endDateWithTime", "contextId", "folderId",
			"parentId", "task_type", "action", "starred", "importance",
			"progress", "completed", "createdDate", "task_icon", "task_color",
			"note", "rrule", "recType", "sensitivity", "task_seq",
			"fc_priority" };

	String mCalendarUid;
	String mTitle;
	/**
	 * Whether the start date carries a time of day; it is passed to the string and date
	 * conversions, so it changes how mStartDate is parsed and formatted.
	 */
	boolean mStartDateTime;
	long mStartDate;
	boolean mDueDateTime;
	long mDueDate;
	ModelPIORecur mRecur;
	int mRecurType;
	String mContextUid;
	String mFolderUid;
	String mParentUid;
	int mType;
	/**
	 * Server uids of the task's tags, or null when it has none.
	 */
	PIJSONArray mTags;
	boolean mStarred;
	int mAction;
	int mPriority;
	int mPercentComplete;
	/**
	 * Zero means not completed; loadFromDevice forces mPercentComplete to 100 whenever this is
	 * nonzero.
	 */
	long mDateCompleted;
	int mSensitivity;
	String mNote;
	String mColor;
	String mIcon;
	long mCreatedDate;
	int mSeq;
	String mFCPriority;

	public String getParentUid() {
		return mParentUid;
	}

	@Override
	public String getLogType() {
		return "task";
	}

	@Override
	public String getLogName() {
		return mTitle;
	}
	
	/**
	 * Empty instance filled afterwards by loadFromDevice, as syncDeviceToServer does.
	 */
	public ModelPIOTask() {

	}

	/**
	 * Every key is optional, and an absent key leaves the field at its Java default. The first
	 * exception stops parsing and is only logged, so a malformed value leaves the later fields
	 * unset rather than rejecting the object.
	 */
	public ModelPIOTask(PIJSONObject json) {
		super(json);

		try {
			if (json.has(JSON_CALENDAR))
				mCalendarUid = json.getString(JSON_CALENDAR);

			if (json.has(JSON_TITLE))
				mTitle = json.getString(JSON_TITLE);

			// The has-time flag is read before its date because the date string is parsed
			// according to it; the due date below follows the same order.
			if (json.has(JSON_START_DATE_TIME))
				mStartDateTime = json.getInt(JSON_START_DATE_TIME) == 1;

			if (json.has(JSON_START_DATE))
				mStartDate = PIOUtils.stringToDate(
						json.getString(JSON_START_DATE), mStartDateTime);

			if (json.has(JSON_DUE_DATE_TIME))
				mDueDateTime = json.getInt(JSON_DUE_DATE_TIME) == 1;

			if (json.has(JSON_DUE_DATE))
				mDueDate = PIOUtils.stringToDate(json.getString(JSON_DUE_DATE),
						mDueDateTime);

			if (json.has(JSON_RECUR_TYPE))
				mRecurType = json.getInt(JSON_RECUR_TYPE);

			if (json.has(JSON_CONTEXT))
				mContextUid = json.getString(JSON_CONTEXT);

			if (json.has(JSON_PARENT))
				mParentUid = json.getString(JSON_PARENT);

			if (json.has(JSON_FOLDER))
				mFolderUid = json.getString(JSON_FOLDER);

			if (json.has(JSON_TYPE))
				mType = json.getInt(JSON_TYPE);

			if (json.has(JSON_TAGS))
				mTags = json.getJSONArray(JSON_TAGS);

			if (json.has(JSON_ACTION))
				mAction = json.getInt(JSON_ACTION);

			if (json.has(JSON_STARRED))
				mStarred = json.getInt(JSON_STARRED) == 1;

			if (json.has(JSON_PRIORITY))
				mPriority = json.getInt(JSON_PRIORITY);

			if (json.has(JSON_PERCENT_COMPLETE))
				mPercentComplete = json.getInt(JSON_PERCENT_COMPLETE);

			if (json.has(JSON_SENSITIVITY))
				mSensitivity = json.getInt(JSON_SENSITIVITY);

			if (json.has(JSON_DATE_COMPLETED))
				mDateCompleted = PIOUtils.stringToDate(json
						.getString(JSON_DATE_COMPLETED));

			if (json.has(JSON_NOTE))
				mNote = json.getString(JSON_NOTE);

			if (json.has(JSON_ICON))
				mIcon = PIOUtils.iconServerToDevice(json.getString(JSON_ICON));

			if (json.has(JSON_COLOR))
				mColor = json.getString(JSON_COLOR);

			// The created date is always treated as having a time part, on both read and write.
			if (json.has(JSON_CREATED_DATE))
				mCreatedDate = PIOUtils.stringToDate(
						json.getString(JSON_CREATED_DATE), true);

			if (json.has(JSON_FC_PRIORITY))
				mFCPriority = json.getString(JSON_FC_PRIORITY);

			if (json.has(JSON_SEQ))
				mSeq = json.getInt(JSON_SEQ);

			// The recurrence is read last because it is anchored on mDueDate, which must already
			// be parsed; with no due date it is anchored at epoch 0.
			if (json.has(JSON_RECUR)) {
				Time dueDate = new Time();
				dueDate.set(mDueDate);
				mRecur = new ModelPIORecur(
						json.getJSONObject(ModelPIOTask.JSON_RECUR), dueDate);
			}
		} catch (Exception ex) {
			Log.e("PIA3", "", ex);
		}
	}

	@Override
	public PIJSONObject toJson() {
		PIJSONObject json = super.toJson();

		try {
			json.put(JSON_CALENDAR, mCalendarUid);
			json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
			json.put(JSON_START_DATE, PIOUtils.dateToString(mStartDate, mStartDateTime));
			json.put(JSON_START_DATE_TIME, mStartDateTime ? 1 : 0);
			json.put(JSON_DUE_DATE, PIOUtils.dateToString(mDueDate, mDueDateTime));
			json.put(JSON_DUE_DATE_TIME, mDueDateTime ? 1 : 0);
			json.put(JSON_CONTEXT, mContextUid);
			json.put(JSON_PARENT, mParentUid);
			json.put(JSON_FOLDER, mFolderUid);
			json.put(JSON_TYPE, mType);
			json.put(JSON_TAGS, mTags);
			json.put(JSON_ACTION, mAction);
			json.put(JSON_STARRED, mStarred ? 1 : 0);
			json.put(JSON_PRIORITY, mPriority);
			json.put(JSON_PERCENT_COMPLETE, mPercentComplete);
			json.put(JSON_SENSITIVITY, mSensitivity);
			json.put(JSON_DATE_COMPLETED,
					PIOUtils.dateToString(mDateCompleted));
			json.put(JSON_NOTE, mNote);
			json.put(JSON_ICON, mIcon);
			json.put(JSON_COLOR, mColor);
			json.put(JSON_CREATED_DATE,
					PIOUtils.dateToString(mCreatedDate, true));
			json.put(JSON_FC_PRIORITY, mFCPriority);
			json.put(JSON_SEQ, mSeq);

			// The recurrence type is sent only together with a recurrence, so a non-recurring task
			// sends neither key.
			if (mRecur != null) {
				json.put(JSON_RECUR, mRecur.toJson());
				json.put(JSON_RECUR_TYPE, mRecurType);
			}
		} catch (Exception ex) {
			Log.e("PIA3", "", ex);
		}

		return json;
	}

	/**
	 * Maps the server sync id to the local _id for every row in the calendar whose sync id is
	 * "InternalTaskCalendarUID". syncTasks rebuilds this index between passes so that parent links
	 * can resolve rows written by the first pass.
	 */
	public static BiMap<String, Long> buildTaskIndex(ContentResolver cr) {
		long taskCalendarId = PIContract.PICalendars
				.getCalendarIdBySyncId(cr,
						"InternalTaskCalendarUID");

		Cursor tasks = cr.query(PIContract.PITasks.CONTENT_URI,
				new String[] { "_sync_id", "_id" },
				"calendar_id=" + taskCalendarId, null,
				null);

		return SyncUtils.buildIndexAndCloseCursor(tasks);
	}

	/**
	 * Returns one shared instance; it holds no state and builds every operation from its
	 * arguments.
	 */
	public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
		return msUpdater;
	}

	/**
	 * All three operations target the task URI with caller_is_syncadapter=true.
	 */
	static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {

		@Override
		public String getAuthority() {
			return "net.ixsaza.pi3.data";
		}

		@Override
		public ContentProviderOperation getCreatedOperation(long account,
				BasePIOModel model) {
			Uri updater = PIContract.PITasks.CONTENT_URI
					.buildUpon()
					.appendQueryParameter(
							"caller_is_syncadapter", "true")
					.appendPath("" + model.mLocalId).build();

			ContentProviderOperation.Builder b = ContentProviderOperation
					.newUpdate(updater);
			b.withValue("_sync_id", model.mUid);
			b.withValue("dirty", 0);
			return b.build();
		}

		@Override
		public ContentProviderOperation getUpdatedOperation(long account,
				BasePIOModel model) {
			Uri updater = PIContract.PITasks.CONTENT_URI
					.buildUpon()
					.appendQueryParameter(
							"caller_is_syncadapter", "true")
					.appendPath("" + model.mLocalId).build();

			ContentProviderOperation.Builder b = ContentProviderOperation
					.newUpdate(updater);
			b.withValue("dirty", 0);
			return b.build();
		}

		@Override
		public ContentProviderOperation getDeletedOperation(long account,
				String uid) {
			Uri updater = PIContract.PITasks.CONTENT_URI
					.buildUpon()
					.appendQueryParameter(
							"caller_is_syncadapter", "true")
					.build();

			ContentProviderOperation.Builder b = ContentProviderOperation
					.newDelete(updater);

			b.withSelection("deleted=1 AND _sync_id=?",
					new String[] { uid });

			return b.build();
		}
	};

	/**
	 * Maps completed-based recurrence to regenerating and start-based recurrence to restarting;
	 * every other device type, including due-based, becomes repeating.
	 */
	public static int recurDeviceToServer(int recurrence) {
		switch (recurrence) {
		case PIContract.PITasks.REC_TYPE_COMPLETED: {
			return RECUR_PIO_REGENERATING;
		}

		case PIContract.PITasks.REC_TYPE_START: {
			return RECUR_PIO_RESTARTING;
		}

		default:
			return RECUR_PIO_REPEATING;
		}
	}

	/**
	 * Inverse of recurDeviceToServer; any server code other than 1 or 2 becomes due-based
	 * recurrence.
	 */
	public static int recurServerToDevice(int recurrence) {
		switch (recurrence) {
		case RECUR_PIO_REGENERATING: {
			return PIContract.PITasks.REC_TYPE_COMPLETED;
		}

		case RECUR_PIO_RESTARTING: {
			return PIContract.PITasks.REC_TYPE_START;
		}

		default:
			return PIContract.PITasks.REC_TYPE_DUE;
		}
	}

	/**
	 * Maps the ten device actions one to one; any unlisted value becomes ACTION_PIO_NONE, so it
	 * comes back from actionServerToDevice as ACTION_NONE.
	 */
	public static int actionDeviceToServer(int action) {
		switch (action) {
		case ModelTask.ACTION_NEXT_ACTION:
			return ACTION_PIO_NEXT_ACTION;
		case ModelTask.ACTION_ACTIVE:
			return ACTION_PIO_ACTIVE;
		case ModelTask.ACTION_PLANNING:
			return ACTION_PIO_PLANNING;
		case ModelTask.ACTION_DELEGATED:
			return ACTION_PIO_DELEGATED;
		case ModelTask.ACTION_WAITING:
			return ACTION_PIO_WAITING;
		case ModelTask.ACTION_HOLD:
			return ACTION_PIO_HOLD;
		case ModelTask.ACTION_POSTPONED:
			return ACTION_PIO_POSTPONED;
		case ModelTask.ACTION_SOMEDAY:
			return ACTION_PIO_SOMEDAY;
		case ModelTask.ACTION_CANCELED:
			return ACTION_PIO_CANCELED;
		case ModelTask.ACTION_REFERENCE:
			return ACTION_PIO_REFERENCE;
		default:
			return ACTION_PIO_NONE;
		}
	}

	public static int actionServerToDevice(int action) {
		switch (action) {
		case ACTION_PIO_NEXT_ACTION:
			return ModelTask.ACTION_NEXT_ACTION;
		case ACTION_PIO_ACTIVE:
			return ModelTask.ACTION_ACTIVE;
		case ACTION_PIO_PLANNING:
			return ModelTask.ACTION_PLANNING;
		case ACTION_PIO_DELEGATED:
			return ModelTask.ACTION_DELEGATED;
		case ACTION_PIO_WAITING:
			return ModelTask.ACTION_WAITING;
		case ACTION_PIO_HOLD:
			return ModelTask.ACTION_HOLD;
		case ACTION_PIO_POSTPONED:
			return ModelTask.ACTION_POSTPONED;
		case ACTION_PIO_SOMEDAY:
			return ModelTask.ACTION_SOMEDAY;
		case ACTION_PIO_CANCELED:
			return ModelTask.ACTION_CANCELED;
		case ACTION_PIO_REFERENCE:
			return ModelTask.ACTION_REFERENCE;
		default:
			return ModelTask.ACTION_NONE;
		}
	}

	/**
	 * Device 0, 1, 3 and 4 map to none, low, high and top. Every other value, including 2 and
	 * out-of-range numbers, maps to medium; for example device 2 becomes 10, and 10 comes back as
	 * 2.
	 */
	public static int priorityDeviceToServer(int priority) {
		switch (priority) {
		case 0:
			return PRIORITY_PIO_NONE;
		case 1:
			return PRIORITY_PIO_LOW;
		case 3:
			return PRIORITY_PIO_HIGH;
		case 4:
			return PRIORITY_PIO_TOP;
		default:
			return PRIORITY_PIO_MEDIUM;
		}
	}

	/**
	 * Only 0, 1, 5 and 15 are matched exactly. Any other server value becomes 2; for example 7
	 * becomes 2, and that is uploaded as 10 on the next push.
	 */
	public static int priorityServerToDevice(int priority) {
		switch (priority) {
		case PRIORITY_PIO_NONE:
			return 0;
		case PRIORITY_PIO_TOP:
			return 4;
		case PRIORITY_PIO_HIGH:
			return 3;
		case PRIORITY_PIO_LOW:
			return 1;
		default:
			return 2;
		}
	}

	/**
	 * Fills the model from one provider row and returns true when the row had no sync id. In that
	 * case a new "PIA_" plus random UUID is assigned and the task must be added on the server
	 * rather than updated. The folder, context, task and tag indexes on parent must already be
	 * built, and the unboxed columns must be non-null.
	 */
	public boolean loadFromDevice(PIOSyncEngine parent, ContentValues values,
			boolean template) {
		mLocalId = values.getAsLong("_id");
		mUid = values.getAsString("_sync_id");

		// The insert decision is taken before mUid is replaced by the generated uid; checking
		// afterwards would always give false.
		boolean insert = TextUtils.isEmpty(mUid);
		if (insert)
			mUid = "PIA_" + UUID.randomUUID().toString();

		mTitle = values.getAsString("title");
		mStarred = values.getAsInteger("starred") == 1;
		mType = values.getAsInteger("task_type");
		mAction = actionDeviceToServer(values.getAsInteger("action"));
		mDateCompleted = values
				.getAsLong("completed");
		mPriority = priorityDeviceToServer(values
				.getAsInteger("importance"));
		mPercentComplete = values
				.getAsInteger("progress");

		// A completion date overrides the stored progress; for example progress 40 with a
		// completion date is sent as 100.
		if (mDateCompleted != 0)
			mPercentComplete = 100;

		mStartDate = values.getAsLong("startDate");
		mDueDate = values.getAsLong("endDate");
		mStartDateTime = values
				.getAsInteger("startDateWithTime") == 1;
		mDueDateTime = values
				.getAsInteger("endDateWithTime") == 1;
		mCreatedDate = values.getAsLong("createdDate");

		// A local id of 0 means no folder. An id absent from the index, such as a folder never
		// synced, is also sent as null.
		long uid = values.getAsLong("folderId");
		if ((uid != 0) && (parent.mFolderIndex.containsValue(uid)))
			mFolderUid = parent.mFolderIndex.getKeyByValue(uid);
		else
			mFolderUid = null;

		uid = values.getAsLong("contextId");
		if ((uid != 0) && (parent.mContextIndex.containsValue(uid)))
			mContextUid = parent.mContextIndex.getKeyByValue(uid);
		else
			mContextUid = null;

		// Parent ids resolve only through mTaskIndex, which is why subtasks are handled in a
		// second pass after the index is rebuilt.
		uid = values.getAsLong("parentId");
		if ((uid != 0) && (parent.mTaskIndex.containsValue(uid)))
			mParentUid = parent.mTaskIndex.getKeyByValue(uid);
		else
			mParentUid = null;

		// The recurrence is rebuilt from the start date, unlike the JSON path, which anchors it on
		// the due date. Without a rule, mRecurType keeps its previous value, but toJson omits it
		// because mRecur is null.
		String rrule = values.getAsString("rrule");
		if (values.get("rrule") != null) {
			mRecur = ModelPIORecur.fromRfc2445(parent.mCtx, mStartDate, rrule);
			mRecurType = recurDeviceToServer(values
					.getAsInteger("recType"));
		} else
			mRecur = null;

		mIcon = values.getAsString("task_icon");
		mColor = getServerColor(values.getAsInteger("task_color"));
		mNote = values.getAsString("note");
		mSensitivity = sensitivityDeviceToServer(values
				.getAsInteger("sensitivity"));
		mSeq = values.getAsInteger("task_seq");
		mFCPriority = values.getAsString("fc_priority");

		// Tags are loaded last because the query uses mLocalId, which is set at the top of this
		// method.
		mTags = loadTagsFromDevice(parent, mLocalId, template);
		return insert;
	}

	/**
	 * Writes server-side state into values, turning server codes back into device codes and
	 * setting dirty to 0. calendar_id is not set here; syncServerToDevice adds it.
	 */
	public void saveToDevice(PIOSyncEngine parent, ContentValues values) {
		values.put("_sync_id", mUid);
		values.put("dirty", 0);
		values.put("title", mTitle);
		values.put("starred", mStarred ? 1 : 0);
		values.put("task_type", mType);
		values.put("action", actionServerToDevice(mAction));
		values.put("completed", mDateCompleted);
		values.put("importance",
				priorityServerToDevice(mPriority));
		values.put("progress", mPercentComplete);

		// A zero date is written as 0 to clear the column, and the has-time flag is written only
		// when a date is present.
		if (mStartDate != 0) {
			values.put("startDate", mStartDate);
			values.put("startDateWithTime",
					mStartDateTime ? 1 : 0);
		} else
			values.put("startDate", 0);

		if (mDueDate != 0) {
			values.put("endDate", mDueDate);
			values.put("endDateWithTime", mDueDateTime ? 1
					: 0);
		} else
			values.put("endDate", 0);

		// Skipped when unknown, so an update keeps the row's existing creation date.
		if (mCreatedDate != 0)
			values.put("createdDate", mCreatedDate);

		// A server uid not yet in the index is stored as 0, the same as no folder. Context and
		// parent below follow the same rule.
		if ((!TextUtils.isEmpty(mFolderUid))
				&& (parent.mFolderIndex.containsKey(mFolderUid)))
			values.put("folderId",
					parent.mFolderIndex.get(mFolderUid));
		else
			values.put("folderId", 0);

		if ((!TextUtils.isEmpty(mContextUid))
				&& (parent.mContextIndex.containsKey(mContextUid)))
			values.put("contextId",
					parent.mContextIndex.get(mContextUid));
		else
			values.put("contextId", 0);

		if ((!TextUtils.isEmpty(mParentUid))
				&& (parent.mTaskIndex.containsKey(mParentUid)))
			values.put("parentId",
					parent.mTaskIndex.get(mParentUid));
		else
			values.put("parentId", 0);

		// Without a recurrence, rrule is cleared and recType is left as it was.
		if (mRecur != null) {
			values.put("rrule", mRecur.toRfc2445(parent.mCtx));
			values.put("recType", recurServerToDevice(mRecurType));
		} else
			values.putNull("rrule");

		values.put("task_icon", mIcon);
		values.put("task_color", getDeviceColor(mColor));
		values.put("note", mNote);
		values.put("sensitivity",
				sensitivityServerToDevice(mSensitivity));
		values.put("task_seq", mSeq);
		values.put("fc_priority", mFCPriority);
	}

	/**
	 * Makes the join rows for one local task match the given server tag uids. Uids unknown to
	 * mTagIndex are skipped. For example, old refs [3,5] and new refs [5,7] insert 7 and delete 3.
	 * tagIndex is the snapshot taken by syncTasks and is not updated here.
	 */
	protected static void saveTagsToDevice(PIOSyncEngine parent,
			long taskUid, PIJSONArray tags,
			HashMap<Long, ArrayList<Long>> tagIndex, boolean template) {
		ArrayList<Long> newRefs = new ArrayList<Long>();
		if (tags != null)
			for (int ii = 0; ii < tags.length(); ++ii)
				try {
					String serverUid = tags.getString(ii);
					if (parent.mTagIndex.containsKey(serverUid)) {
						newRefs.add(parent.mTagIndex.get(serverUid));
					}
				} catch (PIJSONException ex) {
					Log.e("PIA3", "", ex);
				}

		ArrayList<Long> oldRefs;
		if (tagIndex.containsKey(taskUid)) {
			oldRefs = tagIndex.get(taskUid);
		} else {
			oldRefs = new ArrayList<Long>();
		}

		ContentResolver cr = parent.mCtx.getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (Long tagRef : newRefs) {
			if (!oldRefs.contains(tagRef)) {
				ContentValues values = new ContentValues();
				values.put("tag_id", tagRef);
				values.put("task_id", taskUid);
				values.put("is_template", template ? 1 : 0);
				ops.add(ContentProviderOperation
						.newInsert(PIContract.PITasksTags.CONTENT_URI).withValues(values)
						.build());
			}
		}

		for (Long tagRef : oldRefs) {
			if (!newRefs.contains(tagRef)) {
				ops.add(ContentProviderOperation
						.newDelete(PIContract.PITasksTags.CONTENT_URI)
						.withSelection(
								"tag_id=" + tagRef
										+ " AND task_id="
										+ taskUid + " AND is_template="
										+ (template ? 1 : 0), null).build());
			}
		}

		// An empty diff makes no provider call; a failed batch is only logged.
		try {
			if (ops.size() != 0)
				cr.applyBatch("net.ixsaza.pi3.data", ops);
		} catch (Exception ex) {
			Log.e("PIA3", "", ex);
		}
	}

	/**
	 * Returns the server uids of the tags linked to one task. The result is null rather than an
	 * empty array when there are no links or when none of them map through mTagIndex.
	 */
	protected PIJSONArray loadTagsFromDevice(PIOSyncEngine parent,
			long uid, boolean template) {
		PIJSONArray tags = null;

		ContentResolver cr = parent.mCtx.getContentResolver();
		Cursor oldRefs = cr.query(PIContract.PITasksTags.CONTENT_URI,
				new String[] { "tag_id" },
				"task_id=" + uid + " AND is_template="
						+ (template ? 1 : 0), null, null);
		if (oldRefs != null) {
			if (oldRefs.moveToFirst()) {
				tags = new PIJSONArray();
				do {
					long ref = oldRefs.getLong(0);
					if (parent.mTagIndex.containsValue(ref))
						tags.put(parent.mTagIndex.getKeyByValue(ref));
				} while (oldRefs.moveToNext());
			}

			oldRefs.close();
		}

		if ((tags != null) && (tags.length() == 0))
			tags = null;

		return tags;
	}

	/**
	 * Order matters: server deletions, then server changes (top level, index rebuild, subtasks),
	 * then local deletions, then local changes in the same two passes.
	 */
	public static void syncTasks(PIOSyncEngine parent) {
		ContentResolver cr = parent.mCtx.getContentResolver();
		long taskCalendarId = PIContract.PICalendars
				.getCalendarIdBySyncId(cr,
						"InternalTaskCalendarUID");

		// Without a task calendar the whole sync is skipped.
		if (taskCalendarId == 0)
			return;

		// A last server change of 0 marks the first sync; deletion lists are fetched and sent only
		// after that.
		final boolean initialSync = parent.mAccount.mLastServerChange == 0;

		ArrayList<ModelPIOTask> serverModified = PIONetUtils
				.getTasks(parent.mCtx, parent.mSessionInfo,
						parent.mAccount.mLastServerChange,
						parent.mErrorContext);

		if (!initialSync) {
			ArrayList<String> deletedItems = PIONetUtils
					.getDeletedTasks(parent.mCtx, parent.mSessionInfo,
							parent.mAccount.mLastServerChange,
							parent.mErrorContext);

			parent.endSession(deletedItems);

			// Deletes only rows in the task calendar that carry that sync id.
			for (String uid : deletedItems) {
				cr.delete(PIContract.PITasks.CONTENT_URI,
						"_sync_id = ? AND calendar_id="
								+ taskCalendarId, new String[] { uid });
			}
		}

		parent.endSession(serverModified);

		// Tag links of non-template tasks, read once and shared by both passes.
		HashMap<Long, ArrayList<Long>> tagIndex = SyncUtils.buildTagIndex(parent.mCtx
				.getContentResolver(), PIContract.PITasksTags.CONTENT_URI,
				"task_id", "tag_id", "is_template=0");

		// Top-level tasks are written first so the rebuilt index holds their ids when subtasks
		// look up their parents.
		syncServerToDevice(parent, cr, serverModified, taskCalendarId, true, tagIndex);
		parent.mTaskIndex = ModelPIOTask.buildTaskIndex(cr);
		syncServerToDevice(parent, cr, serverModified, taskCalendarId, false, tagIndex);

		// Sync local changes
		parent.startSession();

		ArrayList<ParcelableEntity> deviceModified = SyncUtils
				.getModifiedTasks(cr, ModelPIOTask.PROJECTION_TASK,
						parent.mAccount.mTaskCalendarId);

		// Stays empty on the first sync, so no deletions are sent then.
		ArrayList<String> deletedItems = new ArrayList<String>();
		if (!initialSync) {
			ArrayList<String> deviceDeleted = SyncUtils.getDeletedTasks(
					cr, parent.mAccount.mTaskCalendarId);

			for (String uid : deviceDeleted)
				deletedItems.add(uid);

			PIONetUtils.deleteTasks(parent.mCtx, parent.mSessionInfo, deletedItems,
					parent.mErrorContext, parent.mAccount.mId);
		}

		// Same two-pass order as the download, so parents pushed first can resolve in the rebuilt
		// index.
		syncDeviceToServer(parent, cr, deviceModified, true);
		parent.mTaskIndex = ModelPIOTask.buildTaskIndex(cr);
		syncDeviceToServer(parent, cr, deviceModified, false);
	}

	/**
	 * Picks the rows for one pass by parentId, where 0 means top level. It loads each row into a
	 * model, stamps it with the task calendar uid, and splits the models into adds (no sync id
	 * yet) and updates, which are sent as two lists.
	 */
	private static void syncDeviceToServer(PIOSyncEngine parent, ContentResolver cr,
			ArrayList<ParcelableEntity> deviceModified, boolean topLevel) {
		ArrayList<ModelPIOTask> add = new ArrayList<ModelPIOTask>();
		ArrayList<ModelPIOTask> update = new ArrayList<ModelPIOTask>();
		for (ParcelableEntity entity : deviceModified) {
			long parentId = entity.getEntityValues().getAsLong("parentId");
			// For example, parentId 0 in the top-level pass gives true == true, so the row is
			// taken; a nonzero parentId waits for the second pass.
			if (topLevel == (0L == parentId)) {
				ModelPIOTask item = new ModelPIOTask();
				boolean insert = item.loadFromDevice(parent,
						entity.getEntityValues(), false);
				item.mCalendarUid = "InternalTaskCalendarUID";
				if (insert)
					add.add(item);
				else
					update.add(item);
			}
		}

		PIONetUtils.addTasks(parent.mCtx,
				parent.mSessionInfo, add,
				parent.mErrorContext, parent.mAccount.mId);

		PIONetUtils.updateTasks(parent.mCtx,
				parent.mSessionInfo, update,
				parent.mErrorContext, parent.mAccount.mId);
	}

	/**
	 * For each server task of the requested level, finds its local row by sync id, or else by an
	 * unsynced row with the same title, start and end. It then inserts or updates that row and
	 * syncs its tag links.
	 */
	private static void syncServerToDevice(PIOSyncEngine parent, ContentResolver cr, ArrayList<ModelPIOTask> serverModified,
			long taskCalendarId, boolean topLevel, HashMap<Long, ArrayList<Long>> tagIndex) {
		for (ModelPIOTask item : serverModified) {
			// With topLevel true, only tasks without a parent uid are kept; with false, only
			// subtasks.
			if (topLevel != TextUtils.isEmpty(item.getParentUid()))
				continue;

			Cursor possibleItems = cr.query(
					PIContract.PITasks.CONTENT_URI,
					new String[] { "_id" }, "_sync_id = ? AND calendar_id="
							+ taskCalendarId, new String[] { item.getUid() },
					null);

			long uid = 0;

			if (possibleItems != null) {
				// If several rows match, the first one is used.
				if (possibleItems.getCount() > 0) {
					possibleItems.moveToFirst();
					uid = possibleItems.getLong(0);
				} else {
					// There is no row with this sync id, so look for a row with no sync id and the
					// same title, start and end in the task calendar. A match is overwritten and
					// takes the server uid, instead of a second copy being inserted.
					Cursor duplicateSearch = cr.query(
							PIContract.PITasks.CONTENT_URI,
							new String[] { "_id" }, "title=? AND (_sync_id IS NULL OR _sync_id='') AND calendar_id="
									+ taskCalendarId + " AND startDate="
									+ item.mStartDate + " AND endDate="
									+ item.mDueDate,
							new String[] { item.mTitle }, null);

					if (duplicateSearch != null) {
						if (duplicateSearch.getCount() > 0) {
							duplicateSearch.moveToFirst();
							uid = duplicateSearch.getLong(0);
						}

						duplicateSearch.close();
					}
				}

				possibleItems.close();
			}

			ContentValues values = new ContentValues();
			item.saveToDevice(parent, values);
			// Forced to the task calendar even when the server named another calendar.
			values.put("calendar_id", taskCalendarId);
			Uri updateUri = PIContract.PITasks.CONTENT_URI.buildUpon()
					.appendQueryParameter(
							"caller_is_syncadapter", "true")
					.build();

			// A new row's id is read from the last path segment of the returned URI. If the insert
			// returns null, uid stays 0 and the tags are skipped.
			if (uid == 0) {
				Uri added = cr.insert(updateUri, values);

				if (added != null)
					uid = Long.parseLong(added.getLastPathSegment());
			} else {
				updateUri = updateUri.buildUpon().appendPath("" + uid).build();
				cr.update(updateUri, values, null, null);
			}

			// Tag links are written only when a local row id is known.
			if (uid != 0) {
				saveTagsToDevice(parent, uid, item.mTags, tagIndex, false);
			}
		}
	}
}
