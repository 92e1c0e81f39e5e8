/*
 * Tests the agenda by starting the real MainActivity in agenda mode over fixtures from
 * CalendarViewsTestData. It then reads the adapter's mDays map, which keys lists of models by
 * julian day, or the rows of the list view. The adapter loads on another thread, so each test
 * first waits on the main looper for a state it expects before it asserts. tearDown clears the
 * paid flag that startMainActivity sets.
 */
package net.ixsaza.pi3.mainview.agenda;

import static net.ixsaza.pi3.mainview.CalendarViewsTestData.at;
import static net.ixsaza.pi3.mainview.CalendarViewsTestData.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ImageSpan;

import com.amazon.android.KiwiPaid;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Supplier;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.mainview.CalendarViewsTestData;
import net.ixsaza.pi3.mainview.editors.NoteEditorActivity;
import net.ixsaza.pi3.mainview.listitems.TaskView;
import net.ixsaza.pi3.prefs.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The agenda view, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AgendaListAdapterTest {

	/**
	 * startMainActivity set the paid flag, and it would otherwise carry into later tests.
	 */
	@After
	public void tearDown() {
		KiwiPaid.set(false);
	}

	@Test
	public void itemsShowOnTheirDaysAcrossLoadedBlocks() throws Exception {
		CalendarViewsTestData data = new CalendarViewsTestData();
		final int d = data.mToday;
		// The rule allows three daily occurrences, so Standup shows on d, d+1 and d+2 and not on
		// d+3.
		data.insertEvent("Standup", at(d, 9), at(d, 9.25), false, "FREQ=DAILY;COUNT=3");
		// The first block loaded is d-14 to d+27; the trip runs into the next block, where dinner is.
		data.insertEvent("Trip", at(d + 26, 10), at(d + 29, 10), false, null);
		// Dinner on d+28 lies in the second block only; Trip must show there next to it.
		data.insertEvent("Dinner", at(d + 28, 19), at(d + 28, 20), false, null);

		MainActivity main = CalendarViewsTestData.startMainActivity(MainActivity.MODE_AGENDA, 1, d);
		final AgendaListAdapter agenda = ((MainViewAgenda) main.getMainView()).mAdapter;
		// A key for d+29 appears only once the second block has loaded, so both blocks are in when
		// the asserts run.
		CalendarViewsTestData.waitFor(() -> agenda.mDays.containsKey(d + 29));

		assertEquals("Standup", titles(agenda.mDays.get(d)));
		assertEquals("Standup", titles(agenda.mDays.get(d + 2)));
		// A day with no items has no key, so get returns null rather than an empty list.
		assertEquals(null, agenda.mDays.get(d + 3));
		assertEquals("Trip", titles(agenda.mDays.get(d + 27)));
		// Trip began on an earlier day, and it is listed before Dinner.
		assertEquals("Trip,Dinner", titles(agenda.mDays.get(d + 28)));
	}

	@Test
	public void newEventsShowAtOnceOnAnEmptyAgendaAndBeforeItsFirstItem() throws Exception {
		CalendarViewsTestData data = new CalendarViewsTestData();
		final int d = data.mToday;
		MainActivity main = CalendarViewsTestData.startMainActivity(MainActivity.MODE_AGENDA, 1, d);
		final AgendaListAdapter agenda = ((MainViewAgenda) main.getMainView()).mAdapter;
		// mLoadedFirst reaching d-14 marks the first block as loaded; with no data, the agenda is
		// empty at this point.
		CalendarViewsTestData.waitFor(() -> agenda.mLoadedFirst == d - 14);

		// The first insert lands on an empty agenda, and the second on a day before its only item;
		// each must appear without the list being reloaded by hand.
		data.insertEvent("Offsite", at(d + 3, 9), at(d + 3, 17), false, null);
		CalendarViewsTestData.waitFor(() -> agenda.mDays.containsKey(d + 3));
		data.insertEvent("Lunch with Ann", at(d, 12), at(d, 13), false, null);
		CalendarViewsTestData.waitFor(() -> agenda.mDays.containsKey(d));
		assertEquals("Lunch with Ann", titles(agenda.mDays.get(d)));
	}

	@Test
	public void tapWithEditOnTapOpensTheNoteEditor() throws Exception {
		CalendarViewsTestData data = new CalendarViewsTestData();
		final int d = data.mToday;
		// The note is pinned to today in the task calendar.
		data.insertNote("Shopping", d, data.getTaskCalendarId());
		Prefs.getInstance(RuntimeEnvironment.getApplication()).setBoolean("editOnTap", true);

		MainActivity main = CalendarViewsTestData.startMainActivity(MainActivity.MODE_AGENDA, 1, d);
		final AgendaListView list = CalendarViewsTestData.findShown(main.getWindow().getDecorView(), AgendaListView.class).get(0);
		// The single note gives the list two rows; position 1 is clicked below as the note's row.
		CalendarViewsTestData.waitFor(() -> list.getCount() == 2);

		list.performItemClick(null, 1, 0);
		// Robolectric records the started intent instead of launching it, so the next started
		// activity names the editor.
		assertEquals(NoteEditorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void checkboxTappedTwiceInOneRowShowsItsFirstStateAgain() throws Exception {
		CalendarViewsTestData data = new CalendarViewsTestData();
		final int d = data.mToday;
		data.insertTask("Pay rent", at(d, 12));

		MainActivity main = CalendarViewsTestData.startMainActivity(MainActivity.MODE_AGENDA, 1, d);
		final AgendaListView list = CalendarViewsTestData.findShown(main.getWindow().getDecorView(), AgendaListView.class).get(0);
		CalendarViewsTestData.waitFor(() -> list.getCount() == 2);
		final TaskView row = CalendarViewsTestData.findShown(list, TaskView.class).get(0);
		// The image spans the row's two texts show: the checkbox, and any icons
		Supplier<HashSet<ImageSpan>> shown = () -> {
			HashSet<ImageSpan> spans = new HashSet<ImageSpan>();
			for (CharSequence t : new CharSequence[] { row.getLeftTextView().getText(), row.getRightTextView().getText() })
				if (t instanceof Spanned)
					spans.addAll(Arrays.asList(((Spanned) t).getSpans(0, t.length(), ImageSpan.class)));
			return spans;
		};
		// A non-empty set shows that the checkbox image is there to compare.
		HashSet<ImageSpan> before = shown.get();
		assertTrue(before.size() > 0);

		// After one toggle only the count is checked, since the checkbox image may change.
		row.toggleCompleted();
		assertEquals(before.size(), shown.get().size());
		// After the second toggle, the set must equal the first one again.
		row.toggleCompleted();
		assertEquals(before, shown.get());
	}
}
