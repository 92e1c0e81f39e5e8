/*
 * Builds the Application settings page: one untitled group of preference rows, a footer button
 * that resets resizable panel sizes, and an action-bar menu with a single send-log entry. The
 * constructor fills mGroups, attaches the footer to the SettingsPage, then calls refresh, which
 * installs the menu and redraws the list. Menu clicks arrive in itemSelected, which must use the
 * same id that refresh registers.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.RatioPrefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;
import net.ixsaza.pi3.settings.initializers.InitializerToggle;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;

public class PageApplication extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter
{
	public PageApplication(SettingsActivity parent, SettingsPage page) 
	{
		super(parent, page);
		
		GroupedListAdapter.GroupedListGroup	items;

		items	= new GroupedListAdapter.GroupedListGroup(this, null, null, false, false, null, null);
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.enable_logging), new InitializerCheckBox(mParent.getPrefs(), "logEnable")));
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.edit_on_tap), new InitializerCheckBox(mParent.getPrefs(), "editOnTap")));
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.show_not_empty_optional), new InitializerCheckBox(mParent.getPrefs(), "editShowNotEmptyOptional")));

		// Unlike PageAppearance, the values are passed next to the labels, so each value is paired
		// with the string at the same position, e.g. 0 with last-opened view and 7 with notes.
		int[] values	= new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
		SparseArray<CharSequence> labels = UtilsText.getStringSparseArray(mParent, values, new int[] { R.string.label_view_last_opened,
																									   R.string.label_view_1_day,
																									   R.string.label_view_7_day,
																									   R.string.label_view_month,
																									   R.string.label_view_agenda,
																									   R.string.label_view_task,
																									   R.string.label_view_contact,
																									   R.string.label_view_note });
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_default_view), new InitializerComboInt(mParent.getPrefs(), "appDefaultView", values, labels)));
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_switch_to_today), new InitializerCheckBox(mParent.getPrefs(), "appSwitchToToday")));
		// Chooses whether grouped views start with groups expanded or collapsed, in that label
		// order.
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_grouped_view_groups), new InitializerToggle(mParent.getPrefs(), "appGroupsDefault", new int[] { R.string.label_group_expanded,
																																	 							  R.string.label_group_collapsed }).setNeedsRelaunch(mParent)));
        items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_use_acal_visibility), new InitializerCheckBox(mParent.getPrefs(), "appUseACalVisibility").setNeedsRelaunch(mParent)));
        items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_dark_bg_fix), new InitializerCheckBox(mParent.getPrefs(), "appDarkBgFix").setNeedsRelaunch(mParent)));
		mGroups.add(items);
		
		// The footer is built in code: a LinearLayout holding one reset button, sized from the
		// default display width.
		Button	reset	= new Button(parent);
		LinearLayout ll		= new LinearLayout(parent);
		WindowManager wm	= (WindowManager)parent.getSystemService(Context.WINDOW_SERVICE);
		Display display		= wm.getDefaultDisplay();
		int width			= display.getWidth();

		// Pads each side by a quarter of the screen width, leaving the middle half for the button;
		// with a width of 1080, 270 pixels go on each side and 540 remain.
		ll.setPadding(width / 4, 0, width / 4, 0);
		reset.setText(R.string.button_reset_resizable_panels);
		reset.setLayoutParams(Utils.fillLineLayout());
		reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The reset runs only inside this confirmation listener, passed to the yes/no
				// dialog below.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clears the stored panel ratios, marks the activity for relaunch so the
						// new sizes take effect, then confirms with an OK dialog.
						RatioPrefs.getInstance(mParent).reset();
						mParent.setNeedsRelaunch();
						Utils.showOkDialog(mParent, R.string.title_reset_settings, R.string.message_reset_resizable_panels_done);
					}
				};
				Utils.showYesNoDialog(mParent, R.string.title_reset_settings, R.string.message_reset_resizable_panels_confirm, listener);
			}
		});
		ll.addView(reset);
		// Attached to the page rather than added as a list row, so it stays outside the groups.
		page.setFooter(ll);

		refresh();
	}

    /**
     * Fixed page number for this adapter; PageAppearance returns 1.
     */
    @Override public int getPage() { return 2; }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { }

	/**
	 * Called at the end of the constructor and on later refreshes; it replaces whatever menu the
	 * action bar shows with this page's single item.
	 */
	@Override public void refresh()
	{
		// 1502: menu id of the "send log" action
		mParent.mActionBar.setMenu(new int[] { R.string.menu_send_log }, new int[] { 1502 });
		notifyDataSetChanged();
	}

	@Override public void itemSelected(int id)
	{
		// Only id 1502, the one set in refresh, does anything; every other id falls through the
		// switch.
		switch (id) {
		case 1502:		Utils.sendLog(mParent);			break;
		}
	}
}
