package net.ixsaza.pi3.settings.initializers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;

import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;

/**
 * An int pref chosen from a list. values holds the choices in list order, and labels maps each
 * value (not its position) to its text. A tap opens the list with the stored value checked.
 */
public class InitializerComboInt extends SettingInitializer {
	Prefs mPrefs;
	String mKey;
	int[] mValues;
	SparseArray<CharSequence> mLabels;

	public InitializerComboInt(Prefs prefs, String key, int[] values, SparseArray<CharSequence> labels) {
		mPrefs = prefs;
		mKey = key;
		mValues = values;
		mLabels = labels;
	}

	@Override
	public CharSequence getValue() {
		return mLabels.get(mPrefs.getInt(mKey));
	}

	@Override
	public Drawable getRightDrawable() {
		return null;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public boolean getRightPriority() {
		return false;
	}

	@Override
	public boolean isInMenuTrigger(View view, int x, int y) {
		return false;
	}

	@Override
	public void onTap(Context ctx, final GroupedListAdapter adapter) {
		CharSequence[] items = new CharSequence[mValues.length];
		int current = mPrefs.getInt(mKey);
		// A stored value that is not among the choices leaves none checked.
		int checked = -1;
		for (int i = 0; i < mValues.length; i++) {
			items[i] = mLabels.get(mValues[i]);
			if (mValues[i] == current)
				checked = i;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setInverseBackgroundForced(true);
		alert.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mPrefs.setInt(mKey, mValues[which]);
				valueChanged();
				// The list redrew when the tap ended, before this choice was made.
				adapter.notifyDataSetChanged();
			}
		});
		alert.show();
	}
}
