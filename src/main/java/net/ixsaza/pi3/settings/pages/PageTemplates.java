/*
 * Shows the saved event and task templates as two groups in a settings list, each sorted by title
 * without regard to case. refresh reloads both groups from the content provider and stores each
 * row's ContentValues as the list item's cookie. The custom field initializers then pick an event
 * or task row view by which group holds the item. Rows compare their _id with the default template
 * ids in the activity's prefs to mark the default and pick the menu. Each menu action that changes
 * the default or deletes a template calls refresh again, so labels and menus match what is stored.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.AdapterView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.IconMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class PageTemplates extends SettingsListAdapter
	implements SettingsPage.SettingsPageAdapter
{
	/**
	 * getEmptyGroupLabel compares these groups by identity, and the initializers and onItemClick
	 * test membership in them, so they must stay the same objects for the adapter's life; refresh
	 * only clears and refills them.
	 */
	GroupedListGroup mEventTemplatesGroup;
	GroupedListGroup mTaskTemplatesGroup;

	public PageTemplates(SettingsActivity parent, SettingsPage page)
	{
		super(parent, page);
		
		// create groups
		mEventTemplatesGroup = new GroupedListGroup(this, mParent.getString(R.string.label_event_templates), null,
			false, false, null, null);
		mGroups.add(mEventTemplatesGroup);
		
		mTaskTemplatesGroup = new GroupedListGroup(this, mParent.getString(R.string.label_task_templates), null,
			false, false, null, null);
		mGroups.add(mTaskTemplatesGroup);
		
		// add custom field types
		mCustomFields = new CustomFieldInitializer[]
		{
			new CustomFieldInitializer()
			{
				@Override
				public boolean isTypeOf(GroupedListItem item) { return mEventTemplatesGroup.contains(item); }
				@Override
				public View createView() { return new EventTemplateView(mParent); }
				@Override
				public void configureView(View v, GroupedListItem item, int position)
					{ ((EventTemplateView)v).setTemplate((ContentValues)item.mCookie); }
			},
			new CustomFieldInitializer()
			{
				@Override
				public boolean isTypeOf(GroupedListItem item) { return mTaskTemplatesGroup.contains(item); }
				@Override
				public View createView() { return new TaskTemplateView(mParent); }
				@Override
				public void configureView(View v, GroupedListItem item, int position)
					{ ((TaskTemplateView)v).setTemplate((ContentValues)item.mCookie); }
			}
		};
		
		// Fills both groups and sets the action bar menu once the groups and field types are in
		// place.
		refresh();
	}
	
	@Override
	public int getPage() { return 7; }
	
	@Override
	protected int getEmptyGroupLabel(GroupedListGroup group)
	{
		// Any group other than the two template groups gets 0.
		if (group == mEventTemplatesGroup)
			return R.string.label_no_event_templates;
		if (group == mTaskTemplatesGroup)
			return R.string.label_no_task_templates;
		
		return 0;
	}
	
	@Override
	public void refresh()
	{
		// Labels and command ids are paired by index; 5006 and 5007 come back through
		// itemSelected.
		mParent.mActionBar.setMenu(
			new int[] { R.string.menu_new_event_template, R.string.menu_new_task_template },
			new int[] { 5006, 5007 });
		
		ContentResolver cr = mParent.getContentResolver();
		Cursor c;
		ParcelableEntityIterator i;
		ContentValues cv;
		
		// query templates
		c = cr.query(PIContract.PIEventTemplates.CONTENT_URI, new String[] { "_id", "template_title" },
			null, null, "template_title COLLATE NOCASE");
		// The group is cleared before the null check, so a failed query leaves it empty and its
		// empty label shows instead of stale rows.
		mEventTemplatesGroup.clear();
		if (c != null)
		{
			i = PIContract.PIEventTemplateEntity.newEntityIterator(c, null);
			while (i.hasNext())
			{
				cv = i.next().getEntityValues();
				// The entity values become the item cookie read by the row view and by
				// onItemClick.
				mEventTemplatesGroup.add(new GroupedListItem(0, null, cv));
			}
			i.close();
		}
		
		c = cr.query(PIContract.PITaskTemplates.CONTENT_URI, new String[] { "_id", "template_title" },
			null, null, "template_title COLLATE NOCASE");
		mTaskTemplatesGroup.clear();
		if (c != null)
		{
			i = PIContract.PITaskTemplateEntity.newEntityIterator(c, null);
			while (i.hasNext())
			{
				cv = i.next().getEntityValues();
				mTaskTemplatesGroup.add(new GroupedListItem(0, null, cv));
			}
			i.close();
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		Object item = getItem(position);
		
		// getItem can return other objects such as group headers, so both the item and its cookie
		// are type-checked before casting; clicks on anything else do nothing.
		if (item instanceof GroupedListItem &&
			((GroupedListItem)item).mCookie instanceof ContentValues)
		{
			ContentValues cv = (ContentValues)((GroupedListItem)item).mCookie;
			
			if (mEventTemplatesGroup.contains((GroupedListItem)item))
				ActionEvent.editTemplate(mParent, cv.getAsLong("_id"));
			else if (mTaskTemplatesGroup.contains((GroupedListItem)item))
				ActionTask.editTemplate(mParent, cv.getAsLong("_id"));
		}
	}
	
	public void itemSelected(int cmd)
	{
		// Commands other than 5006 and 5007 are ignored.
		switch (cmd)
		{
		case 5006:
			ActionEvent.newTemplate(mParent);
			break;
		case 5007:
			ActionTask.newTemplate(mParent);
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { }
	
	/**
	 * Row view shared by both template kinds; subclasses set mTemplate in setTemplate and choose
	 * which default-template pref key to compare against.
	 */
	private abstract class TemplateView extends IconMenuListItem
	{
		ContentValues mTemplate;
		
		public TemplateView(Context ctx)
		{
			super(ctx, PageTemplates.this.mMenuDrawable, PageTemplates.this.mParent.mContentView);
			
			// An unfocusable menu button leaves the list free to deliver the row's own item click.
			mMenu.setFocusable(false);
			
			mIcon.setImageDrawable(Utils.getColoredIcon(ctx, R.drawable.icon_template));
		}
		
		public int[] getMenuLabels(boolean isDefault)
		{
			// The three labels match getMenuCommands position for position; only the first
			// changes, offering to clear the default when this template is the default and to set
			// it otherwise.
			return isDefault ? new int[]
			{
				R.string.menu_clear_default,
				R.string.menu_edit,
				R.string.menu_delete
			}
			: new int[]
			{
				R.string.menu_set_default,
				R.string.menu_edit,
				R.string.menu_delete
			};
		}
		
		/**
		 * 5008 clears and 5000 sets the default, 7004 edits and 7005 deletes, in the same order as
		 * the labels.
		 */
		public int[] getMenuCommands(boolean isDefault)
		{
			return isDefault ? new int[]
			{
				5008,
				7004,
				7005
			}
			: new int[]
			{
				5000,
				7004,
				7005
			};
		}
	}
	
	private class EventTemplateView extends TemplateView
	{
		public EventTemplateView(Context ctx) { super(ctx); }
		
		public void setTemplate(ContentValues template)
		{
			mTemplate = template;
			
			// Example: for title "Weekly" the builder holds 6 characters; if it is the default,
			// "\n" makes its length 7, so i is 7 and the default label from offset 7 to the end is
			// drawn at 75% size.
			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append(template.getAsString("template_title"));
			
			if (mTemplate.getAsLong("_id") ==
				PageTemplates.this.mParent.getPrefs().getLong("defaultEventTemplate"))
			{
				sb.append("\n");
				
				int i = sb.length();
				sb.append(PageTemplates.this.mParent.getString(R.string.label_default));
				sb.setSpan(new RelativeSizeSpan(0.75f), i, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			
			mName.setText(sb);
		}
		
		@Override
		public int[] getMenuLabels()
		{
			// Default state is read from prefs again each time the menu is built rather than kept
			// from setTemplate.
			boolean isDefault = mTemplate.getAsLong("_id") ==
				PageTemplates.this.mParent.getPrefs().getLong("defaultEventTemplate");
			return super.getMenuLabels(isDefault);
		}
		
		@Override
		public int[] getMenuCommands()
		{
			boolean isDefault = mTemplate.getAsLong("_id") ==
				PageTemplates.this.mParent.getPrefs().getLong("defaultEventTemplate");
			return super.getMenuCommands(isDefault);
		}
		
		@Override
		public PopupEngine.MenuListener getMenuListener()
		{
			return new PopupEngine.BasicMenuListener()
			{
				@Override
				public void itemSelected(int id)
				{
					switch (id)
					{
					case 5000:
						// Storing the id and then refreshing rebinds every row, so the previous
						// default loses its label and its clear-default menu entry.
						PageTemplates.this.mParent.getPrefs().setLong("defaultEventTemplate", mTemplate.getAsLong("_id"));
						PageTemplates.this.refresh();
						break;
					case 5008:
						// Writing 0 replaces the stored id, so this row no longer matches it after
						// the refresh.
						PageTemplates.this.mParent.getPrefs().setLong("defaultEventTemplate", 0);
						PageTemplates.this.refresh();
						break;
					case 7004:
						ActionEvent.editTemplate(PageTemplates.this.mParent, mTemplate.getAsLong("_id"));
						break;
					case 7005:
						// The list reloads from the callback handed to deleteTemplate, so it
						// refreshes when that action runs the callback rather than right after
						// this call.
						ActionEvent.deleteTemplate(PageTemplates.this.mParent.mContentView, mTemplate,
							new Runnable() { public void run() { PageTemplates.this.refresh(); } });
						break;
					}
				}
			};
		}
	}
	
	/**
	 * Same as EventTemplateView but keyed on defaultTaskTemplate and routed through ActionTask.
	 */
	private class TaskTemplateView extends TemplateView
	{
		public TaskTemplateView(Context ctx) { super(ctx); }
		
		public void setTemplate(ContentValues template)
		{
			mTemplate = template;
			
			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append(template.getAsString("template_title"));
			
			if (mTemplate.getAsLong("_id") ==
				PageTemplates.this.mParent.getPrefs().getLong("defaultTaskTemplate"))
			{
				sb.append("\n");
				
				int i = sb.length();
				sb.append(PageTemplates.this.mParent.getString(R.string.label_default));
				sb.setSpan(new RelativeSizeSpan(0.75f), i, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			
			mName.setText(sb);
		}
		
		@Override
		public int[] getMenuLabels()
		{
			boolean isDefault = mTemplate.getAsLong("_id") ==
				PageTemplates.this.mParent.getPrefs().getLong("defaultTaskTemplate");
			return super.getMenuLabels(isDefault);
		}
		
		@Override
		public int[] getMenuCommands()
		{
			boolean isDefault = mTemplate.getAsLong("_id") ==
				PageTemplates.this.mParent.getPrefs().getLong("defaultTaskTemplate");
			return super.getMenuCommands(isDefault);
		}
		
		@Override
		public PopupEngine.MenuListener getMenuListener()
		{
			return new PopupEngine.BasicMenuListener()
			{
				@Override
				public void itemSelected(int id)
				{
					switch (id)
					{
					case 5000:
						PageTemplates.this.mParent.getPrefs().setLong("defaultTaskTemplate", mTemplate.getAsLong("_id"));
						PageTemplates.this.refresh();
						break;
					case 5008:
						PageTemplates.this.mParent.getPrefs().setLong("defaultTaskTemplate", 0);
						PageTemplates.this.refresh();
						break;
					case 7004:
						ActionTask.editTemplate(PageTemplates.this.mParent, mTemplate.getAsLong("_id"));
						break;
					case 7005:
						ActionTask.deleteTemplate(PageTemplates.this.mParent.mContentView, mTemplate,
							new Runnable() { public void run() { PageTemplates.this.refresh(); } });
						break;
					}
				}
			};
		}
	}
}
