/*
 * Tests the theme editor opened with a plain intent. It clicks the field for the second entry of
 * ThemePrefs.ALL_COLORS, picks grid item 7 in ColorSelectionActivity, and hands the picker's
 * result back. It then checks that the list still holds one row and one separator per colour in
 * adapter order, and that Done stores the picked colour in Prefs under the field's key.
 */
package net.ixsaza.pi3.mainview.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import java.time.Duration;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.ColorSelectionActivity;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The theme editor (colour per theme element, a separator after each row). */
@RunWith(RobolectricTestRunner.class)
public class ThemeEditorActivityTest {
	EditorTestKit mKit;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	/** Settings' "Edit theme": a colour is picked, the rows stay as they were, Done stores it. */
	@Test
	public void picksColourAndKeepsRows() {
		ThemeEditorActivity editor = EditorTestKit.start(ThemeEditorActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ThemeEditorActivity.class));
		// The number of colour fields before any change, used to check the layout afterwards.
		int fields = editor.mAdapter.getCount();
		// The string form of the element id is both the field's key and the Prefs key checked at
		// the end.
		String key = String.valueOf(ThemePrefs.ALL_COLORS[1]);

		EditorTestKit.clickField(editor, key);
		ShadowActivity.IntentForResult request = EditorTestKit.started(editor);
		ColorSelectionActivity picker = EditorTestKit.start(ColorSelectionActivity.class, request.intent);
		EditorTestKit.findAll(picker.getWindow().getDecorView(), GridView.class).get(0).performItemClick(null, 7, 0);
		// Advances the main looper by 200 ms so work the picker posts after the click has run
		// before its result is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		int color = shadowOf(picker).getResultIntent().getIntExtra("color", 0);
		EditorTestKit.giveBack(editor, request, picker);

		// one row and one separator per colour, in order
		assertEquals(2 * fields, editor.mParent.getChildCount());
		// Rows sit at even indexes and separators at odd ones; with 5 fields there are 10
		// children, and field 3 is at index 6 with its separator at 7.
		for (int i = 0; i < fields; i++) {
			View row = editor.mParent.getChildAt(2 * i);
			assertTrue(row instanceof ButtonFieldView);
			assertSame(editor.mAdapter.mFields.get(i), ((ButtonFieldView) row).mInfo);
			assertFalse(editor.mParent.getChildAt(2 * i + 1) instanceof ButtonFieldView);
		}

		EditorTestKit.click(editor, R.string.button_done);
		assertTrue(editor.isFinishing());
		// The stored value must equal the colour the picker returned.
		assertEquals(color, Prefs.getInstance(editor).getInt(key));
	}
}
