/*
 * Converts one recurrence rule between the server's JSON form and the recurrence string built and
 * parsed with the com.google.ical RRule class through UtilsRRule. The JSON constructor and toJson
 * read and write the same fields, toRfc2445 turns those fields into an RRule, and fromRfc2445
 * fills a fresh instance from a parsed string. Server codes differ from the library's: frequency
 * is 0 to 3 and weekdays are 1 to 7 starting at Sunday, so the static conversion helpers at the
 * bottom translate each value in both directions.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.util.ArrayList;
import java.util.List;

import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONException;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;

public class ModelPIORecur
{
    /**
     * Server frequency codes 0 to 3; typeServerToDevice turns any other value into DAILY.
     */
    public static final int TYPE_PIO_DAILY = 0;
    public static final int TYPE_PIO_WEEKLY = TYPE_PIO_DAILY + 1;
    public static final int TYPE_PIO_MONTHLY = TYPE_PIO_WEEKLY + 1;
    public static final int TYPE_PIO_YEARLY = TYPE_PIO_MONTHLY + 1;

    /**
     * Server weekday codes run from 1 for Sunday up to 7 for Saturday.
     */
    public static final int WEEKDAY_PIO_SUNDAY = 1;
    public static final int WEEKDAY_PIO_MONDAY = WEEKDAY_PIO_SUNDAY + 1;
    public static final int WEEKDAY_PIO_TUESDAY = WEEKDAY_PIO_MONDAY + 1;
    public static final int WEEKDAY_PIO_WEDNESDAY = WEEKDAY_PIO_TUESDAY + 1;
    public static final int WEEKDAY_PIO_THURSDAY = WEEKDAY_PIO_WEDNESDAY + 1;
    public static final int WEEKDAY_PIO_FRIDAY = WEEKDAY_PIO_THURSDAY + 1;
    public static final int WEEKDAY_PIO_SATURDAY = WEEKDAY_PIO_FRIDAY + 1;

    /**
     * One "nth weekday" entry, such as weekNumber 2 with dayOfWeek 3 for the second Tuesday;
     * toRfc2445 passes the week number unchanged as the WeekdayNum num and maps the day through
     * dayOfWeekServerToDevice.
     */
    public static class NthWeekInfo
    {
        int mWeekNumber;
        int mDayOfWeek;

        public NthWeekInfo()
        {
        }

        public NthWeekInfo(int weekNumber, int dayOfWeek)
        {
            mWeekNumber = weekNumber;
            mDayOfWeek = dayOfWeek;
        }

        /**
         * A missing key leaves its field at 0; a read failure is logged and keeps whatever was
         * read before it.
         */
        public NthWeekInfo(PIJSONObject json)
        {
            try {
                if (json.has(JSON_NTH_DAY_OF_WEEK)) {
                    mDayOfWeek = json.getInt(JSON_NTH_DAY_OF_WEEK);
                }
                if (json.has(JSON_NTH_WEEK_NUMBER)) {
                    mWeekNumber = json.getInt(JSON_NTH_WEEK_NUMBER);
                }
            } catch (Exception exc) {
                Log.e("PIA3", "", exc);
            }
        }

        /**
         * Both keys are always written, even when a value is 0.
         */
        public PIJSONObject toJson()
        {
            PIJSONObject json = new PIJSONObject();
            try {
                json.put(JSON_NTH_DAY_OF_WEEK, mDayOfWeek);
                json.put(JSON_NTH_WEEK_NUMBER, mWeekNumber);
            } catch (Exception exc) {
                Log.e("PIA3", "", exc);
            }
            return json;
        }

        public static final String JSON_NTH_WEEK_NUMBER = "weekNumber";
        public static final String JSON_NTH_DAY_OF_WEEK= "dayOfWeek";
    }


    /**
     * Read and written only by the JSON constructor and toJson; neither recurrence string method
     * touches it.
     */
    String mTz;
    int mType;
    int mInterval;                  // 1 for daily, 2 for every two days, etc.
    /**
     * 0 means no count; toRfc2445 also treats -1 as no count.
     */
    int mCount;
    /**
     * Milliseconds, with 0 meaning no end date; stored as a string through PIOUtils in JSON.
     */
    long mEndDate;

    /**
     * Each list holds server values; days of month and months are handed to the RRule unchanged,
     * while weekdays are mapped.
     */
    ArrayList<Integer> mDaysOfWeek = new ArrayList<Integer>();
    ArrayList<Integer> mDaysOfMonth = new ArrayList<Integer>();
    ArrayList<Integer> mMonthsOfYear = new ArrayList<Integer>();
    ArrayList<NthWeekInfo> mNthWeekDays = new ArrayList<NthWeekInfo>();

    public ModelPIORecur()
    {
    }

    /**
     * baseDate only supplies a day of month when the JSON has none, e.g. a baseDate on the 15th
     * and no daysOfMonth key gives [15]. Any exception is logged and leaves the object partly
     * filled.
     */
    public ModelPIORecur(PIJSONObject json, Time baseDate)
    {
        this();

        try {
            if (json.has(JSON_TZ)) {
                mTz = json.getString(JSON_TZ);
            }
            if (json.has(JSON_TYPE)) {
                mType = json.getInt(JSON_TYPE);
            }
            if (json.has(JSON_INTERVAL)) {
                mInterval = json.getInt(JSON_INTERVAL);
            }
            if (json.has(JSON_COUNT)) {
                mCount = json.getInt(JSON_COUNT);
            }
            if (json.has(JSON_END_DATE)) {
                mEndDate = PIOUtils.stringToDate(json.getString(JSON_END_DATE));
            }

            loadArray(json, JSON_DAYS_OF_WEEK, mDaysOfWeek);
            loadArray(json, JSON_DAYS_OF_MONTH, mDaysOfMonth);
            // If we don't have a days of month let's take it from baseDate
            if (mDaysOfMonth.isEmpty())
                mDaysOfMonth.add(baseDate.monthDay);
            loadArray(json, JSON_MONTHS_OF_YEAR, mMonthsOfYear);

            // Each array element becomes one NthWeekInfo through its JSON constructor.
            if (json.has(JSON_NTH_WEEK_DAYS))
            {
                PIJSONArray nthWeekDays = json.getJSONArray(JSON_NTH_WEEK_DAYS);
                for (int i = 0; i < nthWeekDays.length(); i++)
                {
                    mNthWeekDays.add(new NthWeekInfo(nthWeekDays.getJSONObject(i)));
                }
            }
        } catch (Exception exc) {
            Log.e("PIA3", "", exc);
        }
    }

    /**
     * Count and end date are left out when 0, but all four arrays are always written, empty or
     * not. A failure is logged and the partly built object is still returned.
     */
    public PIJSONObject toJson()
    {
        PIJSONObject json = new PIJSONObject();

        try {
            json.put(JSON_TZ, mTz);
            json.put(JSON_TYPE, mType);
            json.put(JSON_INTERVAL, mInterval);
            if (mCount != 0) {
                json.put(JSON_COUNT, mCount);
            }
            if (mEndDate != 0) {
                json.put(JSON_END_DATE, PIOUtils.dateToString(mEndDate));
            }

            // Setup multi-value arrays
            saveArray(json, JSON_DAYS_OF_WEEK, mDaysOfWeek);
            saveArray(json, JSON_DAYS_OF_MONTH, mDaysOfMonth);
            saveArray(json, JSON_MONTHS_OF_YEAR, mMonthsOfYear);
            PIJSONArray nthWeekDays = new PIJSONArray();
            for (NthWeekInfo nthWeek : mNthWeekDays) {
                nthWeekDays.put(nthWeek.toJson());
            }
            json.put(JSON_NTH_WEEK_DAYS, nthWeekDays);

        } catch (Exception exc) {
            Log.e("PIA3", "", exc);
        }

        return json;
    }

    public String toRfc2445(Context ctx)
    {
        RRule rrule = new RRule();
        // Weeks are set to start on Sunday, matching the server's Sunday-first weekday codes.
        rrule.setWkSt(Weekday.SU);
        rrule.setFreq(typeServerToDevice(mType));
        rrule.setInterval(mInterval);
        // Only counts other than 0 and -1 become COUNT, so a negative count other than -1 would
        // still be written.
        if (mCount != 0 && mCount != -1) {
            rrule.setCount(mCount);
        }
        if (mEndDate != 0) {
            // new Time() uses the default time zone, so the end date is read as a local calendar
            // date and its time of day is dropped from UNTIL.
            Time endDate = new Time();
            endDate.set(mEndDate);
            // Time months are zero-based, DateValue months are one-based.
            rrule.setUntil(new DateValueImpl(endDate.year, endDate.month + 1, endDate.monthDay));
        }

        // Only one of three sources feeds BYDAY or BYMONTHDAY, in this order: nth weekdays, then
        // plain weekdays, then days of month. For a monthly rule with nthWeekDays [{2, 3}] the
        // result carries BYDAY=2TU and the days of month are ignored, even the one the constructor
        // took from baseDate. A DAILY rule gets no BYDAY.
        if (mNthWeekDays != null && mNthWeekDays.size() != 0) {
            if (rrule.getFreq() != Frequency.DAILY) {
                rrule.setByDay(nthDayOfWeekServerToDevice(mNthWeekDays));
            }
        } else if (mDaysOfWeek != null && mDaysOfWeek.size() != 0) {
            if (rrule.getFreq() != Frequency.DAILY) {
                rrule.setByDay(dayOfWeekServerToDevice(mDaysOfWeek));
            }
        } else if (mDaysOfMonth != null && mDaysOfMonth.size() != 0) {
            // Days of month are applied only to monthly and yearly rules, and only when no weekday
            // list is present.
            if (rrule.getFreq() == Frequency.YEARLY || rrule.getFreq() == Frequency.MONTHLY) {
                rrule.setByMonthDay(arrayServerToDevice(mDaysOfMonth));
            }
        }

        if (mMonthsOfYear != null && mMonthsOfYear.size() != 0) {
            // Months of year are applied only to yearly rules.
            if (rrule.getFreq() == Frequency.YEARLY) {
                rrule.setByMonth(arrayServerToDevice(mMonthsOfYear));
            }
        }

        return UtilsRRule.rruleToString(rrule);
    }

    /**
     * Returns null when UtilsRRule.stringToRRule gives null; startDate supplies the time of day
     * for the end date.
     */
    public static ModelPIORecur fromRfc2445(Context ctx, long startDate, String rfc2445)
    {
        ModelPIORecur recur = null;

        RRule rrule = UtilsRRule.stringToRRule(rfc2445);

        if (rrule != null) {
            recur = new ModelPIORecur();
            recur.mType = typeDeviceToServer(rrule.getFreq());
            recur.mInterval = rrule.getInterval();
            recur.mCount = rrule.getCount();
            if (rrule.getUntil() != null) {
                // The start time keeps its clock time while its date is replaced by the UNTIL
                // date; UNTIL month 3 becomes Time month 2, and normalize(true) ignores the DST
                // flag when computing milliseconds.
                Time tmpStart = new Time();
                tmpStart.set(startDate);
                DateValue until = rrule.getUntil();
                tmpStart.year = until.year();
                tmpStart.month = until.month() - 1;
                tmpStart.monthDay = until.day();
                recur.mEndDate = tmpStart.normalize(true);
            }
            // The num of the first BYDAY entry decides the list's kind: 0 gives plain weekdays,
            // anything else converts every entry, including any with num 0, into NthWeekInfo.
            if (rrule.getByDay() != null && rrule.getByDay().size() != 0) {
                WeekdayNum wkd = rrule.getByDay().get(0);
                if (wkd.num == 0) {
                    recur.mDaysOfWeek = dayOfWeekDeviceToServer(rrule.getByDay());
                } else {
                    recur.mNthWeekDays = nthDayOfWeekDeviceToServer(rrule.getByDay()) ;
                }
            }
            // Without BYMONTHDAY the list stays empty, since the no-argument constructor adds no
            // baseDate day.
            if (rrule.getByMonthDay() != null && rrule.getByMonthDay().length != 0) {
                recur.mDaysOfMonth = arrayDeviceToServer(rrule.getByMonthDay());
            }
            if (rrule.getByMonth() != null && rrule.getByMonth().length != 0) {
                recur.mMonthsOfYear = arrayDeviceToServer(rrule.getByMonth());
            }
        }

        return recur;
    }

    /**
     * Appends to the given list without clearing it; a missing key leaves it unchanged, and a
     * non-integer element throws to the caller.
     */
    private void loadArray(PIJSONObject json, String name, ArrayList<Integer> array)
        throws PIJSONException
    {
        if (json.has(name)) {
            PIJSONArray xmlArray = json.getJSONArray(name);
            for (int i = 0; i < xmlArray.length(); i++) {
                array.add(xmlArray.getInt(i));
            }
        }
    }

    /**
     * Writes the key even for an empty list, as an empty JSON array.
     */
    private void saveArray(PIJSONObject json, String name, ArrayList<Integer> array)
        throws PIJSONException
    {
        PIJSONArray jsonArray = new PIJSONArray();
        for (int element : array) {
            jsonArray.put(element);
        }
        json.put(name, jsonArray);
    }

    /*******************************************************************************
     * CONVERSION ROUTINES
     ******************************************************************************/
    private static int typeDeviceToServer(Frequency freq)
    {
        // YEARLY, MONTHLY and WEEKLY map to their codes; every other Frequency becomes the daily
        // code.
        int frequency = TYPE_PIO_DAILY;
        switch (freq)
        {
            case YEARLY:
                frequency = TYPE_PIO_YEARLY;
                break;
            case MONTHLY:
                frequency = TYPE_PIO_MONTHLY;
                break;
            case WEEKLY:
                frequency = TYPE_PIO_WEEKLY;
                break;
        }
        return frequency;
    }

    /**
     * Codes outside 1 to 3 give DAILY, including the daily code 0 itself.
     */
    private static Frequency typeServerToDevice(int freq)
    {
        Frequency frequency = Frequency.DAILY;
        switch (freq)
        {
            case TYPE_PIO_YEARLY:
                frequency = Frequency.YEARLY;
                break;
            case TYPE_PIO_MONTHLY:
                frequency = Frequency.MONTHLY;
                break;
            case TYPE_PIO_WEEKLY:
                frequency = Frequency.WEEKLY;
                break;
        }
        return frequency;
    }

    /**
     * A num of 0 puts no week number in front of the weekday, so it matches that weekday
     * throughout the period.
     */
    private static ArrayList<WeekdayNum> dayOfWeekServerToDevice(ArrayList<Integer> days)
    {
        ArrayList<WeekdayNum> devicePIOWeekdays = new ArrayList<WeekdayNum>();
        for (int day : days) {
            WeekdayNum weekDay = new WeekdayNum(0, dayOfWeekServerToDevice(day));
            devicePIOWeekdays.add(weekDay);
        }
        return devicePIOWeekdays;
    }

    private static ArrayList<WeekdayNum> nthDayOfWeekServerToDevice(ArrayList<NthWeekInfo> days)
    {
        ArrayList<WeekdayNum> devicePIOWeekdays = new ArrayList<WeekdayNum>();
        for (NthWeekInfo nthDay : days) {
            WeekdayNum weekDay = new WeekdayNum(nthDay.mWeekNumber, dayOfWeekServerToDevice(nthDay.mDayOfWeek));
            devicePIOWeekdays.add(weekDay);
        }
        return devicePIOWeekdays;
    }

    /**
     * Unboxes into a new array of the same length and order.
     */
    private static int[] arrayServerToDevice(ArrayList<Integer> array)
    {
        int[] intArray = new int[array.size()];
        for (int i = 0; i < array.size(); i++) {
            intArray[i] = array.get(i);
        }
        return intArray;
    }


    private static ArrayList<Integer> dayOfWeekDeviceToServer(List<WeekdayNum> days)
    {
        ArrayList<Integer> devicePIOWeekdays = new ArrayList<Integer>();
        for (WeekdayNum day : days) {
            devicePIOWeekdays.add(dayOfWeekDeviceToServer(day.wday));
        }
        return devicePIOWeekdays;
    }

    private static ArrayList<NthWeekInfo> nthDayOfWeekDeviceToServer(List<WeekdayNum> days)
    {
        ArrayList<NthWeekInfo> devicePIOWeekdays = new ArrayList<NthWeekInfo>();
        for (WeekdayNum day : days) {
            NthWeekInfo nthWeekInfo = new NthWeekInfo(day.num, dayOfWeekDeviceToServer(day.wday));
            devicePIOWeekdays.add(nthWeekInfo);
        }
        return devicePIOWeekdays;
    }

    /**
     * Boxes each value in order; an empty array gives an empty list.
     */
    private static ArrayList<Integer> arrayDeviceToServer(int[] array)
    {
        ArrayList<Integer> serverArray = new ArrayList<Integer>();
        for (int i : array) {
            serverArray.add(i);
        }
        return serverArray;
    }


    /* Unknown server days fall back to Monday */
    private static Weekday dayOfWeekServerToDevice(int day)
    {
        // The result goes through the ordinal and back through Weekday.values(), which returns the
        // same constant as the case named.
        int weekDay = Weekday.MO.ordinal();
        switch (day) {
            case WEEKDAY_PIO_SUNDAY:
                weekDay = Weekday.SU.ordinal();
                break;
            case WEEKDAY_PIO_MONDAY:
                weekDay = Weekday.MO.ordinal();
                break;
            case WEEKDAY_PIO_TUESDAY:
                weekDay = Weekday.TU.ordinal();
                break;
            case WEEKDAY_PIO_WEDNESDAY:
                weekDay = Weekday.WE.ordinal();
                break;
            case WEEKDAY_PIO_THURSDAY:
                weekDay = Weekday.TH.ordinal();
                break;
            case WEEKDAY_PIO_FRIDAY:
                weekDay = Weekday.FR.ordinal();
                break;
            case WEEKDAY_PIO_SATURDAY:
                weekDay = Weekday.SA.ordinal();
                break;
        }
        return Weekday.values()[weekDay];
    }

    /**
     * Reverse of dayOfWeekServerToDevice; the Monday default is kept only if a Weekday matches
     * none of the seven cases.
     */
    private static int dayOfWeekDeviceToServer(Weekday day)
    {
        int weekDay = WEEKDAY_PIO_MONDAY;
        switch (day) {
            case SU:
                weekDay = WEEKDAY_PIO_SUNDAY;
                break;
            case MO:
                weekDay = WEEKDAY_PIO_MONDAY;
                break;
            case TU:
                weekDay = WEEKDAY_PIO_TUESDAY;
                break;
            case WE:
                weekDay = WEEKDAY_PIO_WEDNESDAY;
                break;
            case TH:
                weekDay = WEEKDAY_PIO_THURSDAY;
                break;
            case FR:
                weekDay = WEEKDAY_PIO_FRIDAY;
                break;
            case SA:
                weekDay = WEEKDAY_PIO_SATURDAY;
                break;
        }
        return weekDay;
    }



    /*******************************************************************************
     * JSON TOKENS
     ******************************************************************************/
	public static final String JSON_TZ = "creationTz";
    /**
     * Key names shared by the JSON constructors and the toJson methods, so a rename here changes
     * both the reading and the writing side.
     */
    public static final String JSON_TYPE = "type";
    public static final String JSON_INTERVAL = "interval";
    public static final String JSON_COUNT = "count";
    public static final String JSON_END_DATE = "endDate";

    public static final String JSON_DAYS_OF_WEEK = "daysOfWeek";
    public static final String JSON_DAYS_OF_MONTH = "daysOfMonth";
    public static final String JSON_MONTHS_OF_YEAR = "monthsOfYear";

    public static final String JSON_NTH_WEEK_DAYS = "nthWeekDays";
}
