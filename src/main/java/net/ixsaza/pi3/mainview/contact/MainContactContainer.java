/*
 * Arranges the contact filter list, the contact list and an item preview in a three-pane divider
 * group and receives selections from both lists. A chosen filter is saved under
 * "appContactCurrentFilter" and handed to the parent, and a chosen contact is shown in the
 * preview. The outer ratio separates the preview from the two lists, and the sub-group ratio
 * separates filters from contacts. When this is the main container and the pane that should show
 * the result is collapsed, a fling is posted to the current swipe view. Divider drags record the
 * old and new ratios in the parent's history.
 */
package net.ixsaza.pi3.mainview.contact;

import android.view.View;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.mainview.preview.ItemPreviewContainer;
import net.ixsaza.pi3.shared.Utils;

public class MainContactContainer extends TripleDividerViewGroup implements ContactFilterListView.OnSelectionListener, ContactListView.OnSelectionListener  
{
	ContactFilterListView mFilters;
	ContactListView mContacts;
	ItemPreviewContainer mPreview;
	MainViewContact mParent;
	
	public MainContactContainer(MainViewContact parent)
	{
		super(parent.getContext());
		mParent = parent;

		// Setup the filter list, contact list and preview
		mFilters = new ContactFilterListView(mParent, this);
		mContacts = new ContactListView(mParent, this);
		mPreview = new ItemPreviewContainer(mParent.mParent);
				
		boolean isLandscape = Utils.isLandscape(parent.getContext()); 
		boolean isTablet = Utils.isTablet(parent.getContext());
		mFilters.getBoxLines().set(false, false, true, !isLandscape);	   
		mContacts.getBoxLines().set(false, false, true, !isLandscape);	   
		mPreview.getBoxLines().set(false, false, true, false);	   
		// The first orientation stacks panes top to bottom only on a phone in portrait; the second
		// is left to right only in landscape.
		init(new View[] { mFilters, mContacts, mPreview }, 
			 new FlexibleDividerViewGroup.Orientation[] { !isLandscape && !isTablet ? FlexibleDividerViewGroup.Orientation.TOP_BOTTOM : FlexibleDividerViewGroup.Orientation.LEFT_RIGHT, 
					 isLandscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM }, 
					 new float[] { 0.4f, 0.625f }, new float[] { 0f, 0f }, new float[] { 0.6f, 1f });
	}
	
	public void reloadData()
	{
	}

	TripleDividerViewGroup.TripleRatio mOldRatio;
	/**
	 * The ratio is captured at drag start so tripleTrackingFinished can record the old and new
	 * pair, and swiping is disabled so the divider drag is not taken as a page swipe.
	 */
	protected void tripleTrackingStarted() {
		mOldRatio = getTripleRatio();
		mParent.getCurrentSwipeView().disableSwipeOnThisTouch();
	}
	protected void tripleTrackingFinished() {
		mParent.mHistory.replace(mOldRatio, getTripleRatio());
		mParent.updateNavAssist(mParent.getCurrentSwipeView());
		// The preview goes full screen only when the contact list is collapsed and the preview is
		// shown.
		mPreview.setFullScreen(!isContactListVisible() && isPreviewVisible());
	}
	
	public boolean isPreviewVisible() {
		// An outer ratio of 1 gives all space to the lists, hiding the preview; 0 hides both
		// lists, and a sub-group ratio of 1 or 0 hides the contact or the filter list.
		return getRatio() != 1f;
	}

	public boolean isContactListVisible() {
		return getRatio() != 0f && mSubGroup.getRatio() != 1f;
	}
	
	public boolean isFilterListVisible() {
		return getRatio() != 0f && mSubGroup.getRatio() != 0f;
	}
	
	public void onFilterSelected(ModelContact.ContactFilter filter) {
		mParent.mParent.getPrefs().setString("appContactCurrentFilter", filter.toString());
		mParent.setActiveFilter(filter);
		// The fling is posted so it runs after the current selection event finishes, and only when
		// the contact list that would show the filter's results is collapsed.
		if (mParent.isMainContainer(this) && !isContactListVisible() && filter != null) {
			mParent.post(new Runnable() {
				public void run() {
					mParent.getCurrentSwipeView().doManualFling(true);
				}
			});
		}
	}
	
	public void onContactSelected(ModelContact contact) {
		mPreview.setModel(contact);
		if (mParent.isMainContainer(this) && !isPreviewVisible() && contact != null) {
			mParent.post(new Runnable() {
				public void run() {
					mParent.getCurrentSwipeView().doManualFling(true);
				}
			});
		}
	}

}
