package net.ixsaza.pi3;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amazon.android.KiwiPaid;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test code for the editors and pickers: fresh settings, a paid Kiwi, calendars through the
 * providers, and driving the activities the way their callers join them (the started intent goes
 * to the next activity, its result back to the caller).
 */
public class EditorTestKit {
	public final ContentResolver mCr;

	public EditorTestKit() {
		mCr = RuntimeEnvironment.getApplication().getContentResolver();
		KiwiPaid.set(true);
	}

	public void tearDown() {
		KiwiPaid.set(false);
	}

	/** A calendar of the own calendar provider. */
	public long insertEventCalendar() {
		Uri cals = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", "local").appendQueryParameter("account_type", "local").build();
		ContentValues cal = new ContentValues();
		cal.put("account_name", "local");
		cal.put("account_type", "local");
		cal.put("name", "Home");
		cal.put("calendar_displayName", "Home");
		cal.put("calendar_color", 0xff3366cc);
		cal.put("calendar_access_level", 700);
		cal.put("calendar_timezone", TimeZone.getDefault().getID());
		cal.put("visible", 1);
		cal.put("sync_events", 1);
		return ContentUris.parseId(mCr.insert(cals, cal));
	}

	/** A task (itemType 0) or note (itemType 1) calendar of PIProvider. */
	public long insertPICalendar(int itemType) {
		ContentValues cal = new ContentValues();
		cal.put("calendar_displayName", itemType == 1 ? "Notes" : "Tasks");
		cal.put("item_type", itemType);
		cal.put("visible", 1);
		return ContentUris.parseId(mCr.insert(PIContract.PICalendars.CONTENT_URI, cal));
	}

	public long insertEvent(long calendarId, String title, long start, long end) {
		ContentValues cv = new ContentValues();
		cv.put("calendar_id", calendarId);
		cv.put("title", title);
		cv.put("dtstart", start);
		cv.put("dtend", end);
		cv.put("allDay", 0);
		cv.put("eventTimezone", TimeZone.getDefault().getID());
		return ContentUris.parseId(mCr.insert(PIOwnCalendarContract.Events.CONTENT_URI, cv));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** The intent the activity started last for a result (that is: the next screen). */
	public static ShadowActivity.IntentForResult started(Activity activity) {
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("no activity started", next);
		return next;
	}

	/** Starts the screen the caller asked for, with the caller's intent. */
	public static <T extends Activity> T follow(Activity caller, Class<T> cls) {
		Intent intent = started(caller).intent;
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(cls.getName()));
		return start(cls, intent);
	}

	/** Hands the finished screen's result to the caller, as the platform does. */
	public static void giveBack(Activity caller, ShadowActivity.IntentForResult request, Activity finished) {
		assertTrue("screen did not finish", finished.isFinishing());
		shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** Clicks the shown view whose text is exactly text. */
	public static void click(Activity activity, CharSequence text) {
		View v = find(activity.getWindow().getDecorView(), text.toString());
		assertNotNull("no view with text " + text, v);
		v.performClick();
		idle();
	}

	public static void click(Activity activity, int textId) {
		click(activity, activity.getString(textId));
	}

	public static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown())
			return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		}
		return null;
	}

	public static <T extends View> ArrayList<T> findAll(View root, Class<T> cls) {
		return findAll(root, cls, true);
	}

	/** The views of the class under root, only those shown when shownOnly. */
	public static <T extends View> ArrayList<T> findAll(View root, Class<T> cls, boolean shownOnly) {
		ArrayList<T> found = new ArrayList<T>();
		if (cls.isInstance(root) && (root.isShown() || !shownOnly))
			found.add(cls.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(findAll(((ViewGroup) root).getChildAt(i), cls, shownOnly));
		}
		return found;
	}

	/** Clicks the editor's button field whose key (as a string) is key; returns its view. */
	public static ButtonFieldView clickField(Activity editor, Object key) {
		ButtonFieldView field = field(editor, key);
		field.mButton.performClick();
		idle();
		return field;
	}

	public static ButtonFieldView field(Activity editor, Object key) {
		for (ButtonFieldView v : findAll(editor.getWindow().getDecorView(), ButtonFieldView.class)) {
			if (v.mInfo != null && v.mInfo.mKey != null && v.mInfo.mKey.toString().equals(key.toString()))
				return v;
		}
		throw new AssertionError("no field " + key);
	}

	/** The texts of the TextViews under root, shown or not, in layout order. */
	public static ArrayList<String> texts(View root) {
		ArrayList<String> found = new ArrayList<String>();
		if (root instanceof TextView)
			found.add(((TextView) root).getText().toString());
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(texts(((ViewGroup) root).getChildAt(i)));
		}
		return found;
	}

	public static ArrayList<EditText> edits(Activity activity) {
		return findAll(activity.getWindow().getDecorView(), EditText.class);
	}
}
