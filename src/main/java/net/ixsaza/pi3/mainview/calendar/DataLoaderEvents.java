/*
 * Loads all-day event instances for the julian day range the calendar adapter reports, and turns
 * them into per-day color lists that month views read through getDayColors. Loads are debounced:
 * scroll-idle and controller notifications post mUpdateLoader after a short delay, while active
 * scrolling cancels any pending load. mUpdateLoader recomputes the instances URI for the current
 * range, remembers it in mEventUri and restarts the cursor loader; onLoadFinished keeps only
 * results for that latest URI. The colors live in static fields, so every instance reads and
 * replaces the same table, and the runnable's own monitor guards the loader state.
 */
package net.ixsaza.pi3.mainview.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.AbsListView;

import java.util.ArrayList;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.compatibility.loader.PICursorLoader;
import net.ixsaza.pi3.compatibility.loader.PILoader;
import net.ixsaza.pi3.compatibility.loader.PILoaderManager;
import net.ixsaza.pi3.data.model.ModelInstanceColor;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

public class DataLoaderEvents implements CalendarController.EventHandler, PILoaderManager.LoaderCallbacks<Cursor>, IDataLoader {
	
	protected static final int LOADER_DELAY = 200;
	private static final int LOADER_THROTTLE_DELAY = 500;
	private static final String WHERE_CALENDARS_VISIBLE = " visible =1";
	/**
	 * Julian day of mColors[0]; static, so shared by all instances.
	 */
	static int mFirstColorDay;
	/**
	 * One color list per day starting at mFirstColorDay; null until the first load finishes.
	 */
	static ArrayList<Integer>[] mColors = null;
	CalendarListAdapter mAdapter;
	Handler mHandler;
	
	PICursorLoader mLoader;
	private Uri mEventUri;
	
	protected Runnable mUpdateLoader = new Runnable() {
		@Override
		public void run() {
			// Here this is the Runnable itself, mUpdateLoader, the same monitor the other methods
			// lock on.
			synchronized (this) {
				// A scroll that started after posting clears mShouldLoad, which makes this run a
				// no-op.
				if (!mShouldLoad || mLoader==null) return;
				stopLoader();
				mEventUri = updateUri();
				mLoader.setUri(mEventUri);
				
				mLoader.startLoading();
				mLoader.onContentChanged();
			}
		}
	};
	
	/**
	 * True from a trigger until the next scroll motion.
	 */
	boolean mShouldLoad;
	
	/**
	 * Range behind the last built URI; onLoadFinished sizes the color table from it.
	 */
	int mLastLoadedJulianDay;
	int mFirstLoadedJulianDay;
	
	CalendarController mController;
	
	int mLoaderId;
	long[] mExcludeIds;
	
	public DataLoaderEvents(int id) {
		// An empty exclusion list adds no _id conditions to the query.
		this(id, new long[] {} );
	}
	
	public DataLoaderEvents(int id, long[] excludeIds) {
		mLoaderId = id;
		mExcludeIds = excludeIds;
	}

	public void setColors(int firstDay, ArrayList<Integer>[] colors) {
		DataLoaderEvents.mFirstColorDay = firstDay;
		// The static table changes for every view; notifying the adapter makes them redraw.
		DataLoaderEvents.mColors = colors;
		mAdapter.notifyDataSetChanged();
	}
	

	// IDataLoader ////////////////
	@Override
	public void initWithAdapter(CalendarListAdapter adapter) {
		mAdapter = adapter;
		// The handler is created here, so initWithAdapter must run before any trigger, scroll or
		// event callback.
		mHandler = new Handler();
		
		Context activity = adapter.mMainActivity;
		
		mController = CalendarController.getInstance(activity);
		mController.registerEventHandler(2, this);
		
		// The context must implement ActivityWithLoader; the returned loader is kept for later
		// restarts.
		mLoader = (PICursorLoader) ((ActivityWithLoader) activity).getMyLoaderManager().initLoader(mLoaderId, null, this);
	}
	
	@Override
	public ArrayList<Integer> getDayColors(int jd) {
		ArrayList<Integer> colors = null;
		if (mColors!=null) {
			// Days outside the loaded range get null; with mFirstColorDay 100, jd 105 reads
			// mColors[5].
			int offset = jd - mFirstColorDay;
			if (offset>=0 && offset<mColors.length) colors = mColors[offset];
		}
		
		return colors;
	}
	
	
	// EventHandler ///////////////
	private void triggerDataLoad() {
		// Removing the pending run restarts the delay, so a burst of triggers causes one load 200
		// ms after the last.
		mHandler.removeCallbacks(mUpdateLoader);
		mShouldLoad = true;
		mHandler.postDelayed(mUpdateLoader, LOADER_DELAY);
	}
	
	@Override
	public void onScrollStateChanged(int scrollState) {
		synchronized (mUpdateLoader) {
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) { 
				// Scrolling is in motion, set should load to false and
				// stop any pending loads.
				mShouldLoad = false;
				stopLoader();
			} else {
				// Scrolling stopped, set should load to true and trigger
				// a new load.
				triggerDataLoad();
			}
		}
	}
	
	@Override
	public long getSupportedEventTypes() {
		// Same value handleEvent checks before reloading.
		return 128L;
	}
	
	@Override
	public void handleEvent(CalendarController.EventInfo event) {
		if (event.eventType == 128L) {
			triggerDataLoad();
		}
	}
	
	
	// Loader //////////////////////
	private void stopLoader() {
		synchronized (mUpdateLoader) {
			mHandler.removeCallbacks(mUpdateLoader);
			if (mLoader != null) {
				mLoader.stopLoading();
			}
		}
	}
	
	private Uri updateUri() {
		mFirstLoadedJulianDay = mAdapter.getFirstLoadedJulianDay();
		Time tempTime = new Time();
		// The query spans from the day before the first loaded day to the day after the last one,
		// as local-time millis.
		UtilsDate.jdToTime(mFirstLoadedJulianDay-1, tempTime);
		long start = tempTime.toMillis(true);
		
		mLastLoadedJulianDay = mAdapter.getLastLoadedJulianDay(mFirstLoadedJulianDay);
		UtilsDate.jdToTime(mLastLoadedJulianDay+1, tempTime);
		long end = tempTime.toMillis(true);
		
		Uri.Builder builder = PIOwnCalendarContract.Instances.CONTENT_URI.buildUpon();
		// Start and end are appended as two path segments of the instances URI.
		ContentUris.appendId(builder, start);
		ContentUris.appendId(builder, end);
		
		return builder.build();
	}

	protected String updateWhere(Context context) {
		String where = "";
		
		// calendar visibility
		Prefs prefs = Prefs.getInstance(context);
		// Either use the calendars' own visibility flag or exclude the ids listed in the
		// hidden-calendars preference.
		if (prefs.getBoolean("appUseACalVisibility")) {
			where = WHERE_CALENDARS_VISIBLE;
		} else {
			String hiddenCalendars = prefs.getString("appHiddenCalendars");
			if (!TextUtils.isEmpty(hiddenCalendars))
				where = "calendar_id NOT IN (" + hiddenCalendars + ") ";
		}
		
		// With hidden "3,5" and excludes {7} the result is "calendar_id NOT IN (3,5)  AND
		// selfAttendeeStatus!=2 AND dispAllday=1 AND _id != 7".
		if (where.length() != 0)
			where += " AND ";
		// declined events not included
		where += "selfAttendeeStatus!=2";
		where += " AND dispAllday=1";
		for (long id : mExcludeIds) {
			where += " AND _id != " + id;
		}
		
		return where;
	}
	
	@Override
	public PILoader<Cursor> onCreateLoader(int id, Bundle args) {
		synchronized (mUpdateLoader) {
			// Record the range and URI under the monitor, so onLoadFinished can compare results
			// against them.
			mEventUri = updateUri();
			String where = updateWhere(mAdapter.mMainActivity);
			PICursorLoader loader = new PICursorLoader(mAdapter.mMainActivity, 
				null, ModelInstanceColor.EVENT_PROJECTION, where, null, null);
			loader.setUpdateThrottle(LOADER_THROTTLE_DELAY);
			return loader;
		}
	}
	
	@Override
	public void onLoadFinished(PILoader<Cursor> loader, Cursor data) {
		synchronized (mUpdateLoader) {
			PICursorLoader cLoader = (PICursorLoader) loader;
			
			// With no URI recorded yet, the first result is accepted as current.
			if (mEventUri == null) {
				mEventUri = cLoader.getUri();
			}
			
			if (cLoader.getUri().compareTo(mEventUri) != 0) {
				return;	// We've started a new query since this loader ran so ignore the result 
			} else if (mFirstLoadedJulianDay > 0 && mLastLoadedJulianDay - mFirstLoadedJulianDay < 1000) {
				ArrayList<Integer>[] colors = new ArrayList[mLastLoadedJulianDay - mFirstLoadedJulianDay + 1];
				ModelInstanceColor.buildColorsFromCursor(colors, data, mAdapter.mMainActivity, mFirstLoadedJulianDay, mLastLoadedJulianDay);
				setColors(mFirstLoadedJulianDay, colors);
			}
		}
	}
	
	@Override
	public void onLoaderReset(PILoader<Cursor> loader) {
	}
}
