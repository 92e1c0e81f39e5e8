/*
 * A ListView that shows agenda rows from a shared AgendaListAdapter, reports the day at the top of
 * the list to a DayScrollingListener, and keeps an optional marked model that it passes to an
 * OnMarkedChangeListener. setSharedAdapter must run before setDay, setMarkedModel, clicks or
 * scroll callbacks, because they use mAdapter without a null check. Reaching either end while
 * scrolling sets a flag in onScroll. When scrolling goes idle, onScrollStateChanged reports the
 * day and asks the adapter to load more in that direction. A BoxLines overlay is sized on each
 * size change and drawn over the rows.
 */
package net.ixsaza.pi3.mainview.agenda;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.format.Time;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class AgendaListView extends ListView implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	AgendaListAdapter mAdapter;
	MainActivity mParent;
	DayScrollingListener mListener;
	OnMarkedChangeListener mMarkListener;
	boolean mLoadForward;
	boolean mLoadBackward;
	BoxLines mBoxLines;
	boolean mMarkMode;
	BaseModel mMarkedModel;
	int mTodayJulianDay;

	public interface DayScrollingListener {
		void onDayScrolled(int jd);
	}

	public interface OnMarkedChangeListener {
		void onModelMarked(BaseModel modelItem);
	}

	/**
	 * Returns null whenever mark mode is off, even if a model was stored earlier.
	 */
	public BaseModel getMarkedModel() {
		return mMarkMode ? mMarkedModel : null;
	}

	/**
	 * Ignored outside mark mode. Otherwise the adapter is told to redraw the rows and the listener
	 * is notified, including when the model is null.
	 */
	public void setMarkedModel(BaseModel modelItem) {
		if (mMarkMode) {
			mMarkedModel = modelItem;
			mAdapter.notifyDataSetChanged();
			if (mMarkListener != null)
				mMarkListener.onModelMarked(mMarkedModel);
		}
	}

	/**
	 * Turning mark mode off clears any marked model and tells the listener with null. Turning it
	 * on leaves mMarkedModel as it is.
	 */
	public void setMarkMode(boolean markMode) {
		if (!markMode && mMarkMode && mMarkedModel != null) {
			mMarkedModel = null;
			mAdapter.notifyDataSetChanged();
			if (mMarkListener != null)
				mMarkListener.onModelMarked(null);
		}
		mMarkMode = markMode;
	}

	public BoxLines getBoxLines() {
		return mBoxLines;
	}

	public AgendaListView(MainActivity parent, DayScrollingListener listener, OnMarkedChangeListener markListener) {
		super(parent);
		mBoxLines = new BoxLines(parent);
		mParent = parent;
		mListener = listener;
		mMarkListener = markListener;
		mMarkMode = false;
		// Today's Julian day is read once here, so getDayColor keeps comparing against it for as
		// long as this view lives.
		mTodayJulianDay = UtilsDate.getJulianDay(System.currentTimeMillis());
		setCacheColorHint(0);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setVerticalScrollBarEnabled(false);
		setDivider(null);
		setDividerHeight(0);
		setOnScrollListener(this);
		setFadingEdgeLength(0);
		setSelector(ThemePrefs.getInstance(parent).getButtonBg());
		setWillNotDraw(false);
	}

	/**
	 * Each page rebinds the shared adapter here, and setListView points it back at this list.
	 */
	public void setSharedAdapter(AgendaListAdapter adapter) {
		mAdapter = adapter;
		mAdapter.setListView(this);
	}

	public void setDay(int jd) {
		mAdapter.setDay(jd);
	}

	public int getDayColor(int dayCode) {
		return Utils.getDayColor(mParent, dayCode, mTodayJulianDay);
	}

	public void onDaySelected(Time time) {
		if (mListener != null)
			mListener.onDayScrolled(UtilsDate.getJulianDay(time.toMillis(true)));
	}

	/**
	 * Moves both the scroll position and the selection by shift rows. For example, a selection at
	 * row 5 with shift 3 ends at row 8. If nothing is selected, only the scroll position moves.
	 */
	public void shiftSelection(int shift) {
		int selectionPos = getSelectedItemPosition();
		shiftPosition(shift);
		if (selectionPos != ListView.INVALID_POSITION) {
			setSelectionFromTop(selectionPos + shift, 0);
		}
	}

	/**
	 * Anchors on the first child whose top is visible and keeps its pixel offset. For example, a
	 * visible rect top of 20 becomes setSelectionFromTop(pos + shift, -20). If no child qualifies,
	 * it falls back to moving the selection.
	 */
	private void shiftPosition(int shift) {
		View view = getFirstVisibleView();
		if (view != null) {
			Rect rect = new Rect();
			view.getLocalVisibleRect(rect);
			int pos = getPositionForView(view);
			setSelectionFromTop(pos + shift, rect.top > 0 ? -rect.top : rect.top);
		} else if (getSelectedItemPosition() >= 0) {
			setSelection(getSelectedItemPosition() + shift);
		}
	}

	/**
	 * Returns null when the list has no children or when no child's visible rect starts at or
	 * below its own top.
	 */
	public View getFirstVisibleView() {
		Rect rect = new Rect();
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View curView = getChildAt(i);
			curView.getLocalVisibleRect(rect);
			if (rect.top >= 0)
				return curView;
		}
		return null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// BoxLines is given the new size before the next draw.
		mBoxLines.init(w, h);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the lines sit on top of the rows.
		super.dispatchDraw(canvas);
		mBoxLines.draw(canvas);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Multiselect takes priority over marking. Rows whose item is not a BaseModel are ignored
		// in both modes.
		if (mParent.isMultiselect()) {
			Object obj = mAdapter.getItem(position);
			if (obj instanceof BaseModel) {
				mParent.toggleMultiselect((BaseModel) obj);
			}
		} else if (mMarkMode) {
			Object obj = mAdapter.getItem(position);
			if (obj instanceof BaseModel) {
				// With the editOnTap preference set, a tap opens the editor that matches the model
				// type instead of marking it. Other BaseModel subclasses do nothing.
				if (mParent.getPrefs().getBoolean("editOnTap")) {
					BaseModel modelObj = (BaseModel) obj;
					if (modelObj instanceof ModelInstance) {
						ActionEvent.edit(mParent, (ModelInstance) modelObj);
					} else if (modelObj instanceof ModelTask) {
						ActionTask.edit(mParent, ((ModelTask) modelObj).mId);
					} else if (modelObj instanceof ModelNote) {
						ActionNote.edit(mParent, modelObj.mId);
					}
				} else {
					setMarkedModel((BaseModel) obj);
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = mAdapter.getItem(position);
		return ActionMenu.showMainViewContextMenu(mParent, view, obj);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An empty list sets neither flag. For example, first 40, visible 10 and total 50 reach
		// the end, so mLoadForward is set.
		if (totalItemCount != 0) {
			if (firstVisibleItem == 0)
				mLoadBackward = true;
			else if ((firstVisibleItem + visibleItemCount) >= totalItemCount)
				mLoadForward = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loading happens only when scrolling stops, in one direction per stop. Forward is checked
		// first, so a pending backward flag waits for the next idle state.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			int jd = mAdapter.getDayForPosition(getFirstVisiblePosition());
			// A day of 0 from the adapter is not reported.
			if (jd != 0)
				mListener.onDayScrolled(jd);
			if (mLoadForward) {
				mLoadForward = false;
				mAdapter.loadMore(true);
			} else if (mLoadBackward) {
				mLoadBackward = false;
				mAdapter.loadMore(false);
			}
		}
	}
}
