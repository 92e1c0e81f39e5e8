/*
 * Feeds the main view's note list: it loads notes for the active filter in the background, groups
 * them by none, modified day, folder or tag according to a preference, and orders items and groups
 * by the stored sort order. reloadData hands a NoteLoadRequest to the activity's loader, whose
 * processRequest loads notes and tag data and then, on the UI thread, swaps in the tag maps,
 * rebuilds mGroups and redraws. Sort order, group mode and cell mode are read from preferences
 * into fields, so a changed preference reaches the list only through the matching update method or
 * a redraw. It also tracks a single note being played back and reacts to two calendar controller
 * event types.
 */
package net.ixsaza.pi3.mainview.note;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.audio.Audio;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.mainview.listitems.NoteListItem;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.sort.NoteSortOrderInfo;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;

public class NoteListAdapter extends GroupedListAdapter implements
		CalendarController.EventHandler {

	ThemePrefs mTheme;
	MainActivity mParent;
	LayoutInflater mLayoutInflater;
    /**
     * Ordered sort keys; sortData compares by each in turn and the first key that differs decides.
     */
    ArrayList<NoteSortOrderInfo> mSortOrder;
    /**
     * Julian day of today, captured once at construction and used only to name day groups relative
     * to it.
     */
    int mJdToday;
    int mCellMode;
    int mGroupMode;
    ModelNote mActiveModel;
    ModelNote.NoteFilter mActiveFilter;
    Drawable mActiveFilterIcon = null;
    /**
     * Note id to the ids of its tags, replaced as a whole by each completed load; tag grouping and
     * the item views read it.
     */
    HashMap<Long, HashSet<Long>> mNoteTags = new HashMap<Long, HashSet<Long>>();
    /**
     * Tag id to its details, replaced together with mNoteTags; group titles in tag mode come from
     * here.
     */
    HashMap<Long, ItemTagDetail.TagInfo> mTagDetails = new HashMap<Long, ItemTagDetail.TagInfo>();
    /**
     * Uri of the note currently playing, or null; isPlayedNote and toggleNotePlayback compare
     * against it.
     */
    String mPlayedNoteUri;
	
	public NoteListAdapter(MainActivity parent) {
		super(parent, null, "fontNoteP");
		
		mTheme = ThemePrefs.getInstance(parent);
		mLayoutInflater = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mParent = parent;
        mSortOrder = NoteSortOrderInfo.stringToArray(mParent.getPrefs().getString("appNoteSortOrder2"));
        mJdToday = UtilsDate.getTodayJulianDay();
        mCellMode = mParent.getPrefs().getInt("appNoteCellMode");
        mGroupMode = mParent.getPrefs().getInt("appNoteGroup");
        
    	// Registration lets the controller deliver the event types named by getSupportedEventTypes
    	// to handleEvent.
    	CalendarController.getInstance(parent).registerEventHandler(11, this);
	}

	/**
	 * Playback the speficied note.
	 */
	public boolean playNote(String noteUri) {
		boolean retVal = false;
		// A null uri starts nothing and the method returns false.
		if (noteUri != null) {
			mPlayedNoteUri = noteUri;
			// The receiver unregisters itself on the first broadcast it gets and clears the played
			// state only if that broadcast's uri equals mPlayedNoteUri at that moment.
			mParent.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					mParent.unregisterReceiver(this);
					if (intent.getStringExtra("uri").equals(mPlayedNoteUri)) {
						mPlayedNoteUri = null;
						notifyDataSetChanged();
					}
				}
				
			}, new IntentFilter("net.ixsaza.pi3.audio.Audio.ACTION_PLAYBACK_FINISH"));
			Audio.play(mParent, mPlayedNoteUri, 0);
			
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Toggles the playback state for the specified note.
	 */
	public void toggleNotePlayback(String noteUri) {
		// Same note: stop and clear. Otherwise a different playing note is stopped first, then the
		// new one started; with a null uri only the stop happens, because playNote ignores null.
		if (mPlayedNoteUri != null && noteUri != null && mPlayedNoteUri.equals(noteUri)) {
			Audio.stop(mParent);
			mPlayedNoteUri = null;
			notifyDataSetChanged();
		} else {
			if (mPlayedNoteUri != null) {
				Audio.stop(mParent);
				mPlayedNoteUri = null;
				notifyDataSetChanged();
			}
			playNote(noteUri);
		}
	}
	
	/**
	 * Returns flag set to true when the specified note in active playback.
	 */
	public boolean isPlayedNote(String noteUri) {
		return mPlayedNoteUri != null && noteUri != null && mPlayedNoteUri.equals(noteUri);
	}

	@Override
	protected int getEmptyGroupLabel(GroupedListGroup group) {
		return R.string.label_no_notes;
	}

	@Override
	public void notifyDataSetChanged() {
    	// Cell mode is re-read on every redraw, so a changed preference shows on the next refresh
    	// without a reload.
    	mCellMode = mParent.getPrefs().getInt("appNoteCellMode");
		super.notifyDataSetChanged();
		
		// redraw the content view shortly after the data change
		mParent.mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mParent.mContentView.invalidate();
			}
		}, 100);
	}
	
	/**
	 * Updates group mode and redoes the arrangement of notes to their new groups.
	 */
	public void updateGroupMode() {
		// Only the group mode is cached here; regrouping needs a full reload because groups are
		// built in the load request's UI step.
		mGroupMode = mParent.getPrefs().getInt("appNoteGroup");
		reloadData();
	}
	
	/**
	 * Get the active filter
	 */
	public ModelNote.NoteFilter getActiveFilter() {
		return mActiveFilter;
	}
	
	/**
	 * Set the list filter
	 */
	public void setActiveFilter(ModelNote.NoteFilter filter) {
		if (mActiveFilter != null && mActiveFilter.equals(filter)) {
			// if the filters are the same, just return
			// if filters previously weren't set, allow calls to this method
			// to invoke the data reload
			return;
		}
		// clean old icon
		mActiveFilterIcon = null;
		// setup the filter
		mActiveFilter = filter;
    	// Clearing the active note also redraws once before the reload completes.
    	setActiveModel(null);
		reloadData();
	}
	
	public Drawable getActiveFilterIcon() {
    	// The icon is built lazily once per filter; setActiveFilter drops it so the next call
    	// rebuilds it.
    	if (mActiveFilterIcon == null && mActiveFilter != null) {
    		// get filter icon
    		mActiveFilterIcon = makeActiveFilterIcon(mActiveFilter);
    	}
    	return mActiveFilterIcon;
	}
	
	public Drawable makeActiveFilterIcon(ModelNote.NoteFilter filter) {
		FilteredDrawable activeFilterIcon = new FilteredDrawable(mParent, filter.getIcon());

		// For type 6 filters, don't modify icon
		// For tag filter, use tag color
		// For all other, use theme color
		if (filter.getType() == ModelNote.NoteFilter.FILTER_TAG) {
			// Reads only the tag's color column; a missing row or a color of 0 leaves the icon
			// unfiltered.
			Cursor c = mParent.getContentResolver().query(
					PIContract.PITags.CONTENT_URI.buildUpon().appendPath(Long.toString(filter.getDetails())).build(),
					new String[] { "tag_color" },
					null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					int color = c.getInt(0);
					if (color != 0)
						activeFilterIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
				c.close();
			}
		} else if (filter.getType() != ModelNote.NoteFilter.FILTER_STARRED) {
			activeFilterIcon.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
		}

		return activeFilterIcon;
	}

    /**
     * Sorts the items inside each group in place; the order of the groups themselves is set by
     * sortGroups.
     */
    public void sortData() {
    	for (GroupedListGroup group : mGroups) {
	        Collections.sort(group, new Comparator<GroupedListItem>() {
	            @Override
	            public int compare(GroupedListItem item1, GroupedListItem item2) {
	                ModelNote object1 = (ModelNote) item1.mCookie;
	                ModelNote object2 = (ModelNote) item2.mCookie;
	
	                int retVal;
	                // Keys are tried in order and the first non-zero result wins; for example with
	                // pinned descending then title ascending, pinned notes come first and ties
	                // fall back to case-insensitive title order.
	                for (NoteSortOrderInfo info: mSortOrder) {
	                	retVal = 0;
	                	switch (info.mFieldIndex) {
	                    case 0:
	                        retVal = object1.getTitle().toString().compareToIgnoreCase(object2.getTitle().toString());
	                        break;
	                    case 1:
	                    	// Boolean keys rank false before true when ascending.
	                    	if (object1.isStarred() == object2.isStarred())
	                    		retVal = 0;
	                    	else if (object1.isStarred())
	                    		retVal = 1;
	                    	else
	                    		retVal = -1;
	                    	break;
	                    case 2:
		                    long date1 = object1.getDate();
		                    long date2 = object2.getDate();
		                    if (date1 > date2)
		                        retVal = 1;
		                    else if (date1 < date2)
		                        retVal = -1;
		                    break;
	                    case 3:
	                    	if (object1.isCompleted() == object2.isCompleted())
	                    		retVal = 0;
	                    	else if (object1.isCompleted())
	                    		retVal = 1;
	                    	else
	                    		retVal = -1;
	                    	break;
	                    case 4:
	                    	long dateModified1 = object1.getModifiedDate();
	                    	long dateModified2 = object2.getModifiedDate();
	                		if (dateModified1 > dateModified2)
	                			retVal = 1;
	                		else if (dateModified1 < dateModified2)
	                			retVal = -1;
	                    	break;
	                    case 5:
	                    	if (object1.isPinned() == object2.isPinned())
	                    		retVal = 0;
	                    	else if (object1.isPinned())
	                    		retVal = 1;
	                    	else
	                    		retVal = -1;
	                    	break;
	                    case 6:
	                    	long datePinned1 = object1.getPinDate();
	                    	long datePinned2 = object2.getPinDate();
	                		if (datePinned1 > datePinned2)
	                			retVal = 1;
	                		else if (datePinned1 < datePinned2)
	                			retVal = -1;
	                    	break;
	                	}
	                    // A descending key only negates the result, so zero stays zero and the
	                    // next key still decides.
	                    if (!info.mAsc)
	                    	retVal = -retVal;
	                    if (retVal != 0)
	                    	return retVal;
	                }
	                // All keys equal: Collections.sort is stable, so such notes keep their current
	                // relative order.
	                return 0;
	            }
	        });
    	}
    }
    
    /**
     * Re-sorts the data that is presented in the list aftter
     * the sort order is changed
     */
    public void sortOrderUpdated() {
    	// Resorts the existing items and groups in place without reloading from the database.
    	mSortOrder = NoteSortOrderInfo.stringToArray(mParent.getPrefs().getString("appNoteSortOrder2"));
    	sortData();
    	sortGroups(mGroups);
    	notifyDataSetChanged();
    }
    
    /**
     * Requests the background loading of notes from the database
     */
    public void reloadData() {
		// The request captures the filter as it is at call time.
		mParent.getLoader().loadCustomRequest( new NoteLoadRequest(mActiveFilter) );
    }
    
    public void setActiveModel(ModelNote model) {
    	mActiveModel = model;
    	notifyDataSetChanged();
    }
    
	public ModelNote getActiveModel() {
		return mActiveModel;
	}

	/**
	 * Falls back to position 0 when no note is active.
	 */
	public int getActivePosition() {
		return mActiveModel != null ? 
				getModelPosition(mActiveModel) :
				0;
	}

	public int getModelPosition(ModelNote model) {
		return getPositionByCookie(1, model);
	}

	@Override
	protected View createItemView() {
		NoteListItem itemView = (NoteListItem)mLayoutInflater.inflate(R.layout.list_item_note, null);
		itemView.init(ITEM_FONT_SIZE / 20.0f);
		itemView.setAdapter(this);
		return itemView;
	}

	@Override
	protected void configureItemView(View view, GroupedListItem item,
			int position) {
		// Passes this note's tag ids from mNoteTags, null if it has no entry, together with the
		// whole tag-detail map.
		ModelNote note = (ModelNote) item.mCookie;
		((NoteListItem)view).setNote(note, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN), mCellMode,
				mNoteTags.get(note.mId), mTagDetails);
		((NoteListItem)view).setItem(item);

		// In multiselect mode the mark reflects selection; otherwise it marks the active note,
		// matched by id.
		if (mParent.isMultiselect()) {
			((NoteListItem)view).setMarked(mParent.isMultiselected(note));
		} else {
			((NoteListItem)view).setMarked(mActiveModel != null && mActiveModel.mId == note.mId);
		}
	}

	private void arrangeModelsByGroups(ArrayList<GroupedListGroup> groups, ArrayList<BaseModel> models) {
		// Receives items only in ungrouped mode; it is appended after the loop and only if
		// non-empty, so other modes use just the groups addToGroup creates.
		GroupedListGroup mainGroup = new GroupedListGroup(this, null, null, false, false, null, null);

		// place all results in group instances
		for (BaseModel model : models) {
			ModelNote note = (ModelNote) model;

			int noteGroup = mGroupMode;
			switch(noteGroup) {
		    case Prefs.NOTE_GROUP_NONE:
		    	// item creation code - no grouping
		    	mainGroup.add(new GroupedListItem(0, note.getTitle().toString(), note));
		        break;
		    case Prefs.NOTE_GROUP_DATE:
				// Groups by the Julian day of the modified date, boxed as an Integer cookie that
				// sortGroups later casts back.
				int day = UtilsDate.getJulianDay(note.getModifiedDate());
				addToGroup(groups, note, null, day);
		        break;
		    case Prefs.NOTE_GROUP_FOLDER:
		    	addToGroup(groups, note, note.getFolderTitle(), note.getFolderId());
		        break;
		    case Prefs.NOTE_GROUP_TAG:
				// A note with several tags is added to each of its tag groups, so it can appear
				// more than once; untagged notes share the group with cookie 0.
				if (mNoteTags.containsKey(note.mId)) {
					for(long tagId : mNoteTags.get(note.mId))
						addToGroup(groups, note, mTagDetails.get(tagId).mTitle, tagId);
				} else {
			    	addToGroup(groups, note, null, 0L);
				}
		        break;
			}
		}

		// if we are in gropu-less mode add the group to plain list
		if (mainGroup.size() != 0)
			groups.add(mainGroup);
	}

    /**
     * Groups are matched by cookie with equals, so each mode must keep one boxed cookie type
     * (Integer for days, Long for tags), or lookups miss and the casts in sortGroups fail.
     */
    private void addToGroup(ArrayList<GroupedListGroup> groups, ModelNote note, Object label, Object cookie) {
		Time time = new Time();

    	// find or create proper group for this item
		GroupedListGroup selectedGroup = null;
    	for (GroupedListGroup g : groups) {
    		// Linear scan of the groups for each note added.
    		if (g.mCookie.equals(cookie)) {
    			// found existing group
    			selectedGroup = g;
    			break;
    		}
    	}
    	// if no group found create one
		if (selectedGroup == null) {
	    	switch(mGroupMode) {
	    	case Prefs.NOTE_GROUP_TAG:
	    	case Prefs.NOTE_GROUP_FOLDER:
	    		// Notes without a folder or tag title get the shared none label.
	    		if (label == null)
	    			label = mParent.getString(R.string.label_none);
	    		selectedGroup = new GroupedListGroup(this, (String) label, cookie, false, true, null, null);
	    		break;
	    	case Prefs.NOTE_GROUP_DATE:
    			if (((Integer)cookie).intValue() == 0)
    				selectedGroup = new GroupedListGroup(this, mParent.getString((Integer)label), cookie, false, true, null, null);
    			else {
    				int cookieJd = ((Integer)cookie).intValue();
    				// Day groups are titled with the weekday name relative to today and a medium
    				// date, separated by a tab.
    				String dayOfWeek = UtilsDate.formatDayName(mParent, cookieJd, mJdToday, UtilsDate.WEEKDAY_FULL);
    				UtilsDate.jdToTime(cookieJd, time);
    				String date = UtilsDate.dateToMediumString(mParent, time.toMillis(true));
		    		selectedGroup = new GroupedListGroup(this, dayOfWeek+"\t"+date, cookie, false, true, null, null);
    			}
	    		break;
	    	}
			// A group mode with no case here creates no group, so the note is not added anywhere.
			if (selectedGroup != null)
				groups.add(selectedGroup);
		}

		if (selectedGroup != null)
			selectedGroup.add( new GroupedListItem(0, note.getTitle().toString(), note) );
    }
    
    private void sortGroups(ArrayList<GroupedListGroup> groups) {
		Comparator<GroupedListGroup> comparator = null;

    	switch(mGroupMode) {
        case Prefs.NOTE_GROUP_FOLDER:
        case Prefs.NOTE_GROUP_TAG:
    		comparator = new Comparator<GroupedListGroup>() {
				@Override
				public int compare(GroupedListGroup lhs,
						GroupedListGroup rhs) {
					Long leftCookie = (Long)lhs.mCookie;
					Long rightCookie = (Long)rhs.mCookie;
					// Cookie 0 (no folder or no tag) always sorts after named groups; the rest are
					// ordered by title with compareTo, which is case-sensitive.
					if (leftCookie == 0 || rightCookie == 0) {
						if (leftCookie == 0)
							return rightCookie == 0 ? 0 : 1;
						else
							return -1;
					} else {
						return lhs.getTitle().compareTo(rhs.getTitle());
					}
				}
    		};
    		break;
        case Prefs.NOTE_GROUP_DATE:
        	// sort groups by day in the direction of the modified-date sort order
        	int sortDirection = 1;
        	// Day groups follow the direction of the first modified-date key in mSortOrder, and
        	// stay ascending if there is none.
        	for (NoteSortOrderInfo info: mSortOrder) {
        		if (info.mFieldIndex == 4) {
        			if (!info.mAsc)
        				sortDirection = -1;
        			break;
        		}
        	}
        	final int finalSortDirection = sortDirection;
    		comparator = new Comparator<GroupedListGroup>() {
				@Override
				public int compare(GroupedListGroup lhs,
						GroupedListGroup rhs) {
					Integer leftCookie = (Integer)lhs.mCookie;
					Integer rightCookie = (Integer)rhs.mCookie;
					// Day 0 maps to Integer.MAX_VALUE, so it sorts last when ascending and first
					// when descending.
					if (leftCookie == 0)
						leftCookie = Integer.MAX_VALUE;
					if (rightCookie == 0)
						rightCookie = Integer.MAX_VALUE;
					return finalSortDirection * leftCookie.compareTo(rightCookie);
				}
    		};
			break;
    	}
    	// Ungrouped mode has no comparator and keeps its single group as is.
    	if (comparator != null)
    		Collections.sort(groups, comparator);
    }
    
	/*
	 * NOTE REQUEST LOADERs
	 */
	/**
	 * Loads the notes for the filter in the background and
	 * hands the grouped result to the list.
	 */
	public class NoteLoadRequest implements ModelLoader.LoadRequest {
		ModelNote.NoteFilter mFilter;

		public NoteLoadRequest(ModelNote.NoteFilter filter) {
			mFilter = filter;
		}
		
		@Override
		public void processRequest(ModelLoader eventLoader) {
			// Everything before runOnUiThread runs on the loader and fills only local collections,
			// leaving the adapter's fields untouched.
			final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
			ModelNote.loadNotes(mParent, models, mFilter);

			final HashMap<Long, HashSet<Long>> noteTags = new HashMap<Long, HashSet<Long>>();
			final HashMap<Long, ItemTagDetail.TagInfo> tagDetails = new HashMap<Long, ItemTagDetail.TagInfo>();
			ItemTagDetail.loadNoteTagDetails(mParent, models, noteTags, tagDetails);

			// Applies the activity's tag filter to models using the freshly loaded note tags.
			MainActivityUtils.filterByTags(models, noteTags, mParent.getTagFilter(), mParent.getTagFilterMode());
			mParent.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					// Tag maps are swapped in first because arrangeModelsByGroups reads them for
					// tag grouping.
					mNoteTags = noteTags;
					mTagDetails = tagDetails;

					final ArrayList<GroupedListGroup> groups = new ArrayList<GroupedListGroup>();

					arrangeModelsByGroups(groups, models);
					sortGroups(groups);

					// mGroups is changed only here on the UI thread. The groups are first built into
					// local lists.
					mGroups.clear();
					// An empty result still gets one untitled group so the list can show the
					// empty-group label.
					if (groups.size() != 0) {
						for (GroupedListGroup group: groups)
							mGroups.add(group);
					} else {
						// automatically add an empty group
						GroupedListGroup emptyGroup = new GroupedListGroup(NoteListAdapter.this, null, null, false, false, null, null);
						mGroups.add(emptyGroup);
					}
					// Items are sorted only once they are in mGroups, since sortData walks
					// mGroups.
					sortData();
					notifyDataSetChanged();
				}
			});
		}

		/**
		 * A skipped request changes nothing; the list keeps its current data.
		 */
		@Override
		public void skipRequest(ModelLoader eventLoader) {
		}
	}

	@Override
	public long getSupportedEventTypes() {
		// 4224 is 128 + 4096, the two event types handleEvent acts on.
		return 4224L;
	}

	@Override
	public void handleEvent(CalendarController.EventInfo event) {
		// Type 128 triggers a full reload of the notes; 4096 only redraws the current data.
		if (event.eventType == 128L)
			reloadData();
		else if (event.eventType == 4096L )
			notifyDataSetChanged();
	}
}
