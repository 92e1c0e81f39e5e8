/*
 * Splits a free-form person name into title, first, middle, last and suffix, keeping the result in
 * fields that the getters read after parse. Each call to parse clears every field and then
 * branches on the number of comma-separated parts. Three parts are read as "Last, First Middle,
 * Suffix". Two parts are read either as "First Middle Last, Suffix" or as "Last, First Middle"
 * with an optional trailing suffix. One part is read in natural order. Tokens are checked against
 * short lists of titles, surname prefixes and suffixes through isInArray.
 */
package net.ixsaza.pi3.shared;

import android.text.TextUtils;

public class NameParser {

	/**
	 * All five fields stay null until parse assigns them, and any part the input lacks remains
	 * null.
	 */
	String mNameTitle;
	String mNameFirst;
	String mNameMiddle;
	String mNameLast;
	String mNameSuffix;

	public String getNameTitle() {
		return mNameTitle;
	}

	public String getNameFirst() {
		return mNameFirst;
	}

	public String getNameMiddle() {
		return mNameMiddle;
	}

	public String getNameLast() {
		return mNameLast;
	}

	public String getNameSuffix() {
		return mNameSuffix;
	}

	/**
	 * Dots are stripped and the text trimmed before a case-insensitive match, so "Dr." and " JR"
	 * both match. The caller's original token, dots included, is what gets stored.
	 */
	private static boolean isInArray(String str, String[] names) {
		str = str.replace(".", "");
		str = str.trim();

		for (String s : names) {
			if (str.equalsIgnoreCase(s))
				return true;
		}
		return false;
	}

	public void parse(String fullName) {
		// Resetting the fields first keeps a previous result from leaking into this one. Empty or
		// null input returns with everything null.
		mNameTitle = null;
		mNameFirst = null;
		mNameMiddle = null;
		mNameLast = null;
		mNameSuffix = null;

		//Common titles.
		final String[] TITLES = new String [] { "dr", "miss", "mr", "mrs", "ms", "judge" };

		//Common prefixes for European names
		//Note: these don't always hold, as they depend on pronunciation.
		final String[] PREFICES = new String[] { "ben", "bin", "da", "dal", "de", "del", "der", "de", "e", "la", "le", "san",
			"st", "ste", "van", "vel", "von" };

		//Common suffixes.
		final String[] SUFFICES = new String[] { "esq", "esquire", "jr", "sr", "2", "ii", "iii", "iv" };

		if (TextUtils.isEmpty(fullName))
			return;

		// String.split drops trailing empty strings, so "Smith," gives one part. Input made only
		// of commas gives zero parts and falls to the default case.
		String[] parts = fullName.trim().split(",");
		switch (parts.length) {
			// "Smith, Dr John Paul, Jr" gives last Smith, title Dr, first John, middle Paul and
			// suffix Jr.
			case 3:
				String nameTemp = parts[1].trim();
				String[] tokenTemp = nameTemp.split(" ");
				for (int i = 0; i < tokenTemp.length; i++) {
					String tempOne = tokenTemp[i].trim();

					if (i == 0 && isInArray(tempOne, TITLES))
						mNameTitle = tempOne;
					else if (mNameFirst == null)
						mNameFirst = tempOne;
					else if (mNameMiddle != null)
						mNameMiddle += " " + tempOne;
					else
						mNameMiddle = tempOne;
				}
				mNameLast = parts[0].trim();
				mNameSuffix = parts[2].trim();
				break;
			case 2:
				// Here the suffix follows the comma and the name before it is in natural order.
				// The final token, a prefix such as "van", or a token followed by "y" starts the
				// last name, and every later token joins it. "John van der Berg, Jr" gives first
				// John and last "van der Berg".
				if (isInArray(parts[1], SUFFICES)) {
					tokenTemp = parts[0].trim().split(" ");
					for (int i = 0; i < tokenTemp.length; i++) {
						String tempOne = tokenTemp[i].trim();
						String tempTwo = (i == tokenTemp.length - 1 ? null : tokenTemp[i + 1].trim());

						if (i == 0 && isInArray(tempOne, TITLES))
							mNameTitle = tempOne;
						else if (mNameFirst == null)
							mNameFirst = tempOne;
						else if (i == tokenTemp.length - 1 || isInArray(tempOne, PREFICES)
								|| (tempTwo != null && tempTwo.equalsIgnoreCase("y")))
							if (mNameLast != null)
								mNameLast += " " + tempOne;
							else
								mNameLast = tempOne;
						else if (mNameLast != null)
							mNameLast += " " + tempOne;
						else if (mNameMiddle != null)
							mNameMiddle += " " + tempOne;
						else
							mNameMiddle = tempOne;
					}
					mNameSuffix = parts[1].trim();
				} else {
					// Here the last name is before the comma. "Smith, John Paul Jr" gives first
					// John, middle Paul and suffix Jr, after which the loop stops at the suffix.
					tokenTemp = parts[1].trim().split(" ");
					for (int i = 0; i < tokenTemp.length; i++) {
						String tempOne = tokenTemp[i].trim();
						String tempTwo = (i == tokenTemp.length - 1 ? null : tokenTemp[i + 1].trim());

						if (i == 0 && isInArray(tempOne, TITLES))
							mNameTitle = tempOne;
						else if (mNameFirst == null)
							mNameFirst = tempOne;
						else if (i == tokenTemp.length - 2 && tempTwo != null && isInArray(tempTwo, SUFFICES)) {
							if (mNameMiddle != null)
								mNameMiddle += " " + tempOne;
							else
								mNameMiddle = tempOne;
							mNameSuffix = tempTwo;
							break;
						} else if (i == tokenTemp.length - 1 && isInArray(tempOne, SUFFICES))
							mNameSuffix = tempOne;
						else if (mNameMiddle != null)
							mNameMiddle += " " + tempOne;
						else
							mNameMiddle = tempOne;
					}
					mNameLast = parts[0].trim();
				}
				break;
			case 1:
				// With no comma, "Dr John Paul Smith Jr" gives title Dr, first John and middle
				// Paul. Smith becomes the last name because the token after it is a suffix.
				tokenTemp = parts[0].trim().split(" ");
				for (int i = 0; i < tokenTemp.length; i++) {
					String tempOne = tokenTemp[i].trim();
					String tempTwo = (i == tokenTemp.length - 1 ? null : tokenTemp[i + 1].trim());

					if (i == 0 && isInArray(tempOne, TITLES))
						mNameTitle = tempOne;
					else if (mNameFirst == null)
						mNameFirst = tempOne;
					else if (i == tokenTemp.length - 2 && tempTwo != null && isInArray(tempTwo, SUFFICES)) {
						if (mNameLast != null)
							mNameLast += " " + tempOne;
						else
							mNameLast = tempOne;
						mNameSuffix = tempTwo;
						break;
					}
					else if (i == tokenTemp.length - 1 || isInArray(tempOne, PREFICES)
							|| (tempTwo != null && tempTwo.equalsIgnoreCase("y")))
						if (mNameLast != null)
							mNameLast += " " + tempOne;
						else
							mNameLast = tempOne;
					else if (mNameLast != null)
						mNameLast += " " + tempOne;
					else if (mNameMiddle != null)
						mNameMiddle += " " + tempOne;
					else
						mNameMiddle = tempOne;
				}
				break;
			// Four or more parts, or zero, put the whole untrimmed input into the last name.
			default:
				mNameLast = fullName;
				break;
		}
	}
}
