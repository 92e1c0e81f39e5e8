/*
 * A list view that shows task filters from a shared adapter and lets the user pick or manage them.
 * A tap on a row whose item carries a TaskFilter reports that filter to the selection listener. A
 * long press on such a row opens a popup menu at the touch point with a new-task entry and, for
 * folder, context, tag and smart group filters, edit and delete entries that are routed to the
 * matching action class. A BoxLines overlay is sized on each resize and drawn over the rows.
 * setSharedAdapter must run before any click, since both click handlers read mAdapter.
 */
package net.ixsaza.pi3.mainview.task;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContext;
import net.ixsaza.pi3.actions.ActionFolder;
import net.ixsaza.pi3.actions.ActionSmartGroup;
import net.ixsaza.pi3.actions.ActionTag;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.GroupedListAdapter.GroupedListItem;
import net.ixsaza.pi3.controls.GroupedListAdapter.ItemViewInterface;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.PopupEngine.BasicMenuListener;
import net.ixsaza.pi3.controls.PopupEngine.MenuDirection;
import net.ixsaza.pi3.data.model.ModelTask.TaskFilter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class TaskFilterListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	public static interface OnSelectionListener
	{
		public void onFilterSelected(TaskFilter filter);
	}

	/**
	 * Painted after the children in dispatchDraw, so it sits on top of the rows.
	 */
	BoxLines  mBoxLines;
	OnSelectionListener mSelectionListener;
	/**
	 * Assigned only in setSharedAdapter; the click handlers dereference it without a null check.
	 */
	TaskFilterListAdapter mAdapter;
	/**
	 * Its own mParent supplies the popup wrapper and is the target passed to every action call.
	 */
	MainViewTask mParent;
	
	public BoxLines getBoxLines()
	{
		return mBoxLines;
	}
	
	public TaskFilterListView(MainViewTask parent, OnSelectionListener selectionListener)
	{
		super(parent.getContext());
		mParent = parent;
		mSelectionListener = selectionListener;
		mBoxLines = new BoxLines(parent.getContext());

		ThemePrefs theme = ThemePrefs.getInstance(getContext());
		setCacheColorHint(0);
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A null divider together with zero divider height leaves no gap or line between rows.
		setDivider(null);
		setDividerHeight(0);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		setFadingEdgeLength(0);
		setSelector(theme.getButtonBg());
		setOverScrollMode(OVER_SCROLL_NEVER);
	}
	
	public void setSharedAdapter(final TaskFilterListAdapter adapter)
	{
		mAdapter = adapter;
		mAdapter.setListView(this);			
		
		if(mAdapter.getActiveFilter() != null)
		{
			final int pos = mAdapter.getActivePosition();
			// Posted so the check runs after layout, when the visible range reflects the new
			// adapter. It scrolls only if the active row is outside the range. Example: rows 3 to
			// 10 visible, pos 10 scrolls because of <= on the last row, while pos 5 leaves the
			// list alone.
			post(new Runnable()
			{
				public void run()
				{
					if(getFirstVisiblePosition() > pos || getLastVisiblePosition() <= pos)
						setSelection(pos);
				}
			});
		}		
	}
	
	/**
	 * Keeps the scroll offset across adapter swaps by saving the first visible position and its
	 * top offset, then restoring both. Example: row 4 with top -12 comes back as row 4 shifted 12
	 * px up. On an empty list the offset is 0.
	 */
	public void setAdapter(ListAdapter adapter)
	{
		int position = getFirstVisiblePosition();
		View firstChild = getChildAt(0);
		int top = (firstChild != null) ? firstChild.getTop() : 0;		
		super.setAdapter(adapter);
		setSelectionFromTop(position, top);
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Re-initialized with the new width and height on every size change.
		mBoxLines.init(w, h);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		mBoxLines.draw(canvas);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Object listItem = mAdapter.getItem(position);
		// Rows without a TaskFilter cookie, such as other grouped items, are ignored.
		if(listItem instanceof GroupedListItem && ((GroupedListItem) listItem).mCookie instanceof TaskFilter)
		{
			if(mSelectionListener != null)
			{
				mSelectionListener.onFilterSelected(((TaskFilter)((GroupedListItem) listItem).mCookie));
			}
		}
	}

	public boolean onItemLongClick (AdapterView<?> parent, View view, int position, long id)
	{
		final Object listItem = mAdapter.getItem(position);
		if(listItem instanceof GroupedListItem && ((GroupedListItem) listItem).mCookie instanceof TaskFilter && view instanceof ItemViewInterface)
		{
			final TaskFilter filter = (TaskFilter) ((GroupedListItem) listItem).mCookie;
			
			ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
			ArrayList<Integer> commands = new ArrayList<Integer>();
			
			// The last touch point inside the row is converted into the popup wrapper's
			// coordinates so the menu opens where the finger was.
			Point coordinates = ((ItemViewInterface) view).getLastCoordinates();
			Utils.translateCoordinates(coordinates, view, mParent.mParent.getPopupWrapper());
			
			Context ctx = getContext();
			labels.add(ctx.getString(R.string.menu_new_task));
			// Command ids used by the listener below: 8000 is new task, 7004 is edit, 7005 is
			// delete.
			commands.add(8000);
			
			
			final String title = ((GroupedListItem)listItem).mTitle.toString().trim();

			// folders, contexts, tags and smart groups can be edited and deleted
			switch (filter.getType())
			{
			case TaskFilter.FILTER_FOLDER:
			case TaskFilter.FILTER_CONTEXT:
			case TaskFilter.FILTER_TAG:
			case TaskFilter.FILTER_SG:
				labels.add(null);
				commands.add(0);
				labels.add(ctx.getString(R.string.menu_edit));
				commands.add(7004);
				labels.add(ctx.getString(R.string.menu_delete));
				commands.add(7005);
				break;
			}
			
			PopupEngine.showPopupMenu(mParent.mParent.getPopupWrapper(), title, Utils.toArrayCS(labels), Utils.toArrayInt(commands), coordinates, MenuDirection.UP_LEFT, new BasicMenuListener()
			{
				public void itemSelected(int id)
				{
					// Only the delete calls receive this runnable, so the list reloads after a
					// delete but not after an edit.
					final Runnable refreshRunnable = new Runnable()
					{
						public void run()
						{
							mAdapter.reloadData();
						}
					};
					
					if(id == 8000)
					{
						// Offered for every filter type, with the pressed filter handed to the new
						// task.
						ActionTask.newTask(mParent.mParent, filter);
					}
					else
					{
						ContentValues cv = new ContentValues();
						
						switch (filter.getType())
						{
						case TaskFilter.FILTER_FOLDER:
							// Each type builds the same _id from the filter details, but uses its
							// own title key. The smart group case uses plain "title".
							cv.put("_id", Long.valueOf(filter.getDetails()));
							cv.put("folder_title", ((GroupedListItem) listItem).mTitle.toString().trim());
							switch (id)
							{
							case 7004:
								ActionFolder.edit(mParent.mParent, cv);
								break;
							case 7005:
								ActionFolder.delete(mParent.mParent.getPopupWrapper(), cv, refreshRunnable );
								break;
							}
							break;
						case TaskFilter.FILTER_CONTEXT:
							cv.put("_id", Long.valueOf(filter.getDetails()));
							cv.put("context_title", ((GroupedListItem) listItem).mTitle.toString().trim());
							switch (id)
							{
							case 7004:
								ActionContext.edit(mParent.mParent, cv);
								break;
							case 7005:
								ActionContext.delete(mParent.mParent.getPopupWrapper(), cv, refreshRunnable);
								break;
							}
							break;
						case TaskFilter.FILTER_TAG:
							cv.put("_id", Long.valueOf(filter.getDetails()));
							cv.put("tag_title", ((GroupedListItem) listItem).mTitle.toString().trim());
							switch (id)
							{
							case 7004:
								ActionTag.edit(mParent.mParent, cv);
								break;
							case 7005:
								ActionTag.delete(mParent.mParent.getPopupWrapper(), cv, refreshRunnable);
								break;
							}
							break;
						case TaskFilter.FILTER_SG:
							cv.put("_id", Long.valueOf(filter.getDetails()));
							cv.put("title", ((GroupedListItem) listItem).mTitle.toString().trim());
							switch (id)
							{
							case 7004:
								ActionSmartGroup.edit(mParent.mParent, cv);
								break;
							case 7005:
								ActionSmartGroup.delete(mParent.mParent.getPopupWrapper(), cv, refreshRunnable);
								break;
							}
							break;
						}
					}
				}
			});
			// Returning true consumes the long press, so onItemClick does not also fire; the false
			// branch leaves it unconsumed.
			return true;
		}
		else
		{
			return false;
		}
	}
}
