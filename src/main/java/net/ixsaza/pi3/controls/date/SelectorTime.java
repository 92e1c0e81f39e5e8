/*
 * Splits the screen between a manual time picker and a swipeable day list, with the split ratio
 * stored per orientation in the parent's ratio prefs. Times travel as minutes since midnight and
 * are split into hour and minute in the shared mTime. setDayTime loads a day and time from
 * outside; picker edits update mTime and call timeChanged on the parent, while swipes in the day
 * list change the day and call dayChanged. The ViewSwitcher builds its pages through makeView, and
 * each swipe prepares the incoming page with the neighbouring day.
 */
package net.ixsaza.pi3.controls.date;

import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class SelectorTime extends FlexibleDividerViewGroup
        implements ViewSwitcher.ViewFactory,
                ManualTimePicker.OnTimeChangedListener {

    /**
     * Minimum split ratios handed to init, chosen by orientation: the L values in landscape and
     * the P values otherwise.
     */
    public static final float MIN_RATIO_P = 0.6f;
    public static final float MIN_RATIO_L = 0.6f;
    public static final float DEFAULT_RATIO_P = 0.6f;
    public static final float DEFAULT_RATIO_L = 0.6f;

    ManualTimePicker mManualPicker;
    ViewSwitcher mViewSwitcher;
    Time mTime;
    DateTimeSelectionActivity mParent;

    public SelectorTime(DateTimeSelectionActivity parent) {
        super(parent);

        mParent = parent;
        mTime = new Time();

        mManualPicker = new ManualTimePicker(parent, this);

        // mViewSwitcher must be assigned before setFactory, because each DayViewContainer
        // constructor passes it to its superclass.
        mViewSwitcher = new ViewSwitcher(parent);
        mViewSwitcher.setLayoutParams(Utils.fillLayout());
        mViewSwitcher.setFactory(this);
        mViewSwitcher.getCurrentView().requestFocus();

        boolean landscape = Utils.isLandscape(parent);
        mManualPicker.getBoxLines().set(false, false, landscape, !landscape);

        // Same key that trackingFinished writes, so each orientation keeps its own split.
        float ratio = parent.getRatioPrefs().getFloat(landscape ? "appDsTimeRatioL" : "appDsTimeRatioP");
        init(new View[] {mManualPicker, mViewSwitcher}, landscape ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM, ratio, landscape ? MIN_RATIO_L : MIN_RATIO_P, 1.0f);
    }

    /**
     * time is minutes since midnight, e.g. 615 gives hour 10 and minute 15; normalize with
     * ignoreDST true recomputes the fields without daylight-saving adjustment.
     */
    public void setDayTime(int day, int time) {
        mManualPicker.setPosition(0);
        UtilsDate.jdToTime(day, mTime);
        mTime.hour = time / 60;
        mTime.minute = time % 60;
        mTime.normalize(/*ignoreDST*/ true);

        ((DayViewContainer)mViewSwitcher.getCurrentView()).mDayView.setCurrentDay(day);
        ((DayViewContainer)mViewSwitcher.getCurrentView()).reloadDayData();

        // Pushes the time back to the picker, so the picker and mTime agree after this call.
        updateTimeDisplay();
    }

    /**
     * Passes a typed digit straight to the picker.
     */
    public void consumeNumber(char number) {
        mManualPicker.consumeNumber(number);
    }

    public void pullChanges() {
        mManualPicker.pullChanges();
    }

    /**
     * Rebuilds minutes since midnight, e.g. 10 * 60 + 15 = 615.
     */
    private void updateTimeDisplay() {
        mManualPicker.setTime(mTime.hour * 60 + mTime.minute);
    }

    public void setFloatModel(BaseModel model) {
        ((DayViewContainer)mViewSwitcher.getCurrentView()).mDayView.setFloatModel(model);
    }

    /**
     * Same minute split as setDayTime; the day list is left untouched and only the parent is told
     * of the new time.
     */
    @Override public void onTimeChanged(ManualTimePicker view, int time) {
        mTime.hour = time / 60;
        mTime.minute = time % 60;
        mTime.normalize(/*ignoreDST*/ true);
        mParent.timeChanged(time);
    }

    /**
     * Called when the user finishes dragging the divider; stores the ratio under the key of the
     * current orientation.
     */
    @Override protected void trackingFinished() {
        float newRatio = getRatio();
        mParent.getRatioPrefs().setFloat(Utils.isLandscape(getContext()) ? "appDsTimeRatioL" : "appDsTimeRatioP", newRatio);
    }

    @Override public View makeView() {
        View view = new DayViewContainer();
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    private class DayViewContainer extends HScrollContainer {
        /**
         * Same page setup as the date selector, but models load under the task1Day and note1Day
         * prefs.
         */
        DayListView mDayView = new DayListView(SelectorTime.this.mParent, SelectorTime.this.mParent.getCurrentDay(), 0, 3, false, false, true);

        public DayViewContainer() {
            super(mViewSwitcher);

            mDayView.getBoxLines().set(false, false, true, false);
            addView(mDayView);
        }

        /**
         * There is no grid to pre-fill from, so the list keeps its earlier models until the
         * background load runs the first Runnable.
         */
        private void reloadDayData() {
            final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
            SelectorTime.this.mParent.getLoader().loadModelsInBackground(1, models, mDayView.getCurrentDay(), SelectorTime.this.mParent.getPrefs().getBoolean("task1Day"), SelectorTime.this.mParent.getPrefs().getBoolean("note1Day"),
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
         * Incoming day is the current one plus or minus one; mTime is set from it and the parent
         * is told through dayChanged.
         */
        @Override protected void viewSwitchInProgress(boolean forward) {
            int jd = mDayView.getCurrentDay();
            if(forward) jd++;
            else jd--;
            UtilsDate.jdToTime(jd, mTime);
            SelectorTime.this.mParent.dayChanged(jd);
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
