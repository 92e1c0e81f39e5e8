/*
 * Runnable that keeps a search text captured at construction and passes it to the activity's
 * doSearch when run.
 */
package net.ixsaza.pi3;

class MainActivity$12 implements Runnable
{

	final MainActivity mainActivity;
	private final String searchText;

	public void run()
	{
		mainActivity.doSearch(searchText);
	}

	MainActivity$12(MainActivity activity, String text)
	{
		super();
		mainActivity = activity;
		searchText = text;
	}
}
