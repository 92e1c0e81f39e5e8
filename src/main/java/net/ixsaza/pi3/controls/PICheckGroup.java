/*
 * Lays out the buttons of a VirtualCheckGroup as a grid, with mPerLine cells per row, or all in
 * one row when mPerLine is 0. Each button is added both to the group, which owns the checked
 * state, and as a child view. Measuring and layout step by one pixel less than each cell, so
 * neighbouring buttons overlap by one pixel.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import net.ixsaza.pi3.shared.Utils;

public class PICheckGroup extends ViewGroup implements VirtualCheckGroup.SelectionListener
{
	VirtualCheckGroup mGroup;
	int mPerLine;
	int mPadding;
	
	public PICheckGroup(Context ctx)
	{
		super(ctx);
		
		mGroup = new VirtualCheckGroup(this);
		mPadding = Utils.scale(ctx, 5);
		mPerLine = 0;
	}
	public CompactCompoundButton addControl(int id)
	{
		CompactCompoundButton btn = new CompactCompoundButton(getContext(), true);
		mGroup.addControl(btn, id);
		addView(btn);
		return btn;
	}
	public void setPerLine(int perLine)
	{
		mPerLine = perLine;
		requestLayout();
	}
	public void setSelection(SparseArray<Boolean> sel)
	{
		mGroup.setSelection(sel);
	}
	public void setSelection(int[] intArray)
	{
		SparseArray<Boolean> arr = new SparseArray<Boolean>();
		// Each listed ID is marked checked; a repeated ID just overwrites the same entry.
		for (int v : intArray)
			arr.put(v, true);
		setSelection(arr);
	}
	public SparseArray<Boolean> getSelection()
	{
		return mGroup.getSelection();
	}
	@Override
	public void selectionChanged(SparseArray<Boolean> newSel) 
	{
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int controlWidth = width - mPadding * 2;
		int childHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
		int[] sizes = Utils.getSizeArray(controlWidth, (mPerLine == 0 ? mGroup.mControls.size() : mPerLine));
		int height = 0;
		for (int i = 0; i < mGroup.mControls.size(); i ++)
		{
			int k = mPerLine == 0 ? i : i % mPerLine;	// To support multi-lined views, take the mod value
			int itemSize = sizes[k];
			// Every column but the last is one pixel wider, which evens out the one-pixel overlap
			// applied in onLayout.
			if (k < sizes.length - 1)
				itemSize ++;
			CompoundButton btn = mGroup.mControls.get(i);
			int itemCellWidth = MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY);
			btn.measure(itemCellWidth, childHeightSpec);
			height = btn.getMeasuredHeight();		// Note: Last child's size defines for all children.
		}
		if (mPerLine != 0)
		{
			// Ceiling division gives the row count, e.g. 5 buttons at 2 per line make 3 rows; with
			// rows 40 pixels high the height is 3*40 - 2 = 118 before padding.
			int linesHeight = (mGroup.mControls.size() + mPerLine - 1) / mPerLine;
			height = linesHeight * height;
			height -= (linesHeight - 1);
		}
		height += mPadding * 2;
		setMeasuredDimension(width, height);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		int x = mPadding;
		int y = mPadding;
		for (int i = 0; i < mGroup.mControls.size(); i ++)
		{
			CompoundButton s = mGroup.mControls.get(i);
			s.layout(x, y, x + s.getMeasuredWidth(), y + s.getMeasuredHeight());
			// After every mPerLine-th button the next one starts a new row at the left padding,
			// moved down by the row height minus one pixel.
			if (mPerLine != 0 && (i + 1) % mPerLine == 0)
			{
				x = mPadding;
				y += s.getMeasuredHeight() - 1;
			}
			else
				x += s.getMeasuredWidth() - 1;
		}
	}
}
