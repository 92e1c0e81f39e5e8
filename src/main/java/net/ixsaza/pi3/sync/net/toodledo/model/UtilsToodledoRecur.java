/*
 * Converts task recurrence between an RFC 2445 RRULE string and the English phrases of the
 * Toodledo server format, with static methods and no shared state. fromRFC2445 parses the rule
 * through UtilsRRule and builds a phrase from its frequency, interval, BYDAY and BYSETPOS. It
 * names the days through maskToWord, which relies on maskDeviceToServer and maskDeviceContains.
 * toRFC2445 first matches fixed phrases, then splits the text into words and parses the "Every
 * ..." and "... the Nth day of each month" forms, with addWordServerToDevice turning day words
 * into WeekdayNum entries, before serialising the result through UtilsRRule.
 */
package net.ixsaza.pi3.sync.net.toodledo.model;

import android.text.TextUtils;

import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.util.ArrayList;
import java.util.List;

import net.ixsaza.pi3.shared.UtilsRRule;

/*
 * There are two formats for TD recurrence:
 *  Format Device	--	The internal, intermediate recurrence format, based on RFC2445.
 *  Format Server	--	The recurrence format used on Toodledo's server and in API communications
 *  					with the Toodledo API
 */
public class UtilsToodledoRecur
{
	/**
	 * Returns null when the string does not parse, or when the frequency is none of the four cases
	 * below, because the switch has no default.
	 */
	@SuppressWarnings("deprecation")
	public static String fromRFC2445
	(
		String rrule
	)
	{
		String recur = null;
		RRule recurDevice = UtilsRRule.stringToRRule(rrule);
		if (recurDevice != null)
		{
			switch (recurDevice.getFreq())
			{
				case DAILY:
				{
					// Example: interval 3 gives "Every 3 days".
					recur = recurDevice.getInterval() == 1 ? "Daily" : "Every "+recurDevice.getInterval()+" days";
					break;
				}
				case WEEKLY:
				{
					if (recurDevice.getInterval() == 1)
					{
						// BYDAY is written only for an interval of 1 with two or more days, e.g.
						// MO,WE,FR gives "Every Mon, Wed and Fri"; a single day, or any BYDAY with
						// interval 2 or more, is dropped from the phrase.
						recur = recurDevice.getByDay().size() <= 1 ? "Weekly" :
							"Every " + maskToWord(recurDevice.getByDay());
					}
					else if (recurDevice.getInterval() == 2)
					{
						recur = "Biweekly";
					}
					else
					{
						recur = "Every "+recurDevice.getInterval()+" weeks";
					}
					break;
				}
				case MONTHLY:
				{
					// With no BYDAY the phrase depends only on the interval, so interval 4 gives
					// "Every 4 months".
					if (recurDevice.getByDay().size() == 0)
					{
						switch (recurDevice.getInterval())
						{
							case 1:
							{
								recur = "Monthly";
								break;
							}
							case 2:
							{
								recur = "Bimonthly";
								break;
							}
							case 3:
							{
								recur = "Quarterly";
								break;
							}
							case 6:
							{
								recur = "Semiannually";
								break;
							}
							default:
							{
								recur = "Every "+recurDevice.getInterval()+" months";
								break;
							}
						}
					}
					else
					{
						// With several days the instance number comes from BySetPos,
						// otherwise from the instance number of the first day.

						int num;
						// Example: BYDAY=TU,TH;BYSETPOS=3 gives num 3 and "On the third Tue and
						// Thu of each month", while BYDAY=2SU gives num 2 from the day itself.
						if (recurDevice.getByDay().size() > 1 && recurDevice.getBySetPos().length > 0)
						{
							num = recurDevice.getBySetPos()[0];
						}
						else
						{
							num = recurDevice.getByDay().get(0).num;
						}

						// Any number other than 2 to 5 or -1, including 0 and 1, stays "first".
						String instance = "first";
						switch(num)
						{
							case 2:
							{
								instance = "second";
								break;
							}
							case 3:
							{
								instance = "third";
								break;
							}
							case 4:
							{
								instance = "fourth";
								break;
							}
							case 5:
							{
								instance = "fifth";
								break;
							}
							case -1:
							{
								instance = "last";
								break;
							}
						}
						String mask = maskToWord(recurDevice.getByDay());
						recur = "On the "+instance+" "+mask+" of each month";
					}
					break;
				}
				case YEARLY:
				{
					recur = recurDevice.getInterval() == 1 ? "Yearly" : "Every "+recurDevice.getInterval()+" years";
					break;
				}
			}
		}

		return recur;
	}
	
	/**
	 * The recur argument must be non-null because equals is called on it. The fixed phrases are
	 * compared case-sensitively, but the parsed forms lowercase each word. The week start is
	 * always Sunday.
	 */
	public static String toRFC2445
	(
		String recur
	)
	{
		RRule recurDevice = new RRule();
		recurDevice.setWkSt(Weekday.SU);

		String ruleStr = null;
		if (recur.equals("Daily"))
		{
			recurDevice.setFreq(Frequency.DAILY);
			recurDevice.setInterval(1);
		}
		else if (recur.equals("Weekly"))
		{
			recurDevice.setFreq(Frequency.WEEKLY);
			recurDevice.setInterval(1);
		}
		else if (recur.equals("Monthly"))
		{
			recurDevice.setFreq(Frequency.MONTHLY);
			recurDevice.setInterval(1);
		}
		else if (recur.equals("Yearly"))
		{
			recurDevice.setFreq(Frequency.YEARLY);
			recurDevice.setInterval(1);
		}
		else if (recur.equals("Biweekly"))
		{
			recurDevice.setFreq(Frequency.WEEKLY);
			recurDevice.setInterval(2);
		}
		else if (recur.equals("Bimonthly"))
		{
			recurDevice.setFreq(Frequency.MONTHLY);
			recurDevice.setInterval(2);
		}
		else if (recur.equals("Quarterly"))
		{
			recurDevice.setFreq(Frequency.MONTHLY);
			recurDevice.setInterval(3);
		}
		else if (recur.equals("Semiannually"))
		{
			recurDevice.setFreq(Frequency.MONTHLY);
			recurDevice.setInterval(6);
		}
		else
		{
			// The split is on single spaces, so each space splits off a word and punctuation stays
			// attached, e.g. "Mon," keeps its comma.
			String[] words = recur.split(" ");
			if (words.length < 2)
			{
				return ruleStr;
			}

			String word0 = words[0].toLowerCase(); // "Every", "On" or "The"
			if (word0.equals("every"))
			{
				// A non-numeric second word means a list of days, so "Every Mon, Wed and Fri"
				// yields weekly MO,WE,FR. Words that match no day, such as "and", add nothing.
				if (!TextUtils.isDigitsOnly(words[1]))
				{
					ArrayList<WeekdayNum> byday = new ArrayList<WeekdayNum>();
					for (int index = 1; index < words.length; index++)
					{
						String word1 = words[index].toLowerCase();
						addWordServerToDevice(byday, word1);
					}

					recurDevice.setFreq(Frequency.WEEKLY);
					recurDevice.setInterval(1);
					recurDevice.setByDay(byday);
				}
				else
				{
					// The numeric form expects a unit word after the number, as in "Every 3
					// weeks"; with only two words, words[2] is out of range.
					String word2 = words[2].toLowerCase();
					int i1 = Integer.parseInt(words[1]);

					// days weeks months years
					if (word2.equals("day") || word2.equals("days"))
					{
						recurDevice.setFreq(Frequency.DAILY);
					}
					else if (word2.equals("week") || word2.equals("weeks"))
					{
						recurDevice.setFreq(Frequency.WEEKLY);
					}
					else if (word2.equals("month") || word2.equals("months"))
					{
						recurDevice.setFreq(Frequency.MONTHLY);
					}
					else if (word2.equals("year") || word2.equals("years"))
					{
						recurDevice.setFreq(Frequency.YEARLY);
					}

					// A count of zero or less, e.g. "Every 0 days", gives null rather than a rule.
					if (i1 <= 0)
					{
						return ruleStr;
					}

					recurDevice.setInterval(i1);
				}
			}
			else
			{
				// Six words start with 'the', seven words have a leading word before it
				int index;
				// "The last Fri of each month" has six words and starts at index 0, while "On the
				// first Mon of each month" has seven and starts at index 1.
				if (words.length == 6)
				{
					index = 0;
				}
				else if (words.length == 7)
				{
					index = 1;
				}
				else
				{
					return ruleStr;
				}

				String word1 = words[index+0].toLowerCase(); // 'the'
				String word2 = words[index+1].toLowerCase(); // an instance: 'first' or '3'
				String word3 = words[index+2].toLowerCase(); // weekday full string
				String word4 = words[index+3].toLowerCase(); // 'of'
				String word5 = words[index+4].toLowerCase(); // 'each'
				String word6 = words[index+5].toLowerCase(); // 'month'

				if (word1.equals("the") == false || word4.equals("of") == false ||
					word5.equals("each") == false || word6.equals("month") == false)
				{
					return ruleStr;
				}

				ArrayList<WeekdayNum> byday = new ArrayList<WeekdayNum>();
				addWordServerToDevice(byday, word3);

				int iInstance;

				// Stripping non-digits turns "3rd" into "3". An ordinal word such as "first"
				// becomes empty and goes through the word table, which matches by prefix.
				String word2_clean = word2.replaceAll("\\D+","");
				if (TextUtils.isDigitsOnly(word2_clean) == false || TextUtils.isEmpty(word2_clean))
				{
					if (word2.startsWith("first"))
						iInstance = 1;
					else if (word2.startsWith("second"))
						iInstance = 2;
					else if (word2.startsWith("third"))
						iInstance = 3;
					else if (word2.startsWith("fourth"))
						iInstance = 4;
					else if (word2.startsWith("fifth"))
						iInstance = 5;
					else if (word2.startsWith("last"))
						iInstance = -1;
					else
						return ruleStr;
				}
				else
					iInstance = Integer.parseInt(word2_clean);

				ArrayList<WeekdayNum> bydayFinal = new ArrayList<WeekdayNum>();

				for (WeekdayNum dayAndNum : byday)
				{
					// If there are multiple days, Toodledo does not set the ByDay instance-number,
					// and instead uses BySetPos as a single instance number
					// (For example:  ByDay: TU,TH;BySetPos: 3 would be the third Tuesday AND the third Thursday)
					if (byday.size() > 1)
					{
						bydayFinal.add(dayAndNum);
					}
					else
					{
						// If there's only one day, then Toodledo uses the ByDay instance-number,
						// and doesn't bother setting a usual BySetPos
						// (For example:  ByDay: SU#2,SU#3 vs ByDay: SU; BySetPos: 2,3  --
						//  Obviously the first form looks cleaner)
						bydayFinal.add(new WeekdayNum(iInstance, dayAndNum.wday));
					}
				}

				recurDevice.setFreq(Frequency.MONTHLY);
				recurDevice.setInterval(1);
				recurDevice.setByDay(bydayFinal);
				// A multi-day word yields several entries, e.g. "On the last weekday of each
				// month" gives BYDAY MO to FR with BYSETPOS -1. A single day carries the instance
				// in BYDAY, so BYSETPOS is set empty.
				if (bydayFinal.size() > 1)
				{
					int[] bysetpos = new int[1];
					bysetpos[0] = iInstance;
					recurDevice.setBySetPos(bysetpos);
				}
				else
				{
					recurDevice.setBySetPos(new int[0]);
				}
			}
		}

		// Every path that reaches here serialises the rule as built, even if a branch left the
		// frequency unset.
		ruleStr = UtilsRRule.rruleToString(recurDevice);
		return ruleStr;
	}
	
	//
	// Private methods for format conversion

	private static void addWordServerToDevice
	(
		ArrayList<WeekdayNum> byday, 
		String                word1
	)
	{
		// Words are matched by prefix, so full and abbreviated names both work, as "thursday" and
		// "thu" both give TH. "weekend" and "weekday" must be tested before "we", or they would
		// match Wednesday. Entries carry instance 0, i.e. no position within the month.
		if (word1.startsWith("weekend"))
		{
			byday.add(new WeekdayNum(0, Weekday.SA));
			byday.add(new WeekdayNum(0, Weekday.SU));
		}
		else if (word1.startsWith("weekday"))
		{
			byday.add(new WeekdayNum(0, Weekday.MO));
			byday.add(new WeekdayNum(0, Weekday.TU));
			byday.add(new WeekdayNum(0, Weekday.WE));
			byday.add(new WeekdayNum(0, Weekday.TH));
			byday.add(new WeekdayNum(0, Weekday.FR));
		}
		else if (word1.startsWith("mo"))
			byday.add(new WeekdayNum(0, Weekday.MO));
		else if (word1.startsWith("tu"))
			byday.add(new WeekdayNum(0, Weekday.TU));
		else if (word1.startsWith("we"))
			byday.add(new WeekdayNum(0, Weekday.WE));
		else if (word1.startsWith("th"))
			byday.add(new WeekdayNum(0, Weekday.TH));
		else if (word1.startsWith("fr"))
			byday.add(new WeekdayNum(0, Weekday.FR));
		else if (word1.startsWith("sa"))
			byday.add(new WeekdayNum(0, Weekday.SA));
		else if (word1.startsWith("su"))
			byday.add(new WeekdayNum(0, Weekday.SU));
	}

	/**
	 * Joins the day names from maskDeviceToServer in English list style: ["Mon","Wed","Fri"]
	 * becomes "Mon, Wed and Fri", one name is returned as is, and an empty mask gives null.
	 */
	static private String maskToWord
	(
		List<WeekdayNum> byDay
	)
	{
		String returnWord;

		ArrayList<String> result = maskDeviceToServer(byDay, true);
		if (result.size() == 0)
			returnWord = null;
		else if (result.size() == 1)
			returnWord = result.get(0);
		else
		{
			StringBuffer res = new StringBuffer();
			for (int i = 0; i < result.size(); i++)
			{
				res.append(result.get(i));
				// The last pair is separated by " and " and every earlier pair by ", ", so two
				// names give "Tue and Thu" with no comma.
				if (i == result.size() - 2)
					res.append(" and ");
				else if (i < result.size() - 2)
					res.append(", ");
			}

			returnWord = res.toString();
		}

		return returnWord;
	}
	
	// Returns the server names of the days in the mask; with abbreviate set,
	// exactly Monday to Friday becomes "Weekday" and exactly Saturday and Sunday "Weekend"
	//
	static private ArrayList<String> maskDeviceToServer
	(
		List<WeekdayNum> maskDevice,
		boolean abbreviate
	)
	{
		ArrayList<String> maskServer = new ArrayList<String>();

		// The output is always in Monday to Sunday order whatever the input order. Duplicate days
		// in the mask give one name each, because each weekday is checked only once.
		if (abbreviate && maskDeviceContains(maskDevice, Weekday.MO) &&
						  maskDeviceContains(maskDevice, Weekday.TU) &&
						  maskDeviceContains(maskDevice, Weekday.WE) &&
						  maskDeviceContains(maskDevice, Weekday.TH) &&
						  maskDeviceContains(maskDevice, Weekday.FR) &&
						  maskDeviceContains(maskDevice, Weekday.SA) == false &&
						  maskDeviceContains(maskDevice, Weekday.SU) == false)
		{
			maskServer.add("Weekday");
		}
		else if (abbreviate && maskDeviceContains(maskDevice, Weekday.MO) == false &&
							   maskDeviceContains(maskDevice, Weekday.TU) == false &&
							   maskDeviceContains(maskDevice, Weekday.WE) == false &&
							   maskDeviceContains(maskDevice, Weekday.TH) == false &&
							   maskDeviceContains(maskDevice, Weekday.FR) == false &&
							   maskDeviceContains(maskDevice, Weekday.SA) &&
							   maskDeviceContains(maskDevice, Weekday.SU))
		{
			maskServer.add("Weekend");
		}
		else
		{
			if (maskDeviceContains(maskDevice, Weekday.MO))
				maskServer.add("Mon");
			if (maskDeviceContains(maskDevice, Weekday.TU))
				maskServer.add("Tue");
			if (maskDeviceContains(maskDevice, Weekday.WE))
				maskServer.add("Wed");
			if (maskDeviceContains(maskDevice, Weekday.TH))
				maskServer.add("Thu");
			if (maskDeviceContains(maskDevice, Weekday.FR))
				maskServer.add("Fri");
			if (maskDeviceContains(maskDevice, Weekday.SA))
				maskServer.add("Sat");
			if (maskDeviceContains(maskDevice, Weekday.SU))
				maskServer.add("Sun");
		}

		return maskServer;
	}

	/**
	 * Compares only the weekday, so 2SU and SU both count as Sunday; an empty mask contains no
	 * day.
	 */
	static private boolean maskDeviceContains
	(
		List<WeekdayNum> maskDevice, 
		Weekday day
	)
	{
		boolean found = false;
		for (WeekdayNum wdayNum : maskDevice)
		{
			if (wdayNum.wday == day)
			{
				found = true;
				break;
			}
		}

		return found;
	}
}
