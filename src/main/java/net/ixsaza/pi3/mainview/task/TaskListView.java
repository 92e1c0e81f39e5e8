/*
 * Shows the task list in a ListView inside a LinearLayout and turns gestures into task actions. A
 * tap selects, toggles or edits the tapped task, and a long press on a row opens its context menu.
 * A long press on the view itself opens a one-entry popup for a new task under the active filter.
 * A pinch, fed to the detector from both onInterceptTouchEvent and onTouchEvent, changes the
 * stored task cell mode and redraws the list. The shared adapter comes from setSharedAdapter,
 * which must run before any tap, long click or scale callback, because they all read mAdapter.
 */
package net.ixsaza.pi3.mainview.task;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsMainViews;

/**
 * mParent.mParent, which onLongClick also uses as a Context, supplies the prefs, the multiselect
 * state and the popup wrapper to every handler here.
 */
public class TaskListView extends LinearLayout implements ScaleGestureDetector.OnScaleGestureListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public interface OnSelectionListener {
        public void onTaskSelected(ModelTask task, boolean viaTap);
    }

    ListView mListView;
    TaskListAdapter mAdapter;
    MainViewTask mParent;
    BoxLines mBoxLines;
    Paint mBgPaint;
    int mMargin, mTopMargin;
    OnSelectionListener mSelectionListener;

    public BoxLines getBoxLines() {
        return mBoxLines;
    }

    public TaskListView(MainViewTask parent, OnSelectionListener selectionListener) {
        super(parent.getContext());

        Context context = getContext();
        ThemePrefs theme = ThemePrefs.getInstance(context);
        mParent = parent;
        mSelectionListener = selectionListener;

        mBoxLines = new BoxLines(context);

        mBgPaint = new Paint();
        // The mask keeps the theme colour's RGB and ANDs its alpha with 0xa0, so an opaque colour
        // (alpha 0xff) becomes alpha 0xa0, about 63% opaque, and a colour that is already more
        // transparent can only get more transparent.
        mBgPaint.setColor(0xa0ffffff & theme.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER));
        mBgPaint.setStyle(Paint.Style.FILL);

        // Floor for both spans in the scale math, so a pinch that starts with the fingers close
        // together cannot produce huge span ratios.
        MIN_Y_SPAN = Utils.scale(context, 100);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);

        mTopMargin = (Utils.isLandscape(context) || Utils.isTablet(context) ? 0 : Utils.scale(context, 8));
        mMargin = Utils.scale(context, 2);

        mListView = new ListView(context) {
            @Override
            public void setAdapter(ListAdapter adapter) {
                // Capture the first visible row and its pixel offset before super.setAdapter
                // resets the scroll position.
                int firstVisiblePosition = getFirstVisiblePosition();
                int top = 0;
                View firstChild = getChildAt(0);
                if (firstChild != null) {
                    top = firstChild.getTop();
                }

                super.setAdapter(adapter);

                // keep the scroll position when an item is active
                if (((TaskListAdapter)adapter).mActiveModel != null) {
                    // Restores the saved row and offset. The cast means every adapter set on this
                    // list must be a TaskListAdapter.
                    setSelectionFromTop(firstVisiblePosition, top);
                }
            }
        };
        mListView.setCacheColorHint(0);

        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        mListView.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
        mListView.setFadingEdgeLength(0);
        mListView.setLayoutParams(Utils.fillLineLayout());

        mListView.setSelector(theme.getButtonBg());
        addView(mListView);
        setOnLongClickListener(this);
    }

    ScaleGestureDetector mScaleGestureDetector;

    Point mLastCoordinates;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Set on every intercepted event so that onLongClick can anchor its popup at the latest
        // touch. It stays null until a touch first passes through here.
        mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
        mScaleGestureDetector.onTouchEvent(ev);
        // Once a pinch is in progress, the events are taken from the ListView so it stops
        // scrolling or selecting. Later events then arrive in onTouchEvent, which feeds the
        // detector too.
        return mScaleGestureDetector.isInProgress() ? true : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mScaleGestureDetector.onTouchEvent(ev);
        return mScaleGestureDetector.isInProgress() ? true : super.onTouchEvent(ev);
    }


    public void setSharedAdapter(TaskListAdapter adapter) {
        mAdapter = adapter;
        mAdapter.setListView(mListView);
        if (mAdapter.getActiveModel() != null) {
            // Position is read now and captured by the Runnable. Posting the check lets the list
            // lay out first, so its visible range is valid. Example: with rows 10 to 15 visible,
            // position 15 still calls setSelection, because the test uses <=.
            int position = mAdapter.getActivePosition();

            // scroll the active item into view if it isn't visible
            post(new Runnable() {
                @Override
                public void run() {
                    if (mListView.getFirstVisiblePosition() > position ||
                            mListView.getLastVisiblePosition() <= position)
                        mListView.setSelection(position);
                }
            });
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBoxLines.init(w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        mBoxLines.draw(canvas);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = mAdapter.getItem(position);
        // Only rows whose cookie is a ModelTask react; any other row is ignored.
        if ( (item instanceof GroupedListAdapter.GroupedListItem) && (((GroupedListAdapter.GroupedListItem) item).mCookie instanceof ModelTask)) {
            if (mParent.mParent.isMultiselect()) {
                mParent.mParent.toggleMultiselect((BaseModel)(((GroupedListAdapter.GroupedListItem) item).mCookie));
            } else {
                ModelTask task = (ModelTask) ((GroupedListAdapter.GroupedListItem) item).mCookie;
                // With editOnTap set, the editor opens by task id, and the active model and the
                // listener are left unchanged.
                if (mParent.mParent.getPrefs().getBoolean("editOnTap")) {
                    ActionTask.edit(mParent.mParent, task.mId);
                } else {
                    mAdapter.setActiveModel(task);
                    if (mSelectionListener != null)
                        mSelectionListener.onTaskSelected(task, true);
                }
            }
        }
    }

    float MIN_Y_SPAN;
    float mStartingSpan;
    int mCellModeBeforeScaleGesture;

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // The mode at gesture start is saved, so onScale always computes the new mode from the
        // start state and the starting span, not by stepping from the last change.
        mStartingSpan = Math.max(MIN_Y_SPAN, detector.getCurrentSpan());
        mCellModeBeforeScaleGesture = mParent.mParent.getPrefs().getInt("appTaskCellMode");
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float spanY = Math.max(MIN_Y_SPAN, detector.getCurrentSpan());

        int newMode = UtilsMainViews.adjustMode(mCellModeBeforeScaleGesture, 3, mStartingSpan, spanY, 1.3F);

        // Prefs are written and the list is rebuilt only when the computed mode differs from the
        // stored one, not on every scale event.
        if (mParent.mParent.getPrefs().getInt("appTaskCellMode") != newMode) {
            mParent.mParent.getPrefs().setInt("appTaskCellMode", newMode);
            mAdapter.notifyDataSetChanged();
        }

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return ActionMenu.showMainViewContextMenu(mParent.mParent, view, mAdapter.getItem(position));
    }

    @Override
    public boolean onLongClick(View view) {
        // Skipped during a pinch so that a two-finger hold does not open the menu. Returning false
        // then leaves the long click unconsumed.
        if (!mScaleGestureDetector.isInProgress()) {
            ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
            ArrayList<Integer> values = new ArrayList<Integer>();

            Context context = mParent.mParent;
            labels.add(context.getString(R.string.menu_new_task));
            values.add(8000);

            // mLastCoordinates holds the latest touch seen by onInterceptTouchEvent. It goes
            // through translateCoordinates with this view and the popup wrapper before it is used
            // as the popup anchor.
            Utils.translateCoordinates(mLastCoordinates, view, mParent.mParent.getPopupWrapper());

            // The popup title is the active filter's description. The single entry's value must
            // match the case in itemSelected.
            PopupEngine.showPopupMenu(mParent.mParent.getPopupWrapper(),
                    mAdapter.getActiveFilter().getDescription(context, false),
                    Utils.toArrayCS(labels), Utils.toArrayInt(values),
                    mLastCoordinates, PopupEngine.MenuDirection.UP_LEFT, new PopupEngine.BasicMenuListener() {
                @Override
                public void itemSelected(int cmd) {
                    switch (cmd) {
                        case 8000: {
                            ActionTask.newTask(mParent.mParent, mAdapter.getActiveFilter());
                            break;
                        }
                    }
                }
            });

            return true;
        } else {
            return false;
        }
    }
}
