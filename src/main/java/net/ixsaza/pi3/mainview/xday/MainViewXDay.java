/*
 * Lays out a resizable split between a calendar list and a ViewSwitcher of day containers, with a
 * navigation strip next to the switcher. Day queries, reloads and scrolling all go to whichever
 * BaseXDayContainer the switcher currently shows; makeView builds it as a list or an hour
 * container. When that container or a calendar tap changes the base day, the calendar selection
 * and the navigation texts move to the adjusted first day. CalendarController events trigger a
 * reload or a refresh, and the divider ratio is saved per orientation when dragging ends.
 */
package net.ixsaza.pi3.mainview.xday;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.BaseMainView;
import net.ixsaza.pi3.mainview.calendar.CalendarListView;
import net.ixsaza.pi3.mainview.xday.hour.DayHourViewContainer;
import net.ixsaza.pi3.mainview.xday.list.DayListViewContainer;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class MainViewXDay extends FlexibleDividerViewGroup implements ViewSwitcher.ViewFactory, CalendarController.EventHandler, BaseMainView, BaseXDayContainer.OnBaseDayListener {

    public static final float DEFAULT_CALENDAR_RATIO_L = 0.22F;
    public static final float DEFAULT_CALENDAR_RATIO_P = 0.2F;
    public static final float MAX_CALENDAR_RATIO_L = 0.4F;
    public static final float MAX_CALENDAR_RATIO_P = 0.4F;
    public static final int MINUTES_IN_DAY = 1440;

    MainActivity mParent;
    ViewSwitcher mViewSwitcher;
    CalendarListView mCalendar;
    Prefs mPrefs;
    CalendarController mController;

    NavAssistView mNavAssist;

    public boolean isDateView() {
        return true;
    }

    public MainViewXDay(MainActivity parent) {
        super(parent);
        // Runs before any other setup and uses the fixed key from getTagFilterKey.
        parent.updateTagFilter(getTagFilterKey());
        mParent = parent;

        mPrefs = Prefs.getInstance(parent);

        setLayoutParams(Utils.fillLayout());

        mCalendar = new CalendarListView(parent, parent, false, 2) {
            @Override
            public void onDayTapped(int day) {
                // The tapped day is first adjusted by the current container, so the container, the
                // activity's current day and the nav strip all agree on the same first day.
                int firstDay = MainViewXDay.this.adjustBaseDay(day);
                MainViewXDay.this.setCurrentDay(firstDay);
                MainViewXDay.this.reloadData();

                MainViewXDay.this.mParent.setCurrentDay(firstDay);

                MainViewXDay.this.updateNavAssist(firstDay);
            }
        };

        RelativeLayout layout2 = new RelativeLayout(parent);

        mViewSwitcher = new ViewSwitcher(getContext());
        mViewSwitcher.setLayoutParams(Utils.fillLayout());

        mViewSwitcher.setFactory(this);
        // setFactory fills the switcher through makeView, so a current view exists from here on,
        // which every later cast relies on.
        mViewSwitcher.getCurrentView().requestFocus();

        mNavAssist = new NavAssistView(parent);
        boolean actionTop = mParent.getActionBarEx().isOnTop();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // The nav strip sits on the edge opposite the action bar. The switcher, tied to the strip
        // by id 1, fills the remaining space on the action bar's side.
        lp.addRule(actionTop ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
        mNavAssist.setLayoutParams(lp);
        mNavAssist.setId(1);

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(actionTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(actionTop ? RelativeLayout.ABOVE : RelativeLayout.BELOW, 1);
        mViewSwitcher.setLayoutParams(lp);

        layout2.addView(mViewSwitcher);
        layout2.addView(mNavAssist);

        boolean isPortrait = !Utils.isLandscape(parent);
        float minRatio = 0.0f;
        float maxRatio = 0.0f;

        {
            // The ratio is read with the same orientation keys that trackingFinished writes: P for
            // portrait and L for landscape.
            float ratio = parent.getRatioPrefs().getFloat(isPortrait ? "appXDayCalendarRatioP" : "appXDayCalendarRatioL");

            // A hidden calendar gives maxRatio 0, which also skips the box lines set below.
            if (parent.getPrefs().getBoolean("calendarShowCalendar")) {
                maxRatio = isPortrait ? MAX_CALENDAR_RATIO_P : MAX_CALENDAR_RATIO_L;
            } else {
                // if user has chosen to hide calendar, this is the ratio that we should honor.
                maxRatio = 0.0f;
            }

            init(new View[] {mCalendar, layout2},
                    (isPortrait ? Orientation.TOP_BOTTOM : Orientation.LEFT_RIGHT), ratio, minRatio, maxRatio);
        }

        // Called before the calendar is measured, which is why onBaseDayChanged checks the
        // measured size before it selects.
        onBaseDayChanged(mViewSwitcher.getCurrentView(), parent.getCurrentDay());

        if (maxRatio != 0.0f) {
            // Portrait and landscape set different box line flags, matching the top-bottom or
            // left-right split.
            mCalendar.getBoxLines().set(false, false, !isPortrait, isPortrait);
        }

        reloadData();
        mController = CalendarController.getInstance(parent);
        mController.registerEventHandler(6, this);
        int refJulianDay = adjustBaseDay(mParent.getCurrentDay());
        updateNavAssist(refJulianDay);

        // Set last so that the first onLayout after construction lets the container set its scroll
        // position once.
        mAdjustInitialScrolling = true;
    }

    private void updateNavAssist(int refJulianDay) {
        int numDays = getNumDays();
        String weekPrefix = mParent.getPrefs().getBoolean("xdayWeekNumber") ?
                ", " + String.format(mParent.getString(R.string.label_week_short), UtilsDate.julianDayToWeekNumber(refJulianDay)) : "";

        // The texts are the previous range, the current range and the next range. With numDays 3
        // and refJulianDay J, they cover J-3 to J-1, J to J+2 and J+3 to J+5. With one day, the
        // sides show only the neighbouring days' day of month.
        if (numDays == 1) {
            mNavAssist.setTexts(
                    "" + UtilsDate.getMonthDay(UtilsDate.julianDayToDate(refJulianDay - 1)),
                    UtilsDate.dateToMediumString(mParent, UtilsDate.julianDayToDate(refJulianDay)) + weekPrefix,
                    "" + UtilsDate.getMonthDay(UtilsDate.julianDayToDate(refJulianDay + 1)));
        } else {
            mNavAssist.setTexts(
                    UtilsDate.getMonthDay(UtilsDate.julianDayToDate(refJulianDay - numDays)) + "-" +
                            UtilsDate.getMonthDay(UtilsDate.julianDayToDate(refJulianDay - 1)),
                    UtilsDate.formatDateRange(mParent, UtilsDate.julianDayToDate(refJulianDay), UtilsDate.julianDayToDate(refJulianDay + numDays - 1)) + weekPrefix,
                    UtilsDate.getMonthDay(UtilsDate.julianDayToDate(refJulianDay + numDays)) + "-" +
                            UtilsDate.getMonthDay(UtilsDate.julianDayToDate(refJulianDay + 2 * numDays - 1)));
        }
    }

    @Override
    public void prepareMenu(ArrayList<CharSequence> labels, ArrayList<Integer> commands) {
    }


    @Override
    public String getTagFilterKey() {
        return "tagFilterXDay";
    }

    @Override
    public boolean isDateVisible() {
        // The calendar counts as visible only while the divider ratio is non-zero.
        return (getRatio() != 0.0);
    }

    @Override
    public boolean processMenuCommand(int command) {
        // Creates a task or an event on the activity's current day; any other command returns
        // false and is left unhandled here.
        switch (command) {
            case 8000: {
                ActionTask.newTask(mParent, mParent.getCurrentDay());
                return true;
            }

            case 8500: {
                ActionEvent.newEvent(mParent, mParent.getCurrentDay());
                return true;
            }

            default: {
                return false;
            }
        }
    }

    @Override
    public boolean consumeBackButton() {
        return false;
    }

    @Override
    public void exitPreview() {
    }

    @Override
    public void reloadPreviewModel() {
    }

    @Override
    protected void trackingFinished() {
        float ratio = getRatio();
        // The key must match the one the constructor reads for this orientation, or the saved
        // split is not picked up on the next build.
        mParent.getRatioPrefs().setFloat(Utils.isLandscape(getContext()) ? "appXDayCalendarRatioL" : "appXDayCalendarRatioP", ratio);
    }

    /**
     * How many days is our view displaying?
     */
    public int getNumDays() {
        // This and the delegating methods below cast the switcher's current view, which holds
        // because makeView only returns BaseXDayContainer instances.
        BaseXDayContainer view = (BaseXDayContainer) mViewSwitcher.getCurrentView();
        return view.getNumDays();
    }

    public int getCurrentDay() {
        BaseXDayContainer view = (BaseXDayContainer) mViewSwitcher.getCurrentView();
        return view.getBaseDay();
    }

    public int adjustBaseDay(int baseDay) {
        BaseXDayContainer view = (BaseXDayContainer) mViewSwitcher.getCurrentView();
        return view.adjustBaseDay(baseDay);
    }

    @Override
    public void setCurrentDay(int day) {
        BaseXDayContainer view = (BaseXDayContainer) mViewSwitcher.getCurrentView();
        // The day is adjusted by the container before it becomes the base day; then scrolling is
        // reset and data is reloaded, in that order.
        view.setBaseDay(adjustBaseDay(day));
        view.adjustInitialScrolling();
        reloadData();
    }

    /**
     * If the day is visible, return its index, where index is based on # of days.
     */
    public int getDayIndex(int julianDay) {
        BaseXDayContainer view = (BaseXDayContainer) mViewSwitcher.getCurrentView();
        return view.getDayIndex(julianDay);
    }

    public void reloadData() {
        BaseXDayContainer view = (BaseXDayContainer) mViewSwitcher.getCurrentView();
        view.reloadData();
    }

    @Override
    public ArrayList<BaseModel> getAllModels() {
        BaseXDayContainer view = (BaseXDayContainer) mViewSwitcher.getCurrentView();
        return view.getAllModels();
    }

    /**
     * Getting called by mViewSwitcher
     */
    public View makeView() {
        int numDays = mParent.getNumDays();
        // Day counts above 7 are capped, so 14 becomes 7. The mode pref for that count picks a
        // list container for 0 and an hour container for any other value.
        numDays = (numDays > 7 ? 7 : numDays);
        BaseXDayContainer newView;
        if (mPrefs.getInt(Prefs.getXDayModeKey(numDays)) == 0) {
            newView = new DayListViewContainer(mParent, mViewSwitcher, numDays);
        } else {
            newView = new DayHourViewContainer(mParent, mViewSwitcher, numDays);
        }
        // This registration routes the container's day changes into onBaseDayChanged.
        newView.setBaseDateListener(this);
        newView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return newView;
    }

    @Override
    public void onBaseDayChanged(View container, int julianDay) {
        // Calls from the non-current container are ignored. The selection spans firstDay to
        // firstDay + numDays - 1, so 3 days from J select J to J+2.
        if (container == mViewSwitcher.getCurrentView()) {
            int firstDay = adjustBaseDay(julianDay);

            // this may be called before the calendar has been measured
            if (mCalendar.getMeasuredWidth() != 0 && mCalendar.getMeasuredHeight() != 0) {
                mCalendar.setSelection(firstDay, firstDay + getNumDays() - 1, true);
            }
            updateNavAssist(firstDay);
        }
    }

    public long getSupportedEventTypes() {
        // 4224 is 4096 + 128, the two event types that handleEvent acts on.
        return 4224L;
    }

    @Override
    public void handleEvent(CalendarController.EventInfo eventInfo) {
        // 128 reloads the container's data, 4096 only refreshes its display, and any other type is
        // ignored.
        if (eventInfo.eventType == 128L) {
            reloadData();
        } else if (eventInfo.eventType == 4096L) {
            BaseXDayContainer view = (BaseXDayContainer) mViewSwitcher.getCurrentView();
            view.refreshDisplay();
        }
    }

    boolean mAdjustInitialScrolling;

    /**
     * Lets the current container set its initial scroll position once it has been laid out.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs on the first layout after construction, once sizes are known, and then clears the
        // flag.
        if (mAdjustInitialScrolling) {
            BaseXDayContainer view = (BaseXDayContainer) mViewSwitcher.getCurrentView();
            view.adjustInitialScrolling();
            mAdjustInitialScrolling = false;
        }
    }
}
