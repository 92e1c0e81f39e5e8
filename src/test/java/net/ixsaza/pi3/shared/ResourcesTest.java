/*
 * Resolves strings, a drawable and resource ids through the test application's resources and
 * checks that each lookup lands on the expected entry.
 */
package net.ixsaza.pi3.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;

import net.ixsaza.pi3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Resources resolve by the values R.java gives them (res/values/public.xml pins them). */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void ordinalsReadTheirSuffixStrings() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals("1st", UtilsText.numberToOrdinal(ctx, 1));
		assertEquals("3rd", UtilsText.numberToOrdinal(ctx, 3));
		// 11 takes "th", not the "st" that its last digit alone would give.
		assertEquals("11th", UtilsText.numberToOrdinal(ctx, 11));
	}

	@Test
	public void drawablesAndAddedIdsKeepTheirRValues() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertNotNull(res.getDrawable(R.drawable.btn_check_on, null));
		// This holds only while the id just above MI_MOVE_TASK_TO_RELATIVE is the _SMALL entry and
		// menu_move_multi plus 3 is menu_note_move_ndays, so these ids must stay consecutive.
		assertEquals("MI_MOVE_TASK_TO_RELATIVE_SMALL", res.getResourceEntryName(R.id.MI_MOVE_TASK_TO_RELATIVE + 1));
		assertEquals("menu_note_move_ndays", res.getResourceEntryName(R.id.menu_move_multi + 3));
	}
}
