/*
 * Exercises ActionTask's task commands under Robolectric. Most tests long-press a row in a real
 * MainActivity started in task mode, pick popup menu entries, and then read the provider rows back
 * through MenuTestKit. setUp builds the seeded data and EditorTestKit, aligns the clocks, and
 * looks up the local account and its task calendar, which insertTask puts every task into. Editors
 * and pickers only run as screens where a test starts one itself; otherwise their replies are fed
 * back through answer, which copies the request's cookie extra into the reply before delivering
 * it.
 */
package net.ixsaza.pi3.actions;

import static net.ixsaza.pi3.mainview.CalendarViewsTestData.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Time;

import com.amazon.android.KiwiPaid;

import java.util.ArrayList;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.CalendarViewsTestData;
import net.ixsaza.pi3.mainview.editors.EventEditorActivity;
import net.ixsaza.pi3.mainview.editors.TaskEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The task actions, through the task list's menus of the real MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ActionTaskTest {
	/**
	 * Seeded data set: mToday is a Julian day number, as the Monday check in the move test shows,
	 * and mCr is the content resolver every insert goes through.
	 */
	CalendarViewsTestData mData;
	int mToday;
	long mLocalCalendar;
	/**
	 * The _id of the account row with account_type=0; the folders and contexts made in
	 * setFieldPickersWriteTheRow belong to it.
	 */
	long mLocalAccount;

	@Before
	public void setUp() {
		// Order matters here: the data set exists before the kit, and returningUser then sets
		// SystemClock to the wall clock and marks the one-time start-up messages as seen, so no
		// dialog covers the list.
		mData = new CalendarViewsTestData();
		new EditorTestKit();
		MenuTestKit.returningUser();
		mToday = mData.mToday;
		// The local account the database starts with, and its task calendar
		mLocalAccount = Long.parseLong(MenuTestKit.value(PIContract.PISyncAccounts.CONTENT_URI, "_id", "account_type=0"));
		// The taskCalendarId column of the same account row; child tasks made from the item menu
		// are expected to inherit this calendar.
		mLocalCalendar = Long.parseLong(MenuTestKit.value(PIContract.PISyncAccounts.CONTENT_URI, "taskCalendarId", "account_type=0"));
	}

	@After
	public void tearDown() {
		// Clears the KiwiPaid setting after each test so a value set during one test does not
		// reach the next.
		KiwiPaid.set(false);
	}

	/**
	 * Starts MainActivity in task mode on today, then blocks until a view showing the given text
	 * exists, so the row lookups in menu do not fail on a list that has not loaded yet.
	 */
	MainActivity startTasks(final String shown) throws Exception {
		final MainActivity a = CalendarViewsTestData.startMainActivity(MainActivity.MODE_TASK, 1, mToday);
		CalendarViewsTestData.waitFor(() -> EditorTestKit.find(a.mContentView, shown) != null);
		return a;
	}

	/**
	 * Row uri of one task; column and count both read through it, so a deleted task reads as null
	 * or a count of 0.
	 */
	static Uri task(long id) {
		return ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, id);
	}

	/**
	 * Null once the row is gone, because MenuTestKit.value returns null when the cursor is empty.
	 */
	static String column(long id, String column) {
		return MenuTestKit.value(task(id), column, null);
	}

	/**
	 * Pairs alternate key and value, and each value is stored as String.valueOf, so a Long 5 goes
	 * in as "5" and the provider converts the type; an odd-length list throws on pairs[i + 1]. The
	 * id is parsed from the uri that insert returns.
	 */
	long insert(Uri uri, Object... pairs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		return ContentUris.parseId(mData.mCr.insert(uri, cv));
	}

	/**
	 * Puts title and calendar_id first; e.g. insertTask("Pay rent", "endDate", x) inserts
	 * title="Pay rent", calendar_id=mLocalCalendar, endDate=x. A caller pair with the same key
	 * comes later and replaces the value, since ContentValues.put overwrites.
	 */
	long insertTask(String title, Object... pairs) {
		Object[] all = new Object[pairs.length + 4];
		all[0] = "title";
		all[1] = title;
		all[2] = "calendar_id";
		all[3] = mLocalCalendar;
		System.arraycopy(pairs, 0, all, 4, pairs.length);
		return insert(PIContract.PITasks.CONTENT_URI, all);
	}

	long insertAlarm(long taskId, long date) {
		// parent_type 1 pairs the reminder with a task id, as every reminder query in these tests
		// does; relative 0 together with an absolute date.
		return insert(PIContract.PIReminders.CONTENT_URI, "parent_type", 1, "parent_id", taskId, "date", date, "relative", 0);
	}

	static String alarmDate(long alarmId) {
		return MenuTestKit.value(ContentUris.withAppendedId(PIContract.PIReminders.CONTENT_URI, alarmId), "date", null);
	}

	/** The picker's answer handed to the activity that asked, as the platform does. */
	static void answer(Activity a, ShadowActivity.IntentForResult request, Intent data) {
		// The reply carries the request's cookie extra before receiveResult delivers it with
		// RESULT_OK; idle then runs the queued work, so the row is written before the caller
		// asserts.
		data.putExtra("cookie", request.intent.getStringExtra("cookie"));
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, data);
		EditorTestKit.idle();
	}

	/**
	 * Picks the ids in order after the long press, so (MI_SUBMENU, MI_EDIT_FOLDER) opens the
	 * submenu and then picks inside it; pick clicks the last visible match.
	 */
	void menu(MainActivity a, String title, int... ids) {
		MenuTestKit.longPress(a.mContentView, title);
		for (int id : ids)
			MenuTestKit.pick(a.getPopupWrapper(), id);
	}

	@Test
	public void newTaskOpensTheEditorWithWhatTheCallerKnows() throws Exception {
		// No startTasks here, because there is no row to wait for; newTask is called directly.
		MainActivity a = CalendarViewsTestData.startMainActivity(MainActivity.MODE_TASK, 1, mToday);
		// A stored default template id that the started intent must carry as applyTemplate.
		Prefs.getInstance(a).setLong("defaultTaskTemplate", 7);
		ActionTask.newTask(a, new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_STARRED));
		ShadowActivity.IntentForResult r = EditorTestKit.started(a);
		assertEquals(200, r.requestCode);
		assertEquals(TaskEditorActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(ModelTask.TaskFilter.FILTER_STARRED, new ModelTask.TaskFilter(r.intent.getStringExtra("filter")).getType());
		assertEquals(7, r.intent.getLongExtra("applyTemplate", 0));

		// Day mToday + 2, minute 570 of the day (9:30), duration 45, each passed through as an int
		// extra.
		ActionTask.newTask(a, mToday + 2, 570, 45);
		r = EditorTestKit.started(a);
		assertEquals(mToday + 2, r.intent.getIntExtra("day", 0));
		assertEquals(570, r.intent.getIntExtra("minutes", 0));
		assertEquals(45, r.intent.getIntExtra("duration", 0));

		ActionTask.newTask(a, "Reply to Ann");
		assertEquals("Reply to Ann", EditorTestKit.started(a).intent.getStringExtra("title"));
		// Only the contact id is given; the intent carries it as contactId.
		ActionTask.newTask(a, null, 42, null);
		assertEquals(42, EditorTestKit.started(a).intent.getLongExtra("contactId", 0));
	}

	@Test
	public void withNoTaskCalendarLeftAStoredDefaultOpensNoEditor() throws Exception {
		MainActivity a = CalendarViewsTestData.startMainActivity(MainActivity.MODE_TASK, 1, mToday);
		// The default points at the local task calendar, and every calendar row with item_type=0
		// is deleted next, so the stored default names a row that no longer exists.
		Prefs.getInstance(a).setLong("defaultTaskCalendar", mLocalCalendar);
		mData.mCr.delete(PIContract.PICalendars.CONTENT_URI, "item_type=0", null);
		ActionTask.newTask(a, "Reply to Ann");
		// No editor is started; the no-accounts dialog is shown in its place.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertEquals(a.getString(R.string.title_no_accounts), shadowOf(MenuTestKit.dialog()).getTitle().toString());
	}

	@Test
	public void itemMenuOpensTheEditorsForChildEditDuplicateAndConvertsToAnEvent() throws Exception {
		long id = insertTask("Plan trip");
		MainActivity a = startTasks("Plan trip");
		menu(a, "Plan trip", R.id.MI_NEW_CHILD_TASK);
		ParcelableEntity child = EditorTestKit.started(a).intent.getParcelableExtra("model");
		// A child keeps the parent's id in parentId and the parent's calendar.
		assertEquals(id, (long) child.getEntityValues().getAsLong("parentId"));
		assertEquals(mLocalCalendar, (long) child.getEntityValues().getAsLong("calendar_id"));

		menu(a, "Plan trip", R.id.MI_EDIT_TASK);
		assertEquals(id, EditorTestKit.started(a).intent.getLongExtra("rowId", 0));

		menu(a, "Plan trip", R.id.MI_DUPLICATE);
		ParcelableEntity copy = EditorTestKit.started(a).intent.getParcelableExtra("model");
		assertEquals("Plan trip", copy.getEntityValues().getAsString("title"));
		// The copy has no _id, so saving it makes a new row and leaves the original alone.
		assertNull(copy.getEntityValues().get("_id"));

		menu(a, "Plan trip", R.id.MI_CONVERT_TO_EVENT);
		ShadowActivity.IntentForResult r = EditorTestKit.started(a);
		assertEquals(EventEditorActivity.class.getName(), r.intent.getComponent().getClassName());
		// The event editor receives the whole task entity under "task", its _id included.
		assertEquals(id, (long) ((ParcelableEntity) r.intent.getParcelableExtra("task")).getEntityValues().getAsLong("_id"));
		// With no default calendar chosen, Done puts the event in the calendar there is
		EditorTestKit.click(EditorTestKit.start(EventEditorActivity.class, r.intent), R.string.button_done);
		// Saving the event removes the task row it came from.
		assertEquals(0, MenuTestKit.count(task(id), null));
		// The expected calendar is the first _id the Calendars query returns, because
		// MenuTestKit.value reads only the first row.
		assertEquals(MenuTestKit.value(PIOwnCalendarContract.Calendars.CONTENT_URI, "_id", null),
				MenuTestKit.value(PIOwnCalendarContract.Events.CONTENT_URI, "calendar_id", "title='Plan trip'"));
	}

	@Test
	public void movesKeepTheTimeOfDayAndTakeTheAlarmsAlong() throws Exception {
		// The task and its alarm use different second arguments to at, 17 and 9; every move below
		// keeps each of these while the day changes.
		long id = insertTask("Pay rent", "endDate", at(mToday, 17));
		long alarm = insertAlarm(id, at(mToday, 9));
		MainActivity a = startTasks("Pay rent");

		// N days, counted from the task's own date: the row after +1 is +2
		menu(a, "Pay rent", R.id.MI_SELECT_N_NEXT_DAYS);
		// Row 51 of the N-days dialog; traced from the task's day mToday, both the task and the
		// alarm land on mToday + 2.
		MenuTestKit.choose(51);
		assertEquals("" + at(mToday + 2, 17), column(id, "endDate"));
		assertEquals("" + at(mToday + 2, 9), alarmDate(alarm));

		// After the N-days move the task sits at mToday + 2; this entry brings it back to mToday,
		// and the small variant then gives mToday + 1.
		menu(a, "Pay rent", R.id.MI_MOVE_TASK_TO_RELATIVE);
		assertEquals("" + at(mToday, 17), column(id, "endDate"));
		menu(a, "Pay rent", R.id.MI_MOVE_TASK_TO_RELATIVE_SMALL);
		assertEquals("" + at(mToday + 1, 17), column(id, "endDate"));
		// The panel variant goes to a Monday, which can only be checked loosely: between 1 and 7
		// days after today.
		menu(a, "Pay rent", R.id.MI_MOVE_TASK_TO_RELATIVE_IN_PANEL);
		Time monday = new Time();
		monday.set(Long.parseLong(column(id, "endDate")));
		assertEquals(Time.MONDAY, monday.weekDay);
		// getJulianDay with the row's own gmtoff gives the local day number, so it compares
		// directly with mToday.
		int days = Time.getJulianDay(monday.toMillis(true), monday.gmtoff) - mToday;
		assertTrue("" + days, days >= 1 && days <= 7);

		// The date picker's answer comes back as request 501
		menu(a, "Pay rent", R.id.MI_MOVE_TO);
		ShadowActivity.IntentForResult request = EditorTestKit.started(a);
		assertEquals(501, request.requestCode);
		// date1 only supplies the day: the task keeps its 17 and the alarm its 9, both on mToday +
		// 10.
		answer(a, request, new Intent().putExtra("date1", at(mToday + 10, 0)));
		assertEquals("" + at(mToday + 10, 17), column(id, "endDate"));
		assertEquals("" + at(mToday + 10, 9), alarmDate(alarm));
	}

	@Test
	public void completingAsksAboutOpenChildrenAndReopeningAboutACompletedParent() throws Exception {
		// The child points at the parent through parentId, so the parent has an open child when it
		// is completed.
		long parent = insertTask("Move house");
		long child = insertTask("Pack books", "parentId", parent);
		MainActivity a = startTasks("Move house");
		menu(a, "Move house", R.id.MI_COMPLETE_TASK);
		assertEquals(a.getString(R.string.message_has_active_child), shadowOf(MenuTestKit.dialog()).getMessage().toString());
		MenuTestKit.yes();
		// completed holds a nonzero value once done and "0" while open, so these checks test != 0
		// rather than an exact time.
		assertTrue(Long.parseLong(column(parent, "completed")) != 0);
		assertTrue(Long.parseLong(column(child, "completed")) != 0);

		// The child is loaded fresh from the provider, so its completed value is the one just
		// written; calling completeFromMainView on a completed task reopens it and asks about the
		// completed parent.
		ActionTask.completeFromMainView(a, (ModelTask) ModelTask.loadTask(a, child), null);
		assertEquals(a.getString(R.string.message_has_completed_parent), shadowOf(MenuTestKit.dialog()).getMessage().toString());
		MenuTestKit.yes();
		assertEquals("0", column(child, "completed"));
		assertEquals("0", column(parent, "completed"));
	}

	@Test
	public void aCompletedRepeatingTaskLeavesItsNextOccurrence() {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		// Counted from the due date: a daily rule of 3 moves one day and has 2 left
		long id = insertTask("Water plants", "endDate", at(mToday, 17), "rrule", "FREQ=DAILY;COUNT=3", "recType", 0);
		// Its id is not kept; the next occurrence's alarm is found later by parent_type=1 and the
		// new task id.
		insertAlarm(id, at(mToday, 9));
		ActionTask.setCompleted(ctx, (ModelTask) ModelTask.loadTask(ctx, id), System.currentTimeMillis());
		assertTrue(Long.parseLong(column(id, "completed")) != 0);
		// The completed row loses its rule; the rule moves to a new open row with the same title.
		assertNull(column(id, "rrule"));
		// The new occurrence is the one open row with this title, because the original is now
		// completed.
		long next = Long.parseLong(MenuTestKit.value(PIContract.PITasks.CONTENT_URI, "_id", "title='Water plants' AND completed=0"));
		assertEquals("" + at(mToday + 1, 17), column(next, "endDate"));
		assertTrue(column(next, "rrule"), column(next, "rrule").contains("COUNT=2"));
		assertEquals("" + at(mToday + 1, 9), MenuTestKit.value(PIContract.PIReminders.CONTENT_URI, "date", "parent_type=1 AND parent_id=" + next));

		// Counted from the start date (recType 2): both dates move by the week
		id = insertTask("Review", "startDate", at(mToday, 8), "endDate", at(mToday, 10), "rrule", "FREQ=WEEKLY", "recType", 2);
		ActionTask.setCompleted(ctx, (ModelTask) ModelTask.loadTask(ctx, id), System.currentTimeMillis());
		next = Long.parseLong(MenuTestKit.value(PIContract.PITasks.CONTENT_URI, "_id", "title='Review' AND completed=0"));
		assertEquals("" + at(mToday + 7, 8), column(next, "startDate"));
		assertEquals("" + at(mToday + 7, 10), column(next, "endDate"));
	}

	@Test
	public void deleteAsksAndUndoBringsTheTaskBack() throws Exception {
		long id = insertTask("Pay rent");
		MainActivity a = startTasks("Pay rent");
		menu(a, "Pay rent", R.id.MI_DELETE_TASK);
		// The delete waits for the confirm dialog; the row is only gone after yes.
		MenuTestKit.yes();
		assertEquals(0, MenuTestKit.count(task(id), null));

		MenuTestKit.undo(a.getPopupWrapper());
		// Undo brings back the same id, since the title is read from the original row uri.
		assertEquals("Pay rent", column(id, "title"));
	}

	@Test
	public void setFieldPickersWriteTheRow() throws Exception {
		// The importance setting is written before the menus open, so the importance pickers build
		// their rows with it in place.
		Prefs.getInstance(RuntimeEnvironment.getApplication()).setInt("taskImportance", 1);
		long folder = insert(PIContract.PIFolders.CONTENT_URI, "folder_title", "Home", "folder_account_id", mLocalAccount);
		long context = insert(PIContract.PIContexts.CONTENT_URI, "context_title", "Phone", "context_account_id", mLocalAccount);
		long tag = insert(PIContract.PITags.CONTENT_URI, "tag_title", "Urgent");
		// A second task, which the parent picker lists at row 1 after "none".
		long project = insertTask("Big project");
		long id = insertTask("Call plumber");
		MainActivity a = startTasks("Call plumber");

		// Each picker lists "none" first, then the rows
		menu(a, "Call plumber", R.id.MI_SUBMENU, R.id.MI_EDIT_FOLDER);
		MenuTestKit.choose(1);
		menu(a, "Call plumber", R.id.MI_SUBMENU, R.id.MI_EDIT_CONTEXT);
		MenuTestKit.choose(1);
		menu(a, "Call plumber", R.id.MI_SUBMENU, R.id.MI_EDIT_PARENT);
		MenuTestKit.choose(1);
		menu(a, "Call plumber", R.id.MI_SUBMENU, R.id.MI_EDIT_ACTION);
		// Row 2 of the action picker is stored as action "2".
		MenuTestKit.choose(2);
		menu(a, "Call plumber", R.id.MI_SUBMENU, R.id.MI_EDIT_IMPORTANCE);
		MenuTestKit.choose(1);
		menu(a, "Call plumber", R.id.MI_SUBMENU, R.id.MI_EDIT_IMPORTANCE_LETTER);
		// Together with the digit row 3 picked next, letter row 2 gives fc_priority "B3".
		MenuTestKit.choose(2);
		menu(a, "Call plumber", R.id.MI_SUBMENU, R.id.MI_EDIT_IMPORTANCE_DIGIT);
		MenuTestKit.choose(3);
		menu(a, "Call plumber", R.id.MI_EDIT_TAGS);
		// Row 0 is the only tag, Urgent; yes confirms the tag list.
		MenuTestKit.choose(0);
		MenuTestKit.yes();
		menu(a, "Call plumber", R.id.MI_STARRED_TOGGLE);
		// The tag picker leads to the tag manager
		menu(a, "Call plumber", R.id.MI_EDIT_TAGS);
		// The neutral button of the tag dialog starts the tag manager with mode 0 in place of a
		// choice.
		MenuTestKit.button(android.app.AlertDialog.BUTTON_NEUTRAL);
		Intent manage = shadowOf(a).getNextStartedActivity();
		assertEquals(net.ixsaza.pi3.managers.TagManagerActivity.class.getName(), manage.getComponent().getClassName());
		assertEquals(0, manage.getIntExtra("mode", -1));

		assertEquals("" + folder, column(id, "folderId"));
		assertEquals("" + context, column(id, "contextId"));
		assertEquals("" + project, column(id, "parentId"));
		assertEquals("2", column(id, "action"));
		assertEquals("4", column(id, "importance"));
		assertEquals("B3", column(id, "fc_priority"));
		assertEquals("1", column(id, "starred"));
		assertEquals("" + tag, MenuTestKit.value(PIContract.PITasksTags.CONTENT_URI, "tag_id", "task_id=" + id));

		// Another account's calendar: the task is written anew there
		menu(a, "Call plumber", R.id.MI_SUBMENU, R.id.MI_EDIT_ACCOUNT);
		// Task calendars in the order loadCalendars gives with type 0; if the first is the data
		// set's task calendar the row index is 0, otherwise 1.
		ArrayList<android.content.ContentValues> calendars = net.ixsaza.pi3.mainview.editors.BaseEditorActivity.loadCalendars(mData.mCr, 0);
		int other = calendars.get(0).getAsLong("rowId") == mData.getTaskCalendarId() ? 0 : 1;
		MenuTestKit.choose(other);
		// The old row is gone, and a row with the same title sits in the chosen calendar.
		assertEquals(0, MenuTestKit.count(task(id), null));
		assertEquals("" + mData.getTaskCalendarId(), MenuTestKit.value(PIContract.PITasks.CONTENT_URI, "calendar_id", "title='Call plumber'"));
	}

	@Test
	public void aNewDateOffersToMoveTheAlarms() throws Exception {
		long id = insertTask("Dentist", "endDate", at(mToday, 17));
		// The alarm is one hour-argument before the due value (16 against 17).
		long alarm = insertAlarm(id, at(mToday, 16));
		MainActivity a = startTasks("Dentist");
		ActionTask.editDateTime(a, (ModelTask) ModelTask.loadTask(a, id));
		ShadowActivity.IntentForResult request = EditorTestKit.started(a);
		// editDateTime asks with request code 112.
		assertEquals(112, request.requestCode);
		// mode 1 with date2 and time2 true sets the due date with a time; endDateWithTime becomes
		// 1.
		answer(a, request, new Intent().putExtra("mode", 1).putExtra("date2", at(mToday + 2, 17)).putExtra("time2", true));
		assertEquals("" + at(mToday + 2, 17), column(id, "endDate"));
		assertEquals("1", column(id, "endDateWithTime"));
		// A second dialog offers to move the alarms; yes moves the alarm by the same two days,
		// keeping its 16.
		MenuTestKit.yes();
		assertEquals("" + at(mToday + 2, 16), alarmDate(alarm));
	}

	@Test
	public void editorResultsReachTheRow() throws Exception {
		long id = insertTask("Draft");
		MainActivity a = startTasks("Draft");
		// The same model object is passed to every editor below.
		ModelTask model = (ModelTask) ModelTask.loadTask(a, id);

		// The title through its editor, the other fields as their editors answer
		ActionTask.editTitle(a, model);
		ShadowActivity.IntentForResult request = EditorTestKit.started(a);
		NoteEditActivity title = EditorTestKit.start(NoteEditActivity.class, request.intent);
		EditorTestKit.edits(title).get(0).setText("Final draft");
		EditorTestKit.click(title, R.string.button_finish);
		// giveBack hands the title editor's real result to MainActivity under the request it
		// started.
		EditorTestKit.giveBack(a, request, title);
		assertEquals("Final draft", column(id, "title"));

		ActionTask.editNote(a, model);
		// Each of these editors is answered with a plain intent that carries only the field it
		// returns.
		answer(a, EditorTestKit.started(a), new Intent().putExtra("note", "Two pages"));
		ActionTask.editRecurrence(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putExtra("rule", "FREQ=WEEKLY"));
		ActionTask.editColor(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putExtra("color", 0xff00ff00));
		ActionTask.editIcon(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putExtra("icon", "star"));
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		ContentValues location = new ContentValues();
		location.put("title", "Office");
		list.add(location);
		ActionTask.editLocations(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putParcelableArrayListExtra("list", list));
		list = new ArrayList<ContentValues>();
		ContentValues alarm = new ContentValues();
		alarm.put("relative", 900);
		list.add(alarm);
		ActionTask.editAlarms(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putParcelableArrayListExtra("list", list));

		ActionTask.editAttachments(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putParcelableArrayListExtra("list",
				MenuTestKit.list(MenuTestKit.values("type", 2, "data_uri", "http://example.com/draft"))));

		assertEquals("Two pages", column(id, "note"));
		// Attachments use parent_type 3 for a task, where reminders and locations use 1.
		assertEquals("http://example.com/draft", MenuTestKit.value(PIContract.PIAttachments.CONTENT_URI, "data_uri", "parent_type=3 AND parent_id=" + id));
		assertEquals("FREQ=WEEKLY", column(id, "rrule"));
		// The colour is stored as a signed int: 0xff00ff00 is -16711936, and "" + 0xff00ff00 gives
		// that text.
		assertEquals("" + 0xff00ff00, column(id, "task_color"));
		assertEquals("star", column(id, "task_icon"));
		assertEquals("Office", MenuTestKit.value(PIContract.PILocations.CONTENT_URI, "title", "parent_type=1 AND parent_id=" + id));
		assertEquals("900", MenuTestKit.value(PIContract.PIReminders.CONTENT_URI, "relative", "parent_type=1 AND parent_id=" + id));
	}

	@Test
	public void sendAndMapHandTheTaskToOtherApps() throws Exception {
		long id = insertTask("Pick up parcel", "note", "At the desk");
		// A location row attached to the task, which showOnMap reads its title from.
		insert(PIContract.PILocations.CONTENT_URI, "parent_type", 1, "parent_id", id, "title", "Town Hall");
		MainActivity a = startTasks("Pick up parcel");
		menu(a, "Pick up parcel", R.id.MI_SEND_MENU);
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The subject is the task label, a colon, and the title; the body includes the note.
		assertEquals(a.getString(R.string.label_task) + ": Pick up parcel", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("At the desk"));

		ActionTask.showOnMap(a, id);
		// The location title goes into the query of a geo uri with the space encoded as +.
		assertEquals("geo:0,0?q=Town+Hall", shadowOf(a).getNextStartedActivity().getData().toString());
	}

	@Test
	public void templatesOpenTheirEditorDeleteWithUndoAndApplyToANewTask() throws Exception {
		MainActivity a = CalendarViewsTestData.startMainActivity(MainActivity.MODE_TASK, 1, mToday);
		// A stored template row whose id is used by editTemplate, deleteTemplate and the undo
		// check.
		long id = insert(PIContract.PITaskTemplates.CONTENT_URI, "template_title", "Weekly", "title", "Report", "calendar_id", mLocalCalendar);
		ActionTask.newTemplate(a);
		// newTemplate opens the editor in template mode; editTemplate opens it on the stored row.
		assertTrue(EditorTestKit.started(a).intent.getBooleanExtra("templateEdit", false));
		ActionTask.editTemplate(a, id);
		assertEquals(id, EditorTestKit.started(a).intent.getLongExtra("rowId", 0));

		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("template_title", "Weekly");
		// deleteTemplate only gets _id and template_title, then waits for yes before removing the
		// row; undo puts the same uri back.
		ActionTask.deleteTemplate(a.getPopupWrapper(), cv, null);
		MenuTestKit.yes();
		Uri uri = ContentUris.withAppendedId(PIContract.PITaskTemplates.CONTENT_URI, id);
		assertEquals(0, MenuTestKit.count(uri, null));
		MenuTestKit.undo(a.getPopupWrapper());
		assertEquals(1, MenuTestKit.count(uri, null));

		// The template fills what the task leaves empty, and its tags come as task tags
		ParcelableEntity template = new ParcelableEntity();
		template.getEntityValues().put("title", "Report");
		template.getEntityValues().put("note", "Numbers of the week");
		template.getEntityValues().put("starred", 1);
		ContentValues tag = new ContentValues();
		tag.put("tag_id", 5);
		tag.put("task_id", id);
		tag.put("is_template", 1);
		template.addSubValue(PIContract.PITasksTags.CONTENT_URI, tag);
		ParcelableEntity model = new ParcelableEntity();
		model.getEntityValues().put("title", "Sales report");
		// The model's own title stays, while note and starred come from the template because the
		// model has neither.
		ActionTask.applyTemplate(model, template);
		assertEquals("Sales report", model.getEntityValues().getAsString("title"));
		assertEquals("Numbers of the week", model.getEntityValues().getAsString("note"));
		assertEquals(1, (int) model.getEntityValues().getAsInteger("starred"));
		ContentValues copied = model.getSubValues(PIContract.PITasksTags.CONTENT_URI).get(0);
		// The copied tag is no longer marked as a template tag and has no task_id, so it attaches
		// to whichever task is saved.
		assertEquals(0, (int) copied.getAsInteger("is_template"));
		assertNull(copied.get("task_id"));
	}
}
