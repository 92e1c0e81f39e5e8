/*
 * Keeps one boolean per tree group, recording whether that group in a task, note or contact filter
 * tree, or in a search result tree, is collapsed. The flags live in their own preferences file
 * through BasePrefs. A single lazily created instance serves all callers, and setDefaultsOverride
 * supplies the starting values.
 */
package net.ixsaza.pi3.prefs;

import android.content.Context;

/** 
 * Collapsed state of the groups in filter and search trees.
 *
 */
public class TreeGroupPrefs extends BasePrefs {

  /**
   * File name passed to BasePrefs. The key strings below are the stored names, so renaming one
   * loses any state saved under the old name.
   */
  public static final String TREE_GROUP_PREFS_FILE = "net.ixsaza.pi3.TreeGroupPrefs";
  public static final String APP_TASK_FILTER_COLLAPSED_MAIN = "appTaskFilterCollapsedMain";
  public static final String APP_TASK_FILTER_COLLAPSED_FOLDERS = "appTaskFilterCollapsedFolders";
  public static final String APP_TASK_FILTER_COLLAPSED_CONTEXTS = "appTaskFilterCollapsedContexts";
  public static final String APP_TASK_FILTER_COLLAPSED_GROUPS = "appTaskFilterCollapsedGroups";
  public static final String APP_TASK_FILTER_COLLAPSED_SG = "appTaskFilterCollapsedSmartGroups";
  public static final String APP_TASK_FILTER_COLLAPSED_TAGS = "appTaskFilterCollapsedTags";
  public static final String APP_NOTE_FILTER_COLLAPSED_GROUPS = "appNoteFilterCollapsedGroups";
  public static final String APP_NOTE_FILTER_COLLAPSED_FOLDERS = "appNoteFilterCollapsedFolders";
  public static final String APP_NOTE_FILTER_COLLAPSED_TAGS = "appNoteFilterCollapsedTags";
  public static final String APP_CONTACT_FILTER_COLLAPSED_GROUPS = "appContactFilterCollapsedGroups";
  public static final String APP_CONTACT_FILTER_COLLAPSED_ORGS = "appContactFilterCollapsedOrgs";
  public static final String APP_SEARCH_TASKS_COLLAPSED = "appSearchTasksCollapsed";
  public static final String APP_SEARCH_EVENTS_COLLAPSED = "appSearchEventsCollapsed";
  public static final String APP_SEARCH_CONTACTS_COLLAPSED = "appSearchContactsCollapsed";
  public static final String APP_SEARCH_NOTES_COLLAPSED = "appSearchNotesCollapsed";
  

  static TreeGroupPrefs mSingleton;
    
  /**
   * Later calls ignore ctx and return the first instance.
   */
  public static TreeGroupPrefs getInstance(Context ctx) {
    if (mSingleton == null) {
      mSingleton = new TreeGroupPrefs(ctx);
    }   
    return mSingleton;
  }
  
  private TreeGroupPrefs(Context ctx) {
    super(ctx, TREE_GROUP_PREFS_FILE);
  }  
    
  /**
   * With these defaults, every group starts expanded except task folders, contexts and tags, which
   * start collapsed. A new key constant gets its default from a line here.
   */
  @Override
  public synchronized void setDefaultsOverride() {
    setDefaultBoolean(APP_SEARCH_TASKS_COLLAPSED, false);
    setDefaultBoolean(APP_SEARCH_EVENTS_COLLAPSED, false);
    setDefaultBoolean(APP_SEARCH_CONTACTS_COLLAPSED, false);
    setDefaultBoolean(APP_SEARCH_NOTES_COLLAPSED, false);
    setDefaultBoolean(APP_TASK_FILTER_COLLAPSED_MAIN, false);
    setDefaultBoolean(APP_TASK_FILTER_COLLAPSED_FOLDERS, true);
    setDefaultBoolean(APP_TASK_FILTER_COLLAPSED_CONTEXTS, true);
    setDefaultBoolean(APP_TASK_FILTER_COLLAPSED_TAGS, true);
    setDefaultBoolean(APP_TASK_FILTER_COLLAPSED_GROUPS, false);
    setDefaultBoolean(APP_TASK_FILTER_COLLAPSED_SG, false);
    setDefaultBoolean(APP_NOTE_FILTER_COLLAPSED_GROUPS, false);
    setDefaultBoolean(APP_NOTE_FILTER_COLLAPSED_FOLDERS, false);
    setDefaultBoolean(APP_NOTE_FILTER_COLLAPSED_TAGS, false);
    setDefaultBoolean(APP_CONTACT_FILTER_COLLAPSED_GROUPS, false);
    setDefaultBoolean(APP_CONTACT_FILTER_COLLAPSED_ORGS, false);
  }
    
}
