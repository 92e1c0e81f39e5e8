/*
 * Click listener that calls the main view's consumeBackButton whenever any view is clicked.
 */
package net.ixsaza.pi3;

import android.view.View;

class MainActivity$10 implements View.OnClickListener
{

	final MainActivity mainActivity;

	public void onClick(View view)
	{
		mainActivity.mMainView.consumeBackButton();
	}

	MainActivity$10(MainActivity activity)
	{
		super();
		mainActivity = activity;
	}
}
