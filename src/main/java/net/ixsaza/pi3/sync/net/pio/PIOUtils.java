/*
 * Converts between the server's formats and device values. It turns epoch milliseconds into
 * "yyyy-MM-dd'T'HH:mm:ss'Z'" text and parses that text back by fixed character positions. It turns
 * a server icon string into a single char, and reads event tag lists from the calendar provider's
 * extended properties into a map keyed by event id. All methods are static and keep no state.
 */
package net.ixsaza.pi3.sync.net.pio;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

public class PIOUtils
{
	/**
	 * Zero means no date and gives null; milliseconds are dropped. For example, 1000 with bGMT
	 * true gives "1970-01-01T00:00:01Z".
	 */
	@SuppressLint("SimpleDateFormat")
	public static String dateToString(long date, boolean bGMT)
	{
		if (date == 0)
		{
			return null;
		}

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

		if (bGMT)
		{
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		return df.format(new Date(date));
	}

	public static String dateToString(long date)
	{
		if (date == 0)
		{
			return null;
		}

		return dateToString(date, true);
	}

	/**
	 * Fields are read by fixed offsets, so the text must be digits at those spots or parseInt
	 * throws. A trailing zone letter is ignored; bGMT alone picks the zone. A string shorter than
	 * ten chars returns the current time. A date-only string keeps the hour, minute and second of
	 * the moment of the call.
	 */
	public static long stringToDate(String strDate, boolean bGMT)
	{
		Calendar cal;
		String strTime;

		if (bGMT)
		{
			cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		}
		else
		{
			cal = Calendar.getInstance();
		}

		if (strDate.length() >= "yyyy-MM-dd".length())
		{
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.YEAR, Integer.parseInt(strDate.substring(0, 4)));
			cal.set(Calendar.MONTH, Integer.parseInt(strDate.substring(5, 7)) - 1);
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(strDate.substring(8, 10)));

			if (strDate.length() > 10)
			{
				strTime = strDate.substring(10);

				// The time part starts at the 'T', so hour, minute and second sit at offsets 1-2,
				// 4-5 and 7-8 of strTime.
				if (strTime.length() >= "THH:mm:ss".length())
				{
					cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strTime.substring(1, 3)));
					cal.set(Calendar.MINUTE, Integer.parseInt(strTime.substring(4, 6)));
					cal.set(Calendar.SECOND, Integer.parseInt(strTime.substring(7, 9)));
				}
			}
		}

		return cal.getTimeInMillis();
	}

	public static long stringToDate(String strDate)
	{
		return stringToDate(strDate, true);
	}

	// Single chars pass through; a 3-char UTF-8 byte sequence is decoded into one character.
	public static String iconServerToDevice(String strIcon)
	{
		String strResult = null;
		int charCode1;
		int charCode2;
		int charCode3;
		char[] charResult = new char[1];

		if (TextUtils.isEmpty(strIcon))
		{
			strResult = null;
		}
		else if (strIcon.length() == 1)
		{
			strResult = strIcon;
		}
		else if (strIcon.length() == 3)
		{
			charCode1 = strIcon.charAt(0);
			charCode2 = strIcon.charAt(1);
			charCode3 = strIcon.charAt(2);

			// The first char must have its top three bits set and the next two their top bit set.
			// Their low 4, 6 and 6 bits join into one 16-bit char, e.g. 0xE2, 0x98, 0x85 gives
			// (0x2 << 12) | (0x18 << 6) | 0x05 = 0x2605. A failed check, or any length other than
			// 1 or 3, returns null.
			if (((charCode1 & 0xe0) == 0xe0) && ((charCode2 & 0x80) == 0x80)
					&& ((charCode3 & 0x80) == 0x80))
			{
				charCode1 = (charCode1 & 0x0f) << 12;
				charCode2 = (charCode2 & 0x3f) << 6;
				charCode3 = (charCode3 & 0x3f);
				charResult[0] = (char) (charCode1 | charCode2 | charCode3);
				strResult = new String(charResult);
			}
		}

		return strResult;
	}

	/**
	 * Maps event_id to the parsed tag ids of each extended property row with the tag name. Rows
	 * with an empty value are skipped, a later row for the same event replaces an earlier one, and
	 * a null cursor yields an empty map.
	 */
	public static HashMap<Long, ArrayList<Long>> buildEventTagIndex(final PIOSyncEngine parent)
	{
		HashMap<Long, ArrayList<Long>> index = new HashMap<Long, ArrayList<Long>>();
		Cursor data;
		ContentResolver cr = parent.mCtx.getContentResolver();
		long eventId;
		String tagList;

		data = cr.query(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI, new String[]{
				"event_id", "value"}, "name=?", new String[]{"net.ixsaza.pi3.tags"}, null);
		if (data != null)
		{
			while (data.moveToNext())
			{
				eventId = data.getLong(0);
				tagList = data.getString(1);

				if (!TextUtils.isEmpty(tagList))
				{
					index.put(eventId, Utils.stringToList(tagList));
				}
			}
			data.close();
		}

		return index;
	}

}
