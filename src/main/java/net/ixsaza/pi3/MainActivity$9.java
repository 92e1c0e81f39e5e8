package net.ixsaza.pi3;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Sizes itself from mActionBarWidth, as last set by the action bar's onMeasure, ignoring the specs
 * passed in.
 */
class MainActivity$9 extends LinearLayout
{

	final MainActivity mainActivity;

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Always measured exactly to the computed action bar width and button height
		super.onMeasure(MeasureSpec.makeMeasureSpec(mainActivity.mActionBarWidth, 0x40000000), MeasureSpec.makeMeasureSpec(mainActivity.mActionBar.MIN_BUTTON_SIZE, 0x40000000));
	}

	MainActivity$9(MainActivity activity, Context context)
	{
		super(context);
		mainActivity = activity;
	}
}
