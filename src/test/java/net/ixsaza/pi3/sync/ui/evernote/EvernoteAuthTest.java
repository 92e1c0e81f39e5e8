/*
 * Drives the Evernote sign-in from the sync settings screen through to the saved account, against
 * an EvernoteServer started for each test whose address is put in a system property. startSignIn
 * opens the settings, picks the service from the dialog's list, runs the session's OAuth screen
 * until it finishes, creates notebooks through the session's note store, feeds the screen's result
 * back and then waits for the notebook list dialog. finishSignIn confirms that list, answers the
 * tag question and reads back the newest saved account. await keeps the main looper running
 * because the EDAM calls answer from other threads, and start and stop must be called as a pair.
 */
package net.ixsaza.pi3.sync.ui.evernote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.amazon.android.KiwiPaid;
import com.evernote.client.android.EvernoteOAuthActivity;
import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Notebook;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.pages.PageSync;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.evernote.EvernoteServer;

/**
 * Adding an Evernote account from the sync settings as the app does it: the session's sign-in
 * screen (stand-in), then EvernoteAuth against the local replacement of Evernote's service.
 */
@RunWith(RobolectricTestRunner.class)
public class EvernoteAuthTest {
	/**
	 * Created in setUp and stopped in tearDown, so each test gets a new server.
	 */
	private EvernoteServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = start();
	}

	@After
	public void tearDown() {
		stop(mServer);
	}

	/** Starts the replacement, points the app at it and sets the app-store check paid. */
	public static EvernoteServer start() throws Exception {
		EvernoteServer server = EvernoteServer.start();
		// stop clears this property, so no later test reaches a server that has already stopped.
		System.setProperty(PI.EVERNOTE_SERVER_SETTING, server.getUrl());
		// stop sets the flag back to false, so it does not carry into later tests in the same JVM.
		KiwiPaid.set(true);
		return server;
	}

	public static void stop(EvernoteServer server) {
		server.stop();
		System.clearProperty(PI.EVERNOTE_SERVER_SETTING);
		KiwiPaid.set(false);
	}

	/** Runs the main looper until done says so (the EDAM calls answer from threads of their own). */
	static void await(Callable<Boolean> done) throws Exception {
		// The deadline is 30 seconds from the call. Each round sleeps 20 ms and then idles the
		// main looper, so work posted back from the EDAM threads runs before done is asked again.
		// If done is already true at the first check, the looper is not idled at all.
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			// Fails the test instead of looping forever when done never turns true.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Sync settings, Add account, Evernote: signs in on the session's screen, makes the given
	 * notebooks on the service (as the user's other devices would have), hands the screen's result
	 * back and waits for the notebook list.
	 */
	public static SettingsActivity startSignIn(String... notebooks) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(ctx, SettingsActivity.class).putExtra("page", 6)).setup().get();
		// Advances the main looper's clock by one second, running posted and delayed work, so the
		// page's views exist before the tree is searched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// findPageSync returns null when no PageSync list is in the window, and the test then
		// stops here with a NullPointerException.
		findPageSync(settings.getWindow().getDecorView()).itemSelected(7000);
		// The choice of services shows as the latest alert dialog, and the first ListView in it
		// holds the rows.
		ListView services = findList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		// performItemClick needs a row view. getView with no convertView builds one for position
		// 5, and 5 is also passed as the position and the id.
		services.performItemClick(services.getAdapter().getView(5, null, services), 5, 5);

		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		// The click must have started the sign-in screen for a result with the session's OAuth
		// request code, or receiveResult below would not reach the right handler.
		assertEquals(EvernoteSession.REQUEST_CODE_OAUTH, started.requestCode);
		// Built from the exact intent the settings started, and runs until it finishes on its own.
		final EvernoteOAuthActivity oauth = Robolectric.buildActivity(EvernoteOAuthActivity.class, started.intent).setup().get();
		await(() -> oauth.isFinishing());
		// The notebooks are made only after sign-in, with the session's token and note store
		// client, so the service already holds them when the app lists notebooks.
		NoteStore.Client store = PI.getEvernoteSession(ctx).getClientFactory().createNoteStoreClient().getClient();
		for (String name : notebooks) {
			Notebook notebook = new Notebook();
			notebook.setName(name);
			store.createNotebook(PI.getEvernoteSession(ctx).getAuthToken(), notebook);
		}
		// Returns the OAuth screen's result code to the settings with no data intent. Only after
		// this does the app go on to load the notebooks.
		shadowOf(settings).receiveResult(started.intent, shadowOf(oauth).getResultCode(), null);
		// The list is loaded on another thread, so this waits until the latest alert dialog
		// carries the notebooks title.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && settings.getString(R.string.label_notebooks)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return settings;
	}

	/** Saves the chosen notebooks, waits for the account and answers the tag question. */
	public static SyncAccount finishSignIn(SettingsActivity settings, boolean syncTags) throws Exception {
		// The notebook list must still be the latest alert dialog when this runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final String question = settings.getString(R.string.message_evernote_sync_tags);
		// The question is found by its message among all shown dialogs, because it need not be the
		// latest one.
		await(() -> tagQuestion(question) != null);
		// With syncTags false the question is left open, not answered with no.
		if (syncTags) {
			tagQuestion(question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		SyncPrefs prefs = SyncPrefs.getInstance(settings);
		// Drops cached values so the accounts are read again from storage.
		prefs.invalidate();
		// The last account in the list is taken as the new one. With no accounts this throws an
		// index error.
		return prefs.getAccounts().get(prefs.getAccounts().size() - 1);
	}

	/**
	 * Returns the first AlertDialog that is still showing and whose message equals question, or
	 * null. Dismissed dialogs are skipped.
	 */
	static AlertDialog tagQuestion(String question) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && question.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/**
	 * Depth-first search of the tree for a ListView whose adapter, after unwrapping one
	 * WrapperListAdapter, is a PageSync. Returns null when there is none.
	 */
	static PageSync findPageSync(View view) {
		if (view instanceof ListView) {
			Adapter adapter = ((ListView) view).getAdapter();
			if (adapter instanceof WrapperListAdapter) adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
			if (adapter instanceof PageSync) return (PageSync) adapter;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				PageSync found = findPageSync(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Returns the first ListView in depth-first order, the view itself included, or null when the
	 * tree has none.
	 */
	static ListView findList(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void signInSavesTheAccountWithTheChosenNotebooksAndTheTagAnswer() throws Exception {
		SettingsActivity settings = startSignIn("Work", "Archive");
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Sorted by name: Archive, First Notebook (the service's default), Work. The default stays
		// chosen when tapped; another notebook tapped is left out.
		list.clickOnItem(1);
		list.clickOnItem(0);
		SyncAccount account = finishSignIn(settings, true);

		assertEquals(6, account.mType);
		// The account's password must be the session's auth token.
		String token = PI.getEvernoteSession(settings).getAuthToken();
		assertEquals(token, account.mPassword);
		ArrayList<String> chosen = new ArrayList<String>();
		String defaultGuid = null;
		String workGuid = null;
		// The guids are read back from the service by name and by the default flag, so the test
		// does not depend on the ids the server hands out.
		for (Notebook n : PI.getEvernoteSession(settings).getClientFactory().createNoteStoreClient().getClient().listNotebooks(token)) {
			if (n.isDefaultNotebook()) defaultGuid = n.getGuid();
			if (n.getName().equals("Work")) workGuid = n.getGuid();
		}
		for (int i = 0; i < account.mExtraParams.getJSONArray("notebooks").length(); i++) {
			chosen.add(account.mExtraParams.getJSONArray("notebooks").getString(i));
		}
		// Exactly two notebooks are chosen, the default one and Work, and the default one is also
		// stored as the account's default notebook.
		assertEquals(2, chosen.size());
		assertTrue(chosen.contains(defaultGuid) && chosen.contains(workGuid));
		assertEquals(defaultGuid, account.mExtraParams.getString("defaultNotebook"));
		assertTrue(account.mExtraParams.getBoolean("syncTags"));
		// The account's note calendar must exist in the provider, with its owner equal to the
		// account's user name, and that name must not be empty.
		Cursor c = settings.getContentResolver().query(PIContract.PICalendars.CONTENT_URI, new String[] { "owner_account" }, "_id=?",
				new String[] { "" + account.mNoteCalendarId }, null);
		assertTrue(c.moveToFirst());
		assertEquals(account.mUsername, c.getString(0));
		assertTrue(account.mUsername.length() > 0);
		c.close();
	}
}
