/*
 * Hosts one page of the multi-day hour view: a FlexibleDividerViewGroup stacks the all-day area
 * above a ScrollView holding the DayHourView, and the split ratio is saved per orientation. A
 * vertical DividerView at the first column's edge lets the user drag between one and seven days.
 * While dragging, an overlay draws the tentative column separators, and on release a changed count
 * goes to the activity's setViewMode. Touch interception feeds a pinch detector whose listener is
 * the day view, and marks the day view as scrolling once a finger moves. Base day changes, data
 * loads and page switches are applied to both the hour view and the all-day area.
 */
package net.ixsaza.pi3.mainview.xday.hour;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ScrollView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.controls.DividerView;
import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.xday.BaseXDayContainer;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class DayHourViewContainer extends BaseXDayContainer {

    // ============================================================
    // CONSTANTS
    // ============================================================

    public final static float DEFAULT_RATIO_L = 0.15f, DEFAULT_RATIO_P = 0.1f, MAX_RATIO = 0.5f;
    /**
     * Drag positions within the last 2% of the width snap to the full width: with a width of 1000,
     * anything from 980 up becomes 1000.
     */
    public final static float SNAP_RATIO = 0.02f;

    // ============================================================
    // MEMBERS
    // ============================================================

    DividerView mDivider;

    DayHourView mDayView;
    ScrollView mDayScrollView;

    AllDayAreaContainer mAllDay;
    FlexibleDividerViewGroup mFlexDiv;

    /**
     * mDividerPosition is the divider's center x, with 0 meaning not yet computed; the tracking
     * fields are snapshots taken when a drag starts, and mTrackingNumDays holds the tentative day
     * count during the drag.
     */
    int mDividerPosition, mTrackingStartPosition, mTrackingNumDays;

    /**
     * Touch-down point used to detect movement beyond 5 pixels; null until the first down event.
     */
    Point mDown;
    android.view.ScaleGestureDetector mScaleGestureDetector;

    /**
     * Overlay that draws day separators while the divider is dragged.
     */
    View mTrackingView;

    Paint mTrackingDaySeparatorPaint;

    // ============================================================
    // CONSTRUCTION
    // ============================================================

    public DayHourView getDayView() {
        return mDayView;
    }

    public DayHourViewContainer(MainActivity parent, ViewSwitcher viewSwitcher,
            int numDays) {
        super(parent, viewSwitcher, numDays);
        int baseDay = mParent.getCurrentDay();
        // In week mode this moves the start back to the configured first weekday.
        baseDay = adjustBaseDay(baseDay);

        // Flexible divider view group
        mFlexDiv = new FlexibleDividerViewGroup(parent) {
            @Override
            protected void trackingFinished() {
                // Saves the dragged ratio under the key for the current orientation; the
                // constructor and reloadData read the same keys.
                float ratio = this.getRatio();
                DayHourViewContainer.this.mParent
                        .getRatioPrefs()
                        .setFloat(
                                Utils.isLandscape(getContext()) ? "appXDayHourRatioL"
                                        : "appXDayHourRatioP", ratio);
            }
        };

        // Day scroll view
        mDayScrollView = new ScrollView(parent) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Repaints the day view on every vertical scroll step.
                mDayView.invalidate();
                super.onScrollChanged(l, t, oldl, oldt);
            }
        };
        mDayScrollView.setVerticalFadingEdgeEnabled(false);

        // Day scroll child
        mDayView = new DayHourView(parent, mDayScrollView, baseDay, numDays);
        mDayView.setLayoutParams(Utils.fillLayout());
        mDayView.setHScrollParent(this);
        mDayScrollView.addView(mDayView);

        // All-day area
        mAllDay = new AllDayAreaContainer(parent, mDayView, baseDay, numDays);

        // Params for ratio
        final float ratio = mParent.getRatioPrefs().getFloat(
                Utils.isLandscape(parent) ? "appXDayHourRatioL"
                        : "appXDayHourRatioP");

        // Ratio view
        mFlexDiv.init(new View[] { mAllDay, mDayScrollView },
                FlexibleDividerViewGroup.Orientation.TOP_BOTTOM, ratio, 0,
                MAX_RATIO);
        addView(mFlexDiv);

        // Scale listener
        initScaleListener();

        // Divider & tracking
        mDivider = new DividerView(getContext(),
                DividerView.Orientation.VERTICAL, new DividerView.TrackingListener() {
                    @Override
                    public void trackingStart() {
                        // Keeps the page swipe from reacting to this drag, then snapshots the
                        // position and day count as the base for the drag.
                        disableSwipeOnThisTouch();
                        mTrackingStartPosition = mDividerPosition;
                        mTrackingNumDays = mNumDays;
                    }

                    @Override
                    public void trackingFinish() {
                        // Moves the divider back to the real first-column edge for the current
                        // count; with tracking over, the overlay redraw clears the separators.
                        mDividerPosition = mDayView.computeDayLeftPosition(1);
                        requestLayout();
                        mTrackingView.invalidate();

                        // Only a changed count saves the vertical scroll and switches the view
                        // mode to the new count.
                        if (mNumDays != mTrackingNumDays) {
                            mParent.getPrefs().setInt(
                                    "appXDayHourScroll",
                                    mDayScrollView.getScrollY());
                            mParent.setViewMode(0, mTrackingNumDays);
                        }
                    }

                    @Override
                    public void trackingContinue(int delta) {
                        // The position is the start snapshot plus the total drag delta, not an
                        // incremental step.
                        mDividerPosition = mTrackingStartPosition + delta;
                        int width = getMeasuredWidth();

                        // Snap to end
                        if (mDividerPosition >= width * (1 - SNAP_RATIO)) {
                            mDividerPosition = width;
                        }

                        // Lower bound is the first-column edge of a seven-day layout; upper bound
                        // is the full width.
                        if (mDividerPosition < mDayView
                                .computeDayLeftPositionForNumDays(1, 7)) {
                            mDividerPosition = mDayView
                                    .computeDayLeftPositionForNumDays(1, 7);
                        } else if (mDividerPosition > width) {
                            mDividerPosition = width;
                        }

                        // Each loop moves the count one step at a time while the position crosses
                        // the next count's edge: if the first-column edges were 1000, 500 and 333
                        // for one, two and three days, dragging from 333 to 600 while showing
                        // three days passes 500 and ends at two days.
                        while (mTrackingNumDays > 1
                                && mDividerPosition >= mDayView
                                        .computeDayLeftPositionForNumDays(1,
                                                mTrackingNumDays - 1)) {
                            mTrackingNumDays--;
                        }

                        // Dragging left below the next count's edge raises the count, up to at
                        // most seven.
                        while (mTrackingNumDays < 7
                                && mDividerPosition <= mDayView
                                        .computeDayLeftPositionForNumDays(1,
                                                mTrackingNumDays + 1)) {
                            mTrackingNumDays++;
                        }

                        requestLayout();
                        mTrackingView.invalidate();
                    }
                });
        addView(mDivider);
    }

    @Override
    public int adjustBaseDay(int baseDay) {
        // Only the seven-day layout aligns its start to a weekday.
        if (mNumDays == 7) {
            int startPref = mParent.getPrefs().getInt("xdayWeekStart");
            // A preference of 0 keeps the day as given; 1 uses UtilsDate.getFirstDayOfWeek, and
            // any other value uses weekday 1.
            if (startPref == 0)
                return baseDay;
            int day = UtilsDate.julianDayToWeekday(baseDay);
            int firstDay = startPref == 1 ? UtilsDate.getFirstDayOfWeek(mParent)
                    : 1;
            // Steps back to the most recent first weekday: with firstDay 1 and day 3 it subtracts
            // 2, and with day 0 it subtracts 6.
            if (day != firstDay) {
                if (day == 0)
                    baseDay -= 7 - firstDay;
                else {
                    baseDay -= (day - firstDay + 7) % 7;
                }
            }
        }
        return baseDay;
    }

    // ============================================================
    // BASE DAY
    // ============================================================

    @Override
    public int getBaseDay() {
        return mDayView.getBaseDay();
    }

    @Override
    public void setBaseDay(int baseDay) {
        // Both panes get the same base day so their columns line up, and then the listener is told
        // of the change.
        mDayView.setBaseDay(baseDay);
        mAllDay.setBaseDay(baseDay);
        if (mListener != null)
            mListener.onBaseDayChanged(this, baseDay);
    }

    // ============================================================
    // MODELS
    // ============================================================

    @Override
    public void reloadData() {
        final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
        // Loads into models in the background; separate preferences for one-day and multi-day
        // views choose whether tasks and notes are included.
        mParent.getLoader().loadModelsInBackground(
                mNumDays,
                models,
                mDayView.getBaseDay(),
                mParent.getPrefs().getBoolean(
                        mNumDays == 1 ? "task1Day" : "taskMultiday"),
                mParent.getPrefs().getBoolean(
                        mNumDays == 1 ? "note1Day" : "noteMultiday"),
                new Runnable() {

                    @Override
                    public void run() {
                        // Runs when loading completes: the tag filter is applied before the same
                        // list goes to both panes.
                        mParent.applyTagFilter(models);
                        mDayView.setModels(models);
                        mAllDay.setModels(models);

                        // Apply ratio
                        float ratio = mParent.getRatioPrefs().getFloat(
                                Utils.isLandscape(mParent) ? "appXDayHourRatioL"
                                        : "appXDayHourRatioP");
                        // onMeasure may have narrowed the bounds, for example to the header-only
                        // ratio when there were no all-day items, so they are widened before the
                        // saved ratio is reapplied; the next measure pass tightens them again for
                        // the new data.
                        mFlexDiv.setMinMaxRatio(0, MAX_RATIO);
                        mFlexDiv.setRatio(ratio);
                        requestLayout();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
    }

    // ============================================================
    // REFRESH DISPLAY
    // ============================================================

    @Override
    public void refreshDisplay() {
        mDayView.refreshDisplay();
        mAllDay.refreshDisplay();
    }

    // ============================================================
    // MISC
    // ============================================================

    @Override
    public void adjustInitialScrolling() {
        Time time = new Time();
        time.setToNow();
        // Opens the hour grid scrolled to the current hour.
        mDayView.mScrollParent.scrollTo(0, mDayView.hourToScrollPos(time.hour));
    }

    @Override
    public ArrayList<BaseModel> getAllModels() {
        ArrayList<BaseModel> models = new ArrayList<BaseModel>();
        // Hour-view models come first, then the all-day ones.
        mDayView.getModels(models);
        mAllDay.getModels(models);
        return models;
    }

    // ============================================================
    // TOUCH EVENT HANDLING
    // ============================================================

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Each gesture starts out unscrolled; the flag is raised once the finger moves more
            // than 5 pixels on either axis and stays set until the next down event.
            mDayView.mScrolling = false;
            mDown = new Point((int) ev.getX(), (int) ev.getY());
        } else {
            if (mDown != null
                    && ((Math.abs(mDown.x - ev.getX()) > 5) || (Math
                            .abs(mDown.y - ev.getY()) > 5))) {
                mDayView.mScrolling = true;
            }
        }
        // Every event reaches the pinch detector; once a pinch is under way this container
        // intercepts, so the children stop getting the gesture and onTouchEvent receives it.
        mScaleGestureDetector.onTouchEvent(ev);
        return mScaleGestureDetector.isInProgress() ? true : super
                .onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // During a pinch, events keep going to the detector and are consumed; otherwise the base
        // class handles them.
        if (mScaleGestureDetector.isInProgress()) {
            mScaleGestureDetector.onTouchEvent(ev);
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    // ============================================================
    // MEASUREMENT
    // ============================================================

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Column widths depend on the size, so the divider is moved to the new first-column edge
        // before the base class handles the change.
        mDividerPosition = mDayView.computeDayLeftPosition(1);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Tracking view
        mTrackingView.measure(MeasureSpec.makeMeasureSpec(width,
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height,
                MeasureSpec.EXACTLY));

        // Ratio measurement
        mFlexDiv.measure(MeasureSpec.makeMeasureSpec(width,
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height,
                MeasureSpec.EXACTLY));

        // Initialize divider position if not set yet
        if (mDividerPosition == 0) {
            // 0 means the divider has not been placed yet, for example when measuring happens
            // before any size change.
            mDividerPosition = mDayView.computeDayLeftPosition(1);
        }
        // The divider gets the container's own specs and chooses its width.
        mDivider.measure(widthMeasureSpec, heightMeasureSpec);

        // Set ratio min / max
        float minRatio = (float) mAllDay.getMinHeight() / height;
        // The top pane may never be shorter than the header: a 28 header in a height of 1000 gives
        // a minimum of 0.028, and with no all-day items the maximum equals that minimum, so only
        // the header shows.
        float maxRatio = mAllDay.hasItems() ? 0.5f : minRatio;
        // The flex group is measured a second time only when setMinMaxRatio returns true.
        if (mFlexDiv.setMinMaxRatio(minRatio, maxRatio)) {
            mFlexDiv.measure(MeasureSpec.makeMeasureSpec(width,
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height,
                    MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(width, height);
    }

    /**
     * The overlay and the flex group fill the container, and the divider is centered on
     * mDividerPosition: width 20 at position 300 spans 290 to 310, and because of integer halving
     * an odd width of 21 spans the same range.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Tracking view
        mTrackingView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());

        // Ratio layout
        mFlexDiv.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());

        // Divider
        mDivider.layout(mDividerPosition - mDivider.getMeasuredWidth() / 2, 0,
                mDividerPosition + mDivider.getMeasuredWidth() / 2,
                getMeasuredHeight());
    }

    // ============================================================
    // NEXT / PREVIOUS VIEW HANDLING
    // ============================================================

    @Override
    protected void initNextView(HScrollContainer container, boolean forward) {
        // Prepares the neighbouring page before it slides in.
        DayHourViewContainer hourView = (DayHourViewContainer) container;
        hourView.mDayView.init();
        hourView.mDayView.setLayoutParams(mDayView.getLayoutParams());
        int baseDay = mDayView.getBaseDay();
        // The neighbour starts one page of days later or earlier: showing three days from day d,
        // forward gives d + 3.
        hourView.setBaseDay(forward ? baseDay + mNumDays : baseDay - mNumDays);
        // Carries over the vertical scroll so the new page shows the same hours.
        hourView.mDayView.mOnLayoutScroll = mDayScrollView.getScrollY();
        // Bounds are reset before the saved ratio is applied, as in reloadData.
        hourView.mFlexDiv.setMinMaxRatio(0, MAX_RATIO);
        hourView.mFlexDiv.setRatio(mParent.getRatioPrefs().getFloat(
                Utils.isLandscape(mParent) ? "appXDayHourRatioL"
                        : "appXDayHourRatioP"));
        hourView.reloadData();
    }

    @Override
    protected void viewSwitchInProgress(boolean forward) {
        // update current day
        int baseDay = mDayView.getBaseDay();
        baseDay = forward ? baseDay + mNumDays : baseDay - mNumDays;
        // The activity's current day follows the page switch, and the listener gets the value read
        // back from the activity.
        mParent.setCurrentDay(baseDay);
        if (mListener != null)
            mListener.onBaseDayChanged(this, mParent.getCurrentDay());
    }

    // ============================================================
    // SCALE LISTENER
    // ============================================================

    private void initScaleListener() {
        // The day view itself receives the pinch callbacks.
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), mDayView);

        // tracking
        mTrackingDaySeparatorPaint = new Paint();
        mTrackingDaySeparatorPaint.setColor(ThemePrefs.getInstance(mParent)
                .getColor(ThemePrefs.COLOR_SEPARATORS));
        // Separator lines are two scaled units thick.
        mTrackingDaySeparatorPaint.setStrokeWidth(Utils.scale(mParent, 2));

        // accessories
        mTrackingView = new View(mParent) {
            @Override
            protected void onDraw(Canvas c) {
                super.onDraw(c);
                // Separators show only while the divider is being dragged, at each column edge for
                // the tentative count, from 1 up to mTrackingNumDays.
                if (mDivider.isTracking()) {
                    for (int i = 1; i <= mTrackingNumDays; i++) {
                        int x = mDayView.computeDayLeftPositionForNumDays(i,
                                mTrackingNumDays);
                        c.drawLine(x, 0, x, getMeasuredHeight(),
                                mTrackingDaySeparatorPaint);
                    }
                }
            }
        };
        // Added after the flex group so it draws over the content, while the divider added later
        // draws above it.
        this.addView(mTrackingView);
    }
}
