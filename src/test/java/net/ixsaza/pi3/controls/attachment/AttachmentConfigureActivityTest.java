/*
 * Robolectric test that adds a drawing as a task attachment. The preview's edit-attachments action
 * opens the attachment list, which at first asks for a kind. Choosing item 1 starts
 * NoteDrawActivity, where the test draws one stroke, leaves and confirms the save. The result goes
 * back to the list and then through ActionUtils.processEdits. The test finally reads the stored
 * attachment row and decodes its file as a bitmap.
 */
package net.ixsaza.pi3.controls.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.InputStream;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.controls.activities.NoteDrawActivity;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The attachment list with a drawing made in the drawing screen. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentConfigureActivityTest {
	EditorTestKit mKit;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	/** Preview's "Edit attachments" on a task: a drawing is made and stored as the task's image file. */
	@Test
	public void attachesDrawingToTask() throws Exception {
		ContentValues task = new ContentValues();
		task.put("title", "Plan garden");
		task.put("calendar_id", 1L);
		long taskId = ContentUris.parseId(mKit.mCr.insert(PIContract.PITasks.CONTENT_URI, task));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActionTask.editAttachments(host, (ModelTask) ModelTask.loadTask(host, taskId));
		ShadowActivity.IntentForResult toList = EditorTestKit.started(host);
		AttachmentConfigureActivity list = EditorTestKit.start(AttachmentConfigureActivity.class, toList.intent);

		// an empty list asks for the kind of the first attachment
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		EditorTestKit.idle();
		ShadowActivity.IntentForResult toDraw = EditorTestKit.started(list);
		NoteDrawActivity draw = EditorTestKit.start(NoteDrawActivity.class, toDraw.intent);
		// The first ImageView in the drawing screen's window receives the stroke.
		ImageView canvas = EditorTestKit.findAll(draw.getWindow().getDecorView(), ImageView.class).get(0);
		long t = SystemClock.uptimeMillis();
		// Down at (10,10), move to (60,40), up there: one stroke, so the saved image is not blank.
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 60, 40, 0));
		// Back asks whether to keep the drawing; the positive button saves it before the result is
		// returned to the list.
		draw.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditorTestKit.idle();
		EditorTestKit.giveBack(list, toDraw, draw);

		// The drawing is the list's one attachment before Done passes it on.
		assertEquals(1, list.mAttachments.size());
		EditorTestKit.click(list, net.ixsaza.pi3.R.string.button_done);
		assertTrue(ActionUtils.processEdits(host, shadowOf(list).getResultIntent(), toList.requestCode, Activity.RESULT_OK));

		Cursor c = mKit.mCr.query(PIContract.PIAttachments.CONTENT_URI, new String[] { "type", "data_uri" },
				"parent_type=3 AND parent_id=" + taskId, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(PIContract.PIAttachments.TYPE_IMAGE, c.getInt(0));
		// The stored data_uri is opened through the resolver and decoded; a positive width shows a
		// readable image was written.
		InputStream in = mKit.mCr.openInputStream(Uri.parse(c.getString(1)));
		assertTrue(BitmapFactory.decodeStream(in).getWidth() > 0);
		in.close();
		c.close();
	}
}
