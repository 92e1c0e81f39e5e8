/*
 * Marks the calendar days on which a recurrence rule occurs. setRRule stores the base date and
 * rule, then starts a background task. The task reads the adapter's loaded Julian-day range, walks
 * the rule's occurrences from the base date, and fills a per-day array with one shared
 * marked-color list. When the task finishes, onPostExecute swaps the array and its first day into
 * the fields that getDayColors reads by offset, then refreshes the adapter. Scrolling cancels a
 * running task and going idle starts a new one, so initWithAdapter must come before setRRule or
 * any scroll event.
 */
package net.ixsaza.pi3.mainview.calendar;

import android.os.AsyncTask;
import android.text.format.Time;
import android.widget.AbsListView.OnScrollListener;

import com.google.ical.iter.RecurrenceIterator;
import com.google.ical.iter.RecurrenceIteratorFactory;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.RRule;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.UtilsDate;

public class DataLoaderRecur implements IDataLoader {

	/**
	 * One slot per loaded day, indexed by Julian day minus mFirstColorDay; null until the first
	 * load succeeds, and a null slot means the day is unmarked.
	 */
	ArrayList<Integer>[] mColors = null;
	int mFirstColorDay;
	CalendarListAdapter mAdapter;
	RRule mRRule;
	long mBaseDate;
	
	public void setRRule(long baseDate, RRule rule) {
		mBaseDate = baseDate;
		mRRule = rule;
		triggerDataLoad();
	}
	
	public void initWithAdapter(CalendarListAdapter adapter) {
		mAdapter = adapter;
	}
	
	/**
	 * Returns null for days outside the loaded range. For example, with mFirstColorDay 2450000 and
	 * jd 2450003 the slot at index 3 is returned.
	 */
	public ArrayList<Integer> getDayColors(int jd) {
		ArrayList<Integer> res = null;
		if (mColors != null) {
			int pos = jd - mFirstColorDay;
			if (pos >= 0 && pos < mColors.length)
				res = mColors[pos];
		}
		return res;
	}
	
	public void onScrollStateChanged(int scrollState) {
		if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
			if (mParserTask != null)
				mParserTask.cancel(true);
		} else {
			triggerDataLoad();
		}
	}

	AsyncTask<RRule,Void,Void> mParserTask;
	/**
	 * Cancels any task still running first; a cancelled AsyncTask skips onPostExecute, so it
	 * cannot overwrite the colors.
	 */
	private void triggerDataLoad() {
		if (mParserTask != null)
			mParserTask.cancel(true);
		
		mParserTask = new AsyncTask<RRule,Void,Void>() {
			private int mResFirstDay;
			private ArrayList<Integer>[] mResColors;

			@Override
			protected Void doInBackground(RRule... params) {
				try {
					// A cancel(true) during this delay interrupts the sleep, and the catch below
					// swallows it before any work is done, leaving the results null.
					Thread.sleep(200);
					int firstDay = mAdapter.getFirstLoadedJulianDay();
					int lastDay = mAdapter.getLastLoadedJulianDay(firstDay);
					// The range is inclusive: for first day 100 and last day 130 this gives 31
					// slots.
					ArrayList<Integer>[] colors = new ArrayList[lastDay - firstDay + 1];
					// With no rule every slot stays null, so publishing this array clears all
					// marks.
					if (params == null || params.length != 1 || params[0] == null) {
						// reset colors
					} else {
						ArrayList<Integer> color = new ArrayList<Integer>();
						color.add(ThemePrefs.getInstance(mAdapter.mMainActivity).getColor(ThemePrefs.COLOR_MARKED));
						Time baseTime = new Time();
						baseTime.set(mBaseDate);
						// Time months are zero-based and DateValueImpl months are one-based, hence
						// the +1 here and the -1 when converting back below.
						DateValue oldDate = new DateValueImpl(baseTime.year, baseTime.month + 1, baseTime.monthDay);
						RecurrenceIterator iter = RecurrenceIteratorFactory.createRecurrenceIterator(params[0], oldDate, TimeZone.getDefault());
						DateValue curDate;
						int curjd;
						while (iter.hasNext()) {
							curDate = iter.next();
							curjd = UtilsDate.getJDFromYearMonthDay(curDate.year(), curDate.month() - 1, curDate.day());
							if (curjd >= firstDay && curjd <= lastDay)
								colors[curjd - firstDay] = color;
							// Occurrences arrive in ascending order, so stopping past lastDay ends
							// rules that never end.
							if (curjd > lastDay)
								break;
							if (isCancelled())
								return null;
						}
					}
					mResFirstDay = firstDay;
					mResColors = colors;
				} catch (Exception e) {
				}	
				return null;
			}

			@Override
			protected void onProgressUpdate(Void... values) {
			}

			@Override
			protected void onPostExecute(Void result) {
				if (mResColors != null) {
					mFirstColorDay = mResFirstDay;
					mColors = mResColors;
				}
				mAdapter.notifyDataSetChanged();
			}
		};
		
		mParserTask.execute(mRRule);
	}
}
