/*
 * Drives the contact data editor through its UI on a single birthday row. editBirthday builds the
 * Event row and the intent, starts the editor and taps that row. answer types a value into one
 * number picker through the dialog that a tap on its middle opens. done presses Done and reads
 * back the first row of the returned data list. The two tests check that the date stays valid when
 * its year changes and that a date with no year survives a change of type.
 */
package net.ixsaza.pi3.controls.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.ArrayList;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.ICSNumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The editor of a contact's rows of one kind, as ActionContact.editData opens it. */
@RunWith(RobolectricTestRunner.class)
public class ContactDataEditActivityTest {
	/**
	 * Created anew before each test and torn down after it, so no state carries from one test to
	 * the next.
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

	/** Opens the editor on one birthday with the given date and taps it for editing. */
	static ContactDataEditActivity editBirthday(String date) {
		Context ctx = RuntimeEnvironment.getApplication();
		ContentValues birthday = new ContentValues();
		// data1 carries the date text and data2 the event type; done and the tests read the same
		// two columns back.
		birthday.put("mimetype", Event.CONTENT_ITEM_TYPE);
		birthday.put("data1", date);
		birthday.put("data2", Event.TYPE_BIRTHDAY);
		ArrayList<ContentValues> data = new ArrayList<ContentValues>();
		data.add(birthday);
		// The extras give the cookie, the rows and the row kind the editor shows; only the single
		// birthday row is passed.
		Intent intent = new Intent(ctx, ContactDataEditActivity.class);
		intent.putExtra("cookie", "7");
		intent.putParcelableArrayListExtra("data", data);
		intent.putExtra("type", Event.CONTENT_ITEM_TYPE);
		ContactDataEditActivity editor = EditorTestKit.start(ContactDataEditActivity.class, intent);
		// The row is found by its shown text, the birthday label and the date joined by one space,
		// so a change in how the editor labels rows breaks this lookup.
		EditorTestKit.click(editor, ctx.getString(R.string.label_type_birthday) + " " + date);
		return editor;
	}

	/**
	 * Pickers: type, year, month, day. A tap on a picker's middle row asks for a value, which is
	 * given here.
	 */
	static void answer(ContactDataEditActivity editor, int picker, String value) {
		// Pickers are taken in view tree order, and callers rely on index 0 being the type and 1
		// the year.
		ICSNumberPicker p = EditorTestKit.findAll(editor.getWindow().getDecorView(), ICSNumberPicker.class).get(picker);
		long now = SystemClock.uptimeMillis();
		float x = p.getWidth() / 2f, y = p.getHeight() / 2f;
		// Down and up at the same point 50 ms apart make a tap, not a drag, on the middle row.
		p.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling first lets the dialog appear before getLatestDialog reads it.
		EditorTestKit.idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's first EditText takes the value as text, so the type picker is answered with
		// its label string.
		EditorTestKit.findAll(ask.getWindow().getDecorView(), EditText.class).get(0).setText(value);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditorTestKit.idle();
	}

	/** Presses Done and returns the edited row. */
	static ContentValues done(ContactDataEditActivity editor) {
		EditorTestKit.click(editor, R.string.button_done);
		ArrayList<ContentValues> result = shadowOf(editor).getResultIntent().getParcelableArrayListExtra("data");
		// Only the first row is read, matching the one row editBirthday put in.
		return result.get(0);
	}

	@Test
	public void anEventMovedToAYearWithout29FebruaryKeepsAValidDate() {
		// The 29th of February exists only in leap years; after the year is set to 2001 it must
		// come back clamped to the 28th, not rolled into March.
		ContactDataEditActivity editor = editBirthday("2000-02-29");
		answer(editor, 1, "2001");
		assertEquals("2001-02-28", done(editor).getAsString("data1"));
	}

	@Test
	public void aBirthdayWithoutAYearKeepsItsDateWhenOnlyItsTypeChanges() {
		// The leading double dash is the form of a date with no year, and a change of type alone
		// must not add one.
		ContactDataEditActivity editor = editBirthday("--07-14");
		answer(editor, 0, editor.getString(R.string.label_type_anniversary));
		ContentValues row = done(editor);
		assertEquals(Event.TYPE_ANNIVERSARY, (int) row.getAsInteger("data2"));
		assertEquals("--07-14", row.getAsString("data1"));
	}
}
