/*
 * Builds comparators that order calendar models for display: notes come first, then all-day items,
 * then timed items. eventTaskComparator reads preferences once, when it is created, and either
 * falls back to commonCompare or builds a comparator that puts event instances and tasks into
 * separate groups. Inside the task group, order follows a user-defined chain of fields that
 * compareTasks applies. The captured values, such as the sort chain and today's julian day, stay
 * fixed for the life of each comparator, so a change in preferences needs a new comparator.
 */
package net.ixsaza.pi3.mainview;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;

import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.BaseTimedModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.sort.TaskSortOrderInfo;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

public class ModelComparators
{

	public static Comparator<BaseTimedModel> timedModelComparator()
	{
		return new Comparator<BaseTimedModel>()
		{
			@Override
			public int compare(BaseTimedModel s1, BaseTimedModel s2)
			{
				// Compares the start times explicitly rather than subtracting them, because
				// casting a long difference to int could overflow and flip the sign.
				return (s1.getStartMillis() == s2.getStartMillis()) ? 0 : (s1.getStartMillis() < s2.getStartMillis()) ? -1 : 1;
			}
		};
	}

	/**
	 * Orders notes before all other models, then all-day before timed. All-day items put event
	 * instances before tasks, then sort by date and then by compare title. Timed items sort by
	 * getMillis and then by title.
	 */
	private static int commonCompare(BaseModel s1, BaseModel s2)
	{
		int retVal;
		// Notes go before everything else
		boolean s1IsNote = s1 instanceof ModelNote, s2IsNote = s2 instanceof ModelNote;
		if (s1IsNote || s2IsNote)
		{
			if (s1IsNote && !s2IsNote)
				retVal = -1;
			else if (s2IsNote && !s1IsNote)
				retVal = 1;
			else
				// Both are notes -> we can do a more accurate compare
				retVal = compareNotes((ModelNote)s1, (ModelNote)s2);
		}
		else
		{
			// All day goes before timed
			boolean s1AllDay = s1.drawAsAllDay(), s2AllDay = s2.drawAsAllDay();
			if (s1AllDay != s2AllDay)
				retVal = s1AllDay ? -1 : 1;
			else
			{
				if (s1AllDay)
				{
					// All day, start date and then title
					boolean s1IsEvent = s1 instanceof ModelInstance, s2IsEvent = s2 instanceof ModelInstance;
					if (s1IsEvent != s2IsEvent)
						retVal = s1IsEvent ? -1 : 1;
					else
					{
						// An instance's date is its start millis and a task's date is getDate, so
						// the cast to ModelTask relies on every all-day non-instance here being a
						// task.
						long date1 = s1IsEvent ? s1.getStartMillis() : ((ModelTask)s1).getDate();
						long date2 = s2IsEvent ? s2.getStartMillis() : ((ModelTask)s2).getDate();
						if (date1 == date2)
							retVal = s1.getCompareTitle().compareTo(s2.getCompareTitle());
						else
							retVal = (date1 < date2) ? -1 : 1;
					}
				}
				else
				{
					// Timed, start and then title
					if (s1.getMillis() == s2.getMillis())
						retVal = s1.getCompareTitle().compareTo(s2.getCompareTitle());
					else
						retVal = (s1.getMillis() < s2.getMillis()) ? -1 : 1;
				}
			}
		}
		return retVal;
	}

	/**
	 * A calendarTasks value of 1 or 2 selects the grouped comparator; any other value gives plain
	 * commonCompare ordering.
	 */
	public static Comparator<BaseModel> eventTaskComparator(Context ctx)
	{
		Prefs prefs = Prefs.getInstance(ctx);
		int calendarTasks = prefs.getInt("calendarTasks");
		Comparator<BaseModel> comparator;
		switch (calendarTasks)
		{
			case 1:
			case 2:
				// The sort chain and today's julian day are captured once here, so a comparator
				// kept across midnight still judges overdue tasks against the earlier day.
				final ArrayList<TaskSortOrderInfo> sortInfo = TaskSortOrderInfo.stringToArray(prefs.getString("appTaskSortOrder1"));
				final int jdToday = UtilsDate.getTodayJulianDay();
				// The sign decides which group comes first. With calendarTasks 1, an instance
				// compared with a task returns +1, so tasks sort first; with 2 it returns -1, so
				// instances sort first.
				final int sign = (calendarTasks == 1) ? 1 : -1;
				// Turns on the secondary FC-priority tie-break that compareTasks applies only when
				// two importance values are equal.
				final boolean useFcPriority = prefs.getInt("taskImportance") == 1;
				comparator = new Comparator<BaseModel>()
				{
					@Override
					public int compare(BaseModel s1, BaseModel s2)
					{
						int retVal;
						// Notes go before instances and tasks
						boolean s1IsNote = s1 instanceof ModelNote, s2IsNote = s2 instanceof ModelNote;
						if (s1IsNote || s2IsNote)
						{
							if (s1IsNote && !s2IsNote)
								retVal = -1;
							else if (s2IsNote && !s1IsNote)
								retVal = 1;
							else
								// Both are notes -> we can do a more accurate compare
								retVal = compareNotes((ModelNote)s1, (ModelNote)s2);
						}
						else
						{
							// Mixed instance/task pairs are settled by sign alone. Two tasks go
							// through the user's sort chain, and two instances use commonCompare.
							boolean s1IsInstance = s1 instanceof ModelInstance, s2IsInstance = s2 instanceof ModelInstance;
							if (s1IsInstance && !s2IsInstance)
								retVal = sign;
							else if (!s1IsInstance && s2IsInstance)
								retVal = -sign;
							else
							{
								if (!s1IsInstance && !s2IsInstance)
								{
									retVal = compareTasks((ModelTask)s1, (ModelTask)s2, sortInfo, jdToday, useFcPriority);
								}
								else
								{
									// Both are instances, use common comparison
									retVal = commonCompare(s1, s2);
								}
							}
						}
						return retVal;
					}
				};
				break;
			default:
				// Just use normal compare
				comparator = new Comparator<BaseModel>()
				{
					@Override
					public int compare(BaseModel s1, BaseModel s2)
					{
						return commonCompare(s1, s2);
					}
				};
				break;
		}
		return comparator;
	}

	/**
	 * Walks sortInfo in order and returns the first non-zero result once the direction has been
	 * applied; an empty chain, or ties on every field, return 0. In ascending order every boolean
	 * field puts false before true, so starred, completed, overdue or next-action tasks come after
	 * the others.
	 */
	public static int compareTasks(ModelTask object1, ModelTask object2, ArrayList<TaskSortOrderInfo> sortInfo, final int jdToday, boolean useFcPriority)
	{
		for (TaskSortOrderInfo info : sortInfo)
		{
			int retVal = 0;
			switch (info.mFieldIndex)
			{
				case 0:
					retVal = object1.getTitle().toString().compareToIgnoreCase(object2.getTitle().toString());
					break;
				case 1:
					// For example, a starred object1 and an unstarred object2 give +1, which sorts
					// the starred task after the unstarred one unless the order is descending.
					if (object1.isStarred() == object2.isStarred())
						retVal = 0;
					else
						retVal = object1.isStarred() ? 1 : -1;
					break;
				case 2:
					// Due days are compared first. Exact due millis only break a tie when both
					// tasks carry a time; otherwise tasks on the same day are equal here.
					int day1 = object1.getDay();
					int day2 = object2.getDay();
					if (day1 > day2)
						retVal = 1;
					else
					{
						if (day1 < day2)
							retVal = -1;
						else
						{
							if (object1.getDateWithTime() && object2.getDateWithTime())
							{
								long date1 = object1.getDate();
								long date2 = object2.getDate();
								if (date1 > date2)
									retVal = 1;
								else if (date1 < date2)
									retVal = -1;
								else
									retVal = 0;
							}
							else
								retVal = 0;
						}
					}
					break;
				case 3:
					int importance1 = object1.getImportance();
					int importance2 = object2.getImportance();
					if (importance1 < importance2)
					{
						retVal = -1;
					}
					else if (importance1 > importance2)
					{
						retVal = 1;
					}
					else
					{
						retVal = 0;
						// Equal -> use FC priority if needed
						if (useFcPriority)
						{
							// The FC comparison runs in reverse of importance: a smaller letter
							// value returns +1 and sorts later. The digit is checked only when the
							// letters are equal.
							long fc1 = Utils.fcToLetter(object1.mFCPriority);
							long fc2 = Utils.fcToLetter(object2.mFCPriority);
							if (fc1 < fc2)
								retVal = 1;
							else if (fc2 < fc1)
								retVal = -1;
							else
							{
								fc1 = Utils.fcToDigit(object1.mFCPriority);
								fc2 = Utils.fcToDigit(object2.mFCPriority);
								if (fc1 < fc2)
									retVal = 1;
								else if (fc2 < fc1)
									retVal = -1;
								else
									retVal = 0;
							}
						}
					}
					break;
				case 4:
					if (object1.isCompleted() == object2.isCompleted())
						retVal = 0;
					else
						retVal = object1.isCompleted() ? 1 : -1;
					break;
				case 5:
					// A date of 0 counts as undated, and undated tasks go after dated ones in
					// ascending order.
					if ((object1.getDate() == 0) == (object2.getDate() == 0))
						retVal = 0;
					else
						retVal = (object1.getDate() == 0) ? 1 : -1;
					break;
				case 6:
					// The overdue state is computed against the captured jdToday, not against the
					// current clock.
					if (object1.isOverdue(jdToday) == object2.isOverdue(jdToday))
						retVal = 0;
					else
						retVal = object1.isOverdue(jdToday) ? 1 : -1;
					break;
				case 7:
					if (object1.isNextAction() == object2.isNextAction())
						retVal = 0;
					else
						retVal = object1.isNextAction() ? 1 : -1;
					break;
				case 8:
					int sday1 = object1.getStartDay();
					int sday2 = object2.getStartDay();
					if (sday1 > sday2)
					{
						retVal = 1;
					}
					else if (sday1 < sday2)
					{
						retVal = -1;
					}
					else
					{
						// On the same start day, two timed starts compare by millis. When only one
						// start has a time, the all-day start goes first.
						if (object1.getStartDateWithTime() && object2.getStartDateWithTime())
						{
							long date1 = object1.getStartMillis();
							long date2 = object2.getStartMillis();
							if (date1 > date2)
								retVal = 1;
							else if (date1 < date2)
								retVal = -1;
							else
								retVal = 0;
						}
						else
						{
							// Use all-day when one is all-day and one is not
							if (object1.getStartDateWithTime() != object2.getStartDateWithTime())
								retVal = object1.getStartDateWithTime() ? 1 : -1;
							else
								retVal = 0;
						}
					}
					break;
				case 9:
					int eday1 = object1.getEndDay();
					int eday2 = object2.getEndDay();
					if (eday1 > eday2)
					{
						retVal = 1;
					}
					else if (eday1 < eday2)
					{
						retVal = -1;
					}
					else
					{
						// Applies the same rules as the start-day case, using end day, end millis
						// and the end time flag.
						if (object1.getEndDateWithTime() && object2.getEndDateWithTime())
						{
							long date1 = object1.getEndMillis();
							long date2 = object2.getEndMillis();
							if (date1 > date2)
								retVal = 1;
							else if (date1 < date2)
								retVal = -1;
							else
								retVal = 0;
						}
						else
						{
							// Use all-day when one is all-day and one is not
							if (object1.getEndDateWithTime() != object2.getEndDateWithTime())
								retVal = object1.getEndDateWithTime() ? 1 : -1;
							else
								retVal = 0;
						}
					}
					break;
				case 10:
					// Tasks whose due date has no time go before those with a time, without
					// looking at the dates themselves.
					if(object1.getDateWithTime() != object2.getDateWithTime())
						retVal = object1.getDateWithTime() ? 1 : -1;
					else
						retVal = 0;
					break;
			}
			// A descending entry negates the result before the zero check, so it flips the order
			// of every field, including the booleans.
			if(!info.mAsc)
				retVal = -retVal;
			if(retVal != 0)
				return retVal;
		}
		return 0;
	}

	/**
	 * Notes are ordered only by title, using UtilsText.compare.
	 */
	public static int compareNotes(ModelNote object1, ModelNote object2)
	{
		String title1 = object1.getTitle(), title2 = object2.getTitle();
		return UtilsText.compare(title1, title2);
	}

}
