/*
 * Lists parallel arrays of labels and optional left icons as themed text rows. Once a selection
 * mode is set, each row also shows a radio or checkbox image on its right. setSelectedItem
 * switches to single selection and setSelectedItems switches to multiple, and whichever was called
 * last decides the mode. getView reuses recycled rows, and configure rewrites the text and both
 * side images for each position, so nothing carries over from a row's earlier position.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class SimpleIconTextAdapter extends BaseAdapter {
	/**
	 * Stays NONE until one of the selection setters is called.
	 */
	enum SelectMode {NONE, SINGLE, MULTI};
	
	Context mCtx;
	CharSequence mItems[];
	/**
	 * May be null; when set, it is indexed by the same position as mItems.
	 */
	Drawable mIcons[];
	Drawable mSelectorOff;
	Drawable mSelectorOn;
	Drawable mMultiSelectorOff;
	Drawable mMultiSelectorOn;
	SelectMode mSelectMode;
	/**
	 * Held exactly as passed, so later edits to the caller's list show on the next redraw.
	 */
	ArrayList<Integer> mSelectedItems; 
	int mSelectedItem;
	int mMinHeight;
	int mExtraLeftPadding;
	
	private class ListItem extends TextView {
		public ListItem(Context ctx) {
			super(ctx);
			
			this.setGravity(Gravity.CENTER_VERTICAL);
			
			// Base indent: the full amount is used on the left and right, and half of it on the
			// top and bottom.
			int indentAmount = Utils.scale(mCtx, 5);
			
			setBackgroundColor(0x00000000);
			
			setTextColor(ThemePrefs.getInstance(mCtx).getColor(ThemePrefs.COLOR_TEXT));
			// The size is set in pixels, so the 1.3 factor is not rescaled; for example, a default
			// of 20 px becomes 26 px.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * 1.3f);
			
			setPadding(indentAmount + mExtraLeftPadding, indentAmount / 2, indentAmount, indentAmount / 2);
		}
		
		public void configure(int i) {
			setText(mItems[i]);
			
			Drawable right = null;
			
			if (mSelectMode == SelectMode.SINGLE)
			{
				if (mSelectedItem == i)
					right = mSelectorOn;
				else
					right = mSelectorOff;
			} else if (mSelectMode == SelectMode.MULTI) {
				// The int is autoboxed, so contains compares Integer values, not list indices.
				if (mSelectedItems.contains(i))
					right = mMultiSelectorOn;
				else
					right = mMultiSelectorOff;
			}
			
			Drawable left = null;
			
			if (mIcons != null)
				left = mIcons[i];
			
			// Passing null clears any image a recycled row still showed from an earlier mode.
			this.setCompoundDrawablesWithIntrinsicBounds(left, null, right, null);			
		}
	}
	
	public SimpleIconTextAdapter(Context ctx, CharSequence[] items, Drawable icons[]) {
		mCtx = ctx.getApplicationContext();
		mItems = items;
		mIcons = icons;
		// The four selector images are built once and shared by every row.
		mMultiSelectorOff = Utils.getColoredIcon(mCtx, R.drawable.btn_check_off, ThemePrefs.COLOR_TEXT);
		mMultiSelectorOn = Utils.getColoredIcon(mCtx, R.drawable.btn_check_on, ThemePrefs.COLOR_TEXT);
		mSelectorOff = Utils.getColoredIcon(mCtx, R.drawable.btn_radio_off, ThemePrefs.COLOR_TEXT);
		mSelectorOn = Utils.getColoredIcon(mCtx, R.drawable.btn_radio_on, ThemePrefs.COLOR_TEXT);
		mSelectMode = SelectMode.NONE;
		mMinHeight = 0;
		mExtraLeftPadding = 0;
	}
	
	/**
	 * Only rows created after this call get the height, because getView sets layout params only on
	 * new rows.
	 */
	public void setMinHeight(int pixelHeight) {
		mMinHeight = pixelHeight;
	}
	
	/**
	 * Like setMinHeight, this only affects rows created afterwards, since ListItem reads it in its
	 * constructor.
	 */
	public void setExtraLeftPadding(int pixels) {
		mExtraLeftPadding = pixels;
	}
	
	/**
	 * notifyDataSetChanged redraws the visible rows with the new radio states.
	 */
	public void setSelectedItem(int i) {
		mSelectMode = SelectMode.SINGLE;
		mSelectedItem = i;
		notifyDataSetChanged();
	}
	
	public void setSelectedItems(ArrayList<Integer> selectedItems) {
		mSelectMode = SelectMode.MULTI;
		mSelectedItems = selectedItems;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = new ListItem(mCtx);
			
			// A value of 0 keeps the list's default row params.
			if (mMinHeight != 0)
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mMinHeight));
		}
		
		((ListItem)convertView).configure(position);
					
		return convertView;
	}
}
