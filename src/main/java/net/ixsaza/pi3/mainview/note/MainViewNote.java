/*
 * Hosts the notes screen: a ViewSwitcher of NoteSwipeContainer pages, each wrapping a
 * MainNoteContainer, plus a nav assist bar naming the pane layouts reachable by swiping back or
 * forward. A horizontal swipe moves to the other page, which initNextView prepares with a ratio
 * from the shared divider history and with the same adapters, preview model and list scroll, so
 * the switch looks like a change of visible panes. The filter and note adapters live here and are
 * shared by both pages. Filter changes, menu commands and the back button are routed through this
 * class to the current page.
 */
package net.ixsaza.pi3.mainview.note;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.controls.NavAssistView;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.mainview.BaseMainView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;

public class MainViewNote extends RelativeLayout implements ViewSwitcher.ViewFactory, BaseMainView {
	/**
	 * One page of the ViewSwitcher; it sizes its single MainNoteContainer to exactly its own
	 * bounds.
	 */
	public class NoteSwipeContainer extends HScrollContainer {
		MainNoteContainer mContainer;
		
		public NoteSwipeContainer() {
			// Uses mViewSwitcher and mHistory of the outer view, so both must be set before the
			// factory builds pages.
			super(mViewSwitcher);
			mContainer = new MainNoteContainer(MainViewNote.this);
			// Starts on the most recent ratio in history that shows pane 1, the note list.
			mContainer.applyTripleRatio(mHistory.getRecentWithVisible(1));
			addView(mContainer);
		}
		
		public void reloadData() {
			mContainer.mFilters.setSharedAdapter(mFilterAdapter);
			mContainer.mNotes.setSharedAdapter(mNoteAdapter);
			mContainer.reloadData();
		}
		
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        	final int w = MeasureSpec.getSize(widthMeasureSpec);
        	final int h = MeasureSpec.getSize(heightMeasureSpec); 
        	
        	mContainer.measure(
        		MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
        		MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    		
        	setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        	// The container is placed at the page's top-left corner at its measured size.
        	mContainer.layout(
        		0, 0,
        		mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
        }
        
		@Override
		protected boolean scrollAllowed(boolean forward) {
			// forward: towards notes/preview, backward: towards filters
			if(forward) {
				if(mContainer.isFilterListVisible() && !mContainer.isNoteListVisible())
					return true;
				
				if(!mContainer.isPreviewVisible() && mNoteAdapter.getActiveModel() != null)
					return true;
				return false;
			} else {
				if(!mContainer.isFilterListVisible())
					return true;
			}
			return false;
		}
		
		@Override
		protected void initNextView(HScrollContainer nextView, boolean forward) {
			final MainNoteContainer mainContainer = getCurrentSwipeView().mContainer;
			final MainNoteContainer anotherContainer = ((NoteSwipeContainer)nextView).mContainer;
			
			// prepare ratio of the next container
			if(forward) {
				// The next page's layout is the most recent history ratio showing the pane being
				// moved to. Forward goes from filters to notes (1) or from notes to preview (2).
				// Backward goes from preview to notes (1) or from notes to filters (0). If neither
				// case matches, the next page keeps its current ratio.
				if(!mainContainer.isNoteListVisible())
					anotherContainer.applyTripleRatio(mHistory.getRecentWithVisible(1));
				else if(!mainContainer.isPreviewVisible())
					anotherContainer.applyTripleRatio(mHistory.getRecentWithVisible(2));
			} else {
				if(!mainContainer.isNoteListVisible())
					anotherContainer.applyTripleRatio(mHistory.getRecentWithVisible(1));
				else if(!mainContainer.isFilterListVisible())
					anotherContainer.applyTripleRatio(mHistory.getRecentWithVisible(0)); 
			}

			// copy adapters to another note container
	    	anotherContainer.mFilters.setSharedAdapter(mFilterAdapter);
	    	anotherContainer.mNotes.setSharedAdapter(mNoteAdapter);
			anotherContainer.mPreview.setModel(mainContainer.mPreview.getModel());
			anotherContainer.mPreview.setFullScreen(!anotherContainer.isNoteListVisible() && anotherContainer.isPreviewVisible());
	    	
			// make them same scroll
			if(mainContainer.isNoteListVisible() && anotherContainer.isNoteListVisible()) {
		        // Copies the position of the first visible row and its pixel offset. For example,
		        // if row 5 is first and scrolled up 20 px, the top is -20 and the other list is
		        // set to row 5 at -20.
		        final int idx = mainContainer.mNotes.mListView.getFirstVisiblePosition();
		        final View v = mainContainer.mNotes.mListView.getChildAt(0);
		        // An empty list has no child 0, so the offset falls back to 0.
		        final int top = (v == null) ? 0 : v.getTop();
		        anotherContainer.mNotes.mListView.setSelectionFromTop(idx, top);
			}
			
			anotherContainer.reloadData();
		}

		@Override
		protected void viewSwitchInProgress(boolean forward) {
			// Updates the hints for the incoming page while the switch runs, not after it.
			updateNavAssist((NoteSwipeContainer)mViewSwitcher.getNextView());
		}
	}

    MainActivity mParent;
	NoteFilterListAdapter mFilterAdapter;
	public NoteListAdapter mNoteAdapter;
	/**
	 * Remembered divider ratios, stored separately for landscape and portrait; used to pick each
	 * page's layout when swiping.
	 */
	TripleDividerViewGroup.TripleDividerHistory mHistory;
    ViewSwitcher mViewSwitcher;
    NavAssistView mNavAssist;
    
	public MainViewNote(MainActivity parent) {
        super(parent);
        parent.updateTagFilter(getTagFilterKey());
        
        mParent = parent;
        // Adapters must exist before setActiveFilter, which writes to both.
        mFilterAdapter = new NoteFilterListAdapter(parent);
        mNoteAdapter = new NoteListAdapter(parent);
        // At this point mViewSwitcher is still null, so setActiveFilter skips clearing the
        // preview.
        setActiveFilter(new ModelNote.NoteFilter(mParent.getPrefs().getString("appNoteCurrentFilter")));
        
        boolean isLandscape = Utils.isLandscape(parent);
        mHistory = TripleDividerViewGroup.TripleDividerHistory.load(mParent.getRatioPrefs(),
        			isLandscape ? "appNoteRatioHistoryL" : "appNoteRatioHistoryP");
        // When nothing is stored yet, history is seeded with three ratios, plus two more in
        // landscape and one more on tablets.
        if(mHistory.size() == 0) {
        	boolean isTablet = Utils.isTablet(parent);
	        mHistory.add(new TripleDividerViewGroup.TripleRatio(1.0f, 1.0f));
	        mHistory.add(new TripleDividerViewGroup.TripleRatio(0.0f, 1.0f));
	        mHistory.add(new TripleDividerViewGroup.TripleRatio(0.0f, 0.0f));
	        
	        if(isLandscape) {
        		mHistory.add(new TripleDividerViewGroup.TripleRatio(0.5f, 1.0f));
        		mHistory.add(new TripleDividerViewGroup.TripleRatio(0.0f, 0.5f));
	        }
        	if(isTablet)
        		mHistory.add(new TripleDividerViewGroup.TripleRatio(0.5f, 0.625f));
        }
        
        mViewSwitcher = new ViewSwitcher(parent);
        mViewSwitcher.setLayoutParams(Utils.fillLayout());
        // Setting the factory makes the switcher build its pages through makeView, which needs
        // mHistory and mViewSwitcher already assigned.
        mViewSwitcher.setFactory(this);
        mViewSwitcher.getCurrentView().requestFocus();  // this view is focused by default

        mNavAssist = new NavAssistView(parent);
        // The nav assist sits on the edge opposite the action bar, and the switcher fills the
        // rest, anchored beside it by id 1.
        final boolean top = mParent.getActionBarEx().isOnTop();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(top ? ALIGN_PARENT_BOTTOM : ALIGN_PARENT_TOP);
        mNavAssist.setLayoutParams(lp);
        mNavAssist.setId(1);
        
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(top ? ALIGN_PARENT_TOP : ALIGN_PARENT_BOTTOM);
        lp.addRule(top ? ABOVE : BELOW, 1);
        mViewSwitcher.setLayoutParams(lp);
        
        addView(mViewSwitcher);
        addView(mNavAssist);
        
        getCurrentSwipeView().reloadData();
        updateNavAssist(getCurrentSwipeView());
	}
	
	@Override
	public boolean isDateView() {
		return false;
	}
	
	@Override
	public boolean isDateVisible() {
		return false;
	}
	
	protected void updateNavAssist(NoteSwipeContainer currView) {
        String prevText = null, nextText = null;
        // Mirrors the ratio choices in initNextView, so each hint names the layout a swipe in that
        // direction would show. A direction that scrollAllowed refuses, or that matches no case,
        // gets a null text.
        if(currView.scrollAllowed(true)) {
			if(!currView.mContainer.isNoteListVisible())
        		nextText = ratioToString(mHistory.getRecentWithVisible(1));
        	else if(!currView.mContainer.isPreviewVisible())
        		nextText = ratioToString(mHistory.getRecentWithVisible(2));
        }
        if(currView.scrollAllowed(false)) {
			if(!currView.mContainer.isNoteListVisible())
        		prevText = ratioToString(mHistory.getRecentWithVisible(1));
        	else if(!currView.mContainer.isFilterListVisible())
        		prevText = ratioToString(mHistory.getRecentWithVisible(0));
        }
        final String currText = ratioToString(currView.mContainer.getTripleRatio());
        mNavAssist.setTexts(prevText, currText, nextText);
	}
	
	/**
	 * Joins the labels of the visible panes in filter, notes, preview order with "/", such as
	 * filters/notes when the preview is hidden.
	 */
	private String ratioToString(TripleDividerViewGroup.TripleRatio ratio) {
		Context ctx = getContext();
		StringBuffer s = new StringBuffer();
		
		if(ratio.isVisible(0))
			s.append(ctx.getString(R.string.label_filters));
		
		if(ratio.isVisible(1)) {
			if(s.length() != 0)
				s.append("/");
			s.append(ctx.getString(R.string.label_notes));
		}
		
		if(ratio.isVisible(2)) {
			if(s.length() != 0)
				s.append("/");
			s.append(ctx.getString(R.string.label_preview));
		}
		
		return s.toString();
	}
	
	public String getTagFilterKey() {
		return "tagFilterNote";
	}
	
	public ArrayList<BaseModel> getAllModels() {
		ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		// Keeps only items whose cookie is a model. Other items in the adapter's list are skipped.
		ArrayList<GroupedListAdapter.GroupedListItem> items = mNoteAdapter.getAllItems();
		
		for(GroupedListAdapter.GroupedListItem item : items) {
			if(item.mCookie instanceof BaseModel)
				models.add((BaseModel)item.mCookie);
		}
		
		return models;
	}
	
	public void sortOrderUpdated() {
		mNoteAdapter.sortOrderUpdated();
	}
	
	public void updateGroupMode() {
		mNoteAdapter.updateGroupMode();
    }
	
	public void setActiveFilter(ModelNote.NoteFilter filter) {
    	mFilterAdapter.setActiveFilter(filter);
    	mNoteAdapter.setActiveFilter(filter);
    	
    	// clear the preview of the current view
		if(mViewSwitcher != null)
		    getCurrentSwipeView().mContainer.mPreview.setModel(null);
		
    	mParent.onFilterChange(mNoteAdapter.makeActiveFilterIcon(filter), filter.getDescription(mParent, true));
    }
	
	public void prepareMenu(ArrayList<CharSequence> labels, ArrayList<Integer> commands) {
		// Expand and collapse entries are offered only when notes are grouped. The two are
		// followed by a null label paired with command 0.
		if(mNoteAdapter.mGroupMode != Prefs.NOTE_GROUP_NONE) {
	        labels.add(mParent.getText(R.string.menu_expand_all));
	        commands.add(10100);

	        labels.add(mParent.getText(R.string.menu_collapse_all));
	        commands.add(10101);
	        
	        labels.add(null);
	        commands.add(0);
		}
	}
	
	public boolean processMenuCommand(int id) {
		switch(id) {
		case 10100:
		case 10101:
			// Both ids share one call: 10100 expands all groups and 10101 collapses them.
			mNoteAdapter.expandAll(id == 10100);
			return true;
		case 8002:
			// New notes are created under the filter currently active in the note adapter.
			ActionNote.newNote(mParent, mNoteAdapter.mActiveFilter);
			return true;
		case 8006:
			ActionNote.newVoiceNote(mParent, mNoteAdapter.mActiveFilter);
			return true;
		}
		
		// Unknown ids return false so the caller can handle them.
		return false;
	}
	
	public void setCurrentDay(int juldate) {
	}
	
	public int getCurrentDay() {
		return 0;
	}
	
	/**
	 * Back flings backward from a preview shown without the note list, or from notes shown without
	 * filters. In any other layout it returns false and the back press is not consumed.
	 */
	public boolean consumeBackButton() {
		MainNoteContainer container = getCurrentSwipeView().mContainer;
		
		if(!container.isNoteListVisible()) {
			if(container.isPreviewVisible()) {
				getCurrentSwipeView().doManualFling(false);
				return true;
			}
		} else if(!container.isFilterListVisible()) {
			getCurrentSwipeView().doManualFling(false);
			return true;
		}
		return false;
	}
	
	public void exitPreview() {
		MainNoteContainer container = getCurrentSwipeView().mContainer;
		
		// Acts only when the preview is shown without the note list.
		if(!container.isNoteListVisible() && container.isPreviewVisible())
			getCurrentSwipeView().doManualFling(false);
	}
	
	public void reloadPreviewModel() {
		MainNoteContainer container = getCurrentSwipeView().mContainer;
		
		// A hidden preview is not reloaded.
		if(container.isPreviewVisible())
			container.mPreview.reloadModel();
	}
	
	public boolean isMainContainer(MainNoteContainer container) {
		// Compares by identity, so selections made in the off-screen page do not trigger flings.
		return getCurrentSwipeView().mContainer == container;
	}
	
	public NoteSwipeContainer getCurrentSwipeView() {
		return (NoteSwipeContainer)mViewSwitcher.getCurrentView();
	}

    public View makeView() {
        NoteSwipeContainer noteContainer = new NoteSwipeContainer();
        noteContainer.setLayoutParams(new ViewSwitcher.LayoutParams(
        	ViewSwitcher.LayoutParams.MATCH_PARENT, ViewSwitcher.LayoutParams.MATCH_PARENT));
        return noteContainer;
    }
}
