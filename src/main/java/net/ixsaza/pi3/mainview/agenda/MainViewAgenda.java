/*
 * The agenda main view: a ViewSwitcher whose two pages, built by makeView, each wrap a
 * MainAgendaContainer, with a NavAssistView that names the layouts reachable by swiping. Both
 * pages share one AgendaListAdapter and one CalendarListAdapter, rebound to whichever page is
 * being shown. A TripleDividerHistory of pane ratios, stored separately for each orientation,
 * chooses the layout a swipe leads to. Forward swipes reveal the list, then the preview. Backward
 * swipes reveal the list, then the calendar. The back button and exitPreview reuse the same
 * flings.
 */
package net.ixsaza.pi3.mainview.agenda;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.BaseMainView;
import net.ixsaza.pi3.mainview.calendar.CalendarListAdapter;
import net.ixsaza.pi3.mainview.calendar.DataLoaderEvents;
import net.ixsaza.pi3.mainview.calendar.IDataLoader;
import net.ixsaza.pi3.shared.Utils;

public class MainViewAgenda extends RelativeLayout implements ViewSwitcher.ViewFactory, BaseMainView {
	MainActivity mParent;
	ViewSwitcher mViewSwitcher;
	AgendaListAdapter mAdapter;
	NavAssistView mNavAssist;
	CalendarListAdapter mCalendarAdapter;
	TripleDividerViewGroup.TripleDividerHistory mHistory;

	public MainViewAgenda(MainActivity parent) {
		super(parent);
		// Uses parent directly, because mParent is not yet assigned.
		parent.updateTagFilter(getTagFilterKey());
		mParent = parent;
		mAdapter = new AgendaListAdapter(parent, null);
		mCalendarAdapter = new CalendarListAdapter(parent, parent, null, new IDataLoader[] { new DataLoaderEvents(2) });
		boolean isLandscape = Utils.isLandscape(parent);
		mHistory = TripleDividerViewGroup.TripleDividerHistory.load(mParent.getRatioPrefs(),
				  isLandscape ? "appAgendaRatioHistoryL" : "appAgendaRatioHistoryP");
		// Defaults are seeded only when no history was saved. Landscape layouts and tablets get
		// additional split layouts.
		if (mHistory.size() == 0) {
			boolean isTablet = Utils.isTablet(parent);
			mHistory.add(new TripleDividerViewGroup.TripleRatio(1.0f, 1.0f));
			mHistory.add(new TripleDividerViewGroup.TripleRatio(0.0f, 1.0f));
			mHistory.add(new TripleDividerViewGroup.TripleRatio(0.0f, 0.0f));
			if (isLandscape) {
				mHistory.add(new TripleDividerViewGroup.TripleRatio(0.5f, 1.0f));
				mHistory.add(new TripleDividerViewGroup.TripleRatio(0.0f, 0.5f));
			}
			if (isTablet)
				mHistory.add(new TripleDividerViewGroup.TripleRatio(0.5f, 0.625f));
		}

		mViewSwitcher = new ViewSwitcher(parent);
		mViewSwitcher.setLayoutParams(Utils.fillLayout());
		mViewSwitcher.setFactory(this);
		// setFactory builds both pages at once through makeView. The AgendaSwipeContainer
		// constructor reads mViewSwitcher and mHistory, so both must be assigned before this
		// point.
		mViewSwitcher.getCurrentView().requestFocus();
		mNavAssist = new NavAssistView(parent);
		boolean isTop = mParent.getActionBarEx().isOnTop();
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The nav assist sits at the edge opposite the action bar. The switcher fills the rest,
		// anchored to it by id 1.
		params.addRule(isTop ? ALIGN_PARENT_BOTTOM : ALIGN_PARENT_TOP);
		mNavAssist.setLayoutParams(params);
		mNavAssist.setId(1);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(isTop ? ALIGN_PARENT_TOP : ALIGN_PARENT_BOTTOM);
		params.addRule(isTop ? ABOVE : BELOW, 1);
		mViewSwitcher.setLayoutParams(params);
		addView(mViewSwitcher);
		addView(mNavAssist);
		// The first page gets the shared adapters here. Later pages get them in initNextView.
		getCurrentSwipeView().reloadData();
		updateNavAssist(getCurrentSwipeView());
	}

	/**
	 * A label is shown for a direction only when scrollAllowed permits that direction. It names
	 * the most recent history ratio with the pane that direction would reveal, the same choice
	 * initNextView makes. Index 0 is the calendar, 1 the list and 2 the preview.
	 */
	protected void updateNavAssist(AgendaSwipeContainer view) {
		String leftNav = null;
		String rightNav = null;
		if (view.scrollAllowed(true)) {
			if (!view.mContainer.isListVisible())
				rightNav = ratioToString(mHistory.getRecentWithVisible(1));
			else if (!view.mContainer.isPreviewVisible())
				rightNav = ratioToString(mHistory.getRecentWithVisible(2));
		}
		if (view.scrollAllowed(false)) {
			if (!view.mContainer.isListVisible())
				leftNav = ratioToString(mHistory.getRecentWithVisible(1));
			else if (!view.mContainer.isCalendarVisible())
				leftNav = ratioToString(mHistory.getRecentWithVisible(0));
		}
		String centerNav = ratioToString(view.mContainer.getTripleRatio());
		mNavAssist.setTexts(leftNav, centerNav, rightNav);
	}

	/**
	 * For example, a ratio showing calendar and list gives the calendar and agenda labels joined
	 * by "/". If no pane is visible, the result is an empty string.
	 */
	private String ratioToString(TripleDividerViewGroup.TripleRatio ratio) {
		Context ctx = getContext();
		StringBuffer out = new StringBuffer();
		if (ratio.isVisible(0))
			out.append(ctx.getString(R.string.label_calendar));
		if (ratio.isVisible(1)) {
			if (out.length() != 0)
				out.append("/");
			out.append(ctx.getString(R.string.label_agenda));
		}
		if (ratio.isVisible(2)) {
			if (out.length() != 0)
				out.append("/");
			out.append(ctx.getString(R.string.label_preview));
		}
		return out.toString();
	}

	@Override
	public void prepareMenu(ArrayList<CharSequence> menuList, ArrayList<Integer> commands) {
	}

	@Override
	public boolean isDateView() {
		return true;
	}

	@Override
	public String getTagFilterKey() {
		return "tagFilterAgenda";
	}

	@Override
	public ArrayList<BaseModel> getAllModels() {
		return mAdapter.getAllModels();
	}

	@Override
	public boolean isDateVisible() {
		// True when the calendar is shown, or in the preview-only layout where the list is hidden.
		return getCurrentSwipeView().mContainer.isCalendarVisible()
				  || !getCurrentSwipeView().mContainer.isListVisible();
	}

	@Override
	public boolean processMenuCommand(int cmd) {
		// Command 8000 creates a task and 8500 creates an event, both on the current day. Any
		// other command returns false.
		switch (cmd) {
			case 8000:
				ActionTask.newTask(mParent, mParent.getCurrentDay());
				return true;
			case 8500:
				ActionEvent.newEvent(mParent, mParent.getCurrentDay());
				return true;
		}
		return false;
	}

	@Override
	public void setCurrentDay(int julianDay) {
		mParent.setCurrentDay(julianDay);
		getCurrentSwipeView().reloadData();
	}

	@Override
	public int getCurrentDay() {
		return mParent.getCurrentDay();
	}

	@Override
	public boolean consumeBackButton() {
		// In the calendar-only layout it flings forward, and in the preview-only layout backward;
		// both lead to a layout with the list. When the list is visible, it returns false so the
		// caller handles back.
		boolean isConsumed = true;
		MainAgendaContainer container = getCurrentSwipeView().mContainer;
		if (!container.isListVisible()) {
			if (container.isCalendarVisible())
				getCurrentSwipeView().doManualFling(true);
			else
				getCurrentSwipeView().doManualFling(false);
		} else {
			isConsumed = false;
		}
		return isConsumed;
	}

	@Override
	public void exitPreview() {
		MainAgendaContainer container = getCurrentSwipeView().mContainer;
		// Acts only in the preview-only layout, flinging backward to a layout with the list.
		if (!container.isListVisible() && container.isPreviewVisible())
			getCurrentSwipeView().doManualFling(false);
	}

	@Override
	public void reloadPreviewModel() {
		MainAgendaContainer container = getCurrentSwipeView().mContainer;
		if (container.isPreviewVisible())
			container.mPreview.reloadModel();
	}

	@Override
	public View makeView() {
		View view = new AgendaSwipeContainer();
		view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return view;
	}

	public boolean isMainContainer(MainAgendaContainer container) {
		return getCurrentSwipeView().mContainer == container;
	}

	public AgendaSwipeContainer getCurrentSwipeView() {
		return (AgendaSwipeContainer) mViewSwitcher.getCurrentView();
	}

	public class AgendaSwipeContainer extends HScrollContainer {
		MainAgendaContainer mContainer;

		public AgendaSwipeContainer() {
			super(MainViewAgenda.this.mViewSwitcher);
			mContainer = new MainAgendaContainer(MainViewAgenda.this);
			// A new page starts with the most recent layout that shows the list.
			mContainer.applyTripleRatio(mHistory.getRecentWithVisible(1));
			addView(mContainer);
		}

		/**
		 * The shared adapters are rebound to this page's views first, because the other page may
		 * have held them.
		 */
		public void reloadData() {
			mContainer.mList.setSharedAdapter(mAdapter);
			mContainer.mCalendar.setSharedAdapter(mCalendarAdapter);
			mContainer.reloadData();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// The container is measured to exactly the size of the page.
			mContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
					  height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
		}

		@Override
		protected boolean scrollAllowed(boolean forward) {
			// Forward is allowed from the calendar-only layout, or when the preview is hidden and
			// a model is marked. Backward is allowed whenever the calendar is hidden.
			if (forward) {
				if (mContainer.isCalendarVisible() && !mContainer.isListVisible())
					return true;
				else if (!mContainer.isPreviewVisible() && mContainer.mList.getMarkedModel() != null)
					return true;
				else
					return false;
			} else {
				if (!mContainer.isCalendarVisible())
					return true;
				else
					return false;
			}
		}

		@Override
		protected void initNextView(HScrollContainer next, boolean forward) {
			// The current page is the outgoing one and next is the incoming one. If no branch
			// matches, next keeps the ratio it already had.
			MainAgendaContainer currentContainer = getCurrentSwipeView().mContainer;
			MainAgendaContainer nextContainer = ((AgendaSwipeContainer) next).mContainer;
			if (forward) {
				if (!currentContainer.isListVisible()) {
					nextContainer.applyTripleRatio(mHistory.getRecentWithVisible(1));
				} else if (!currentContainer.isPreviewVisible()) {
					nextContainer.applyTripleRatio(mHistory.getRecentWithVisible(2));
				}
			} else {
				if (!currentContainer.isListVisible()) {
					nextContainer.applyTripleRatio(mHistory.getRecentWithVisible(1));
				} else if (!currentContainer.isCalendarVisible()) {
					nextContainer.applyTripleRatio(mHistory.getRecentWithVisible(0));
				}
			}
			nextContainer.mList.setSharedAdapter(mAdapter);
			nextContainer.mCalendar.setSharedAdapter(mCalendarAdapter);
			// The mark carries over only if the list was visible. Otherwise it is cleared, and
			// through onModelMarked that also empties the incoming preview.
			if (currentContainer.isListVisible())
				nextContainer.mList.setMarkedModel(currentContainer.mList.getMarkedModel());
			else
				nextContainer.mList.setMarkedModel(null);
			// The same full-screen rule as tripleTrackingFinished: the preview is full screen only
			// when the list is hidden and the preview is visible.
			nextContainer.mPreview.setFullScreen(nextContainer.isListVisible() ? false : nextContainer
					  .isPreviewVisible());
			nextContainer.reloadData();
		}

		@Override
		protected void viewSwitchInProgress(boolean forward) {
			// During the switch, the nav labels describe the incoming page.
			updateNavAssist((AgendaSwipeContainer) mViewSwitcher.getNextView());
		}
	}
}
