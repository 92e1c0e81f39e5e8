/*
 * Lists the device's contact accounts and lets the user choose which ones are shown, give each one
 * a color and pick one as the default. Visibility is kept in a ContactAccountFilter that is loaded
 * from and written back to the "appContactAccountFilter" pref as a string, both by each row's
 * checkbox and by the show-all and hide-all menu. Picking a color starts ColorSelectionActivity
 * with request 107 and the account key as "cookie". The result handler turns that key back into an
 * account, stores the color in AccountColorPrefs and reloads the list.
 */
package net.ixsaza.pi3.managers;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.IconCheckMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.controls.activities.ColorSelectionActivity;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.controls.drawables.TopRightBadgeDrawable;
import net.ixsaza.pi3.data.model.ModelContactAccount;
import net.ixsaza.pi3.prefs.AccountColorPrefs;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class ContactAccountManagerActivity extends ActionBarListActivity {

	ContactAccountListAdapter mAdapter;
	AccountColorPrefs mColorPrefs;
	ModelContactAccount.ContactAccountFilter mFilter;
	Prefs mPrefs;
	
	Drawable mMenuDrawable;	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// This helper calls super.onCreate and builds the screen, so Kiwi.onCreate only runs after
    	// the action bar, list and adapter exist.
    	onCreateContactAccountManagerActivity(savedInstanceState);
        Kiwi.onCreate(this, true);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Kiwi.onPause(this);
    }

	/**
	 * The ids here match the command array given to setMenu in the setup method.
	 */
	protected PopupEngine.MenuListener prepareMenuListener() {
    	return new PopupEngine.BasicMenuListener() {
    		@Override
    		public void itemSelected(int id) {
    			switch(id){
    			// Both commands start from an empty filter. 7007 stops there, so every account
    			// shows; 7008 then excludes each loaded account, so every account is hidden.
    			case 7007:
    			case 7008:
    				mFilter.clear();
    				if (id == 7008) {
    					for (ModelContactAccount account : mAdapter.mAccounts)
    						mFilter.addExcludedAccount(account.mAccountName, account.mAccountType.mType);
    				}
	    			mPrefs.setString("appContactAccountFilter", mFilter.toString());
	    			// Redrawing the rows runs setAccount again, which sets each checkbox from the
	    			// changed filter.
	    			mAdapter.notifyDataSetChanged();
    				break;
    			}
     			
    		}
     	};
	}
	
    private void onCreateContactAccountManagerActivity(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	mPrefs = Prefs.getInstance(this);
    	mColorPrefs = AccountColorPrefs.getInstance(this);
    	// The filter is rebuilt from the same string form that toString writes back after each
    	// change.
    	mFilter = new ModelContactAccount.ContactAccountFilter(mPrefs.getString("appContactAccountFilter"));
    	
    	mMenuDrawable = getResources().getDrawable(R.drawable.btn_menu_item);
		// SRC_IN keeps the drawable's shape but paints it in the theme's icon color.
		mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);

		mActionBar.setCompactMode(true);
		
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}					
		});
		mActionBar.addTitleButton(R.string.title_contact_accounts);

 		// Labels and commands pair by index: menu_show_all gives 7007 and menu_hide_all gives
 		// 7008.
 		mActionBar.setMenu(
				new int[] { R.string.menu_show_all, R.string.menu_hide_all },
				new int[] { 7007, 7008 }
		);
		
		int pad = mActionBar.enableLandscapePadding(true);
		mContainer.setPadding(pad * 3, 0, pad * 3, 0);
    	
    	// The constructor loads the accounts at once, so the list is filled before it is attached.
    	mAdapter = new ContactAccountListAdapter();
    	mListView.setAdapter(mAdapter);
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
    	Dialog result = Kiwi.onCreateDialog(this, id);
    	return result != null ? result : super.onCreateDialog(id);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
    	Dialog result = Kiwi.onCreateDialog(this, id);
    	return result != null ? result : super.onCreateDialog(id, args);
    }
    
    private class ContactAccountListAdapter extends BaseAdapter {
    	
    	ArrayList<ModelContactAccount> mAccounts;
    	
    	public ContactAccountListAdapter() {
    		updateList();
    	}

    	/**
    	 * Each call builds a new list and swaps it in whole, so the rows always reflect the latest
    	 * load.
    	 */
    	public void updateList() {

    		ArrayList<ModelContactAccount> accounts = new ArrayList<ModelContactAccount>();
    		ModelContactAccount.loadAccounts(ContactAccountManagerActivity.this, accounts);
    		
    		mAccounts = accounts;
    		notifyDataSetChanged();
    	}
    	
		public int getCount() { return mAccounts.size(); }
		public Object getItem(int position) { return mAccounts.get(position); }
		public long getItemId(int position) { return position; }
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactAccountView view;
			// Reused views are cast straight to ContactAccountView, because this adapter only
			// creates that type.
			if (convertView == null) view = new ContactAccountView(ContactAccountManagerActivity.this);
			else view = (ContactAccountView)convertView;
			
			view.setAccount((ModelContactAccount) getItem(position));
            return view;
		}
		
    }

    
    /**
     * One row per account, with a badge icon, a two-line label and a checkbox that means "shown".
     */
    private class ContactAccountView extends IconCheckMenuListItem {
    	
		ModelContactAccount mAccount;
		int mIconSize;
		
		public ContactAccountView(Context ctx) {
			super(ctx, mMenuDrawable, mContentView);
			mIconSize = Utils.scale(ctx, 32.0f);
			// The listener reads mAccount when it fires, not when it is built, so a recycled row
			// acts on whichever account it currently shows.
			mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checked means the account is taken out of the exclusions; unchecked adds it
					// to them.
					if (isChecked) mFilter.removeExcludedAccount(mAccount.mAccountName, mAccount.mAccountType.mType);
					else mFilter.addExcludedAccount(mAccount.mAccountName, mAccount.mAccountType.mType);
					mPrefs.setString("appContactAccountFilter", mFilter.toString());
				}
			});
		}

		public void setAccount(ModelContactAccount account) {
	
			// mAccount is set before setChecked at the end, so any checkbox callback during
			// binding already sees the new account.
			mAccount = account;
						
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			
			ssb.append(mAccount.mAccountType.mText);
			ssb.setSpan(new RelativeSizeSpan(1.1f), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			ssb.append("\n");
			// Example: if the type text is "Google", the first span covers 0 to 6, the newline
			// sits at 6 and offset is 7, so the smaller span starts at the account name.
			int offset = ssb.length();
			ssb.append(mAccount.mAccountName);
			
			// The default label is only added when both the stored name and the stored type match
			// this account.
			if (mAccount.mAccountName.equals(mPrefs.getString("defaultContactAccountName")) &&
				mAccount.mAccountType.mType.equals(mPrefs.getString("defaultContactAccountType"))) {
				ssb.append(", ");
				ssb.append(getContext().getText(R.string.label_calendar_default));
			}
			
			ssb.setSpan(new RelativeSizeSpan(0.9f), offset, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			
			mName.setText(ssb);

			// With a type icon, a color badge at the bottom left is layered under the type icon at
			// half size in the top right. Without one, only the color badge is shown.
			if (mAccount.mAccountType.mIcon != null) {
				mIcon.setImageDrawable(new LayerDrawable(new Drawable[] {
						new ColorBadgeDrawable(mColorPrefs.getColor(mAccount.mAccountName, mAccount.mAccountType.mType), mIconSize).setGravity(Gravity.BOTTOM | Gravity.LEFT),
						new TopRightBadgeDrawable(mAccount.mAccountType.mIcon, mIconSize/2, mIconSize)								
					}));
			} else {
				mIcon.setImageDrawable(
						new ColorBadgeDrawable(mColorPrefs.getColor(mAccount.mAccountName, mAccount.mAccountType.mType), mIconSize)
								.setGravity(Gravity.BOTTOM | Gravity.LEFT));
			}
			mCheck.setChecked(mFilter.shouldExcludeAccount(mAccount.mAccountName, mAccount.mAccountType.mType) ? false : true);
		}
		
		
		
		@Override
		public int[] getMenuLabels() {	return new int[] { R.string.menu_set_color, R.string.menu_set_default }; }
		
		@Override
		public int[] getMenuCommands() { return new int[] { 7009, 5000 }; }
		
		@Override
		public PopupEngine.MenuListener getMenuListener() {
       		return new PopupEngine.BasicMenuListener() {
	    		@Override
				public void itemSelected(int id) {						
					switch(id) {
					case 7009:
						Intent i = new Intent(ContactAccountManagerActivity.this, ColorSelectionActivity.class);
						i.putExtra("color", mColorPrefs.getColor(mAccount.mAccountName, mAccount.mAccountType.mType));
						i.putExtra("cookie", mAccount.getKey());
						// Request code 107 is the one the result handler checks before reading
						// "color" and "cookie".
						ContactAccountManagerActivity.this.startActivityForResult(i, 107);
						break;
					case 5000:
						mPrefs.setString("defaultContactAccountName", mAccount.mAccountName);
						mPrefs.setString("defaultContactAccountType", mAccount.mAccountType.mType);
		    			// Reloading moves the default label to the newly chosen account.
		    			mAdapter.updateList();
						break;
					}	
				}				    		
    		};
		}
    }


	@Override
	public void onStart() {
		super.onStart();
        Kiwi.onStart(this);
	}


	@Override
	public void onStop() {
		super.onStop();
        Kiwi.onStop(this);
	}


	@Override
	public void onResume() {
		super.onResume();
        Kiwi.onResume(this);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
        Kiwi.onDestroy(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Kiwi gets the result first; this activity's handler only runs when Kiwi.onActivityResult
        // returns false.
        if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
        	onActivityResultContactAccountManagerActivity(requestCode, resultCode, data);
    }

	private void onActivityResultContactAccountManagerActivity(int requestCode, int resultCode, Intent data) {
    	
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
				case 107:
					String cookie = data.getStringExtra("cookie");
					// The cookie is the key from getKey, which fromKey turns back into an Account
					// with name and type.
					Account account = ModelContactAccount.fromKey(cookie);
					// If no color comes back, black is stored.
					int color = data.getIntExtra("color", Color.BLACK);
					mColorPrefs.setColor(account.name, account.type, color);
					break;
			}
			
			// Any OK result reloads the list so the new color badge shows.
			mAdapter.updateList();
		}
    	
		super.onActivityResult(requestCode, resultCode, data);
    }
}
