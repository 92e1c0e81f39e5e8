/*
 * Calendar list subclass that handles a tapped day in two steps. It first makes that day the
 * activity's current day, then starts a manual fling on the main view container. All constructor
 * arguments pass straight to CalendarListView.
 */
package net.ixsaza.pi3;

import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.controls.CurrentDayTracker;
import net.ixsaza.pi3.mainview.calendar.CalendarListView;

class MainActivity$4 extends CalendarListView
{

	final MainActivity mainActivity;

	public void onDayTapped(int julianDay)
	{
		mainActivity.switchCurrentDay(julianDay);
		mainActivity.mMainViewContainer.doManualFling(true);
	}

	MainActivity$4(MainActivity activity, ActivityWithLoader activityWithLoader, CurrentDayTracker currentDayTracker, boolean option, int value)
	{
		super(activityWithLoader, currentDayTracker, option, value);
		mainActivity = activity;
	}
}
