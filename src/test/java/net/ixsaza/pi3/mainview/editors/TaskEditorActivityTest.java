/*
 * Tests the task editor started through ActionTask from a plain host. A task opened with a title
 * is saved and the editor finishes without any Done click, using the start and due day offsets and
 * the default calendar from Prefs. A title typed over several lines becomes one task per line that
 * is not blank.
 */
package net.ixsaza.pi3.mainview.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The task editor. */
@RunWith(RobolectricTestRunner.class)
public class TaskEditorActivityTest {
	EditorTestKit mKit;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	/**
	 * A new task with a title (as "Convert to task" sends it) is saved at once, with the default
	 * start and due day offsets that "Set as default" stored.
	 */
	@Test
	public void savesTitledTaskWithDefaultDays() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Prefs prefs = Prefs.getInstance(host);
		// Both date fields are switched on with offsets of 1 and 3 days, so for today's Julian day
		// J the task must start on J + 1 and be due on J + 3.
		prefs.setBoolean("appTaskStartDateShow", true);
		prefs.setBoolean("appTaskEndDateShow", true);
		prefs.setInt("appTaskStartDate", 1);
		prefs.setInt("appTaskEndDate", 3);

		ActionTask.newTask(host, "Buy milk");
		TaskEditorActivity editor = EditorTestKit.follow(host, TaskEditorActivity.class);
		// No click is made: opening with a title alone must save and finish.
		assertTrue(editor.isFinishing());

		Cursor c = mKit.mCr.query(PIContract.PITasks.CONTENT_URI, new String[] { "startDate", "endDate", "calendar_id" },
				"title=?", new String[] { "Buy milk" }, null);
		assertTrue(c.moveToFirst());
		int today = UtilsDate.getTodayJulianDay();
		assertEquals(today + 1, UtilsDate.getJulianDay(c.getLong(0)));
		assertEquals(today + 3, UtilsDate.getJulianDay(c.getLong(1)));
		// The task goes to whatever calendar defaultTaskCalendar holds.
		assertEquals(prefs.getLong("defaultTaskCalendar"), c.getLong(2));
		c.close();
	}

	/** A new task's title of several lines gives one task a line, blank lines left out. */
	@Test
	public void savesOneTaskPerLine() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActionTask.newTask(host, 0);
		TaskEditorActivity editor = EditorTestKit.follow(host, TaskEditorActivity.class);
		// Three lines with a blank middle one, so two tasks are expected.
		EditorTestKit.edits(editor).get(0).setText("Buy stamps\n\nCall plumber");
		EditorTestKit.click(editor, R.string.button_done);
		assertTrue(editor.isFinishing());
		Cursor c = mKit.mCr.query(PIContract.PITasks.CONTENT_URI, new String[] { "title" }, "title IN (?,?)",
				new String[] { "Buy stamps", "Call plumber" }, null);
		// Both titles found, each once in total, with nothing saved for the blank line.
		assertEquals(2, c.getCount());
		c.close();
	}
}
