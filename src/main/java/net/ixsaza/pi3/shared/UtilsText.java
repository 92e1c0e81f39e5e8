/*
 * Text helpers for an Android app: ordinal labels built from string resources, resource-id arrays
 * turned into lists, arrays and sparse arrays of strings, a widest-text measure through a Paint,
 * character stripping at either end, HTML formatting through Html.fromHtml, and a two-way emoji
 * lookup. The emoji maps are static and filled once by the static initializer at class load,
 * before any method can read them. The stripping helpers chain: strip calls stripStart and then
 * stripEnd. The resource helpers share one rule: an id of 0 yields an empty string instead of a
 * resource lookup.
 */
package net.ixsaza.pi3.shared;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import net.ixsaza.pi3.R;

/**
 * Holds only static members and per-process caches; no instance state is used.
 */
public class UtilsText {

	/**
	 * Ordinal suffixes read lazily by numberToOrdinal; the null check on this field alone guards
	 * all four.
	 */
	static String ms1st;
	static String ms2nd;
	static String ms3rd;
	static String ms4th;

	/**
	 * The suffixes are read from the first Context passed in and reused for every later call, so
	 * they are not re-read if resources change afterwards. Only 1, 2 and 3 get their own suffix;
	 * every other value, including 0, negatives, 11, 12 and 21, takes the fourth. For example 2
	 * gives "2" plus the second suffix, and 22 gives "22" plus the fourth.
	 */
	public static String numberToOrdinal(Context ctx, int num) {
		if (ms1st == null) {
			ms1st = ctx.getString(R.string.label_suffix_1st);
			ms2nd = ctx.getString(R.string.label_suffix_2nd);
			ms3rd = ctx.getString(R.string.label_suffix_3rd);
			ms4th = ctx.getString(R.string.label_suffix_4th);
		}
		switch (num) {
		case 1:
			return num + ms1st;
		case 2:
			return num + ms2nd;
		case 3:
			return num + ms3rd;
		default:
			return num + ms4th;
		}
	}

	/**
	 * A null on the left always sorts first, so compare(null, null) returns -1 rather than 0. A
	 * non-null string against null returns 1, and two non-null strings fall through to
	 * String.compareTo.
	 */
	public static int compare(String str1, String str2) {
		return (str1 == null ? -1 : (str2 == null ? 1 : str1.compareTo(str2)));
	}

	@SuppressWarnings("boxing")
	public static ArrayList<CharSequence> getStringArrayList(Context ctx, int[] resIds) {
		ArrayList<CharSequence> array = new ArrayList<CharSequence>();
		for (int resId : resIds) {
			if (resId != 0) {
				array.add(ctx.getString(resId));
			} else {
				array.add("");
			}
		}
		return array;
	}

	/**
	 * returns SparseArray with mappings key:string of resource_id. if resId==0 then an empty string is put for the key
	 */
	public static SparseArray<CharSequence> getStringSparseArray(Context ctx, int[] keys, int[] resIds) {
		SparseArray<CharSequence> array = new SparseArray<CharSequence>();
		// The loop is driven by resIds.length, so keys must be at least that long. A repeated key
		// overwrites the string put earlier for it.
		for (int i = 0; i < resIds.length; i++) {
			if (resIds[i] != 0) {
				array.put(keys[i], ctx.getString(resIds[i]));
			} else {
				array.put(keys[i], "");
			}
		}
		return array;
	}

	/**
	 * Uses each id's array position as its key, so {a, 0, b} maps 0, 1 and 2 to a's string, "" and
	 * b's string.
	 */
	public static SparseArray<CharSequence> getStringSparseArray(Context ctx, int[] resIds) {
		SparseArray<CharSequence> array = new SparseArray<CharSequence>();
		for (int i = 0; i < resIds.length; i++) {
			if (resIds[i] != 0) {
				array.put(i, ctx.getString(resIds[i]));
			} else {
				array.put(i, "");
			}
		}
		return array;
	}

	/**
	 * Same result as the list version, but as a fixed-size array sized to resIds.
	 */
	public static CharSequence[] getStringArray(Context ctx, int[] resIds) {
		CharSequence[] array = new CharSequence[resIds.length];
		for (int i = 0; i < resIds.length; i++) {
			if (resIds[i] != 0) {
				array[i] = ctx.getString(resIds[i]);
			} else {
				array[i] = "";
			}
		}
		return array;
	}

	/**
	 * Slots follow the collection's iteration order. Each element is unboxed for the 0 test, so a
	 * null element throws NullPointerException.
	 */
	public static CharSequence[] getStringArray(Context ctx, Collection<Integer> resIds) {
		CharSequence[] array = new CharSequence[resIds.size()];
		int index = 0;
		for (Integer resId : resIds) {
			if (resId != 0) {
				array[index] = ctx.getString(resId);
			} else {
				array[index] = "";
			}
			index++;
		}
		return array;
	}

	/**
	 * Measures every string with the given paint and returns the largest width rounded to the
	 * nearest pixel, with maxWidthI acting as a floor. Widths 12.3 and 40.6 round to 41. With
	 * maxWidthI 50 the result is 50. An empty array measures 0, so the floor is returned.
	 */
	public static int computeMaxStringWidth(int maxWidthI, String[] strings, Paint paint) {
		float maxWidthF = 0.0f;

		int count = strings.length;
		for (int i = 0; i < count; i++) {
			float width = paint.measureText(strings[i]);
			maxWidthF = Math.max(width, maxWidthF);
		}
		// Adding 0.5 before the int cast rounds positive widths half up, since the cast truncates.
		int result = (int) (maxWidthF + 0.5);
		return result < maxWidthI ? maxWidthI : result;
	}

	/**
	 * Trims both ends by delegating to stripStart and then stripEnd. For example strip("xxabxx",
	 * "x") gives "ab", and a string made only of strip characters becomes "".
	 */
	public static String strip(String str, String stripChars) {
		if ((str == null) || (str.length() == 0)) {
			return str;
		}
		return stripEnd(stripStart(str, stripChars), stripChars);
	}

	/**
	 * A null stripChars means strip Character.isWhitespace characters. An empty stripChars returns
	 * str unchanged. Otherwise any character found in stripChars is removed from the front until
	 * the first one that is not in it.
	 */
	public static String stripStart(String str, String stripChars) {
		int strLen;
		if ((str == null) || ((strLen = str.length()) == 0)) {
			return str;
		}
		int start = 0;
		if (stripChars == null) {
			// The start != strLen test stops the scan at the end, so an all-whitespace string
			// yields substring(strLen), which is "".
			while ((start != strLen) && Character.isWhitespace(str.charAt(start))) {
				start++;
			}
		} else {
			if (stripChars.length() == 0) {
				return str;
			}
			while ((start != strLen) && (stripChars.indexOf(str.charAt(start)) != -1)) {
				start++;
			}
		}
		return str.substring(start);
	}

	/**
	 * Mirror of stripStart: end begins at the length and moves left while the character before it
	 * matches, then substring(0, end) keeps the rest.
	 */
	public static String stripEnd(String str, String stripChars) {
		int end;
		if ((str == null) || ((end = str.length()) == 0)) {
			return str;
		}

		if (stripChars == null) {
			while ((end != 0) && Character.isWhitespace(str.charAt(end - 1))) {
				end--;
			}
		} else {
			if (stripChars.length() == 0) {
				return str;
			}
			while ((end != 0) && (stripChars.indexOf(str.charAt(end - 1)) != -1)) {
				end--;
			}
		}
		return str.substring(0, end);
	}

	/**
	 * A null input returns an empty string as plain text instead of null.
	 */
	public static CharSequence formatCS(String str) {
		CharSequence cs = null;
		if (str == null) {
			str = "";
			cs = str;
		} else if (str.contains("") || str.contains("") || str.matches("")) {
			// Removes one embedded style block, from the first "<style" through the end of the
			// first "</style>". That text would otherwise reach Html.fromHtml.
			if (str.contains("<style") && str.contains("</style>")) {
				int index = str.indexOf("<style");
				int last = str.indexOf("</style>");
				// Cuts only when the opening tag comes before the closing one. For
				// "a<style>x</style>b", index is 1 and last is 9. The kept tail starts at 9 + 8 =
				// 17, giving "ab".
				if ((index < last) && (last > 0) && (index >= 0)) {
					str = str.substring(0, index) + str.substring(("</style>").length() + last, str.length());
				}
			}

			if (str.contains("") || str.contains("")) {
				cs = Html.fromHtml(str);
			} else {
				// Newlines are deleted outright rather than turned into spaces before the HTML is
				// parsed.
				str = str.replace("\n", "");
				cs = Html.fromHtml(str);
			}
		} else {
			cs = str;
		}

		return cs;
	}

	/**
	 * Maps a single key character to its Unicode string. The string is one or two chars for a
	 * single code point, or longer for the multi-code-point entries.
	 */
	static HashMap<Character, String> msEmojiMap = new HashMap<Character, String>();
	/**
	 * Inverse of msEmojiMap, from Unicode string back to the key character as a one-char string.
	 */
	static HashMap<String, String> msReverseEmojiMap = new HashMap<String, String>();

	/**
	 * Looks only at the first char of the argument, so any trailing characters are ignored. Null,
	 * empty or unmapped input returns "".
	 */
	public static String emojiToString(String emoji) {
		if (TextUtils.isEmpty(emoji)) {
			return "";
		} else {
			String result = msEmojiMap.get(emoji.charAt(0));
			return result != null ? result : "";
		}
	}

	/**
	 * Unlike emojiToString, a miss here returns null rather than an empty string.
	 */
	public static String stringToEmoji(String str) {
		return msReverseEmojiMap.containsKey(str) ? msReverseEmojiMap.get(str) : null;
	}

	static {
		// Parallel with values: the key at each index is mapped using the value at the same index,
		// so both arrays must stay the same length and order.
		char[] keys = {
				'\uE415', '\uE056', '\uE057', '\uE414', '\uE405', '\uE106', '\uE418', '\uE417', '\uE40D', '\uE40A',
				'\uE404', '\uE105', '\uE409', '\uE40E', '\uE402', '\uE108', '\uE403', '\uE058', '\uE407', '\uE401',
				'\uE40F', '\uE40B', '\uE406', '\uE413', '\uE411', '\uE412', '\uE410', '\uE107', '\uE059', '\uE416',
				'\uE408', '\uE40C', '\uE11A', '\uE10C', '\uE32C', '\uE32A', '\uE32D', '\uE328', '\uE32B', '\uE022',
				'\uE023', '\uE327', '\uE329', '\uE32E', '\uE32F', '\uE335', '\uE334', '\uE021', '\uE337', '\uE020',
				'\uE336', '\uE13C', '\uE330', '\uE331', '\uE326', '\uE03E', '\uE11D', '\uE05A', '\uE00E', '\uE421',
				'\uE420', '\uE00D', '\uE010', '\uE011', '\uE41E', '\uE012', '\uE422', '\uE22E', '\uE22F', '\uE231',
				'\uE230', '\uE427', '\uE41D', '\uE00F', '\uE41F', '\uE14C', '\uE201', '\uE115', '\uE428', '\uE51F',
				'\uE429', '\uE424', '\uE423', '\uE253', '\uE426', '\uE111', '\uE425', '\uE31E', '\uE31F', '\uE31D',
				'\uE001', '\uE002', '\uE005', '\uE004', '\uE51A', '\uE519', '\uE518', '\uE515', '\uE516', '\uE517',
				'\uE51B', '\uE152', '\uE04E', '\uE51C', '\uE51E', '\uE11C', '\uE536', '\uE003', '\uE41C', '\uE41B',
				'\uE419', '\uE41A', '\uE04A', '\uE04B', '\uE049', '\uE048', '\uE04C', '\uE13D', '\uE443', '\uE43E',
				'\uE04F', '\uE052', '\uE053', '\uE524', '\uE52C', '\uE52A', '\uE531', '\uE050', '\uE527', '\uE051',
				'\uE10B', '\uE52B', '\uE52F', '\uE528', '\uE01A', '\uE134', '\uE530', '\uE529', '\uE526', '\uE52D',
				'\uE521', '\uE523', '\uE52E', '\uE055', '\uE525', '\uE10A', '\uE109', '\uE522', '\uE019', '\uE054',
				'\uE520', '\uE306', '\uE030', '\uE304', '\uE110', '\uE032', '\uE305', '\uE303', '\uE118', '\uE447',
				'\uE119', '\uE307', '\uE308', '\uE444', '\uE441', '\uE436', '\uE437', '\uE438', '\uE43A', '\uE439',
				'\uE43B', '\uE117', '\uE440', '\uE442', '\uE446', '\uE445', '\uE11B', '\uE448', '\uE033', '\uE112',
				'\uE325', '\uE312', '\uE310', '\uE126', '\uE127', '\uE008', '\uE03D', '\uE00C', '\uE12A', '\uE00A',
				'\uE00B', '\uE009', '\uE316', '\uE129', '\uE141', '\uE142', '\uE317', '\uE128', '\uE14B', '\uE211',
				'\uE114', '\uE145', '\uE144', '\uE03F', '\uE313', '\uE116', '\uE10F', '\uE104', '\uE103', '\uE101',
				'\uE102', '\uE13F', '\uE140', '\uE11F', '\uE12F', '\uE031', '\uE30E', '\uE311', '\uE113', '\uE30F',
				'\uE13B', '\uE42B', '\uE42A', '\uE018', '\uE016', '\uE015', '\uE014', '\uE42C', '\uE42D', '\uE017',
				'\uE013', '\uE20E', '\uE20C', '\uE20F', '\uE20D', '\uE131', '\uE12B', '\uE130', '\uE12D', '\uE324',
				'\uE301', '\uE148', '\uE502', '\uE03C', '\uE30A', '\uE042', '\uE040', '\uE041', '\uE12C', '\uE007',
				'\uE31A', '\uE13E', '\uE31B', '\uE006', '\uE302', '\uE319', '\uE321', '\uE322', '\uE314', '\uE503',
				'\uE10E', '\uE318', '\uE43C', '\uE11E', '\uE323', '\uE31C', '\uE034', '\uE035', '\uE045', '\uE338',
				'\uE047', '\uE30C', '\uE044', '\uE30B', '\uE043', '\uE120', '\uE33B', '\uE33F', '\uE341', '\uE34C',
				'\uE344', '\uE342', '\uE33D', '\uE33E', '\uE340', '\uE34D', '\uE339', '\uE147', '\uE343', '\uE33C',
				'\uE33A', '\uE43F', '\uE34B', '\uE046', '\uE345', '\uE346', '\uE348', '\uE347', '\uE34A', '\uE349',
				'\uE036', '\uE157', '\uE038', '\uE153', '\uE155', '\uE14D', '\uE156', '\uE501', '\uE158', '\uE43D',
				'\uE037', '\uE504', '\uE44A', '\uE146', '\uE50A', '\uE505', '\uE506', '\uE122', '\uE508', '\uE509',
				'\uE03B', '\uE04D', '\uE449', '\uE44B', '\uE51D', '\uE44C', '\uE124', '\uE121', '\uE433', '\uE202',
				'\uE135', '\uE01C', '\uE01D', '\uE10D', '\uE136', '\uE42E', '\uE01B', '\uE15A', '\uE159', '\uE432',
				'\uE430', '\uE431', '\uE42F', '\uE01E', '\uE039', '\uE435', '\uE01F', '\uE125', '\uE03A', '\uE14E',
				'\uE252', '\uE137', '\uE209', '\uE154', '\uE133', '\uE150', '\uE320', '\uE123', '\uE132', '\uE143',
				'\uE50B', '\uE514', '\uE513', '\uE50C', '\uE50D', '\uE511', '\uE50F', '\uE512', '\uE510', '\uE50E',
				'\uE21C', '\uE21D', '\uE21E', '\uE21F', '\uE220', '\uE221', '\uE222', '\uE223', '\uE224', '\uE225',
				'\uE210', '\uE232', '\uE233', '\uE235', '\uE234', '\uE236', '\uE237', '\uE238', '\uE239', '\uE23B',
				'\uE23A', '\uE23D', '\uE23C', '\uE24D', '\uE212', '\uE24C', '\uE213', '\uE214', '\uE507', '\uE203',
				'\uE20B', '\uE22A', '\uE22B', '\uE226', '\uE227', '\uE22C', '\uE22D', '\uE215', '\uE216', '\uE217',
				'\uE218', '\uE228', '\uE151', '\uE138', '\uE139', '\uE13A', '\uE208', '\uE14F', '\uE20A', '\uE434',
				'\uE309', '\uE315', '\uE30D', '\uE207', '\uE229', '\uE206', '\uE205', '\uE204', '\uE12E', '\uE250',
				'\uE251', '\uE14A', '\uE149', '\uE23F', '\uE240', '\uE241', '\uE242', '\uE243', '\uE244', '\uE245',
				'\uE246', '\uE247', '\uE248', '\uE249', '\uE24A', '\uE24B', '\uE23E', '\uE532', '\uE533', '\uE534',
				'\uE535', '\uE21A', '\uE219', '\uE21B', '\uE02F', '\uE024', '\uE025', '\uE026', '\uE027', '\uE028',
				'\uE029', '\uE02A', '\uE02B', '\uE02C', '\uE02D', '\uE02E', '\uE332', '\uE333', '\uE24E', '\uE24F',
				'\uE537',
		};
		// Each non-zero entry is a single code point. A 0 entry means the key's string comes from
		// emoji_special and unicode_special instead.
		int[] values = {
				0x1F604, 0x1F60A, 0x1F603, 0x1F606, 0x1F609, 0x1F60D, 0x1F618, 0x1F61A, 0x1F633, 0x1F60C,
				0x1F601, 0x1F61C, 0x1F61D, 0x1F612, 0x1F60F, 0x1F613, 0x1F614, 0x1F61E, 0x1F616, 0x1F625,
				0x1F630, 0x1F628, 0x1F623, 0x1F622, 0x1F62D, 0x1F602, 0x1F632, 0x1F631, 0x1F620, 0x1F621,
				0x1F62A, 0x1F637, 0x1F47F, 0x1F47D, 0x1F49B, 0x1F499, 0x1F49C, 0x1F497, 0x1F49A, 0x2764,
				0x1F494, 0x1F493, 0x1F498, 0x2728, 0x2B50, 0x1F31F, 0x1F4A2, 0x2757, 0x2755, 0x2753,
				0x2754, 0x1F4A4, 0x1F4A8, 0x1F4A6, 0x1F3B6, 0x1F3B5, 0x1F525, 0x1F4A9, 0x1F44D, 0x1F44E,
				0x1F44C, 0x1F44A, 0x270A, 0x270C, 0x1F44B, 0x270B, 0x1F450, 0x1F446, 0x1F447, 0x1F449,
				0x1F448, 0x1F64C, 0x1F64F, 0x261D, 0x1F44F, 0x1F4AA, 0x1F6B6, 0x1F3C3, 0x1F46B, 0x1F483,
				0x1F46F, 0x1F646, 0x1F645, 0x1F481, 0x1F647, 0x1F48F, 0x1F491, 0x1F486, 0x1F487, 0x1F485,
				0x1F466, 0x1F467, 0x1F469, 0x1F468, 0x1F476, 0x1F475, 0x1F474, 0x1F471, 0x1F472, 0x1F473,
				0x1F477, 0x1F46E, 0x1F47C, 0x1F478, 0x1F482, 0x1F480, 0x1F463, 0x1F48B, 0x1F444, 0x1F442,
				0x1F440, 0x1F443, 0x2600, 0x1F302, 0x2601, 0x26C4, 0x1F319, 0x26A1, 0x1F300, 0x1F30A,
				0x1F431, 0x1F436, 0x1F42D, 0x1F439, 0x1F430, 0x1F43A, 0x1F438, 0x1F42F, 0x1F428, 0x1F43B,
				0x1F437, 0x1F42E, 0x1F417, 0x1F412, 0x1F434, 0x1F40E, 0x1F42B, 0x1F411, 0x1F418, 0x1F40D,
				0x1F426, 0x1F424, 0x1F414, 0x1F427, 0x1F41B, 0x1F419, 0x1F435, 0x1F420, 0x1F41F, 0x1F433,
				0x1F42C, 0x1F490, 0x1F338, 0x1F337, 0x1F340, 0x1F339, 0x1F33B, 0x1F33A, 0x1F341, 0x1F343,
				0x1F342, 0x1F334, 0x1F335, 0x1F33E, 0x1F41A, 0x1F38D, 0x1F49D, 0x1F38E, 0x1F392, 0x1F393,
				0x1F38F, 0x1F386, 0x1F387, 0x1F390, 0x1F391, 0x1F383, 0x1F47B, 0x1F385, 0x1F384, 0x1F381,
				0x1F514, 0x1F389, 0x1F388, 0x1F4BF, 0x1F4C0, 0x1F4F7, 0x1F3A5, 0x1F4BB, 0x1F4FA, 0x1F4F1,
				0x1F4E0, 0x260E, 0x1F4BD, 0x1F4FC, 0x1F50A, 0x1F4E2, 0x1F4E3, 0x1F4FB, 0x1F4E1, 0x27BF,
				0x1F50D, 0x1F513, 0x1F512, 0x1F511, 0x2702, 0x1F528, 0x1F4A1, 0x1F4F2, 0x1F4E9, 0x1F4EB,
				0x1F4EE, 0x1F6C0, 0x1F6BD, 0x1F4BA, 0x1F4B0, 0x1F531, 0x1F6AC, 0x1F4A3, 0x1F52B, 0x1F48A,
				0x1F489, 0x1F3C8, 0x1F3C0, 0x26BD, 0x26BE, 0x1F3BE, 0x26F3, 0x1F3B1, 0x1F3CA, 0x1F3C4,
				0x1F3BF, 0x2660, 0x2665, 0x2663, 0x2666, 0x1F3C6, 0x1F47E, 0x1F3AF, 0x1F004, 0x1F3AC,
				0x1F4DD, 0x1F4D6, 0x1F3A8, 0x1F3A4, 0x1F3A7, 0x1F3BA, 0x1F3B7, 0x1F3B8, 0x303D, 0x1F45F,
				0x1F461, 0x1F460, 0x1F462, 0x1F455, 0x1F454, 0x1F457, 0x1F458, 0x1F459, 0x1F380, 0x1F3A4,
				0x1F451, 0x1F452, 0x1F302, 0x1F4BC, 0x1F45C, 0x1F484, 0x1F48D, 0x1F48E, 0x1F375, 0x1F375,
				0x1F37A, 0x1F37B, 0x1F378, 0x1F376, 0x1F374, 0x1F354, 0x1F35F, 0x1F35D, 0x1F35B, 0x1F371,
				0x1F363, 0x1F359, 0x1F358, 0x1F35A, 0x1F35C, 0x1F372, 0x1F35E, 0x1F373, 0x1F362, 0x1F361,
				0x1F366, 0x1F367, 0x1F382, 0x1F370, 0x1F34E, 0x1F34A, 0x1F349, 0x1F353, 0x1F346, 0x1F345,
				0x1F3E0, 0x1F3EB, 0x1F3E2, 0x1F3E3, 0x1F3E5, 0x1F3E6, 0x1F3EA, 0x1F3E9, 0x1F3E8, 0x1F492,
				0x26EA, 0x1F3EC, 0x1F307, 0x1F306, 0x1F3EE, 0x1F3EF, 0x1F3F0, 0x26FA, 0x1F3ED, 0x1F5FC,
				0x1F5FB, 0x1F304, 0x1F305, 0x1F303, 0x1F5FD, 0x1F308, 0x1F3A1, 0x26F2, 0x1F3A2, 0x1F6A2,
				0x1F6A4, 0x26F5, 0x2708, 0x1F680, 0x1F6B2, 0x1F699, 0x1F697, 0x1F695, 0x1F68C, 0x1F693,
				0x1F692, 0x1F691, 0x1F69A, 0x1F683, 0x1F689, 0x1F684, 0x1F685, 0x1F3AB, 0x26FD, 0x1F6A5,
				0x26A0, 0x1F6A7, 0x1F530, 0x1F3E7, 0x1F3B0, 0x1F68F, 0x1F488, 0x2668, 0x1F3C1, 0x1F38C,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0x2B06, 0x2B07, 0x2B05, 0x27A1, 0x2197, 0x2196, 0x2198, 0x2199, 0x25C0,
				0x25B6, 0x23EA, 0x23E9, 0x1F197, 0x1F195, 0x1F51D, 0x1F199, 0x1F192, 0x1F3A6, 0x1F201,
				0x1F4F6, 0x1F235, 0x1F233, 0x1F250, 0x1F239, 0x1F22F, 0x1F23A, 0x1F236, 0x1F21A, 0x1F237,
				0x1F238, 0x1F202, 0x1F6BB, 0x1F6B9, 0x1F6BA, 0x1F6BC, 0x1F6AD, 0x1F17F, 0x267F, 0x1F687,
				0x1F6BE, 0x3299, 0x3297, 0x1F51E, 0x1F194, 0x2733, 0x2734, 0x1F49F, 0x1F19A, 0x1F4F3,
				0x1F4F4, 0x1F4B9, 0x1F4B1, 0x2648, 0x2649, 0x264A, 0x264B, 0x264C, 0x264D, 0x264E,
				0x264F, 0x2650, 0x2651, 0x2652, 0x2653, 0x26CE, 0x1F52F, 0x1F170, 0x1F171, 0x1F18E,
				0x1F17E, 0x1F532, 0x1F534, 0x1F533, 0x1F55B, 0x1F550, 0x1F551, 0x1F552, 0x1F553, 0x1F554,
				0x1F555, 0x1F556, 0x1F557, 0x1F558, 0x1F559, 0x1F55A, 0x2B55, 0x274C, 0x00A9, 0x00AE,
				0x2122,
		};
		// Parallel with unicode_special: the key at position j gets the code-point sequence at
		// position j.
		char[] emoji_special = {
				'\uE50B', '\uE514', '\uE513', '\uE50C', '\uE50D', '\uE511', '\uE50F', '\uE512', '\uE510', '\uE50E',
				'\uE21C', '\uE21D', '\uE21E', '\uE21F', '\uE220', '\uE221', '\uE222', '\uE223', '\uE224', '\uE225', '\uE210',
		};
		// Each row is concatenated in order into one string, so a row of two code points gives a
		// two-code-point string.
		int[][] unicode_special = {
				{ 0x1F1EF, 0x1F1F5 }, { 0x1F1F0, 0x1F1F7 }, { 0x1F1E8, 0x1F1F3 }, { 0x1F1FA, 0x1F1F8 }, { 0x1F1EB, 0x1F1F7 },
				{ 0x1F1EA, 0x1F1F8 }, { 0x1F1EE, 0x1F1F9 }, { 0x1F1F7, 0x1F1FA }, { 0x1F1EC, 0x1F1E7 }, { 0x1F1E9, 0x1F1EA },
				{ 0x31, 0x20E3 }, { 0x32, 0x20E3 }, { 0x33, 0x20E3 }, { 0x34, 0x20E3 }, { 0x35, 0x20E3 }, { 0x36, 0x20E3 },
				{ 0x37, 0x20E3 }, { 0x38, 0x20E3 }, { 0x39, 0x20E3 }, { 0x30, 0x20E3 }, { 0x23, 0x20E3 },
		};

		// for array's value, if not 0 then value is unicode
		// if value is 0 then look in additional array that helps to get emoji
		for (int i = 0; i < keys.length; i++) {
		   // A zero-valued key is searched for linearly in emoji_special. A key that is not found
		   // there gets no map entry at all.
		   if ( values[ i ] == 0 ) {
		      for ( int j = 0; j < emoji_special.length; j++ ) {
		         if ( emoji_special[ j ] == keys[ i ] ) {
		            String s = "";
		            for ( Integer codePoint: unicode_special[ j ] ) {
		               // Character.toChars returns a surrogate pair for code points above 0xFFFF
		               // and a single char otherwise.
		               s += new String( Character.toChars( codePoint ) );
		            }
		            msEmojiMap.put( keys[ i ], s );
		            // Stops after the first match, so only the first occurrence in emoji_special
		            // counts.
		            break;
		         }
		      }
		   } else {
		      // A repeated key would overwrite the earlier entry, so the last mapping for that key
		      // wins.
		      msEmojiMap.put( keys[ i ], new String( Character.toChars( values[ i ] ) ) );
		   }
		}
		// When several keys produce the same string, the reverse map keeps whichever key this loop
		// visits last. HashMap key order is unspecified, so which key that is does not follow
		// table order.
		for (Character key : msEmojiMap.keySet()) {
			msReverseEmojiMap.put(msEmojiMap.get(key), new String(new char[] { key }));
		}
	}
}
