/*
 * Singleton over a BasePrefs file holding float ratio settings, one key pair per screen area with
 * L and P suffixes. BasePrefs calls setDefaultsOverride while this object is being built and again
 * after reset(). It seeds float defaults only for keys not yet stored, so getFloat returns them on
 * first run and after a reset, and values the user has saved are kept. The contact, note, task and
 * agenda history keys get no default here, so getFloat returns 0f for them until something is
 * written.
 */
package net.ixsaza.pi3.prefs;

import android.content.Context;

/**
 * Hold and manage ratio preferences.
 */
public class RatioPrefs extends BasePrefs {
	// prefs file
	public static final String RATIO_PREFS_FILE = "net.ixsaza.pi3.RatioPrefs";
	
	// keys
	public static final String APP_XDAY_HOUR_RATIO_L = "appXDayHourRatioL";
	public static final String APP_XDAY_HOUR_RATIO_P = "appXDayHourRatioP";

	public static final String APP_MONTH_DAY_RATIO_L = "appMonthDayRatioL";
	public static final String APP_MONTH_DAY_RATIO_P = "appMonthDayRatioP";

	public static final String APP_MONTH_CALENDAR_RATIO_L = "appMonthCalendarRatioL";
	public static final String APP_MONTH_CALENDAR_RATIO_P = "appMonthCalendarRatioP";
	
	public static final String APP_XDAY_CALENDAR_RATIO_L = "appXDayCalendarRatioL";
	public static final String APP_XDAY_CALENDAR_RATIO_P = "appXDayCalendarRatioP";
	
	public static final String APP_SETTINGS_RATIO_L = "appSettingsRatioL";
	public static final String APP_SETTINGS_RATIO_P = "appSettingsRatioP";
	
	public static final String APP_DS_YEAR_RATIO_L = "appDsYearRatioL";
	public static final String APP_DS_YEAR_RATIO_P = "appDsYearRatioP";
	
	public static final String APP_DS_DATE_RATIO_L = "appDsDateRatioL";
	public static final String APP_DS_DATE_RATIO_P = "appDsDateRatioP";
	
	public static final String APP_DS_TIME_RATIO_L = "appDsTimeRatioL";
	public static final String APP_DS_TIME_RATIO_P = "appDsTimeRatioP";
	
	public static final String APP_CONTACT_RATIO_HISTORY_L = "appContactRatioHistoryL";
	public static final String APP_CONTACT_RATIO_HISTORY_P = "appContactRatioHistoryP";

	public static final String APP_REC_RATIO_L = "appRecRatioL";
	public static final String APP_REC_RATIO_P = "appRecRatioP";
	
	public static final String APP_REC_END_RATIO_L = "appRecEndRatioL";
	public static final String APP_REC_END_RATIO_P = "appRecEndRatioP";
	
	public static final String APP_NOTE_RATIO_HISTORY_L = "appNoteRatioHistoryL";
	public static final String APP_NOTE_RATIO_HISTORY_P = "appNoteRatioHistoryP";
	
	public static final String APP_TASK_RATIO_HISTORY_L = "appTaskRatioHistoryL";
	public static final String APP_TASK_RATIO_HISTORY_P = "appTaskRatioHistoryP";
	
	public static final String APP_AGENDA_RATIO_HISTORY_L = "appAgendaRatioHistoryL";
	public static final String APP_AGENDA_RATIO_HISTORY_P = "appAgendaRatioHistoryP";
	
	// singleton
	static RatioPrefs mSingleton;
	/**
	 * Not synchronized; the first call creates the instance and runs the defaults pass, and later
	 * calls ignore ctx.
	 */
	public static RatioPrefs getInstance(Context ctx) {
		if (mSingleton == null) {
			mSingleton = new RatioPrefs(ctx);
		}
		return mSingleton;
	}
	
	// private constructor
	private RatioPrefs(Context ctx) {
		// The superclass constructor calls setDefaultsOverride before this constructor returns;
		// the override reads only static constants, so it does not depend on instance fields that
		// are not yet set.
		super(ctx, RATIO_PREFS_FILE);
	}

	// public methods
	@Override
	public synchronized void setDefaultsOverride() {
		// set defaults for this particular class
		setDefaultFloat(APP_XDAY_HOUR_RATIO_L, 0.15f);
		// Each call only queues a value into the shared defaults editor when the key is absent;
		// commitDefaults writes the whole batch after this method returns.
		setDefaultFloat(APP_XDAY_HOUR_RATIO_P, 0.1f);
		setDefaultFloat(APP_MONTH_DAY_RATIO_L, 0.7f);
		setDefaultFloat(APP_MONTH_DAY_RATIO_P, 0.75f);
		setDefaultFloat(APP_MONTH_CALENDAR_RATIO_L, 0.22f);
		setDefaultFloat(APP_MONTH_CALENDAR_RATIO_P, 0.2f);
		setDefaultFloat(APP_XDAY_CALENDAR_RATIO_L, 0.22f);
		setDefaultFloat(APP_XDAY_CALENDAR_RATIO_P, 0.2f);
		setDefaultFloat(APP_SETTINGS_RATIO_L, 0.33f);
		setDefaultFloat(APP_SETTINGS_RATIO_P, 1f);
		
		// year, date and time
		setDefaultFloat(APP_DS_YEAR_RATIO_L, 0.5f);
		setDefaultFloat(APP_DS_YEAR_RATIO_P, 0.5f);
		setDefaultFloat(APP_DS_DATE_RATIO_L, 0.6f);
		setDefaultFloat(APP_DS_DATE_RATIO_P, 0.6f);
		setDefaultFloat(APP_DS_TIME_RATIO_L, 0.6f);
		setDefaultFloat(APP_DS_TIME_RATIO_P, 0.6f);
		
		// recurrence
		setDefaultFloat(APP_REC_RATIO_L, 0.7f);
		// Both recurrence screens use the same pair: 0.7 for L and 0.6 for P.
		setDefaultFloat(APP_REC_RATIO_P, 0.6f);
		setDefaultFloat(APP_REC_END_RATIO_L, 0.7f);
		setDefaultFloat(APP_REC_END_RATIO_P, 0.6f);
	}
}
