/*
 * Hosts the task screen: a view switcher with two swipe pages, each holding a three-pane layout,
 * plus a bar that labels where a swipe would go. The filter and task adapters are created once and
 * shared by both pages, so a swipe only changes which panes are shown. A history of pane ratios is
 * loaded from prefs for each orientation, and swipes take their target layouts from it. Forward
 * asks for a layout with tasks and then preview visible, and backward asks for tasks and then
 * filters. Menu, back and filter actions act on the page currently shown.
 */
package net.ixsaza.pi3.mainview.task;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.BaseMainView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;

public class MainViewTask extends RelativeLayout implements ViewSwitcher.ViewFactory, BaseMainView {

    MainActivity                                        mParent;
    NavAssistView                                       mNavAssist;
    ViewSwitcher                                        mViewSwitcher;
    public TaskListAdapter                              mTaskAdapter;
    TaskFilterListAdapter                               mFilterAdapter;
    /**
     * Queried by the index of the pane that must be visible: 0 for filters, 1 for tasks and 2 for
     * preview, the same indices that ratioToString tests.
     */
    TripleDividerViewGroup.TripleDividerHistory         mHistory;

    public boolean isDateView() { return false; }
    public boolean isDateVisible() { return false; }

    public MainViewTask(MainActivity parent) {
        super(parent);
        parent.updateTagFilter(getTagFilterKey());
        mParent = parent;
        mFilterAdapter = new TaskFilterListAdapter(parent);
        mTaskAdapter = new TaskListAdapter(parent);

        // Restores the filter saved by onFilterSelected; the switcher does not exist yet, which
        // setActiveFilter checks for.
        ModelTask.TaskFilter filter = new ModelTask.TaskFilter(mParent.getPrefs().getString("appTaskCurrentFilter"));
        setActiveFilter(filter);

        boolean landscape = Utils.isLandscape(parent);
        mHistory = TripleDividerViewGroup.TripleDividerHistory.load(mParent.getRatioPrefs(), landscape ? "appTaskRatioHistoryL" : "appTaskRatioHistoryP");
        // An empty history for this orientation is seeded with default layouts, with extra split
        // layouts only in landscape or on tablets.
        if (mHistory.size() == 0) {
            boolean tablet = Utils.isTablet(parent);
            mHistory.add(new TripleDividerViewGroup.TripleRatio(1, 1));
            mHistory.add(new TripleDividerViewGroup.TripleRatio(0, 1));
            mHistory.add(new TripleDividerViewGroup.TripleRatio(0, 0));
            if (landscape)
                mHistory.add(new TripleDividerViewGroup.TripleRatio(0.5f, 1));
            if (landscape)
                mHistory.add(new TripleDividerViewGroup.TripleRatio(0, 0.5f));
            if (tablet)
                mHistory.add(new TripleDividerViewGroup.TripleRatio(0.5f, 0.625f));
        }

        // setFactory builds the pages at once, and each page reads mHistory, so the history has to
        // be loaded before this.
        mViewSwitcher = new ViewSwitcher(parent);
        mViewSwitcher.setLayoutParams(Utils.fillLayout());
        mViewSwitcher.setFactory(this);
        mViewSwitcher.getCurrentView().requestFocus();

        // The bar sits at the edge away from the action bar, and the switcher fills the rest,
        // anchored to the bar through id 1.
        mNavAssist = new NavAssistView(parent);
        boolean abTop = mParent.getActionBarEx().isOnTop();
        RelativeLayout.LayoutParams lpF = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpF.addRule(abTop ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
        mNavAssist.setLayoutParams(lpF);
        mNavAssist.setId(1);

        RelativeLayout.LayoutParams lpV = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lpV.addRule(abTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpV.addRule(abTop ? RelativeLayout.ABOVE : RelativeLayout.BELOW, 1);
        mViewSwitcher.setLayoutParams(lpV);

        addView(mViewSwitcher);
        addView(mNavAssist);
        getCurrentSwipeView().reloadData();
        updateNavAssist(getCurrentSwipeView());
    }
    /**
     * dest3 labels the layout a forward swipe reaches and dest12 the one a backward swipe reaches.
     * Each stays null when that swipe is not allowed or no case applies. The cases match
     * initNextView, so the labels show the layout it will apply.
     */
    protected void updateNavAssist(TaskSwipeContainer view) {
        String dest12 = null, dest3 = null, title23 = null;
        if (view.scrollAllowed(true)) {
            if (!view.mContainer.isTaskListVisible())
                dest3 = ratioToString(mHistory.getRecentWithVisible(1));
            else if (!view.mContainer.isPreviewVisible())
                dest3 = ratioToString(mHistory.getRecentWithVisible(2));
        }
        if (view.scrollAllowed(false)) {
            if (!view.mContainer.isTaskListVisible())
                dest12 = ratioToString(mHistory.getRecentWithVisible(1));
            else if (!view.mContainer.isFilterListVisible())
                dest12 = ratioToString(mHistory.getRecentWithVisible(0));
        }

        title23 = ratioToString(view.mContainer.getTripleRatio());
        mNavAssist.setTexts(dest12, title23, dest3);
    }
    /**
     * Joins the labels of the visible panes with slashes. For example, with tasks and preview
     * shown, the result is the tasks label, a slash and the preview label.
     */
    private String ratioToString(TripleDividerViewGroup.TripleRatio ratio) {
        Context ctx = getContext();
        StringBuffer b = new StringBuffer();
        if (ratio.isVisible(0))
            b.append(ctx.getString(R.string.label_filters));
        if (ratio.isVisible(1)) {
            if (b.length() != 0) b.append("/");
            b.append(ctx.getString(R.string.label_tasks));
        }
        if (ratio.isVisible(2)) {
            if (b.length() != 0) b.append("/");
            b.append(ctx.getString(R.string.label_preview));
        }
        return b.toString();
    }

    public void sortOrderUpdated() { mTaskAdapter.sortOrderUpdated(); }
    public void updateGroupMode() { mTaskAdapter.updateGroupMode(); }

    /**
     * Clears the preview because its task may fall outside the new filter. The null check covers
     * the constructor's call, made before the switcher exists.
     */
    public void setActiveFilter(ModelTask.TaskFilter filter) {
        mFilterAdapter.setActiveFilter(filter);
        mTaskAdapter.setActiveFilter(filter);
        if (mViewSwitcher != null)
            getCurrentSwipeView().mContainer.mPreview.setModel(null);
        mParent.onFilterChange(mTaskAdapter.makeActiveFilterIcon(filter), filter.getDescription(mParent, true));
    }
    public String getTagFilterKey() { return "tagFilterTask"; }
    /**
     * Keeps only item cookies that are models; every other item is skipped.
     */
    public ArrayList<BaseModel> getAllModels() {
        ArrayList<BaseModel> rv = new ArrayList<BaseModel>();
        ArrayList<GroupedListAdapter.GroupedListItem> a = mTaskAdapter.getAllItems();
        for (GroupedListAdapter.GroupedListItem i : a)
            if (i.mCookie instanceof BaseModel) rv.add((BaseModel)i.mCookie);
        return rv;
    }
    /**
     * Adds expand and collapse entries only when tasks are grouped, followed by a null label
     * paired with command 0.
     */
    public void prepareMenu(ArrayList<CharSequence> labels, ArrayList<Integer> commands) {
        if (mTaskAdapter.mGroupMode != Prefs.TASK_GROUP_NONE) {
            labels.add(mParent.getText(R.string.menu_expand_all));
            commands.add(10100);
            labels.add(mParent.getText(R.string.menu_collapse_all));
            commands.add(10101);
            labels.add(null);
            commands.add(0);
        }
    }
    /**
     * Returns false for commands it does not know so the caller can handle them. 8000 is handled
     * here even though prepareMenu never adds it.
     */
    public boolean processMenuCommand(int cmd) {
        boolean rv = true;
        switch (cmd) {
            // expand all / collapse all
            case 10100:
            case 10101:
                mTaskAdapter.expandAll(cmd == 10100 ? true : false);
                break;
            // new task
            case 8000:
                ActionTask.newTask(mParent, mTaskAdapter.mActiveFilter);
                break;
            default: rv = false; break;
        }
        return rv;
    }
    public void setCurrentDay(int jDay) {}
    public int getCurrentDay() { return 0; }
    /**
     * Steps one swipe back when the preview is shown without tasks, or when tasks are shown
     * without filters. Otherwise it returns false and back is left to the caller, for example when
     * only filters are shown.
     */
    public boolean consumeBackButton() {
        MainTaskContainer cnt = getCurrentSwipeView().mContainer;
        if (!cnt.isTaskListVisible()) {
            if (cnt.isPreviewVisible()) {
                getCurrentSwipeView().doManualFling(false);
                return true;
            }
        } else if (!cnt.isFilterListVisible()) {
            getCurrentSwipeView().doManualFling(false);
            return true;
        }
        return false;
    }
    /**
     * Unlike consumeBackButton, this only leaves a layout where the preview is shown without the
     * task list.
     */
    public void exitPreview() {
        MainTaskContainer cnt = getCurrentSwipeView().mContainer;
        if (!cnt.isTaskListVisible()) {
            if (cnt.isPreviewVisible())
                getCurrentSwipeView().doManualFling(false);
        }
    }
    public void reloadPreviewModel() {
        MainTaskContainer cnt = getCurrentSwipeView().mContainer;
        if (cnt.isPreviewVisible())
            cnt.mPreview.reloadModel();
    }

    /**
     * The switcher holds two pages, and this keeps callbacks from the page off screen from
     * triggering swipes.
     */
    public boolean isMainContainer(MainTaskContainer container) {
        return getCurrentSwipeView().mContainer == container;
    }

    public TaskSwipeContainer getCurrentSwipeView() {
        return (TaskSwipeContainer)mViewSwitcher.getCurrentView();
    }
    /**
     * The switcher's factory calls this for each of its two child views.
     */
    public View makeView() {
        TaskSwipeContainer rv = new TaskSwipeContainer();
        rv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return rv;
    }

    /**
     * One swipe page: a horizontal scroll container holding a single three-pane layout that fills
     * it, starting on a stored layout with tasks visible.
     */
    public class TaskSwipeContainer extends HScrollContainer {
        MainTaskContainer                               mContainer;
        public TaskSwipeContainer() {
            super(mViewSwitcher); mContainer = new MainTaskContainer(MainViewTask.this);
            mContainer.applyTripleRatio(mHistory.getRecentWithVisible(1));
            addView(mContainer);
        }
        public void reloadData() {
            mContainer.mFilters.setSharedAdapter(mFilterAdapter);
            mContainer.mTasks.setSharedAdapter(mTaskAdapter);
            mContainer.reloadData();
        }
        /**
         * The layout always gets exactly this container's size, whatever the specs' modes.
         */
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            mContainer.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
        }
        /**
         * Forward is allowed when filters are shown without tasks, or when the preview is hidden
         * and the adapter has an active task. Backward is allowed whenever filters are hidden.
         * With tasks and preview shown and a task active, only backward is allowed.
         */
        protected boolean scrollAllowed(boolean next) {
            if (next) {
                if (mContainer.isFilterListVisible() && !mContainer.isTaskListVisible())
                    return true;
                if (!mContainer.isPreviewVisible() && mTaskAdapter.getActiveModel() != null)
                    return true;
                return false;
            } else if (!mContainer.isFilterListVisible())
                return true;
            return false;
        }
        /**
         * Picks the incoming layout from the outgoing one by the same cases as updateNavAssist;
         * when no case applies, the new page keeps its earlier ratio. It then hands over the
         * shared adapters and the preview's task. The preview goes full screen only when the task
         * list is hidden and the preview is shown.
         */
        protected void initNextView(HScrollContainer newView, boolean next) {
            MainTaskContainer cFrom = getCurrentSwipeView().mContainer;
            MainTaskContainer cTo = ((TaskSwipeContainer)newView).mContainer;
            if (next) {
                if (!cFrom.isTaskListVisible())
                    cTo.applyTripleRatio( mHistory.getRecentWithVisible(1) );
                else if (!cFrom.isPreviewVisible())
                    cTo.applyTripleRatio( mHistory.getRecentWithVisible(2) );
            } else {
                if (!cFrom.isTaskListVisible())
                    cTo.applyTripleRatio( mHistory.getRecentWithVisible(1) );
                else if (!cFrom.isFilterListVisible())
                    cTo.applyTripleRatio( mHistory.getRecentWithVisible(0) );
            }
            cTo.mFilters.setSharedAdapter(mFilterAdapter);
            cTo.mTasks.setSharedAdapter(mTaskAdapter);
            cTo.mPreview.setModel(cFrom.mPreview.getModel());
            cTo.mPreview.setFullScreen(cTo.isTaskListVisible() || !cTo.isPreviewVisible() ? false : true);

            // keep the task list scroll position when it stays visible
            if (cFrom.isTaskListVisible() && cTo.isTaskListVisible()) {
                // Copies the first visible row and its pixel offset, using 0 when the list has no
                // rows, so the list does not jump after the swipe.
                int pos = cFrom.mTasks.mListView.getFirstVisiblePosition();
                View itemView = cFrom.mTasks.mListView.getChildAt(0);
                int top = itemView == null ? 0 : itemView.getTop();
                cTo.mTasks.mListView.setSelectionFromTop(pos, top);
            }
            cTo.reloadData();
        }
        /**
         * Labels the bar for the page coming in rather than the one leaving.
         */
        protected void viewSwitchInProgress(boolean isAppearing) {
            updateNavAssist((TaskSwipeContainer)mViewSwitcher.getNextView());
        }
    }
}
