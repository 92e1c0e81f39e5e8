/*
 * Lays out the task screen's filter list, task list and preview in one divider group. The outer
 * split separates the preview from an inner split of filters and tasks. Divider drags are written
 * back into the owning view's ratio history. Picking a filter or an opened task can post a swipe
 * that brings the next pane into view.
 */
package net.ixsaza.pi3.mainview.task;

import android.view.View;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.preview.ItemPreviewContainer;
import net.ixsaza.pi3.shared.Utils;

public class MainTaskContainer extends TripleDividerViewGroup
    implements TaskFilterListView.OnSelectionListener, TaskListView.OnSelectionListener {

    ItemPreviewContainer                                mPreview;
    TaskListView                                        mTasks;
    TaskFilterListView                                  mFilters;
    MainViewTask                                        mParent;
    TripleDividerViewGroup.TripleRatio                  mOldRatio;

    public MainTaskContainer(MainViewTask parent) {
        super(parent.getContext());
        mParent = parent;
        mFilters = new TaskFilterListView(mParent, this);
        mTasks = new TaskListView(mParent, this);
        mPreview = new ItemPreviewContainer(mParent.mParent);
        boolean landscape = Utils.isLandscape(parent.getContext());
        boolean tablet = Utils.isTablet(parent.getContext());
        mFilters.getBoxLines().set(false, false, true, !landscape);
        mTasks.getBoxLines().set(false, false, true, !landscape);
        mPreview.getBoxLines().set(false, false, true, false);
        // Portrait phones stack both splits top to bottom, landscape puts both side by side, and a
        // portrait tablet puts the outer split side by side and the inner one top to bottom.
        init(new View[] { mFilters, mTasks, mPreview },
                !landscape && !tablet ?
                        new FlexibleDividerViewGroup.Orientation[] { FlexibleDividerViewGroup.Orientation.TOP_BOTTOM, landscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM } :
                        new FlexibleDividerViewGroup.Orientation[] { FlexibleDividerViewGroup.Orientation.LEFT_RIGHT, landscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM },
                new float[] { 0.4f, 0.625f }, new float[] { 0, 0 }, new float[] { 0.6f, 1 } );
    }
    public void reloadData() {}
    /**
     * Keeps the ratio from before the drag and stops the swipe container from treating this touch
     * as a horizontal swipe.
     */
    protected void tripleTrackingStarted() {
        mOldRatio = getTripleRatio();
        mParent.getCurrentSwipeView().disableSwipeOnThisTouch();
    }
    /**
     * The history entry for the old ratio becomes the dragged one, so later swipes return to it.
     * The preview is full screen only when it is shown without the task list.
     */
    protected void tripleTrackingFinished() {
        mParent.mHistory.replace(mOldRatio, getTripleRatio());
        mParent.updateNavAssist(mParent.getCurrentSwipeView());
        mPreview.setFullScreen(!isTaskListVisible() && isPreviewVisible());
    }
    /**
     * An outer ratio of 1 hides the preview and 0 hides both lists; an inner ratio of 1 hides
     * tasks and 0 hides filters.
     */
    public boolean isPreviewVisible() { return getRatio() != 1.0f; }
    public boolean isTaskListVisible() { return getRatio() != 0.0f && mSubGroup.getRatio() != 1.0f; }
    public boolean isFilterListVisible() { return getRatio() != 0.0f && mSubGroup.getRatio() != 0.0f; }
    /**
     * The filter is saved as text so the view's constructor can rebuild it. The fling is posted so
     * it runs after the current selection has been handled.
     */
    public void onFilterSelected(ModelTask.TaskFilter filter) {
        mParent.mParent.getPrefs().setString("appTaskCurrentFilter", filter.toString());
        mParent.setActiveFilter(filter);
        if (mParent.isMainContainer(this) && !isTaskListVisible() && filter != null)
            mParent.post(new Runnable() { public void run() {
                mParent.getCurrentSwipeView().doManualFling(true);
            } });
    }
    /**
     * Only an explicit open on the shown container, with the preview hidden, swipes forward.
     */
    public void onTaskSelected(ModelTask task, boolean open) {
        mPreview.setModel(task);
        if (open && mParent.isMainContainer(this) && !isPreviewVisible() && task != null)
            mParent.post(new Runnable() { public void run() {
                mParent.getCurrentSwipeView().doManualFling(true);
            } });
    }
}
