/*
 * Lays out the all-day strip above the hour grid: a blank corner as wide as the day view's hour
 * column, a header row labelling each day, and one DayListView column per day beneath the header.
 * The constructor builds the children and then calls setBaseDay, which dates every column and
 * rebuilds the header labels from mBaseDay. Measurement splits the width right of the corner among
 * the days with Utils.getSizeArray, and the header repeats the same split so its cells line up
 * with the columns. The corner and the header share mBgPaint, so the header puts its color back
 * after drawing.
 */
package net.ixsaza.pi3.mainview.xday.hour;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.mainview.xday.list.DayListView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class AllDayAreaContainer extends ViewGroup {

    // ============================================================
    // MEMBERS
    // ============================================================

    DayHourView mDayView;
    /**
     * One list per displayed day, left to right; after setBaseDay, index i shows the base day plus
     * i.
     */
    DayListView[] mDays;
    ThemePrefs mTheme;
    int mNumDays;
    /**
     * Julian day of the first column; HeaderView.update reads this field, so it must be set before
     * update runs.
     */
    int mBaseDay;
    /**
     * Shared by the corner view and HeaderView.onDraw, which recolors it per day cell and then
     * restores the background color.
     */
    Paint mBgPaint;

    HeaderView mHeader;
    /**
     * Blank filler above the hour labels, so the header and day columns start where the hour
     * grid's day columns start.
     */
    View mHoursOffset;

    // ============================================================
    // INITIALIZATION
    // ============================================================

    public AllDayAreaContainer(MainActivity ctx, DayHourView dayView,
            int baseDay, int numDays) {
        super(ctx);
        // Color 0 is fully transparent, so the container draws no background of its own.
        setBackgroundColor(0);

        // Basic setup
        mTheme = ThemePrefs.getInstance(ctx);
        mDayView = dayView;
        mNumDays = numDays;

        // Hours offset (left-most corner)
        mBgPaint = new Paint();
        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_NH_BG));
        mHoursOffset = new View(ctx) {
            @Override
            public void onDraw(Canvas c) {
                // Fills the whole corner; its width is fixed in onMeasure from the day view's hour
                // column width.
                c.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(),
                        mBgPaint);
            };
        };
        addView(mHoursOffset);

        // Header
        mHeader = new HeaderView(ctx);
        addView(mHeader);

        // Lists
        mDays = new DayListView[numDays];
        for (int i = 0; i < numDays; i++) {
            mDays[i] = new DayListView(ctx, baseDay, i, numDays, true, false,
                    false);
            // The first flag is off only for the leftmost column; the other flags are the same for
            // every column.
            mDays[i].getBoxLines().set(i != 0, false, false, true);
            addView(mDays[i]);
            mBaseDay++;
        }

        // Dates every column and builds the header labels; the header already exists at this
        // point, so update runs.
        setBaseDay(baseDay);
    }

    // ============================================================
    // BASE DAY
    // ============================================================

    public void setBaseDay(int baseDay) {
        // Stored before the header update because update reads mBaseDay, not the argument.
        mBaseDay = baseDay;
        if (mHeader != null)
            mHeader.update();
        // Columns get consecutive days: with base day d and three days they show d, d + 1 and d +
        // 2.
        for (DayListView dayView : mDays) {
            dayView.setCurrentDay(baseDay);
            baseDay++;
        }
    }

    // ============================================================
    // REFRESH
    // ============================================================

    public void refreshDisplay() {
        for (DayListView dayView : mDays) {
            dayView.refreshDisplay();
        }
    }

    // ============================================================
    // MODELS
    // ============================================================

    public void setModels(ArrayList<BaseModel> models) {
        for (DayListView dayView : mDays) {
            // Each column receives the same full model list together with the day count.
            dayView.setModels(models, mNumDays);
        }
    }

    /**
     * Appends each column's models to the caller's list in column order, without clearing it
     * first.
     */
    public void getModels(ArrayList<BaseModel> models) {
        for (DayListView dayView : mDays) {
            dayView.getModels(models);
        }
    }

    // ============================================================
    // Size helpers
    // ============================================================

    public int getMinHeight() {
        // Reads the header's measured height, so this is 0 until the header has been measured.
        return mHeader != null ? mHeader.getMeasuredHeight() : 0;
    }

    public boolean hasItems() {
        for (DayListView dayView : mDays) {
            // A column with no adapter counts as empty; a single non-empty column is enough to
            // return true.
            ListAdapter adapter = dayView.getListView().getAdapter();
            if (adapter != null && adapter.getCount() != 0)
                return true;
        }
        return false;
    }

    // ============================================================
    // MEASUREMENT
    // ============================================================

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Width left for the header and the day columns once the corner is subtracted.
        int usedWidth = width;

        // Hours offset
        mHoursOffset.measure(MeasureSpec.makeMeasureSpec(
                mDayView.getHoursWidth(), MeasureSpec.EXACTLY), MeasureSpec
                .makeMeasureSpec(height, MeasureSpec.EXACTLY));
        usedWidth -= mHoursOffset.getMeasuredWidth();

        // Header
        if (mHeader != null) {
            // The header gets the combined width of the day columns and chooses its own height.
            mHeader.measure(MeasureSpec.makeMeasureSpec(usedWidth,
                    MeasureSpec.EXACTLY), heightMeasureSpec);
            // Day lists get only the height below the header.
            height -= mHeader.getMeasuredHeight();
        }

        // Days
        int[] sizes = Utils.getSizeArray(usedWidth, mNumDays);

        for (int i = 0; i < mNumDays; i++) {
            mDays[i].measure(
                    MeasureSpec.makeMeasureSpec(sizes[i], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        // Adds the header height back, so the container reports the full height it was given: with
        // 300 given and a 28 header, the lists get 272 and the total is 300.
        setMeasuredDimension(width, height + getMinHeight());
    }

    // ============================================================
    // LAYOUT
    // ============================================================

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0, y = 0;

        // Hours offset
        mHoursOffset.layout(x, y, x + mHoursOffset.getMeasuredWidth(), y
                + mHoursOffset.getMeasuredHeight());
        // The header and lists start right of the corner, which spans the full height, including
        // the header row.
        x += mHoursOffset.getMeasuredWidth();

        // Header
        if (mHeader != null) {
            mHeader.layout(x, y, x + mHeader.getMeasuredWidth(), y
                    + mHeader.getMeasuredHeight());
            // Lists start directly beneath the header.
            y += mHeader.getMeasuredHeight();
        }

        // Day lists
        for (DayListView dayView : mDays) {
            dayView.layout(x, y, x + dayView.getMeasuredWidth(), y
                    + dayView.getMeasuredHeight());
            // Columns are placed edge to edge, left to right in array order.
            x += dayView.getMeasuredWidth();
        }
    }

    // ============================================================
    // HEADER VIEW CLASS
    // ============================================================

    private class HeaderView extends View {
        /**
         * One label per column: the UtilsDate.WEEKDAY_2 entry for the weekday, a space, then the
         * day of the month.
         */
        String[] mDayNames;
        /**
         * Cell background per day; onDraw derives the text color from it with getContrastColor.
         */
        int[] mDayColors;
        /**
         * Cell bounds computed in onMeasure; onDraw reads them, so drawing relies on an earlier
         * measure.
         */
        Rect[] mDayRects;
        Paint mTextPaint;
        int mHeight;
        float[] mLines;

        public HeaderView(Context ctx) {
            super(ctx);
            mTextPaint = new Paint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_NH_TEXT));
            // Text size is the fontDayHourP size preference applied to 12 scaled units.
            mTextPaint.setTextSize(Prefs.getInstance(ctx).applySize(
                    "fontDayHourP",
                    Utils.scale(ctx, 12)));
            // Row height is the text size plus 15%, rounded up: a text size of 24 gives 27.6, so
            // 28 pixels.
            mHeight = (int) Math.ceil(mTextPaint.getTextSize() * 1.15f);
            mLines = new float[(mNumDays - 1) * 4];
        }

        public void update() {
            mDayNames = new String[mNumDays];
            mDayColors = new int[mNumDays];
            Time time = new Time();
            // Converts the base Julian day to a Time, so the weekday and the day of the month
            // advance together.
            UtilsDate.jdToTime(mBaseDay, time);
            int todayJD = UtilsDate.getTodayJulianDay();

            for (int i = 0; i < mDayNames.length; i++) {
                mDayNames[i] = UtilsDate.WEEKDAY_2[time.weekDay] + " "
                        + Integer.toString(time.monthDay);
                // The today check comes first, so today's cell gets the today color even on a
                // non-working weekday.
                if (mBaseDay + i == todayJD) {
                    mDayColors[i] = mTheme
                            .getColor(ThemePrefs.COLOR_HEADER_TODAY);
                } else if (!UtilsDate.isWorking(getContext(), time.weekDay)) {
                    mDayColors[i] = mTheme
                            .getColor(ThemePrefs.COLOR_HEADER_HOLIDAY);
                } else {
                    mDayColors[i] = mTheme
                            .getColor(ThemePrefs.COLOR_HEADER_WORK);
                }
                // Stepping monthDay and normalizing rolls over month and year ends, so day 31
                // becomes day 1 of the next month; true makes normalize ignore the daylight-saving
                // flag.
                time.monthDay++;
                time.normalize(true);
            }

            // Labels and colors changed, so a redraw is requested.
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Same split the container uses for its day columns.
            int[] sizes = Utils.getSizeArray(width, mNumDays);
            mDayRects = new Rect[mNumDays];
            int x = 0, lineIndex = 0;
            for (int i = 0; i < sizes.length; i++) {
                if (i > 0) {
                    mLines[lineIndex++] = x;
                    mLines[lineIndex++] = 0;
                    mLines[lineIndex++] = x;
                    mLines[lineIndex++] = mHeight;
                }
                // Cells abut: each starts where the previous one ended, all at the fixed row
                // height.
                mDayRects[i] = new Rect(x, 0, x + sizes[i], mHeight);
                x += sizes[i];
            }
            // The height spec is ignored, so the header is always exactly one text row tall.
            setMeasuredDimension(width, mHeight);
        }

        @Override
        public void onDraw(Canvas c) {
            // background
            c.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mBgPaint);

            // text
            int txtY = (int) mTextPaint.getTextSize();

            // The baseline sits one text size below the top, and with CENTER alignment the x is
            // the cell's center.
            for (int i = 0; i < mDayNames.length; i++) {
                // draw bg
                mBgPaint.setColor(mDayColors[i]);
                // mBgPaint is borrowed here for the cell color.
                c.drawRect(mDayRects[i], mBgPaint);
                // draw text
                mTextPaint.setColor(Utils.getContrastColor(mDayColors[i]));
                c.drawText(mDayNames[i], mDayRects[i].centerX(), txtY,
                        mTextPaint);
            }

            // Restores the shared paint, so the corner view and the next background fill use the
            // normal background color.
            mBgPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_NH_BG));
        }
    }
}
