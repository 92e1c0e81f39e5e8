/*
 * Converts iCalendar recurrence rules between text and RRule objects, builds localized
 * human-readable descriptions of them, and parses or produces ISO-style duration strings.
 * rruleToDesc is the main entry point: it picks a string resource for the rule's frequency and
 * fills it through hasInstance, maskToString, daysToString and monthsToString, then adds an end
 * condition taken from the count or the until date. The text conversions add or strip the "RRULE:"
 * prefix that the RRule class needs. The weekday helpers map Android Time weekdays to library
 * Weekday values in the default time zone.
 */
package net.ixsaza.pi3.shared;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.RRule;
import com.google.ical.values.TimeValue;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.ixsaza.pi3.R;

public class UtilsRRule {
	
	/**
	 * Bit flags that can be OR-ed for rruleToDesc; DESC_ALL has every bit set, so it selects both
	 * the rule part and the end part.
	 */
	public static int DESC_RULE = 0x1;
	public static int DESC_ENDS = 0x2;
	public static int DESC_ALL  = 0xff;

	/**
	 * Duration components filled by parse and turned into a signed millisecond length by
	 * getMillis.
	 */
	static public class Duration {
		public int sign = 1;
		public int weeks;
		public int days;
		public int hours;
		public int minutes;
		public int seconds;
		
		
		/**
		 * Resets every field first, so a null, empty or malformed string leaves a zero duration
		 * with a positive sign, and parsing stops at the first unexpected character.
		 */
		public void parse(String duration) {
			sign		= 1;
			weeks		= 0;
			days		= 0;
			hours   	= 0;
			minutes 	= 0;
			seconds 	= 0;
			
			if (duration == null)
				return;
			
			int num;
			char tok;
			int len = duration.length();
			int kt = 0;
			
			if (len < 1)
				return;
				
			tok = duration.charAt(kt);
			
			if (tok == '-') {
				sign = -1;
				kt++;
			} else if (tok == '+') {
				kt++;
			}

			if (len <= kt)
				return;
			
			tok = duration.charAt(kt);
			
			// Without the 'P' designator nothing is parsed and all fields stay zero.
			if (tok != 'P')
				return;
			
			kt++;
			
			num = 0;

			while (kt < len) {
				tok = duration.charAt(kt);
				
				if (tok >= '0' && tok <= '9') {
					// Digits accumulate until a designator letter stores the number and resets it;
					// for "P12DT3H", days becomes 12 and hours becomes 3.
					num = (10 * num) + (tok - '0');
				} else if (tok == 'W') {
					weeks = num;
					num = 0;
				} else if (tok == 'H') {
					hours = num;
					num = 0;
				} else if (tok == 'M') {
					minutes = num;
					num = 0;
				} else if (tok == 'S') {
					seconds = num;
					num = 0;
				} else if (tok == 'D') {
					days = num;
					// The 'T' separator is skipped without changing state, so 'M' sets minutes
					// whether it comes before or after it.
					num = 0;
				} else if (tok == 'T') {
					// time designator, nothing to store
				} else {
					// Fields stored before the bad character are kept, and digits with no trailing
					// designator are dropped.
					return;
				}

				kt++;
			}
		}
		
		
		/**
		 * For "-P1DT2H": (86400 + 7200) * 1000 * -1 = -93600000 ms.
		 */
		public long getMillis() {
			long factor = 1000L * sign;
			// seconds per week, day, hour and minute
			return ((604800 * weeks) +
					(86400 * days) +
					(3600 * hours) +
					(60 * minutes) +
					seconds)
					* factor;
		}
	}

	
	/**
	 * Returns the rule text without the "RRULE:" prefix, or null for a null rule. The until value
	 * on the passed rule object itself may be replaced.
	 */
	public static String rruleToString(RRule rrule) {
		String rruleString;
		
		if (rrule == null) {
			return null;
		} else {
			// A date-only until is widened to 23:59:59 on the same day, so occurrences on that
			// last day still fall before the limit.
			if (rrule.getUntil() != null && !(rrule.getUntil() instanceof TimeValue)) {
				DateValue date = rrule.getUntil();
				DateTimeValueImpl dtime = new DateTimeValueImpl(date.year(), date.month(), date.day(), 23, 59, 59);
				rrule.setUntil(dtime);
			}

			// toIcal output starts with "RRULE:", which is cut off here so the stored text holds
			// only the rule parts.
			rruleString = rrule.toIcal().substring("RRULE:".length());
					
			return rruleString;
		}
	}
	
	/**
	 * Returns null for null or empty text and for text the RRule parser rejects; the parse failure
	 * is logged, not thrown.
	 */
	public static RRule stringToRRule(String rruleString) {
		RRule rrule = null;
		
		if (!TextUtils.isEmpty(rruleString)) {
			try {
				rrule = new RRule("RRULE:" + rruleString);
			} catch(Exception e) {
				Log.w("PIA3", "Exception when parsing rule: " + rruleString, e);
			}
		}
		
		return rrule;
	}

	/**
	 * Assumes the text begins with the "RRULE:" prefix and removes exactly that many characters.
	 */
	public static String rruleStringToString(String rruleString) {
		return rruleString.substring("RRULE:".length());
	}

	public static String stringToRRuleString(String rruleString) {
		return "RRULE:" + rruleString;
	}

	/**
	 * Ends the rule on the calendar day before the given instant, using the default time zone.
	 */
	public static void limitToDate(RRule rrule, long millis) {
		Time time = new Time();
		time.set(millis);
		// Stepping back one day and normalizing rolls month and year as needed; an instant on 1
		// March gives an until date on the last day of February.
		time.monthDay--;
		time.normalize(true);

		DateValue until = new DateValueImpl(time.year,  // year 
                time.month+1,  // month is 0-based 
                time.monthDay);  // day 

		rrule.setUntil(until);
		// A count of 0 means no count, so the until date alone ends the rule; rruleToDesc reads 0
		// the same way.
		rrule.setCount(0);
	}
	
	
	public static String rruleToDesc(Context context, RRule rrule) {
		return rruleToDesc(context, rrule, DESC_ALL);
	}
	
	/**
	 * Builds the text in two optional parts chosen by descFlags: the frequency and pattern, then
	 * ", " and the end condition.
	 */
	public static String rruleToDesc(Context context, RRule rrule, int descFlags) {
		StringBuffer buf = new StringBuffer();
		
		if ((descFlags & DESC_RULE) == DESC_RULE) {
			int interval = rrule.getInterval();
			
			// An interval of 0 picks the singular strings, but the format calls still pass the raw
			// getInterval value.
			if (interval == 0)
				interval = 1;

			switch (rrule.getFreq()) {
				case YEARLY:
					buf.append(context.getString(R.string.label_recurrence_type_yearly));
					
					String mday = daysToString(context, rrule.getByMonthDay());
					String mon = monthsToString(context, rrule.getByMonth());

					buf.append(", ");

					// Three yearly forms: no month or month-day lists, a positional weekday such
					// as "second Monday" with its months, or month days joined to month names.
					if (TextUtils.isEmpty(mday) && TextUtils.isEmpty(mon)) {
						if (interval == 1)
							buf.append(context.getString(R.string.label_recur_details_mask_yearly_1));
						else
							buf.append(String.format(context.getString(R.string.label_recur_details_mask_yearly_n), rrule.getInterval()));
					} else if (hasInstance(rrule)) {
						if (interval == 1)
							buf.append(String.format(context.getString(R.string.label_recur_details_mask_yearly_nth_1), maskToString(context, rrule), mon));
						else
							buf.append(String.format(context.getString(R.string.label_recur_details_mask_yearly_nth_n), maskToString(context, rrule), mon, rrule.getInterval()));
					} else {
						// Trimming removes the stray space when either the month-day list or the
						// month list is empty.
						String month_day = (mday + " " + mon).trim();
						
						if (interval == 1)
							buf.append(String.format(context.getString(R.string.label_recur_details_mask_yearly_month_day_1), month_day));
						else
							buf.append(String.format(context.getString(R.string.label_recur_details_mask_yearly_month_day_n), month_day, rrule.getInterval()));
					}
					break;
					
				case MONTHLY:
					buf.append(context.getString(R.string.label_recurrence_type_monthly));
					buf.append(", ");

					// A positional weekday wins over BYMONTHDAY; with neither, the plain monthly
					// strings are used.
					if (hasInstance(rrule)) {
						if (interval == 1)
							buf.append(String.format(context.getString(R.string.label_recur_details_mask_monthly_nth_1), maskToString(context, rrule)));
						else
							buf.append(String.format(context.getString(R.string.label_recur_details_mask_monthly_nth_n), maskToString(context, rrule), rrule.getInterval()));
					} else if (rrule.getByMonthDay() != null && rrule.getByMonthDay().length != 0) {
						if (interval == 1)
							buf.append(String.format(context.getString(R.string.label_recur_details_mask_monthly_mday_1), daysToString(context, rrule.getByMonthDay())));
						else
							buf.append(String.format(context.getString(R.string.label_recur_details_mask_monthly_mday_n), daysToString(context, rrule.getByMonthDay()), rrule.getInterval()));
					} else {
						if (interval == 1)
							buf.append(context.getString(R.string.label_recur_details_mask_monthly_1));
						else
							buf.append(String.format(context.getString(R.string.label_recur_details_mask_monthly_n), rrule.getInterval()));
					}
					break;
					
				case WEEKLY:
					buf.append(context.getString(R.string.label_recurrence_type_weekly));
					buf.append(", ");
					
					String wday = maskToString(context, rrule);
					
					if (TextUtils.isEmpty(wday)) {
						if (interval == 1)
							buf.append(context.getString(R.string.label_recur_details_mask_weekly_1));
						else
							buf.append(String.format(context.getString(R.string.label_recur_details_mask_weekly_n), rrule.getInterval()));
					} else {
						// The _n weekly format takes the interval before the weekday text, the
						// reverse of the other _n formats with two arguments.
						if (interval == 1)
							buf.append(String.format(context.getString(R.string.label_recur_details_mask_weekly_wday_1), wday));
						else
							buf.append(String.format(context.getString(R.string.label_recur_details_mask_weekly_wday_n), rrule.getInterval(), wday));
					}
					
					break;
					
				// Every frequency not handled above, not only DAILY, is described with the daily
				// strings.
				case DAILY: default:
					buf.append(context.getString(R.string.label_recurrence_type_daily));
					buf.append(", ");
					if (interval == 1)
						buf.append(context.getString(R.string.label_recur_details_mask_daily_1));
					else
						buf.append(String.format(context.getString(R.string.label_recur_details_mask_daily_n), rrule.getInterval()));
					break;
			}
		}
		
		if ((descFlags & DESC_ENDS) == DESC_ENDS) {
			boolean done = false;
			
			// An empty buffer means only the end part was requested, so the short labels are used
			// and no leading separator is added.
			if (buf.length() == 0)
				done = true;
			
			// A nonzero count takes precedence over an until date; if neither is set, nothing is
			// appended.
			if (rrule.getCount() != 0) {
				if (!done)
					buf.append(", ");
				
				buf.append(context.getString(done ? R.string.label_recur_details_ends_after_short : R.string.label_recur_details_ends_after));
				buf.append(" ");
				buf.append(rrule.getCount());
				buf.append(" ");
			
				if (rrule.getCount() == 1)
					buf.append(context.getString(R.string.label_recur_details_occurrence));
				else
					buf.append(context.getString(R.string.label_recur_details_occurrences));
			} else if (rrule.getUntil() != null) {
				if (!done)
					buf.append(", ");

				buf.append(context.getString(done ? R.string.label_recur_details_ends_on_short : R.string.label_recur_details_ends_on));
				buf.append(" ");
				
				DateValue dv = rrule.getUntil();
				Time time = new Time();
				
				time.year = dv.year();
				// DateValue months run 1 to 12 and Time months 0 to 11; normalize(true) returns
				// the millisecond value passed to the date formatter.
				time.month = dv.month() - 1;
				time.monthDay = dv.day();
				
				buf.append(UtilsDate.dateToShortString(context, time.normalize(true)));
			}


			// When the end text stands alone, its first letter is capitalized.
			if (done) {
				if (buf.length() != 0)
					buf.setCharAt(0, Character.toUpperCase(buf.charAt(0)));
			}
		}
		
		
		return buf.toString();
	}
	
	
	/**
	 * True for a single BYDAY entry with a position, such as 2MO, or for several BYDAY entries
	 * narrowed by exactly one BYSETPOS value, such as MO to FR with BYSETPOS=-1.
	 */
	private static boolean hasInstance(RRule rrule) {
		if (rrule.getByDay().size() == 1)
			return (rrule.getByDay().get(0).num != 0);
		else if (rrule.getByDay().size() > 1)
			return (rrule.getBySetPos().length == 1);
		else
			return false;
	}
	
	
	/**
	 * Joins month names with ", " and puts the localized "and" before the last one, so months 1,
	 * 3, 5 give "January, March and May" when the labels are English. Returns an empty string for
	 * null or empty input.
	 */
	private static String monthsToString(Context context, int[] months) {
		if (months == null || months.length == 0) {
			return "";
		}
		
		StringBuffer buf = new StringBuffer();
		
		for (int i = 0; i < months.length; i++) {
			if (buf.length() != 0) {
				if (i < months.length - 1) {
					buf.append(", ");
				} else {
					buf.append(" ");
					buf.append(context.getString(R.string.label_and));
					buf.append(" ");
				}
			}
			
			// Values outside 1 to 12 add no name.
			switch (months[i]) {
				case 1: buf.append(context.getString(R.string.label_month_january)); break;
				case 2: buf.append(context.getString(R.string.label_month_february)); break;
				case 3: buf.append(context.getString(R.string.label_month_march)); break;
				case 4: buf.append(context.getString(R.string.label_month_april)); break;
				case 5: buf.append(context.getString(R.string.label_month_may)); break;
				case 6: buf.append(context.getString(R.string.label_month_june)); break;
				case 7: buf.append(context.getString(R.string.label_month_july)); break;
				case 8: buf.append(context.getString(R.string.label_month_august)); break;
				case 9: buf.append(context.getString(R.string.label_month_september)); break;
				case 10: buf.append(context.getString(R.string.label_month_october)); break;
				case 11: buf.append(context.getString(R.string.label_month_november)); break;
				case 12: buf.append(context.getString(R.string.label_month_december)); break;
			}
		}	
		
		
		return buf.toString();
	}

	
	/**
	 * Same joining rule as monthsToString, with each day number turned into an ordinal by
	 * UtilsText.
	 */
	private static String daysToString(Context context, int[] days) {
		if (days == null || days.length == 0) {
			return "";
		}
		
		StringBuffer buf = new StringBuffer();
		
		for (int i = 0; i < days.length; i++) {
			if (buf.length() != 0) {
				if (i < days.length - 1) {
					buf.append(", ");
				} else {
					buf.append(" ");
					buf.append(context.getString(R.string.label_and));
					buf.append(" ");
				}
			}
			
			buf.append(UtilsText.numberToOrdinal(context, days[i]));
		}	
		
		
		return buf.toString();
	}

	/**
	 * Describes the BYDAY list as weekday names, each with an ordinal word in front when the rule
	 * is positional.
	 */
	private static String maskToString(Context context, RRule rrule) {
		StringBuffer strbuf = new StringBuffer();
		List<WeekdayNum> mask = rrule.getByDay();
		
		HashMap<Weekday, Integer> test = new HashMap<Weekday, Integer>();
		
		// Each weekday in BYDAY is mapped to its position number, where 0 means every such day;
		// weekdays missing from BYDAY get no entry.
		for (Weekday wday : Weekday.values()) {
			int num = maskContains(mask, wday);
			
			if (num != Integer.MAX_VALUE)
				test.put(wday, num);
		}
		
		ArrayList<String> days = new ArrayList<String>();
		ArrayList<Integer> nums = new ArrayList<Integer>();

		// All seven days, exactly Monday to Friday, or exactly Saturday and Sunday collapse into
		// one group label whose position comes from Monday or Saturday; any other set is listed
		// day by day from Monday to Sunday.
		if (test.containsKey(Weekday.MO) && test.containsKey(Weekday.TU) && test.containsKey(Weekday.WE) && test.containsKey(Weekday.TH) && test.containsKey(Weekday.FR) && test.containsKey(Weekday.SA) && test.containsKey(Weekday.SU)) {
			days.add(context.getString(R.string.label_weekday_day));
			nums.add(test.get(Weekday.MO));
		} else if (test.containsKey(Weekday.MO) && test.containsKey(Weekday.TU) && test.containsKey(Weekday.WE) && test.containsKey(Weekday.TH) && test.containsKey(Weekday.FR) && !test.containsKey(Weekday.SA) && !test.containsKey(Weekday.SU)) {
			days.add(context.getString(R.string.label_weekday_weekday));
			nums.add(test.get(Weekday.MO));
		} else if (!test.containsKey(Weekday.MO) && !test.containsKey(Weekday.TU) && !test.containsKey(Weekday.WE) && !test.containsKey(Weekday.TH) && !test.containsKey(Weekday.FR) && test.containsKey(Weekday.SA) && test.containsKey(Weekday.SU)) {
			days.add(context.getString(R.string.label_weekday_weekend_day));
			nums.add(test.get(Weekday.SA));
		} else {
			if (test.containsKey(Weekday.MO)) {
				days.add(context.getString(R.string.label_weekday_monday));
				nums.add(test.get(Weekday.MO));
			}
	
			if (test.containsKey(Weekday.TU)) {
				days.add(context.getString(R.string.label_weekday_tuesday));
				nums.add(test.get(Weekday.TU));
			}
				
			if (test.containsKey(Weekday.WE)) {
				days.add(context.getString(R.string.label_weekday_wednesday));
				nums.add(test.get(Weekday.WE));
			}
	
			
			if (test.containsKey(Weekday.TH)) {
				days.add(context.getString(R.string.label_weekday_thursday));
				nums.add(test.get(Weekday.TH));
			}
			
				
				
			if (test.containsKey(Weekday.FR)) {
				days.add(context.getString(R.string.label_weekday_friday));
				nums.add(test.get(Weekday.FR));
			}
				
			if (test.containsKey(Weekday.SA)) {
				days.add(context.getString(R.string.label_weekday_saturday));
				nums.add(test.get(Weekday.SA));
			}
	
			if (test.containsKey(Weekday.SU)) {
				days.add(context.getString(R.string.label_weekday_sunday));
				nums.add(test.get(Weekday.SU));
			}
		}
		
		boolean bypos = false;

		// Ordinals are shown when there is exactly one BYSETPOS value or the first BYDAY entry has
		// a nonzero position.
		if (rrule.getBySetPos().length == 1) {
			bypos = true;
		} else if (mask.size() > 0 && mask.get(0).num != 0) {
			bypos = true;
		}
		
		for (int i = 0; i < days.size(); i++) {
			if (strbuf.length() != 0) {
				if (i < days.size() - 1) {
					strbuf.append(", ");
				} else {
					strbuf.append(" ");
					strbuf.append(context.getString(R.string.label_and));
					strbuf.append(" ");
				}
			}
						
			if (bypos) {
				int num = nums.get(i);
				
				// A day without its own position borrows the first BYSETPOS value, so
				// BYDAY=MO,TU,WE,TH,FR;BYSETPOS=-1 reads as the last-instance word followed by the
				// weekday label.
				if (num == 0) {
					int setpos[] = rrule.getBySetPos();
					
					if (setpos != null && setpos.length != 0)
						num = setpos[0];
				}

				// Only positions 1 to 5 and -1 have words; any other value prints the day name
				// with no prefix.
				if (num != 0)
					switch (num) {
						case  1: strbuf.append(context.getString(R.string.label_recur_instance_first));  strbuf.append(" "); break;
						case  2: strbuf.append(context.getString(R.string.label_recur_instance_second)); strbuf.append(" "); break;
						case  3: strbuf.append(context.getString(R.string.label_recur_instance_third)); strbuf.append(" "); break;
						case  4: strbuf.append(context.getString(R.string.label_recur_instance_fourth)); strbuf.append(" "); break;
						case  5: strbuf.append(context.getString(R.string.label_recur_instance_fifth)); strbuf.append(" "); break;
						case -1: strbuf.append(context.getString(R.string.label_recur_instance_last));  strbuf.append(" "); break;
					}
			}
			
			strbuf.append(days.get(i));
		}	
		
		
		return strbuf.toString();
	}
	
	/**
	 * Returns the position of the first entry for that weekday. Integer.MAX_VALUE marks an absent
	 * day, because 0 is a valid position meaning every such day.
	 */
	private static int maskContains(List<WeekdayNum> mask, Weekday wday) {
		for (WeekdayNum wdaynum : mask) {
			if (wdaynum.wday == wday) {
				return wdaynum.num;
			}
		}
		
		return Integer.MAX_VALUE;
	}

	
	/**
	 * Reads the weekday of the instant in the default time zone; the default branch maps any
	 * unmatched value to Sunday.
	 */
	public static Weekday getWeekday(long when) {
		Time time;
		Weekday wday = Weekday.MO;
		
		time = new Time();
		time.set(when);
		
		switch (time.weekDay) {
			case Time.MONDAY: wday = Weekday.MO; break;
			case Time.TUESDAY: wday = Weekday.TU; break;
			case Time.WEDNESDAY: wday = Weekday.WE; break;
			case Time.THURSDAY: wday = Weekday.TH; break;
			case Time.FRIDAY: wday = Weekday.FR; break;
			case Time.SATURDAY: wday = Weekday.SA; break;
			case Time.SUNDAY: default: wday = Weekday.SU; break;
		}
		
		
		return wday;
	}

	
	/**
	 * Uses the same weekday mapping as getWeekday, including the default branch that treats any
	 * unmatched value as Sunday.
	 */
	public static boolean confirmWeekday(long when, Weekday wday) {
		Time time;
		
		time = new Time();
		time.set(when);
		
		switch (time.weekDay) {
			case Time.MONDAY: return wday == Weekday.MO;
			case Time.TUESDAY: return wday == Weekday.TU; 
			case Time.WEDNESDAY: return wday == Weekday.WE; 
			case Time.THURSDAY: return wday == Weekday.TH; 
			case Time.FRIDAY: return wday == Weekday.FR; 
			case Time.SATURDAY: return wday == Weekday.SA; 
			case Time.SUNDAY: default: return wday == Weekday.SU; 
		}
	}
	
	
	/**
	 * Builds a duration string from the span between start and end in the form Duration.parse
	 * reads.
	 */
	public static String getDuration(long start, long end, boolean allDay) {
		String dur = null;
		
		if (end > start) {
			if (allDay) {
				// All-day spans round up to whole days, so 25 hours gives "P2D"; timed spans are
				// cut down to whole seconds, so 1500 ms gives "P1S".
				long duration = (end - start + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS;
				dur = "P" + duration + "D" ;
			} else {
				long duration = (end - start) / 1000L;
				dur = "P" + duration + "S" ;
			}
		}
		
		// An end at or before start yields "P1D" for all-day events and "P0S" otherwise.
		if (TextUtils.isEmpty(dur)) {
			if (allDay)
				dur = "P1D";
			else
				dur = "P0S";
		}
		
		
		return dur;
	}
}
