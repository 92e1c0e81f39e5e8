/*
 * Shows a date as separate day/month and year labels, with an optional time and time zone, or a
 * "none" label when there is no date, plus small remove and add-time buttons, all in one
 * horizontal row. Which parts are shown lives only in the labels' visibility, and getShowDate,
 * getShowTime and getShowTz read it back from there. Each label is registered in a shared
 * VirtualRadioGroup, and every setter that hides a label moves the checked control to a label that
 * is still visible. The day is kept as a Julian day and the time as minutes since midnight.
 * refreshLabels rebuilds the label texts whenever these change and again on each measure pass, and
 * onMeasure and onLayout split the width among the visible cells.
 */
package net.ixsaza.pi3.controls.date;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;
import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.CompactCompoundButton;
import net.ixsaza.pi3.controls.VirtualRadioGroup;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.mainview.xday.MainViewXDay;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * This component displays a date (day/month and year) with an optional time
 * and time zone, or a "none" label when no date is shown, plus buttons to
 * remove the date or time and to add a time.
 */
public class DateTimeControls extends ViewGroup {
    
    /**
     * Optional caption, null when the constructor gets a labelId of 0; mLabelWidth is the width
     * reserved for it in onMeasure, or 0 when there is no caption.
     */
    TextView mLabel;
    int mLabelWidth;
    
    CompactCompoundButton mNoneLabel;
    CompactCompoundButton mDayMonthLabel;
    CompactCompoundButton mYearLabel;
    CompactCompoundButton mTimeLabel;
    CompactCompoundButton mTzLabel;
    
    ImageButton mRemoveButton;
    ImageButton mAddTimeButton;
    
    /**
     * Time zone id used only for the zone label text; null or empty means the device default, and
     * getDate ignores it.
     */
    String mTz;
    /**
     * Captured once at construction and passed to formatDayName, so a control left open past
     * midnight keeps the old "today".
     */
    int mJdToday;
    int mDay;
    int mTime;
    boolean mIs24;
    
    VirtualRadioGroup mGroup;
    /**
     * Control ids in the order they are registered: day/month, year, time, none, time zone; the
     * setters rely on these indices.
     */
    int[] mIds;
    boolean mDateOptional;
    boolean mTimeOptional;
    
    /**
     * Remembers the requested zone visibility separately from the view, so setShowDate can bring
     * the zone label back when the date reappears.
     */
    boolean mTzVisible;

    /**
     * ids must hold at least five entries; date is split into mDay and mTime before the show flags
     * are applied.
     */
    public DateTimeControls(Context ctx, int labelId, VirtualRadioGroup group, int[] ids, 
            long date, boolean showDate, boolean showTime) {
        super(ctx);
        
        mGroup = group;
        
        ThemePrefs theme = ThemePrefs.getInstance(ctx);
        if (labelId != 0) {
            mLabel = new TextView(ctx);
            mLabel.setText(labelId);
            mLabel.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
            mLabel.setBackgroundColor(0);
            addView(mLabel);
            mLabelWidth = Utils.scale(getContext(), 60.0f);
        } else {
            mLabelWidth = 0;
        }
        
        mJdToday = UtilsDate.getTodayJulianDay();
        mIs24 = DateFormat.is24HourFormat(ctx);
        
        mNoneLabel = new CompactCompoundButton(ctx);
        mNoneLabel.setText(R.string.label_none);
        mDayMonthLabel = new CompactCompoundButton(ctx);
        mYearLabel = new CompactCompoundButton(ctx);
        mTimeLabel = new CompactCompoundButton(ctx);
        mTzLabel = new CompactCompoundButton(ctx);
        // The zone label shows two lines (name and offset), so it gets three-quarter size text and
        // no padding to fit beside the other cells.
        mTzLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTzLabel.getTextSize() * 0.75f);
        mTzLabel.setPadding(0, 0, 0, 0);
        addView(mNoneLabel);
        addView(mDayMonthLabel);
        addView(mYearLabel);
        addView(mTimeLabel);
        addView(mTzLabel);
        mTzVisible = false;
        mTzLabel.setVisibility(View.GONE);
        
        ctx.getResources();
        
        mRemoveButton = new ImageButton(ctx);
        mRemoveButton.setMinimumHeight(0);
        mRemoveButton.setMinimumWidth(0);
        mRemoveButton.setPadding(0, 0, 0, 0);
        mRemoveButton.setBackgroundDrawable(theme.getButtonBg());
        mRemoveButton.setImageDrawable(new FilteredDrawable(ctx, R.drawable.btn_small_cancel, 
                    theme.getColor(ThemePrefs.COLOR_SEPARATORS)));
        // Removes the time first if it is shown, otherwise the date, so with both optional the
        // first click drops the time and the second drops the date.
        mRemoveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (getShowTime()) {
                    setShowTime(false);
                } else {
                    setShowDate(false);
                }
            }
        });
        addView(mRemoveButton);
        
        mAddTimeButton = new ImageButton(ctx);
        mAddTimeButton.setMinimumHeight(0);
        mAddTimeButton.setMinimumWidth(0);
        mAddTimeButton.setPadding(0, 0, 0, 0);
        mAddTimeButton.setBackgroundDrawable(theme.getButtonBg());
        mAddTimeButton.setImageDrawable(new FilteredDrawable(ctx, R.drawable.btn_small_time, 
                theme.getColor(ThemePrefs.COLOR_SEPARATORS)));
        mAddTimeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                setShowTime(true);
            }
            
        });
        addView(mAddTimeButton);
        
        // Both buttons stay hidden until setOptional turns on an optional flag, because
        // updateButtonsVisibility needs one of them.
        mDateOptional = false;
        mTimeOptional = false;
        mRemoveButton.setVisibility(View.GONE);
        mAddTimeButton.setVisibility(View.GONE);
        
        // The registration order must match the mIds indices used in setShowDate, setShowTime and
        // setShowTz.
        group.addControl(mDayMonthLabel, ids[0]);
        group.addControl(mYearLabel, ids[1]);
        group.addControl(mTimeLabel, ids[2]);
        group.addControl(mNoneLabel, ids[3]);
        group.addControl(mTzLabel, ids[4]);
        
        mIds = ids;
        mDay = UtilsDate.getJulianDay(date);
        mTime = UtilsDate.computeMinutes(date);
        // The date visibility is set before the time, because setShowTime uses getShowDate to pick
        // the fallback checked control.
        setShowDate(showDate);
        setShowTime(showTime);
        
        refreshLabels();
    }
    
    public String getTz() {
        return mTz;
    }
    
    public void setTz(String tz) {
        mTz = tz;
        refreshLabels();
    }
    
    /**
     * Unlike getDay, returns the stored Julian day even while the date is hidden; getDay returns 0
     * then.
     */
    public int getDayAnyway() {
        return mDay;
    }
    
    public int getDay() {
        return getShowDate() ? mDay : 0;
    }
    
    public void setDay(int day) {
        mDay = day;
        refreshLabels();
    }
    
    public int getTime() {
        return mTime;
    }
    
    /**
     * Times past the end of the day or before its start roll over into the adjacent day.
     * 1440 itself is kept, which allows for end time to be 24:00. 
     * 
     * @param time
     */
    public void setTime(int time) {
        mTime = time;
        // Each branch adjusts by a single day: setTime(1500) gives 60 on the next day,
        // setTime(-30) gives 1410 on the previous day, and exactly MINUTES_IN_DAY is left as is.
        if (mTime > MainViewXDay.MINUTES_IN_DAY) {
            mTime -= MainViewXDay.MINUTES_IN_DAY;
            mDay++;
        }
        if (mTime < 0) {
            mTime += MainViewXDay.MINUTES_IN_DAY;
            mDay--;
        }
        refreshLabels();
    }
    
    public void setOptional(boolean dateOptional, boolean timeOptional) {
        mDateOptional = dateOptional;
        mTimeOptional = timeOptional;
        updateButtonsVisibility();
    }
    
    /**
     * If the time label was checked when it is hidden, the check moves to day/month, or to "none"
     * when the date is hidden too.
     */
    public void setShowTime(boolean showTime) {
        mTimeLabel.setVisibility(showTime ? View.VISIBLE : View.GONE);
        if (!showTime && mGroup.getCheckedControl() == mIds[2]) {
            mGroup.checkControl(getShowDate() ? mIds[0] : mIds[3]);
        }
        updateButtonsVisibility();
    }
    
    public boolean getShowTime() {
        return mTimeLabel.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Swaps the date labels and the "none" label. The zone label shows only if setShowTz also
     * asked for it, and the check moves between "none" and day/month so that it stays on a visible
     * label.
     */
    public void setShowDate(boolean showDate) {
        mDayMonthLabel.setVisibility(showDate ? View.VISIBLE : View.GONE);
        mYearLabel.setVisibility(showDate ? View.VISIBLE : View.GONE);
        mNoneLabel.setVisibility(showDate ? View.GONE : View.VISIBLE);
        mTzLabel.setVisibility(showDate && mTzVisible ? View.VISIBLE : View.GONE);
        
        if (showDate && mGroup.getCheckedControl() == mIds[3]) {
            mGroup.checkControl(mIds[0]);
        } else if (!showDate && (mGroup.getCheckedControl() == mIds[0] 
               || mGroup.getCheckedControl() == mIds[1])) {
            mGroup.checkControl(mIds[3]);
        }
        
        updateButtonsVisibility();
    }
    
    public boolean getShowDate() {
        return mDayMonthLabel.getVisibility() == View.VISIBLE;
    }
    
    /**
     * The flag is stored even while the date is hidden, so a later setShowDate(true) shows the
     * zone label.
     */
    public void setShowTz(boolean showTz) {
        mTzVisible = showTz;
        mTzLabel.setVisibility(showTz && getShowDate() ? View.VISIBLE : View.GONE);
        if (!showTz && mGroup.getCheckedControl() == mIds[4]) {
            mGroup.checkControl(getShowDate() ? mIds[0] : mIds[3]);
        }
        updateButtonsVisibility();
    }
    
    /**
     * Reflects actual visibility, so it reads false while the date is hidden even when mTzVisible
     * is true.
     */
    public boolean getShowTz() {
        return mTzLabel.getVisibility() == View.VISIBLE;
    }
    
    public void updateButtonsVisibility() {
        // Remove appears when any shown part is optional. Add-time appears only when a date is
        // shown without a time and the time is optional, for example date shown, time hidden and
        // timeOptional true.
        mRemoveButton.setVisibility(
                getShowDate() && mDateOptional || getShowTime() && mTimeOptional ? View.VISIBLE: View.GONE);
        mAddTimeButton.setVisibility(getShowDate() && !getShowTime() && mTimeOptional ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Returns milliseconds built with a default-zone Time. With a date it uses mDay plus the
     * minutes. With only a time it uses Julian day 0 as the base. With neither it returns 0.
     */
    public long getDate() {
        long date;
        if (getShowDate()) {
            Time when = new Time();
            String tz = when.timezone;
            UtilsDate.jdToTime(mDay, when);
            // Minutes are split into hour and minute, for example 570 into 9:30. A value of 1440
            // gives hour 24, which normalize carries into the next day's midnight.
            when.minute = mTime % 60;
            when.hour = mTime / 60;
            date = when.normalize(true);
        } else if (!getShowDate() && getShowTime()) {
            Time when = new Time();
            when.setJulianDay(0);
            when.minute = mTime % 60;
            when.hour = mTime / 60;
            date = when.normalize(true);
        } else {
            date = 0;
        }
        
        return date;
    }
    
    private void refreshLabels() {
        TimeZone tz;
        // An unset zone id falls back to the device zone; the zone is used only for the zone
        // label's name and offset.
        if (TextUtils.isEmpty(mTz)) {
            tz = TimeZone.getDefault();
        } else {
            tz = TimeZone.getTimeZone(mTz);
        }
        
        Time when = new Time();
        UtilsDate.jdToTime(mDay, when);
        long longDate = when.normalize(true);
        String day = UtilsDate.dateToMediumNoYearString(getContext(), longDate);
        // Uses the medium day/month text if it fits the label's current measured width, otherwise
        // the day-name form. Before the first measure the width is 0, so the fallback is used
        // until onMeasure calls this again.
        if (mDayMonthLabel.getPaint().measureText(day) < 
                mDayMonthLabel.getMeasuredWidth()) {
            mDayMonthLabel.setText(day);
        } else {
            mDayMonthLabel.setText(UtilsDate.formatDayName(getContext(), longDate, mDay, mJdToday));
        }
        mYearLabel.setText(when.year + "");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        UtilsDate.minutesToLongTimeString(mIs24, builder, mTime);
        mTimeLabel.setText(builder);
        // Two lines: the short zone name, then its offset at the shown date, so a daylight-saving
        // change is reflected.
        mTzLabel.setText(tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault())
                + "\n" + UtilsDate.formatTzOffset(tz, longDate));
    }
    

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // An AT_MOST spec with a huge size, letting children pick their own height while width is
        // fixed by each EXACTLY spec.
        int unspecified = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, 
                MeasureSpec.AT_MOST);
        
        // Both buttons are measured as squares of the same scaled size, so buttonHeight is the
        // same whichever one sets it last.
        int buttonSize = Utils.scale(getContext(), 32.0f);
        int buttonSpec = MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY);
        
        int buttonsWidth = 0;
        int buttonHeight = 0;
        if (mRemoveButton.getVisibility() == View.VISIBLE) {
            mRemoveButton.measure(buttonSpec, buttonSpec);
            buttonsWidth += mRemoveButton.getMeasuredWidth();
            buttonHeight = mRemoveButton.getMeasuredHeight();
        }        
        if (mAddTimeButton.getVisibility() == View.VISIBLE) {
            mAddTimeButton.measure(buttonSpec, buttonSpec);
            buttonsWidth += mAddTimeButton.getMeasuredWidth();
            buttonHeight = mAddTimeButton.getMeasuredHeight();
        }
        
        boolean showDate = getShowDate();
        boolean showTime = getShowTime();
        boolean showTz = getShowTz();
        
        // Whatever the caption and buttons leave is shared by the visible cells; the date takes
        // two cells, plus one each for time and zone.
        int availableForControls = width - mLabelWidth - buttonsWidth;
        if (showDate) {
            int cellCount = showTime ? 3 : 2;
            if (showTz) {
                cellCount++;
            }
            
            int[] sizes = Utils.getSizeArray(availableForControls, cellCount);
            // Day/month takes its cell plus a quarter of the year's cell and one extra pixel for
            // the onLayout overlap. For example, with sizes[1] at 100 the year gets 75 and
            // day/month gets sizes[0] + 26.
            mDayMonthLabel.measure(
                    MeasureSpec.makeMeasureSpec(sizes[0] + 1 + sizes[1] / 4, MeasureSpec.EXACTLY), 
                    unspecified);
            mYearLabel.measure(
                    MeasureSpec.makeMeasureSpec(sizes[1] - sizes[1] / 4, MeasureSpec.EXACTLY), 
                    unspecified);
            if (showTime) {
                mTimeLabel.measure(MeasureSpec.makeMeasureSpec(sizes[2] + 1, MeasureSpec.EXACTLY), 
                        unspecified);
            }
            if (showTz) {
                // The zone takes the last cell and is forced to the day/month height so its two
                // smaller lines line up with the row.
                mTzLabel.measure(MeasureSpec.makeMeasureSpec(sizes[cellCount - 1] + 1, MeasureSpec.EXACTLY), 
                        MeasureSpec.makeMeasureSpec(mDayMonthLabel.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
            
        } else {
            // Without a date, whichever single label is visible gets all the remaining width.
            if (showTime) {
                mTimeLabel.measure(MeasureSpec.makeMeasureSpec(availableForControls, MeasureSpec.EXACTLY), 
                        unspecified);
            } else {
                mNoneLabel.measure(MeasureSpec.makeMeasureSpec(availableForControls, MeasureSpec.EXACTLY), 
                        unspecified);
            }
        }
        
        if (mLabel != null) {
            mLabel.measure(MeasureSpec.makeMeasureSpec(mLabelWidth, MeasureSpec.EXACTLY), 
                    unspecified);
        }
        
        // Runs after the children are measured so the fit check in refreshLabels sees the new
        // day/month width.
        refreshLabels();
        
        // The year and zone labels are left out here. The zone is forced to the day/month height,
        // and the year is measured with the same height spec as day/month.
        int height = Math.max(buttonHeight,
                Math.max(mTimeLabel.getMeasuredHeight(), 
                        Math.max(mNoneLabel.getMeasuredHeight(), 
                                mDayMonthLabel.getMeasuredHeight())));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean showDate = getShowDate();
        boolean showTime = getShowTime();
        boolean showTz = getShowTz();
        
        // Children are placed left to right, each centred vertically in the measured height.
        int x = 0;
        int height = getMeasuredHeight();
        
        if (mLabel != null) {
            mLabel.layout(x, (height - mLabel.getMeasuredHeight()) / 2, 
                    x + mLabel.getMeasuredWidth(), (mLabel.getMeasuredHeight() + height) / 2);
            x += mLabel.getMeasuredWidth();
        }
        
        if (showDate) {
            mDayMonthLabel.layout(x, (height - mDayMonthLabel.getMeasuredHeight()) / 2, 
                    x + mDayMonthLabel.getMeasuredWidth(), 
                    (mDayMonthLabel.getMeasuredHeight() + height) / 2);
            // Each following date cell starts one pixel to the left, so adjacent borders overlap;
            // the extra +1 widths in onMeasure keep the total width.
            x += mDayMonthLabel.getMeasuredWidth() - 1;
            mYearLabel.layout(x, (height - mYearLabel.getMeasuredHeight()) / 2, 
                    x + mYearLabel.getMeasuredWidth(), (mYearLabel.getMeasuredHeight() + height) / 2);
            x += mYearLabel.getMeasuredWidth() - 1;
            if (showTime) {
                mTimeLabel.layout(x, (height - mTimeLabel.getMeasuredHeight()) / 2, 
                        x + mTimeLabel.getMeasuredWidth(), (mTimeLabel.getMeasuredHeight() + height) / 2);
                x += mTimeLabel.getMeasuredWidth() - 1;
            }
            if (showTz) {
                mTzLabel.layout(x, (height - mTzLabel.getMeasuredHeight()) / 2, 
                        x + mTzLabel.getMeasuredWidth(), (mTzLabel.getMeasuredHeight() + height) / 2);
                x += mTzLabel.getMeasuredWidth() - 1;
            }
            
            // Takes back the last one-pixel step after the date cells, so the first button does
            // not overlap the last label.
            x++;
        } else {
            CompactCompoundButton view = showTime ? mTimeLabel : mNoneLabel;
            view.layout(x, (height - view.getMeasuredHeight()) / 2, 
                    x + view.getMeasuredWidth(), (view.getMeasuredHeight() + height) / 2);
            x += view.getMeasuredWidth();
        }
        
        // Add-time goes right after the labels and remove after it, matching the widths reserved
        // in onMeasure.
        if (mAddTimeButton.getVisibility() == View.VISIBLE) {
            mAddTimeButton.layout(x, (height - mAddTimeButton.getMeasuredHeight()) / 2, 
                    x + mAddTimeButton.getMeasuredWidth(), 
                    (mAddTimeButton.getMeasuredHeight() + height) / 2);
            x += mAddTimeButton.getMeasuredWidth();
        }
        if (mRemoveButton.getVisibility() == View.VISIBLE) {
            mRemoveButton.layout(x, (height - mRemoveButton.getMeasuredHeight()) / 2, 
                    x + mRemoveButton.getMeasuredWidth(), 
                    (mRemoveButton.getMeasuredHeight() + height) / 2);
            x += mRemoveButton.getMeasuredWidth();
        }
    }

}
