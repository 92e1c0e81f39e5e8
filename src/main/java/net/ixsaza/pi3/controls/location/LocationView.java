/*
 * A removable list row that shows a location's title and reports its current values to an
 * OnDeleteListener when its delete button is pressed.
 */
package net.ixsaza.pi3.controls.location;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;

import net.ixsaza.pi3.controls.RemovableListItem;

public class LocationView extends RemovableListItem {
	ContentValues mValues;

	public interface OnDeleteListener {
		public void onDelete(ContentValues mLocation);
	}

	public LocationView(Context ctx, final OnDeleteListener listener) {
		super(ctx);

		// notify the listener when the delete button is pressed
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// mValues is read at click time, so a recycled row reports the values from its
				// latest setLocation call.
				listener.onDelete(mValues);
			}
		});
	}

	public void setLocation(ContentValues cv) {
		mValues = cv;
		String title = mValues.getAsString("title");
		mLabel.setText(title);
	}
}
