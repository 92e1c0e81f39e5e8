/*
 * Robolectric tests that start the real MainActivity on a fixed portrait screen and check its
 * behaviour against rows inserted through the content providers. setUp marks the licence check as
 * paid, registers the Contacts provider and creates one calendar, and every task and note the
 * tests insert goes into that calendar. start() keeps the ActivityController in a field, so later
 * steps can recreate, pause or resume the same activity. settle() and later() pump the main looper
 * while real time passes, so background loads reach the views before the tests act through public
 * methods, key events or broadcasts and read views, dialogs and started intents.
 */
package net.ixsaza.pi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.android.KiwiPaid;
import com.android.providers.contacts.ContactsProvider2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Arrays;

import net.ixsaza.pi3.actions.MenuTestKit;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.importer.ImportService;
import net.ixsaza.pi3.mainview.note.MainViewNote;
import net.ixsaza.pi3.mainview.preview.ItemPreviewContainer;
import net.ixsaza.pi3.mainview.task.MainViewTask;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.sync.net.SyncService;
import net.ixsaza.pi3.widget.trigger.PITriggerWidget;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen's jobs, driving the real MainActivity on data put in through the providers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class MainActivityTest {
	Application mApp;
	ContentResolver mCr;
	/**
	 * Id of the calendar made in setUp; insertTask and the note test file their rows under it.
	 */
	long mTaskCalendarId;

	@Before
	public void setUp() throws Exception {
		// The paid flag is static, so it is set before any activity starts and reset in tearDown
		// so it does not carry over into other tests.
		KiwiPaid.set(true);
		mApp = RuntimeEnvironment.getApplication();
		mCr = mApp.getContentResolver();
		// Registers ContactsProvider2 under the contacts authority, so queries on that authority
		// reach a provider while the activity runs.
		Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
		ContentValues cal = new ContentValues();
		cal.put("calendar_displayName", "Tasks");
		cal.put("visible", 1);
		// The calendar row holds only a display name and visibility; its id is parsed from the URI
		// the insert returns.
		mTaskCalendarId = ContentUris.parseId(mCr.insert(PIContract.PICalendars.CONTENT_URI, cal));
	}

	@After
	public void tearDown() {
		KiwiPaid.set(false);
	}

	long insertTask(String title) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("calendar_id", mTaskCalendarId);
		// Inserts through the plain content URI, not a sync-adapter one, and returns the new row
		// id.
		return ContentUris.parseId(mCr.insert(PIContract.PITasks.CONTENT_URI, cv));
	}

	/**
	 * Makes a new tag row on each call, even for a repeated title, then links it to the task
	 * through the tasks_tags table; the returned tag id is what tests put into the tag filter
	 * preference.
	 */
	long insertTag(String title, long taskId) {
		ContentValues cv = new ContentValues();
		cv.put("tag_title", title);
		long tagId = ContentUris.parseId(mCr.insert(PIContract.PITags.CONTENT_URI, cv));
		cv = new ContentValues();
		cv.put("task_id", taskId);
		cv.put("tag_id", tagId);
		mCr.insert(PIContract.PITasksTags.CONTENT_URI, cv);
		return tagId;
	}

	/**
	 * Set by start() and used by tests that recreate, pause or resume the running activity.
	 */
	ActivityController<MainActivity> mController;

	MainActivity start(Intent intent) throws Exception {
		// setClass replaces any component already on the intent, so every intent lands on
		// MainActivity; setup() runs create, start and resume before settling.
		intent.setClass(mApp, MainActivity.class);
		mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		settle();
		return mController.get();
	}

	/** Lets the model loader's thread hand its results to the main thread, and the views lay out. */
	static void settle() throws InterruptedException {
		// Twenty rounds of a 30 ms real sleep followed by 20 ms of looper time: about 600 ms of
		// real time for threads and 400 ms of simulated time for posted and delayed tasks.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static void later(long millis) throws InterruptedException {
		// Moves the looper clock on by millis first, so delayed tasks due in that span run, then
		// settles.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** The shown text view whose text holds text, or null. */
	static View findText(View v, String text) {
		// A view that is not VISIBLE ends the search of its whole subtree; matching is by
		// substring, so "milk" also finds "Buy milk".
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findText(g.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void back(MainActivity a) {
		// Sends key down and then key up, as a hardware press does, then runs what the looper has
		// queued.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartOffersTheImportOfThePreviousVersion() throws Exception {
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		assertNotNull(a.getMainView());
		assertFalse(a.isFinishing());

		// The dialog is read only after 1.5 s of looper time, so the welcome dialog that appears
		// after a delay is the latest one.
		later(1500);
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.title_import_sync), shadowOf(welcome).getTitle().toString());
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		Intent service;
		// Drains the started-service queue until it reaches ImportService or runs out; other
		// services started at launch are skipped, and with no match service ends null and the next
		// assertion fails.
		while ((service = shadowOf(mApp).getNextStartedService()) != null
				&& !ImportService.class.getName().equals(service.getComponent().getClassName())) {
		}
		assertNotNull(service);
		assertEquals(1, service.getIntExtra("serviceCommand", 0));
	}

	@Test
	public void unlicensedCopiesCloseOnTheirLicenceCheck() throws Exception {
		// The app store's check, unpaid
		KiwiPaid.set(false);
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.message_license_invalid), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(a.isFinishing());

		// Paid in the app store, Play licensing still asks its server, which refuses
		KiwiPaid.set(true);
		// A second, new activity; only the static paid flag differs from the first run.
		a = start(new Intent(Intent.ACTION_MAIN));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.message_license_invalid), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void tabsSwitchViewsAndTheMenuFills() throws Exception {
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		a.tabClicked(MainActivity.BUTTON_TASK);
		assertTrue(a.getMainView() instanceof MainViewTask);

		a.tabClicked(MainActivity.BUTTON_CALENDAR);
		assertTrue(MainActivity.isCalendarMode(a.mViewMode));
		// Moving three days ahead and then tapping the calendar tab again is expected to jump back
		// to today.
		a.switchCurrentDay(UtilsDate.getTodayJulianDay() + 3);
		a.tabClicked(MainActivity.BUTTON_CALENDAR);
		assertEquals(UtilsDate.getTodayJulianDay(), a.getCurrentDay());

		// Only key up is sent for the menu key; the settings entry is then looked for among the
		// visible views.
		a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(findText(a.mContentView, a.getString(R.string.menu_settings)));
	}

	@Test
	public void taskViewListsTasksATapPreviewsOneAndItsCheckboxCompletesIt() throws Exception {
		long id = insertTask("Buy milk");
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		a.tabClicked(MainActivity.BUTTON_TASK);
		settle();
		View title = findText(a.mContentView, "Buy milk");
		assertNotNull(title);
		// previewed() settles before reading, so the preview has taken the tapped row's model.
		MenuTestKit.touch(a.mContentView, "Buy milk");
		assertEquals(id, previewed(a).mId);

		View row = title;
		while (row.findViewById(R.id.checkButton) == null) row = (View) row.getParent();
		row.findViewById(R.id.checkButton).performClick();
		settle();
		Cursor c = mCr.query(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, id), new String[] { "completed" }, null, null, null);
		assertTrue(c.moveToFirst());
		// The completed column is read straight from the provider; any non-zero value counts as
		// done.
		assertTrue(c.getLong(0) != 0);
		c.close();
	}

	@Test
	public void noteViewListsNotesAndATapPreviewsOne() throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("title", "Meeting minutes");
		// Notes go into the same calendar that setUp made for tasks.
		cv.put("calendar_id", mTaskCalendarId);
		mCr.insert(PIContract.PINotes.CONTENT_URI, cv);
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		a.tabClicked(MainActivity.BUTTON_NOTE);
		settle();
		assertTrue(a.getMainView() instanceof MainViewNote);
		assertNotNull(findText(a.mContentView, "Meeting minutes"));
		MenuTestKit.tap(a.mContentView, "Meeting minutes");
		assertEquals("Meeting minutes", ((ModelNote) previewed(a)).getTitle());
	}

	/** The model of the main view's preview pane, which a tap on a row fills. */
	static BaseModel previewed(MainActivity a) throws Exception {
		settle();
		// Takes the first ItemPreviewContainer in layout order; findAll counts only shown views,
		// so a hidden preview makes get(0) throw IndexOutOfBoundsException.
		return EditorTestKit.findAll(a.mContentView, ItemPreviewContainer.class).get(0).getModel();
	}

	@Test
	public void openingATaskShowsItsPreview() throws Exception {
		long id = insertTask("Call Anna");
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		// openModel gets a freshly loaded model rather than a tap, so only the preview path is
		// tested.
		a.openModel(ModelTask.loadTask(a, id));
		settle();
		assertEquals(id, a.mItemPreview.getModel().mId);
		assertEquals(View.VISIBLE, a.mPreviewContainer.getVisibility());
		assertNotNull(findText(a.mPreviewContainer, "Call Anna"));
	}

	@Test
	public void searchFindsTasksAndKeepsItsTextAcrossRotation() throws Exception {
		insertTask("Buy milk");
		insertTask("Walk the dog");
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		a.doSearch("milk");
		settle();
		ArrayList<BaseModel> found = a.getSearchControls().getAllModels();
		assertEquals(1, found.size());
		assertEquals("Buy milk", ((ModelTask) found.get(0)).getTitle().toString());

		// recreate() destroys and rebuilds the activity, so a is re-read from the controller and
		// the search text must survive the rebuild.
		mController.recreate();
		later(200);
		a = mController.get();
		assertNotNull(a.getSearchControls());
		assertEquals("milk", a.getSearchControls().getSearchText());
	}

	@Test
	public void tagFilterKeepsTasksByMode() throws Exception {
		long milk = insertTask("Buy milk");
		long dog = insertTask("Walk the dog");
		insertTask("Read");
		long shop = insertTag("Shop", milk);
		Prefs prefs = Prefs.getInstance(mApp);
		// The filter preference holds tag ids as a string, here a single id; OR mode with one tag
		// keeps only tasks carrying it.
		prefs.setString("tagFilterTask", "" + shop);
		prefs.setInt("tagFilterTaskMode", MainActivity.TAG_FILTER_MODE_OR);
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		a.tabClicked(MainActivity.BUTTON_TASK);
		settle();
		assertNotNull(findText(a.mContentView, "Buy milk"));
		assertNull(findText(a.mContentView, "Walk the dog"));

		// As the tag manager leaves it: NOT "Shop", and the view reloads on its return
		prefs.setInt("tagFilterTaskMode", MainActivity.TAG_FILTER_MODE_NOT);
		// A result with request code 115, result code 0 and no data, then a pause and resume,
		// makes the task view load again with NOT mode.
		a.onActivityResult(115, 0, null);
		mController.pause().resume();
		settle();
		assertNull(findText(a.mContentView, "Buy milk"));
		assertNotNull(findText(a.mContentView, "Walk the dog"));
	}

	@Test
	public void tagFilterRules() {
		// Task a carries tags 10 and 20, b only 20, and c has no entry in the map at all.
		BaseModel tagged12 = task("a"), tagged2 = task("b"), untagged = task("c");
		HashMap<Long, HashSet<Long>> tags = new HashMap<Long, HashSet<Long>>();
		tags.put(tagged12.mId, new HashSet<Long>(Arrays.asList(10L, 20L)));
		tags.put(tagged2.mId, new HashSet<Long>(Arrays.asList(20L)));

		// Worked cases: OR {10, 20} keeps a and b, AND {10, 20} keeps only a, NOT {20} keeps only
		// c.
		assertEquals(Arrays.asList(tagged12, tagged2), filter(tags, MainActivity.TAG_FILTER_MODE_OR, 10L, 20L));
		assertEquals(Arrays.asList(tagged12), filter(tags, MainActivity.TAG_FILTER_MODE_AND, 10L, 20L));
		assertEquals(Arrays.asList(untagged), filter(tags, MainActivity.TAG_FILTER_MODE_NOT, 20L));
		// Tag 0 stands for "untagged"
		assertEquals(Arrays.asList(tagged12, untagged), filter(tags, MainActivity.TAG_FILTER_MODE_OR, 0L, 10L));
		assertEquals(Arrays.asList(untagged), filter(tags, MainActivity.TAG_FILTER_MODE_AND, 0L));
		assertEquals(Arrays.asList(tagged12, tagged2), filter(tags, MainActivity.TAG_FILTER_MODE_NOT, 0L));
		// An empty filter list in AND mode keeps all three tasks.
		assertEquals(3, filter(tags, MainActivity.TAG_FILTER_MODE_AND).size());
	}

	/**
	 * Every task made by task(), in creation order; filter() copies it, so each call starts from
	 * all tasks and results keep that order.
	 */
	ArrayList<BaseModel> mTasks = new ArrayList<BaseModel>();

	BaseModel task(String title) {
		BaseModel t = ModelTask.loadTask(mApp, insertTask(title));
		mTasks.add(t);
		return t;
	}

	ArrayList<BaseModel> filter(HashMap<Long, HashSet<Long>> tags, int mode, Long... filter) {
		ArrayList<BaseModel> models = new ArrayList<BaseModel>(mTasks);
		// filterByTags works on the copy in place, which is then returned for comparison.
		MainActivityUtils.filterByTags(models, tags, new ArrayList<Long>(Arrays.asList(filter)), mode);
		return models;
	}

	@Test
	public void multiselectTogglesItemsInsteadOfOpeningThem() throws Exception {
		long id = insertTask("Buy milk");
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		// The test passes 1505 to itemSelected and relies on it switching multiselect on, as
		// asserted next.
		a.itemSelected(1505);
		assertTrue(a.isMultiselect());
		ModelTask task = (ModelTask) ModelTask.loadTask(a, id);
		// In multiselect mode the first openModel marks the task instead of showing it, so the
		// preview stays gone; the second call unmarks it.
		a.openModel(task);
		assertTrue(a.isMultiselected(task));
		assertEquals(View.GONE, a.mPreviewContainer.getVisibility());
		a.openModel(task);
		assertFalse(a.isMultiselected(task));
		a.multiselectMode(false);
		assertFalse(a.isMultiselect());
	}

	@Test
	public void backStepsThroughTheViewHistoryBeforeItLeaves() throws Exception {
		// The start mode comes from the saved preference, so the history begins at month view; the
		// two X_DAY switches, to 1 and then 7 days, are undone in reverse by back.
		Prefs.getInstance(mApp).setInt("appViewMode", MainActivity.MODE_MONTH);
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		a.setViewMode(MainActivity.MODE_X_DAY, 1);
		a.setViewMode(MainActivity.MODE_X_DAY, 7);

		back(a);
		assertEquals(1, a.getNumDays());
		back(a);
		assertEquals(MainActivity.MODE_MONTH, a.mViewMode);
		assertFalse(a.isFinishing());
		// With the history used up, a back asks for a second one, which leaves
		back(a);
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void newDataShowsWithoutReopening() throws Exception {
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		a.tabClicked(MainActivity.BUTTON_TASK);
		settle();
		insertTask("Pay rent");
		// No reopen or tab change: the new row must reach the view within 1.5 s of looper time
		// plus a settle.
		later(1500);
		assertNotNull(findText(a.mContentView, "Pay rent"));
	}

	@Test
	public void syncReportsTurnTheSyncButtonAndTellOfTheSubscriptionsEnd() throws Exception {
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		Intent progress = new Intent(SyncService.ACTION_REPORT_PROGRESS);
		// Progress and finish carry the same accountId; progress is expected to start the sync
		// button's animation and finish to clear it.
		progress.putExtra("accountId", 7L);
		a.sendBroadcast(progress);
		settle();
		assertNotNull(a.mSyncButton.getAnimation());

		Intent finish = new Intent(SyncService.ACTION_REPORT_FINISH);
		finish.putExtra("accountId", 7L);
		a.sendBroadcast(finish);
		settle();
		assertNull(a.mSyncButton.getAnimation());

		Intent expired = new Intent(SyncService.ACTION_PIO_EXPIRATION);
		// A date one second in the past is expected to raise the expired-subscription message.
		expired.putExtra("date", System.currentTimeMillis() - 1000);
		a.sendBroadcast(expired);
		settle();
		assertEquals(a.getString(R.string.message_pio_expired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void sortEditorTakesTheMenuUntilItCloses() throws Exception {
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		a.tabClicked(MainActivity.BUTTON_TASK);
		// 2002 is passed to itemSelected on the task view and is expected to open the sort
		// controls; back then closes them without leaving the activity.
		a.itemSelected(2002);
		settle();
		assertNotNull(a.mSortControls);
		back(a);
		settle();
		assertNull(a.mSortControls);
		assertFalse(a.isFinishing());
	}

	@Test
	public void viewIntentsOpenTasksAndDays() throws Exception {
		long id = insertTask("Call Anna");
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, "" + id));
		// A VIEW intent on a task's content URI is expected to open that task in the preview at
		// launch.
		MainActivity a = start(view);
		assertEquals(id, a.mItemPreview.getModel().mId);

		int day = UtilsDate.getTodayJulianDay() + 10;
		// Noon of the day ten days ahead: the day's millis from julianDayToDate plus 12 h, that is
		// 43,200,000 ms, keeping the time well inside the day.
		long millis = UtilsDate.julianDayToDate(day) + 12 * 3600 * 1000L;
		a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://" + PIContract.AUTHORITY + "/time/" + millis)));
		assertTrue(MainActivity.isCalendarMode(a.mViewMode));
		assertEquals(day, a.getCurrentDay());
	}

	@Test
	public void editIntentWithAnEventRebuildsTheCalendarView() throws Exception {
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		a.tabClicked(MainActivity.BUTTON_TASK);
		settle();
		int day = UtilsDate.getTodayJulianDay() + 3;
		long millis = UtilsDate.julianDayToDate(day) + 12 * 3600 * 1000L;
		// An EDIT intent on an events URI with beginTime is expected to leave the task view for a
		// calendar view on that day.
		a.onNewIntent(new Intent(Intent.ACTION_EDIT, Uri.parse("content://" + PIContract.AUTHORITY + "/events/1")).putExtra("beginTime", millis));
		assertTrue(MainActivity.isCalendarMode(a.mViewMode));
		assertFalse(a.getMainView() instanceof MainViewTask);
		assertEquals(day, a.getCurrentDay());
	}

	@Test
	public void triggerWidgetAndSharedTextIntents() throws Exception {
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		// A MAIN intent with the note trigger URI as its data is expected to switch to the note
		// view after 300 ms of looper time.
		a.onNewIntent(new Intent(Intent.ACTION_MAIN, PITriggerWidget.URI_NOTE));
		later(300);
		assertTrue(a.getMainView() instanceof MainViewNote);

		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_TEXT, "Pick up parcel");
		a.onNewIntent(send);
		// SEND with plain text is expected to start the task editor with getNextStartedActivity,
		// not for a result.
		Intent editor = shadowOf(a).getNextStartedActivity();
		assertEquals("net.ixsaza.pi3.mainview.editors.TaskEditorActivity", editor.getComponent().getClassName());
	}
}
