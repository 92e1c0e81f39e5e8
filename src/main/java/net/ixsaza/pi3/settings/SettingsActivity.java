/*
 * Runs the settings screen, where a list of settings pages and the selected page share a resizable
 * split that the user can also swipe between. A ViewSwitcher holds two swipe containers, and each
 * wraps a SettingsContainer. Swiping prepares the other container with the opposite ratio and
 * refreshes the navigation strip and title from it. The selected page id, the relaunch flag and
 * the per-orientation split ratio in RatioPrefs form the shared state. The page id and relaunch
 * flag survive restarts through the saved bundle and are returned to the caller in the result
 * intent. While the screen is resumed, a broadcast receiver tracks sync progress by account.
 */
package net.ixsaza.pi3.settings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.amazon.android.Kiwi;
import com.helpshift.Helpshift;

import java.util.HashSet;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarRelativeActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.RatioPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.pages.PageSync;
import net.ixsaza.pi3.shared.Utils;

public class SettingsActivity extends ActionBarRelativeActivity implements ViewSwitcher.ViewFactory
{
    /**
     * Page ids are not array indexes; pageToString and the lookups below scan PAGES to find the
     * index for an id.
     */
    public static final int PAGE_ABOUT             = 14;
    public static final int PAGE_ACTION_BAR        = 12;
    public static final int PAGE_ALARM             = 11;
    public static final int PAGE_APPEARANCE        = 1;
    public static final int PAGE_APPLICATION       = 2;
    public static final int PAGE_BACKUP            = 3;
    public static final int PAGE_CALENDAR_VIEWS    = 15;
    public static final int PAGE_CONFIRMATIONS     = 4;
    public static final int PAGE_CONTACTS          = 5;
    public static final int PAGE_FONTS             = 9;
    public static final int PAGE_LANG              = 17;
    public static final int PAGE_SYNC              = 6;
    public static final int PAGE_TASK_VIEW         = 13;
    public static final int PAGE_TEMPLATES         = 7;
    public static final int PAGE_THEMES            = 8;
    public static final int PAGE_WIDGET            = 18;
    public static final int PAGE_WORK              = 16;
    /**
     * PAGES, LABELS, ICONS and COLORIZE are parallel arrays, so entry i in each describes the same
     * page; they must be reordered or extended together.
     */
    public static final int [] PAGES = {
        PAGE_ABOUT,
        PAGE_ACTION_BAR,
        PAGE_ALARM,
        PAGE_APPEARANCE,
        PAGE_APPLICATION,
        PAGE_BACKUP,
        PAGE_CALENDAR_VIEWS,
        PAGE_CONFIRMATIONS,
        PAGE_CONTACTS,
        PAGE_FONTS,
        PAGE_LANG,
        PAGE_SYNC,
        PAGE_TASK_VIEW,
        PAGE_TEMPLATES,
        PAGE_THEMES,
        PAGE_WIDGET,
        PAGE_WORK,
    };
    public static final int [] LABELS = {
        R.string.label_settings_about,
        R.string.label_settings_action_bar,
        R.string.label_settings_alarm,
        R.string.label_settings_appearance,
        R.string.label_settings_application,
        R.string.label_settings_backup,
        R.string.label_settings_calendar_views,
        R.string.label_settings_confirmations,
        R.string.label_settings_contacts,
        R.string.label_settings_fonts,
        R.string.label_settings_lang,
        R.string.label_settings_sync,
        R.string.label_settings_task_view,
        R.string.label_settings_templates,
        R.string.label_settings_themes,
        R.string.label_settings_widget,
        R.string.label_settings_work,
    };
    public static final int [] ICONS = {
        R.drawable.icon_about, 
        R.drawable.icon_action_bar,
        R.drawable.icon_alarm,
        R.drawable.icon_appearance,
        R.drawable.icon_app,
        R.drawable.icon_backup,
        R.drawable.icon_calendar,
        R.drawable.btn_finish,
        R.drawable.icon_contact,
        R.drawable.icon_fonts,
        R.drawable.icon_lang,
        R.drawable.btn_sync,
        R.drawable.btn_tasks,
        R.drawable.icon_template,
        R.drawable.icon_themes,
        R.drawable.icon_widget,
        R.drawable.icon_work,
    };
    public static final boolean [] COLORIZE = {
        true,  // about
        true,  // action bar
        true,  // alarm
        true,  // appearance
        false, // application
        true,  // backup
        true,  // calendar
        true,  // confirmations
        true,  // contacts
        true,  // fonts
        true,  // lang
        true,  // sync
        true,  // tasks
        true,  // templates
        false, // themes
        true,  // widget
        true,  // work
    };
    
    /**
     * RatioPrefs keeps the split ratio under one key per orientation. In
     * SettingsContainer.refresh, a ratio of 1.0 refreshes only the list and 0 refreshes only the
     * page.
     */
    Prefs            mPrefs;
    RatioPrefs       mRatioPrefs;
    NavAssistView    mNavAssist;
    ViewSwitcher     mViewSwitcher;
    ActionBarEx.BarButton   mTitleButton;
    /**
     * -1 means no page is selected.
     */
    int              mActivePage;
    public boolean   mNeedsRelaunch;
    public Drawable  mMenuDrawable;
    /**
     * Account ids currently reporting sync progress, kept by mSyncStatusReceiver so each start and
     * finish changes the sync state only once.
     */
    public HashSet<Long> mActiveSync;
    
    /**
     * One side of the ViewSwitcher. Its fling direction is limited by the current split, so a
     * swipe moves between the list-only and page-only views.
     */
    public class SettingsSwipeContainer extends HScrollContainer
    {
        SettingsContainer mContainer;
        
        public SettingsSwipeContainer()
        {
            super(SettingsActivity.this.mViewSwitcher);
            mContainer = new SettingsContainer(SettingsActivity.this);
            addView(mContainer);
        }
        
        /**
         * Right is allowed only from the list-only split (ratio 1.0) when a page is selected; left
         * is allowed only from the page-only split (ratio 0). Any intermediate ratio blocks both.
         */
        protected boolean scrollAllowed(boolean right)
        {
            boolean result = true;
            if (right)
                result = (mContainer.getRatio() == SettingsContainer.DEFAULT_RATIO_P) && (mActivePage != -1);
            else
                result = mContainer.getRatio() == 0.0f;
            return result;
        }

        /**
         * Prepares the incoming container with the opposite extreme: arriving from the right shows
         * the page alone, while arriving from the left shows the list alone and hides the menu.
         */
        protected void initNextView(HScrollContainer nextView, boolean fromRight)
        {
            SettingsContainer container = ((SettingsSwipeContainer)nextView).mContainer;
            if (fromRight)
                container.setRatio(0.0f);
            else
            {
                mActionBar.hideMenu();
                container.setRatio(SettingsContainer.DEFAULT_RATIO_P);
            }
            container.refresh();
        }

        /**
         * Uses the incoming view, not the current one, so the strip and title already describe
         * where the swipe is heading.
         */
        protected void viewSwitchInProgress(boolean fromRight)
        {
            SettingsSwipeContainer nextView = ((SettingsSwipeContainer)mViewSwitcher.getNextView());
            updateNavAssist(nextView);
            updateHeader(nextView);
        }
        
        /**
         * Gives the single child exactly the container's size, whatever the measure spec mode.
         */
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            mContainer.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            setMeasuredDimension(w, h);
        }
        
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
        }
    };
    
    public RatioPrefs getRatioPrefs()
    {
        return mRatioPrefs;
    }
    
    public Prefs getPrefs()
    {
        return mPrefs;
    }
    
    @Override
    protected PopupEngine.MenuListener prepareMenuListener()
    {
        // Menu selections go to the adapter of the page in the visible container.
        return new PopupEngine.BasicMenuListener()
        {
            @Override
            public void itemSelected(int itemId)
            {
                getCurrentSwipeView().mContainer.mPage.mAdapter.itemSelected(itemId);
            }
        };
    }

    private void onCreateSettingsActivity(Bundle state)
    {
        // super.onCreate must run first; it sets up mActionBar and mContainer, which are used
        // below.
        super.onCreate(state);
        
        Utils.initLocale(this);
        
        Helpshift.install(this.getApplication(), "YOUR_HELPSHIFT_API_KEY", "YOUR_HELPSHIFT_DOMAIN", "YOUR_HELPSHIFT_APP_ID");
        mPrefs = Prefs.getInstance(this);
        mRatioPrefs = RatioPrefs.getInstance(this);
        mActiveSync = new HashSet<Long>();
        mNeedsRelaunch = false;
        
        // Saved state takes precedence; on first launch the intent extras supply the page, for
        // example after onThemeChanged restarts the activity.
        Bundle bundle = (state == null) ? getIntent().getExtras() : state;
        boolean landscape = Utils.isLandscape(this);
        mActivePage = -1;
        // A stored 0 is turned into list-only. If a page is then requested, list-only is turned
        // into page-only. Example: stored 0 with page 6 gives 1.0, then 0, so the page opens
        // alone; a stored 0.33 with page 6 keeps the split.
        float ratio = mRatioPrefs.getFloat(landscape ? "appSettingsRatioL" : "appSettingsRatioP");
        if (ratio == 0.0f)
            ratio = SettingsContainer.DEFAULT_RATIO_P;
        if (bundle != null)
        {
            if (bundle.containsKey("page"))
            {
                mActivePage = bundle.getInt("page");
                if (mActivePage != -1 && ratio == SettingsContainer.DEFAULT_RATIO_P)
                    ratio = 0.0f;
            }
            if (bundle.containsKey("needsRelaunch"))
                mNeedsRelaunch = bundle.getBoolean("needsRelaunch");
        }
        
        // Written back before the ViewSwitcher factory runs, because each SettingsContainer reads
        // its initial ratio from these prefs.
        mRatioPrefs.setFloat(landscape ? "appSettingsRatioL" : "appSettingsRatioP", ratio);
        if (ratio == SettingsContainer.DEFAULT_RATIO_P)
            mActionBar.hideMenu();
        mActionBar.setCompactMode(true);
        // The back icon behaves like the hardware back key when nothing else handles it: from
        // page-only it flings back to the list, otherwise it saves and finishes.
        mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getCurrentSwipeView().scrollAllowed(false))
                    getCurrentSwipeView().doManualFling(false);
                else
                    saveAndFinish();
            }
        });
        
        mTitleButton = mActionBar.addTitleButton(R.string.title_settings);
        // The switcher is assigned before setFactory, since the swipe containers that the factory
        // creates pass mViewSwitcher to their superclass.
        mViewSwitcher = new ViewSwitcher(this);
        mViewSwitcher.setLayoutParams(Utils.fillLayout());
        mViewSwitcher.setFactory(this);
        mViewSwitcher.getCurrentView().requestFocus();
        mNavAssist = new NavAssistView(this);
        // Whichever edge the action bar sits on, the navigation strip takes the opposite edge, and
        // the switcher fills the rest, anchored through the strip's id 1.
        boolean isOnTop = mActionBar.isOnTop();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(isOnTop ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
        mNavAssist.setLayoutParams(lp);
        mNavAssist.setId(1);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(isOnTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(isOnTop ? RelativeLayout.ABOVE : RelativeLayout.BELOW, 1);
        mViewSwitcher.setLayoutParams(lp);
        mContainer.addView(mViewSwitcher);
        mContainer.addView(mNavAssist);
        mMenuDrawable = getResources().getDrawable(R.drawable.btn_menu_item);
        // SRC_IN tints the menu drawable with the theme's icon color.
        mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
        updateNavAssist(getCurrentSwipeView());
        updateHeader(getCurrentSwipeView());
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Also used by saveAndFinish and onThemeChanged to build the result extras, so the keys
        // must match those read in onCreate.
        outState.putInt("page", mActivePage);
        outState.putBoolean("needsRelaunch", mNeedsRelaunch);
        super.onSaveInstanceState(outState);
    }
    
    private void onResumeSettingsActivity()
    {
        super.onResume();

        // Listens for the three sync service actions only while resumed; onPause unregisters the
        // receiver.
        IntentFilter filter = new IntentFilter("net.ixsaza.pi3.sync.net.SyncService.ACTION_REPORT_ERROR");
        filter.addAction("net.ixsaza.pi3.sync.net.SyncService.ACTION_REPORT_PROGRESS");
        filter.addAction("net.ixsaza.pi3.sync.net.SyncService.ACTION_REPORT_FINISH");
        registerReceiver(mSyncStatusReceiver, filter);
        getCurrentSwipeView().mContainer.refresh();
    }

    private void onPauseSettingsActivity()
    {
        try
        {
            // Failures while unregistering are logged and do not stop super.onPause.
            unregisterReceiver(mSyncStatusReceiver);
        }
        catch (Exception ex)
        {
            Log.e("PIA3", "", ex);
        }
        super.onPause();
    }
    
    /**
     * Returns the current page and relaunch flag to the caller through the launching intent with
     * RESULT_OK.
     */
    final void saveAndFinish()
    {
        Intent intent = getIntent();
        Bundle outData = new Bundle();
        onSaveInstanceState(outData);
        intent.putExtras(outData);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    @Override
    public void onBackPressed()
    {
        // The inherited processBackButton gets first chance; only when it declines does back flip
        // to the list or leave the screen.
        if (!processBackButton())
        {
            if (getCurrentSwipeView().scrollAllowed(false))
                getCurrentSwipeView().doManualFling(false);
            else
                saveAndFinish();
        }
    }
    
    public void setNeedsRelaunch()
    {
        mNeedsRelaunch = true;
    }
    
    /**
     * Forces a relaunch flag, returns the result as saveAndFinish does, then restarts this
     * activity with the same intent; the intent now carries "page", so the new instance reopens
     * that page.
     */
    public void onThemeChanged()
    {
        mNeedsRelaunch = true;
        Intent intent = getIntent();
        Bundle outData = new Bundle();
        onSaveInstanceState(outData);
        intent.putExtras(outData);
        setResult(RESULT_OK, intent);
        finish();
        startActivity(intent);
    }
    
    private void onActivityResultSettingsActivity(int requestCode, int resultCode, Intent data)
    {
        // The page adapter sees every result; the visible container is refreshed only on
        // RESULT_OK.
        getCurrentSwipeView().mContainer.mPage.mAdapter.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
            getCurrentSwipeView().mContainer.refresh();
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Selects a page and, if only the list is showing, flings right to reveal it. The fling is
     * posted so it runs after the refresh above has been processed by the view.
     */
    public void setActivePage(int page)
    {
        mActivePage = page;
        final SettingsSwipeContainer swipeContainer = getCurrentSwipeView();
        swipeContainer.mContainer.refresh();
        swipeContainer.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (swipeContainer.mContainer.getRatio() == SettingsContainer.DEFAULT_RATIO_P)
                    swipeContainer.doManualFling(true);
            }
        });
        updateNavAssist(getCurrentSwipeView());
        updateHeader(getCurrentSwipeView());
    }
    
    public void updateHeader(SettingsSwipeContainer container)
    {
        // The page name is appended only when the page is at least partly visible and a page is
        // selected, e.g. "Settings - Sync".
        if (container.mContainer.getRatio() != SettingsContainer.DEFAULT_RATIO_P && mActivePage != -1)
            mTitleButton.setText(getString(R.string.title_settings) + " - " + pageToString(this, mActivePage));
        else
        {
            mTitleButton.setText(R.string.title_settings);
        }
    }

    protected void updateNavAssist(SettingsSwipeContainer container)
    {
        String leftText = null;
        String rightText = null;
        String midText = null;
        // The navigation strip shows the previous and next swipe targets at the sides. For
        // list-only with a page selected it reads pages | page name. For page-only it reads pages
        // | page name shifted one slot left. For a split it reads "pages/page name", or just
        // "pages" when none is selected.
        if (container.scrollAllowed(true))
        {
            midText = getString(R.string.label_settings_pages);
            rightText = pageToString(this, mActivePage);
        }
        else if (container.scrollAllowed(false))
        {
            leftText = getString(R.string.label_settings_pages);
            midText = pageToString(this, mActivePage);
        }
        else 
        {
            midText = getString(R.string.label_settings_pages) + ((mActivePage == -1) ? "" : "/" + pageToString(this, mActivePage));
        }

        mNavAssist.setTexts(leftText, midText, rightText);
    }
    
    /**
     * Linear scan of PAGES; an unknown id such as -1 leaves res at 0 and returns null.
     */
    public static String pageToString(Context ctx, int page)
    {
        String result = null;
        int res = 0;
        for (int i = 0; i < PAGES.length; i++)
        {
            if (PAGES[i] == page)
            {
                res = LABELS[i];
                break;
            }
        }
        if (res != 0)
            result = ctx.getString(res);
        return result;
    }
    
    @Override
    public View makeView()
    {
        // The switcher is a FrameLayout, so each container gets FrameLayout params filling it.
        SettingsSwipeContainer result = new SettingsSwipeContainer();
        result.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return result;
    }
    
    public SettingsSwipeContainer getCurrentSwipeView()
    {
        return (SettingsSwipeContainer) mViewSwitcher.getCurrentView();
    }

    BroadcastReceiver mSyncStatusReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(final Context context, Intent intent) 
        {
            // A missing accountId reads as 0.
            long serverId = intent.getLongExtra("accountId", 0);
            boolean syncStateChanged = false;
            String action = intent.getAction();
            if (("net.ixsaza.pi3.sync.net.SyncService.ACTION_REPORT_PROGRESS".equals(action)))
            {
                // Only the first progress report for an account counts as a state change; repeats
                // are ignored by the set check.
                if (!mActiveSync.contains(serverId))
                {
                    mActiveSync.add(serverId);
                    syncStateChanged = true;
                }
            }
            else if (("net.ixsaza.pi3.sync.net.SyncService.ACTION_REPORT_FINISH".equals(action)))
            {
                if (mActiveSync.contains(serverId))
                {
                    mActiveSync.remove(serverId);
                    try
                    {
                        // The page is refreshed only when the sync page is selected, so other
                        // pages are left untouched.
                        if (mActivePage == PAGE_SYNC)
                            getCurrentSwipeView().mContainer.refresh();
                    }
                    catch (Exception e)
                    {}
                    syncStateChanged = true;
                }
            }
            else if (("net.ixsaza.pi3.sync.net.SyncService.ACTION_REPORT_ERROR".equals(action)))
            {
                int msgId = intent.getIntExtra("messageId", 0);
                Utils.showOkDialog(context, R.string.title_sync_error, msgId);
            }
            if (syncStateChanged)
                SettingsActivity.this.runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        try
                        {
                            if (mActivePage == PAGE_SYNC)
                                ((PageSync)getCurrentSwipeView().mContainer.mPage.mAdapter).updateSyncStatus();
                        }
                        catch (Exception e)
                        {}
                    }
                });
        }           
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Kiwi gets the result first; this activity's handling runs only when Kiwi does not
        // consume it.
        if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
            onActivityResultSettingsActivity(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The settings setup, including super.onCreate, runs before Kiwi.onCreate.
        onCreateSettingsActivity(savedInstanceState);
        Kiwi.onCreate(this, true);
    }

    @Override
    public Dialog onCreateDialog(int id)
    {
        Dialog dl = Kiwi.onCreateDialog(this, id);
        return (dl != null) ? dl : super.onCreateDialog(id);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args)
    {
        // Only the id is passed to Kiwi; args reach only the superclass fallback.
        Dialog dl = Kiwi.onCreateDialog(this, id);
        return (dl != null) ? dl : super.onCreateDialog(id, args);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Kiwi.onDestroy(this);
    }

    @Override
    public void onPause()
    {
        onPauseSettingsActivity();
        Kiwi.onPause(this);
    }

    @Override
    public void onResume()
    {
        onResumeSettingsActivity();
        Kiwi.onResume(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Kiwi.onStart(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Kiwi.onStop(this);
    }
}
