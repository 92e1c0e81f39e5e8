package net.ixsaza.pi3.mainview.calendar;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.CurrentDayTracker;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * ListView displaying multiple months of calendar data.
 */
public class CalendarListView extends ListView implements AbsListView.OnScrollListener {
   CalendarListAdapter mAdapter; //Backing data store and view renderer
   ActivityWithLoader mParent; //Activity hosting this view
   BoxLines mBoxLines; //Outline drawn around the CalendarMonthViews
   int mSelectedFrom, mSelectedTo; //Selected range, jd numbers, inclusive
   boolean mMonthMode; //Passed on when resolving which day was tapped
   boolean mNeedsRepositioning; //True when some event has happened that will
                                //require a repositioning of this view
   Drawable mTodayIndicator;
   Point mIndicatorHalfSize;
   
   /**
    * Sets the mode used when mapping tap locations to days.
    */
   public void setMonthMode( boolean value ) {
      mMonthMode = value;
   }
   
   /**
    * Returns last state set by setMonthMode().
    */
   public boolean isMonthMode() {
      return mMonthMode;
   }
   
   public void setNeedsRepositioning() {
      mNeedsRepositioning = true;
   }
   
   /**
    * Change the data store and view renderer backing this view.
    */
   public void setSharedAdapter( CalendarListAdapter adapter ) {
      mAdapter = adapter;
      mSelectedFrom = -1; //so the check in setSelection passes
      mSelectedTo = -1; //so the check in setSelection passes
      mAdapter.setListView( this );
   }
   
   public BoxLines getBoxLines() {
      return mBoxLines;
   }
   
   public CalendarListView( ActivityWithLoader parent, CurrentDayTracker curDayTracker, boolean sharedAdapter, int loaderId ) {
      // This is a convenience form that uses a single events loader.
      this( parent, curDayTracker, sharedAdapter, new IDataLoader[] { new DataLoaderEvents(loaderId) } );
   }
   
   public CalendarListView( ActivityWithLoader parent, CurrentDayTracker curDayTracker, boolean sharedAdapter,
         IDataLoader[] dataLoader) {
      super( parent );
      mParent = parent;
      mBoxLines = new BoxLines( parent );
      // With a shared adapter mAdapter stays null until setSharedAdapter() is called.
      // onSizeChanged() uses it without a check, so it must be set before the first layout.
      if ( !sharedAdapter ) {
         mAdapter = new CalendarListAdapter(parent, curDayTracker, this, dataLoader);
         setAdapter( mAdapter );
      }
      setCacheColorHint( 0 );
      // No dividers are drawn, so month rows sit flush and the box lines form the only separation.
      setDivider( null );
      setDividerHeight( 0 );
      setVerticalScrollBarEnabled( false );
      setOnScrollListener( this );
      setBackgroundColor( ThemePrefs.getInstance( parent ).getColor( ThemePrefs.COLOR_BG_MAIN ) );
      setFadingEdgeLength( 0 );
      
      mTodayIndicator = mParent.getResources().getDrawable( R.drawable.icon_today );
      mIndicatorHalfSize = new Point( mTodayIndicator.getIntrinsicWidth() / 2, mTodayIndicator.getIntrinsicHeight() / 2 );
      Prefs prefs = Prefs.getInstance( mParent );
      // The indicator's size follows the calendar font-size preference.
      mIndicatorHalfSize.x = (int) prefs.applySize( "fontCalendarP", mIndicatorHalfSize.x );
      mIndicatorHalfSize.y = (int) prefs.applySize( "fontCalendarP", mIndicatorHalfSize.y );
      
      // Without this, onDraw(), which draws the box lines, would not be called.
      setWillNotDraw( false );
   }
   
   /**
    * Method triggered when the user taps a single day.
    */
   public void onDayTapped( int jd ) {
      //intended to be overridden
   }
   
   /**
    * Called when the view changes in size - at the beginning of execution and
    * when the orientation changes.  Used to determine the appropriate zoom
    * level and scroll position as well as needed actual size.
    */
   @Override
   protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
      super.onSizeChanged( w, h, oldw, oldh );
      
      int monthWidth = CalendarMonthView.getGridWidth( getContext() );
      // Example: width 1080 with a grid width of 480 gives 1080 / 528 = 2 months per row; the
      // result is then clamped to 1..4.
      int months = (int)( w / ( monthWidth * 1.1f ) ); //10% spacing
      if ( months < 1 ) {
         months = 1;
      }
      if ( months > 4 ) {
         months = 4;
      }
      
      if ( months == mAdapter.getNumMonths() && mNeedsRepositioning == false ) {
         //Adapter will not end up clearing the view, so we need to do so
         if ( oldw == 0 ) {
            updateScrolling();
         }
         mAdapter.notifyDataSetChanged(); //be sure to clear the view
      }
      else {
         mNeedsRepositioning = false;
         mAdapter.setNumMonths( months ); //does the clearing automatically
         updateScrolling();
      }
      
      // Box lines are sized after the month count is settled.
      mBoxLines.init( w, h );
   }
   
   /**
    * Standard method used to draw things on the screen.  We use it here to draw
    * lines around each single CalendarMonthView.
    */
   @Override
   protected void onDraw( Canvas c ) {
      super.onDraw( c );
      mBoxLines.draw( c );
   }
   
   @Override
   protected void dispatchDraw( Canvas canvas ) {
      // The indicator is drawn after the children so it sits on top of them.
      super.dispatchDraw( canvas );
      //Draw the today indicator on the first month that contains today
      for ( int i = 0; i < getChildCount(); ++i ) {
         View v = getChildAt( i );
         if ( v instanceof CalendarMonthView ) {
            CalendarMonthView month = (CalendarMonthView)v;
            Point todayPoint = month.getTodayPoint();
            if ( todayPoint != null ) {
               // todayPoint is relative to its month view, so the view's top is added to the y
               // coordinate.
               mTodayIndicator.setBounds( todayPoint.x - mIndicatorHalfSize.x, todayPoint.y + v.getTop() - mIndicatorHalfSize.y,
                  todayPoint.x + mIndicatorHalfSize.x, todayPoint.y + v.getTop() + mIndicatorHalfSize.y );
               mTodayIndicator.draw( canvas );
               // Only the first month containing today gets the indicator.
               return;
            }
         }
      }
   }
   
   /**
    * Sets the jd range to be highlighted as the user's selection and scrolls
    * to the month holding the beginning of the range unless it is already
    * fully visible.
    */
   public void setSelection(int from, int to, boolean force) {
      // force redraws and re-scrolls even when the range is unchanged.
      if (force || mSelectedFrom != from || mSelectedTo != to) {
         mSelectedFrom = from;
         mSelectedTo = to;
         mAdapter.notifyDataSetChanged();
         if (updateScrolling()) {
            //Without this, we would not load/unload (or highlight) the proper
            //elements of those visible on the screen when scrolling by this
            //method.
            onScrollStateChanged(this, SCROLL_STATE_IDLE);
         }
      }
   }
   
   /**
    * Handles scrolling upon anything that causes the view to appear empty.
    */
   private boolean updateScrolling() {
      //Set the current scroll position to show the selected months
      final int position = CalendarMonthView.julianDayToPosition(
            (mSelectedFrom==0)? UtilsDate.getTodayJulianDay():mSelectedFrom, mAdapter.getNumMonths());

      // If the target row is fully on screen nothing moves. If it is only partly visible, the loop
      // breaks and the list scrolls.
      for (int i = 0; i < getChildCount(); ++i) {
         View child = getChildAt( i );
         if ( child instanceof CalendarMonthView) {
            if (((CalendarMonthView)child).getPosition() == position) {
               if (child.getTop() < 0 || child.getBottom() > getMeasuredHeight()) {
                  break;
               }
               else {
                  return false; //no need to scroll
               }
            }
         }
      }

      // No children laid out yet: scroll after a short delay.
      if ( getChildCount() == 0 ) {
         // Before any child is laid out, the selection is deferred by 100 ms rather than applied
         // to an empty list.
         postDelayed(
            new Runnable() {
               public void run() {
                  setSelection( position );
               }
            }, 100);
      }
      else {
         setSelection( position );
      }
      
      // True is also returned when the scroll has only been scheduled.
      return true;
   }
   
   /**
    * Dummy implementation of required listener method.
    */
   public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
      /* do nothing */
   }
   
   /**
    * Is called when the present scroll state is changed; we might want to load
    * big blocks of data only when the user isn't trying to scroll immediately,
    * as the scrolling is highly sensitive to interference with other tasks.
    */
   public void onScrollStateChanged( AbsListView view, int scrollState ) {
      // With a shared adapter, scroll events can arrive before setSharedAdapter() has run.
      if ( mAdapter != null ) {
         mAdapter.onScrollStateChanged( scrollState );
      }
   }
}
