/*
 * Describes one backup archive in the backup folder, parsed from a file name of the form
 * backup_YYYY.MM.DD.hh.mm.ss_<tag>.zip. generateFileName writes that form, and the constructor
 * reads it back, throwing on any name that does not fit or is not of the requested type. buildList
 * lists the folder and keeps only the names that parse. getDisplayInfo and getDisplayDate turn the
 * parsed type and time into text for display.
 */
package net.ixsaza.pi3.backup;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.RelativeSizeSpan;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.shared.UtilsDate;

public class BackupInfoModel {

    private static final String TAG_MANUAL = "m";
    private static final String TAG_AUTO = "a";
    private static final String TAG_BACKUP = "backup";
    private static final String EXTENSION = ".zip";

    /**
     * Splitting the name on "_" must give exactly three parts: the "backup" tag, the date-time,
     * and the tag plus extension, such as "a.zip".
     */
    private static final int _COMPONENTS = 3; // TAG_BACKUP + DTG + TAG
    private static final int COMPONENT_SUFFIX = 2;
    private static final int COMPONENT_DATE_TIME = 1;
    private static final int COMPONENT_TAG = 0;
    /**
     * The date-time part must split on "." into exactly six numeric fields, indexed by the DT_
     * constants.
     */
    private static final int _DTS = 6;

    private static final int DT_YEAR = 0;
    private static final int DT_MONTH = 1;
    private static final int DT_DAY = 2;
    private static final int DT_HOUR = 3;
    private static final int DT_MINUTE = 4;
    private static final int DT_SECOND = 5;

    public static final int TYPE_MANUAL = 0;
    public static final int TYPE_AUTO = 1;
    /**
     * Used as a filter value that accepts both types; a parsed file itself is only ever
     * TYPE_MANUAL or TYPE_AUTO.
     */
    public static final int TYPE_ALL = 255;

    public int mType;
    public long mDate;
    public File mFile;

    /**
     * Throws for any name that does not parse or does not match type; buildList relies on that to
     * skip the file. A suffix starting with "a" means automatic, and any other suffix counts as
     * manual. A non-numeric field throws NumberFormatException.
     */
    public BackupInfoModel(File file, int type) throws Exception {
        mFile = file;
        String fn = file.getName();
        String[] comps = fn.split("_");
        if (comps.length != _COMPONENTS) {
            throw new Exception();
        }
        if (!comps[COMPONENT_TAG].equals(TAG_BACKUP)) {
            throw new Exception();
        }
        if (comps[COMPONENT_SUFFIX].startsWith(TAG_AUTO)) {
            mType = TYPE_AUTO;
        } else {
            mType = TYPE_MANUAL;
        }
        if ((type != TYPE_ALL) && (type != mType)) {
            throw new Exception();
        }
        String[] dtvals = comps[COMPONENT_DATE_TIME].split("\\.");
        if (dtvals.length != _DTS) {
            throw new Exception();
        }
        Time t = new Time();
        t.year = Integer.parseInt(dtvals[DT_YEAR]);
        // Names store months 1 to 12, while Time counts months from 0.
        t.month = Integer.parseInt(dtvals[DT_MONTH]) - 1;
        t.monthDay = Integer.parseInt(dtvals[DT_DAY]);
        t.hour = Integer.parseInt(dtvals[DT_HOUR]);
        t.minute = Integer.parseInt(dtvals[DT_MINUTE]);
        t.second = Integer.parseInt(dtvals[DT_SECOND]);
        // normalize(true) returns epoch milliseconds, read in the default time zone of the new
        // Time.
        mDate = t.normalize(true);
    }

    /**
     * Returns two lines: the type label, then the date and time at 75% text size. The span starts
     * at the index right after the newline.
     */
    public CharSequence getDisplayInfo(Context ctx, int today) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(ctx.getString(mType == TYPE_MANUAL ? R.string.label_backup_manual : R.string.label_backup_automatic));
        sb.append("\n");
        int x = sb.length();
        sb.append(getDisplayDate(ctx, today));
        sb.setSpan(new RelativeSizeSpan(0.75f), x, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Uses the day name from UtilsDate.getDayName for the given today Julian day. When that is
     * empty, it falls back to the medium date string, and the hour and minute are always appended.
     */
    public String getDisplayDate(Context ctx, int today) {
        String date = UtilsDate.getDayName(ctx, UtilsDate.getJulianDay(mDate), today);
        if (TextUtils.isEmpty(date)) {
            date = UtilsDate.dateToMediumString(ctx, mDate);
        }
        return date + " " + UtilsDate.dateToHoursMinutesStr(ctx, mDate);
    }

    /**
     * listFiles returns null when the folder is missing or is not a directory, which yields an
     * empty list. The list order is unspecified, which is why Backup sorts it.
     */
    public static ArrayList<BackupInfoModel> buildList(String backupPath, int type) {
        File f = new File(backupPath);
        File[] allFiles = f.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(TAG_BACKUP) && filename.endsWith(EXTENSION);
            }
        });
        ArrayList<BackupInfoModel> allBackups = new ArrayList<BackupInfoModel>();
        if (allFiles != null) {
            for (File bi : allFiles) {
                BackupInfoModel m = null;
                try {
                    m = new BackupInfoModel(bi, type);
                } catch (Exception ex) {
                    // do nothing
                }
                if (m != null) {
                    allBackups.add(m);
                }
            }
        }
        return allBackups;
    }

    /**
     * Zero-padded fields make name order match time order, which Backup.getSortedList and its
     * pruning rely on.
     */
    public static String generateFileName(long dt, int type) {
        Time t = new Time();
        t.set(dt);
        return String.format("%s_%04d.%02d.%02d.%02d.%02d.%02d_%s%s", TAG_BACKUP, t.year, t.month + 1, t.monthDay, t.hour, t.minute, t.second, type == TYPE_MANUAL ? TAG_MANUAL : TAG_AUTO, EXTENSION);
    }
}
