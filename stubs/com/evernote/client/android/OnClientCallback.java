// Stand-in for the Evernote Android SDK's result callback of its asynchronous clients.
package com.evernote.client.android;

import android.util.Log;

public abstract class OnClientCallback<T> {
	public abstract void onSuccess(T data);

	public void onException(Exception exception) {
		Log.e("PIA3", "Evernote call failed", exception);
	}
}
