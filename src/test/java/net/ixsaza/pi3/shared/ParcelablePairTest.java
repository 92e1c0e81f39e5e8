/*
 * Round-trips a list of (Boolean, String) pairs through a Bundle and a Parcel, the path saved
 * state takes, and requires the restored list to equal the original.
 */
package net.ixsaza.pi3.shared;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's clipboard entries (Boolean, String) survive saved state. */
@RunWith(RobolectricTestRunner.class)
public class ParcelablePairTest {

	@Test
	public void clipboardEntryComesBackFromParcel() {
		ArrayList<ParcelablePair<Boolean, String>> clipboard = new ArrayList<ParcelablePair<Boolean, String>>();
		clipboard.add(new ParcelablePair<Boolean, String>(Boolean.TRUE, Boolean.class, "content://x/1", String.class));
		Bundle state = new Bundle();
		state.putParcelableArrayList("clipboard", clipboard);

		Parcel p = Parcel.obtain();
		state.writeToParcel(p, 0);
		// Rewinds so that reading starts where writing began.
		p.setDataPosition(0);
		// The test's class loader lets the pair class be found while the bundle's entries are read
		// back.
		Bundle restored = p.readBundle(getClass().getClassLoader());
		p.recycle();

		ArrayList<ParcelablePair<Boolean, String>> back = restored.getParcelableArrayList("clipboard");
		// List equality calls equals on each element, so both values of every pair must match.
		assertEquals(clipboard, back);
	}
}
