package net.ixsaza.pi3.sync.ui.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.amazon.android.KiwiPaid;
import com.google.android.gms.common.AccountPicker;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.provider.PIDatabaseHelper;
import net.ixsaza.pi3.provider.calendar.CalendarDatabaseHelper;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.pages.PageSync;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3.sync.net.SyncService;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.google.GoogleServer;

/**
 * Adding a Google Tasks or Google Calendar account from the sync settings as the app does it: the
 * account picker (stand-in) hands back the host's Google account, then GTaskAuth or GCalAuth
 * checks it against the local replacement of Google's APIs.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleAuthTest {
	static final String USER = "ann@example.org";
	private GoogleServer mServer;

	/**
	 * Starts the replacement, points the app at it, sets the app-store check paid. The settings and
	 * database helpers keep their instance (and its context) in statics; each test starts afresh.
	 */
	public static GoogleServer start() throws Exception {
		GoogleServer server = GoogleServer.start();
		System.setProperty(GoogleAuth.SERVER_URL_SETTING, server.getUrl());
		KiwiPaid.set(true);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return server;
	}

	public static void stop(GoogleServer server) {
		server.stop();
		System.clearProperty(GoogleAuth.SERVER_URL_SETTING);
		KiwiPaid.set(false);
		ShadowPausedAsyncTask.reset();
	}

	/** A Google account on the device, as the host's account settings hold it. */
	public static void addHostAccount(String name) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
	}

	/**
	 * Sync settings, Add account, Google Tasks (type 3) or Google Calendar (type 5, confirmed):
	 * the picker's screen picks the host's account and its result goes back to the settings.
	 */
	public static SettingsActivity signIn(int type) {
		Context ctx = RuntimeEnvironment.getApplication();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(ctx, SettingsActivity.class).putExtra("page", SettingsActivity.PAGE_SYNC)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		find(settings.getWindow().getDecorView(), PageSync.class).itemSelected(7000);
		ListView services = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), null);
		int row = type == 3 ? 2 : 3;
		services.performItemClick(services.getAdapter().getView(row, null, services), row, row);
		if (type == 5) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}

		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(type == 3 ? 301 : 300, started.requestCode);
		AccountPicker picker = Robolectric.buildActivity(AccountPicker.class, started.intent).setup().get();
		assertTrue(picker.isFinishing());
		shadowOf(settings).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	/**
	 * Sync now, as the account's sync icon does (Sync.doSync, then SyncService's sync thread), and
	 * waits for the service's finish report. The other services' sync tests use it too.
	 */
	public static void sync(long accountId) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final int[] finished = { 0 };
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finished[0]++;
			}
		};
		app.registerReceiver(receiver, new IntentFilter(SyncService.ACTION_REPORT_FINISH));
		Sync.doSync(app, accountId);
		Intent command;
		do {
			command = shadowOf(app).getNextStartedService();
		} while (!SyncService.class.getName().equals(command.getComponent().getClassName()) || command.getIntExtra("serviceCommand", 0) != 2);
		SyncService service = Robolectric.buildService(SyncService.class, command).create().get();
		service.onStartCommand(command, 0, 1);
		long end = System.currentTimeMillis() + 60000;
		while (finished[0] == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		app.unregisterReceiver(receiver);
		assertTrue("sync finished", finished[0] > 0);
	}

	public static ArrayList<SyncAccount> accounts() {
		SyncPrefs prefs = SyncPrefs.getInstance(RuntimeEnvironment.getApplication());
		prefs.invalidate();
		return prefs.getAccounts();
	}

	/** The first list's adapter of the class in the tree (the first ListView when cls is null). */
	@SuppressWarnings("unchecked")
	static <T> T find(View view, Class<T> cls) {
		if (view instanceof ListView) {
			Object adapter = ((ListView) view).getAdapter();
			if (adapter instanceof WrapperListAdapter)
				adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
			if (cls == null || cls.isInstance(adapter))
				return (T) (cls == null ? view : adapter);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) return found;
			}
		}
		return null;
	}

	static String latestDialogTitle() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Before
	public void setUp() throws Exception {
		mServer = start();
	}

	@After
	public void tearDown() {
		stop(mServer);
	}

	@Test
	public void tasksSignInSavesTheAccountWithItsTaskList() {
		mServer.addAccount(USER);
		addHostAccount(USER);
		SettingsActivity settings = signIn(3);

		ArrayList<SyncAccount> accounts = accounts();
		assertEquals(1, accounts.size());
		SyncAccount account = accounts.get(0);
		assertEquals(3, account.mType);
		assertEquals(USER, account.mUsername);
		Cursor c = settings.getContentResolver().query(PIContract.PICalendars.CONTENT_URI,
				new String[] { "account_type", "item_type", "owner_account" }, "_id=" + account.mTaskCalendarId, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(3, c.getInt(0));
		assertEquals(0, c.getInt(1));
		assertEquals(USER, c.getString(2));
		c.close();
		// The new account's task list is offered as the default one.
		assertEquals(settings.getString(R.string.title_new_account), latestDialogTitle());
	}

	@Test
	public void calendarSignInSavesTheAccountAndHidesItsCalendars() {
		mServer.addAccount(USER);
		addHostAccount(USER);
		Prefs.getInstance(RuntimeEnvironment.getApplication()).setString("appHiddenCalendars", "4");
		// A calendar of this account already on the device (left by an earlier account)
		ContentValues cv = new ContentValues();
		cv.put("name", USER);
		cv.put("ownerAccount", USER);
		long calendarId = Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(PIOwnCalendarContract.Calendars.CONTENT_URI, cv).getLastPathSegment());
		SettingsActivity settings = signIn(5);

		ArrayList<SyncAccount> accounts = accounts();
		assertEquals(1, accounts.size());
		assertEquals(5, accounts.get(0).mType);
		assertEquals(USER, accounts.get(0).mUsername);
		Prefs prefs = Prefs.getInstance(settings);
		assertFalse(prefs.getBoolean("appUseACalVisibility"));
		assertEquals("4," + calendarId, prefs.getString("appHiddenCalendars"));
		assertEquals(settings.getString(R.string.title_calendars_hidden), latestDialogTitle());
	}

	@Test
	public void anAccountTheServiceRefusesIsNotSaved() {
		addHostAccount("bob@example.org");
		SettingsActivity settings = signIn(3);

		assertEquals(settings.getString(R.string.title_google_auth_error), latestDialogTitle());
		assertEquals(0, accounts().size());
		Cursor c = settings.getContentResolver().query(PIContract.PICalendars.CONTENT_URI, new String[] { "_id" }, "account_type=3", null, null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
