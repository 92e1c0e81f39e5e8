/*
 * Static date and time helpers: weekday and month names built once in the static initializer,
 * conversions between epoch millis, android.text.format.Time fields and integer Julian day
 * numbers, and text for dates, date ranges, intervals, clock times and time-zone offsets. Most
 * conversions go through a fresh Time, so they follow the device's default zone unless a zone is
 * passed in. Date formatters and the today, yesterday and tomorrow labels are cached in static
 * fields on first use and reused by later calls without being rebuilt. The first day of the week
 * and the working-day flags are read from Prefs.
 */
package net.ixsaza.pi3.shared;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;

public class UtilsDate {

    /**
     * One-letter weekday abbreviations. Each of the seven weekday arrays is indexed 0 = Sunday to
     * 6 = Saturday, matching Time.weekDay, because the static initializer formats seven
     * consecutive days starting from a Sunday.
     */
    public static String[] WEEKDAY_1 = new String[7];

    /**
     * Two-character abbreviations from the "EE" pattern, trimmed to at most two characters.
     */
    public static String[] WEEKDAY_2 = new String[7];

    /**
     * Abbreviations from the "EEE" pattern; formatDayName indexes this array with Time.weekDay.
     */
    public static String[] WEEKDAY_3 = new String[7];

    public static String[] WEEKDAY_FULL = new String[7];

    /**
     * Twelve entries indexed 0 = January, filled with the "MMM" pattern; MONTH_FULL uses "MMMM".
     */
    public static String[] MONTH_3;

    public static String[] MONTH_FULL;

    /**
     * These three labels stay null until initDayNames loads them from string resources, because
     * that needs a Context.
     */
    public static String sToday;

    public static String sYesterday;

    public static String sTomorrow;

    /**
     * Unit indices used by jdToTime. HOURS to MILLIS must stay consecutive in this order, because
     * that loop steps from one unit to the next with j++.
     */
    private static final int YEAR = 0;

    private static final int MONTH = 1;

    private static final int DAY = 2;

    private static final int HOURS = 3;

    private static final int MINUTES = 4;

    private static final int SECONDS = 5;

    private static final int MILLIS = 6;

    /**
     * Returns true if the time of day (hour or minute) is non-zero.
     */
    public static boolean hasNonZeroTime(long millis) {
        // Zero means "no date" and returns false without any time-zone conversion.
        if (millis == 0) {
            return false;
        }
        Time time = new Time();
        time.set(millis);
        // Seconds are ignored, so a local time of 00:00:30 still counts as zero time.
        return time.hour != 0 || time.minute != 0;
    }

    static
    {
        // Finds the Sunday on or before today, so that index 0 of each weekday array is a Sunday.
        Time time = new Time();
        time.setToNow();

        if (time.weekDay != Time.SUNDAY) {
            // diff is zero or negative, so the date moves back. For a Wednesday (weekDay 3), diff
            // is -3 and monthDay drops by three; normalize handles a drop below day 1 into the
            // previous month.
            int diff = Time.SUNDAY - time.weekDay;
            time.monthDay += diff;
            time.normalize(true);
        }

        SimpleDateFormat fmtFull = new SimpleDateFormat("EEEE");
        SimpleDateFormat fmt3 = new SimpleDateFormat("EEE");
        SimpleDateFormat fmt = new SimpleDateFormat("EE");

        for (int i = 0; i < 7; i++) {
            Date date = new Date(time.toMillis(true));
            WEEKDAY_FULL[i] = fmtFull.format(date);
            WEEKDAY_3[i] = fmt3.format(date);
            WEEKDAY_2[i] = fmt.format(date);
            // In some locales "EE" gives three or more letters, so it is cut to two. WEEKDAY_1 is
            // then taken from the trimmed value.
            if (WEEKDAY_2[i].length() > 2) {
                WEEKDAY_2[i] = WEEKDAY_2[i].substring(0, 2);
            }
            WEEKDAY_1[i] = WEEKDAY_2[i].substring(0, 1);

            // monthDay may run past the end of the month here. toMillis accepts such out-of-range
            // fields and rolls them into the next month.
            ++time.monthDay;
        }

        MONTH_3 = new String[12];
        MONTH_FULL = new String[12];

        SimpleDateFormat fmtMonthFull = new SimpleDateFormat("MMMM");
        SimpleDateFormat fmtMonth3 = new SimpleDateFormat("MMM");

        // Day 1 exists in every month. With a day such as 30, setting month to February would roll
        // over into March and store the wrong name.
        time.monthDay = 1;
        for (int i = 0; i < 12; i++) {
            time.month = i;
            Date date = new Date(time.toMillis(true));
            MONTH_FULL[i] = fmtMonthFull.format(date);
            MONTH_3[i] = fmtMonth3.format(date);
        }

        // Reset here and filled lazily by initDayNames.
        sToday = null;
        sYesterday = null;
        sTomorrow = null;
    }

    /**
     * Returns the number of months since a fixed reference month.
     * @param millis A time in millisecs since the beginning of the epoch.
     * @return the number of months since the reference month
     */
    public static int getMonthsSinceFirstDay(long millis) {
        // The reference is the epoch in GMT, so firstDay.year and firstDay.month are the year and
        // month of millis 0 in GMT. The result adds 816. For example, a local time one year and
        // two months after that month gives 12 + 2 + 816 = 830. monthsSinceFirstDayToWeeks
        // subtracts the same 816.
        Time firstDay = new Time("GMT");
        firstDay.set(0l);
        Time time = new Time();
        time.set(millis);

        return (time.year - firstDay.year) * 12 + time.month - firstDay.month + 816;
    }

    /**
     * Returns the number of weeks since a fixed reference julian day,
     * with weeks starting on the given weekday.
     * @param julianDay Julian day
     * @param weekStart First day of the week (0 = Sunday)
     * @return weeks since the reference day
     */
    public static int getWeeksSinceFirstDay(int julianDay, int weekStart) {
        // firstWeekday is (3 - weekStart) wrapped into 0..6. Sunday (0) gives 3, Monday (1) gives
        // 2 and Saturday (6) gives 4, so the week boundary moves with weekStart.
        int firstWeekday = 3 - weekStart;
        if (firstWeekday < 0) {
            firstWeekday += 7;
        }
        int julianWeekday = 2415750 - firstWeekday;

        // Integer division truncates toward zero, so a day up to six days before julianWeekday
        // also yields week 0.
        return (julianDay - julianWeekday) / 7;
    }

    /**
     * Returns a julian day weekday (0-based, 0=Sunday).
     * @param jd the julian day (int)
     */
    public static int julianDayToWeekday(int jd) {
        // For example, 2451545 + 1 = 2451546, and 2451546 % 7 = 6, which is Saturday.
        // getJDFromYearMonthDay returns 2451545 for year 2000, month 0, day 1.
        return (jd + 1) % 7;
    }

    /**
     * Returns the week number given the julian day.
     * @param jd Julian Day
     * @return week number
     */
    public static int julianDayToWeekNumber(int jd) {
        // jdToTime normalizes the Time, which fills the weekDay and yearDay fields that
        // getWeekNumber uses. The Time is in the default zone.
        Time date = new Time();
        jdToTime(jd, date);
        return date.getWeekNumber();
    }

    /**
     * Returns the julian day corresponding to monday of the week when given
     * the number of weeks since the reference day.
     * @param weeks Number of weeks since the reference day
     * @return julian day corresponding to the monday of the week.
     */
    public static int getJulianMondayFromWeeksSinceFirstDay(int weeks) {
        // The result grows by 7 per week: weeks 0 gives 2415749 and weeks 1 gives 2415756.
        final int jdFirstWeekday = 2415750;
        // This is 2415749 (a Monday) + weeks * 7, the first day of week 0 that
        // getWeeksSinceFirstDay(julianDay - 1, Monday) counts from.
        return jdFirstWeekday + weeks * 7 - 3 + 2; // Monday of the week
                                                   // the julian day is in.
    }

    /**
     * Returns the number of weeks since the reference day when given
     * the number of months since the reference month.
     * @param months months since the reference month.
     * @return weeks since the reference day.
     */
    public static int monthsSinceFirstDayToWeeks(int months) {
        // Starts from the epoch in GMT and offsets the month by months - 816, so 816 maps back to
        // the epoch's month. An overflowing month field, such as 14, is rolled into the next year
        // by toMillis.
        Time date = new Time("GMT");
        date.set(0l);
        date.month += months - 816;
        // The GMT millis are turned back into a calendar date in the default zone by getJulianDay.
        final int julianDay = getJulianDay(date.toMillis(true));
        final int jdFirstWeekday = 2415750;
        // Equivalent to (julianDay - 2415748) / 7, which is the value
        // getWeeksSinceFirstDay(julianDay, Time.MONDAY) computes.
        final int weeksSinceFirstDay = (julianDay - jdFirstWeekday - 1 + 3) / 7;
        return weeksSinceFirstDay;
    }

    /**
     * Convert a Julian Day number to a Time object.
     * @param julianDay Julian Day, the fraction being the time of day
     * @param time Fill in the time values, may not be null.
     */
    public static void jdToTime(double julianDay, Time time) {
        // z is the whole day and f is the fraction of a day, which later becomes the time of day.
        // An integer input leaves f at 0, so hour, minute and second all end up 0.
        int z = (int) Math.floor(julianDay);
        double f = julianDay - z;

        // Days from the start of the Gregorian calendar (October 15, 1582)
        // get the century correction.
        int a = z;
        if (z >= 2299161) {
            int alpha = (int)Math.floor((z - 1867216.25)/36524.25);
            a += 1 + alpha - ((int)Math.floor(alpha/4));
        }

        // Worked example: z = 2451545 gives alpha = 15 and a = 2451558. Then b = 2453082, c =
        // 6715, d = 2452653 and e = 14. This yields day 1, month 1 and year 6715 - 4715 = 2000,
        // the inverse of the getJDFromYearMonthDay example.
        int b = a + 1524;
        int c = (int)Math.floor((b - 122.1)/365.25);
        int d = (int)Math.floor(365.25 * c);
        int e = (int)Math.floor((b-d)/30.6001);

        // day of the month
        final int day = b - d - (int)Math.floor(30.6001 * e);
        // month: 1 = January
        final int month = e < 14 ? e - 1: e - 13;
        final int year = month > 2 ? c - 4716 : c - 4715;

        time.monthDay = day;

        // Set the month (0 - 11)
        time.month = month - 1;

        time.year = year;

        // Loop starting with the biggest time units (hours)
        // and count down to milliseconds.
        // NOTE: 'j' value initially is set to hours, but after
        // the loop terminates, is set to milliseconds.
        int j = HOURS;
        // A single loop iteration scales the remaining fraction to the
        // current time unit, takes its integer part as the value of that
        // unit and keeps the rest for the next iteration.
        for(;;) {
            switch (j) {
            case HOURS:
                // Multiply the remaining fraction 'f' by the
                // number of time units in a day. Then determine
                // 'hours' as the integer portion and 'f' as the
                // remaining fraction.
                f = f*24;
                break;
            case MINUTES:
            case SECONDS:
                // Same as for hours
                f = f*60;
                break;
            // The milliseconds are computed but not stored, because Time has no millisecond field.
            case MILLIS:
                f = f*1000;
                break;
            }
            // Example: f = 0.5104167 becomes 12.25 hours, so hour is 12 and f is 0.25. The next
            // pass gives 15 minutes.
            double c1 = Math.floor(f);
            switch (j) {
            case HOURS:
                time.hour = (int) c1;
                break;
            case MINUTES:
                time.minute = (int) c1;
                break;
            case SECONDS:
                time.second = (int) c1;
                break;
            }
            f = f - c1;

            // Break out of the loop BEFORE incrementing 'j'
            // so that 'j' is left with the size of the smallest
            // time unit (millis).
            if (j == MILLIS) {
                break;
            } else {
                j++;
            }
        }

        // normalize checks the fields it was given and recomputes weekDay and yearDay, which
        // callers such as julianDayToWeekNumber rely on.
        time.normalize(true);
   }

    /**
     * Calculates the julian day number for a specific date.
     * @param y year
     * @param m month (0 = January)
     * @param d day (1 = First day of the month)
     * @return julian day (number of days since Jan 1, 4713 BC)
     */
    public static int getJDFromYearMonthDay(int y, int m, int d) {
        // From here on, m is 1-based.
        m += 1;  // Cheat to make math work for months Jan. and Feb.
        int julianYear = y;
        // There is no year zero, so negative years are shifted by one.
        if (y < 0) julianYear++;
        int julianMonth = m;
        // January and February count as months 13 and 14 of the previous year, so the leap day
        // falls at the end of the counting year and the 30.6001 month term stays regular.
        if (m > 2) {
            julianMonth++;
        }
        else {
            julianYear--;
            julianMonth += 13;
        }
        // Example: y = 2000, m = 0, d = 1 gives julianYear 1999 and julianMonth 14. Then 730134 +
        // 428 + 1 + 1720995 = 2451558, and the Gregorian step below turns it into 2451558 + 2 - 19
        // + 4 = 2451545.
        int julianDay = (int) (Math.floor(365.25 * julianYear)
                + Math.floor(30.6001*julianMonth) + d + 1720995.0);

        int IGREG = 15 + 31*(10+12*1582); // 15 October 1582
        // y*372 + m*31 + d is an ordering key for dates, compared with the same packing of IGREG.
        // IGREG uses month 10 because m is already 1-based at this point.
        if (y * 12 * 31 + m * 31 + d >= IGREG) {
            // Gregorian calendar starts Oct 15, 1582.
            int ja = (int)(0.01 * julianYear);
            julianDay = julianDay + 2 - ja + (int) (0.25 * ja);
        }
        return julianDay;
    }

    /**
     * Obtain a value for startMillis contained in the intent using one
     * of the following formats: 1. a "beginTime" extra with a long value 2.
     * a "time/epoch" Intent.getData() with long integer following the time/
     * segment.
     *
     * @param intent The Intent to look at.
     * @return a value for startMillis if found or -1 if not found
     */
    public static final long timeFromIntentInMillis(Intent intent) {
        Uri data = intent.getData();
        // A "beginTime" extra takes priority; -1 doubles as "not found".
        long millis = intent.getLongExtra("beginTime", -1);

        // The URI is only consulted when the extra is missing, and only if it is hierarchical,
        // because getPathSegments needs a path.
        if (millis == -1 && data != null && data.isHierarchical()) {
            List<String> path = data.getPathSegments();
            // Only a path with exactly two segments, the first being "time", is accepted; for
            // example "/time/86400000" yields 86400000.
            if (path.size() == 2 && path.get(0).equals("time")) {
                try {
                    // A non-numeric segment is swallowed, and millis stays -1.
                    millis = Long.valueOf(data.getLastPathSegment());
                } catch (NumberFormatException e) {
                }
            }
        }
        return millis;
    }

    /**
     * Gets the milliseconds for midnight of the current system local time.
     */
    public static long getToday() {
        Time today = new Time();
        today.setToNow();
        // Time has no millisecond field, so clearing hour, minute and second lands exactly on
        // local midnight of today's date.
        today.hour = 0;
        today.minute = 0;
        today.second = 0;
        return today.toMillis(true);
    }

    /**
     * The julian day for the current time in the System Local time zone.
     * @return the julian day for the current time in the System Local time zone
     */
    public static int getTodayJulianDay() {
        return getJulianDay(System.currentTimeMillis());
    }

    /**
     * Uses the local calendar date of millis; the time of day is dropped, so any two instants on
     * the same local day give the same number.
     */
    public static int getJulianDay(long millis) {
        Time timeKeeper = new Time();
        timeKeeper.set(millis);
        return getJDFromYearMonthDay(timeKeeper.year, timeKeeper.month, timeKeeper.monthDay);
    }

    /**
     * Set the year, month and day from the julian day in the time object, but
     * keep the time hour, minutes, seconds, milliseconds the same. Note that
     * this may cause the epoch millis to roll over to the next day if the time
     * is close to midnight. Assumes both dates are in the same time zone.
     *
     * @param millis Current time in milliseconds.
     * @param julianDay Day to move the time to in Julian days.
     * @return The millis of the resultant date in the same time zone as millis.
     */
    public static long moveToJulianDay(long millis, int julianDay) {
        Time today = new Time();
        today.set(millis);
        Time dateTime = new Time();
        jdToTime(julianDay, dateTime);
        // Only the date fields are copied, so today keeps its original hour, minute and second.
        today.year = dateTime.year;
        today.month = dateTime.month;
        today.monthDay = dateTime.monthDay;

        return today.toMillis(true);
    }

    /**
     * Returns the milliseconds since January 1, 1970, 00:00:00 GMT
     * represented by the supplied Julian day number.
     * @param julianDay Julian day
     */
    public static long julianDayToDate(int julianDay) {
        // jdToTime with an integer day gives zero time fields, so the result is local midnight of
        // that day.
        Time dateTime = new Time();
        jdToTime(julianDay, dateTime);
        return dateTime.toMillis(true /* ignore DST */);
    }

    public static long julianDayToDate(int julianDay, String tz) {
        // Same as above, but the midnight is taken in the zone named by tz.
        Time dateTime = new Time(tz);
        jdToTime(julianDay, dateTime);
        return dateTime.toMillis(true /* ignore DST */);
    }

    public static int dateToWeekday(long millis) {
        Time dateTime = new Time();
        dateTime.set(millis);
        
        return dateTime.weekDay;
    }

    public static int computeMinutes(long isoDate) {
        // Zero means "no date" and yields 0 minutes. Otherwise local 14:35, for example, gives 14
        // * 60 + 35 = 875.
        if (isoDate == 0) {
            return 0;
        }
        Time dateTime = new Time();
        dateTime.set(isoDate);
        
        return dateTime.hour * 60 + dateTime.minute; 
    }
    
    public static String formatDayTime(Context ctx, long time, boolean includeTime)
    {
        String retVal;
        // Zero is shown as the "none" label instead of a formatted date.
        if (time == 0) {
            retVal = ctx.getString(R.string.label_none);
        }
        else 
        {
            retVal = dateToMediumString(ctx, time);
            if (includeTime) {
                retVal += ", " + dateToHoursMinutesStr(ctx, time);
            }
        }
        
        return retVal;
    }
    
    public static String formatDayTimeOptional(Context ctx, long time)
    {
        String retVal;
        if (time == 0) {
            retVal = ctx.getString(R.string.label_none);
        }
        else 
        {
            retVal = dateToMediumString(ctx, time);
            Time tTime = new Time();
            tTime.set(time);
            
            // The time is appended only when the local hour or minute is non-zero, the same test
            // as hasNonZeroTime, so midnight values show the date alone.
            if (tTime.hour != 0 || tTime.minute != 0) {
                retVal += ", " + dateToHoursMinutesStr(ctx, time);
            }
        }
        
        return retVal;
    }

    public static void initDayNames(Context ctx) 
    {
        // Each label is loaded only while null, so the first Context used decides the text. Every
        // method that reads these fields calls this first.
        if (sToday == null) {
            sToday = ctx.getString(R.string.label_today);
        }
        
        if (sYesterday == null) {
            sYesterday = ctx.getString(R.string.label_yesterday);
        }

        if (sTomorrow == null) {
            sTomorrow = ctx.getString(R.string.label_tomorrow);
        }
    }
    
    public static String getDayName(Context ctx, int jd, int jdToday) {
        
        initDayNames(ctx);
        
        // Returns null for any day more than one day from jdToday, so callers must handle null.
        return jd == jdToday ? sToday : jd == jdToday - 1 ? sYesterday : jd == jdToday
                + 1 ? sTomorrow : null;
    }

    public static String formatDayName(Context ctx, long dateTime) {
        return formatDayName(ctx, dateTime, true);
    }

    public static String formatDayName(Context ctx, long dateTime, boolean addWeekday) {
        
        initDayNames(ctx);
        
        // Time.weekDay is 0 = Sunday, which matches the order in which the static initializer
        // filled WEEKDAY_3.
        String weekDay = WEEKDAY_3[dateToWeekday(dateTime)];

        if (DateUtils.isToday(dateTime)) {
            return sToday + (addWeekday ? ", " + weekDay : "");
        }

        // isYesterday shifts the date one day forward and asks DateUtils.isToday, which compares
        // against the current time in the default zone.
        if (isYesterday(dateTime) == true) {
            return sYesterday + (addWeekday ? ", " + weekDay : "");
        }
        
        if (isTomorrow(dateTime) == true) {
            return sTomorrow + (addWeekday ? ", " + weekDay : "");
        }
        
        return weekDay;
    }

    /**
     * Outside yesterday, today and tomorrow, falls back to the device's short date pattern with
     * the year and weekday removed.
     */
    public static String formatDayName(Context ctx, long dateTime,  int jd, int jdToday) {
        initDayNames(ctx);
        
        return jd == jdToday ? sToday : jd == jdToday - 1 ? sYesterday : jd == jdToday
                + 1 ? sTomorrow : dateToMonthDay(ctx, dateTime);
    }
    
    public static String formatLongDayName(Context ctx, long dateTime,  int jd, int jdToday) {
        initDayNames(ctx);
        
        return jd == jdToday ? sToday : jd == jdToday - 1 ? sYesterday : jd == jdToday
                + 1 ? sTomorrow : dateToLongMonthDay(ctx, dateTime);
    }
    
    public static String formatDayName(Context ctx, int jd, int jdToday, String[] strDays) {
        initDayNames(ctx);
        
        // strDays must have seven entries indexed 0 = Sunday, because julianDayToWeekday returns
        // that range for non-negative days.
        String retVal = strDays[julianDayToWeekday(jd)];
        
        if (jd == jdToday) {
            retVal = sToday + ", " + retVal;
        }
        else if (jd == jdToday - 1) {
            retVal = sYesterday + ", " + retVal;
        }
        else if (jd == jdToday + 1) {
            retVal = sTomorrow + ", " + retVal;
        }
        
        return retVal;
    }

    static SimpleDateFormat m_weekDateMonthMediumFormat;
    
    public static String dateToWeekDateMonth(Context ctx, long date) {
        if (m_weekDateMonthMediumFormat == null) {
            // The pattern is built once from the locale's long date format with an abbreviated
            // weekday prefixed. Later calls reuse it regardless of ctx.
            SimpleDateFormat fmt = (SimpleDateFormat) android.text.format.DateFormat.getLongDateFormat(ctx);
            m_weekDateMonthMediumFormat = new SimpleDateFormat("EEE, " + UtilsText.strip(fmt.toPattern(), " ,y-."));
        }
        
        return m_weekDateMonthMediumFormat.format(Long.valueOf(date));
    }
    
    static SimpleDateFormat m_hoursMinutesFormat;

    public static String dateToHoursMinutesStr(Context ctx, long millis) {
        if (m_hoursMinutesFormat == null) {
            // The device's 12/24-hour time format is captured on the first call and cached.
            m_hoursMinutesFormat = (SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(ctx);
        }
        
        return m_hoursMinutesFormat.format(Long.valueOf(millis));
    }

    public static long truncateDate(long date) {
        // Zero passes through unchanged and stays the "no date" value.
        if (date == 0) {
            return 0;
        }
        else 
        {
            Time ti = new Time();
            ti.set(date);
            ti.hour = 0;
            ti.minute = 0;
            ti.second = 0;
            
            // normalize returns the epoch millis of the adjusted local fields.
            return ti.normalize(true);
        }
    }
    
    public static long addDays(long date, int days) {
        
        Time ti = new Time();
        ti.set(date);
        
        // monthDay may go past either end of the month, and normalize rolls it into the
        // neighbouring month. For example, January 30 plus 5 becomes February 4, and a negative
        // value moves back.
        ti.monthDay += days; 
        
        return ti.normalize(true);
    }
    
    public static boolean isTomorrow(long date) {
        return DateUtils.isToday(addDays(date, -1));
    }

    public static boolean isYesterday(long date) 
    {
        return DateUtils.isToday(addDays(date, 1));
    }
    
    public static String dateToMonthYear(long date) {
        StringBuilder dateFormat = new StringBuilder();

        // The pattern is fixed and not locale-ordered: an abbreviated month, a comma and a
        // four-digit year.
        dateFormat.append("MMM, yyyy");
        
        SimpleDateFormat simpleDate = new SimpleDateFormat(dateFormat.toString());
        return simpleDate.format(Long.valueOf(date));
    }
    
    static java.text.DateFormat msMediumDateFormat;
    
    public static String dateToMediumString(Context ctx, long date) {
        if (msMediumDateFormat == null) {
            // Uses the java.text medium date format for the default locale, created once and
            // cached.
            msMediumDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
        }
        return msMediumDateFormat.format(new Date(date));
    }

    static DateFormat msMediumDateNoYearFormat;
    
    public static String dateToMediumNoYearString(Context ctx, long date) {
        if (msMediumDateNoYearFormat == null) {
            
            // The medium pattern with its year removed by cutYear is built once and cached.
            SimpleDateFormat fmt = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM);
            String strFmt = cutYear(fmt.toPattern());
            msMediumDateNoYearFormat = new SimpleDateFormat(strFmt);
        }
        return msMediumDateNoYearFormat.format(new Date(date));
    }
    
    public static String dateToMediumNoYearString(Context ctx, long date, TimeZone tz) {
        // A new formatter is built on every call, because each call may use a different zone.
        SimpleDateFormat fmt = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM);
        String strFmt = cutYear(fmt.toPattern());
        SimpleDateFormat mediumDateNoYearFormat = new SimpleDateFormat(strFmt);
        mediumDateNoYearFormat.setTimeZone(tz);
        
        return mediumDateNoYearFormat.format(new Date(date));
    }
    
    static DateFormat msMonthDayDateFormat;

    public static String dateToMonthDay(Context ctx, long date) {
        if (msMonthDayDateFormat == null) {
            // The device's short date pattern, with both the year and the weekday removed, is
            // built once and cached.
            SimpleDateFormat fmt = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(ctx);
            
            String strFmt = cutYear(fmt.toPattern());
            strFmt = cutWeekday(strFmt);
            
            msMonthDayDateFormat = new SimpleDateFormat(strFmt);
        }
        
        return msMonthDayDateFormat.format(new Date(date));
    }

    private static String cutYear(String strFmt) {
        // The four-, two- and one-letter year runs are tested longest first. Each branch also
        // removes one separator character next to the run. For example, "MMM d, yyyy" loses five
        // characters and becomes "MMM d,", and "yyyy-MM-dd" becomes "MM-dd".
        if (strFmt.endsWith("yyyy"))
        {
            strFmt = strFmt.substring(0, strFmt.length() - 5);
        }
        else if (strFmt.endsWith("yy"))
        {
            strFmt = strFmt.substring(0, strFmt.length() - 3);
        }
        else if (strFmt.endsWith("y"))
        {
            strFmt = strFmt.substring(0, strFmt.length() - 2);
        }
        else if (strFmt.startsWith("yyyy"))
        {
            strFmt = strFmt.substring(5);
        }
        else if (strFmt.startsWith("yy"))
        {
            strFmt = strFmt.substring(3);
        }
        else if (strFmt.startsWith("y"))
        {
            strFmt = strFmt.substring(2);
        }
        
        // Any separators left at the end, such as the comma in "MMM d,", are stripped. A year in
        // the middle of the pattern is left as it is.
        strFmt = strFmt.trim();
        
        while (strFmt.endsWith(".") || strFmt.endsWith(",")) {
            strFmt = strFmt.substring(0, strFmt.length() - 1);
        }
        
        strFmt = strFmt.trim();
        return strFmt;
    }
    
    private static String cutWeekday(String strFmt) {
        // The same scheme as cutYear applied to weekday runs. For example, "EEE, MMM d" matches
        // startsWith("EEE"), and substring(4) followed by trim gives "MMM d".
        if (strFmt.endsWith("EEE"))
        {
            strFmt = strFmt.substring(0, strFmt.length() - 4);
        }
        else if (strFmt.endsWith("EE"))
        {
            strFmt = strFmt.substring(0, strFmt.length() - 3);
        }
        else if (strFmt.startsWith("EEE"))
        {
            strFmt = strFmt.substring(4);
        }
        else if (strFmt.startsWith("EE"))
        {
            strFmt = strFmt.substring(3);
        }
        
        strFmt = strFmt.trim();
        
        while (strFmt.endsWith(".") || strFmt.endsWith(",")) {
            strFmt = strFmt.substring(0, strFmt.length() - 1);
        }
        
        strFmt = strFmt.trim();
        return strFmt;
    }

    static DateFormat msLongMonthDayDateFormat;

    public static String dateToLongMonthDay(Context ctx, long date) {
        if (msLongMonthDayDateFormat == null) {
            // The locale's long date pattern, with only the year removed, is built once and
            // cached.
            SimpleDateFormat fmt = (SimpleDateFormat) android.text.format.DateFormat.getLongDateFormat(ctx);
            String strFmt = cutYear(fmt.toPattern());
            msLongMonthDayDateFormat = new SimpleDateFormat(strFmt);
        }
        
        return msLongMonthDayDateFormat.format(new Date(date));
    }
    
    static DateFormat msShortDateFormat;
    
    public static String dateToShortString(Context ctx, long date) {
        if (msShortDateFormat == null) {
            // The device's short date format is cached on first use.
            msShortDateFormat = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(ctx);
        }
        
        return msShortDateFormat.format(new Date(date));
    }

    public static String formatDateRange(Context ctx, long start, long end) {
        StringBuilder retVal = new StringBuilder();
        formatDateRange(retVal, ctx, start, end);
        return retVal.toString();
    }

    public static void formatDateRange(StringBuilder retVal, Context ctx, long start, long end) {
        Time startTime = new Time();
        startTime.set(start);
        Time endTime = new Time();
        endTime.set(end);
        
        // Within one year, the year is printed only once, after the end date; across years, both
        // full medium dates are joined with "-".
        if (startTime.year == endTime.year)
        {
            // only one year - shorten the lower date
            String mediumLow = dateToMediumNoYearString(ctx, start);
            String mediumHigh = dateToMediumNoYearString(ctx, end);
            
            String mediumTotal = dateToMediumString(ctx, start);
            
            // Finds the end of the yearless start text inside the full start text. Everything
            // after that point, typically ", " and the year, becomes sHigh. With "MMM d, yyyy",
            // this gives "Jan 5-Feb 9" followed by the year.
            int iPos = mediumTotal.indexOf(mediumLow) + mediumLow.length();
            String sLow = mediumTotal.substring(0, iPos);
            String sHigh = mediumTotal.substring(iPos);
            
            retVal.append(sLow);
            retVal.append("-");
            retVal.append(mediumHigh);
            retVal.append(sHigh);
        }
        else 
        {
            retVal.append(dateToMediumString(ctx, start));
            retVal.append("-");
            retVal.append(dateToMediumString(ctx, end));
        }
        
    }

    public static int getFirstDayOfWeek(Context ctx) {
        Prefs prefs = Prefs.getInstance(ctx);
        int pref = prefs.getInt("calendarWeekStart");
        int startDay;
        // A stored 2 means Saturday and 0 means Sunday. Any other value, including 1, falls back
        // to Monday.
        switch (pref) {
            case 2:
                startDay = Time.SATURDAY;
                break;
            case 0:
                startDay = Time.SUNDAY;
                break;
            default:
                startDay = Time.MONDAY;
                break;
        }
        
        return startDay;
    }

    public static boolean isWorking(Context ctx, int wday) {
        
    	Prefs settings = Prefs.getInstance(ctx);
        boolean val;
        // wday uses the Time constants (0 = Sunday). Values outside 0..6 count as non-working.
        switch (wday) {
        case Time.MONDAY: 
            val = settings.getBoolean("workMonday");
            break;

        case Time.TUESDAY: 
            val = settings.getBoolean("workTuesday");
            break;

        case Time.WEDNESDAY: 
            val = settings.getBoolean("workWednesday");
            break;

        case Time.THURSDAY: 
            val = settings.getBoolean("workThursday");
            break;

        case Time.FRIDAY: 
            val = settings.getBoolean("workFriday");
            break;

        case Time.SATURDAY: 
            val = settings.getBoolean("workSaturday");
            break;

        case Time.SUNDAY: 
            val = settings.getBoolean("workSunday");
            break;

        default: 
            val = false;
            break;
        }
        return val;
    }

    public static int getWeekday(long millis) {
        Time ti = new Time();
        ti.set(millis);
        
        return ti.weekDay;
    }

    public static int getMonthDay(long millis) {
        Time ti = new Time();
        ti.set(millis);
        
        return ti.monthDay;
    }
    
    public static String getTimeZone(Context ctx, Runnable cb) {
        // Returns the ID of the JVM's default time zone.
        return TimeZone.getDefault().getID();
    }

    public static long convertAlldayUtcToLocal(Time recycle, long utcTime, String tz) {
        // A caller may pass a Time to reuse. Its fields and timezone are overwritten, and a null
        // gets a new instance.
        if (recycle == null) {
            recycle = new Time();
        }
        // Reads the instant as wall-clock fields in UTC, then reinterprets the same fields in tz.
        // Midnight UTC therefore maps to midnight in tz, which keeps all-day dates on their
        // calendar day.
        recycle.timezone = Time.TIMEZONE_UTC;
        recycle.set(utcTime);
        recycle.timezone = tz;
        return recycle.normalize(true);
    }
    
    public static long convertAlldayLocalToUTC(Time recycle, long localTime, String tz) {
        if (recycle == null) {
            recycle = new Time();
        }
        // This is the reverse of convertAlldayUtcToLocal: the wall-clock fields in tz are kept and
        // reinterpreted as UTC.
        recycle.timezone = tz;
        recycle.set(localTime);
        recycle.timezone = Time.TIMEZONE_UTC;
        return recycle.normalize(true);
    }

    public static String formatIntervalDays(Context ctx, int jdFirst, int jdSecond) {
        // abs makes the argument order irrelevant. For example, 10 days gives "1 week 3 days"
        // using the resource labels, and equal days give an empty string.
        int days = Math.abs(jdFirst - jdSecond);
        int weeks = days / 7;
        days = days % 7;
        
        StringBuffer retVal = new StringBuffer();
        if (weeks == 1) {
            retVal.append("1 " + ctx.getString(R.string.label_week));
        }
        else if (weeks > 0) {
            retVal.append(weeks + " " + ctx.getString(R.string.label_weeks));
        }
        
        if (days == 1) {
            if (retVal.length() > 0) retVal.append(" ");
            retVal.append("1 " + ctx.getString(R.string.label_day));
        }
        else if (days > 0) {
            if (retVal.length() > 0) retVal.append(" ");
            retVal.append(days + " " + ctx.getString(R.string.label_days));
        }
        
        return retVal.toString();
    }
    
    public static String formatIntervalDays(Context ctx, int days) {
        return formatInterval(ctx, days, R.string.label_day, R.string.label_days);
    }
    
    public static String formatIntervalHours(Context ctx, int hours) {
        return formatInterval(ctx, hours, R.string.label_hour, R.string.label_hours);
    }

    public static String formatIntervalMinutes(Context ctx, int minutes) {
        return formatInterval(ctx, minutes, R.string.label_minute, R.string.label_minutes);
    }
    
    public static String formatInterval(Context ctx, int value, int resLabel1, int resLabel2) {
        // Only exactly 1 takes the singular label; 0 and negative values use the plural.
        return value == 1 ? "1 " + ctx.getString(resLabel1) : value + " "
                + ctx.getString(resLabel2);
    }
    
    public static String formatInterval(Context ctx, long millis, boolean showSeconds) {
        
        // Rounds up to whole seconds, so 1 ms counts as 1 second. numSecs is zero only when millis
        // is at most 0 and above -999.
        long numSecs = (millis + 999) / 1000;
        
        String retVal;
        if (numSecs == 0) {
            retVal = showSeconds ? "0 " + ctx.getString(R.string.label_seconds) : "0 " + ctx.getString(R.string.label_minutes);
        }
        else {
            long numMinutes;
            int numSeconds = 0;
            if (showSeconds) {
                numSeconds = (int) (numSecs % 60);
                numMinutes = numSecs / 60;
            }
            else {
                // Without seconds, the total is rounded up to whole minutes, so 61 seconds shows
                // as 2 minutes.
                numMinutes = (numSecs + 59) / 60;
            }
            
            // Example with seconds: 90061000 ms gives 90061 s, which is 1 second and 1501 minutes.
            // That splits into 25 hours and 1 minute, then 1 day and 1 hour. The text is "1 day 1
            // hour 1 minute 1 second".
            int numHours = (int) (numMinutes / 60);
            numMinutes = numMinutes % 60;
            
            int numDays = numHours / 24;
            numHours = numHours % 24;
            
            int numWeeks = numDays / 7;
            numDays = numDays % 7;
            
            StringBuffer buf = new StringBuffer();
            if (numWeeks == 1) 
            {
                buf.append("1 " + ctx.getString(R.string.label_week));
            }
            else if (numWeeks > 0) 
            {
                buf.append(numWeeks + " " + ctx.getString(R.string.label_weeks));
            }
            
            if (numDays == 1) 
            {
                if (buf.length() > 0) buf.append(" ");
                buf.append("1 " + ctx.getString(R.string.label_day));
            }
            else if (numDays > 0) 
            {
                if (buf.length() > 0) buf.append(" ");
                buf.append(numDays + " " + ctx.getString(R.string.label_days));
            }

            if (numHours == 1) 
            {
                if (buf.length() > 0) buf.append(" ");
                buf.append("1 " + ctx.getString(R.string.label_hour));
            }
            else if (numHours > 0) 
            {
                if (buf.length() > 0) buf.append(" ");
                buf.append(numHours + " " + ctx.getString(R.string.label_hours));
            }
            
            if (numMinutes == 1) 
            {
                if (buf.length() > 0) buf.append(" ");
                buf.append("1 " + ctx.getString(R.string.label_minute));
            }
            else if (numMinutes > 0) 
            {
                if (buf.length() > 0) buf.append(" ");
                buf.append(numMinutes + " " + ctx.getString(R.string.label_minutes));
            }
            
            if (numSeconds == 1) 
            {
                if (buf.length() > 0) buf.append(" ");
                buf.append("1 " + ctx.getString(R.string.label_second));
            }
            else if (numSeconds > 0) 
            {
                if (buf.length() > 0) buf.append(" ");
                buf.append(numSeconds + " " + ctx.getString(R.string.label_seconds));
            }
            
            retVal = buf.toString();
        }
        
        return retVal;
    }
    
    public static long toGMT(long systemDate) {
        Time tiLocal = new Time();
        tiLocal.set(systemDate);
        String defaultTimezone = tiLocal.timezone;
        // switchTimezone keeps the instant but rewrites the fields as GMT wall-clock time.
        // Restoring the original timezone then reads those GMT fields as local time. In a zone at
        // UTC+2, local 12:00 becomes fields showing 10:00 local, so the result is two hours
        // earlier.
        tiLocal.switchTimezone("GMT");
        tiLocal.timezone = defaultTimezone;
        
        return tiLocal.toMillis(true);
    }
    
    public static void minutesToTimeString(boolean is24, SpannableStringBuilder b, int minutesAfterMidnight, boolean short_style) 
    {
        // Example: 785 minutes is 13:05. With is24 this gives "13:05"; otherwise it gives "1:05p"
        // in short style or "1:05PM" in long style.
        int hours = minutesAfterMidnight / 60;
        
        if (is24)
        {
            b.append(String.format("%02d", hours));
        }
        else
        {
            int hours12 = hours % 12;
            // Hours 0 and 12 both display as 12 on the 12-hour clock.
            if (hours12 == 0)
            {
                b.append("12");
            }
            else
            {
                b.append(Integer.toString(hours12));
            }
        }
        
        int minutes = minutesAfterMidnight % 60;
        
        // In short style, a whole hour omits ":00"; for example, 540 gives "9a".
        if (minutes != 0 || !short_style)
        {
            b.append(String.format(":%02d", minutes));
        }

        if (!is24)
        {
            if (short_style)
            {
                b.append(hours < 12 ? "a" : "p");
            }
            else
            {
                b.append(hours < 12 ? "AM" : "PM");
            }
        }
    }

    /**
     * Always uses the short style: 540 gives "9a" on the 12-hour clock and "09" on the 24-hour
     * clock.
     */
    public static String minutesToTimeString(boolean is24, int minutesAfterMidnight)
    {
        StringBuilder b = new StringBuilder();
        
        int hours = minutesAfterMidnight / 60;
        
        if (is24)
        {
            b.append(String.format("%02d", hours));
        }
        else
        {
            int hours12 = hours % 12;
            if (hours12 == 0)
            {
                b.append("12");
            }
            else
            {
                b.append(Integer.toString(hours12));
            }
        }
        
        int minutes = minutesAfterMidnight % 60;
        
        if (minutes != 0)
        {
            b.append(String.format(":%02d", minutes));
        }

        if (!is24)
        {
            b.append(hours < 12 ? "a" : "p");
        }
        
        return b.toString();
    }

    
    public static void minutesToLongTimeString(
            boolean is24,
            SpannableStringBuilder b, 
            int minutesAfterMidnight) 
    {
        // Always prints the minutes, and on the 12-hour clock adds a space before AM/PM. For
        // example, 0 gives "12:00 AM".
        int hours = minutesAfterMidnight / 60;
        
        if (is24)
        {
            b.append(String.format("%02d", hours));
        }
        else
        {
            int hours12 = hours % 12;
            if (hours12 == 0)
            {
                b.append("12");
            }
            else
            {
                b.append(Integer.toString(hours12));
            }
        }
        
        int minutes = minutesAfterMidnight % 60;
        
        b.append(String.format(":%02d", minutes));

        if (!is24)
        {
            b.append(hours < 12 ? " AM" : " PM");
        }
    }
    
    public static String formatTzOffset(TimeZone tz, long date) {
    	return formatTzOffset(tz, date, true);
	}

	public static String formatTzOffset(TimeZone tz, long date, boolean gmt) {
        // getOffset includes any daylight saving time in effect at date, so the same zone can give
        // different text on different dates.
        int tzMillis = tz.getOffset(date);
        int p = Math.abs(tzMillis);

        StringBuilder name = new StringBuilder();
        if (gmt) {
        	name.append("GMT");
        }

        if (tzMillis < 0) {
            name.append('-');
        } else {
            name.append('+');
        }

        // Hours are not zero-padded while minutes are. For example, -12600000 ms gives 3 hours and
        // 210 % 60 = 30 minutes, so the text is "GMT-3:30"; 19800000 gives "+5:30".
        name.append(p / (3600000));
        name.append(':');

        int min = p / 60000;
        min %= 60;

        if (min < 10) {
            name.append('0');
        }

        name.append(min);

        return name.toString();
	}

}
