/*
 * Builds the contact filter sidebar. The main group holds "all" and "starred", and preferences can
 * add a groups section and a companies section, each item carrying a ContactFilter as its cookie.
 * reloadData hands a FilterLoadRequest to the activity's loader. The request queries the contacts
 * provider and posts the new group list to the UI thread. It then counts contacts per filter and
 * posts a second UI update that swaps in badge drawables. Item views draw the matching badge at
 * the right edge and show the active filter as marked; event type 128 triggers a reload.
 */
package net.ixsaza.pi3.mainview.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.drawables.BadgeDrawable;
import net.ixsaza.pi3.data.model.ModelContact.ContactFilter;
import net.ixsaza.pi3.data.model.ModelContactAccount.ContactAccountFilter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.TreeGroupPrefs;
import net.ixsaza.pi3.shared.Utils;

public class ContactFilterListAdapter extends GroupedListAdapter implements CalendarController.EventHandler {

	/**
	 * Tags put on the company and group section headers so that other code can tell these sections
	 * apart.
	 */
	public static final int ORGS_GROUP_TAG = 101;
	public static final int GROUPS_GROUP_TAG = 102;
	
	ContactFilter mActiveFilter;
	MainActivity mParent;
	SparseArray<Drawable> mOtherBadges = new SparseArray<Drawable>(); // Tag => Badge
	HashMap<String,Drawable> mGroupBadges = new HashMap<String,Drawable>(); // Group title => Badge
	HashMap<String,Drawable> mOrgBadges = new HashMap<String,Drawable>(); // Org Name => Badge
	/**
	 * Scale handed to every BadgeDrawable; for example, an item font size of 15 gives 0.75.
	 */
	float mScale;
	
	
	public ContactFilterListAdapter(MainActivity parent) {
		super(parent, null, "fontContactP");
		mParent = parent;
		// Registers for controller events; handleEvent reacts only to type 128, the same type
		// getSupportedEventTypes reports.
		CalendarController.getInstance(mParent).registerEventHandler(13, this);
		
		int textSize = (int)(1.25f * Utils.scale(parent, ITEM_FONT_SIZE));
		mScale = ITEM_FONT_SIZE / 20.0f;
		
		reloadData();
	}
	
	@Override
	protected void showMenu(View view, GroupedListGroup group, int rawx, int rawy) {
		if (group.mCookie instanceof ContactFilter) {
			ContactFilter filter = (ContactFilter)group.mCookie;
			ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
			ArrayList<Integer> commands = new ArrayList<Integer>();
			Context ctx = mCtx;
			switch (filter.getType()) {
			case ContactFilter.FILTER_GROUP:
				labels.add(ctx.getString(R.string.menu_new_group));
				commands.add(6006);
				labels.add(ctx.getString(R.string.menu_edit_groups));
				commands.add(6007);
				break;
			}
			if (labels.size() != 0) {
				Point coordinates = new Point(rawx, rawy);
				// The touch point is converted into the popup wrapper's coordinate space before
				// the menu is placed.
				Utils.translateCoordinates(coordinates, view, mParent.getPopupWrapper());
				PopupEngine.showPopupMenu(mParent.getPopupWrapper(), Utils.toArrayCS(labels), Utils.toArrayInt(commands), coordinates, PopupEngine.MenuDirection.UP_LEFT, mParent);
			}
		}
	}
	
	public void reloadData() {
		mParent.getLoader().loadCustomRequest(new FilterLoadRequest());
	}

	public ContactFilter getActiveFilter() {
		return mActiveFilter;
	}
	
	public void setActiveFilter(ContactFilter filter) {
		mActiveFilter = filter;
		notifyDataSetChanged();
	}
	
	/**
	 * With no active filter this returns 0, the first row.
	 */
	public int getActivePosition() {
		return mActiveFilter != null ? getFilterPosition(mActiveFilter) : 0;
	}
	
	public int getFilterPosition(ContactFilter filter) {
		return getPositionByCookie(1, filter);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Marking is decided on every bind, so a recycled view never keeps the mark of the row it
		// showed before.
		if (view instanceof ItemView)
			((ItemView)view).setMarked(mActiveFilter != null && mActiveFilter.equals(((ItemView)view).getItem().mCookie));
		return view;
	}
	
	@Override
	protected View createItemView() {
		return new ItemView(mListView.getContext()) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// The cast relies on every item cookie being a ContactFilter, which holds for all
				// items built in processRequest.
				ContactFilter filter = ((ContactFilter)getItem().mCookie);
				Drawable badge = null;
				// Company and group badges are looked up by item title, the same key used when the
				// badge maps are filled; all other filters are looked up by filter type.
				switch (filter.getType()) {
				case ContactFilter.FILTER_ORG:
					String org = getItem().mTitle.toString();
					if (mOrgBadges.containsKey(org))
						badge = mOrgBadges.get(org);
					break;
				case ContactFilter.FILTER_GROUP:
					String group = getItem().mTitle.toString();
					if (mGroupBadges.containsKey(group))
						badge = mGroupBadges.get(group);
					break;
				default:
					badge = mOtherBadges.get(filter.getType());
					break;
				}
				if (badge != null) {
					int width = getMeasuredWidth();
					int height = getMeasuredHeight();
					int badgeSize = badge.getIntrinsicHeight();
					// The badge is right-aligned and vertically centred. For example, a view 48 px
					// tall with a 20 px badge gets top 14 and bottom 34.
					badge.setBounds(width - badge.getIntrinsicWidth(), (height - badgeSize) / 2, width, (height + badgeSize) / 2);
					badge.draw(canvas);
				}
			}
		};
	}
	
	/**
	 * Builds the groups and counts, and hands every change to mGroups or the badge fields to
	 * runOnUiThread, so these are only replaced on the UI thread.
	 */
	public class FilterLoadRequest implements ModelLoader.LoadRequest {

		@Override
		public void skipRequest(ModelLoader loader) {
		}

		@Override
		public void processRequest(ModelLoader loader) {
			Context ctx = mCtx;
			ContentResolver cr = ctx.getContentResolver();
			Prefs prefs = mParent.getPrefs();
			TreeGroupPrefs tgPrefs = TreeGroupPrefs.getInstance(ctx);
			ThemePrefs theme = ThemePrefs.getInstance(ctx);
			@SuppressWarnings("unused")
			int colorBg = theme.getColor(ThemePrefs.COLOR_BG_MAIN);
			int colorText = theme.getColor(ThemePrefs.COLOR_TEXT);
			
			// The main group has no title or cookie, so it has no header to collapse and no header
			// menu.
			final GroupedListGroup mainGroup = new GroupedListGroup(ContactFilterListAdapter.this, null, null, false, false, null, null);
			mainGroup.add(new GroupedListItem(R.drawable.icon_contact, ctx.getString(R.string.label_filter_contact_all), colorText, new ContactFilter(ContactFilter.FILTER_ALL)));
			mainGroup.add(new GroupedListItem(R.drawable.icon_starred, ctx.getString(R.string.label_filter_contact_starred), new ContactFilter(ContactFilter.FILTER_STARRED)));
			
			
			final GroupedListGroup groupsGroup;
			if (prefs.getBoolean("contactGroupFilter")) {
				groupsGroup = new GroupedListGroup(ContactFilterListAdapter.this, ctx.getString(R.string.label_filter_groups), new ContactFilter(ContactFilter.FILTER_GROUP), false, true, tgPrefs, "appContactFilterCollapsedGroups");
			}
			else {
				groupsGroup = null;
			}
			
			if (groupsGroup != null) {
				groupsGroup.setTag(GROUPS_GROUP_TAG);
				// Groups come sorted by title without regard to case, so equal titles from
				// different accounts arrive together.
				Cursor c = cr.query(ContactsContract.Groups.CONTENT_URI, new String[] {ContactsContract.Groups._ID, ContactsContract.Groups.TITLE}, null, null, ContactsContract.Groups.TITLE + " COLLATE NOCASE");
				if (c != null) {
					if (c.moveToFirst()) {
						do {
							String group = c.getString(1);
							String id = c.getString(0);
							
							// Groups with the same title are merged into one item whose filter
							// collects every id. For example, "Family" with ids 3 and 7 gives one
							// item with details [3, 7]. The match is case-sensitive, so "family"
							// stays a separate item.
							if (!TextUtils.isEmpty(group)) {
								// Loop groups to see if group exists => append id
								boolean groupExists = false;
								for (GroupedListItem curItem : groupsGroup) {
									if (group.equals(curItem.mTitle.toString())) {
										// Group exists: Add id
										((ContactFilter)curItem.mCookie).getDetails().add(id);
										groupExists = true;
									}
								}
								// Group does not exist: append new
								if (!groupExists) {
									GroupedListItem item = new GroupedListItem(R.drawable.icon_group, group, new ContactFilter(ContactFilter.FILTER_GROUP, id));
									groupsGroup.add(item);
								}
							}
						} while (c.moveToNext());
					}
					c.close();
				}
			}
			
			final GroupedListGroup orgsGroup;
			if (prefs.getBoolean("contactCompanyFilter")) {
				orgsGroup = new GroupedListGroup(ContactFilterListAdapter.this, ctx.getString(R.string.label_filter_companies), new ContactFilter(ContactFilter.FILTER_ORG), false, true, tgPrefs, "appContactFilterCollapsedOrgs");
			} else {
				orgsGroup = null;
			}
			
			if (orgsGroup != null) {
				orgsGroup.setTag(ORGS_GROUP_TAG);
				// Only organization rows with a non-null company are read, sorted without regard
				// to case.
				Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, 
						new String[] {ContactsContract.CommonDataKinds.Organization.COMPANY},
						ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA1 + " IS NOT NULL",
						new String[] {ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, 
						ContactsContract.CommonDataKinds.Organization.DATA + " COLLATE NOCASE");
				if (c != null) {
					if (c.moveToFirst()) {
						String org;
						String lastOrg = "";
						do {
							org = c.getString(0);
							// Duplicates are dropped by comparing with the previous row only,
							// which works because of the sort order. The comparison is
							// case-sensitive, so "Acme" and "ACME" both appear.
							if (!TextUtils.isEmpty(org) && !org.equals(lastOrg)) {
								lastOrg = org;
								GroupedListItem item = new GroupedListItem(R.drawable.icon_org, org, new ContactFilter(ContactFilter.FILTER_ORG, org));
								orgsGroup.add(item);
							}
						} while (c.moveToNext());
					}
					c.close();
				}
			}

			// Update List
			mParent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// Only the first fill of an empty list scrolls to the active filter; later
					// reloads keep the user's scroll position.
					boolean animate = mGroups.size() == 0;
					
					mGroups.clear();
					mGroups.add(mainGroup);
					
					if (groupsGroup != null)
						mGroups.add(groupsGroup);
					
					if (orgsGroup != null)
						mGroups.add(orgsGroup);
					
					notifyDataSetChanged();
					
					// Taken after the new groups are in place so that the position refers to the
					// rebuilt list.
					final int pos = getActivePosition();
					if (mListView != null && animate) {
						mListView.post(new Runnable() {
							@Override
							public void run() {
								// Posted so that it runs after layout, when the visible positions
								// are valid. A row at the last visible position, which may be cut
								// off, also triggers the jump.
								if (mListView.getFirstVisiblePosition() > pos || mListView.getLastVisiblePosition() <= pos)
									mListView.setSelection(pos);
							}
						});
					}
				}
			});
			
			// Do counts
			String accountFilterString = prefs.getString("appContactAccountFilter");
			// The account filter narrows only the "all" and "starred" counts; group and company
			// counts use each item's own selection.
			ContactAccountFilter filter = new ContactAccountFilter(accountFilterString);
			String whereString = filter.toFilterString(mParent);
			String query;
			
			int filters[] = new int[] {ContactFilter.FILTER_ALL, ContactFilter.FILTER_STARRED};
			final SparseArray<Drawable> otherBadges = new SparseArray<Drawable>();

			for (int type : filters) {
				query = "(" + ContactFilter.getFilterSelection(type, null) + ")";
				if (whereString != null) {
					query = "(" + query + ") AND " + whereString;
				}
				Cursor c = cr.query(Contacts.CONTENT_URI, new String[] {Contacts._ID}, query, null, null);
				if (c != null) {
					int number = c.getCount();
					// A zero count gets no badge instead of showing "0".
					if (number != 0) {
						BadgeDrawable badge = new BadgeDrawable(ctx, String.valueOf(number), mScale, true);
						otherBadges.put(type, badge);
					}
					c.close();
				}
			}
				
			// New maps are filled here and then swapped in whole on the UI thread, so onDraw never
			// reads a half-filled map.
			final HashMap<String,Drawable> groupBadges = new HashMap<String,Drawable>();
			final HashMap<String,Drawable> orgBadges = new HashMap<String,Drawable>();
			if (groupsGroup != null) {
				// Filled fresh on each count, so only groups with contacts get a badge.
				BadgeDrawable badge;
				for (GroupedListItem item : groupsGroup) {
					ContactFilter curFilter = (ContactFilter)item.mCookie;
					Cursor c = cr.query(Contacts.CONTENT_URI, new String[] {Contacts._ID}, curFilter.getFilterSelection(), null, null);
					if (c != null) {
						int number = c.getCount();
						if (number != 0) {
							badge = new BadgeDrawable(ctx, String.valueOf(number), mScale, true);
							groupBadges.put(item.mTitle.toString(), badge);
						}
						c.close();
					}
				}
			}
			if (orgsGroup != null) {
				// Filled fresh on each count, so only companies with contacts get a badge.
				BadgeDrawable badge;
				for (GroupedListItem item : orgsGroup) {
					ContactFilter curFilter = (ContactFilter)item.mCookie;
					Cursor c = cr.query(Contacts.CONTENT_URI, new String[] {Contacts._ID}, curFilter.getFilterSelection(), null, null);
					if (c != null) {
						int number = c.getCount();
						if (number != 0) {
							badge = new BadgeDrawable(ctx, String.valueOf(number), mScale, true);
							orgBadges.put(item.mTitle.toString(), badge);
						}
						c.close();
					}
				}
			}
			mParent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// When a section is turned off its previous badge map is left as it is,
					// because no rows read it.
					mOtherBadges = otherBadges;
					if (groupsGroup != null)
						mGroupBadges = groupBadges;
					if (orgsGroup != null)
						mOrgBadges = orgBadges;
					notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public long getSupportedEventTypes() {
		// Event mask matching the type that handleEvent checks before reloading.
		return 128L;
	}

	@Override
	public void handleEvent(CalendarController.EventInfo event) {
		if (event.eventType == 128L)
			reloadData();
		
	}
}
