/*
 * Tests the online sync service's sign-in screen against a PIOServer started before each test with
 * one account that expires 30 days ahead. setUp points the app at the server through a system
 * property, sets the paid flag and makes AsyncTasks run on the calling thread. tearDown undoes all
 * three, so no state carries into the next test. signIn fills the screen's first two text fields
 * and calls tryToLogin. The tests then check either the saved account with its task and note
 * calendars, or that a wrong password saves nothing.
 */
package net.ixsaza.pi3.sync.ui.pio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.amazon.android.KiwiPaid;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.provider.PIDatabaseHelper;
import net.ixsaza.pi3.provider.calendar.CalendarDatabaseHelper;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.pio.PIOServer;

/** Signing in to the online sync service, against the local replacement of its server. */
@RunWith(RobolectricTestRunner.class)
public class PIOAuthActivityTest {
	/**
	 * Started in setUp and stopped in tearDown, so each test gets a new server.
	 */
	private PIOServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = PIOServer.start();
		// 30 * 86400000 ms is 30 days. The long suffix keeps the product from overflowing int,
		// because 2,592,000,000 is larger than Integer.MAX_VALUE.
		mServer.addAccount("ann@example.org", "secret", System.currentTimeMillis() + 30 * 86400000L);
		System.setProperty(PIONetUtils.SERVER_URL_SETTING, mServer.getUrl());
		KiwiPaid.set(true);
		// AsyncTask work runs at once on the calling thread, so the login's outcome is in place
		// when signIn returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		mServer.stop();
		System.clearProperty(PIONetUtils.SERVER_URL_SETTING);
		KiwiPaid.set(false);
		ShadowPausedAsyncTask.reset();
	}

	/** Types the credentials into the screen's two fields and presses Next. */
	public static PIOAuthActivity signIn(String user, String password) {
		PIOAuthActivity activity = Robolectric.buildActivity(PIOAuthActivity.class).setup().get();
		ArrayList<EditText> fields = new ArrayList<EditText>();
		// Fields are taken by position: the first EditText in depth-first order gets the user and
		// the second gets the password.
		findEditTexts(activity.getWindow().getDecorView(), fields);
		fields.get(0).setText(user);
		fields.get(1).setText(password);
		activity.tryToLogin();
		// Lets callbacks that the login posted to the main looper run before the test checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Adds every EditText in depth-first order. The children of an EditText are not searched.
	 */
	private static void findEditTexts(View view, ArrayList<EditText> result) {
		if (view instanceof EditText) {
			result.add((EditText) view);
		}
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				findEditTexts(((ViewGroup) view).getChildAt(i), result);
			}
		}
	}

	@Test
	public void signInSavesTheAccountWithItsTaskAndNoteCalendars() {
		PIOAuthActivity activity = signIn("ann@example.org", "secret");

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		SyncPrefs prefs = SyncPrefs.getInstance(activity);
		// Drops cached values so the accounts are read again from storage.
		prefs.invalidate();
		ArrayList<SyncAccount> accounts = prefs.getAccounts();
		assertEquals(1, accounts.size());
		SyncAccount account = accounts.get(0);
		assertEquals(1, account.mType);
		assertEquals("ann@example.org", account.mUsername);
		// The colour is the server's task calendar's (#2E7D32), not the default.
		assertEquals(0xFF2E7D32, account.mColor);

		ContentResolver cr = activity.getContentResolver();
		// Looks up the task calendar by the id the account holds and checks its sync id and item
		// type. The note calendar below is checked the same way and must have item type 1.
		Cursor c = cr.query(PIContract.PICalendars.CONTENT_URI, new String[] { "_sync_id", "item_type" }, "_id=?",
				new String[] { "" + account.mTaskCalendarId }, null);
		assertTrue(c.moveToFirst());
		assertEquals("InternalTaskCalendarUID", c.getString(0));
		assertEquals(0, c.getInt(1));
		c.close();
		c = cr.query(PIContract.PICalendars.CONTENT_URI, new String[] { "_sync_id", "item_type" }, "_id=?",
				new String[] { "" + account.mNoteCalendarId }, null);
		assertTrue(c.moveToFirst());
		assertEquals("InternalNotesCalendarUID", c.getString(0));
		assertEquals(1, c.getInt(1));
		c.close();
	}

	@Test
	public void wrongPasswordIsRefusedAndNoAccountIsSaved() {
		PIOAuthActivity activity = signIn("ann@example.org", "guess");

		// When the password is refused, the screen stays open and shows the user name and password
		// message.
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.label_username_password),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		SyncPrefs prefs = SyncPrefs.getInstance(activity);
		prefs.invalidate();
		assertEquals(0, prefs.getAccounts().size());
		// Uses the application's resolver to search for any calendar with the task calendar's sync
		// id, so a calendar written before the refusal would be found.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PIContract.PICalendars.CONTENT_URI,
				new String[] { "_id" }, "_sync_id=?", new String[] { "InternalTaskCalendarUID" }, null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
