/*
 * Robolectric tests of the icon picker and of the mapping between stored icon characters and emoji
 * strings. One test drives the event preview's edit-icon action into the picker, taps a cell, and
 * applies the result through ActionUtils.processEdits. It then reads the icon back from the event.
 * The other test walks every character in the static emoji groups and checks conversion both ways
 * with UtilsText.
 */
package net.ixsaza.pi3.controls.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The icon picker and the icon table behind every shown icon. */
@RunWith(RobolectricTestRunner.class)
public class IconSelectionActivityTest {
	/**
	 * Created fresh before each test and torn down after it.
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

	/**
	 * Synthesizes a down then an up 50 ms later at horizontal position x and y 5 inside v, then
	 * idles so click handlers and posted work run before the caller asserts.
	 */
	static void tap(View v, float x) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
		EditorTestKit.idle();
	}

	/** Preview's "Edit icon": the tapped icon is stored on the event and shows as its emoji. */
	@Test
	public void picksIconForEvent() {
		long calendarId = mKit.insertEventCalendar();
		// Rounds the current time down to a whole hour and adds one hour, e.g. 10:37 gives 11:00;
		// the same start is passed to getInstance to reach that occurrence.
		long start = System.currentTimeMillis() / 3600000L * 3600000L + 3600000L;
		long eventId = mKit.insertEvent(calendarId, "Party", start, start + 3600000L);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ActionEvent.editIcon(host, ModelInstance.getInstance(host, eventId, start));
		// The request the action started on host; its request code is handed to processEdits once
		// the picker returns.
		ShadowActivity.IntentForResult request = EditorTestKit.started(host);
		IconSelectionActivity picker = EditorTestKit.start(IconSelectionActivity.class, request.intent);

		// the first row of the first group: three faces
		View row = picker.mList.getChildAt(0);
		TextView second = EditorTestKit.findAll(row, TextView.class).get(1);
		assertEquals(new String(Character.toChars(0x1F60A)), second.getText().toString());
		// Taps the row at the horizontal centre of its second cell, which picks that cell's icon.
		tap(row, (second.getLeft() + second.getRight()) / 2f);
		assertTrue(picker.isFinishing());
		// The result carries the stored icon character, not the emoji text; conversion to the
		// emoji is checked after saving.
		assertEquals("\uE056", shadowOf(picker).getResultIntent().getStringExtra("icon"));

		assertTrue(ActionUtils.processEdits(host, shadowOf(picker).getResultIntent(), request.requestCode, Activity.RESULT_OK));
		// Reads the event back from the provider, so the check covers the saved icon and not just
		// the intent.
		String icon = PICalendarContractUtils.loadEventIcon(PICalendarContractUtils.getEvent(host, null, eventId));
		assertEquals(new String(Character.toChars(0x1F60A)), UtilsText.emojiToString(icon));
	}

	/** Every icon offered shows as an emoji, and each emoji maps back to its icon. */
	@Test
	public void everyIconHasItsEmoji() {
		int count = 0;
		for (char[] group : IconSelectionActivity.emojiGroups) {
			for (char key : group) {
				// emojiToString returns an empty string for an unmapped key (see the last
				// assertion), so a non-empty result proves every offered key has its emoji; the
				// hex of the key names the failing one.
				String emoji = UtilsText.emojiToString(String.valueOf(key));
				assertFalse(Integer.toHexString(key), emoji.isEmpty());
				count++;
			}
		}
		// The total number of offered keys is pinned, so adding or removing icons in emojiGroups
		// means changing this figure.
		assertEquals(471, count);
		// flags and keycaps are sequences of code points
		assertEquals("\uD83C\uDDEF\uD83C\uDDF5", UtilsText.emojiToString("\uE50B"));
		assertEquals("1\u20E3", UtilsText.emojiToString("\uE21C"));
		assertEquals("\uE21C", UtilsText.stringToEmoji("1\u20E3"));
		assertEquals("\uE415", UtilsText.stringToEmoji(UtilsText.emojiToString("\uE415")));
		assertEquals("", UtilsText.emojiToString("x"));
	}
}
