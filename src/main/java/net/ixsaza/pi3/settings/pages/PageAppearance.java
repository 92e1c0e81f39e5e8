/*
 * Builds the Appearance settings list. The constructor fills four groups of preference rows, each
 * pairing a label with an initializer bound to one preference key, then calls refresh so the list
 * redraws. Groups show in the order they are added to mGroups: general options, time format per
 * view, colour application and item styles. Every row except the event-years and group-count
 * checkboxes is chained with setNeedsRelaunch(mParent). The page has no action-bar menu, so
 * refresh hides it and itemSelected ignores every id.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Intent;
import android.util.SparseArray;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;
import net.ixsaza.pi3.settings.initializers.InitializerToggle;
import net.ixsaza.pi3.shared.UtilsText;

public class PageAppearance extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter
{
	public PageAppearance(SettingsActivity parent, SettingsPage page)
	{
		super(parent, page);

		GroupedListAdapter.GroupedListGroup		items;
		SparseArray<CharSequence>				labels;
		GroupedListAdapter.GroupedListGroup		group;
		int[]									values;

		// Unlike the later groups, this one gets null where they pass a title string.
		items	= new GroupedListAdapter.GroupedListGroup(this, null, null, false, false, null, null);
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_show_event_years), new InitializerCheckBox(mParent.getPrefs(), "eventYears")));
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_icon_alarm), new InitializerCheckBox(mParent.getPrefs(), "iconAlarm").setNeedsRelaunch(mParent)));
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_icon_recur), new InitializerCheckBox(mParent.getPrefs(), "iconRecur").setNeedsRelaunch(mParent)));
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_icon_note), new InitializerCheckBox(mParent.getPrefs(), "iconNote").setNeedsRelaunch(mParent)));
		// Two-way choice stored under "OverdueColor", labelled background or text colour; the
		// label order gives each option its place in the toggle.
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_overdue_color), new InitializerToggle(mParent.getPrefs(), "OverdueColor", new int[] { R.string.item_color_bg, R.string.item_color_text }).setNeedsRelaunch(mParent)));
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_show_group_count), new InitializerCheckBox(mParent.getPrefs(), "appShowGroupCount")));
		mGroups.add(items);
		
		// The six labels are listed in the same order as values 0 to 5, so the stored int is the
		// position of the chosen label. Reordering either array would change what existing saved
		// preferences mean, e.g. a stored 2 would stop meaning left-short.
		values	= new int[] {0, 1, 2, 3, 4, 5};
		labels	= UtilsText.getStringSparseArray(mParent, new int[] { R.string.time_pos_left_right_short,
																	R.string.time_pos_left_right_long,
																	R.string.time_pos_left_short,
																	R.string.time_pos_left_long,
																	R.string.time_pos_left_start_short,
																	R.string.time_pos_left_start_long });
		// The hour views get only three choices (none, short, long), separate from the six
		// positions that the list, month and agenda views share.
		int[]  valuesHour = new int[] { 0, 1, 2 };
		SparseArray<CharSequence> labelsHour = UtilsText.getStringSparseArray(mParent, new int[] { R.string.time_pos_hour_none,
																								 R.string.time_pos_hour_short,
																								 R.string.time_pos_hour_long });

		// All four list-type rows (1-day, multi-day, month, agenda) share the same values and
		// labels objects, and the two hour rows share the hour pair, so editing one array changes
		// every row that uses it.
		group	= new GroupedListAdapter.GroupedListGroup(this, mParent.getString(R.string.time_format), null, false, false, null, null);
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_view_1_day_list), new InitializerComboInt(mParent.getPrefs(), "timePos1Day", values, labels).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_view_1_day_hour), new InitializerComboInt(mParent.getPrefs(), "timePos1DayHour", valuesHour, labelsHour).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_view_multi_day_list_fixed), new InitializerComboInt(mParent.getPrefs(), "timePosMultiday", values, labels).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_view_multi_day_hour_fixed), new InitializerComboInt(mParent.getPrefs(), "timePosMultidayHour", valuesHour, labelsHour).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_view_month), new InitializerComboInt(mParent.getPrefs(), "timePosMonth", values, labels).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_view_agenda), new InitializerComboInt(mParent.getPrefs(), "timePosAgenda", values, labels).setNeedsRelaunch(mParent)));
		mGroups.add(group);

		// Reassigning the local values and labels does not touch the arrays already handed to the
		// time-format initializers; those rows keep the six-option set.
		values	= new int[] { 0, 1, 2 };
		labels	= UtilsText.getStringSparseArray(mParent, new int[] { R.string.item_color_bg, R.string.item_color_text, R.string.item_color_badge });

		group	= new GroupedListAdapter.GroupedListGroup(this, mParent.getString(R.string.apply_color), null, false, false, null, null);
		// Each kind of item (all-day or regular event, all-day or regular task, contact, note)
		// picks where its colour goes: 0 background, 1 text, 2 badge.
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.event_all_day_color), new InitializerComboInt(mParent.getPrefs(), "EventDayColor", values, labels).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.event_regular_color), new InitializerComboInt(mParent.getPrefs(), "EventRegColor", values, labels).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.task_all_day_color), new InitializerComboInt(mParent.getPrefs(), "TaskDayColor", values, labels).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.task_regular_color), new InitializerComboInt(mParent.getPrefs(), "TaskRegColor", values, labels).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.contact_color), new InitializerComboInt(mParent.getPrefs(), "ContactColor", values, labels).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.note_color), new InitializerComboInt(mParent.getPrefs(), "NoteColor", values, labels).setNeedsRelaunch(mParent)));
		mGroups.add(group);
		
		group	= new GroupedListAdapter.GroupedListGroup(this, mParent.getString(R.string.label_items_style), null, false, false, null, null);
		// Stored values 0 to 3 match none, transparent, italic and both, in that order.
		values	= new int[] { 0, 1, 2, 3 };
		labels	= UtilsText.getStringSparseArray(mParent, new int[] { R.string.label_none, R.string.label_style_trans, R.string.label_style_italic, R.string.label_style_both });
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_past_events), new InitializerComboInt(mParent.getPrefs(), "styleEventPast", values, labels).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_completed_tasks), new InitializerComboInt(mParent.getPrefs(), "styleTaskComp", values, labels).setNeedsRelaunch(mParent)));
		mGroups.add(group);
		// Runs after every group is added, so the first redraw already holds all four groups.
		refresh();
	}

	/**
	 * Fixed page number for this adapter; PageApplication returns 2.
	 */
	@Override public int getPage() { return 1; }

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) { }

	/**
	 * Hides any menu a previous page left in the shared action bar, then tells the list that its
	 * data changed.
	 */
	@Override public void refresh()
	{
		mParent.mActionBar.hideMenu();
		notifyDataSetChanged();
	}

	/**
	 * No menu is installed for this page, so there is nothing to handle.
	 */
	@Override public void itemSelected(int id) { }
}
