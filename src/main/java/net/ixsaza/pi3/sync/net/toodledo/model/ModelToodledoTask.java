package net.ixsaza.pi3.sync.net.toodledo.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoNetUtils;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

import org.json.JSONObject;

/**
 * Converts one task between Toodledo's JSON fields and the local PI task row, and runs the task
 * sync. Fields hold server-side values: the Toodledo priority scale, and dates and times shifted
 * by the device's time zone offset.
 */
public class ModelToodledoTask {
    // Toodledo task field names.
    public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_STAR = "star";
    public static final String FIELD_ACTION = "status";
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_FOLDER = "folder";
    public static final String FIELD_CONTEXT = "context";
    public static final String FIELD_TAGS = "tag";
    public static final String FIELD_PARENT = "parent";
    public static final String FIELD_START_DATE = "startdate";
    public static final String FIELD_START_TIME = "starttime";
    public static final String FIELD_DUE_DATE = "duedate";
    public static final String FIELD_DUE_TIME = "duetime";
    public static final String FIELD_COMPLETED = "completed";
    public static final String FIELD_REMIND = "remind";
    public static final String FIELD_REPEAT = "repeat";
    public static final String FIELD_REPEAT_FROM = "repeatfrom";
    public static final String FIELD_NOTE = "note";

    // Toodledo internal priorities.
    public final static int PRIORITY_LOW 	= 0;
    public final static int PRIORITY_MEDIUM = 1;
    public final static int PRIORITY_HIGH 	= 2;
    public final static int PRIORITY_TOP 	= 3;
    public final static int PRIORITY_NONE 	= -1;

    // Repeat from values.
    public final static int REPEAT_FROM_DUE			= 0;
    public final static int REPEAT_FROM_COMPLETED 	= 1;

    // Toodledo task properties.
    String mUid;
    String mTitle;
    long mStartDate, mStartTime;
    long mDueDate, mDueTime;
    String mFolderUid, mContextUid;
    String mNote, mTags;
    boolean mStar;
    int mPriority, mAction;
    int mRemind;
    long mCompletedDate;
    String mRepeat; int mRepeatFrom;
    public String mParentUid;
    long mLocalId;

    long mLocalParentId;
    private static final String _INVALID_ID_ = "_invalid_id_";

    /**
     * Gets the local id of the current model.
     * @return Local database id.
     */
    public long getLocalId() { return mLocalId; }

    /**
     * Private constructor.
     * @param task Model field initializer.
     */
    private ModelToodledoTask(ToodledoSyncEngine parent, ContentValues task) {
        initFrom(parent, task);
    }

    /**
     * Builds a model from a server task. Missing optional fields keep their defaults (null, 0,
     * false). If "id" or "title" is missing, the outer catch swallows the error and every field
     * after it also stays at its default.
     */
    public ModelToodledoTask(JSONObject source) {
        try {
            mUid = source.getString(FIELD_ID);
            mTitle = source.getString(FIELD_TITLE);

            mStartDate = UtilsToodledoModel.getDate(source, FIELD_START_DATE, 0L);
            mStartTime = UtilsToodledoModel.getDate(source, FIELD_START_TIME, 0L);
            mDueDate = UtilsToodledoModel.getDate(source, FIELD_DUE_DATE, 0L);
            mDueTime = UtilsToodledoModel.getDate(source, FIELD_DUE_TIME, 0L);

            mFolderUid = UtilsToodledoModel.getUid(source, FIELD_FOLDER);
            mContextUid = UtilsToodledoModel.getUid(source, FIELD_CONTEXT);

            try { mNote = source.getString(FIELD_NOTE); } catch (Exception e) { }
            try { mTags = source.getString(FIELD_TAGS); } catch (Exception e) { }

            try { mStar = (1 == source.getInt(FIELD_STAR)); } catch (Exception e) { }

            try { mPriority = source.getInt(FIELD_PRIORITY); } catch (Exception e) { }
            try { mAction = source.getInt(FIELD_ACTION); } catch (Exception e) { }
            try { mRemind = source.getInt(FIELD_REMIND); } catch (Exception e) { }

            mCompletedDate = UtilsToodledoModel.getDate(source, FIELD_COMPLETED, 0L);
            mParentUid = UtilsToodledoModel.getUid(source, FIELD_PARENT);

            try { mRepeat = source.getString(FIELD_REPEAT); } catch (Exception e) { }
            try { mRepeatFrom = source.getInt(FIELD_REPEAT_FROM); } catch (Exception e) { }
        } catch (Exception e) { }
    }

    /**
     * Loads the model from a local task row. Unboxing getAsLong or getAsInteger throws a
     * NullPointerException when a column is absent or null, so the row must carry every column
     * that PROJECTION_TASK lists.
     */
    void initFrom(ToodledoSyncEngine parent, ContentValues task) {
        mLocalId = task.getAsLong("_id");
        mUid = task.getAsString("_sync_id");
        mTitle = task.getAsString("title");

        long startDate = task.getAsLong("startDate");
        long endDate = task.getAsLong("endDate");
        int startDay = task.getAsInteger("startDay");
        int endDay 	= task.getAsInteger("endDay");
        boolean startTime =
                task.getAsInteger("startDateWithTime") == 1 ? true : false;
        boolean endTime =
                task.getAsInteger("endDateWithTime") == 1 ? true : false;

        // Retrieves the device's default time zone.
        TimeZone timeZone = TimeZone.getDefault();

        // Computes the start time/date in milliseconds relative to GMT.
        // Copies the time value to the 'time' field.
        if ((startDate == 0) || (false == startTime)) {
            mStartTime = 0L;
        }
        else {
            // Shifts the UTC instant by the local offset so the server gets the device's
            // wall-clock time. Example: 10:00 UTC at +2h (7200000 ms) becomes a value that reads
            // 12:00.
            mStartTime = (startDate + timeZone.getOffset(startDate));

            // Adds 1 minute to 'time' when the computed minutes are zero.
            if (UtilsDate.computeMinutes(startDate) == 0)
                mStartTime += 60000L;
        }

        // Computes the end time/date in milliseconds relative to GMT.
        // Copies the time value to the 'time' field.
        if ((endDate == 0) || (false == endTime)) {
            mDueTime = 0L;
        }
        else {
            mDueTime = (endDate + timeZone.getOffset(endDate));

            // Adds 1 minute to 'time' when the computed minutes are zero.
            if (UtilsDate.computeMinutes(endDate) == 0)
                mDueTime += 60000L;
        }

        // The date part comes from the Julian day column, not from startDate. It is shifted the
        // same way, using the offset at that day's own instant.
        if (startDate != 0) {
            mStartDate = UtilsDate.julianDayToDate(startDay);
            mStartDate += timeZone.getOffset(mStartDate);
        }
        else {
            mStartDate = 0L;
        }

        if (endDate != 0) {
            mDueDate = UtilsDate.julianDayToDate(endDay);
            mDueDate += timeZone.getOffset(mDueDate);
        }
        else {
            mDueDate = 0L;
        }

        // Identifies the folder and context.
        long folderId = task.getAsLong("folderId");
        long contextId = task.getAsLong("contextId");

        mFolderUid = null;
        // Reverse lookup in the folder index. A folder id of 0, or one the index doesn't know,
        // leaves the field null.
        if ((folderId != 0) && parent.mFolderIndex.containsValue(folderId))
            mFolderUid = parent.mFolderIndex.getKeyByValue(folderId);

        mContextUid = null;
        if ((contextId != 0) && parent.mContextIndex.containsValue(contextId))
            mContextUid = parent.mContextIndex.getKeyByValue(contextId);

        // A task with no tag entry sends an empty string rather than null.
        if (parent.mTaskTagIndex.containsKey(mLocalId))
            mTags = parent.mTaskTagIndex.get(mLocalId);
        else
            mTags = "";

        mNote = task.getAsString("note");
        mStar = (task.getAsInteger("starred") == 1);
        mPriority = priorityDeviceToServer(task.getAsInteger("importance"));

        mAction = task.getAsInteger("action");

        long completedDate = task.getAsLong("completed");
        if (0L != completedDate)
            mCompletedDate = completedDate + timeZone.getOffset(completedDate);
        else
            mCompletedDate = 0L;

        long parentId = task.getAsLong("parentId");
        // Without a parent, mParentUid stays null and toJson passes null to setUid.
        if (0L != parentId) {
            // Retrieves the subtask parent's UID.
            mParentUid = PIContractUtils.getSyncIdById(parent.mCtx, PIContract.PITasks.CONTENT_URI, parentId);

            // If the parent's UID is invalid or null, it is assumed that the parent task
            // is brand new, and that is has not been assigned a UID by Toodledo.
            // The PITask's local ID is temporarily stored, and the UID is replaced
            // later once Toodledo has assigned a UID to the parent task.
            if (TextUtils.isEmpty(mParentUid)) {
                // This sentinel sends the task to the second add stage in syncTasks.
                // mLocalParentId is read only while the sentinel is set.
                mParentUid = _INVALID_ID_;
                mLocalParentId = parentId;
            }
        }
        else {
            mParentUid = null;
        }

        mRemind = 0;
        if (parent.mTaskReminderIndex.containsKey(mLocalId)) {
            long taskDue = task.getAsLong("endDate");
            if (0L != taskDue) {
                // Minutes from the reminder to the raw (unshifted) endDate. Integer division
                // truncates. Example: due 10:00 with a reminder at 9:45 gives 15, and a reminder
                // 90 s before due gives 1.
                mRemind = (int) ((taskDue - parent.mTaskReminderIndex.get(mLocalId))
                        / (60000L));

                // A value of 0 means "no reminder" here and in saveAlarmsToDevice, so a reminder
                // exactly at due time is sent as 1 minute. When it comes back, that reminder lands
                // one minute before due.
                if (mRemind == 0)
                    mRemind = 1;
            }
        }
        mRepeat = UtilsToodledoRecur.fromRFC2445(task.getAsString("rrule"));
        mRepeatFrom = repeatFromDeviceToServer(task.getAsInteger("recType"));
    }

    /**
     * Runs after the first add stage, because addHandler has by then written the server UIDs of
     * the parents into their local rows.
     */
    private static void updateParentId(ToodledoSyncEngine parent, ArrayList<ModelToodledoTask> tasksToAdd) {
        for (ModelToodledoTask task : tasksToAdd)
            task.mParentUid = PIContractUtils.getSyncIdById(parent.mCtx, PIContract.PITasks.CONTENT_URI,
                    task.mLocalParentId);
    }

    /**
     * Converts the PI Task item to its JSON representation.
     * @return The task in JSON format.
     */
    public JSONObject toJson() {
        // Returns null if any put fails. Callers must expect a null result.
        JSONObject object = new JSONObject();

        try {
            // New tasks have no UID yet, so "id" is left out and the server assigns one.
            if (!TextUtils.isEmpty(mUid))
                object.put(FIELD_ID, mUid);
            object.put(FIELD_TITLE, mTitle);

            UtilsToodledoModel.setDate(object, FIELD_START_DATE, mStartDate);
            UtilsToodledoModel.setDate(object, FIELD_START_TIME, mStartTime);

            UtilsToodledoModel.setDate(object, FIELD_DUE_DATE, mDueDate);
            UtilsToodledoModel.setDate(object, FIELD_DUE_TIME, mDueTime);

            UtilsToodledoModel.setUid(object, FIELD_FOLDER, mFolderUid);
            UtilsToodledoModel.setUid(object, FIELD_CONTEXT, mContextUid);

            // Only non-empty notes are passed through formatCS.
            object.put(FIELD_NOTE, TextUtils.isEmpty(mNote) ? mNote : UtilsText.formatCS(mNote).toString());

            object.put(FIELD_TAGS, mTags);
            object.put(FIELD_STAR, mStar ? 1 : 0);

            object.put(FIELD_PRIORITY, mPriority);
            object.put(FIELD_ACTION, mAction);

            object.put(FIELD_REMIND, mRemind);
            UtilsToodledoModel.setDate(object, FIELD_COMPLETED, mCompletedDate);
            UtilsToodledoModel.setUid(object, FIELD_PARENT, mParentUid);
            object.put(FIELD_REPEAT, mRepeat);
            object.put(FIELD_REPEAT_FROM, mRepeatFrom);
            return object;
        }
        catch (Exception e) {
            Log.e("PIA3", "", e);

            try {
                return null;
            } catch (Exception e1) { return null; }
        }
    }

    /**
     * Converts the model to a Pi task.
     * @return Populated ContentValues object containing the model data.
     */
    ContentValues toCV(ToodledoSyncEngine parent, ContentValues existingTask, long calendarId) {
        ContentValues cv = new ContentValues();

        if (!TextUtils.isEmpty(mUid))
            cv.put("_sync_id", mUid);

        cv.put("title", mTitle);

        // Gets the time zone offset and the date/time offset relative to GMT.
        // Assumes the 'time' and 'date_and_time' field is located in GMT and
        // converts it to the device's local time.
        TimeZone timeZone = TimeZone.getDefault();

        // Computes the start date/time in milliseconds relative to the device.
        if ((mStartDate == 0L)) {
            cv.put("startDate", 0);
        }
        else if (mStartTime == 0L) {
            // Computes the start date without a time.
            cv.put("startDate", mStartDate - (timeZone.getOffset(mStartDate)));
            cv.put("startDateWithTime", 0);
        }
        else {
            // Adds the time value to the date field as is.
            cv.put("startDate", mStartTime - (timeZone.getOffset(mStartTime)));
            cv.put("startDateWithTime", 1);
        }

        // Computes the end date/time in milliseconds relative to the device.
        if ((mDueDate == 0L)) {
            cv.put("endDate", 0);
        }
        else if (mDueTime == 0L) {
            // Adds the date value without a time.
            cv.put("endDate", mDueDate - timeZone.getOffset(mDueDate));
            cv.put("endDateWithTime", 0);
        }
        else {
            // Adds the time value to the date field as is.
            cv.put("endDate", mDueTime - timeZone.getOffset(mDueTime));
            cv.put("endDateWithTime", 1);
        }

        // Resolve the folder ID, if one was provided.
        long folderId = 0;
        if ((mFolderUid != null) && parent.mFolderIndex.containsKey(mFolderUid))
            folderId = parent.mFolderIndex.get(mFolderUid);

        cv.put("folderId", folderId);

        // Resolve the context ID, if one was provided.
        long contextId = 0;
        if ((mContextUid != null) && parent.mContextIndex.containsKey(mContextUid))
            contextId = parent.mContextIndex.get(mContextUid);

        cv.put("contextId", contextId);

        cv.put("note", mNote);
        cv.put("starred", mStar ? 1 : 0);
        cv.put("importance", priorityServerToDevice(mPriority));
        cv.put("action", mAction);

        if (0L == mCompletedDate) {
            cv.put("completed", 0);
        }
        else if (existingTask != null) {
            // To avoid modifying completed dates if they don't really
            // need modified, check if any date information was modified.
            long existingDue = existingTask.getAsLong("completed");
            Time deviceCompleted = new Time();
            deviceCompleted.set(existingDue);

            Time serverCompleted = new Time();
            serverCompleted.set((mCompletedDate - timeZone.getOffset(mCompletedDate)));

            deviceCompleted.monthDay = serverCompleted.monthDay;
            deviceCompleted.month = serverCompleted.month;
            deviceCompleted.year = serverCompleted.year;

            long mergedDue = deviceCompleted.toMillis(false);
            if (mergedDue != existingDue)
                cv.put("completed", mergedDue);
        }
        else {
            cv.put("completed", mCompletedDate - timeZone.getOffset(mCompletedDate));
        }

        // Only Pro accounts write parentId. For other accounts an update leaves the local parent
        // link untouched.
        if (parent.mAccountInfo.isPro()) {
            if (mParentUid != null) {
                // Retrieves the subtask parent's local ID.
                long id = PIContractUtils.getIdBySyncId(parent.mCtx, PIContract.PITasks.CONTENT_URI, mParentUid);
                cv.put("parentId", id);
            }
            else {
                cv.put("parentId", 0);
            }
        }

        // Rows written from server values are marked clean, so SyncUtils.getModifiedTasks does not
        // send them back.
        cv.put("dirty", 0);
        cv.put("calendar_id", calendarId);
        cv.put("rrule", UtilsToodledoRecur.toRFC2445(mRepeat));
        cv.put("recType", repeatFromServerToDevice(mRepeatFrom));

        return cv;
    }

    /**
     * Saves the tags contained in 'tags' to the Pi task identified by 'taskId'.
     * @param parent ToodledoSyncEngine
     * @param taskId Local database id of the Pi task that will contain the tags.
     * @param tags Comma-separated list of tags.
     */
    private static void saveTagsToDevice(ToodledoSyncEngine parent, long taskId, String tags) {
        ContentResolver cr = parent.mCtx.getContentResolver();

        // Generates a list of existing tag IDs for the task as stated by the online
        // Toodledo server. This list of tag ID's is matched against the local database.
        ArrayList<Long> longOnline = new ArrayList<Long>();
        if (!TextUtils.isEmpty(tags)) {
            String []tagArray = tags.split(",");
            for (int i = 0; i < tagArray.length; ++i) {
                // Titles are trimmed, so "a, b" matches the tag titled "b".
                String title = tagArray[i].trim();

                if (parent.mTagIndex.containsKey(title)) {
                    longOnline.add(parent.mTagIndex.get(title));
                }
                else {
                    ContentValues newTag = new ContentValues();
                    newTag.put("tag_title", title);
                    newTag.put("tag_color",
                            Utils.getNewColor(parent.mCtx, PIContract.PITags.CONTENT_URI, "tag_color"));
                    newTag.put("dirty", 0);
                    Uri url = PIContract.PITags.CONTENT_URI.buildUpon()
                            .appendQueryParameter("caller_is_syncadapter", "true")
                            .appendQueryParameter("account_id", "" + parent.mAccount.mId)
                            .build();

                    // New tags are created with dirty 0 and cached in mTagIndex, so later tasks in
                    // the same sync reuse the id instead of inserting the tag again.
                    long id = Long.parseLong(cr.insert(url, newTag).getLastPathSegment());
                    parent.mTagIndex.put(title, id);
                    longOnline.add(id);
                }
            }
        }

        // Generates a list of existing tag IDs for the task as stated by the offline local
        // database. This list of tag ID's is the current 'status quo' to be matched against
        // the online list of tag ID's in order to identify tags to add or remove.
        ArrayList<Long> longOffline = new ArrayList<Long>();

        Cursor cursor = cr.query(PIContract.PITasksTags.CONTENT_URI,
                new String [] { "tag_id" },
                "task_id=" + taskId + " AND is_template=0",
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                do { longOffline.add(cursor.getLong(0)); } while (cursor.moveToNext());

            cursor.close();
        }

        // Analyzes the task's existing list of tags to add missing entries or to delete
        // unknown entries according to the tags as identified earlier. The list of
        // operations is immediately processed if generated.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (Long longId : longOnline) {
            if (!longOffline.contains(longId)) {
                // Adds a new tag.
                ContentValues task_tag = new ContentValues();

                task_tag.put("tag_id", longId);
                task_tag.put("task_id", taskId);
                task_tag.put("is_template", 0);
                ops.add(ContentProviderOperation.newInsert(PIContract.PITasksTags.CONTENT_URI)
                        .withValues(task_tag).build());
            }
        }

        for (Long longId : longOffline) {
            if (!longOnline.contains(longId)) {
                // Removes the tag.
                ops.add(ContentProviderOperation.newDelete(PIContract.PITasksTags.CONTENT_URI)
                        .withSelection("tag_id=" + longId + " AND task_id=" + taskId + " AND is_template=0",
                                null)
                        .build());
            }
        }

        // A failed batch is only logged. Sync carries on with the tag links unchanged.
        try { cr.applyBatch("net.ixsaza.pi3.data", ops); }
        catch (Exception e) { Log.e("PIA3", "", e); }
    }

    /**
     * Creates the reminder associated with the specified 'taskId'.
     * @param parent ToodledoSyncEngine
     * @param taskId Local database ID of the task that is to be associated with the reminder.
     * @param dueTime Local task due time in milliseconds since epoch.
     */
    private void saveAlarmsToDevice(ToodledoSyncEngine parent, long taskId, long dueTime) {
        boolean createReminder = false;

        long serverReminder = 0;
        if ((mRemind != 0) && (dueTime != 0))
            serverReminder = dueTime - (mRemind * 60000L);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentResolver cr = parent.mCtx.getContentResolver();

        if (serverReminder != 0) {
            if (parent.mTaskReminderIndex.containsKey(taskId)) {
                long localReminder = parent.mTaskReminderIndex.get(taskId);
                if (localReminder != serverReminder) {
                    // For Pro accounts, discards the existing reminder by adding it
                    // to the update batch and inserts the new one.
                    if (parent.mAccountInfo.isPro()) {
                        ops.add(ContentProviderOperation.newDelete(PIContract.PIReminders.CONTENT_URI)
                                .withSelection("parent_type=1 AND parent_id=" + taskId,
                                        null)
                                .build());

                        createReminder = true;
                    }
                }
            }
            else {
                createReminder = true;
            }

            if (createReminder) {
                ContentValues reminder = new ContentValues();

                reminder.put("parent_id", taskId);
                reminder.put("parent_type", 1);
                reminder.put("date", serverReminder);

                ops.add(ContentProviderOperation.newInsert(PIContract.PIReminders.CONTENT_URI)
                        .withValues(reminder)
                        .build());
            }
        }
        else {
            // No reminder from the server deletes any local reminder, even when none exists.
            ops.add(ContentProviderOperation.newDelete(PIContract.PIReminders.CONTENT_URI)
                    .withSelection("parent_type=1 AND parent_id=" + taskId,
                            null)
                    .build());
        }

        try { cr.applyBatch("net.ixsaza.pi3.data", ops); }
        catch (Exception e) { Log.e("PIA3", "", e); }
    }

    /**
     * Synchronizes the task collection with the Toodledo backend.
     * @param parent ToodledoSyncEngine
     */
    public static void syncTasks(final ToodledoSyncEngine parent) {
        final ContentResolver cr = parent.mCtx.getContentResolver();

        boolean firstSync = false;
        // A last server change of 0 means the account has never synced. Deletions are neither
        // fetched nor sent then.
        if (parent.mAccount.mLastServerChange == 0L)
            firstSync = true;

        ArrayList<ModelToodledoTask> tasksOnlineModifed = null;

        // Server edits are fetched only when the server reports a task edit newer than the last
        // sync.
        if (parent.mAccount.mLastServerChange < parent.mAccountInfo.mLastTaskEdit) {
            // On the first sync, the account's extra parameters decide whether
            // completed tasks are requested as well.
            boolean addDeleted = true;
            if (firstSync) {
                try {
                    addDeleted = parent.mAccount.mExtraParams.getBoolean("completed");
                } catch (Exception e) { }
            }

            // Get a list of tasks that have been modified since
            // our last successful sync.
            tasksOnlineModifed = ToodledoNetUtils.getModifiedTasks(
                    parent.mAccountInfo,
                    parent.mAccount.mLastServerChange,
                    addDeleted,
                    parent.mSessionKey,
                    parent.mErrorContext);
        }

        ArrayList<String> tasksOnlineDeleted = null;
        // Server deletions are fetched now, before local changes are pushed, but applied only
        // after server edits are merged.
        if ((!firstSync) && (parent.mAccount.mLastServerChange < parent.mAccountInfo.mLastTaskDelete))
            tasksOnlineDeleted = ToodledoNetUtils.getDeletedTasks(parent.mAccountInfo,
                    parent.mAccount.mLastServerChange, parent.mSessionKey, parent.mErrorContext);

        // Flush all new events to the online server and database updates immediately to
        // avoid ID inconsistencies. Flushes in order - first stage of tasks to add to
        // Toodledo are all the parent-items along with anything that has no further
        // dependencies, while stage two handles all the child-items that have a parent
        // that hasn't been assigned a UID prior to stage two.
        final ArrayList<ModelToodledoTask> tasksToAddFirst = new ArrayList<ModelToodledoTask>();
        final ArrayList<ModelToodledoTask> tasksToAddLater = new ArrayList<ModelToodledoTask>();

        for (ParcelableEntity task : SyncUtils.getModifiedTasks(
                cr, PROJECTION_TASK, parent.mAccount.mTaskCalendarId)) {
            ContentValues cv = task.getEntityValues();
            // Only tasks without a server UID are added here. Dirty tasks that have one are sent
            // in the last step.
            if (TextUtils.isEmpty(cv.getAsString("_sync_id"))) {
                ModelToodledoTask formatted = new ModelToodledoTask(parent, cv);

                // We need to add the task to our local list, and we need to add it after the
                // parent if it currently holds an invalid parent UID string. This flags situations
                // where the parent reference is, well, invalid.
                if (_INVALID_ID_.equals(formatted.mParentUid))
                    tasksToAddLater.add(formatted);
                else
                    tasksToAddFirst.add(formatted);
            }
        }

        // Stores the server UID and clears dirty for each added row. updateParentId relies on this
        // to find the parent UIDs.
        ToodledoNetUtils.ItemAddedHandler addHandler = new ToodledoNetUtils.ItemAddedHandler() {
            @Override
            public ContentProviderOperation itemAdded(long id, String uid) {
                Uri url = PIContract.PITasks.CONTENT_URI.buildUpon()
                        .appendQueryParameter("caller_is_syncadapter", "true")
                        .appendPath(Long.toString(id))
                        .build();

                return ContentProviderOperation.newUpdate(url)
                        .withValue("dirty", 0)
                        .withValue("_sync_id", uid)
                        .build();
            }
        };

        ToodledoNetUtils.addTasks(cr, parent.mAccountInfo, tasksToAddFirst,
                parent.mSessionKey, parent.mErrorContext, addHandler);

        if (tasksToAddLater.size() != 0) {
            updateParentId(parent, tasksToAddLater);
            ToodledoNetUtils.addTasks(cr, parent.mAccountInfo, tasksToAddLater,
                    parent.mSessionKey, parent.mErrorContext, addHandler);
        }

        // Local deletions are pushed before server edits are merged, and the merge skips them.
        // Otherwise a task deleted here could be recreated from the server's edit list.
        ArrayList<String> tasksToDelete = new ArrayList<String>();
        if (!firstSync) {
            // Handle any locally deleted tasks.
            tasksToDelete =
                    SyncUtils.getDeletedTasks(cr, parent.mAccount.mTaskCalendarId);

            ToodledoNetUtils.deleteTasks(
                    cr, parent.mAccountInfo, tasksToDelete, parent.mSessionKey, parent.mErrorContext,
                    new ToodledoNetUtils.ItemDeletedHandler() {
                        @Override
                        public ContentProviderOperation itemDeleted(String id) {
                            Uri url = PIContract.PITasks.CONTENT_URI.buildUpon()
                                    .appendQueryParameter("caller_is_syncadapter", "true")
                                    .build();

                            return ContentProviderOperation.newDelete(url)
                                    .withSelection("_sync_id=? AND calendar_id=" + parent.mAccount.mTaskCalendarId,
                                            new String[] { id })
                                    .build();
                        }
                    });
        }

        // Add tasks to the local database only if they're currently not present, or
        // if they are identified as not having any local modifications.
        if (parent.mAccount.mLastServerChange < parent.mAccountInfo.mLastTaskEdit) {
            ArrayList<ModelToodledoTask> tasksToSaveOnline = new ArrayList<ModelToodledoTask>();

            // Same condition as the fetch above, so the list was requested.
            for (ModelToodledoTask task : tasksOnlineModifed) {
                // The list was fetched before the local deletions were pushed.
                if (tasksToDelete.contains(task.mUid)) continue;
                Cursor cursor = cr.query(PIContract.PITasks.CONTENT_URI,
                        PROJECTION_TASK,
                        "_sync_id=? AND calendar_id=" + parent.mAccount.mTaskCalendarId,
                        new String[] { task.mUid },
                        null);

                if (cursor != null) {
                    long id = 0;

                    // Iterates the local tasks found matching the sync ID.
                    // Only the first task is used.
                    ParcelableEntityIterator iterator = PIContract.PITaskEntity.newEntityIterator(cursor, null);
                    ContentValues taskExisting = null;

                    if (iterator.hasNext()) {
                        taskExisting = iterator.next().getEntityValues();
                        id = taskExisting.getAsLong("_id");

                        // A pending local change wins. The model keeps the server UID but takes
                        // the local values, including mTags, so the tag and reminder steps below
                        // reapply the local state.
                        if (taskExisting.getAsInteger("dirty") != 0) {
                            // If there are pending local changes, the local values are
                            // loaded into the model and added to a list of modified items
                            // to be sent back later. Leave the PI3 task be.
                            task.initFrom(parent, taskExisting);
                            tasksToSaveOnline.add(task);
                        }
                        else {
                            // Otherwise the task is prepared as a content value set and
                            // the database entry is updated with the server's values.
                            taskExisting = task.toCV(parent, taskExisting, parent.mAccount.mTaskCalendarId);
                            cr.update(PIContract.PITasks.CONTENT_URI.buildUpon()
                                    .appendQueryParameter("caller_is_syncadapter", "true")
                                    .appendPath("" + id)
                                    .build(), taskExisting, null, null);
                        }
                    }

                    iterator.close();

                    // No existing item found (that is, id == 0), so we should create a new one.
                    if (id == 0) {
                        taskExisting = task.toCV(parent, null, parent.mAccount.mTaskCalendarId);
                        Uri url = cr.insert(PIContract.PITasks.CONTENT_URI, taskExisting);
                        id = Long.parseLong(url.getLastPathSegment());
                    }

                    // Establish all local tags for the task.
                    saveTagsToDevice(parent, id, task.mTags);

                    // Lastly, bring the task's reminder in line with the server's.
                    if (taskExisting != null)
                        task.saveAlarmsToDevice(parent, id, taskExisting.getAsLong("endDate"));
                }
            }

            // Pushes the tasks whose local changes won and marks each one clean when its edit
            // succeeds.
            ToodledoNetUtils.editTasks(cr, parent.mAccountInfo, tasksToSaveOnline,
                    parent.mSessionKey, parent.mErrorContext,
                    new ToodledoNetUtils.ItemEditedHandler() {
                        @Override
                        public ContentProviderOperation itemEdited(long id) {
                            Uri url = PIContract.PITasks.CONTENT_URI.buildUpon()
                                    .appendQueryParameter("caller_is_syncadapter", "true")
                                    .appendPath("" + id)
                                    .build();

                            return ContentProviderOperation.newUpdate(url)
                                    .withValue("dirty", 0)
                                    .build();
                        }
                    });
        }

        // Handle any deleted tasks only if they're currently present
        if ((!firstSync) && (parent.mAccount.mLastServerChange < parent.mAccountInfo.mLastTaskDelete)) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (String uid : tasksOnlineDeleted) {
                ops.add(ContentProviderOperation
                        .newDelete(PIContract.PITasks.CONTENT_URI.buildUpon()
                                .appendQueryParameter("caller_is_syncadapter", "true")
                                .build())
                        .withSelection("_sync_id=? AND calendar_id=" + parent.mAccount.mTaskCalendarId,
                                new String[] { uid } )
                        .build());
            }

            if (ops.size() != 0) {
                try { cr.applyBatch("net.ixsaza.pi3.data", ops); }
                catch (Exception e) { Log.e("PIA3", "", e); }
            }
        }

        // Queried again after the earlier steps cleared dirty on added and merged rows. What
        // remains are local edits the server did not touch.
        ArrayList<ParcelableEntity> tasksModified = SyncUtils.getModifiedTasks(
                cr, PROJECTION_TASK, parent.mAccount.mTaskCalendarId);

        if (tasksModified.size() != 0) {
            ArrayList<ModelToodledoTask> tasksToSaveOnline = new ArrayList<ModelToodledoTask>();

            for (ParcelableEntity task : tasksModified) {
                // initFrom throws on a row with a null column. That task is logged and skipped,
                // and the others are still sent.
                try {
                    ModelToodledoTask formatted =
                            new ModelToodledoTask(parent, task.getEntityValues());

                    // Rows without a UID (adds that did not succeed) are not sent as edits.
                    if (!TextUtils.isEmpty(formatted.mUid))
                        tasksToSaveOnline.add(formatted);
                }
                catch (Exception e) {
                    Log.e("PIA3", "", e);
                }
            }

            ToodledoNetUtils.editTasks(cr, parent.mAccountInfo, tasksToSaveOnline,
                    parent.mSessionKey, parent.mErrorContext,
                    new ToodledoNetUtils.ItemEditedHandler() {

                        @Override
                        public ContentProviderOperation itemEdited(long id) {
                            Uri url = PIContract.PITasks.CONTENT_URI.buildUpon()
                                    .appendQueryParameter("caller_is_syncadapter", "true")
                                    .appendPath("" + id)
                                    .build();

                            return ContentProviderOperation.newUpdate(url)
                                    .withValue("dirty", 0)
                                    .build();
                        }
                    });
        }
    }

    /**
     * Device importance 0–4 maps to Toodledo -1–3, with device 2 meaning medium. Unknown values
     * become medium.
     */
    public static int priorityDeviceToServer(int deviceValue) {
        int toodledoValue = PRIORITY_MEDIUM;

        switch (deviceValue) {
            case 0:
                toodledoValue = PRIORITY_NONE;
                break;

            case 1:
                toodledoValue = PRIORITY_LOW;
                break;

            case 3:
                toodledoValue = PRIORITY_HIGH;
                break;

            case 4:
                toodledoValue = PRIORITY_TOP;
                break;

            default:
                toodledoValue = PRIORITY_MEDIUM;
                break;
        }

        return toodledoValue;
    }

    /**
     * Inverse of priorityDeviceToServer. Unknown server values become device 2, so every value in
     * -1–3 round-trips.
     */
    public static int priorityServerToDevice(int toodledoValue) {
        int deviceValue = 2;

        switch (toodledoValue) {
            case PRIORITY_NONE:
                deviceValue = 0;
                break;

            case PRIORITY_LOW:
                deviceValue = 1;
                break;

            case PRIORITY_HIGH:
                deviceValue = 3;
                break;

            case PRIORITY_TOP:
                deviceValue = 4;
                break;

            default:
                deviceValue = 2;
                break;
        }

        return deviceValue;
    }

    /**
     * Device recType 1 means repeat from completion. Any other value repeats from the due date.
     */
    public static int repeatFromDeviceToServer(int deviceValue) {
        int serverValue = REPEAT_FROM_DUE;

        switch (deviceValue) {
            case PIContract.PITasks.REC_TYPE_COMPLETED:
                serverValue = REPEAT_FROM_COMPLETED;
                break;

            default:
                serverValue = REPEAT_FROM_DUE;
                break;
        }

        return serverValue;
    }

    public static int repeatFromServerToDevice(int serverValue) {
        int deviceValue = PIContract.PITasks.REC_TYPE_DUE;

        switch (serverValue) {
            case REPEAT_FROM_COMPLETED:
                deviceValue = PIContract.PITasks.REC_TYPE_COMPLETED;
                break;

            default:
                deviceValue = PIContract.PITasks.REC_TYPE_DUE;
                break;
        }

        return deviceValue;
    }

    /**
     * Array of task columns that are used during synchronization.
     */
    public static final String [] PROJECTION_TASK = new String [] {
            "_id",
            "dirty",
            "_sync_id",

            "title",

            "startDate",
            "startDay",
            "startDateWithTime",

            "endDate",
            "endDay",
            "endDateWithTime",

            "folderId",
            "contextId",

            "note",
            "starred",

            "importance",
            "action",
            "completed",

            "parentId",
            "rrule",
            "recType",
    };
}
