/*
 * Builds one untitled settings group of three checkboxes, each bound to a single
 * delete-confirmation preference key through mParent.getPrefs().
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Intent;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;

public class PageConfirmations extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    // Basic UI elements.
    //
    public PageConfirmations(SettingsActivity parent, SettingsPage menuParent) {
        super(parent, menuParent);

        // Group:  Confirmations
        //
        GroupedListAdapter.GroupedListGroup group =
                new GroupedListAdapter.GroupedListGroup(this, null, null, false, false, null, null);
        String label = mParent.getString(R.string.confirm_delete);
        // Typed as InitializerCheckBox because every row here is a checkbox; none of them chains
        // setNeedsRelaunch.
        InitializerCheckBox initializer = new InitializerCheckBox(mParent.getPrefs()
                , "confirmDelete");
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.confirm_delete_multi);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "confirmDeleteMulti");
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.confirm_delete_backup);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "confirmDeleteBackup");
        group.add(new GroupedListItem(0, label, initializer));
        // The only group on this page; the constructor does not call refresh() itself.
        mGroups.add(group);
    }

    @Override
    public void refresh() {
        // Hides the action bar menu, then redraws the list from mGroups.
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public int getPage() {
        // Constant page number for this page.
        return 4;
    }

    @Override
    public void itemSelected(int position) {
    }
}
