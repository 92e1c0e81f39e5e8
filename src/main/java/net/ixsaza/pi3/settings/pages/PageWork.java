/*
 * Builds a settings page with one group of seven weekday checkboxes, Sunday through Saturday, each
 * bound to its own preference key ("workSunday" to "workSaturday") through InitializerCheckBox and
 * marked with setNeedsRelaunch on the parent activity. The constructor fills mGroups from the
 * inherited SettingsListAdapter and then calls refresh, which hides the action bar menu and tells
 * the list to redraw. Item selection and activity results are accepted but do nothing, because the
 * checkboxes carry all of the page's behaviour.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Intent;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;

public class PageWork extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

	public PageWork(SettingsActivity parent, SettingsPage page) {
		super(parent, page);

		// One group titled with the working-days label; the remaining arguments are left false or
		// null.
		GroupedListAdapter.GroupedListGroup group = new GroupedListAdapter.GroupedListGroup(
				this, mParent.getString(R.string.label_working_days), null,
				false, false, null, null);
		// Every item uses 0 as its first argument, and items appear in the order they are added,
		// so the week starts on Sunday.
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent
				.getString(R.string.label_weekday_sunday),
				new InitializerCheckBox(mParent.getPrefs(), "workSunday")
						.setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent
				.getString(R.string.label_weekday_monday),
				new InitializerCheckBox(mParent.getPrefs(), "workMonday")
						.setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent
				.getString(R.string.label_weekday_tuesday),
				new InitializerCheckBox(mParent.getPrefs(), "workTuesday")
						.setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent
				.getString(R.string.label_weekday_wednesday),
				new InitializerCheckBox(mParent.getPrefs(), "workWednesday")
						.setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent
				.getString(R.string.label_weekday_thursday),
				new InitializerCheckBox(mParent.getPrefs(), "workThursday")
						.setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent
				.getString(R.string.label_weekday_friday),
				new InitializerCheckBox(mParent.getPrefs(), "workFriday")
						.setNeedsRelaunch(mParent)));
		group.add(new GroupedListAdapter.GroupedListItem(0, mParent
				.getString(R.string.label_weekday_saturday),
				new InitializerCheckBox(mParent.getPrefs(), "workSaturday")
						.setNeedsRelaunch(mParent)));
		// The group is only shown once it is in mGroups, which the inherited adapter reads when it
		// draws the list.
		mGroups.add(group);

		// Called last so the first draw already sees the full group, with the action bar menu
		// hidden.
		refresh();
	}

	@Override
	public void itemSelected(int position) {
	}

	@Override
	public void refresh() {
		mParent.mActionBar.hideMenu();
		notifyDataSetChanged();
	}

	@Override
	public int getPage() {
		// Fixed page number reported to the settings framework through SettingsPageAdapter.
		return 16;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
