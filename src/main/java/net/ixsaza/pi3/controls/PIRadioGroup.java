/*
 * Lays out the buttons of a VirtualRadioGroup in a single row that splits the inner width among
 * them, while the group owns which ID is checked. Neighbouring buttons overlap by one pixel,
 * because measuring widens all but the last cell by one and layout advances by each width minus
 * one.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import net.ixsaza.pi3.shared.Utils;

public class PIRadioGroup extends ViewGroup implements VirtualRadioGroup.SelectionListener
{
	VirtualRadioGroup mGroup;
	int mPadding;
	
	public PIRadioGroup(Context ctx)
	{
		super(ctx);
		
		mGroup = new VirtualRadioGroup(this);
		mPadding = Utils.scale(ctx, 5);
	}
	public CompactCompoundButton addControl(int id)
	{
		CompactCompoundButton btn = new CompactCompoundButton(getContext());
		mGroup.addControl(btn, id);
		addView(btn);
		return btn;
	}
	public void checkControl(int id)
	{
		mGroup.checkControl(id);
	}
	
	public int getCheckedControl()
	{
		return mGroup.getCheckedControl();
	}
	
	/**
	 * Both selection callbacks are empty, so this view itself does nothing when the selection
	 * changes.
	 */
	@Override
	public void beforeRadioSelected() 
	{
		// Handler for selection.
	}
	@Override
	public void radioSelected(int id)
	{
		// Handler for selection.
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int controlWidth = width - mPadding * 2;
		// Only the cell width is forced; each button picks its own height.
		int childHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
		int[] sizes = Utils.getSizeArray(controlWidth, mGroup.mControls.size());
		int height = 0;
		for (int i = 0; i < mGroup.mControls.size(); i ++)
		{
			int itemSize = sizes[i];
			if (i < mGroup.mControls.size() - 1)
				itemSize ++;
			CompoundButton btn = mGroup.mControls.get(i);
			int itemCellWidth = MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY);
			btn.measure(itemCellWidth, childHeightSpec);
			height = btn.getMeasuredHeight();		// Note: Last child's size defines for all children.
		}
		// Padding is added at the top and bottom, matching the y offset used in onLayout.
		height += mPadding * 2;
		setMeasuredDimension(width, height);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		int x = mPadding;
		int y = mPadding;
		for (CompoundButton s : mGroup.mControls)
		{
			s.layout(x, y, x + s.getMeasuredWidth(), y + s.getMeasuredHeight());
			x += s.getMeasuredWidth() - 1;
		}
	}
}
