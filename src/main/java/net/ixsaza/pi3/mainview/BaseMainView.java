package net.ixsaza.pi3.mainview;

import java.util.ArrayList;

import net.ixsaza.pi3.data.model.BaseModel;

/**
 * Interface allowing views to communicate with the parent activity or
 * fragment
 */
public interface BaseMainView
{
	/**
	 * Called by the parent when user presses back button
	 * @return Indicates whether the back button press was consumed by the
	 *         view
	 */
	public boolean consumeBackButton();

	/**
	 * Called immediately before the view needs to build the menu
	 */
	public void prepareMenu(ArrayList<CharSequence> menuItems, ArrayList<Integer> menuIcons);

	/**
	 * @return A list of the view's items
	 */
	public ArrayList<BaseModel> getAllModels();

	/**
	 * Checks whether the date picker should be visible for this view
	 * @return <code>true</code> if the date picker should be visible,
	 *         <code>false</code> otherwise
	 */
	public boolean isDateVisible();
	
	/**
	 * Checks whether this view acts like a dated view
	 * @return <code>true</code> if this view acts as dated view, <code>false</code> otherwise
	 */
	public boolean isDateView();

	/**
	 * Get the view's current julian day reference
	 * @return The view's current julian day
	 */
	public int getCurrentDay();

	/**
	 * Set the view's current julian day reference
	 * @param day The julian day reference that becomes the current day
	 */
	public void setCurrentDay(int day);

	/**
	 * Processes selected menu item
	 * @param id The ID of the selected menu item
	 * @return <code>true</code> if the command was processed by the view,
	 *         <code>false</code> otherwise
	 */
	public boolean processMenuCommand(int id);

	/**
	 * Retrieves the tag filter key selected in this view
	 * @return The tag filter key
	 */
	public String getTagFilterKey();
	
	/**
	 * Tells the view that preview mode is exited and allows them to react accordingly
	 */
	public void exitPreview();
	
	/**
	 * Called when the preview model has changed and needs to be reloaded into the view
	 */
	public void reloadPreviewModel();
}
