/*
 * Tests the Toodledo sign-in screen against a ToodledoServer started for each test with fixed app
 * credentials and one user account. startServer first registers the provider again, then points
 * the app at the server through a system property, sets the paid flag and makes AsyncTasks run on
 * the calling thread. stopServer undoes the property, the flag and the executor. signIn fills the
 * screen's first two text fields, calls tryToLogin and idles the main looper. The tests then check
 * the saved account and its two calendars, or that a wrong password leaves nothing behind.
 */
package net.ixsaza.pi3.sync.ui.toodledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import net.ixsaza.pi3.provider.PIProvider;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoURL;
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

import server.toodledo.ToodledoServer;

/** Signing in to Toodledo, against the local replacement of its API. */
@RunWith(RobolectricTestRunner.class)
public class ToodledoAuthActivityTest {
	/**
	 * Started in setUp and stopped in tearDown, so each test gets a new server.
	 */
	private ToodledoServer mServer;
	/**
	 * The user id the server gave the added account. The success test expects the saved account to
	 * carry it.
	 */
	private String mUserId;

	/**
	 * Starts the replacement with the app id and token the app holds, and points the app at it;
	 * test code for both Toodledo test classes.
	 */
	public static ToodledoServer startServer() throws Exception {
		// Runs before the server starts, so the provider is in place before any sign-in writes to
		// it.
		resetSettings();
		ToodledoServer server = ToodledoServer.start("YOUR_TOODLEDO_APP_ID", "YOUR_TOODLEDO_APP_TOKEN");
		System.setProperty(ToodledoURL.SERVER_URL_SETTING, server.getUrl());
		KiwiPaid.set(true);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return server;
	}

	public static void stopServer(ToodledoServer server) {
		server.stop();
		System.clearProperty(ToodledoURL.SERVER_URL_SETTING);
		KiwiPaid.set(false);
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * Sets the provider up again on the test's fresh database (TestApp has dropped the settings and
	 * database singletons).
	 */
	static void resetSettings() throws Exception {
		// Registers PIProvider under the contract's authority, so the resolver queries in these
		// tests reach it.
		Robolectric.setupContentProvider(PIProvider.class, PIContract.AUTHORITY);
	}

	/** Types the credentials into the screen's two fields and presses Next. */
	public static ToodledoAuthActivity signIn(String user, String password) {
		ToodledoAuthActivity activity = Robolectric.buildActivity(ToodledoAuthActivity.class).setup().get();
		ArrayList<EditText> fields = new ArrayList<EditText>();
		findEditTexts(activity.getWindow().getDecorView(), fields);
		// Fields are taken by position: the first EditText in depth-first order gets the user and
		// the second gets the password.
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

	@Before
	public void setUp() throws Exception {
		mServer = startServer();
		// Added after startServer so the account lands on the new server. The password set here is
		// the only one it accepts.
		mUserId = mServer.addAccount("ann@example.org", "secret");
	}

	@After
	public void tearDown() {
		stopServer(mServer);
	}

	@Test
	public void signInSavesTheAccountWithItsTaskAndNoteLists() throws Exception {
		ToodledoAuthActivity activity = signIn("ann@example.org", "secret");

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		SyncPrefs prefs = SyncPrefs.getInstance(activity);
		// Drops cached values so the accounts are read again from storage.
		prefs.invalidate();
		ArrayList<SyncAccount> accounts = prefs.getAccounts();
		assertEquals(1, accounts.size());
		SyncAccount account = accounts.get(0);
		assertEquals(2, account.mType);
		assertEquals("ann@example.org", account.mUsername);
		assertEquals(mUserId, account.mExtraParams.getString("userId"));
		assertTrue(account.mExtraParams.getBoolean("completed"));

		// Both calendars come from one query sorted by item_type, so the row with item type 0
		// comes first and the row with 1 second, and each must carry the account's type.
		Cursor c = activity.getContentResolver().query(PIContract.PICalendars.CONTENT_URI, new String[] { "item_type", "account_type" },
				"_id=? OR _id=?", new String[] { "" + account.mTaskCalendarId, "" + account.mNoteCalendarId }, "item_type");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		assertEquals(2, c.getInt(1));
		c.moveToNext();
		assertEquals(1, c.getInt(0));
		assertEquals(2, c.getInt(1));
		c.close();
	}

	@Test
	public void wrongPasswordIsRefusedAndNothingIsSaved() {
		ToodledoAuthActivity activity = signIn("ann@example.org", "guess");

		// When the password is refused, the screen stays open and shows the user name and password
		// message.
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.label_username_password),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		SyncPrefs prefs = SyncPrefs.getInstance(activity);
		prefs.invalidate();
		assertEquals(0, prefs.getAccounts().size());
		// Uses the application's resolver to check that no calendar of this account type was
		// written before the refusal.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PIContract.PICalendars.CONTENT_URI,
				new String[] { "_id" }, "account_type=2", null, null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
