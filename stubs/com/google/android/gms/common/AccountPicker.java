// Stand-in for Google Play services' account picker (not served; sign-in is not rebuilt): the
// intent opens a stand-in screen that hands back the host's first account of the allowed types,
// as the picker does when the user picks it.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AccountPicker extends Activity {
	static final String EXTRA_TYPES = "allowableAccountTypes";

	public static Intent newChooseAccountIntent(Account selectedAccount, java.util.ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
		Intent intent = new Intent();
		intent.setClassName("net.ixsaza.pi3", AccountPicker.class.getName());
		intent.putExtra(EXTRA_TYPES, allowableAccountTypes);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] types = getIntent().getStringArrayExtra(EXTRA_TYPES);
		AccountManager am = AccountManager.get(this);
		for (String type : types) {
			Account[] accounts = am.getAccountsByType(type);
			if (accounts.length != 0) {
				Intent result = new Intent();
				result.putExtra(AccountManager.KEY_ACCOUNT_NAME, accounts[0].name);
				result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accounts[0].type);
				setResult(RESULT_OK, result);
				break;
			}
		}
		finish();
	}
}
