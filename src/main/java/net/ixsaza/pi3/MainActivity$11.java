/*
 * Scroll container subclass that runs after each view switch. It stores the new index on the
 * activity, turns swiping on or off depending on whether the main view is shown, and then
 * refreshes the view buttons.
 */
package net.ixsaza.pi3;

import android.content.Context;

import net.ixsaza.pi3.controls.MultipleViewsScrollContainer;

class MainActivity$11 extends MultipleViewsScrollContainer
{

	final MainActivity mainActivity;

	protected void onViewSwitched(int index)
	{
		super.onViewSwitched(index);
		mainActivity.mVisibleIndex = index;
		// Swiping is disabled while the main view is shown
		boolean swipeEnabled;
		if(getChildAt(index) != mainActivity.mMainView)
			swipeEnabled = true;
		else
			swipeEnabled = false;
		setSwipeEnabled(swipeEnabled);
		mainActivity.updateViewButtons();
	}

	MainActivity$11(MainActivity activity, Context context)
	{
		super(context);
		mainActivity = activity;
	}
}
