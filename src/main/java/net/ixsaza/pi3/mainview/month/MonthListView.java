/*
 * Shows a vertically scrolling calendar grid, either one list row per week or one per month as the
 * adapter's mScrollByMonth decides, under a month/year title and a weekday header. Scroll
 * callbacks track the shown month in mCurrentMonthDisplayed and mCurrentYearDisplayed, delay
 * scroll-state changes through ScrollStateRunnable, and in month mode slide the list to the
 * nearest month edge once it comes to rest. When the month grid preview preference is non-zero,
 * three cursor loaders (id 10 events, 11 tasks, 12 notes) pause while the list moves and restart
 * 350 ms after it stops, for a window of days around the first visible row. Their results are
 * merged into the shared mModels list, which goes to the adapter once all three have arrived. A
 * pinch in week mode resizes the rows while keeping the week under the fingers in place, and the
 * list draws a today marker over the row holding today.
 */
package net.ixsaza.pi3.mainview.month;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.compatibility.loader.PICursorLoader;
import net.ixsaza.pi3.compatibility.loader.PILoader;
import net.ixsaza.pi3.compatibility.loader.PILoaderManager;
import net.ixsaza.pi3.controls.CurrentDayTracker;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

public class MonthListView extends LinearLayout implements ScaleGestureDetector.OnScaleGestureListener, OnScrollListener, CalendarController.EventHandler, PILoaderManager.LoaderCallbacks<Cursor>
{
  /**
   * Callbacks to the owner of this view; onMonthHighlighted is called from ScrollStateRunnable
   * with a Time set to day 1 of the month shown once scrolling has stopped.
   */
  public interface OnDaySelectedListener
  {
    /**
     * @param julianDay the julianDay which has been selected
     * @param select whether the action should select the holding day
     */
    void onDaySelected(int julianDay, boolean select);

    void onMonthHighlighted(Time theTime);
  }
  
  /**
   * Delays scroll-state handling by SCROLL_CHANGE_DELAY on mHandler, so a quick run of state
   * changes collapses into the last one.
   */
  protected class ScrollStateRunnable implements Runnable
  {
    private int mNewState;

    /**
     * Removing the pending callback first means that if several states arrive within 40 ms, only
     * the newest is applied by run.
     */
    public void doScrollStateChange(AbsListView view, int scrollState)
    {
      mHandler.removeCallbacks(this);
      mNewState = scrollState;
      mHandler.postDelayed(this, SCROLL_CHANGE_DELAY);
    }

    /**
     * Records the delayed state, and on the change from any moving state to idle pushes the
     * current month to the adapter, the day tracker, the title and the listener.
     */
    public void run()
    {
      mCurrentScrollState = mNewState;

      // if the scrolling has stopped update the calendar and switch the
      // title
      if ((mNewState == OnScrollListener.SCROLL_STATE_IDLE) && (mPreviousScrollState != OnScrollListener.SCROLL_STATE_IDLE))
      {
        mPreviousScrollState = mNewState;
        mAdapter.updateFocusMonth(mCurrentMonthDisplayed);
        mCurDayTracker.setCurrentMonthYear(mCurrentMonthDisplayed, mCurrentYearDisplayed);

        Time time = new Time();
        // Time.set(monthDay, month, year) builds day 1 of the displayed month, e.g. month 0 and
        // year 2020 give January 1st.
        time.set(1, mCurrentMonthDisplayed, mCurrentYearDisplayed);
        mMonthYear.setMonthYear(time);
        if (mListener != null)
          mListener.onMonthHighlighted(time);
      }
      else
        mPreviousScrollState = mNewState;
    }
  }

  /**
   * Title row with two equally weighted bold labels: the month name on the left and the year on
   * the right, both in the theme's header colours.
   */
  class MonthYearView extends LinearLayout
  {
    TextView mMonth;
    TextView mYear;

    public MonthYearView(Context context)
    {
      super(context);

      setOrientation(LinearLayout.HORIZONTAL);
      ThemePrefs aTheme = ThemePrefs.getInstance(context);

      // When week numbers are shown, the month label gets 20 extra scaled units of left padding.
      int weeknumberOffset = 0;
      boolean showWeekNumber = Prefs.getInstance(context).getBoolean("MonthGridShowWeekNumber");
      if (showWeekNumber)
      {
        weeknumberOffset = Utils.scale(context, 20);
      }
      // add Month view
      mMonth = new TextView(context);
      LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
      mMonth.setLayoutParams(params);
      mMonth.setGravity(Gravity.LEFT);
      mMonth.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      mMonth.setBackgroundColor(aTheme.getColor(ThemePrefs.COLOR_NH_BG));
      mMonth.setTextColor(aTheme.getColor(ThemePrefs.COLOR_NH_TEXT));

      // Text size is 0.9 times the size stored under fontMonthGridP, with the three-day list font
      // size as the fallback given to applySize.
      mMonth.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 0.9f * Prefs.getInstance(context).applySize("fontMonthGridP", DayListView.getListFontSizeForDays(context, 3)));
      mMonth.setPadding(Utils.scale(context, 4) + weeknumberOffset, Utils.scale(context, 1), 0, Utils.scale(context, 1));
      addView(mMonth);
      // add Year view
      mYear = new TextView(context);
      params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
      mYear.setLayoutParams(params);
      mYear.setGravity(Gravity.RIGHT);
      mYear.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      mYear.setBackgroundColor(aTheme.getColor(ThemePrefs.COLOR_NH_BG));
      mYear.setTextColor(aTheme.getColor(ThemePrefs.COLOR_NH_TEXT));

      mYear.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 0.9f * Prefs.getInstance(context).applySize("fontMonthGridP", DayListView.getListFontSizeForDays(context, 3)));
      mYear.setPadding(0, Utils.scale(context, 1), Utils.scale(context, 4), Utils.scale(context, 1));
      addView(mYear);
    }

    /**
     * Normalizes the time and formats the resulting millis with the MMMM pattern, which gives the
     * full month name in the default locale, then upper-cases it.
     */
    public void setMonthYear(Time time)
    {
      // normalize(true) returns the millis, so the same call both fixes out-of-range fields and
      // yields the value to format.
      long millis = time.normalize(true);
      String month = new SimpleDateFormat("MMMM").format(millis).toUpperCase();
      mMonth.setText(month);
      mYear.setText("" + time.year);
    }
  }

  Handler     mHandler;
  Drawable    mTodayIndicator;
  Point       mIndicatorHalfSize;

  /**
   * Pixel slack used by goTo: a first unclipped row starting more than this far down counts one
   * row fewer as visible.
   */
  protected int BOTTOM_BUFFER = 20;
  /**
   * Top offset, in pixels, for rows scrolled to by goTo; set once the adapter exists because it
   * depends on the cell height.
   */
  protected int            LIST_TOP_OFFSET;

  int                   mFirstDayOfWeek;
  private Time                mTempTime;
  int                   mCurrentMonthDisplayed;
  private Time                mFirstDayOfMonth;
  protected int                mPreviousScrollState  = OnScrollListener.SCROLL_STATE_IDLE;
  protected int                mCurrentScrollState   = OnScrollListener.SCROLL_STATE_IDLE;
  protected ScrollStateRunnable mScrollStateChangedRunnable = new ScrollStateRunnable();

  ActivityWithLoader                   mParent;
  CalendarController          mController;
  MonthYearView             mMonthYear;
  MonthWeekView             mHeader;
  ListView                mListView;
  public MonthListAdapter                 mAdapter;
  /**
   * Shared buffer that all three loader results are appended to; cleared by mUpdateLoader before
   * each new round of queries.
   */
  ArrayList<BaseModel>                  mModels;
  boolean                     mIsScrollingUp;
  /**
   * Last scroll measure from onScroll, compared with the next one to work out the scroll
   * direction.
   */
  long                        mPreviousScrollPosition;
  /**
   * True while a touch scroll or fling is under way in month mode; read by the snapping thread, so
   * it is volatile.
   */
  volatile boolean            mScrolling;

  PICursorLoader             mEventLoader;
  PICursorLoader             mTaskLoader;
  PICursorLoader             mNoteLoader;
  /**
   * Cleared when scrolling starts so a pending mUpdateLoader run returns without querying; set
   * again by triggerReload.
   */
  private volatile boolean    mShouldLoad           = true;
  boolean                     mEventsLoaded;
  boolean                     mTasksLoaded;
  boolean                     mNotesLoaded;
  private Uri                 mEventUri;
  /**
   * Julian day range the loaders query; updateUri recomputes both ends from the first visible row.
   */
  protected int                mFirstLoadedJulianDay;
  protected int                mLastLoadedJulianDay;
  private Uri                 mTaskUri;
  private Uri                 mNoteUri;
  private static final String INSTANCES_SORT_ORDER         = "allDay DESC,startDay,startMinute,title";
  private static final String WHERE_TASK_NOTE_CALENDARS_VISIBLE = "visible=1";
  private static final String WHERE_EVENT_CALENDARS_VISIBLE = " visible =1";

  /**
   * Throttle passed to each loader through setUpdateThrottle.
   */
  private static final int    LOADER_THROTTLE_DELAY         = 500;

  OnDaySelectedListener       mListener;
  /**
   * Delay in milliseconds used by ScrollStateRunnable before a scroll state takes effect.
   */
  protected static final int SCROLL_CHANGE_DELAY = 40;
  protected static final int GOTO_SCROLL_DURATION = 1000;
  CurrentDayTracker                      mCurDayTracker;
  Paint                       mLinePaint;
  boolean                     mLandscape;

  long                        mFirstVisibleDay;
  int                         mCurrentYearDisplayed;

  // scale gesture detector
  ScaleGestureDetector        mScaleGestureDetector;
  /**
   * Cell height at the start of the pinch; reset to the clamped limit whenever onScale hits
   * MIN_CELL_HEIGHT or MAX_CELL_HEIGHT.
   */
  int                         mCellHeightBeforeScaleGesture;
  /**
   * Vertical finger span matching mCellHeightBeforeScaleGesture; the ratio of the current span to
   * this value scales the rows.
   */
  float                       mStartingSpanY;
  /**
   * Fractional row index under the pinch focus point, kept fixed during the gesture so the same
   * week stays under the fingers.
   */
  float                       mGestureCenterWeek;
  private static final int    WEEKS_BUFFER          = 4;
  /**
   * Lower bound on the span used for scaling, so a very small finger distance cannot blow up the
   * ratio; static, so each new instance overwrites it.
   */
  public static int                MIN_Y_SPAN;

  protected static final int LOADER_DELAY = 350;

  /**
   * variable to disable scrolling; while set, touch events are passed to this view
   */
  View                        mActiveView;

  /**
   * Builds the title, header and list, sets up the adapter around baseJD, scrolls there, and
   * creates the loaders only in preview mode.
   */
  public MonthListView(ActivityWithLoader parent, CurrentDayTracker curDayTracker, int baseJD, OnDaySelectedListener listener)
  {
    super(parent);
    setOrientation(LinearLayout.VERTICAL);

    mParent = parent;
    mCurDayTracker = curDayTracker;
    mFirstDayOfWeek = UtilsDate.getFirstDayOfWeek(parent);
    mTempTime = new Time();
    mFirstDayOfMonth = new Time();
    mModels = new ArrayList<BaseModel>();
    // 100 units scaled for the device via Utils.scale.
    MIN_Y_SPAN = Utils.scale(parent, 100);

    mSelectedDay = new Time();
    UtilsDate.jdToTime(baseJD, mSelectedDay);

    mListener = listener;

    mHandler = new Handler();

    mMonthYear = new MonthYearView(parent);
    addView(mMonthYear);

    mHeader = new MonthWeekView(parent, null);
    mHeader.initHeaderMode();
    addView(mHeader);

    mTodayIndicator = mParent.getResources().getDrawable(R.drawable.icon_today);
    // Half the drawable's intrinsic size, used to centre the today marker on a date point.
    mIndicatorHalfSize = new Point(mTodayIndicator.getIntrinsicWidth()/2, mTodayIndicator.getIntrinsicHeight()/2);

    // ListView that draws the today marker after its children, so the marker lies on top of the
    // row contents.
    mListView = new ListView(parent)
    {
      protected void dispatchDraw(Canvas canvas)
      {
        super.dispatchDraw(canvas);
        // find the week with today, so we can draw there
        for (int i=0 ; i<getChildCount() ; ++i)
        {
          View v = getChildAt(i);
          if(!(v instanceof MonthListViewItem))
            continue;
          MonthListViewItem item = (MonthListViewItem)v;
          // A row whose getTodayIndex is not -1 holds today; the first such visible row gets the
          // marker.
          if(item.getTodayIndex() != -1)
          {
            MonthWeekView weekView = item.getTodayWeek();
            Point pos = weekView.getDatePoint(item.getTodayIndex());
            // getDatePoint is relative to the week view, so the row's top, and the week's top
            // within the row when they differ, are added to reach list coordinates.
            pos.y += v.getTop();
            // if v == weekView we have a child which only has a week in it
            if(v != weekView)
              pos.y += weekView.getTop();
            mTodayIndicator.setBounds(pos.x - mIndicatorHalfSize.x, pos.y - mIndicatorHalfSize.y, 
                pos.x + mIndicatorHalfSize.x, pos.y + mIndicatorHalfSize.y);
            mTodayIndicator.draw(canvas);
            // Today occurs once, so drawing stops after the first match.
            return;
          }
        }
      }
    };
    addView(mListView);
    setUpListView();

    mAdapter = new MonthListAdapter(this, UtilsDate.getJulianDay(mSelectedDay.toMillis(false)));
    // Week mode leaves an eighth of a row above the target row, e.g. a 120 px cell gives 15 px;
    // month mode aligns the target to the top.
    LIST_TOP_OFFSET = mAdapter.mScrollByMonth ? 0 : mAdapter.getCellHeight() / 8;
    mListView.setAdapter(mAdapter);
    // do this late when we know the LIST_TOP_OFFSET
    goTo(baseJD, false, false, true);

    mLinePaint = new Paint();
    mLinePaint.setColor(ThemePrefs.getInstance(parent).getColor(ThemePrefs.COLOR_SEPARATORS));
    mLinePaint.setStyle(Paint.Style.STROKE);

    mLandscape = Utils.isLandscape(parent);

    mScaleGestureDetector = new ScaleGestureDetector(getContext(), this);
    // Loaders and the controller registration exist only when MonthGridPreviewMode is non-zero;
    // elsewhere the loader fields stay null, which stopLoader and mUpdateLoader check for.
    if (Prefs.getInstance(parent).getInt("MonthGridPreviewMode") != 0)
    {
      mEventLoader = (PICursorLoader) parent.getMyLoaderManager().initLoader(10, null, this);
      mTaskLoader = (PICursorLoader) parent.getMyLoaderManager().initLoader(11, null, this);
      mNoteLoader = (PICursorLoader) parent.getMyLoaderManager().initLoader(12, null, this);

      mController = CalendarController.getInstance(parent);
      mController.registerEventHandler(4, this);
    }
  }

  @Override
  protected void dispatchDraw(Canvas c)
  {
    super.dispatchDraw(c);
    // In landscape a separator line is drawn down the right edge, one pixel inside the measured
    // width.
    if (mLandscape)
    {
      int x = getMeasuredWidth()-1;
      int y = getMeasuredHeight();
      c.drawLine(x, 0, x, y, mLinePaint);
    }
  }

  public void refreshDisplay()
  {
    // Makes the adapter rebuild its visible rows from its current data.
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev)
  {
    // feed the scale detector; intercept while scaling or while a view
    // has taken over the touch events
    mScaleGestureDetector.onTouchEvent(ev);
    return mScaleGestureDetector.isInProgress() || mActiveView != null;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {
    // Touches reach here only when intercepted or not consumed by children; routed to the active
    // view, the scale detector, or the default handling, in that order.
    boolean result = true;
    if (mActiveView != null)
    {
      // Shifting by the active view's left and top gives the adapter coordinates relative to that
      // view.
      ev.offsetLocation(-(float) mActiveView.getLeft(), -(float) mActiveView.getTop());
      result = mAdapter.onTouch(mActiveView, ev);
    }
    else
      // is there a scaling active ?
      if (mScaleGestureDetector.isInProgress())
      {
        mScaleGestureDetector.onTouchEvent(ev);
      }
      else
        result = super.onTouchEvent(ev);
    return result;
  }

  /**
   * Passing a view makes onInterceptTouchEvent take all touches and forward them to the adapter
   * for that view; passing null returns to normal scrolling.
   */
  public void setScrollingDisabled(View activeView)
  {
    mActiveView = activeView;
  }

  public ArrayList<BaseModel> getModels(int jd)
  {
    // return the model arraylist for the given Day
    return mAdapter.getModels(jd);
  }

  protected void setUpListView()
  {
    // Configure the listview
    mListView.setCacheColorHint(0);
    mListView.setDivider(null);
    mListView.setItemsCanFocus(true);
    mListView.setFastScrollEnabled(false);
    mListView.setVerticalScrollBarEnabled(false);
    mListView.setOnScrollListener(this);
    mListView.setFadingEdgeLength(0);
    Utils.isAPI(11);
  }

  public int getNumWeeks()
  {
    // Rounds the measured height up to whole rows, e.g. 650 px with 100 px cells gives (650 + 99)
    // / 100 = 7; before the first measure it assumes 10.
    return (getMeasuredHeight() != 0) ? (getMeasuredHeight() + mAdapter.getCellHeight() - 1) / mAdapter.getCellHeight() : 10;
  }
  
  Time mSelectedDay;
  /**
   * Same as the five-argument goTo with forceDayInMonth false.
   */
  public boolean goTo(int julianDay, boolean animate, boolean setSelected, boolean forceScroll)
  {
    return goTo(julianDay, animate, setSelected, forceScroll, false);
  }
  /**
   * This moves to the specified time in the view.
   * 
   * @param julianDay the time to move to
   * @param animate if true, the view will fling from current position to specified
   * @param setSelected if true, this sets the selected day
   * @param forceScroll if true, this will force being scrolled to the specified time, even if it is already visible
   * @param forceDayInMonth if true, this scrolls to the first day of the month of the given day
   * @return true if an animated scroll was started
   */
  public boolean goTo(int julianDay, boolean animate, boolean setSelected, boolean forceScroll, boolean forceDayInMonth)
  {
    int position;
    if (setSelected)
    {
      UtilsDate.jdToTime(julianDay, mSelectedDay);
      mSelectedDay.normalize(true);
    }

    UtilsDate.jdToTime(julianDay, mTempTime);
    // save the millis, so we can avoid doing another normalize call
    long millis = mTempTime.normalize(true);
    mMonthYear.setMonthYear(mTempTime);

    // The list position of the target: a month index in month mode, a week index counted from the
    // first week in week mode.
    if (mAdapter.mScrollByMonth)
    {
      position = UtilsDate.getMonthsSinceFirstDay(millis);
    }
    else
    {
      position = UtilsDate.getWeeksSinceFirstDay(julianDay - 1, mFirstDayOfWeek);
    }
    
    // find the first child that is not clipped at the top
    int firstVisibleChildClipped = 0;
    // Walks the children until one with a top of zero or more, i.e. the first row not cut off at
    // the top; the loop ends early with null when the list has no such child.
    int i = 0;
    View firstVisibleChild;
    do
    {
      firstVisibleChild = mListView.getChildAt(i++);
      if (firstVisibleChild == null)
        break;
      firstVisibleChildClipped = firstVisibleChild.getTop();
    }
    while (firstVisibleChildClipped < 0);

    // With no children the visible range is taken to start at position 0.
    int firstVisibleChildPosition = firstVisibleChild != null ? mListView.getPositionForView(firstVisibleChild) : 0;
    
    int lastVisibleItem = firstVisibleChildPosition + getNumWeeks() - 1;
    // Example: first unclipped row at position 12 and getNumWeeks 7 give lastVisibleItem 18; if
    // that row's top is 30 px, more than BOTTOM_BUFFER, the range ends at 17.
    if (firstVisibleChildClipped > BOTTOM_BUFFER)
      lastVisibleItem--;
    if (setSelected)
      mAdapter.setSelectedDay(mSelectedDay);
    boolean retVal = false; 
    // Check if the selected day is now outside of our visible range
    // and if so scroll to the month that contains it
    if (position < firstVisibleChildPosition || position > lastVisibleItem || forceScroll)
    {
      // Recomputes the target from day 1 of the month, so the month's first row, not the row of
      // the given day, ends up at the top.
      if(forceDayInMonth)
      {
        mFirstDayOfMonth.set(mTempTime);
        mFirstDayOfMonth.monthDay = 1;
        millis = mFirstDayOfMonth.normalize(true);
        if (mAdapter.mScrollByMonth)
        {
          position = UtilsDate.getMonthsSinceFirstDay(millis);
        }
        else
        {
          position = UtilsDate.getWeeksSinceFirstDay(UtilsDate.getJulianDay(millis), mFirstDayOfWeek);
        }
      }
      // The title and focus month are updated before scrolling starts, so they show the target
      // month during an animated scroll.
      setMonthDisplayed(mTempTime, true);
      if (animate)
      {
        mListView.smoothScrollToPositionFromTop(position, LIST_TOP_OFFSET, GOTO_SCROLL_DURATION);
        retVal = true;
      }
      else
      {
        // setSelectionFromTop places the row at LIST_TOP_OFFSET pixels below the list top at once,
        // with no animation.
        mListView.setSelectionFromTop(position, LIST_TOP_OFFSET);
        // treat the jump like the end of a scroll, so the loaders and the title get updated
        onScrollStateChanged(mListView, OnScrollListener.SCROLL_STATE_IDLE);
      }
    }
    else if (setSelected)
    {
      // The target is already visible, so only the month highlight follows the newly selected day.
      setMonthDisplayed(mSelectedDay, true);
    }
    
    return retVal;
  }
  
  /**
   * Stores month and year; with updateHighlight false only the fields change, leaving the adapter,
   * tracker and title for ScrollStateRunnable to update when scrolling stops.
   */
  protected void setMonthDisplayed(Time time, boolean updateHighlight)
  {
    mCurrentMonthDisplayed = time.month;
    mCurrentYearDisplayed = time.year;
    if (updateHighlight)
    {
      mAdapter.updateFocusMonth(mCurrentMonthDisplayed);
      mCurDayTracker.setCurrentMonthYear(mCurrentMonthDisplayed, mCurrentYearDisplayed);
      mMonthYear.setMonthYear(time);
    }
  }

  /**
   * Called by the list on every scroll step; derives the direction and the displayed month from
   * the first visible row.
   */
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
  {
    // Returns early while the list has no rows yet.
    MonthListViewItem child = (MonthListViewItem) view.getChildAt(0);
    if (child == null)
      return;

    // Figure out if we are scrolling up or down
    long currScroll = view.getFirstVisiblePosition() * ((View) child).getHeight() - ((View) child).getBottom();
    mFirstVisibleDay = child.getFirstDay();

    if (currScroll < mPreviousScrollPosition)
      mIsScrollingUp = true;
    else if (currScroll > mPreviousScrollPosition)
      mIsScrollingUp = false;
    else
      return;
    mPreviousScrollPosition = currScroll;

    // Check to see if we need to update the tab for the month
    mPreviousScrollState = mCurrentScrollState;
    updateMonthHighlight();
  }

  /**
   * Works out which month is shown from the rows on screen and stores it with setMonthDisplayed
   * without redrawing the highlight.
   */
  private void updateMonthHighlight()
  {
    int month;
    if (mAdapter.mScrollByMonth)
    {
      MonthMonthView child = (MonthMonthView) mListView.getChildAt(0);
      if (child == null)
        return;
      MonthMonthView child2 = (MonthMonthView) mListView.getChildAt(1);
      // The second row is taken once its top is above the middle of the view, i.e. once it fills
      // more than half the screen.
      if (child2 != null && child2.getTop() < getMeasuredHeight() / 2)
        child = child2;

      Time time = new Time("GMT");
      // Starts at the epoch in GMT; adding the month offset and normalizing turns the row's month
      // number into a month and year.
      time.set(0);
      // month numbers are offset by 816 months from the epoch
      time.month += child.mMonthNumber - 816;
      time.normalize(true);

      setMonthDisplayed(time, false);
    }
    else
    {
      MonthListViewItem child = (MonthListViewItem) mListView.getChildAt(0);
      if (child == null)
        return;

      // The index height / cellHeight / 2 picks a row near the middle, e.g. 700 / 100 / 2 = 3.
      if (!mAdapter.mScrollByMonth)
      {
        // take the child in the middle of the list
        child = (MonthListViewItem) mListView.getChildAt(getMeasuredHeight() / mAdapter.getCellHeight() / 2);
        if (child == null)
          return;
      }

      // Scrolling up reads the first month the row touches, scrolling down the last, so a row
      // spanning two months flips the title in the direction of travel.
      if (mIsScrollingUp)
        month = child.getFirstMonth();
      else
        month = child.getLastMonth();

      // Handles the year wrap: December to January counts as +1 and January to December as -1
      // rather than -11 or +11.
      int diff = 0;
      if (mCurrentMonthDisplayed == 11 && month == 0)
        diff = 1;
      else if (mCurrentMonthDisplayed == 0 && month == 11)
        diff = -1;
      else
        diff = month - mCurrentMonthDisplayed;
      if (diff != 0)
      {
        // The displayed month and year come from the row's first day; when scrolling down, that
        // day is moved a week later before use.
        long start = child.getFirstDay();
        Time startTime = new Time();
        startTime.set(start);
        if (!mIsScrollingUp)
        {
          if (mAdapter.mScrollByMonth)
            ++startTime.month;
          else
            startTime.monthDay += 7;

          startTime.normalize(true);
        }

        setMonthDisplayed(startTime, false);
      }
    }
  }

  /**
   * Handles month-mode snapping, pauses or restarts the loaders, then passes the state on to
   * ScrollStateRunnable.
   */
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState)
  {
    if (mAdapter.mScrollByMonth)
    {
      switch (scrollState)
      {
      // when the scroll has finished, snap to the top of the month
        case OnScrollListener.SCROLL_STATE_IDLE:
          // Only a scroll that this view saw start is snapped; the idle call made by goTo after a
          // jump skips this while mScrolling is false.
          if (mScrolling)
          {
            View child = view.getChildAt(0);
            int dist = Math.abs(child.getTop());
            int dist2 = Math.abs(child.getBottom());
            final int[] sectionsSize;
            final int position;
            // If at least half the first row has scrolled out (its top is as far from zero as its
            // bottom), the next row is brought to the top; otherwise the first row is pulled back
            // down.
            if (dist >= dist2)
            {
              sectionsSize = Utils.getSizeArray(dist2, 20);
              // Turns the step sizes from Utils.getSizeArray into running totals.
              for (int i = 1; i < sectionsSize.length; i++)
              {
                sectionsSize[i] += sectionsSize[i - 1];
              }
              for (int i = 0; i < sectionsSize.length; i++)
              {
                // Each total becomes the remaining offset of the next row's top, so the row moves
                // up toward the top in steps.
                sectionsSize[i] = dist2 - sectionsSize[i];
              }
              // The row after the first visible one is the one slid up to the top.
              position = view.getFirstVisiblePosition() + 1;
            }
            else
            {
              sectionsSize = Utils.getSizeArray(dist, 20);
              for (int i = 1; i < sectionsSize.length; i++)
              {
                sectionsSize[i] += sectionsSize[i - 1];
              }
              for (int i = 0; i < sectionsSize.length; i++)
              {
                // Negated remaining distance: the first row's top rises from -dist toward 0,
                // sliding it back down into place.
                sectionsSize[i] = -(dist - sectionsSize[i]);
              }
              position = view.getFirstVisiblePosition();
            }
            // The steps run on a background thread that sleeps 10 ms between them, which spreads
            // the snap over time instead of jumping.
            new Thread()
            {
              @Override
              public void run()
              {
                // A new touch scroll or fling sets mScrolling true and stops the remaining steps.
                for (int i = 0; i < sectionsSize.length && !mScrolling; i++)
                {
                  final int shift = sectionsSize[i];
                  // Views must be changed on the UI thread, so each step is posted to the list's
                  // handler.
                  view.getHandler().post(new Runnable()
                  {
                    public void run()
                    {
                      ((ListView) view).setSelectionFromTop(position, shift);
                    }
                  });
                  try
                  {
                    Thread.sleep(10);
                  }
                  catch (InterruptedException e)
                  {
                    e.printStackTrace();
                  }
                }
              }
            }.start();
          }
          // Cleared after the thread is started, which is what lets the thread's loop run.
          mScrolling = false;
          break;
        case OnScrollListener.SCROLL_STATE_FLING:
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
          mScrolling = true;
          break;
      }
    }
    // pause the loaders while scrolling and reload once the list is idle
    synchronized (mUpdateLoader)
    {
      // While moving, pending reloads are cancelled and running loads are stopped; once idle a
      // reload is scheduled.
      if (scrollState != OnScrollListener.SCROLL_STATE_IDLE)
      {
        mShouldLoad = false;
        stopLoader();
      }
      else
      {
        triggerReload();
      }
    }
    // Use a handler to delay the state change notification so rapid
    // scroll state changes don't occur
    mScrollStateChangedRunnable.doScrollStateChange(view, scrollState);
  }

  /**
   * Restarts the LOADER_DELAY countdown, so several idle events within 350 ms lead to one reload.
   */
  private void triggerReload()
  {
    mHandler.removeCallbacks(mUpdateLoader);
    mShouldLoad = true;
    mHandler.postDelayed(mUpdateLoader, LOADER_DELAY);
  }

  /**
   * Cancels a scheduled reload and stops whichever loaders exist; uses the same lock as
   * mUpdateLoader.
   */
  private void stopLoader()
  {
    synchronized (mUpdateLoader)
    {
      mHandler.removeCallbacks(mUpdateLoader);
      if (mEventLoader != null)
        mEventLoader.stopLoading();
      if (mTaskLoader != null)
        mTaskLoader.stopLoading();
      if (mNoteLoader != null)
        mNoteLoader.stopLoading();
    }
  }


  /**
   * Starts a new round of event, task and note queries for the current visible window, after
   * clearing the shared results.
   */
  private Runnable mUpdateLoader = new Runnable()
                                 {
                                   public void run()
                                   {

                                     // Here this is the runnable itself, the same object the other
                                     // methods lock on, so reloads, loader results and scroll
                                     // handling do not interleave.
                                     synchronized (this)
                                     {

                                       if (!mShouldLoad)
                                       {
                                         return;
                                       }
                                       if (mEventLoader == null || mTaskLoader == null || mNoteLoader == null)
                                       {
                                         // the loaders only exist when the month grid preview is enabled
                                         return;
                                       }
                                       // Stopping the loaders before clearing mModels keeps
                                       // results of the old window out of the new list.
                                       stopLoader();
                                       // The three flags go back to false so the adapter is not
                                       // updated until every loader has delivered for the new
                                       // window.
                                       mModels.clear();
                                       mEventsLoaded = false;
                                       mTasksLoaded = false;
                                       mNotesLoaded = false;

                                       // Each loader gets a URI and selection for the new window
                                       // before being started.
                                       mEventUri = updateUri(10);
                                       mEventLoader.setUri(mEventUri);
                                       mEventLoader.setSelection(updateWhere(10));
                                       mEventLoader.startLoading();
                                       mEventLoader.onContentChanged();

                                       mTaskUri = updateUri(11);
                                       mTaskLoader.setUri(mTaskUri);
                                       mTaskLoader.setSelection(updateWhere(11));
                                       mTaskLoader.startLoading();
                                       mTaskLoader.onContentChanged();

                                       mNoteUri = updateUri(12);
                                       mNoteLoader.setUri(mNoteUri);
                                       mNoteLoader.setSelection(updateWhere(12));
                                       mNoteLoader.startLoading();
                                       mNoteLoader.onContentChanged();

                                     }
                                   }
                                 };

  /**
   * Recomputes the day window from the first visible row and builds the query URI for the given
   * loader id.
   */
  private Uri updateUri(int loader)
  {
    MonthListViewItem child = (MonthListViewItem) mListView.getChildAt(0);
    if (child != null)
    {
      int gotoJulianDay = child.getFirstJulianDay();
      mFirstLoadedJulianDay = gotoJulianDay;
      // Starts four weeks before the first visible row.
      mFirstLoadedJulianDay -= 28;
    }
    // Spans at least 6 weeks plus 8 more, e.g. 7 visible weeks give (7 + 8) * 7 = 105 days, so a
    // first row on day J yields J - 28 to J + 77.
    mLastLoadedJulianDay = mFirstLoadedJulianDay + (Math.max(getNumWeeks(), 6) + 8) * 7;

    Uri uri = null;
    if (loader == 10)
    {
      // The events URI carries start and end in millis, widened by one day on each side of the
      // window.
      UtilsDate.jdToTime(mFirstLoadedJulianDay - 1, mTempTime);
      long start = mTempTime.toMillis(true);
      UtilsDate.jdToTime(mLastLoadedJulianDay + 1, mTempTime);
      long end = mTempTime.toMillis(true);

      // Create a new uri with the updated times
      Uri.Builder builder = PIOwnCalendarContract.Instances.CONTENT_URI.buildUpon();
      ContentUris.appendId(builder, start);
      ContentUris.appendId(builder, end);
      uri = builder.build();
    }
    else if (loader == 11)
    {
      // The tasks URI carries the window as julian days, also widened by one day on each side.
      Uri.Builder builder = PIContract.PITasks.CONTENT_BY_DAY_URI.buildUpon();
      ContentUris.appendId(builder, mFirstLoadedJulianDay - 1);
      ContentUris.appendId(builder, mLastLoadedJulianDay + 1);
      uri = builder.build();
    }
    else if (loader == 12)
      uri = PIContract.PINotes.CONTENT_URI;
    // Returns null for an id other than 10, 11 or 12.
    return uri;
  }

  /**
   * Builds the selection string; e.g. with hidden calendars 3,7 events get "calendar_id NOT IN
   * (3,7)  AND selfAttendeeStatus!=2", and notes get visible=1 with pinDay inside the window
   * widened by one day.
   */
  protected String updateWhere(int loader)
  {
    String where = "";
    if (loader == 10)
    {
      Prefs prefs = Prefs.getInstance(getContext());
      // The appUseACalVisibility preference uses the calendars' own visible column instead of the
      // hidden calendar list.
      if (prefs.getBoolean("appUseACalVisibility"))
        where = WHERE_EVENT_CALENDARS_VISIBLE;
      else
      {
        String hc = prefs.getString("appHiddenCalendars");
        if (!TextUtils.isEmpty(hc))
        {
          where += "calendar_id NOT IN (" + hc + ") ";
        }
      }
      // Don't show declined events
      if (where.length() != 0)
        where += " AND ";
      where += "selfAttendeeStatus!=2";
    }
    else if (loader == 11)
    {
      boolean showCompleted = Prefs.getInstance(getContext()).getBoolean("calendarShowCompleted");
      // Only select visible tasks
      where = WHERE_TASK_NOTE_CALENDARS_VISIBLE + (showCompleted ? "" : " AND completed=0");
    }
    else if (loader == 12)
    {
      where = "visible=1 AND pinDay >= " + (mFirstLoadedJulianDay - 1) + " AND pinDay <= " + (mLastLoadedJulianDay + 1);
    }
    return where;
  }

  /**
   * Creates the loader for id 10, 11 or 12 with the projection and selection for that kind of
   * data.
   */
  @Override
  public PILoader<Cursor> onCreateLoader(int id, Bundle args)
  {
    synchronized (mUpdateLoader)
    {
      PICursorLoader loader = null;

      // Starting guess that centres the window on the selected day, e.g. 10 rows back 35 days;
      // updateUri replaces it when a row exists.
      mFirstLoadedJulianDay = UtilsDate.getJulianDay(mSelectedDay.toMillis(true)) - (getNumWeeks() * 7 / 2);

      // Start background query to get events
      mEventUri = updateUri(id);
      String where = updateWhere(id);
      if (id == 10)
        loader = new PICursorLoader(mParent, null, ModelInstance.EVENT_PROJECTION, where, null, INSTANCES_SORT_ORDER);
      else if (id == 11)
        loader = new PICursorLoader(mParent, null, ModelTask.TASK_PROJECTION, where, null, null);
      else if (id == 12)
        loader = new PICursorLoader(mParent, null, ModelNote.NOTE_PROJECTION, where, null, null);
      // Each loader is throttled by LOADER_THROTTLE_DELAY.
      loader.setUpdateThrottle(LOADER_THROTTLE_DELAY);
      return loader;
    }
  }

  /**
   * Adds one loader's cursor to mModels if its URI matches the latest query, and hands all models
   * to the adapter once events, tasks and notes have all arrived.
   */
  @Override
  public void onLoadFinished(PILoader<Cursor> loader, Cursor data)
  {
    synchronized (mUpdateLoader)
    {
      PICursorLoader cLoader = (PICursorLoader) loader;
      if (cLoader.getId() == 10)
      {
        // With no query recorded yet, the first result is accepted by adopting its URI.
        if (mEventUri == null)
        {
          mEventUri = cLoader.getUri();
        }
        if (cLoader.getUri().compareTo(mEventUri) != 0)
        {
          // We've started a new query since this loader ran so ignore the
          // result
          return;
        }
        // A zero start day means no window has been computed, so the cursor is not turned into
        // models.
        if (mFirstLoadedJulianDay != 0)
        {
          ModelInstance.buildEventsFromCursor(mModels, data, mParent, mFirstLoadedJulianDay, mLastLoadedJulianDay);
          ModelInstance.loadTagColors(mParent, mModels);
          ModelInstance.loadEventInfo(mParent, mModels);
          mEventsLoaded = true;
        }
      }
      else if (cLoader.getId() == 11)
      {
        if (mTaskUri == null)
        {
          mTaskUri = cLoader.getUri();
        }
        if (cLoader.getUri().compareTo(mTaskUri) != 0)
        {
          // We've started a new query since this loader ran so ignore the
          // result
          return;
        }
        if (mFirstLoadedJulianDay != 0)
        {
          ModelTask.buildTasksFromCursor(mModels, data, mParent, mFirstLoadedJulianDay, mLastLoadedJulianDay);
          mTasksLoaded = true;
        }
      }
      else if (cLoader.getId() == 12)
      {
        if (mNoteUri == null)
        {
          mNoteUri = cLoader.getUri();
        }
        // The notes URI is always the same, so this check accepts every notes result; the window
        // lives in the notes selection instead.
        if (cLoader.getUri().compareTo(mNoteUri) != 0)
        {
          // We've started a new query since this loader ran so ignore the
          // result
          return;
        }
        if (mFirstLoadedJulianDay != 0)
        {
          ModelNote.buildNotesFromCursor(mModels, data, mParent);
          mNotesLoaded = true;
        }
      }
      // All three kinds must be in, since each round adds events, tasks and notes to the same
      // list.
      if (mEventsLoaded && mTasksLoaded && mNotesLoaded)
      {
        // Filter the models according to the current tag selection
        if (mParent instanceof MainActivity)
          ((MainActivity) mParent).applyTagFilter(mModels);
        // The second argument is the window length in days, e.g. 105 for the example in updateUri.
        mAdapter.setModels(mFirstLoadedJulianDay, mLastLoadedJulianDay - mFirstLoadedJulianDay, mModels);
      }
    }
  }

  /**
   * Nothing is held from the cursors, so a reset needs no cleanup.
   */
  @Override
  public void onLoaderReset(PILoader<Cursor> loader)
  {}
  
  /**
   * getCurrentSpanY exists from Honeycomb on; older versions fall back to the overall span between
   * the fingers.
   */
  @SuppressLint("NewApi")
  private float getDetectorSpanY(ScaleGestureDetector detector)
  {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? detector.getCurrentSpanY() : detector.getCurrentSpan();
  }

  /**
   * Records the row under the focus point, the starting span and the cell height; returns false in
   * month mode so the gesture is not taken.
   */
  public boolean onScaleBegin(ScaleGestureDetector detector)
  {
    // scaling is only supported when scrolling by week
    boolean retVal = false;
    if(!mAdapter.mScrollByMonth)
    {
      float gestureCenterInPixels = detector.getFocusY();
      int index = mListView.getFirstVisiblePosition();
      View v = mListView.getChildAt(0);
      int offset = (v != null ? v.getTop() : 0);
      // Example: first visible position 5, 100 px cells, top -30, focus at 250 px give (500 + 30 +
      // 250) / 100 = 7.8 rows.
      mGestureCenterWeek = (index * mAdapter.getCellHeight() - offset + gestureCenterInPixels) / mAdapter.getCellHeight();
  
      // The span is kept at MIN_Y_SPAN or more, so the later ratio cannot divide by a tiny value.
      mStartingSpanY = Math.max(MIN_Y_SPAN, Math.abs(getDetectorSpanY(detector)));
      mCellHeightBeforeScaleGesture = mAdapter.getCellHeight();
      retVal = true;
    }
    return retVal;
  }

  /**
   * Scales the cell height by the span ratio, clamps it, and scrolls so the week under the fingers
   * stays under them.
   */
  public boolean onScale(ScaleGestureDetector detector)
  {
    boolean retVal = false;
    if(!mAdapter.mScrollByMonth)
    {
      float spanY = Math.max(MIN_Y_SPAN, Math.abs(getDetectorSpanY(detector)));
      // The height follows the span ratio, e.g. a 100 px cell and the span going from 200 to 300
      // give 150 px.
      int cellHeight = (int) (mCellHeightBeforeScaleGesture * spanY / mStartingSpanY);
      // At a limit the starting span and height are rebased, so moving the fingers back resizes at
      // once instead of after passing the old span.
      if (cellHeight < mAdapter.MIN_CELL_HEIGHT)
      {
        mStartingSpanY = spanY;
        cellHeight = mAdapter.MIN_CELL_HEIGHT;
        mCellHeightBeforeScaleGesture = mAdapter.MIN_CELL_HEIGHT;
      }
      else if (cellHeight > mAdapter.MAX_CELL_HEIGHT)
      {
        mStartingSpanY = spanY;
        cellHeight = mAdapter.MAX_CELL_HEIGHT;
        mCellHeightBeforeScaleGesture = mAdapter.MAX_CELL_HEIGHT;
      }
      mAdapter.setCellHeight(cellHeight, false);
      int gestureCenterInPixels = (int) detector.getFocusY();
      // Example: centre 7.8, cell 120, focus 250 give offset 936 - 250 = 686, so row 5 is placed
      // at -86 px and row 7.8 lands at -86 + 2.8 * 120 = 250.
      int offset = (int) (mGestureCenterWeek * cellHeight) - gestureCenterInPixels;
      int selectedPosition = offset / cellHeight;
      mListView.setSelectionFromTop(selectedPosition, -(offset % cellHeight));
      retVal = true;
    }
    return retVal;
  }

  /**
   * In week mode saves the final height and runs the idle handling so loaders and the title match
   * the new rows.
   */
  public void onScaleEnd(ScaleGestureDetector detector)
  {
    if (mAdapter.mScrollByMonth)
      return;

    // store the new cell-height
    mAdapter.setCellHeight(mAdapter.getCellHeight(), true);
    // update the loaders and the month title using a fake Scroll event
    onScrollStateChanged(mListView, OnScrollListener.SCROLL_STATE_IDLE);
  }

  /**
   * The only event type this view handles; it is registered with the controller only in preview
   * mode.
   */
  @Override
  public long getSupportedEventTypes()
  {
    return 128L;
  }

  /**
   * A matching controller event schedules a reload through the same delayed path as the end of a
   * scroll.
   */
  @Override
  public void handleEvent(CalendarController.EventInfo event)
  {
    if (event.eventType == 128L)
      triggerReload();
  }

}
