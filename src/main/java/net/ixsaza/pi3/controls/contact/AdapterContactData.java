/*
 * Shows a list of contact data entries by rebuilding the parent activity's container, not by
 * feeding a ListView. Each time notifyDataSetChanged runs, it creates a fresh view for every
 * position. Positions 0 to n-1 map to the ContentValues in the parent's mData, and the last
 * position is an add button. mCurrentIndex marks the one entry shown as an editor; the others are
 * summary rows. Both row kinds report back through the two listener interfaces to select, edit or
 * delete entries, and each change rebuilds the container.
 */
package net.ixsaza.pi3.controls.contact;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class AdapterContactData extends BaseAdapter
			implements CurrentDataItemView.DataChangeListener, DataItemView.OnDeleteListener {

	/**
	 * getViewTypeCount returns _TYPE_COUNT, so _TYPE_COUNT has to match the number of type
	 * constants.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_CURRENT = 1;
	private static final int TYPE_NEW = 2;
	private static final int _TYPE_COUNT = 3;
	
	ContactDataEditActivity mParent;
	/**
	 * Index into mParent.mData of the entry shown as the editor, or -1 when no entry is being
	 * edited.
	 */
	int mCurrentIndex;
	
	public AdapterContactData(ContactDataEditActivity parent) {
		mParent = parent;
		mCurrentIndex = -1;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Every row is created anew with a null convertView and added at its position. A failure
		// is logged, and the base notification still runs.
		try {
			mParent.getContainer().removeAllViews();
			for (int idx = 0; idx < getCount(); idx++) {
				mParent.getContainer().addView(getView(idx, null, null), idx);
			}
		}
		catch (Exception e) {
			PI.log(e);
		}
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// One extra position for the add button, so an empty list still has a count of 1.
		return mParent.mData.size() + 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return _TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		// With 3 entries and mCurrentIndex 1, positions 0 and 2 give TYPE_ITEM, 1 gives
		// TYPE_CURRENT and 3 gives TYPE_NEW.
		return (position < mParent.mData.size() ? position == mCurrentIndex ? TYPE_CURRENT : TYPE_ITEM : TYPE_NEW);
	}
	
	@Override
	public boolean isEnabled(int position) {
		// The editor row reports itself as not enabled; every other row, including the add button,
		// is enabled.
		return getItemViewType(position) != TYPE_CURRENT;
	}
	
	@Override
	public Object getItem(int position) {
		return (position < mParent.mData.size() ? mParent.mData.get(position) : null);
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		// Callers in this code always pass null, so a new view is built on every call.
		if (convertView == null) {
			if (item == null) {
				int pad = Utils.scale(mParent, 4);
				ImageButton newTrigger = new ImageButton(mParent);
				newTrigger.setBackgroundDrawable(ThemePrefs.getInstance(mParent).getButtonBg());
				newTrigger.setImageDrawable(Utils.getColoredIcon(mParent, R.drawable.btn_plus, ThemePrefs.COLOR_ICONS));
				newTrigger.setPadding(0, pad, 0, pad);
				newTrigger.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						newItem();
					}
				});
				convertView = newTrigger;
			}
			else {
				// The parent's mimetype picks the editor: the address editor, the event editor, or
				// the plain editor.
				if(item instanceof ContentValues) {
					if(position == mCurrentIndex) {
						if(mParent.isAddress())
							convertView = new CurrentDataItemAddrView(mParent, mParent.mMimetype, this);
						else if(mParent.isEvent())
							convertView = new CurrentDataItemEventView(mParent, mParent.mMimetype, this);
						else 
							convertView = new CurrentDataItemView(mParent, mParent.mMimetype, this);
					}
					else
						convertView = new DataItemView(mParent, this);
				}
			}
		}
		if (item != null && item instanceof ContentValues) {
			ContentValues cv = (ContentValues)item;
			// The cast relies on convertView having been built above for the same mCurrentIndex.
			if (position == mCurrentIndex) {
				((CurrentDataItemView)convertView).setData(cv);
			}
			else {
				((DataItemView)convertView).setData(cv);
			}
		}
		return convertView;
	}

	@Override
	public void onDataChanged(CurrentDataItemView view) {
		// The bounds check skips the copy when no entry is selected. Otherwise the editor's fields
		// are written into the selected ContentValues.
		if (mCurrentIndex >= 0 && mCurrentIndex < mParent.mData.size()) {
			ContentValues cv = mParent.mData.get(mCurrentIndex);
			view.updateData(cv);
		}
	}

	@Override
	public void onDelete(ContentValues cv) {
		// The index is read before removal so the editor can follow its entry: deleting entry 0
		// while editing entry 2 moves mCurrentIndex to 1.
		int idx = mParent.mData.indexOf(cv);
		mParent.mData.remove(cv);
		if (mCurrentIndex != -1 && mCurrentIndex > idx) mCurrentIndex--;
		notifyDataSetChanged();
	}
	
	@Override
	public void onClick(ContentValues cv) {
		// indexOf returns the first entry equal to cv. Selecting the entry that is already
		// selected does not rebuild the container.
		int idx = mParent.mData.indexOf(cv);
		if (idx != mCurrentIndex) {
			mCurrentIndex = idx;
			notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDeleteCurrent(CurrentDataItemView view) {
		// Removes by position, so mCurrentIndex must point at an existing entry here.
		mParent.mData.remove(mCurrentIndex);
		mCurrentIndex = -1;
		notifyDataSetChanged();
	}
	
	public void newItem() {
		// A new entry starts with only its mimetype, goes to the end of the list and opens
		// straight in the editor.
		ContentValues cv = new ContentValues();
		cv.put("mimetype", mParent.mMimetype);
		mParent.mData.add(cv);
		
		mCurrentIndex = mParent.mData.size() - 1;
		notifyDataSetChanged();
	}
}
