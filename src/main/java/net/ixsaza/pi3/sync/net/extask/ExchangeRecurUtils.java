/*
 * Converts recurrence rules between Exchange Web Services Recurrence objects and RFC 2445 RRULE
 * strings, in both directions. toRfc2445 maps the server pattern's class to an RRULE frequency,
 * copies its interval, weekday, month and day-of-month parts and its end (a count or an until
 * date), then serializes through UtilsRRule. fromRfc2445 parses a string and chooses a pattern
 * class from the frequency, the regen flag and which BY parts are present, taking missing parts
 * from the device start time. Private switch helpers translate weekdays, months and nth-week
 * indexes between the two libraries' types, each falling back to a fixed default for unmatched
 * values.
 */
package net.ixsaza.pi3.sync.net.extask;

import android.text.format.Time;
import android.util.Log;

import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import microsoft.exchange.webservices.data.DayOfTheWeek;
import microsoft.exchange.webservices.data.DayOfTheWeekCollection;
import microsoft.exchange.webservices.data.DayOfTheWeekIndex;
import microsoft.exchange.webservices.data.Month;
import microsoft.exchange.webservices.data.Recurrence;
import microsoft.exchange.webservices.data.Recurrence.DailyPattern;
import microsoft.exchange.webservices.data.Recurrence.DailyRegenerationPattern;
import microsoft.exchange.webservices.data.Recurrence.MonthlyPattern;
import microsoft.exchange.webservices.data.Recurrence.MonthlyRegenerationPattern;
import microsoft.exchange.webservices.data.Recurrence.RelativeMonthlyPattern;
import microsoft.exchange.webservices.data.Recurrence.RelativeYearlyPattern;
import microsoft.exchange.webservices.data.Recurrence.WeeklyPattern;
import microsoft.exchange.webservices.data.Recurrence.WeeklyRegenerationPattern;
import microsoft.exchange.webservices.data.Recurrence.YearlyPattern;
import microsoft.exchange.webservices.data.Recurrence.YearlyRegenerationPattern;

import net.ixsaza.pi3.shared.UtilsRRule;

public class ExchangeRecurUtils {

    /**
     * Returns null for a null pattern, and also when any step throws, because device is assigned
     * only by the final serialization.
     */
    public static String toRfc2445(Recurrence server) {
        String device = null;
        if (server == null) {
            return null;
        }

        try {
            RRule rrule = new RRule();
            // The week start is always written as Sunday, whatever the server pattern says.
            rrule.setWkSt(Weekday.SU);

            // Patterns that are not an IntervalPattern get an interval of 1, so the string always
            // carries an interval.
            if (server instanceof Recurrence.IntervalPattern) {
                rrule.setInterval(((Recurrence.IntervalPattern) server).getInterval());
            } else {
                rrule.setInterval(1);
            }

            // Regeneration patterns get the same frequency as their plain counterparts and no BY
            // parts, so the string cannot record regeneration; fromRfc2445 takes that back as its
            // separate regen argument.
            if (server instanceof Recurrence.DailyPattern || server instanceof Recurrence.DailyRegenerationPattern) {
                rrule.setFreq(Frequency.DAILY);
            } else if (server instanceof Recurrence.WeeklyPattern || server instanceof Recurrence.WeeklyRegenerationPattern) {
                rrule.setFreq(Frequency.WEEKLY);
                // Only WeeklyPattern carries days; for example Monday and Wednesday become
                // BYDAY=MO,WE with no ordinal.
                if (server instanceof Recurrence.WeeklyPattern) {
                    WeeklyPattern weekly = (WeeklyPattern) server;
                    rrule.setByDay(dayOfWeekServerToDevice(weekly.getDaysOfTheWeek()));
                }
            } else if (server instanceof Recurrence.MonthlyPattern || server instanceof Recurrence.MonthlyRegenerationPattern
                    || server instanceof Recurrence.RelativeMonthlyPattern) {
                rrule.setFreq(Frequency.MONTHLY);
                if (server instanceof Recurrence.MonthlyPattern) {
                    MonthlyPattern monthly = (MonthlyPattern) server;
                    rrule.setByMonthDay(new int[] { monthly.getDayOfMonth() });
                } else if (server instanceof Recurrence.RelativeMonthlyPattern) {
                    RelativeMonthlyPattern monthly = (RelativeMonthlyPattern) server;
                    rrule.setByDay(nthDayOfWeekServerToDevice(monthly.getDayOfTheWeekIndex(), monthly.getDayOfTheWeek()));
                }
            } else if (server instanceof Recurrence.YearlyPattern || server instanceof Recurrence.YearlyRegenerationPattern
                    || server instanceof Recurrence.RelativeYearlyPattern) {
                rrule.setFreq(Frequency.YEARLY);
                // The month becomes one-based, so March with day 15 gives BYMONTH=3 and
                // BYMONTHDAY=15.
                if (server instanceof Recurrence.YearlyPattern) {
                    YearlyPattern yearly = (YearlyPattern) server;
                    rrule.setByMonth(new int[] { monthServerToDevice(yearly.getMonth()) });
                    rrule.setByMonthDay(new int[] { yearly.getDayOfMonth() });
                } else if (server instanceof Recurrence.RelativeYearlyPattern) {
                    RelativeYearlyPattern yearly = (RelativeYearlyPattern) server;
                    rrule.setByMonth(new int[] { monthServerToDevice(yearly.getMonth()) });
                    rrule.setByDay(nthDayOfWeekServerToDevice(yearly.getDayOfTheWeekIndex(), yearly.getDayOfTheWeek()));
                }
            }

            // A count wins over an end date, and a null or zero count counts as absent; with
            // neither, the rule has no end.
            if (server.getNumberOfOccurrences() != null && server.getNumberOfOccurrences() != 0) {
                rrule.setCount(server.getNumberOfOccurrences());
            } else {
                if (server.getEndDate() != null) {
                    // Only the year, month and day of the converted end date are kept. Time.month
                    // is zero-based, hence the +1.
                    Time until = new Time();
                    until.set(Exchange.dateServerToDevice(0L, server.getEndDate()));
                    rrule.setUntil(new DateValueImpl(until.year, until.month + 1, until.monthDay));
                }
            }

            device = UtilsRRule.rruleToString(rrule);

        } catch (Exception e) {
            // The exception is logged and swallowed, leaving device null.
            Log.i("PIA3", "Server-to-device recurrence parsing", e);
        }
        return device;
    }

    /**
     * regen is consulted only for daily, weekly and non-relative monthly or yearly rules, and a
     * relative monthly or yearly rule takes priority even when regen is true. A frequency other
     * than the four handled cases leaves the result null.
     */
    public static Recurrence fromRfc2445(String recur, long deviceStart, boolean regen) {
        Recurrence server = null;
        try {
            RRule rrule = UtilsRRule.stringToRRule(recur);
            Date start = Exchange.dateDeviceToServer(deviceStart);
            int interval = rrule.getInterval();

            switch (rrule.getFreq()) {
                case DAILY:
                    if (regen) {
                        server = new DailyRegenerationPattern(start, interval);
                    } else {
                        server = new DailyPattern(start, interval);
                    }
                    break;

                case WEEKLY:
                    if (regen) {
                        server = new WeeklyRegenerationPattern(start, interval);
                    } else {
                        // If the rule has no BYDAY entries, the weekday of deviceStart becomes the
                        // single weekly day.
                        server = new WeeklyPattern(start, interval,
                                dayOfWeekDeviceToServer(deviceStart, rrule.getByDay()));
                    }
                    break;

                case MONTHLY:
                    // Only the first BYDAY entry is used. An entry without an ordinal (num 0) is
                    // skipped here, so a rule like BYDAY=MO falls through to the day-of-month
                    // pattern below.
                    if (rrule.getByDay() != null && rrule.getByDay().size() != 0) {
                        WeekdayNum nth = rrule.getByDay().get(0);
                        if (nth.num != 0) {
                            server = new RelativeMonthlyPattern(start, interval,
                                    dayOfWeekDeviceToServer(nth.wday), dayOfWeekIndexDeviceToServer(nth.num));
                        }
                    }
                    if (server == null) {
                        if (regen) {
                            server = new MonthlyRegenerationPattern(start, interval);
                        } else {
                            // BYMONTHDAY is preferred; otherwise the start's day is used, so a
                            // start on the 31st gives day 31.
                            int day;
                            if (rrule.getByMonthDay() != null && rrule.getByMonthDay().length != 0) {
                                day = rrule.getByMonthDay()[0];
                            } else {
                                Time local = new Time();
                                local.set(deviceStart);
                                day = local.monthDay;
                            }
                            server = new MonthlyPattern(start, interval, day);
                        }
                    }
                    break;

                case YEARLY:
                    // The month is resolved before the relative check, because both yearly pattern
                    // kinds need it.
                    int month;
                    if (rrule.getByMonth() != null && rrule.getByMonth().length != 0) {
                        month = rrule.getByMonth()[0];
                    } else {
                        Time local = new Time();
                        local.set(deviceStart);
                        // Time.month is zero-based, RRULE months are one-based
                        month = local.month + 1;
                    }
                    if (rrule.getByDay() != null && rrule.getByDay().size() != 0) {
                        WeekdayNum nth = rrule.getByDay().get(0);
                        if (nth.num != 0) {
                            // Neither yearly constructor takes the interval, so an INTERVAL
                            // greater than 1 on a yearly rule is not carried to the server.
                            server = new RelativeYearlyPattern(start, monthDeviceToServer(month),
                                    dayOfWeekDeviceToServer(nth.wday), dayOfWeekIndexDeviceToServer(nth.num));
                        }
                    }
                    if (server == null) {
                        if (regen) {
                            server = new YearlyRegenerationPattern(start, interval);
                        } else {
                            // Same day-of-month fallback as the monthly case: BYMONTHDAY first,
                            // then the start's day.
                            int day;
                            if (rrule.getByMonthDay() != null && rrule.getByMonthDay().length != 0) {
                                day = rrule.getByMonthDay()[0];
                            } else {
                                Time local = new Time();
                                local.set(deviceStart);
                                day = local.monthDay;
                            }
                            server = new YearlyPattern(start, monthDeviceToServer(month), day);
                        }
                    }
                    break;
            }

            if (server != null) {
                // A nonzero COUNT is used alone; UNTIL is read only when there is no count.
                if (rrule.getCount() != 0) {
                    server.setNumberOfOccurrences(rrule.getCount());
                } else {
                    if (rrule.getUntil() != null) {
                        Time until = new Time();
                        // Seeding with deviceStart keeps the start's time of day on the end date.
                        // Only the date fields are then replaced, and normalize(true) recomputes
                        // the millisecond value, for example turning UNTIL month 12 into
                        // Time.month 11.
                        until.set(deviceStart);
                        DateValue Rfc2445Until = rrule.getUntil();
                        until.year = Rfc2445Until.year();
                        until.month = Rfc2445Until.month() - 1;
                        until.monthDay = Rfc2445Until.day();
                        server.setEndDate(Exchange.dateDeviceToServer(until.normalize(true)));
                    }
                }
            }

        } catch (Exception e) {
            // By this point server may already be set, so an exception while applying the end
            // returns a pattern without its end. An exception during parsing returns null.
            Log.i("PIA3", "Server-to-device recurrence parsing", e);
        }
        return server;
    }

    /**
     * True only for the four regeneration pattern classes. Any other class, or null, gives false.
     */
    public static boolean isRegeneratingPattern(Recurrence recur) {
        return (recur instanceof Recurrence.DailyRegenerationPattern || recur instanceof Recurrence.WeeklyRegenerationPattern
                || recur instanceof Recurrence.MonthlyRegenerationPattern || recur instanceof Recurrence.YearlyRegenerationPattern);
    }

    /**
     * Any value not matched by a case yields Monday.
     */
    private static Weekday dayOfWeekServerToDevice(DayOfTheWeek serverDayOfWeek) {
        switch (serverDayOfWeek) {
            case Sunday:
                return Weekday.SU;
            case Monday:
                return Weekday.MO;
            case Tuesday:
                return Weekday.TU;
            case Wednesday:
                return Weekday.WE;
            case Thursday:
                return Weekday.TH;
            case Friday:
                return Weekday.FR;
            case Saturday:
                return Weekday.SA;
        }
        return Weekday.MO;
    }

    /**
     * Builds a one-element BYDAY list: (Last, Friday) becomes [-1FR] and (First, Sunday) becomes
     * [1SU].
     */
    private static ArrayList<WeekdayNum> nthDayOfWeekServerToDevice(DayOfTheWeekIndex serverNth, DayOfTheWeek serverDayOfWeek) {
        ArrayList<WeekdayNum> nthDayOfWeek = new ArrayList<WeekdayNum>();
        nthDayOfWeek.add(new WeekdayNum(dayOfWeekIndexServerToDevice(serverNth), dayOfWeekServerToDevice(serverDayOfWeek)));
        return nthDayOfWeek;
    }

    /**
     * Each day is added with ordinal 0, meaning every such weekday, in the collection's iteration
     * order.
     */
    private static ArrayList<WeekdayNum> dayOfWeekServerToDevice(DayOfTheWeekCollection serverDaysOfWeek) {
        ArrayList<WeekdayNum> deviceDaysOfWeek = new ArrayList<WeekdayNum>();
        for (DayOfTheWeek serverDayOfWeek : serverDaysOfWeek) {
            deviceDaysOfWeek.add(new WeekdayNum(0, dayOfWeekServerToDevice(serverDayOfWeek)));
        }
        return deviceDaysOfWeek;
    }

    /**
     * Mirrors dayOfWeekServerToDevice; an unmatched weekday yields Monday.
     */
    private static DayOfTheWeek dayOfWeekDeviceToServer(Weekday deviceDayOfWeek) {
        switch (deviceDayOfWeek) {
            case SU:
                return DayOfTheWeek.Sunday;
            case MO:
                return DayOfTheWeek.Monday;
            case TU:
                return DayOfTheWeek.Tuesday;
            case WE:
                return DayOfTheWeek.Wednesday;
            case TH:
                return DayOfTheWeek.Thursday;
            case FR:
                return DayOfTheWeek.Friday;
            case SA:
                return DayOfTheWeek.Saturday;
        }
        return DayOfTheWeek.Monday;
    }

    /**
     * Each slot is filled at its own index, so the walk from the end still keeps the list's order.
     * An empty list yields a single day: the weekday of defaultDate in local time.
     */
    private static DayOfTheWeek[] dayOfWeekDeviceToServer(long defaultDate, List<WeekdayNum> deviceDaysOfWeek) {
        DayOfTheWeek[] serverDaysOfWeek;
        if (deviceDaysOfWeek.size() != 0) {
            serverDaysOfWeek = new DayOfTheWeek[deviceDaysOfWeek.size()];
            for (int i = deviceDaysOfWeek.size() - 1; i >= 0; i--) {
                serverDaysOfWeek[i] = dayOfWeekDeviceToServer(deviceDaysOfWeek.get(i).wday);
            }
        } else {
            serverDaysOfWeek = new DayOfTheWeek[1];
            Time local = new Time();
            local.set(defaultDate);
            serverDaysOfWeek[0] = dayOfWeekTimeToServer(local.weekDay);
        }
        return serverDaysOfWeek;
    }

    /**
     * Maps android Time weekday numbers, where Sunday is Time.SUNDAY, to server days; any other
     * number yields Monday.
     */
    private static DayOfTheWeek dayOfWeekTimeToServer(int deviceDayOfWeek) {
        switch (deviceDayOfWeek) {
            case Time.SUNDAY:
                return DayOfTheWeek.Sunday;
            case Time.MONDAY:
                return DayOfTheWeek.Monday;
            case Time.TUESDAY:
                return DayOfTheWeek.Tuesday;
            case Time.WEDNESDAY:
                return DayOfTheWeek.Wednesday;
            case Time.THURSDAY:
                return DayOfTheWeek.Thursday;
            case Time.FRIDAY:
                return DayOfTheWeek.Friday;
            case Time.SATURDAY:
                return DayOfTheWeek.Saturday;
        }
        return DayOfTheWeek.Monday;
    }

    /**
     * Calendar.JANUARY is 0, so adding 1 gives the one-based RRULE month: January becomes 1 and
     * December becomes 12. Unmatched values give 1.
     */
    private static int monthServerToDevice(Month serverMonth) {
        switch (serverMonth) {
            case January:
                return Calendar.JANUARY + 1;
            case February:
                return Calendar.FEBRUARY + 1;
            case March:
                return Calendar.MARCH + 1;
            case April:
                return Calendar.APRIL + 1;
            case May:
                return Calendar.MAY + 1;
            case June:
                return Calendar.JUNE + 1;
            case July:
                return Calendar.JULY + 1;
            case August:
                return Calendar.AUGUST + 1;
            case September:
                return Calendar.SEPTEMBER + 1;
            case October:
                return Calendar.OCTOBER + 1;
            case November:
                return Calendar.NOVEMBER + 1;
            case December:
                return Calendar.DECEMBER + 1;
        }
        return Calendar.JANUARY + 1;
    }

    /**
     * Expects one-based months from 1 to 12. Anything else, such as 0 or 13, yields January.
     */
    private static Month monthDeviceToServer(int deviceMonth) {
        switch (deviceMonth) {
            case Calendar.JANUARY + 1:
                return Month.January;
            case Calendar.FEBRUARY + 1:
                return Month.February;
            case Calendar.MARCH + 1:
                return Month.March;
            case Calendar.APRIL + 1:
                return Month.April;
            case Calendar.MAY + 1:
                return Month.May;
            case Calendar.JUNE + 1:
                return Month.June;
            case Calendar.JULY + 1:
                return Month.July;
            case Calendar.AUGUST + 1:
                return Month.August;
            case Calendar.SEPTEMBER + 1:
                return Month.September;
            case Calendar.OCTOBER + 1:
                return Month.October;
            case Calendar.NOVEMBER + 1:
                return Month.November;
            case Calendar.DECEMBER + 1:
                return Month.December;
        }
        return Month.January;
    }

    /**
     * Last maps to -1, the RRULE ordinal that counts from the end of the period; unmatched values
     * give 1.
     */
    private static int dayOfWeekIndexServerToDevice(DayOfTheWeekIndex serverDayOfWeekIndex) {
        switch (serverDayOfWeekIndex) {
            case First:
                return 1;
            case Second:
                return 2;
            case Third:
                return 3;
            case Fourth:
                return 4;
            case Last:
                return -1;
        }
        return 1;
    }

    /**
     * Only 1 to 4 and -1 have server equivalents. Any other ordinal, such as 5 or -2, becomes
     * First, so BYDAY=5MO turns into the first Monday.
     */
    private static DayOfTheWeekIndex dayOfWeekIndexDeviceToServer(int deviceDayOfWeekIndex) {
        switch (deviceDayOfWeekIndex) {
            case 1:
                return DayOfTheWeekIndex.First;
            case 2:
                return DayOfTheWeekIndex.Second;
            case 3:
                return DayOfTheWeekIndex.Third;
            case 4:
                return DayOfTheWeekIndex.Fourth;
            case -1:
                return DayOfTheWeekIndex.Last;
        }
        return DayOfTheWeekIndex.First;
    }
}
