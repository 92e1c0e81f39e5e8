/*
 * Builds the task settings page as three groups of preference rows. The first, untitled group
 * shows a disclaimer row, a combo for "taskHideFuture1" and a two-choice toggle for
 * "taskImportance". The second group holds check boxes for showing the check, date, tag, folder
 * and context in the task list, plus a title-length combo under "taskLines". The third group holds
 * three check boxes for the folder, context and tag filters that apply to completed tasks. The
 * check boxes and the toggle are marked with setNeedsRelaunch, but the combos are not.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Intent;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;
import net.ixsaza.pi3.settings.initializers.InitializerInfo;
import net.ixsaza.pi3.settings.initializers.InitializerToggle;
import net.ixsaza.pi3.shared.UtilsText;

public class PageTasks extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter
  {
  public PageTasks( SettingsActivity activity, SettingsPage page )
    {
    super( activity, page );

    GroupedListGroup group;
    GroupedListItem item;

    
    group = new GroupedListGroup( this, null, null, false, false, null, null );
    
      // Unlike every other row on this page, this one is built without prefs or a key and carries
      // only the disclaimer text.
      item = new GroupedListItem( 0, mParent.getString( R.string.task_disclaimer ), new InitializerInfo() );
      group.add(item);

      // Values and label ids are paired by position and are not sorted: -1 goes with
      // hide_future_none, 0 with hide_future_all, and 10 with hide_future_1_week.
      int[] values = new int[]{ -1, 0, 10, 1, 2, 3, 6 };
      item = new GroupedListItem( 0, mParent.getString( R.string.label_hide_future_tasks ), new InitializerComboInt( mParent.getPrefs(), "taskHideFuture1", values, UtilsText.getStringSparseArray( mParent, values, new int[]{ R.string.hide_future_none, R.string.hide_future_all, R.string.hide_future_1_week, R.string.hide_future_1_month, R.string.hide_future_2_months, R.string.hide_future_3_months, R.string.hide_future_6_months } ) ) );
      group.add(item);
      
      item = new GroupedListItem( 0, mParent.getString( R.string.label_task_importance ), new InitializerToggle( mParent.getPrefs(), "taskImportance", new int[]{ R.string.label_simple, R.string.label_franklin_covey } ).setNeedsRelaunch( mParent ) );
      group.add(item);
      
    mGroups.add( group );

    
    
    group = new GroupedListGroup( this, mParent.getString( R.string.label_show_in_task_list ), null, false, false, null, null );

      item = new GroupedListItem( 0, mParent.getString( R.string.label_task_show_check ), new InitializerCheckBox( mParent.getPrefs(), "taskShowCheck" ).setNeedsRelaunch( mParent ) );
      group.add(item);
      
      item = new GroupedListItem( 0, mParent.getString( R.string.label_task_show_date ), new InitializerCheckBox( mParent.getPrefs(), "taskShowDate" ).setNeedsRelaunch( mParent ) );
      group.add(item);
      
      item = new GroupedListItem( 0, mParent.getString( R.string.label_task_show_tags ), new InitializerCheckBox( mParent.getPrefs(), "taskShowTag" ).setNeedsRelaunch( mParent ) );
      group.add(item);
      
      item = new GroupedListItem( 0, mParent.getString( R.string.label_task_show_folder ), new InitializerCheckBox( mParent.getPrefs(), "taskShowFolder" ).setNeedsRelaunch( mParent ) );
      group.add(item);
      
      item = new GroupedListItem( 0, mParent.getString( R.string.label_task_show_context ), new InitializerCheckBox( mParent.getPrefs(), "taskShowContext" ).setNeedsRelaunch( mParent ) );
      group.add(item);
      
      // values is reused here: 1 pairs with one line, 2 with two lines and -1 with no truncation.
      values = new int[]{ 1, 2, -1 };
      item = new GroupedListItem( 0, mParent.getString( R.string.label_title_length ), new InitializerComboInt( mParent.getPrefs(), "taskLines", values, UtilsText.getStringSparseArray( mParent, values, new int[]{ R.string.label_one_line, R.string.label_two_lines, R.string.label_do_not_truncate } ) ) );
      group.add(item);
      
    mGroups.add( group );

    
    // These keys differ from the taskShow keys above, so the completed-task filters are stored
    // separately from the list display options.
    group = new GroupedListGroup( this, mParent.getString( R.string.label_show_completed_tasks_in ), null, false, false, null, null );

      item = new GroupedListItem( 0, mParent.getString( R.string.label_folder_filter ), new InitializerCheckBox( mParent.getPrefs(), "taskCompletedFolder" ).setNeedsRelaunch( mParent ) );
      group.add(item);
      
      item = new GroupedListItem( 0, mParent.getString( R.string.label_context_filter ), new InitializerCheckBox( mParent.getPrefs(), "taskCompletedContext" ).setNeedsRelaunch( mParent ) );
      group.add(item);
      
      item = new GroupedListItem( 0, mParent.getString( R.string.label_tag_filter ), new InitializerCheckBox( mParent.getPrefs(), "taskCompletedTag" ).setNeedsRelaunch( mParent ) );
      group.add(item);

    mGroups.add( group );
    
    // refresh is called after the last group is added, so the first redraw already sees all three
    // groups.
    refresh();
    }

  @Override
  public int getPage()
    {
    return 13;
    }

  @Override
  public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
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

  }
