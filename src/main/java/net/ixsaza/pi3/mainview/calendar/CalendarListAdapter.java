package net.ixsaza.pi3.mainview.calendar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.controls.CurrentDayTracker;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Backs CalendarListView, handles rendering, gesture management, and of course
 * scrolling events appearing in the view.
 */
public class CalendarListAdapter extends BaseAdapter implements View.OnTouchListener {
   /**
    * getCount() divides this by mNumMonths, so one list row holds mNumMonths months side by side;
    * with 2 months per row the list has 816 rows.
    */
   protected static final int MONTH_COUNT = 1632;
   
   ActivityWithLoader mMainActivity;
   CalendarListView mParent;
   int mNumMonths;
   CurrentDayTracker mCurDayTracker;
   CalendarGestureListener mGestureListener;
   GestureDetector mGestureDetector;
   IDataLoader[] mDataLoaders;
   Handler mHandler;
   
   /**
    * Changes the list view associated with this adapter.  Does not need to
    * be called directly in most cases.
    */
   public void setListView(CalendarListView listView) {
      mParent = listView;
      if (mParent != null) {
         mParent.setAdapter(this);
      }
   }
   
   /**
    * Returns the number of months visible on the screen at once, eg. 1 for
    * portrait, 2 for landscape.  Maximum 4.
    */
   public int getNumMonths() {
      return mNumMonths;
   }
   
   /**
    * Changes the number of months visible on the screen at once, eg. 1 for
    * portrait, 2 for landscape.  Maximum 4.
    */
   public void setNumMonths( int value ) {
      // getCount() depends on this value, so the list must be told that its data changed.
      mNumMonths = value;
      notifyDataSetChanged();
   }
   
   /*
    * Creates the adapter.
    * 
    * @param ctx The activity containing this view.
    * @param curDayTracker A CurrentDayTracker object that can be shared among
    *                      all these calendar views.
    * @param parent The CalendarListView this adapter will appear in.
    * @param dataLoaders The sources of per-day data shown in the months.
    */
   public CalendarListAdapter( ActivityWithLoader ctx, CurrentDayTracker curDayTracker,
         CalendarListView parent, IDataLoader[] dataLoaders) {
      mParent = parent;
      mMainActivity = ctx;
      mNumMonths = 1;
      mCurDayTracker = curDayTracker;
      mGestureListener = new CalendarGestureListener();
      mGestureDetector = new GestureDetector( mMainActivity, mGestureListener );
      mDataLoaders = dataLoaders;
      // Every loader is handed this adapter once, after all fields are set, so loaders can call
      // back into it.
      for (IDataLoader dataLoader : mDataLoaders) {
         dataLoader.initWithAdapter(this);
      }
   }

   /**
    * Returns colors for displaying center-bottom icons within one day.
    */
   public ArrayList<Integer> getDayColors( int day ) {
      // A single loader's list is returned as is, which may be null. With several loaders the
      // lists are joined in loader order, and the result is null only if no loader returned a
      // list.
      if (mDataLoaders.length == 1) {
         return mDataLoaders[0].getDayColors(day);
      }
      else {
         ArrayList<Integer> colors = null;
         for (IDataLoader dataLoader : mDataLoaders) {
            ArrayList<Integer> curColors = dataLoader.getDayColors(day);
            if (curColors != null) {
               if (colors == null) {
                  colors = new ArrayList<Integer>();
               }
               colors.addAll(curColors);
            }
         }
         return colors;
      }
   }
   
   /**
    * Returns the JulianDay number for the first day in the range of loaded
    * events.
    */
   public int getFirstLoadedJulianDay() {
      final CalendarMonthView child = (mParent == null)
         ? null : (CalendarMonthView)mParent.getChildAt(0);
      
      int jdFirst = 0;
      if (child != null) {
         // While the top row is within the first mNumMonths positions there is nothing earlier to
         // step back from, so the range is anchored on the current day instead.
         if (child.getPosition() <= getNumMonths()) {
            jdFirst = mCurDayTracker.getCurrentDay() - 93; //3 months earlier
         }
         else {
            Time firstTime = new Time();
            UtilsDate.jdToTime(child.getFirstJulianDay(), firstTime);
            // This steps back one row's worth of months; normalize() carries a negative month into
            // the previous year.
            firstTime.month -= getNumMonths();
            jdFirst = UtilsDate.getJulianDay( firstTime.normalize( true ) );
         }
      }
      else {
         jdFirst = mCurDayTracker.getCurrentDay() - 93; //3 months earlier
      }
      return jdFirst;
   }
   
   /**
    * Returns the JulianDay number for the last day in the range of loaded
    * events.
    */
   public int getLastLoadedJulianDay(int jdFirst) {
      Time time = new Time();
      UtilsDate.jdToTime(jdFirst, time);
      
      int oneYearOut = 0;
      if (mParent != null) {
         //Months that fit on screen plus a margin, times the months per row
         oneYearOut = (mParent.getMeasuredHeight()/CalendarMonthView.getMaxHeight(mMainActivity)+3)
         *getNumMonths();
      }
      if (oneYearOut < 12) {//12 months
         oneYearOut = 12;
      }

      time.month += oneYearOut;
      int jdLast = UtilsDate.getJulianDay( time.normalize( true ) );
      // The end is capped at this day, and also replaced by it if adding months somehow produced a
      // day before jdFirst.
      if (jdLast > 2465423
            || jdLast < jdFirst) {
         jdLast = 2465423;
      }
      return jdLast;
   }

   public int getCount() {
      return MONTH_COUNT/mNumMonths;
   }

   public Object getItem(int position) {
      return null;
   }

   public long getItemId(int position) {
      return position;
   }

   public View getView(int position, View convertView, ViewGroup parent) {
      CalendarMonthView v;
      // Only CalendarMonthViews are reused. A new view gets this adapter as its touch listener so
      // gestures reach the detector.
      if ( convertView != null && convertView instanceof CalendarMonthView ) {
         v = (CalendarMonthView)convertView;
      }
      else {
         v = new CalendarMonthView(mMainActivity, this);
         v.setLayoutParams(new AbsListView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         v.setClickable( true );
         v.setOnTouchListener( this );
      }
      // A reused view may have shown another position, so it is always re-initialised for this
      // one.
      v.init( position, mNumMonths );
      
      v.requestLayout();
      v.invalidate();
      
      return v;
   }

   public boolean onTouch( View v, MotionEvent event ) {
      // The gesture callbacks read mV, so the touched month view must be recorded before the event
      // is forwarded.
      mGestureListener.setView( v );
      return mGestureDetector.onTouchEvent( event );
   }
   
   protected class CalendarGestureListener extends GestureDetector.SimpleOnGestureListener {
      View mV;
      
      public void setView( View v ) {
         mV = v;
      }
      
      private void monthTapped( MotionEvent e ) {
         int jd = ( (CalendarMonthView)mV).getDayFromLocation( (int) e.getX(), (int) e.getY(),
               mParent.isMonthMode() );
         // A result of 0 means the location hit no day, so there is no sound and no callback.
         if ( jd != 0 ) {
            mParent.playSoundEffect( SoundEffectConstants.CLICK );
            mParent.onDayTapped( jd );
         }
      }
      
      @Override
      public boolean onSingleTapUp( MotionEvent e ) {
         monthTapped( e );
         return true;
      }
      
      @Override
      public void onLongPress( MotionEvent e ) {
         // The popup needs the wrapper that only MainActivity provides; in other activities a long
         // press does nothing.
         if (mMainActivity instanceof MainActivity) {
            Point coordinates = new Point( (int)e.getX(), (int)e.getY() );
            
            final ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
            final ArrayList<Integer> commands = new ArrayList<Integer>();
            
            labels.add( mMainActivity.getText( R.string.menu_goto_today ) );
            // These ids must match the cases in itemSelected below.
            commands.add( 1000 );
            
            labels.add( mMainActivity.getText( R.string.menu_goto_year ) );
            commands.add( 1010 );
            
            int day = ((CalendarMonthView)mV).getDayFromLocation( (int)e.getX(), (int)e.getY(),
                  mParent.isMonthMode() );
            // A press outside any day falls back to the first day of that month view, which seeds
            // the year dialog.
            if ( day == 0 ) {
               day = ( (CalendarMonthView)mV ).getFirstJulianDay();
            }
            final int jd = day;
            
            // The touch point is converted from month-view coordinates into the popup wrapper's
            // coordinates.
            Utils.translateCoordinates( coordinates, mV, ( (MainActivity)mMainActivity ).getPopupWrapper() );
            PopupEngine.showPopupMenu( ( (MainActivity)mMainActivity ).getPopupWrapper(), null, Utils.toArrayCS( labels ),
               Utils.toArrayInt( commands ), coordinates, PopupEngine.MenuDirection.UP_LEFT, new PopupEngine.BasicMenuListener() {
                  @Override
                  public void itemSelected( int id ) {
                     switch( id ) {
                     case 1000:
                        int day = UtilsDate.getTodayJulianDay();
                        mParent.setSelection( day, day, true );
                        break;
                     
                     case 1010:
                        Time time = new Time();
                        UtilsDate.jdToTime( jd, time );
                        
                        final CharSequence[] years = new CharSequence[137]; //1902-2038
                        for ( int year = 1902; year <= 2038; year++ ) {
                           // List index equals year - 1902, so the same offset is used for the
                           // checked item and when reading the choice back.
                           years[year - 1902] = "" + year;
                        }
                        final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter( mMainActivity, years, null );
                        adapter.setSelectedItem( time.year - 1902 );
                        adapter.setExtraLeftPadding( Utils.scale( mMainActivity, 5.0f ) );
                        adapter.setMinHeight( Utils.scale( mMainActivity, 40.0f ) );
                        
                        AlertDialog.Builder alert = new AlertDialog.Builder( mMainActivity );
                        alert.setInverseBackgroundForced( true );
                        alert.setTitle( R.string.title_year );
                        alert.setSingleChoiceItems( adapter, time.year - 1902, new DialogInterface.OnClickListener() {
                           public void onClick( DialogInterface dialog, int which ) {
                              dialog.dismiss();
                              Time time = new Time();
                              UtilsDate.jdToTime( jd, time );
                              // The month and day of the pressed day are kept and only the year is
                              // replaced. normalize() rolls invalid dates forward, so February 29
                              // chosen for a non-leap year becomes March 1.
                              time.year = which + 1902;
                              int day = UtilsDate.getJulianDay( time.normalize( true ) );
                              mParent.setSelection( day, day, true );
                           }
                        } );
                        alert.show();
                        break;
                     }
                  }
               } );
         }
      }
   }
   
   /**
    * Is called when the present scroll state is changed; we might want to load
    * big blocks of data only when the user isn't trying to scroll immediately,
    * as the scrolling is highly sensitive to interference with other tasks.
    */
   public void onScrollStateChanged(int scrollState) {
      // Every loader is told about the change, in array order.
      for (IDataLoader dataLoader : mDataLoaders) {
         dataLoader.onScrollStateChanged(scrollState);
      }
   }
}
