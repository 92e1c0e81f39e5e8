package net.ixsaza.pi3.shared;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;

/**
 * Shared helpers: screen scaling and layout, icons, colours, dialogs, array and id-list
 * conversions, priorities, digests and a few system queries.
 */
public class Utils {

	/**
	 * Display density of the last context seen by scale or scaleFloat; scale(null, ...) falls back
	 * on it.
	 */
	public static float mScale = 1.0f;

	/**
	 * Standard colours handed to new tags, calendars and accounts, in the order they are offered.
	 */
	static final int[] msStandardColors = new int[] {
		0xFF3366CC, 0xFFDC3912, 0xFFFF9900, 0xFF109618,
		0xFF990099, 0xFF0099C6, 0xFFDD4477, 0xFF66AA00,
		0xFFB82E2E, 0xFF316395, 0xFF994499, 0xFF22AA99,
		0xFFAAAA11, 0xFF6633CC, 0xFFE67300, 0xFF8B0707
	};

	/**
	 * Two colours whose brightness (0..255) differs by less than this are taken as too close for
	 * text on a background.
	 */
	static final int CONTRAST_THRESHOLD = 100;

	/** Where the crash log is written, at the top of external storage. */
	static final String CRASH_LOG = "crash.log";

	//------------------------------------------------------------
	// Screen and layout
	//------------------------------------------------------------

	private static float getDensity(Context ctx) {
		if (ctx != null) {
			mScale = ctx.getResources().getDisplayMetrics().density;
		}
		return mScale;
	}

	/** Density-independent units to whole pixels, rounded. A null context uses mScale. */
	public static int scale(Context ctx, float value) {
		return Math.round(value * getDensity(ctx));
	}

	/** Density-independent units to pixels, unrounded. */
	public static float scaleFloat(Context ctx, float value) {
		return value * getDensity(ctx);
	}

	/** True when the platform's API level is at least level. */
	public static boolean isAPI(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	/** Large and extra-large screens count as tablets. */
	public static boolean isTablet(Context ctx) {
		int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isLandscape(Context ctx) {
		return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** Amazon's Kindle Fire devices report Amazon as their maker. */
	public static boolean isKindle() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static LinearLayout.LayoutParams fillLayout() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}

	public static LinearLayout.LayoutParams fillLineLayout() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	public static LinearLayout.LayoutParams wrapLayout() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Splits total into parts sizes that add up to total exactly; the remainder is spread over the
	 * parts, e.g. 10 in 3 gives 3, 3, 4.
	 */
	public static int[] getSizeArray(int total, int parts) {
		if (parts <= 0) return new int[0];
		int[] sizes = new int[parts];
		for (int i = 0; i < parts; i++) {
			sizes[i] = (int) (((long) total * (i + 1)) / parts - ((long) total * i) / parts);
		}
		return sizes;
	}

	/**
	 * Moves pt, given in from's coordinates, into to's coordinates. The point is changed in place.
	 */
	public static void translateCoordinates(Point pt, View from, View to) {
		int[] fromLoc = new int[2];
		int[] toLoc = new int[2];
		from.getLocationOnScreen(fromLoc);
		to.getLocationOnScreen(toLoc);
		pt.x += fromLoc[0] - toLoc[0];
		pt.y += fromLoc[1] - toLoc[1];
	}

	/** A one pixel line in the theme's separator colour. */
	public static View getSeparatorView(Context ctx) {
		return getSeparatorView(ctx, ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_SEPARATORS), 1);
	}

	/** A full-width line of height pixels in color. */
	public static View getSeparatorView(Context ctx, int color, int height) {
		View v = new View(ctx);
		v.setBackgroundColor(color);
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		return v;
	}

	/** A full-width text in the theme's text colour. */
	public static TextView getTextView(Context ctx, String text) {
		TextView tv = new TextView(ctx);
		int padding = scale(ctx, 8);
		tv.setText(text);
		tv.setTextColor(ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_TEXT));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		tv.setPadding(padding, padding, padding, padding);
		tv.setLayoutParams(fillLineLayout());
		return tv;
	}

	/**
	 * The action bar's "today" icon with today's day of month drawn in it, in the theme colour
	 * under colorKey.
	 */
	public static Drawable getTodayButton(Context ctx, int colorKey) {
		return new TodayDrawable(ctx, R.drawable.btn_today, ThemePrefs.getInstance(ctx).getColor(colorKey));
	}

	/** Draws today's day of month centred on x, y. */
	public static void drawTodayDay(Context ctx, Canvas canvas, int color, int x, int y) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		paint.setTextSize(scaleFloat(ctx, 11));
		drawToday(canvas, paint, x, y);
	}

	static void drawToday(Canvas canvas, Paint paint, int x, int y) {
		Time now = new Time();
		now.setToNow();
		String day = Integer.toString(now.monthDay);
		Rect bounds = new Rect();
		paint.getTextBounds(day, 0, day.length(), bounds);
		canvas.drawText(day, x, y + bounds.height() / 2, paint);
	}

	/**
	 * An icon with today's day of month drawn in its middle. Without a colour the icon keeps its
	 * own pixels and the number is drawn in the theme's icon colour; a colour filter set later
	 * (as ImageView.setColorFilter does) applies to both.
	 */
	public static class TodayDrawable extends FilteredDrawable {
		Paint mPaint;

		public TodayDrawable(Context ctx) {
			super(ctx, R.drawable.btn_calendar);
			init(ctx, ThemePrefs.getInstance(ctx).getColor(ThemePrefs.COLOR_ICONS));
		}

		TodayDrawable(Context ctx, int res, int color) {
			super(ctx, res, color);
			init(ctx, color);
		}

		private void init(Context ctx, int color) {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setColor(color);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			// The number takes about a third of the icon's height.
			mPaint.setTextSize(Math.max(1, getIntrinsicHeight() / 3));
		}

		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);
			Rect b = getBounds();
			// Sized from the drawn height, so a scaled icon gets a scaled number.
			if (b.height() > 0) mPaint.setTextSize(Math.max(1, b.height() / 3));
			// A little below the centre, inside the page under the binding.
			drawToday(canvas, mPaint, b.centerX(), b.centerY() + b.height() / 12);
		}

		@Override
		public void setAlpha(int alpha) {
			super.setAlpha(alpha);
			if (mPaint != null) mPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(android.graphics.ColorFilter cf) {
			super.setColorFilter(cf);
			// The tint set while FilteredDrawable is built comes before mPaint exists.
			if (mPaint != null) mPaint.setColorFilter(cf);
		}
	}

	//------------------------------------------------------------
	// Icons and bitmaps
	//------------------------------------------------------------

	/** An icon tinted in the theme's icon colour. */
	public static FilteredDrawable getColoredIcon(Context ctx, int res) {
		return getColoredIcon(ctx, res, ThemePrefs.COLOR_ICONS);
	}

	/**
	 * An icon tinted in the theme colour under colorKey, e.g. 4 for text or 5 for icons; null for
	 * res 0 (no icon, as ModelTask.ICONS_ACTION has for "none").
	 */
	public static FilteredDrawable getColoredIcon(Context ctx, int res, int colorKey) {
		if (res == 0) return null;
		return new FilteredDrawable(ctx, res, ThemePrefs.getInstance(ctx).getColor(colorKey));
	}

	/** An icon tinted in exactly color; a colour without alpha is made opaque. */
	public static FilteredDrawable getExactColoredIcon(Context ctx, int res, int color) {
		if ((color & 0xFF000000) == 0) color |= 0xFF000000;
		return new FilteredDrawable(ctx, res, color);
	}

	/** Loads an image resource scaled so that its longer side is size pixels. */
	public static Drawable loadAndResize(Context ctx, int res, int size) {
		Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), res);
		if (bmp == null) {
			Drawable d = ctx.getResources().getDrawable(res);
			d.setBounds(0, 0, size, size);
			return d;
		}
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int max = Math.max(w, h);
		if (max > 0 && size > 0 && max != size) {
			bmp = getResizedBitmap(bmp, Math.max(1, w * size / max), Math.max(1, h * size / max));
		}
		BitmapDrawable d = new BitmapDrawable(ctx.getResources(), bmp);
		d.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
		return d;
	}

	public static Bitmap getResizedBitmap(Bitmap bmp, int width, int height) {
		return Bitmap.createScaledBitmap(bmp, Math.max(1, width), Math.max(1, height), true);
	}

	//------------------------------------------------------------
	// Colours
	//------------------------------------------------------------

	/** Perceived brightness 0..255 of a colour's RGB, alpha ignored. */
	private static int brightness(int color) {
		return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
	}

	/** Black for light colours and white for dark ones: the text colour that reads on color. */
	public static int getContrastColor(int color) {
		return brightness(color) >= 128 ? Color.BLACK : Color.WHITE;
	}

	public static boolean isLight(int color) {
		return getContrastColor(color) == Color.BLACK;
	}

	/**
	 * Keeps color's hue but darkens it on a light background, or lightens it on a dark one, until
	 * its brightness is far enough from bgColor's. Alpha is kept.
	 */
	public static int makeColorContrast(int bgColor, int color) {
		int b = brightness(color);
		int bg = brightness(bgColor);
		if (Math.abs(b - bg) >= CONTRAST_THRESHOLD) return color;
		int r = Color.red(color), g = Color.green(color), bl = Color.blue(color);
		if (isLight(bgColor)) {
			int target = Math.max(0, bg - CONTRAST_THRESHOLD);
			float f = (b == 0) ? 0 : (float) target / b;
			r = (int) (r * f);
			g = (int) (g * f);
			bl = (int) (bl * f);
		} else {
			int target = Math.min(255, bg + CONTRAST_THRESHOLD);
			float t = (b >= 255) ? 1 : (float) (target - b) / (255 - b);
			r = r + (int) ((255 - r) * t);
			g = g + (int) ((255 - g) * t);
			bl = bl + (int) ((255 - bl) * t);
		}
		return Color.argb(Color.alpha(color), clamp(r), clamp(g), clamp(bl));
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}

	/** The text colour for an item drawn with color as its fill: textColor where it reads on color, else the contrast colour. */
	public static int pickContrastColor(int bgColor, int textColor, int color) {
		return Math.abs(brightness(textColor) - brightness(color)) >= CONTRAST_THRESHOLD ? textColor : getContrastColor(color);
	}

	/** A pale, opaque tint of color (a quarter of it over white), for item backgrounds. */
	public static int getLightColorFromColor(int color) {
		int r = Color.red(color) + (255 - Color.red(color)) * 3 / 4;
		int g = Color.green(color) + (255 - Color.green(color)) * 3 / 4;
		int b = Color.blue(color) + (255 - Color.blue(color)) * 3 / 4;
		return Color.rgb(r, g, b);
	}

	/** A standard colour that no row of uri uses yet in column. */
	public static int getNewColor(Context ctx, Uri uri, String column) {
		ArrayList<Integer> used = new ArrayList<Integer>();
		Cursor c = ctx.getContentResolver().query(uri, new String[] { column }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				if (!c.isNull(0)) used.add(c.getInt(0));
			}
			c.close();
		}
		return getStandardColor(used);
	}

	/**
	 * The first standard colour whose RGB is not among used. Once all are taken the list starts
	 * over, going on from the count of colours in use. Entries that are not integers are skipped.
	 */
	public static int getStandardColor(Collection<Integer> used) {
		int count = 0;
		ArrayList<Integer> rgbs = new ArrayList<Integer>();
		if (used != null) {
			for (Object o : used) {
				if (o instanceof Integer) {
					rgbs.add(((Integer) o) & 0xFFFFFF);
					count++;
				}
			}
		}
		for (int color : msStandardColors) {
			if (!rgbs.contains(color & 0xFFFFFF)) return color;
		}
		return msStandardColors[count % msStandardColors.length];
	}

	/**
	 * Background of a day: today's colour for todayJd, the holiday colour for a day that is not a
	 * working day, else the workday colour.
	 */
	public static int getDayColor(Context ctx, int dayCode, int todayJd) {
		ThemePrefs theme = ThemePrefs.getInstance(ctx);
		if (dayCode == todayJd) {
			return theme.getColor(ThemePrefs.COLOR_BG_TODAY);
		} else if (!UtilsDate.isWorking(ctx, UtilsDate.julianDayToWeekday(dayCode))) {
			return theme.getColor(ThemePrefs.COLOR_BG_HOLIDAY);
		} else {
			return theme.getColor(ThemePrefs.COLOR_BG_WORK);
		}
	}

	//------------------------------------------------------------
	// Dialogs
	//------------------------------------------------------------

	public static void showOkDialog(Context ctx, int title, int message) {
		showOkDialog(ctx, title, ctx.getText(message));
	}

	public static void showOkDialog(Context ctx, int title, CharSequence message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.button_ok, null);
		alert.show();
	}

	/** Yes runs onYes; No only closes the dialog. */
	public static void showYesNoDialog(Context ctx, int title, int message, DialogInterface.OnClickListener onYes) {
		showYesNoDialog(ctx, title, ctx.getText(message), onYes);
	}

	/** The message is template's text with arg put in its place, as String.format does. */
	public static void showTemplateYesNoDialog(Context ctx, int title, int template, String arg, DialogInterface.OnClickListener onYes) {
		showYesNoDialog(ctx, title, String.format(ctx.getString(template), arg), onYes);
	}

	private static void showYesNoDialog(Context ctx, int title, CharSequence message, DialogInterface.OnClickListener onYes) {
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.button_yes, onYes);
		alert.setNegativeButton(R.string.button_no, null);
		alert.show();
	}

	/**
	 * One-time help: shows text as a toast in the popup wrapper if the boolean pref prefKey is
	 * still true (its default), and sets it to false, so the help is not shown again.
	 */
	public static void showHelp(Context ctx, View wrapper, int text, String prefKey) {
		showHelp(ctx, wrapper, new int[] { text }, new String[] { prefKey });
	}

	/**
	 * Several helps in turn: the first one not yet shown appears, and closing it with its button
	 * brings the next.
	 */
	public static void showHelp(final Context ctx, final View wrapper, final int[] texts, final String[] prefKeys) {
		Prefs prefs = Prefs.getInstance(ctx);
		for (int i = 0; i < texts.length && i < prefKeys.length; i++) {
			if (prefs.getBoolean(prefKeys[i])) {
				prefs.setBoolean(prefKeys[i], false);
				PopupEngine.showToast(wrapper, ctx.getText(texts[i]), R.drawable.btn_small_cancel, new Runnable() {
					@Override
					public void run() {
						PopupEngine.dismissToast(wrapper);
						showHelp(ctx, wrapper, texts, prefKeys);
					}
				}, 30000L);
				return;
			}
		}
	}

	public static void showNotImplemented(Context ctx) {
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setInverseBackgroundForced(true);
		alert.setMessage(R.string.message_not_implemented);
		alert.setPositiveButton(R.string.button_ok, null);
		alert.show();
	}

	/** Puts text on the clipboard and says so in a toast in the popup wrapper. */
	public static void copyToClipboard(View wrapper, String text) {
		Context ctx = wrapper.getContext();
		// The text clipboard interface, which every platform version has.
		android.text.ClipboardManager cm = (android.text.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(notNull(text));
		PopupEngine.showToast(wrapper, ctx.getText(R.string.label_copied_to_clipboard), 1500L);
	}

	//------------------------------------------------------------
	// Arrays and values
	//------------------------------------------------------------

	public static int[] toArrayInt(Collection<Integer> list) {
		int[] result = new int[list.size()];
		int i = 0;
		for (Integer v : list) result[i++] = v;
		return result;
	}

	public static CharSequence[] toArrayCS(Collection<? extends CharSequence> list) {
		return list.toArray(new CharSequence[list.size()]);
	}

	public static long[] toArrayLong(Collection<Long> list) {
		long[] result = new long[list.size()];
		int i = 0;
		for (Long v : list) result[i++] = v;
		return result;
	}

	public static String[] toArrayString(Collection<String> list) {
		return list.toArray(new String[list.size()]);
	}

	/** A list of the values; null gives an empty list. */
	public static ArrayList<Long> fromArrayLong(long[] values) {
		ArrayList<Long> list = new ArrayList<Long>();
		addAll(list, values);
		return list;
	}

	public static ArrayList<String> toArrayList(String[] values) {
		ArrayList<String> list = new ArrayList<String>();
		if (values != null) {
			for (String v : values) list.add(v);
		}
		return list;
	}

	public static ArrayList<Integer> toArrayList(int[] values) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (values != null) {
			for (int v : values) list.add(v);
		}
		return list;
	}

	/** The arrays one after another; null arrays are skipped. */
	public static String[] combine(String[]... arrays) {
		int size = 0;
		for (String[] a : arrays) {
			if (a != null) size += a.length;
		}
		String[] result = new String[size];
		int pos = 0;
		for (String[] a : arrays) {
			if (a != null) {
				System.arraycopy(a, 0, result, pos, a.length);
				pos += a.length;
			}
		}
		return result;
	}

	public static int[] combineInt(int[] first, int[] second) {
		int[] result = new int[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	public static void addAll(ArrayList<Long> list, long[] values) {
		if (values != null) {
			for (long v : values) list.add(v);
		}
	}

	public static boolean arrayContains(String[] array, String value) {
		if (array != null) {
			for (String s : array) {
				if (TextUtils.equals(s, value)) return true;
			}
		}
		return false;
	}

	public static ArrayList<CharSequence> getStrings(Context ctx, ArrayList<Integer> resIds) {
		ArrayList<CharSequence> list = new ArrayList<CharSequence>();
		for (Integer id : resIds) list.add(ctx.getText(id));
		return list;
	}

	/** The row whose "_id" is id, or null. */
	public static ContentValues getById(ArrayList<ContentValues> list, long id) {
		return cvGet(list, "_id", id);
	}

	/** The first row whose key holds value, or null. */
	public static ContentValues cvGet(ArrayList<ContentValues> list, String key, long value) {
		if (list != null) {
			for (ContentValues cv : list) {
				Long v = cv.getAsLong(key);
				if (v != null && v == value) return cv;
			}
		}
		return null;
	}

	/** The integer under key, or def when it is missing or not a number. */
	public static int getCvInt(ContentValues cv, String key, int def) {
		Integer v = (cv == null) ? null : cv.getAsInteger(key);
		return v == null ? def : v;
	}

	/** Copies the listed keys that src holds into dst, each with its own type; null stays null. */
	public static void putContentValues(ContentValues dst, ContentValues src, String[] keys) {
		for (String key : keys) {
			if (!src.containsKey(key)) continue;
			Object v = src.get(key);
			if (v == null) dst.putNull(key);
			else if (v instanceof String) dst.put(key, (String) v);
			else if (v instanceof Long) dst.put(key, (Long) v);
			else if (v instanceof Integer) dst.put(key, (Integer) v);
			else if (v instanceof Boolean) dst.put(key, (Boolean) v);
			else if (v instanceof Double) dst.put(key, (Double) v);
			else if (v instanceof Float) dst.put(key, (Float) v);
			else if (v instanceof Short) dst.put(key, (Short) v);
			else if (v instanceof Byte) dst.put(key, (Byte) v);
			else if (v instanceof byte[]) dst.put(key, (byte[]) v);
			else dst.put(key, v.toString());
		}
	}

	/** Null-safe: two nulls are equal, and texts compare by their characters. */
	public static boolean equals(CharSequence a, CharSequence b) {
		return TextUtils.equals(a, b);
	}

	public static String notNull(String s) {
		return s == null ? "" : s;
	}

	//------------------------------------------------------------
	// Id lists ("1,2,3", as stored and as used in SQL IN)
	//------------------------------------------------------------

	public static String listToString(ArrayList<Long> list) {
		return join(list);
	}

	public static String listStrToString(ArrayList<String> list) {
		return join(list);
	}

	public static String longArrayToString(ArrayList<Long> list) {
		return join(list);
	}

	public static String longArrayToString(long[] values) {
		return join(fromArrayLong(values));
	}

	private static String join(Collection<?> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (Object o : list) {
				if (sb.length() != 0) sb.append(',');
				sb.append(o);
			}
		}
		return sb.toString();
	}

	public static long[] stringToArray(String str) {
		return toArrayLong(stringToList(str));
	}

	/** The ids in a "1,2,3" string; blanks and entries that are not numbers are skipped. */
	public static ArrayList<Long> stringToList(String str) {
		ArrayList<Long> list = new ArrayList<Long>();
		if (!TextUtils.isEmpty(str)) {
			for (String part : str.split(",")) {
				part = part.trim();
				if (part.length() == 0) continue;
				try {
					list.add(Long.parseLong(part));
				} catch (NumberFormatException e) {
					Log.w("PIA3", "Skipping id " + part);
				}
			}
		}
		return list;
	}

	//------------------------------------------------------------
	// Priorities (fc_priority such as "A1", "B12"): letters 1..26 are A..Z and digits 1..99, 0 is none
	//------------------------------------------------------------

	public static long fcToLetter(String fc) {
		String t = notNull(fc).trim();
		if (t.length() != 0) {
			char c = Character.toUpperCase(t.charAt(0));
			if (c >= 'A' && c <= 'Z') return c - 'A' + 1;
		}
		return 0;
	}

	public static long fcToDigit(String fc) {
		if (!TextUtils.isEmpty(fc)) {
			String digits = fc.trim().replaceAll("[^0-9]", "");
			if (digits.length() != 0) {
				try {
					return Long.parseLong(digits);
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Joins a letter and a digit into fc_priority. letterChanged tells which part was just picked:
	 * with no letter, a newly picked letter "none" drops the digit, while a newly picked digit
	 * takes the letter A, since a digit only ranks within a letter.
	 */
	public static String letterDigitToFc(long letter, long digit, boolean letterChanged) {
		if (letter <= 0 || letter > 26) {
			if (letterChanged || digit <= 0) return "";
			letter = 1;
		}
		StringBuilder sb = new StringBuilder();
		sb.append((char) ('A' + letter - 1));
		if (digit > 0) sb.append(digit);
		return sb.toString();
	}

	//------------------------------------------------------------
	// Crypto and I/O
	//------------------------------------------------------------

	public static byte[] computeSHA256(String text) {
		return digest("SHA-256", text);
	}

	/** MD5 of the UTF-8 text as 32 lowercase hex digits. */
	public static String getMD5Digest(String text) {
		byte[] hash = digest("MD5", text);
		StringBuilder sb = new StringBuilder();
		for (byte b : hash) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	private static byte[] digest(String algorithm, String text) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			return md.digest(notNull(text).getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(algorithm + " unavailable", e);
		}
	}

	public static void streamCopy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		out.flush();
	}

	//------------------------------------------------------------
	// System
	//------------------------------------------------------------

	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isAppInstalled(Context ctx, String packageName) {
		try {
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Applies the language saved under "appLanguage" to ctx's resources; an empty code goes back
	 * to the system's language.
	 */
	public static void initLocale(Context ctx) {
		String lang = Prefs.getInstance(ctx).getString("appLanguage");
		Locale locale = TextUtils.isEmpty(lang) ? Resources.getSystem().getConfiguration().locale : new Locale(lang);
		Locale.setDefault(locale);
		Resources res = ctx.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
		Context app = ctx.getApplicationContext();
		if (app != null && app.getResources() != res) {
			Resources appRes = app.getResources();
			Configuration appConfig = new Configuration(appRes.getConfiguration());
			appConfig.locale = locale;
			appRes.updateConfiguration(appConfig, appRes.getDisplayMetrics());
		}
	}

	static File getCrashLogFile() {
		return new File(Environment.getExternalStorageDirectory(), CRASH_LOG);
	}

	/**
	 * Sends the app's log (the last crash report and the log buffer) with whatever app the user
	 * picks for sending text.
	 */
	public static void sendLog(Context ctx) {
		StringBuilder log = new StringBuilder();
		log.append(ctx.getString(R.string.app_name)).append(", Android ").append(Build.VERSION.RELEASE)
				.append(" (").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(")\n\n");
		File crash = getCrashLogFile();
		if (crash.exists()) {
			appendReader(log, crash, null);
		}
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			appendReader(log, null, p.getInputStream());
		} catch (Exception e) {
			Log.w("PIA3", "Cannot read the log", e);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_name) + " log");
		intent.putExtra(Intent.EXTRA_TEXT, log.toString());
		try {
			ctx.startActivity(Intent.createChooser(intent, ctx.getText(R.string.menu_send_log)));
		} catch (ActivityNotFoundException e) {
			showOkDialog(ctx, R.string.title_no_email_app, R.string.message_no_email_app);
		}
	}

	private static void appendReader(StringBuilder sb, File file, InputStream in) {
		BufferedReader reader = null;
		try {
			reader = (file != null) ? new BufferedReader(new FileReader(file)) : new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			Log.w("PIA3", "Cannot read log", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
	public static String formatDuration(int millis) {
		int seconds = Math.max(0, millis) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours > 0) return String.format("%d:%02d:%02d", hours, minutes, seconds);
		return String.format("%d:%02d", minutes, seconds);
	}

	/**
	 * Writes each uncaught exception to the crash log (which sendLog sends) and then hands it on
	 * to the handler that was in place before, so the process still ends as usual.
	 */
	public static class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
		Thread.UncaughtExceptionHandler mDefaultHandler;

		public CustomExceptionHandler() {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			// MainActivity installs a new one on each creation; chain to the original, not to an
			// earlier copy of this handler, so a crash is written once.
			if (mDefaultHandler instanceof CustomExceptionHandler) {
				mDefaultHandler = ((CustomExceptionHandler) mDefaultHandler).mDefaultHandler;
			}
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				File file = getCrashLogFile();
				file.getParentFile().mkdirs();
				PrintWriter out = new PrintWriter(new FileWriter(file, false));
				out.println(new Date() + " in thread " + thread.getName());
				ex.printStackTrace(out);
				out.close();
			} catch (Throwable t) {
				Log.e("PIA3", "Cannot write crash log", t);
			}
			if (mDefaultHandler != null) {
				mDefaultHandler.uncaughtException(thread, ex);
			}
		}
	}

	//------------------------------------------------------------
	// Holders
	//------------------------------------------------------------

	/** A long that a callback can change and its caller read back. */
	public static class LongArg {
		long mValue;

		public LongArg(long value) {
			mValue = value;
		}

		public long getValue() {
			return mValue;
		}

		public void setValue(long value) {
			mValue = value;
		}
	}

	/** An int that a callback can change and its caller read back. */
	public static class IntegerArg {
		int mValue;

		public IntegerArg(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		public void setValue(int value) {
			mValue = value;
		}

		public void inc() {
			mValue++;
		}
	}

	/** A Runnable that carries a value set by whoever runs it. */
	public static abstract class CookieRunnable implements Runnable {
		protected Object mCookie;

		public void setCookie(Object cookie) {
			mCookie = cookie;
		}

		public Object getCookie() {
			return mCookie;
		}
	}
}
