/*
 * Shows the backup settings page: a toggle for the toolbar button, the automatic-backup settings
 * and a list of the backup files found on the device. The constructor builds three groups in
 * mGroups, and updateList fills the last one from Backup.getSortedList each time the page is
 * refreshed or a backup changes. The action-bar commands start a BackupTask or delete every
 * backup. Each backup row is a BackupView whose popup menu deletes files or starts a RestoreTask.
 * Both tasks share showProgress and hideProgress, and their progress dialog's cancel listener
 * cancels whichever of mBackupTask and mRestoreTask is set.
 */
package net.ixsaza.pi3.settings.pages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.backup.Backup;
import net.ixsaza.pi3.backup.BackupInfoModel;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.IconMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;
import net.ixsaza.pi3.settings.initializers.InitializerInfo;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Adapter for the backup page: the group order in mGroups (info, settings, backups) is the order
 * of rows on screen.
 */
public class PageBackup extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {
    /**
     * Kept so isEnabled can tell its rows apart and grey them out while backupEnabled is false.
     */
    GroupedListGroup            mSettingsGroup;
    /**
     * Each item's mCookie is a BackupInfoModel, in the order getSortedList returns; updateList
     * rebuilds it, and delete-this-and-older depends on that order.
     */
    GroupedListGroup            mBackupsGroup;
    
    /**
     * Kept in fields so the progress dialog's cancel listener can reach the running task.
     */
    protected BackupTask        mBackupTask = null;
    protected RestoreTask       mRestoreTask = null;
    
    /**
     * mCurrentDialog is the one hideProgress dismisses; showProgress points both fields at the
     * same new dialog.
     */
    protected ProgressDialog    mCurrentDialog = null;
    protected ProgressDialog    mProgressDialog = null;
    /**
     * Julian day captured in updateList, so every row of one refresh formats its age against the
     * same today.
     */
    int                         mJdToday;
    
    public PageBackup(SettingsActivity parent, SettingsPage page) {
        super(parent, page);
        
        GroupedListGroup        group;
        
        // Unnamed group
        
        group = new GroupedListGroup(this, null, null, false, false, null, null);
        group.add(new GroupedListItem(0, mParent.getString(R.string.backup_disclaimer), new InitializerInfo()));     
        // Flagged with setNeedsRelaunch on the parent activity, unlike the other checkboxes on
        // this page.
        group.add(new GroupedListItem(0, mParent.getString(R.string.label_show_backup_instead_of_sync), new InitializerCheckBox(mParent.getPrefs(), "backupOnToolbar").setNeedsRelaunch(mParent)));     
        mGroups.add(group);
        
        //
        // SETTINGS
        //
        
        mSettingsGroup = new GroupedListGroup(this, mParent.getString(R.string.label_auto_backup_enabled), new InitializerCheckBox(mParent.getPrefs(), "backupEnabled"), false, true, null, null);
        
        // Shows the current backupPath preference; tapping only shows an explanatory dialog, so
        // the path cannot be edited from this row.
        mSettingsGroup.add(new GroupedListItem(0, mParent.getString(R.string.label_backup_to), new SettingInitializer() {
            @Override
            public boolean isEnabled() { return true; }
            @Override
            public boolean isSelectable() { return true; }
            @Override
            public boolean getRightPriority() { return false; }
            @Override
            public Drawable getRightDrawable() { return null; }
            @Override
            public CharSequence getValue() { return mParent.getPrefs().getString("backupPath"); }

            @Override
            public void onTap(Context ctx, GroupedListAdapter adapter) {
                Utils.showOkDialog(ctx, R.string.title_cannot_change_backup_path, R.string.message_cannot_change_backup_path);
            }

            @Override
            public boolean isInMenuTrigger(View item, int x, int y) { return false; }
        }).setIndentLevel(1));
        
        // Builds choices of 1 to 30 days: i = 0 gives 1 and i = 29 gives 30; labels are keyed by
        // the day value, not by index.
        int[] days = new int[30];
        SparseArray<CharSequence> everyLabels = new SparseArray<CharSequence>();
        for (int i = 0; i < days.length; i++) {
        	days[i] = (i + 1);
        	everyLabels.put(days[i], UtilsDate.formatIntervalDays(mParent, days[i]));
        }
        mSettingsGroup.add(new GroupedListItem(0, mParent.getString(R.string.label_backup_every), new InitializerComboInt(mParent.getPrefs(), "backupEvery", days, everyLabels) {
        	@Override
        	protected void valueChanged() {
        		// Writes today's Julian day to backupAutoLastJD before the normal change handling,
        		// so a new interval starts from the day it was chosen.
        		Prefs.getInstance(mParent).setInt("backupAutoLastJD", UtilsDate.getTodayJulianDay());
        		super.valueChanged();
        	}
        }).setIndentLevel(1));
        
        // Builds choices of 1 to 10 backups to keep, with labels picked from the singular or
        // plural string by count.
        int[] keepCnt = new int[10];
        SparseArray<CharSequence> keepLabels = new SparseArray<CharSequence>();
        for (int i = 0; i < keepCnt.length; i++) {
            keepCnt[i] = (i + 1);
            keepLabels.put(keepCnt[i], UtilsDate.formatInterval(mParent, keepCnt[i], R.string.label_auto_backup, R.string.label_auto_backups));
        }
        mSettingsGroup.add(new GroupedListItem(0, mParent.getString(R.string.label_backup_keep), new InitializerComboInt(mParent.getPrefs(), "backupKeep", keepCnt, keepLabels)).setIndentLevel(1));
        
        mGroups.add(mSettingsGroup);
        // Starts collapsed; its header checkbox bound to backupEnabled stays visible.
        mSettingsGroup.setCollapsed(true);
        
        //
        // BACKUPS
        //
        
        mBackupsGroup = new GroupedListGroup(this, mParent.getString(R.string.label_existing_backups), null, false, false, null, null);
        // No header initializer; its rows come only from updateList, and when it is empty
        // getEmptyGroupLabel supplies the label_no_backups text.
        mGroups.add(mBackupsGroup);

        //
        // CUSTOM FIELDS
        //
        
        mCustomFields = new CustomFieldInitializer[] {
            new CustomFieldInitializer() {
                // Any item in mBackupsGroup is drawn as a BackupView, and configureView casts
                // mCookie to BackupInfoModel, so only backup models may be added to that group.
                @Override
                public boolean isTypeOf(GroupedListItem item) { return mBackupsGroup.contains(item); }
                @Override
                public View createView() { return new BackupView(mParent); }
                @Override
                public void configureView(View view, GroupedListItem item, int position) { ((BackupView)view).setBackup((BackupInfoModel)item.mCookie); }
            }
        };

        // Fills the backup list and installs the action-bar menu before the page is first shown.
        updateList();
    }
    

    @Override
    protected int getEmptyGroupLabel(GroupedListGroup group) {
         // Only the backups group gets an empty-state label; 0 is returned for every other group.
         return (group == mBackupsGroup) ? R.string.label_no_backups : 0;
    }


    @Override
    public boolean isEnabled(int position) {
        // Row 0 always goes to the base check. Later rows that are GroupedListItem members of
        // mSettingsGroup are disabled while backupEnabled is false. Entries that are not
        // GroupedListItem, such as a group header, fall through to super, which keeps the enabling
        // checkbox usable.
        if (position > 0) {
            if (!mParent.getPrefs().getBoolean("backupEnabled")) {
                Object item = getItem(position);
                if (item instanceof GroupedListItem) {
                    if (mSettingsGroup.indexOf(item) >= 0) {
                        return false;
                    }
                }
            }
        }
        return super.isEnabled(position); 
    }


    @Override
    public int getPage() { return 3; }


    @Override
    public void refresh() {
        updateList();
    }

    
    /**
     * Resets the action-bar menu on every refresh; the two command arrays run in parallel, and 0
     * marks an empty slot.
     */
    public void updateList() {
        // Action bar menu: "backup now" (1503) and "delete all" (1504), empty middle slot
        mParent.mActionBar.setMenu(new int[] { R.string.menu_backup_now, 0, R.string.menu_delete_all },
                new int[] { 1503, 0, 1504 });

        ArrayList<BackupInfoModel>  backups = Backup.getSortedList(mParent);
        
        // Must be set before notifyDataSetChanged, because rebinding rows calls setBackup, which
        // reads mJdToday.
        mJdToday = UtilsDate.getTodayJulianDay();
        // Clears the group and adds one item per model, so rows deleted on disk disappear and new
        // ones appear.
        mBackupsGroup.clear();
        for (BackupInfoModel model : backups) {
            mBackupsGroup.add(new GroupedListItem(0, null, model));
        }
        
        notifyDataSetChanged();
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    @Override
    public void itemSelected(int command) {
        // The command values are the ids given to setMenu in updateList.
        switch (command) {
        case 1503: // backup now
            // A new task is created each time because an AsyncTask instance can be executed only
            // once.
            mBackupTask = new BackupTask();
            mBackupTask.execute();
            break;
        case 1504: // delete all backups
            Utils.showYesNoDialog(mParent, R.string.title_delete_all_backups, R.string.message_delete_all_backups,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the user confirms, then rebuilds the list from disk.
                        Backup.deleteAll(mParent);
                        updateList();
                    }
                });
            break;
        }
    }
    
    
    /**
     * Shows an indeterminate, cancelable dialog. Cancelling calls cancel(true) on every task field
     * that is set. Any exception while building or showing the dialog is ignored, so the task goes
     * on without one.
     */
    protected void showProgress(int label) {
        try {
            ProgressDialog dlg = new ProgressDialog(mParent);
            dlg.setMessage(mParent.getText(label));
            dlg.setIndeterminate(true);
            dlg.setCancelable(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.i("PIA3", "user cancelling backup/restore");
                    if (mBackupTask != null) { mBackupTask.cancel(true); }
                    if (mRestoreTask != null) { mRestoreTask.cancel(true); }
                }
            });
            mProgressDialog = dlg;
            mProgressDialog.show();
            mCurrentDialog = mProgressDialog;
        }
        catch (Exception ex) {
        }
    }
    
    
    /**
     * Dismisses the current dialog once and clears the field, so a second call does nothing;
     * exceptions from dismiss are ignored.
     */
    protected void hideProgress() {
        try {
            if (mCurrentDialog != null) {
                mCurrentDialog.dismiss();
                mCurrentDialog = null;
            }
        }
        catch (Exception ex) {
        }
    }



    /**
     * onPreExecute shows progress on the UI thread, doInBackground runs Backup.doBackup off it,
     * and onPostExecute or onCancelled closes the dialog.
     */
    public class BackupTask extends AsyncTask<Void, Void, Boolean> {
        public BackupTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            showProgress(R.string.label_progress_backup);
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            try {
                return Backup.doBackup(mParent, true);
            }
            catch (Exception ex) {
                Log.e("PIA3", "Error during backup", ex);
            }
            // Reached only after an exception; null and false both lead to the error dialog.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                hideProgress();

                // Null or false shows the error dialog. True shows a 1500 ms toast and refreshes
                // the list so the new backup appears.
                if (success == null || !success) {
                    Utils.showOkDialog(mParent, R.string.title_backup_error, R.string.message_backup_error);
                }
                else {
                    PopupEngine.showToast(mParent.mContentView, mParent.getString(R.string.toast_backup_success), 1500L);
                    updateList();
                }
            }
            catch (Exception ex) {
                Log.e("PIA3", "Error during backup post execute", ex);
            }
        }

        @Override
        protected void onCancelled() {
            hideProgress();
        }
    }

    

    /**
     * Row view for one backup: icon and text come from setBackup, and mModel, set there, is what
     * the popup menu acts on.
     */
    private class BackupView extends IconMenuListItem {
        BackupInfoModel mModel;
        
        public BackupView(Context ctx) {
            super(ctx, mMenuDrawable, PageBackup.this.mParent.mContentView);
            mIcon.setImageDrawable(Utils.getColoredIcon(ctx, R.drawable.icon_backup));
        }

        @Override
        public int[] getMenuLabels() {
            // Parallel to getMenuCommands: the label at index i goes with the command at index i.
            return new int[] { R.string.menu_restore, R.string.menu_delete, R.string.menu_delete_this_and_older };
        }

        @Override
        public int[] getMenuCommands() {
            // restore, delete, delete this and older
            return new int[] { 7010, 7005, 7011 };
        }

        @Override
        public PopupEngine.MenuListener getMenuListener() {
            return new PopupEngine.BasicMenuListener() {
                @Override
                public void itemSelected(int command) {
                    Context ctx = PageBackup.this.mParent;
                    // Formatted against a fresh today value for the confirmation texts, not the
                    // cached mJdToday.
                    final String date = mModel.getDisplayDate(PageBackup.this.mParent, UtilsDate.getTodayJulianDay());
                    
                    switch (command) {
                    case 7005: // delete
                        {
                            String title = ctx.getString(R.string.title_delete_backup);
                            String message = String.format(ctx.getString(R.string.message_confirm_backup_delete_template), date);
                            // The confirmation is keyed by "confirmDeleteBackup"; once confirmed,
                            // only this model's file is deleted and the list is rebuilt.
                            ActionUtils.actionConfirmation(ctx, "confirmDeleteBackup", title, message, new Runnable() {
                                @Override
                                public void run() {
                                    mModel.mFile.delete();
                                    updateList();
                                }
                            }); 
                        }
                        break;
                    case 7011: // delete this and older
                        Utils.showTemplateYesNoDialog(PageBackup.this.mParent, R.string.title_delete_backups, R.string.message_confirm_backups_delete_template, date,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Walks the group in display order; start turns on at the
                                    // selected model, and that model and every later one are
                                    // collected. Example: rows A, B, C, D with B chosen deletes B,
                                    // C and D, which are the older backups only while
                                    // getSortedList puts newer ones first.
                                    ArrayList<File>         files = new ArrayList<File>();
                                    boolean                 start = false;
                                    
                                    for (GroupedListItem item : mBackupsGroup) {
                                        if ( item.mCookie instanceof BackupInfoModel ) {
                                            // Compared by identity, which works because the
                                            // cookies are the same model objects updateList put in
                                            // the group.
                                            if (!start && (item.mCookie == mModel)) {
                                                start = true;
                                            }
                                            if ( start ) { files.add(((BackupInfoModel)item.mCookie).mFile); }
                                        }
                                    }
                                    Backup.deleteFiles(files);
                                    updateList();
                                }
                            });
                        break;
                    case 7010: // restore
                        {
                            // Three buttons choose what to restore: positive is both (255),
                            // neutral is settings (1) and negative is data (2). Each asks for a
                            // second confirmation showing the backup date before RestoreTask runs
                            // on this model's file.
                            AlertDialog.Builder alert = new AlertDialog.Builder(PageBackup.this.mParent);
                                
                            alert.setInverseBackgroundForced(true);
                            alert.setTitle(R.string.title_restore_backup);
                            alert.setMessage(R.string.message_restore_backup_what);
                            
                            alert.setPositiveButton( R.string.button_both, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utils.showTemplateYesNoDialog(PageBackup.this.mParent, R.string.title_restore_backup, R.string.message_confirm_backup_restore_all_template, date,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // 255: settings and data
                                                mRestoreTask = new RestoreTask(255);
                                                mRestoreTask.execute(mModel.mFile);
                                            }
                                        });
                                }
                            });
                            alert.setNeutralButton(R.string.button_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utils.showTemplateYesNoDialog(PageBackup.this.mParent, R.string.title_restore_backup, R.string.message_confirm_backup_restore_settings_template, date,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // 1: settings only
                                                mRestoreTask = new RestoreTask(1);
                                                mRestoreTask.execute(mModel.mFile);
                                            }
                                        });
                                }
                            });
                            alert.setNegativeButton(R.string.button_data, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Utils.showTemplateYesNoDialog(PageBackup.this.mParent, R.string.title_restore_backup, R.string.message_confirm_backup_restore_data_template, date,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // 2: data only
                                                    mRestoreTask = new RestoreTask(2);
                                                    mRestoreTask.execute(mModel.mFile);
                                                }
                                            });
                                    }
                                });
                     
                            alert.show();
                        }
                    }
                }
            };
        }

        
        /**
         * Formats the row against mJdToday from the last updateList and keeps the model for the
         * popup menu.
         */
        public void setBackup(BackupInfoModel model) {
            mName.setText(model.getDisplayInfo(PageBackup.this.mParent, mJdToday));
            mModel = model;
        }
    }
    
    
    /**
     * Restores one backup file; mRestoreType is handed to Backup.doRestore as is, and this page
     * passes 255, 1 or 2.
     */
    public class RestoreTask extends AsyncTask<File, Void, Boolean> {
        int                     mRestoreType;
        
        public RestoreTask(int restoreType) {
            super();
            mRestoreType = restoreType;
        }

        @Override
        protected void onPreExecute() {
            showProgress(R.string.label_progress_restore);
        }

        @Override
        protected Boolean doInBackground(File ... param) {
            try {
                // Only the first file is used; each caller passes exactly one.
                return Backup.doRestore(mParent, param[0], mRestoreType);
            }
            catch (Exception ex) {
                Log.e("PIA3", "Error during restore", ex);
            }
            // Reached only after an exception; null is reported like false.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            hideProgress();

            if (success == null || !success) {
                Utils.showOkDialog(mParent, R.string.title_restore_error, R.string.message_restore_error);
            }
            else {
                PopupEngine.showToast(mParent.mContentView, mParent.getString(R.string.toast_restore_success), 1500L);
            }

            // Runs after both success and failure, so the activity refreshes its appearance
            // whatever the restore did.
            mParent.onThemeChanged();
        }

        @Override
        protected void onCancelled() {
            // Only the dialog is closed; onThemeChanged is not called after a cancelled restore.
            hideProgress();
        }
    }
}
