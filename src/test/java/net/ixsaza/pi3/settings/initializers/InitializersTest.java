/*
 * Checks three setting kinds against a settings screen that Robolectric builds before each test.
 * The combo shows its labels in the order of its value array and stores the value that is picked.
 * The toggle advances its stored index and wraps. The check box raises the screen's relaunch flag
 * only when it is marked. setUp builds the activity, takes its Prefs and makes the adapter passed
 * to every onTap call. Each test writes its starting pref itself and reads the result back through
 * the same Prefs.
 */
package net.ixsaza.pi3.settings.initializers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.ListView;

import com.amazon.android.KiwiPaid;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules of the setting kinds: combo values, toggle cycling and the relaunch flag. */
@RunWith(RobolectricTestRunner.class)
public class InitializersTest {
	/**
	 * Built fresh in setUp; its relaunch flag is what the last test inspects.
	 */
	SettingsActivity mActivity;
	/**
	 * Taken from the activity, so the tests and the initializers read and write the same store.
	 */
	Prefs mPrefs;
	/**
	 * Handed to every onTap call; it is built on a throwaway list view, and no test checks the
	 * adapter itself.
	 */
	GroupedListAdapter mAdapter;

	@Before
	public void setUp() {
		// Set before the activity is built and cleared in tearDown, so the setting does not carry
		// into other tests.
		KiwiPaid.set(true);
		mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		mPrefs = mActivity.getPrefs();
		mAdapter = new GroupedListAdapter(mActivity, new ListView(mActivity), null);
	}

	@After
	public void tearDown() {
		KiwiPaid.set(false);
	}

	@Test
	public void comboListsLabelsInValueOrderAndStoresTheValueNotThePosition() {
		SparseArray<CharSequence> labels = new SparseArray<CharSequence>();
		labels.put(5, "five");
		labels.put(10, "ten");
		labels.put(30, "thirty");
		// The value array's order (30, 5, 10) differs from the sorted label keys (5, 10, 30), so
		// the dialog's order shows which of the two drives the list.
		InitializerComboInt combo = new InitializerComboInt(mPrefs, "testCombo", new int[] { 30, 5, 10 }, labels);
		// Stored value 5 sits at index 1 of the value array, which is the row expected to be
		// checked.
		mPrefs.setInt("testCombo", 5);

		combo.onTap(mActivity, mAdapter);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "thirty", "five", "ten" }, shadowOf(dialog).getItems());
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		// Index 2 of the value array holds 10, so the click must store 10, not the position 2.
		shadowOf(dialog).clickOnItem(2);
		// Runs pending main-looper work, so the click handling and the dialog's dismissal finish
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(10, mPrefs.getInt("testCombo"));
		assertEquals("ten", combo.getValue());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void toggleStepsThroughItsLabelsAndWraps() {
		InitializerToggle toggle = new InitializerToggle(mPrefs, "testToggle",
				new int[] { R.string.label_position_top, R.string.label_position_bottom, R.string.label_position_menu });
		// Starts at index 1 of three labels: one tap gives 2, and the next tap wraps past the end
		// back to 0.
		mPrefs.setInt("testToggle", 1);

		toggle.onTap(mActivity, mAdapter);
		assertEquals(2, mPrefs.getInt("testToggle"));
		assertEquals(mActivity.getString(R.string.label_position_menu), toggle.getValue().toString());
		toggle.onTap(mActivity, mAdapter);
		assertEquals(0, mPrefs.getInt("testToggle"));
	}

	@Test
	public void onlySettingsMarkedForRelaunchFlagTheScreen() {
		mPrefs.setBoolean("testCheck", false);

		// Unmarked check box: the value flips from false to true, but the relaunch flag stays
		// down.
		new InitializerCheckBox(mPrefs, "testCheck").onTap(mActivity, mAdapter);
		assertTrue(mPrefs.getBoolean("testCheck"));
		assertFalse(mActivity.mNeedsRelaunch);

		// setNeedsRelaunch returns the initializer, so the marked one is tapped in the same chain;
		// it flips the value back to false and raises the flag.
		new InitializerCheckBox(mPrefs, "testCheck").setNeedsRelaunch(mActivity).onTap(mActivity, mAdapter);
		assertFalse(mPrefs.getBoolean("testCheck"));
		assertTrue(mActivity.mNeedsRelaunch);
	}
}
