/*
 * Represents one task row from the tasks content provider as a timed model. It builds such models
 * from a Cursor, from ContentValues or from a Parcel, and runs the queries that fill model lists
 * for a day range, a list of ids, a search or a saved filter. Most queries go through tasksQuery,
 * which picks a plain or by-day URI and adds the visible-calendar condition; buildTasksFromCursor
 * then turns the rows into models. For a day range it drops out-of-range tasks unless a starred,
 * undated or overdue preference keeps them. The nested TaskFilter holds a filter type, a detail id
 * and optional extras, and it turns them into an SQL selection, a colon-separated string, or
 * preset values on a new task.
 */
package net.ixsaza.pi3.data.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.vending.licensing.util.Base64;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class ModelTask extends BaseTimedModel implements Parcelable, Cloneable {

	/**
	 * Column order is fixed: each PRJ_ constant below is an index into this array, so adding,
	 * removing or reordering a column needs the same change to those indices and to
	 * generateTaskFromCursor. The note column is cut to a short substring because only its
	 * emptiness is read.
	 */
	public static final String[] TASK_PROJECTION =
				{"_id", "title", "startDate", "startDay", "startDateWithTime", "endDate", "endDay", "endDateWithTime", "calendar_color",
				 "completed", "tag_color", "context_title", "folder_title", "starred", "importance", "action", "folderId", "contextId",
				 "parentId", "rrule", "task_icon", "tag_icon", "context_icon", "has_alarm", "calendar_id", "completedDay", "task_color",
				 "substr(note, 0, 10)", "fc_priority", "progress"};
	
	     /**
	      * Cursor column indices matching TASK_PROJECTION position by position; for example
	      * PRJ_CALENDAR_COLOR is 8 because calendar_color is the ninth entry.
	      */
	     private static final int PRJ_ID = 0;
	   private static final int PRJ_TITLE = 1;
     	private static final int PRJ_START_DATE = 2;
	 private static final int PRJ_START_DAY = 3;
private static final int PRJ_START_DATE_WITH_TIME = 4;
     	private static final int PRJ_END_DATE = 5;
	 private static final int PRJ_END_DAY = 6;
private static final int PRJ_END_DATE_WITH_TIME = 7;
private static final int PRJ_CALENDAR_COLOR = 8;
	private static final int PRJ_COMPLETED = 9;
private static final int PRJ_TAG_COLOR = 10;
private static final int PRJ_CONTEXT_TITLE = 11;
 private static final int PRJ_FOLDER_TITLE = 12;
   	    private static final int PRJ_STARRED = 13;
private static final int PRJ_IMPORTANCE = 14;
	    private static final int PRJ_ACTION = 15;
 private static final int PRJ_FOLDER_ID = 16;
private static final int PRJ_CONTEXT_ID = 17;
   private static final int PRJ_PARENT_ID = 18;
    	  private static final int PRJ_RRULE = 19;
	  private static final int PRJ_ICON = 20;
private static final int PRJ_TAG_ICON = 21;
private static final int PRJ_CONTEXT_ICON = 22;
    private static final int PRJ_HAS_ALARM = 23;
private static final int PRJ_CALENDAR_ID = 24;
private static final int PRJ_COMPLETED_DAY = 25;
	 private static final int PRJ_COLOR = 26;
	    private static final int PRJ_NOTE = 27;
private static final int PRJ_FC_PRIORITY = 28;
 private static final int PRJ_PROGRESS = 29;
	
	/**
	 * Action codes stored in the action column; each value is also the index into LABELS_ACTION
	 * and ICONS_ACTION, so the three must stay aligned.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_NEXT_ACTION = 1;
	public static final int ACTION_ACTIVE = 2;
	public static final int ACTION_PLANNING = 3;
	public static final int ACTION_DELEGATED = 4;
	public static final int ACTION_WAITING = 5;
	public static final int ACTION_HOLD = 6;
	public static final int ACTION_POSTPONED = 7;
	public static final int ACTION_SOMEDAY = 8;
	public static final int ACTION_CANCELED = 9;
	public static final int ACTION_REFERENCE = 10;
	
	/**
	 * Default ordering for task lists: earliest start first, then later end first among equal
	 * starts, then title ignoring case.
	 */
	private static final String SORT_TASKS_BY = "startDate ASC, endDate DESC, title COLLATE NOCASE ASC";
			
	/**
	 * Equals the length of LABELS_ACTION and ICONS_ACTION; ACTION_NONE has icon 0, meaning no
	 * drawable.
	 */
	public static final int _ACTION_COUNT = 11;
	public static final int[] LABELS_ACTION = {
			  R.string.label_task_action_none,
			  R.string.label_task_action_next_action,
			  R.string.label_task_action_active,
			  R.string.label_task_action_planning,
			  R.string.label_task_action_delegated,
			  R.string.label_task_action_waiting,
			  R.string.label_task_action_hold,
			  R.string.label_task_action_postponed,
			  R.string.label_task_action_someday,
			  R.string.label_task_action_cancelled,
			  R.string.label_task_action_reference
		};
	
	public static final int[] ICONS_ACTION = {
			  0,
			  R.drawable.icon_action_next_action,
			  R.drawable.icon_action_active,
			  R.drawable.icon_action_planning,
			  R.drawable.icon_action_delegated,
			  R.drawable.icon_action_waiting,
			  R.drawable.icon_action_hold,
			  R.drawable.icon_action_postponed,
			  R.drawable.icon_action_someday,
			  R.drawable.icon_action_cancelled,
			  R.drawable.icon_action_reference
		};
	
	/**
	 * Importance levels stored in the importance column; each value indexes LABELS_IMPORTANCE and
	 * selects a theme colour in getImportanceColor.
	 */
	public static final int IMPORTANCE_UI_NONE   = 0;
	public static final int IMPORTANCE_UI_LOW    = 1;
	public static final int IMPORTANCE_UI_NORMAL = 2;
	public static final int IMPORTANCE_UI_HIGH   = 3;
	public static final int IMPORTANCE_UI_TOP    = 4;
	
	public static final int _IMPORTANCE_COUNT = 5;
	public static final int[] LABELS_IMPORTANCE = {
			  R.string.label_task_importance_none,
			  R.string.label_task_importance_low,
			  R.string.label_task_importance_normal,
			  R.string.label_task_importance_high,
			  R.string.label_task_importance_top
		};
		
	public static final char FC_LETTER_FROM = 'A';
	public static final char FC_LETTER_TO = 'Z';
	public static final int FC_DIGIT_FROM = 1;
	public static final int FC_DIGIT_TO = 99;
	
	/**
	 * Fallbacks shared by both factory methods and set only by buildTasksFromCursor on its first
	 * run; until then the fallback title is null and the no-colour colour is 0.
	 */
	static int mNoColorColor;
	static String mNoTitleString;
	
	public String mTitle;
	
	public long mStartDate;
	public int  mStartDay;
	public long mEndDate;
	public int  mEndDay;
	
	/**
	 * Calendar colour, already made opaque by the factories; mTagColor and mTaskColor keep their
	 * raw values, with 0 meaning unset.
	 */
	public int mColor;
	public int mTagColor;
	public int mImportance;
	
	/**
	 * Minute-of-day cache for start and end; -1 means not computed yet, see computeMinutes.
	 */
	public int mStartMinutes = -1;
	public int mEndMinutes = -1;
	
	public boolean mStartDateWithTime;
	public boolean mEndDateWithTime;
	
	/**
	 * Completion value from the completed column; 0 means not completed, which isCompleted relies
	 * on.
	 */
	public long mCompleted;
	public long mFolderId;
	public long mContextId;
	public String mFolderTitle;
	public String mContextTitle;
	
	public long mParentId;
	public int mAction;
	public boolean mStarred;
	public String mRRule;
	public String mIcon;
	public String mTagIcon;
	public String mContextIcon;
	public boolean mHasAlarm;
	public boolean mHasNote;
	public long mCalendarId;
	public int mCompletedDay;
	public int mTaskColor;
	public String mFCPriority;
	public int mProgress;
	
	/**
	 * Picks the first non-zero colour in the order task colour, tag colour, calendar colour, then
	 * forces full alpha; for example mTaskColor 0 and mTagColor 0x00ff00 give 0xff00ff00. Because
	 * 0 marks unset, a fully transparent black task or tag colour is skipped.
	 */
	@Override
	public int getColor() {
		int resultColor;
		
		if (mTaskColor != 0) {
			resultColor = mTaskColor;
		} else if (mTagColor != 0) {
			resultColor = mTagColor;
		} else {
			resultColor = mColor;
		}

		return 0xff000000 | resultColor;
	}
	
	/**
	 * Never returns null, so callers can compare titles without a null check; an empty or null
	 * title compares as empty.
	 */
	@Override
	public String getCompareTitle() {
		return TextUtils.isEmpty(mTitle) ? "" : mTitle;
	}
	
	@Override
	public CharSequence getTitle() {
		return mTitle;
	}
	
	@Override
	public CharSequence getSubTitle() {
		return "";
	}

	/**
	 * Any non-null rule string counts as repeating, even an empty one.
	 */
	@Override
	public boolean isRepeating() {
		return mRRule != null;
	}

	@Override
	public boolean hasAlarm() {
		return mHasAlarm;
	}

	@Override
	public boolean hasNote() {
		return mHasNote;
	}
	
	public boolean isCompleted() {
		return mCompleted != 0;
	}
	
	public long getDateCompleted() {
		return mCompleted;
	}
	
	public boolean isStarred() {
		return mStarred;
	}
	
	public int getImportance() {
		return mImportance;
	}
	
	@Override
	public int getStartDay() {
		return mStartDay;
	}
	
	@Override
	public int getEndDay() {
		return mEndDay;
	}
	
	public boolean getStartDateWithTime() {
		return mStartDateWithTime;
	}
	
	public boolean getEndDateWithTime() {
		return mEndDateWithTime;
	}
	
	@Override
	public long getStartMillis() {
		return mStartDate;
	}
	
	/**
	 * Prefers the start date and falls back to the end date, the opposite order to getDate, which
	 * prefers the end; an undated task gives 0 from both.
	 */
	@Override
	public long getMillis() {
		return mStartDate != 0 ? mStartDate : mEndDate;
	}

	@Override
	public long getEndMillis() {
		return mEndDate;
	}
	
	/**
	 * Prefers the end day and falls back to the start day; 0 when the task has no dates.
	 */
	public int getDay() {
		return mEndDay != 0 ? mEndDay : mStartDay;
	}
	
	public long getDate() {
		return mEndDate != 0 ? mEndDate : mStartDate;
	}
	
	/**
	 * Returns the time flag of whichever date getDate picks, so both switch together on whether
	 * mEndDate is set.
	 */
	public boolean getDateWithTime() {
		return mEndDate != 0 ? mEndDateWithTime : mStartDateWithTime;
	}
	
	public long getFolderId() {
		return mFolderId;
	}
	
	public long getContextId() {
		return mContextId;
	}
	
	public String getFolderTitle() {
		return mFolderTitle;
	}
	
	public String getContextTitle() {
		return mContextTitle;
	}
	
	public int getAction() {
		return mAction;
	}
	
	@Override
	public String getUniqueId() {
		return String.valueOf(mId);
	}
	
	/**
	 * A task is overdue only when it is not completed and has an end date. A timed end is compared
	 * with the current clock and a day-only end with jdToday, so with jdToday 500 an end day of
	 * 499 is overdue but an end day of 500 is not.
	 */
	public boolean isOverdue(int jdToday) {
		boolean isOverdue = true;
		
		if (isCompleted() || (mEndDate == 0)) {
			isOverdue = false;
		} else {
			if (mEndDateWithTime) {
				if (mEndDate >= System.currentTimeMillis()) isOverdue = false;
			} else {
				if (mEndDay >= jdToday) isOverdue = false;
			}
		}
		
		return isOverdue;
	}
	
	public boolean isNextAction() {
		return mAction == ACTION_NEXT_ACTION;
	}

	/**
	 * Both time getters fill the minute cache first, so they can be called in any order.
	 */
	@Override
	public int getStartTime() {
		computeMinutes();
		return mStartMinutes;
	}
	
	@Override
	public int getEndTime() {
		computeMinutes();
		return mEndMinutes;
	}
	
	/**
	 * Maps an IMPORTANCE_UI_ value to its theme colour; IMPORTANCE_UI_NONE and any value outside
	 * the known levels give 0.
	 */
	public static int getImportanceColor(ThemePrefs theme, int importance) {
		int result = 0;
		
		switch (importance) {
			case IMPORTANCE_UI_LOW:
				result = theme.getColor(ThemePrefs.COLOR_IMP_LOW);
				break;
			case IMPORTANCE_UI_NORMAL:
				result = theme.getColor(ThemePrefs.COLOR_IMP_NORMAL);
				break;
			case IMPORTANCE_UI_HIGH:
				result = theme.getColor(ThemePrefs.COLOR_IMP_HIGH);
				break;
			case IMPORTANCE_UI_TOP:
				result = theme.getColor(ThemePrefs.COLOR_IMP_TOP);
				break;
		}
		
		return result;
	}

	/**
	 * Private so that instances come only from the factory methods, the Parcel constructor and
	 * clone.
	 */
	private ModelTask() {
	}
	
	/**
	 * Undated means neither start nor end millis is set; the day fields are not checked.
	 */
	public boolean isUndated() {
		return mStartDate == 0 && mEndDate == 0;
	}
	
	/**
	 * If neither date carries a time the task is all-day. When the start date is 0 the result is
	 * all-day unless the end carries a time, and when only the end date is 0 it is all-day. With
	 * both dates set and both timed, a span over 24 hours is all-day: 10:00 to 12:00 the next day
	 * (26 hours) is all-day, while 09:00 to 11:00 the same day is not. With both set but only one
	 * timed, the task is timed only if both fall on the same day.
	 */
	@Override
	public boolean drawAsAllDay() {
        boolean allDay;
		
		if (mStartDateWithTime || mEndDateWithTime) {
			if (mStartDate == 0) {
				allDay = mEndDateWithTime ? false : true;
			} else if (mEndDate == 0) {
				allDay = true;
			} else {
				if (mStartDateWithTime && mEndDateWithTime) {
	        		allDay = (mEndDate - mStartDate) > (24 * 60 * 60 * 1000) ? true : false;
	        	} else {
	        		allDay = mEndDay != mStartDay ? true : false;
	        	}
			}
		} else {
			allDay = true;
		}
		
		return allDay;
	}
	
	/**
	 * Builds a throwaway model from the values, so only keys present in cv count and absent dates
	 * read as 0.
	 */
	public static boolean drawAsAllDay(ContentValues cv) {
		return generateTaskFromCV(cv).drawAsAllDay();
	}
	
	/**
	 * Fills both minute fields from the date millis whenever either is still -1. Once both are set
	 * they are kept, so code that changes mStartDate or mEndDate must reset them to -1 for
	 * getStartTime and getEndTime to follow.
	 */
	public void computeMinutes() {
		if ((mStartMinutes == -1) || (mEndMinutes == -1)) {
			mStartMinutes = UtilsDate.computeMinutes(mStartDate);
			mEndMinutes = UtilsDate.computeMinutes(mEndDate);
		}
	}
	
	/**
	 * Loads one task by id without a day range, so tasksQuery uses the plain URI and adds only the
	 * visible-calendar condition. A task whose calendar is not visible, or an unknown id, gives
	 * null. The cursor is closed in finally even if building fails.
	 */
	public static BaseModel loadTask(Context ctx, long id) {
		ArrayList<BaseModel> models = new ArrayList<BaseModel>();
        Cursor c = null;

        try {
        	c = tasksQuery(ctx.getContentResolver(), TASK_PROJECTION, 0, 0, "_id=" + id, null, SORT_TASKS_BY);
            buildTasksFromCursor(models, c, ctx, 0, 0);
        } finally {
            if (c != null) c.close();
        }
        
        return (models.size() > 0) ? models.get(0) : null;
	}
	
	/**
	 * Loads tasks touching the day range startDay..startDay+days-1, so startDay 100 and days 7
	 * query days 100 to 106. Completed tasks are excluded at query time unless
	 * calendarShowCompleted is set. buildTasksFromCursor then applies the range rules with the
	 * starred, undated and overdue options.
	 */
	public static void loadTasks(Context context, ArrayList<BaseModel> models, int startDay, int days, int requestId, AtomicInteger sequenceNumber) {        
		Cursor c = null;
		boolean showCompleted = Prefs.getInstance(context).getBoolean("calendarShowCompleted");
        String selection = showCompleted ? null : "completed=0";
        int endDay = startDay + days - 1;
        
        try {
        	c = tasksQuery(context.getContentResolver(), TASK_PROJECTION, startDay, endDay, selection, null, SORT_TASKS_BY);
            
            // A newer request has bumped the shared counter while the query ran, so this result is
            // stale: the list is left untouched and the cursor is still closed by the finally
            // block.
            if (requestId != sequenceNumber.get()) return;
            
            buildTasksFromCursor(models, c, context, startDay, endDay);
        } finally {
            if (c != null) c.close();
        }
    }
	
	/**
	 * Queries the content URI directly rather than through tasksQuery, so no visible-calendar
	 * condition is added and the ids are joined straight into an IN list. Models come back in
	 * SORT_TASKS_BY order, not in the order of taskIds.
	 */
	public static void loadTasks(Context context, ArrayList<ModelTask> models, ArrayList<String> taskIds) {
		Cursor c = null;
		
		try {
			c = context.getContentResolver().query(PIContract.PITasks.CONTENT_URI, TASK_PROJECTION, 
					"_id IN (" + TextUtils.join(",", taskIds) + ")", null, 
					SORT_TASKS_BY);
			
			// Uses the overload without range filtering, so every returned row becomes a model.
			buildTasksFromCursor(models, c, context);	
		} finally {
            if (c != null) c.close();
        }
	}
	
	/**
	 * Runs in two steps: doSearch looks for searchString in id, title, note, folder title and
	 * context title, limited by fromIds, and appends the matching ids into ids. Those ids then
	 * feed an IN list for a full-projection query.
	 */
	public static void searchTasks(Context ctx, ArrayList<BaseModel> models, String searchString, String fromIds) {
		StringBuffer ids = new StringBuffer();
		ContentResolver cr = ctx.getContentResolver();
		
		doSearch(cr, PIContract.PITasks.CONTENT_URI, new String[] {"_id", "title", "note", 
				"folder_title", "context_title"}, 
				searchString, ids, fromIds);
		
		// No match leaves models unchanged and skips the second query.
		if (ids.length() == 0) return;
		
		Cursor c = null;
		
		try {
			// Like the id-list loader, this bypasses tasksQuery, so hidden calendars are not
			// filtered out, and it sorts by start date and title only.
			c = cr.query(PIContract.PITasks.CONTENT_URI, TASK_PROJECTION, 
					"_id IN (" + ids.toString() + ")", null, 
					"startDate, title COLLATE NOCASE ASC");
			
			buildTasksFromCursor(models, c, ctx, 0, 0);	
		} finally {
            if (c != null) c.close();
        }
	}
	
	/**
	 * Loads tasks matching a saved filter, optionally limited by the taskHideFuture1 preference.
	 * No day range is passed, so every row that passes the query is kept.
	 */
	public static void loadTasks(Context context, ArrayList<BaseModel> models, TaskFilter mTasksFilter) {		
		Cursor c = null;
		
        try {
        	String taskFilterSelection = mTasksFilter.getFilterSelection(context);
        	
        	int hideFuture = Prefs.getInstance(context).getInt("taskHideFuture1");
        	
        	// -1 disables the limit. The value 10 gives a seven-day horizon and any other value n
        	// gives 30 times n days, so with today at day 1000 a setting of 2 gives maxDay 1060.
        	if (hideFuture != -1) {
            	int maxDay;
            	
            	if (hideFuture == 10) {
            		maxDay = (UtilsDate.getTodayJulianDay() + 7);
        		} else {
        			maxDay = (UtilsDate.getTodayJulianDay() + 30 * hideFuture);
        		}
            	
            	// Kept rows either have both days at or before maxDay, which includes undated
            	// tasks since their days are 0, or have a real start day at or before maxDay. A
            	// task with no start and an end after maxDay fails both tests and is hidden. The
            	// filter selection is parenthesised so an OR inside it stays bound to the AND.
            	taskFilterSelection = "(" + taskFilterSelection + ")" + " AND " + 
        	    		"((startDay<=" + maxDay + " AND endDay<=" + maxDay + ")" + 
        	    		" OR (startDay<=" + maxDay + " AND startDay!=0))";            	
        	}
        	
			c = tasksQuery(context.getContentResolver(), TASK_PROJECTION, 0, 0, taskFilterSelection, null, SORT_TASKS_BY);
			buildTasksFromCursor(models, c, context, 0, 0);          
		} finally {
            if (c != null) c.close();
        }
	}
	
	/**
	 * Appended to every tasksQuery selection so only tasks of visible calendars are returned.
	 */
	private static final String WHERE_CALENDARS_SELECTED = "visible=1";
	private static final String TASK_DEFAULT_SORT_ORDER = "startDate ASC";
	
	/**
	 * Chooses the by-day URI, with startDay and endDay appended as two path ids, only when both
	 * are non-zero; otherwise the plain task URI is used and the range is ignored. The caller's
	 * selection is wrapped in parentheses before AND visible=1 so an OR in it cannot widen the
	 * result. A null sort order falls back to startDate ascending.
	 */
	private static final Cursor tasksQuery(ContentResolver cr, String[] projection,
	        int startDay, int endDay, String selection, String[] selectionArgs, String sortOrder) {
		
		Uri.Builder builder;
		
	    if (startDay == 0 || endDay == 0) {
	        builder = PIContract.PITasks.CONTENT_URI.buildUpon();
	    } else {
	        builder = PIContract.PITasks.CONTENT_BY_DAY_URI.buildUpon();        
	        ContentUris.appendId(builder, startDay);
	        ContentUris.appendId(builder, endDay);
	    }
	    
	    if (!TextUtils.isEmpty(selection)) {
	    	selection = "(" + selection + ")" + " AND " + WHERE_CALENDARS_SELECTED;
	    } else {
	    	selection = WHERE_CALENDARS_SELECTED;
	    }

	    return cr.query(builder.build(), projection, selection, selectionArgs,
	            sortOrder == null ? TASK_DEFAULT_SORT_ORDER : sortOrder);
	}
		
	/**
	 * Turns each cursor row into a ModelTask and appends it to models, which is not cleared first.
	 * A null cursor or list is logged and ignored, and an empty cursor returns before the fallback
	 * title is loaded. When both startDay and endDay are non-zero, a task completed within the
	 * range is kept; any other task lying outside the range is dropped unless an enabled option
	 * keeps it.
	 */
	public static void buildTasksFromCursor(ArrayList<BaseModel> models, Cursor c, Context context, int startDay, int endDay) {
		if (c == null || models == null) {
			Log.e("PIA3", "buildTasksFromCursor: null cursor or null mModels list!");
			return;
		}
		
		if (c.getCount() == 0) {
			return;
		}
		
		Prefs prefs = null;
		
		boolean taskUndatedToday = false;
        boolean taskOverdueToday = false;
        boolean taskStarredToday = false;
        boolean taskUndated1DayEveryday = false;
        boolean taskOverdue1DayEveryday = false;
        boolean taskStarred1DayEveryday = false;
        
        int jdToday = 0;
        
        // Sets the shared fallbacks before the first model is built, since generateTaskFromCursor
        // reads them.
        if (mNoTitleString == null) {
            mNoTitleString = context.getResources().getString(R.string.label_no_title);
            mNoColorColor = Color.BLACK;
        }
        
        ModelTask model;
        
        while (c.moveToNext()) {
        	model = ModelTask.generateTaskFromCursor(c);
        	
        	// Tasks not completed within the range that start after it or end before it are shown only if
        	// an enabled starred, undated or overdue option applies (today is in range, or a single day is shown)
        	if (endDay != 0 && startDay != 0 && 
        			(model.mCompletedDay == 0 || model.mCompletedDay < startDay || model.mCompletedDay > endDay)) {
        		// Preferences and today's day are read once, on the first row that reaches this
        		// check, and reused for the rest of the cursor.
        		if (prefs == null) {
        			prefs = Prefs.getInstance(context);
        			
                	taskUndatedToday = prefs.getBoolean("taskUndatedToday");
                	taskOverdueToday = prefs.getBoolean("taskOverdueToday");
                	taskStarredToday = prefs.getBoolean("taskStarredToday");
                	taskUndated1DayEveryday = prefs.getBoolean("taskUndated1DayEveryday");
                	taskOverdue1DayEveryday = prefs.getBoolean("taskOverdue1DayEveryday");
                	taskStarred1DayEveryday = prefs.getBoolean("taskStarred1DayEveryday");
                	jdToday = UtilsDate.getTodayJulianDay();
            	}
        		
        		// Out of range means starting after endDay or having an end day before startDay; a
        		// task with no end day is tested on its start only. For example, with range
        		// 100..100 and taskStarred1DayEveryday set, a starred task starting on day 120 is
        		// still kept because a single day is shown.
        		if ((model.getStartDay() > endDay || (model.getEndDay() != 0 && model.getEndDay() < startDay)) && 
        			!(model.isStarred() && (taskStarredToday && 
        						(jdToday >= startDay && jdToday <= endDay) || 
        						(taskStarred1DayEveryday && startDay == endDay)) ||
        			(model.isUndated() && (taskUndatedToday && 
        			 			(jdToday >= startDay && jdToday <= endDay) ||
        						(taskUndated1DayEveryday && startDay == endDay))) ||
        			(model.isOverdue(jdToday) && (taskOverdueToday && 
        			 			(jdToday >= startDay && jdToday <= endDay) ||
        						(taskOverdue1DayEveryday && startDay == endDay))))) {
        			
        			continue;
        		}
        	}
        	
        	models.add(model);
        }
	}
	
	/**
	 * Simpler overload for typed lists: after the same null, empty and fallback handling, it
	 * appends every row with no range filtering.
	 */
	public static void buildTasksFromCursor(ArrayList<ModelTask> models, Cursor c, Context context) {
		if (c == null || models == null) {
			Log.e("PIA3", "buildTasksFromCursor: null cursor or null mModels list!");
			return;
		}
		
		if (c.getCount() == 0) {
			return;
		}
        
        if (mNoTitleString == null) {
            mNoTitleString = context.getResources().getString(R.string.label_no_title);
            mNoColorColor = Color.BLACK;
        }
        
        ModelTask model;
        
        while (c.moveToNext()) {
        	model = ModelTask.generateTaskFromCursor(c);
        	models.add(model);
        }
	}
		
	/**
	 * Copies only the keys present in cv and leaves other fields at 0, false or null, so partial
	 * values work. A key that is present must hold a non-null value when it feeds a primitive
	 * field, since the getter result is unboxed. The note is read only to test whether it is
	 * empty.
	 */
	public static ModelTask generateTaskFromCV(ContentValues cv) {
		ModelTask model = new ModelTask();
		
		if (cv.containsKey("_id")) model.mId = cv.getAsLong("_id");
		if (cv.containsKey("title")) model.mTitle = cv.getAsString("title");
		if (cv.containsKey("startDate")) model.mStartDate = cv.getAsLong("startDate");
		if (cv.containsKey("startDay")) model.mStartDay = cv.getAsInteger("startDay");
		if (cv.containsKey("startDateWithTime")) model.mStartDateWithTime = cv.getAsInteger("startDateWithTime") != 0;
		if (cv.containsKey("endDate")) model.mEndDate = cv.getAsLong("endDate");
		if (cv.containsKey("endDay")) model.mEndDay = cv.getAsInteger("endDay");
		if (cv.containsKey("endDateWithTime")) model.mEndDateWithTime = cv.getAsInteger("endDateWithTime") != 0;
		if (cv.containsKey("completed")) model.mCompleted = cv.getAsLong("completed");
		if (cv.containsKey("folder_title")) model.mFolderTitle = cv.getAsString("folder_title");
		if (cv.containsKey("context_title")) model.mContextTitle = cv.getAsString("context_title");
		if (cv.containsKey("starred")) model.mStarred = cv.getAsInteger("starred") != 0;
		if (cv.containsKey("importance")) model.mImportance = cv.getAsInteger("importance");
		if (cv.containsKey("action")) model.mAction = cv.getAsInteger("action");
		if (cv.containsKey("folderId")) model.mFolderId = cv.getAsLong("folderId");
		if (cv.containsKey("contextId")) model.mContextId = cv.getAsLong("contextId");
		if (cv.containsKey("parentId")) model.mParentId = cv.getAsLong("parentId");
		if (cv.containsKey("rrule")) model.mRRule = cv.getAsString("rrule");
		if (cv.containsKey("task_icon")) model.mIcon = cv.getAsString("task_icon");
		if (cv.containsKey("tag_icon")) model.mTagIcon = cv.getAsString("tag_icon");
		if (cv.containsKey("context_icon")) model.mContextIcon = cv.getAsString("context_icon");
		if (cv.containsKey("has_alarm")) model.mHasAlarm = cv.getAsInteger("has_alarm") != 0;
		if (cv.containsKey("note")) model.mHasNote = !TextUtils.isEmpty(cv.getAsString("note"));
		if (cv.containsKey("calendar_id")) model.mCalendarId = cv.getAsLong("calendar_id");
		if (cv.containsKey("completedDay")) model.mCompletedDay = cv.getAsInteger("completedDay");
		if (cv.containsKey("task_color")) model.mTaskColor = cv.getAsInteger("task_color");
		if (cv.containsKey("fc_priority")) model.mFCPriority = cv.getAsString("fc_priority");
		if (cv.containsKey("progress")) model.mProgress = cv.getAsInteger("progress");
		
		// Empty titles take the shared fallback, which is null until buildTasksFromCursor has run
		// once.
		if (TextUtils.isEmpty(model.mTitle)) {
			model.mTitle = mNoTitleString;
		}
		
		// Colour keys are checked for null explicitly, unlike the other keys. The calendar colour
		// is made opaque here, while the tag colour stays raw and gets its alpha in getColor.
		if (cv.containsKey("calendar_color") && cv.get("calendar_color") != null) {
			model.mColor = 0xff000000 | cv.getAsInteger("calendar_color");
        } else {
			model.mColor = mNoColorColor;
		}
		
		if (cv.containsKey("tag_color") && cv.get("tag_color") != null) {
			model.mTagColor = cv.getAsInteger("tag_color");
        } else {
			model.mTagColor = 0;
		}
		
		return model;
	}
	
	/**
	 * Reads each column by its PRJ_ index, so the cursor must come from a query using
	 * TASK_PROJECTION. Unlike the ContentValues path, every field is assigned.
	 */
	private static ModelTask generateTaskFromCursor(Cursor c) {
		ModelTask model = new ModelTask();
				
		model.mId = c.getLong(PRJ_ID);
		model.mTitle = c.getString(PRJ_TITLE);
		model.mStartDate = c.getLong(PRJ_START_DATE);
		model.mStartDay = c.getInt(PRJ_START_DAY);
		model.mStartDateWithTime = c.getInt(PRJ_START_DATE_WITH_TIME) != 0;
		model.mEndDate = c.getLong(PRJ_END_DATE);
		model.mEndDay = c.getInt(PRJ_END_DAY);
		model.mEndDateWithTime = c.getInt(PRJ_END_DATE_WITH_TIME) != 0;
		model.mCompleted = c.getLong(PRJ_COMPLETED);
		model.mFolderTitle = c.getString(PRJ_FOLDER_TITLE);
		model.mContextTitle = c.getString(PRJ_CONTEXT_TITLE);
		model.mStarred = c.getInt(PRJ_STARRED) != 0;
		model.mImportance = c.getInt(PRJ_IMPORTANCE);
		model.mAction = c.getInt(PRJ_ACTION);
		model.mFolderId = c.getLong(PRJ_FOLDER_ID);
		model.mContextId = c.getLong(PRJ_CONTEXT_ID);
		model.mParentId = c.getLong(PRJ_PARENT_ID);
		model.mRRule = c.getString(PRJ_RRULE);
		model.mIcon = c.getString(PRJ_ICON);
		model.mTagIcon = c.getString(PRJ_TAG_ICON);
		model.mContextIcon = c.getString(PRJ_CONTEXT_ICON);
		model.mHasAlarm = c.getInt(PRJ_HAS_ALARM) != 0;
		model.mHasNote = !TextUtils.isEmpty(c.getString(PRJ_NOTE));
		model.mCalendarId = c.getLong(PRJ_CALENDAR_ID);
		model.mCompletedDay = c.getInt(PRJ_COMPLETED_DAY);
		model.mTaskColor = c.getInt(PRJ_COLOR);
		model.mFCPriority = c.getString(PRJ_FC_PRIORITY);
		model.mProgress = c.getInt(PRJ_PROGRESS);
		
		if (TextUtils.isEmpty(model.mTitle)) {
			model.mTitle = mNoTitleString;
		}
		
		// Null-checked so that a missing calendar colour falls back to mNoColorColor instead of
		// being made opaque; a missing tag colour becomes 0 so getColor skips it.
		if (!c.isNull(PRJ_CALENDAR_COLOR)) {
			model.mColor = 0xff000000 | c.getInt(PRJ_CALENDAR_COLOR);
        } else {
			model.mColor = mNoColorColor;
		}
		
		if (!c.isNull(PRJ_TAG_COLOR)) {
			model.mTagColor = c.getInt(PRJ_TAG_COLOR);
        } else {
			model.mTagColor = 0;
		}
		
		return model;
	}
	
	/**
	 * Rebuilds tasks through the private Parcel constructor, which reads fields in writeToParcel
	 * order.
	 */
	public static final Parcelable.Creator<ModelTask> CREATOR
	    = new Parcelable.Creator<ModelTask>() {
	        public ModelTask createFromParcel(Parcel in) {
	            return new ModelTask(in);
	        }
	
	        public ModelTask[] newArray(int size) {
	            return new ModelTask[size];
	        }
	    };
	    
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Field order here is the wire format: the Parcel constructor reads the same fields in the
	 * same order, so a field added to one must be added at the same position in the other.
	 * Booleans travel as 1 or 0, and the cached minutes are carried so the receiver does not
	 * recompute them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mTitle == null ? null : mTitle.toString());
		dest.writeLong(mStartDate);
		dest.writeInt(mStartDay);
		dest.writeLong(mEndDate);
		dest.writeInt(mEndDay);
		dest.writeInt(mColor);
		dest.writeInt(mTagColor);
		dest.writeInt(mImportance);
		dest.writeInt(mStartMinutes);
		dest.writeInt(mEndMinutes);
		dest.writeInt(mStartDateWithTime ? 1 : 0);
		dest.writeInt(mEndDateWithTime ? 1 : 0);
		dest.writeLong(mCompleted);
		dest.writeLong(mFolderId);
		dest.writeLong(mContextId);
		dest.writeString(mFolderTitle);
		dest.writeString(mContextTitle);
		dest.writeLong(mParentId);
		dest.writeInt(mAction);
		dest.writeInt(mStarred ? 1 : 0);
		dest.writeString(mRRule);
		dest.writeString(mIcon);
		dest.writeString(mTagIcon);
		dest.writeString(mContextIcon);
		dest.writeInt(mHasAlarm ? 1 : 0);
		dest.writeInt(mHasNote ? 1 : 0);
		dest.writeLong(mCalendarId);
		dest.writeInt(mCompletedDay);
		dest.writeInt(mTaskColor);
		dest.writeString(mFCPriority);
		dest.writeInt(mProgress);
	}
		
	/**
	 * Mirrors writeToParcel field by field; a boolean is true only when exactly 1 was written.
	 */
	private ModelTask(Parcel in) {
		this();
		mId = in.readLong();
		mTitle = in.readString();
		mStartDate = in.readLong();
		mStartDay = in.readInt();
		mEndDate = in.readLong();
		mEndDay = in.readInt();
		mColor = in.readInt();
		mTagColor = in.readInt();
		mImportance = in.readInt();
		mStartMinutes = in.readInt();
		mEndMinutes = in.readInt();
		mStartDateWithTime = in.readInt() == 1;
		mEndDateWithTime = in.readInt() == 1;
		mCompleted = in.readLong();
		mFolderId = in.readLong();
		mContextId = in.readLong();
		mFolderTitle = in.readString();
		mContextTitle = in.readString();
		mParentId = in.readLong();
		mAction = in.readInt();
		mStarred = in.readInt() == 1;
		mRRule = in.readString();
		mIcon = in.readString();
		mTagIcon = in.readString();
		mContextIcon = in.readString();
		mHasAlarm = in.readInt() == 1;
		mHasNote = in.readInt() == 1;
		mCalendarId = in.readLong();
		mCompletedDay = in.readInt();
		mTaskColor = in.readInt();
		mFCPriority = in.readString();
		mProgress = in.readInt();
	}

	/**
	 * Builds the copy field by field through the private constructor instead of super.clone.
	 * Strings are shared rather than copied, and the cached minutes carry over.
	 */
	@Override
    public final Object clone() throws CloneNotSupportedException {
		ModelTask o = new ModelTask();
		
		o.mId = mId;
		o.mTitle = mTitle;
		o.mStartDate = mStartDate;
		o.mStartDay = mStartDay;
		o.mEndDate = mEndDate;
		o.mEndDay = mEndDay;
		o.mColor = mColor;
		o.mTagColor = mTagColor;
		o.mImportance = mImportance;
		o.mStartMinutes = mStartMinutes;
		o.mEndMinutes = mEndMinutes;
		o.mStartDateWithTime = mStartDateWithTime;
		o.mEndDateWithTime = mEndDateWithTime;
		o.mCompleted = mCompleted;
		o.mFolderId = mFolderId;
		o.mContextId = mContextId;
		o.mFolderTitle = mFolderTitle;
		o.mContextTitle = mContextTitle;
		o.mParentId = mParentId;
		o.mAction = mAction;
		o.mStarred = mStarred;
		o.mRRule = mRRule;
		o.mIcon = mIcon;
		o.mTagIcon = mTagIcon;
		o.mContextIcon = mContextIcon;
		o.mHasAlarm = mHasAlarm;
		o.mHasNote = mHasNote;
		o.mCalendarId = mCalendarId;
		o.mCompletedDay = mCompletedDay;
		o.mTaskColor = mTaskColor;
		o.mFCPriority = mFCPriority;
		o.mProgress = mProgress;
		
		return o;
	}
	
	/**
	 * Describes one task list filter. mType selects the kind, mDetails holds the folder, context,
	 * tag or smart group id for the types that need one, and mExtras holds the selection text used
	 * by FILTER_SG.
	 */
	public static class TaskFilter {
		
		public static final int FILTER_INBOX = 0;
		
		public static final int FILTER_STARRED = 1;
		public static final int FILTER_NEXT_ACTION = 2;
		public static final int FILTER_NOTES = 25; 
		
		public static final int FILTER_ALL_ACTIVE = 20;
		public static final int FILTER_IN_PROGRESS = 21;
		public static final int FILTER_OVERDUE = 22;
		public static final int FILTER_TODAY_TOMORROW = 23;
		public static final int FILTER_UNDATED = 24;
		
		public static final int FILTER_COMPLETED_TODAY = 26;
		public static final int FILTER_COMPLETED = 27;
		
		public static final int FILTER_SG = 100;
		
		public static final int FILTER_FOLDER = 10;
		public static final int FILTER_CONTEXT = 11;
		public static final int FILTER_TAG = 12;
		
		/**
		 * ALL_FILTERS, ALL_ICONS and ALL_LABELS are parallel arrays: the icon and label of a
		 * filter sit at the same index as its type, so entries must be added at the same position
		 * in all three.
		 */
		public static final int[] ALL_FILTERS = { 
			FILTER_INBOX, 
			FILTER_STARRED,
			FILTER_NEXT_ACTION,
			FILTER_FOLDER,
			FILTER_CONTEXT,
			FILTER_TAG,
			FILTER_ALL_ACTIVE,
			FILTER_IN_PROGRESS,
			FILTER_OVERDUE,
			FILTER_TODAY_TOMORROW,
			FILTER_UNDATED,
			FILTER_NOTES,
			FILTER_COMPLETED_TODAY,
			FILTER_COMPLETED,
			FILTER_SG
		};
		
		public static final int[] ALL_ICONS = { 
			R.drawable.icon_inbox,
			R.drawable.icon_starred,
			R.drawable.icon_action_next_action,
			R.drawable.icon_folder,
			R.drawable.icon_context,
			R.drawable.icon_tag,
			R.drawable.icon_all_active,
			R.drawable.icon_in_progress,
			R.drawable.icon_overdue,
			R.drawable.icon_today_tomorrow,
			R.drawable.icon_undated,
			R.drawable.icon_notes,
			R.drawable.icon_completed_today,
			R.drawable.icon_completed,
			R.drawable.icon_sg
		};
		
		public static final int[] ALL_LABELS = { 
			R.string.label_filter_inbox, 
			R.string.label_filter_starred,
			R.string.label_filter_next_action,
			R.string.label_folder,
			R.string.label_context,
			R.string.label_tag,
			R.string.label_filter_all_active,
			R.string.label_filter_in_progress,
			R.string.label_filter_overdue,
			R.string.label_filter_today_tomorrow,
			R.string.label_filter_undated,
			R.string.label_filter_notes,
			R.string.label_filter_completed_today,
			R.string.label_filter_completed,
			R.string.label_smart_group
		};
		
		/**
		 * mExtras can change through setExtras but is ignored by equals.
		 */
		int mType;
		long mDetails;
			String mExtras;
		
		public int getType()  {
			return mType;
		}
		
		public long getDetails() {
			return mDetails;
		}
		
		public String getExtras() {
			return mExtras;
		}
		
		public void setExtras(String extras) {
			mExtras = extras;
		}
		
		public TaskFilter(int type) {
			this(type, 0);
		}
		
		public TaskFilter(int type, long details) {
			mType = type;
			mDetails = details;
		}
				
		/**
		 * Parses the toString form type:details:extras, with extras Base64-encoded. String.split
		 * drops trailing empty parts, so "10:5:" yields two elements and reading the third throws,
		 * which the catch turns into null extras. A string without a details part throws from the
		 * array access outside the try.
		 */
		public TaskFilter(String string) {
			String[] elements = string.split(":");
			
			mType = Integer.parseInt(elements[0]);
			mDetails = Long.parseLong(elements[1]);
			
			try {
				String extrasEncoded = elements[2];
				
				if (!TextUtils.isEmpty(extrasEncoded)) {
					mExtras = new String(Base64.decode(extrasEncoded));
				}
			} catch (Exception ex) {
				// no extras present, skip them
			}
		}
		
		/**
		 * Produces the form the String constructor parses; type 10 and details 5 without extras
		 * give "10:5:" with an empty third part.
		 */
		@Override
		public String toString() {
			return Integer.toString(mType) + ":" + 
					Long.toString(mDetails) + ":" + 
					(TextUtils.isEmpty(mExtras) ? "" : Base64.encode(mExtras.getBytes()));
		}
		
		/**
		 * Two filters match on type and details alone, so smart groups with the same id but
		 * different extras compare equal.
		 */
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			
			if (o instanceof TaskFilter) {
				TaskFilter filter = (TaskFilter) o;
				
				if (filter.getType() == mType && 
						filter.getDetails() == mDetails) {

					result = true;
				}
			}
			
			return result;
		}
		
		public int getIcon() {
			return TaskFilter.getIcon(mType);
		}
		
		/**
		 * Looks the type up in ALL_FILTERS and returns the icon at the same index, or 0 for an
		 * unknown type.
		 */
		public static int getIcon(int filter) {
			int result = 0;
			
			for (int i = 0; i < TaskFilter.ALL_FILTERS.length; i++) {
				if (TaskFilter.ALL_FILTERS[i] == filter) {
					result = TaskFilter.ALL_ICONS[i];
					break;
				}
			}
			
			return result;
		}
			
 		/**
 		 * Returns the label of the filter type, or null for an unknown type. For folder, context,
 		 * tag and smart group filters it loads the entity by mDetails and returns the label, a
 		 * colon and the entity's title, or the title alone when parentFilter is true.
 		 */
 		public String getDescription(Context ctx, boolean parentFilter) {
			String result = null;
			
			for (int i = 0; i < TaskFilter.ALL_FILTERS.length; i++) {
				if (TaskFilter.ALL_FILTERS[i] == mType) {
					result = ctx.getString(TaskFilter.ALL_LABELS[i]);
					
					switch (mType) {
						case FILTER_FOLDER:
							ParcelableEntity folder = PIContractUtils.getFolder(ctx, new String[] { "_id", "folder_title" }, mDetails);
							result = (parentFilter ? "" : (result + ": ")) + folder.getEntityValues().getAsString("folder_title");
							break;
						case FILTER_CONTEXT:
							ParcelableEntity context = PIContractUtils.getContext(ctx, new String[] { "_id", "context_title" }, mDetails);
							result = (parentFilter ? "" : (result + ": ")) + context.getEntityValues().getAsString("context_title");
							break;
						case FILTER_TAG:
							ParcelableEntity tag = PIContractUtils.getTag(ctx, new String[] { "_id", "tag_title" }, mDetails);
							result = (parentFilter ? "" : (result + ": ")) + tag.getEntityValues().getAsString("tag_title");
							break;
						case FILTER_SG:
							ParcelableEntity sg = PIContractUtils.getSmartGroup(ctx, new String[] { "_id", "title" }, mDetails);
							result = (parentFilter ? "" : (result + ": ")) + sg.getEntityValues().getAsString("title");
							break;
					}
					
					break;
				}
			}
			
			return result;
		}
		
		/**
		 * Presets values on a new task so it falls under this filter. Folder and context filters
		 * also copy the task calendar of the owning sync account when SyncPrefs returns one. A tag
		 * filter adds a link row to the tasks-tags sub-values instead of setting a column, and
		 * undated clears both dates. Every other type leaves the task unchanged.
		 */
		public void applyToModel(Context ctx, ParcelableEntity model) {
			ContentValues cv = model.getEntityValues();
			
			switch (mType) {
				case FILTER_STARRED:
					cv.put("starred", 1);
					break;
				case FILTER_NEXT_ACTION:
					cv.put("action", ACTION_NEXT_ACTION);
					break;
				case FILTER_FOLDER:
					cv.put("folderId", mDetails);
					ParcelableEntity folder = PIContractUtils.getFolder(ctx, new String[] { "_id", "folder_account_id" }, mDetails);
					SyncAccount account = SyncPrefs.getInstance(ctx).getAccount(folder.getEntityValues().getAsLong("folder_account_id"));
					
					if (account != null) {
						cv.put("calendar_id", account.mTaskCalendarId);
					}
					
					break;
				case FILTER_CONTEXT:
					cv.put("contextId", mDetails);
					ParcelableEntity context = PIContractUtils.getContext(ctx, new String[] { "_id", "context_account_id" }, mDetails);
					account = SyncPrefs.getInstance(ctx).getAccount(context.getEntityValues().getAsLong("context_account_id"));
					
					if (account != null) {
						cv.put("calendar_id", account.mTaskCalendarId);
					}
					
					break;
				case FILTER_TAG:
					ContentValues tagValues = new ContentValues();
					tagValues.put("tag_id", mDetails);
					
					model.addSubValue(PIContract.PITasksTags.CONTENT_URI, tagValues);
					break;
				case FILTER_UNDATED:
					cv.put("startDate", 0L);
					cv.put("endDate", 0L);
					break;
				default:
					break;
			}
		}
		
		public String getFilterSelection(Context ctx) {
			return getFilterSelection(ctx, mType, mDetails, mExtras);
		}
		
		/**
		 * Builds the SQL WHERE text for a filter type. The day-based and time-based cases read
		 * today's Julian day or the clock at call time, so the text holds only for the moment it
		 * is built. Folder, context and tag filters include completed tasks only when their
		 * matching preference is set. An unknown type gives an empty string.
		 */
		public static String getFilterSelection(Context ctx, int mType, long mDetails, String mExtras) {
			String selection;
			 
			switch (mType) {
				case FILTER_INBOX:
					// Inbox means open tasks with no folder, no context and no action.
					selection = "completed=0 AND folderId=0 AND contextId=0 AND action=0";
					break;
				case FILTER_STARRED:
					selection = "completed=0" + " AND " + "starred=1";
					break;
				case FILTER_NEXT_ACTION:
					selection = "completed=0" + " AND " + "action=" + ACTION_NEXT_ACTION;
					break;
				case FILTER_FOLDER:
					// With taskCompletedFolder set the prefix is empty, leaving only
					// folderId=<id>.
					selection = (Prefs.getInstance(ctx).getBoolean("taskCompletedFolder") ? "" : ("completed=0" + " AND ")) + 
							"folderId=" + mDetails;
					break;
				case FILTER_CONTEXT:
					selection = (Prefs.getInstance(ctx).getBoolean("taskCompletedContext") ? "" : ("completed=0" + " AND ")) + 
							"contextId=" + mDetails;
					break;
				case FILTER_TAG:
					selection = (Prefs.getInstance(ctx).getBoolean("taskCompletedTag") ? "" : ("completed=0" + " AND ")) + 
							"_id IN " + 
							"(SELECT task_id" + 
							" FROM tasks_tags" + 
							" WHERE tag_id=" + mDetails + ")";
					break;
				case FILTER_ALL_ACTIVE:
					selection = "completed=0";
					break;
				// Started tasks: a start date is set and its day is today or earlier, whatever the
				// end.
				case FILTER_IN_PROGRESS:
					selection = "completed=0" + " AND " + 
							"startDate!=0" + " AND " + 
							"startDay<=" + UtilsDate.getTodayJulianDay();
					break;
				// Matches the same cases as isOverdue: a day-only end before today, or a timed end
				// before the current millis.
				case FILTER_OVERDUE:
					selection = "completed=0" + " AND " + 
									"endDate!=0" + " AND " +
									"((endDateWithTime=0" + " AND " + "endDay<" + UtilsDate.getTodayJulianDay() + ")" + " OR " +
									"(endDateWithTime!=0" + " AND " + "endDate<" + System.currentTimeMillis() + "))";
					break;
				// There is no lower bound on the end day, so overdue tasks are matched along with
				// those due today or tomorrow.
				case FILTER_TODAY_TOMORROW:
					int todayDay = UtilsDate.getTodayJulianDay();

					selection = "completed=0" + " AND " + 
							"endDate!=0" + " AND " +
							"endDay<=" + (todayDay + 1);
					
					break;
				case FILTER_UNDATED:
					selection = "completed=0" + " AND " + 
							"startDate=0" + " AND " +
							"endDate=0";
					break;
				case FILTER_NOTES:
					selection = "completed=0" + " AND " + 
							"length(note)" + " > 0";
					break;
				// Compares the completed value with UtilsDate.getToday(), so both must use the
				// same unit.
				case FILTER_COMPLETED_TODAY:
					selection = "completed>=" + UtilsDate.getToday();
					break;
				case FILTER_COMPLETED:
					selection = "completed!=0";
					break;
				// Smart-group selections come from the extras, with %JD_TODAY% replaced by today's
				// Julian day; extras must be set, or the replace call fails on null.
				case FILTER_SG:
					selection = mExtras.replace("%JD_TODAY%", "" + UtilsDate.getTodayJulianDay());
					break;
				default:
					selection = "";
					break;
			}
			
			return selection;
		}
	}
}
