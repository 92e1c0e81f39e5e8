/*
 * Flattens an ordered list of groups into the single row sequence a ListView shows. Each titled
 * group adds a header row, and while expanded it adds its item rows, or one label row when it is
 * empty and getEmptyGroupLabel returns nonzero. getCount, getItem, getGroup and
 * getPositionByCookie all walk mGroups in that same order, so any change to the layout rule has to
 * be made in every one of them. Touches on header and default item rows reach one shared gesture
 * listener, which animates a collapse or calls the menu and tap hooks. A group's collapsed state
 * lives in the group, in an adapter-wide cache keyed by title hash, and optionally in
 * TreeGroupPrefs.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.drawables.ItemIconDrawable;
import net.ixsaza.pi3.mainview.listitems.BaseItemView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.TreeGroupPrefs;
import net.ixsaza.pi3.shared.Utils;

public class GroupedListAdapter extends BaseAdapter implements View.OnTouchListener {
	/**
	 * Base number of view types; custom-field view types are numbered upward from here, so the
	 * first initializer gets type 3.
	 */
	protected static final int _TYPES = 3; //HEADER, ITEM, EMPTY_GROUP
	protected static final int TYPE_HEADER = 0;
	protected static final int TYPE_ITEM = 1;
	protected static final int TYPE_EMPTY_GROUP = 2;
	/**
	 * Hook returning a string resource id for the row shown in an expanded empty group; the
	 * default 0 means no such row is counted or built.
	 */
	protected int getEmptyGroupLabel(GroupedListGroup group) { return 0; }
	
	/**
	 * Checked in array order; the first initializer whose isTypeOf matches an item decides its
	 * view type and builds and configures its view.
	 */
	protected CustomFieldInitializer[] mCustomFields;
	
	public static final int HEADER_FONT_SIZE_DEFAULT = 19;
	public static final int ITEM_FONT_SIZE_DEFAULT = 20;
	
	/**
	 * Default sizes run through the user's size setting once in the constructor; they never change
	 * afterwards.
	 */
	public final float HEADER_FONT_SIZE;
	public final float ITEM_FONT_SIZE;
	
	public ListView mListView;

	public Context mCtx;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the adapter.
	 */
	Handler mHandler;
	public ThemePrefs mTheme;
	Prefs mPrefs;
	String mFontSizeSettings;
	
	public ArrayList<GroupedListGroup> mGroups;
	
	public Drawable mMenuDrawable;
	public Drawable mExpandDrawable;
	public Drawable mCollapseDrawable;
	
	ItemGestureListener mGestureListener;
	GestureDetector mGestureDetector;
	/**
	 * Keyed by String.hashCode of the group title, so a group rebuilt with the same title gets
	 * back its collapsed state.
	 */
	SparseBooleanArray mCollapsedCache;
	
	public void setListView(ListView list) {
		mListView = list;
		if (mListView != null) {
			mListView.setAdapter(this);
			
			// Rows are drawn directly instead of from cached bitmaps, because triggerCollapse
			// animates the live row views.
			mListView.setScrollingCacheEnabled(false);
			mListView.setAnimationCacheEnabled(false);
			mListView.setCacheColorHint(0);
		}
	}
	
	public GroupedListAdapter(Context context, ListView list, String fontSizeSettings) {
		mListView = list;
		// Views built later by this adapter use the application context, not the caller's.
		mCtx = context.getApplicationContext();
		mHandler = new Handler();
		mTheme = ThemePrefs.getInstance(context);
		mCollapsedCache = new SparseBooleanArray();
		mGestureListener = new ItemGestureListener();
		mGestureDetector = new GestureDetector(mCtx, mGestureListener);
		
		mPrefs = Prefs.getInstance(context);
		mFontSizeSettings = fontSizeSettings;
		HEADER_FONT_SIZE = mPrefs.applySize(fontSizeSettings, HEADER_FONT_SIZE_DEFAULT);
		ITEM_FONT_SIZE = mPrefs.applySize(fontSizeSettings, ITEM_FONT_SIZE_DEFAULT);
		
		mGroups = new ArrayList<GroupedListGroup>();

		// Icons only shrink, never grow: an item size of 15 gives a scale of 0.75, while 24 gives
		// 1.
		float scale = ITEM_FONT_SIZE < ITEM_FONT_SIZE_DEFAULT ? ITEM_FONT_SIZE / ITEM_FONT_SIZE_DEFAULT : 1;
		mMenuDrawable = new ItemIconDrawable(context, scale).setIcon(R.drawable.btn_menu_item).setMargin(0);
		mMenuDrawable.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
		mExpandDrawable = new ItemIconDrawable(context, scale).setIcon(R.drawable.btn_tree_expand);
		mExpandDrawable.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
		mCollapseDrawable = new ItemIconDrawable(context, scale).setIcon(R.drawable.btn_tree_collapse);
		mCollapseDrawable.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
	}
	
	protected void showMenu(View v, GroupedListGroup group, int x, int y) {
	}

	protected void showMenu(View v, GroupedListItem item, int x, int y) {
	}
	
	public void expandAll(boolean expand) {
		for (GroupedListGroup group : mGroups) {
			// setCollapsed also updates the title cache and prefs; no animation runs, and the list
			// is refreshed once after the loop.
			group.setCollapsed(!expand);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Example: A titled, expanded, 3 items; B titled, collapsed, 5 items; C titled, expanded,
		// empty with a label gives 1+3+1+1+1 = 7 rows.
		int count = 0;
		for (GroupedListGroup group : mGroups) {
			if (group.mTitle != null) {
				count++;
			}
			if (!group.isCollapsed()) {
				count += group.size();
				if (group.size() == 0 && getEmptyGroupLabel(group) != 0) {
					count++;
				}
			}
		}
		return count;
	}
	
	public ArrayList<GroupedListItem> getAllItems() {
		ArrayList<GroupedListItem> items = new ArrayList<GroupedListItem>();
		
		for (GroupedListGroup group : mGroups) {
			items.addAll(group);
		}
		
		return items;
	}
	
	/**
	 * Returns the row of the first header (TYPE_HEADER) or item (TYPE_ITEM) whose cookie equals
	 * the given one. The cookie must not be null. Items in collapsed groups are not searched, and
	 * when nothing matches the result is 0, the same as the first row.
	 */
	public int getPositionByCookie(int type, Object cookie) {
		int p = 0;
		
		for (GroupedListGroup group : mGroups) {
			if (group.mTitle != null) {
				if (type == TYPE_HEADER) {
					if (cookie.equals(group.mCookie)) return p;
				}
				p++;
			}
			if (!group.isCollapsed()) {
				int count = group.size();
				
				if (type == TYPE_ITEM) {
					for (GroupedListItem item : group) {
						if (cookie.equals(item.mCookie)) return p;
						p++;
					}
				} else {
					// When searching headers, the item rows are stepped over in one go.
					p += count;
				}
				
				if (getEmptyGroupLabel(group) !=0 && group.size() == 0) {
					p++;
				}
			}
		}
		
		return 0;
	}
	
	@Override
	public Object getItem(int position) {
		int p = 0;
		if (position >= 0) {
			for (GroupedListGroup group : mGroups) {
				Object res = group;
				if (group.mTitle != null) {
					if (p == position) return res;
					p++;
				}
				if (!group.isCollapsed()) {
					int count = group.size();
					
					// position is never below p here, because the header check returns on an exact
					// match, so this only hits rows inside this group.
					if (position - p < count) return group.get(position - p);
					p += count;
					Integer emptyLabel = getEmptyGroupLabel(group);
					if (emptyLabel != 0 && group.size() == 0) {
						if (p == position) return emptyLabel;
						p++;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Same walk as getItem, but it returns the owning group for every kind of row.
	 */
	public GroupedListGroup getGroup(int position) {
		int p = 0;
		if (position >= 0) {
			for (GroupedListGroup group : mGroups) {
				if (group.mTitle != null) {
					if (p == position) return group;
					p++;
				}
				if (!group.isCollapsed()) {
					int count = group.size();
					
					if (position - p < count) return group;
					p += count;
					Integer emptyLabel = getEmptyGroupLabel(group);
					if (emptyLabel != 0 && group.size() == 0) {
						if (p == position) return group;
						p++;
					}
				}
			}
		}
		
		return null;
	}
	
	@Override
	public int getViewTypeCount() {
		// ListView reads this when the adapter is set, so mCustomFields should be filled before
		// setListView.
		int result = mCustomFields == null ? 0 : mCustomFields.length;
		result += _TYPES;
		return result;
	}

	@Override
	public int getItemViewType(int position) {
		// Header stays the result for a group and also for a null lookup.
		int result = TYPE_HEADER;
		Object o = getItem(position);
		if (o instanceof GroupedListGroup) {
			
		} else if (o instanceof GroupedListItem) {
			result = TYPE_ITEM;
			
			if (mCustomFields != null) {
				for (int i = 0; i < mCustomFields.length; i++) {
					CustomFieldInitializer cfi = mCustomFields[i];
					if (cfi.isTypeOf((GroupedListItem)o)) {
						result = _TYPES + i;
						break;
					}
				}
			}
		} else if (o instanceof Integer) {
			result = TYPE_EMPTY_GROUP;
		}
		
		return result;
	}
	
	@Override
	public boolean isEnabled(int position) {
		int type = getItemViewType(position);
		// Header and empty rows are not clickable through ListView; taps on headers go through
		// onTouch instead.
		return type != TYPE_HEADER && type != TYPE_EMPTY_GROUP;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object o = getItem(position);
		// getItem and getGroup each walk the groups again, so each row costs two scans.
		return getViewForObject(o, position, convertView, parent, getGroup(position));
	}
	
	protected View createItemView() {
		return new ItemView(mCtx);
	}
	
	protected View createHeaderView() {
		return new HeaderView(mCtx);
	}
	
	protected void configureItemView(View view, GroupedListItem item, int position) {
		// Views that are not ItemViewInterface are left as they are; a failure during binding is
		// ignored.
		try {
			((ItemViewInterface)view).setItem(item);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Reuses convertView when one is given and returns null on any exception; triggerCollapse
	 * passes position -1 when it only needs a view to measure.
	 */
	private View getViewForObject(Object o, int position, View convertView, ViewGroup parent, GroupedListGroup group) {
		try {
			if (o instanceof GroupedListGroup) {
				if (convertView == null) {
					convertView = createHeaderView();
				}
				
				((HeaderViewInterface)convertView).setGroup((GroupedListGroup)o);
				// Header and default item views route touches to this adapter; views from custom
				// initializers get no listener here.
				convertView.setOnTouchListener(this);
			} else if (o instanceof GroupedListItem) {
				boolean initialized = false;
				if (mCustomFields != null) {
					for (int i = 0; i < mCustomFields.length; i++) {
						CustomFieldInitializer cfi = mCustomFields[i];
						if (cfi.isTypeOf((GroupedListItem)o)) {
							if (convertView == null) {
								convertView = cfi.createView();
							}
							
							cfi.configureView(convertView, (GroupedListItem)o, position);
							initialized = true;
							break;
						}
					}
				}
				
				if (!initialized) {
					if (convertView == null) {
						convertView = createItemView();
					}
					
					configureItemView(convertView, (GroupedListItem)o, position);
					convertView.setOnTouchListener(this);
				}
			} else if (o instanceof Integer) {
				if (convertView == null) {
					convertView = new EmptyGroupView(mCtx);
				}
				
				((EmptyGroupView)convertView).setGroup(group);
			}
			
			if (convertView != null) {
				// Recycled views may still carry a collapse animation; it must be cleared before
				// the refreshed row is shown.
				convertView.clearAnimation();
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		
		return convertView;
	}
	
	/**
	 * Sorts the visible children into this group's header, its rows (items found by contains, plus
	 * its empty row) and the rows below the header. It then flips the group's state and animates.
	 * The data refresh is posted when the last animation ends, or at once if nothing was animated,
	 * for example when the header is off screen.
	 */
	public void triggerCollapse(GroupedListGroup group) {
		if (group == null) {
			return;
		}
		
		// State before the flip: true means the group was collapsed and is now being expanded.
		boolean collapsing = group.isCollapsed();
		ArrayList<View> toCollapse = new ArrayList<View>();
		ArrayList<View> toMoveUp = new ArrayList<View>();
		View header = null;
		
		Animation lastAnim = null;
		
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View child = mListView.getChildAt(i);
			if (child instanceof HeaderViewInterface && ((HeaderViewInterface)child).getGroup() == group) {
				header = child;
			} else if (child instanceof ItemViewInterface && group.contains(((ItemViewInterface)child).getItem())) {
				toCollapse.add(child);
			} else if (child instanceof EmptyGroupView && group == ((EmptyGroupView)child).getGroup()) {
				toCollapse.add(child);
			} else {
				// Rows above the header are never collected, because header is still null while
				// they are visited.
				if (header != null) {//underneath
					toMoveUp.add(child);
				}					
			}
		}
		
		// let's do collapse and then we are good to go
		group.setCollapsed(!group.isCollapsed());
		
		if (header != null) {
			if (collapsing) {//expand
				// When expanding, the new rows are not on screen yet, so each item is bound into
				// one scratch view and measured to find how far the rows below must slide.
				int offset = 0;
				View itemView = null;
				for (GroupedListItem item : group) {
					itemView = getViewForObject(item, -1, itemView, mListView, group);
					if (itemView != null) {
						try {
							if (!(itemView instanceof BaseItemView)) {
								// Non-BaseItemView rows are measured unconstrained (spec 0 is
								// UNSPECIFIED); BaseItemView rows get the list's exact width.
								itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
								itemView.measure(0, 0);
							} else {
								itemView.measure(View.MeasureSpec.makeMeasureSpec(mListView.getMeasuredWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, View.MeasureSpec.AT_MOST));
							}
							offset += itemView.getMeasuredHeight();
						} catch (Exception ex) {
						}
					}
				}
				
				if (group.size() == 0) {
					//let's see if there is empty label
					itemView = null;
					Integer emptyLabel = getEmptyGroupLabel(group);
					if (emptyLabel != 0) {
						itemView = getViewForObject(emptyLabel, -1, itemView, mListView, group);
						if (itemView != null) {
							itemView.measure(View.MeasureSpec.makeMeasureSpec(mListView.getMeasuredWidth() , View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, View.MeasureSpec.AT_MOST));
							offset += itemView.getMeasuredHeight();
						}
					}
				}
				
				for (View v : toMoveUp) {
					// Type 0 is Animation.ABSOLUTE, so rows slide down by offset pixels; three 48
					// px items give 144.
					Animation anim = new TranslateAnimation(0, 0, 0, 0, 0, 0, 0, offset);
					anim.setDuration(200);
					v.startAnimation(anim);
					lastAnim = anim;
				}
			} else {// collapse
				for (View v : toCollapse) {
					// Height shrinks to zero around a pivot at the header's bottom in row-local
					// coordinates: header bottom 100 and row top 148 give a pivot of -48.
					Animation anim = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, header.getBottom() - v.getTop()); 
					anim.setDuration(200);
					v.startAnimation(anim);
					lastAnim = anim;
				}
				
				for (View v : toMoveUp) {
					// Every moved row shifts by the same negative distance, from the first moved
					// row's top up to the header's bottom; get(0) is reached only when the list is
					// not empty.
					Animation anim = new TranslateAnimation(0, 0, 0, 0, 0, 0, 0, header.getBottom() - toMoveUp.get(0).getTop());
					anim.setDuration(200);
					v.startAnimation(anim);
					lastAnim = anim;
				}				
			}	
		}
		
		if (lastAnim == null) {
			uiNotifyDataSetChanged();
		} else {
			// All animations last 200 ms and start together, so the end of the last one marks the
			// end of them all.
			lastAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation a) {
				}
				@Override
				public void onAnimationRepeat(Animation a) {
				}
				@Override
				public void onAnimationEnd(Animation a) {
					uiNotifyDataSetChanged();
				}
			});
		}
	}

	private void uiNotifyDataSetChanged() {
		// Posting defers the refresh until the current callback, such as onAnimationEnd, has
		// returned.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// One detector serves every row, so the touched view is stored first for the listener to
		// act on.
		mGestureListener.setView(v);
		return mGestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Hook run on a down outside any trigger; returning true claims the touch.
	 */
	protected boolean onItemDown(View v, MotionEvent e) {
		return false;
	}
	
	protected void onItemTap(View v, MotionEvent e) {
		
	}
	
	/**
	 * Acts on whichever view onTouch last stored; event coordinates are relative to that view.
	 */
	protected class ItemGestureListener extends GestureDetector.SimpleOnGestureListener {
		View mV;
		public void setView(View v) {
			mV = v;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (mV instanceof HeaderViewInterface) {
				// The show trigger is tested first, so where it overlaps the menu square, a tap
				// expands or collapses.
				if (((HeaderViewInterface)mV).isInShowTrigger((int)e.getX(), (int)e.getY())) {
					mV.playSoundEffect(android.view.SoundEffectConstants.CLICK);
					triggerCollapse(((HeaderViewInterface)mV).getGroup());
					
				} else if (((HeaderViewInterface)mV).isInMenuTrigger((int)e.getX(), (int)e.getY())) {
					mV.playSoundEffect(android.view.SoundEffectConstants.CLICK);
					showMenu(mV, ((HeaderViewInterface)mV).getGroup(), (int)e.getX(), (int)e.getY());
				}
			} else if (mV instanceof ItemViewInterface) {
				if (((ItemViewInterface)mV).isInMenuTrigger((int)e.getX(), (int)e.getY())) {
					mV.playSoundEffect(android.view.SoundEffectConstants.CLICK);
					showMenu(mV, ((ItemViewInterface)mV).getItem(), (int)e.getX(), (int)e.getY());
				}
			}
				
			// Runs after every tap, including taps that already toggled a group or opened a menu.
			onItemTap(mV, e);
			return true;
		}
		@Override
		public boolean onDown(MotionEvent e) {
			// The result becomes onTouch's return for the down event, so true lets this row keep
			// the gesture.
			boolean cancelScroll = super.onDown(e);
			
			if (mV instanceof HeaderViewInterface) {
				if (((HeaderViewInterface)mV).isInShowTrigger((int)e.getX(), (int)e.getY())) {
					cancelScroll = true;
				} else if (((HeaderViewInterface)mV).isInMenuTrigger((int)e.getX(), (int)e.getY())) {
					cancelScroll = true;
				}
			} else if (mV instanceof ItemViewInterface) {
				if (((ItemViewInterface)mV).isInMenuTrigger((int)e.getX(), (int)e.getY())) {
					cancelScroll = true;
				}
			}
			
			if (!cancelScroll) {
				cancelScroll = onItemDown(mV, e);
			}
				
			//return true to cancel scroll
			return cancelScroll;
		}
	}
	
	///////////////////////////////////////////
	public interface HeaderViewInterface {
		public GroupedListGroup getGroup();
		public void setGroup(GroupedListGroup group);
		public boolean isInShowTrigger(int x, int y);
		public boolean isInMenuTrigger(int x, int y);
		public Point getLastCoordinates();
	}

	///////////////////////////////////////////
	public static class GroupedListGroup extends ArrayList<GroupedListItem> {
		public int getTag() {
			return mTag;
		}
		public void setTag(int tag) {
			mTag = tag;
		}
		
		public int mTag;
		public Object mCookie;
		/**
		 * A null title means the group has no header row and no cache entry, while its items are
		 * still listed.
		 */
		String mTitle; //if title contains tab delimiter, will be split and left and right, else just left
		GroupedListAdapter mParent;
		/**
		 * Changed only through setCollapsed, so the cache and prefs stay in step with it.
		 */
		private boolean mCollapsed;
		boolean mCollapsible;
		boolean mHasMenu;
		TreeGroupPrefs mPrefs;
		String mCollapsedSetting;
		
		public String getTitle() {
			return mTitle;
		}
		public boolean hasMenu() {
			return mHasMenu;
		}
		
		public boolean isCollapsible() {
			return mCollapsible;
		}
		
		public boolean isCollapsed() {
			return mCollapsed;
		}
		/**
		 * Writes through to the parent's title cache when titled, and to prefs when both prefs and
		 * a setting key were given.
		 */
		public void setCollapsed(boolean value) {
			mCollapsed = value;
			
			if (mTitle != null) {
				mParent.mCollapsedCache.put(mTitle.hashCode(), value);
			}
			
			if (mPrefs != null && mCollapsedSetting != null) {
				mPrefs.setBoolean(mCollapsedSetting, mCollapsed);
			}
		}
		
		/**
		 * Order of precedence: a non-collapsible group is always expanded; otherwise the stored
		 * pref is used when prefs and key are given, else the title cache, else the app default,
		 * where appGroupsDefault 1 means collapsed. A collapsible group reads parent.mCtx, so it
		 * needs a parent.
		 */
		public GroupedListGroup(GroupedListAdapter parent, String title, Object cookie, boolean hasMenu, boolean collapsible,
				TreeGroupPrefs prefs, String collapsedSetting) {
			mTitle = title;
			mHasMenu = hasMenu;
			mCollapsible = collapsible;
			mCookie = cookie;
			mParent = parent;
			mPrefs = prefs;
			mCollapsedSetting = collapsedSetting;

			if (mCollapsible) {
				mCollapsed = Prefs.getInstance(parent.mCtx).getInt("appGroupsDefault") == 1;
			} else {
				mCollapsed = false;
			}
			
			if (mCollapsible && mPrefs != null && mCollapsedSetting != null) {
				mCollapsed = mPrefs.getBoolean(mCollapsedSetting);
			} else if (title != null && mCollapsible && mParent != null) {
				mCollapsed = mParent.mCollapsedCache.get(title.hashCode(), mCollapsed);
			}
		}
		
		/**
		 * newPosition is an index in the list before removal: [a,b,c,d] move(0,3) gives [b,c,a,d],
		 * and move(3,0) gives [d,a,b,c].
		 */
		public void move(int oldPosition, int newPosition) {
			if (oldPosition == newPosition) {
				return;
			}
			
			GroupedListItem v = get(oldPosition);
			remove(oldPosition);
			if (newPosition <= oldPosition) {
				add(newPosition, v);
			} else {
				add(newPosition - 1, v);
			}
		}
	}

	///////////////////////////////////////////
	public static class GroupedListItem {
		public int mIcon;
		public CharSequence mTitle;
		public Object mCookie;
		public int mIconColor; //0 means no color filter
		/**
		 * Returns this so it can be chained after the constructor.
		 */
		public GroupedListItem setIndentLevel(int value) {
			mIndentLevel = value;
			return this;
		}
		
		public int mIndentLevel;
		/**
		 * When set, this takes precedence over mIcon in ItemView.setItem.
		 */
		public Drawable mDrawable;
		
		public GroupedListItem(int icon, CharSequence title, int iconColor, Object cookie) {
			mIcon = icon;
			mTitle = title;
			mCookie = cookie;
			mIconColor = iconColor;
			mIndentLevel = 0;
			mDrawable = null;
		}
		
		public GroupedListItem(int icon, CharSequence title, Object cookie) {
			this(icon, title, 0, cookie);
		}
	}

	///////////////////////////////////////////
	public interface ItemViewInterface {
		public GroupedListItem getItem();
		public void setItem(GroupedListItem value);
		public boolean isInMenuTrigger(int x, int y);
		public Point getLastCoordinates();
	}
	
	//////////////////////////////////////////
	public static interface CustomFieldInitializer {
		public boolean isTypeOf(GroupedListItem item);
		public View createView();
		public void configureView(View view, GroupedListItem item, int position);
	}

	///////////////////////////////////////////
	public class ItemView extends BaseItemView implements ItemViewInterface {
		
		public GroupedListItem mItem;
		Point mLastCoordinates;
		
		@Override
		public GroupedListItem getItem() {
			return mItem;
		}
		@Override
		public Point getLastCoordinates() {
			return mLastCoordinates;
		}
		
		public ItemView(Context context) {
			// An inner class, so it uses the adapter's list view and scaled item font size.
			super(context, GroupedListAdapter.this.mListView, true, GroupedListAdapter.this.ITEM_FONT_SIZE, 0, false);

			int textColor = mTheme.getColor(ThemePrefs.COLOR_TEXT);
			mLastCoordinates = new Point(0, 0);
			mLeft.setTextColor(textColor);
			mRight.setTextColor(textColor);
			setBackgroundColor(0);
		}
		
		public void setMarked(boolean value) {
			setBackgroundColor(value ? mTheme.getColor(ThemePrefs.COLOR_MARKED) : 0);
		}

		@Override
		public boolean isInMenuTrigger(int x, int y) {
			// Default item rows never open a menu from a tap.
			return false;
		}

		/**
		 * Every branch resets the left drawable, because the view may be a recycled row: mDrawable
		 * first, then the mIcon resource, else none.
		 */
		@Override
		public void setItem(GroupedListItem value) {
			mItem = value;
			if (mItem.mDrawable != null) {
				mLeft.setCompoundDrawablesWithIntrinsicBounds(mItem.mDrawable, null, null, null);
			} else if (mItem.mIcon != 0) {
				
				// A new icon is built on each bind, with the same shrink-only scale as in the
				// constructor.
				ItemIconDrawable iconDrawable = new ItemIconDrawable(getContext(), ITEM_FONT_SIZE < ITEM_FONT_SIZE_DEFAULT ? ITEM_FONT_SIZE / ITEM_FONT_SIZE_DEFAULT : 1);  

				iconDrawable.setIcon(mItem.mIcon);
				if (mItem.mIconColor == 0) {
					iconDrawable.setColorFilter(null);
				} else {
					iconDrawable.setColorFilter(mItem.mIconColor, PorterDuff.Mode.SRC_IN);
				}
				mLeft.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
			} else {
				mLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			
			mLeft.setText(mItem.mTitle);
			setLeftIndent(mItem.mIndentLevel);
		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Stores the coordinates of each intercepted event before normal handling goes on.
			mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
			return super.onInterceptTouchEvent(ev);
		}
	}
	
	///////////////////////////////////////////
	public class HeaderView extends BaseItemView implements HeaderViewInterface {
		protected GroupedListGroup mGroup;
		Point mLastCoordinates;
		protected int mLineStroke;
		protected Paint mLinePaint;
		
		protected SpannableStringBuilder mTextBuilder;
		
		@Override
		public GroupedListGroup getGroup() {
			return mGroup;
		}
		@Override
		public Point getLastCoordinates() {
			return mLastCoordinates;
		}
		
		public HeaderView(Context context) {
			super(context, GroupedListAdapter.this.mListView, true, GroupedListAdapter.this.HEADER_FONT_SIZE, 0, false);
			
			mLeft.setTextColor(mTheme.getColor(ThemePrefs.COLOR_ICONS));
			mRight.setTextColor(mTheme.getColor(ThemePrefs.COLOR_ICONS));
			setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER));
			mLineStroke = 1;
			mLinePaint = new Paint();
			mLinePaint.setColor(mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
			mLinePaint.setStrokeWidth(mLineStroke);
			mLinePaint.setStyle(Paint.Style.STROKE);
			mTextBuilder = new SpannableStringBuilder();
			
			mRight.setPadding(0, mPadding / 2, 0, mPadding / 2);
		}
		@Override
		public void setGroup(GroupedListGroup group) {
			mGroup = group;
			TextView target = mLeft;
			// Only exactly two tab-separated parts split: "Apps\tRecent" with 4 items and counts
			// on shows "Apps" and "Recent (4)" at 90% size. "A\tB\tC", or "Apps\t" (split drops
			// trailing empties), shows the whole title on the left. A null title cannot reach
			// here, because only titled groups produce header rows.
			if (group.mTitle.contains("\t") && group.mTitle.split("\t").length == 2) {
				String[] strings = group.mTitle.split("\t");
				if (strings.length == 2) {
					mLeft.setText(strings[0]);
					if (GroupedListAdapter.this.mPrefs.getBoolean("appShowGroupCount")) {
						mRight.setText(strings[1] + " (" + group.size() + ")");
					} else {
						mRight.setText(strings[1]);
					}
					target = mRight;
					mLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize * 0.9f);
					mRight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize * 0.9f);
				}
			} else {
				mLeft.setText(group.mTitle);
				if (GroupedListAdapter.this.mPrefs.getBoolean("appShowGroupCount")) {
					mRight.setText("(" + group.size() + ")");
				} else {
					mRight.setText("");
				}
				mLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
				mRight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
			}
			// The right end padding is dropped when a menu icon sits there.
			mRight.setPadding(mRight.getPaddingLeft(), mRight.getPaddingTop(), group.hasMenu() ? 0 : mPadding, mRight.getPaddingBottom());
			mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			// A collapsed group shows the expand icon at the start; the menu icon goes at the end
			// of whichever view holds the last text.
			if (mGroup.isCollapsible()) {
				mLeft.setCompoundDrawablesWithIntrinsicBounds(
						mGroup.isCollapsed() ? mExpandDrawable : mCollapseDrawable
						, null
						, (target == mLeft && group.hasMenu()) ? mMenuDrawable : null
						, null);
				if (target == mRight) {
					target.setCompoundDrawablesWithIntrinsicBounds(
							null
							, null
							, group.hasMenu() ? mMenuDrawable : null
							, null);
				}
			} else {
				mLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				target.setCompoundDrawablesWithIntrinsicBounds(
						null
						, null
						, group.hasMenu() ? mMenuDrawable : null
						, null);
			}
		}
		@Override
		public boolean isInShowTrigger(int x, int y) {
			// Hit area is the left two thirds of mLeft: a width of 300 pulls its right edge in by
			// 100.
			boolean res = false;
			
			if (mGroup.isCollapsible()) {
				Rect hitRect = new Rect();
				mLeft.getHitRect(hitRect);
				hitRect.right = hitRect.right - hitRect.width() / 3;
				
				res = hitRect.contains(x, y);
			}
			
			return res;
		}

		@Override
		public boolean isInMenuTrigger(int x, int y) {
			// Hit area is a square at the right end of mLeft, as wide as mLeft is tall.
			boolean res = false;
			
			if (mGroup.hasMenu()) {
				Rect hitRect = new Rect();
				mLeft.getHitRect(hitRect);
				hitRect.left = hitRect.right - hitRect.height();
				
				res = hitRect.contains(x, y);
			}
			return res;
		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
			return super.onInterceptTouchEvent(ev);			
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Separator lines are drawn before the text; the bottom one is raised by the stroke
			// width so it stays inside the view.
			int w = getMeasuredWidth(); 
			int h = getMeasuredHeight(); 
			canvas.drawLine(0, 0, w, 0, mLinePaint); 
			canvas.drawLine(0, h - mLineStroke, w, h - mLineStroke, mLinePaint); 
			
			super.onDraw(canvas);
		}
	}
	
	/**
	 * Centered label row for an expanded empty group; horizontal padding is 20 passed through
	 * Utils.scale, and vertical padding is half of that.
	 */
	public class EmptyGroupView extends TextView {
		public GroupedListGroup getGroup() {
			return mGroup;
		}

		GroupedListGroup mGroup;
		
		public EmptyGroupView(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			int padding = Utils.scale(context, 20);
			setPadding(padding, padding / 2, padding, padding / 2);
			
		}
		
		public void setGroup(GroupedListGroup group) {
			mGroup = group;
			// The label is taken as a string resource id.
			setText(getEmptyGroupLabel(mGroup));
		}
	}
}
