/*
 * Builds the sync settings page as a list with two groups. The first is a collapsible group of
 * auto-sync options backed by prefs. The second has one custom row per sync account read from
 * SyncPrefs. updateList reloads and sorts the accounts, rebuilds the account rows and the
 * action-bar menu, and, once an account has been added, offers to make its calendar the default.
 * Adding an account starts one of several auth flows whose results come back through
 * onActivityResult, and the creating branches there pass mOnCreate, which calls updateList again.
 * Each AccountView row shows sync status, an enabled checkbox and a menu for syncing, showing the
 * task email and deleting, with deleteAccount either removing the account's data or moving it to
 * the local account.
 */
package net.ixsaza.pi3.settings.pages;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3.sync.ui.evernote.EvernoteAuth;
import net.ixsaza.pi3.sync.ui.extask.ExTaskAuthActivity;
import net.ixsaza.pi3.sync.ui.google.GoogleAuth;
import net.ixsaza.pi3.sync.ui.google.calendar.GCalAuth;
import net.ixsaza.pi3.sync.ui.google.tasks.GTaskAuth;
import net.ixsaza.pi3.sync.ui.pio.PIOAuthActivity;
import net.ixsaza.pi3.sync.ui.pio.PIOResetAuthActivity;
import net.ixsaza.pi3.sync.ui.toodledo.ToodledoAuthActivity;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

public class PageSync extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter
{
	/**
	 * Last account list shown, already sorted. It is kept between updateList calls so that a later
	 * call can spot a newly added account by comparing ids. It is null until the first updateList
	 * runs.
	 */
	ArrayList<SyncAccount> mAccounts;
	/**
	 * Callback handed to the account-creation flows. Rerunning updateList makes the new account
	 * appear and triggers the default-calendar prompt.
	 */
	Runnable mOnCreate = new Runnable() {
		public void run()
		{
			updateList();
		}
	};
	
	/**
	 * Field initializers run after the superclass constructor, so mParent is already set when this
	 * group is built. The group header carries the syncAutoEnabled checkbox, and changing it
	 * reschedules automatic sync.
	 */
	GroupedListAdapter.GroupedListGroup mSettingsGroup = new GroupedListAdapter.GroupedListGroup(this, mParent.getString(R.string.label_auto_sync_enabled), 
			new InitializerCheckBox(mParent.getPrefs(), "syncAutoEnabled") {
		protected void valueChanged()
		{
			Sync.rescheduleAuto(mParent);
		}
	}, false, true, null, null);
	/**
	 * Holds one item per account and is rebuilt by updateList. The custom field initializer uses
	 * membership in this group to decide which rows are drawn as AccountView.
	 */
	GroupedListAdapter.GroupedListGroup mAccountsGroup;
	
	@Override
	public int getPage()
	{
		return 6;
	}
	
	@Override
	public void refresh()
	{
		updateList();
	}
	
	/**
	 * Builds the two groups, registers the custom row type for accounts, fills the list and adds a
	 * help button as the page footer. updateList must run after mAccountsGroup and mCustomFields
	 * exist, since it clears and fills that group.
	 */
	public PageSync(final SettingsActivity parent, SettingsPage page)
	{
		super(parent, page);
		
		// Options for sync
		mSettingsGroup.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_sync_immediately),
				new InitializerCheckBox(mParent.getPrefs(), "syncImmediately")).setIndentLevel(1));
		
		// Choices for the full-sync interval, in minutes. Each value is converted to milliseconds
		// for its label, so 60 becomes 3,600,000 and 1440 becomes 86,400,000.
		final int[] values = {10, 20, 30, 60, 120, 180, 240, 360, 540, 720, 1080, 1440}; 
		// Labels are keyed by the minute value itself, not by position, so the combo can find the
		// text for whatever value is stored in the pref.
		SparseArray<CharSequence> labels = new SparseArray<CharSequence>();
		for(int i = 0; i < values.length; i++)
			labels.put(values[i], UtilsDate.formatInterval(mParent, values[i] * 60000L, false));
		
		mSettingsGroup.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_sync_full_every),
				new InitializerComboInt(mParent.getPrefs(), "syncFullEveryMinutes", values, labels) {
			protected void valueChanged()
			{
				Sync.rescheduleAuto(mParent);
			}
		}).setIndentLevel(1));
		
		mGroups.add(mSettingsGroup);
		
		// The options start folded, so only the header row is shown at first.
		mSettingsGroup.setCollapsed(true);
		
		// Accounts group
		mAccountsGroup = new GroupedListAdapter.GroupedListGroup(this, mParent.getString(R.string.label_sync_accounts),
				null, false, false, null, null);
		mGroups.add(mAccountsGroup);
		
		// There is a single custom field initializer. Any item that belongs to mAccountsGroup is
		// drawn as an AccountView and bound to the SyncAccount stored in its cookie; all other
		// rows use the default views.
		mCustomFields = new GroupedListAdapter.CustomFieldInitializer[] {
			new GroupedListAdapter.CustomFieldInitializer() {
				public boolean isTypeOf(GroupedListAdapter.GroupedListItem item)
				{
					return mAccountsGroup.contains(item);
				}
			
				public View createView()
				{
					return new AccountView(mParent);
				}
				
				public void configureView(View view, GroupedListAdapter.GroupedListItem item, int position)
				{
					((AccountView)view).setAccount((SyncAccount)item.mCookie);
				}
			}
		};
		
		updateList();
		
		final Button helpButton = new Button(parent);
		LinearLayout container = new LinearLayout(parent);
		// Each side gets a quarter of the display width as padding, so the button spans the middle
		// half. On a 480 px screen that is 120 px on each side and a 240 px button.
		int width = ((WindowManager)parent.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

		container.setPadding(width / 4, 0, width / 4, 0);
		helpButton.setText(R.string.button_help);
		helpButton.setLayoutParams(Utils.fillLineLayout());
		helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(mParent);
				// These are parallel arrays. The index picked in the topic list selects both the
				// dialog title and its message, so the two arrays must stay the same length and
				// order.
				final int HELP_LABELS[] = { R.string.title_help_sync_config, R.string.title_help_sync_trouble };
				final int HELP_TOPICS[] = { R.string.message_help_sync_config, R.string.message_help_sync_trouble };
	    		
				alert.setTitle(R.string.title_help_topics);
				
				CharSequence items[] = new CharSequence[HELP_LABELS.length];
				for(int i = 0; i < HELP_LABELS.length; i++)
					items[i] = mParent.getString(HELP_LABELS[i]);
				
		    	alert.setItems(items, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id)
		            {
		                // The topic list is dismissed before the chosen help text opens in its own
		                // dialog.
		                dialog.dismiss();
		                Utils.showOkDialog(mParent, HELP_LABELS[id], HELP_TOPICS[id]);
		            }	
		        }
		    );
		    	
				alert.show();
			}
		});
		container.addView(helpButton);
		page.setFooter(container);
	}

	@Override
	protected int getEmptyGroupLabel(GroupedListAdapter.GroupedListGroup group)
	{
		// Only the accounts group gets an empty-state label. Returning 0 means no label for any
		// other group.
		return (group == mAccountsGroup) ? R.string.label_no_accounts : 0;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		// While automatic sync is off, rows of the settings group past position 0 are disabled.
		// Position 0 is always left to the superclass rule, as are rows outside that group.
		if (position > 0 && !mParent.getPrefs().getBoolean("syncAutoEnabled")) {
			Object item = getItem(position);
			if (item instanceof GroupedListAdapter.GroupedListItem && mSettingsGroup.indexOf(item) >= 0)
				return false;
		}
		return super.isEnabled(position);
	}
		
	/**
	 * Handles the action-bar menu ids set in updateList. 7000 opens the add-account chooser. 7017
	 * asks for confirmation first and then launches the reset auth activity with request code 170,
	 * whose result onActivityResult handles.
	 */
	public void itemSelected(int id)
	{
		switch(id) {
		case 7000:
			doAddAccount();
			break;
		case 7017:
			Utils.showYesNoDialog(mParent, R.string.title_pi_online_reset, R.string.message_pi_online_reset, 
					new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton)
		    	{
		    		mParent.startActivityForResult(new Intent(mParent, PIOResetAuthActivity.class), 
		    				170);
		    	}
		    });
			break;
		}
	}
	
	public void updateSyncStatus()
	{
		// Only the list's current child views are walked, so rows scrolled off screen are skipped.
		// They get their status when configureView calls setAccount again.
		for(int i = 0; i < mPage.mListView.getChildCount(); i++) {
			View v = mPage.mListView.getChildAt(i);
			if (v instanceof AccountView) {
				((AccountView)v).updateSyncStatus();
			}
		}
	}
	
	public void updateList()
	{
		SyncPrefs sp = SyncPrefs.getInstance(mParent);
		ArrayList<SyncAccount> accounts = sp.getAccounts();
		
		// Allow setting the new calendar as default
		if (mAccounts != null && accounts.size() > mAccounts.size()) {
			for(final SyncAccount account : accounts) {
				boolean found = false;
				
				// Look for each account
				for(SyncAccount a : mAccounts) {
					if (a.mId == account.mId) {
						found = true;
						break;
					}
				}
				
				if (!found) {
					// This is the new account
					// These account types come with their own task calendar
					if (account.mType == PIContract.PISyncAccounts.TYPE_TOODLEDO_V2 || 
						account.mType == PIContract.PISyncAccounts.TYPE_GTASK ||
						account.mType == PIContract.PISyncAccounts.TYPE_EXTASK) {
						final long calendarId = account.mTaskCalendarId;
						if (calendarId != Prefs.getInstance(mParent).getLong("defaultTaskCalendar"))
							Utils.showYesNoDialog(mParent, R.string.title_new_account, R.string.message_set_as_default_task, 
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton)
								{
									Prefs.getInstance(mParent).setLong("defaultTaskCalendar", calendarId);
								}
							});						
					} else if (account.mType == PIContract.PISyncAccounts.TYPE_EVERNOTE) {
						final long calendarId = account.mNoteCalendarId;
						if (calendarId != Prefs.getInstance(mParent).getLong("defaultNoteCalendar"))
							Utils.showYesNoDialog(mParent, R.string.title_new_account, R.string.message_set_as_default_note, 
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton)
								{
									Prefs.getInstance(mParent).setLong("defaultNoteCalendar", calendarId);
								}
							});						
					}
					break;	// New account is unique so no point in searching further
				}
			}
		}
		// A copy is sorted, ordered by the localized type label and then by username, both
		// ignoring case, so accounts of the same type sit together. Usernames pass through
		// Utils.notNull before comparing.
		mAccounts = new ArrayList<SyncAccount>(accounts);
		Collections.sort(mAccounts, new Comparator<SyncAccount>() {
			public int compare(SyncAccount s1, SyncAccount s2) {
				int cmp = mParent.getString(SyncPrefs.getTypeString(s1)).compareToIgnoreCase(
						mParent.getString(SyncPrefs.getTypeString(s2)));
				if (cmp == 0)
					cmp = Utils.notNull(s1.mUsername).compareToIgnoreCase(Utils.notNull(s2.mUsername));
				return cmp;
			}
		});
		// The menu is set on each refresh. The zero entries in both arrays sit between the two
		// commands at the same index, and the ids match those handled by itemSelected.
		mParent.mActionBar.setMenu(new int[] {
			R.string.menu_add_account,
			0,
			R.string.menu_reset_pi_online
		}, new int[] {
			7000,
			0,
			7017
		});
		
		// The group is rebuilt from scratch. Items carry no label, because AccountView draws
		// everything from the SyncAccount cookie.
		mAccountsGroup.clear();
		for(SyncAccount a : mAccounts)
			mAccountsGroup.add(new GroupedListAdapter.GroupedListItem(0, (CharSequence)null, a));
		this.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
        // Only RESULT_OK results are handled. For 301 and 300, the account name returned in the
        // intent is saved to tempGoogleAccountName and the matching continuation runs. For 303 and
        // 302, the continuation resumes with that saved pref, so those branches read whatever an
        // earlier result stored there. Code 170 shows a last warning before the reset is sent with
        // the userName and password extras returned by the reset activity. Every branch that
        // creates an account passes mOnCreate so the list refreshes.
        if (resultCode == Activity.RESULT_OK) {
       		if (requestCode == 301) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				mParent.getPrefs().setString("tempGoogleAccountName", accountName);					
				GTaskAuth.getAccountContinue().createAccountContinue(mParent, accountName, mOnCreate);
        	}
	
        	if (requestCode == 300) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				mParent.getPrefs().setString("tempGoogleAccountName", accountName);					
				GCalAuth.getAccountContinue().createAccountContinue(mParent, accountName, mOnCreate);
        	} else if (requestCode == 303) {
        		GTaskAuth.getAccountContinue().createAccountContinue(mParent, mParent.getPrefs().getString("tempGoogleAccountName"), mOnCreate);
        	} else if (requestCode == 302) {
        		GCalAuth.getAccountContinue().createAccountContinue(mParent, mParent.getPrefs().getString("tempGoogleAccountName"), mOnCreate);
        	} else if (requestCode == 170) {
        		// data is final so that the dialog callback can still read the extras after
        		// onActivityResult has returned.
        		Utils.showYesNoDialog(mParent, R.string.title_pi_online_reset, R.string.message_pi_online_reset_last_warning, new DialogInterface.OnClickListener() {
        	    	public void onClick(DialogInterface dialog, int whichButton)
        	    	{
        	    		Sync.resetPIOnline(mParent, data.getStringExtra("userName"), data.getStringExtra("password"));
        	    		Utils.showOkDialog(mParent, R.string.title_pi_online_reset, R.string.message_pi_online_reset_sent);
        	    	}
        	    });
        	} else if (requestCode == 14390) {
        		EvernoteAuth.createAccount(mParent, mOnCreate);
        	}
        }
	}
	
	private void doAddAccount()
	{
		// The chooser takes three parallel arrays: labels, icons and type constants. The constant
		// passed back to onItemSelected decides the flow. TYPE_GTASK and TYPE_GCAL share the same
		// icon.
		Resources res = mParent.getResources();
		ListDialog.selectItem(mParent, R.string.title_new_account, R.string.message_new_account,
				UtilsText.getStringArray(mParent, new int[]{R.string.label_pi_online, R.string.label_toodledo, R.string.label_gtask, 
				R.string.label_gcal, R.string.label_extask, R.string.label_evernote}), 
				new Drawable[]{res.getDrawable(R.drawable.icon_pi_online), res.getDrawable(R.drawable.icon_toodledo), 
					res.getDrawable(R.drawable.icon_gtask), res.getDrawable(R.drawable.icon_gtask), 
					res.getDrawable(R.drawable.icon_exchange), res.getDrawable(R.drawable.icon_evernote)}, 
				new int[]{PIContract.PISyncAccounts.TYPE_PIO, PIContract.PISyncAccounts.TYPE_TOODLEDO_V2, PIContract.PISyncAccounts.TYPE_GTASK, PIContract.PISyncAccounts.TYPE_GCAL, PIContract.PISyncAccounts.TYPE_EXTASK, PIContract.PISyncAccounts.TYPE_EVERNOTE}, 
				new ListDialog.OnItemSelected() {
			public void onItemSelected(int constant)
			{
				switch(constant) {
				case PIContract.PISyncAccounts.TYPE_PIO:
					// Enforce one-PIO-account rule
					for(SyncAccount a : mAccounts) {
						if (a.mType == PIContract.PISyncAccounts.TYPE_PIO) {
							Utils.showOkDialog(mParent, R.string.title_pio_already_present, R.string.message_pio_already_present);
							return;
						}
					}
					// All three auth activities here use request code 101.
					mParent.startActivityForResult(new Intent(mParent, PIOAuthActivity.class), 101);
					break;
				case PIContract.PISyncAccounts.TYPE_TOODLEDO_V2:
					mParent.startActivityForResult(new Intent(mParent, ToodledoAuthActivity.class), 101);
					break;
				case PIContract.PISyncAccounts.TYPE_GTASK:
					GoogleAuth.createAccountStart(mParent, GTaskAuth.getAccountContinue(), mOnCreate, PIContract.PISyncAccounts.TYPE_GTASK);
					break;
				case PIContract.PISyncAccounts.TYPE_GCAL:
					// Like TYPE_PIO, only one TYPE_GCAL account may exist. When none exists, an
					// extra yes/no dialog must be accepted before the auth flow starts.
					for(SyncAccount a : mAccounts) {
						if (a.mType == PIContract.PISyncAccounts.TYPE_GCAL) {
							Utils.showOkDialog(mParent, R.string.title_gcal_already_present, R.string.message_gcal_already_present);
							return;
						}
					}
					Utils.showYesNoDialog(mParent, R.string.title_google_calendar_sync, R.string.message_google_calendar_sync, 
							new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton)
				    	{	
							GoogleAuth.createAccountStart(mParent, GCalAuth.getAccountContinue(), mOnCreate, PIContract.PISyncAccounts.TYPE_GCAL);
				    	}
				    });
					break;
				case PIContract.PISyncAccounts.TYPE_EXTASK:
					mParent.startActivityForResult(new Intent(mParent, ExTaskAuthActivity.class), 101);
					break;
				case PIContract.PISyncAccounts.TYPE_EVERNOTE:
					PI.getEvernoteSession(mParent).authenticate(mParent);
					break;
				}
			}
		});
	}
	
	/**
	 * With deleteData true, the account's calendars in the own-calendar provider are deleted
	 * outright. Otherwise they are unlinked by clearing _sync_id, and the account's tasks, notes,
	 * folders and contexts are moved to the local account (account_type 0). In both cases the
	 * account's task and note calendars and its SyncPrefs entry are then removed, and the list is
	 * refreshed.
	 */
	private void deleteAccount(SyncAccount account, boolean deleteData)
	{
		ContentResolver cr = mParent.getContentResolver();
		
		// Delete account's Calendar data
		String accountType = SyncPrefs.getAccountTypeString(account);
		if(deleteData) {
			// A null type string gives nothing to match on, so the calendar step is skipped, but
			// the rest of the deletion still runs.
			if (accountType != null)
				cr.delete(PIOwnCalendarContract.Calendars.CONTENT_URI, " account_type = ?", 
						new String[]{SyncPrefs.getAccountTypeString(account)});
		} else {
			// If we don't delete data then it's no longer syncing with this calendar
			// account (unlink it)
			if (accountType != null) {
				ContentValues cv = new ContentValues();
				cv.putNull("_sync_id");

				// This calendars are owned by PIO even if they represent a Google, Toodledo, etc. account
				Uri uri = PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().
						appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true").
						appendQueryParameter("account_name", "PIO Calendar").
						appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).build();
				cr.update(uri, cv, " account_type = ?", 
						new String[]{SyncPrefs.getAccountTypeString(account)});
			}
			
			ContentValues cvTask = new ContentValues();
			ContentValues cvNote = new ContentValues();
			Cursor c;

			// Reassign items from this account to the "Local Only" account
			c = cr.query(PIContract.PICalendars.CONTENT_URI,
					new String[] { "item_type", "_id" }, 
					"account_type=0", null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						int itemType = c.getInt(0);
						if (itemType == PIContract.PICalendars.ITEM_TYPE_TASK)
							cvTask.put("calendar_id", c.getLong(1));
						else if (itemType == PIContract.PICalendars.ITEM_TYPE_NOTE)
							cvNote.put("calendar_id", c.getLong(1));
					} while(c.moveToNext());
				}
				c.close();
			}
			// Tasks and notes in the account's task and note calendars are repointed in bulk. The
			// calendar ids are passed as string selection args.
			cr.update(PIContract.PITasks.CONTENT_URI, cvTask, "calendar_id=?",
					new String[] { "" + account.mTaskCalendarId });
			cr.update(PIContract.PINotes.CONTENT_URI, cvNote, "calendar_id=?",
					new String[] { "" + account.mNoteCalendarId });
			
			// Reassign folders and contexts to the "Local Only" account
			c = cr.query(PIContract.PISyncAccounts.CONTENT_URI, 
					new String[] { "_id" },
					"account_type=0", null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					ContentValues cvFolder = new ContentValues();
					ContentValues cvContext = new ContentValues();

					cvFolder.put("folder_account_id", c.getLong(0));
					cvContext.put("context_account_id", c.getLong(0));
					cr.update(PIContract.PIFolders.CONTENT_URI, cvFolder, 
							"folder_account_id=" + account.mId, null);
					cr.update(PIContract.PIContexts.CONTENT_URI, cvContext, 
							"context_account_id=" + account.mId, null);
				}
				c.close();
			}
		}
		
		// This runs in both branches and after the reassignment, so items are moved off these
		// calendars before the calendars are deleted.
		cr.delete(PIContract.PICalendars.CONTENT_URI.buildUpon().appendPath("" + account.mTaskCalendarId).build(), null, null);
		cr.delete(PIContract.PICalendars.CONTENT_URI.buildUpon().appendPath("" + account.mNoteCalendarId).build(), null, null);
		
		// Delete account data
		SyncPrefs prefs = SyncPrefs.getInstance(mParent);	
		prefs.deleteAccount(account.mId);
		updateList();
	}
	
	private void doSync(long accountId)
	{
		Sync.doSync(mParent, accountId);
	}
	
	/**
	 * A custom row laid out by hand in four columns: sync indicator, info text, enabled checkbox
	 * and menu button. mAccount stays null until setAccount is called, and it changes whenever the
	 * list reuses the view for another account.
	 */
	private class AccountView extends ViewGroup
	{
		SyncAccount mAccount;
		ImageView mSyncIndicator;
		LinearLayout mInfoContainer;
		TextView mName;
		TextView mSyncDate;
		CheckBox mEnabled;
		ImageButton mMenu;
		
		/**
		 * Side of the square column cells in pixels, set to 44 scaled units in the constructor.
		 * onMeasure and onLayout use it for sizing and placement.
		 */
		int mButtonSize;
		
	    public AccountView(Context ctx)
	    {
	        super(ctx);
	        
	        ThemePrefs theme = ThemePrefs.getInstance(ctx);
	        
	        mSyncIndicator = new ImageView(ctx);
	        mSyncIndicator.setBackgroundDrawable(theme.getButtonBg());
	        mSyncIndicator.setScaleType(ImageView.ScaleType.CENTER);
	        // Tapping the indicator starts a sync of this row's current account.
	        mSyncIndicator.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v)
	    		{
	    			doSync(mAccount.mId);
	    		}
	    	});
	        addView(mSyncIndicator);

	        mInfoContainer = new LinearLayout(ctx);
	        mInfoContainer.setOrientation(LinearLayout.VERTICAL);
	        int pad = Utils.scale(ctx, 5);
	        mInfoContainer.setPadding(0, pad, 0, pad);
	        addView(mInfoContainer);
	        
	        mName = new TextView(ctx);
	        mName.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
	        mName.setBackgroundColor(Color.TRANSPARENT);
	        // The name text is made 30% larger than the TextView default size.
	        mName.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mName.getTextSize() * 1.3f);
	        mName.setLayoutParams(Utils.fillLineLayout());
	        mName.setGravity(Gravity.LEFT | Gravity.TOP);
	        mInfoContainer.addView(mName);
	        
	        mSyncDate = new TextView(ctx);
	        mSyncDate.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
	        mSyncDate.setBackgroundColor(Color.TRANSPARENT);
	        mInfoContainer.addView(mSyncDate);
	        
	        mEnabled = new CheckBox(ctx);
	        // Changes are written through only when mAccount is set, which lets setAccount change
	        // the box without saving it.
	        mEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	        	{
	        		if (mAccount != null) {
		        		mAccount.mEnabled = isChecked;
		        		SyncPrefs.getInstance(getContext()).updateAccount(mAccount);
	        		}
	        	}
	        });
	        addView(mEnabled);
	        
	        mMenu = new ImageButton(ctx);
	        mMenu.setBackgroundDrawable(theme.getButtonBg());
	        mMenu.setImageDrawable(PageSync.this.mParent.mMenuDrawable);
	        mMenu.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(final View v)
	        	{
	        		// The popup is anchored at the center of the menu button, translated from this
	        		// row's coordinates into the content view's.
	        		Point position = new Point(v.getLeft() + v.getMeasuredWidth() / 2, v.getTop() + v.getMeasuredHeight() / 2);
	    	    	Utils.translateCoordinates(position, AccountView.this, PageSync.this.mParent.mContentView);
					// TYPE_PIO accounts get an extra task-email entry, 7018. The zeros in the
					// label and id arrays line up, so both arrays keep the same length.
					PopupEngine.showPopupMenu(PageSync.this.mParent.mContentView, 
							UtilsText.getStringArray(getContext(), mAccount.mType == PIContract.PISyncAccounts.TYPE_PIO ? 
									new int[] { R.string.menu_sync_now, R.string.menu_task_email, 0, R.string.menu_delete } :
									new int[] { R.string.menu_sync_now, 0, R.string.menu_delete }), 
							mAccount.mType == PIContract.PISyncAccounts.TYPE_PIO ?
									new int[] { 7003, 7018, 
									0, 7005 } :
									new int[] { 7003, 
									0, 7005 },
							position, PopupEngine.MenuDirection.UP_LEFT, new PopupEngine.BasicMenuListener() {
						public void itemSelected(int id)
						{
							switch(id) {
							case 7003:
								doSync(mAccount.mId);
								break;
							case 7005:
								// Deletion takes two steps: confirm it, then pick delete data
								// (positive), keep data (negative) or cancel (neutral). Cancel
								// does nothing.
								Utils.showYesNoDialog(PageSync.this.mParent, R.string.title_delete_account, R.string.message_delete_account, 
										new DialogInterface.OnClickListener() {
							    	public void onClick(DialogInterface dialog, int whichButton)
							    	{
										AlertDialog.Builder alert = new AlertDialog.Builder(PageSync.this.mParent);
										alert.setInverseBackgroundForced(true);
										
										alert.setTitle(R.string.title_delete_data);
										alert.setMessage(R.string.message_delete_data);
										alert.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton)
											{
												PageSync.this.deleteAccount(mAccount, true);
											}		    	
									    });
										alert.setNegativeButton(R.string.button_keep, new DialogInterface.OnClickListener() {
										    public void onClick(DialogInterface dialog, int whichButton)
										    {
										    	// Keep data
												PageSync.this.deleteAccount(mAccount, false);
										    }
										});			
									    alert.setNeutralButton(R.string.button_cancel, null);
									    alert.show();	
									   }
								});
								break;
							case 7018:
								// taskMail comes from the account's extra params and defaults to
								// an empty string. An empty value shows a fixed message; any other
								// value is formatted into the template.
								String taskMail = mAccount.mExtraParams.optString("taskMail", "");
								if (taskMail.isEmpty()) 
									Utils.showOkDialog(PageSync.this.mParent, R.string.title_task_email, R.string.message_task_email_empty);
								else
									Utils.showOkDialog(PageSync.this.mParent, R.string.title_task_email, 
											String.format(PageSync.this.mParent.getString(R.string.message_task_email_template), taskMail));
								break;
							}
						}
					});
	        	}
	        });
	        addView(mMenu);
	        
	        mButtonSize = Utils.scale(ctx, 44);
	    }
	    
	    private void updateSyncStatus()
	    {
	    	// Starts the spinning animation only when the account is syncing and no animation is
	    	// attached. Stopping it is left to the repeat listener, which checks mActiveSync on
	    	// each turn.
	    	boolean syncing = PageSync.this.mParent.mActiveSync.contains(mAccount.mId);
	    	if (syncing != (mSyncIndicator.getAnimation() != null)) {
		    	if (syncing) {
		    		// The animation makes one full turn about the view's center every 1000 ms at a
		    		// linear pace, repeating until the listener cancels it.
		    		RotateAnimation a = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
		    				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		    		a.setDuration(1000);    		
		    		a.setInterpolator(new LinearInterpolator());
		    		a.setRepeatCount(Animation.INFINITE);
		    		a.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {}
						public void onAnimationStart(Animation animation) {}
						public void onAnimationRepeat(Animation animation)
						{
							// On each repeat, roughly once a second, the status is reported and
							// mActiveSync is checked again. When the account is no longer syncing,
							// the animation is removed and the indicator is re-enabled.
							Sync.reportSyncStatus(mCtx);
							if (!PageSync.this.mParent.mActiveSync.contains(mAccount.mId)) {
								animation.cancel();
								mSyncIndicator.setAnimation(null);
								mSyncIndicator.setEnabled(true);
							}
						}
		    		});
		    		mSyncIndicator.startAnimation(a);
		    		// The indicator is disabled while spinning, so a tap cannot start another sync
		    		// of the same account.
		    		mSyncIndicator.setEnabled(false);
		    	}
	    	}
	    }
	    
	    public void setAccount(SyncAccount account)
	    {
	    	Context ctx = getContext();

	    	// Create a variation of the sync icon and apply color if account requires so
	        FilteredDrawable fdSyncIcon = new FilteredDrawable(ctx, R.drawable.btn_sync);
	        // A color of 0 keeps the plain icon. Any other value tints it with SRC_IN, which keeps
	        // the icon's shape but replaces its color.
	        if (account.mColor != 0)
	        	fdSyncIcon.setColorFilter(account.mColor, PorterDuff.Mode.SRC_IN);
	    	
	    	mSyncIndicator.setImageDrawable(fdSyncIcon);
	    	mName.setText(PageSync.this.mParent.getString(SyncPrefs.getTypeString(account)) + " (" + account.mUsername + ")");
	    	
	    	String lastSync;
	    	// An mLastSync of 0 shows the "never" label. Any other value is shown as a medium date
	    	// followed by hours and minutes.
	    	if (account.mLastSync == 0)
	    		lastSync = PageSync.this.mParent.getString(R.string.label_last_sync_never);
	    	else 
	    		lastSync = UtilsDate.dateToMediumString(ctx, account.mLastSync) + " "
						+ UtilsDate.dateToHoursMinutesStr(ctx, account.mLastSync);
	    	mSyncDate.setText(PageSync.this.mParent.getString(R.string.label_last_sync) + ": " + lastSync);
	    	
	    	mAccount = null;	// This causes enabled check to be ignored
	    	// setChecked calls the listener at once when the state changes, so mAccount is
	    	// restored only afterward. The listener sees null and saves nothing, even when the row
	    	// is being reused for another account.
	    	mEnabled.setChecked(account.mEnabled);
	    	mAccount = account;
	    	
	    	// Starts the spinner for the newly bound account if it is syncing.
	    	updateSyncStatus();
	    }
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
    		// The indicator and menu are measured as exact squares of mButtonSize, and the
    		// checkbox at its natural size. The info container gets the full width minus three
    		// columns, and the row is as tall as the larger of mButtonSize and the info text. With
    		// mButtonSize 66 and a width of 480, the info container is 282 px wide.
    		int childSpec = MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY);
    		int fitContentSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
    		
    		mSyncIndicator.measure(childSpec, childSpec);
    		mEnabled.measure(fitContentSpec, fitContentSpec);
    		mMenu.measure(childSpec, childSpec);
    		
    		int width = MeasureSpec.getSize(widthMeasureSpec);
    		mInfoContainer.measure(MeasureSpec.makeMeasureSpec(width - mButtonSize * 3, MeasureSpec.EXACTLY),
    				fitContentSpec);
    		setMeasuredDimension(width, Math.max(mButtonSize, mInfoContainer.getMeasuredHeight()));
		}
	
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			// x walks from left to right. The indicator and checkbox are centered in cells
			// mButtonSize wide, and every child is centered vertically. With a width of 480 and
			// mButtonSize 66: indicator 0–66, info 66–348, checkbox centered in 348–414, menu
			// starting at 414.
			int height = getMeasuredHeight();
			int x = 0;
			
			mSyncIndicator.layout(x + (mButtonSize - mSyncIndicator.getMeasuredWidth()) / 2, 
					(height - mSyncIndicator.getMeasuredHeight()) / 2, 
					x + (mButtonSize + mSyncIndicator.getMeasuredWidth()) / 2, 
					(height + mSyncIndicator.getMeasuredHeight()) / 2);

			x += mButtonSize;
			
			mInfoContainer.layout(x, (height - mInfoContainer.getMeasuredHeight()) / 2, 
					x + mInfoContainer.getMeasuredWidth(), (height + mInfoContainer.getMeasuredHeight()) / 2);

			x += mInfoContainer.getMeasuredWidth();
			
			mEnabled.layout(x + (mButtonSize - mEnabled.getMeasuredWidth()) / 2, 
					(height - mEnabled.getMeasuredHeight()) / 2, 
					x + (mButtonSize + mEnabled.getMeasuredWidth()) / 2, 
					(height + mEnabled.getMeasuredHeight()) / 2);

			x += mButtonSize;

			mMenu.layout(x, 
					(height - mMenu.getMeasuredHeight()) / 2, 
					x + mMenu.getMeasuredWidth(), 
					(height + mMenu.getMeasuredHeight()) / 2);
		}
	}
}
