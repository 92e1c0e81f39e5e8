/*
 * Supplies per-Julian-day color lists to a calendar list adapter and reloads them when the scroll
 * state changes.
 */
package net.ixsaza.pi3.mainview.calendar;

import java.util.ArrayList;

public interface IDataLoader {

	public void initWithAdapter(CalendarListAdapter adapter);
	
	public ArrayList<Integer> getDayColors(int jd);
	
	public void onScrollStateChanged(int scrollState);
}
