/*
 * Shows contacts as a horizontal swipe between three panes (filters, contacts and preview), where
 * a triple ratio decides which panes are visible and how wide they are. The ViewSwitcher builds
 * its pages through makeView, and every page binds the same filter and contact adapters, so a
 * swipe changes only the pane layout and not the data. The ratio history is loaded per orientation
 * and supplies each next page's layout through getRecentWithVisible, with pane index 0 for
 * filters, 1 for contacts and 2 for preview. A NavAssistView strip labels the current layout and
 * the layouts a swipe left or right would reach; it is refreshed at construction and while a
 * switch runs.
 */
package net.ixsaza.pi3.mainview.contact;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContact;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.mainview.BaseMainView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;

public class MainViewContact extends RelativeLayout implements ViewSwitcher.ViewFactory, BaseMainView
{
	MainActivity mParent;
	
	ContactFilterListAdapter mFilterAdapter;
	public ContactListAdapter mContactAdapter;
	
	TripleDividerViewGroup.TripleDividerHistory mHistory;
	
    ViewSwitcher mViewSwitcher;    
    NavAssistView mNavAssist;
    
	public MainViewContact(MainActivity parent)
	{
		super(parent);
		
		mParent = parent;

		mFilterAdapter = new ContactFilterListAdapter( parent );
		mContactAdapter = new ContactListAdapter( parent );
		// The last filter is restored from preferences before the switcher exists; setActiveFilter
		// therefore skips clearing the preview while mViewSwitcher is still null.
		setActiveFilter( new ModelContact.ContactFilter( mParent.getPrefs().getString( "appContactCurrentFilter" ) ) );

    	boolean isLand = Utils.isLandscape( parent );
    	// Separate keys keep portrait and landscape ratio histories apart.
    	mHistory = TripleDividerViewGroup.TripleDividerHistory.load(mParent.getRatioPrefs(), isLand ? "appContactRatioHistoryL" : "appContactRatioHistoryP");
    	
    	// Defaults are used only when nothing was saved: landscape adds two-pane mixes, and
    	// tablets add one three-pane layout.
    	if (mHistory.size() == 0) {
    		boolean isTab = Utils.isTablet(parent);
	    	// default history
	        mHistory.add(new TripleDividerViewGroup.TripleRatio(1f, 1f));	// Fil + Con
	        mHistory.add(new TripleDividerViewGroup.TripleRatio(0f, 1f));	// Con
	        mHistory.add(new TripleDividerViewGroup.TripleRatio(0f, 0f));	// Preview
	        if (isLand) {
	        	mHistory.add(new TripleDividerViewGroup.TripleRatio(0.5f, 1f));		// Fil + Con
	        	mHistory.add(new TripleDividerViewGroup.TripleRatio(0f, 0.5f));	// Con + Preview 
	        }
	        if (isTab) {
	        	mHistory.add(new TripleDividerViewGroup.TripleRatio(0.5f, 0.625f));			// Fil + Con + smaller Preview
	        }	    		
    	}
    	
    	mViewSwitcher = new ViewSwitcher( parent );
        mViewSwitcher.setLayoutParams(Utils.fillLayout());
        // setFactory calls makeView, so ContactSwipeContainer constructors run here; they read
        // mHistory and the adapters, which is why those are set up first.
        mViewSwitcher.setFactory(this);
        mViewSwitcher.getCurrentView().requestFocus();
        
        mNavAssist = new NavAssistView(parent);

		boolean isTop = mParent.getActionBarEx().isOnTop();

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
		// The nav strip sits on the edge opposite the action bar.
		lp.addRule( isTop ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP );
		mNavAssist.setLayoutParams( lp );
		// Id 1 is the anchor for the ABOVE or BELOW rule the switcher gets below.
		mNavAssist.setId( 1 );
		
		lp = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
		lp.addRule(  isTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM );
		lp.addRule(  isTop ? RelativeLayout.ABOVE : RelativeLayout.BELOW, 1 );
		mViewSwitcher.setLayoutParams( lp );
        
		addView( mViewSwitcher );
		addView( mNavAssist );

		// The first page only gets the shared adapters bound and its data loaded here.
		getCurrentSwipeView().reloadData();
		
		updateNavAssist( getCurrentSwipeView() );
	}

	/**
	 * A side gets a label only if scrollAllowed permits that direction; otherwise it stays null.
	 * The target chosen matches initNextView. Forward shows contacts if they are hidden, else
	 * preview. Backward shows contacts if they are hidden, else filters.
	 */
	protected void updateNavAssist(ContactSwipeContainer currentSwipeView) 
	{
		String left=null, right=null;
		
		if (currentSwipeView.scrollAllowed(true)) {
			if (!currentSwipeView.mContainer.isContactListVisible()) {
				right = ratioToString(mHistory.getRecentWithVisible(1));
			} else if (!currentSwipeView.mContainer.isPreviewVisible()) {
				right = ratioToString(mHistory.getRecentWithVisible(2));
			}
		}
		if (currentSwipeView.scrollAllowed(false)) {
			if (!currentSwipeView.mContainer.isContactListVisible()) {
				left = ratioToString(mHistory.getRecentWithVisible(1));
			} else if (!currentSwipeView.mContainer.isFilterListVisible()) {
				left = ratioToString(mHistory.getRecentWithVisible(0));
			}
		}
		
		String center = ratioToString(currentSwipeView.mContainer.getTripleRatio());		
		
		mNavAssist.setTexts(left, center, right);
	}

	/**
	 * Joins the labels of the visible panes in the order filters, contacts, preview with "/"; for
	 * example, panes 0 and 1 visible give label_filters + "/" + label_contacts. If no pane is
	 * visible the result is an empty string.
	 */
	private String ratioToString(TripleDividerViewGroup.TripleRatio ratio) {
		Context ctx = getContext();
		
		StringBuffer b = new StringBuffer();
		if (ratio.isVisible(0)) {
			b.append(ctx.getString(R.string.label_filters));
		}
		if (ratio.isVisible(1)) {
			if (b.length() != 0) {
				b.append("/");
			}
			b.append(ctx.getString(R.string.label_contacts));
		}
		if (ratio.isVisible(2)) {
			if (b.length() != 0) {
				b.append("/");
			}
			b.append(ctx.getString(R.string.label_preview));
		}
		return b.toString();
	}

	@Override
	public String getTagFilterKey() 
	{
		return null;	// contacts do not support tag filters
	}


	/**
	 * Collects the cookies of the contact adapter's items, skipping any item whose cookie is not a
	 * BaseModel.
	 */
	@Override
	public ArrayList<BaseModel> getAllModels() 
	{
		ArrayList<BaseModel> ret = new ArrayList<BaseModel>();
		
		ArrayList<GroupedListAdapter.GroupedListItem> items = mContactAdapter.getAllItems();
		for (GroupedListAdapter.GroupedListItem item : items) {
			if (item.mCookie instanceof BaseModel) {
				ret.add((BaseModel) item.mCookie);
			}
		}
		
		return ret;
	}

	public void sortOrderUpdated() 
	{
		mContactAdapter.sortOrderUpdated();
	}

	public void updateGroupMode() 
	{
		mContactAdapter.updateGroupMode();
	}

	/**
	 * Contacts have no day, so this is a no-op and getCurrentDay reports 0.
	 */
	@Override
	public void setCurrentDay(int dayJulian) 
	{	
	}

	@Override
	public int getCurrentDay() 
	{
		return 0;
	}

	@Override
	public boolean isDateView() 
	{
		return false;
	}

	@Override
	public boolean isDateVisible() 
	{
		return false;
	}

	/**
	 * Both adapters get the same filter, the preview is emptied, and the activity is told the new
	 * icon and description.
	 */
	public void setActiveFilter( ModelContact.ContactFilter tagFilter ) 
	{
		mFilterAdapter.setActiveFilter( tagFilter );
		mContactAdapter.setActiveFilter( tagFilter );
		
    	if( mViewSwitcher != null )
    		getCurrentSwipeView().mContainer.mPreview.setModel( null );
		
		mParent.onFilterChange( mContactAdapter.makeActiveFilterIcon( tagFilter ), tagFilter.getDescription( mParent, true ) );
	}

	@Override
	public void prepareMenu(ArrayList<CharSequence> labels,	ArrayList<Integer> ids) 
	{
		// Expand and collapse only make sense when contacts are grouped; the ids match the cases
		// in processMenuCommand, and the null label with id 0 adds a separator.
		if( mContactAdapter.mGroupMode != Prefs.CONTACT_GROUP_NONE )
		{
			labels.add( mParent.getText( R.string.menu_expand_all ) );
			ids.add( 10100 );
			
			labels.add( mParent.getText( R.string.menu_collapse_all ) );
			ids.add( 10101 );

			// separator
			labels.add( null ); ids.add( 0 );			
		}
	}

	@Override
	public boolean processMenuCommand( int id ) 
	{
		switch( id )		
		{
			case 8004:
				// The new-contact action receives the active filter; unknown ids return false so
				// the caller can handle them.
				ActionContact.newContact( mParent, mContactAdapter.mActiveFilter );
				break;
			case 10100:
			case 10101:
				mContactAdapter.expandAll( id == 10100 );
				break;
			default:
				return false;
		}

		return true;
	}

	/**
	 * One switcher page, wrapping a single MainContactContainer that fills it.
	 */
	public class ContactSwipeContainer extends HScrollContainer
	{
        MainContactContainer mContainer;
    
        public ContactSwipeContainer() 
        {
            super( MainViewContact.this.mViewSwitcher );
            mContainer = new MainContactContainer( MainViewContact.this );
            
            // A new page starts with the most recent layout in which the contact list is visible.
            mContainer.applyTripleRatio(mHistory.getRecentWithVisible(1));	// Contacts
            addView(mContainer);
        }

        public void reloadData() 
        {
            mContainer.mFilters.setSharedAdapter(mFilterAdapter);
            mContainer.mContacts.setSharedAdapter(mContactAdapter);
            
            mContainer.reloadData();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
        {
            int width = MeasureSpec.getSize( widthMeasureSpec );
            int height = MeasureSpec.getSize( heightMeasureSpec );
                        
            // The container is forced to exactly this page's size, so its panes split the full
            // width.
            mContainer.measure(MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY ) );
            
            setMeasuredDimension( width, height );
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) 
        {
            mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight() );
        }

        /**
         * Forward is allowed from filters-only, or when the preview is hidden and a contact is
         * active. For example, with contacts shown, preview hidden and no active model, forward is
         * refused. Backward is refused whenever filters are visible.
         */
        @Override
        protected boolean scrollAllowed( boolean forward ) 
        {
            if( forward )
            {
            	if (mContainer.isFilterListVisible() && !mContainer.isContactListVisible()) {
            		return true;
            	} else if (!mContainer.isPreviewVisible() && mContactAdapter.getActiveModel() != null) {
            		return true;
            	}
            	return false;
            }
            else 
            {
            	if (mContainer.isFilterListVisible()) {
            		return false;
            	}
            }

            return true;
        }

        /**
         * Runs before a swipe and sets up the incoming page. It chooses the layout with the same
         * rules as updateNavAssist, rebinds the shared adapters and carries over the preview
         * model. The preview goes full screen when it shows without contacts.
         */
        @Override
        protected void initNextView( HScrollContainer nextView, boolean direction) 
        {
            MainContactContainer current = getCurrentSwipeView().mContainer;
            MainContactContainer next = ( (ContactSwipeContainer) nextView).mContainer;

            if (direction) {
            	if (!current.isContactListVisible()) {
            		next.applyTripleRatio(mHistory.getRecentWithVisible(1));
            	} else if (!current.isPreviewVisible()) {
            		next.applyTripleRatio(mHistory.getRecentWithVisible(2));
            	}
            } else {
            	if (!current.isContactListVisible()) {
            		next.applyTripleRatio(mHistory.getRecentWithVisible(1));
            	} else if (!current.isFilterListVisible()) {
            		next.applyTripleRatio(mHistory.getRecentWithVisible(0));
            	}
            }
            
            next.mFilters.setSharedAdapter(mFilterAdapter);
            next.mContacts.setSharedAdapter(mContactAdapter);
            next.mPreview.setModel(current.mPreview.getModel());
            next.mPreview.setFullScreen(!next.isContactListVisible() && next.isPreviewVisible());
            
            // Sync screen up
            if (current.isContactListVisible() && next.isContactListVisible()) 
            {
                // The first visible position and the top child's pixel offset (0 if the list is
                // empty) are copied, so the list does not jump when both pages show contacts.
                int firstVisible = current.mContacts.mListView.getFirstVisiblePosition();
                View vi = current.mContacts.mListView.getChildAt( 0 );
                int top = (vi == null) ? 0 : vi.getTop();
                
                next.mContacts.mListView.setSelectionFromTop(firstVisible, top );
            }
            next.reloadData();
        }

		@Override
		protected void viewSwitchInProgress( boolean forward ) 
		{
			// getNextView is the incoming page, so the labels already describe the destination
			// while the switch animates.
			ContactSwipeContainer current = (ContactSwipeContainer) mViewSwitcher.getNextView();
			updateNavAssist(current);
		}
          
	}

	/**
	 * Back swipes backward when the preview is shown alone, or when contacts show without filters.
	 * If filters are visible, or no pane is visible, it returns false and the caller handles back.
	 */
	@Override
	public boolean consumeBackButton() 
	{
		MainContactContainer mainCon = getCurrentSwipeView().mContainer;
		if (!mainCon.isContactListVisible()) {
			if (mainCon.isPreviewVisible()) {
				getCurrentSwipeView().doManualFling( false );
				return true;
			}
		} else if (!mainCon.isFilterListVisible()) {
			getCurrentSwipeView().doManualFling( false );
			return true;
		}
		return false;
	}

	@Override
	public void exitPreview() 
	{
		MainContactContainer mainCon = getCurrentSwipeView().mContainer;
		// Flings back only when the preview is shown without the contact list.
		if (!mainCon.isContactListVisible() && mainCon.isPreviewVisible()) {
			getCurrentSwipeView().doManualFling( false );
		}
	}

	@Override
	public void reloadPreviewModel()
	{
		MainContactContainer mainCon = getCurrentSwipeView().mContainer;
		if (mainCon.isPreviewVisible()) 
		{
			mainCon.mPreview.reloadModel();
		}
	}
	
	public boolean isMainContainer(MainContactContainer containerView) 
	{
		return getCurrentSwipeView().mContainer == containerView;
	}

	/**
	 * Only valid after setFactory has created the pages in the constructor.
	 */
	public ContactSwipeContainer getCurrentSwipeView() 
	{
		return (ContactSwipeContainer) mViewSwitcher.getCurrentView();
	}
	
	@Override
	public View makeView() 
	{
		ContactSwipeContainer s = new ContactSwipeContainer();
		s.setLayoutParams( new FrameLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );		
		return s;
	}

}
