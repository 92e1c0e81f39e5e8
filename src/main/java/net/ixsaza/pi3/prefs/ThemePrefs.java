/*
 * Holds the app's colour scheme: a theme number selects a table of colour values keyed by the
 * COLOR_ constants. The four preset themes build their tables in code, and the custom theme reads
 * its table from Prefs. A single shared instance loads the saved theme number when it is created,
 * builds its table through setActiveTheme, and then answers getColor lookups, button backgrounds
 * and day-header colours from that table. Static helpers seed or overwrite the custom colour keys
 * in Prefs. The export and import methods move those keys to and from .thm files in a folder on
 * external storage.
 */
package net.ixsaza.pi3.prefs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.backup.BackupPrefs;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.controls.drawables.BoundedColorDrawable;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/** 
 * Theme preferences
 *
 */
public class ThemePrefs {
  //Themes
  public static final int THEME_STANDARD = 0;
  /**
   * Theme numbers run from THEME_STANDARD = 0 without gaps, so each one is also the index of its
   * label in THEME_NAMES. The number is what setActiveTheme saves under the "theme" key.
   */
  public static final int THEME_DARK = 1;
  public static final int THEME_BH = 2;
  public static final int THEME_BLUE = 3;
  public static final int THEME_CUSTOM = 4;
  /**
   * _THEMES counts the themes above and equals the length of THEME_NAMES.
   */
  public static final int _THEMES = 5;
  
  
  /**
   * Colour keys are not contiguous (COLOR_BG_TIME_BAR is 80, the separator keys are 100 and 101),
   * which is why colour tables are SparseIntArray rather than arrays. The custom theme stores each
   * colour in Prefs under the decimal string of its key, for example COLOR_BG_TIME_BAR under "80".
   * Changing a key's value therefore leaves any previously saved custom colour unreachable.
   */
  public static final int COLOR_BG_MAIN = 1;
  public static final int COLOR_BG_HEADER_SCREEN = 2;
  public static final int COLOR_SEPARATORS = 3;
  public static final int COLOR_TEXT = 4;
  public static final int COLOR_ICONS = 5;
  public static final int COLOR_BG_MENU = 6;
  public static final int COLOR_TEXT_FADED = 7;
  public static final int COLOR_HIGHLIGHT = 8;
  
  public static final int COLOR_BG_HEADER_OTHER = 9;
  public static final int COLOR_BG_TIME_BAR = 80;
  public static final int COLOR_BG_TODAY = 10;
  public static final int COLOR_BG_TODAY_WORK = 11;
  public static final int COLOR_BG_HOLIDAY = 12;
  public static final int COLOR_BG_WORK = 13;
  public static final int COLOR_BG_WORK_WORK = 14;
  public static final int COLOR_BG_OVERDUE = 15; 
  public static final int COLOR_TEXT_OVERDUE = 18; 
  public static final int COLOR_HEADER_ICONS = 16;
  public static final int COLOR_HEADER_SEPARATORS = 17;
  public static final int COLOR_BG_TODAY_DARK = 20;
  public static final int COLOR_BG_HOLIDAY_DARK = 21;
  public static final int COLOR_BG_WORK_DARK = 22;
  
  public static final int COLOR_MARKED = 30;
  public static final int COLOR_MARKED_PROGRESS = 31;
  
  public static final int COLOR_NH_BG = 40;
  public static final int COLOR_NH_TEXT = 41;
  public static final int COLOR_NH_SEPARATORS = 42;
  
  public static final int COLOR_HEADER_TODAY = 50;
  public static final int COLOR_HEADER_WORK = 51;
  public static final int COLOR_HEADER_HOLIDAY = 52;
  
  public static final int COLOR_VERTICAL_SEPARATORS = 100;
  public static final int COLOR_HOUR_SEPARATORS = 101;
  
  public static final int COLOR_IMP_LOW = 60;
  public static final int COLOR_IMP_NORMAL = 61;
  public static final int COLOR_IMP_HIGH = 62;
  public static final int COLOR_IMP_TOP = 63;
 
  
  /**
   * Lists every colour key once, 36 in all. The custom-theme load, the default seeding and the
   * export all walk this array, so a key left out here is never stored, loaded or exported for the
   * custom theme.
   */
  public static final int[] ALL_COLORS = new int[] {COLOR_BG_MAIN, COLOR_BG_HEADER_SCREEN, COLOR_SEPARATORS, COLOR_TEXT, COLOR_ICONS, COLOR_BG_MENU, COLOR_TEXT_FADED, COLOR_HIGHLIGHT,
      COLOR_BG_HEADER_OTHER, COLOR_BG_TIME_BAR, COLOR_BG_TODAY, COLOR_BG_TODAY_WORK, COLOR_BG_HOLIDAY, COLOR_BG_WORK, COLOR_BG_WORK_WORK, COLOR_BG_OVERDUE, COLOR_TEXT_OVERDUE, COLOR_HEADER_ICONS, COLOR_HEADER_SEPARATORS, COLOR_BG_TODAY_DARK, COLOR_BG_HOLIDAY_DARK, COLOR_BG_WORK_DARK,
      COLOR_HEADER_TODAY, COLOR_HEADER_WORK, COLOR_HEADER_HOLIDAY, COLOR_MARKED, COLOR_MARKED_PROGRESS,
      COLOR_NH_BG, COLOR_NH_TEXT, COLOR_NH_SEPARATORS,
      COLOR_VERTICAL_SEPARATORS, COLOR_HOUR_SEPARATORS,
      COLOR_IMP_LOW, COLOR_IMP_NORMAL, COLOR_IMP_HIGH, COLOR_IMP_TOP};
  
  /**
   * Label resources in the same order as ALL_COLORS, entry for entry and 36 long, so a new colour
   * must be added to both arrays at the same position.
   */
  public static final int[] ALL_COLOR_NAMES = new int[] {R.string.color_main_bg, R.string.color_bg_header_screen, R.string.color_separators, R.string.color_text, R.string.color_icons, R.string.color_menu_bg, R.string.color_text_faded, R.string.color_highlight,
      R.string.color_bg_header_other, R.string.color_bg_time_bar, R.string.color_bg_today, R.string.color_bg_today_work, R.string.color_bg_holiday, R.string.color_bg_workday, R.string.color_bg_workday_work, R.string.color_bg_overdue, R.string.color_text_overdue, R.string.color_header_icons, R.string.color_header_separators, R.string.color_bg_today_dark, R.string.color_bg_holiday_dark, R.string.color_bg_workday_dark,
      R.string.color_header_today, R.string.color_header_work, R.string.color_header_holiday, R.string.color_marked, R.string.color_marked_progress,
      R.string.color_secondary_header_bg, R.string.color_secondary_header_text, R.string.color_secondary_header_separators, 
      R.string.color_vertical_separators, R.string.color_hour_separators, 
      R.string.color_imp_low, R.string.color_imp_normal, R.string.color_imp_high, R.string.color_imp_top};

  /**
   * Labels indexed by theme number; STANDARD_THEME_NAMES stops before THEME_CUSTOM, while
   * THEME_NAMES includes it.
   */
  public static final int[] STANDARD_THEME_NAMES = new int[] {R.string.label_theme_standard, R.string.label_theme_dark, R.string.label_theme_bh, R.string.label_theme_blue};
  public static final int[] THEME_NAMES = new int[] {R.string.label_theme_standard, R.string.label_theme_dark, R.string.label_theme_bh, R.string.label_theme_blue, R.string.label_theme_custom};

 
  /**
   * Shared instance, created on the first getInstance call. mTheme holds the active theme's
   * key-to-colour table, and mIsLight is derived from that table's main background.
   */
  static ThemePrefs mSingleton;
  Context mCtx;
  SparseIntArray mTheme;
  int mActiveTheme;
  boolean mIsLight;
    
  /**
   * Later calls ignore ctx and return the first instance. Only the application context is kept, so
   * the instance does not hold on to an activity.
   */
  public static ThemePrefs getInstance(Context ctx) {
    if (mSingleton == null) {
      mSingleton = new ThemePrefs(ctx);
    }   
    return mSingleton;
  }
  
  /** Returns true if the active theme is a light-background theme */
  public boolean isLight() {
    return mIsLight;
  }

  /**
   * StateListDrawable picks the first added state set that matches, and the empty set matches
   * every state, so the pressed entry must be added first or the highlight would never show. A new
   * drawable is built on each call from the current COLOR_HIGHLIGHT, so call again after a theme
   * change.
   */
  public Drawable getButtonBg() {
    StateListDrawable bg = new StateListDrawable();
    bg.addState(new int[] {android.R.attr.state_pressed}, new BoundedColorDrawable(getColor(ThemePrefs.COLOR_HIGHLIGHT)));
    bg.addState(new int[] {}, new BoundedColorDrawable(0)); // no background
    return bg;
  }
    
  /**
   * Reads the saved theme number and passes it to setActiveTheme, which builds mTheme and mIsLight
   * so the new instance is ready for getColor.
   */
  private ThemePrefs(Context ctx) {
    mCtx = ctx.getApplicationContext();
    mTheme = new SparseIntArray();
    Prefs prefs = Prefs.getInstance(mCtx);
    mActiveTheme = prefs.getInt("theme");
    setActiveTheme(mActiveTheme);    
  }
  
  
  /**
   * Order matters: mTheme is replaced before mIsLight is computed, because getColor reads mTheme.
   * The theme number is saved on every call, including the one made by the constructor. mIsLight
   * becomes true when Utils.getContrastColor returns black for the main background colour.
   */
  public void setActiveTheme(int theme) {
    mActiveTheme = theme;
    mTheme = getThemeColors(mCtx, mActiveTheme);
    Prefs.getInstance(mCtx).setInt("theme", mActiveTheme);
    mIsLight = (Utils.getContrastColor(getColor(COLOR_BG_MAIN)) == Color.BLACK);
  }
  
  public int getActiveTheme() {
    return mActiveTheme;
  }

  /**
   * SparseIntArray.get returns 0 for a key that is not in the table, so an unknown key or an
   * unknown theme number yields 0 rather than an error.
   */
  public int getColor(int key) {
    return mTheme.get(key);
  }
  
  /**
   * Returns a new table on each call. Every preset case puts a value for all 36 keys of
   * ALL_COLORS, while THEME_CUSTOM reads each of those keys from Prefs. Any other theme number
   * matches no case and returns an empty table. The method is static so the default-seeding
   * helpers can build a preset without an instance.
   */
  public static SparseIntArray getThemeColors(Context ctx, int theme) {
    SparseIntArray colors = new SparseIntArray();
    switch (theme) {
    case THEME_STANDARD:
      colors.put(COLOR_BG_MAIN, Color.WHITE);
      colors.put(COLOR_BG_HEADER_SCREEN, Color.WHITE);
      colors.put(COLOR_SEPARATORS, 0xFF333333);
      colors.put(COLOR_HEADER_SEPARATORS, 0xFF333333);
      colors.put(COLOR_TEXT, Color.BLACK);
      colors.put(COLOR_ICONS, 0xFF333333);
      colors.put(COLOR_HEADER_ICONS, 0xFF333333);
      colors.put(COLOR_BG_TODAY, 0xFFFFFFDD);
      colors.put(COLOR_BG_TODAY_WORK, 0xFFEEEECC);
      colors.put(COLOR_BG_HOLIDAY, 0xFFEEFFEE);
      colors.put(COLOR_BG_WORK, 0xFFFFFFFF);
      colors.put(COLOR_BG_WORK_WORK, 0xFFEEEEEE);
      colors.put(COLOR_BG_OVERDUE, 0xFFFF8080);
      colors.put(COLOR_TEXT_OVERDUE, Color.RED);
      colors.put(COLOR_BG_HEADER_OTHER, 0xFFDDDDDD);
      colors.put(COLOR_BG_TIME_BAR, 0xFFDDDDDD);
      colors.put(COLOR_BG_MENU, 0xFFEEEEEE);
      colors.put(COLOR_TEXT_FADED, 0xFF999999);
      colors.put(COLOR_HIGHLIGHT, 0xFFCCCCCC);
      colors.put(COLOR_BG_TODAY_DARK, 0xFFEEEEDD);
      colors.put(COLOR_BG_HOLIDAY_DARK, 0xFFDDEEDD);
      colors.put(COLOR_BG_WORK_DARK, 0xFFEEEEEE);
      colors.put(COLOR_MARKED, 0xFFFFAA66);
      colors.put(COLOR_MARKED_PROGRESS, 0xFFDDFFDD);
      
      colors.put(COLOR_NH_BG, 0xFF999999);
      colors.put(COLOR_NH_TEXT, 0xFFFFFFFF);
      colors.put(COLOR_NH_SEPARATORS, 0xFFDDDDDD);
      
      colors.put(COLOR_VERTICAL_SEPARATORS, 0xFF333333);
      colors.put(COLOR_HOUR_SEPARATORS, 0xFFDDDDDD);
      colors.put(COLOR_HEADER_TODAY, 0xFFE08000);
      colors.put(COLOR_HEADER_WORK, 0xFF404080);
      colors.put(COLOR_HEADER_HOLIDAY, 0xFF408040);
      
      colors.put(COLOR_IMP_LOW, 0xFF00FFFF);
      colors.put(COLOR_IMP_NORMAL, 0xFF00FF00);
      colors.put(COLOR_IMP_HIGH, 0xFFFF8000);
      colors.put(COLOR_IMP_TOP, 0xFFFF0000);
      
      break;
    // Same as the standard theme except for the screen header: black background, white header
    // icons and light grey header separators.
    case THEME_BH:
      colors.put(COLOR_BG_MAIN, Color.WHITE);
      colors.put(COLOR_BG_HEADER_SCREEN, Color.BLACK);
      colors.put(COLOR_SEPARATORS, 0xFF333333);
      colors.put(COLOR_HEADER_SEPARATORS, 0xFFBBBBBB);
      colors.put(COLOR_TEXT, Color.BLACK);
      colors.put(COLOR_ICONS, 0xFF333333);
      colors.put(COLOR_HEADER_ICONS, 0xFFFFFFFF);
      colors.put(COLOR_BG_TODAY, 0xFFFFFFDD);
      colors.put(COLOR_BG_TODAY_WORK, 0xFFEEEECC);
      colors.put(COLOR_BG_HOLIDAY, 0xFFEEFFEE);
      colors.put(COLOR_BG_WORK, 0xFFFFFFFF);
      colors.put(COLOR_BG_WORK_WORK, 0xFFEEEEEE);
      colors.put(COLOR_BG_OVERDUE, 0xFFFF8080);
      colors.put(COLOR_TEXT_OVERDUE, Color.RED);
      colors.put(COLOR_BG_HEADER_OTHER, 0xFFDDDDDD);
      colors.put(COLOR_BG_TIME_BAR, 0xFFDDDDDD);
      colors.put(COLOR_BG_MENU, 0xFFEEEEEE);
      colors.put(COLOR_TEXT_FADED, 0xFF999999);
      colors.put(COLOR_HIGHLIGHT, 0xFFCCCCCC);
      colors.put(COLOR_BG_TODAY_DARK, 0xFFEEEEDD);
      colors.put(COLOR_BG_HOLIDAY_DARK, 0xFFDDEEDD);
      colors.put(COLOR_BG_WORK_DARK, 0xFFEEEEEE);
      colors.put(COLOR_MARKED, 0xFFFFAA66);
      colors.put(COLOR_MARKED_PROGRESS, 0xFFDDFFDD);
      
      colors.put(COLOR_NH_BG, 0xFF999999);
      colors.put(COLOR_NH_TEXT, 0xFFFFFFFF);
      colors.put(COLOR_NH_SEPARATORS, 0xFFDDDDDD);
      
      colors.put(COLOR_VERTICAL_SEPARATORS, 0xFF333333);
      colors.put(COLOR_HOUR_SEPARATORS, 0xFFDDDDDD);
      colors.put(COLOR_HEADER_TODAY, 0xFFE08000);
      colors.put(COLOR_HEADER_WORK, 0xFF404080);
      colors.put(COLOR_HEADER_HOLIDAY, 0xFF408040);
      
      colors.put(COLOR_IMP_LOW, 0xFF00FFFF);
      colors.put(COLOR_IMP_NORMAL, 0xFF00FF00);
      colors.put(COLOR_IMP_HIGH, 0xFFFF8000);
      colors.put(COLOR_IMP_TOP, 0xFFFF0000);
      
      break;
    // Black main background with white text and icons. The header date colours and importance
    // colours are the same as in the light themes.
    case THEME_DARK:
      colors.put(COLOR_BG_MAIN, Color.BLACK);
      colors.put(COLOR_BG_HEADER_SCREEN, Color.BLACK);
      colors.put(COLOR_SEPARATORS, Color.LTGRAY);
      colors.put(COLOR_HEADER_SEPARATORS, Color.LTGRAY);
      colors.put(COLOR_TEXT, Color.WHITE);
      colors.put(COLOR_ICONS, Color.WHITE);
      colors.put(COLOR_HEADER_ICONS, Color.WHITE);
      colors.put(COLOR_BG_TODAY, 0xFF222211);
      colors.put(COLOR_BG_TODAY_WORK, 0xFF111100);
      colors.put(COLOR_BG_HOLIDAY, 0xFF112211);
      colors.put(COLOR_BG_WORK, Color.BLACK);
      colors.put(COLOR_BG_WORK_WORK, 0xFF111111);
      colors.put(COLOR_BG_OVERDUE, 0xFF803030);
      colors.put(COLOR_TEXT_OVERDUE, 0xFFA00000);
      colors.put(COLOR_BG_HEADER_OTHER, 0xFF333333);
      colors.put(COLOR_BG_TIME_BAR, 0xFF333333);
      colors.put(COLOR_BG_MENU, 0xFF202020);
      colors.put(COLOR_TEXT_FADED, 0xFF666666);
      colors.put(COLOR_HIGHLIGHT, 0xFF444444);
      colors.put(COLOR_BG_TODAY_DARK, 0xFF111100);
      colors.put(COLOR_BG_HOLIDAY_DARK, 0xFF001100);
      colors.put(COLOR_BG_WORK_DARK, 0xFF111111);
      colors.put(COLOR_MARKED, 0xFF502010);
      colors.put(COLOR_MARKED_PROGRESS, 0xFF004400);
      
      colors.put(COLOR_NH_BG, 0xFF444444);
      colors.put(COLOR_NH_TEXT, 0xFFFFFFFF);
      colors.put(COLOR_NH_SEPARATORS, 0xFF505050);
      
      colors.put(COLOR_VERTICAL_SEPARATORS, Color.LTGRAY);
      colors.put(COLOR_HOUR_SEPARATORS, 0xFF505050);
      colors.put(COLOR_HEADER_TODAY, 0xFFE08000);
      colors.put(COLOR_HEADER_WORK, 0xFF404080);
      colors.put(COLOR_HEADER_HOLIDAY, 0xFF408040);
      
      colors.put(COLOR_IMP_LOW, 0xFF00FFFF);
      colors.put(COLOR_IMP_NORMAL, 0xFF00FF00);
      colors.put(COLOR_IMP_HIGH, 0xFFFF8000);
      colors.put(COLOR_IMP_TOP, 0xFFFF0000);
      
      break;
      
    // Standard layout recoloured: light blue header, time bar and menu backgrounds, and blue
    // separators and icons. The day and importance colours match the standard theme.
    case THEME_BLUE:
      colors.put(COLOR_BG_MAIN, Color.WHITE);
      colors.put(COLOR_BG_HEADER_SCREEN, 0xFFDDEEFF);
      colors.put(COLOR_SEPARATORS, 0xFF336699);
      colors.put(COLOR_HEADER_SEPARATORS, 0xFF336699);
      colors.put(COLOR_TEXT, Color.BLACK);
      colors.put(COLOR_ICONS, 0xFF336699);
      colors.put(COLOR_HEADER_ICONS, 0xFF336699);
      colors.put(COLOR_BG_TODAY, 0xFFFFFFDD);
      colors.put(COLOR_BG_TODAY_WORK, 0xFFEEEECC);
      colors.put(COLOR_BG_HOLIDAY, 0xFFEEFFEE);
      colors.put(COLOR_BG_WORK, 0xFFFFFFFF);
      colors.put(COLOR_BG_WORK_WORK, 0xFFEEEEEE);
      colors.put(COLOR_BG_OVERDUE, 0xFFFF8080);
      colors.put(COLOR_TEXT_OVERDUE, Color.RED);
      colors.put(COLOR_BG_HEADER_OTHER, 0xFFDDEEFF);
      colors.put(COLOR_BG_TIME_BAR, 0xFFDDEEFF);
      colors.put(COLOR_BG_MENU, 0xFFDDEEFF);
      colors.put(COLOR_TEXT_FADED, 0xFF999999);
      colors.put(COLOR_HIGHLIGHT, 0xFFAACCEE);
      colors.put(COLOR_BG_TODAY_DARK, 0xFFEEEEDD);
      colors.put(COLOR_BG_HOLIDAY_DARK, 0xFFDDEEDD);
      colors.put(COLOR_BG_WORK_DARK, 0xFFEEEEEE);
      colors.put(COLOR_MARKED, 0xFFFFAA66);
      colors.put(COLOR_MARKED_PROGRESS, 0xFFDDFFDD);
      
      colors.put(COLOR_NH_BG, 0xFF999999);
      colors.put(COLOR_NH_TEXT, 0xFFFFFFFF);
      colors.put(COLOR_NH_SEPARATORS, 0xFFDDDDDD);
      
      colors.put(COLOR_VERTICAL_SEPARATORS, 0xFF336699);
      colors.put(COLOR_HOUR_SEPARATORS, 0xFFDDDDDD);
      colors.put(COLOR_HEADER_TODAY, 0xFFE08000);
      colors.put(COLOR_HEADER_WORK, 0xFF404080);
      colors.put(COLOR_HEADER_HOLIDAY, 0xFF408040);
      
      colors.put(COLOR_IMP_LOW, 0xFF00FFFF);
      colors.put(COLOR_IMP_NORMAL, 0xFF00FF00);
      colors.put(COLOR_IMP_HIGH, 0xFFFF8000);
      colors.put(COLOR_IMP_TOP, 0xFFFF0000);
      
      break;
    // Values come from Prefs under each key's decimal string; hasDefaultColors and
    // setDefaultColors check and fill those entries.
    case THEME_CUSTOM:
      Prefs prefs = Prefs.getInstance(ctx);
      for (int key : ALL_COLORS) {
        colors.put(key, prefs.getInt("" + key));
      }
      break;
    }
    
    return colors;
  }
  
  /**
   * True only when every colour key already has a stored value; the first missing key returns
   * false.
   */
  public static boolean hasDefaultColors(Prefs prefs) {
    for (int key: ALL_COLORS) {
      if (!prefs.containsKey("" + key)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Fills only the missing colour keys with standard-theme values, so colours already stored are
   * kept.
   */
  public static void setDefaultColors(Prefs prefs) {
    SparseIntArray defaultColors = getThemeColors(prefs.mCtx, THEME_STANDARD);
    for (int key: ALL_COLORS) {
      if (!prefs.containsKey("" + key)) {
        prefs.setInt("" + key, defaultColors.get(key));
      }
    }
  }
  
  /**
   * Unlike the one-argument form, this overwrites every colour key with the given theme's values,
   * replacing any stored custom colours. Passing THEME_CUSTOM reads the keys and writes them back
   * unchanged. A theme number with no case writes 0 for every key.
   */
  public static void setDefaultColors(Prefs prefs, int theme) {
    SparseIntArray colors = getThemeColors(prefs.mCtx, theme);
    for (int key: ALL_COLORS) {
      prefs.setInt("" + key, colors.get(key));
    }
  }
   
  /**
   * Writes only the colour keys to a file and returns the file name, or null when the file could
   * not be written. The name's timestamp is zero-padded, for example 5 seconds past 09:07 gives
   * "09.07.05". This makes name order match time order in importFromFile.
   */
  public String exportToFile() {
    // The set holds the colour keys as decimal strings, the same form they are stored under. It is
    // passed to BackupPrefs together with all current entries and the "theme_temp_" prefix to
    // build the file contents in memory.
    Prefs prefs = Prefs.getInstance(mCtx);
    Set<String> mimport = new HashSet<String>();
    for (int key : ALL_COLORS) {
      mimport.add(key + "");
    }
    ByteArrayOutputStream baos = BackupPrefs.exportSharedPrefsToStream(prefs.mPrefs, prefs.mPrefs.getAll(), mimport, "theme_temp_", null);
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(System.currentTimeMillis());
    // Calendar.MONTH counts from 0, hence the +1. The millisecond field gives two exports within
    // the same second different names.
    String dateTime = String.format("%04d.%02d.%02d_%02d.%02d.%02d.%03d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));   
    String filename = "Custom.Theme." + dateTime + EXTENSION;    
    // Fixed folder under external storage; it must match the folder that importFromFile lists.
    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "PocketInformant";
    File file = new File(path + "/" + filename);
    // mkdirs creates the folder on the first export. Any failure in creating, opening or writing
    // lands in the catch, which logs it and returns null. The finally block closes the stream even
    // when the write throws.
    try { 
      file.getParentFile().mkdirs();
      file.createNewFile();
      FileOutputStream fos = new FileOutputStream(file);
      try {
        fos.write(baos.toByteArray());
      } finally {
        fos.close();
      }
    } catch (Exception e) {
      Log.e("PIA3", "Error on prefs export", e);
      filename = null;
    }
    return filename;
  }
  
  /**
   * Suffix shared by the export file name, the import filter and the label trimming in
   * importFromFile.
   */
  private static final String EXTENSION = ".thm";
  /**
   * Lists the .thm files in the export folder and shows a message when there are none; otherwise
   * it offers them by name in a list dialog. Picking one imports its entries into the Prefs store
   * and then runs onImport. Nothing here reloads mTheme, so getColor keeps returning the old
   * colours until setActiveTheme is called again.
   */
  public void importFromFile(final Context ctx, final Runnable onImport) {
    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "PocketInformant";
    File dir = new File(path);
    File[] list = dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.endsWith(EXTENSION);
      }
    });
    final ArrayList<File> fileList = new ArrayList<File>(); 
    // listFiles returns null when the folder does not exist
    if (list != null) {
      for (File file: list) fileList.add(file);
    }
    // Sorting by name puts the timestamped export names in time order, oldest first, because every
    // export name shares the same prefix.
    Collections.sort(fileList, new Comparator<File>() {    
      @Override
      public int compare(File lhs, File rhs) {
        return (lhs.getName().compareTo(rhs.getName()));
      }    
    });
    
    if (list == null || list.length == 0) {
      Utils.showOkDialog(ctx, R.string.title_theme_import, R.string.message_theme_import_none);
    } else {
      // Labels are built from the sorted list in the same order, so the dialog's index maps
      // straight back into fileList. Trimming removes the four characters of ".thm"; for example
      // "Custom.Theme.A.thm" becomes "Custom.Theme.A".
      CharSequence[] names = new CharSequence[fileList.size()];
      for (int i=0; i<fileList.size(); i++) {
        String name = fileList.get(i).getName(); 
        names[i] = name.subSequence(0, name.length() - EXTENSION.length());
      }
      ListDialog.simpleSelectItem(ctx, R.string.title_theme_import, 0, names, null, new ListDialog.OnItemSelected() {
        @Override
        public void onItemSelected(int index) {         
          File file = fileList.get(index);
          BackupPrefs.importSharedPrefsFromFile(Prefs.getInstance(mCtx).mPrefs, file, false);
          onImport.run();
        }        
      });
    } 
  }

  
  
  /**
   * Compares Julian day numbers, and today takes priority over the weekday check, so today gets
   * COLOR_HEADER_TODAY even on a non-working day. Other days get the holiday colour when
   * UtilsDate.isWorking reports their weekday as non-working, and the work colour otherwise.
   */
  public int getDayHeaderColor(int dayJNumber, int todayJNumber) {
    if (dayJNumber == todayJNumber) {
      return getColor(COLOR_HEADER_TODAY);
    } else {
      int weekday = UtilsDate.julianDayToWeekday(dayJNumber);
      if (!UtilsDate.isWorking(mCtx, weekday)) {
        return getColor(COLOR_HEADER_HOLIDAY);
      } else {
        return getColor(COLOR_HEADER_WORK);
      }
    }
  }
  
}
