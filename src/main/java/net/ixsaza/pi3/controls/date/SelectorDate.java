/*
 * Splits the screen between a month grid and a swipeable day list, side by side in landscape and
 * stacked in portrait, with the split ratio read from and saved back to the parent's ratio prefs
 * under a per-orientation key. Picks in the grid, calls to setDay and swipes in the day list all
 * update the shared mTime and the visible page's current day. Grid picks and swipes also report
 * the new day to the parent through dayChanged. The ViewSwitcher builds its DayViewContainer pages
 * through makeView, and each swipe prepares the incoming page with the neighbouring day and
 * reloads its models.
 */
package net.ixsaza.pi3.controls.date;

import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.month.MonthListView;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class SelectorDate extends FlexibleDividerViewGroup
        implements ViewSwitcher.ViewFactory,
                MonthListView.OnDaySelectedListener {

    /**
     * Minimum split ratios handed to init, chosen by orientation: the L values in landscape and
     * the P values otherwise.
     */
    public static final float MIN_RATIO_P = 0.6f;
    public static final float MIN_RATIO_L = 0.6f;
    public static final float DEFAULT_RATIO_P = 0.6f;
    public static final float DEFAULT_RATIO_L = 0.6f;

    MonthListView mGrid;
    ViewSwitcher mViewSwitcher;
    /**
     * Day being shown, written by setDay, grid picks and swipes; onMonthHighlighted changes only
     * its year and month.
     */
    Time mTime;
    DateTimeSelectionActivity mParent;

    public SelectorDate(DateTimeSelectionActivity parent) {
        super(parent);

        mParent = parent;
        mTime = new Time();

        ThemePrefs.getInstance(parent);

        mGrid = new MonthListView(parent, parent, parent.getCurrentDay(), this);

        // mViewSwitcher must be assigned before setFactory, because each DayViewContainer
        // constructor passes it to its superclass.
        mViewSwitcher = new ViewSwitcher(parent);
        mViewSwitcher.setLayoutParams(Utils.fillLayout());
        mViewSwitcher.setFactory(this);
        // setFactory has already built the pages through makeView, so a current view exists here.
        mViewSwitcher.getCurrentView().requestFocus();

        boolean landscape = Utils.isLandscape(parent);

        LinearLayout gridContainer = new LinearLayout(parent);
        gridContainer.setOrientation(LinearLayout.VERTICAL);
        gridContainer.addView(mGrid);

        // Same key that trackingFinished writes, so portrait and landscape each keep their own
        // split.
        float ratio = parent.getRatioPrefs().getFloat(landscape ? "appDsDateRatioL" : "appDsDateRatioP");
        // Grid goes first, then the day list.
        init(new View[] {gridContainer, mViewSwitcher}, landscape ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM, ratio, landscape ? MIN_RATIO_L : MIN_RATIO_P, 1.0f);
    }

    /**
     * Called when the user finishes dragging the divider; stores the ratio under the key of the
     * current orientation.
     */
    @Override protected void trackingFinished() {
        float newRatio = getRatio();
        mParent.getRatioPrefs().setFloat(Utils.isLandscape(getContext()) ? "appDsDateRatioL" : "appDsDateRatioP", newRatio);
    }

    public void setDay(int day) {
        // Moves both the day list and the grid to the day; unlike onDaySelected it does not call
        // dayChanged on the parent.
        UtilsDate.jdToTime(day, mTime);
        ((DayViewContainer)mViewSwitcher.getCurrentView()).mDayView.setCurrentDay(day);
        ((DayViewContainer)mViewSwitcher.getCurrentView()).reloadDayData();
        mGrid.goTo(day, false, true, true, false);
    }

    public void setFloatModel(BaseModel model) {
        ((DayViewContainer)mViewSwitcher.getCurrentView()).mDayView.setFloatModel(model);
    }

    @Override public View makeView() {
        View view = new DayViewContainer();
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Grid pick: refreshes the visible page for the chosen day and reports it to the parent.
     */
    @Override public void onDaySelected(int day, boolean doubleTap) {
        UtilsDate.jdToTime(day, mTime);
        ((DayViewContainer)mViewSwitcher.getCurrentView()).mDayView.setCurrentDay(day);
        ((DayViewContainer)mViewSwitcher.getCurrentView()).reloadDayData();
        mParent.dayChanged(day);
    }

    /**
     * Copies only year and month, so the day of month in mTime stays as it was.
     */
    @Override
    public void onMonthHighlighted(Time firstMonthDay) {
        mTime.year = firstMonthDay.year;
        mTime.month = firstMonthDay.month;
    }

    /**
     * One ViewSwitcher page; its day list fills it, and the HScrollContainer hooks below handle
     * swipes to the previous or next day.
     */
    private class DayViewContainer extends HScrollContainer {
        DayListView mDayView = new DayListView(SelectorDate.this.mParent, SelectorDate.this.mParent.getCurrentDay(),
                0, 3, false, false, true);

        public DayViewContainer() {
            super(mViewSwitcher);

            boolean landscape = Utils.isLandscape(SelectorDate.this.mParent);
            mDayView.getBoxLines().set(false, !landscape, true, false);
            addView(mDayView);
        }

        private void reloadDayData() {
            // Show the models already loaded by the month grid while the full load runs
            ArrayList<BaseModel> loadedModels = mGrid.getModels(mDayView.getCurrentDay());
            // Null means the grid holds nothing for that day; the list then keeps its earlier
            // models until the background load finishes.
            if(loadedModels != null) {
                mDayView.setModels(loadedModels, 1);
            }

            // Filled by the loader in the background; the first Runnable then shows it, replacing
            // any pre-filled models.
            final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
            SelectorDate.this.mParent.getLoader().loadModelsInBackground(1, models, mDayView.getCurrentDay(), SelectorDate.this.mParent.getPrefs().getBoolean("taskMonth"), SelectorDate.this.mParent.getPrefs().getBoolean("noteMonth"),
                new Runnable() {
                    public void run() {
                        mDayView.setModels(models, 1);
                    }
                }, new Runnable() {
                    public void run() {}
                }
            );
        }

        /**
         * Incoming day is the current one plus or minus one, e.g. day 100 swiped forward gives
         * 101; the grid selection and the parent are updated to it.
         */
        @Override protected void viewSwitchInProgress(boolean forward) {
            int jd = mDayView.getCurrentDay();
            if(forward) jd++;
            else jd--;
            UtilsDate.jdToTime(jd, mTime);
            mGrid.mAdapter.setSelectedDay(mTime);
            SelectorDate.this.mParent.dayChanged(jd);
        }

        /**
         * container is the incoming page; it drops any float model and loads the neighbouring day
         * before it slides in.
         */
        @Override protected void initNextView(HScrollContainer container, boolean forward) {
            DayViewContainer newView = (DayViewContainer)container;

            newView.mDayView.setFloatModel(null);
            newView.mDayView.setCurrentDay(mDayView.getCurrentDay() + (forward ? 1 : -1));
            newView.reloadDayData();
        }

        /**
         * Forces the day list to exactly the size offered, whatever the measure mode.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            mDayView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            mDayView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }
}
