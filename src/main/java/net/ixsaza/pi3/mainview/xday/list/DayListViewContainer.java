/*
 * Shows a run of consecutive days as DayListView children inside a swipeable container, one child
 * per day starting at a base day, each placed in a rectangle chosen from the day count, the
 * orientation and the "xdayDirection" preference. The constructor creates the children through
 * setBaseDay, and rectangles are computed on size change or first measure. onMeasure then sizes
 * each child exactly to its rectangle and onLayout places it there. reloadData loads models in the
 * background and gives the tag-filtered list to every day view. For three days or fewer, a
 * draggable divider and a full-size overlay let the user drag the end of the first day to preview
 * and then switch the number of days shown.
 */
package net.ixsaza.pi3.mainview.xday.list;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.DividerView;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.xday.BaseXDayContainer;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class DayListViewContainer extends BaseXDayContainer {

	/**
	 * mLandscape and mTheme are set before setBaseDay and initTracking because setBaseDay reads
	 * mLandscape for the divider flag and initTracking reads both. mDays must exist before
	 * setBaseDay, which fills its empty slots.
	 */
	public DayListViewContainer(MainActivity parent, ViewSwitcher viewSwitcher, int numDays) {
		super(parent, viewSwitcher, numDays);
		mLandscape = Utils.isLandscape(parent);
		mTheme = ThemePrefs.getInstance(parent);
		setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));

		mBaseDay = adjustBaseDay(mParent.getCurrentDay());
		
		mDays = new DayListView[numDays];
		mDayRects = new Rect[numDays];
		
		setBaseDay(mBaseDay);
		// The draggable divider exists only for one to three days; for larger counts mDivider and
		// mTrackingView stay null and the measure and layout code skips them.
		if (numDays <= 3)
			initTracking();
	}
	
	/**
	 * Week views with a configured start snap back to that weekday, never forward. Example with
	 * Monday (1) as target: a Wednesday (3) moves back (3 - 1 + 7) % 7 = 2 days, and a Sunday (0)
	 * moves back 7 - 1 = 6 days.
	 */
	@Override
	public int adjustBaseDay(int day) {
		
		if (mNumDays != 7) // only adjust for week views
			return day;
		
		int weekStart = mParent.getPrefs().getInt("xdayWeekStart");
		
		if (weekStart == 0) // no adjustment configured
			return day;
		
		int currentDay = UtilsDate.julianDayToWeekday(day);

		int targetDay;
		// Setting 1 follows the weekday from UtilsDate.getFirstDayOfWeek; any other non-zero
		// setting targets weekday 1.
		if (weekStart == 1) // on week start day
			targetDay = UtilsDate.getFirstDayOfWeek(mParent);
		else
			targetDay = 1;
		
		if (currentDay != targetDay) {
			
			// Weekday 0 is Sunday. Moving back 7 - targetDay lands on the target day before it
			// instead of the one after.
			if (currentDay == 0) { // Sunday (have to go back and not forward)
				day = day - (7 - targetDay);
			} else {
				day = day - ((currentDay - targetDay + 7) % 7);
			}
		}
		
		return day;
	}
	
	@Override
	public int getBaseDay() {
		return mBaseDay;
	}

	/**
	 * The first call creates one child per slot and adds it; later calls only retarget the
	 * existing children. Slot i always shows day + i, so with day 100 and three days the slots
	 * show 100, 101 and 102.
	 */
	@Override
	public void setBaseDay(int day) {
		mBaseDay = day;
		// Day views get a divider for a single day, or for two or three days in portrait.
		boolean hasDivider = mNumDays == 1 || (mNumDays <= 3 && !mLandscape);
		for (int i = 0; i < mNumDays; i++) {
			if (mDays[i] == null) {
				mDays[i] = new DayListView(mParent, day, i, mNumDays, false, false, hasDivider);
				mDays[i].getBoxLines().set(false, false, true, true);
				addView(mDays[i]);
			} else {
				mDays[i].setCurrentDay(day);
			}
			day++;
		}
		if (mListener != null)
			mListener.onBaseDayChanged(this, mBaseDay);
			
	}

	/**
	 * Linear scan over the shown days; returns -1 when the day is not on this page.
	 */
	@Override
	public int getDayIndex(int day) {
		for (int i = 0; i < mNumDays; i++) {
			if (mDays[i] != null && mDays[i].getCurrentDay() == day)
				return i;
		}
		return -1;
	}

	/**
	 * The same list object is filled by the loader and then read by the first callback. There it
	 * is filtered by tag and handed whole to every day view.
	 */
	@Override
	public void reloadData() {
		final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		// The task and note flags come from separate preference keys for the one-day view and for
		// multi-day views.
		mParent.getLoader().loadModelsInBackground(mNumDays, models, mBaseDay, mParent.getPrefs().getBoolean(mNumDays == 1 ? "task1Day" : "taskMultiday"), mParent.getPrefs().getBoolean(mNumDays == 1 ? "note1Day" : "noteMultiday"), new Runnable() {
			public void run() {
				mParent.applyTagFilter(models);
				for (DayListView day : mDays)
					day.setModels(models, mNumDays);
			}
		}, new Runnable() {
			public void run() {
			}
		});
	}

	@Override
	public void refreshDisplay() {
		for (DayListView day : mDays)
			day.refreshDisplay();
	}

	@Override
	public void adjustInitialScrolling() {
		// Do nothing
	}

	@Override
	public ArrayList<BaseModel> getAllModels() {
		ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		for (DayListView day : mDays)
			day.getModels(models);
		return models;
	}
	
	/**
	 * Slot indices are day order. With direction 0 the days fill a grid column by column, and with
	 * any other value row by row. Integer division leaves any remainder to the last row or column.
	 * Example for 4 days at 800x600 with direction 0: day 1 gets (0,300,400,600), directly below
	 * day 0.
	 */
	private void calculateDayRects(int width, int height) {
		
		if (mDays.length == 1) { // 1-day
			
			mDayRects[0] = new Rect(0, 0, width, height);
			
		} else if (mDays.length == 4) { // 4-day
			
			int direction = mParent.getPrefs().getInt("xdayDirection");
			if (direction == 0) {
				mDayRects[0] = new Rect(0,       0,       width/2, height/2);
				mDayRects[2] = new Rect(width/2, 0,       width,   height/2);
				mDayRects[1] = new Rect(0,       height/2,width/2, height);
				mDayRects[3] = new Rect(width/2, height/2,width,   height);
			} else {
				mDayRects[0] = new Rect(0,       0,       width/2, height/2);
				mDayRects[1] = new Rect(width/2, 0,       width,   height/2);
				mDayRects[2] = new Rect(0,       height/2,width/2, height);
				mDayRects[3] = new Rect(width/2, height/2,width,   height);
			}

		} else if (mDays.length == 2) { // 2-day
			
			if (mLandscape) {
				mDayRects[0] = new Rect(0,       0, width/2, height);
				mDayRects[1] = new Rect(width/2, 0, width,   height);
			} else {
				mDayRects[0] = new Rect(0, 0,        width, height/2);
				mDayRects[1] = new Rect(0, height/2, width, height);
			}
		
		} else if (mDays.length == 3) { // 3-day
			
			if (mLandscape) {
				mDayRects[0] = new Rect(0,         0, width/3,    height);
				mDayRects[1] = new Rect(width/3,   0, width*2/3,  height);
				mDayRects[2] = new Rect(width*2/3, 0, width,      height);
			} else {
 				mDayRects[0] = new Rect(0,    0,          width, height/3);
				mDayRects[1] = new Rect(0,    height/3,   width, height*2/3);
				mDayRects[2] = new Rect(0,    height*2/3, width, height);
			}
	
		} else if (mDays.length == 5) { // 5-day
			
			if (mLandscape) {
				mDayRects[0] = new Rect(0,         0,        width/3,   height);

				int direction = mParent.getPrefs().getInt("xdayDirection");
				if (direction == 0) {
					mDayRects[1] = new Rect(width/3,   0,        width*2/3, height/2);
					mDayRects[3] = new Rect(width*2/3, 0,        width,     height/2);
					mDayRects[2] = new Rect(width/3,   height/2, width*2/3, height);
					mDayRects[4] = new Rect(width*2/3, height/2, width,     height);
				} else {
					mDayRects[1] = new Rect(width/3,   0,        width*2/3, height/2);
					mDayRects[2] = new Rect(width*2/3, 0,        width,     height/2);
					mDayRects[3] = new Rect(width/3,   height/2, width*2/3, height);
					mDayRects[4] = new Rect(width*2/3, height/2, width,     height);
				}
			} else {
				mDayRects[0] = new Rect(0,    0,        width,     height/3);

				int direction = mParent.getPrefs().getInt("xdayDirection");
				if (direction == 0) {
					mDayRects[1] = new Rect(0,    height/3,   width/2, height*2/3);
					mDayRects[3] = new Rect(width/2,    height/3,   width,   height*2/3);
					mDayRects[2] = new Rect(0,    height*2/3, width/2, height);
					mDayRects[4] = new Rect(width/2,    height*2/3, width,   height);
				} else {
					mDayRects[1] = new Rect(0,    height/3,   width/2, height*2/3);
					mDayRects[2] = new Rect(width/2,    height/3,   width,   height*2/3);
					mDayRects[3] = new Rect(0,    height*2/3, width/2, height);
					mDayRects[4] = new Rect(width/2,    height*2/3, width,   height);
				}
			}
		
		} else { // 6-day and 7-day
			
			Rect d0rect = null;
			
			// When the first day is enlarged, it takes the left third in landscape or the top
			// quarter in portrait. width or height shrinks so the six-cell grid below is built in
			// the remaining area and shifted afterwards.
			if (mDays.length == 7 && mParent.getPrefs().getBoolean("xdayWeekLargeFirst")) {
				if (mLandscape) {
					d0rect = new Rect(0, 0, width/3, height);
					width -= d0rect.width();
				} else {
					d0rect = new Rect(0, 0, width, height/4);
					height -= d0rect.height();
				}
			}
			
			if (mLandscape) {
				
				int direction = mParent.getPrefs().getInt("xdayDirection");
				if (direction == 0) {
					mDayRects[0] = new Rect(0,         0,        width/3,   height/2);
					mDayRects[2] = new Rect(width/3,   0,        width*2/3, height/2);
					mDayRects[4] = new Rect(width*2/3, 0,        width,     height/2);
					mDayRects[1] = new Rect(0,         height/2, width/3,   height);
					mDayRects[3] = new Rect(width/3,   height/2, width*2/3, height);
					mDayRects[5] = new Rect(width*2/3, height/2, width,     height);
				} else {
					mDayRects[0] = new Rect(0,         0,        width/3,   height/2);
					mDayRects[1] = new Rect(width/3,   0,        width*2/3, height/2);
					mDayRects[2] = new Rect(width*2/3, 0,        width,     height/2);
					mDayRects[3] = new Rect(0,         height/2, width/3,   height);
					mDayRects[4] = new Rect(width/3,   height/2, width*2/3, height);
					mDayRects[5] = new Rect(width*2/3, height/2, width,     height);
				}
				
			} else {
				
				int direction = mParent.getPrefs().getInt("xdayDirection");
				if (direction == 0) {
					mDayRects[0] = new Rect(0,    0,          width/2, height/3);
					mDayRects[3] = new Rect(width/2,    0,          width,   height/3);
					mDayRects[1] = new Rect(0,    height/3,   width/2, height*2/3);
					mDayRects[4] = new Rect(width/2,    height/3,   width,   height*2/3);
					mDayRects[2] = new Rect(0,    height*2/3, width/2, height);
					mDayRects[5] = new Rect(width/2,    height*2/3, width,   height);
				} else {
					mDayRects[0] = new Rect(0,    0,          width/2, height/3);
					mDayRects[1] = new Rect(width/2,    0,          width,   height/3);
					mDayRects[2] = new Rect(0,    height/3,   width/2, height*2/3);
					mDayRects[3] = new Rect(width/2,    height/3,   width,   height*2/3);
					mDayRects[4] = new Rect(0,    height*2/3, width/2, height);
					mDayRects[5] = new Rect(width/2,    height*2/3, width,   height);
				}
			}
			
			if (mDays.length == 7) {
			
				if (mParent.getPrefs().getBoolean("xdayWeekLargeFirst") && d0rect != null) {
					// Each slot takes the rectangle of the slot before it, working from the top
					// index down, so every Rect object moves exactly once. It is then offset by
					// the enlarged day's size. Example in portrait at height 600: the first day is
					// 150 high, and every grid cell moves 150 down.
					for (int i = 6; i >= 1; i--) {
						
						mDayRects[i] = mDayRects[i-1];
						
						if (mLandscape) {
							mDayRects[i].left += d0rect.width();
							mDayRects[i].right += d0rect.width();
						} else {
							mDayRects[i].top += d0rect.height();
							mDayRects[i].bottom += d0rect.height();
						}
					}
					mDayRects[0] = d0rect;
					
				} else {
					
					// splitting one cell vertically to fit the seventh day

					int cell = mDays.length - 2; // default: the last cell
					
					if (!mParent.getPrefs().getBoolean("xdayWeekLargeFirst")) {
						
						// find first Saturday
						
						for (int i = 0; i < mDays.length - 1; i++) {
							// Looks for the first of days 0 to 5 that falls on weekday 6
							// (Saturday, with 0 as Sunday), so that day and the next share one
							// cell. If none is found, days 5 and 6 share the last cell.
							if (UtilsDate.julianDayToWeekday(mDays[i].getCurrentDay()) == 6) {
								cell = i;
								break;
							}
						}
					}
					
					// Later rectangles shift up one slot to free slot cell+1. Example with cell 2:
					// slot 6 takes slot 5's, 5 takes 4's and 4 takes 3's. Then slot 3 becomes the
					// lower half of cell 2, and slot 2 is trimmed to the upper half.
					for (int i = mDays.length - 1; i > cell + 1; i--) {
						mDayRects[i] = mDayRects[i-1];
					}
					
					mDayRects[cell+1] = new Rect(
						mDayRects[cell].left, 
						mDayRects[cell].top + mDayRects[cell].height()/2, 
						mDayRects[cell].right, 
						mDayRects[cell].bottom
					);
					
					mDayRects[cell].bottom = mDayRects[cell+1].top;
				}
			}
		} 
	}
	
	/**
	 * The divider position is cleared so onLayout recomputes it from the new size; the rectangles
	 * are rebuilt for the new dimensions.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mDividerPosition = -1;
		calculateDayRects(w, h);
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int pw = MeasureSpec.getSize(widthMeasureSpec);
		int ph = MeasureSpec.getSize(heightMeasureSpec);
		
		// Computes rectangles only while none exist yet, which covers a measure pass that comes
		// before the first onSizeChanged.
		if (mDayRects[0] == null)
			calculateDayRects(pw, ph);
		
		for (int i = 0; i < mDays.length; i++) {
			mDays[i].measure(
					MeasureSpec.makeMeasureSpec(mDayRects[i].width(), MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(mDayRects[i].height(), MeasureSpec.EXACTLY));
		}
		
		if (mTrackingView != null) {
			mTrackingView.measure(
					MeasureSpec.makeMeasureSpec(pw, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(ph, MeasureSpec.EXACTLY));
		}
		
		// The divider is measured with the container's own specs; onLayout then centres it on
		// mDividerPosition using its measured thickness.
		if (mDivider != null)
			mDivider.measure(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(pw, ph);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < mDays.length; i++) {
			mDays[i].layout(mDayRects[i].left, mDayRects[i].top, mDayRects[i].right, mDayRects[i].bottom);
		}
		
		if (mTrackingView != null)
			mTrackingView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		
		if (mDivider != null) {
			// The divider starts at the end of the first day. Example in portrait, 900 px high
			// with 3 days: it is centred at y = 300.
			if (mDividerPosition == -1)
				mDividerPosition = getFirstDayEndPositionForDays(mNumDays);
			
			if (mLandscape)
				mDivider.layout(mDividerPosition - mDivider.getMeasuredWidth()/2, 0,
						mDividerPosition + mDivider.getMeasuredWidth()/2, getMeasuredHeight());
			else
				mDivider.layout(0, mDividerPosition - mDivider.getMeasuredHeight()/2,
						getMeasuredWidth(), mDividerPosition + mDivider.getMeasuredHeight()/2);
		}
	}

	/**
	 * During a swipe, this announces the base day of the neighbouring page, one full page away.
	 * Example: base 100 with 3 days, going forward, gives 103.
	 */
	@Override
	protected void viewSwitchInProgress(boolean forward) {
		
		int start = mBaseDay;
		if (forward)
			start += mNumDays;
		else
			start -= mNumDays;

		mParent.setCurrentDay(start);
		
		if (mListener != null)
			mListener.onBaseDayChanged(this, start);
	}

	/**
	 * The incoming page is assumed to be the same container type. It gets the adjacent page's base
	 * day and starts loading its models.
	 */
	@Override
	protected void initNextView(HScrollContainer newView, boolean forward) {
		DayListViewContainer day = (DayListViewContainer)newView;
		int day1 = getBaseDay();
		day.setBaseDay(forward ? day1 + mNumDays : day1 - mNumDays);
		day.reloadData();
	}

	/**
	 * A drag that ends within 2% of the one-day position snaps exactly to it.
	 */
	public static final float SNAP_RATIO = 0.02f;
	
	DividerView mDivider;
	View mTrackingView;
	/**
	 * Pixel position of the divider along x in landscape or y in portrait; -1 means it has not yet
	 * been computed for the current size.
	 */
	int mDividerPosition;
	int mTrackingStartPosition;
	/**
	 * Day count previewed while the divider is dragged; it is compared with mNumDays when the drag
	 * ends.
	 */
	int mTrackingNumDays;
	boolean mLandscape;
	Paint mTrackingDaySeparatorPaint;
	ThemePrefs mTheme;
	int mBaseDay;
	DayListView[] mDays;
	Rect[] mDayRects;
	
	/**
	 * Width in landscape, height in portrait, divided by the count with integer division, for
	 * example 900 / 7 = 128.
	 */
	private int getFirstDayEndPositionForDays(int numDays) {
		int s = mLandscape ? getMeasuredWidth() : getMeasuredHeight();
		return s / numDays;
	}
	
	/**
	 * The divider is vertical in landscape, where days sit side by side, and horizontal in
	 * portrait, where they stack.
	 */
	private void initTracking() {

		mDividerPosition = -1;

		mDivider = new DividerView(getContext(), mLandscape ? DividerView.Orientation.VERTICAL : DividerView.Orientation.HORIZONTAL, new DividerView.TrackingListener() {
			
			@Override
			public void trackingStart() {
				// Stops this touch from also paging the container, and records the starting
				// position and count that trackingContinue works from.
				disableSwipeOnThisTouch();
				mTrackingStartPosition = mDividerPosition;
				mTrackingNumDays = mNumDays;
			}
			
			@Override
			public void trackingFinish() {
				// On release the divider returns to the first-day end of the current count, and
				// the view mode changes only when the previewed count differs.
				mDividerPosition = getFirstDayEndPositionForDays(mNumDays);
				requestLayout();
				mTrackingView.invalidate();
			
				if (mNumDays != mTrackingNumDays)
					mParent.setViewMode(0, mTrackingNumDays);
			}
			
			@Override
			public void trackingContinue(int delta) {
				
				// Trace in portrait, 900 px high, starting at 450 with two days. A delta of +200
				// gives 650: that is below the 882 snap line, and no day is dropped or added. A
				// delta of +440 gives 890, which snaps to 900 and drops to one day. A delta of
				// -200 gives 250, which is clamped to 300; since 300 <= 300, a third day is added.
				mDividerPosition = mTrackingStartPosition + delta;
				
				int h = getFirstDayEndPositionForDays(1);
				if (mDividerPosition >= h * (1 - SNAP_RATIO))
					mDividerPosition = h;
				
				// Keeps the position between the three-day and one-day positions, so dragging can
				// preview only one to three days.
				if (mDividerPosition < getFirstDayEndPositionForDays(3))
					mDividerPosition = getFirstDayEndPositionForDays(3);
				else if (mDividerPosition > getFirstDayEndPositionForDays(1))
					mDividerPosition = h;
				
				// drop a day
				while (mTrackingNumDays > 1 && mDividerPosition >= getFirstDayEndPositionForDays(mTrackingNumDays - 1))
					mTrackingNumDays--;
				
				// add a day
				while (mTrackingNumDays < 7 && mDividerPosition <= getFirstDayEndPositionForDays(mTrackingNumDays + 1))
					mTrackingNumDays++;
				
				requestLayout();
				mTrackingView.invalidate();
			}
		});
		if (!mLandscape) {
			mDivider.setTriggerDrawable(R.drawable.divider_trigger_h_half, R.drawable.divider_trigger_over_h_half);
		}
		addView(mDivider);

		mTrackingDaySeparatorPaint = new Paint();
		mTrackingDaySeparatorPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
		mTrackingDaySeparatorPaint.setStrokeWidth(Utils.scale(mParent, 2.0f));
		
		mTrackingView = new View(mParent) {
			@Override
			protected void onDraw(Canvas c) {
				super.onDraw(c);
				if (mDivider.isTracking()) {
					
					// While dragging, draws separators every extent/count pixels. Example at 900
					// px with 3 days: lines at 300, 600 and 900.
					int p = getFirstDayEndPositionForDays(mTrackingNumDays);
					for (int i = 1; i <= mTrackingNumDays; i++) {
						if (mLandscape)
							c.drawLine(p, 0, p, getMeasuredHeight(), mTrackingDaySeparatorPaint);
						else
							c.drawLine(0, p, getMeasuredWidth(), p, mTrackingDaySeparatorPaint);
						p += getFirstDayEndPositionForDays(mTrackingNumDays);
					}
				}
			}
		};
		addView(mTrackingView);
	}
	
}
