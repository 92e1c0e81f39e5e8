/*
 * Shows the device's contacts as a grouped, sortable list and keeps the list in step with
 * preferences and controller events. reloadData hands a ContactLoadRequest to the model loader.
 * The request loads the contacts, their accounts and the first- and last-name sort indexes, builds
 * and orders the groups for the current group mode, then posts to the UI thread. There it replaces
 * mGroups, and sortData orders each group and rebuilds the scroll index. The account map and name
 * indexes are replaced wholesale by each load and read later by sortData and configureItemView, so
 * those reads see the data from the latest completed load.
 */
package net.ixsaza.pi3.mainview.contact;

import android.accounts.Account;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.mainview.listitems.ContactView;
import net.ixsaza.pi3.prefs.AccountColorPrefs;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.sort.ContactSortOrderInfo;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Registers itself with the CalendarController in the constructor; handleEvent then reloads or
 * only redraws, depending on the event type.
 */
public class ContactListAdapter extends GroupedListAdapter implements CalendarController.EventHandler {
	/**
	 * These are the cookies of the last-contact groups, and sortGroups orders those groups by
	 * them, so today comes first and old comes last.
	 */
	private final static int LAST_CONTACT_GROUP_TODAY = 1;
	private final static int LAST_CONTACT_GROUP_YESTERDAY = 2;
	private final static int LAST_CONTACT_GROUP_LAST_WEEK = 3;
	private final static int LAST_CONTACT_GROUP_LAST_MONTH = 4;
	private final static int LAST_CONTACT_GROUP_OLD = 5;
	
	/**
	 * The filter is passed to every load request; setActiveFilter replaces it and triggers a
	 * reload.
	 */
	ModelContact.ContactFilter mActiveFilter;
	ModelContact mActiveModel;
	/**
	 * This is built lazily by getActiveFilterIcon and set back to null whenever the filter
	 * changes.
	 */
	Drawable mActiveFilterIcon = null;
	ThemePrefs mTheme;
	AccountColorPrefs mAccountColors;
	/**
	 * These maps are keyed by contact id and replaced as whole maps by each ContactLoadRequest,
	 * never edited in place.
	 */
	HashMap<Long, Account> mContactAccounts;
	HashMap<Long, String> mFirstNameIndex;
	HashMap<Long, String> mLastNameIndex;
	MainActivity mParent;
	ArrayList<ContactSortOrderInfo> mSortOrder;
	/**
	 * mDisplayOrder and mJdToday are refreshed on each reload, and mCellMode on each
	 * notifyDataSetChanged, so mJdToday is today's Julian day as of the last reload.
	 */
	int mDisplayOrder, mCellMode, mGroupMode, mJdToday;
	/**
	 * These two lists run in parallel: the first letter of a run of names and the position of its
	 * first item in the group. Both stay empty unless sortData finds exactly one group sorted
	 * first by a name field.
	 */
	ArrayList<String> mScrollIndex;
	ArrayList<Integer> mScrollIndexPosition;
	
	public ContactListAdapter(MainActivity parent) {
		super(parent, null, "fontContactP");
		mTheme = ThemePrefs.getInstance(parent);
		mAccountColors = AccountColorPrefs.getInstance(parent);
		mContactAccounts = new HashMap<Long, Account>();
		mFirstNameIndex = new HashMap<Long, String>();
		mLastNameIndex = new HashMap<Long, String>();
		mScrollIndex = new ArrayList<String>();
		mScrollIndexPosition = new ArrayList<Integer>();
		
		mParent = parent;
		// The sort order is parsed from a stored string into an ordered list of fields with a
		// direction each.
		mSortOrder = ContactSortOrderInfo.stringToArray(mParent.getPrefs().getString("appContactSortOrder1"));
		mJdToday = UtilsDate.getTodayJulianDay();
		mCellMode = mParent.getPrefs().getInt("appContactCellMode");
		mGroupMode = mParent.getPrefs().getInt("appContactGroup");
		CalendarController.getInstance(parent).registerEventHandler(14, this);
	}

	@Override
	protected int getEmptyGroupLabel(GroupedListGroup group) {
		return R.string.label_no_contacts;
	}

	@Override
	public void notifyDataSetChanged() {
		// The cell mode is re-read on every refresh, so a change to that preference shows without
		// reloading contacts.
		mCellMode = mParent.getPrefs().getInt("appContactCellMode");
		super.notifyDataSetChanged();
		
		// Invalidates the content view 100 ms after the refresh.
		mParent.mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mParent.mContentView.invalidate();				
			}
		}, 100);
	}

	/**
	 * Groups are built only inside the load request, so a new group mode needs a full reload and
	 * not just a refresh.
	 */
	public void updateGroupMode() {
		mGroupMode = mParent.getPrefs().getInt("appContactGroup");
		reloadData();
	}
	
	public ModelContact.ContactFilter getActiveFilter() {
		return mActiveFilter;
	}
	
	public void setActiveFilter(ModelContact.ContactFilter filter) {
		// Setting a filter equal to the current one does nothing. When no filter is set yet, any
		// call applies the new one.
		if (mActiveFilter == null || !mActiveFilter.equals(filter)) {
			mActiveFilterIcon = null;
			mActiveFilter = filter;
			// Clears the selection, which also refreshes the list, before the new contacts are
			// loaded.
			setActiveModel(null);
			reloadData();
		}
	}
	
	public Drawable getActiveFilterIcon() {
		if (mActiveFilterIcon == null && mActiveFilter != null)
			mActiveFilterIcon =  makeActiveFilterIcon(mActiveFilter);
		return mActiveFilterIcon;
	}
	
	public Drawable makeActiveFilterIcon(ModelContact.ContactFilter filter) {
		FilteredDrawable item = new FilteredDrawable(mParent, filter.getIcon());
		// The starred filter keeps its icon's own colors, while every other filter type is tinted
		// SRC_IN with the theme's icon color.
		if (filter.getType() != ModelContact.ContactFilter.FILTER_STARRED)
			item.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
		return item;
	}
	
	public void sortData() {
		// Sorts the items inside each group; the order of the groups set by sortGroups is left
		// alone.
		for (final GroupedListGroup group : mGroups) {
			Collections.sort(group, new Comparator<GroupedListItem>() {
	            @Override public int compare(GroupedListItem item1, GroupedListItem item2) {
	                ModelContact object1 = (ModelContact) item1.mCookie;
	                ModelContact object2 = (ModelContact) item2.mCookie;
	                int retVal;
	                
	                // Fields are tried in the stored order and the first non-zero result decides.
	                // Field 0 is first-last name, 1 is last-first name, 2 is starred and 3 is last
	                // contact time. For example, with starred descending and then first name
	                // ascending, starred contacts come first and ties are broken by name.
	                for (ContactSortOrderInfo info : mSortOrder) {
	                	retVal = 0;
	                	switch (info.mFieldIndex) {
	                		case 0:
	                			retVal = ModelContact.getSortName(object1.mId, mFirstNameIndex, object1.getFirstLastName().toString()).
	                				compareToIgnoreCase(ModelContact.getSortName(object2.mId, mFirstNameIndex, object2.getFirstLastName().toString()));
	                			break;
	                			
	                		case 1:
	                			retVal = ModelContact.getSortName(object1.mId, mLastNameIndex, object1.getLastFirstName().toString()).
                					compareToIgnoreCase(ModelContact.getSortName(object2.mId, mLastNameIndex, object2.getLastFirstName().toString()));
	                			break;
	                			
	                		// In ascending order unstarred contacts come before starred ones, so a
	                		// descending starred field puts starred contacts on top.
	                		case 2:
	                			if (object1.isStarred() == object2.isStarred())
	                				retVal = 0;
	                			else if (object1.isStarred())
	                				retVal = 1;
	                			else
	                				retVal = -1;
	                			break;
	                			
	                		case 3:
	                			if (object1.mLastContact < object2.mLastContact)
	                				retVal = -1;
	                			else if (object1.mLastContact > object2.mLastContact)
	                				retVal = 1;
	                			break;
	                	}
	                	
	                	// Negating handles descending order: a -1 for two names becomes 1.
	                	if (!info.mAsc)
	                		retVal = -retVal;
	                	if (retVal != 0)
	                		return retVal;	                		
	                }
	                // Equal on every field gives 0, and Collections.sort is stable, so such
	                // contacts keep their grouped order.
	                return 0;
	            }
	        });
		}
		
		// New lists are built and assigned at the end, so the fields are never seen half filled.
		ArrayList<String> scrollIndex = new ArrayList<String>();
		ArrayList<Integer> scrollIndexPosition = new ArrayList<Integer>();
		// Only a single group whose first sort field is a name gets letter jumps; grouped lists
		// and star or date sorts get empty lists.
		if (mGroups.size() == 1 && mSortOrder.size() > 0) {
			int sortField = mSortOrder.get(0).mFieldIndex;
			if (sortField == 0 || sortField == 1) {
				String lastLetter = "";
				int index = 0;
				for (GroupedListItem item : mGroups.get(0)) {
					@SuppressWarnings("null")
					ModelContact model = (ModelContact) item.mCookie;
					String name = ModelContact.getSortName(model.mId, sortField == 0 ? mFirstNameIndex : mLastNameIndex, sortField == 0 ? model.getFirstLastName() : model.getLastFirstName());
					// Empty names add no letter but still advance index. For names "anna", "",
					// "Ben", "bob", the letters are A at 0 and B at 2.
					if (name.length() > 0) {
						name = name.substring(0, 1).toUpperCase();
						if (!name.equals(lastLetter)) {
							lastLetter = name;
							scrollIndex.add(name);
							scrollIndexPosition.add(index);
						}
					}
					index++;
				}
			}
		}
		
		mScrollIndex = scrollIndex;
		mScrollIndexPosition = scrollIndexPosition;
	}
	
	/**
	 * Re-sorts the groups already loaded without asking the loader again.
	 */
	public void sortOrderUpdated() {
		mSortOrder = ContactSortOrderInfo.stringToArray(mParent.getPrefs().getString("appContactSortOrder1"));
		sortData();
		notifyDataSetChanged();
	}
	
	public void reloadData() {
		mDisplayOrder = mParent.getPrefs().getInt("displayOrder");
		mJdToday = UtilsDate.getTodayJulianDay();
		// The request captures the filter as it is now; a later filter change issues its own
		// request.
		mParent.getLoader().loadCustomRequest(new ContactLoadRequest(mActiveFilter));
	}
	
	public ModelContact getActiveModel() {
		return mActiveModel;
	}
	
	public void setActiveModel(ModelContact model) {
		mActiveModel = model;
		notifyDataSetChanged();
	}
	
	public int getActivePosition() {
		// With no active model this reports position 0.
		return mActiveModel != null ? getModelPosition(mActiveModel) : 0;
	}
	
	public int getModelPosition(ModelContact model) {
		return getPositionByCookie(1, model);
	}

	@Override
	protected View createItemView() {
		return new ContactView(mListView.getContext(), mListView, false, ITEM_FONT_SIZE, 0);
	}
	
	@Override
	protected void configureItemView(View view, GroupedListItem item, int position) {
		ModelContact contact = (ModelContact) item.mCookie;
		// A contact with no known account is drawn with color 0.
		int color = 0;
		if (mContactAccounts.containsKey(contact.mId)) {
			Account account = mContactAccounts.get(contact.mId);
			color = mAccountColors.getColor(account.name, account.type);
		}
		((ContactView)view).setContact(contact, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN), mCellMode, mDisplayOrder, color);
		((ContactView)view).setItem(item);
		
		// In multiselect mode the mark follows the activity's selection; otherwise only the row
		// whose id equals the active model's id is marked.
		if (mParent.isMultiselect())
			((ContactView)view).setMarked(mParent.isMultiselected(contact));
		else
			((ContactView)view).setMarked(mActiveModel != null && mActiveModel.mId == contact.mId); 
	}
	
	// Group modes: 0 = none, 1 = by organization, 2 = by contact group, 3 = by last contact date
	private void arrangeModelsByGroups(ArrayList<GroupedListGroup> groups, ArrayList<BaseModel> models) {
		// Other group mode values add no groups, so processRequest shows its single empty group.
		switch (mGroupMode) {
    	case Prefs.CONTACT_GROUP_NONE:
    	case Prefs.CONTACT_GROUP_LAST_CONTACT:
    		// In last-contact mode contacts go straight into groups through addToGroup, so
    		// mainGroup stays empty and is not added.
    		GroupedListGroup mainGroup = new GroupedListGroup(this, null, null, false, false, null, null);
	        for (BaseModel model : models) {
	        	ModelContact contact = (ModelContact) model;
	    		switch (mGroupMode) {
	            case Prefs.CONTACT_GROUP_NONE:
	            	mainGroup.add(new GroupedListItem(0, null, contact)); 
	    			break;
	    		
	    		case Prefs.CONTACT_GROUP_LAST_CONTACT:
	    			// Days are counted from mJdToday, which is set again on every reload. A
	    			// result of 0 or less is today (later dates included), 1 is yesterday, 2 to 6
	    			// is last week, 7 to 29 is last month, and 30 or more is old.
	    			int mLastContactDays = mJdToday - UtilsDate.getJulianDay(contact.mLastContact);
	    			if (mLastContactDays <= 0)
	    				addToGroup(groups, contact, R.string.label_contact_contacted_today, LAST_CONTACT_GROUP_TODAY);
	    			else if (mLastContactDays == 1)
	    				addToGroup(groups, contact, R.string.label_contact_contacted_yesterday, LAST_CONTACT_GROUP_YESTERDAY);
	    			else if (mLastContactDays < 7)
	    				addToGroup(groups, contact, R.string.label_contact_contacted_last_week, LAST_CONTACT_GROUP_LAST_WEEK);
	    			else if (mLastContactDays < 30)
	    				addToGroup(groups, contact, R.string.label_contact_contacted_last_month, LAST_CONTACT_GROUP_LAST_MONTH);
	    			else
	    				addToGroup(groups, contact, R.string.label_contact_contacted_old, LAST_CONTACT_GROUP_OLD);
	    			break;
	    		}     	
	        }
	        if (!mainGroup.isEmpty())
	        	groups.add(mainGroup);    			
			break;
			
    	case Prefs.CONTACT_GROUP_ORG:
    	case Prefs.CONTACT_GROUP_GROUP:
    		// modelIndex limits groups to the loaded, filtered contacts, and remainingIds collects
    		// those that no titled group claims.
    		HashMap<Long, BaseModel> modelIndex = new HashMap<Long, BaseModel>();
    		HashSet<Long> remainingIds = new HashSet<Long>(); 
    		for (BaseModel model : models) {
    			modelIndex.put(model.mId, model);
    			remainingIds.add(model.mId);
    		}
    		
    		// Each title maps to contact ids. Ids outside the loaded models are skipped, and a
    		// contact listed under several titles appears in each of those groups.
    		HashMap<String, ArrayList<Long>> groupIndex;
    		if (mGroupMode == Prefs.CONTACT_GROUP_ORG)
    			groupIndex = ModelContact.getOrgIndex(mParent, null);
    		else
        		groupIndex = ModelContact.getGroupIndex(mParent, null);
    		for (String title : groupIndex.keySet()) {
    			GroupedListGroup group = new GroupedListGroup(this, title, title, false, true, null, null);
    			ArrayList<Long> modelIds = groupIndex.get(title);
    			for (Long id : modelIds) {
    				if (remainingIds.contains(id))
    					remainingIds.remove(id);
    				if (modelIndex.containsKey(id))
    					group.add(new GroupedListItem(0, null, modelIndex.get(id)));
    			}
    			if (!group.isEmpty())
	    			groups.add(group);
    		}
    		
	        // Unclaimed contacts go into a group labeled none. Its null cookie makes sortGroups
	        // place it last.
	        if (!remainingIds.isEmpty()) {
	         	GroupedListGroup noneGroup = new GroupedListGroup(this, mParent.getString(R.string.label_none), null, false, true, null, null);
	            for (Long id : remainingIds) {
	    			if (modelIndex.containsKey(id))
	    				noneGroup.add(new GroupedListItem(0, null, modelIndex.get(id)));
	            }
	            if (!noneGroup.isEmpty())
	            	groups.add(noneGroup);
	         }
			break;
    	}		
	}
	
	/**
	 * Looks up the group whose cookie equals the given one and creates it on first use. A group is
	 * created only in last-contact mode; in any other mode with no match, the contact is dropped.
	 */
	private void addToGroup(ArrayList<GroupedListGroup> groups, ModelContact contact, Object label, Object cookie) {
		GroupedListGroup selectedGroup = null;
		for (GroupedListGroup group : groups) {
			if (group.mCookie.equals(cookie)) {
				selectedGroup = group;
				break;
			}
		}
		if (selectedGroup == null) {
			switch (mGroupMode) {		
        	case Prefs.CONTACT_GROUP_LAST_CONTACT:
    			selectedGroup = new GroupedListGroup(this, mParent.getString((Integer)label), cookie, false, true, null, null);
    			break;
			}
			if (selectedGroup != null)
				groups.add(selectedGroup);
		}
		if (selectedGroup != null)
			selectedGroup.add(new GroupedListItem(0, null, contact));
	}
	
	/**
	 * In organization and group modes, titled groups are compared with case-sensitive compareTo,
	 * and the null-cookie none group goes last. In last-contact mode the Integer cookies decide
	 * the order.
	 */
	private void sortGroups(ArrayList<GroupedListGroup> groups) {
		Comparator<GroupedListGroup> comparator = null;
		switch (mGroupMode) {
    	case Prefs.CONTACT_GROUP_ORG:
    	case Prefs.CONTACT_GROUP_GROUP:
    		comparator = new Comparator<GroupedListGroup>() {
	            @Override public int compare(GroupedListGroup lhs, GroupedListGroup rhs) {
		            Object leftCookie = lhs.mCookie;
		            Object rightCookie = rhs.mCookie;
		            return leftCookie != null && rightCookie != null ? lhs.getTitle().compareTo(rhs.getTitle()) : (leftCookie == null && rightCookie == null ? 0 : (leftCookie == null ? 1 : -1));
	        	}
	    	};  		
    		break;
    		
    	case Prefs.CONTACT_GROUP_LAST_CONTACT:
    		comparator = new Comparator<GroupedListGroup>() {
	            @Override public int compare(GroupedListGroup lhs, GroupedListGroup rhs) {
		            Integer leftCookie = (Integer)lhs.mCookie;
		            Integer rightCookie = (Integer)rhs.mCookie;
		            return leftCookie.compareTo(rightCookie);
	        	}
	    	};  
    		break;    		
		}
		if (comparator != null)
			Collections.sort(groups, comparator);
	}
	
	public class ContactLoadRequest implements ModelLoader.LoadRequest {
		ModelContact.ContactFilter mFilter;
		
		public ContactLoadRequest(ModelContact.ContactFilter filter) {
			mFilter = filter;
		}

		@Override
		public void processRequest(ModelLoader eventLoader) {
        	final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
        	ModelContact.loadContacts(mParent, models, mFilter);
	        
        	HashMap<Long, Account> contactAccounts = new HashMap<Long, Account>();
        	HashMap<Long, Long> rawToGroupedIndex = new HashMap<Long, Long>();
            // loadContactAccounts fills rawToGroupedIndex, which loadNameIndex reads next, so
            // these two calls must stay in this order.
            ModelContact.loadContactAccounts(mParent, contactAccounts, rawToGroupedIndex);
            HashMap<Long, String> firstNameIndex = new HashMap<Long, String>();
            HashMap<Long, String> lastNameIndex = new HashMap<Long, String>();
            ModelContact.loadNameIndex(mParent, rawToGroupedIndex, firstNameIndex, lastNameIndex);
            // The new maps replace the fields here, before the UI post, and sortData later reads
            // them on the UI thread.
            mContactAccounts = contactAccounts;
            mFirstNameIndex = firstNameIndex;
            mLastNameIndex = lastNameIndex;

        	final ArrayList<GroupedListGroup> groups = new ArrayList<GroupedListGroup>();
        	arrangeModelsByGroups(groups, models);
	        sortGroups(groups);
        	
        	mParent.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    	            // The groups are replaced on the UI thread. With no groups, one untitled empty
    	            // group is added so the list still has a group to show.
    	            mGroups.clear();
    	            if (groups.size() != 0) {
	    	            for (GroupedListGroup group : groups)
	    	            	mGroups.add(group);
    	            } else {
    	            	GroupedListGroup emptyGroup = new GroupedListGroup(ContactListAdapter.this, null, null, false, false, null, null);
    		            mGroups.add(emptyGroup);
    	            }
    	            // Items are sorted only once mGroups holds the new groups; then the list is
    	            // refreshed.
    	            sortData();
    	            notifyDataSetChanged();	
    			}
            });
		}

		@Override
		public void skipRequest(ModelLoader eventLoader) {
		}
	}

	@Override
	public long getSupportedEventTypes() {
		// 4224 is 128 plus 4096, the two event types that handleEvent acts on.
		return 4224L;
	}

	@Override
	public void handleEvent(CalendarController.EventInfo event) {
		// Type 128 reloads the contacts, while type 4096 only redraws the rows with the current
		// data.
		if (event.eventType == 128L)
			reloadData();
		else if (event.eventType == 4096L)
			notifyDataSetChanged();
	}
}
