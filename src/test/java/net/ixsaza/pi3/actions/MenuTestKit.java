package net.ixsaza.pi3.actions;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.ArrayList;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarFrameActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.prefs.Prefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test code for the popup menus, dialogs and undo toasts the actions show, and for reading rows
 * back. Data and activities come from CalendarViewsTestData and EditorTestKit.
 */
public class MenuTestKit {
	/**
	 * Sets the clock the framework reads (Time.setToNow, UtilsDate.getToday) to the wall clock
	 * the app's own code reads, so "today" is the same day for both.
	 */
	public static void clockToNow() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/** Both: the clock, and no start-up message. */
	public static void returningUser() {
		clockToNow();
		noStartupMessages();
	}

	/** A returning user's start: the one-time start-up messages are behind. */
	public static void noStartupMessages() {
		Prefs prefs = Prefs.getInstance(RuntimeEnvironment.getApplication());
		prefs.setLong("appFirstLaunchTime", System.currentTimeMillis());
		prefs.setBoolean("appWidget", true);
		prefs.setBoolean("appTriggerWidget", true);
		prefs.setBoolean("appEmailSubscription", true);
	}

	static View row(View root, String text) {
		View row = EditorTestKit.find(root, text);
		assertNotNull("no row " + text, row);
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		return row;
	}

	/** The model the list row that shows text stands for, null while there is no such row. */
	public static BaseModel model(View root, String text) {
		if (EditorTestKit.find(root, text) == null)
			return null;
		View row = row(root, text);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		Object item = list.getItemAtPosition(list.getPositionForView(row));
		return (BaseModel) (item instanceof GroupedListAdapter.GroupedListItem ? ((GroupedListAdapter.GroupedListItem) item).mCookie : item);
	}

	/** Long-presses the list row that shows text, as the list hands it to its listener. */
	public static void longPress(View root, String text) {
		View row = row(root, text);
		// The finger's touch first: rows keep its point for the menu's place
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		EditorTestKit.idle();
	}

	/** Taps the list row that shows text. */
	public static void tap(View root, String text) {
		View row = row(root, text);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		EditorTestKit.idle();
	}

	/** A finger's tap on the list row that shows text: the list decides whether the row takes the click. */
	public static void touch(View root, String text) {
		View row = row(root, text);
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		((View) row.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		((View) row.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 1));
	}

	/** Opens the menu of the row that shows text (its menu button) and picks the command. */
	public static void rowMenu(View wrapper, View root, String text, int command) {
		EditorTestKit.findAll(row(root, text), ImageButton.class).get(0).performClick();
		EditorTestKit.idle();
		pick(wrapper, command);
	}

	/** Presses the menu key of a screen with an action bar and picks the command. */
	public static void barMenu(ActionBarFrameActivity screen, int command) {
		screen.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		EditorTestKit.idle();
		pick(screen.getPopupWrapper(), command);
	}

	/** Clicks the entry with the command id in the menu shown last over the wrapper. */
	public static void pick(View wrapper, int id) {
		ArrayList<View> found = new ArrayList<View>();
		collect(PopupEngine.getContainerFromWrapper(wrapper), id, found);
		if (found.isEmpty())
			throw new AssertionError("no menu entry " + Integer.toHexString(id));
		found.get(found.size() - 1).performClick();
		EditorTestKit.idle();
	}

	private static void collect(View v, int id, ArrayList<View> found) {
		if (v.getId() == id && v.getVisibility() == View.VISIBLE)
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), id, found);
	}

	/** Presses the undo button of the toast shown over the wrapper. */
	public static void undo(View wrapper) {
		ArrayList<PopupEngine.ToastView> toasts = EditorTestKit.findAll(PopupEngine.getContainerFromWrapper(wrapper), PopupEngine.ToastView.class, false);
		EditorTestKit.findAll(toasts.get(toasts.size() - 1), ImageButton.class).get(0).performClick();
		EditorTestKit.idle();
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks the row of the list dialog shown last. */
	public static void choose(int index) {
		shadowOf(dialog()).clickOnItem(index);
		EditorTestKit.idle();
	}

	/** Picks the row of the list shown in the dialog shown last (ListDialog's lists). */
	public static void listPick(int index) {
		android.widget.ListView list = EditorTestKit.findAll(dialog().getWindow().getDecorView(), android.widget.ListView.class).get(0);
		list.performItemClick(null, index, index);
		EditorTestKit.idle();
	}

	public static void button(int which) {
		dialog().getButton(which).performClick();
		EditorTestKit.idle();
	}

	public static void yes() {
		button(AlertDialog.BUTTON_POSITIVE);
	}

	/** The column of the one row the uri and selection give, null when there is none. */
	public static String value(Uri uri, String column, String selection) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Cursor c = cr.query(uri, new String[] { column }, selection, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public static int count(Uri uri, String selection) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Values from key, value pairs (Long, Integer or String). */
	public static ContentValues values(Object... pairs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Long)
				cv.put((String) pairs[i], (Long) pairs[i + 1]);
			else if (pairs[i + 1] instanceof Integer)
				cv.put((String) pairs[i], (Integer) pairs[i + 1]);
			else
				cv.put((String) pairs[i], (String) pairs[i + 1]);
		}
		return cv;
	}

	public static ArrayList<ContentValues> list(ContentValues cv) {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		list.add(cv);
		return list;
	}
}
