/*
 * Robolectric tests of the attendee list and the attendee editor it opens. With an empty list, the
 * screen opens the editor at once. It then finishes after the first attendee, or cancels if that
 * editor is cancelled. With rows, it stays open for edits and deletions until saveAndClose. The
 * result always carries the list and the caller's cookie back. Static formatters that turn
 * attendee values into display text are also checked.
 */
package net.ixsaza.pi3.controls.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.mainview.editors.AttendeeEditorActivity;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The attendee list screen and the attendee editor it opens. */
@RunWith(RobolectricTestRunner.class)
public class AttendeesConfigureActivityTest {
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
	 * Builds attendee values; a null name leaves the name key out, while the email is always put,
	 * even when null.
	 */
	static ContentValues attendee(String name, String email) {
		ContentValues cv = new ContentValues();
		if (name != null)
			cv.put("attendeeName", name);
		cv.put("attendeeEmail", email);
		return cv;
	}

	/** Preview's "Edit attendees" on an event: the first attendee is typed in and saved to the event. */
	@Test
	public void addsFirstAttendeeToEvent() {
		long calendarId = mKit.insertEventCalendar();
		// The next whole hour, e.g. 10:37 gives 11:00; the same start picks the instance below.
		long start = System.currentTimeMillis() / 3600000L * 3600000L + 3600000L;
		long eventId = mKit.insertEvent(calendarId, "Review", start, start + 3600000L);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ModelInstance model = ModelInstance.getInstance(host, eventId, start);

		ActionEvent.editAttendees(host, model);
		ShadowActivity.IntentForResult toList = EditorTestKit.started(host);
		// The request code the action uses, which processEdits must be given to apply the result.
		assertEquals(130, toList.requestCode);
		AttendeesConfigureActivity list = EditorTestKit.start(AttendeesConfigureActivity.class, toList.intent);

		// an empty list opens the editor at once
		ShadowActivity.IntentForResult toEditor = EditorTestKit.started(list);
		AttendeeEditorActivity editor = EditorTestKit.start(AttendeeEditorActivity.class, toEditor.intent);
		// The first EditText is the name and the second the email.
		EditorTestKit.edits(editor).get(0).setText("Ann Lee");
		EditorTestKit.edits(editor).get(1).setText("ann@example.org");
		EditorTestKit.click(editor, R.string.button_done);
		EditorTestKit.giveBack(list, toEditor, editor);

		// the first attendee returns straight to the caller
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent data = shadowOf(list).getResultIntent();
		// The cookie is the model's unique id, tying the returned list to the instance being
		// edited.
		assertEquals(model.getUniqueId(), data.getStringExtra("cookie"));
		assertTrue(ActionUtils.processEdits(host, data, 130, Activity.RESULT_OK));
		// Lets work posted by processEdits finish before the provider is queried.
		EditorTestKit.idle();

		Cursor c = mKit.mCr.query(PIOwnCalendarContract.Attendees.CONTENT_URI, new String[] { "attendeeName", "attendeeEmail" },
				"event_id=" + eventId, null, null);
		assertTrue(c.moveToFirst());
		// Exactly one attendee row for the event, so nothing is duplicated.
		assertEquals(1, c.getCount());
		assertEquals("Ann Lee", c.getString(0));
		assertEquals("ann@example.org", c.getString(1));
		c.close();
	}

	/** The event editor's list: rows edited in place, deleted, and handed back with the cookie. */
	@Test
	public void editsAndDeletesRows() {
		ArrayList<ContentValues> attendees = new ArrayList<ContentValues>();
		attendees.add(attendee("Ann Lee", "ann@example.org"));
		attendees.add(attendee(null, "bob@example.org"));
		Intent intent = new Intent();
		// Prepared list with templateEdit and a cookie, started directly rather than through an
		// action.
		intent.putExtra("templateEdit", true);
		intent.putParcelableArrayListExtra("list", attendees);
		intent.putExtra("cookie", "content://x/attendees");
		AttendeesConfigureActivity list = EditorTestKit.start(AttendeesConfigureActivity.class,
				intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), AttendeesConfigureActivity.class));
		// Unlike an empty list, a list with rows opens no editor at start.
		assertNull(shadowOf(list).getNextStartedActivity());

		AttendeeListAdapter adapter = list.mAdapter;
		// Three views for two attendees: the adapter shows one row beyond the attendees.
		assertEquals(3, adapter.getCount());
		View row = adapter.getView(1, null, list.mListView);
		// An attendee without a name shows its email as the row's first text.
		assertEquals("bob@example.org", EditorTestKit.texts(row).get(0));

		// editing row 1 replaces it
		list.mListView.performItemClick(row, 1, 0);
		ShadowActivity.IntentForResult toEditor = EditorTestKit.started(list);
		// templateEdit is passed on to the editor the row opens.
		assertTrue(toEditor.intent.getBooleanExtra("templateEdit", false));
		AttendeeEditorActivity editor = EditorTestKit.start(AttendeeEditorActivity.class, toEditor.intent);
		EditorTestKit.edits(editor).get(0).setText("Bob Roe");
		EditorTestKit.click(editor, R.string.button_done);
		EditorTestKit.giveBack(list, toEditor, editor);
		// Editing an existing row keeps the list open, unlike adding the first attendee of an
		// empty list.
		assertFalse(list.isFinishing());

		// deleting row 0
		View first = adapter.getView(0, null, list.mListView);
		// The first ImageButton in row 0 removes Ann Lee, leaving only Bob.
		EditorTestKit.findAll(first, ImageButton.class, false).get(0).performClick();

		list.saveAndClose();
		Intent data = shadowOf(list).getResultIntent();
		// The cookie from the starting intent comes back unchanged.
		assertEquals("content://x/attendees", data.getStringExtra("cookie"));
		ArrayList<ContentValues> result = data.getParcelableArrayListExtra("list");
		assertEquals(1, result.size());
		assertEquals("Bob Roe <bob@example.org>", AttendeesConfigureActivity.formatAttendee(result.get(0)));
	}

	@Test
	public void formatsAttendeesOfEventOrTemplate() {
		ParcelableEntity event = new ParcelableEntity();
		// An event with no attendees formats to null, not an empty string.
		assertNull(AttendeesConfigureActivity.formatEventAttendees(event, false));
		event.addSubValue(PIOwnCalendarContract.Attendees.CONTENT_URI, attendee("Ann Lee", "ann@example.org"));
		event.addSubValue(PIOwnCalendarContract.Attendees.CONTENT_URI, attendee("", "bob@example.org"));
		event.addSubValue(PIOwnCalendarContract.Attendees.CONTENT_URI, attendee("Cy", null));
		// Name and email give "name <email>", an empty name gives only the email, a null email
		// gives only the name, and entries are joined by newlines.
		assertEquals("Ann Lee <ann@example.org>\nbob@example.org\nCy", AttendeesConfigureActivity.formatEventAttendees(event, false).toString());
		// a template keeps its attendees under its own URI
		assertNull(AttendeesConfigureActivity.formatEventAttendees(event, true));
	}

	/** Cancelling the first attendee of an empty list cancels the screen; an empty email can't be saved. */
	@Test
	public void cancelOrEmptyEmail() {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AttendeesConfigureActivity.class);
		intent.putParcelableArrayListExtra("list", new ArrayList<ContentValues>());
		AttendeesConfigureActivity list = EditorTestKit.start(AttendeesConfigureActivity.class, intent);
		// The empty list opens the editor at once.
		ShadowActivity.IntentForResult toEditor = EditorTestKit.started(list);
		AttendeeEditorActivity editor = EditorTestKit.start(AttendeeEditorActivity.class, toEditor.intent);
		EditorTestKit.edits(editor).get(0).setText("No Mail");
		// A name with no email: Done keeps the editor open and shows a dialog.
		EditorTestKit.click(editor, R.string.button_done);
		assertFalse(editor.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		EditorTestKit.click(editor, R.string.button_cancel);
		// Cancelling the only attendee of an empty list ends the list screen with RESULT_CANCELED.
		EditorTestKit.giveBack(list, toEditor, editor);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}
}
