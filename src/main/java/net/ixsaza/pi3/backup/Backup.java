/*
 * Builds and restores zip archives of the app's settings, databases and attachments, and arms the
 * alarm for the next automatic run. doBackup exports four preference sets to encrypted temporary
 * files and asks the two content providers for database copies through their backup URIs. It zips
 * those six files plus every attachment into a temporary file in the configured backup folder,
 * renames it to a timestamped name and trims old automatic backups. doRestore walks an archive,
 * writes each entry to the files directory or the attachment store, and hands it to the matching
 * preference import or provider restore URI as a bit mask allows. BackupTask runs doBackup off the
 * UI thread and reports the result on a MainActivity.
 */
package net.ixsaza.pi3.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.prefs.AccountColorPrefs;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.RatioPrefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.provider.PIProvider;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

public class Backup {

    /**
     * Action of the broadcast Intent that reschedule arms its alarm with.
     */
    public static final String ACTION_AUTO_BACKUP = "net.ixsaza.pi3.backup.ACTION_AUTO_BACKUP";

    /**
     * Three-letter prefixes that begin each exported file name and so each zip entry name.
     * doRestore picks the importer with startsWith on them, so they must stay distinct and none
     * may begin another. They must also be at least three characters long, because
     * File.createTempFile rejects shorter prefixes.
     */
    private static final String PREFIX_CAL_DATABASE = "cdt";
    private static final String PREFIX_DATABASE = "dat";

    private static final String PREFIX_CONTACT_COLOR_PREFS = "ccp";
    private static final String PREFIX_MAIN_PREFS = "map";
    private static final String PREFIX_RATIO_PREFS = "rap";
    private static final String PREFIX_SYNC_PREFS = "syp";

    /**
     * Attachments are stored as entries named this prefix plus the attachment file name, and
     * doRestore strips it again to find the target.
     */
    private static final String PREFIX_ATTACHMENT = "attachment.";

    /**
     * Bit flags for doRestore's restoreMode: bit 1 imports preferences and bit 2 restores
     * databases. RESTORE_ALL sets both. Attachment entries are written whatever the mode.
     */
    public final static int RESTORE_DATA = 2;
    public final static int RESTORE_SETTINGS = 1;
    public final static int RESTORE_ALL = 255;

    /**
     * Runs doBackup on an AsyncTask and shows an error dialog or a success toast on ctx when it
     * finishes.
     */
    public static void doBackupAsync(final MainActivity ctx, final boolean manual) {
        new BackupTask(ctx, manual).execute();
    }

    /**
     * Returns true only when the archive was assembled and renamed to its final name. Every
     * failure path deletes the temporary exports it created before returning false.
     */
    public static boolean doBackup(Context ctx, boolean manual) {
        boolean success = false;
        Prefs mainPrefs = Prefs.getInstance(ctx);
        RatioPrefs rapPrefs = RatioPrefs.getInstance(ctx);
        SyncPrefs sypPrefs = SyncPrefs.getInstance(ctx);
        AccountColorPrefs accPrefs = AccountColorPrefs.getInstance(ctx);

        // backupPath is left out of the main preferences export, so a later restore does not
        // change the backup folder setting on this device.
        File mapFile = BackupPrefs.exportSharedPrefsToTempFile(mainPrefs.mPrefs, PREFIX_MAIN_PREFS, new String[]{"backupPath"});
        File rapFile = BackupPrefs.exportSharedPrefsToTempFile(rapPrefs.mPrefs, PREFIX_RATIO_PREFS, new String[0]);
        File sypFile = BackupPrefs.exportSharedPrefsToTempFile(sypPrefs.mPrefs, PREFIX_SYNC_PREFS, new String[0]);
        File accFile = BackupPrefs.exportSharedPrefsToTempFile(accPrefs.mPrefs, PREFIX_CONTACT_COLOR_PREFS, new String[0]);

        // Handed to backupDatabase so the four preference exports are deleted if a database copy
        // cannot be obtained.
        File[] rollbackFiles = new File[]{mapFile, rapFile, sypFile, accFile};

        // The backup_prefix parameter goes to the provider along with the query. The returned file
        // is zipped under its own name, and doRestore dispatches on how that name begins.
        File datFile = backupDatabase(ctx, PIContract.BACKUP_URI.buildUpon().appendQueryParameter("backup_prefix", PREFIX_DATABASE).build(), rollbackFiles);
        if (datFile != null) {
            // When the calendar copy fails, the main database copy is deleted at the else branch
            // below, and backupDatabase has already removed the preference files.
            File cdtFile = backupDatabase(ctx, PIOwnCalendarContract.BACKUP_URI.buildUpon().appendQueryParameter("backup_prefix", PREFIX_CAL_DATABASE).build(), rollbackFiles);
            if (cdtFile != null) {
                // The name has the form backup_YYYY.MM.DD.hh.mm.ss_m.zip, with m for manual and a
                // for automatic, as parsed back by BackupInfoModel.
                String backupFileName = BackupInfoModel.generateFileName(System.currentTimeMillis(), manual ? BackupInfoModel.TYPE_MANUAL : BackupInfoModel.TYPE_AUTO);
                File tempFile = null;
                File[] files = new File[]{mapFile, rapFile, sypFile, accFile, datFile, cdtFile};
                // The working name does not start with "backup", so BackupInfoModel.buildList
                // never lists a half-written archive. It also sits in the target folder, so the
                // final renameTo stays inside one directory.
                tempFile = new File(mainPrefs.getString("backupPath") + "/_backup.tmp");
                try {
                    tempFile.createNewFile();

                    FileOutputStream nfos = new FileOutputStream(tempFile);
                    ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(nfos));
                    byte[] buffer = new byte[2048];

                    try {
                        // Each source file goes in under its bare file name, and the leading
                        // prefix of that name is what doRestore matches later.
                        for (File f : files) {
                            String entryName = f.getName();
                            addFileToBackup(zos, f, entryName, buffer);
                        }

                        // Every attachment known to PIProvider is added too. A missing file throws
                        // here and fails the whole backup.
                        String[] attachmentFileNames = PIProvider.getAllAttachmentFiles(ctx);
                        for (String att : attachmentFileNames) {
                            File f = PIProvider.getAttachmentFile(ctx, att);
                            String entryName = PREFIX_ATTACHMENT + att;
                            addFileToBackup(zos, f, entryName, buffer);
                        }
                    } finally {
                        // Closing the zip stream writes the archive's central directory; without
                        // it the file is not a readable zip.
                        zos.close();
                        nfos.close();
                    }
                    success = true;
                } catch (Exception ex) {
                    Log.w("PIA3", "Assembling backup file failed", ex);
                    deleteFiles(files);
                    tempFile.delete();
                }
                if (success) {
                    // The sources are now copied into the archive, so their temporary copies are
                    // removed before the rename.
                    deleteFiles(files);

                    // success is reassigned here, so a failed rename makes doBackup return false
                    // and leaves _backup.tmp in place.
                    success = tempFile.renameTo(new File(mainPrefs.getString("backupPath") + "/" + backupFileName));
                    if (!success) {
                        Log.w("PIA3", "Backup rename failed");
                    }

                    // The list is sorted newest first, so removing from the end deletes the oldest
                    // automatic backups. Manual backups are never pruned, and at least one is
                    // kept. For example, keep 3 with 5 automatic archives deletes the 2 oldest.
                    // This runs after the rename attempt whatever its outcome.
                    ArrayList<BackupInfoModel> list = getSortedList(ctx, BackupInfoModel.TYPE_AUTO);
                    int keep = mainPrefs.getInt("backupKeep");
                    if (keep < 1) keep = 1;
                    while(list.size() > keep) {
                        list.get(list.size() - 1).mFile.delete();
                        list.remove(list.size() - 1);
                    }
                }
            } else {
                datFile.delete();
                Log.w("PIA3", "Calendar database backup failed");
            }
        } else {
            Log.w("PIA3", "Main database backup failed");
        }

        return success;
    }

    /**
     * Queries the provider URI and expects column 0 of the first row to hold the path of the
     * database copy it made. A null or empty cursor deletes the fi files and returns null.
     */
    private static File backupDatabase(Context ctx, Uri uri, File[] fi) {
        File datFile = null;
        ContentResolver r = ctx.getContentResolver();
        Cursor c = r.query(uri, null, null, null, null);
        if (c == null) {
            deleteFiles(fi);
        } else if (!c.moveToFirst()) {
            deleteFiles(fi);
            c.close();
        } else {
            datFile = new File(c.getString(0));
            c.close();
        }
        return datFile;
    }

    /**
     * Each delete is attempted independently, so one failure does not stop the rest.
     */
    private static void deleteFiles(File[] fi) {
        for (File f : fi) {
            try {
                f.delete();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Writes one zip entry named entryName holding the full contents of f, copied through the
     * caller's shared buffer. An IOException propagates to doBackup, which then abandons the whole
     * archive.
     */
    private static void addFileToBackup(ZipOutputStream zos, File f, String entryName, byte[] buffer) throws IOException {
        ZipEntry ze = new ZipEntry(entryName);
        zos.putNextEntry(ze);

        FileInputStream os = new FileInputStream(f);
        try {
            int readBytes;
            while ((readBytes = os.read(buffer)) > 0) {
                zos.write(buffer, 0, readBytes);
            }
        } finally {
            os.close();
        }
        zos.closeEntry();
    }

    /**
     * Processes entries in archive order and returns false on the first exception. Entries handled
     * before that point stay restored. Preference and database entries are extracted to the files
     * directory, imported if restoreMode allows it, then deleted.
     */
    public static boolean doRestore(Context ctx, File from, int restoreMode) {
        try {
            FileInputStream is = new FileInputStream(from);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

            try {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    String fileName = ze.getName();
                    File targetFile;
                    boolean attachment = false;

                    // The attachment name must be a single plain file name; anything else, such as
                    // "a/b" or "..", is skipped and not written.
                    if (fileName.startsWith(PREFIX_ATTACHMENT)) {
                        String attName = fileName.substring(PREFIX_ATTACHMENT.length());
                        if (!isPlainFileName(attName)) {
                            continue;
                        }
                        targetFile = PIProvider.getAttachmentFile(ctx, attName);
                        attachment = true;
                    } else {
                        // Other entries land in the files directory, and any name whose canonical
                        // path resolves outside it, such as "../x", is skipped.
                        targetFile = new File(ctx.getFilesDir() + "/" + fileName);
                        if (!isInsideDir(ctx.getFilesDir(), targetFile)) {
                            continue;
                        }
                    }
                    try {
                        // createNewFile returns false without throwing when the file already
                        // exists, and FileOutputStream then overwrites it. Only an exception skips
                        // the entry.
                        targetFile.createNewFile();
                    } catch (Exception ex) {
                        continue;
                    }

                    FileOutputStream os = new FileOutputStream(targetFile);
                    byte[] buffer = new byte[2048];
                    int count;

                    try {
                        // ZipInputStream.read returns -1 at the end of the current entry, so only
                        // this entry's bytes are copied.
                        while ((count = zis.read(buffer)) != -1) {
                            os.write(buffer, 0, count);
                        }
                    } finally {
                        os.close();
                    }

                    // Attachments stay where they were written. Every other extracted file is
                    // temporary and is removed after the import below.
                    if (!attachment) {
                        // decode is true because exportSharedPrefsToTempFile always encrypts what
                        // it writes.
                        if (fileName.startsWith(PREFIX_MAIN_PREFS) && (restoreMode & RESTORE_SETTINGS) == RESTORE_SETTINGS) {
                            BackupPrefs.importSharedPrefsFromFile(Prefs.getInstance(ctx).mPrefs, targetFile, true);
                        } else if (fileName.startsWith(PREFIX_RATIO_PREFS) && (restoreMode & RESTORE_SETTINGS) == RESTORE_SETTINGS) {
                            BackupPrefs.importSharedPrefsFromFile(RatioPrefs.getInstance(ctx).mPrefs, targetFile, true);
                        } else if (fileName.startsWith(PREFIX_SYNC_PREFS) && (restoreMode & RESTORE_SETTINGS) == RESTORE_SETTINGS) {
                            BackupPrefs.importSharedPrefsFromFile(SyncPrefs.getInstance(ctx).mPrefs, targetFile, true);
                        } else if (fileName.startsWith(PREFIX_CONTACT_COLOR_PREFS) && (restoreMode & RESTORE_SETTINGS) == RESTORE_SETTINGS) {
                            BackupPrefs.importSharedPrefsFromFile(AccountColorPrefs.getInstance(ctx).mPrefs, targetFile, true);
                        } else if (fileName.startsWith(PREFIX_DATABASE) && (restoreMode & RESTORE_DATA) == RESTORE_DATA) {
                            ContentResolver r = ctx.getContentResolver();
                            // The query is how the restore is triggered: the provider receives the
                            // extracted file's absolute path in restore_file_name, and the
                            // returned cursor is not read.
                            r.query(PIContract.RESTORE_URI.buildUpon().appendQueryParameter("restore_file_name", targetFile.getAbsolutePath()).build(), null, null, null, null);
                        } else if (fileName.startsWith(PREFIX_CAL_DATABASE) && (restoreMode & RESTORE_DATA) == RESTORE_DATA) {
                            ContentResolver r = ctx.getContentResolver();
                            r.query(PIOwnCalendarContract.RESTORE_URI.buildUpon().appendQueryParameter("restore_file_name", targetFile.getAbsolutePath()).build(), null, null, null, null);
                        }
                        // Runs for every non-attachment entry, including ones that matched no
                        // prefix or were excluded by restoreMode.
                        targetFile.delete();
                    }
                }
            } finally {
                zis.close();
                is.close();
            }
        } catch (Exception ex) {
            Log.e("PIA3", "Restore exception", ex);
            return false;
        }
        return true;
    }

    /**
     * Accepts a name only if it is non-empty, is not "." or "..", and contains neither a slash nor
     * a backslash.
     */
    private static boolean isPlainFileName(String name) {
        return name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /**
     * Compares canonical paths with a trailing separator added to dir. This stops a sibling such
     * as /d/files2/a from counting as inside /d/files, and the directory itself fails the check
     * too. An IOException from canonicalization aborts doRestore.
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    /**
     * Cancels any pending alarm with a matching PendingIntent (same action, request code 0), then
     * sets a single wake-up alarm. It fires at the time UtilsDate.julianDayToDate gives for the
     * day after today's Julian day, plus 30000 ms.
     */
    public static void reschedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(Backup.ACTION_AUTO_BACKUP);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        am.cancel(pi);
        am.set(AlarmManager.RTC_WAKEUP, UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay() + 1) + 30000, pi);
    }

    /**
     * Lists backups of both types, newest first.
     */
    public static ArrayList<BackupInfoModel> getSortedList(Context ctx) {
        return getSortedList(ctx, BackupInfoModel.TYPE_ALL);
    }

    /**
     * Names share the "backup_" start and zero-padded date fields, so sorting by name descending
     * orders them newest first. Two archives from the same second sort with "_m" before "_a".
     */
    public static ArrayList<BackupInfoModel> getSortedList(Context ctx, int type) {
        ArrayList<BackupInfoModel> list = BackupInfoModel.buildList(Prefs.getInstance(ctx).getString("backupPath"), type);
        Collections.sort(list, new Comparator<BackupInfoModel>() {
            @Override
            public int compare(BackupInfoModel lhs, BackupInfoModel rhs) {
                return -lhs.mFile.getName().compareTo(rhs.mFile.getName());
            }
        });
        return list;
    }

    /**
     * Deletes every archive in the backup folder whose name parses as a backup of either type.
     * Other files, including _backup.tmp, are left alone.
     */
    public static void deleteAll(Context ctx) {
        ArrayList<BackupInfoModel> list = BackupInfoModel.buildList(Prefs.getInstance(ctx).getString("backupPath"), BackupInfoModel.TYPE_ALL);
        for (BackupInfoModel mdl : list) {
            try {
                mdl.mFile.delete();
            } catch (Exception ex) {
                // Ignore errors.
            }
        }
    }

    /**
     * Errors on each file are swallowed so the remaining files are still attempted.
     */
    public static void deleteFiles(List<File> fl) {
        for (File f : fl) {
            try {
                f.delete();
            } catch (Exception ex) {
                // Ignore errors.
            }
        }
    }

    /**
     * Keeps the MainActivity so the result can be shown on it after the background work.
     */
    private static class BackupTask extends AsyncTask<Void, Void, Boolean> {

        private final MainActivity ctx;
        private final boolean manual;

        BackupTask(MainActivity ctx, boolean manual) {
            this.ctx = ctx;
            this.manual = manual;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Any exception from doBackup is logged and treated as a failed backup.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = false;
            try {
                success = doBackup(ctx, manual);
            } catch (Exception ex) {
                Log.e("PIA3", "Error during backup", ex);
            }
            return success;
        }

        /**
         * Runs on the UI thread: a failure shows an OK dialog and a success shows a toast for 1500
         * ms. Exceptions from either are swallowed.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            try {
                if (!success) {
                    Utils.showOkDialog(ctx, R.string.title_backup_error, R.string.message_backup_error);
                } else {
                    PopupEngine.showToast(ctx.mContentView, ctx.getString(R.string.toast_backup_success), 1500);
                }
            } catch (Exception ex) {
                // Ignore errors.
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
