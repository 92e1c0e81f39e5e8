/*
 * Keeps the sync account list, each account stored as a string value in its own SharedPreferences
 * file under its id, and mirrors it to the provider database through SyncAccount's create, update
 * and delete calls. getAccounts builds the list lazily: it parses every stored string, updates it
 * from the database, sorts by type label text then username, and caches the result. Add, update
 * and delete write the preferences and database and patch the cached list only if it is loaded.
 * invalidate() drops the cache so the next read rebuilds it.
 */
package net.ixsaza.pi3.prefs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class SyncPrefs {
	// constants
	public static final String SYNC_PREFS_FILE = "net.ixsaza.pi3.SyncPrefs";
	
	// public methods
	static public boolean isAccountVisible(Context ctx, long account_id, boolean is_task) {
		// visibility of the account's task or note calendar; unknown accounts count as visible
		SyncAccount account = SyncPrefs.getInstance(ctx).getAccount(account_id);
		
		// Unknown account ids count as visible; otherwise the task or note calendar is checked,
		// chosen by is_task.
		return account == null ? true: PIContractUtils.isCalendarVisible(ctx, is_task ? account.mTaskCalendarId : account.mNoteCalendarId);
	}

	// singleton
	static SyncPrefs mSingleton;
	public static SyncPrefs getInstance(Context ctx) {
		if (mSingleton == null) {
			mSingleton = new SyncPrefs(ctx);
		}
		return mSingleton;
	}
	
	// vars
	ArrayList<SyncAccount> mSyncAccounts;
	
	// context and storage
	Context mCtx;
	/**
	 * Maps the account id written as a decimal string to the account's toString form, which
	 * getAccounts turns back into a SyncAccount through its String constructor.
	 */
	public SharedPreferences mPrefs;
	
	// private constructor
	private SyncPrefs(Context ctx) {
		mCtx = ctx.getApplicationContext();
		mPrefs = ctx.getSharedPreferences(SYNC_PREFS_FILE, Context.MODE_MULTI_PROCESS);
	}
	
	/**
	 * The next getAccounts or getAccount call re-reads the preferences and the database.
	 */
	public void invalidate() {
		mSyncAccounts = null;
	}
	public ArrayList<SyncAccount> getAccounts() {
		if (mSyncAccounts == null) {
			ContentResolver cr = mCtx.getContentResolver();
			mSyncAccounts = new ArrayList<SyncAccount>();
			// Only String values are taken, so any entry of another type in this file is skipped.
			for (Object o : mPrefs.getAll().values()) {
				if (o instanceof String) mSyncAccounts.add(new SyncAccount((String) o));
			}
			
			// update id's from the store
			SyncAccount.updateFromDatabase(cr, mSyncAccounts);
			
			// sort
			Collections.sort(mSyncAccounts, new Comparator<SyncAccount>() {
				@Override
				public int compare(SyncAccount lhs, SyncAccount rhs) {
					// Accounts are ordered by their localized type label, so the order can change
					// with the locale; equal labels are ordered by username.
					String s1 = mCtx.getString(getTypeString(lhs));
					String s2 = mCtx.getString(getTypeString(rhs));
					
					int ret_val = s1.compareTo(s2);
					if (ret_val == 0) {
						ret_val = Utils.notNull(lhs.mUsername).compareTo(Utils.notNull(rhs.mUsername));
					}
					
					return ret_val;
				}
			});
		}
		return mSyncAccounts;
	}
	public int getAccountTypeForCalendar(long calendar_id) {
		ArrayList<SyncAccount> accounts = getAccounts();

		for (SyncAccount account : accounts) {
			// Returns the type of the first account in sort order whose task or note calendar
			// matches, or 0 when none does.
			if (account.mTaskCalendarId == calendar_id || account.mNoteCalendarId == calendar_id) return account.mType;
		}
		
		return 0;
	}

	public long getAccountForEventCalendar(long calendar_id) {
		// get the calendar
		ParcelableEntity calendar = PICalendarContractUtils.getCalendar(mCtx, calendar_id);
		
		// Any exception, such as a null calendar or a missing account_name, is swallowed and ends
		// in the default of 0.
		try {
			// get name or type
			if (calendar.getEntityValues().getAsString("account_name").equals("PIO Calendar") &&
				calendar.getEntityValues().getAsString("account_type").equals(PI.PIO_ACCOUNT_TYPE)) {
				// Returns the id of the first TYPE_PIO account in sort order.
				ArrayList<SyncAccount> accounts = getAccounts();
				for (SyncAccount account : accounts) {
					// return account id if we have a match
					if (account.mType == PIContract.PISyncAccounts.TYPE_PIO) return account.mId;
				}
			}
		} catch (Exception ex) {
			// do nothing
		}

		// none
		return 0;
	}

	public void addAccount(SyncAccount account) {
		// The database call runs first, and the preference key below is built from account.mId
		// after it returns.
		account.createInDatabase(mCtx.getContentResolver());

		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("" + account.mId, account.toString());
		edit.commit();
		
		// The new account is appended to the end without sorting, so the cached order can differ
		// from what a rebuild would give.
		if (mSyncAccounts != null) mSyncAccounts.add(account);
	}
	public void updateAccount(SyncAccount account) {
		// Preferences and the cached list are updated before the database.
		updateAccountExtras(account);
		account.updateToDatabase(mCtx.getContentResolver());
	}
	public void updateAccountExtras(SyncAccount account) {
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("" + account.mId, account.toString());
		edit.commit();

		// update local edition
		if (mSyncAccounts != null) {
			// The entry is replaced at the same position to keep the sort order; if the id is not
			// cached, the list is left as it is.
			for (int i = mSyncAccounts.size() - 1; i >= 0; i--) {
				if (mSyncAccounts.get(i).mId == account.mId) {
					mSyncAccounts.remove(i);
					mSyncAccounts.add(i, account);
					
					break;
				}
			}
		}
	}
	public SyncAccount getAccount(long id) {
		// Builds the cache on first use.
		if (mSyncAccounts == null) getAccounts();
		
		// Scans from the end, so if an id appears twice the later entry is returned.
		for (int i = mSyncAccounts.size() - 1; i >= 0; i--) {
			if (mSyncAccounts.get(i).mId == id) return mSyncAccounts.get(i);
		}
		return null;
	}
	public void deleteAccount(long id) {
		SharedPreferences.Editor edit = mPrefs.edit();
		// The key is the decimal id, the same form addAccount and updateAccountExtras write.
		edit.remove("" + id);
		edit.commit();

		// update local edition
		if (mSyncAccounts != null) {
			for (int i = mSyncAccounts.size() - 1; i >= 0; i--) {
				if (mSyncAccounts.get(i).mId == id) {
					mSyncAccounts.remove(i);
					break;
				}
			}
		}
		
		// delete from provider
		SyncAccount.deleteFromDatabase(mCtx.getContentResolver(), id);
	}
	/**
	 * Maps the type to a label string resource; unknown types fall back to the PI online label,
	 * which also affects sort order in getAccounts.
	 */
	public static int getTypeString(SyncAccount account) {
		switch (account.mType) {
			case PIContract.PISyncAccounts.TYPE_PIO:			return R.string.label_pi_online;
			case PIContract.PISyncAccounts.TYPE_TOODLEDO_V2:			return R.string.label_toodledo;
			case PIContract.PISyncAccounts.TYPE_GTASK:			return R.string.label_gtask;
			case PIContract.PISyncAccounts.TYPE_EXTASK:			return R.string.label_extask;
			case PIContract.PISyncAccounts.TYPE_GCAL:			return R.string.label_gcal;
			case PIContract.PISyncAccounts.TYPE_EVERNOTE:			return R.string.label_evernote;
			default:		return R.string.label_pi_online;
		}
	}
	/**
	 * Only the PIO and GCAL types have an account type string; any other type gives null.
	 */
	public static String getAccountTypeString(SyncAccount account) {
		switch (account.mType) {
			case PIContract.PISyncAccounts.TYPE_PIO:			return PI.PIO_ACCOUNT_TYPE;
			case PIContract.PISyncAccounts.TYPE_GCAL:			return "net.ixsaza.gcal";
			default:		return null;
		}
	}
	/**
	 * The PIO name matches the account_name that getAccountForEventCalendar checks for.
	 */
	public static String getAccountNameString(SyncAccount account) {
		switch (account.mType) {
			case PIContract.PISyncAccounts.TYPE_PIO:			return "PIO Calendar";
			case PIContract.PISyncAccounts.TYPE_GCAL:			return "Google Calendar";
			default:		return null;
		}
	}
}
