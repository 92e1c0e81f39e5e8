/*
 * Feeds the main view's task list. A TaskLoadRequest loads the tasks for the active filter through
 * the activity's loader, loads their tag links and drops tasks that fail the activity's tag
 * filter. Then, on the UI thread, it sorts the tasks into groups by the grouping preference and
 * publishes them into mGroups. sortData orders tasks inside each group and nests children under
 * their parents, while sortGroups orders the groups themselves; both use mSortOrder, mJdToday and
 * the importance flag read from preferences. Calendar controller events trigger a full reload or
 * only a redraw, and tapping a task's checkbox completes it.
 */
package net.ixsaza.pi3.mainview.task;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.ModelComparators;
import net.ixsaza.pi3.mainview.listitems.TaskListItem;
import net.ixsaza.pi3.mainview.listitems.TaskView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.sort.TaskSortOrderInfo;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 * The constructor registers it with the calendar controller, so handleEvent receives the event
 * types reported by getSupportedEventTypes.
 */
public class TaskListAdapter extends GroupedListAdapter implements CalendarController.EventHandler {

	ThemePrefs mTheme;
	LayoutInflater mLayoutInflater;
	MainActivity mParent;
	/**
	 * Read from appTaskCellMode, reread on every notifyDataSetChanged, and passed to each
	 * TaskListItem.
	 */
	int mCellMode;
	/**
	 * Read from appTaskGroup. It picks the switch branch in arrangeModelsByGroups, addToGroup and
	 * sortGroups, so it must change before a reload; updateGroupMode does both in that order.
	 */
	int mGroupMode;
	ModelTask mActiveModel;
	ModelTask.TaskFilter mActiveFilter;
	/**
	 * Built lazily by getActiveFilterIcon and reset to null whenever the filter changes, so the
	 * next call rebuilds it.
	 */
	Drawable mActiveFilterIcon = null;
	
	/**
	 * These are the cookies of the progress groups. sortGroups keeps progress groups ascending by
	 * cookie, so the values also fix the display order: overdue first, completed last.
	 */
	public static final int PROGRESS_GROUP_OVERDUE = 0;
	public static final int PROGRESS_GROUP_STARTED = 1;
	public static final int PROGRESS_GROUP_DUE_TODAY = 2;
	public static final int PROGRESS_GROUP_DUE_TOMORROW = 3;
	public static final int PROGRESS_GROUP_DUE_WEEK = 4;
	public static final int PROGRESS_GROUP_DUE_MONTH = 5;
	public static final int PROGRESS_GROUP_OVER_MONTH = 6;
	public static final int PROGRESS_GROUP_UNDATED = 7;
	public static final int PROGRESS_GROUP_COMPLETED = 8;
	
	ArrayList<TaskSortOrderInfo> mSortOrder;
	/**
	 * Today's Julian day, taken once at construction. Progress buckets, date labels and task
	 * comparison all measure against this value.
	 */
	int mJdToday;
	/**
	 * True when the taskImportance preference equals 1; it is only passed on to
	 * ModelComparators.compareTasks.
	 */
	boolean mFc;
	
	public class TaskLoadRequest implements ModelLoader.LoadRequest {
		/**
		 * Captured when the request is made, so a later setActiveFilter does not change what this
		 * request loads.
		 */
		ModelTask.TaskFilter mFilter;
		
		public TaskLoadRequest(ModelTask.TaskFilter filter) {
			mFilter = filter;
		}
		
		public void processRequest(ModelLoader loader) {
			final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
			ModelTask.loadTasks(mParent, models, mFilter);

			final HashMap<Long, HashSet<Long>> taskTags = new HashMap<Long, HashSet<Long>>();
			final HashMap<Long, ItemTagDetail.TagInfo> tagDetails = new HashMap<Long, ItemTagDetail.TagInfo>();
			// Fills taskTags (task id to its tag ids) and tagDetails (tag id to tag info) for the
			// loaded models; the tag filter on the next line depends on taskTags.
			ItemTagDetail.loadTaskTagDetails(mParent, models, taskTags, tagDetails);
			MainActivityUtils.filterByTags(models, taskTags, mParent.getTagFilter(), mParent.getTagFilterMode());
			
			// Groups are built in local lists inside this runnable on the UI thread, and mGroups
			// is only replaced there.
			mParent.runOnUiThread(new Runnable() {
				public void run() {
					// The tag maps are stored in the fields before grouping because tag grouping
					// in arrangeModelsByGroups reads the fields, not these locals, and so does
					// configureItemView.
					mTaskTags = taskTags;
					mTagDetails = tagDetails;
					ArrayList<GroupedListGroup> groups = new ArrayList<GroupedListAdapter.GroupedListGroup>();
					arrangeModelsByGroups(groups, models);
					sortGroups(groups);
					mGroups.clear();
					if (groups.size() != 0) {
						for (GroupedListGroup group : groups) {
							mGroups.add(group);
						}
					} else { 
						// When no group was built, one untitled group with a null cookie is added
						// instead, so mGroups is never left empty.
						GroupedListGroup group = new GroupedListGroup(TaskListAdapter.this, null, null, false, false, null, null);
						mGroups.add(group);
					}
					// Ordering and nesting run only after mGroups holds the new groups, because
					// sortData works on mGroups.
					sortData();
					notifyDataSetChanged();
				}
			});
		}

		public void skipRequest(ModelLoader loader) {}
	}
	
	public TaskListAdapter(MainActivity parent) {
		super(parent, null, "fontTaskP");
		mTheme = ThemePrefs.getInstance(parent);
		mLayoutInflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mParent = parent;
		// The sort order is stored as one string preference and parsed into the entries that both
		// comparators read.
		mSortOrder = TaskSortOrderInfo.stringToArray(mParent.getPrefs().getString("appTaskSortOrder1"));
		mJdToday = UtilsDate.getTodayJulianDay();
		mFc = (mParent.getPrefs().getInt("taskImportance") == 1);
		mCellMode = mParent.getPrefs().getInt("appTaskCellMode");
		mGroupMode = mParent.getPrefs().getInt("appTaskGroup");
		CalendarController.getInstance(parent).registerEventHandler(8, this);
	}

	@Override
	protected int getEmptyGroupLabel(GroupedListGroup group) {
		return R.string.label_no_tasks;
	}
	
	public void notifyDataSetChanged() {
		// Rereading the cell mode here lets a preference change show on the next refresh without
		// rebuilding the adapter.
		mCellMode = mParent.getPrefs().getInt("appTaskCellMode");
		super.notifyDataSetChanged();
		// After the base refresh, the content view is invalidated once more, 100 ms later, through
		// the activity's handler.
		mParent.mHandler.postDelayed(new Runnable() {
			public void run() {
				mParent.mContentView.invalidate();
			}
		}, 100);
	}
	
	public void updateGroupMode() {
		mGroupMode = mParent.getPrefs().getInt("appTaskGroup");
		reloadData();
	}
	
	public ModelTask.TaskFilter getActiveFilter() { return mActiveFilter; }
	public void setActiveFilter(ModelTask.TaskFilter filter) { 
		// A null current filter always counts as a change, and an equal filter is ignored without
		// a reload. On a change, the cached icon and the active task are cleared before reloading.
		if (mActiveFilter==null || !mActiveFilter.equals(filter)) {
			mActiveFilterIcon = null;
			mActiveFilter = filter;
			setActiveModel(null);
			reloadData();
		}
	}
	
	public Drawable getActiveFilterIcon() {
		if (mActiveFilterIcon == null) {
			if (mActiveFilter != null) {
				mActiveFilterIcon = makeActiveFilterIcon(mActiveFilter);
			}
		}
		return mActiveFilterIcon;
	}
	
	public Drawable makeActiveFilterIcon(ModelTask.TaskFilter filter) {
		FilteredDrawable d = new FilteredDrawable(mParent, filter.getIcon());
		// tag filters take the tag's own color
		if (filter.getType() == ModelTask.TaskFilter.FILTER_TAG) {
			// A tag filter looks up its tag row by the filter's details id and reads tag_color. A
			// missing row or a color of 0 leaves the icon untinted.
			Cursor cursor = mParent.getContentResolver().query(
					PIContract.PITags.CONTENT_URI.buildUpon().appendPath(
							Long.toString(filter.getDetails())).build(), 
						new String[] { "tag_color" }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int color = cursor.getInt(0);
					if (color != 0) {
						d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					}
				}
				cursor.close();
			}
		} else if (filter.getType()!=ModelTask.TaskFilter.FILTER_OVERDUE && filter.getType()!=ModelTask.TaskFilter.FILTER_STARRED) {
			d.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
		}
		return d;
	}
	
	/**
	 * Compares items by their ModelTask cookies using the current mSortOrder, so sortOrderUpdated
	 * only has to replace mSortOrder and resort.
	 */
	Comparator<GroupedListItem> msTasksComparator = new Comparator<GroupedListItem> () {
		public int compare(GroupedListItem lhs, GroupedListItem rhs) {
			ModelTask lData = (ModelTask)lhs.mCookie;
			ModelTask rData = (ModelTask)rhs.mCookie;
			return ModelComparators.compareTasks(lData, rData, mSortOrder, mJdToday, mFc);
		}
		
	};

	public void sortData() {
		for (GroupedListGroup  g : mGroups) {
			for (GroupedListItem item : g) {
				// Indents are reset first so each resort starts from a flat list; the nesting pass
				// below treats level 0 as "not yet placed".
				item.mIndentLevel = 0;
			}
			Collections.sort(g, msTasksComparator);
		}
		// move child tasks right after their parents, restarting the group scan after each move
		boolean sorted = false;
		GroupedListGroup group = null;
		// A move sets sorted, which skips i.next() and rescans the same group from the start,
		// since the move shifted positions. The loop advances to the next group only after a full
		// pass with no move, and sorted keeps it running even past the last group.
		for (Iterator<GroupedListGroup> i = mGroups.iterator(); i.hasNext() || sorted; ) {
			if (!sorted) group = i.next();
			sorted = false;
			for (int n=0; n < group.size() && !sorted; n++) {
				try {
					GroupedListItem item = group.get(n);
					// Only unplaced tasks with a nonzero parent id are candidates. If the parent
					// is not in this group, the child stays at level 0 where the comparator put
					// it.
					if (item.mIndentLevel==0 && 
								((ModelTask)item.mCookie).mParentId != 0L) {
						long id = ((ModelTask)item.mCookie).mParentId;
						boolean found = false;
						// Looks for the parent, then for the first top-level item after it.
						// Children already placed have level 1 and are passed over, so a new child
						// goes after its earlier siblings. Example: in [P, A, C] where C's parent
						// is P, P sets found and A at k=1 is top-level, so group.move(2, 1) runs
						// with C set to level 1.
						for (int k=0; k<group.size(); k++) {
							GroupedListItem subItem = group.get(k);
								if (((ModelTask)subItem.mCookie).mId == id) {
									found = true;
								} else if (found && subItem.mIndentLevel==0 && k>0) {
									found = false;
									item.mIndentLevel = 1;
									group.move(n, k);
									sorted = true;
									break;
								}
						}
						// The parent was found but no top-level item follows it, so the child is
						// moved to the end of the group.
						if (found) {
							item.mIndentLevel = 1;
							group.move(n, group.size());
							sorted = true;
						}
					} 
				} catch (Exception ex) {
					Log.e("PIA3", "Child tasks sorting exception", ex);
				}
			}
		}
	}
	
	public void sortOrderUpdated() {
		mSortOrder = TaskSortOrderInfo.stringToArray(mParent.getPrefs().getString("appTaskSortOrder1"));
		sortData();
		// Groups are resorted as well because date and importance groups take their direction from
		// mSortOrder.
		sortGroups(mGroups);
		notifyDataSetChanged();
	}
	
	public void reloadData() {
		// Every reload sends a fresh request carrying the current filter; the list changes only
		// when that request's UI-thread runnable runs.
		mParent.getLoader().loadCustomRequest(new TaskLoadRequest(mActiveFilter));
	}
	
	public ModelTask getActiveModel() {
		return mActiveModel;
	}
	
	public void setActiveModel(ModelTask model) {
		mActiveModel = model;
		notifyDataSetChanged();
	}
	
	public int getActivePosition() {
		// With no active task, the position is 0.
		return mActiveModel!=null? getModelPosition(mActiveModel) : 0;
	}
	
	public int getModelPosition(ModelTask model) {
		return getPositionByCookie(1, model);
	}

	/**
	 * Each load's UI-thread runnable replaces both maps whole. In configureItemView, a task with
	 * no tags gets null from get.
	 */
	HashMap<Long, HashSet<Long>> mTaskTags = new HashMap<Long, HashSet<Long>>();
	HashMap<Long, ItemTagDetail.TagInfo> mTagDetails = new HashMap<Long, ItemTagDetail.TagInfo>();
	
	protected View createItemView() {
		TaskListItem item = (TaskListItem)mLayoutInflater.inflate(R.layout.list_item_task, null);
		item.init(ITEM_FONT_SIZE / 20.0f);
		return item;
	}
	
	protected void configureItemView(View view, GroupedListItem item, int position) {
		ModelTask task = (ModelTask)item.mCookie;
		((TaskListItem)view).setTask(task, 0, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN), mCellMode, mTaskTags.get(task.mId), mTagDetails);
		((TaskListItem)view).setItem(item);
		((TaskListItem)view).setLeftIndent(item.mIndentLevel);
		// In multiselect mode, the marks follow the activity's selection. Otherwise a row is
		// marked only when its id matches the active model, so a reloaded copy of the same task
		// stays marked.
		if (mParent.isMultiselect()) {
			((TaskListItem)view).setMarked(mParent.isMultiselected(task));
		} else {
			((TaskListItem)view).setMarked(mActiveModel!=null && mActiveModel.mId == task.mId);
		}
	}
	
	private void arrangeModelsByGroups(ArrayList<GroupedListGroup> groups, ArrayList<BaseModel> models) {
		// Collects tasks only in the no-grouping mode; it is added after the keyed groups, and
		// only when it is not empty.
		GroupedListGroup mainGroup = new GroupedListGroup(this, null, null, false, false, null, null);
		for (BaseModel source : models) {
			ModelTask task = (ModelTask)source;
			switch (mGroupMode) {
				case Prefs.TASK_GROUP_NONE:
					mainGroup.add(new GroupedListItem(0, task.getTitle().toString(), task));
					break;
				case Prefs.TASK_GROUP_PROGRESS:
					if (task.isCompleted()) {
						addToGroup(groups, task, R.string.label_task_progress_completed, PROGRESS_GROUP_COMPLETED);
					} else if (task.isOverdue(mJdToday)) {
						addToGroup(groups, task, R.string.label_task_progress_overdue, PROGRESS_GROUP_OVERDUE);
					} else if (task.isUndated()) {
						addToGroup(groups, task, R.string.label_task_progress_undated, PROGRESS_GROUP_UNDATED);
					} else {
						// The started and due checks are independent, so a task started before
						// today and due today appears in both the started and due-today groups.
						int day = task.getStartDay();
						if (day != 0 && day < mJdToday) {
							addToGroup(groups, task, R.string.label_task_progress_started, PROGRESS_GROUP_STARTED);
						}
						day = task.getEndDay();
						if (day != 0) {
							// Example with mJdToday = 1000: end day 1001 is tomorrow, up to 1007
							// is this week, 1008 to 1030 is this month, and 1031 or later is over
							// a month.
							if (day == mJdToday) {
								addToGroup(groups, task, R.string.label_task_progress_due_today, PROGRESS_GROUP_DUE_TODAY);
							} else if (day == mJdToday+1) {
								addToGroup(groups, task, R.string.label_task_progress_due_tomorrow, PROGRESS_GROUP_DUE_TOMORROW);
							} else if (day <= mJdToday+7) {
								addToGroup(groups, task, R.string.label_task_progress_due_week, PROGRESS_GROUP_DUE_WEEK);
							} else if (day <= mJdToday+30) {
								addToGroup(groups, task, R.string.label_task_progress_due_month, PROGRESS_GROUP_DUE_MONTH);
							} else {
								addToGroup(groups, task, R.string.label_task_progress_over_month, PROGRESS_GROUP_OVER_MONTH);
							}
						}
					}
					break;
				case Prefs.TASK_GROUP_DATE:
					int day = task.getDay();
					if (day == 0) {
						// Undated tasks get cookie 0. Dated groups use the day itself as the
						// cookie, and addToGroup turns it into a formatted label.
						addToGroup(groups, task, R.string.label_task_progress_undated, 0);
					} else {
						addToGroup(groups, task, null, day);
					}
					break;
				case Prefs.TASK_GROUP_IMPORTANCE:
					// The importance and action values both index the label arrays and serve as
					// the group cookies.
					addToGroup(groups, task, ModelTask.LABELS_IMPORTANCE[task.getImportance()], task.getImportance());
					break;
				case Prefs.TASK_GROUP_ACTION:
					addToGroup(groups, task, ModelTask.LABELS_ACTION[task.getAction()], task.getAction());
					break;
				case Prefs.TASK_GROUP_FOLDER:
					addToGroup(groups, task, task.getFolderTitle(), task.getFolderId());
					break;
				case Prefs.TASK_GROUP_CONTEXT:
					addToGroup(groups, task, task.getContextTitle(), task.getContextId());
					break;
				case Prefs.TASK_GROUP_TAG:
					// A task with several tags is added once per tag. Untagged tasks go into the
					// 0L group, which addToGroup labels with label_none.
					if (mTaskTags.containsKey(task.mId)) {
						for (long tagId : mTaskTags.get(task.mId)) {
							addToGroup(groups, task, mTagDetails.get(tagId).mTitle, tagId);
						}
					} else {
						addToGroup(groups, task, null, 0L);
					}
					break;
			}
		}
		if (mainGroup.size() != 0) {
			groups.add(mainGroup);
		}
	}
	
	/**
	 * Reuses the group whose cookie equals the given one, or creates and appends it on first use.
	 * The label is a string resource id for progress, importance, action and undated groups, and a
	 * plain string (null meaning none) for folder, context and tag groups.
	 */
	private void addToGroup(ArrayList<GroupedListGroup> groups, ModelTask task, Object mainLabel, Object cookie) {
		Time time = new Time();
		GroupedListGroup group = null;
		for (GroupedListGroup g : groups) {
			if (g.mCookie.equals(cookie)) {
				group = g;
				break;
			}
		}
		if (group==null) {
			switch (mGroupMode) {
				case Prefs.TASK_GROUP_PROGRESS:
				case Prefs.TASK_GROUP_IMPORTANCE:
				case Prefs.TASK_GROUP_ACTION:
					group = new GroupedListGroup(this, mParent.getString((Integer)mainLabel), cookie, false, true, null, null);
					break;
				case Prefs.TASK_GROUP_DATE:
					if ((Integer)cookie == 0) {
						group = new GroupedListGroup(this, mParent.getString((Integer)mainLabel), cookie, false, true, null, null);
					} else {
						String dayName = UtilsDate.formatDayName(mParent, (Integer)cookie, mJdToday, UtilsDate.WEEKDAY_FULL);
						String date = "";
						UtilsDate.jdToTime((Integer)cookie, time);
						date = UtilsDate.dateToMediumString(mParent, time.toMillis(true));
						// A dated group's title is the weekday name and the medium date, separated
						// by a tab.
						group = new GroupedListGroup(this, dayName + "\t" + date, cookie, false, true, null, null);
					}
					break;
				case Prefs.TASK_GROUP_FOLDER:
				case Prefs.TASK_GROUP_CONTEXT:
				case Prefs.TASK_GROUP_TAG:
					String label = (String)mainLabel;
					if (label == null) {
						label = mParent.getString(R.string.label_none);
					}
					group = new GroupedListGroup(this, label, cookie, false, true, null, null);
					break;
			}
			if (group != null) { 
				groups.add(group);
			}
		}
		// A mode with no branch above creates no group, and then the task is not added anywhere.
		if (group != null) {
			group.add(new GroupedListItem(0, task.getTitle().toString(), task));
		}
	}
	
	private void sortGroups(ArrayList<GroupedListGroup> groups) {
		Comparator<GroupedListGroup> comparator = null;
		switch (mGroupMode) {
			case Prefs.TASK_GROUP_PROGRESS:
			case Prefs.TASK_GROUP_IMPORTANCE:
			case Prefs.TASK_GROUP_ACTION:
			case Prefs.TASK_GROUP_DATE:
				// take the direction from the matching sort field, if any
				int sortDirection = 1;
				for (TaskSortOrderInfo info : mSortOrder) {
					if ((mGroupMode == Prefs.TASK_GROUP_DATE && 
									(info.mFieldIndex == 2 ||
									 info.mFieldIndex == 9 ||
									 info.mFieldIndex == 8) ) ||
							(mGroupMode == Prefs.TASK_GROUP_IMPORTANCE && 
									info.mFieldIndex == 3)) {
						sortDirection = info.mAsc? 1 : -1;
						break;
					}
				}
				final int finalSortDirection = sortDirection;
				comparator = new Comparator<GroupedListGroup>() {
					public int compare(GroupedListGroup lhs, GroupedListGroup rhs) {
						Integer l = (Integer)lhs.mCookie;
						Integer r = (Integer)rhs.mCookie;
						// undated group goes last
						if (mGroupMode == Prefs.TASK_GROUP_DATE) {
							if (l == 0) l = Integer.MAX_VALUE;
							if (r == 0) r = Integer.MAX_VALUE;
						}
						return finalSortDirection * l.compareTo(r);
					}
				};
				break;
				
			case Prefs.TASK_GROUP_FOLDER:
			case Prefs.TASK_GROUP_CONTEXT:
			case Prefs.TASK_GROUP_TAG:
				comparator = new Comparator<GroupedListGroup>() {
					public int compare(GroupedListGroup lhs, GroupedListGroup rhs) {
						Long l = (Long)lhs.mCookie;
						Long r = (Long)rhs.mCookie;
						// Groups with real ids are ordered by title. Cookie 0, the none group,
						// compares greater: l=0, r=5 gives 1, so the none group follows every
						// named group.
						if (l!=0L && r!=0L) {
							return lhs.getTitle().compareTo(rhs.getTitle());
						} else {
							return l==0L && r==0L ? 0 : l==0L ? 1 : -1;
						}
					}
				};
				break;
		}
		if (comparator != null) {
			Collections.sort(groups, comparator);
		}
	}
	
	public long getSupportedEventTypes() {
		// 4224 is 128 + 4096, the two event types that handleEvent acts on.
		return 4224L;
	}

	public void handleEvent(CalendarController.EventInfo event) {
		// Type 128 rebuilds the list through a new load; type 4096 only refreshes the rows already
		// shown.
		if (event.eventType == 128L) {
			reloadData();
		} else if (event.eventType == 4096L) {
			notifyDataSetChanged();
		}
	}
	
	@Override
	protected boolean onItemDown(View v, MotionEvent event) {
		// Returns whether the press falls inside a TaskView's checkbox; any other view or position
		// returns false.
		return v instanceof TaskView && 
					((TaskView)v).isInCheckBox((int)event.getX(), (int)event.getY());
	}
	
	@Override
	protected void onItemTap(final View v, MotionEvent event) {
		if (v instanceof TaskView && 
				((TaskView)v).isInCheckBox((int)event.getX(), (int)event.getY())) {
			v.playSoundEffect(SoundEffectConstants.CLICK);
			// The task model comes from the view, and the runnable passed along flips that view's
			// completed state.
			ActionTask.completeFromMainView(v.getContext(), ((TaskView)v).getModel(), new Runnable() {
				public void run() {
					((TaskView)v).toggleCompleted();
				}
			});
		}
	}
}
