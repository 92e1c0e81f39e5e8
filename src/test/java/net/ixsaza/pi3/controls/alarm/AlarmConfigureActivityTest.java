/*
 * Robolectric tests of AlarmConfigureActivity used for task alarms. One test goes from the
 * preview's edit-alarms action on a stored task through the list and the date picker. It saves the
 * result with ActionUtils.processEdits and reads the reminder row back. The other two start the
 * list directly with a prepared alarm list and a due date, then check the picker's start time and
 * the returned list. Each step finds the next screen's intent through EditorTestKit.started and
 * feeds results back with giveBack.
 */
package net.ixsaza.pi3.controls.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The alarm list in its task mode. */
@RunWith(RobolectricTestRunner.class)
public class AlarmConfigureActivityTest {
	EditorTestKit mKit;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	/** Preview's "Edit alarms" on a task: the first alarm is picked and stored for the task. */
	@Test
	public void addsTaskAlarm() {
		// The current hour count plus 48, times an hour, gives a whole-hour time two days ahead;
		// the same formula is used in each test.
		long due = (System.currentTimeMillis() / 3600000L + 48) * 3600000L;
		ContentValues task = new ContentValues();
		task.put("title", "Report");
		task.put("calendar_id", 1L);
		task.put("endDate", due);
		long taskId = ContentUris.parseId(mKit.mCr.insert(PIContract.PITasks.CONTENT_URI, task));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActionTask.editAlarms(host, (ModelTask) ModelTask.loadTask(host, taskId));
		ShadowActivity.IntentForResult toList = EditorTestKit.started(host);
		AlarmConfigureActivity list = EditorTestKit.start(AlarmConfigureActivity.class, toList.intent);

		// an empty list opens the picker at the task's date
		ShadowActivity.IntentForResult toPicker = EditorTestKit.started(list);
		// The picker is handed the task's due date as date1.
		assertEquals(due, toPicker.intent.getLongExtra("date1", 0));
		DateTimeSelectionActivity picker = EditorTestKit.start(DateTimeSelectionActivity.class, toPicker.intent);
		EditorTestKit.click(picker, R.string.button_done);
		// Returns the picker's result to the list, which on its first alarm finishes and hands the
		// alarm to its caller.
		EditorTestKit.giveBack(list, toPicker, picker);
		assertTrue(list.isFinishing());
		// The list's result is applied with the request code the action started it with.
		assertTrue(ActionUtils.processEdits(host, shadowOf(list).getResultIntent(), toList.requestCode, Activity.RESULT_OK));

		// The reminder must belong to the task just created; exactly one row is expected.
		Cursor c = mKit.mCr.query(PIContract.PIReminders.CONTENT_URI, new String[] { "date" }, "parent_type=1 AND parent_id=" + taskId, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Compared in whole minutes, so seconds or milliseconds set by the picker do not matter;
		// since due is a whole hour, the stored minute must equal it.
		assertEquals(due / 60000L, c.getLong(0) / 60000L);
		c.close();
	}

	/** A relative task alarm opens the picker at the time its row shows, not in 1970. */
	@Test
	public void relativeAlarmOpensAtItsTime() {
		long due = (System.currentTimeMillis() / 3600000L + 48) * 3600000L;
		ArrayList<ContentValues> alarms = new ArrayList<ContentValues>();
		ContentValues alarm = new ContentValues();
		// An alarm with no absolute date but a relative offset of 3600; the expected picker time
		// of due minus 3,600,000 ms shows the offset counts seconds before the due date.
		alarm.put("date", 0L);
		alarm.put("relative", 3600);
		alarms.add(alarm);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmConfigureActivity.class);
		intent.putExtra("mode", 2);
		intent.putParcelableArrayListExtra("list", alarms);
		intent.putExtra("date", due);
		AlarmConfigureActivity list = EditorTestKit.start(AlarmConfigureActivity.class, intent);
		// Clicks the first row without a view; the picker must open at due minus one hour, not at
		// date 0.
		list.mListView.performItemClick(null, 0, 0);
		assertEquals(due - 3600000L, EditorTestKit.started(list).intent.getLongExtra("date1", 0));
	}

	/** A second task alarm picked at the first one's time: the list the task editor gets back still sorts. */
	@Test
	public void secondAlarmAtTheSameTimeSorts() {
		long due = (System.currentTimeMillis() / 3600000L + 48) * 3600000L;
		ArrayList<ContentValues> alarms = new ArrayList<ContentValues>();
		ContentValues alarm = new ContentValues();
		alarm.put("date", due);
		alarm.put("relative", 0);
		alarms.add(alarm);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmConfigureActivity.class);
		intent.putExtra("mode", 2);
		intent.putParcelableArrayListExtra("list", alarms);
		intent.putExtra("date", due);
		AlarmConfigureActivity list = EditorTestKit.start(AlarmConfigureActivity.class, intent);

		list.mListView.performItemClick(null, 1, 0); // the "+" row
		// The picker is started without changing anything, so Done picks the preset time, the same
		// as the existing alarm.
		ShadowActivity.IntentForResult toPicker = EditorTestKit.started(list);
		DateTimeSelectionActivity picker = EditorTestKit.start(DateTimeSelectionActivity.class, toPicker.intent);
		EditorTestKit.click(picker, R.string.button_done);
		EditorTestKit.giveBack(list, toPicker, picker);
		// Done on the list returns both alarms to the caller.
		EditorTestKit.click(list, R.string.button_done);

		ArrayList<ContentValues> result = shadowOf(list).getResultIntent().getParcelableArrayListExtra("list");
		assertEquals(2, result.size());
		// the task editor's alarms field shows the returned list this way
		AlarmConfigureActivity.formatTaskAlarms(list, due, result);
	}
}
