/*
 * Long-click listener that starts the activity's go-to-date action and returns true, so the long
 * click counts as consumed.
 */
package net.ixsaza.pi3;

import android.view.View;

class MainActivity$8 implements View.OnLongClickListener
{

	final MainActivity mainActivity;

	public boolean onLongClick(View view)
	{
		mainActivity.doGoToDate();
		return true;
	}

	MainActivity$8(MainActivity activity)
	{
		super();
		mainActivity = activity;
	}
}
