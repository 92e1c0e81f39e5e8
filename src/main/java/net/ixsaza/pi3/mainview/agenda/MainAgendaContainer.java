/*
 * A three-pane split of calendar, agenda list and item preview built on TripleDividerViewGroup.
 * The outer ratio divides calendar plus list from the preview, and the sub-group ratio divides the
 * calendar from the list. Tapping a calendar day moves the list to that day and clears the mark.
 * When the list settles on a day, the current day and the calendar highlight are updated. Marking
 * a list row loads it into the preview. Only the container that the parent reports as main changes
 * the activity's day on tap or triggers swipe flings.
 */
package net.ixsaza.pi3.mainview.agenda;

import android.view.View;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.calendar.CalendarListView;
import net.ixsaza.pi3.mainview.preview.ItemPreviewContainer;
import net.ixsaza.pi3.shared.Utils;

public class MainAgendaContainer extends TripleDividerViewGroup implements AgendaListView.DayScrollingListener,
		AgendaListView.OnMarkedChangeListener {
	MainViewAgenda mParent;
	CalendarListView mCalendar;
	AgendaListView mList;
	ItemPreviewContainer mPreview;
	TripleDividerViewGroup.TripleRatio mOldRatio;

	public MainAgendaContainer(MainViewAgenda parent) {
		super(parent.getContext());
		mParent = parent;
		// Clears the mark, then moves both list and calendar to the tapped day. If the list is
		// hidden, it flings forward to a layout that shows the list.
		mCalendar = new CalendarListView(mParent.mParent, mParent.mParent, true, 2) {
			@Override
			public void onDayTapped(int julianDay) {
				// remove the entity selection
				MainAgendaContainer.this.mList.setMarkedModel(null);
				MainAgendaContainer.this.mList.setDay(julianDay);
				MainAgendaContainer.this.mCalendar.setSelection(julianDay, julianDay, true);
				if (MainAgendaContainer.this.mParent.isMainContainer(MainAgendaContainer.this)) {
					MainAgendaContainer.this.mParent.mParent.setCurrentDay(julianDay);
					if (!MainAgendaContainer.this.isListVisible()) {
						MainAgendaContainer.this.mParent.getCurrentSwipeView().doManualFling(true);
					}
				}
			}
		};
		mList = new AgendaListView(mParent.mParent, this, this);
		// Mark mode on, so taps mark rows and feed the preview through onModelMarked.
		mList.setMarkMode(true);
		mPreview = new ItemPreviewContainer(mParent.mParent);
		boolean isLandscape = Utils.isLandscape(parent.getContext());
		mCalendar.getBoxLines().set(false, false, true, !isLandscape);
		mList.getBoxLines().set(false, false, true, !isLandscape);
		mPreview.getBoxLines().set(false, false, true, false);
		// Both dividers share one orientation: side by side in landscape, stacked in portrait.
		init(new View[] { mCalendar, mList, mPreview }, new FlexibleDividerViewGroup.Orientation[] {
				  isLandscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
				  isLandscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM }, new float[] { 0.4f, 0.625f },
				  new float[] { 0.0f, 0.0f }, new float[] { 0.6f, 1.0f });
	}

	/**
	 * Only the visible panes are refreshed. Hidden ones are refreshed when a divider drag ends,
	 * because tripleTrackingFinished calls this again.
	 */
	public void reloadData() {
		int currentDay = mParent.mParent.getCurrentDay();
		if (isListVisible())
			mList.setDay(currentDay);
		if (isCalendarVisible())
			mCalendar.setSelection(currentDay, currentDay, true);
	}

	@Override
	protected void tripleTrackingStarted() {
		// The ratio at the start of the drag is kept so the history entry can be replaced by the
		// new ratio afterward. Swiping is disabled for this touch so the drag does not also switch
		// pages.
		mOldRatio = getTripleRatio();
		mParent.getCurrentSwipeView().disableSwipeOnThisTouch();
	}

	@Override
	protected void tripleTrackingFinished() {
		mParent.mHistory.replace(mOldRatio, getTripleRatio());
		mParent.updateNavAssist(mParent.getCurrentSwipeView());
		// The preview goes full screen exactly when the list is hidden and the preview is shown.
		mPreview.setFullScreen(!isListVisible() && isPreviewVisible());
		reloadData();
		mCalendar.setNeedsRepositioning();
	}

	/**
	 * An outer ratio of 1.0 gives no space to the preview, and 0.0 gives all the space to it. A
	 * sub-group ratio of 1.0 hides the list, and 0.0 hides the calendar.
	 */
	public boolean isPreviewVisible() {
		return getRatio() != 1.0f;
	}

	public boolean isListVisible() {
		return getRatio() != 0.0f && mSubGroup.getRatio() != 1.0f;
	}

	public boolean isCalendarVisible() {
		return getRatio() != 0.0f && mSubGroup.getRatio() != 0.0f;
	}

	@Override
	public void onDayScrolled(int julianDay) {
		mParent.mParent.setCurrentDay(julianDay);
		mCalendar.setSelection(julianDay, julianDay, false);
	}

	@Override
	public void onModelMarked(BaseModel modelItem) {
		mPreview.setModel(modelItem);
		// Marking a model while the preview is hidden flings forward to a layout that shows the
		// preview. Clearing the mark with null never flings.
		if (mParent.isMainContainer(this) && !isPreviewVisible() && modelItem != null) {
			mParent.getCurrentSwipeView().doManualFling(true);
		}
	}
}
