package net.ixsaza.pi3.settings.pages;

import android.content.Intent;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;
import net.ixsaza.pi3.settings.initializers.InitializerToggle;
import net.ixsaza.pi3.shared.UtilsText;

/**
 * Layout of the main screen's bars: where the action bar, the view selector and the menu button
 * sit, and which views the selector offers. The main screen reads these when it is built, so every
 * row asks for a relaunch.
 */
public class PageActionBar extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter
{
	public PageActionBar(SettingsActivity parent, SettingsPage page)
	{
		super(parent, page);

		GroupedListAdapter.GroupedListGroup	group;

		// Toggles store the label index: 0 top (AB_POS_TOP), 1 bottom (AB_POS_BOTTOM).
		group	= new GroupedListAdapter.GroupedListGroup(this, mParent.getString(R.string.label_action_bar), null, false, false, null, null);
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_position), new InitializerToggle(mParent.getPrefs(), Prefs.AB_ACTION_BAR_POS, new int[] { R.string.label_position_top, R.string.label_position_bottom }).setNeedsRelaunch(mParent)));
		mGroups.add(group);

		// The selector can also move into the menu (AB_POS_MENU), so it gets three choices.
		int[] values = new int[] { Prefs.AB_POS_TOP, Prefs.AB_POS_BOTTOM, Prefs.AB_POS_MENU };
		group	= new GroupedListAdapter.GroupedListGroup(this, mParent.getString(R.string.label_view_selector), null, false, false, null, null);
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_position), new InitializerComboInt(mParent.getPrefs(), Prefs.AB_VIEW_SELECTOR_POS, values,
				UtilsText.getStringSparseArray(mParent, values, new int[] { R.string.label_position_top, R.string.label_position_bottom, R.string.label_position_menu })).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_show_view_names), new InitializerCheckBox(mParent.getPrefs(), Prefs.AB_SHOW_VIEW_NAME).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_show_calendars), new InitializerCheckBox(mParent.getPrefs(), Prefs.AB_VIEW_CALENDAR).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_show_tasks), new InitializerCheckBox(mParent.getPrefs(), Prefs.AB_VIEW_TASKS).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_show_contacts), new InitializerCheckBox(mParent.getPrefs(), Prefs.AB_VIEW_CONTACTS).setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_show_notes), new InitializerCheckBox(mParent.getPrefs(), Prefs.AB_VIEW_NOTES).setNeedsRelaunch(mParent)));
		mGroups.add(group);

		// 0 keeps the menu button on the action bar (AB_MENU_POS_ACTION_BAR), 1 puts it on the
		// view selector (AB_MENU_POS_VIEW_SELECTOR).
		group	= new GroupedListAdapter.GroupedListGroup(this, mParent.getString(R.string.label_menu), null, false, false, null, null);
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_button_position), new InitializerToggle(mParent.getPrefs(), Prefs.AB_MENU_POS, new int[] { R.string.label_action_bar, R.string.label_view_selector }).setNeedsRelaunch(mParent)));
		mGroups.add(group);

		refresh();
	}

	@Override public int getPage() { return 12; }

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) { }

	@Override public void refresh()
	{
		mParent.mActionBar.hideMenu();
		notifyDataSetChanged();
	}

	@Override public void itemSelected(int id) { }
}
