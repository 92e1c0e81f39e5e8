/*
 * Builds the contacts settings page as a list adapter with two groups of preference rows. The
 * first, untitled group holds a two-choice toggle for the "displayOrder" preference. The second,
 * titled group holds check boxes for "contactGroupFilter" and "contactCompanyFilter", each marked
 * with setNeedsRelaunch. The constructor fills mGroups and then calls refresh, which hides the
 * action bar menu and redraws the list; the other interface methods do nothing.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Intent;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerToggle;

public class PageContacts extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter
  {
  public PageContacts( SettingsActivity activity,  SettingsPage page )
    {
    super( activity, page );

    GroupedListGroup group;
    GroupedListItem item;

    
    // Unlike the filter group below, this group is given no title string.
    group = new GroupedListGroup( this, null, null, false, false, null, null );

      // The toggle's two label ids are given in order: first-last, then last-first.
      item = new GroupedListItem( 0, mParent.getString( R.string.display_order ), new InitializerToggle( mParent.getPrefs(), "displayOrder", new int[]{ R.string.display_order_first_last, R.string.display_order_last_first } ) );
      group.add(item);
      
    mGroups.add( group );
    
    group = new GroupedListGroup( this, mParent.getString( R.string.label_show_contact_filters ), null, false, false, null, null );
    
      item = new GroupedListItem( 0, mParent.getString( R.string.label_group_filter ), new InitializerCheckBox( mParent.getPrefs(), "contactGroupFilter" ).setNeedsRelaunch( mParent ) );
      group.add( item );
      
      item = new GroupedListItem( 0, mParent.getString( R.string.label_company_filter ), new InitializerCheckBox( mParent.getPrefs(), "contactCompanyFilter" ).setNeedsRelaunch( mParent ) );
      group.add( item );
      
    mGroups.add( group );

    // refresh runs last, so the list is redrawn only after both groups are in mGroups.
    refresh();
    }

  @Override
  public int getPage()
    {
    return 5;
    }

  @Override
  public void refresh()
    {
    this.mParent.mActionBar.hideMenu();
    
    notifyDataSetChanged();
    }

  @Override
  public void itemSelected( int id )
    {
    }

  @Override
  public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    }
  }
