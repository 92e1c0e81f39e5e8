/*
 * Draws one row of a scrolling calendar: a view showing a fixed number of consecutive months side
 * by side, each with a title, a weekday header row and a grid of up to 42 day cells. init fills a
 * per-month array of julian days and labels for the months at a list position, using zero and null
 * for empty cells, and takes the view height from the tallest month. onDraw then splits the
 * measured width into per-month centers, which getDayFromLocation reuses for hit tests. So init
 * must run before measuring and drawing, and hit tests are meaningful only after a draw. Day tints
 * come from the adapter's color lookup, and the highlight comes from its parent's selected julian
 * day range.
 */
package net.ixsaza.pi3.mainview.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class CalendarMonthView extends View {
	
	public static final int MAX_DAY_GRID_SIZE = 42;
	/**
	 * Julian day in the month that list position 0 starts with, computed once at class load; init
	 * counts month offsets from the same starting month.
	 */
	public static final int POSITION_0_JULIAN_DAY = getPosition0JulianDay();
	
	/**
	 * Base sizes in unscaled units; the constructor and getHeightForWeeks scale them with
	 * Utils.scale and then apply the "fontCalendarP" size preference.
	 */
	private static int U_HEADER_TEXT_SIZE = 18;
	private static int U_DAYS_TEXT_SIZE = 13;
	private static int U_BASE_MARGIN = 5;
	/**
	 * Shared formatter for month titles: full month name followed by the four-digit year.
	 */
	public static SimpleDateFormat mHeaderFormat = new SimpleDateFormat("MMMM yyyy");
	
	private float HEADER_TEXT_SIZE;
	private float DAYS_TEXT_SIZE;
	private float BASE_MARGIN;
	
	/**
	 * List position last passed to init; each position covers mNumMonths consecutive months.
	 */
	int mPosition;
	
	int mHeight;
	
	/**
	 * Largest row count needed by any shown month; it decides mHeight.
	 */
	int mNumWeeks;
	/**
	 * Per month, the julian day shown in each of the 42 cells, 0 for cells before the 1st or after
	 * the last day.
	 */
	int[][] mDays;
	/**
	 * Parallel to mDays: the day-of-month text for each filled cell, null for empty cells.
	 */
	String[][] mDayLabels;
	String[] mHeaders;
	String[] mWeekdays;
	int mFirstWeekday;
	/**
	 * Horizontal center of each month in view pixels; a zero first entry means not yet computed,
	 * which onDraw checks.
	 */
	int[] mMonthCenterX;
	/**
	 * Center x of each weekday column, relative to a month grid's left edge.
	 */
	int[] mDayX;
	int mNumMonths;
	Paint mTextPaint;
	Paint mBgPaint;
	Paint mLinePaint;
	int mGridWidth;
	
	/**
	 * Cell rectangles whose x is relative to the month grid's left edge and whose y is absolute in
	 * the view; all months share them, so drawing must undo any change it makes.
	 */
	Rect[] mDayRects;
	/**
	 * Scratch rectangles for up to four color segments of one day cell.
	 */
	Rect[] mColorRects;
	
	/**
	 * Set by init when any shown month is December, so onDraw adds a bottom separator line.
	 */
	boolean mYearEnd;
	
	/**
	 * Center of today's cell found by the last draw; x of 0 marks not found.
	 */
	Point mTodayPoint;
	Point mLastCoordinates;
	
	CalendarListAdapter mAdapter;
	ThemePrefs mTheme;
	
	public int getPosition() {
		return mPosition;
	}
	
	public Point getTodayPoint() {
		// Returns null when the last onDraw did not find today, since onDraw resets the point and
		// only sets it on a match.
		return (mTodayPoint.x==0) ? null : mTodayPoint;
	}
	
	public CalendarMonthView(Context context, CalendarListAdapter adapter) {
		super(context);
		
		mAdapter = adapter;
		mNumMonths = 0;
		mTodayPoint = new Point(0, 0);
		
		mTheme = ThemePrefs.getInstance(context);
		
		mColorRects = new Rect[4];
		
		// Scale base units first, then apply the same font-size preference to text sizes and
		// margins so the grid grows with the font.
		HEADER_TEXT_SIZE = Utils.scale(context, U_HEADER_TEXT_SIZE);
		DAYS_TEXT_SIZE = Utils.scale(context, U_DAYS_TEXT_SIZE);
		BASE_MARGIN = Utils.scale(context, U_BASE_MARGIN);
		
		Prefs prefs = Prefs.getInstance(context);
		HEADER_TEXT_SIZE  = prefs.applySize("fontCalendarP", HEADER_TEXT_SIZE);
		DAYS_TEXT_SIZE    = prefs.applySize("fontCalendarP", DAYS_TEXT_SIZE);
		BASE_MARGIN       = prefs.applySize("fontCalendarP", BASE_MARGIN);
		
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		
		mBgPaint = new Paint();
		mBgPaint.setStyle(Paint.Style.FILL);
		
		mLinePaint = new Paint();
		mLinePaint.setColor(mTheme.getColor(ThemePrefs.COLOR_NH_SEPARATORS));
		mLinePaint.setStrokeWidth(Utils.scale(context, 2.0F));
		
		mDayRects = new Rect[42];
		mDayX = new int[7];
		
		mWeekdays = new String[7];
		// Rotate weekday names so column 0 is the configured first weekday; with mFirstWeekday 1,
		// column 0 takes WEEKDAY_1[1] and column 6 takes WEEKDAY_1[(1+7+6)%7] = WEEKDAY_1[0].
		mFirstWeekday = UtilsDate.getFirstDayOfWeek(context);
		for (int i=0; i<mWeekdays.length; i++) {
			mWeekdays[i] = UtilsDate.WEEKDAY_1[(mFirstWeekday+ 7 + i + 0) % 7];
		}
		
		// Fixed width of one month grid, independent of the view width; each month is later
		// centered in its share of the width.
		mGridWidth = getGridWidth(context);
		
		// calculate grid
		int x = 0;
		int[] widths = Utils.getSizeArray(mGridWidth, 7);
		// The first cell row starts below the top margin, title, title margin, weekday row and
		// half a margin, plus a sixth of the day text size; each later row is DAYS_TEXT_SIZE +
		// BASE_MARGIN lower.
		int y = (int) (BASE_MARGIN*2 + HEADER_TEXT_SIZE + BASE_MARGIN*2 + DAYS_TEXT_SIZE + BASE_MARGIN/2);
		y += DAYS_TEXT_SIZE / 6;
		for (int i=0; i<mDayRects.length; i++) {
			mDayRects[i] = new Rect(x, y, x+widths[i%7], (int) (y + DAYS_TEXT_SIZE + BASE_MARGIN));
			
			x += widths[i%7];
			// After the seventh column, wrap to the next row at x 0.
			if (i%7==6) {
				x = 0;
				y += DAYS_TEXT_SIZE + BASE_MARGIN;
			}
		}
		x = 0;
		for (int i=0; i<7; i++) {
			mDayX[i] = widths[i]/2 + x;
			x += widths[i];
		}
	}
	
	public Point getLastCoordinates() {
		return mLastCoordinates;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Keep the last touch position for getLastCoordinates; the event is still passed on to
		// View.
		mLastCoordinates = new Point((int)event.getX(), (int)event.getY());
		return super.onTouchEvent(event);
	}
	
	public static int getGridWidth(Context context) {
		Paint paint = new Paint();
		paint.setTextSize(Prefs.getInstance(context).applySize("fontCalendarP", Utils.scale(context, U_DAYS_TEXT_SIZE)));
		
		// Seven columns, each wide enough for a two-character label with a space on each side,
		// measured at the preference-adjusted day text size.
		return (int) (paint.measureText(" XX ") * 7);
	}
	
	private static int getPosition0JulianDay() {
		Time time = new Time();
		// Start from the epoch moment in local time and step the month back; normalize(true)
		// carries the change into the year.
		time.set(0);
		time.month -= 816;
		return UtilsDate.getJulianDay(time.normalize(true));
	}
	
	public static int julianDayToPosition(int julianDay, int numMonths) {
		Time timeDay = new Time();
		UtilsDate.jdToTime(julianDay, timeDay);
		
		Time time0 = new Time();
		UtilsDate.jdToTime(POSITION_0_JULIAN_DAY, time0);
		
		// Whole-month distance from the position 0 month divided by months per row, truncated; a
		// day 7 months later with numMonths 3 gives position 7/3 = 2.
		return ((timeDay.year - time0.year) * 12 + (timeDay.month - time0.month)) / numMonths;
	}
	
	public int getFirstJulianDay() {
		int julian = 0;
		// The first non-zero cell of the first month holds that month's 1st day.
		for (int i=0; i<mDays[0].length; i++) if (mDays[0][i]!=0) {
			julian = mDays[0][i];
			break;
		}
		return julian;
	}
	
	public void init(int position, int numMonths) {
		mPosition = position;
		int monthOffset = position * numMonths;
		
		// Arrays are reallocated only when the month count changes; otherwise the centers are
		// cleared so the next onDraw recomputes them.
		if (mNumMonths != numMonths) {
			mDays = new int[numMonths][MAX_DAY_GRID_SIZE];
			mDayLabels = new String[numMonths][MAX_DAY_GRID_SIZE];
			mMonthCenterX = new int[numMonths];
			mHeaders = new String[numMonths];
			mNumMonths = numMonths;
		} else {
			Arrays.fill(mMonthCenterX, 0);
		}
		
		mNumWeeks = 0;
		mYearEnd = false;
		
		// monthOffset starts at position*numMonths, so month i of this row lies that many plus i
		// months after the position 0 month.
		for (int i=0; i<mNumMonths; i++,monthOffset++) {
			Time time = new Time();
			time.set(0);
			time.monthDay = 1;
			// Adding the offset to month and normalizing turns it into a year and month; monthDay
			// 1 makes firstMillis the start of that month.
			time.month += monthOffset - 816;
			long firstMillis = time.normalize(true);
			
			mHeaders[i] = mHeaderFormat.format(new Date(firstMillis));
			// Clear cells left over from the previous position before filling.
			Arrays.fill(mDays[i], 0);
			Arrays.fill(mDayLabels[i], null);
			
			// The 1st goes in the cell that is its weekday's distance from the first weekday,
			// wrapped into 0..6: weekDay 2 with mFirstWeekday 1 gives cell 1, and weekDay 0 with
			// mFirstWeekday 1 gives -1 + 7 = cell 6.
			int offset = time.weekDay - mFirstWeekday;
			if (offset<0) offset += 7;
			int jd = UtilsDate.getJulianDay(firstMillis);
			// Fill consecutive cells with consecutive julian days until normalize rolls monthDay
			// over into the next month or all 42 cells are used.
			do {
				if (time.month == 11) mYearEnd = true;
				
				if (offset >= mDays[i].length) break;
				
				mDays[i][offset] = jd++;
				mDayLabels[i][offset] = Integer.toString(time.monthDay);
				
				offset++;
				time.monthDay++;
				time.normalize(true);
				// After normalize, a monthDay of 1 or less means the month's last day has been
				// passed.
				if (time.monthDay <= 1) break;
			} while (offset < mDays[i].length);
			
			// Rows used by this month, rounded up: a 31-day month starting in cell 5 ends with
			// offset 36, giving (36+6)/7 = 6 rows.
			mNumWeeks = Math.max(mNumWeeks, (offset+6) / 7);
		}
		
		mHeight = getHeightForWeeks(getContext(), mNumWeeks);
	}
	
	private static int getHeightForWeeks(Context context, int numWeeks) {
		// Sums unscaled units, then scales once; for 6 weeks that is 10+18+10+13+5+18*6+10 = 174
		// units before scaling and the size preference.
		return (int) Prefs.getInstance(context).applySize("fontCalendarP", Utils.scale(context,
				U_BASE_MARGIN*2 + // topMargin
				U_HEADER_TEXT_SIZE + //headerTextSize
				U_BASE_MARGIN*2 + // headerMargin
				U_DAYS_TEXT_SIZE + //daysOfWeekTextSize
				U_BASE_MARGIN + // daysOfWeekMargin
				((U_DAYS_TEXT_SIZE + U_BASE_MARGIN) * numWeeks) + // dayCellHeight
				+ U_BASE_MARGIN*2 // bottomMargin
		));
	}
	
	public static int getMaxHeight(Context context) {
		// Six rows is the most any month needs in a 42-cell grid.
		return getHeightForWeeks(context, 6);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Width is taken as offered; height is always the mHeight computed by init.
		setMeasuredDimension(width, mHeight);
	}
	
	public int getDayFromLocation(int x, int y, boolean countFirstDay) {
		for (int i=0; i<mNumMonths; i++) {
			// A month owns any x within half a grid width of its center; centers come from onDraw,
			// so before the first draw every center is 0.
			if (x < mMonthCenterX[i]-mGridWidth/2 || x > mMonthCenterX[i]+mGridWidth/2) continue; // not this month
			
			if (countFirstDay) {
				// With countFirstDay, any x inside the month returns its first filled cell, its
				// 1st.
				for (int j=0; j<mDays[i].length; j++) if (mDays[i][j]!=0) return mDays[i][j];
			} else {
				// Otherwise shift the shared cell rectangles by this month's left edge and return
				// the day whose rectangle contains the point, edges included; empty cells are
				// skipped.
				int left = mMonthCenterX[i] - mGridWidth/2;
				for (int j=0; j<mDayLabels[i].length; j++) {
					int day = mDays[i][j];
					
					if (day!=0) {
						Rect rect = mDayRects[j];
						if (x>=rect.left+left && x<=rect.right+left && y>=rect.top && y<=rect.bottom)
							return day;
					}
				}
			}
		}
		// 0 when the point is outside every month or on no filled cell.
		return 0;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Reset so getTodayPoint reports null unless today is drawn in this pass.
		mTodayPoint.x = 0;
		mTodayPoint.y = 0;
		int todayJd = UtilsDate.getTodayJulianDay();
		
		// Centers are zero after construction or init; split the measured width into one share per
		// month and center each month in its share.
		if (mMonthCenterX[0]==0) {
			// calculate centers
			int[] sizes = Utils.getSizeArray(getMeasuredWidth(), mNumMonths);
			int x = 0;
			for (int i=0; i<mNumMonths; i++) {
				mMonthCenterX[i] = x + sizes[i]/2;
				x += sizes[i];
			}
		}
		
		for (int i=0; i<mNumMonths; i++) {
			// y is a running top for this month, advanced past the title, the weekday row and each
			// cell row.
			int y = (int) (BASE_MARGIN*2);
			
			// paint header
			mTextPaint.setTextSize(HEADER_TEXT_SIZE);
			canvas.drawText(mHeaders[i], mMonthCenterX[i], y+HEADER_TEXT_SIZE, mTextPaint);
			y += HEADER_TEXT_SIZE + BASE_MARGIN*2;
			
			// paint column headers
			int left = mMonthCenterX[i] - mGridWidth/2;
			mTextPaint.setTextSize(DAYS_TEXT_SIZE);
			mTextPaint.setFakeBoldText(true);
			for (int j=0; j<mWeekdays.length; j++) {
				canvas.drawText(mWeekdays[j], left+mDayX[j], y+DAYS_TEXT_SIZE, mTextPaint);
			}
			y += DAYS_TEXT_SIZE + BASE_MARGIN;
			mTextPaint.setFakeBoldText(false);
			
			for (int j=0; j<mDayLabels[i].length; j++) {
				int day = mDays[i][j];
				
				if (mDayLabels[i][j]!=null) {
					// remember today's position
					if (day == todayJd) {
						Rect rect = mDayRects[j];
						mTodayPoint.x = left + rect.centerX();
						// Today point is the cell's horizontal center, about 60% of the day text
						// size below the row top.
						mTodayPoint.y = y + (int) (DAYS_TEXT_SIZE * 0.6);
					}
					
					// paint selection
					if (day >= mAdapter.mParent.mSelectedFrom && day <= mAdapter.mParent.mSelectedTo) {
						Rect rect = mDayRects[j];
						mBgPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_HIGHLIGHT));
						canvas.drawRect(left + rect.left, rect.top, left + rect.right, rect.bottom, mBgPaint);
					}
				}
				
				ArrayList<Integer> colors = mAdapter.getDayColors(day);
				if (colors!=null && colors.size()>0) {
					Rect rect = mDayRects[j];
					// Shrink the shared cell rectangle by half a margin for the tint; the matching
					// negative inset after drawing restores it for later months and draws.
					rect.inset((int)(BASE_MARGIN/2), (int)(BASE_MARGIN/2));
					switch (colors.size()) {
						case 1:
							mBgPaint.setColor(colors.get(0));
							mColorRects[0] = new Rect(left+rect.left, rect.top, left+rect.right, rect.bottom);
							break;
						case 2: {
							// Two or three colors split the width into equal vertical strips, with
							// the last strip taking the remainder: width 40 with 3 colors gives
							// 13, 13 and 14.
							int w = rect.width()/2;
							mColorRects[0] = new Rect(left+rect.left, rect.top, left+rect.left+w, rect.bottom);
							mColorRects[1] = new Rect(left+rect.left+w, rect.top, left+rect.right, rect.bottom);
							break;
						}
						case 3: {
							int w = rect.width()/3;
							mColorRects[0] = new Rect(left+rect.left, rect.top, left+rect.left+w, rect.bottom);
							mColorRects[1] = new Rect(left+rect.left+w, rect.top, left+rect.left+w*2, rect.bottom);
							mColorRects[2] = new Rect(left+rect.left+w*2, rect.top, left+rect.right, rect.bottom);
							break;
						}
						default:
						// More than four colors falls through to this layout: even quadrants
						// split at half of width and height, and only the first four colors
						// are drawn.
						case 4: {
							int wh = rect.width()/2;
							int hh = rect.height()/2;
							mColorRects[0] = new Rect(left+rect.left, rect.top, left+rect.left+wh, rect.top+hh);
							mColorRects[1] = new Rect(left+rect.left+wh, rect.top, left+rect.right, rect.top+hh);
							mColorRects[2] = new Rect(left+rect.left, rect.top+hh, left+rect.left+wh, rect.bottom);
							mColorRects[3] = new Rect(left+rect.left+wh, rect.top+hh, left+rect.right, rect.bottom);
							break;
						}
					}
					
					// Each segment is filled, then the label is drawn clipped to that segment in a
					// color contrasting with it, so a label crossing several colors stays readable
					// in each part.
					for (int c=0; c<Math.min(colors.size(), 4); c++) {
						mBgPaint.setColor(colors.get(c));
						canvas.drawRect(mColorRects[c], mBgPaint);
						canvas.save();
						canvas.clipRect(mColorRects[c]);
						mTextPaint.setColor(Utils.getContrastColor(colors.get(c)));
						if (mDayLabels[i][j]!=null)	canvas.drawText(mDayLabels[i][j], left+mDayX[j%7], y+DAYS_TEXT_SIZE, mTextPaint);
						canvas.restore();
					}
					
					rect.inset(-(int)(BASE_MARGIN/2), -(int)(BASE_MARGIN/2));
				} else {
					// Uncolored days use the theme text color, which also replaces any contrast
					// color left by an earlier cell.
					mTextPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
					if (mDayLabels[i][j]!=null)	canvas.drawText(mDayLabels[i][j], left+mDayX[j%7], y+DAYS_TEXT_SIZE, mTextPaint);
				}
				
				// Move down one row after each seventh cell.
				if (j%7==6) y += BASE_MARGIN + DAYS_TEXT_SIZE;
			}
		}
		
		if (mYearEnd) {
			// Separator along the bottom edge whenever a December is shown.
			canvas.drawLine(0, getMeasuredHeight()-1, getMeasuredWidth(), getMeasuredHeight()-1, mLinePaint);
		}
	}
	
}
