/*
 * Editor row for postal addresses: the plain editor with a text box at least three lines tall.
 */
package net.ixsaza.pi3.controls.contact;

import android.content.Context;

public class CurrentDataItemAddrView extends CurrentDataItemView {

	public CurrentDataItemAddrView(Context ctx, String mimetype, DataChangeListener listener) {
		super(ctx, mimetype, listener);
		mDataEdit.setMinLines(3);
	}

}
