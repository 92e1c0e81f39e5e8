/*
 * Exercises the event actions through a real MainActivity started in agenda mode: items are
 * reached by long-pressing their title in the content view or by showing the item or day menu
 * directly, and entries are picked from the activity's popup. CalendarViewsTestData seeds events
 * relative to mToday, a day number, with at(day, hours) giving milliseconds. Actions that start an
 * editor are answered by feeding a result back with the request's cookie, and effects are checked
 * by reading event columns and the reminder, attendee, location, attachment, tag and template
 * tables through MenuTestKit. Undo is driven through the popup wrapper view.
 */
package net.ixsaza.pi3.actions;

import static net.ixsaza.pi3.actions.MenuTestKit.list;
import static net.ixsaza.pi3.actions.MenuTestKit.values;
import static net.ixsaza.pi3.mainview.CalendarViewsTestData.HOUR;
import static net.ixsaza.pi3.mainview.CalendarViewsTestData.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;

import java.util.Arrays;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.mainview.CalendarViewsTestData;
import net.ixsaza.pi3.mainview.editors.EventEditorActivity;
import net.ixsaza.pi3.mainview.editors.TaskEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

import com.amazon.android.KiwiPaid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The event actions, through the agenda's and the day's menus of the real MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ActionEventTest {
	/**
	 * Seeds the calendars and events and owns mCr, used to insert, update and delete rows
	 * directly.
	 */
	CalendarViewsTestData mData;
	Context mCtx;
	int mToday;

	@Before
	public void setUp() {
		mData = new CalendarViewsTestData();
		new EditorTestKit();
		MenuTestKit.returningUser();
		mCtx = RuntimeEnvironment.getApplication();
		mToday = mData.mToday;
	}

	@After
	public void tearDown() {
		// Sets the paid flag back to false after every test.
		KiwiPaid.set(false);
	}

	MainActivity startAgenda(final String shown) throws Exception {
		// Agenda mode on today; when a title is given, waits until a view with that text is in the
		// content view, so a long-press can find it.
		final MainActivity a = CalendarViewsTestData.startMainActivity(MainActivity.MODE_AGENDA, 1, mToday);
		if (shown != null)
			CalendarViewsTestData.waitFor(() -> EditorTestKit.find(a.mContentView, shown) != null);
		return a;
	}

	void menu(MainActivity a, String title, int... ids) {
		// Long-presses the view showing the title, then picks the ids in order, each from the
		// popup as it then stands.
		MenuTestKit.longPress(a.mContentView, title);
		for (int id : ids)
			MenuTestKit.pick(a.getPopupWrapper(), id);
	}

	/** The item menu of the occurrence, as the hour grid shows it for the item pressed. */
	void menu(MainActivity a, ModelInstance model, int... ids) {
		// The model is passed in directly, so any occurrence can be targeted, not only one the
		// agenda shows; 10,10 is where the menu is placed.
		ActionMenu.showMainViewContextMenu(a, a.mContentView, 10, 10, model);
		for (int id : ids)
			MenuTestKit.pick(a.getPopupWrapper(), id);
	}

	static Uri event(long id) {
		return ContentUris.withAppendedId(PIOwnCalendarContract.Events.CONTENT_URI, id);
	}

	static String column(long id, String column) {
		return MenuTestKit.value(event(id), column, null);
	}

	ModelInstance instance(long id, long begin) {
		// Occurrences are looked up by the event id and begin millis joined by a colon.
		return ModelInstance.getInstanceById(mCtx, id + ":" + begin);
	}

	/** The start of the event's occurrence on the day, 0 when it has none that day. */
	long occurrence(long id, int day) {
		ModelInstance model = instance(id, at(day, 0));
		// Asks for the occurrence at midnight of the day; 0 when none comes back or the one
		// returned starts on another day.
		return model != null && model.getStartDay() == day ? model.getStartMillis() : 0;
	}

	static void answer(Activity a, ShadowActivity.IntentForResult request, Intent data) {
		// The result carries the request's cookie extra back with it; idle then runs pending work
		// before the test reads rows.
		data.putExtra("cookie", request.intent.getStringExtra("cookie"));
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, data);
		EditorTestKit.idle();
	}

	@Test
	public void newEventFromTheDayMenuHandsOnDayTimeDurationAndTemplate() throws Exception {
		MainActivity a = startAgenda(null);
		// Template 4 is made the default before the menu opens, and comes through as
		// applyTemplate.
		Prefs.getInstance(a).setLong("defaultEventTemplate", 4);
		// The day menu at 9.5 hours on tomorrow with 90: minutes becomes 9 × 60 + 30 = 570 and
		// duration 90.
		ActionMenu.showDayContextMenu(a, a.mContentView, new Point(10, 10), at(mToday + 1, 9.5), true, 90);
		MenuTestKit.pick(a.getPopupWrapper(), R.id.MI_NEW_EVENT);
		ShadowActivity.IntentForResult r = EditorTestKit.started(a);
		assertEquals(EventEditorActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(201, r.requestCode);
		assertEquals(mToday + 1, r.intent.getIntExtra("day", 0));
		assertEquals(570, r.intent.getIntExtra("minutes", 0));
		assertEquals(90, r.intent.getIntExtra("duration", 0));
		assertEquals(4, r.intent.getLongExtra("applyTemplate", 0));

		// Without any calendar the editor is not opened
		mData.mCr.delete(PIOwnCalendarContract.Calendars.CONTENT_URI, null, null);
		ActionEvent.newEvent(a, mToday);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertEquals(a.getString(R.string.title_no_calendars), shadowOf(MenuTestKit.dialog()).getTitle().toString());
	}

	@Test
	public void editingARepeatingEventAsksWhichOccurrences() throws Exception {
		long id = mData.insertEvent("Standup", at(mToday, 9), at(mToday, 9.25), false, "FREQ=DAILY");
		MainActivity a = startAgenda("Standup");
		menu(a, "Standup", R.id.MI_EDIT_TASK);
		MenuTestKit.choose(ActionEvent.RECUR_ALL);
		// RECUR_ALL opens the editor on the series row itself, by its id.
		assertEquals(id, EditorTestKit.started(a).intent.getLongExtra("rowId", 0));

		menu(a, "Standup", R.id.MI_EDIT_TASK);
		MenuTestKit.choose(ActionEvent.RECUR_THIS_AND_FUTURE);
		Intent future = EditorTestKit.started(a).intent;
		// This and future opens on a copy: no id, the daily rule kept, and the occurrence passed
		// separately as thisAndFutureInstance.
		ContentValues copy = ((ParcelableEntity) future.getParcelableExtra("event")).getEntityValues();
		assertNull(copy.get("_id"));
		assertEquals("FREQ=DAILY", copy.getAsString("rrule"));
		assertNotNull(future.getParcelableExtra("thisAndFutureInstance"));

		// One occurrence: a copy without the rule, tied to the series by its sync id
		menu(a, "Standup", R.id.MI_EDIT_TASK);
		MenuTestKit.choose(ActionEvent.RECUR_THIS);
		Intent single = EditorTestKit.started(a).intent;
		assertTrue(single.getBooleanExtra("singleInstance", false));
		ContentValues exception = ((ParcelableEntity) single.getParcelableExtra("event")).getEntityValues();
		assertNull(exception.get("rrule"));
		// The one-off copy points at the series by original_sync_id, equal to the series row's
		// _sync_id.
		assertEquals(column(id, "_sync_id"), exception.getAsString("original_sync_id"));
	}

	@Test
	public void duplicateAndConvertOpenTheEditorsOnTheEvent() throws Exception {
		long id = mData.insertEvent("Lunch", at(mToday, 12), at(mToday, 13), false, null);
		MainActivity a = startAgenda("Lunch");
		menu(a, "Lunch", R.id.MI_DUPLICATE);
		ContentValues copy = ((ParcelableEntity) EditorTestKit.started(a).intent.getParcelableExtra("event")).getEntityValues();
		assertEquals("Lunch", copy.getAsString("title"));
		assertNull(copy.get("_id"));

		menu(a, "Lunch", R.id.MI_CONVERT_TO_TASK);
		ShadowActivity.IntentForResult r = EditorTestKit.started(a);
		assertEquals(TaskEditorActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(id, (long) ((ParcelableEntity) r.intent.getParcelableExtra("event")).getEntityValues().getAsLong("_id"));
	}

	@Test
	public void movesKeepTheTimeOfDay() throws Exception {
		long id = mData.insertEvent("Lunch", at(mToday, 12), at(mToday, 13), false, null);
		MainActivity a = startAgenda("Lunch");
		menu(a, "Lunch", R.id.MI_SELECT_N_NEXT_DAYS);
		MenuTestKit.choose(51);
		// After this choice both start and end sit two days later with 12:00 and 13:00 kept.
		assertEquals("" + at(mToday + 2, 12), column(id, "dtstart"));
		assertEquals("" + at(mToday + 2, 13), column(id, "dtend"));

		// The small relative move on the today+2 occurrence brings it back to today+1 at 12:00.
		menu(a, instance(id, at(mToday + 2, 12)), R.id.MI_MOVE_TASK_TO_RELATIVE_SMALL);
		assertEquals("" + at(mToday + 1, 12), column(id, "dtstart"));

		menu(a, instance(id, at(mToday + 1, 12)), R.id.MI_MOVE_TO);
		ShadowActivity.IntentForResult request = EditorTestKit.started(a);
		// Move-to opens a date picker with code 500.
		assertEquals(500, request.requestCode);
		answer(a, request, new Intent().putExtra("date1", at(mToday + 5, 0)));
		// The answer is midnight of today+5, yet the event lands at 12:00 to 13:00 that day: the
		// time of day comes from the event.
		assertEquals("" + at(mToday + 5, 12), column(id, "dtstart"));
		assertEquals("" + at(mToday + 5, 13), column(id, "dtend"));
	}

	@Test
	public void deleteOfThisAllOrFutureOccurrencesWithUndo() throws Exception {
		// Ten daily occurrences from three days ago, so today is the fourth and the last is
		// today+6.
		long id = mData.insertEvent("Standup", at(mToday - 3, 9), at(mToday - 3, 9.25), false, "FREQ=DAILY;COUNT=10");
		MainActivity a = startAgenda(null);
		android.view.View wrapper = a.getPopupWrapper();

		// This and future: the rule ends the day before, by UNTIL instead of COUNT
		ActionEvent.delete(wrapper, instance(id, at(mToday, 9)), null);
		MenuTestKit.choose(ActionEvent.RECUR_THIS_AND_FUTURE);
		// Cutting at today swaps COUNT for UNTIL on today-1; the expected date is built from a
		// Time at that midnight, with month + 1 as Time counts months from 0.
		String rule = column(id, "rrule");
		assertFalse(rule, rule.contains("COUNT"));
		android.text.format.Time until = new android.text.format.Time();
		until.set(at(mToday - 1, 0));
		assertTrue(rule, rule.contains(String.format("UNTIL=%04d%02d%02d", until.year, until.month + 1, until.monthDay)));
		assertEquals(0, occurrence(id, mToday));
		assertTrue(occurrence(id, mToday - 1) != 0);
		MenuTestKit.undo(wrapper);
		// Undo restores the rule string exactly, COUNT included.
		assertEquals("FREQ=DAILY;COUNT=10", column(id, "rrule"));

		// This one: an exception hides the occurrence, undo removes it again
		ActionEvent.delete(wrapper, instance(id, at(mToday, 9)), null);
		MenuTestKit.choose(ActionEvent.RECUR_THIS);
		assertEquals(0, occurrence(id, mToday));
		assertTrue(occurrence(id, mToday + 1) != 0);
		MenuTestKit.undo(wrapper);
		// Undo drops the hiding exception, so today's 9:00 occurrence is back.
		assertEquals(at(mToday, 9), occurrence(id, mToday));

		// All: the series is kept marked deleted for the sync, undo clears the mark
		ActionEvent.delete(wrapper, instance(id, at(mToday, 9)), null);
		MenuTestKit.choose(ActionEvent.RECUR_ALL);
		// The row stays with deleted 1, and its occurrences vanish.
		assertEquals("1", column(id, "deleted"));
		assertEquals(0, occurrence(id, mToday));
		MenuTestKit.undo(wrapper);
		assertEquals("0", column(id, "deleted"));
		assertEquals(at(mToday, 9), occurrence(id, mToday));

		// This and future from the first occurrence deletes the series
		ActionEvent.delete(wrapper, instance(id, at(mToday - 3, 9)), null);
		MenuTestKit.choose(ActionEvent.RECUR_THIS_AND_FUTURE);
		// UNTIL here would be the day before the first occurrence, leaving none, so the whole
		// series is marked deleted instead.
		assertEquals("1", column(id, "deleted"));
	}

	@Test
	public void copyCutAndPasteGoThroughTheClipboard() throws Exception {
		long id = mData.insertEvent("Lunch", at(mToday, 12), at(mToday, 13), false, null);
		MainActivity a = startAgenda("Lunch");
		menu(a, "Lunch", R.id.MI_COPY_EVENT);
		// Copy puts one entry on the clipboard.
		assertEquals(1, a.getClipboard().size());
		ActionMenu.showDayContextMenu(a, a.mContentView, new Point(10, 10), at(mToday + 1, 15), true, -1);
		MenuTestKit.pick(a.getPopupWrapper(), R.id.MI_PASTE);
		// Paste at 15:00 on tomorrow makes a new Lunch from 15 to 16, keeping the one-hour length;
		// the original is excluded by its id.
		assertEquals("" + at(mToday + 1, 15), MenuTestKit.value(PIOwnCalendarContract.Events.CONTENT_URI, "dtstart", "title='Lunch' AND _id!=" + id));
		assertEquals("" + at(mToday + 1, 16), MenuTestKit.value(PIOwnCalendarContract.Events.CONTENT_URI, "dtend", "title='Lunch' AND _id!=" + id));
		// A copied entry stays on the clipboard after a paste.
		assertEquals(1, a.getClipboard().size());
		ActionMenu.showDayContextMenu(a, a.mContentView, new Point(10, 10), at(mToday, 0), false, -1);
		MenuTestKit.pick(a.getPopupWrapper(), R.id.MI_CLEAR_CLIPBOARD);
		assertEquals(0, a.getClipboard().size());
		// With the clipboard empty its own menu is not shown, so the call returns false.
		assertFalse(ActionMenu.showClipboardContextMenu(a, a.mContentView, new Point(10, 10)));

		// The clipboard's own menu empties it as well
		menu(a, "Lunch", R.id.MI_COPY_EVENT);
		assertTrue(ActionMenu.showClipboardContextMenu(a, a.mContentView, new Point(10, 10)));
		MenuTestKit.pick(a.getPopupWrapper(), R.id.MI_CLEAR_CLIPBOARD);
		assertEquals(0, a.getClipboard().size());

		menu(a, "Lunch", R.id.MI_CUT_EVENT);
		ActionMenu.showDayContextMenu(a, a.mContentView, new Point(10, 10), at(mToday + 2, 10), true, -1);
		MenuTestKit.pick(a.getPopupWrapper(), R.id.MI_PASTE);
		// A cut entry is used up by the paste, which moves the original: still two Lunch rows, the
		// earlier pasted copy and the moved original at today+2 10:00.
		assertEquals(0, a.getClipboard().size());
		assertEquals(2, MenuTestKit.count(PIOwnCalendarContract.Events.CONTENT_URI, "title='Lunch'"));
		assertEquals("" + at(mToday + 2, 10), column(id, "dtstart"));
	}

	@Test
	public void pasteSkipsAnEventDeletedSinceItWasCopied() throws Exception {
		long id = mData.insertEvent("Lunch", at(mToday, 12), at(mToday, 13), false, null);
		long gym = mData.insertEvent("Gym", at(mToday, 18), at(mToday, 19), false, null);
		MainActivity a = startAgenda("Gym");
		menu(a, "Gym", R.id.MI_COPY_EVENT);
		menu(a, "Lunch", R.id.MI_COPY_EVENT);
		// Gym is deleted after both were copied; paste then asks, answered yes, and only Lunch is
		// pasted.
		mData.mCr.delete(event(gym), null, null);
		ActionMenu.showDayContextMenu(a, a.mContentView, new Point(10, 10), at(mToday + 1, 0), false, -1);
		MenuTestKit.pick(a.getPopupWrapper(), R.id.MI_PASTE);
		MenuTestKit.yes();
		// The menu is opened at midnight of tomorrow, and Lunch keeps its own 12:00.
		assertEquals("" + at(mToday + 1, 12), MenuTestKit.value(PIOwnCalendarContract.Events.CONTENT_URI, "dtstart", "title='Lunch' AND _id!=" + id));
	}

	@Test
	public void fieldEditorsAndPickersWriteTheEvent() throws Exception {
		long id = mData.insertEvent("Lunch", at(mToday, 12), at(mToday, 13), false, null);
		// A single tag, so editTags later offers it as item 0.
		long tag = ContentUris.parseId(mData.mCr.insert(PIContract.PITags.CONTENT_URI, values("tag_title", "Food")));
		MainActivity a = startAgenda("Lunch");
		ModelInstance model = instance(id, at(mToday, 12));

		// Each field editor is answered with the extra it reads: note for title and description,
		// list for alarms, attendees, locations and attachments, then color and icon.
		ActionEvent.editTitle(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putExtra("note", "Team lunch"));
		ActionEvent.editNote(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putExtra("note", "Table for six"));
		ActionEvent.editAlarms(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putParcelableArrayListExtra("list", list(values("minutes", 15, "method", 1))));
		ActionEvent.editAttendees(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putParcelableArrayListExtra("list",
				list(values("attendeeName", "Ann", "attendeeEmail", "ann@example.com"))));
		ActionEvent.editLocations(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putParcelableArrayListExtra("list", list(values("title", "Cafe"))));
		ActionEvent.editColor(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putExtra("color", 0xff112233));
		ActionEvent.editIcon(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putExtra("icon", "\uE415"));
		ActionEvent.editAttachments(a, model);
		answer(a, EditorTestKit.started(a), new Intent().putParcelableArrayListExtra("list", list(values("type", 2, "data_uri", "http://example.com/menu"))));

		assertEquals("Team lunch", column(id, "title"));
		assertTrue(column(id, "description").contains("Table for six"));
		assertEquals("15", MenuTestKit.value(PIOwnCalendarContract.Reminders.CONTENT_URI, "minutes", "event_id=" + id));
		assertEquals("ann@example.com", MenuTestKit.value(PIOwnCalendarContract.Attendees.CONTENT_URI, "attendeeEmail", "event_id=" + id));
		assertEquals("Cafe", column(id, "eventLocation"));
		// The location is written twice: into eventLocation and as a location row with parent_type
		// 0; attachments use parent_type 2.
		assertEquals("Cafe", MenuTestKit.value(PIContract.PILocations.CONTENT_URI, "title", "parent_type=0 AND parent_id=" + id));
		assertEquals("" + 0xff112233, column(id, "eventColor"));
		assertEquals("\uE415", PICalendarContractUtils.loadEventIcon(mData.mCr, id));
		assertEquals("http://example.com/menu", MenuTestKit.value(PIContract.PIAttachments.CONTENT_URI, "data_uri", "parent_type=2 AND parent_id=" + id));

		ActionEvent.editDateTime(a, model);
		ShadowActivity.IntentForResult request = EditorTestKit.started(a);
		assertEquals(112, request.requestCode);
		// The date and time editor, code 112, answered with 11:00 to 13:00; the model is reloaded
		// after, as its begin has changed.
		answer(a, request, new Intent().putExtra("mode", 0).putExtra("date1", at(mToday, 11)).putExtra("date2", at(mToday, 13)));
		assertEquals("" + at(mToday, 11), column(id, "dtstart"));
		model = instance(id, at(mToday, 11));

		// Duration, tags and calendar come from dialogs
		ActionEvent.editDuration(a, model);
		MenuTestKit.choose(4);
		// After choice 4 the end is 12:30 from the new 11:00 start.
		assertEquals("" + at(mToday, 12.5), column(id, "dtend"));
		ActionEvent.editTags(a, model);
		MenuTestKit.choose(0);
		MenuTestKit.yes();
		// Item 0 is the one tag, confirmed with yes; the event's tags come back as only its id.
		assertEquals(Arrays.asList(tag), net.ixsaza.pi3.shared.Utils.fromArrayLong(PICalendarContractUtils.loadEventTagsAsLong(mData.mCr, id)));

		ContentValues cal = values("account_name", "local", "account_type", "local", "name", "Work", "calendar_displayName", "Work",
				"calendar_access_level", 700, "visible", 1);
		Uri cals = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", "local").appendQueryParameter("account_type", "local").build();
		// A second calendar, Work, in a local account, inserted with sync-adapter and account
		// query parameters on the uri.
		long work = ContentUris.parseId(mData.mCr.insert(cals, cal));
		// A hidden calendar is offered after "show hidden"; calendars are listed by name
		Prefs.getInstance(a).setString("appHiddenCalendars", "" + work);
		ActionEvent.editCalendar(a, model);
		// With Work hidden the list holds one calendar; the negative button brings the hidden one
		// in, giving two, and item 1 is Work.
		assertEquals(1, MenuTestKit.dialog().getListView().getCount());
		MenuTestKit.button(android.app.AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, MenuTestKit.dialog().getListView().getCount());
		MenuTestKit.choose(1);
		assertEquals("" + work, MenuTestKit.value(PIOwnCalendarContract.Events.CONTENT_URI, "calendar_id", "title='Team lunch' AND deleted=0"));
	}

	@Test
	public void repetitionSwitchedOnAndOffKeepsTheOccurrencesLength() throws Exception {
		long id = mData.insertEvent("Meeting", at(mToday, 10), at(mToday, 12), false, null);
		MainActivity a = startAgenda("Meeting");
		setRule(a, id, at(mToday, 10), "FREQ=DAILY");
		ModelInstance next = instance(id, at(mToday + 1, 10));
		// Adding a daily rule keeps the 10:00 to 12:00 length on tomorrow's occurrence.
		assertEquals(2 * HOUR, next.getEndMillis() - next.getStartMillis());

		setRule(a, id, at(mToday, 10), "");
		ModelInstance single = instance(id, at(mToday, 10));
		assertEquals(2 * HOUR, single.getEndMillis() - single.getStartMillis());
		// An empty rule ends repetition: one two-hour occurrence and none tomorrow.
		assertEquals(0, occurrence(id, mToday + 1));

		// Repeating again: the length kept as a duration gives the end
		setRule(a, id, at(mToday, 10), "FREQ=WEEKLY");
		next = instance(id, at(mToday + 7, 10));
		// Weekly, the next occurrence is seven days on at 10:00, still two hours long.
		assertEquals(at(mToday + 7, 10), next.getStartMillis());
		assertEquals(2 * HOUR, next.getEndMillis() - next.getStartMillis());
	}

	@Test
	public void allDayRepetitionSwitchedOffEndsTheNextDay() throws Exception {
		// The all-day series starts at UTC midnight of today and ends a day later.
		long start = UtilsDate.julianDayToDate(mToday, "UTC");
		long id = mData.insertEvent("Holiday", start, start + 24 * HOUR, true, "FREQ=WEEKLY");
		// One day as the event editor stores it for an all-day series
		mData.mCr.update(event(id), values("duration", "P1D"), null, null);
		MainActivity a = startAgenda("Holiday");
		setRule(a, id, start, "");
		// Dropping the rule writes dtend as start plus one day, the P1D duration set above.
		assertEquals("" + (start + 24 * HOUR), column(id, "dtend"));
	}

	void setRule(MainActivity a, long id, long begin, String rule) {
		ActionEvent.editRecurrence(a, instance(id, begin));
		ShadowActivity.IntentForResult request = EditorTestKit.started(a);
		// The recurrence editor uses code 113; an empty rule string means no repetition.
		assertEquals(113, request.requestCode);
		answer(a, request, new Intent().putExtra("rule", rule));
	}

	@Test
	public void mapMailAndSendHandTheEventToOtherApps() throws Exception {
		long id = mData.insertEvent("Lunch", at(mToday, 12), at(mToday, 13), false, null);
		ContentValues cv = values("eventLocation", "Cafe");
		// The location and two attendees are written directly, before the activity starts.
		mData.mCr.update(event(id), cv, null, null);
		for (String mail : new String[] { "ann@example.com", "bob@example.com" })
			mData.mCr.insert(PIOwnCalendarContract.Attendees.CONTENT_URI, values("event_id", id, "attendeeEmail", mail));
		MainActivity a = startAgenda(null);
		ModelInstance model = instance(id, at(mToday, 12));

		ActionEvent.showOnMap(a, id);
		// The map uri is geo:0,0 with the location text as its query.
		assertEquals("geo:0,0?q=Cafe", shadowOf(a).getNextStartedActivity().getData().toString());

		ActionEvent.sendEmail(a, model);
		MenuTestKit.choose(1);
		MenuTestKit.yes();
		Intent mail = shadowOf(a).getNextStartedActivity();
		// Choosing item 1 and confirming leaves only the second attendee's address in EXTRA_EMAIL.
		assertEquals(Arrays.asList("bob@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

		menu(a, model, R.id.MI_SEND_MENU);
		Intent send = shadowOf(a).getNextStartedActivity();
		// The subject is the event label and the title joined by ": "; the body holds the
		// location.
		assertEquals(a.getString(R.string.label_event) + ": Lunch", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Cafe"));
	}

	@Test
	public void templatesOpenTheirEditorDeleteWithUndoAndApplyTheirTimeOfDay() throws Exception {
		MainActivity a = startAgenda(null);
		ActionEvent.newTemplate(a);
		// newTemplate opens the event editor with templateEdit set.
		assertTrue(EditorTestKit.started(a).intent.getBooleanExtra("templateEdit", false));

		// The id of a calendar from the seeded data, needed by the template row.
		long calendarId = Long.parseLong(MenuTestKit.value(PIOwnCalendarContract.Calendars.CONTENT_URI, "_id", null));
		long id = ContentUris.parseId(mData.mCr.insert(PIContract.PIEventTemplates.CONTENT_URI,
				values("template_title", "Gym", "title", "Gym", "calendar_id", calendarId)));
		ActionEvent.editTemplate(a, id);
		assertEquals(id, EditorTestKit.started(a).intent.getLongExtra("rowId", 0));
		ContentValues cv = values("_id", id, "template_title", "Gym");
		// deleteTemplate gets only the row's id and title; after yes the row is gone, and undo
		// brings it back under the same id.
		ActionEvent.deleteTemplate(a.getPopupWrapper(), cv, null);
		MenuTestKit.yes();
		Uri uri = ContentUris.withAppendedId(PIContract.PIEventTemplates.CONTENT_URI, id);
		assertEquals(0, MenuTestKit.count(uri, null));
		MenuTestKit.undo(a.getPopupWrapper());
		assertEquals(1, MenuTestKit.count(uri, null));

		// The template's time of day and length on the event's day, its alarm in minutes
		ParcelableEntity template = new ParcelableEntity(values("title", "Gym", "calendar_id", calendarId,
				"dtstart", at(mToday - 30, 18), "dtend", at(mToday - 30, 19.5), "allDay", 0));
		template.addSubValue(PIContract.PIReminders.CONTENT_URI, values("relative", 900));
		ParcelableEntity event = new ParcelableEntity(values("title", "", "dtstart", at(mToday + 1, 9), "dtend", at(mToday + 1, 10), "allDay", 0));
		// The template is dated 30 days back at 18:00 to 19:30; applied to tomorrow's 9:00 to
		// 10:00 event it gives 18:00 to 19:30 tomorrow, its title, and a reminder whose relative
		// 900 comes back as 15 minutes.
		ActionEvent.applyTemplate(mData.mCr, event, template);
		assertEquals("Gym", event.getEntityValues().getAsString("title"));
		assertEquals(at(mToday + 1, 18), (long) event.getEntityValues().getAsLong("dtstart"));
		assertEquals(at(mToday + 1, 19.5), (long) event.getEntityValues().getAsLong("dtend"));
		assertEquals(15, (int) event.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI).get(0).getAsInteger("minutes"));
	}
}
