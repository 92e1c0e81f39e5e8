/*
 * Draws a full-width horizontal bar 2 scaled units tall in the theme's COLOR_NH_BG colour; it is a
 * field row with no data, so setFieldInfo does nothing.
 */
package net.ixsaza.pi3.mainview.editors.views;

import android.view.View;

import net.ixsaza.pi3.mainview.editors.BaseEditorAdapter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class SeparatorFieldView extends View implements BaseEditorAdapter.FieldView
{
	int		mHeight;

	public SeparatorFieldView(BaseEditorAdapter parent)
    {
	    super(parent.mCtx);
	    // Colored bar
	    int color = ThemePrefs.getInstance(parent.mCtx).getColor(ThemePrefs.COLOR_NH_BG);
        setBackgroundColor(color);
        mHeight = Utils.scale(parent.mCtx, 2);
    }

	@Override
	public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position)
	{
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// The height ignores the spec, and the width is the parent's spec size.
		setMeasuredDimension(w, mHeight);
	}
}
