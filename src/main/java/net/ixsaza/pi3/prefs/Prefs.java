/*
 * Holds the application's settings keys with the value constants each key may hold, seeds their
 * defaults, and turns some stored values into display text or visibility answers. One instance,
 * built over the main settings file on the first getInstance call, is handed to every later
 * getInstance caller. setDefaultsOverride fills in defaults, and while certain keys are still
 * absent it also queries the calendar provider for calendars marked invisible and creates a backup
 * folder. applySize, the two default-date description builders and isCalendarVisible then read
 * those stored values through the inherited getters. Parallel arrays tie edit-field hide keys to
 * label resources and numbered day-view keys to their positions.
 */
package net.ixsaza.pi3.prefs;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.File;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.sort.ContactSortOrderInfo;
import net.ixsaza.pi3.prefs.sort.NoteSortOrderInfo;
import net.ixsaza.pi3.prefs.sort.TaskSortOrderInfo;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Builds on BasePrefs, whose typed getters, default setters and the mPrefs and mCtx fields are
 * used throughout. Where int constants follow a key, they list the values that key is meant to
 * hold.
 */
public class Prefs extends BasePrefs
{
	// Application Prefs
	public static final String APP_LANGUAGE = "appLanguage"; // String
	public static final String APP_LAST_USAGE_TIME = "appLastUsageTime"; // Int
	public static final String APP_EMAIL_SUBSCRIPTION = "appEmailSubscription"; // Boolean
	public static final String APP_FIRST_LAUNCH_TIME = "appFirstLaunchTime"; // Long
	public static final String APP_LAST_EXPIRATION_MESSAGE = "appLastExpirationMessage"; // Int
	public static final String APP_SPECIAL_OFFER = "appSpecialOffer1"; // boolean
	public static final String APP_WIDGET = "appWidget"; // Boolean
	public static final String APP_TRIGGER_WIDGET = "appTriggerWidget"; // Boolean
	/**
	 * The stored key text does not follow the constant's name. Code that reads this value by its
	 * raw key, outside this constant, must use the string on this line.
	 */
	public static final String APP_LICENSE_VERIFIED = "appExtraMemoryUsage"; // Boolean
	public static final String APP_GROUPS_DEFAULT = "appGroupsDefault"; // Int
	public static final String APP_SHOW_HIDDEN_CALENDARS = "appShowHiddenCalendars"; // Boolean
	public static final String APP_HIDDEN_CALENDARS = "appHiddenCalendars"; // String
	public static final String APP_USE_ACAL_VISIBILITY = "appUseACalVisibility"; // Boolean
	/**
	 * Holds APP_COLOR_SELECTOR_SIMPLE or APP_COLOR_SELECTOR_CUSTOM. setDefaultsOverride seeds
	 * SIMPLE.
	 */
	public static final String APP_COLOR_SELECTOR = "appColorSelector"; // Int
	public static final int APP_COLOR_SELECTOR_SIMPLE = 1;
	public static final int APP_COLOR_SELECTOR_CUSTOM = 2;
	public static final String APP_DEFAULT_VIEW = "appDefaultView"; // Int
	public static final String APP_SWITCH_TO_TODAY = "appSwitchToToday"; // boolean
	
	public static final String APP_LAST_CALENDAR_MODE = "appLastCalendarMode"; // Int
	public static final String APP_VIEW_MODE = "appViewMode"; // Int
	/**
	 * Seeded with UtilsDate.getTodayJulianDay() at the moment setDefaultsOverride runs, so the
	 * value depends on the day that method executes.
	 */
	public static final String APP_CURRENT_DAY = "appCurrentDay1"; // Int with Julian Day
	public static final String APP_CURRENT_DATE_WAS_TODAY = "appCurrentDateWasToday"; // Boolean
	public static final String APP_XDAY_HOUR_SCROLL = "appXDayHourScroll"; // Int
	public static final String APP_XDAY_HOUR_CELL = "appXDayHourCell"; // Int
	public static final String APP_NUM_DAYS = "appNumDays"; // Int
	public static final String APP_MONTH_DAY_HEIGHT = "appMonthDayHeight"; // Int
	
	public static final String APP_TASK_CURRENT_FILTER = "appTaskCurrentFilter"; // String
	/**
	 * The default is TaskSortOrderInfo.arrayToString(getDefault()), so a stored value is expected
	 * in that same string format. The note and contact sort keys follow the same pattern with
	 * their own SortOrderInfo classes.
	 */
	public static final String APP_TASK_SORT_ORDER = "appTaskSortOrder1"; // String
	public static final String APP_TASK_CELL_MODE = "appTaskCellMode"; // Int
	public static final String APP_TASK_GROUP = "appTaskGroup"; // Int

	public static final String APP_NOTE_CURRENT_FILTER = "appNoteCurrentFilter"; // String
	public static final String APP_NOTE_SORT_ORDER = "appNoteSortOrder2"; // String
	public static final String APP_NOTE_CELL_MODE = "appNoteCellMode"; // Int
	public static final String APP_NOTE_GROUP = "appNoteGroup"; // Int

	public static final String APP_CONTACT_CURRENT_FILTER = "appContactCurrentFilter"; // String
	public static final String APP_CONTACT_SORT_ORDER = "appContactSortOrder1"; // String
	public static final String APP_CONTACT_CELL_MODE = "appContactCellMode"; // Int
	public static final String APP_CONTACT_GROUP = "appContactGroup"; // Int
	public static final String APP_CONTACT_ACCOUNT_FILTER = "appContactAccountFilter"; // Int with contact account filter

	public static final String APP_RECENT_TZ = "appRecentTz"; // String
	public static final String APP_SHOW_TIMEZONE_EDIT = "appShowTimezoneEdit"; // Boolean
	public static final String APP_SHOW_GROUP_COUNT = "appShowGroupCount"; // Boolean
	public static final String APP_DARK_BG_FIX = "appDarkBgFix"; // Boolean
	public static final String APP_TIME_MANUAL_MODE = "appTimeManualMode"; // Boolean
	public static final String APP_ALARM_MANUAL_MODE = "appAlarmManualMode"; // Boolean

	public static final String APP_EVENT_ALL_DAY = "appEventAllDay"; // Boolean
	/**
	 * Unit depends on APP_EVENT_ALL_DAY. getEventDefaultDateDesc treats it as a day count when
	 * all-day is on, and as minutes otherwise. The default 30 therefore reads as 30 minutes, or as
	 * 30 days once all-day is switched on.
	 */
	public static final String APP_EVENT_DURATION = "appEventDuration"; // Int

	/**
	 * Signed day offset from today. appendTaskDefaultDateDesc shows a positive value after " + "
	 * and a negative one after " - ", and shows nothing extra for 0.
	 */
	public static final String APP_TASK_START_DATE = "appTaskStartDate"; // Int
	public static final String APP_TASK_END_DATE = "appTaskEndDate"; // Int
	/**
	 * Minutes since midnight, as passed to minutesToLongTimeString. The default 480 is 8 × 60,
	 * which is 8:00, and the end default 1080 is 18 × 60, which is 18:00.
	 */
	public static final String APP_TASK_START_TIME = "appTaskStartTime"; // Int
	public static final String APP_TASK_END_TIME = "appTaskEndTime"; // Int
	/**
	 * When a *_SHOW flag is false, the matching date (or time) is described as not set or omitted,
	 * whatever number the value key holds.
	 */
	public static final String APP_TASK_START_DATE_SHOW = "appTaskStartDateShow"; // Boolean
	public static final String APP_TASK_END_DATE_SHOW = "appTaskEndDateShow"; // Boolean
	public static final String APP_TASK_START_TIME_SHOW = "appTaskStartTimeShow"; // Boolean
	public static final String APP_TASK_END_TIME_SHOW = "appTaskEndTimeShow"; // Boolean

		
	// Default Rules
	public static final String DEFAULT_CONTACT_ACCOUNT_NAME = "defaultContactAccountName"; // String
	public static final String DEFAULT_CONTACT_ACCOUNT_TYPE = "defaultContactAccountType"; // String
	public static final String DEFAULT_EVENT_CALENDAR = "defaultEventCalendar"; // Long
	public static final String DEFAULT_TASK_CALENDAR = "defaultTaskCalendar"; // Long
	public static final String DEFAULT_NOTE_CALENDAR = "defaultNoteCalendar"; // Long

	public static final String DEFAULT_EVENT_TEMPLATE = "defaultEventTemplate"; // String
	public static final String DEFAULT_TASK_TEMPLATE = "defaultTaskTemplate"; // String

	// Calendar Prefs
	public static final String CALENDAR_SHOW_CALENDAR = "calendarShowCalendar"; // Boolean
	public static final String CALENDAR_TASKS = "calendarTasks"; // Int
	public static final String CALENDAR_SHOW_COMPLETED = "calendarShowCompleted"; // Boolean
	public static final String CALENDAR_WEEK_START = "calendarWeekStart"; // Int
	public static final String CALENDAR_LOCAL_TIMEZONE = "calendarLocalTimezone"; // Boolean
	public static final String TASK_IMPORTANCE = "taskImportance"; // Int

	public static final String EVENT_YEARS = "eventYears"; // Boolean
	
	// Alarm Prefs
	public static final String ALARM_VIBRATE_HOW = "alarmVibrateHow"; // Int
	public static final String ALARM_SOUND = "alarmSound"; // String
	public static final String ALARM_DEFAULT_SNOOZE = "alarmDefaultSnooze"; // Int
	public static final String ALARM_SILENT = "alarmSilent"; // Boolean
	
	// Edit Screen Prefs
	public static final String EDIT_SHOW_NOT_EMPTY_OPTIONAL = "editShowNotEmptyOptional";
	public static final String EDIT_ON_TAP = "editOnTap";
	
	public static final String FIELD_TASK_LOCATION_HIDE = "fieldTaskLocationHide"; // Boolean
	public static final String FIELD_TASK_CONTEXT_HIDE = "fieldTaskContextHide"; // Boolean
	public static final String FIELD_TASK_FOLDER_HIDE = "fieldTaskFolderHide"; // Boolean
	public static final String FIELD_TASK_PARENT_HIDE = "fieldTaskParentHide"; // Boolean
	public static final String FIELD_TASK_ACTION_HIDE = "fieldTaskActionHide"; // Boolean
	public static final String FIELD_TASK_IMPORTANCE_HIDE = "fieldTaskImportanceHide"; // Boolean
	public static final String FIELD_TASK_PROGRESS_HIDE = "fieldTaskProgressHide"; // Boolean
	public static final String FIELD_TASK_TAGS_HIDE = "fieldTaskTagsHide"; // Boolean
	public static final String FIELD_TASK_ICON_HIDE = "fieldTaskIconHide"; // Boolean
	public static final String FIELD_TASK_COLOR_HIDE = "fieldTaskColorHide"; // Boolean
	public static final String FIELD_TASK_ATTACHMENTS_HIDE = "fieldTaskAttachmentsHide"; // Boolean
	public static final String FIELD_TASK_SENSITIVITY_HIDE = "fieldTaskSensitivityHide"; // Boolean

	public static final String FIELD_EVENT_LOCATION_HIDE = "fieldEventLocationHide"; // Boolean
	public static final String FIELD_EVENT_STATUS_HIDE = "fieldEventStatusHide"; // Boolean
	public static final String FIELD_EVENT_TAGS_HIDE = "fieldEventTagsHide"; // Boolean
	public static final String FIELD_EVENT_ATTENDEES_HIDE = "fieldEventAttendeesHide"; // Boolean
	public static final String FIELD_EVENT_ICON_HIDE = "fieldEventIconHide"; // Boolean
	public static final String FIELD_EVENT_COLOR_HIDE = "fieldEventColorHide"; // Boolean
	public static final String FIELD_EVENT_ATTACHMENTS_HIDE = "fieldEventAttachmentsHide"; // Boolean
	public static final String FIELD_EVENT_SENSITIVITY_HIDE = "fieldEventSensitivityHide"; // Boolean

	public static final String TEMP_GOOGLE_ACCOUNT_NAME = "tempGoogleAccountName";
	
	// Appearance Prefs
	public static final String THEME = "theme";
	
	/**
	 * Each of these colour keys holds one of the ITEM_COLOR_* values. setDefaultsOverride uses BG
	 * for events, regular tasks and overdue items, and BADGE for day tasks, notes and contacts.
	 */
	public static final String OVERDUE_COLOR = "OverdueColor";
	public static final String EVENT_DAY_COLOR = "EventDayColor";
	public static final String EVENT_REG_COLOR = "EventRegColor";
	public static final String TASK_DAY_COLOR = "TaskDayColor";
	public static final String TASK_REG_COLOR = "TaskRegColor";
	public static final String NOTE_COLOR = "NoteColor";
	public static final String CONTACT_COLOR = "ContactColor";
	
	/**
	 * Font keys hold a percentage that applySize turns into a scale factor. setDefaultsOverride
	 * seeds every one with 100, which leaves sizes unchanged.
	 */
	public static final String FONT_AGENDA = "fontAgendaP";
	public static final String FONT_MONTH = "fontMonthP";
	public static final String FONT_MONTH_GRID = "fontMonthGridP";
	public static final String FONT_DAY_LIST = "fontDayListP";
	public static final String FONT_DAY_HOUR = "fontDayHourP";
	public static final String FONT_TASK = "fontTaskP";
	public static final String FONT_CONTACT = "fontContactP";
	public static final String FONT_NOTE = "fontNoteP";
	public static final String FONT_PREVIEW = "fontPreviewP";
	public static final String FONT_CALENDAR = "fontCalendarP";
	public static final String FONT_SEARCH = "fontSearchP";

	public static final String WORK_SUNDAY = "workSunday"; // Boolean
	public static final String WORK_MONDAY = "workMonday"; // Boolean
	public static final String WORK_TUESDAY = "workTuesday"; // Boolean
	public static final String WORK_WEDNESDAY = "workWednesday"; // Boolean
	public static final String WORK_THURSDAY = "workThursday"; // Boolean
	public static final String WORK_FRIDAY = "workFriday"; // Boolean
	public static final String WORK_SATURDAY = "workSaturday"; // Boolean

	public static final String MONTH_GRID_SHOW_WEEK_NUMBER = "MonthGridShowWeekNumber"; // Boolean
	
	public static final String MONTH_PREVIEW_MODE = "MonthGridPreviewMode"; // Int
	public static final int MONTH_PREVIEW_MODE_NONE = 0;
	public static final int MONTH_PREVIEW_MODE_MINITEXT = 1;
	
	/**
	 * Holds one of the three MONTH_GRID_SHOW_TIME_* values. Its default is SHORT on tablets and
	 * NONE elsewhere, chosen in setDefaultsOverride.
	 */
	public static final String MONTH_GRID_SHOW_TIME = "MonthGridShowTime1"; // Int
	public static final int MONTH_GRID_SHOW_TIME_NONE = 0;
	public static final int MONTH_GRID_SHOW_TIME_SHORT = 1;
	public static final int MONTH_GRID_SHOW_TIME_LONG = 2;

	public static final String MONTH_GRID_SHOW_TASKS = "MonthGridShowTasks"; // Boolean

	/**
	 * These four keys hold one of the TIME_POS_* values 0 to 5 below. The two *_HOUR keys that
	 * follow use the separate TIME_POS_HOUR_* set.
	 */
	public static final String TIME_POS_1_DAY = "timePos1Day"; // Int
	public static final String TIME_POS_MULTIDAY = "timePosMultiday"; // Int
	public static final String TIME_POS_MONTH = "timePosMonth"; // Int
	public static final String TIME_POS_AGENDA = "timePosAgenda"; // Int
	public static final int TIME_POS_LEFT_RIGHT_SHORT = 0;
	public static final int TIME_POS_LEFT_RIGHT_LONG = 1;
	public static final int TIME_POS_LEFT_SHORT = 2;
	public static final int TIME_POS_LEFT_LONG = 3;
	public static final int TIME_POS_LEFT_START_SHORT = 4;
	public static final int TIME_POS_LEFT_START_LONG = 5;

	public static final String TIME_POS_1_DAY_HOUR = "timePos1DayHour"; // Int
	public static final String TIME_POS_MULTIDAY_HOUR = "timePosMultidayHour"; // Int
	public static final int TIME_POS_HOUR_NONE = 0;
	public static final int TIME_POS_HOUR_SHORT = 1;
	public static final int TIME_POS_HOUR_LONG = 2;

	public static final String XDAY_TIME_BAR = "xdayTimeBar"; // Boolean
	public static final String XDAY_WEEK_NUMBER = "xdayWeekNumber"; // Boolean
	public static final String XDAY_HOUR_MIN_HEIGHT = "xdayHourMinHeight"; // Boolean
	
	public static final String MONTH_GRID_SCROLL_MODE = "MonthGridScrollMode"; // Int
	// View Modes of scrolling for month grid row 
	public static final int MONTH_GRID_SCROLL_MODE_CONTINUOUS = 0; 
	public static final int MONTH_GRID_SCROLL_MODE_SNAP = 1; 

	public static final String AGENDA_EMPTY_DAYS = "agendaEmptyDays"; // Boolean
	public static final String AGENDA_WEEK_NUMBER = "agendaWeekNumber"; // Boolean
	
	public static final String XDAY_DIRECTION = "xdayDirection"; // Int
	// View Modes of scrolling for horizontal layout
	public static final int XDAY_DIRECTION_TB = 0; 
	public static final int XDAY_DIRECTION_LR = 1; 
	
	public static final String XDAY_WEEK_START = "xdayWeekStart"; // Int
	// View Modes of start of week
	public static final int XDAY_WEEK_START_SELECTED = 0;
	public static final int XDAY_WEEK_START_FIRST = 1;
	public static final int XDAY_WEEK_START_MONDAY = 2;

	public static final String XDAY_WEEK_LARGE_FIRST = "xdayWeekLargeFirst"; // Boolean

	public static final String XDAY_7_SINGLE_LINE = "xday7SingleLine"; // Boolean
	
	// Agenda Prefs
	public static final String NOTE_AGENDA = "noteAgenda"; // Boolean
	public static final String TASK_AGENDA = "taskAgenda"; // Boolean

	
	// General View Modes
	public static final int VIEW_NONE = 0;
	public static final int VIEW_DAY = 1;
	public static final int VIEW_WEEK = 2;
	public static final int VIEW_MONTH = 3;
	public static final int VIEW_AGENDA = 4;
	public static final int VIEW_TASK = 5;
	public static final int VIEW_CONTACT = 6;
	public static final int VIEW_NOTE = 7;
	
	// Confirm delete preferences
	public static final String CONFIRM_DELETE = "confirmDelete";
	public static final String CONFIRM_DELETE_BACKUP = "confirmDeleteBackup";
	public static final String CONFIRM_DELETE_MULTI = "confirmDeleteMulti";
	
	public static final String LOG_ENABLE = "logEnable";
	
	public static final String CONTACT_DISPLAY_ORDER = "displayOrder"; // Int
	public static final int CONTACT_DISPLAY_ORDER_FIRST_LAST = 0; // First then last
	public static final int CONTACT_DISPLAY_ORDER_LAST_FIRST = 1; // Last then first

	public static final String CONTACT_GROUP_FILTER = "contactGroupFilter"; // Boolean
	public static final String CONTACT_COMPANY_FILTER = "contactCompanyFilter"; // Boolean
	
	// File name of the main preferences
	public static final String MAIN_PREFS_FILE = "net.ixsaza.pi3.MainPrefs";
	
	public static final String BACKUP_AUTO_ENABLED = "backupEnabled"; // Boolean
	public static final String BACKUP_ON_TOOLBAR = "backupOnToolbar"; // Boolean
	public static final String BACKUP_AUTO_PATH = "backupPath"; // String
	public static final String BACKUP_AUTO_EVERY_DAYS = "backupEvery"; // Int
	public static final String BACKUP_AUTO_KEEP_BACKUPS = "backupKeep"; // Int
	/**
	 * Int key with no type note. setDefaultsOverride seeds it with 0.
	 */
	public static final String BACKUP_AUTO_LAST_JD = "backupAutoLastJD";
	
	public static final String SYNC_AUTO_ENABLED = "syncAutoEnabled"; // Boolean
	public static final String SYNC_IMMEDIATELY = "syncImmediately"; // Boolean
	public static final String SYNC_FULL_EVERY_MINUTES = "syncFullEveryMinutes"; // Int
	public static final String SYNC_AUTO_LAST_TIME = "syncAutoLastTime"; // Long
	
	public static final String TAG_FILTER_MONTH = "tagFilterMonth";
	public static final String TAG_FILTER_X_DAY = "tagFilterXDay";
	public static final String TAG_FILTER_AGENDA = "tagFilterAgenda";
	public static final String TAG_FILTER_TASK = "tagFilterTask";
	public static final String TAG_FILTER_NOTE = "tagFilterNote";
	public static final String TASK_OVERDUE_1DAY_EVERYDAY = "taskOverdue1DayEveryday";
	public static final String TASK_OVERDUE_TODAY = "taskOverdueToday";
	public static final String TASK_UNDATED_1DAY_EVERYDAY = "taskUndated1DayEveryday";
	public static final String TASK_UNDATED_TODAY = "taskUndatedToday";
	public static final String TASK_STARRED_1DAY_EVERYDAY = "taskStarred1DayEveryday";
	public static final String TASK_STARRED_TODAY = "taskStarredToday";
	public static final String TASK_HIDE_FUTURE = "taskHideFuture1";
	public static final String TASK_MONTH = "taskMonth";
	public static final String TASK_1_DAY = "task1Day";
	public static final String TASK_MULTIDAY = "taskMultiday";
	public static final String NOTE_MONTH = "noteMonth";
	public static final String NOTE_MONTH_GRID = "noteMonthGrid";
	public static final String NOTE_1_DAY = "note1Day";
	public static final String NOTE_MULTIDAY = "noteMultiday";
	public static final String TASK_LOGIC_MONTH = "taskLogicMonth";
	public static final String TASK_LOGIC_1_DAY = "taskLogic1Day";
	public static final String TASK_LOGIC_MULTIDAY = "taskLogicMultiday";
	public static final String TASK_LOGIC_AGENDA = "taskLogicAgenda";
	public static final String TASK_LINES = "taskLines";
	public static final String TASK_SHOW_CHECK = "taskShowCheck";
	public static final String TASK_SHOW_DATE = "taskShowDate";
	public static final String TASK_SHOW_TAG = "taskShowTag";
	public static final String TASK_SHOW_FOLDER = "taskShowFolder";
	public static final String TASK_SHOW_CONTEXT = "taskShowContext";
	public static final String TASK_COMPLETED_TAG = "taskCompletedTag";
	public static final String TASK_COMPLETED_FOLDER = "taskCompletedFolder";
	public static final String TASK_COMPLETED_CONTEXT = "taskCompletedContext";
	
	public static final String TASK_SHOW_FC_PRIORITY = "showFCPriority";

	public static final String HELP_SORT_CONTROLS = "helpSortControls";
	public static final String HELP_DEFAULT_TASK_TIME = "helpDefaultTaskTime";
	public static final String HELP_DEFAULT_EVENT_DURATION = "helpDefaultEventDuration";
	public static final String HELP_MONTH_SWIPE = "helpMonthSwipe";
	public static final String HELP_MONTH_ZOOM = "helpMonthZoom";
	public static final String HELP_MULTI_TASK = "helpMultiTask";
	
	public static final String ICON_ALARM = "iconAlarm";
	public static final String ICON_RECUR = "iconRecur";
	public static final String ICON_NOTE = "iconNote";
	public static final String STYLE_TASK_COMP = "styleTaskComp";
	public static final String STYLE_EVENT_PAST = "styleEventPast";

	/**
	 * Maps a 1-based position to its key in XDAY_MODE_KEYS, so 1 gives XDAY_MODE_1 and 7 gives
	 * XDAY_MODE_7. Index 0, or any value above 7, throws ArrayIndexOutOfBoundsException. The array
	 * is declared further down, but as a static final field it is already set up when the class
	 * loads.
	 */
	public static String getXDayModeKey(int index)
	{
	    return XDAY_MODE_KEYS[index - 1];
	}

    /**
     * Scales size by the integer percentage stored under key, using float arithmetic. For example,
     * a stored 120 and a size of 14f give 120 × 14 / 100 = 16.8f. A null key returns size
     * unchanged and skips the lookup.
     */
    public float applySize(String key, float size)
    {
        return key != null ? getInt(key) * size / 100 : size;
    }
  
    // --- Calendar ---
	
	public static final String XDAY_MODE_1 = "XDayMode1"; // Int
	public static final String XDAY_MODE_2 = "XDayMode2"; // Int
	public static final String XDAY_MODE_3 = "XDayMode3"; // Int
	public static final String XDAY_MODE_4 = "XDayMode4"; // Int
	public static final String XDAY_MODE_5 = "XDayMode5"; // Int
	public static final String XDAY_MODE_6 = "XDayMode6"; // Int
	public static final String XDAY_MODE_7 = "XDayMode7"; // Int

	/**
	 * Position i holds the key for day count i + 1. getXDayModeKey depends on this order, and the
	 * default loop in setDefaultsOverride compares against XDAY_MODE_1 to give it a different
	 * default.
	 */
	public static final String[] XDAY_MODE_KEYS = { XDAY_MODE_1, XDAY_MODE_2, XDAY_MODE_3, XDAY_MODE_4, XDAY_MODE_5,
	        XDAY_MODE_6, XDAY_MODE_7 };

	public static final int XDAY_MODE_LIST = 0;
	public static final int XDAY_MODE_HOUR = 1;

    // --- Reminders ---
	public static final int ALARM_VIBRATE_NONE = 0;
	public static final int ALARM_VIBRATE_ONCE = 1;
	public static final int ALARM_VIBRATE_TWICE = 2;
	public static final int ALARM_VIBRATE_3_TIMES = 3;
	public static final int ALARM_VIBRATE_4_TIMES = 4;
	
	/**
	 * Choice list for snooze lengths, in ascending order. The ALARM_DEFAULT_SNOOZE default of 15
	 * is one of its entries.
	 */
	public static final int[] ALARM_SNOOZE = { 5, 10, 15, 20, 30, 45, 60, 120, 180,
		240, 300, 360, 480, 600, 720, 1080, 1440, 2880, 4320, 10080 };

	/**
	 * Parallel to TASK_EDIT_FIELD_LABELS: entry i here is labelled by entry i there, 12 entries
	 * each. Adding, removing or reordering in one array needs the same change in the other, or
	 * getFieldLabel returns the wrong label or indexes past the end.
	 */
	public static final String[] TASK_EDIT_FIELDS = { 
		FIELD_TASK_LOCATION_HIDE, FIELD_TASK_CONTEXT_HIDE, FIELD_TASK_FOLDER_HIDE,
		FIELD_TASK_PARENT_HIDE, FIELD_TASK_ACTION_HIDE,	FIELD_TASK_IMPORTANCE_HIDE,
		FIELD_TASK_PROGRESS_HIDE,FIELD_TASK_TAGS_HIDE, FIELD_TASK_ICON_HIDE,
		FIELD_TASK_COLOR_HIDE, FIELD_TASK_ATTACHMENTS_HIDE,	FIELD_TASK_SENSITIVITY_HIDE	};

	public static final int[] TASK_EDIT_FIELD_LABELS = {
		R.string.label_locations, R.string.label_context, R.string.label_folder,
		R.string.label_parent, R.string.label_action, R.string.label_importance,
		R.string.label_progress,R.string.label_tags, R.string.label_icon,
		R.string.label_color, R.string.label_attachments, R.string.label_sensitivity };
		
	/**
	 * Parallel to EVENT_EDIT_FIELD_LABELS, with 8 entries each, under the same rule as the task
	 * arrays.
	 */
	public static final String[] EVENT_EDIT_FIELDS = { 
		FIELD_EVENT_LOCATION_HIDE, FIELD_EVENT_STATUS_HIDE,	FIELD_EVENT_TAGS_HIDE,
		FIELD_EVENT_ATTENDEES_HIDE, FIELD_EVENT_ICON_HIDE, FIELD_EVENT_COLOR_HIDE,
		FIELD_EVENT_ATTACHMENTS_HIDE, FIELD_EVENT_SENSITIVITY_HIDE	};

	public static final int[] EVENT_EDIT_FIELD_LABELS = {
		R.string.label_locations, R.string.label_status, R.string.label_tags,
		R.string.label_attendees, R.string.label_icon, R.string.label_color,
		R.string.label_attachments, R.string.label_sensitivity };

	/**
	 * Looks up the label resource for a field-hide key by linear search over the task array, then
	 * the event array, returning the label at the matching index. For example,
	 * FIELD_EVENT_TAGS_HIDE misses all 12 task entries, matches event index 2, and returns
	 * R.string.label_tags.
	 */
	public static int getFieldLabel(String field)
	{
		for (int i = 0; i < TASK_EDIT_FIELDS.length; i++) {
			final String curField = TASK_EDIT_FIELDS[i];
			// equals is called on the array element, so a null field simply matches nothing
			// instead of throwing.
			if (curField.equals(field)) return TASK_EDIT_FIELD_LABELS[i];
		}
		for (int i = 0; i < EVENT_EDIT_FIELDS.length; i++) {
			final String curField = EVENT_EDIT_FIELDS[i];
			if (curField.equals(field)) return EVENT_EDIT_FIELD_LABELS[i];
		}
		// Returns 0 for any key in neither array, including null. Callers need to treat 0 as "no
		// label".
		return 0;
	}

	// Task Constants
    public static final int TASK_IMPORTANCE_SIMPLE = 0;
    public static final int TASK_IMPORTANCE_FC = 1;
	
	/**
	 * Values are not contiguous: -1 (the seeded default) means no hiding, and 10 sits apart from
	 * the month counts. Code that iterates over these must use the constants, not a numeric range.
	 */
	public static final int TASK_HIDE_FUTURE_NONE = -1;
	public static final int TASK_HIDE_FUTURE_ALL = 0;
	public static final int TASK_HIDE_FUTURE_1_MONTH = 1;
	public static final int TASK_HIDE_FUTURE_2_MONTHS = 2;
	public static final int TASK_HIDE_FUTURE_3_MONTHS = 3;
	public static final int TASK_HIDE_FUTURE_6_MONTHS = 6;
	public static final int TASK_HIDE_FUTURE_1_WEEK = 10;

	/**
	 * -1 is the seeded default for TASK_LINES. The other values are line counts.
	 */
	public static final int TASK_LINES_UNLIMITED = -1;
	public static final int TASK_LINES_ONE = 1;
	public static final int TASK_LINES_TWO = 2;
	
    public static final int TASK_GROUP_NONE = 0;
    public static final int TASK_GROUP_PROGRESS = 1;
    public static final int TASK_GROUP_DATE = 2;
    public static final int TASK_GROUP_ACTION = 3;
    public static final int TASK_GROUP_IMPORTANCE = 4;
    public static final int TASK_GROUP_FOLDER = 5;
    public static final int TASK_GROUP_CONTEXT = 6;
    public static final int TASK_GROUP_TAG = 7;
	
    public static final int TASK_LOGIC_IN_PROGRESS = 0;
    public static final int TASK_LOGIC_DUE_ONLY = 1;

	// Task Cell Modes
    public static final int TASK_CELL_MODE_TITLE = 0;
    public static final int TASK_CELL_MODE_TITLE_DATE = 1;
    public static final int TASK_CELL_MODE_TITLE_DATE_FC = 2;
    public static final int TASK_CELL_MODE_TITLE_DATE_FC_TAG = 3;

    /**
     * Count of task cell modes, 3 + 1 = 4. It stays correct only while the modes run contiguously
     * from 0 and the last mode is named here.
     */
    public static final int _TASK_CELL_MODE_COUNT = TASK_CELL_MODE_TITLE_DATE_FC_TAG + 1;

	// Note Cell Modes
    public static final int NOTE_CELL_MODE_TITLE = 0;
    public static final int NOTE_CELL_MODE_TITLE_DATE = 1;
    public static final int NOTE_CELL_MODE_TITLE_DATE_FOLDER = 2;
    public static final int NOTE_CELL_MODE_TITLE_DATE_FOLDER_TAG = 3;
    public static final int NOTE_CELL_MODE_TITLE_DATE_FOLDER_TAG_PREVIEW = 4;
    
    /**
     * 4 + 1 = 5 note cell modes, under the same contiguous-from-0 rule.
     */
    public static final int _NOTE_CELL_MODE_COUNT = NOTE_CELL_MODE_TITLE_DATE_FOLDER_TAG_PREVIEW + 1;

	// Contact Cell Modes
    public static final int CONTACT_CELL_MODE_TITLE = 0;

    /**
     * One contact cell mode, 0 + 1 = 1.
     */
    public static final int _CONTACT_CELL_MODE_COUNT = CONTACT_CELL_MODE_TITLE + 1;

	// Note Groups
    public static final int NOTE_GROUP_NONE = 0;
    public static final int NOTE_GROUP_DATE = 1;
    public static final int NOTE_GROUP_FOLDER = 2;
    public static final int NOTE_GROUP_TAG = 3;

	// Contact Groups
    public static final int CONTACT_GROUP_NONE = 0;
    public static final int CONTACT_GROUP_ORG = 1;
    public static final int CONTACT_GROUP_GROUP = 2;
    public static final int CONTACT_GROUP_LAST_CONTACT = 3;
    
	public static final int ITEM_COLOR_BG = 0;
	public static final int ITEM_COLOR_TEXT = 1;
	public static final int ITEM_COLOR_BADGE = 2;

	public static final int STYLE_NONE = 0;
	public static final int STYLE_TRANS = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_TRANS_ITALIC = 3;
	
	// Action Models
	public static final String AB_ACTION_BAR_POS = "abActionBarPos"; 
	public static final String AB_VIEW_SELECTOR_POS = "abViewSelectorPos"; 
    public static final String AB_MENU_POS = "abMenuPos";
    public static final int AB_POS_TOP = 0;
    public static final int AB_POS_BOTTOM = 1;
    public static final int AB_POS_MENU = 2;
    public static final int AB_MENU_POS_ACTION_BAR = 0;
    public static final int AB_MENU_POS_VIEW_SELECTOR = 1;
	public static final String AB_SHOW_VIEW_NAME = "abShowViewName"; 
    public static final String AB_VIEW_TODAY = "abViewToday"; 
    public static final String AB_VIEW_CALENDAR = "abViewCalendar"; 
    public static final String AB_VIEW_TASKS = "abViewTasks"; 
    public static final String AB_VIEW_CONTACTS = "abViewContacts"; 
    public static final String AB_VIEW_NOTES = "abViewNotes"; 

	// Calendar Constants
    public static final int CALENDAR_WEEK_START_SUNDAY = 0;
    public static final int CALENDAR_WEEK_START_MONDAY = 1;
    public static final int CALENDAR_WEEK_START_SATURDAY = 2;

    public static final int CALENDAR_TASKS_MERGED = 0;
    public static final int CALENDAR_TASKS_ABOVE = 1;
    public static final int CALENDAR_TASKS_BELOW = 2;

    /**
     * Values for APP_GROUPS_DEFAULT. setDefaultsOverride seeds GROUP_EXPANDED.
     */
    public static final int GROUP_EXPANDED = 0;
    public static final int GROUP_COLLAPSED = 1;

    /**
     * Shared instance, filled on the first getInstance call and kept for the life of the class.
     */
    private static Prefs mSingleton = null;

	/**
	 * Creates the instance on first use with the Context given then. On later calls the ctx
	 * argument is ignored and the existing instance is returned.
	 */
	public static Prefs getInstance(Context ctx)
    {
		if (mSingleton == null) {
			mSingleton = new Prefs(ctx);
		}
		return mSingleton;
    }

	/**
	 * Private, so instances come only from getInstance. It binds the base class to
	 * MAIN_PREFS_FILE.
	 */
	private Prefs(Context ctx)
    {
		super(ctx, MAIN_PREFS_FILE);
    }

	/**
	 * Overrides the BasePrefs hook that supplies defaults, and is synchronized on this instance.
	 * Most keys get a typed default setter. APP_HIDDEN_CALENDARS and BACKUP_AUTO_PATH are handled
	 * only while mPrefs lacks them, because seeding them queries the provider or touches storage.
	 */
	@Override
	public synchronized void setDefaultsOverride()
    {
		// Special values
	    setDefaultLong(APP_FIRST_LAUNCH_TIME, 0);
	    setDefaultBoolean(APP_SPECIAL_OFFER, false);
        setDefaultBoolean(APP_WIDGET, false);
        setDefaultBoolean(APP_LICENSE_VERIFIED, false);
        
        // Theme colours are seeded by ThemePrefs, and only when it reports they are not present
        // yet.
        if (!ThemePrefs.hasDefaultColors(this)) {
            ThemePrefs.setDefaultColors(this);
        }
        setDefaultLong(DEFAULT_EVENT_CALENDAR, 0L);
	    
		// The hour scroll default is Integer.MIN_VALUE rather than 0.
		setDefaultInt(APP_XDAY_HOUR_SCROLL, Integer.MIN_VALUE);
		setDefaultInt(APP_VIEW_MODE, Prefs.VIEW_DAY);
		setDefaultInt(APP_LAST_CALENDAR_MODE, Prefs.VIEW_DAY);
		setDefaultInt(APP_NUM_DAYS, 1);

		// Today's Julian day is computed fresh on every call of this method.
		setDefaultInt(APP_CURRENT_DAY, UtilsDate.getTodayJulianDay());
		setDefaultBoolean(APP_CURRENT_DATE_WAS_TODAY, true);
		
		setDefaultBoolean(APP_SHOW_TIMEZONE_EDIT, false);
		setDefaultBoolean(APP_SHOW_GROUP_COUNT, false);
		setDefaultInt(APP_COLOR_SELECTOR, APP_COLOR_SELECTOR_SIMPLE);
		setDefaultBoolean(APP_DARK_BG_FIX, false);
		setDefaultInt(APP_GROUPS_DEFAULT, GROUP_EXPANDED);
		
		// Filter defaults are stored as the toString form of the model filter objects, built from
		// each model's "all" filter constant.
		setDefaultString(APP_TASK_CURRENT_FILTER, new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_ALL_ACTIVE).toString());
		setDefaultInt(APP_TASK_START_DATE, 0);
		setDefaultInt(APP_TASK_END_DATE, 0);
		setDefaultBoolean(APP_TASK_START_DATE_SHOW, true);
		setDefaultBoolean(APP_TASK_END_DATE_SHOW, true);
		
		// Default task times in minutes: 480 is 8:00 and 1080 is 18:00, but they are shown only
		// once the matching *_TIME_SHOW flag is true.
		setDefaultInt(APP_TASK_START_TIME, 480);
		setDefaultInt(APP_TASK_END_TIME, 1080);
		setDefaultBoolean(APP_TASK_START_TIME_SHOW, false);
		setDefaultBoolean(APP_TASK_END_TIME_SHOW, false);
		
		setDefaultBoolean(APP_EVENT_ALL_DAY, false);
		// 30 is read as minutes while APP_EVENT_ALL_DAY stays false, its seeded value.
		setDefaultInt(APP_EVENT_DURATION, 30);
		setDefaultString(APP_NOTE_CURRENT_FILTER, new ModelNote.NoteFilter(ModelNote.NoteFilter.FILTER_ALL).toString());
		setDefaultString(APP_CONTACT_CURRENT_FILTER, new ModelContact.ContactFilter(ModelContact.ContactFilter.FILTER_ALL).toString());
		
		setDefaultString(APP_TASK_SORT_ORDER, TaskSortOrderInfo.arrayToString(TaskSortOrderInfo.getDefault()));
		setDefaultInt(APP_TASK_CELL_MODE, TASK_CELL_MODE_TITLE_DATE_FC);
		setDefaultInt(APP_TASK_GROUP, TASK_GROUP_NONE);
		setDefaultString(APP_NOTE_SORT_ORDER, NoteSortOrderInfo.arrayToString(NoteSortOrderInfo.getDefault()));
		setDefaultInt(APP_NOTE_CELL_MODE, NOTE_CELL_MODE_TITLE_DATE);
		setDefaultInt(APP_NOTE_GROUP, NOTE_GROUP_NONE);
		setDefaultString(APP_CONTACT_SORT_ORDER, ContactSortOrderInfo.arrayToString(ContactSortOrderInfo.getDefault()));
		setDefaultInt(APP_CONTACT_CELL_MODE, CONTACT_CELL_MODE_TITLE);
		setDefaultInt(APP_CONTACT_GROUP, CONTACT_GROUP_NONE);
		setDefaultBoolean(APP_TIME_MANUAL_MODE, false);
		setDefaultBoolean(APP_ALARM_MANUAL_MODE, false);
		setDefaultBoolean(APP_SHOW_HIDDEN_CALENDARS, false);
		setDefaultBoolean(APP_USE_ACAL_VISIBILITY, false);
		
		// Initially hide the calendars that the provider marks invisible
		if (! mPrefs.contains(APP_HIDDEN_CALENDARS))
		{
			// Stores an empty list before querying, so the key exists even if the query returns a
			// null cursor. The contains check above then prevents the query from running again.
			setString(APP_HIDDEN_CALENDARS, "");
			// Asks the calendar provider for the _id of each calendar whose visible column is 0.
			// The single-column projection is why the loop reads column 0.
			Cursor c = mCtx.getContentResolver().query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] { "_id" }, 
					"visible=0", null, null) ;
			// A null cursor leaves the empty string stored, which isCalendarVisible treats as
			// "every calendar visible".
			if (c != null) {
				final StringBuffer buf = new StringBuffer();
				while (c.moveToNext()) {
					// Builds a comma-separated id list with no leading or trailing comma. For
					// example, ids 3 and 7 give "3,7", the format isCalendarVisible splits on ",".
					if (buf.length() != 0) buf.append(",");
					buf.append(c.getString(0));
				}
				// Overwrites the empty placeholder with the collected ids. The cursor is closed
				// once the list is saved.
				setString(APP_HIDDEN_CALENDARS, buf.toString());
				c.close();
			}
		}
		// Calendar
		setDefaultBoolean(CALENDAR_SHOW_CALENDAR, Utils.isTablet(mCtx));
		setDefaultBoolean(CALENDAR_SHOW_COMPLETED, false);
		setDefaultInt(CALENDAR_TASKS, CALENDAR_TASKS_MERGED);

		// Edit
		setDefaultBoolean(EDIT_ON_TAP, false);
		setDefaultBoolean(EDIT_SHOW_NOT_EMPTY_OPTIONAL, true);
		
		// XDAY_MODE_1 defaults to the hour layout. XDAY_MODE_2 through XDAY_MODE_7 default to the
		// list layout.
		for (String key : XDAY_MODE_KEYS) {
			if (key.equals(XDAY_MODE_1)) {
				setDefaultInt(key, XDAY_MODE_HOUR);
			} else {
				setDefaultInt(key, XDAY_MODE_LIST);
			}
		}
		
		setDefaultInt(XDAY_WEEK_START, XDAY_WEEK_START_MONDAY);
		setDefaultBoolean(XDAY_WEEK_LARGE_FIRST, false);
		setDefaultBoolean(XDAY_7_SINGLE_LINE, false);
		setDefaultBoolean(XDAY_TIME_BAR, true);
		setDefaultBoolean(XDAY_WEEK_NUMBER, true);
		setDefaultBoolean(XDAY_HOUR_MIN_HEIGHT, true);
		setDefaultBoolean(AGENDA_EMPTY_DAYS, false);
		setDefaultBoolean(AGENDA_WEEK_NUMBER, false);
				
		setDefaultInt(EVENT_DAY_COLOR, ITEM_COLOR_BG);
		setDefaultInt(EVENT_REG_COLOR, ITEM_COLOR_BG);
		setDefaultInt(TASK_DAY_COLOR, ITEM_COLOR_BADGE);
		setDefaultInt(TASK_REG_COLOR, ITEM_COLOR_BG);
		setDefaultInt(NOTE_COLOR, ITEM_COLOR_BADGE);
		setDefaultInt(CONTACT_COLOR, ITEM_COLOR_BADGE);
		setDefaultInt(OVERDUE_COLOR, ITEM_COLOR_BG);

		setDefaultInt(TIME_POS_MONTH, TIME_POS_LEFT_RIGHT_SHORT);
		setDefaultInt(TIME_POS_1_DAY, TIME_POS_LEFT_LONG);
		setDefaultInt(TIME_POS_MULTIDAY, TIME_POS_LEFT_RIGHT_SHORT);
		setDefaultInt(TIME_POS_AGENDA, TIME_POS_LEFT_LONG);

		setDefaultInt(TIME_POS_1_DAY_HOUR, TIME_POS_HOUR_LONG);
		setDefaultInt(TIME_POS_MULTIDAY_HOUR, TIME_POS_HOUR_NONE);
		
		setDefaultBoolean(MONTH_GRID_SHOW_TASKS, true);
        setDefaultInt(MONTH_GRID_SHOW_TIME, Utils.isTablet(mCtx) ? MONTH_GRID_SHOW_TIME_SHORT : MONTH_GRID_SHOW_TIME_NONE);
		setDefaultBoolean(MONTH_GRID_SHOW_WEEK_NUMBER, true);
		setDefaultInt(XDAY_DIRECTION, XDAY_DIRECTION_TB);

        setDefaultInt(MONTH_GRID_SCROLL_MODE, MONTH_GRID_SCROLL_MODE_CONTINUOUS);
        setDefaultInt(MONTH_PREVIEW_MODE, MONTH_PREVIEW_MODE_MINITEXT);
		
        setDefaultBoolean(CONFIRM_DELETE, true);
        setDefaultBoolean(CONFIRM_DELETE_BACKUP, true);
        setDefaultBoolean(CONFIRM_DELETE_MULTI, true);

        setDefaultBoolean(LOG_ENABLE, false);
        
        setDefaultInt(CONTACT_DISPLAY_ORDER, CONTACT_DISPLAY_ORDER_FIRST_LAST);
        setDefaultBoolean(CONTACT_GROUP_FILTER, true);
        setDefaultBoolean(CONTACT_COMPANY_FILTER, false);
        
        setDefaultBoolean(BACKUP_AUTO_ENABLED, true);
        setDefaultBoolean(BACKUP_ON_TOOLBAR, false);
		// The backup path default is computed only while the key is absent, so the folder creation
		// below runs at most until a path is stored.
		if (! mPrefs.contains(BACKUP_AUTO_PATH))
		{
			// The default folder is a fixed name directly under the external storage root.
			final String folder = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + "PocketInformant";
			File file = new File(folder);
			// Creates just that one directory level when it does not exist yet. The path is stored
			// as the default either way.
			if (!file.exists())
				file.mkdir();
			setDefaultString(BACKUP_AUTO_PATH, folder);
		}
        setDefaultInt(BACKUP_AUTO_EVERY_DAYS, 1);
        setDefaultInt(BACKUP_AUTO_KEEP_BACKUPS, 5);
        setDefaultInt(BACKUP_AUTO_LAST_JD, 0);

        // Percentages consumed by applySize. 100 means no scaling.
        setDefaultInt(FONT_AGENDA, 100);
        setDefaultInt(FONT_MONTH, 100);
        setDefaultInt(FONT_MONTH_GRID, 100);
        setDefaultInt(FONT_DAY_LIST, 100);
        setDefaultInt(FONT_DAY_HOUR, 100);
        setDefaultInt(FONT_TASK, 100);
        setDefaultInt(FONT_CONTACT, 100);
        setDefaultInt(FONT_NOTE, 100);
        setDefaultInt(FONT_PREVIEW, 100);
        setDefaultInt(FONT_CALENDAR, 100);
        setDefaultInt(FONT_SEARCH, 100);
        
        setDefaultBoolean(SYNC_AUTO_ENABLED, false);
        setDefaultBoolean(SYNC_IMMEDIATELY, true);
        setDefaultInt(SYNC_FULL_EVERY_MINUTES, 60);
        
        setDefaultBoolean(TASK_OVERDUE_TODAY, false);
        setDefaultBoolean(TASK_OVERDUE_1DAY_EVERYDAY, false);
        setDefaultBoolean(TASK_UNDATED_TODAY, false);
        setDefaultBoolean(TASK_UNDATED_1DAY_EVERYDAY, false);
        setDefaultBoolean(TASK_STARRED_TODAY, false);
        setDefaultBoolean(TASK_STARRED_1DAY_EVERYDAY, false);
        setDefaultInt(TASK_HIDE_FUTURE, TASK_HIDE_FUTURE_NONE);
        setDefaultInt(TASK_IMPORTANCE, TASK_IMPORTANCE_SIMPLE);
        
        setDefaultBoolean(TASK_MONTH, true);
        setDefaultBoolean(TASK_1_DAY, true);
        setDefaultBoolean(TASK_MULTIDAY, true);
        setDefaultBoolean(TASK_AGENDA, true);
        setDefaultBoolean(NOTE_MONTH, true);
        setDefaultBoolean(NOTE_MONTH_GRID, true);
        setDefaultBoolean(NOTE_1_DAY, true);
        setDefaultBoolean(NOTE_MULTIDAY, true);
        setDefaultBoolean(NOTE_AGENDA, true);
        setDefaultInt(TASK_LOGIC_MONTH, TASK_LOGIC_IN_PROGRESS);
        setDefaultInt(TASK_LOGIC_1_DAY, TASK_LOGIC_IN_PROGRESS);
        setDefaultInt(TASK_LOGIC_MULTIDAY, TASK_LOGIC_IN_PROGRESS);
        setDefaultInt(TASK_LOGIC_AGENDA, TASK_LOGIC_IN_PROGRESS);

        setDefaultBoolean(TASK_SHOW_FC_PRIORITY, false);
        setDefaultInt(TASK_LINES, TASK_LINES_UNLIMITED);
        setDefaultBoolean(TASK_SHOW_CHECK, true);
        setDefaultBoolean(TASK_SHOW_DATE, true);
        setDefaultBoolean(TASK_SHOW_TAG, true);
        setDefaultBoolean(TASK_SHOW_FOLDER, true);
        setDefaultBoolean(TASK_SHOW_CONTEXT, true);
        
        setDefaultInt(ALARM_VIBRATE_HOW, ALARM_VIBRATE_ONCE);
        // The alarm sound default is null rather than a string.
        setDefaultString(ALARM_SOUND, null);
        // 15 matches an entry of ALARM_SNOOZE.
        setDefaultInt(ALARM_DEFAULT_SNOOZE, 15);
        setDefaultBoolean(ALARM_SILENT, false);

        setDefaultInt(AB_ACTION_BAR_POS, AB_POS_TOP);
        setDefaultInt(AB_VIEW_SELECTOR_POS, AB_POS_BOTTOM);
        setDefaultInt(AB_MENU_POS, AB_MENU_POS_ACTION_BAR);
        setDefaultBoolean(AB_SHOW_VIEW_NAME, true);
        setDefaultBoolean(AB_VIEW_TODAY, true);
        setDefaultBoolean(AB_VIEW_CALENDAR, true);
        setDefaultBoolean(AB_VIEW_TASKS, true);
        setDefaultBoolean(AB_VIEW_CONTACTS, true);
        setDefaultBoolean(AB_VIEW_NOTES, true);

        setDefaultBoolean(HELP_SORT_CONTROLS, true);
        setDefaultBoolean(HELP_DEFAULT_TASK_TIME, true);
        setDefaultBoolean(HELP_DEFAULT_EVENT_DURATION, true);
        setDefaultBoolean(HELP_MONTH_SWIPE, true);
        setDefaultBoolean(HELP_MONTH_ZOOM, true);
        setDefaultBoolean(HELP_MULTI_TASK, true);

        setDefaultInt(CALENDAR_WEEK_START, CALENDAR_WEEK_START_SUNDAY);
        setDefaultBoolean(CALENDAR_LOCAL_TIMEZONE, true);
        setDefaultInt(APP_DEFAULT_VIEW, VIEW_NONE);
        setDefaultBoolean(APP_SWITCH_TO_TODAY, true);
        setDefaultBoolean(WORK_SUNDAY, false);
        setDefaultBoolean(WORK_MONDAY, true);
        setDefaultBoolean(WORK_TUESDAY, true);
        setDefaultBoolean(WORK_WEDNESDAY, true);
        setDefaultBoolean(WORK_THURSDAY, true);
        setDefaultBoolean(WORK_FRIDAY, true);
        setDefaultBoolean(WORK_SATURDAY, false);

        setDefaultBoolean(EVENT_YEARS, true);

		setDefaultBoolean(ICON_ALARM, true);
		setDefaultBoolean(ICON_RECUR, false);
		setDefaultBoolean(ICON_NOTE, false);
		setDefaultInt(STYLE_EVENT_PAST, STYLE_NONE);
		setDefaultInt(STYLE_TASK_COMP, STYLE_TRANS);
	}
	
	/**
	 * Builds a two-part text from resource strings and stored values: the all-day on/off state, a
	 * blank line, then the duration. The duration's unit follows the all-day flag.
	 */
	public String getEventDefaultDateDesc()
	{
		final SpannableStringBuilder buf = new SpannableStringBuilder();
		buf.append(mCtx.getString(R.string.label_all_day)).append(": ");
		
		final boolean allDay = getBoolean(APP_EVENT_ALL_DAY);
		// The on/off label comes from the same flag that picks the duration unit below, so the two
		// parts of the text always agree.
		buf.append(mCtx.getString(allDay ? R.string.label_on : R.string.label_off));

		buf.append("\n\n").append(mCtx.getString(R.string.label_duration)).append(": ");
		final int duration = getInt(APP_EVENT_DURATION);
		// All-day durations are formatted as a count of days, using the singular or plural day
		// label resources.
		if (allDay) {
			buf.append( UtilsDate.formatInterval(mCtx, duration, R.string.label_day, R.string.label_days) );
		} else {
			// Converts minutes to milliseconds for formatInterval, so 30 becomes 1,800,000.
			// Casting to long first keeps the product from overflowing int for durations above
			// 35,791 minutes, where 35,792 × 60,000 passes 2,147,483,647.
			buf.append( UtilsDate.formatInterval(mCtx, (long) duration * 60 * 1000, false) );
		}
		
		// toString returns plain text, so no spans set on the builder reach the caller.
		return buf.toString();
	}
	
	/**
	 * Describes the default start and due settings as two paragraphs separated by a blank line.
	 * Each paragraph comes from appendTaskDefaultDateDesc with that side's four keys.
	 */
	public String getTaskDefaultDateDesc()
	{
		final SpannableStringBuilder buf = new SpannableStringBuilder();
		appendTaskDefaultDateDesc(buf, R.string.label_start, 
				APP_TASK_START_DATE, APP_TASK_START_DATE_SHOW, 
				APP_TASK_START_TIME, APP_TASK_START_TIME_SHOW);
		buf.append("\n\n");
		appendTaskDefaultDateDesc(buf, R.string.label_due, 
				APP_TASK_END_DATE, APP_TASK_END_DATE_SHOW, 
				APP_TASK_END_TIME, APP_TASK_END_TIME_SHOW);
		return buf.toString();
	}

	/**
	 * Appends "label: " and then either "today", an optional signed day offset and an optional
	 * time, or the not-set label, ending with a full stop. The date and time arguments are key
	 * names, not values, and are read here.
	 */
	private void appendTaskDefaultDateDesc(SpannableStringBuilder buf, int labelId, String date, String dateShow, 
			String time, String timeShow)
	{
		buf.append(mCtx.getString(labelId)).append(": ");

		// The date-show flag gates the whole description. When it is off, neither the offset nor
		// the time is appended, even if the time-show flag is on.
		if (getBoolean(dateShow)) {
			buf.append(mCtx.getString(R.string.label_today).toLowerCase());
			// Only the sign is written here. The magnitude goes to formatInterval, so days = 2
			// appends " + " followed by the interval text for 2, and days = 0 leaves just "today".
			final int days = getInt(date);
			if (days > 0) buf.append(" + ");
			if (days < 0) buf.append(" - ");
			if (days != 0) buf.append(UtilsDate.formatInterval(mCtx, days, R.string.label_day, R.string.label_days));
			// The time is appended only under both flags. It follows a space, after any offset.
			if (getBoolean(timeShow)) {
				buf.append(" ");
				// Writes the stored minutes into buf, choosing 24-hour or 12-hour form from the
				// device's DateFormat setting. For example, 480 is formatted as 8:00 AM or 08:00.
				UtilsDate.minutesToLongTimeString(DateFormat.is24HourFormat(mCtx), buf, getInt(time));
			}
		} else {
			buf.append(mCtx.getString(R.string.label_not_set));
		}
		// The full stop closes both branches, so each paragraph ends with it.
		buf.append((".")); 
	}

	/**
	 * Decides visibility from one of two sources, selected by APP_USE_ACAL_VISIBILITY: the
	 * provider's own visible column, or the comma-separated id list under APP_HIDDEN_CALENDARS.
	 */
	public static boolean isCalendarVisible(Context ctx, long id)
	{
		final Prefs prefs = getInstance(ctx);
		// In provider mode the stored hidden list is not consulted at all.
		if (prefs.getBoolean(Prefs.APP_USE_ACAL_VISIBILITY)) {
			ParcelableEntity entity = PICalendarContractUtils.getCalendar(ctx, id);
			// A calendar the provider does not return counts as not visible. Otherwise it is
			// visible only when its visible value equals 1.
			return entity != null && entity.getEntityValues().getAsInteger("visible") == 1; 
		} else {
			final String hiddenCalendars = prefs.getString(Prefs.APP_HIDDEN_CALENDARS);
			// A null or empty list means nothing is hidden. Checking this first also avoids
			// splitting an empty string.
			if (TextUtils.isEmpty(hiddenCalendars)) return true;
			final String[] elements = hiddenCalendars.split(",");
			// The id is compared as its decimal string against the split elements. For example,
			// list "3,7" splits to {"3","7"}, so id 7 gives false and id 5 gives true.
			return ! Utils.arrayContains(elements, "" + id);
		}
	}

}
