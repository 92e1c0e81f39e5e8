/*
 * Lays out the notes screen as three panes (filter list, note list and preview) in a triple
 * divider layout, and reacts to selections in them. The divider orientations depend on the device
 * orientation and on whether it is a tablet. By the visibility checks below, the outer ratio
 * splits the two lists from the preview, and the sub group ratio splits filters from notes.
 * Picking a filter or a note updates the parent view; if the pane that should show the result is
 * hidden, a forward fling is posted to reveal it. Each divider drag is recorded in the parent's
 * ratio history as a replacement of the ratio that was in place when the drag began.
 */
package net.ixsaza.pi3.mainview.note;

import android.view.View;

import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.TripleDividerViewGroup;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.mainview.preview.ItemPreviewContainer;
import net.ixsaza.pi3.shared.Utils;

public class MainNoteContainer extends TripleDividerViewGroup implements NoteFilterListView.OnSelectionListener, NoteListView.OnSelectionListener {
	MainViewNote mParent;
	
	NoteFilterListView mFilters;
	NoteListView mNotes;
	ItemPreviewContainer mPreview;
	/**
	 * Ratio captured when a divider drag starts, so the finish handler can swap it for the final
	 * ratio in history.
	 */
	TripleDividerViewGroup.TripleRatio mOldRatio;
	
	public MainNoteContainer(MainViewNote parent) {
		super(parent.getContext());
		mParent = parent;
		
		mFilters = new NoteFilterListView(mParent, this);
		mNotes = new NoteListView(mParent, this);
		mPreview = new ItemPreviewContainer(mParent.mParent);
		
		final boolean isLandscape = Utils.isLandscape(parent.getContext());
		boolean isTablet = Utils.isTablet(parent.getContext());
		mFilters.getBoxLines().set(false, false, true, !isLandscape);
		mNotes.getBoxLines().set(false, false, true, !isLandscape);
		mPreview.getBoxLines().set(false, false, true, false);
		
		// The first orientation is TOP_BOTTOM only on a portrait phone. The second is LEFT_RIGHT
		// in landscape and TOP_BOTTOM otherwise.
		init(
			new View[] { mFilters, mNotes, mPreview },
			new FlexibleDividerViewGroup.Orientation[] { !isLandscape && !isTablet ? FlexibleDividerViewGroup.Orientation.TOP_BOTTOM : FlexibleDividerViewGroup.Orientation.LEFT_RIGHT, isLandscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM },
			new float[] { 0.4f, 0.625f },
			new float[] { 0.0f, 0.0f },
			new float[] { 0.6f, 1.0f });
	}

    public void reloadData() {
    }
    
    @Override
    protected void tripleTrackingStarted() {
    	mOldRatio = getTripleRatio();
    	
    	// stop gesture
    	mParent.getCurrentSwipeView().disableSwipeOnThisTouch();
    }
    
    @Override
    protected void tripleTrackingFinished() {
    	// save ratio into ratio history
    	mParent.mHistory.replace(mOldRatio, getTripleRatio());
    	
    	// update navigation hints
        mParent.updateNavAssist(mParent.getCurrentSwipeView());
        
        // Preview goes full screen when the note list is hidden and the preview still shows.
        mPreview.setFullScreen(!isNoteListVisible() && isPreviewVisible());
    }

	public boolean isPreviewVisible() {
		// For example, an outer ratio of 1.0 gives all space to the lists, so the preview is
		// hidden.
		return getRatio() != 1.0f;
	}
	
	public boolean isNoteListVisible() {
		// Notes are hidden either when the outer ratio collapses both lists (0.0) or when the sub
		// ratio gives the lists' space entirely to filters (1.0).
		return getRatio() != 0.0f && mSubGroup.getRatio() != 1.0f;
	}
	
	public boolean isFilterListVisible() {
		return getRatio() != 0.0f && mSubGroup.getRatio() != 0.0f;
	}

	@Override
	public void onFilterSelected(ModelNote.NoteFilter filter) {
		// remember the last selected filter
		mParent.mParent.getPrefs().setString("appNoteCurrentFilter", filter.toString());

		mParent.setActiveFilter(filter);
		
		// Only the on-screen container flings, and only when the note list is hidden. Posting
		// defers the fling until the current selection handling has returned.
		if(mParent.isMainContainer(this) && !isNoteListVisible() && filter != null) { mParent.post(new Runnable() { public void run() {
			mParent.getCurrentSwipeView().doManualFling(true);
		}}); }
	}

	@Override
	public void onNoteSelected(ModelNote note) {
		mPreview.setModel(note);
		
		// Same pattern as the filter case: moves forward to the preview when a note is picked
		// while the preview is hidden.
		if(mParent.isMainContainer(this) && !isPreviewVisible() && note != null) { mParent.post(new Runnable() { public void run() {
			mParent.getCurrentSwipeView().doManualFling(true);
		}}); }
	}
}
