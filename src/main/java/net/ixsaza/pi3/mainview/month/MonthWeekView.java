/*
 * Draws one row of a month grid: seven day cells with their date labels and stacked item bars,
 * plus an optional week-number column, or, in header mode, a row of weekday names. init turns a
 * week number into seven Time objects aligned to the configured first day of week, caches labels
 * and per-cell background colors, and marks the selected day. initModels then copies each day's
 * events, tasks and notes out of grid-wide lists. onSizeChanged splits the width into cell
 * rectangles. onDraw paints cells, lays out items slot by slot, widens bars of items repeated on
 * following days (reserving their slot in mBusyPositions), and finally draws separators. init must
 * run before initModels and drawing, because both read mDayTimes and mFirstJulianDay.
 */
package net.ixsaza.pi3.mainview.month;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.ModelComparators;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

public class MonthWeekView extends View implements MonthListViewItem {

	public static final int DAYS_IN_WEEK = 7;
	
	/**
	 * Owning adapter; initModels reads its preferences to decide whether tasks and notes are
	 * shown.
	 */
	MonthListAdapter mAdapter;

	boolean mIs24;
	SpannableStringBuilder mBuffer;
	Prefs mPrefs;
	ThemePrefs mTheme;
	
	int mHeight;
	float TEXT_SIZE;
	float MINI_TEXT_SIZE;
	int WEEK_NUMBER_WIDTH;
	int GRID_STROKE_WIDTH;
	int START_TIME_THRESHOLD;
	int END_TIME_THRESHOLD;
	
	Paint mMiniTextPaint;
	Paint mTextPaint;
	Paint mDrawPaint;

	/**
	 * Cell bounds, built only in onSizeChanged; onDraw, getDatePoint and the hit-test methods
	 * dereference them, so they need a layout pass first.
	 */
	private Rect[] mDayRects;
	/**
	 * One Time per cell, index 0 being the configured first day of week; init replaces every entry
	 * on each call.
	 */
	private Time[] mDayTimes;
	
	private String[] mWeekdays;
	boolean mHeaderMode;
	/**
	 * Cell indexes of a swiped range within this row, or -1 when none; setSwipedCells fills them
	 * in and init resets them.
	 */
	int mSwipedFrom;
	int mSwipedTo;
	private int[] mDayLabelWidths;
	
	Rect mHeaderRect;
	private String[] mDayLabels;
	private int[] mDayColors;
	
	/**
	 * For each cell, the slot indexes already taken by a bar that started in an earlier cell and
	 * was widened across this one; onDraw clears and rebuilds them on every frame.
	 */
	private ArrayList<ArrayList<Integer>> mBusyPositions;
	
	Rect mEventRect;
	/**
	 * Models to draw per cell; a null list means the day is outside the loaded range, and the
	 * multi-day extension in onDraw stops at such a cell.
	 */
	private ArrayList<BaseModel>[] mDayEvents;

	int mFirstDayOfWeek;
	/**
	 * Julian day of cell 0; cell i always corresponds to mFirstJulianDay + i.
	 */
	int mFirstJulianDay;
	int mSelectedDateIndex;
	

	
	/**
	 * Single-character prefix drawn before note titles.
	 */
	private static final String msNote;

	/**
	 * Single-character prefix drawn before task titles.
	 */
	private static final String msDot;
	
	static {
		msNote = new String(new char[] { (char) 0x25A1 });
		
		char[] dot = {0x00b7};
		msDot = new String(dot);
	}

	/**
	 * Month that draws at full alpha; cells of other months are drawn through a half-alpha mask in
	 * onDraw.
	 */
	int mHighlightedMonth;
	/**
	 * Index of today's cell, or -1 when today is not in this row.
	 */
	int mTodayIndex;

	/**
	 * Zero hides start times; 1 is passed as true to minutesToTimeString, other non-zero values as
	 * false.
	 */
	int mShowTime;
	boolean mShowWeekNumber;

	int mColorNhBg;
	int mColorNhText;
	int mColorNhSeparators;
	int mColorSeparators;
	int mColorText;
	
	/**
	 * True when the "OverdueColor" preference is 0: overdue tasks then get a background fill
	 * instead of a colored text.
	 */
	boolean mOverdueBg;
	int mOverdueColor;
	

	
	@Override
	public int getTodayIndex() {
		return mTodayIndex;
	}
	
	
	@Override
	public MonthWeekView getTodayWeek() {
		// Returns this row only when it contains today, so callers can use a null check.
		return mTodayIndex == -1 ? null : this;
	}
	
	
	public MonthWeekView(Context ctx, MonthListAdapter adapter) {
		super(ctx);
		
		mAdapter = adapter;
		
		mIs24 = DateFormat.is24HourFormat(ctx);
		
		mBuffer = new SpannableStringBuilder();
		
		mPrefs = Prefs.getInstance(ctx);
				
		mTheme = ThemePrefs.getInstance(ctx);
		
		mShowTime = mPrefs.getInt("MonthGridShowTime1");
		mShowWeekNumber = mPrefs.getBoolean("MonthGridShowWeekNumber");
		
		ThemePrefs theme = ThemePrefs.getInstance(ctx);
		
		mColorNhBg = theme.getColor(ThemePrefs.COLOR_NH_BG);
		mColorNhText = theme.getColor(ThemePrefs.COLOR_NH_TEXT);
		mColorNhSeparators = theme.getColor(ThemePrefs.COLOR_NH_SEPARATORS);
		
		mColorSeparators = theme.getColor(ThemePrefs.COLOR_SEPARATORS);
		mColorText = theme.getColor(ThemePrefs.COLOR_TEXT);
		
		mOverdueBg = Prefs.getInstance(ctx).getInt("OverdueColor") == 0;
		mOverdueColor = theme.getColor(mOverdueBg ? ThemePrefs.COLOR_BG_OVERDUE : ThemePrefs.COLOR_TEXT_OVERDUE);
		
		// Tablets get larger base sizes, and both sizes are then scaled by the same font
		// preference.
		TEXT_SIZE = Utils.scaleFloat(ctx, Utils.isTablet(ctx) ? 14 : 12);
		MINI_TEXT_SIZE = Utils.scaleFloat(ctx, Utils.isTablet(ctx) ? 12 : 9);
		TEXT_SIZE = mPrefs.applySize("fontMonthGridP", TEXT_SIZE);
		MINI_TEXT_SIZE = mPrefs.applySize("fontMonthGridP", MINI_TEXT_SIZE);
		
		WEEK_NUMBER_WIDTH = Utils.scale(ctx, 20);
		GRID_STROKE_WIDTH = Utils.scale(ctx, 2f);
		START_TIME_THRESHOLD = Utils.scale(ctx, 70f);
		END_TIME_THRESHOLD = Utils.scale(ctx, 200f);
		
		mHeaderMode = false;
		
		mSwipedFrom = -1;
		mSwipedTo = -1;
		
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(TEXT_SIZE);
		
		mMiniTextPaint = new Paint();
		mMiniTextPaint.setAntiAlias(true);
		mMiniTextPaint.setTextSize(MINI_TEXT_SIZE);
		mMiniTextPaint.setTextAlign(Paint.Align.LEFT);
		
		mDrawPaint = new Paint();
		mDrawPaint.setStyle(Paint.Style.FILL);
		
		mFirstDayOfWeek = UtilsDate.getFirstDayOfWeek(ctx);
		mDayRects = new Rect[DAYS_IN_WEEK];
		mDayTimes = new Time[DAYS_IN_WEEK];
		mDayLabels = new String[DAYS_IN_WEEK];
		mDayLabelWidths = new int[DAYS_IN_WEEK];	
		mDayColors = new int[DAYS_IN_WEEK];
		// Generic array creation; each entry starts as null until initModels fills it.
		mDayEvents = new ArrayList[DAYS_IN_WEEK];
		
		mBusyPositions = new ArrayList<>();
		for (int i=0; i<DAYS_IN_WEEK; i++) {
			mBusyPositions.add(new ArrayList<>());
		}
		
		mHeaderRect = new Rect();
		// The header area starts slightly above the view top and is 1.1 times the text size tall.
		mHeaderRect.top = Utils.scale(ctx, -2);
		mHeaderRect.bottom = (int) (mTextPaint.getTextSize() * 1.1f);
		
		mEventRect = new Rect();
	}

	
	/**
	 * Switches the row to weekday-name mode with a fixed height of 1.3 times the text size;
	 * onSizeChanged and onMeasure then use that height.
	 */
	public void initHeaderMode() {
		
		mHeaderMode = true;
		
		mHeight = (int) (TEXT_SIZE * 1.3f);
		
		mWeekdays = new String[mDayRects.length];
		// Walks seven weekday values from the first day of week and wraps with modulo 7. Example:
		// first day 1 gives values 1..7, where 7 maps to 0, so the last label is WEEKDAY_3[0].
		for (int d = mFirstDayOfWeek; d < mFirstDayOfWeek + DAYS_IN_WEEK; d++) {
			mWeekdays[d - mFirstDayOfWeek] = UtilsDate.WEEKDAY_3[d % DAYS_IN_WEEK];
		}

	}
	
	
	
	@Override
	public void init(int aWeekNumber, int aHeight, int aSelectedDay, int aTargetMonth) {

		mSwipedFrom = -1;
		mSwipedTo = -1;

		mHeight = aHeight;

		// The julian day returned for the week number is then moved back onto the configured first
		// day of week.
		mFirstJulianDay = UtilsDate.getJulianMondayFromWeeksSinceFirstDay(aWeekNumber);

		Time time = new Time();
		UtilsDate.jdToTime(mFirstJulianDay, time);

		// shift back to the configured first day of week
		if (time.weekDay != mFirstDayOfWeek) {
			// Days to step back. Example: weekDay 1 with first day 0 gives offset 1; weekDay 0
			// with first day 1 gives -1, wrapped to 6, so the row starts six days earlier.
			int offset = time.weekDay - mFirstDayOfWeek;
			if (offset < 0) {
				offset += DAYS_IN_WEEK;
			}
			time.monthDay -= offset;
			mFirstJulianDay -= offset;
			time.normalize(true);
		}

		Time today = new Time();
		today.setToNow();

		mTodayIndex = -1;
		mSelectedDateIndex = -1;

		// First pass: drops stale models so nothing is drawn before initModels, copies a Time per
		// cell, finds today by year and yearDay, and caches label text and widths for onDraw and
		// getDatePoint.
		for (int i=0; i<mDayTimes.length; i++) { // first pass
			mDayEvents[i] = null;
			mDayTimes[i] = new Time(time);

			if (mTodayIndex == -1 && time.year == today.year && time.yearDay == today.yearDay) {
				mTodayIndex = i;
			}

			mDayLabels[i] = Integer.toString(time.monthDay); // cache date labels
			mDayLabelWidths[i] = (int) Math.ceil(mTextPaint.measureText(mDayLabels[i])) ; // & their widths

			time.monthDay++;
			time.normalize(true);
		}

		mHighlightedMonth = aTargetMonth;

		// set cell colors
		ThemePrefs theme = ThemePrefs.getInstance(getContext());

		// Second pass: today's color takes precedence, otherwise non-working days get the holiday
		// color and working days the work color; cells outside the target month use the dark
		// variant.
		for (int i=0; i<mDayTimes.length; i++) { 
			time = mDayTimes[i];

			boolean isTargetMonth = mHighlightedMonth == time.month;

			int fill = 0;
			
			if (mTodayIndex == i) {
				fill = theme.getColor(isTargetMonth ? ThemePrefs.COLOR_BG_TODAY : ThemePrefs.COLOR_BG_TODAY_DARK);
			}
			else {
				if (!UtilsDate.isWorking(getContext(), time.weekDay)) {
					fill = theme.getColor(isTargetMonth ? ThemePrefs.COLOR_BG_HOLIDAY : ThemePrefs.COLOR_BG_HOLIDAY_DARK);
				}
				else {
					fill = theme.getColor(isTargetMonth ? ThemePrefs.COLOR_BG_WORK : ThemePrefs.COLOR_BG_WORK_DARK);
				}
			}

			mDayColors[i] = fill; 
		}

		// Must follow the color pass, since the selected cell's color replaces the one set there.
		setSelectedDate(aSelectedDay); // renders as well

		invalidate();
	}	


	/**
	 * aEventLists holds one list per grid day counted from aGridStartJdNumber. Example: grid start
	 * 100 and a row starting at 107 reads lists 7..13; indexes outside the list leave the cell's
	 * entry as init set it (null).
	 */
	@Override
	public void initModels(final int aGridStartJdNumber, final ArrayList<ArrayList<BaseModel>> aEventLists) {
		
		int aStartIndex = mFirstJulianDay - aGridStartJdNumber;

		boolean showTasks = mAdapter.mPrefs.getBoolean("MonthGridShowTasks");
		boolean showNotes = mAdapter.mPrefs.getBoolean("noteMonthGrid");
		
		for (int i=0; i<DAYS_IN_WEEK; i++, aStartIndex++) {

			if (aStartIndex >= 0 && aStartIndex < aEventLists.size()) {

				mDayEvents[i] = new ArrayList<>();
					
				for (BaseModel m : aEventLists.get(aStartIndex)) {
						
					// Events are always kept; tasks and notes only when their preference is on.
					if (m instanceof ModelInstance) {
						mDayEvents[i].add(m);
					}
					else if (m instanceof ModelTask && showTasks) {
						mDayEvents[i].add(m);
					}
					else if (m instanceof ModelNote && showNotes) {
						mDayEvents[i].add(m);
					}
				}

				Collections.sort(mDayEvents[i], ModelComparators.eventTaskComparator(getContext()));
			}
		}
	}



	/**
	 * Colors the swiped cells of this row. Indexes are found by year and yearDay, swapped so that
	 * from is not greater than to, and cells are colored only when aFrom lies in this row and both
	 * ends are found here. Colors overwritten here are recomputed by the next init.
	 */
	@Override
	public void setSwipedCells(final Time aFrom, final Time aTo) {
		mSwipedFrom = -1;
		mSwipedTo = -1;

		int selectedColor = ThemePrefs.getInstance(getContext()).getColor(ThemePrefs.COLOR_MARKED_PROGRESS);

		if (Time.compare(aFrom, mDayTimes[0])>=0 && Time.compare(aFrom, mDayTimes[mDayTimes.length-1])<=0) {

			for (int i=0; i<mDayTimes.length; i++) {

				if (aFrom.year == mDayTimes[i].year && aFrom.yearDay == mDayTimes[i].yearDay) {
					mSwipedFrom = i;
				}

				if (aTo.year == mDayTimes[i].year && aTo.yearDay == mDayTimes[i].yearDay) {
					mSwipedTo = i;
				}
			}

			if (mSwipedFrom > mSwipedTo) {
				int tmp = mSwipedFrom;
				mSwipedFrom = mSwipedTo;
				mSwipedTo = tmp;
			}

			// color cells

			if (mSwipedFrom != -1 && mSwipedTo != -1) {
				for (int i=mSwipedFrom; i<=mSwipedTo; i++) {
					mDayColors[i] = selectedColor;
				}
			}
		}

	}


	@Override
	public long getFirstDay() {
		return mDayTimes[0].toMillis(true);
	}


	@Override
	public int getFirstJulianDay() {
		return mFirstJulianDay;
	}	
	

	@Override
	public Time getFirstTime(int aDayWidth) { 
		return mDayTimes[0];
	}


	@Override
	public Time getLastTime(int aDayWidth) {
		return mDayTimes[mDayTimes.length-1];
	}


	@Override
	public int getFirstMonth() {
		return mDayTimes[0].month;
	}
	
	
	@Override
	public int getLastMonth() {
		return mDayTimes[mDayTimes.length-1].month;
	}	
	
	
	
	/**
	 * Finds the cell matching the julian day and paints it with the marked color; if the day is
	 * not in this row, the index stays -1 and no color changes.
	 */
	private void setSelectedDate(int aJulianDay) {
		
		mSelectedDateIndex = -1;
		
		Time time = new Time();
		UtilsDate.jdToTime(aJulianDay, time);
		time.normalize(true);
		
		int fill = ThemePrefs.getInstance(getContext()).getColor(ThemePrefs.COLOR_MARKED);
		
		for (int i=0; i<mDayTimes.length; i++) {
			if (time.year == mDayTimes[i].year && time.yearDay == mDayTimes[i].yearDay) {
				mSelectedDateIndex = i;
				mDayColors[i] = fill;
				break;
			}
		}
		
		invalidate();
	}
	
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width follows the parent; height is always mHeight, whatever the spec requests.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, mHeight);
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		int width = w;
		int left = 0;
		
		// The week-number column takes a fixed strip at the left, and the seven cells share the
		// rest.
		if (mShowWeekNumber) {
			width -= WEEK_NUMBER_WIDTH;
			left += WEEK_NUMBER_WIDTH;
		}
		
		// getSizeArray supplies the seven cell widths that are placed left to right; the rects use
		// mHeight rather than h.
		int[] vals = Utils.getSizeArray(width, mDayRects.length);

		for (int i=0; i<mDayRects.length; left += vals[i], i++) {
			mDayRects[i] = new Rect(left, 0, left + vals[i], mHeight);
		}
	}


	@Override
	protected void onDraw(Canvas c) {
		
		if (mHeaderMode) {
			
			// draw day headers in new header format 

			mDrawPaint.setColor(mColorNhBg);

			c.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mDrawPaint);

			mTextPaint.setColor(mColorNhText);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			// Baseline centered in the row and raised by an eighth of the text size. Example:
			// height 26 and text size 20 give 23 - 2 = 21.
			int ypos = (int) ((mHeight + TEXT_SIZE)/2f) - ((int)TEXT_SIZE >> 3);

			for (int i=0; i<mDayRects.length; i++) {

				int color = 0;
				
				if (!UtilsDate.isWorking(getContext(), (mFirstDayOfWeek + i) % DAYS_IN_WEEK)) {
					color = mTheme.getColor(ThemePrefs.COLOR_HEADER_HOLIDAY);
				}
				else {
					color = mTheme.getColor(ThemePrefs.COLOR_HEADER_WORK);
				}
				
				mDrawPaint.setColor(color);
				
				c.drawRect(mDayRects[i], mDrawPaint);
				
				// Label color is derived from the cell color so the name stays readable on either
				// fill.
				mTextPaint.setColor(Utils.getContrastColor(color));
				c.drawText(mWeekdays[i], mDayRects[i].centerX(), ypos, mTextPaint);
			}

			// draw separators

			float[] separatorsPts = new float[4 * (mDayRects.length-1)];

			int lcount = 0;

			for (int i=0; i< mDayRects.length-1; i++) {
				Rect r = mDayRects[i];
				separatorsPts[lcount++] = mDayRects[i].right;
				separatorsPts[lcount++] = r.top;
				separatorsPts[lcount++] = mDayRects[i].right;
				separatorsPts[lcount++] = r.bottom;
			}

			mDrawPaint.setColor(mColorNhSeparators);

			c.drawLines(separatorsPts, mDrawPaint);

			return;
		}
		else {

			Context context = getContext();

			// draw cells

			for (int i=0; i<mDayTimes.length; i++) {
				mDrawPaint.setColor(mDayColors[i]);
				c.drawRect(mDayRects[i], mDrawPaint);
			}

			int jdToday = UtilsDate.getTodayJulianDay();

			// week number

			if (mShowWeekNumber) {
				mDrawPaint.setColor(mColorNhBg);
				c.drawRect(0.5f, 0.5f, mDayRects[0].left, mHeight, mDrawPaint);
				mTextPaint.setColor(mColorNhText);
				mTextPaint.setTextAlign(Paint.Align.CENTER);
				// Week number of the third cell, centered in the week-number column, whose width
				// equals the left edge of cell 0.
				c.drawText(Integer.toString(mDayTimes[2].getWeekNumber()), mDayRects[0].left / 2, (mHeight + TEXT_SIZE)/2f, mTextPaint);
			}

			// events 
			
			// purpose data models mDayEvents to cells and draw
			
			mTextPaint.setColor(mColorText);
			mTextPaint.setTextAlign(Paint.Align.RIGHT);

			// Slots are recomputed on each frame, because the bar widths depend on the current
			// models.
			for (ArrayList<Integer> l : mBusyPositions) {
				l.clear();
			}

			for (int i=0; i<mDayRects.length; i++) {
				
				// Full alpha for the highlighted month, half alpha for other months; ANDed into
				// the text and fill colors below.
				int mask = mDayTimes[i].month == mHighlightedMonth ? 0xFFFFFFFF : 0x80FFFFFF;
				
				Rect cellRect = mDayRects[i];
								
				if (mDayEvents[i] != null) {
					
					// Layout from the mini text size. Example: 12 gives padding strip (12+7)>>3 =
					// 2, left inset 4, line height 12 and gap 1, so each slot advances 12 + 1 + 3
					// = 16 pixels.
					final int smallestTextSize = (int) Math.ceil(mMiniTextPaint.getTextSize());
					int textBordersPadding = (smallestTextSize + (1+6)) >> 3;
					
					int label2rightBrd = smallestTextSize / 3;
					int left = cellRect.left + label2rightBrd;
					
					// The first slot starts below the date label.
					int top = cellRect.top + (int) mTextPaint.getTextSize() + textBordersPadding; 
					
					final int step = 1;
					int height = smallestTextSize;
					int bottom = height + 3;
					int padding = height/8;
					
					mEventRect.left = cellRect.left + step;
					
					int evtIndex = 0;

					for (BaseModel m : mDayEvents[i]) {

						// A null entry still uses up a slot, leaving an empty line.
						if (m == null) {
							evtIndex++;
							top += bottom + padding;
							continue;
						}

						// Skips slots held by bars that were widened into this cell from an
						// earlier day.
						while (mBusyPositions.get(i).contains(evtIndex)) { 
							evtIndex++;
							top += bottom + padding;
						}

						mEventRect.right = cellRect.right - step;

						// An item also listed for the previous day was already drawn as part of
						// that day's bar, so it is skipped here, unless it is a task whose range
						// does not cover this day.
						if (i > 0 && mDayEvents[i-1] != null) {

							boolean passOneCell = true;
							
							// skip tasks
							boolean taskOutOfRange = checkTaskRange(m, i);
							
							if (!taskOutOfRange) {
								for (int j=0; j<mDayEvents[i-1].size(); j++) {
									BaseModel n = mDayEvents[i-1].get(j);
									if (m.equals(n)) {
										passOneCell = false;
										break;
									}
								}
							}
							
							if (!passOneCell) continue;
						}

						// extend for multi-day events

						boolean busy = false;

						// Widens the bar across each following cell that holds an equal model
						// inside the task range and reserves the same slot there. Example: an
						// event on cells 2, 3 and 4 is drawn once from cell 2, three cells wide,
						// with its slot reserved in cells 3 and 4.
						for (int k=i+1; k<mDayRects.length; k++) {

							if (mDayEvents[k] == null) break; // end of grid

							boolean eventIsBusy = false;

							for (int j=0; j<mDayEvents[k].size(); j++) {

								BaseModel n = mDayEvents[k].get(j);

								if (!m.equals(n)) continue;

								
								// skip tasks
								boolean taskOutOfRange = checkTaskRange(m, k);
								
								if (!taskOutOfRange) {
									busy = true;
									mEventRect.right += mDayRects[k].width();
									mBusyPositions.get(k).add(evtIndex);
									eventIsBusy = true;
								}
								
								break;
							}

							if (!eventIsBusy) {
								break;
							}
						}

						evtIndex++;
						
						int start = 0;
						int color = 0;
						int transparency = 0xFFFFFFFF;
						CharSequence title = null;
						boolean refDate = false;
						int displayType = 0;
						boolean overdue = false;

						int startDay;

						if (m instanceof ModelInstance) {
							ModelInstance event = (ModelInstance) m;
							startDay = event.startDay;
							start = event.startTime;
							color = event.getColor();
							title = event.title;
							refDate = event.allDay;
							displayType = mPrefs.getInt(event.allDay ? "EventDayColor" : "EventRegColor");
						}

						else if (m instanceof ModelTask) {
							ModelTask task = (ModelTask) m;
							startDay = task.getStartDay();
							start = task.getStartTime();
							color = task.getColor();
							// Completed tasks are drawn with reduced alpha, through the
							// transparency mask.
							transparency = task.isCompleted() ? 0x60FFFFFF: 0xFFFFFFFF;
							title = msDot + task.getTitle();
							refDate = task.drawAsAllDay();
							displayType = mPrefs.getInt(refDate ? "TaskDayColor" : "TaskRegColor");
							overdue = task.isOverdue(jdToday);
						}

						else if (m instanceof ModelNote) {
							ModelNote note = (ModelNote) m;
							startDay = note.getPinDay();
							start = 0;
							color = note.getColor();
							title = msNote + note.getTitle();
							refDate = note.drawAsAllDay();
							displayType = mPrefs.getInt("NoteColor");
						}

						else {
							continue;
						}


						// top moves to the text baseline; the rect spans the line plus the 3-pixel
						// gap and padding.
						mEventRect.top = top + step;
						top += height;
						mEventRect.bottom = top + 3 + padding;

						mBuffer.clear();
						mBuffer.clearSpans();

						
						// get text color and determine if this event color is accessible

						int textColor = (overdue && !mOverdueBg) ? mOverdueColor : mColorText;
						
						// Color-bar mode: a thin strip in the item color at the left, with the
						// text shifted right by the strip width. Widened bars get a faint shade,
						// and no time is printed in this mode.
						if (displayType == 2) { // color bar
							
							if (busy) {
								// shade this rect 
								mDrawPaint.setColor(0x10FFFFFF & textColor);
								c.drawRect(mEventRect.left, mEventRect.top, mEventRect.right, mEventRect.bottom, mDrawPaint);
							}
							else if (overdue && mOverdueBg) {
								mDrawPaint.setColor(mOverdueColor);
								c.drawRect(mEventRect, mDrawPaint);
							}

							mMiniTextPaint.setColor(textColor & transparency & mask);
							mDrawPaint.setColor(color & mask);
							c.drawRect(mEventRect.left, mEventRect.top, mEventRect.left + textBordersPadding, mEventRect.bottom, mDrawPaint);
							left += textBordersPadding;
						}
						else {
						
							// compute text color based on cell color and display type (solid or not)
							
							int textContrastColor;
							// Colored-text mode derives the text color from the item color against
							// the cell fill; solid mode picks a color readable on the item color.
							if (displayType == 1) { 
								textContrastColor = Utils.makeColorContrast(mDayColors[i], color);
							}
							else {
								textContrastColor = Utils.pickContrastColor(mDayColors[i], textColor, color);
							}

							mMiniTextPaint.setColor(textContrastColor & transparency & mask);
	
							if (displayType == 1) { // colored text 
								if (busy) {
									// shade this rect 
									mDrawPaint.setColor(0x10FFFFFF & textColor);
									c.drawRect(mEventRect, mDrawPaint);
								}
								else if (overdue && mOverdueBg) {
									mDrawPaint.setColor(mOverdueColor);
									c.drawRect(mEventRect, mDrawPaint);
								}
							}
							else { // solid

								// With overdue shown as background, an overdue solid bar takes the
								// overdue color instead of its own.
								if (overdue && mOverdueBg) {
									color = mOverdueColor;
								}
								mDrawPaint.setColor(color & mask);
								c.drawRect(mEventRect, mDrawPaint);
							}

							// time 
							
							if (mShowTime != 0 && startDay == mFirstJulianDay + i && !refDate) {
								UtilsDate.minutesToTimeString(mIs24, mBuffer, start, mShowTime == 1);
								mBuffer.append(" ");
							}
						}
						
						// Icon characters go before the title: event, tag and calendar icons for
						// events; task, tag and context icons for tasks.
						if (m instanceof ModelInstance) { // event
							mBuffer.append(UtilsText.emojiToString(((ModelInstance) m).mEventIcon));
							mBuffer.append(UtilsText.emojiToString(((ModelInstance) m).mTagIcon));
							mBuffer.append(UtilsText.emojiToString(CalendarInfoCache.getInstance(context).getIcon(((ModelInstance) m).mCalendarId)));
						}
						else if (m instanceof ModelTask) { // task
							mBuffer.append(UtilsText.emojiToString(((ModelTask) m).mIcon));
							mBuffer.append(UtilsText.emojiToString(((ModelTask) m).mTagIcon));
							mBuffer.append(UtilsText.emojiToString(((ModelTask) m).mContextIcon));
						}

						mBuffer.append(title);
						
						c.save();
						// Clipping keeps long titles inside the bar, including widened bars.
						c.clipRect(mEventRect.left - step, mEventRect.top, mEventRect.right, mEventRect.bottom);
						c.drawText(mBuffer.toString(), left - padding, top, mMiniTextPaint);
						c.restore();

						// Undoes the shift made for the color strip, so the next item starts at
						// the cell inset.
						if (displayType == 2) { // color bar
							left -= textBordersPadding;
						}

						top += padding + 3; // line separator
					}
				}
				
				// draw date labels
				
				mDrawPaint.setColor(mColorNhBg & mask);
				
				mHeaderRect.left = cellRect.left;
				mHeaderRect.right = cellRect.right;

				c.save();
				
				c.clipRect(cellRect);
				
				mTextPaint.setTextAlign(Paint.Align.LEFT);
				
				mTextPaint.setColor(mColorText & mask);
				
				final int mSize = (int) mTextPaint.getTextSize();
				
				// Day number inset by a quarter of the text size, with its baseline one text size
				// below the top; getDatePoint uses the same inset.
				c.drawText(mDayLabels[i], cellRect.left + (mSize >> 2), mSize, mTextPaint);
				
				c.restore();
			}

			// draw separators

			float[] separatorsPts = new float[4 * (mDayRects.length * 2 + (mShowWeekNumber ? 2 : 0))];

			int pcount = 0;

			if (mShowWeekNumber) {
				separatorsPts[pcount++] = 0;
				separatorsPts[pcount++] = mDayRects[0].top + 0.5f;
				separatorsPts[pcount++] = mDayRects[0].left + 0.5f;
				separatorsPts[pcount++] = mDayRects[0].top + 0.5f;
			}

			// Counts month boundaries: a vertical line before a cell that is day 1, and a top edge
			// over each cell dated 1 to 7, which belongs to its month's first row.
			int separatorCount = 0; // month boundaries to highlight
			
			for (int i=0; i<mDayRects.length; i++) {

				Rect r = mDayRects[i];

				// horizontal 

				separatorsPts[pcount++] = r.left;
				separatorsPts[pcount++] = r.top + 0.5f;
				separatorsPts[pcount++] = r.right;
				separatorsPts[pcount++] = r.top + 0.5f;

				// vertical

				separatorsPts[pcount++] = r.right;
				separatorsPts[pcount++] = r.top;
				separatorsPts[pcount++] = r.right;
				separatorsPts[pcount++] = r.bottom;

				
				// find separators (for month change and not only)
				
				if (i != mDayRects.length-1 && mDayTimes[i+1].monthDay == 1) separatorCount++;
				if (mDayTimes[i].monthDay <= DAYS_IN_WEEK) separatorCount++;
			}

			mDrawPaint.setColor(mColorNhSeparators);
			mDrawPaint.setStrokeWidth(1);

			c.drawLines(separatorsPts, 0, pcount, mDrawPaint);
			
			// draw separators specified (overlap)

			if (separatorCount != 0) {

				// Reallocates only when the existing buffer is too small.
				if (separatorCount * 4 > separatorsPts.length) { // new array
					separatorsPts = new float[separatorCount * 4];
				}

				pcount = 0;

				for (int i=0; i<mDayRects.length; i++) {

					Rect r = mDayRects[i];

					if (i != mDayRects.length-1 && mDayTimes[i+1].monthDay == 1) {

						separatorCount++;

						separatorsPts[pcount++] = r.right;
						separatorsPts[pcount++] = r.top;
						separatorsPts[pcount++] = r.right;
						separatorsPts[pcount++] = r.bottom;
					}
					
					if (mDayTimes[i].monthDay <= DAYS_IN_WEEK) {

						separatorCount++;

						// horizontal

						separatorsPts[pcount++] = r.left;
						separatorsPts[pcount++] = r.top + 0.5f;
						separatorsPts[pcount++] = r.right;
						separatorsPts[pcount++] = r.top + 0.5f;
					}
				}

				// These boundary lines are drawn over the thin grid lines in the separator color.
				mDrawPaint.setColor(mColorSeparators);

				c.drawLines(separatorsPts, 0, pcount, mDrawPaint);
			}
		}

	}



	
	/**
	 * Returns true when the cell's day lies outside the task's start..end range; non-tasks always
	 * return false. A zero bound counts as unset: start only makes the range open-ended, end only
	 * makes it that single day, and with both zero every non-zero day is out of range.
	 */
	private boolean checkTaskRange(BaseModel m, int aGridCellIndex) {
		
		boolean ret = false;
		
		if (m instanceof ModelTask) {

			ModelTask task = (ModelTask) m;

			int taskFrom = task.getStartDay();
			int taskTo = task.getEndDay();

			if (taskFrom != 0 && taskTo == 0) taskTo = Integer.MAX_VALUE;
			if (taskFrom == 0 && taskTo != 0) taskFrom = taskTo;

			if (mFirstJulianDay + aGridCellIndex < taskFrom || mFirstJulianDay + aGridCellIndex > taskTo) {
				ret = true;
			}
		}
		
		return ret;
	}	
	

	/**
	 * Center of the date label: the same quarter-size inset as onDraw plus half the cached label
	 * width; y is 0.6 of the text size below the top. Example: text size 20 and label width 10
	 * give (left + 10, top + 12).
	 */
	public Point getDatePoint(final int aIndex) {

		Rect rect = mDayRects[aIndex];

		int mSize = (int) mTextPaint.getTextSize();

		return new Point(
				rect.left + mDayLabelWidths[aIndex] / 2 + (mSize >> 2),
				(int) (rect.top + (mSize * 1.2f)/2f));
	}



	/**
	 * Matches x strictly inside a cell, so an exact boundary or the week-number column returns
	 * null; y is not used. The returned Time is the cell's own instance, not a copy.
	 */
	@Override
	public Time getDayFromLocation(int x, int y) {

		Time time = null;

		for (int i=0; i < mDayRects.length; i++) {
			if (mDayRects[i].left < x && mDayRects[i].right > x) {
				time = mDayTimes[i];
				break;
			}
		}

		return time; 
	}


	@Override
	public Time getWeekFromLocation(int x, int y) {

		// A tap in the week-number column returns the row's first day; y is passed where
		// getFirstTime expects a day width.
		return (mShowWeekNumber && x <= mDayRects[0].left) ? getFirstTime(y) : null;
	}


	
	
}
