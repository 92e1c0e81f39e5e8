/*
 * Runnable that leaves multiselect mode by calling the activity's multiselectMode with false.
 */
package net.ixsaza.pi3;

class MainActivity$18 implements Runnable
{

	final MainActivity mainActivity;

	public void run()
	{
		mainActivity.multiselectMode(false);
	}

	MainActivity$18(MainActivity activity)
	{
		super();
		mainActivity = activity;
	}
}
