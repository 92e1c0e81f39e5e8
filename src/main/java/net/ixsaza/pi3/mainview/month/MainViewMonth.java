/*
 * A month screen built from nested resizable dividers: this view splits a CalendarListView from an
 * inner divider, which in turn splits a MonthListView grid from a day area holding a ViewSwitcher
 * of swipeable DayViewContainer pages plus a NavAssistView bar. Each split ratio is loaded from
 * the parent's ratio prefs under an orientation-specific key and written back when dragging ends.
 * Day changes arrive from calendar taps, grid selections and day-page swipes; each path updates
 * the parent's current day, the day page, the nav bar and the data load as needed. The view
 * registers with CalendarController so that controller events reload or redraw the current day
 * page.
 */
package net.ixsaza.pi3.mainview.month;

import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.BaseMainView;
import net.ixsaza.pi3.mainview.calendar.CalendarListView;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class MainViewMonth extends FlexibleDividerViewGroup implements ViewSwitcher.ViewFactory,
		CalendarController.EventHandler, BaseMainView, MonthListView.OnDaySelectedListener {
    /**
     * P constants apply in portrait and L in landscape, chosen by the same Utils.isLandscape
     * checks that pick the ratio keys.
     */
    public static final float MIN_DAY_RATIO_P = 0.40f;
    public static final float DEFAULT_DAY_RATIO_P = 0.75f;
    public static final float MIN_DAY_RATIO_L = 0.50f;
    public static final float DEFAULT_DAY_RATIO_L = 0.70f;
    public static final float DEFAULT_CALENDAR_RATIO_P = 0.20f;
    public static final float DEFAULT_CALENDAR_RATIO_L = 0.22f;
    public static final float MAX_CALENDAR_RATIO_P = 0.40f;
    public static final float MAX_CALENDAR_RATIO_L = 0.40f;
    public boolean isDateView() { return true; }
	
	MainActivity mParent;
	FlexibleDividerViewGroup mFlexDiv;
	CalendarListView mCalendar;
	MonthListView mGrid;
	ViewSwitcher mViewSwitcher;
	NavAssistView mNavAssist;

	CalendarController mController;

	public MainViewMonth(MainActivity parent) {
		super(parent);
		// Done before the first reloadDayData in this constructor, which applies the parent's tag
		// filter to the models it loads.
		parent.updateTagFilter(getTagFilterKey());
		mParent = parent;
		
		// The inner divider stores its ratio under the DayRatio keys, separate from the
		// CalendarRatio keys this outer view saves.
		mFlexDiv = new FlexibleDividerViewGroup(parent) {
			@Override
			protected void trackingFinished() {
				float ratio = getRatio();
				MainViewMonth.this.mParent.getRatioPrefs().setFloat(
						Utils.isLandscape(getContext()) ? "appMonthDayRatioL" : "appMonthDayRatioP", ratio);
			}
		};
		
		// Taps go through setCurrentDay, so the grid, day page, nav bar and calendar selection all
		// move together.
		mCalendar = new CalendarListView(parent, parent, false, 2) {
			@Override
			public void onDayTapped(int day) {
				MainViewMonth.this.setCurrentDay(day);
			}
		};
		mCalendar.setMonthMode(true);

		mGrid = new MonthListView(parent, parent, parent.getCurrentDay(), this);
		
		RelativeLayout rl = new RelativeLayout(parent);

		mViewSwitcher = new ViewSwitcher(parent);
		mViewSwitcher.setLayoutParams(Utils.fillLayout());
		// setFactory has ViewSwitcher create its views through makeView, so from here on
		// getCurrentView returns a DayViewContainer, which the casts elsewhere in this class
		// depend on.
		mViewSwitcher.setFactory(this);
		mViewSwitcher.getCurrentView().requestFocus();

		mNavAssist = new NavAssistView(parent);
		boolean ontop = mParent.getActionBarEx().isOnTop();

		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The nav bar sits on the edge away from the action bar, and the switcher fills the rest;
		// setId(1) is the anchor the ABOVE/BELOW rule below refers to.
		rParams.addRule(ontop ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		mNavAssist.setLayoutParams(rParams);
		mNavAssist.setId(1);
		
		rParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		rParams.addRule(ontop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		rParams.addRule(ontop ? RelativeLayout.ABOVE : RelativeLayout.BELOW, 1);
		mViewSwitcher.setLayoutParams(rParams);
		rl.addView(mViewSwitcher);
		
		rl.addView(mNavAssist);

		View[] views = new View[] {mGrid, rl};

		boolean landscape = Utils.isLandscape(parent);

		float initialRatio = parent.getRatioPrefs().getFloat(landscape ? "appMonthDayRatioL" : "appMonthDayRatioP");
		// Grid first and day area second, side by side in landscape and stacked in portrait, with
		// the orientation's minimum ratio.
		mFlexDiv.init(views, landscape ?
				Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM, 
				initialRatio,
				landscape ? MIN_DAY_RATIO_L : MIN_DAY_RATIO_P, 1);
		
		if (!landscape)
			mFlexDiv.getDivider().setTriggerDrawable(
					R.drawable.divider_trigger_h_half, R.drawable.divider_trigger_over_h_half);

		float ratio = parent.getRatioPrefs().getFloat(landscape ? "appMonthCalendarRatioL" : "appMonthCalendarRatioP");
		// With the calendarShowCalendar preference off, the maximum passed for the calendar pane
		// is 0.
		float maxRatio = parent.getPrefs().getBoolean("calendarShowCalendar") ? 
				(landscape ? MAX_CALENDAR_RATIO_L : MAX_CALENDAR_RATIO_P) : 0;
		init(new View[] {mCalendar, mFlexDiv},
				landscape ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM, ratio, 0, maxRatio);

		reloadDayData();
		
		Time t = new Time();
		UtilsDate.jdToTime(mParent.getCurrentDay(), t);
		// onMonthHighlighted changes t in place, so the Time is built just for this call.
		onMonthHighlighted(t);

		mController = CalendarController.getInstance(parent);
		mController.registerEventHandler(5, this);
		
		updateNavAssist(mParent.getCurrentDay());
	}

	/**
	 * Shows the day-of-month of the previous and next days around the current date, adding the
	 * week number when MonthGridShowWeekNumber is on. Example: if day is the first of a month, the
	 * left text is the last day of the previous month, such as "31".
	 */
	private void updateNavAssist(int day) {
		boolean showWeeks = mParent.getPrefs().getBoolean("MonthGridShowWeekNumber"); 
		mNavAssist.setTexts(
				"" + UtilsDate.getMonthDay(UtilsDate.julianDayToDate(day-1)),
				UtilsDate.dateToMediumString(mParent, UtilsDate.julianDayToDate(day)) +
				(showWeeks ? ", " + String.format(mParent.getString(R.string.label_week_short), UtilsDate.julianDayToWeekNumber(day)) : ""), 
				"" + UtilsDate.getMonthDay(UtilsDate.julianDayToDate(day+1)));
	}
	@Override
	public void prepareMenu(ArrayList<CharSequence> items, ArrayList<Integer> codes) {
	}
	@Override
	public String getTagFilterKey() {
		return "tagFilterMonth";
	}

	/**
	 * Only the page currently shown in the switcher supplies models; the other page is ignored.
	 */
	@Override
	public ArrayList<BaseModel> getAllModels() {
		ArrayList<BaseModel> items = new ArrayList<BaseModel>();
		
		View currentView = mViewSwitcher.getCurrentView();
		if (currentView instanceof DayViewContainer)
			((DayViewContainer)currentView).mDayView.getModels(items);
		return items;
	}

	@Override
	public boolean isDateVisible() {
		// True unless the calendar/day split has been dragged to ratio 0.
		return getRatio() != 0;
	}

	@Override
	public boolean processMenuCommand(int commandId) {
        switch(commandId) {
        default:
        	return false;
        case 8000: // create task
        	ActionTask.newTask(mParent, mParent.getMainView().getCurrentDay());
        	return true;
        case 8500: // create event
        	ActionEvent.newEvent(mParent, mParent.getMainView().getCurrentDay());
        	return true;
        }
	}

	@Override
	public boolean consumeBackButton() {
		return false;
	}

	@Override
	public void exitPreview() {
	}

	@Override
	public void setCurrentDay(int day) {
		Time t = new Time();
		UtilsDate.jdToTime(day, t);

		// The grid moves first and the parent's current day is set before the day page changes and
		// its data reloads.
		mGrid.goTo(day, false, true, true);
		mParent.setCurrentDay(day);
		((DayViewContainer)mViewSwitcher.getCurrentView()).mDayView.setCurrentDay(day);
		reloadDayData();

		updateNavAssist(day);
		onMonthHighlighted(t);
	}

	@Override
	public int getCurrentDay() {
		return ((DayViewContainer)mViewSwitcher.getCurrentView()).mDayView.getCurrentDay();
	}

	@Override
	public void reloadPreviewModel() {
	}

    /**
     * One swipeable page of the ViewSwitcher; HScrollContainer calls viewSwitchInProgress during a
     * swipe and initNextView to prepare the neighbouring page.
     */
    private class DayViewContainer extends HScrollContainer {
    	DayListView mDayView;
    	
    	public DayViewContainer() {
    		super(mViewSwitcher);
			mDayView = new DayListView(MainViewMonth.this.mParent, MainViewMonth.this.mParent.getCurrentDay(), 0, 3, false, true, true);

			boolean landscape = Utils.isLandscape(MainViewMonth.this.mParent);
			mDayView.getBoxLines().set(false, !landscape, true, false);
			
    		addView(mDayView);
    	}
    	
		private void reloadDayData() {
			final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
			// Loads into a fresh local list in the background; the success callback filters it by
			// tag and hands it to the day view, and failures are ignored.
			MainViewMonth.this.mParent.getLoader().loadModelsInBackground(1, models, mDayView.getCurrentDay(), 
					MainViewMonth.this.mParent.getPrefs().getBoolean("taskMonth"), 
					MainViewMonth.this.mParent.getPrefs().getBoolean("noteMonth"), new Runnable() {
						@Override public void run() {
							MainViewMonth.this.mParent.applyTagFilter(models);
							mDayView.setModels(models, 1);
						}
					}, new Runnable() {
						@Override public void run() {
							// Ignore
						}
					});
		}
    	
    	public void refreshDisplay() {
    		mGrid.refreshDisplay();
    		mDayView.refreshDisplay();
    	}
    	
    	/**
    	 * While a swipe is in progress, the nav bar and grid selection already show the day one
    	 * step in the swipe direction.
    	 */
    	@Override
    	protected void viewSwitchInProgress(boolean isNext) {
			Time t = new Time();
			UtilsDate.jdToTime(mDayView.getCurrentDay(), t);
			
			if (isNext)
				t.monthDay++;
			else
				t.monthDay--;
			
			updateNavAssist(mDayView.getCurrentDay() + (isNext ? 1 : -1));
            mGrid.mAdapter.setSelectedDay(t);
    	}
    	@Override
    	protected void initNextView(HScrollContainer nextView, boolean isNext) {
    		DayViewContainer dw = (DayViewContainer) nextView;
    		// The incoming page is set to one day after or before this page and loads its own
    		// data.
    		dw.mDayView.setCurrentDay(mDayView.getCurrentDay() + (isNext ? 1 : -1));
    		dw.reloadDayData();
    	}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The single day view fills the page exactly, whatever the spec modes are.
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			mDayView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			setMeasuredDimension(w, h);
		}
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			mDayView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}
    }

	@Override
	public View makeView() {
		DayViewContainer dv = new DayViewContainer();
		dv.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		return dv;
	}
	public void reloadDayData() {
		View currentView = mViewSwitcher.getCurrentView();
		if (currentView instanceof DayViewContainer)
			((DayViewContainer)currentView).reloadDayData();
	}

	public void refreshDisplay() {
		View currentView = mViewSwitcher.getCurrentView();
		if (currentView instanceof DayViewContainer)
			((DayViewContainer)currentView).refreshDisplay();
	}

    // Called when a touch event triggers the end of the tracking.
	@Override
	protected void trackingFinished() {
		// Save state.
		float ratio = getRatio();
		// Stores the outer split, the calendar pane, under the CalendarRatio key for the current
		// orientation.
		mParent.getRatioPrefs().setFloat(
				Utils.isLandscape(getContext()) ? "appMonthCalendarRatioL" : "appMonthCalendarRatioP"
				 , ratio);
    }
	@Override
	public void onDaySelected(final int day, boolean force) {
		// If forced, or when the inner split ratio equals 1, the parent switches view mode to the
		// chosen day; otherwise only the day page, nav bar and data change while the grid stays.
		if (force || mFlexDiv.getRatio() == 1) {
			// Switch to the day view
			mViewSwitcher.post(new Runnable() {
				@Override
				public void run() {
					mParent.setViewMode(0, 1, day);
				}
			});
		} else {
			mParent.setCurrentDay(day);
			((DayViewContainer)mViewSwitcher.getCurrentView()).mDayView.setCurrentDay(day);
			updateNavAssist(day);
			reloadDayData();
		}
	}

	@Override
	public void onMonthHighlighted(Time t) {
		// Finds the month's first and last days. Example: for a mid-December date, monthDay 1
		// gives 1 Dec; month++ normalizes to 1 Jan of the next year; monthDay 0 then normalizes
		// back to 31 Dec.
		t.monthDay = 1;
		long firstDay = t.normalize(true);
		t.month++;
		t.normalize(true);
		t.monthDay--;
		long lastDay = t.normalize(true);
		mCalendar.setSelection(UtilsDate.getJulianDay(firstDay), UtilsDate.getJulianDay(lastDay), false);
	}

	@Override
	public long getSupportedEventTypes() {
		// The two event-type bits that handleEvent below acts on.
		return 128L | 4096L;
	}

	@Override
	public void handleEvent(CalendarController.EventInfo event) {
		// The first type reloads the current day's models; the second only redraws the grid and
		// day view.
		if (event.eventType == 128L) {
			reloadDayData();
		}
		else if (event.eventType == 4096L)
			refreshDisplay();
	}

}
