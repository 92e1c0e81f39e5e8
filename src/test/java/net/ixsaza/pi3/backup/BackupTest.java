/*
 * Robolectric tests of backup and restore. Each test writes into a fresh temporary folder that
 * setUp sets as the backup path. The first test creates a task, a calendar event, settings and an
 * attachment file, then makes a backup. It changes all of them, restores settings and then data,
 * and checks each part separately. The second test sends the automatic-backup broadcast under
 * different day gaps and switch states, and checks when a backup runs and how many automatic ones
 * are kept.
 */
package net.ixsaza.pi3.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.provider.PIProvider;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Backup and restore of data, settings and attachments, and the automatic backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * JUnit gives each test an empty directory and deletes it afterwards, so getSortedList only
	 * ever sees backups this test made.
	 */
	@Rule public TemporaryFolder mFolder = new TemporaryFolder();

	private Application mApp;
	private ContentResolver mCr;
	private Prefs mPrefs;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mCr = mApp.getContentResolver();
		mPrefs = Prefs.getInstance(mApp);
		// Set before every test, so backups are written to and listed from the per-test folder.
		mPrefs.setString("backupPath", mFolder.getRoot().getAbsolutePath());
	}

	/**
	 * Counts rows at uri whose title equals the argument exactly; the selection argument is bound,
	 * so no quoting is needed, and the cursor is closed before returning.
	 */
	private long count(Uri uri, String title) {
		Cursor c = mCr.query(uri, new String[] { "_id" }, "title=?", new String[] { title }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void backupThenRestoreBringsDataSettingsAndAttachmentsBack() throws Exception {
		ContentValues task = new ContentValues();
		task.put("title", "Pay rent");
		task.put("calendar_id", 1);
		long taskId = ContentUris.parseId(mCr.insert(PIContract.PITasks.CONTENT_URI, task));

		// The calendar insert URI carries the sync-adapter flag and the same account name and type
		// as the row inserted through it.
		Uri calUri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", "PIO Calendar").appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).build();
		ContentValues cal = new ContentValues();
		cal.put("account_name", "PIO Calendar");
		cal.put("account_type", PI.PIO_ACCOUNT_TYPE);
		cal.put("calendar_displayName", "Home");
		long calId = ContentUris.parseId(mCr.insert(calUri, cal));
		ContentValues event = new ContentValues();
		event.put("calendar_id", calId);
		event.put("title", "Dentist");
		event.put("dtstart", 1700000000000L);
		// dtend minus dtstart is 3,600,000 ms, one hour.
		event.put("dtend", 1700003600000L);
		event.put("eventTimezone", "UTC");
		long eventId = ContentUris.parseId(mCr.insert(PIOwnCalendarContract.Events.CONTENT_URI, event));

		// Multibyte characters in a setting, and one after it, must survive the pref dump.
		mPrefs.setString("defaultContactAccountName", "Jürgen’s Konten");
		mPrefs.setInt("backupKeep", 7);
		// Three bytes are written to the attachment file, so after the restore a length of 3 shows
		// the file came back with its content.
		File att = PIProvider.getAttachmentFile(mApp, "scan.jpg");
		FileOutputStream os = new FileOutputStream(att);
		os.write(new byte[] { 1, 2, 3 });
		os.close();

		// The one listed backup has TYPE_MANUAL after a call with true, so index 0 below is that
		// backup.
		assertTrue(Backup.doBackup(mApp, true));
		ArrayList<BackupInfoModel> list = Backup.getSortedList(mApp);
		assertEquals(1, list.size());
		assertEquals(BackupInfoModel.TYPE_MANUAL, list.get(0).mType);

		// Task, event, both settings and the attachment are all changed after the backup, so each
		// restore below can show which part it brought back.
		mCr.delete(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, taskId), null, null);
		mCr.delete(ContentUris.withAppendedId(PIOwnCalendarContract.Events.CONTENT_URI, eventId), null, null);
		mPrefs.setString("defaultContactAccountName", "other");
		mPrefs.setInt("backupKeep", 2);
		att.delete();
		// Confirms the task is really gone, so the count of 1 after RESTORE_DATA can only come
		// from the backup.
		assertEquals(0, count(PIContract.PITasks.CONTENT_URI, "Pay rent"));

		// Settings only: data stays as it is.
		Backup.doRestore(mApp, list.get(0).mFile, Backup.RESTORE_SETTINGS);
		assertEquals("Jürgen’s Konten", mPrefs.getString("defaultContactAccountName"));
		assertEquals(7, mPrefs.getInt("backupKeep"));
		assertEquals(0, count(PIContract.PITasks.CONTENT_URI, "Pay rent"));

		// Reset again so the next step shows that RESTORE_DATA leaves settings untouched while it
		// brings back rows and the attachment.
		mPrefs.setString("defaultContactAccountName", "other");
		Backup.doRestore(mApp, list.get(0).mFile, Backup.RESTORE_DATA);
		assertEquals("other", mPrefs.getString("defaultContactAccountName"));
		assertEquals(1, count(PIContract.PITasks.CONTENT_URI, "Pay rent"));
		assertEquals(1, count(PIOwnCalendarContract.Events.CONTENT_URI, "Dentist"));
		assertTrue(att.exists());
		assertEquals(3, Files.readAllBytes(att.toPath()).length);

		Backup.deleteAll(mApp);
		assertEquals(0, Backup.getSortedList(mApp).size());
	}

	/**
	 * Sends the broadcast only to this app's package, then runs the main looper until idle so the
	 * receiver has finished before the caller asserts.
	 */
	private void sendAutoBackup() {
		Intent i = new Intent(Backup.ACTION_AUTO_BACKUP);
		i.setPackage(mApp.getPackageName());
		mApp.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void autoBackupRunsOnlyWhenDueAndKeepsTheNewest() throws Exception {
		// Days are compared as Julian day numbers: with backupEvery 3 and the last run at today-2,
		// the gap of 2 is below 3, so nothing runs.
		int today = UtilsDate.getTodayJulianDay();
		mPrefs.setBoolean("backupEnabled", true);
		mPrefs.setInt("backupEvery", 3);
		mPrefs.setInt("backupKeep", 2);
		mPrefs.setInt("backupAutoLastJD", today - 2);

		// Two days since the last one, every three: not due, but the alarm is set again.
		sendAutoBackup();
		assertEquals(0, Backup.getSortedList(mApp).size());
		assertEquals(today - 2, mPrefs.getInt("backupAutoLastJD"));
		AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(am).peekNextScheduledAlarm());

		// Due, but switched off.
		mPrefs.setInt("backupAutoLastJD", today - 3);
		mPrefs.setBoolean("backupEnabled", false);
		sendAutoBackup();
		assertEquals(0, Backup.getSortedList(mApp).size());

		// Due: it runs, and of the automatic ones only backupKeep stay; manual ones are kept.
		mPrefs.setBoolean("backupEnabled", true);
		String root = mFolder.getRoot().getAbsolutePath();
		// Empty placeholder files with old stamps: the _a suffix lists as automatic and _m as
		// manual, as the typed getSortedList calls below show.
		new File(root, "backup_2001.01.01.10.00.00_a.zip").createNewFile();
		new File(root, "backup_2001.01.02.10.00.00_a.zip").createNewFile();
		new File(root, "backup_2000.01.01.10.00.00_m.zip").createNewFile();
		// One new automatic backup joins the two placeholders; with backupKeep 2 the one with the
		// oldest stamp is deleted, so two automatic files remain and the manual one stays.
		sendAutoBackup();
		assertEquals(today, mPrefs.getInt("backupAutoLastJD"));
		ArrayList<BackupInfoModel> auto = Backup.getSortedList(mApp, BackupInfoModel.TYPE_AUTO);
		assertEquals(2, auto.size());
		assertEquals("backup_2001.01.02.10.00.00_a.zip", auto.get(1).mFile.getName());
		// Index 0 is the new backup, since only it has content while the placeholders are zero
		// bytes, so the list is newest first.
		assertTrue(auto.get(0).mFile.length() > 0);
		assertEquals(1, Backup.getSortedList(mApp, BackupInfoModel.TYPE_MANUAL).size());
		assertFalse(new File(root, "backup_2001.01.01.10.00.00_a.zip").exists());
	}
}
