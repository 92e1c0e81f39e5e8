/*
 * Builds the calendar-views settings screen as a grouped list in which each row pairs a label with
 * an initializer that reads and writes one preference key through mParent.getPrefs(). The
 * constructor fills mGroups group by group in display order, then sets the collapsed state of the
 * day-view group and calls refresh() so the list is redrawn. The day-view group is the only one
 * given its own header initializer. That header summarises and rewrites every key in
 * Prefs.XDAY_MODE_KEYS at once, while its indented child rows toggle those keys one at a time.
 * Many rows also raise the activity's relaunch flag, either by chaining setNeedsRelaunch or from
 * an overridden onTap.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.HashSet;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;
import net.ixsaza.pi3.settings.initializers.InitializerToggle;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;
import net.ixsaza.pi3.shared.UtilsText;

/**
 * Acts as both the list adapter for this page and the SettingsPage adapter, so the activity can
 * ask it for its page number, refresh it and hand it activity results.
 */
public class PageCalendarViews extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    // Indexed resource strings for each available day view mode.
    static final int[] DAY_VIEW_MODES = {R.string.label_day_view_mode_list
            , R.string.label_day_view_mode_hour};

    // Data elements.
    //
    GroupedListAdapter.GroupedListGroup mDayViewModeGroup;

    // Basic UI elements.
    //
    public PageCalendarViews(SettingsActivity parent, SettingsPage menuParent) {
        // The superclass constructor runs first because everything below relies on mParent and
        // mGroups.
        super(parent, menuParent);

        // Group:  General
        //
        GroupedListAdapter.GroupedListGroup group =
                new GroupedListAdapter.GroupedListGroup(this, null, null, false, false, null, null);
        // This first group is built with a null label and a null initializer, unlike the titled
        // groups that follow.
        String label = mParent.getString(R.string.label_local_timezone);
        // Chaining setNeedsRelaunch(mParent) ties this checkbox to the activity's relaunch flag,
        // as on every other row that chains it; rows without the chain leave the flag untouched
        // when changed.
        SettingInitializer initializer = new InitializerCheckBox(mParent.getPrefs(),
                "calendarLocalTimezone").setNeedsRelaunch(mParent);
        group.add(new GroupedListItem(0, label, initializer));

        label = mParent.getString(R.string.week_starts_on);
        // The stored values 0, 1 and 2 are listed in the same order as the Sunday, Monday and
        // Saturday labels. The combo is an anonymous subclass so that onTap can raise the relaunch
        // flag after the superclass has handled the tap.
        initializer = new InitializerComboInt(mParent.getPrefs(), "calendarWeekStart"
                , new int[] {0, 1, 2},
                UtilsText.getStringSparseArray(mParent, new int[] {R.string.label_weekday_sunday,
                        R.string.label_weekday_monday, R.string.label_weekday_saturday})) {
            public void onTap(Context ctx, GroupedListAdapter adapter) {
                super.onTap(ctx, adapter);
                mParent.setNeedsRelaunch();
            }
        };
        group.add(new GroupedListItem(0, label, initializer));

        label = mParent.getString(R.string.label_xday_week_start);
        // Same 0 to 2 combo shape as the week start, but it neither chains setNeedsRelaunch nor
        // overrides onTap, so changing it raises no relaunch flag.
        initializer = new InitializerComboInt(mParent.getPrefs(), "xdayWeekStart"
                , new int[] {0, 1, 2},
                UtilsText.getStringSparseArray(mParent, new int[] {R.string.label_xday_week_start_selected,
                        R.string.label_xday_week_start_first, R.string.label_xday_week_start_monday}));
        group.add(new GroupedListItem(0, label, initializer));

        label = mParent.getString(R.string.label_show_calendar_in_event_views);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "calendarShowCalendar")
                .setNeedsRelaunch(mParent);
        group.add(new GroupedListItem(0, label, initializer));

        label = mParent.getString(R.string.label_calendar_tasks);
        // Like the week-start combo, this one overrides onTap to flag a relaunch once super.onTap
        // has run.
        initializer = new InitializerComboInt(mParent.getPrefs(), "calendarTasks"
                , new int[] {0, 1, 2},
                UtilsText.getStringSparseArray(mParent, new int[] {R.string.label_calendar_tasks_merged,
                        R.string.label_calendar_tasks_above, R.string.label_calendar_tasks_below})) {
            public void onTap(Context ctx, GroupedListAdapter adapter) {
                super.onTap(ctx, adapter);
                mParent.setNeedsRelaunch();
            }
        };
        group.add(new GroupedListItem(0, label, initializer));
        // The group is appended only after all its rows are added; each later group follows the
        // same build-then-add pattern.
        mGroups.add(group);

        // ------------------------------------------------------------------
        // Group: Day View
        //
        label = mParent.getString(R.string.label_day_view_mode);
        // Hand-written header initializer that reports itself as selectable and enabled, with no
        // right-hand drawable and no in-menu trigger area. Instead of owning one key, it reflects
        // and drives every key in Prefs.XDAY_MODE_KEYS.
        initializer = new SettingInitializer() {
            public boolean isInMenuTrigger(View view, int x, int y) { return false; }
            public boolean isSelectable() { return true; }
            public boolean isEnabled() { return true; }
            public boolean getRightPriority() { return false; }
            public Drawable getRightDrawable() { return null; }
            // Shows the shared mode's label when all x-day keys agree, and the star label
            // otherwise. Example: keys holding 1, 1, 0 give the set {1} and then {1, 0}; size 2
            // ends the loop and the star is shown. With no keys at all the set stays empty, which
            // also gives the star.
            public CharSequence getValue() {
                HashSet<Integer> modes = new HashSet<Integer>();
                // gather set of unique UI settings of all x-day mode preferences
                for (int i = 0; i < Prefs.XDAY_MODE_KEYS.length; i++) {
                    modes.add(mParent.getPrefs().getInt(Prefs.XDAY_MODE_KEYS[i]));
                    if (modes.size() > 1)
                        // stop once multiple modes are found
                        break;
                }
                // Precondition: the single stored value must be 0 or 1, because it is used
                // directly as an index into DAY_VIEW_MODES.
                return (modes.size() == 1)
                    ? mParent.getText(DAY_VIEW_MODES[(Integer) modes.toArray()[0]])
                    : mParent.getText(R.string.label_star);
            }
            // Only the first key's value is read; its successor modulo 2 is then written to every
            // key, so one tap both unifies keys that differ and cycles them. Example: a first key
            // of 0 with the others at 1 gives (0 + 1) % 2 = 1 for all keys; the next tap gives (1
            // + 1) % 2 = 0.
            public void onTap(Context ctx, GroupedListAdapter adapter) {
                // -1 means the new mode has not been computed yet, so only the first loop pass
                // calculates it.
                int mode = -1;
                // iterate over x-day mode preferences
                for (int i = 0; i < Prefs.XDAY_MODE_KEYS.length; i++) {
                    String key = Prefs.XDAY_MODE_KEYS[i];
                    if (mode == -1) {
                        // use first increased value for all toggles
                        mode = (mParent.getPrefs().getInt(key) + 1)
                                % DAY_VIEW_MODES.length;
                    }
                    mParent.getPrefs().setInt(key, mode);
                }
                // The relaunch flag is raised on every tap, after all keys have been written.
                mParent.setNeedsRelaunch();
            }
        };
        // Built with both a label and the header initializer above, whereas the later groups pass
        // null for the initializer.
        mDayViewModeGroup =
                new GroupedListAdapter.GroupedListGroup(this, label, initializer, false, true, null, null);
        // add existing mode of all x-day mode preferences to a set
        HashSet<Integer> modes = new HashSet<Integer>();
        // Adds one indented toggle row per x-day key; the same pass also records each key's
        // current value in modes for the collapse decision made at the end of the constructor.
        for (int i = 0; i < Prefs.XDAY_MODE_KEYS.length; i++) {
            // Rows are numbered from 1, so key index 0 is labelled with 1.
            label = String.format(mParent.getString(R.string.label_x_day_view_mode), i + 1);
            // Each child toggle switches its own key between the two DAY_VIEW_MODES labels and
            // raises the relaunch flag before the superclass handles the tap.
            initializer = new InitializerToggle(mParent.getPrefs(), Prefs.XDAY_MODE_KEYS[i]
                    , DAY_VIEW_MODES) {
                public void onTap(Context ctx, GroupedListAdapter adapter) {
                    mParent.setNeedsRelaunch();
                    super.onTap(ctx, adapter);
                }
            };
            GroupedListItem item = new GroupedListItem(0, label, initializer);
            // Indent level 1 sets these rows apart from the header row as its children.
            item.mIndentLevel = 1;
            mDayViewModeGroup.add(item);
            // The mode group starts collapsed only when every x-day key holds the same value.
            modes.add(mParent.getPrefs().getInt(Prefs.XDAY_MODE_KEYS[i]));
        }
        mGroups.add(mDayViewModeGroup);

        // ------------------------------------------------------------------
        // Group:  X-Day List Mode
        //
        label = mParent.getString(R.string.label_x_day_view_list_mode);
        // A titled group with no header initializer; every later group uses this same form.
        group = new GroupedListAdapter.GroupedListGroup(this, label, null, false, false, null, null);
        label = mParent.getString(R.string.label_xday_week_large_first);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "xdayWeekLargeFirst")
                .setNeedsRelaunch(mParent);
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_xday_direction);
        // Two-state toggle whose labels come from the two direction resources in this array.
        initializer = new InitializerToggle(mParent.getPrefs(), "xdayDirection"
                , new int[] {R.string.label_xday_direction_tb, R.string.label_xday_direction_lr})
                .setNeedsRelaunch(mParent);
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_xday_single_line);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "xday7SingleLine")
                .setNeedsRelaunch(mParent);
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_xday_time_bar);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "xdayTimeBar")
                .setNeedsRelaunch(mParent);
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_show_week_number);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "xdayWeekNumber")
                .setNeedsRelaunch(mParent);
        group.add(new GroupedListItem(0, label, initializer));
        mGroups.add(group);

        // ------------------------------------------------------------------
        // Group:  X-Day Hour Mode
        //
        label = mParent.getString(R.string.label_x_day_view_hour_mode);
        group = new GroupedListAdapter.GroupedListGroup(this, label, null, false, false, null, null);
        label = mParent.getString(R.string.label_min_item_height);
        // This checkbox, like several task and note rows below, does not chain setNeedsRelaunch.
        initializer = new InitializerCheckBox(mParent.getPrefs(), "xdayHourMinHeight");
        group.add(new GroupedListItem(0, label, initializer));
        mGroups.add(group);

        // ------------------------------------------------------------------
        // Group:  Agenda View
        //
        label = mParent.getString(R.string.label_agenda_view);
        group = new GroupedListAdapter.GroupedListGroup(this, label, null, false, false, null, null);
        label = mParent.getString(R.string.label_agenda_empty_days);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "agendaEmptyDays");
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_show_week_number);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "agendaWeekNumber")
                .setNeedsRelaunch(mParent);
        group.add(new GroupedListItem(0, label, initializer));
        mGroups.add(group);

        // ------------------------------------------------------------------
        // Group:  Month Grid View
        //
        label = mParent.getString(R.string.label_month_grid);
        group = new GroupedListAdapter.GroupedListGroup(this, label, null, false, false, null, null);
        label = mParent.getString(R.string.label_scroll_mode);
        // Toggle between the continuous and snap labels, chained to the relaunch flag.
        initializer = new InitializerToggle(mParent.getPrefs(), "MonthGridScrollMode"
                , new int[] {R.string.label_scroll_mode_continuous, R.string.label_scroll_mode_snap})
                .setNeedsRelaunch(mParent);
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.month_grid_show_time);
        // Unlike the week-start and tasks combos, this combo raises the relaunch flag by chaining
        // rather than by overriding onTap.
        initializer = new InitializerComboInt(mParent.getPrefs(), "MonthGridShowTime1"
                , new int[] {0, 1, 2},
                UtilsText.getStringSparseArray(mParent, new int[]{R.string.month_grid_show_time_none,
                        R.string.month_grid_show_time_short, R.string.month_grid_show_time_long}))
                .setNeedsRelaunch(mParent);
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.month_grid_show_week_number);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "MonthGridShowWeekNumber")
                .setNeedsRelaunch(mParent);
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.month_grid_cell_mode);
        initializer = new InitializerToggle(mParent.getPrefs(), "MonthGridPreviewMode"
                , new int[] {R.string.month_grid_cell_mode_none, R.string.month_grid_cell_mode_mini_text})
                .setNeedsRelaunch(mParent);
        group.add(new GroupedListItem(0, label, initializer));
        mGroups.add(group);

        // ------------------------------------------------------------------
        // Group:  Show Tasks In
        //
        label = mParent.getString(R.string.label_show_tasks_in);
        group = new GroupedListAdapter.GroupedListGroup(this, label, null, false, false, null, null);
        label = mParent.getString(R.string.label_view_1_day);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "task1Day");
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_view_multi_day);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "taskMultiday");
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_view_month_preview);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "taskMonth");
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_view_month_grid);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "MonthGridShowTasks")
                .setNeedsRelaunch(mParent);
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_view_agenda);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "taskAgenda");
        group.add(new GroupedListItem(0, label, initializer));
        mGroups.add(group);

        // ------------------------------------------------------------------
        // Group:  Task Display Logic
        //
        label = mParent.getString(R.string.label_tasks_display_logic);
        group = new GroupedListAdapter.GroupedListGroup(this, label, null, false, false, null, null);
        // One label pair shared by all four task-logic toggles below; each toggle still writes its
        // own key.
        int[] logic = new int[] {R.string.label_in_progress, R.string.label_due_only};
        label = mParent.getString(R.string.label_view_1_day);
        // Unchained toggle: it raises no relaunch flag, and neither do the other task-logic rows.
        initializer = new InitializerToggle(mParent.getPrefs(), "taskLogic1Day", logic);
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_view_multi_day);
        initializer = new InitializerToggle(mParent.getPrefs(), "taskLogicMultiday", logic);
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_view_month);
        initializer = new InitializerToggle(mParent.getPrefs(), "taskLogicMonth", logic);
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_view_agenda);
        initializer = new InitializerToggle(mParent.getPrefs(), "taskLogicAgenda", logic);
        group.add((new GroupedListItem(0, label, initializer)));
        mGroups.add(group);

        // ------------------------------------------------------------------
        // Group:  Overdue Tasks
        //
        label = mParent.getString(R.string.label_overdue_tasks);
        group = new GroupedListAdapter.GroupedListGroup(this, label, null, false, false, null, null);
        // The overdue, undated and starred groups reuse these two labels with distinct keys.
        label = mParent.getString(R.string.label_show_today_in_calendar);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "taskOverdueToday");
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_show_everyday_in_1day);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "taskOverdue1DayEveryday");
        group.add(new GroupedListItem(0, label, initializer));
        mGroups.add(group);

        // ------------------------------------------------------------------
        // Group:  Undated Tasks
        //
        label = mParent.getString(R.string.label_undated_tasks);
        group = new GroupedListAdapter.GroupedListGroup(this, label, null, false, false, null, null);
        label = mParent.getString(R.string.label_show_today_in_calendar);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "taskUndatedToday");
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_show_everyday_in_1day);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "taskUndated1DayEveryday");
        group.add(new GroupedListItem(0, label, initializer));
        mGroups.add(group);

        // ------------------------------------------------------------------
        // Group:  Starred Tasks
        //
        label = mParent.getString(R.string.label_starred_tasks);
        group = new GroupedListAdapter.GroupedListGroup(this, label, null, false, false, null, null);
        label = mParent.getString(R.string.label_show_today_in_calendar);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "taskStarredToday");
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_show_everyday_in_1day);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "taskStarred1DayEveryday");
        group.add(new GroupedListItem(0, label, initializer));
        mGroups.add(group);

        // ------------------------------------------------------------------
        // Group:  Notes
        //
        label = mParent.getString(R.string.label_show_notes_in);
        group = new GroupedListAdapter.GroupedListGroup(this, label, null, false, false, null, null);
        label = mParent.getString(R.string.label_view_1_day);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "note1Day");
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_view_multi_day);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "noteMultiday");
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_view_month_preview);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "noteMonth");
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_view_month_grid);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "noteMonthGrid")
                .setNeedsRelaunch(mParent);
        group.add(new GroupedListItem(0, label, initializer));
        label = mParent.getString(R.string.label_view_agenda);
        initializer = new InitializerCheckBox(mParent.getPrefs(), "noteAgenda");
        group.add(new GroupedListItem(0, label, initializer));
        mGroups.add(group);

        // ------------------------------------------------------------------
        // Collapse the per-view mode items
        mDayViewModeGroup.setCollapsed(modes.size() == 1);

        // Called last so the redraw covers every group and the collapsed state set just above.
        refresh();
    }

    /**
     * Hides the action bar menu, then signals the list that its data changed so it redraws from
     * mGroups.
     */
    @Override
    public void refresh() {
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    /**
     * Results from started activities are ignored on this page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Constant page number this adapter reports to its callers.
     */
    @Override
    public int getPage() {
        return 15;
    }

    /**
     * Does nothing for any position; row behaviour comes from the initializers attached above.
     */
    @Override
    public void itemSelected(int position) {
    }
}
