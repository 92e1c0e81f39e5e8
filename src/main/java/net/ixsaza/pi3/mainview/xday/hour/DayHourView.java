package net.ixsaza.pi3.mainview.xday.hour;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.BaseTimedModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.xday.MainViewXDay;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * The hour grid of 1 to 7 days inside a vertical ScrollView: an hours column at the left and one
 * column per day, timed events and tasks drawn as blocks at their times, side by side where they
 * overlap. A pinch changes the hour height, a tap opens an item, a long press shows the item's
 * menu or the menu of the day and time under the finger.
 */
public class DayHourView extends View implements ScaleGestureDetector.OnScaleGestureListener {

	/** One block of a model on one day, in minutes of that day. */
	static class Item {
		BaseModel mModel;
		int mDayIndex;
		int mStart;
		int mEnd;
		int mColumn;
		int mColumns;
		Rect mRect = new Rect();
	}

	MainActivity mActivity;
	Prefs mPrefs;
	ThemePrefs mTheme;
	ScrollView mScrollParent;
	HScrollContainer mHScrollParent;
	/** Set by the container once a touch has moved, so its release is not a tap. */
	boolean mScrolling;
	/** Scroll position to apply after the next layout, or -1. */
	int mOnLayoutScroll;

	int mBaseDay;
	int mNumDays;
	int mHourHeight;
	int mHoursWidth;
	int mPadding;
	boolean mIs24;
	int mTimePos;
	boolean mMinItemHeight;
	boolean mTimeBar;
	ArrayList<BaseModel> mModels = new ArrayList<BaseModel>();
	ArrayList<Item> mItems = new ArrayList<Item>();

	Paint mPaint;
	TextPaint mTextPaint;
	String[] mHourLabels;

	GestureDetector mGestureDetector;
	int mScaleStartHeight;
	float mScaleStartSpan;
	float mScaleFocusMinute;
	float mScaleFocusOffset;

	public DayHourView(MainActivity parent, ScrollView scrollParent, int baseDay, int numDays) {
		super(parent);
		mActivity = parent;
		mPrefs = Prefs.getInstance(parent);
		mTheme = ThemePrefs.getInstance(parent);
		mScrollParent = scrollParent;
		mBaseDay = baseDay;
		mNumDays = numDays;
		mIs24 = DateFormat.is24HourFormat(parent);
		mTimePos = mPrefs.getInt(numDays == 1 ? "timePos1DayHour" : "timePosMultidayHour");
		mMinItemHeight = mPrefs.getBoolean("xdayHourMinHeight");
		mTimeBar = mPrefs.getBoolean("xdayTimeBar");
		mPadding = Utils.scale(parent, 2);

		mPaint = new Paint();
		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(mPrefs.applySize("fontDayHourP", Utils.scaleFloat(parent, 12)));

		mHourLabels = new String[24];
		float widest = 0;
		for (int h = 0; h < 24; h++) {
			mHourLabels[h] = UtilsDate.minutesToTimeString(mIs24, h * 60);
			widest = Math.max(widest, mTextPaint.measureText(mHourLabels[h]));
		}
		mHoursWidth = (int) Math.ceil(widest) + 4 * mPadding;

		mGestureDetector = new GestureDetector(parent, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				tapped(e);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				longPressed(e);
			}
		});

		init();
		// A scroll position left by the hour view this one replaces is taken over once.
		int scroll = mPrefs.getInt("appXDayHourScroll");
		if (scroll != Integer.MIN_VALUE) {
			mOnLayoutScroll = scroll;
			mPrefs.setInt("appXDayHourScroll", Integer.MIN_VALUE);
		}
	}

	/**
	 * Clears the models and takes the hour height from the settings again, as when the view is
	 * reused for another page.
	 */
	public void init() {
		mHourHeight = mPrefs.getInt("appXDayHourCell");
		// 0 means no height was stored yet.
		if (mHourHeight <= 0)
			mHourHeight = Utils.scale(getContext(), 50);
		mHourHeight = Math.min(mHourHeight, getMaxHourHeight());
		mModels.clear();
		mItems.clear();
		mOnLayoutScroll = -1;
		requestLayout();
		invalidate();
	}

	public void setHScrollParent(HScrollContainer parent) {
		mHScrollParent = parent;
	}

	public int getBaseDay() {
		return mBaseDay;
	}

	public void setBaseDay(int baseDay) {
		mBaseDay = baseDay;
		layoutItems();
		invalidate();
	}

	/** Keeps the timed models; all-day ones go to the all-day area. */
	public void setModels(ArrayList<BaseModel> models) {
		mModels.clear();
		for (BaseModel m : models) {
			if ((m instanceof ModelInstance || m instanceof ModelTask) && !m.drawAsAllDay())
				mModels.add(m);
		}
		layoutItems();
		invalidate();
	}

	/** Adds the models shown in the grid to out, each once. */
	public void getModels(ArrayList<BaseModel> out) {
		for (Item item : mItems) {
			if (!out.contains(item.mModel))
				out.add(item.mModel);
		}
	}

	public void refreshDisplay() {
		layoutItems();
		invalidate();
	}

	public int getHoursWidth() {
		return mHoursWidth;
	}

	public int hourToScrollPos(int hour) {
		return hour * mHourHeight;
	}

	public int computeDayLeftPosition(int dayIndex) {
		return computeDayLeftPositionForNumDays(dayIndex, mNumDays);
	}

	/**
	 * Left edge of day dayIndex when numDays days share the width right of the hours column;
	 * dayIndex numDays gives the right edge.
	 */
	public int computeDayLeftPositionForNumDays(int dayIndex, int numDays) {
		int width = getMeasuredWidth() != 0 ? getMeasuredWidth() : mScrollParent.getMeasuredWidth();
		int[] sizes = Utils.getSizeArray(width - mHoursWidth, numDays);
		int x = mHoursWidth;
		for (int i = 0; i < dayIndex && i < sizes.length; i++)
			x += sizes[i];
		return x;
	}

	// ============================================================
	// ITEM LAYOUT
	// ============================================================

	/**
	 * First day, start minute, last day and end minute of a timed model in device time. An end at
	 * midnight counts as minute 1440 of the day before.
	 */
	private int[] getSpan(BaseModel m) {
		int[] span;
		if (m instanceof ModelInstance) {
			ModelInstance e = (ModelInstance) m;
			if (mPrefs.getBoolean("calendarLocalTimezone")) {
				span = new int[] { e.startDay, e.startTime, e.endDay, e.endTime };
			} else {
				long start = e.getStartAbsoluteMillis(), end = e.getEndAbsoluteMillis();
				span = new int[] { UtilsDate.getJulianDay(start), UtilsDate.computeMinutes(start),
						UtilsDate.getJulianDay(end), UtilsDate.computeMinutes(end) };
			}
		} else {
			// A task without a start time is a block at its due time, and one without a due time
			// a block at its start time.
			ModelTask t = (ModelTask) m;
			boolean hasStart = t.mStartDate != 0 && t.mStartDateWithTime;
			boolean hasEnd = t.mEndDate != 0 && t.mEndDateWithTime;
			int startDay = hasStart ? t.mStartDay : t.mEndDay;
			int startMinute = hasStart ? t.getStartTime() : t.getEndTime();
			span = hasEnd ? new int[] { startDay, startMinute, t.mEndDay, t.getEndTime() }
					: new int[] { startDay, startMinute, startDay, startMinute };
		}
		if (span[3] == 0 && span[2] > span[0]) {
			span[2]--;
			span[3] = MainViewXDay.MINUTES_IN_DAY;
		}
		return span;
	}

	/**
	 * Places the models on the shown days and gives overlapping blocks their columns.
	 */
	private void layoutItems() {
		mItems.clear();
		// The shortest block is one line of text high when the setting asks for it, else a quarter
		// of an hour.
		int minMinutes = 15;
		if (mMinItemHeight && mHourHeight > 0)
			minMinutes = Math.max(minMinutes, (int) Math.ceil(mTextPaint.getFontSpacing() * 60 / mHourHeight));
		for (int i = 0; i < mNumDays; i++) {
			int day = mBaseDay + i;
			ArrayList<Item> dayItems = new ArrayList<Item>();
			for (BaseModel m : mModels) {
				int[] span = getSpan(m);
				if (day < span[0] || day > span[2])
					continue;
				Item item = new Item();
				item.mModel = m;
				item.mDayIndex = i;
				item.mStart = day > span[0] ? 0 : span[1];
				item.mEnd = day < span[2] ? MainViewXDay.MINUTES_IN_DAY : span[3];
				if (item.mEnd - item.mStart < minMinutes)
					item.mEnd = Math.min(MainViewXDay.MINUTES_IN_DAY, item.mStart + minMinutes);
				if (item.mEnd - item.mStart < minMinutes)
					item.mStart = item.mEnd - minMinutes;
				dayItems.add(item);
			}
			Collections.sort(dayItems, new Comparator<Item>() {
				@Override
				public int compare(Item a, Item b) {
					return a.mStart != b.mStart ? a.mStart - b.mStart : b.mEnd - a.mEnd;
				}
			});
			// Each block takes the first column free at its start; a group of blocks that overlap
			// one another shares the width between its columns.
			ArrayList<Integer> columnEnds = new ArrayList<Integer>();
			ArrayList<Item> group = new ArrayList<Item>();
			int groupEnd = 0;
			for (Item item : dayItems) {
				if (item.mStart >= groupEnd) {
					endGroup(group, columnEnds.size());
					columnEnds.clear();
				}
				int column = 0;
				while (column < columnEnds.size() && columnEnds.get(column) > item.mStart)
					column++;
				if (column == columnEnds.size())
					columnEnds.add(item.mEnd);
				else
					columnEnds.set(column, item.mEnd);
				item.mColumn = column;
				group.add(item);
				groupEnd = Math.max(groupEnd, item.mEnd);
			}
			endGroup(group, columnEnds.size());
			mItems.addAll(dayItems);
		}
		computeRects();
	}

	private void endGroup(ArrayList<Item> group, int columns) {
		for (Item item : group)
			item.mColumns = columns;
		group.clear();
	}

	private void computeRects() {
		for (Item item : mItems) {
			int left = computeDayLeftPosition(item.mDayIndex);
			int width = computeDayLeftPosition(item.mDayIndex + 1) - left;
			item.mRect.set(left + width * item.mColumn / item.mColumns + 1,
					item.mStart * mHourHeight / 60 + 1,
					left + width * (item.mColumn + 1) / item.mColumns - 1,
					item.mEnd * mHourHeight / 60 - 1);
		}
	}

	// ============================================================
	// MEASURE, LAYOUT AND DRAW
	// ============================================================

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHourHeight * 24);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		computeRects();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mOnLayoutScroll >= 0) {
			final int scroll = mOnLayoutScroll;
			mOnLayoutScroll = -1;
			// Posted, so it also wins over the first scroll to the current hour.
			post(new Runnable() {
				@Override
				public void run() {
					mScrollParent.scrollTo(0, scroll);
				}
			});
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int today = UtilsDate.getTodayJulianDay();

		// hours column and day backgrounds
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_NH_BG));
		c.drawRect(0, 0, mHoursWidth, height, mPaint);
		for (int i = 0; i < mNumDays; i++) {
			mPaint.setColor(Utils.getDayColor(getContext(), mBaseDay + i, today));
			c.drawRect(computeDayLeftPosition(i), 0, computeDayLeftPosition(i + 1), height, mPaint);
		}

		// hour lines and labels
		mPaint.setStrokeWidth(0);
		mPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_HOUR_SEPARATORS));
		mTextPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_NH_TEXT));
		mTextPaint.setTextAlign(Paint.Align.RIGHT);
		for (int h = 0; h < 24; h++) {
			int y = h * mHourHeight;
			if (h > 0)
				c.drawLine(0, y, width, y, mPaint);
			c.drawText(mHourLabels[h], mHoursWidth - 2 * mPadding, y + mTextPaint.getTextSize() + mPadding, mTextPaint);
		}

		// day separators
		mPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_VERTICAL_SEPARATORS));
		for (int i = 0; i < mNumDays; i++) {
			int x = computeDayLeftPosition(i);
			c.drawLine(x, 0, x, height, mPaint);
		}

		// items
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		boolean multiselect = mActivity.isMultiselect();
		for (Item item : mItems)
			drawItem(c, item, multiselect && mActivity.isMultiselected(item.mModel));

		// time bar across today
		int todayIndex = today - mBaseDay;
		if (mTimeBar && todayIndex >= 0 && todayIndex < mNumDays) {
			Time now = new Time();
			now.setToNow();
			int y = (now.hour * 60 + now.minute) * mHourHeight / 60;
			mPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_BG_TIME_BAR));
			mPaint.setStrokeWidth(Utils.scale(getContext(), 2));
			c.drawLine(computeDayLeftPosition(todayIndex), y, computeDayLeftPosition(todayIndex + 1), y, mPaint);
			mPaint.setStrokeWidth(0);
		}
	}

	private void drawItem(Canvas c, Item item, boolean marked) {
		BaseTimedModel m = (BaseTimedModel) item.mModel;
		int color = m.getColor();
		// Completed tasks are drawn faded.
		if (m instanceof ModelTask && ((ModelTask) m).isCompleted())
			color &= 0x60FFFFFF;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(color);
		c.drawRect(item.mRect, mPaint);
		if (marked) {
			mPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_MARKED) & 0xA0FFFFFF);
			c.drawRect(item.mRect, mPaint);
		}

		StringBuilder text = new StringBuilder();
		// Setting 1 shows the start time, 2 the start and end times.
		if (mTimePos != 0) {
			int[] span = getSpan(item.mModel);
			int day = mBaseDay + item.mDayIndex;
			text.append(UtilsDate.minutesToTimeString(mIs24, day > span[0] ? 0 : span[1]));
			if (mTimePos == 2)
				text.append("-").append(UtilsDate.minutesToTimeString(mIs24, day < span[2] ? MainViewXDay.MINUTES_IN_DAY : span[3]));
			text.append(" ");
		}
		text.append(m.getDisplayTitle(getContext()));
		int textWidth = item.mRect.width() - 2 * mPadding;
		if (textWidth <= 0)
			return;
		mTextPaint.setColor(Utils.getContrastColor(color | 0xFF000000));
		StaticLayout layout = new StaticLayout(text, mTextPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		c.save();
		c.clipRect(item.mRect);
		c.translate(item.mRect.left + mPadding, item.mRect.top + mPadding);
		layout.draw(c);
		c.restore();
	}

	// ============================================================
	// TOUCH
	// ============================================================

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/** The topmost block under the point, or null. */
	private Item itemAt(int x, int y) {
		for (int i = mItems.size() - 1; i >= 0; i--) {
			if (mItems.get(i).mRect.contains(x, y))
				return mItems.get(i);
		}
		return null;
	}

	private void tapped(MotionEvent e) {
		if (mScrolling)
			return;
		Item item = itemAt((int) e.getX(), (int) e.getY());
		if (item != null) {
			playSoundEffect(0);
			mActivity.openModel(item.mModel);
		}
	}

	private void longPressed(MotionEvent e) {
		if (mScrolling)
			return;
		// The menu's touch must not turn into a page swipe.
		if (mHScrollParent != null)
			mHScrollParent.disableSwipeOnThisTouch();
		int x = (int) e.getX(), y = (int) e.getY();
		Item item = itemAt(x, y);
		if (item != null) {
			ActionMenu.showMainViewContextMenu(mActivity, this, x, y, item.mModel);
			return;
		}
		if (x < mHoursWidth)
			return;
		int dayIndex = 0;
		while (dayIndex < mNumDays - 1 && x >= computeDayLeftPosition(dayIndex + 1))
			dayIndex++;
		// The time under the finger, down to the half hour.
		int minutes = Math.max(0, Math.min(1410, y * 60 / mHourHeight / 30 * 30));
		Time time = new Time();
		UtilsDate.jdToTime(mBaseDay + dayIndex, time);
		time.hour = minutes / 60;
		time.minute = minutes % 60;
		ActionMenu.showDayContextMenu(mActivity, this, new Point(x, y), time.normalize(true), true, -1);
	}

	// ============================================================
	// PINCH
	// ============================================================

	/** The hour height at which the 24 hours just fill the scroll view. */
	private int getMinHourHeight() {
		return Math.max(Utils.scale(getContext(), 10), (mScrollParent.getHeight() + 23) / 24);
	}

	private int getMaxHourHeight() {
		return Utils.scale(getContext(), 200);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mScaleStartHeight = mHourHeight;
		mScaleStartSpan = Math.max(Utils.scale(getContext(), 20), Math.abs(detector.getCurrentSpanY()));
		// The focus is given in the container's coordinates; the minute under it stays in place.
		int[] container = new int[2], scroll = new int[2];
		if (mHScrollParent != null)
			mHScrollParent.getLocationInWindow(container);
		mScrollParent.getLocationInWindow(scroll);
		mScaleFocusOffset = detector.getFocusY() - (scroll[1] - container[1]);
		mScaleFocusMinute = (mScrollParent.getScrollY() + mScaleFocusOffset) * 60 / mHourHeight;
		if (mHScrollParent != null)
			mHScrollParent.disableSwipeOnThisTouch();
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float span = Math.max(Utils.scale(getContext(), 20), Math.abs(detector.getCurrentSpanY()));
		int height = (int) (mScaleStartHeight * span / mScaleStartSpan);
		height = Math.max(getMinHourHeight(), Math.min(getMaxHourHeight(), height));
		if (height != mHourHeight) {
			mHourHeight = height;
			mOnLayoutScroll = Math.max(0, (int) (mScaleFocusMinute * mHourHeight / 60 - mScaleFocusOffset));
			layoutItems();
			requestLayout();
			invalidate();
		}
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		mPrefs.setInt("appXDayHourCell", mHourHeight);
	}
}
