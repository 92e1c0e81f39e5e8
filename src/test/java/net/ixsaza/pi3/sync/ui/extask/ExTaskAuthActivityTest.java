/*
 * Tests the Exchange task sign-in screen against an ExchangeServer started for each test with one
 * account added. signIn fills the screen's fields and turns autodiscovery off, so the typed server
 * address is used, then calls tryToLogin and idles the main looper. Because startServer makes
 * AsyncTasks run on the calling thread, the tests can check the outcome as soon as signIn returns:
 * either the saved account and its task calendar in the provider, or, for a wrong password, that
 * neither exists.
 */
package net.ixsaza.pi3.sync.ui.extask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.amazon.android.KiwiPaid;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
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

import server.exchange.ExchangeServer;

/** Signing in to Exchange tasks, against the local replacement of the EWS service. */
@RunWith(RobolectricTestRunner.class)
public class ExTaskAuthActivityTest {
	/**
	 * Created in setUp and stopped in tearDown, so each test starts with a new server.
	 */
	private ExchangeServer mServer;

	/** Starts the replacement with the account ann / secret in domain CORP; test code for both Exchange test classes. */
	public static ExchangeServer startServer() throws Exception {
		ExchangeServer server = ExchangeServer.start();
		// signIn types these same user id and domain. The tests choose the password, so only the
		// matching one is accepted.
		server.addAccount("ann", "secret", "CORP");
		KiwiPaid.set(true);
		// Makes AsyncTask work run at once on the calling thread. stopServer resets it, so later
		// tests get the normal executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return server;
	}

	public static void stopServer(ExchangeServer server) {
		server.stop();
		KiwiPaid.set(false);
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * Opens the screen as the sync settings do, types the mail address, user id, password, domain
	 * and (autodiscovery off) the server address, and presses Next.
	 */
	public static ExTaskAuthActivity signIn(String serverUrl, String password) {
		ExTaskAuthActivity activity = Robolectric.buildActivity(ExTaskAuthActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ExTaskAuthActivity.class)).setup().get();
		ArrayList<EditText> fields = new ArrayList<EditText>();
		// Fields are collected in depth-first order. The mail address and the password are set by
		// position (0 and 2), so the layout's field order matters, while the other fields are
		// reached through the activity.
		findEditTexts(activity.getWindow().getDecorView(), fields);
		fields.get(0).setText("ann@example.org");
		activity.mUserId.setText("ann");
		fields.get(2).setText(password);
		activity.mDomain.setText("CORP");
		// With autodiscovery off, the address typed on the next line is used as given.
		activity.mAuto.setChecked(false);
		activity.mServerUrl.setText(serverUrl);
		activity.tryToLogin();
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
	}

	@After
	public void tearDown() {
		stopServer(mServer);
	}

	@Test
	public void signInSavesTheAccountWithItsServerAndTaskList() throws Exception {
		ExTaskAuthActivity activity = signIn(mServer.getUrl(), "secret");

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		SyncPrefs prefs = SyncPrefs.getInstance(activity);
		// Drops cached values so the accounts are read again from storage.
		prefs.invalidate();
		ArrayList<SyncAccount> accounts = prefs.getAccounts();
		assertEquals(1, accounts.size());
		SyncAccount account = accounts.get(0);
		assertEquals(4, account.mType);
		assertEquals("ann", account.mUsername);
		// The saved uri is the typed address with the EWS endpoint path added.
		assertEquals(mServer.getUrl() + "/EWS/Exchange.asmx", account.mExtraParams.getString("uri"));
		assertEquals("CORP", account.mExtraParams.getString("domain"));
		assertEquals("ann@example.org", account.mExtraParams.getString("email"));

		// The task calendar row is looked up by the id the account holds, and it must carry the
		// same account type as the account.
		Cursor c = activity.getContentResolver().query(PIContract.PICalendars.CONTENT_URI, new String[] { "item_type", "account_type" },
				"_id=?", new String[] { "" + account.mTaskCalendarId }, null);
		assertTrue(c.moveToFirst());
		assertEquals(0, c.getInt(0));
		assertEquals(4, c.getInt(1));
		c.close();
	}

	@Test
	public void wrongPasswordIsRefusedAndNothingIsSaved() {
		ExTaskAuthActivity activity = signIn(mServer.getUrl(), "guess");

		// When the password is refused, the screen stays open and shows the user name and password
		// message.
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.label_username_password),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		SyncPrefs prefs = SyncPrefs.getInstance(activity);
		prefs.invalidate();
		assertEquals(0, prefs.getAccounts().size());
		// No calendar with this account type may be left behind either.
		Cursor c = activity.getContentResolver().query(PIContract.PICalendars.CONTENT_URI, new String[] { "_id" }, "account_type=4", null, null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
