/*
 * Walks the path from a task's edit locations action to a stored location. A task is inserted,
 * ActionTask.editLocations starts the location list from a plain host activity, and the list in
 * turn starts the location editor. The editor's result goes back to the list, the list's result
 * goes to ActionUtils.processEdits with the host's request code, and the test then queries the
 * provider for the location row under that task.
 */
package net.ixsaza.pi3.controls.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.editors.LocationEditorActivity;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The location list and the location editor it opens. */
@RunWith(RobolectricTestRunner.class)
public class LocationConfigureActivityTest {
	/**
	 * Created anew before each test and torn down after it; its mCr resolver inserts the task and
	 * queries the stored location.
	 */
	EditorTestKit mKit;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	/** Preview's "Edit locations" on a task: the first location is typed in and stored for the task. */
	@Test
	public void addsLocationToTask() {
		ContentValues task = new ContentValues();
		task.put("title", "Pick up parcel");
		task.put("calendar_id", 1L);
		// parseId takes the new task's id from the URI the insert returns.
		long taskId = ContentUris.parseId(mKit.mCr.insert(PIContract.PITasks.CONTENT_URI, task));
		// A plain activity hosts the calls, so the request it starts can be read back and
		// replayed.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActionTask.editLocations(host, (ModelTask) ModelTask.loadTask(host, taskId));
		// started returns the request the host made; its intent opens the list and its request
		// code is handed to processEdits below.
		ShadowActivity.IntentForResult toList = EditorTestKit.started(host);
		LocationConfigureActivity list = EditorTestKit.start(LocationConfigureActivity.class, toList.intent);

		// No row is clicked first: opening the list for a task with no locations has already
		// started the editor.
		ShadowActivity.IntentForResult toEditor = EditorTestKit.started(list);
		LocationEditorActivity editor = EditorTestKit.start(LocationEditorActivity.class, toEditor.intent);
		EditorTestKit.edits(editor).get(0).setText("Post office");
		EditorTestKit.click(editor, R.string.button_done);
		EditorTestKit.giveBack(list, toEditor, editor);
		// The list finishes on its own once the editor's result comes back.
		assertTrue(list.isFinishing());
		// processEdits must accept the list's result under the original request code, which is
		// what stores the location.
		assertTrue(ActionUtils.processEdits(host, shadowOf(list).getResultIntent(), toList.requestCode, Activity.RESULT_OK));

		// The task's locations are selected by parent_type and parent_id, and exactly one row must
		// match.
		Cursor c = mKit.mCr.query(PIContract.PILocations.CONTENT_URI, new String[] { "title" }, "parent_type=1 AND parent_id=" + taskId, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals("Post office", c.getString(0));
		c.close();
	}
}
