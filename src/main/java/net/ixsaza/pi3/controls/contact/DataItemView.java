/*
 * Collapsed list row that shows one contact data entry as formatted text, with a delete button.
 * Clicking the label or the button passes the row's ContentValues to the OnDeleteListener, which
 * selects the entry for editing or removes it. Address rows get left-aligned text.
 */
package net.ixsaza.pi3.controls.contact;

import android.content.ContentValues;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;

import net.ixsaza.pi3.controls.RemovableButtonListItem;
import net.ixsaza.pi3.provider.utils.PIContactsContractUtils;

public class DataItemView extends RemovableButtonListItem {
	
	ContentValues mValues;
	ContactDataEditActivity mParent;

	public DataItemView(ContactDataEditActivity parent, final OnDeleteListener listener) {
		super(parent);
		mParent = parent;
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mValues is read at click time, so it is whatever the latest setData stored.
				listener.onDelete(mValues);
			}
		});
		
		mLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(mValues);
			}
		});
		
		if(mParent.isAddress())	{
			mLabel.setGravity(Gravity.LEFT);
			// The top padding is also used for the left and bottom edges of the left-aligned
			// address text.
			int pad = mLabel.getPaddingTop();
			mLabel.setPadding(pad, pad, mLabel.getPaddingRight(), pad);
		}
	}
	
	public void setData(ContentValues cv) {
		mValues = cv;
		SpannableStringBuilder sb = new SpannableStringBuilder();
		PIContactsContractUtils.formatValue(getContext(), sb, cv);
		mLabel.setText(sb);
	}
	
	/**
	 * onDelete removes the entry; onClick selects it for editing.
	 */
	public interface OnDeleteListener {
		void onDelete(ContentValues cv);
		void onClick(ContentValues cv);
	}

}
