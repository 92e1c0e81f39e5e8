// Stand-in for Google Play services' token source (com.google.android.gms.auth.GoogleAuthUtil, not
// served), which google-api-client-android's GoogleAccountCredential calls. Sign-in is not rebuilt:
// for an account the host holds it hands out a token naming that account and the scope asked for,
// which the replacement of Google's servers (server.google.GoogleServer) reads back; an account the
// host lacks is refused as the real one refuses it.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;

public class GoogleAuthUtil {
	public static String getToken(Context ctx, String accountName, String scope) throws IOException, GoogleAuthException {
		for (Account account : AccountManager.get(ctx).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				return URLEncoder.encode(accountName, "UTF-8") + "|" + URLEncoder.encode(scope, "UTF-8");
			}
		}
		throw new GoogleAuthException("BadUsername");
	}

	/** Tokens are not cached here, so there is nothing to drop. */
	public static void invalidateToken(Context ctx, String token) {
	}
}
