/*
 * Opens SettingsActivity on one page at a time through its "page" extra and changes a setting by
 * tapping its row, as the list would pass the tap on. It then checks the stored pref and a piece
 * of the app that reads it. The helpers work on the page of the current swipe view: find locates a
 * row or group header by title, tap checks that the row is enabled and clicks it, choose picks
 * from the dialog the tap opened, and footerButton reaches the page's footer. Prefs and ratio
 * prefs are reset before each test. settle idles the main looper after every step, so posted work
 * has run before anything is checked.
 */
package net.ixsaza.pi3.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.android.KiwiPaid;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.actions.MenuTestKit;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.GroupedListAdapter.GroupedListGroup;
import net.ixsaza.pi3.controls.GroupedListAdapter.GroupedListItem;
import net.ixsaza.pi3.controls.IconMenuListItem;
import net.ixsaza.pi3.mainview.editors.TaskEditorActivity;
import net.ixsaza.pi3.mainview.listitems.TaskListItem;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.RatioPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.provider.utils.PIContactsContractUtils;
import net.ixsaza.pi3.settings.pages.PageAbout;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each settings page opened as the main screen opens it (extra "page"), a setting changed by
 * tapping its row, then the pref and the code that reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	Context mCtx;
	Prefs mPrefs;

	@Before
	public void setUp() {
		// KiwiPaid is set before any screen is built and cleared again in tearDown.
		KiwiPaid.set(true);
		mCtx = RuntimeEnvironment.getApplication();
		mPrefs = Prefs.getInstance(mCtx);
		// Both pref stores go back to their defaults, so a test that reads a value before toggling
		// it starts from the same state.
		mPrefs.reset();
		RatioPrefs.getInstance(mCtx).reset();
	}

	@After
	public void tearDown() {
		KiwiPaid.set(false);
	}

	static void settle() {
		// Runs every main-looper task due within one second of virtual time, delayed posts
		// included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	SettingsActivity open(int page) {
		Intent intent = new Intent(mCtx, SettingsActivity.class);
		// Page 0 means no extra at all, the same as opening the screen without a page.
		if (page != 0)
			intent.putExtra("page", page);
		// setup takes the activity through create, start and resume before the page is read.
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		settle();
		return a;
	}

	static SettingsPage page(SettingsActivity a) {
		return a.getCurrentSwipeView().mContainer.mPage;
	}

	/** Position of the row or group header titled title, failing if there is none. */
	static int find(SettingsActivity a, CharSequence title) {
		BaseAdapter adapter = (BaseAdapter) page(a).mAdapter;
		for (int i = 0; i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			// Items are either rows with mTitle or group headers with getTitle; anything else has
			// no title and is skipped.
			CharSequence t = (o instanceof GroupedListItem) ? ((GroupedListItem) o).mTitle
					: (o instanceof GroupedListGroup) ? ((GroupedListGroup) o).getTitle() : null;
			// Compared as strings, so a resource string and a styled title match when their text
			// does.
			if (t != null && t.toString().equals(title.toString()))
				return i;
		}
		fail("no row " + title);
		// fail always throws, so this return is never reached.
		return -1;
	}

	/** Taps a row as the list passes a tap on: only enabled rows take it. */
	static void tap(SettingsActivity a, CharSequence title) {
		int i = find(a, title);
		SettingsPage p = page(a);
		BaseAdapter adapter = (BaseAdapter) p.mAdapter;
		assertTrue("row takes taps: " + title, adapter.isEnabled(i));
		// A fresh row view is built for the click and the item id passed along, as the list hands
		// them to its listener.
		p.mListView.performItemClick(adapter.getView(i, null, p.mListView), i, adapter.getItemId(i));
		settle();
	}

	static void tap(SettingsActivity a, int title) {
		tap(a, a.getString(title));
	}

	static void choose(int index) {
		// Clicks the item at index in the latest alert dialog, the choice list the previous tap
		// opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		settle();
	}

	static Button footerButton(SettingsActivity a, int text) {
		// Every footer child is cast to Button and matched by its text against the resource
		// string.
		ViewGroup footer = (ViewGroup) page(a).mFooter;
		for (int i = 0; i < footer.getChildCount(); i++)
			if (a.getString(text).equals(((Button) footer.getChildAt(i)).getText().toString()))
				return (Button) footer.getChildAt(i);
		fail("no button " + a.getString(text));
		return null;
	}

	/** Whether the row titled title shows text (as its value). */
	static boolean rowShows(SettingsActivity a, int title, CharSequence text) {
		int i = find(a, a.getString(title));
		// A fresh row view is built, so it shows the pref as it stands now.
		return textShown(((BaseAdapter) page(a).mAdapter).getView(i, null, page(a).mListView), text.toString());
	}

	@Test
	public void pageExtraOpensWorkDaysAndTheResultAsksForRelaunch() {
		SettingsActivity a = open(16);
		// The work-day check reads the same pref the Sunday row toggles, so both must flip
		// together.
		boolean before = UtilsDate.isWorking(mCtx, Time.SUNDAY);

		tap(a, R.string.label_weekday_sunday);

		assertEquals(!before, mPrefs.getBoolean("workSunday"));
		assertEquals(!before, UtilsDate.isWorking(mCtx, Time.SUNDAY));
		// Back from the page-only view goes to the list first, then ends the screen.
		for (int i = 0; i < 3 && !a.isFinishing(); i++) {
			a.onBackPressed();
			settle();
		}
		Intent result = shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(16, result.getIntExtra("page", 0));
		assertTrue(result.getBooleanExtra("needsRelaunch", false));
	}

	@Test
	public void splitPanesOpenAboutFirstAndItOffersTheSubscription() {
		// A ratio of 0.5 gives the split-pane layout, where About is the first page shown.
		RatioPrefs.getInstance(mCtx).setFloat("appSettingsRatioP", 0.5f);
		SettingsActivity a = open(0);

		assertEquals(SettingsActivity.PAGE_ABOUT, a.mActivePage);
		assertTrue(page(a).mAdapter instanceof PageAbout);
		find(a, a.getString(R.string.label_copyright));
		// The subscribe button stores the choice and opens a dialog.
		footerButton(a, R.string.button_subscribe).performClick();
		settle();
		assertTrue(mPrefs.getBoolean("appEmailSubscription"));
		assertEquals(a.getString(R.string.mc_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void recreatingWithNoPageKeepsThePageList() {
		// Built with no page extra, then recreated as on a configuration change.
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, new Intent(mCtx, SettingsActivity.class)).setup();
		settle();
		c.recreate();
		settle();

		// -1 means no page is active, so the page list shows again.
		assertEquals(-1, c.get().mActivePage);
		// Page-only would store 0
		assertEquals(SettingsContainer.DEFAULT_RATIO_P, RatioPrefs.getInstance(mCtx).getFloat("appSettingsRatioP"), 0f);
	}

	@Test
	public void appearanceGroupCountShowsInGroupedLists() {
		SettingsActivity a = open(1);
		boolean before = mPrefs.getBoolean("appShowGroupCount");

		tap(a, R.string.label_show_group_count);

		assertEquals(!before, mPrefs.getBoolean("appShowGroupCount"));
		// A grouped list built outside the screen, with one group holding one item, reads the pref
		// when it draws the header at position 0.
		GroupedListAdapter list = new GroupedListAdapter(a, new ListView(a), null);
		GroupedListGroup group = new GroupedListGroup(list, "Group", null, false, false, null, null);
		group.add(new GroupedListItem(0, "Item", null));
		list.mGroups.add(group);
		// The header shows the count "(1)" only while the pref is on.
		assertEquals(!before, textShown(list.getView(0, null, list.mListView), "(1)"));
	}

	static boolean textShown(View v, String text) {
		// Depth-first search of the view tree for a TextView whose whole text equals text.
		if (v instanceof TextView)
			return text.equals(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (textShown(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void applicationResetsPanelsAndSendsTheLog() {
		RatioPrefs ratios = RatioPrefs.getInstance(mCtx);
		// A panel ratio away from its default, so the reset below has something to restore.
		ratios.setFloat("appMonthDayRatioP", 0.3f);
		SettingsActivity a = open(2);

		tap(a, R.string.label_default_view);
		// Index 5 in the dialog stores 5.
		choose(5);
		assertEquals(5, mPrefs.getInt("appDefaultView"));

		footerButton(a, R.string.button_reset_resizable_panels).performClick();
		settle();
		// The reset happens only once the dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Back to its default of 0.75, and the screen is marked for relaunch.
		assertEquals(0.75f, ratios.getFloat("appMonthDayRatioP"), 0.001f);
		assertTrue(a.mNeedsRelaunch);

		// The page is expected to answer id 1502 by starting a chooser around a send intent.
		page(a).mAdapter.itemSelected(1502);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void confirmationsOffLetsDeletesGoWithoutAsking() {
		SettingsActivity a = open(4);
		// Confirmations are on by default after the reset.
		assertTrue(mPrefs.getBoolean("confirmDelete"));

		tap(a, R.string.confirm_delete);

		assertFalse(mPrefs.getBoolean("confirmDelete"));
		// A one-element array, because the anonymous Runnable can only capture final locals.
		final boolean[] ran = { false };
		// Clears the last dialog, so the null check below sees only a dialog the call itself
		// opens.
		ShadowAlertDialog.reset();
		// With the pref off the action runs at once and no dialog is shown.
		ActionUtils.actionConfirmation(a, "confirmDelete", "title", "message", new Runnable() {
			public void run() {
				ran[0] = true;
			}
		});
		assertTrue(ran[0]);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void contactsDisplayOrderPicksTheAlternativeName() {
		SettingsActivity a = open(5);

		tap(a, R.string.display_order);

		// One tap moves the pref from its default to 1, which the row shows as the last-first
		// order.
		assertEquals(1, mPrefs.getInt("displayOrder"));
		assertTrue(rowShows(a, R.string.display_order, a.getString(R.string.display_order_last_first)));
		ContentValues cv = new ContentValues();
		cv.put("display_name", "Ann Lee");
		cv.put("display_name_alt", "Lee, Ann");
		// With that order the alternative name is picked over display_name.
		assertEquals("Lee, Ann", PIContactsContractUtils.getPreferredName(mCtx, cv));
	}

	@Test
	public void templatesSetTheDefaultAndOpenTheEditor() {
		ContentValues cv = new ContentValues();
		cv.put("template_title", "Weekly report");
		Uri uri = mCtx.getContentResolver().insert(PIContract.PITaskTemplates.CONTENT_URI, cv);
		// The new template's id is the last segment of the returned Uri.
		long id = Long.parseLong(uri.getLastPathSegment());
		SettingsActivity a = open(7);
		BaseAdapter adapter = (BaseAdapter) page(a).mAdapter;
		int row = -1;
		// Keeps the last row whose cookie is ContentValues, which is expected to be the inserted
		// template.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof GroupedListItem && ((GroupedListItem) adapter.getItem(i)).mCookie instanceof ContentValues)
				row = i;
		assertTrue(row >= 0);

		IconMenuListItem view = (IconMenuListItem) adapter.getView(row, null, page(a).mListView);
		// Menu id 5000 on the row is expected to make this template the default.
		view.getMenuListener().itemSelected(5000);
		assertEquals(id, mPrefs.getLong("defaultTaskTemplate"));

		// Clicking the row opens the task editor on the template's id.
		page(a).mListView.performItemClick(view, row, id);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(TaskEditorActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getLongExtra("rowId", 0));
	}

	@Test
	public void themesSwitchTheThemeAndRelaunchTheScreen() {
		SettingsActivity a = open(8);
		// The theme pref is not reset in setUp, so finally puts theme 0 back for the tests after
		// this one.
		try {
			tap(a, R.string.label_theme_dark);

			assertEquals(1, ThemePrefs.getInstance(mCtx).getActiveTheme());
			// Switching the theme finishes the screen and starts it again on the same page, asking
			// for a relaunch.
			assertTrue(a.isFinishing());
			Intent again = shadowOf(a).getNextStartedActivity();
			assertEquals(SettingsActivity.class.getName(), again.getComponent().getClassName());
			assertEquals(8, again.getIntExtra("page", 0));
			assertTrue(again.getBooleanExtra("needsRelaunch", false));
		} finally {
			ThemePrefs.getInstance(mCtx).setActiveTheme(0);
		}
	}

	@Test
	public void themesExportWritesTheCustomThemeIntoANewFolder() {
		SettingsActivity a = open(8);
		// The folder the first start made is gone (the user removed it)
		File dir = new File(Environment.getExternalStorageDirectory(), "PocketInformant");
		// delete only succeeds on an existing empty folder, so this also checks that the first
		// start made it.
		assertTrue(dir.delete());

		// Runs menu id 8100 on the row titled with the theme name at index 4.
		MenuTestKit.rowMenu(a.getPopupWrapper(), page(a).mListView, a.getString(ThemePrefs.THEME_NAMES[4]), 8100);

		ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(a.getString(R.string.title_theme_export), shown.getTitle().toString());
		String message = shown.getMessage().toString();
		// The file name runs from "Custom.Theme." up to the message's last character, which is
		// left out; it is looked for in the removed folder, so the export must have made the
		// folder again.
		File file = new File(dir, message.substring(message.indexOf("Custom.Theme."), message.length() - 1));
		assertEquals(String.format(a.getString(R.string.message_theme_export_template), file.getName()), message);
		assertTrue(file.getPath(), file.exists());
		assertTrue(file.length() > 0);
	}

	@Test
	public void fontsScaleTheListsThatReadThem() {
		SettingsActivity a = open(9);

		tap(a, R.string.view_agenda);
		// Index 5 stores 75 for the agenda font.
		choose(5);

		assertEquals(75, mPrefs.getInt("fontAgendaP"));
		assertTrue(a.mNeedsRelaunch);
		// An adapter given that pref key reads 75 as an item font size of 15.
		assertEquals(15f, new GroupedListAdapter(a, new ListView(a), "fontAgendaP").ITEM_FONT_SIZE, 0.01f);
	}

	@Test
	public void tasksWithoutCheckHideTheTaskCheckbox() {
		SettingsActivity a = open(13);
		assertTrue(mPrefs.getBoolean("taskShowCheck"));

		tap(a, R.string.label_task_show_check);

		assertFalse(mPrefs.getBoolean("taskShowCheck"));
		assertTrue(a.mNeedsRelaunch);
		// A task row inflated now and initialised with scale 1 reads the pref and hides its
		// checkbox.
		TaskListItem item = (TaskListItem) LayoutInflater.from(a).inflate(R.layout.list_item_task, null);
		item.init(1f);
		assertEquals(View.GONE, item.findViewById(R.id.checkBox).getVisibility());
	}

	@Test
	public void calendarViewsDayModeHeaderSetsEveryXDayViewAndWeekStartFollows() {
		SettingsActivity a = open(15);
		int first = mPrefs.getInt(Prefs.XDAY_MODE_KEYS[0]);

		tap(a, R.string.label_day_view_mode);

		// Every key moves to (first + 1) % 2: a first value of 0 sets them all to 1, a first of 1
		// sets them all to 0.
		for (String key : Prefs.XDAY_MODE_KEYS)
			assertEquals(key, (first + 1) % 2, mPrefs.getInt(key));
		assertTrue(a.mNeedsRelaunch);

		tap(a, R.string.week_starts_on);
		// Index 2 stores 2, which makes Saturday the first day of the week.
		choose(2);
		assertEquals(2, mPrefs.getInt("calendarWeekStart"));
		assertEquals(Time.SATURDAY, UtilsDate.getFirstDayOfWeek(mCtx));
	}

	@Test
	public void languageRowSavesTheCodeAndRelaunches() {
		// Saved so finally can restore it after initLocale has run.
		Locale saved = Locale.getDefault();
		SettingsActivity a = open(17);
		try {
			// The row is found by its shown title "Deutsch", not by a resource.
			tap(a, "Deutsch");

			assertEquals("de", mPrefs.getString("appLanguage"));
			assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("needsRelaunch", false));
			// Applies the saved language code to the context's resources.
			Utils.initLocale(mCtx);
			assertEquals("de", mCtx.getResources().getConfiguration().locale.getLanguage());
		} finally {
			// Both the pref and the default locale go back, so later tests keep the original
			// language.
			mPrefs.setString("appLanguage", "");
			Locale.setDefault(saved);
		}
	}

	@Test
	public void widgetInstallOpensTheStoreListing() {
		SettingsActivity a = open(18);
		// The disclaimer row is shown but takes no taps.
		assertFalse(((BaseAdapter) page(a).mAdapter).isEnabled(find(a, a.getString(R.string.widget_disclaimer))));

		footerButton(a, R.string.button_install).performClick();

		Intent store = shadowOf(a).getNextStartedActivity();
		// The install button opens the widget's store listing as a view intent.
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=net.ixsaza.pi3widget", store.getDataString());
	}

	@Test
	public void backupRowsEnableAndRestartTheInterval() {
		// A last-backup day far in the past, so the reset to today shows.
		mPrefs.setInt("backupAutoLastJD", 1);
		mPrefs.setBoolean("backupEnabled", false);
		SettingsActivity a = open(3);

		// The header's check turns automatic backup on, which enables the rows below it.
		tap(a, R.string.label_auto_backup_enabled);
		assertTrue(mPrefs.getBoolean("backupEnabled"));

		((GroupedListGroup) ((BaseAdapter) page(a).mAdapter).getItem(find(a, a.getString(R.string.label_auto_backup_enabled)))).setCollapsed(false);
		((BaseAdapter) page(a).mAdapter).notifyDataSetChanged();
		tap(a, R.string.label_backup_every);
		// Index 2 stores an interval of 3, and picking it restarts the count from today.
		choose(2);
		assertEquals(3, mPrefs.getInt("backupEvery"));
		assertEquals(UtilsDate.getTodayJulianDay(), mPrefs.getInt("backupAutoLastJD"));
	}

	@Test
	public void syncAutoRowSchedulesTheAutomaticSync() {
		SettingsActivity a = open(6);
		boolean before = mPrefs.getBoolean("syncAutoEnabled");

		tap(a, R.string.label_auto_sync_enabled);

		// Whichever way the pref flips, a scheduled alarm is expected afterwards.
		assertEquals(!before, mPrefs.getBoolean("syncAutoEnabled"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE));
		assertNotNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void alarmVibrationAndSoundAreStored() {
		SettingsActivity a = open(11);

		tap(a, R.string.vibrate);
		// Index 2 stores ALARM_VIBRATE_TWICE, and the row shows its label.
		choose(2);
		assertEquals(Prefs.ALARM_VIBRATE_TWICE, mPrefs.getInt("alarmVibrateHow"));
		assertTrue(rowShows(a, R.string.vibrate, a.getString(R.string.vibrate_twice)));

		tap(a, R.string.sound);
		// The sound row opens the system ringtone picker titled for notifications.
		Intent picker = shadowOf(a).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(a.getString(R.string.title_sound_for_notifications), picker.getStringExtra(RingtoneManager.EXTRA_RINGTONE_TITLE));
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// Hands a result back as the picker would, carrying the chosen tone's Uri.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), mPrefs.getString("alarmSound"));

		// Id 1506 is expected to clear the sound to "", after which the row shows the default
		// label.
		page(a).mAdapter.itemSelected(1506);
		assertEquals("", mPrefs.getString("alarmSound"));
		assertTrue(rowShows(a, R.string.sound, a.getString(R.string.label_default)));
	}

	@Test
	public void actionBarPositionMovesTheBarOfTheNextScreen() {
		SettingsActivity a = open(12);

		// One tap moves the bar to the bottom and marks the screen for relaunch.
		tap(a, R.string.label_position);

		assertEquals(Prefs.AB_POS_BOTTOM, mPrefs.getInt("abActionBarPos"));
		assertTrue(a.mNeedsRelaunch);
		// A second screen opened on the same page places its bar by the new pref.
		assertFalse(open(12).mActionBar.isOnTop());
	}
}
