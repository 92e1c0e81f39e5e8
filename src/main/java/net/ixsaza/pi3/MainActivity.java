/*
 * Serves as the app's single main screen. onCreate builds the whole layout in code: an action bar,
 * a tab bar of views, a tag filter and clipboard strip, and a swipeable container. That container
 * holds a date picker (day and week or month views only), the current main view and an item
 * preview. A view mode plus a day count and a Julian current day choose the main view. setViewMode
 * persists these, pushes the old state onto a history stack that the back key pops, and calls
 * updateViewMode to rebuild the container. Launch and new intents only store pending ids and
 * flags, which onResume acts on once. A debounced content observer and broadcast receivers call
 * dataChanged to refresh the views. The menus, multiselect mode and the toolbar buttons all depend
 * on which of the sort controls, search controls or multiselect is active.
 */
package net.ixsaza.pi3;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.android.Kiwi;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.tapstream.sdk.Config;
import com.tapstream.sdk.Tapstream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import junit.framework.Assert;

import net.ixsaza.pi3.audio.Audio;
import net.ixsaza.pi3.actions.ActionContact;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionMultiselect;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.backup.Backup;
import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.AutoResizeButton;
import net.ixsaza.pi3.controls.ClipTagFilterIndicatorView;
import net.ixsaza.pi3.controls.CurrentDayTracker;
import net.ixsaza.pi3.controls.MultipleViewsScrollContainer;
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.SearchControls;
import net.ixsaza.pi3.controls.ShadowView;
import net.ixsaza.pi3.controls.SortControls;
import net.ixsaza.pi3.controls.TabBarEx;
import net.ixsaza.pi3.controls.drawables.ItemIconDrawable;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.BaseMainView;
import net.ixsaza.pi3.mainview.agenda.MainViewAgenda;
import net.ixsaza.pi3.mainview.calendar.CalendarListView;
import net.ixsaza.pi3.mainview.contact.MainViewContact;
import net.ixsaza.pi3.mainview.editors.ContextEditorActivity;
import net.ixsaza.pi3.mainview.editors.FolderEditorActivity;
import net.ixsaza.pi3.mainview.editors.SmartGroupEditorActivity;
import net.ixsaza.pi3.mainview.editors.TagEditorActivity;
import net.ixsaza.pi3.mainview.month.MainViewMonth;
import net.ixsaza.pi3.mainview.note.MainViewNote;
import net.ixsaza.pi3.mainview.preview.ItemPreviewContainer;
import net.ixsaza.pi3.mainview.task.MainViewTask;
import net.ixsaza.pi3.mainview.xday.MainViewXDay;
import net.ixsaza.pi3.managers.CalendarManagerActivity;
import net.ixsaza.pi3.managers.ContactAccountManagerActivity;
import net.ixsaza.pi3.managers.ContextManagerActivity;
import net.ixsaza.pi3.managers.FolderManagerActivity;
import net.ixsaza.pi3.managers.SmartGroupManagerActivity;
import net.ixsaza.pi3.managers.TagManagerActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.RatioPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.ParcelablePair;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3.widget.trigger.PITriggerWidget;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * The activity passes itself to its bars and popups in several roles: the controller's event
 * handler, the tracker of the current day, the listener for popup menus, the tab listener, and the
 * extra drawer that paints today's date on the calendar tab.
 */
public class MainActivity extends ActivityWithLoader implements CalendarController.EventHandler, CurrentDayTracker, PopupEngine.MenuListener, TabBarEx.ExtraDrawer, TabBarEx.TabListener {
	// Modes
	public static final int MODE_X_DAY 		= 0;
	public static final int MODE_MONTH		= 1;
	public static final int MODE_AGENDA		= 2;
	public static final int MODE_TASK		= 3;
	public static final int MODE_CONTACT	= 4;
	public static final int MODE_NOTE		= 5;

	// Button positions for main mode switcher
	public static final int BUTTON_CALENDAR		= 0;
	/**
	 * Ids 0 to 3 are the main view tabs in mTabBar; ids 4 to 7 are the calendar sub-tabs in
	 * mCalendarTabBar. tabClicked, updateViewButtons and the button lists in onCreate all use
	 * these same ids.
	 */
	public static final int BUTTON_TASK			= 1;
	public static final int BUTTON_CONTACT		= 2;
	public static final int BUTTON_NOTE			= 3;
	public static final int BUTTON_DAY			= 4;
	public static final int BUTTON_WEEK			= 5;
	public static final int BUTTON_MONTH		= 6;
	public static final int BUTTON_AGENDA		= 7;
	
	/**
	 * Count of the button ids above, which run from 0 through 7.
	 */
	public static final int _BUTTONS			= 8;

	// IDs for layout components to allow for relative positioning
	public static final int ID_ACTION_BAR	= 10000;
	/**
	 * These are set with setId on the bars and the tag filter strip so RelativeLayout rules
	 * (BELOW, ABOVE, LEFT_OF) can point at them; in onCreate a computed top or bottom bar id of 0
	 * means no bar sits on that edge.
	 */
	public static final int ID_TAG_FILTER	= 10001;
	public static final int ID_TAB_BAR		= 10002;
	
	// Tag filter treatment
	public static final int TAG_FILTER_MODE_OR	 = 0;
	/**
	 * A tag filter's mode is read from the preference named by the filter key plus
	 * TAG_FILTER_MODE_SUFFIX and is handed to MainActivityUtils.filterByTags with the tag list.
	 */
	public static final int TAG_FILTER_MODE_AND	 = 1;
	public static final int TAG_FILTER_MODE_NOT	 = 2;
	
	/**
	 * Indexed by the mode value, so the OR, AND and NOT modes (0, 1 and 2) pick the first, second
	 * and third label.
	 */
	public static final int[] TAG_FILTER_MODE_LABELS	 = { R.string.label_filter_or, R.string.label_filter_and, R.string.label_filter_not };

	/**
	 * For a filter key K, updateTagFilter reads the tag ids from preference K and the mode from
	 * preference K + "Mode".
	 */
	public static final String TAG_FILTER_MODE_SUFFIX		 = "Mode";
	
	// Layout variables
    int					  mNumDays;
    
    /**
     * Set when an intent asked for a given date; onResume then skips the reset to the default view
     * and clears the flag, but only inside the branch taken after a 30-minute absence.
     */
    private boolean		 mOpenedWithParam;
    /**
     * Set on back key down; onKeyUp acts on back only when this is set, so a key up whose down
     * went to another window does nothing.
     */
    boolean				 mBackPushed;
    /**
     * Time of the last "press back again to exit" toast; a second unhandled back within 1500 ms of
     * it lets the activity leave.
     */
    long				 mBackToastShown;

    /**
     * One of the MODE_ values. MODE_X_DAY covers both the day view (mNumDays 1) and the week view
     * (mNumDays 7), which is how updateViewButtons and isChecked tell them apart.
     */
    int					 mViewMode;
	/**
	 * The most recent calendar mode; tabs and intents that return to the calendar from tasks,
	 * contacts or notes use it, and setViewMode updates it only for calendar modes.
	 */
	int					 mLastCalendarMode;
	/**
	 * Julian day number that the date views show; it is persisted as "appCurrentDay1" together
	 * with the flag that says whether it was today.
	 */
	int					 mCurrentDay;
    Prefs				 mPrefs;
	RatioPrefs 			 mRatioPrefs;

    CalendarController	 mController;
    public Handler		 mHandler;
    public View			 mContentView;
    /**
     * Stack of earlier (mode, day count, day) states: setViewMode pushes the state it leaves, and
     * the back key pops it. It is saved and restored through the instance state bundle.
     */
    ArrayList<MainActivityUtils.ViewHistoryElement> mHistory;
    
    AutoResizeButton	  mCurrentFilter;
    LinearLayout 	   	  mCurrentFilterContainer;
    ClipTagFilterIndicatorView mTagFilterIndicator;

    /**
     * Children are, in order: the date picker wrapper (X-day and month modes only), the main view,
     * then the preview wrapper. mVisibleIndex tracks the displayed child.
     */
    MultipleViewsScrollContainer mMainViewContainer;
    RelativeLayout 		 mCalendarContainer;
    ItemPreviewContainer mItemPreview;
    RelativeLayout 		 mPreviewContainer;
    /**
     * Date picker placed beside the main view; doGoToDate sets its selection and shows it, and
     * tapping a day returns to the main view.
     */
    CalendarListView  	 mCalendarView;
    BaseMainView  		 mMainView;
    RelativeLayout	     mMainLayout;
    ActionBarEx			 mActionBar;
    TabBarEx			 mTabBar;
    /**
     * The day, week, month and agenda switcher; in calendar modes updateViewButtons makes it the
     * action bar's filler control, and its length is set in the action bar's onMeasure.
     */
    TabBarEx			 mCalendarTabBar;
    
    TextView		  	 mMultiselectStatus;
    
	/**
	 * Non-null only while their full-screen popup is open. While either is set, initMainMenu and
	 * itemSelected hand the menu to it, and the dismiss runnable sets it back to null.
	 */
	SortControls		mSortControls;
	SearchControls		mSearchControls;
	/**
	 * Width left for the filler control, worked out in the action bar's onMeasure and read by
	 * mCurrentFilterContainer's onMeasure.
	 */
	int					 mActionBarWidth;

	// Tag filter
    ArrayList<Long>		 mTagFilter;
    int					 mTagFilterMode;
	/**
	 * Entries passed as they are to the tag filter indicator by updateClipboard; saved and
	 * restored with the instance state.
	 */
	ArrayList<ParcelablePair<Boolean, String>> mClipboard;

	// Multiselect
    boolean				mMultiselect;
	/**
	 * Each entry pairs a model's class name with its unique id; toggleMultiselect adds or removes
	 * entries, and countMultiselectItemTypes groups them by class name.
	 */
	ArrayList<ParcelablePair<String, String>> mMultiselectedItems;

	// Request passthrough
    private long		 mViewEventId = -1;
    /**
     * Pending requests from the launch intent. The parse methods fill them and onResume handles at
     * most one, then sets it back to -1, false or null so a later resume does not repeat it.
     */
    private long		 mViewTaskId = -1;
	private ModelTask.TaskFilter mTaskFilter = null;
    private ModelTask.TaskFilter mEditTaskFilter = null;
    private long		 mEditTaskId = -1;
    private boolean      mNewEvent = false;
    private boolean      mNewItem = false;
	/**
	 * An event is opened in onResume only when mViewEventId and both of these times differ from
	 * -1.
	 */
	private long		 mIntentEventStartMillis = -1;
	private long		 mIntentEventEndMillis = -1;

	ModelLoader mModelLoader;

	/**
	 * Index of the child shown first: updateViewMode sets it to 1 when the date picker is inserted
	 * in front, otherwise 0. onViewSwitched keeps it current, and initMainMenu compares that child
	 * with mMainView.
	 */
	int mVisibleIndex;
    ContentResolver mContentResolver;

	/**
	 * Message code for the debounced refresh that mBroadcastHandler turns into dataChanged.
	 */
	public static final int UPDATE_BROADCAST_MSG = 1;
	/**
	 * 30 minutes, which is 1,800,000 ms; onResume after a longer gap since the last pause applies
	 * the default view and "switch to today" preferences.
	 */
	public static final long TREAT_AS_STARTUP_DELAY = DateUtils.MINUTE_IN_MILLIS * 30;

	// Status receivers for the importer and sync services
	BroadcastReceiver mImportStatusReceiver = MainActivityUtils.getImportStatusReceiver(this);
	/**
	 * Both are registered in onResume with the importer's or the sync service's report actions and
	 * unregistered in onPause.
	 */
	BroadcastReceiver mSyncStatusReceiver = MainActivityUtils.getSyncStatusReceiver(this);

	/** Handles incoming messages */
	
	private final Handler mBroadcastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Other message codes are ignored; only the refresh message reaches dataChanged.
			if (msg.what == UPDATE_BROADCAST_MSG)
				dataChanged();
		}
	};

	/**
	 * Debounces change notifications. Each change drops any pending refresh message and posts a
	 * new one 350 ms later, so a burst collapses into one dataChanged. For example, changes at 0,
	 * 100 and 200 ms give a single refresh at about 550 ms.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
		    // Returning true also passes on changes caused by this app, so the app's own edits
		    // refresh the views.
		    return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			if (mBroadcastHandler.hasMessages(UPDATE_BROADCAST_MSG))
			    mBroadcastHandler.removeMessages(UPDATE_BROADCAST_MSG);
			Message msg = mBroadcastHandler.obtainMessage(UPDATE_BROADCAST_MSG);
			mBroadcastHandler.sendMessageDelayed(msg, 350);
		}
	};

	/**
	 * Unlike the content observer, this refreshes at once on each provider data change broadcast,
	 * with no debounce.
	 */
	BroadcastReceiver mPIDataChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			dataChanged();
		}
	};

	/**
	 * Released in onDestroyMainActivity when it is non-null.
	 */
	public LicenseChecker mChecker;
	public LicenseCheckerCallback mLicenseCheckerCallback;	
	/**
	 * addOptionalButtons replaces this each time it rebuilds the toolbar, first cancelling any
	 * animation on the old button; mSyncInProgress sits beside it for sync status.
	 */
	public ActionBarEx.BarButton mSyncButton;
	public boolean mSyncInProgress;

	/**
	 * True for the three modes that show a date picker or calendar tabs: X-day (day or week),
	 * month and agenda.
	 */
	public static boolean isCalendarMode(int mode) {
		return mode == MODE_X_DAY || mode == MODE_MONTH || mode == MODE_AGENDA;
	}

	public Prefs getPrefs() {
		return mPrefs;
	}

	public RatioPrefs getRatioPrefs() {
		return mRatioPrefs;
	}
	
	public View getPopupWrapper() {
		return mContentView;
	}
	
	public ActionBarEx getActionBarEx() {
		return mActionBar;
	}
	
	public TabBarEx getTabBarEx() {
		return mTabBar;
	}
	
	public SearchControls getSearchControls() {
		return mSearchControls;
	}

	public ModelLoader getLoader() {
		return mModelLoader;
	}

	public int getNumDays() {
		return mNumDays;
	}

	/**
	 * Returns true only when the value changed. It neither persists the count nor rebuilds the
	 * view; that happens only through setViewMode.
	 */
	public boolean setNumDays(int value) {
		boolean result = false;

		if (mNumDays != value) {
			mNumDays = value;
			result = true;
		}
		return result;
	}
	
	public CalendarController getController() {
		return mController;
	}
	
	public BaseMainView getMainView() {
		return mMainView;
	}
	
	/**
	 * Returns the activity's own list object, which updateTagFilter replaces, so a caller holding
	 * it keeps the old filter after a view change.
	 */
	public ArrayList<Long> getTagFilter() {
		return mTagFilter;
	}
	
	public int getTagFilterMode() {
		return mTagFilterMode;
	}
	
	public ArrayList<ParcelablePair<Boolean, String>> getClipboard() {
		return mClipboard;
	}
	
	public boolean isMultiselect() {
		return mMultiselect;
	}
	
	public ArrayList<ParcelablePair<String, String>> getMultiselectedItems() {
		return mMultiselectedItems;
	}
	
	/**
	 * Order matters here: the theme is set before any view is built, and requestWindowFeature runs
	 * before setContentView, as Android requires window features to be requested before content is
	 * added.
	 */
	private void onCreateMainActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tracker is created only on a fresh launch, not when the activity is recreated from
		// saved state.
		if (savedInstanceState == null) {
			
	        Config config = new Config();
	        config.setInstallEventName("pia-full-install");
	        config.setOpenEventName("pia-full-open");
	        Tapstream.create(getApplication(), "YOUR_TAPSTREAM_ACCOUNT", "YOUR_TAPSTREAM_SECRET", config);
		}
        
		Utils.initLocale(this);

        // Replaces the default uncaught exception handler for every thread in the process, not
        // only this activity's.
        Thread.setDefaultUncaughtExceptionHandler(new Utils.CustomExceptionHandler());

        mPrefs = Prefs.getInstance(this);
        mRatioPrefs = RatioPrefs.getInstance(this);
        mController = CalendarController.getInstance(this);
        mHandler = new Handler();
    	mContentResolver = getContentResolver();
    	
    	ThemePrefs theme = ThemePrefs.getInstance(this);

    	// Set app theme for standard-style views
		if (mPrefs.getBoolean("appDarkBgFix")) {
			// Alternative theme fix: always set dark background theme
	    	if (Utils.isAPI(14) && !Utils.isKindle()) {
	    		setTheme(android.R.style.Theme_DeviceDefault);			
	    	} else if (Utils.isAPI(11)) {
	    		setTheme(android.R.style.Theme_Holo);			
	    	} else {
	    		setTheme(android.R.style.Theme_Black);					    		
	    	}
		} else {
			// Full theme support; switch between light and dark
	    	if (Utils.isAPI(14) && !Utils.isKindle()) {
	    		setTheme(theme.isLight() ? android.R.style.Theme_DeviceDefault_Light : android.R.style.Theme_DeviceDefault);			
	    	} else if (Utils.isAPI(11)) {
	    		setTheme(theme.isLight() ? android.R.style.Theme_Holo_Light : android.R.style.Theme_Holo);			
	    	} else {
	    		setTheme(theme.isLight() ? android.R.style.Theme_Light : android.R.style.Theme_Black);					    		
	    	}
		}

    	// The loader's background thread starts in onResume and stops in onPause, so models load
    	// only while the activity is in the foreground.
    	mModelLoader = new ModelLoader(this);
        
        // This is the date picker placed beside the main view; a tapped day becomes the current
        // day and the container flings back to the main view.
        mCalendarView = new CalendarListView(this, this, false, 1) {
    		@Override
    		public void onDayTapped(int julianDay) {
       			switchCurrentDay(julianDay);
       			mMainViewContainer.doManualFling(true);
    		}
    	};    
    	// This picker is created once per activity; updateViewMode puts its wrapper into the
    	// container again on every mode change.
    	mCalendarView.getBoxLines().set(false, false, true, false);
    	
        // Add navigation assist to calendar view
        NavAssistView calendarNav = new NavAssistView(this);
        calendarNav.setTexts(null, getString(R.string.label_calendar), getString(R.string.label_back));
        // appendToView returns the wrapping layout. That wrapper, not the picker, goes into the
        // container and is measured and shown or hidden.
        mCalendarContainer = calendarNav.appendToView(mCalendarView, true);
        
        // Insert preview wrapper
        mItemPreview = new ItemPreviewContainer(this);
        mItemPreview.setFullScreen(true);
        
        // Add navigation assist to preview view
        NavAssistView previewNav = new NavAssistView(this);
        previewNav.setTexts(getString(R.string.label_back), getString(R.string.label_preview), null);
        mPreviewContainer = previewNav.appendToView(mItemPreview, true);
        
        // Restore minimized instance state
        if (savedInstanceState != null) {
        	// Restores the history, the multiselect state and the clipboard saved by
        	// onSaveInstanceState; the view mode and day come from preferences further down.
        	mHistory = savedInstanceState.getParcelableArrayList("viewHistory");
        	mMultiselect = savedInstanceState.getBoolean("multiselect");
        	mMultiselectedItems = savedInstanceState.getParcelableArrayList("multiselectedItems");
        	mClipboard = savedInstanceState.getParcelableArrayList("clipboard");
        	
        	// Refresh the toolbar state after restoring
        	mHandler.post(new Runnable() {
        		@Override public void run() {
                	// Posted so it runs after onCreate has built the action bar; with
                	// "backupOnToolbar" set it asks Sync to remove the sync button again.
                	if (mPrefs.getBoolean("backupOnToolbar")) {
                		Sync.removeSyncButton(MainActivity.this);
                	}
        		}
    		});
        } else {
        	// Fresh start: empty history, no selection, empty clipboard, and recurring backups
        	// scheduled.
        	mHistory = new ArrayList<MainActivityUtils.ViewHistoryElement>();

            // Start recurring backups
           	Backup.reschedule(this);
        	
    		mMultiselect = false;
    		mMultiselectedItems = new ArrayList<ParcelablePair<String,String>>();
    		mClipboard = new ArrayList<ParcelablePair<Boolean, String>>();
    		
    		Intent launchIntent = getIntent();
    		// The "startup" extra defaults to true; onThemeChanged relaunches with it set to false
    		// so a restart for a new theme skips the startup work below. A null intent counts as
    		// not a startup.
    		boolean startup = launchIntent != null ? launchIntent.getBooleanExtra("startup", true) : false;
    		
        	// Reset the last usage time if specified
	        if (startup) {
	        	// Setting the last usage time to 0 makes onResume see a gap far above 30 minutes,
	        	// so the default view and "switch to today" preferences take effect.
	        	mPrefs.setLong("appLastUsageTime", 0);

	    		// Re-sync provider & launch autosync/maintenance threads
			    Sync.triggerSync(MainActivity.this, "account_type!=0");
			    // Broadcast in the app's own action namespace; it runs only on a startup launch.
			    sendBroadcast(new Intent("net.ixsaza.pi3.ACTION_DO_MAINTENANCE"));
	        }
        }
        
        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Restore persisted state
        mViewMode = mPrefs.getInt("appViewMode");
        // The view mode, day count, last calendar mode and current day all come from preferences,
        // which setViewMode and setCurrentDay keep up to date.
        mNumDays = mPrefs.getInt("appNumDays");
		mLastCalendarMode = mPrefs.getInt("appLastCalendarMode");
 		mCurrentDay = mPrefs.getInt("appCurrentDay1");
 		
 		// If the persisted date was today but the day has rolled over since, switch to today
 		int todayJulianDay = UtilsDate.getTodayJulianDay();
        // Example: the day saved yesterday was today then; today's Julian day is now one higher,
        // so the current day moves forward to today.
        if (mPrefs.getBoolean("appCurrentDateWasToday") && mCurrentDay != todayJulianDay) {
        	mCurrentDay = todayJulianDay;
        }
        
		// May be set just below from a "taskFilter" extra; updateViewMode applies it once to the
		// new task view and clears it.
		mTaskFilter = null;
		
        // Handle view actions if appropriate
        if (savedInstanceState == null) {
	        // Intents are parsed only on a fresh creation; after recreation they were already
	        // handled, and onNewIntent handles later ones.
	        String action = getIntent().getAction();
	        
	        if (Intent.ACTION_VIEW.equals(action)) {
	        	// Besides returning a time, parseViewAction fills the pending event or task id
	        	// that onResume opens.
	        	long time = parseViewAction(getIntent());
	        	
	        	// If a date was in the action, jump to the last calendar view
	        	if (time != -1) {
	        		// An event or time URI gives a time, so the last calendar mode is shown on
	        		// that day and mOpenedWithParam keeps onResume from resetting the view.
	        		mCurrentDay = UtilsDate.getJulianDay(time);
	        		mViewMode = mLastCalendarMode;
		        	mOpenedWithParam = true;
	        	} else {
	        		// Possible task view action
	                final Intent intent = getIntent();
	        		// No time came out of the URI (a task URI, another URI, or none), so the task
	        		// view is shown, with an optional filter from the "taskFilter" extra.
	        		mViewMode = MODE_TASK;
	                if (intent.hasExtra("taskFilter")) {
	                	mTaskFilter = new ModelTask.TaskFilter(intent.getStringExtra("taskFilter"));
	                }
	        	}
	        } else if (Intent.ACTION_EDIT.equals(action)) {
	        	// An edit URI on an event gives its start time; task and new-item edits set
	        	// pending fields that onResume acts on.
	        	long time = parseEditAction(getIntent());
	        	
	        	// If a date was in the action, jump to the last calendar view
	        	if (time != -1) {
	        		mCurrentDay = UtilsDate.getJulianDay(time);
	        		mViewMode = mLastCalendarMode;
		        	mOpenedWithParam = true;
	        	}
	        } else if (Intent.ACTION_MAIN.equals(action)) {
	        	// Widget launches carry a data URI that picks a view or a new item; the switch is
	        	// posted with a delay.
	        	parseMainAction(getIntent());
	        } else {
	        	// Any other action, including share intents, is tried as a way to create a task.
	        	processSendActions(getIntent());
	        }
        }
        
        // Make main relative layout for the view
        mMainLayout = new RelativeLayout(this);

        // Wrap for popup support
        mContentView = PopupEngine.wrapContentView(mMainLayout);        
        // The wrapper is the content view so PopupEngine can lay popups over the whole screen;
        // getPopupWrapper and getContainerFromWrapper both use it.
        setContentView(mContentView);
        
        // Initialize action bar
        boolean landscape = Utils.isLandscape(this);
        boolean tablet = Utils.isTablet(this);
        // The action bar sits on top when "abActionBarPos" is 0. A "abViewSelectorPos" of 2 puts
        // the view selector in the menu, and 1 puts the tab bar at the bottom.
        boolean actionOnTop = mPrefs.getInt("abActionBarPos") == 0;
        boolean tabOnMenu = mPrefs.getInt("abViewSelectorPos") == 2;
        // With the selector in the menu, the tab bar's position follows the action bar (true when
        // the action bar is on top); the tab bar is shrunk to size 0 later anyway.
        boolean tabOnBottom = tabOnMenu ? actionOnTop : (mPrefs.getInt("abViewSelectorPos") == 1);
        boolean labelVisible = mPrefs.getBoolean("abShowViewName");
        boolean iconVisible = true;
      
        // Initialize view buttons (dependent on prefs)
    	ArrayList<TabBarEx.TabButtonInfo> modes = new ArrayList<TabBarEx.TabButtonInfo>();

 		// Tabs are added only for views enabled in preferences, in the order calendar, tasks,
 		// contacts, notes, so a disabled view has no button and getButton returns null for it.
 		if (mPrefs.getBoolean("abViewCalendar")) {
 			modes.add(new TabBarEx.TabButtonInfo(this, BUTTON_CALENDAR, iconVisible ? R.drawable.btn_calendar : 0, labelVisible ? R.string.label_calendar : 0));
		}
		
		if (mPrefs.getBoolean("abViewTasks")) {
 			modes.add(new TabBarEx.TabButtonInfo(this, BUTTON_TASK, iconVisible ? R.drawable.btn_tasks : 0, labelVisible ? R.string.label_tasks : 0));
		}

		if (mPrefs.getBoolean("abViewContacts")) {
			modes.add(new TabBarEx.TabButtonInfo(this, BUTTON_CONTACT, iconVisible ? R.drawable.btn_contacts : 0, labelVisible ? R.string.label_contacts : 0));
		}
		
		if (mPrefs.getBoolean("abViewNotes")) {
			modes.add(new TabBarEx.TabButtonInfo(this, BUTTON_NOTE, iconVisible ? R.drawable.btn_notes : 0, labelVisible ? R.string.label_notes : 0));
		}

		// Parsed as (more than one tab and selector not in menu) ? menu position check : true. So
		// with one tab, or with the selector in the menu, the menu icon stays on the action bar.
		final boolean showMenuIcon = modes.size() > 1 && !tabOnMenu ? mPrefs.getInt("abMenuPos") == 0 : true;
		
		// Set up bar arrangement
		int idTopBar = actionOnTop ? ID_ACTION_BAR : landscape ? 0 : ID_TAB_BAR;
		int idBottomBar = tabOnBottom ? (landscape ? 0 : ID_TAB_BAR) : ID_ACTION_BAR;
		
		// Three layouts: a full-width strip at the top, a full-width strip at the bottom, and a
		// right-hand column that spans the height.
		RelativeLayout.LayoutParams runParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		runParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		if (landscape && !showMenuIcon) {
			// In landscape mode, left bar needs to sit to the left of tab bar since that's on the
			// right
			leftParams.addRule(RelativeLayout.LEFT_OF, ID_TAB_BAR);
		}
		
		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT); 
		// The right column starts just under a top action bar or ends just above a bottom one, and
		// also reaches the parent's top or bottom edge depending on the rules below.
		rightParams.addRule(actionOnTop ? RelativeLayout.BELOW : RelativeLayout.ABOVE, ID_ACTION_BAR);
		if (!showMenuIcon) {
			rightParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		if (!actionOnTop) {
			rightParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		// A subclass so it can build the menu lazily and size its filler. It receives mContentView
		// so its popups use the same wrapper.
		mActionBar = new ActionBarEx(this, mContentView, actionOnTop, this) {
			// Build the main menu when it is about to be shown
			@Override
			protected void menuWillShow() {
				initMainMenu();
			}

			// The filler gets the width left after the tab bar beside it and the three optional
			// buttons and the menu, 44 scaled each; the calendar sub-tabs take at most 4 x 64
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// Only a bottom action bar in landscape without the menu icon sits beside the tab
				// bar, so only then is the tab bar width subtracted.
				int tabBarSize = !actionOnTop && landscape && !showMenuIcon ? mTabBar.getSize() : 0;
				// Example: with width 480, no tab bar, the menu icon shown, and Utils.scale(this,
				// 44) returning 66, this gives 480 - 4 x 66 = 216. If Utils.scale(this, 64)
				// returns 96, the calendar tab bar gets min(384, 216) = 216.
				mActionBarWidth = MeasureSpec.getSize(widthMeasureSpec) - tabBarSize - (showMenuIcon ? 4 : 3) * Utils.scale(MainActivity.this, 44);
				if (mCalendarTabBar != null) {
					mCalendarTabBar.setLength(Math.min(4 * Utils.scale(MainActivity.this, 64), mActionBarWidth));
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		};
	    if (!showMenuIcon) {
	    	mActionBar.hideMenu();
	    }

	    // Evenly spaced buttons only on portrait phones; tablets and landscape keep their natural
	    // widths.
	    mActionBar.setEvenButtons(!landscape && !tablet);
 	
    	// The action bar takes either the top strip or the bottom strip; the tab bar's layout is
    	// chosen next from the remaining options.
    	mActionBar.setLayoutParams(actionOnTop ? runParams : leftParams);
		mActionBar.setId(ID_ACTION_BAR);
		
		// Landscape puts the tab bar in the right column; otherwise it goes to the bottom or the
		// top depending on tabOnBottom.
		mTabBar = new TabBarEx(this, mContentView, this, this, 
							 landscape ? TabBarEx.Position.RIGHT : tabOnBottom ? TabBarEx.Position.BOTTOM : TabBarEx.Position.TOP) {
			// Build the main menu when it is about to be shown
			@Override
			protected void menuWillShow() {
				initMainMenu();
			}
		};
    	// These layout objects may be shared with the action bar (for example leftParams when both
    	// sit at the bottom). The tab bar gets size 0 in the cases where that sharing happens
    	// below.
    	mTabBar.setLayoutParams(landscape ? rightParams : tabOnBottom ? leftParams : runParams);
		mTabBar.setId(ID_TAB_BAR);
		
		// Only one bar shows a menu button; initMainMenu and the hardware menu key pick whichever
		// bar's menu is visible.
		if (showMenuIcon) {
			// Menu is on the action bar
			mTabBar.getMenu().setVisibility(View.GONE);
		}

		mTabBar.setButtons(modes);
	    
        // Set up click handler for date selection by calendar
    	TabBarEx.TabButton calendarButton = mTabBar.getButton(BUTTON_CALENDAR);
    	// One listener is shared by the calendar tab and all four calendar sub-tabs, so a long
    	// press on any of them opens the date selector.
    	View.OnLongClickListener dateSelectorListener = new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				doGoToDate();
				return true;
			}};
			
    	// The calendar tab exists only when "abViewCalendar" is set; drawTabButton paints today's
    	// date on it.
    	if (calendarButton != null) {
    	 	calendarButton.setOnLongClickListener(dateSelectorListener);
    	 	calendarButton.setExtraDrawer(this);
    	}
    		
	    // If there is only one tab or the selector is in the menu, hide the tab bar
	    if (modes.size() <= 1 || tabOnMenu) {
	    	// Size 0 keeps the bar in the layout, so rules that name ID_TAB_BAR still resolve,
	    	// while it takes no space.
	    	mTabBar.setSize(0);
	    } else if (!labelVisible && !landscape) {
	    	// Switch to icons only
	    	mTabBar.setNoText();
	    }
	    
        // The bars are added before the container and strip that refer to their ids.
        mMainLayout.addView(mActionBar);
        mMainLayout.addView(mTabBar);
    	
        // Set up calendar view switcher toolbar
		mCalendarTabBar = new TabBarEx(this, mContentView, this, this, 
				   actionOnTop ? TabBarEx.Position.TOP : TabBarEx.Position.BOTTOM);
		// The calendar sub-tabs show icons only, with label 0.
		TabBarEx.TabButtonInfo[] calendarModes = 
		{
			new TabBarEx.TabButtonInfo(this, BUTTON_DAY,	 R.drawable.btn_day,   0),
			new TabBarEx.TabButtonInfo(this, BUTTON_WEEK, R.drawable.btn_week,  0),
			new TabBarEx.TabButtonInfo(this, BUTTON_MONTH, R.drawable.btn_month, 0),
			new TabBarEx.TabButtonInfo(this, BUTTON_AGENDA, R.drawable.btn_agenda, 0)
		};

		mCalendarTabBar.setButtons(calendarModes);

		int[] idCalendarButtons = { BUTTON_DAY, BUTTON_WEEK, BUTTON_MONTH, BUTTON_AGENDA };
		
		// All four sub-tabs were just added, so getButton finds each one here.
		for (int button : idCalendarButtons) {
			TabBarEx.TabButton tb = mCalendarTabBar.getButton(button);
			tb.setOnLongClickListener(dateSelectorListener);
		}

		// No menu on this bar; just a simple switcher
		mCalendarTabBar.getMenu().setVisibility(View.GONE);
		// Its thickness matches the action bar's button size because it is shown inside the action
		// bar as the filler.
		mCalendarTabBar.setSize(mActionBar.MIN_BUTTON_SIZE);
		
		// This is the filler for non-calendar modes. It takes the width the action bar leaves it
		// (mActionBarWidth), and its height is fixed to the action bar button size.
		mCurrentFilterContainer = new LinearLayout(this) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// Lie about our width; better to have plenty of space for text vertically and chop
				// it off horizontally
				super.onMeasure(MeasureSpec.makeMeasureSpec(mActionBarWidth, MeasureSpec.EXACTLY),
							  MeasureSpec.makeMeasureSpec(mActionBar.MIN_BUTTON_SIZE, MeasureSpec.EXACTLY));				
			}
	   };

	   // "You are here" indicator for the current filter
	   mCurrentFilter = new AutoResizeButton(this);
	   
	   mCurrentFilter.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	   mCurrentFilter.setBackgroundDrawable(theme.getButtonBg());
	   mCurrentFilter.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	   // The text shrinks from 26 down to 14 (both scaled) before the end is cut off with an
	   // ellipsis.
	   mCurrentFilter.setMaxTextSize(Utils.scale(this, 26));
	   mCurrentFilter.setMinTextSize(Utils.scale(this, 14));
	   mCurrentFilter.setSingleLine();
	   mCurrentFilter.setEllipsize(TextUtils.TruncateAt.END);
	   mCurrentFilter.setPadding(Utils.scale(this, 8), 0, Utils.scale(this, 8), 0);
	   // Tapping the filter label opens the tag manager in mode 1 for the current view's key.
	   // Request 115 comes back through onActivityResultMainActivity, which calls updateTagFilter.
	   mCurrentFilter.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
		   		// Open the tag filter for the current view; contacts have none
				if (mMainView.getTagFilterKey() == null) return;
				Intent intent = new Intent(MainActivity.this, TagManagerActivity.class);
				intent.putExtra("mode", 1);
				intent.putExtra("key", mMainView.getTagFilterKey());
				startActivityForResult(intent, 115);
		   }});
		   
	   mCurrentFilterContainer.addView(mCurrentFilter);
	   
	   mTagFilterIndicator = new ClipTagFilterIndicatorView(this);
	   // In landscape the strip is a column to the left of the tab bar, starting under the top bar
	   // if there is one. In portrait it is a row directly above the bottom bar, and idBottomBar
	   // is never 0 in portrait.
	   RelativeLayout.LayoutParams searchParams = new RelativeLayout.LayoutParams(landscape ?  LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT, 
			   																  landscape ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT);

	   if (landscape) {
		   if (idTopBar != 0) {
			   searchParams.addRule(RelativeLayout.BELOW, idTopBar);
		   } else {
			   searchParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		   }
		   searchParams.addRule(RelativeLayout.LEFT_OF, ID_TAB_BAR);
	   } else {
		   searchParams.addRule(RelativeLayout.ABOVE, idBottomBar);
	   }

	   mTagFilterIndicator.setLayoutParams(searchParams);
	   mTagFilterIndicator.setId(ID_TAG_FILTER);
	   
	   mMainLayout.addView(mTagFilterIndicator);

	   // Create main view container
	   mMainViewContainer = new MultipleViewsScrollContainer(this) {
	    	@Override
	    	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    		// The main view fills the container; make sure it never pads out of its scrollview
	    		// (or the preview can disappear)
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

	    		int permittedWidth = widthSize;
	    		int permittedHeight = heightSize;
	    		int noLimit = MeasureSpec.EXACTLY;
	    		
	            // The calendar picker and the preview are measured to the container's size, as the
	            // main view is. The container then takes the largest child, clipped to its own spec
	            // by resolveSize.
	            mCalendarContainer.measure(MeasureSpec.makeMeasureSpec(permittedWidth, noLimit), MeasureSpec.makeMeasureSpec(permittedHeight, noLimit));
	            mPreviewContainer.measure(MeasureSpec.makeMeasureSpec(widthSize, noLimit), MeasureSpec.makeMeasureSpec(heightSize, noLimit));

	            int width = 0;
	            int height = 0;
	    		// The container's size is the largest width and height among its children, limited
	    		// by its own specs through resolveSize.
	    		for (int i = getChildCount() - 1; i >= 0; i--) {
	    			View v = getChildAt(i);
    				width = Math.max(width, v.getMeasuredWidth());
    				height = Math.max(height, v.getMeasuredHeight());
	    		}
	    		
	    		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
	    							 resolveSize(height, heightMeasureSpec));
	    	}

	    	// Keeps the visible index current; swiping is on only away from the main view
	    	@Override
	    	protected void onViewSwitched(int index) {
	    		super.onViewSwitched(index);
	    		// The main view's index in the container depends on the mode, so this stored index
	    		// is what initMainMenu uses to check whether the main view is displayed.
	    		mVisibleIndex = index;
	    		// Swiping is off while the main view shows and on while the picker or preview
	    		// shows, so the user can swipe back from either.
	    		setSwipeEnabled(getChildAt(index) != mMainView);
	    		updateViewButtons();
	    	}
	   };

	   // The container fills the space under the top bar (or from the parent's top edge). In
	   // landscape it sits left of the tag strip and above a bottom action bar; in portrait it
	   // sits above the tag strip, which itself sits above the bottom bar.
	   RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	   if (idTopBar != 0) {
		   containerParams.addRule(RelativeLayout.BELOW, idTopBar);
	   } else {
		   containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	   }

	   containerParams.addRule(landscape ? RelativeLayout.LEFT_OF : RelativeLayout.ABOVE, ID_TAG_FILTER);
	   if (landscape && idBottomBar != 0) {
		   containerParams.addRule(RelativeLayout.ABOVE, idBottomBar);
	   }
		
	   mMainViewContainer.setLayoutParams(containerParams);
	   mMainViewContainer.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
	   mMainViewContainer.setSwipeEnabled(false);

	   mMainLayout.addView(mMainViewContainer);

	   // Set up initial views
	   initViewButtons();
	   updateViewMode();

	   // Show one-time startup messages
	   if (savedInstanceState == null) {
		   // The else-if chain shows at most one message per fresh launch, each 1 s later. Each
		   // flag is stored before its message is shown, so every message appears only once:
		   // welcome on the first launch, then the widget notice (API 11 and up, when the widget
		   // package is missing), the trigger widget notice, and the email subscription notice.
		   if (mPrefs.getLong("appFirstLaunchTime") == 0) {
			   mPrefs.setLong("appFirstLaunchTime", System.currentTimeMillis());
			   mHandler.postDelayed(MainActivityUtils.getWelcomeMessageRunnable(MainActivity.this), 1000);
		   } else if (!mPrefs.getBoolean("appWidget") && Utils.isAPI(11)) {
			   mPrefs.setBoolean("appWidget", true);
			   
			   if (!Utils.isAppInstalled(MainActivity.this, "net.ixsaza.pi3widget")) {
				   mHandler.postDelayed(MainActivityUtils.getWidgetMessageRunnable(MainActivity.this), 1000);					   
			   }
			   
		   } else if (!mPrefs.getBoolean("appTriggerWidget")) {   
			   mPrefs.setBoolean("appTriggerWidget", true);
			   mHandler.postDelayed(MainActivityUtils.getTriggerWidgetMessageRunnable(MainActivity.this), 1000);
			   
		   } else if (!mPrefs.getBoolean("appEmailSubscription")) {   
			   mPrefs.setBoolean("appEmailSubscription", true);
			   mHandler.postDelayed(MainActivityUtils.getEmailSubscriptionMessageRunnable(MainActivity.this), 1000);
		   }
	   }
	   
	   // Check for beta expiration and licensing
    	MainActivityUtils.checkBetaExpiration(this);
	    // Runs on every creation, including recreation after rotation.
	    MainActivityUtils.checkPlayLicensing(this);
		
		// Initialize search on rotate if appropriate
	   if (savedInstanceState != null && savedInstanceState.containsKey("searchText")) {
		   // Search text saved by onSaveInstanceState is put back by reopening the search popup
		   // 100 ms later, after layout has had a chance to run.
		   final String searchText = savedInstanceState.getString("searchText");
	       mHandler.postDelayed(new Runnable() { public void run() {
	    	   doSearch(searchText);
		   }}, 100);
	   }
		
		// Add shadows for smoother column separation
	    ShadowView sv = new ShadowView(this, actionOnTop ? ShadowView.Direction.TOP_TO_BOTTOM : ShadowView.Direction.BOTTOM_TO_TOP);
   		// One shadow is placed against the action bar and one against the tab bar, pointing away
   		// from each bar's edge.
   		sv.setupRelativeLayoutParams(mActionBar.getId());
   		mMainLayout.addView(sv);

   		sv = new ShadowView(this, landscape ? ShadowView.Direction.RIGHT_TO_LEFT : tabOnBottom ? ShadowView.Direction.BOTTOM_TO_TOP : ShadowView.Direction.TOP_TO_BOTTOM);
   		sv.setupRelativeLayoutParams(mTabBar.getId());
   		mMainLayout.addView(sv);
	}

	/**
	 * Tasks are always allowed in the task view. The calendar views check their own preferences,
	 * with day and multi-day views checked separately. Contacts and notes return false, which
	 * makes the plus button offer only a new event in date views.
	 */
	public boolean isTaskDisplayAllowed() {
		boolean result = true;
		
		switch (mViewMode) {
		case MODE_TASK:
			break;
		case MODE_X_DAY:
			// X-day mode uses "task1Day" when one day is shown and "taskMultiday" for any other
			// count, for example 7.
			result = mPrefs.getBoolean(mNumDays == 1 ? "task1Day" : "taskMultiday");
			break;
		case MODE_MONTH:
			result = mPrefs.getBoolean("taskMonth");
			break;
		case MODE_AGENDA:
			result = mPrefs.getBoolean("taskAgenda");
			break;
		default:
			result = false;
			break;
		}

		return result;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // The view mode itself lives in preferences, so the bundle holds only what preferences do
	    // not: history, multiselect state, selected items, clipboard and any open search text.
	    super.onSaveInstanceState(outState);
    	outState.putParcelableArrayList("viewHistory", mHistory);
    	outState.putBoolean("multiselect", mMultiselect);
    	outState.putParcelableArrayList("multiselectedItems", mMultiselectedItems);
		outState.putParcelableArrayList("clipboard", mClipboard);
		
		// Save search text
		if (mSearchControls != null) {
			// Saved only while the search popup is open; onCreate checks for the key to decide
			// whether to reopen search.
			outState.putString("searchText", mSearchControls.getSearchText());
		}
	}
	
		
    /**
     * Each step registered here is undone in onPauseMainActivity. After the refresh, at most one
     * pending intent request runs; if there is none, a long absence may reset the view.
     */
    private void onResumeMainActivity() {

        super.onResume();
        
        Log.i("PIA3", "MainActivity.onResume");
        // Takes controller handler slot 0, which onPause frees with deregisterEventHandler(0).
        mController.registerFirstEventHandler(0, this);
        
        // Set up content observer for updating in realtime
		mContentResolver.registerContentObserver(PIOwnCalendarContract.Events.CONTENT_URI, true, mObserver);
		// The same debouncing observer watches the app's own events, the events URI given in
		// PIOwnCalendarContract, and the system contacts.
		mContentResolver.registerContentObserver(PIOwnCalendarContract.Events.ANDROID_CONTENT_URI, true, mObserver);
		mContentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
		
		// Start model loading thread
		mModelLoader.startBackgroundThread();
		
        // Register listener for status reports from the importer running on another thread
		IntentFilter errorFilter = new IntentFilter("net.ixsaza.pi3.importer.ImportService.ACTION_REPORT_ERROR");
		errorFilter.addAction("net.ixsaza.pi3.importer.ImportService.ACTION_REPORT_PROGRESS");
		// The importer reports errors and progress through broadcasts, and mImportStatusReceiver
		// handles both actions.
		registerReceiver(mImportStatusReceiver, errorFilter);

        // Register listener for status reports from the sync running on another thread
		IntentFilter syncErrorFilter = new IntentFilter("net.ixsaza.pi3.sync.net.SyncService.ACTION_REPORT_ERROR");
		syncErrorFilter.addAction("net.ixsaza.pi3.sync.net.SyncService.ACTION_REPORT_PROGRESS");
		syncErrorFilter.addAction("net.ixsaza.pi3.sync.net.SyncService.ACTION_REPORT_FINISH");
		syncErrorFilter.addAction("net.ixsaza.pi3.sync.net.SyncService.ACTION_PIO_EXPIRATION");
		// The sync service reports errors, progress, finish and expiration through four broadcast
		// actions.
		registerReceiver(mSyncStatusReceiver, syncErrorFilter);

		// Register listener for PI provider data change messages
		IntentFilter piFilter = new IntentFilter("net.ixsaza.pi3.provider.ACTION_DATA_CHANGED"); 
		registerReceiver(mPIDataChangeReceiver, piFilter);
		// Refreshes at once so changes made while the activity was paused show up, since the
		// observer and receivers were not listening then.
		dataChanged();
			
		// Opens the event from a view or edit intent at the instance start time given. If the
		// instance cannot be loaded nothing opens, but the pending fields are cleared in either
		// case.
		if (mViewEventId !=-1 && mIntentEventStartMillis !=-1 && mIntentEventEndMillis !=-1) {
			// Startup intent for an event to view
			final ModelInstance data = ModelInstance.getInstance(this, mViewEventId, mIntentEventStartMillis);
			if (data != null) {
				openModel(data);
			}
			mViewEventId = -1;
			mIntentEventStartMillis = -1;
			mIntentEventEndMillis = -1;
		} else if (mViewTaskId != -1) {
			// Similar for tasks
			final BaseModel data = ModelTask.loadTask(this, mViewTaskId);
			// A task that cannot be loaded is skipped without a message.
			if (data != null) {
				openModel(data);
			}
			mViewTaskId = -1;
		} else if (mEditTaskId != -1) {
			// Task edit; an id of 0 means a new task
			if (mEditTaskId == 0) {
				ActionTask.newTask(this, mEditTaskFilter);
				mEditTaskFilter = null;
			} else {
				ActionTask.edit(this, mEditTaskId);
			}
			mEditTaskId = -1;
		} else if (mNewEvent) {
			// New items from intents are created on today's date, not on the current day shown.
			ActionEvent.newEvent(this, UtilsDate.getTodayJulianDay());
			mNewEvent = false;
		} else if (mNewItem) {
			ActionUtils.newItem(this, UtilsDate.getTodayJulianDay());
			mNewItem = false;
		} else {

        	// If the app has been away for a while, reset to the default view and/or today
        	long oldMillis = System.currentTimeMillis() - mPrefs.getLong("appLastUsageTime");
        	// Example: paused at 10:00 and resumed at 10:45 gives 2,700,000 ms, which is over
        	// 1,800,000, so the reset applies. After a startup launch the stored time is 0, so the
        	// gap is the whole clock value and the check passes.
        	if (oldMillis > TREAT_AS_STARTUP_DELAY) {
            	// Prefs.VIEW_NONE as the default view means keep the current view; the reset still
            	// runs if "switch to today" is set.
            	int viewMode = mPrefs.getInt("appDefaultView");
            	boolean switchToToday = mPrefs.getBoolean("appSwitchToToday");

     			// Don't override what an incoming intent asked to display
     			if (!mOpenedWithParam && (viewMode != Prefs.VIEW_NONE || switchToToday)) {
     				
     	     		Log.i("PIA3", "Changing view to " + viewMode);
 				    
 					int calViewMode = mViewMode;
 					int calNumDays = mNumDays;
 					// The day becomes today only with "appSwitchToToday"; otherwise the current
 					// day stays.
 					int calCurrentDay = switchToToday ? UtilsDate.getTodayJulianDay() : mCurrentDay;
 					
 					// Day and week set both the mode and the day count; the other cases keep the
 					// current day count; an unknown value keeps the current mode.
 					switch (viewMode) {
 					case Prefs.VIEW_DAY:
 						calViewMode = MODE_X_DAY;
 						calNumDays = 1;
 						break;
 					case Prefs.VIEW_WEEK:
 						calViewMode = MODE_X_DAY;
 						calNumDays = 7;
 						break;
 					case Prefs.VIEW_MONTH:
 						calViewMode = MODE_MONTH;
 						break;
 					case Prefs.VIEW_AGENDA:
 						calViewMode = MODE_AGENDA;
 						break;
 					case Prefs.VIEW_TASK:
 						calViewMode = MODE_TASK;
 						break;
 					case Prefs.VIEW_CONTACT:
 						calViewMode = MODE_CONTACT;
 						break;
 					case Prefs.VIEW_NOTE:
 						calViewMode = MODE_NOTE;
 						break;
 					default:
 						break;
 					}
 					
 					// setViewMode pushes a history entry only if something changed, so comparing
 					// sizes shows whether this reset added one.
 					int oldHistorySize = mHistory.size();

 					// Remove elements pushed to the history as a result of this action (means
 					// back button from the default view correctly leaves the app)
 					setViewMode(calViewMode, calNumDays, calCurrentDay);
                	
                	// Drops the entry for the state left behind, so pressing back in the default
                	// view leaves the app instead of going back to the old view.
                	if (mHistory.size() > oldHistorySize) {
                		mHistory.remove(oldHistorySize);
                	}
     			}
     			
    			mOpenedWithParam = false;
            }
		}

		// A voice note still recording (e.g. across a rotation) gets its dialog back
		mHandler.post(new Runnable() { public void run() {
			// Posted so that resuming a voice recording happens after the resume work above is
			// done.
			Audio.resumeRecordingIfNeeded(MainActivity.this);
		}});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Called for a launch into the running activity; onResume runs afterwards, so pending ids
		// set by the parse methods are still acted on there.
		String action = intent.getAction();
		
		if (Intent.ACTION_VIEW.equals(action)) {
			long time = parseViewAction(intent); 

			// With no time in the URI, the task view is shown. setViewMode either builds a new
			// task view or leaves the task view that is already shown, so the cast to MainViewTask
			// holds. A time taken from the intent's extras may still move to a day below.
			if (time == -1) {
				setViewMode(MODE_TASK, -1);
                if (intent.hasExtra("taskFilter")) {
                	((MainViewTask) mMainView).setActiveFilter(
                			new ModelTask.TaskFilter(intent.getStringExtra("taskFilter")));
                }
				time = UtilsDate.timeFromIntentInMillis(intent);
				mOpenedWithParam = true;
			}
			
			// When an event id is pending, the day switch is skipped because onResume opens that
			// event; otherwise the view moves to the last calendar mode and the requested day.
			if (time != -1 && mViewEventId == -1 && mController != null) {
				if (!isCalendarMode(mViewMode)) {
					setViewMode(mLastCalendarMode);
				}
				switchCurrentDay(UtilsDate.getJulianDay(time));
			}
		} else if (Intent.ACTION_EDIT.equals(action)) {
			long time = parseEditAction(intent); 

			if (time != -1) {
				// Like ACTION_VIEW, this rebuilds the last calendar view on the given day.
				setViewMode(mLastCalendarMode, -1, UtilsDate.getJulianDay(time));
	        	mOpenedWithParam = true;
			}
		} else if (Intent.ACTION_MAIN.equals(action)) {
             parseMainAction(intent);
		} else {
			// Send functionality for tasks from secondary apps
			processSendActions(intent);
		}
	}

	
	/**
	 * Three share forms create tasks: an auto-send action with text, a voice self-note, and a
	 * plain text share.
	 */
	private void processSendActions(final Intent intent) {
        final String action = intent.getAction();

		if ("com.google.android.gm.action.AUTO_SEND".equals(action)) {
			// Gmail auto-send: create a task from the text
			mHandler.post(new Runnable() { @Override public void run() {
				// Inside the posted runnable the text is read from the extras without a null
				// check, and the new task is made from that text.
				final String text = intent.getExtras().getString(Intent.EXTRA_TEXT);
	
				// Create task
				ActionTask.newTask(MainActivity.this, text);
			
				// Blip a notification as confirmation
				final NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	            final NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.this);
	            builder.setContentTitle(getString(R.string.label_task_created));
	            builder.setTicker(getString(R.string.label_task_created));
	            builder.setContentText(text);
	            builder.setSmallIcon(R.drawable.icon_task);
				// A fixed id lets the delayed cancel remove exactly this notification.
				final int NOTIFICATION_ID = 1234;
				notifManager.notify(NOTIFICATION_ID, builder.getNotification());
				
				// Minimize app
				mHandler.postDelayed(new Runnable() { @Override public void run() {
					// The app moves to the background after 500 ms and the confirmation
					// notification is removed after 2 s.
					moveTaskToBack(true);
				}}, 500);
				
				// Wipe notification
				mHandler.postDelayed(new Runnable() { @Override public void run() {
					notifManager.cancel(NOTIFICATION_ID);				
				}}, 2000);
			}});	
		} else if (Intent.ACTION_SEND.equals(action) && 
                   intent.getCategories() != null &&
		           intent.getCategories().contains("com.google.android.voicesearch.SELF_NOTE")) {
			// The self-note path creates a task for today and does not read any text from the
			// intent.
			mHandler.post(new Runnable() { @Override public void run() {
				// Create task
				ActionTask.newTask(MainActivity.this, UtilsDate.getTodayJulianDay());
			}});
		} else if (Intent.ACTION_SEND.equals(action) && intent.getExtras() != null && intent.getExtras().getString(Intent.EXTRA_TEXT) != null) {
			// Plain text shares open task quick add with the text, and nothing is saved until the
			// user confirms.
			final String text = intent.getExtras().getString(Intent.EXTRA_TEXT);

			// Pull up task quick add
			ActionTask.newTaskNoSave(this, text);						    	
		}
	}
	 
	/**
	 * Parses a view intent; returns the time to show, or -1 if none
	 */
	private long parseViewAction(Intent intent) {
		// The pending ids are reset first so values from an earlier intent do not carry over.
		mViewTaskId = -1;
		mViewEventId = -1;
		
        long millis = -1;
        final Uri data = intent.getData();
        
        if (data != null && data.isHierarchical()) {
        	final List<String> path = data.getPathSegments();
        	if (path.size() == 2) {
        		final String action = path.get(0);

        		if (action.equals("events")) {
                    try {
                        // The data is formatted like "content://.../events/<eventID>"
                        mViewEventId = Long.valueOf(data.getLastPathSegment());
                        if (mViewEventId != -1) {
                            // Missing begin and end extras become 0, not -1, and 0 passes
                            // onResume's -1 checks.
                            mIntentEventStartMillis = intent.getLongExtra("beginTime", 0);
                            mIntentEventEndMillis = intent.getLongExtra("endTime", 0);
                            millis = mIntentEventStartMillis;
                        }
                    } catch (NumberFormatException nfe) {}
        		} else if (action.equals("tasks")) {
                    // The data is formatted like "content://.../tasks/<taskID>"                    
                    try {
                        mViewTaskId = Long.valueOf(data.getLastPathSegment());
                    } catch (NumberFormatException nfe) {}
        		} else {               		
            		// A "time" path carries epoch milliseconds as the last segment and returns
            		// that value directly.
            		if (action.equals("time")) {
                        // The data is formatted like "content://.../time/<time>"
            			millis = Long.valueOf(data.getLastPathSegment());
            		}
        		}
        	}
        }
        
        // Returns the event start for events, the given time for time paths, and -1 otherwise,
        // including for task paths.
        return millis;
	}
	
	private long parseEditAction(Intent intent) {
		// Resets only the edit fields; an events path below still fills the view fields, so
		// onResume opens the event the same way a view intent would.
		mEditTaskId = -1;
		mEditTaskFilter = null;
        mNewEvent = false;
        mNewItem = false;

        long millis = -1;
        final Uri data = intent.getData();
        
        if (data != null && data.isHierarchical()) {
        	final List<String> path = data.getPathSegments();
        	if (path.size() == 2) {
        		final String action = path.get(0);
        		
        		// An edit on events/<id> is handled like a view: onResume opens the event, and the
        		// returned start time selects the day.
        		if (action.equals("events")) {
                    try {
                        // The data is formatted like "content://.../events/<eventID>"
                        mViewEventId = Long.valueOf(data.getLastPathSegment());
                        if (mViewEventId != -1) {
                            mIntentEventStartMillis = intent.getLongExtra("beginTime", 0);
                            mIntentEventEndMillis = intent.getLongExtra("endTime", 0);
                            millis = mIntentEventStartMillis;
                        }
                    } catch (NumberFormatException nfe) {}
        		} 
        		    
        		// A tasks/<id> path sets the id for ActionTask.edit in onResume.
        		if (action.equals("tasks")) {    
                    // The data is formatted like "content://.../tasks/<taskID>"                    
                    try {
                        mEditTaskId = Long.valueOf(data.getLastPathSegment());
                    } catch (NumberFormatException nfe) {}
        		}
        		
        	} else if (path.size() == 1) {
        		final String action = path.get(0);
        		
        		if (action.equals("tasks")) {
        			// A bare "tasks" path means create a new task: id 0 is the marker onResume
        			// checks, and an optional filter from "taskFilter" comes along.
        			mEditTaskId = 0;

        	    	if (intent.hasExtra("taskFilter")) {
        	        	mEditTaskFilter = new ModelTask.TaskFilter(intent.getStringExtra("taskFilter"));
        	        }
        		} else if (action.equals("events")) {
        			// A bare "events" or "newItem" path sets a flag, and onResume creates that
        			// item for today.
        			mNewEvent = true;
        		} else if (action.equals("newItem")) {
        			mNewItem = true;
        		}
        	}
        }
        
        return millis;		
	}

	/**
	 * Maps the trigger widget's URIs to a view switch, a search or a new item; other URIs do
	 * nothing.
	 */
	private void parseMainAction(Intent intent) {
		if (intent != null) {

			final Uri data = intent.getData();
			
			if (data != null) {
    	       	// Delay the switch slightly
    	       	mHandler.postDelayed(new Runnable() {public void run() { 
                    // The 200 ms delay lets onCreate or onResume finish building the view before
                    // the switch or the new-item dialog.
                    if (data.equals(PITriggerWidget.URI_DAY)) {
                        setViewMode(MODE_X_DAY, 1);
                    } else if (data.equals(PITriggerWidget.URI_WEEK)) {
                        setViewMode(MODE_X_DAY, 7);
                    } else if (data.equals(PITriggerWidget.URI_MONTH)) {
                        setViewMode(MODE_MONTH);
                    } else if (data.equals(PITriggerWidget.URI_AGENDA)) {
                        setViewMode(MODE_AGENDA);
                    } else if (data.equals(PITriggerWidget.URI_TASK)) {
                        setViewMode(MODE_TASK);
                    } else if (data.equals(PITriggerWidget.URI_CONTACT)) {
                        setViewMode(MODE_CONTACT);
                    } else if (data.equals(PITriggerWidget.URI_NOTE)) {
                        setViewMode(MODE_NOTE);
                    } else if (data.equals(PITriggerWidget.URI_SEARCH)) {
                    	// Defer search until layout is complete
                        Runnable postSearch = new Runnable() { public void run() {
                        	// Keeps re-posting itself every 100 ms until the content view has a
                        	// measured height, because the full-screen search popup needs the
                        	// action bar's measured height.
                        	if (mContentView.getMeasuredHeight() != 0) {
                            	doSearch();
                        	} else {
                        		mHandler.postDelayed(this, 100);
                        	}
                        }};
                        mHandler.post(postSearch);
                    } else if (data.equals(PITriggerWidget.URI_NEW_EVENT)) {
                        ActionEvent.newEvent(MainActivity.this, UtilsDate.getTodayJulianDay());
                    } else if (data.equals(PITriggerWidget.URI_NEW_TASK)) {
                        ActionTask.newTask(MainActivity.this, UtilsDate.getTodayJulianDay());
                    } else if (data.equals(PITriggerWidget.URI_NEW_CONTACT)) {
                        ActionContact.newContact(MainActivity.this, null);
                    } else if (data.equals(PITriggerWidget.URI_NEW_NOTE)) {
                        ActionNote.newNote(MainActivity.this, null);
                    }
       			}}, 200);
			}
		}
	}

	/**
	 * Requests 115 (tag filter) and 121 (contact accounts) refresh whatever the result code. Any
	 * other non-OK result is ignored. OK results go first to ActionUtils.processEdits and, if it
	 * declines, to the codes below.
	 */
	private void onActivityResultMainActivity(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 115) {
			updateTagFilter();
		} else if (requestCode == 121) {
			dataChanged();
		} else if (resultCode != Activity.RESULT_OK) {
			// Do nothing - means request was canceled
        } else if (ActionUtils.processEdits(this, intent, requestCode, resultCode)) {
			// Handled - do nothing
		} else {
			switch (requestCode) {
				// Codes 154, 155 and 127 apply an icon, a color or a move date to the selection.
				// Each one leaves multiselect mode through the completion runnable.
				case 154: {
					String icon = intent.getStringExtra("icon");
					ActionMultiselect.processMultiselectIcon(this, icon, new Runnable() {
						@Override public void run() {
					    	multiselectMode(false);
						}});
					}
					break;
				case 155: {
					int color = intent.getIntExtra("color", 0);
					ActionMultiselect.processMultiselectColor(this, color, new Runnable() {
						@Override public void run() {
					    	multiselectMode(false);
						}});
					}
					break;
				case 127: {
					// Without a "date1" extra the selection moves to the current time.
					long date = intent.getLongExtra("date1", System.currentTimeMillis());
					ActionMultiselect.processMultiselectMove(this, date, new Runnable() {
						@Override public void run() {
					    	multiselectMode(false);
						}});
					}
					break;
				// Settings (request 100) can ask for a relaunch, for example after a theme change
				// that only onCreate applies.
				case 100:
	        		if (intent.hasExtra("needsRelaunch") && intent.getBooleanExtra("needsRelaunch", false)) {
	        			onThemeChanged();
	        		}
	        		break;
				default:
					break;
			}
		}
		
		// super.onActivityResult runs for every request, including those handled above.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Finishes and restarts with the same intent, with "startup" set to false, so the new instance
	 * picks up the theme in onCreate without the startup sync and view reset.
	 */
	public void onThemeChanged() {
		Intent intent = getIntent();			
		finish();
		intent.putExtra("startup", false);
		startActivity(intent);
	}

	// Stop listening for data changes
	private void onPauseMainActivity() {
	    super.onPause();

	    // Each unregister has its own try, so a failure in one does not stop the others from
	    // running.
	    try {
			mContentResolver.unregisterContentObserver(mObserver);
	    } catch (Exception e) {
	    	Log.e("PIA3", "", e);
	    }

	    mController.deregisterEventHandler(0);
	    
		// Pause model loading thread
		mModelLoader.stopBackgroundThread();
		
        // Unregister listeners
	    try {
	    	unregisterReceiver(mImportStatusReceiver);
	    } catch (Exception e) { Log.e("PIA3", "", e); }

	    try {
	    	unregisterReceiver(mSyncStatusReceiver);
	    } catch (Exception e) { Log.e("PIA3", "", e); }

		try {
	    	unregisterReceiver(mPIDataChangeReceiver);
	    } catch (Exception e) { Log.e("PIA3", "", e); }

		// Stored last, so that onResume measures the absence from this pause.
		mPrefs.setLong("appLastUsageTime", System.currentTimeMillis());
	}

	private void onDestroyMainActivity() {
	    // Unregister listeners
	    mController.deregisterAllEventHandlers();
		// Removes this activity's controller instance after all its handlers are deregistered.
		CalendarController.removeInstance(this);
	    if (mChecker != null) mChecker.onDestroy();
	    super.onDestroy();
	}

	
	// Controller update; nothing to handle here
	@Override 
	public void handleEvent(CalendarController.EventInfo event) {
	}

	@Override
	public int getCurrentDay() {
		return mCurrentDay;
	}
	
	/**
	 * setCurrentDay only records and persists the day and refreshes the buttons; this method also
	 * moves the main view to the new day.
	 */
	public void switchCurrentDay(int newDay) {
   		setCurrentDay(newDay);
		mMainView.setCurrentDay(newDay);
	}
	
	public void setCurrentDay(int newDay) {
		mCurrentDay = newDay;
	    mPrefs.setInt("appCurrentDay1", mCurrentDay);
	    // Persisted so onCreate can tell, after midnight, that the saved day was "today" and move
	    // forward.
	    mPrefs.setBoolean("appCurrentDateWasToday", mCurrentDay == UtilsDate.getTodayJulianDay());
	    updateViewButtons();
	}
		
	@Override
	public void setCurrentMonthYear(int month, int year) {
		Time time = new Time();
		UtilsDate.jdToTime(mCurrentDay, time);
		
		if (month != time.month || year != time.year) {
			time.month = month;
			time.year = year;
		
			setCurrentDay(UtilsDate.getJulianDay(time.toMillis(true)));
    	}
	}
	
	
	/**
	 * In multiselect the action bar goes compact with a finish button and a status label as
	 * filler; otherwise compact mode is turned off and updateViewButtons sets the filler.
	 */
	public void initViewButtons() {
		if (mMultiselect) {			
			mActionBar.setCompactMode(true);
			mActionBar.addIconButton(R.drawable.btn_finish, new View.OnClickListener() { @Override public void onClick(View v) {
				multiselectMode(false);
			}});

			mMultiselectStatus = new TextView(this) {
				// Fills the width it is given and exactly the action bar's button height, like the
				// filter container.
				@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
								    MeasureSpec.makeMeasureSpec(mActionBar.MIN_BUTTON_SIZE, MeasureSpec.EXACTLY));
				}
			};
			mMultiselectStatus.setSingleLine(true);
			mMultiselectStatus.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			mMultiselectStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			mMultiselectStatus.setTextColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_HEADER_ICONS));
			mActionBar.setFillerControl(mMultiselectStatus);
		} else {
	    	// Turn off compact mode
	    	mActionBar.setCompactMode(false);
		}
	}
	
	// Switch button appearance to reflect what view was selected
	public void updateViewButtons()
	{
		if (mMultiselect) {
			// The status label lists the counts in a fixed order (events, tasks, contacts, notes),
			// each with singular or plural wording from formatInterval, separated by commas, then
			// a space and the "selected" label. With nothing selected it shows the "none selected"
			// label.
			HashMap<String, Integer> itemTypeLabels = countMultiselectItemTypes();
			
			String[] classNames = new String[] { ModelInstance.class.getName(), ModelTask.class.getName(), ModelContact.class.getName(), ModelNote.class.getName() };
			int[] labels = new int[] { R.string.label_event, R.string.label_task, R.string.label_contact, R.string.label_note };
			int[] labelsMultiple = new int[] { R.string.label_events, R.string.label_tasks, R.string.label_contacts, R.string.label_notes };
			
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < classNames.length; i++) {
				String className = classNames[i];
				
				if (itemTypeLabels.containsKey(className)) {
					if (buf.length() != 0) {
						buf.append(", ");
					}
					
					buf.append(UtilsDate.formatInterval(this, itemTypeLabels.get(className).intValue(), labels[i], labelsMultiple[i]));
				}
			}

			if (buf.length() == 0) {
				buf.append(getText(R.string.label_none_selected));	
			} else {
				buf.append(" ");
				buf.append(getText(R.string.label_selected));
			}
			
			mMultiselectStatus.setText(buf);
		} else {
			int activeButton = -1;
			int activeCalendarButton = -1;
			
			if (isCalendarMode(mViewMode)) {
				activeButton = BUTTON_CALENDAR;

				if (mViewMode == MODE_X_DAY && mNumDays == 1) {
					activeCalendarButton = BUTTON_DAY;
				} else if (mViewMode == MODE_X_DAY && mNumDays == 7) {
					activeCalendarButton = BUTTON_WEEK;
				} else if (mViewMode == MODE_MONTH) {
					activeCalendarButton = BUTTON_MONTH;
				} else if (mViewMode == MODE_AGENDA) {
					activeCalendarButton = BUTTON_AGENDA;
				}
			} else if (mViewMode == MODE_TASK) {
				activeButton = BUTTON_TASK;
			} else if (mViewMode == MODE_CONTACT) {
				activeButton = BUTTON_CONTACT;				
			} else if (mViewMode == MODE_NOTE) {
				activeButton = BUTTON_NOTE;
			} else {
				// An unknown mode throws an AssertionFailedError instead of showing a tab.
				Assert.fail("Mode not recognized");				
			}
	   
			// A calendar sub-tab is active only for day, week, month or agenda; an X-day count
			// other than 1 or 7, or a non-calendar mode, leaves it at -1.
			mTabBar.setActiveButton(activeButton);
			mCalendarTabBar.setActiveButton(activeCalendarButton);

			// Dynamic tab bar set; icons for calendar filters, description of current filter otherwise
			if (isCalendarMode(mViewMode)) {
				// The filler switches between the calendar sub-tabs and the current-filter label
				// with the mode.
				mActionBar.setFillerControl(mCalendarTabBar);
			} else {
				mActionBar.setFillerControl(mCurrentFilterContainer);
			}
			
			// The sync, search and plus buttons are rebuilt on every refresh here, so their
			// handlers see the current view.
			addOptionalButtons();
		}
	}
	
	public void onFilterChange(Drawable icon, String description) {
		ThemePrefs theme = ThemePrefs.getInstance(MainActivity.this);
		
		mCurrentFilter.setTextColor(theme.getColor(ThemePrefs.COLOR_HEADER_ICONS));
		// The color filter is set on the drawable the caller passed in, so that drawable stays
		// tinted after this call.
		icon.setColorFilter(theme.getColor(ThemePrefs.COLOR_HEADER_ICONS), PorterDuff.Mode.SRC_IN);
	    mCurrentFilter.setCompoundDrawablesWithIntrinsicBounds(new ItemIconDrawable(this).setDrawable(icon), null, null, null);
	    mCurrentFilter.setText(description);
	}
	
	@Override
	public void drawTabButton(TabBarEx.TabButton v, Canvas c) {
		// Centers today's date in the button's content area. Example: width 100 and left padding
		// 10 give x = 55; height 60 with top and bottom padding 10 gives y = 10 + 40 / 2 = 30.
		Utils.drawTodayDay(this, c, v.mActive ? v.mColorBorderActive : v.mColorBorder, (v.getMeasuredWidth() + v.getPaddingLeft()) / 2, 
								   v.getPaddingTop() + ((v.getMeasuredHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 2));
	}

	// Called when a tab is clicked
	@Override
	public void tabClicked(int position) {
		// UI menu selection equivalents for switching views
		switch (position) {
			// Tapping the calendar tab while already in a calendar view jumps to today; from any
			// other view it returns to the last calendar mode.
			case BUTTON_CALENDAR:
				if (isCalendarMode(mViewMode)) {
					switchCurrentDay(UtilsDate.getTodayJulianDay());
				} else {
					setViewMode(mLastCalendarMode, mNumDays);
				}
				break;
			case BUTTON_TASK:
				// -1 keeps the current day count, so coming back to X-day mode later restores the
				// same day or week layout.
				setViewMode(MODE_TASK, -1);
				break;
			case BUTTON_CONTACT:
				setViewMode(MODE_CONTACT, -1);
				break;
			case BUTTON_NOTE:
				setViewMode(MODE_NOTE, -1);
				break;
			case BUTTON_DAY:
				// Each sub-tab works the same way: tapping the active one jumps to today, and
				// tapping another switches to it.
				if (mViewMode == MODE_X_DAY && mNumDays == 1) {
					switchCurrentDay(UtilsDate.getTodayJulianDay());
				} else {
					setViewMode(MODE_X_DAY, 1);
				}
				break;
			case BUTTON_WEEK:
				if (mViewMode == MODE_X_DAY && mNumDays == 7) {
					switchCurrentDay(UtilsDate.getTodayJulianDay());
				} else {
					setViewMode(MODE_X_DAY, 7);
				}
				break;
			case BUTTON_MONTH:
				if (mViewMode == MODE_MONTH) {
					switchCurrentDay(UtilsDate.getTodayJulianDay());
				} else {
					setViewMode(MODE_MONTH, mNumDays);
				}
				break;
			case BUTTON_AGENDA:
				if (mViewMode == MODE_AGENDA) {
					switchCurrentDay(UtilsDate.getTodayJulianDay());
				} else {
					setViewMode(MODE_AGENDA, mNumDays);
				}
				break;
		}
	}

	/**
	 * Both shorter overloads keep the current day, and this one also keeps the current day count.
	 */
	public void setViewMode(int newViewMode)
	{
		setViewMode(newViewMode, mNumDays, getCurrentDay());
	}
	
	public void setViewMode(int newViewMode, int newNumDays)
	{
		setViewMode(newViewMode, newNumDays, getCurrentDay());
	}
	
	/**
	 * Does nothing unless the mode, the day count (when not -1) or the day changes. Example: in
	 * week view, setViewMode(MODE_TASK, -1) pushes (X_DAY, 7, day), switches to tasks, and keeps
	 * the count at 7 and the last calendar mode as it was.
	 */
	public void setViewMode(int newViewMode, int newNumDays, int newCurrentDay) {
		if (newViewMode != mViewMode || 
   		    (newNumDays != -1 && newNumDays != mNumDays) ||
   		    newCurrentDay != getCurrentDay()) {

			// History is used to switch back when the back button is processed
		   	mHistory.add(new MainActivityUtils.ViewHistoryElement(mViewMode, mNumDays, mCurrentDay));
		   	mCurrentDay = newCurrentDay;
		   	mViewMode = newViewMode;	   	
			if (isCalendarMode(newViewMode)) {
				mLastCalendarMode = newViewMode;
			}
		   	if (newNumDays != -1) {
		   		mNumDays = newNumDays;
		   	}
		   	
		   	// All state is written to preferences so the next onCreate restores the same view.
		   	mPrefs.setInt("appViewMode", mViewMode);
		   	mPrefs.setInt("appLastCalendarMode", mLastCalendarMode);
		   	mPrefs.setInt("appNumDays", mNumDays);
		   	mPrefs.setInt("appCurrentDay1", mCurrentDay);		   		
		    mPrefs.setBoolean("appCurrentDateWasToday", UtilsDate.getTodayJulianDay() == mCurrentDay);
		   	
		   	// Rebuilds the container's children and the main view.
		   	updateViewMode();
		}
	}

    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        	// Marks that this activity saw the back key go down; the default onKeyDown handling
        	// still runs.
        	if (keyCode == KeyEvent.KEYCODE_BACK) {
            	mBackPushed = true;
        	}
        	return super.onKeyDown(keyCode, event);
    }

    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // Every key up other than menu or back goes to super. Menu opens the menu on whichever bar
	    // shows it; back returns true even when nothing handles it.
	    boolean result = true;
	    
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	if (mTabBar.getMenu().getVisibility() == View.VISIBLE) {
		    	mTabBar.showMenu();
	    	} else {
		    	mActionBar.showMenu();	    		
	    	}
	    } else if (keyCode == KeyEvent.KEYCODE_BACK && !isFinishing()) {
	    	// Don't do anything with back key if no matching key down was processed
	    	if (mBackPushed) {
	    		// Check for popups to handle first
	    		PopupEngine.PopupContainer container = PopupEngine.getContainerFromWrapper(mContentView);
	    		 
	    		// An open popup gets the first chance to handle back; only when there is none, or
	    		// it declines, does the key go to view navigation.
	    		if (container == null || !container.onBackPressed()) {
	    			// Away from the main view, back flings to it: from child 0 (the date picker)
	    			// with doManualFling(true), which the picker's own day tap also uses, and from
	    			// the preview with doManualFling(false).
	    			if (mMainViewContainer.getCurrentView() != mMainView) {
	    				// Go back from preview or calendar
	        			if (mMainViewContainer.getDisplayedChild() == 0) {
		        			mMainViewContainer.doManualFling(true);
	        			} else {
		        			mMainViewContainer.doManualFling(false);
	        			}
	    			} else if (!mMainView.consumeBackButton()) {
	    				// Look for a mode history item to switch back to
	    				if (mHistory != null && mHistory.size() != 0) {
			       			// Restoring an entry through setViewMode pushes the state being left,
			       			// so two entries are removed. Example: history [A, B] while showing C:
			       			// C is pushed to give [A, B, C], and two removals leave [A], so the
			       			// next back goes to A.
			       			MainActivityUtils.ViewHistoryElement elem = mHistory.get(mHistory.size() - 1);
				           	setViewMode(elem.getMode(), elem.getNumDays(), elem.getDay());
				           	
				           	// Eliminate duplicated action to avoid infinite history
				           	if (mHistory.size() > 0) {
				           		mHistory.remove(mHistory.size() - 1);
				           	}
				           	if (mHistory.size() > 0) {
				           		mHistory.remove(mHistory.size() - 1);
				           	}
	    				} else if (System.currentTimeMillis() - mBackToastShown < 1500) {
	    					// Prompt for exit once no history is left
			           		super.onBackPressed();
			    		} else {
			    			// With no history left, the first back shows a toast for 1500 ms and a
			    			// second back within that time leaves the activity.
			    			PopupEngine.showToast(mContentView, getString(R.string.toast_back_to_exit), 1500);
			    			mBackToastShown = System.currentTimeMillis();
			    		}
		    	
					    // Cleared only here, where the main view did not consume the back key; the
					    // other paths leave the flag set.
					    mBackPushed = false;
	    			}
	    		}
	    	}
	    } else {
	    	result = super.onKeyUp(keyCode, event);
	    }

		return result;
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
	    // Holding back finishes the activity directly, skipping history and popups.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
	    	return true;
	    } else {
	    	return super.onKeyLongPress(keyCode, event);
	    }
	}
		
	/**
	 * From the preview this flings back; on the date picker (child 0) it does nothing; on the main
	 * view the view handles its own preview.
	 */
	public void exitPreview() {
		if (mMainViewContainer != null && mMainView != null) {
			if (mMainViewContainer.getCurrentView() != mMainView) {        
				if (mMainViewContainer.getDisplayedChild() != 0) {
					mMainViewContainer.doManualFling(false);
				}
			} else {
				mMainView.exitPreview();
			}
		}
	}
	
	/**
	 * Uses the current view mode to load the appropriate view (sets mMainView)
	 */
	private void updateViewMode() {
	
		// All children are removed and every controller handler is deregistered before the new
		// main view is created, so the old view no longer receives controller events.
		mMainViewContainer.removeAllViews();
		mController.deregisterAllEventHandlers();

		mVisibleIndex = 0;

		switch (mViewMode) {
		case MODE_X_DAY:
		case MODE_MONTH:
			// The picker stays GONE until doGoToDate shows it, and it takes index 0, which moves
			// the main view to index 1.
			mCalendarContainer.setVisibility(View.GONE);
			mMainViewContainer.addView(mCalendarContainer);
			mVisibleIndex++;
			break;
		default:
			break;
		}
		
		switch (mViewMode) {
		case MODE_X_DAY:
			mMainView = new MainViewXDay(this);
			break;
		case MODE_MONTH:
			// Help appears only when switching to month from another view, because mMainView is
			// still null during the first build in onCreate.
			if (mMainView != null) {
				Utils.showHelp(MainActivity.this, getPopupWrapper(), 
						new int[] { R.string.label_month_swipe_help, R.string.label_month_zoom_help },
						new String[] { "helpMonthSwipe", "helpMonthZoom" }
				);
			}
			mMainView = new MainViewMonth(this);		
			break;
		case MODE_AGENDA:
			mMainView = new MainViewAgenda(this);
			break;
		// Default covers MODE_TASK and any unknown mode; the MODE_CONTACT and MODE_NOTE labels
		// that follow still match their own values.
		default:
			mMainView = new MainViewTask(this);
			
		    // Set default filter if passthrough set one
	       	if (mTaskFilter != null) {
	       		((MainViewTask) mMainView).setActiveFilter(mTaskFilter);
	       		// A one-time filter from an intent applies to the first task view built and is
	       		// then dropped.
	       		mTaskFilter = null;
	       	}		
			break;
		case MODE_CONTACT:
			mMainView = new MainViewContact(this);
			break;
		case MODE_NOTE:
			mMainView = new MainViewNote(this);
			break;
		}
		
		mMainViewContainer.addView((View)mMainView);
		// The preview stays hidden until openModel fills it and makes it visible.
		mPreviewContainer.setVisibility(View.GONE);
		mMainViewContainer.addView(mPreviewContainer);

		// Disable swipe as default view
		mMainViewContainer.setSwipeEnabled(false);

		// Set display to initial view
		mMainViewContainer.setDisplayedChild(mVisibleIndex);
		
		// The buttons, then the tag filter and clipboard strip, depend on the new mMainView, so
		// these calls come after it is created.
		updateViewButtons();

		// Force tag filter update
		updateTagFilter();

		// Force clip update
		updateClipboard();
	}
	

	/**
	 * A null key (views without a tag filter, such as contacts) gives an empty filter in OR mode;
	 * otherwise the stored string is turned into tag ids and the mode is read from key + "Mode".
	 */
	public void updateTagFilter(String key) {
		if (key != null) {
			mTagFilter = Utils.stringToList(mPrefs.getString(key));
			mTagFilterMode = mPrefs.getInt(key + TAG_FILTER_MODE_SUFFIX);
		} else {
			mTagFilter = new ArrayList<Long>();
			mTagFilterMode = TAG_FILTER_MODE_OR;
		}
		
		mTagFilterIndicator.setTagFilter(mTagFilter);		
	}
		
	private void updateTagFilter() {
		String key = mMainView.getTagFilterKey();
		updateTagFilter(key);
	}
	

	public void updateClipboard() {
		mTagFilterIndicator.setClipboard(mClipboard);
	}
	
	/**
	 * The UI has decided that this is a hit on this object; handle it as appropriate
	 */
	public void openModel(BaseModel model) {
		// Null is ignored. In multiselect a tap toggles selection. With "editOnTap" the editor for
		// the model's type opens; otherwise the preview is filled, shown, and flung into view.
		if (model != null) {
			if (mMultiselect) {
				toggleMultiselect(model);
			} else {
	    		Log.i("PIA3", "Opening model");
	    		
				if (mPrefs.getBoolean("editOnTap")) {
					if (model instanceof ModelInstance) {
						ActionEvent.edit(this, (ModelInstance) model);
					} else if (model instanceof ModelTask) {
						ActionTask.edit(this, model.mId);	
					} else if (model instanceof ModelContact) {
						ActionContact.edit(this, (ModelContact) model);
					} else if (model instanceof ModelNote) {
						ActionNote.edit(this, model.mId);
					}
				} else {
					mItemPreview.setModel(model);
					mPreviewContainer.setVisibility(View.VISIBLE);
		        	mMainViewContainer.doManualFling(true);				
				}
			}
		}	
	}
	
	/**
	 * Prepares the main menu for the current state.
	 */
	final void initMainMenu() {
		// lst and cmds are parallel lists: a null label with command 0 draws a separator. Priority
		// goes multiselect, then sort, then search, then the normal menu.
		ArrayList<CharSequence> lst = new ArrayList<CharSequence>();
		ArrayList<Integer> cmds = new ArrayList<Integer>();

		// Base menu for multiselect
		if (mMultiselect) {
			ActionMultiselect.setupMultiselectMenu(this, countMultiselectItemTypes(), lst, cmds);
		} else if (mSortControls != null) {
			// Sorting menu
			mSortControls.prepareMenu(lst, cmds);
		} else if (mSearchControls != null) {
			// Searching menu
			mSearchControls.prepareMenu(lst, cmds);
		} else {
			// Load view selector options here if the selector is in the menu
			if (mPrefs.getInt("abViewSelectorPos") == 2) {
				// Command 1020 opens the view selector submenu when the tab bar is in the menu.
				lst.add(getText(R.string.menu_view));
				cmds.add(1020);

				lst.add(null);
				cmds.add(0);
			}
			
			// Add context-specific menu items
			if (mMainViewContainer.getChildAt(mVisibleIndex) == mMainView) {
				mMainView.prepareMenu(lst, cmds);
				
				if (mMainView.isDateView()) {
					lst.add(getText(R.string.menu_goto));
					cmds.add(1004);					
				}
			}

			// Add divider below context-specific menu if there was one
			if (lst.size() != 0) {
				// A separator follows the view-specific items only if any were added.
				lst.add(null);
				cmds.add(0);					
			}
			
			// Add universal menu options
			if (isCalendarMode(mViewMode)) {
				// Visible calendars
				lst.add(getText(R.string.menu_visible_calendars));
				// Each command id added here is handled in itemSelected's switch.
				cmds.add(2000);	
				
				// Tag filter
				lst.add(getText(R.string.menu_tag_filter));
				cmds.add(2001);	

				// Completed tasks
				lst.add(getText(getPrefs().getBoolean("calendarShowCompleted") ? R.string.menu_hide_completed : R.string.menu_show_completed));
				cmds.add(2011);	
			} else if (mViewMode == MODE_TASK) {
				// Visible accounts
				lst.add(getText(R.string.menu_visible_accounts));
				cmds.add(2006);	
				
				// Tag filter
				lst.add(getText(R.string.menu_tag_filter));
				cmds.add(2001);	

				// Sort order
				lst.add(getText(R.string.menu_sort));
				cmds.add(2002);	

				// Group order
				lst.add(getText(R.string.menu_group));
				cmds.add(2003);					
			} else if (mViewMode == MODE_CONTACT) {
				// Visible accounts
				lst.add(getText(R.string.menu_visible_accounts));
				cmds.add(2010);	
				
				// Sort order
				lst.add(getText(R.string.menu_sort));
				cmds.add(2009);	

				// Group order
				lst.add(getText(R.string.menu_group));
				cmds.add(2004);					
			} else if (mViewMode == MODE_NOTE) {
				// Visible accounts
				lst.add(getText(R.string.menu_visible_accounts));
				cmds.add(2008);	
				
				// Sort order
				lst.add(getText(R.string.menu_sort));
				cmds.add(2007);	

				// Group order
				lst.add(getText(R.string.menu_group));
				cmds.add(2005);					
			}

			// Various small menu items...
			lst.add(null);
			// Every mode ends with multiselect, settings, a separator, and exit.
			cmds.add(0);
			lst.add(getText(R.string.menu_multiselect));
			cmds.add(1505);				
			lst.add(getText(R.string.menu_settings));
			cmds.add(1500);				
			lst.add(null);
			cmds.add(0);
			lst.add(getText(R.string.menu_exit));
			cmds.add(1009);				
		}

		// Set to main action bar or the tab bar if appropriate
		if (mTabBar.getMenu().getVisibility() == View.VISIBLE) {
			// The menu goes to whichever bar currently shows the menu button.
			mTabBar.setMenu(lst, cmds);
		} else {
			mActionBar.setMenu(lst, cmds);
		}
	}

	@Override
	public void itemSelected(int id) {
		// Same priority as initMainMenu, except that search gives way to multiselect. In normal
		// mode, group commands come first, then the main view's own commands, and then the switch
		// below.
		if (mSortControls != null) {
			mSortControls.itemSelected(id);
		} else if (mSearchControls != null && !mMultiselect) {
			mSearchControls.itemSelected(id);
		} else if (mMultiselect) {
			ActionMultiselect.processMultiselectMenuCommand(this, id, new Runnable() { @Override public void run() {
		    	multiselectMode(false);
			}});
		} else {
			int taskGroupMode = menuToTaskGroupMode(id);
			int noteGroupMode = menuToNoteGroupMode(id);
			int contactGroupMode = menuToContactGroupMode(id);
			
			// A group choice is saved even when another view type is shown; the view is refreshed
			// only when it is of the matching type.
			if (taskGroupMode != -1) {
				mPrefs.setInt("appTaskGroup", taskGroupMode);
			    if (mMainView instanceof MainViewTask) {
			    	((MainViewTask) mMainView).updateGroupMode();
			    }	
			} else if (noteGroupMode != -1) {
				mPrefs.setInt("appNoteGroup", noteGroupMode);
			    if (mMainView instanceof MainViewNote) {
			    	((MainViewNote) mMainView).updateGroupMode();
			    }	
			} else if (contactGroupMode != -1) {
				mPrefs.setInt("appContactGroup", contactGroupMode);
			    if (mMainView instanceof MainViewContact) {
			    	((MainViewContact) mMainView).updateGroupMode();
			    }
			} else if (!mMainView.processMenuCommand(id)) {	
				switch (id) {
				case 1500: {
					// Settings
					Intent intent = new Intent(this, SettingsActivity.class); 
					startActivityForResult(intent, 100); 
					}
					break;
				case 1009:
					// Exit
					finish();
					break;
				case 1505:
					// Multiselect
					multiselectMode(true);
					break;
				case 1000:
					// Go to today
					switchCurrentDay(UtilsDate.getTodayJulianDay());
					break;
				case 1003:
					// Go to date
					doGoToDate();
					break;
				case 1005: {
						// Go to next Monday
						int today = UtilsDate.getTodayJulianDay();
						do {
							// Starts from tomorrow, so on a Monday this goes to the next week's
							// Monday. Example: Monday J goes to J + 7.
							today++;
						} while (UtilsDate.julianDayToWeekday(today) != Time.MONDAY);
					
					switchCurrentDay(today);
					}
					break;
				case 1021:
					// View calendar
					if (isCalendarMode(mViewMode)) {
						switchCurrentDay(UtilsDate.getTodayJulianDay());
					} else {
						setViewMode(mLastCalendarMode, mNumDays);
					}
					break;
				case 1022:
					setViewMode(MODE_TASK, -1);
					break;
				case 1023:
					setViewMode(MODE_CONTACT, -1);
					break;
				case 1024:
					setViewMode(MODE_NOTE, -1);
					break;
				// Commands 3000 to 3003 are the calendar sub-views, marked as checkable by
				// isCheckable and checked by isChecked.
				case 3000:
					setViewMode(MODE_X_DAY, 1);
					break;
				case 3001:
					setViewMode(MODE_X_DAY, 7);
					break;
				case 3002:
					setViewMode(MODE_MONTH, -1);
					break;
				case 3003:
					setViewMode(MODE_AGENDA, -1);
					break;
				case 1006:
					// Search
					doSearch();
					break;
				case 1008:
					// Sync
					Sync.doFullSync(this);
					break;
				case 2001: {
					// Tag filter
					Intent intent = new Intent(this, TagManagerActivity.class);
					intent.putExtra("mode", 1);
					intent.putExtra("key", mMainView.getTagFilterKey());
					startActivityForResult(intent, 115);					
					}
					break;
				case 2002:
				case 2007:
				case 2009: {
						// Task, note or contact sort order
						PopupEngine.PopupContainer container = PopupEngine.getContainerFromWrapper(mContentView);
						if (container != null) {
							int mode;
							
							// Sort controls mode 0 is tasks, 1 is notes and 2 is contacts.
							if (id == 2002) {
								mode = 0;
							} else if (id == 2007) {
								mode = 1;
							} else {
								mode = 2;
							}

							// The full-screen popup leaves the action bar's edge uncovered. On
							// dismiss, the runnable rebuilds the normal action bar and clears
							// mSortControls, which gives the menu back to the normal path.
							mSortControls = new SortControls(this, mode); 

				    		container.showFullScreen(mSortControls, 
				    				mActionBar.isOnTop() ? mActionBar.getMeasuredHeight() : 0, 
				    				!mActionBar.isOnTop() ? mActionBar.getMeasuredHeight() : 0, 
									new Runnable() { @Override public void run() {
										mActionBar.clear();
										mActionBar.setCompactMode(false);
										initViewButtons();										
										updateViewButtons();

										mSortControls = null;
									}});
						}
						}
						break;
				case 2006: {
						// Task accounts
						Intent intent = new Intent(this, CalendarManagerActivity.class);
			  			intent.putExtra("mode", 1);
						startActivityForResult(intent, 103);	 						
					}
					break;
				case 2008: {
						// Note accounts
						Intent intent = new Intent(this, CalendarManagerActivity.class);
						intent.putExtra("mode", 2);
						startActivityForResult(intent, 103);	
					}
					break;
				case 2010: {
						// Contact accounts
						Intent intent = new Intent(this, ContactAccountManagerActivity.class);
						// Request 121 refreshes data on return whatever the result; see
						// onActivityResultMainActivity.
						startActivityForResult(intent, 121);	
					}
					break;
				case 2000: {
						// Visible calendars
						Intent intent = new Intent(this, CalendarManagerActivity.class); 
						intent.putExtra("mode", 0);
						startActivityForResult(intent, 103);
					}
					break;
				case 2011: {
						// Toggle completed tasks in calendar
						getPrefs().setBoolean("calendarShowCompleted", !getPrefs().getBoolean("calendarShowCompleted"));
						dataChanged();
					}
					break;
				case 6000: 
					{
						Intent intent = new Intent(this, FolderEditorActivity.class);
						startActivityForResult(intent, 108);
					}
					break;
				case 6001: 
					{
						Intent intent = new Intent(this, FolderManagerActivity.class);
						intent.putExtra("mode", 0);
						startActivityForResult(intent, 109);
					}
					break;
				case 6002:
					{
						Intent intent = new Intent(this, TagEditorActivity.class);
						startActivityForResult(intent, 105);
					}
					break;
				case 6003:
					{
						Intent intent = new Intent(this, TagManagerActivity.class);
						intent.putExtra("mode", 0);
						startActivityForResult(intent, 106);
					}
					break;
				case 6004:
					{
						Intent intent = new Intent(this, ContextEditorActivity.class);
						startActivityForResult(intent, 110);
					}
					break;
				case 6005:
					{
						Intent intent = new Intent(this, ContextManagerActivity.class);
						intent.putExtra("mode", 0);
						startActivityForResult(intent, 111);
					}
					break;
				case 6006:
					Utils.showNotImplemented(this);
					break;
				case 6007:
					Utils.showNotImplemented(this);
					break;
				case 6008:
					{
						Intent intent = new Intent(this, SmartGroupEditorActivity.class);
						startActivityForResult(intent, 117);
					}
					break;
				case 6009:
					{
						Intent intent = new Intent(this, SmartGroupManagerActivity.class);
						intent.putExtra("mode", 0);
						startActivityForResult(intent, 118);
					}
					break;
				default:
					break;
				}
			}	
		}
	}
	
	@Override
	public void menuDismissed() {
	}

	@Override
	public boolean hasSubmenu(int id) {
		// In normal mode, ids 1020, 1004, 2003, 2004 and 2005 open submenus; in multiselect the
		// question goes to ActionMultiselect.
		boolean result = false;
		
		if (mMultiselect) {
			result = ActionMultiselect.hasSubmenu(id);
		} else {
			switch (id) {
				case 1020:
					return true;
				case 1004:
					return true;
				case 2003:
					return true;
				case 2004:
					return true;
				case 2005:
					return true;
			}
		}
		
		return result;
	}
	
	@Override
	public CharSequence[] getSubmenuLabels(int id) {
		CharSequence[] result = null;
		
		if (mMultiselect) {
			result = ActionMultiselect.getSubmenuLabels(this, id);
		} else {
			switch (id) {
			case 1020:
				result = UtilsText.getStringArray(this, new int[] { R.string.button_calendar, R.string.button_task, R.string.button_contact, R.string.button_note });
				break;
			case 1004:
				// When the main view already shows a date, "go to date" is left out; the labels
				// here match getSubmenuValues one for one.
				result = UtilsText.getStringArray(this, mMainView.isDateVisible() ? new int[] { R.string.menu_goto_today, R.string.menu_goto_monday } : 
				                                                                    new int[] { R.string.menu_goto_date, R.string.menu_goto_today, R.string.menu_goto_monday });
				break;
			case 2003:
				result = UtilsText.getStringArray(this, new int[] { R.string.menu_group_none, R.string.menu_group_progress, R.string.menu_group_date, R.string.menu_group_action, R.string.menu_group_importance, R.string.menu_group_folder, R.string.menu_group_context, R.string.menu_group_tag });
				break;
			case 2004:
				result = UtilsText.getStringArray(this, new int[] { R.string.menu_group_none, R.string.menu_group_org, R.string.menu_group_group, R.string.menu_group_last_contact });
				break;
			case 2005:
				result = UtilsText.getStringArray(this, new int[] { R.string.menu_group_none, R.string.menu_group_date, R.string.menu_group_folder, R.string.menu_group_tag });
				break;
			}
		}
		
		return result;
	}

	@Override
	public int[] getSubmenuValues(int id) {
		int[] result = null;
		
		if (mMultiselect) {
			result = ActionMultiselect.getSubmenuValues(this, id);
		} else {
			switch (id) {
			case 1020:
				result = new int[] { 1021, 1022, 1023, 1024 };
				break;
			case 1004:
				result = mMainView.isDateVisible() ? new int[] { 1000, 1005 } : new int[] { 1003, 1000, 1005 };
				break;
			case 2003:
				// Order matches the labels: none, progress, date, action, importance, folder
				// (2507), context (2505), tag (2506).
				result = new int[] { 2500, 2501, 2502, 2503, 2504, 2507, 2505, 2506 };
				break;
			case 2004:
				result = new int[] { 2700, 2701, 2702, 2703 };
				break;
			case 2005:
				result = new int[] { 2600, 2601, 2602, 2603 };
				break;
			}
		}
		
		return result;
	}
	
	// Group modes and calendar view modes are checkable
	@Override
	public boolean isCheckable(int id) {
		// Group mode ids and the four calendar view ids are checkable; everything else returns
		// false.
		boolean result = true;
		
		if (menuToTaskGroupMode(id) != -1 || menuToNoteGroupMode(id) != -1 || menuToContactGroupMode(id) != -1) {
			result = true;
		} else {
			switch (id) {
				case 3000:
				case 3001:
				case 3002:
				case 3003:
					break;
				default:
					result = false;
					break;
			}
		}
	
		return result;
	}
	
	@Override
	public boolean isChecked(int id) {
		// A group item is checked when its mode equals the stored group preference; a calendar
		// item is checked when it matches the current mode and day count.
		boolean result = true;

		int taskGroupMode = menuToTaskGroupMode(id);
		int noteGroupMode = menuToNoteGroupMode(id);
		int contactGroupMode = menuToContactGroupMode(id);
		
		if (taskGroupMode != -1) {
			if (mPrefs.getInt("appTaskGroup") != taskGroupMode) {
				result = false;
			}
		} else if (noteGroupMode != -1) {
			if (mPrefs.getInt("appNoteGroup") != noteGroupMode) {
				result = false;
			}
		} else if (contactGroupMode != -1) {
			if (mPrefs.getInt("appContactGroup") != contactGroupMode) {
				result = false;
			}
		} else {
			switch (id) {
				case 3000:
					if (mViewMode != MODE_X_DAY || mNumDays != 1) {
						result = false;
					}
					break;
				case 3001:
					if (mViewMode != MODE_X_DAY || mNumDays != 7) {
						result = false;
					}
					break;
				case 3002:
					if (mViewMode != MODE_MONTH) {
						result = false;
					}
					break;
				case 3003:
					if (mViewMode != MODE_AGENDA) {
						result = false;
					}
					break;
				default:
					result = false;
					break;
			}
		}

		return result;
	}
    
	@Override
	public long getSupportedEventTypes() {
		return 1058L;	
	}
	
	/**
	 * Called by the debounced observer, the provider broadcast, onResume and a few menu results.
	 * It tells the controller, refreshes any open search, reloads the preview if shown, and
	 * reloads the main view's preview model.
	 */
	public void dataChanged() {
		// Update formatters
		mController.sendEvent(this, 128L);
		
		// Force view adapter updates
		if (mSearchControls != null) {
			mSearchControls.refresh();
		}

		// A child other than the main view at a non-zero index is the preview; child 0 is the date
		// picker, which needs no reload.
		if (mMainViewContainer.getCurrentView() != mMainView) {
			if (mMainViewContainer.getDisplayedChild() != 0) {
				mItemPreview.reloadModel();
			}				
		}

		mMainView.reloadPreviewModel();
	}

	// Shows the date selector for the current view
	final void doGoToDate() {
		// First returns to the main view if the picker or the preview is showing.
		if (mMainViewContainer.getCurrentView() != mMainView) {
			for (int i = 0; i < mMainViewContainer.getChildCount(); i++) {
				if (mMainViewContainer.getChildAt(i) == mMainView) {
					mMainViewContainer.setDisplayedChild(i);
					break;
				}
			}
		}
		
        if (mViewMode == MODE_AGENDA) {
        	((MainViewAgenda) mMainView).getCurrentSwipeView().doManualFling(false);
        } else {
			if (mViewMode == MODE_X_DAY) {
				// Selects the days shown. Example: a week from day J selects J through J + 6.
				mCalendarView.setSelection(getCurrentDay(), getCurrentDay() + mNumDays - 1, true);
			} else if (mViewMode == MODE_MONTH) {
				Time time = new Time();
				UtilsDate.jdToTime(getCurrentDay(), time);
				time.monthDay = 1;
				// Julian day of the 1st of the month. normalize also carries month 12 into January
				// of the next year, so for the 15th of month 11 the end is the next year's 1st of
				// month 0, and the selection runs from the 1st to the last day of month 11.
				int start = UtilsDate.getJulianDay(time.normalize(true));
				time.month++;
				int end = UtilsDate.getJulianDay(time.normalize(true));
				mCalendarView.setSelection(start, end - 1, true);				
			} else {
				mCalendarView.setSelection(getCurrentDay(), getCurrentDay(), true);
			}
	
			// The picker is made visible and the container flings toward index 0, where the picker
			// sits.
			mCalendarContainer.setVisibility(View.VISIBLE);
	       	mMainViewContainer.doManualFling(false);
        }
	}
	
	/**
	 * Prompt for a search using the search controls
	 */
	private void doSearch() {
		doSearch(null);
	}
	
	/**
	 * Prompt for a search using the search controls and the given search text
	 */
	final void doSearch(String text) {
		// Without a popup container nothing opens. On dismiss, the runnable rebuilds the action
		// bar and clears mSearchControls.
		PopupEngine.PopupContainer container = PopupEngine.getContainerFromWrapper(mContentView);
		if (container != null) {
			mSearchControls = new SearchControls(this, text);

    		container.showFullScreen(mSearchControls, 
    				mActionBar.isOnTop() ? mActionBar.getMeasuredHeight() : 0, 
    				!mActionBar.isOnTop() ? mActionBar.getMeasuredHeight() : 0, 
					new Runnable() { @Override public void run() {
						mActionBar.clear();
						mActionBar.setCompactMode(false);
						initViewButtons();										
						updateViewButtons();
						
						mSearchControls = null;
					}});
		}		
	}
	
	public void sortOrderUpdated() {
		// Only task, note and contact views react to a new sort order; other views ignore it.
		if (mMainView instanceof MainViewTask) {
			((MainViewTask) mMainView).sortOrderUpdated();
		} else if (mMainView instanceof MainViewNote) {
			((MainViewNote) mMainView).sortOrderUpdated();			
		} else if (mMainView instanceof MainViewContact) {
			((MainViewContact) mMainView).sortOrderUpdated();			
		}
	}
	
	// Mapping between menu IDs and task group mode IDs
	public static int menuToTaskGroupMode(int menuId) {
		// Returns -1 for ids outside 2500 to 2507, which itemSelected, isCheckable and isChecked
		// use to tell that the id is not a task group command.
		switch (menuId) {
			case 2500:
				return Prefs.TASK_GROUP_NONE;
			case 2501:
				return Prefs.TASK_GROUP_PROGRESS;
			case 2502:
				return Prefs.TASK_GROUP_DATE;
			case 2503:
				return Prefs.TASK_GROUP_ACTION;
			case 2504:
				return Prefs.TASK_GROUP_IMPORTANCE;
			case 2505:
				return Prefs.TASK_GROUP_CONTEXT;
			case 2506:
				return Prefs.TASK_GROUP_TAG;
			case 2507:
				return Prefs.TASK_GROUP_FOLDER;
		}
		
		return -1;
	}

	// Mapping between menu IDs and note group mode IDs
	public static int menuToNoteGroupMode(int menuId) {
		// Ids 2600 to 2603 map to note group modes; anything else gives -1.
		switch (menuId) {
			case 2600:
				return Prefs.NOTE_GROUP_NONE;
			case 2601:
				return Prefs.NOTE_GROUP_DATE;
			case 2602:
				return Prefs.NOTE_GROUP_FOLDER;
			case 2603:
				return Prefs.NOTE_GROUP_TAG;
		}
		
		return -1;
	}
	
	// Mapping between menu IDs and contact group mode IDs
	public static int menuToContactGroupMode(int menuId) {
		// Ids 2700 to 2703 map to contact group modes; anything else gives -1.
		switch (menuId) {
			case 2700:
				return Prefs.CONTACT_GROUP_NONE;
			case 2701:
				return Prefs.CONTACT_GROUP_ORG;
			case 2702:
				return Prefs.CONTACT_GROUP_GROUP;
			case 2703:
				return Prefs.CONTACT_GROUP_LAST_CONTACT;
		}
		
		return -1;
	}
	
	/**
	 * Enters/exits multiselect mode (clears the selection on any change)
	 */
	public void multiselectMode(boolean on) {
		// Does nothing unless the state changes. Entering or leaving clears the selection and the
		// action bar; with search open the search controls rebuild their own bar instead of the
		// normal buttons.
		if (mMultiselect != on) {
			mMultiselectedItems.clear();		
			mActionBar.clear();
			
			mMultiselect = on;
	
			if (mSearchControls == null) {
				initViewButtons();
				updateViewButtons();
				// Sends the same controller event as toggleMultiselect, so the views can redraw
				// their selection state.
				mController.sendEvent(this, 4096L);
			} else {
				mSearchControls.initActionBar();
				mSearchControls.refresh();
			}
		}
	}
	
	public void refreshOverlays() {
		if (mSearchControls != null) {
			mSearchControls.refresh();
		}
	}
	
	/**
	 * Toggles the status of the given item in the multiselection.
	 */
	public void toggleMultiselect(BaseModel model) {
		// The key is the class name plus the unique id, so items of different types with the same
		// id stay apart; contains and remove compare with ParcelablePair's equals.
		ParcelablePair<String, String> key = new ParcelablePair<String, String>(model.getClass().getName(), String.class, model.getUniqueId(), String.class);
		if (mMultiselectedItems.contains(key)) {
			mMultiselectedItems.remove(key);
		} else {
			mMultiselectedItems.add(key);
		}

		updateViewButtons();
		mController.sendEvent(this, 4096L);
	}
	
	/**
	 * If in multiselect mode, returns true if the indicated item is selected; otherwise returns false.
	 */
	public boolean isMultiselected(BaseModel model) {
		boolean result = false;
		// Outside multiselect this returns false even if items are still stored.
		if (!mMultiselect) {
			result = false;
		} else {		
			ParcelablePair<String, String> key = new ParcelablePair<String, String>(model.getClass().getName(), String.class, model.getUniqueId(), String.class);
			result = mMultiselectedItems.contains(key);
		}
		
		return result;
	}
	
	public HashMap<String, Integer> countMultiselectItemTypes() {
		// Example: two tasks and one note selected give {ModelTask class name: 2, ModelNote class
		// name: 1}.
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		
		for (ParcelablePair<String, String> key : mMultiselectedItems) {
			if (result.containsKey(key.first)) {
				result.put(key.first, result.get(key.first) + 1);
			} else {
				result.put(key.first, 1);
			}
		}
		
		return result;
	}

	public boolean checkForOptionalButton(String button) {
		ActionBarEx.BarButton buttonView = mActionBar.getOptionalButton(button);
		// A button that is missing or not visible counts as absent.
		return buttonView != null ? buttonView.getVisibility() == View.VISIBLE : false;
	}
	
	/**
	 * Adds sync/backup, search and create buttons to the toolbar
	 */
	private void addOptionalButtons() {
		// Does nothing until prefs, the action bar and the main view all exist; updateViewButtons
		// calls this during setup and after every mode change.
		if (getPrefs() != null && mActionBar != null && mMainView != null) {
			if (mSyncButton != null && mSyncButton.getAnimation() != null) {
				mSyncButton.getAnimation().cancel();
				mSyncButton.setAnimation(null);
			}
			
			mActionBar.removeOptionalButtons();
			mSyncButton = null;
		
	    	// The first button is either backup or sync
	    	boolean backupOnToolbar = mPrefs.getBoolean("backupOnToolbar");
	    	
	    	mSyncButton = mActionBar.getIconButton(backupOnToolbar ? R.drawable.icon_backup : R.drawable.btn_sync, new View.OnClickListener() { @Override public void onClick(View v) {
		    	// The preference is read again at click time, so the click follows the current
		    	// backup or sync choice.
		    	boolean backupOnToolbar = mPrefs.getBoolean("backupOnToolbar");
		    	
		    	if (backupOnToolbar) {
	    			Backup.doBackupAsync(MainActivity.this, true);
	    		} else {
		    		// Offer the sync settings if the sync process doesn't start
					if (!Sync.doFullSync(MainActivity.this)) {
						// If a full sync cannot start, a yes or no dialog offers the sync page of
						// settings (page 6) through request 100.
						Utils.showYesNoDialog(MainActivity.this, 
																   R.string.title_no_sync_accounts, 
																   R.string.message_no_sync_accounts, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface arg0, int arg1) {
						       	Intent intent = new Intent(MainActivity.this, SettingsActivity.class); 
						       	intent.putExtra("page", 6);
								startActivityForResult(intent, 100);
						}});						
					}
	    		} 
	    	}});
			
			mActionBar.addOptionalButton(mSyncButton);
    		// Applies the current sync status to the new button.
    		MainActivityUtils.updateSyncStatus(this);
    		
	    	mActionBar.addOptionalButton(mActionBar.getIconButton(R.drawable.btn_search, new View.OnClickListener() { @Override public void onClick(View v) {
		    	doSearch();
		    }}));
	    							
	    	// Add button for creating a new item for the current view
	    	mActionBar.addOptionalButton(mActionBar.getIconButton(R.drawable.btn_plus, new View.OnClickListener() { @Override public void onClick(View v) {
	    		final int[] labels;
	    		final int[] commands;
	    		
	    		// In date views the plus button offers a new event or task when tasks are allowed,
	    		// and otherwise creates an event directly, both on the current day. Other views
	    		// create an item using their active filter.
	    		if (mMainView.isDateView()) {
	    			if (isTaskDisplayAllowed()) {
	    				labels = new int[] { R.string.menu_new_event, R.string.menu_new_task };
	    				commands = new int[] { 8500, 8000 };
		    			mActionBar.showButtonMenu((ActionBarEx.BarButton) v, 
		    									  labels, 
		    									  commands,
		    					  		  		  new PopupEngine.BasicMenuListener() { @Override public void itemSelected(int id) {
		    			       	switch (id) {
		    			       		case 8500:
		    			       	    	ActionEvent.newEvent(MainActivity.this, getCurrentDay());
		    			       			break;
		    			       		case 8000:
		    			       	    	ActionTask.newTask(MainActivity.this, getCurrentDay());
		    			       			break;
		    			       	}
		    			}});
	    			} else {
		    			ActionEvent.newEvent(MainActivity.this, getCurrentDay());
	    			}
	    		} else {
		    		switch (mViewMode) {
		    		case MODE_TASK:
		    	    	// The new task uses the task view's active filter.
		    	    	ActionTask.newTask(MainActivity.this, ((MainViewTask) mMainView).mTaskAdapter.getActiveFilter());
		    			break;
		    		case MODE_CONTACT:
			    		ActionContact.newContact(MainActivity.this, ((MainViewContact) mMainView).mContactAdapter.getActiveFilter());
		    			break;
		    		case MODE_NOTE: 
						labels = new int[] { R.string.menu_new_note, R.string.menu_new_voice_note };
		    			commands = new int[] { 8002, 8006 };
		    			mActionBar.showButtonMenu((ActionBarEx.BarButton) v, 
		    									  labels, 
		    									  commands,
		    					  		  		  new PopupEngine.BasicMenuListener() { @Override public void itemSelected(int id) {
		    			    			ModelNote.NoteFilter filter = ((MainViewNote) mMainView).mNoteAdapter.getActiveFilter();

		    			    			switch (id) {
			    			       		case 8002:
			    			    			ActionNote.newNote(MainActivity.this, filter);
			    			       			break;
			    			       		case 8006:
			    			    			ActionNote.newVoiceNote(MainActivity.this, filter);
			    			       			break;
		    			    			}
	       			}});
		    			break;
		    		default:
		    			break;

		    	    }
	    		}
	    	}}));
		}
	}

	// Removes tasks and events that don't match the current tag filter
	public void applyTagFilter(ArrayList<BaseModel> models) {
        // An empty or null filter keeps every model. Otherwise the tag sets for tasks and events
        // are loaded once for the whole list.
        if (mTagFilter != null && mTagFilter.size() != 0) {
			HashMap<Long, HashSet<Long>> taskLookup = new HashMap<Long, HashSet<Long>>();
			HashMap<Long, HashSet<Long>> eventLookup = new HashMap<Long, HashSet<Long>>();
	
			// Load tasks and events by tag
			ItemTagDetail.loadTaskTagDetails(this, models, taskLookup, null);
			ItemTagDetail.loadEventTagDetails(this, models, eventLookup, null);

			// An id of 0 in the filter stands for "no tags"
			boolean acceptUntagged = mTagFilter.contains(0L);

			// Filter out tasks and events that don't match the tag rule imposed
			for (int i = models.size() - 1; i >= 0; i--) {
				// Walks from the end, so if filterByTags drops entry i, the entries still to visit
				// keep their indexes.
				BaseModel elem = models.get(i);
				long key = elem.mId;
				
				HashSet<Long> tagList = null;
				
				if (elem instanceof ModelTask) {
					if (taskLookup.containsKey(key)) {
						tagList = taskLookup.get(key);
					}
				} else if (elem instanceof ModelInstance) {
					if (eventLookup.containsKey(key)) {
						tagList = eventLookup.get(key);
					}
				} else {
					// Models other than tasks and event instances, such as contacts or notes, are
					// left in the list as they are.
					continue;
				}
				
				// A task or event with no tags gets a null tag set, which filterByTags weighs
				// against acceptUntagged.
				MainActivityUtils.filterByTags(models, i, tagList, mTagFilter, mTagFilterMode, acceptUntagged);
			}
		}
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi gets each result first, and local handling runs only when it reports the result as
		// not its own.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			onActivityResultMainActivity(requestCode, resultCode, data);
		}
	}
	
		
    // Called on launch; receives startup intent
    @Override public void onCreate(Bundle savedInstanceState) {
    	// Local setup runs before Kiwi is told of the creation; the other lifecycle hooks below
    	// also run local work first and then Kiwi.
    	onCreateMainActivity(savedInstanceState);
    	Kiwi.onCreate(this, true);
    }
    
	@Override public Dialog onCreateDialog(int id) {
		// Dialogs from Kiwi win; otherwise the default is used. The Bundle variant passes only the
		// id to Kiwi.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id);		
    }
	
	@Override public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id, args);		
    }
    
    @Override public void onDestroy() {
    	// super.onDestroy is called inside onDestroyMainActivity, before Kiwi's hook.
    	onDestroyMainActivity();
    	Kiwi.onDestroy(this);
    }

    @Override public void onPause() {
    	// Local pause work, including saving the last usage time, runs before Kiwi's hook.
    	onPauseMainActivity();
    	Kiwi.onPause(this);
    }
    
    @Override public void onResume() {
    	// Local resume work, including any pending intent requests, runs before Kiwi's hook.
    	onResumeMainActivity();
    	Kiwi.onResume(this);
    }
    
    @Override public void onStart() {
    	super.onStart();
    	Kiwi.onStart(this);
    }
    
    @Override public void onStop() {
    	super.onStop();
    	Kiwi.onStop(this);
    }
}
