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
	EditorTestKit mKit;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	@Test
	public void anEventMovedToAYearWithout29FebruaryKeepsAValidDate() {
		Context ctx = RuntimeEnvironment.getApplication();
		ContentValues birthday = new ContentValues();
		birthday.put("mimetype", Event.CONTENT_ITEM_TYPE);
		birthday.put("data1", "2000-02-29");
		birthday.put("data2", Event.TYPE_BIRTHDAY);
		ArrayList<ContentValues> data = new ArrayList<ContentValues>();
		data.add(birthday);
		Intent intent = new Intent(ctx, ContactDataEditActivity.class);
		intent.putExtra("cookie", "7");
		intent.putParcelableArrayListExtra("data", data);
		intent.putExtra("type", Event.CONTENT_ITEM_TYPE);
		ContactDataEditActivity editor = EditorTestKit.start(ContactDataEditActivity.class, intent);

		EditorTestKit.click(editor, ctx.getString(R.string.label_type_birthday) + " 2000-02-29");
		// Pickers: type, year, month, day. A tap on the year's middle row asks for a value.
		ICSNumberPicker year = EditorTestKit.findAll(editor.getWindow().getDecorView(), ICSNumberPicker.class).get(1);
		long now = SystemClock.uptimeMillis();
		float x = year.getWidth() / 2f, y = year.getHeight() / 2f;
		year.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		year.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		EditorTestKit.idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		EditorTestKit.findAll(ask.getWindow().getDecorView(), EditText.class).get(0).setText("2001");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditorTestKit.idle();
		EditorTestKit.click(editor, R.string.button_done);

		ArrayList<ContentValues> result = shadowOf(editor).getResultIntent().getParcelableArrayListExtra("data");
		assertEquals("2001-02-28", result.get(0).getAsString("data1"));
	}

	@Test
	public void aBirthdayWithoutAYearKeepsItsDateWhenOnlyItsTypeChanges() {
		Context ctx = RuntimeEnvironment.getApplication();
		ContentValues birthday = new ContentValues();
		birthday.put("mimetype", Event.CONTENT_ITEM_TYPE);
		birthday.put("data1", "--07-14");
		birthday.put("data2", Event.TYPE_BIRTHDAY);
		ArrayList<ContentValues> data = new ArrayList<ContentValues>();
		data.add(birthday);
		Intent intent = new Intent(ctx, ContactDataEditActivity.class);
		intent.putExtra("cookie", "7");
		intent.putParcelableArrayListExtra("data", data);
		intent.putExtra("type", Event.CONTENT_ITEM_TYPE);
		ContactDataEditActivity editor = EditorTestKit.start(ContactDataEditActivity.class, intent);

		EditorTestKit.click(editor, ctx.getString(R.string.label_type_birthday) + " --07-14");
		ICSNumberPicker type = EditorTestKit.findAll(editor.getWindow().getDecorView(), ICSNumberPicker.class).get(0);
		long now = SystemClock.uptimeMillis();
		float x = type.getWidth() / 2f, y = type.getHeight() / 2f;
		type.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		type.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		EditorTestKit.idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		EditorTestKit.findAll(ask.getWindow().getDecorView(), EditText.class).get(0).setText(ctx.getString(R.string.label_type_anniversary));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditorTestKit.idle();
		EditorTestKit.click(editor, R.string.button_done);

		ArrayList<ContentValues> result = shadowOf(editor).getResultIntent().getParcelableArrayListExtra("data");
		assertEquals(Event.TYPE_ANNIVERSARY, (int) result.get(0).getAsInteger("data2"));
		assertEquals("--07-14", result.get(0).getAsString("data1"));
	}
}
