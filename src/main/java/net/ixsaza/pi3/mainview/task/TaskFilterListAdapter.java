/*
 * Builds the task-filter side list: fixed groups of built-in filters, plus folder, context, tag
 * and smart-group entries read from the content provider, with every item carrying a TaskFilter as
 * its cookie. reloadData posts a FilterLoadRequest to the model loader, and its processRequest
 * does the loading. It builds the groups, posts them to the client handler to replace mGroups,
 * then counts tasks per filter into badge maps that each item view draws at its right edge. The
 * loading code writes the badge maps and onDraw reads them, and both sides lock on the adapter
 * instance. An event of type 128 starts a reload, and getView marks whichever item matches
 * mActiveFilter.
 */
package net.ixsaza.pi3.mainview.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ImageSpan;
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
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.TreeGroupPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;

public class TaskFilterListAdapter extends GroupedListAdapter implements CalendarController.EventHandler
{
	/**
	 * Tags set on the four provider-backed groups in processRequest; getEmptyGroupLabel matches
	 * them to pick the message shown when a group has no items.
	 */
	public static final int FOLDERS_GROUP_TAG = 101;
	public static final int CONTEXTS_GROUP_TAG = 102;
	public static final int TAGS_GROUP_TAG = 103;
	public static final int SG_GROUP_TAG = 104;
	
	/**
	 * Badge maps keyed by the id in a TaskFilter's details (folder, context, tag or smart-group
	 * row id). FilterLoadRequest and addGroupedBadge fill them, and onDraw reads them, always
	 * under a lock on this adapter.
	 */
	HashMap<Long, Drawable> mFolderBadges = new HashMap<Long, Drawable>();
	HashMap<Long, Drawable> mContextBadges = new HashMap<Long, Drawable>();
	HashMap<Long, Drawable> mTagBadges = new HashMap<Long, Drawable>();
	HashMap<Long, Drawable> mSgBadges = new HashMap<Long, Drawable>();
	/**
	 * Badges for built-in filters, keyed by filter type; onDraw uses this map when a filter's
	 * details are 0.
	 */
	SparseArray<Drawable> mOtherBadges = new SparseArray<Drawable>();
	/**
	 * Text scale handed to each BadgeDrawable, relative to a font size of 20; for example,
	 * ITEM_FONT_SIZE 16 gives 0.8.
	 */
	float mScale;

	MainActivity mParent;
	ModelTask.TaskFilter mActiveFilter;
	
	/**
	 * Account-type icons drawn after folder and context titles as ImageSpans, all set to half
	 * opacity (alpha 128 of 255).
	 */
	Drawable mPIDrawable;
	Drawable mToodledoDrawable;
	Drawable mGTaskDrawable;
	Drawable mExTaskDrawable;
	

	/**
	 * The icon size is 1.25 times the scaled item font size, so a scaled font of 20 px gives 25 px
	 * icons. reloadData runs last, so the list is filled asynchronously and mGroups stays empty
	 * until the first load posts its groups.
	 */
	public TaskFilterListAdapter(MainActivity parent)
	{
		super(parent, null, "fontTaskP");
		mParent = parent;
		CalendarController.getInstance(parent).registerEventHandler(7, this);
		
		int sz = (int)(1.25F * Utils.scale(parent, ITEM_FONT_SIZE));
		mScale = ITEM_FONT_SIZE / 20.0F;
		mPIDrawable = Utils.loadAndResize(parent, R.drawable.icon_pi_online, sz);
		mPIDrawable.setAlpha(128);
		mToodledoDrawable = Utils.loadAndResize(parent, R.drawable.icon_toodledo, sz);
		mToodledoDrawable.setAlpha(128);
		mGTaskDrawable = Utils.loadAndResize(parent, R.drawable.icon_gtask, sz);
		mGTaskDrawable.setAlpha(128);
		mExTaskDrawable = Utils.loadAndResize(parent, R.drawable.icon_exchange, sz);
		mExTaskDrawable.setAlpha(128);
		reloadData();
	}

	
	@Override
	protected void showMenu(View item, GroupedListGroup group, int x, int y)
	{
		// Only group headers whose cookie is a TaskFilter get a menu, and its type picks a
		// new/edit command pair. Any other type leaves labels empty, so the size check below shows
		// nothing.
		if(group.mCookie instanceof ModelTask.TaskFilter)
		{
			ModelTask.TaskFilter filter = (ModelTask.TaskFilter)group.mCookie;
			ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
			ArrayList<Integer> commands = new ArrayList<Integer>();
			Context ctx = mCtx;
			
			if(filter.getType() == ModelTask.TaskFilter.FILTER_FOLDER)
			{
				labels.add(ctx.getString(R.string.menu_new_folder));
				commands.add(6000);
				labels.add(ctx.getString(R.string.menu_edit_folders));
				commands.add(6001);
			}
			else if(filter.getType() == ModelTask.TaskFilter.FILTER_CONTEXT)
			{
				labels.add(ctx.getString(R.string.menu_new_context));
				commands.add(6004);
				labels.add(ctx.getString(R.string.menu_edit_contexts));
				commands.add(6005);
			}
			else if(filter.getType() == ModelTask.TaskFilter.FILTER_TAG)
			{
				labels.add(ctx.getString(R.string.menu_new_tag));
				commands.add(6002);
				labels.add(ctx.getString(R.string.menu_edit_tags));
				commands.add(6003);
			}
			else if(filter.getType() == ModelTask.TaskFilter.FILTER_SG)
			{
				labels.add(ctx.getString(R.string.menu_new_sg));
				commands.add(6008);
				labels.add(ctx.getString(R.string.menu_edit_sgs));
				commands.add(6009);
			}
		
			if(labels.size() != 0)
			{
				// The touch point arrives in the item's coordinates and is translated into the
				// popup wrapper's coordinates before the menu opens. The chosen command ids are
				// delivered to mParent.
				Point p = new Point(x, y);
				Utils.translateCoordinates(p, item, mParent.getPopupWrapper());
				PopupEngine.showPopupMenu(mParent.getPopupWrapper(), Utils.toArrayCS(labels), Utils.toArrayInt(commands), p, PopupEngine.MenuDirection.UP_LEFT, mParent);
			}
		}
	}


	/**
	 * Rather than calling the loader directly, this posts the request through the parent's
	 * handler; the loader later calls FilterLoadRequest.processRequest.
	 */
	public void reloadData()
	{
		mParent.mHandler.post(new Runnable(){
			@Override
			public void run() {
				mParent.getLoader().loadCustomRequest(new FilterLoadRequest());
			}
		});
	}
	
	
	
	
	
	
	public ModelTask.TaskFilter getActiveFilter()
	{
		return mActiveFilter;
	}
	
	/**
	 * notifyDataSetChanged makes getView run again, so the marked state moves to the new filter.
	 */
	public void setActiveFilter(ModelTask.TaskFilter filter)
	{
		mActiveFilter = filter;
		notifyDataSetChanged();
	}
	
	
	@Override
	protected int getEmptyGroupLabel(GroupedListGroup group)
	{
		// The two fixed groups have no tag, so they fall through to 0.
		return
			(group.getTag() == FOLDERS_GROUP_TAG) ? R.string.label_no_folders_configured :
			(group.getTag() == CONTEXTS_GROUP_TAG) ? R.string.label_no_contexts_configured :
			(group.getTag() == TAGS_GROUP_TAG) ? R.string.label_no_tags_configured :
			(group.getTag() == SG_GROUP_TAG) ? R.string.label_no_smart_groups_configured : 0;
	}
	
	/**
	 * Without an active filter this falls back to the first position.
	 */
	public int getActivePosition()
	{
		// find menu item
		return (mActiveFilter != null) ? getFilterPosition(mActiveFilter) : 0;
	}
	
	public int getFilterPosition(ModelTask.TaskFilter filter)
	{
		// find menu item
		return getPositionByCookie(1, filter);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = super.getView(position, convertView, parent);
		
		if(v instanceof ItemView)
		{
			ItemView iv = (ItemView)v;
			// The mark is recomputed on every call because convertView may be a recycled view that
			// still shows another item's mark.
			iv.setMarked((mActiveFilter != null) && mActiveFilter.equals(((ItemView)v).getItem().mCookie));
		}
		return v;
	}

	
	@Override
	protected View createItemView()
	{
		return new ItemView(mListView.getContext())
		{
			@Override
			protected void onDraw(Canvas canvas)
			{
				super.onDraw(canvas);
				
				// Every item built in processRequest has a TaskFilter cookie, so this cast holds
				// for all rows.
				ModelTask.TaskFilter filter = (ModelTask.TaskFilter) getItem().mCookie;
				Drawable badge = null;
				
				// The badge maps are replaced while loading runs, so reads share the adapter lock
				// with those writes.
				synchronized(TaskFilterListAdapter.this)
				{
				// Details of 0 mean a built-in filter, looked up by type. A non-zero value is a
				// row id, looked up in the map for that filter type.
				if(filter.getDetails() != 0)
				{
					if(filter.getType() == ModelTask.TaskFilter.FILTER_FOLDER)
					{
						badge = mFolderBadges.get(filter.getDetails());
					}
					else if(filter.getType() == ModelTask.TaskFilter.FILTER_CONTEXT)
					{
						badge = mContextBadges.get(filter.getDetails());
					}
					else if(filter.getType() == ModelTask.TaskFilter.FILTER_TAG)
					{
						badge = mTagBadges.get(filter.getDetails());
					}
					else if(filter.getType() == ModelTask.TaskFilter.FILTER_SG)
					{
						badge = mSgBadges.get(filter.getDetails());
					}
				}
				else
				{
					badge = mOtherBadges.get(filter.getType());
				}
				}
				
				if(badge != null)
				{
					int w = getMeasuredWidth();
					int h = getMeasuredHeight();
					int dh = badge.getIntrinsicHeight();
					// The badge sits at the right edge, centred vertically. For example, a 100x40
					// view with a 30x20 badge gives bounds (70, 10, 100, 30).
					badge.setBounds(w - badge.getIntrinsicWidth(), (h- dh)/2, w, (h + dh)/2);
					badge.draw(canvas);
				}
			}
		};
	}

	
	
	
	/**
	 * Loads every filter group and the badge counts in one pass. The loader calls processRequest,
	 * which sends its results to the UI through client.mHandler.
	 */
	public class FilterLoadRequest implements ModelLoader.LoadRequest
	{
		public FilterLoadRequest()
		{
		}
		
		@Override
		public void processRequest(ModelLoader client)
		{
			Cursor c;
			final Context ctx = mCtx;
			ContentResolver cr = ctx.getContentResolver();
			TreeGroupPrefs pgp = TreeGroupPrefs.getInstance(ctx);
			ThemePrefs theme = ThemePrefs.getInstance(ctx);
			int backgroundColor = theme.getColor(ThemePrefs.COLOR_BG_MAIN);
			int textColor = theme.getColor(ThemePrefs.COLOR_TEXT);
			
			// The main and "groups" sections are built with no cookie, so showMenu ignores their
			// headers. Each group keeps its collapsed state in TreeGroupPrefs under its own key.
			final GroupedListGroup mainGroup = new GroupedListGroup(TaskFilterListAdapter.this, null, null, false, false, pgp, "appTaskFilterCollapsedMain");
			mainGroup.add(new GroupedListItem(R.drawable.icon_inbox, ctx.getString(R.string.label_filter_inbox), textColor, new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_INBOX)));
			mainGroup.add(new GroupedListItem(R.drawable.icon_starred, ctx.getString(R.string.label_filter_starred), new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_STARRED)));
			mainGroup.add(new GroupedListItem(R.drawable.icon_action_next_action, ctx.getString(R.string.label_filter_next_action), textColor, new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_NEXT_ACTION)));
			
			final GroupedListGroup groupsGroup = new GroupedListGroup(TaskFilterListAdapter.this, ctx.getString(R.string.label_filter_groups), null, false, false, pgp, "appTaskFilterCollapsedGroups");
			groupsGroup.add(new GroupedListItem(R.drawable.icon_all_active, ctx.getString(R.string.label_filter_all_active), textColor, new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_ALL_ACTIVE)));
			groupsGroup.add(new GroupedListItem(R.drawable.icon_in_progress, ctx.getString(R.string.label_filter_in_progress), textColor, new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_IN_PROGRESS)));
			groupsGroup.add(new GroupedListItem(R.drawable.icon_overdue, ctx.getString(R.string.label_filter_overdue), new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_OVERDUE)));
			groupsGroup.add(new GroupedListItem(R.drawable.icon_today_tomorrow, ctx.getString(R.string.label_filter_today_tomorrow), textColor, new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_TODAY_TOMORROW)));
			groupsGroup.add(new GroupedListItem(R.drawable.icon_undated, ctx.getString(R.string.label_filter_undated), textColor, new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_UNDATED)));
			groupsGroup.add(new GroupedListItem(R.drawable.icon_notes, ctx.getString(R.string.label_filter_notes), textColor, new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_NOTES)));
			groupsGroup.add(new GroupedListItem(R.drawable.icon_completed_today, ctx.getString(R.string.label_filter_completed_today), textColor, new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_COMPLETED_TODAY)));
			groupsGroup.add(new GroupedListItem(R.drawable.icon_completed, ctx.getString(R.string.label_filter_completed), textColor, new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_COMPLETED)));
			
			// One builder is reused for every folder and context row and cleared each time,
			// including its spans. Each item gets its own SpannedString copy, so later rows don't
			// change earlier ones.
			SpannableStringBuilder sb = new SpannableStringBuilder();
			final GroupedListGroup foldersGroup = new GroupedListGroup(TaskFilterListAdapter.this, ctx.getString(R.string.label_filter_folders), new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_FOLDER), true, true, pgp, "appTaskFilterCollapsedFolders");
			foldersGroup.setTag(FOLDERS_GROUP_TAG);
			// Only folders whose task calendar is visible are listed, sorted without regard to
			// case.
			c = cr.query(PIContract.PIFolders.CONTENT_URI, new String[]{"_id",
					"folder_title", "account_type"},
					"taskCalendarId IN (SELECT _id FROM calendars WHERE visible=1)", null,
					"folder_title COLLATE NOCASE");
			if (c != null)
			{
				if (c.moveToFirst())
				{
					do
					{
						sb.clear();
						sb.clearSpans();
					 	sb.append(c.getString(1));
					 	
					 	// A null account type shows no icon. Otherwise two spaces are appended and
					 	// the icon span covers the last one; for example, "Work" becomes "Work  "
					 	// with the span at [5,6). Types outside 1–4 keep the spaces with no icon.
					 	if(!c.isNull(2))
					 	{
					 		sb.append("  ");
					 	
					 		switch(c.getInt(2))
					 		{
					 		case 1:
					 			sb.setSpan(new ImageSpan(mPIDrawable, ImageSpan.ALIGN_BOTTOM), sb.length() - 1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					 			break;
					 			
					 		case 2:
					 			sb.setSpan(new ImageSpan(mToodledoDrawable, ImageSpan.ALIGN_BOTTOM), sb.length() - 1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					 			break;

					 		case 3:
					 			sb.setSpan(new ImageSpan(mGTaskDrawable, ImageSpan.ALIGN_BOTTOM), sb.length() - 1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					 			break;

					 		case 4:
					 			sb.setSpan(new ImageSpan(mExTaskDrawable, ImageSpan.ALIGN_BOTTOM), sb.length() - 1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					 			break;
					 		}
					 	}
						 	
						foldersGroup.add(new GroupedListItem(R.drawable.icon_folder, new SpannedString(sb), textColor, new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_FOLDER, c.getLong(0))));
					}
					while (c.moveToNext());
				}
				c.close();
			}
	
			final GroupedListGroup contextsGroup = new GroupedListGroup(TaskFilterListAdapter.this, ctx.getString(R.string.label_filter_contexts), new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_CONTEXT), true, true, pgp, "appTaskFilterCollapsedContexts");
			contextsGroup.setTag(CONTEXTS_GROUP_TAG);
			c = cr.query(PIContract.PIContexts.CONTENT_URI, new String[]{"_id",
					"context_title", "account_type",
					"context_icon"},
					"taskCalendarId IN (SELECT _id FROM calendars WHERE visible=1)", null,
					"context_title COLLATE NOCASE");
			if (c != null)
			{
				if (c.moveToFirst())
				{
					do
					{
						sb.clear();
						sb.clearSpans();
					 	// The context's icon value goes through emojiToString and is placed before
					 	// the title. Only account types 1 and 2 get an icon here.
					 	sb.append(UtilsText.emojiToString(c.getString(3)));
					 	sb.append(c.getString(1));
					 	if(!c.isNull(2))
					 	{
					 		sb.append("  ");
					 	
					 		switch(c.getInt(2))
					 		{
					 		case 1:
					 			sb.setSpan(new ImageSpan(mPIDrawable, ImageSpan.ALIGN_BOTTOM), sb.length() - 1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					 			break;
					 			
					 		case 2:
					 			sb.setSpan(new ImageSpan(mToodledoDrawable, ImageSpan.ALIGN_BOTTOM), sb.length() - 1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					 			break;
					 		}
					 	}

						contextsGroup.add(new GroupedListItem(R.drawable.icon_context, new SpannedString(sb), textColor, new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_CONTEXT, c.getLong(0))));
					}
					while (c.moveToNext());
				}
				c.close();
			}
			
			final GroupedListGroup tagsGroup = new GroupedListGroup(TaskFilterListAdapter.this, ctx.getString(R.string.label_filter_tags), new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_TAG), true, true, pgp, "appTaskFilterCollapsedTags");
			tagsGroup.setTag(TAGS_GROUP_TAG);
			c = cr.query(PIContract.PITags.CONTENT_URI, new String[]
			{ "_id", "tag_title", "tag_color", "tag_icon" },
					null, null, "tag_title COLLATE NOCASE");
			if (c != null)
			{
				if (c.moveToFirst())
				{
					do
					{
						// Tags use a plain string title, and the tag's own colour tints the item
						// icon.
						GroupedListItem t = new GroupedListItem(R.drawable.icon_tag, UtilsText.emojiToString(c.getString(3)) + c.getString(1), new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_TAG, c.getLong(0)));
						int tagColor = c.getInt(2);
						// A tag colour equal to the background would be invisible, so it is
						// swapped for a contrast colour. Pure black or white results are softened
						// to 0xFFEEEEEE or 0xFF222222.
						if(tagColor == backgroundColor)
						{
							tagColor = Utils.getContrastColor(tagColor);
							if(tagColor == 0xFF000000)
							{
								tagColor = 0xFFEEEEEE;
							}
							else if(tagColor == 0xFFFFFFFF)
							{
								tagColor = 0xFF222222;
							}
						}
						t.mIconColor = tagColor;
						tagsGroup.add(t);
					}
					while (c.moveToNext());
				}
				c.close();
			}
	
			final GroupedListGroup sgGroup = new GroupedListGroup(TaskFilterListAdapter.this, ctx.getString(R.string.label_filter_smart_groups), new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_SG), true, true, pgp, "appTaskFilterCollapsedSmartGroups");
			sgGroup.setTag(SG_GROUP_TAG);
			c = cr.query(PIContract.PISmartGroups.CONTENT_URI, new String[]
			{ "_id", "title", "predicate_parsed" }, null, null, "title COLLATE NOCASE");
			if (c != null)
			{
				if (c.moveToFirst())
				{
					do
					{
						// The parsed predicate is kept as extras; the badge pass below uses it as
						// the WHERE clause for this smart group's count.
						ModelTask.TaskFilter f = new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_SG, c.getLong(0));
						f.setExtras(c.getString(2));
						sgGroup.add(new GroupedListItem(R.drawable.icon_sg, c.getString(1), textColor, f));
					}
					while (c.moveToNext());
				}
				c.close();
			}
	
			// schedule update to UI
			client.mHandler.post(new Runnable()
			{
				public void run()
				{
					// firstTime is true only when no groups were shown yet, and only then does the
					// list scroll to the active filter.
					boolean firstTime = (mGroups.size() == 0);
					
					mGroups.clear();
					
					mGroups.add(mainGroup);
					mGroups.add(foldersGroup);
					mGroups.add(contextsGroup);
					mGroups.add(tagsGroup);
					mGroups.add(groupsGroup);
					mGroups.add(sgGroup);
					notifyDataSetChanged();
					
					final int pos = getActivePosition();
					if(mListView != null)
					{
						if(firstTime)
						{
							// Posting to the list view waits until after the new layout, so the
							// visible range reflects the new data. It selects pos when pos is
							// before the first visible row or at or after the last visible one.
							mListView.post(new Runnable()
							{
								public void run()
								{
									if(mListView.getFirstVisiblePosition() > pos || mListView.getLastVisiblePosition() <= pos)
									{
										mListView.setSelection(pos);
									}
								}
							});
						}
					}
				}
			});


			// These are the same types as the items in the main and "groups" sections; each gets
			// one count(*) query.
			int[] mainFilters =
			{
					ModelTask.TaskFilter.FILTER_INBOX,
					ModelTask.TaskFilter.FILTER_STARRED,
					ModelTask.TaskFilter.FILTER_NEXT_ACTION,
					ModelTask.TaskFilter.FILTER_ALL_ACTIVE,
					ModelTask.TaskFilter.FILTER_IN_PROGRESS,
					ModelTask.TaskFilter.FILTER_OVERDUE,
					ModelTask.TaskFilter.FILTER_TODAY_TOMORROW,
					ModelTask.TaskFilter.FILTER_UNDATED,
					ModelTask.TaskFilter.FILTER_NOTES,
					ModelTask.TaskFilter.FILTER_COMPLETED_TODAY,
					ModelTask.TaskFilter.FILTER_COMPLETED};
			for(int type : mainFilters)
			{
				c = cr.query(PIContract.PITasks.CONTENT_URI, new String[]{"count(*)"},
						"(" + ModelTask.TaskFilter.getFilterSelection(ctx, type, 0L, null) + ") AND visible=1", null, null);
				if(c != null)
				{
					if(c.moveToFirst())
					{
						String n = c.getString(0);
						
						// The count is read as text, and a count has no leading zeros, so a first
						// character of '0' means zero. The badge is then removed instead of
						// showing 0.
						if(n.charAt(0) != '0')
						{
							BadgeDrawable bd = new BadgeDrawable(ctx, n, mScale, true);	
							synchronized(TaskFilterListAdapter.this) { mOtherBadges.put(type, bd); }
						}
						else
						{
							synchronized(TaskFilterListAdapter.this) { mOtherBadges.delete(type); }
						}
					}
					c.close();
				}
			}

			
			//
			//	add stats grouped by folder, context and tag
			//
			
			addGroupedBadge(cr, mFolderBadges, PIContract.PITasks.STATS_FOLDERS_URI, "statsFolderId");
			addGroupedBadge(cr, mContextBadges, PIContract.PITasks.STATS_CONTEXTS_URI, "statsContextId");
			addGroupedBadge(cr, mTagBadges, PIContract.PITasks.STATS_TAGS_URI, "statsTagId");

			// This iterates the same sgGroup object already posted to the UI, reading only the
			// cookies.
			for(GroupedListItem item : sgGroup)
			{
				ModelTask.TaskFilter filter = (ModelTask.TaskFilter)item.mCookie;
				
				c = cr.query(PIContract.PITasks.CONTENT_URI, new String[]{"count(*)"},
						"(" + filter.getExtras().replace("%JD_TODAY%", (UtilsDate.getTodayJulianDay() + "")) + ") AND visible=1", null, null);
				if(c != null)
				{
					if(c.moveToFirst())
					{
						String n = c.getString(0);
						
						if(n.charAt(0) != '0')
						{
							BadgeDrawable bd = new BadgeDrawable(ctx, n, mScale, true);	
							synchronized(TaskFilterListAdapter.this) { mSgBadges.put(filter.getDetails(), bd); }
						}
						else
						{
							synchronized(TaskFilterListAdapter.this) { mSgBadges.remove(filter.getDetails()); }
						}
					}
					c.close();
				}
			}

			
			
			//
			//	schedule UI update
			//
			
			client.mHandler.post(new Runnable()
			{
				public void run()
				{
					notifyDataSetChanged();
				}
			});
		}
		
		@Override
		public void skipRequest(ModelLoader client)
		{
		}
	}
	
	/**
	 * Reads (id, count) rows from a stats URI, skipping id 0. For each row it stores a new badge
	 * under the id, or removes the entry when the count is zero. Writes lock on this adapter, as
	 * onDraw does.
	 */
	private void addGroupedBadge(ContentResolver cr, HashMap<Long, Drawable> dstArray, Uri statsQueryURI, String groupCol)
	{
		Cursor c = cr.query(statsQueryURI, new String[]{groupCol, "statsCount"},
				groupCol + "!= 0", null, null);
		if(c != null)
		{
			if(c.moveToFirst())
			{
				do
				{
					Long id = c.getLong(0);
					String n = c.getString(1);
					
					if(n.charAt(0) != '0')
					{
						BadgeDrawable bd = new BadgeDrawable(mParent, n, mScale, true);
						synchronized(this) { dstArray.put(id, bd); }
					}
					else
					{
						synchronized(this) { dstArray.remove(id); }
					}
				}
				while(c.moveToNext());
			}
			c.close();
		}
	}
	

	
	@Override
	public long getSupportedEventTypes()
	{
		// Advertises event type 128 only; handleEvent reloads the list for that same value.
		return 128L;
	}
	

	@Override
	public void handleEvent(CalendarController.EventInfo event)
	{
		if(event.eventType == 128L)
		{
			reloadData();
		}
	}
	
}
