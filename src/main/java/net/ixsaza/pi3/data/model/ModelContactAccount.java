/*
 * Builds the list of accounts that hold or sync contacts, and lets the user pick one of them or
 * exclude some of them. loadAccounts merges two sources: the distinct name/type pairs found on raw
 * contacts, and the accounts marked syncable for the contacts authority. Each pair becomes a
 * ModelContactAccount that shares one AccountType per type, with a label and icon taken from the
 * type's authenticator package. The list is then sorted and can be shown by selectAccount.
 * ContactAccountFilter keeps a set of excluded pairs and turns the remaining accounts into an SQL
 * selection on contact ids.
 */
package net.ixsaza.pi3.data.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.controls.drawables.TopRightBadgeDrawable;
import net.ixsaza.pi3.prefs.AccountColorPrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Contact account model: account name together with its account type
 */
public class ModelContactAccount {

	/**
	 * Account type of on-device phone contacts; when its package cannot be resolved, loadResources
	 * gives it the app's own label and colored icon.
	 */
	public static final String PHONE_CONTACTS_TYPE = "vnd.sec.contact.phone";
	
	/**
	 * Per-type label and icon holder; loadAccounts reuses one instance for every account of a type
	 * that has a matched authenticator, so mText drives both sorting and dialog labels while mIcon
	 * may stay null.
	 */
	public static class AccountType {
		public String mType;                       
		public int mIconId;
		public int mTextId;
		public CharSequence mText;
		public String mPackageName; 
		public Drawable mIcon;
		
		/**
		 * Resolves mText and mIcon from the authenticator's package through a package context,
		 * falling back to the app's resources or the raw type string.
		 */
		public void loadResources(Context ctx) {
			Context otherContext = null;
			try {
				// Types created without an authenticator have no package name, so otherContext
				// stays null and the fallback branch below is used.
				if(mPackageName != null) {
					otherContext = ctx.createPackageContext(mPackageName, Context.CONTEXT_IGNORE_SECURITY);
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
			
			// A package that cannot be found also leaves otherContext null, so it takes the same
			// fallback as a missing package name.
			if(otherContext != null) {
				// A zero id means the authenticator supplied no label or icon, so the raw type
				// string is shown and no icon is set.
				if(mTextId != 0) {
					mText = otherContext.getText(mTextId);
				} else {
					mText = mType;
				}
				if(mIconId != 0) {
					mIcon = otherContext.getResources().getDrawable(mIconId);
				} else {
					mIcon = null;
				}
			} else {
				if(mType.equals(PHONE_CONTACTS_TYPE)) {
					mText = ctx.getText(R.string.label_phone_contacts);
					mIcon = Utils.getColoredIcon(ctx, R.drawable.icon_phone_contacts);
				} else {
					mText = mType;
					mIcon = null;
				}
			}
		}
	}

	/**
	 * Set of excluded name/type pairs, persisted as "name,type:name,type"; toString writes that
	 * form and the constructor parses it, and mFilterString caches the built selection.
	 */
	public static class ContactAccountFilter {
		ArrayList<Account> mExcludeAccounts;
		String mFilterString;
		
		/**
		 * Example: "a,t1:b,t2" yields two excluded accounts; "a,t1:bad" hits the malformed check
		 * on its second entry and leaves mExcludeAccounts null.
		 */
		public ContactAccountFilter(String excludeAccountsString) {
			mExcludeAccounts = new ArrayList<Account>();
			if(!TextUtils.isEmpty(excludeAccountsString)) {
				String[] accounts = excludeAccountsString.split(":");
				if(accounts.length != 0) {
					for(String account : accounts) {
						String[] accountParts = account.split(",");
						// Any entry without exactly two non-empty parts drops the whole list, so a
						// damaged string excludes nothing rather than only part of it.
						if(accountParts.length != 2 || TextUtils.isEmpty(accountParts[0]) || TextUtils.isEmpty(accountParts[1])) {
							mExcludeAccounts = null;
							return;
						}
						Account acc = new Account(accountParts[0], accountParts[1]);
						mExcludeAccounts.add(acc);
					}
				}
			}
		}
		
		public boolean shouldExcludeAccount(String accountName, String accountType) {
			// A null or empty list excludes nothing; matching is exact and case sensitive on both
			// name and type.
			if(mExcludeAccounts == null || mExcludeAccounts.size() == 0) return false;
			for(Account account : mExcludeAccounts ) {
				if(accountName.equals(account.name) && accountType.equals(account.type)) return true;
			}
			return false;
		}
		
		public void clear() {
			if(mExcludeAccounts != null) {
				mExcludeAccounts.clear();
			}
			mFilterString = null;
		}

		/**
		 * A pair already excluded is not added again.
		 */
		public void addExcludedAccount(String accountName, String accountType) {
			// Already excluded pairs return early, so add never duplicates an entry.
			if(shouldExcludeAccount(accountName, accountType)) return;
			if(mExcludeAccounts == null) {
				mExcludeAccounts = new ArrayList<Account>();
			}
			mExcludeAccounts.add(new Account(accountName, accountType));
			// Resetting the cache forces toFilterString to rebuild with the new exclusion.
			mFilterString = null;
		}
		
		/**
		 * Removes only the first matching entry; an absent pair leaves the list and cached
		 * selection unchanged.
		 */
		public void removeExcludedAccount(String accountName, String accountType) {
			if(mExcludeAccounts == null) {
				mExcludeAccounts = new ArrayList<Account>();
			}
			for(int i = 0; i < mExcludeAccounts.size(); i++) {
				Account account = mExcludeAccounts.get(i);
				if(accountName.equals(account.name) && accountType.equals(account.type)) {
					mExcludeAccounts.remove(i);
					mFilterString = null;
					break;
				}
			}
		}
		
		@Override
		public String toString() {
			// Returns null rather than an empty string when nothing is excluded; the constructor
			// treats both as no exclusions.
			if(mExcludeAccounts == null || mExcludeAccounts.size() == 0) return null;
			StringBuffer buf = new StringBuffer();
			for(Account account : mExcludeAccounts) {
				if(buf.length() != 0) buf.append(":");
				buf.append(account.name);
				buf.append(",");
				buf.append(account.type);
			}
			return buf.toString();
		}
		
		/**
		 * Builds a selection that keeps contacts with a raw contact in any listed account that is
		 * not excluded. The result is cached on first build until add, remove or clear changes
		 * the excluded accounts.
		 */
		public String toFilterString(Context ctx) {
			if(mFilterString != null) {
				return mFilterString;
			} else if(mExcludeAccounts == null || mExcludeAccounts.size() == 0) {
				return null;
			}
			
			StringBuffer buf = new StringBuffer();
			ArrayList<ModelContactAccount> items = new ArrayList<ModelContactAccount>();
			// The selection lists the accounts present at build time; the cached result keeps that
			// set until add, remove or clear resets it.
			ModelContactAccount.loadAccounts(ctx, items);
			int clauseCount = 0;
			
			buf.append("(");
			buf.append(Contacts._ID);
			buf.append(" IN (SELECT ");
			buf.append(RawContacts.CONTACT_ID);
			buf.append(" FROM view_raw_contacts WHERE ");
			
			for(ModelContactAccount item : items) {
				// Example: accounts (a,t1) and (b,t2) with (b,t2) excluded give "(_id IN (SELECT
				// contact_id FROM view_raw_contacts WHERE (account_name='a' AND
				// account_type='t1')))".
				if(shouldExcludeAccount(item.mAccountName, item.mAccountType.mType)) continue;
				if(clauseCount != 0) buf.append(" OR ");
				
				// Quotes are doubled so that names stay inside the SQL string literal
				buf.append("(");
				buf.append(RawContacts.ACCOUNT_NAME);
				buf.append("='");
				buf.append(item.mAccountName.replace("'", "''"));
				buf.append("' AND ");
				buf.append(RawContacts.ACCOUNT_TYPE);
				buf.append("='");
				buf.append(item.mAccountType.mType.replace("'", "''"));
				buf.append("'");
				buf.append(")");
				clauseCount++;
			}
			
			buf.append(")");
			buf.append(")");
			if(clauseCount != 0) {
				mFilterString = buf.toString();
			} else {
				// When every account is excluded the WHERE would be empty, which is not valid SQL,
				// so "(1=2)" is used to match no contacts.
				mFilterString = "(1=2)";
			}
			return mFilterString;
		}
	}
	
	public String mAccountName;
	public AccountType mAccountType;
	public int mTag;
	
	public String getKey() {
		return new StringBuilder(String.valueOf(mAccountName)).append(",").append(mAccountType.mType).toString();
	}
	
	/**
	 * Reverses getKey; a name or type containing a comma splits into more than two parts and
	 * yields null.
	 */
	public static Account fromKey(String key) {
		String[] parts = key.split(",");
		return (parts.length == 2) ? new Account(parts[0],parts[1]) : null;
	}
	
	public ModelContactAccount(String accountName, AccountType accountType) {
		mAccountName = accountName;
		mAccountType = accountType;
	}
	
	/**
	 * Appends to testList without clearing it, then sorts the whole list, so callers pass an empty
	 * list to avoid duplicates.
	 */
	public static void loadAccounts(Context ctx, ArrayList<ModelContactAccount> testList) {
		AccountManager am = AccountManager.get(ctx);
        SyncAdapterType[] syncs = ContentResolver.getSyncAdapterTypes();
        AuthenticatorDescription[] auths = am.getAuthenticatorTypes();

        HashMap<String,  AccountType> typeMap = new HashMap<String,  AccountType>();
        // Only adapters for the contacts authority whose type has an authenticator get a shared
        // AccountType; others are built later with fallback resources.
        for(SyncAdapterType adapter : syncs) {
            if (ContactsContract.AUTHORITY.equals(adapter.authority)) {
                String type = adapter.accountType;
                AuthenticatorDescription auth = findAuthenticator(auths, type);
                if(auth != null) {
	                AccountType account = new ModelContactAccount.AccountType();
	                account.mType = type;
	                account.mIconId = auth.smallIconId;
	                account.mTextId = auth.labelId;
	                account.mPackageName = auth.packageName;
	                account.loadResources(ctx);
	                
	                typeMap.put(type, account);
                }
            }
        }
        
        /* 
         * Accounts used by contacts
         */
        Cursor c = ctx.getContentResolver().query(RawContacts.CONTENT_URI,
        		new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE },
        		null, null, null);
        // Collects distinct name/type pairs from every raw contact; the cursor is closed once
        // read.
        ArrayList<Account> accounts = new ArrayList<Account>();
        if(c != null) {
            if(c.moveToFirst()) {
	            do {
	            	String accountName = c.getString(0);
	            	String accountType = c.getString(1);
	            	// Rows without an account are skipped; continue in a do-while still runs
	            	// moveToNext, so the cursor advances.
	            	if(accountName == null || accountType == null) continue;
	            	
	            	// Check whether the account is already in the list
	            	boolean bfound = false;
	            	for(Account account : accounts) {
	            		if(account.name.equals(accountName) && account.type.equals(accountType)) {
	            			bfound = true;
	            			break;
	            		}
	            	}
	            	
	            	// If not, then add it
	            	if(!bfound) {
	            		Account account = new Account(accountName, accountType);
	            		accounts.add(account);
	            	}
	            	
	            } while(c.moveToNext());
            }
            c.close();
        }

        
        /*
         * List accounts that are synchronized
         */
        Account[] acc = am.getAccounts();
        for(Account account : acc) {
        	// getIsSyncable returns a positive value for syncable, zero for not syncable and a
        	// negative value when unknown; only positive counts.
        	boolean bsync = ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY) > 0;
        	
        	if(!bsync) continue;
        	
        	boolean bfound = false;
        	for(Account ac : accounts) {
        		// Account.equals compares name and type, so an account already found on raw
        		// contacts is not added twice.
        		if(ac.equals(account)) {
        			bfound = true;
        			break;
        		}
        	}
        	if(!bfound) accounts.add(account); 
        }
        
        // Generate accounts as model objects
        for(Account account : accounts) {
        	AccountType accountType;
        	// Types without a matched authenticator get a new AccountType for each account, each
        	// resolved through the fallback branch.
        	if(typeMap.containsKey(account.type)) {
        		accountType = typeMap.get(account.type);
        	} else {
        		accountType = new  AccountType();
        		accountType.mType = account.type;
        		accountType.loadResources(ctx);
        	}
        	testList.add(new ModelContactAccount(account.name, accountType));
        }
        
        // Sort the model items
        sort(testList);
	}
	
	/*
	 * Sort the model list by account type label, then by account name,
	 * both ignoring case.
	 */
	public static void sort(ArrayList<ModelContactAccount> list) {
		Collections.sort(list, new Comparator<ModelContactAccount>() {
			@Override
			public int compare(ModelContactAccount lhs, ModelContactAccount rhs) {
				// Relies on mText being non-null, which loadResources ensures for a non-null type.
				int retVal = lhs.mAccountType.mText.toString().compareToIgnoreCase(rhs.mAccountType.mText.toString());
				if(retVal == 0) {
					retVal = lhs.mAccountName.compareToIgnoreCase(rhs.mAccountName);
				}
				return retVal;
			}
		});
	}

	/**
	 * Returns the first authenticator with the given type, or null when none matches.
	 */
	protected static AuthenticatorDescription findAuthenticator(AuthenticatorDescription[] auths, String type) {
		for(AuthenticatorDescription auth : auths) {
			if(type.equals(auth.type)) {
				return auth;
			}
		}
		return null;
	}

	
	/**
	 * Shows a single-choice dialog of items; the listener receives the index of the chosen item in
	 * items.
	 */
	public static void selectAccount(Context ctx, int stringId, ArrayList<ModelContactAccount> items,
			final DialogInterface.OnClickListener listener) {
        CharSequence[] entries = new CharSequence[items.size()];
        Drawable[] icons = new Drawable[items.size()];
        int layoutHeight =  Utils.scale(ctx, 40);
        int iconSize = Utils.scale(ctx, 32);
        AccountColorPrefs colorPrefs = AccountColorPrefs.getInstance(ctx);
        
        for(int i = items.size() - 1; i >= 0; i--) {
        	ModelContactAccount item = items.get(i);
        	SpannableStringBuilder buf = new SpannableStringBuilder();
        	buf.append(item.mAccountType.mText);
        	// The type label is drawn at 1.1 times the size and the account name on its own line
        	// at 0.9 times.
        	buf.setSpan(new RelativeSizeSpan(1.1f), 0, buf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        	buf.append("\n");
        	int start = buf.length();
        	buf.append(item.mAccountName);
        	buf.setSpan(new RelativeSizeSpan(0.9f), start, buf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        	entries[i] = buf;
        	
        	Drawable icon = item.mAccountType.mIcon;
        	int color = colorPrefs.getColor(item.mAccountName, item.mAccountType.mType);
        	if(icon != null) {
	        	// Combines the account's color badge at the bottom left with the type icon at half
	        	// size in the top right; without an icon only the badge is shown.
	        	icons[i] = new LayerDrawable(
	        			new Drawable[] { 
	        					new ColorBadgeDrawable(color, iconSize).setGravity(Gravity.BOTTOM | Gravity.LEFT),
	        					new TopRightBadgeDrawable(icon, iconSize / 2, iconSize)
	        			});
        	} else {
        		icons[i] = new ColorBadgeDrawable(color, iconSize).setGravity(Gravity.BOTTOM | Gravity.LEFT);
        	}
        	
        	// Each icon is wrapped to the scaled row height of 40 so rows line up.
        	icons[i] = new PaddedDrawable(icons[i], layoutHeight);
        }
        
        SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, entries, icons);
        
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setInverseBackgroundForced(true);
        alert.setTitle(stringId);
        // Row 0 starts checked; entries and icons share the order of items, so which maps straight
        // to an item.
        alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onClick(dialog, which);
			}
        });
        alert.show();
	}
	
	/**
	 * Picks the first account whose name ends with either of the two mail suffixes, else the first
	 * whose name ends with PHONE_CONTACTS_TYPE, else the first item; null only for an empty list.
	 */
	public static ModelContactAccount getFirstDefault(ArrayList<ModelContactAccount> items) {
		if(items.size() == 0) return null;
		ModelContactAccount model = getFirst(items, new String[] {"@gmail.com", "@googlemail.com"});
		if(model == null) {
			model = getFirst(items, new String[] { PHONE_CONTACTS_TYPE });
			if(model == null) {
				model = items.get(0);
			}
		}
		return model;
		
	}
	
	/**
	 * Items are scanned in list order and each is tested against every suffix, so list position
	 * wins over suffix order.
	 */
	public static ModelContactAccount getFirst(ArrayList<ModelContactAccount> items,
			String[] accountNameWildcards) {
		for(ModelContactAccount item : items) {
			for(String wildcard : accountNameWildcards) {
				if(item.mAccountName.endsWith(wildcard)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive match on name and type string.
	 */
	public static boolean contains(ArrayList<ModelContactAccount> items, String accountName, String accountType) {
		for(ModelContactAccount item : items) {
			if(item.mAccountName.equals(accountName) && item.mAccountType.mType.equals(accountType)) {
				return true;
			} 
		}
		return false;
	}
	
	public static ModelContactAccount find(ArrayList<ModelContactAccount> items, String accountName, String accountType) {
		for(ModelContactAccount item : items) {
			if(item.mAccountName.equals(accountName) && item.mAccountType.mType.equals(accountType)) {
				return item;
			} 
		}
		return null;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof ModelContactAccount) {
			ModelContactAccount a = (ModelContactAccount)o;
			// Equality uses only the name and type string; mTag and the label are ignored.
			return a.mAccountName.equals(mAccountName) && a.mAccountType.mType.equals(mAccountType.mType);
		} else {
			return false;
		}
	}
}
