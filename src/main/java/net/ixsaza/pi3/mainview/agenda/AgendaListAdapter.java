package net.ixsaza.pi3.mainview.agenda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.ModelComparators;
import net.ixsaza.pi3.mainview.listitems.BaseItemView;
import net.ixsaza.pi3.mainview.listitems.EventView;
import net.ixsaza.pi3.mainview.listitems.NoteView;
import net.ixsaza.pi3.mainview.listitems.TaskView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/*******************************************************************************
 * @class AgendaListAdapter
 * @brief Adapter used by AgendaListView to display model items 
 ******************************************************************************/
public class AgendaListAdapter extends BaseAdapter implements View.OnTouchListener, CalendarController.EventHandler
{
	// Data members
	TreeMap<Integer,ArrayList<BaseModel>>		mDays;
	AgendaListView							mListView;
	Handler									mHandler=new Handler();
	ModelGestureListener						mGestureListener;
	GestureDetector							mGestureDetector;
	Context									mCtx;
	CalendarController						mController;
	int										mTimePos;
	int 										mLastDay;		///< day of the last requested item
	int 										mLoadedFirst, mLoadedLast;	///< first and last day of the span loaded
	/**
	 * Set in the constructor and again on every reload. Day headers label and color days relative to it.
	 */
	int 										mTodayJulianDay;
	int 										mPadding;
	ThemePrefs								mTheme;
	boolean 									mShowWeekNumber;
	
	// Constants
	public static final int TYPE_EVENT=0;
	public static final int TYPE_TASK=1;
	public static final int TYPE_DAY=2;
	public static final int TYPE_NOTE=4;
	public static final int _TYPES=5;
	public static final int PRELOAD_DAYS=14; ///< days before the selected day to preload or to backfill
	public static final int POSTLOAD_DAYS=28; ///< days to load forwards
	public static final int LOAD_DAYS=PRELOAD_DAYS+POSTLOAD_DAYS; ///< total days to load in one block
	public static final int MAXIMUM_ITEMS=256; ///< maximum number of items we'd like to show at any one time
	public final float ITEM_FONT_SIZE;
	public final float HEADER_FONT_SIZE;
	public static final int ITEM_FONT_SIZE_DEFAULT = 20; ///< default font size
	public static final int HEADER_FONT_SIZE_DEFAULT = 17; ///< default font size
	
/*******************************************************************************
 * @fn setListView
 * Attaches this adapter to the given list view
 ******************************************************************************/
	public void setListView(AgendaListView listView)
	{
		mListView=listView;
		// A null list view is stored but not bound.
		if(mListView!=null)
			mListView.setAdapter(this);
	}
	
/*******************************************************************************
 * @fn AgendaListAdapter
 *******************************************************************************/
	public AgendaListAdapter(Context ctx, AgendaListView listView)
	{
		mTheme=ThemePrefs.getInstance(ctx);
		// Only the application context is kept. Views are built from the list view's context.
		mCtx=ctx.getApplicationContext();
		mListView=listView;
		// Initialize map used to store arrays of events
		mDays=new TreeMap<Integer,ArrayList<BaseModel>>();
		// Get the julian day of today
		mTodayJulianDay = UtilsDate.getTodayJulianDay();
		mPadding=Utils.scale(ctx, 2);
		Prefs prefs=Prefs.getInstance(ctx);
		// Both sizes come from the same preference and differ only in their defaults.
		ITEM_FONT_SIZE=prefs.applySize("fontAgendaP", ITEM_FONT_SIZE_DEFAULT);
		HEADER_FONT_SIZE=prefs.applySize("fontAgendaP", HEADER_FONT_SIZE_DEFAULT);
		mShowWeekNumber=prefs.getBoolean("agendaWeekNumber");
		// Get notified on data changes
		mController=CalendarController.getInstance(ctx);
		mController.registerEventHandler(1, this);
		// Set up gesture management
		mGestureListener = new ModelGestureListener();
		mGestureDetector = new GestureDetector(ctx, mGestureListener);
		mTimePos=prefs.getInt("timePosAgenda");
	}
	
/*******************************************************************************
 * @fn setDay
 * Handles the user specifying a particular day
 ******************************************************************************/
	public void setDay(final int jd)
	{
		// An already loaded day is only scrolled to. Any other day discards all loaded days and
		// reloads around jd.
		if (mDays.containsKey(jd))
		{
			// Already loaded, scroll to it
			mListView.setSelection(getPositionForDay(jd));
		}
		else
		{
			// Clear any old data & load new data
			mTodayJulianDay=UtilsDate.getTodayJulianDay();
			mDays.clear();
			// Empties the list at once so stale days are not shown while the new block loads.
			notifyDataSetChanged();
			// Load models in background
			final ArrayList<BaseModel> models=new ArrayList<BaseModel>();
			// Loads 42 days starting at jd-14, which is the 14 preload days before the selected
			// day plus 28 after, the same total as LOAD_DAYS.
			mListView.mParent.getLoader()
				.loadModelsInBackground(42, models, jd-14, 
					Prefs.getInstance(mCtx).getBoolean("taskAgenda"),
					Prefs.getInstance(mCtx).getBoolean("noteAgenda"), 
						new Runnable()
						{
							public void run()
							{
								mListView.mParent.applyTagFilter(models);
								mLoadedFirst=jd-14;
								mLoadedLast=jd+27;
								int items=addLoadedWindow(jd-14,42, models);
								if (items!=0)
								{
									// Scroll to selected date
									mListView.setSelection(getPositionForDay(jd));
								}
								// Make sure we loaded enough to show something
								if (getCount()<30)
								{
									// Fewer than 30 rows is treated as too little to fill the
									// list.
									loadMore(true);
								}
							}
						},
						new Runnable() { public void run() {} });			
		}
	}

/*******************************************************************************
 * @fn getAllModels
 ******************************************************************************/
	public ArrayList<BaseModel> getAllModels()
	{
		ArrayList<BaseModel> models=new ArrayList<BaseModel>();
		// A model spanning several days appears once for each day it is on.
		for(ArrayList<BaseModel> dayModels : mDays.values())
		{
			models.addAll(dayModels);
		}
		return models;
	}
	
/*******************************************************************************
 * @fn refreshOnDataChange
 ******************************************************************************/
	private void refreshOnDataChange()
	{
		// Reloads the whole span loaded, also days without items. For example, days 100 to 141 give 42 days.
		final int numDays=mLoadedLast-mLoadedFirst+1;
		final int jd=mLoadedFirst;
		if (jd==0) return;
		final ArrayList<BaseModel> models=new ArrayList<BaseModel>();
		mListView.mParent.getLoader()
			.loadModelsInBackground(numDays, models, jd, 
				Prefs.getInstance(mCtx).getBoolean("taskAgenda"),
				Prefs.getInstance(mCtx).getBoolean("noteAgenda"), 
					new Runnable()
					{
						public void run()
						{
							// The old days are cleared only when the new data arrives, so the list
							// keeps showing them during the reload.
							mTodayJulianDay=UtilsDate.getTodayJulianDay();
							mDays.clear();
							// Apply tag filter
							mListView.mParent.applyTagFilter(models);
							addLoadedWindow(jd, numDays, models);
							// Make sure we loaded enough
							if (getCount()<30)
							{
								loadMore(true);
							}
						}
					},
			new Runnable() { public void run() {} });	
	}
	
/*******************************************************************************
 * @fn loadMore
 * Loads more data from the appropriate direction
 ******************************************************************************/
	public void loadMore(boolean loadForwards)
	{
		// Only load more if some data is already present
		if (mDays.size()!=0)
		{
			// Backwards, the block starts PRELOAD_DAYS before the first loaded day and ends right
			// before it. For example, a first key of 100 loads days 86 to 99.
			int first=loadForwards?(mDays.lastKey()+1):(mDays.firstKey()-PRELOAD_DAYS);
			loadMore(loadForwards,first);
		}
	}
	
/*******************************************************************************
 * @fn loadMore
 * Loads POSTLOAD_DAYS forwards or PRELOAD_DAYS backwards starting at the
 * specified day.
 ******************************************************************************/
	public void loadMore(final boolean loadForwards, int first)
	{				
		if (mDays.size()!=0)
		{
			final int last;
			if (loadForwards)
			{
				last=first+POSTLOAD_DAYS;
			}
			else
			{
				last=first+PRELOAD_DAYS;
			}
			final int jd=first;
			// Either 28 days forwards or 14 backwards.
			final int days=last-first;
			final ArrayList<BaseModel> models=new ArrayList<BaseModel>();
			mListView.mParent.getLoader().loadModelsInBackground(days, models, jd,
				Prefs.getInstance(mCtx).getBoolean("taskAgenda"),
				Prefs.getInstance(mCtx).getBoolean("noteAgenda"), 
					new Runnable()
					{
						public void run()
						{
							mListView.mParent.applyTagFilter(models);
							mLoadedFirst=Math.min(mLoadedFirst, jd);
							mLoadedLast=Math.max(mLoadedLast, jd+days-1);
							int items=addLoadedWindow(jd, days, models);
							
							// If we didn't load anything or not enough to show, load more
							// (giving up after about two years without items)
							if (items==0 || (loadForwards && getCount()<30))
							{								
								if (loadForwards)
								{
									final int nextFirst=jd+POSTLOAD_DAYS;
									// Stops once the next block would start 730 or more days past
									// the last day with items. That day does not move while
									// blocks come back empty, so the gap grows by 28 days per
									// attempt.
									if (nextFirst-lastItemDay(true)<730)
									{
										mHandler.post(new Runnable() { public void run(){ loadMore(true, nextFirst); }} );
									}
								}
								else
								{
									final int nextFirst=jd-PRELOAD_DAYS;
									// Same limit backwards, with the gap growing by 14 days per
									// attempt.
									if (lastItemDay(false)-nextFirst<730)
									{
										mHandler.post(new Runnable() { public void run(){ loadMore(false, nextFirst); }} );
									}
								}
							}
							else
							{
								// Remove excessive items from the far end and keep the
								// visible position in place
								if (!loadForwards)
								{
									cleanup(true); // last
									mListView.shiftSelection(items);
								}
								else
								{
									// A forward load appends rows, so days are trimmed from the
									// top and the selection moves up by the rows removed.
									items=cleanup(false); //first
									mListView.shiftSelection(-items);
								}
							}
						}
					},
					new Runnable() { public void run() {} });
		}
	}
	
/*******************************************************************************
 * @fn lastItemDay
 * Outermost loaded day holding items at one end, or the opposite loaded edge
 ******************************************************************************/
	private int lastItemDay(boolean last)
	{
		Iterator<Integer> it=last?mDays.descendingKeySet().iterator():mDays.keySet().iterator();
		while (it.hasNext())
		{
			int jd=it.next();
			if (mDays.get(jd).size()!=0) return jd;
		}
		return last?mDays.firstKey():mDays.lastKey();
	}

/*******************************************************************************
 * @fn cleanup
 ******************************************************************************/
	private int cleanup(boolean last)
	{
		// Remove whole days from one end until at most MAXIMUM_ITEMS items remain
		int count=getCount();
		int removed=0;
		// Whole days are removed, header included, so the remaining count can fall a few rows
		// under MAXIMUM_ITEMS.
		while(count-removed>MAXIMUM_ITEMS)
		{
			int jd=last?mDays.lastKey():mDays.firstKey();
			int items=mDays.get(jd).size()+1;
			removed+=items;
			mDays.remove(jd);
			if (last) mLoadedLast=jd-1; else mLoadedFirst=jd+1;
		}
		if (removed!=0) notifyDataSetChanged();
		return removed;
	}
	
/*******************************************************************************
 * @fn getPositionForDay
 * Determine the position of a particular day in this view
 ******************************************************************************/
	private int getPositionForDay(int jd)
	{
		int pos=0;
		for(Integer day : mDays.keySet())
		{
			if (day>=jd) return pos;
			ArrayList<BaseModel> models=mDays.get(day);
			pos+=1;
			pos+=models.size();
		}
		// No loaded day is on or after jd, so this is the last row (getCount()-1). With nothing
		// loaded it is -1.
		return pos-1;
	}
	
/*******************************************************************************
 * @fn getDayForPosition
 ******************************************************************************/
	public int getDayForPosition(int position)
	{
		// The result is discarded; the call is made only because it sets mLastDay. A position past
		// the end leaves mLastDay unchanged.
		getItem(position);
		return mLastDay;
	}
	
/*******************************************************************************
 * @fn addLoadedWindow
 * Adds the loaded data to our collection of windows
 ******************************************************************************/
	private int addLoadedWindow(int first, int days, ArrayList<BaseModel> models)
	{
		int items=0;
		Prefs prefs=Prefs.getInstance(mCtx);
		// If configuration option is set then add empty lists for all days
		// in this window, otherwise don't add empty days
		if (prefs.getBoolean("agendaEmptyDays"))
		{
			// Empty days get only a header row, and they are not counted in items.
			for (int i=0; i<days; i++)
			{
				int jd=first+i;
				if (!mDays.containsKey(jd)) mDays.put(jd, new ArrayList<BaseModel>());
			}
		}
		// Decide what to display as of today
		boolean taskUndatedToday=false;
		boolean taskOverdueToday=false;
		boolean taskStarredToday=false;
		// Read fresh here rather than taken from mTodayJulianDay.
		int todayJd=UtilsDate.getTodayJulianDay();
		boolean isToday = todayJd>=first && todayJd<first+days;
		if(isToday)
		{
			taskUndatedToday = prefs.getBoolean("taskUndatedToday");
			taskOverdueToday = prefs.getBoolean("taskOverdueToday");
			taskStarredToday = prefs.getBoolean("taskStarredToday");
		}
		int taskLogic=prefs.getInt("taskLogicAgenda");
		// Map all days beginning with 'first' and proceeding for 'days' days 
		boolean localTime=prefs.getBoolean("calendarLocalTimezone");
		for (BaseModel model : models)
		{
			// Add instances of events to the proper day in our map
			if (model instanceof ModelInstance)
			{		
				// Place on every day from its start date to its end date
				ModelInstance event=(ModelInstance)model;
				// Local time and all-day events use their stored days. Other events take their
				// days from the absolute start and end times.
				int startDay = (localTime||event.allDay)?event.startDay:UtilsDate.getJulianDay(event.getStartAbsoluteMillis());
				int lastDay = (localTime||event.allDay)?event.endDay:UtilsDate.getJulianDay(event.getEndAbsoluteMillis());
				for (int i=Math.max(startDay, first); i<=Math.min(lastDay,first+days-1); i++)
				{
					items=addModel(i,model,items);
				}
			}
			// Add tasks to days in the window
			else if (model instanceof ModelTask)
			{
				ModelTask task=(ModelTask)model;
				int firstDay = task.mStartDay;
				int lastDay = task.mEndDay;
				// A task with no start date begins on its due date, and one with no due date is
				// open-ended. With neither date, firstDay stays 0.
				if (firstDay==0) firstDay=lastDay;
				if (lastDay==0) lastDay=Integer.MAX_VALUE;
				// A completed task also shows on its completion day when that day falls in this
				// window.
				if (task.mCompletedDay!=0 && task.mCompletedDay<first+days && task.mCompletedDay>=first)
				{
					items=addModel(task.mCompletedDay,model,items);
				}
				// Logic 0 shows the task on every day from start to due. Any other value shows it
				// only on its due day, so a task without a due date (lastDay is MAX_VALUE) is not
				// placed here.
				if (taskLogic==0)
				{
					// firstDay is 0 only when the task has neither date, so such tasks are not
					// spread over days.
					if (firstDay!=0)
					{
						for (int i=Math.max(firstDay,first); i<=Math.min(lastDay,first+days-1); i++)
						{
							items=addModel(i,model,items);
						}
					}
				}
				else 
				{
					if (lastDay>=firstDay && lastDay<first+days && lastDay>=first)
					{
						items=addModel(lastDay,model,items);
					}
				}
				// Applies only when today lies in this window. The else-if chain adds the task at
				// most once by these rules, and addModel skips it if it is already on today.
				if (isToday)
				{
					// If today, include overdue, undated or starred tasks
					if (taskOverdueToday && task.isOverdue(todayJd))
						items=addModel(todayJd, model, items);
					 else if(taskUndatedToday && task.isUndated())
						items=addModel(todayJd,model,items);
					 else if(taskStarredToday && task.isStarred())
						items=addModel(todayJd,model,items);
				}
			}
			// Add notes to their pinned day
			else if (model instanceof ModelNote)
			{
				ModelNote note=(ModelNote)model;
				// Notes go to their pin day with no window check and no duplicate check.
				items=addModel(note.getPinDay(),note,items);
			}
		}
		// Sort items within each day
		for (int i=first; i<first+days; i++)
		{
			if (mDays.containsKey(i)) 
			{
				Collections.sort(mDays.get(i),ModelComparators.eventTaskComparator(mCtx));
			}
		}
		// Update view
		notifyDataSetChanged();
		return items;
	}
	
/*******************************************************************************
 * @fn addModel
 ******************************************************************************/
	private int addModel(int day, BaseModel model, int items)
	{
		ArrayList<BaseModel> dayModels;
		if (mDays.containsKey(day)) dayModels=mDays.get(day);
		else 
		{
			dayModels=new ArrayList<BaseModel>();
			mDays.put(day, dayModels);
			// items counts every new row: one for a new day header and one per added model.
			items+=1;
		}
		if (model instanceof ModelInstance)
		{
			for(BaseModel model2 : dayModels)
			{
				// Events and tasks whose id is already present on this day are skipped, so
				// overlapping placements add nothing.
				if (model2 instanceof ModelInstance && ((ModelInstance)model2).mId==(((ModelInstance)model).mId))
				{
					return items;
				}
			}
			dayModels.add(model);
			items+=1;
		}
		else if (model instanceof ModelTask)
		{
			for(BaseModel model2 : dayModels)
			{
				if (model2 instanceof ModelTask && ((ModelTask)model2).mId==(((ModelTask)model).mId))
				{
					return items;
				}
			}
			dayModels.add(model);
			items+=1;
		}
		else
		{
			dayModels.add(model);
			items+=1;
		}
		return items;
	}
	
/*******************************************************************************
 * @fn getCount
 ******************************************************************************/
	@Override
	public int getCount()
	{
		int count=0;
		for(Integer day : mDays.keySet())
		{
			// Each day counts its models plus one header row, so a day with 3 models adds 4.
			count+=mDays.get(day).size()+1;
		}
		return count;
	}

/*******************************************************************************
 * @fn getItem
 ******************************************************************************/
	@Override
	public Object getItem(int position)
	{
		int pos=0;
		for(Integer day : mDays.keySet())
		{
			if (pos==position) 
			{
				// Rows are laid out day by day in ascending julian day: one header row holding the
				// day number, then that day's models. Position 0 is therefore always a header when
				// any day is loaded.
				mLastDay=day;
				return day;
			}
			ArrayList<BaseModel> models=mDays.get(day);
			pos+=1;
			if (position<pos+models.size()) 
			{
				mLastDay=day;
				return models.get(position-pos);
			}
			pos+=models.size();
		}
		return null;
	}

/*******************************************************************************
 * @fn getItemId
 ******************************************************************************/
	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they change whenever rows are added or trimmed above.
		return position;
	}

/*******************************************************************************
 * @fn getItemViewType
 ******************************************************************************/
	@Override
	public int getItemViewType(int position)
	{
		Object model=getItem(position);
		// Types must stay within 0.._TYPES-1. TYPE_NOTE is 4, so _TYPES is 5. Unknown rows fall
		// back to TYPE_EVENT.
		if (model instanceof ModelInstance) return TYPE_EVENT;
		if (model instanceof ModelTask) return TYPE_TASK;
		if (model instanceof Integer) return TYPE_DAY;
		if (model instanceof ModelNote) return TYPE_NOTE;
		return 0;
	}

/*******************************************************************************
 * @fn isEnabled
 ******************************************************************************/
	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

/*******************************************************************************
 * @fn getViewTypeCount
 ******************************************************************************/
	@Override
	public int getViewTypeCount()
	{
		return _TYPES;
	}
	
/*******************************************************************************
 * @fn getView
 ******************************************************************************/
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Must come first, because the views below take their day and day color from mLastDay,
		// which this call sets.
		Object model=getItem(position);
		BaseModel marked=mListView.getMarkedModel();
		if (model instanceof ModelInstance)
		{
			if (convertView==null || !(convertView instanceof EventView))
			{
				convertView=new EventView(mListView.getContext(),mListView,false,ITEM_FONT_SIZE,0,mTimePos);
			}
			((EventView)convertView).setEvent(((ModelInstance)model),mLastDay,mListView.getDayColor(mLastDay));
			// In multiselect mode the mark follows the parent's selection. Otherwise only the one
			// marked model is marked, compared by identity.
			if(mListView.mParent.isMultiselect())
				((EventView)convertView).setMarked(mListView.mParent.isMultiselected((BaseModel)model));
			else
				((EventView)convertView).setMarked(marked == model);
			// Routes touches to the shared gesture detector so check box taps can be handled.
			convertView.setOnTouchListener(this);
			((EventView)convertView).setLeftPadding(mPadding);
		}
		else if (model instanceof ModelTask)
		{
			if (convertView==null || !(convertView instanceof TaskView))
			{
				convertView=new TaskView(mListView.getContext(),mListView,false,ITEM_FONT_SIZE,0,mTimePos);
			}
			((TaskView)convertView).setTask(((ModelTask)model), mLastDay, mListView.getDayColor(mLastDay), 0, null, null);
			if(mListView.mParent.isMultiselect())
				((TaskView)convertView).setMarked(mListView.mParent.isMultiselected((BaseModel)model));
			else
				((TaskView)convertView).setMarked(marked == model);
			convertView.setOnTouchListener(this);
			((TaskView)convertView).setLeftPadding(mPadding);
		}
		else if (model instanceof ModelNote)
		{
			if (convertView==null || !(convertView instanceof NoteView))
			{
				convertView=new NoteView(mListView.getContext(),null,mListView,false,ITEM_FONT_SIZE,0);
			}
			((NoteView)convertView).setNote(((ModelNote)model), mListView.getDayColor(mLastDay), 0, null, null);
			if(mListView.mParent.isMultiselect())
				((NoteView)convertView).setMarked(mListView.mParent.isMultiselected((BaseModel)model));
			else
				((NoteView)convertView).setMarked(marked == model);
			convertView.setOnTouchListener(this);
			((NoteView)convertView).setLeftPadding(mPadding);
		}
		else if (model instanceof Integer)
		{
			if (convertView==null || !(convertView instanceof DayHeader))
			{
				convertView=new DayHeader(mListView.getContext());
			}
			((DayHeader)convertView).setDay((Integer)model); 
		}
		else
		{
			// Rows of any other type get no view.
			convertView=null;
		}
		return convertView;
	}
	
/*******************************************************************************
 * @class DayHeader
 * @brief header for agenda list view windows
 ******************************************************************************/
	public class DayHeader extends BaseItemView implements GroupedListAdapter.HeaderViewInterface
	{
		// Data members
		Time mTime=new Time();
		Paint mLinePaint;
		int mLineStroke;
		Point mLastCoordinates;
		
		public DayHeader(Context ctx)
		{
			super(ctx,mListView,true,HEADER_FONT_SIZE,0,false);
			mLeft.setTextColor(mTheme.getColor(ThemePrefs.COLOR_ICONS));
			mRight.setTextColor(mTheme.getColor(ThemePrefs.COLOR_ICONS));
			mLineStroke = 1;
			mLinePaint = new Paint();
			mLinePaint.setColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
			mLinePaint.setStrokeWidth(mLineStroke);
			mLinePaint.setStyle(Paint.Style.STROKE);
		}
		
		/** set the day displayed by this list item */
		public void setDay(int day)
		{
			Context ctx=getContext();
			String week = mShowWeekNumber?", "+String.format(ctx.getString(R.string.label_week_short), UtilsDate.julianDayToWeekNumber(day)):"";
			mLeft.setText(UtilsDate.formatDayName(getContext(), day, mTodayJulianDay, UtilsDate.WEEKDAY_FULL)+week);
			UtilsDate.jdToTime(day, mTime);
			mRight.setText(UtilsDate.dateToMediumString(ctx, mTime.toMillis(true)));
			// The header color depends on how the day relates to today, and the text uses the
			// contrasting color.
			int color=mTheme.getDayHeaderColor(day,mTodayJulianDay);
			setBackgroundColor(color);
			color=Utils.getContrastColor(color);
			mLeft.setTextColor(color);
			mRight.setTextColor(color);
		}

		public Point getLastCoordinates()
		{
			return mLastCoordinates;
		}
		
		@Override
		public GroupedListAdapter.GroupedListGroup getGroup()
		{
			return null;
		}

		@Override
		public void setGroup(GroupedListAdapter.GroupedListGroup g)
		{
			// not used
		}
		
		@Override
		public boolean isInShowTrigger(int x, int y)
		{
			return false;
		}

		@Override
		public boolean isInMenuTrigger(int x, int y)
		{
			return false;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent e)
		{
			// Records the last touch point for getLastCoordinates.
			mLastCoordinates = new Point((int)e.getX(), (int)e.getY());
			return super.onInterceptTouchEvent(e);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			int w = getMeasuredWidth();
			getMeasuredHeight();
			// A one-pixel line along the top edge separates one day from the next.
			canvas.drawLine(0, 0, w, 0, mLinePaint);
			super.onDraw(canvas);
		}
	}

/*******************************************************************************
 * @class ModelGestureListener
 * @brief handles taps on the completion check box of task items
 ******************************************************************************/
	protected class ModelGestureListener extends GestureDetector.SimpleOnGestureListener
	{		
		View mV;
		
		public void setView(View v)
		{
			mV=v;
		}
		
		/** respond to tap up input */
		private void modelTapped(MotionEvent e)
		{
			if(mV instanceof TaskView && ((TaskView)mV).isInCheckBox((int)e.getX(),(int)e.getY()))
			{
            	mV.playSoundEffect(SoundEffectConstants.CLICK);
				// The row toggles its completed state only after the completion action runs its
				// callback.
				ActionTask.completeFromMainView(mV.getContext(),((TaskView)mV).getModel(),
						new Runnable() { public void run() { ((TaskView)mV).toggleCompleted(); }});
			}
		}
	
		/** interprets a single tap */
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			modelTapped(e);
			return true;
		}
		
		/** handles a touch on down */
		public boolean onDown(MotionEvent e)
		{
			boolean retVal=super.onDown(e);
			// Claiming the down inside the check box lets the detector go on to report the tap up.
			// SimpleOnGestureListener's own onDown returns false.
			if((mV instanceof TaskView) && ((TaskView)mV).isInCheckBox((int)e.getX(),(int)e.getY()))
				retVal=true;
			return retVal;
		}
	}

/*******************************************************************************
 * @fn onTouch
 ******************************************************************************/
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// One detector serves all rows, so the touched view is recorded before each event is
		// passed on.
		mGestureListener.setView(v);
		return mGestureDetector.onTouchEvent(event);
	}

/*******************************************************************************
 * @fn getSupportedEventTypes
 ******************************************************************************/
	@Override
	public long getSupportedEventTypes()
	{	
		// Two event flags, which handleEvent must test with the same values.
		return 128L | 4096L;
	}
	
/*******************************************************************************
 * @fn handleEvent
 ******************************************************************************/
	@Override
	public void handleEvent(CalendarController.EventInfo msg)
	{
		if (msg.eventType==128L)
		{
			// A data change reloads every loaded day, while the other flag only redraws.
			refreshOnDataChange();
		}
		else if (msg.eventType==4096L)
		{
			notifyDataSetChanged();
		}
	}
}
