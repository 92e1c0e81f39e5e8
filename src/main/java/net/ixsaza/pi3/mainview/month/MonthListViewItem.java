package net.ixsaza.pi3.mainview.month;

import android.text.format.Time;

import java.util.ArrayList;

import net.ixsaza.pi3.data.model.BaseModel;

/**
 * A row of the month grid list: one week (MonthWeekView) when scrolling by week, or one month of
 * week rows (MonthMonthView) when scrolling by month.
 */
public interface MonthListViewItem {

	/** Index of today within the week that holds it, or -1 when today is not shown. */
	int getTodayIndex();

	/** The week row that holds today, or null. */
	MonthWeekView getTodayWeek();

	/**
	 * @param number week number (by week) or month number (by month) since the reference day
	 * @param cellHeight height of one week row
	 * @param selectedDay julian day drawn as selected
	 * @param targetMonth month (0-11) drawn at full strength
	 */
	void init(int number, int cellHeight, int selectedDay, int targetMonth);

	/** eventLists holds one list of models per day, starting at gridStartJd. */
	void initModels(int gridStartJd, ArrayList<ArrayList<BaseModel>> eventLists);

	void setSwipedCells(Time from, Time to);

	long getFirstDay();

	int getFirstJulianDay();

	Time getFirstTime(int y);

	Time getLastTime(int y);

	int getFirstMonth();

	int getLastMonth();

	/** The day under the point, or null. */
	Time getDayFromLocation(int x, int y);

	/** The first day of the week whose week number is under the point, or null. */
	Time getWeekFromLocation(int x, int y);
}
