// Stand-in for the Evernote Android SDK's asynchronous UserStore client: the served client's calls
// run on a thread of their own and answer on the main thread.
package com.evernote.client.android;

import java.util.concurrent.Callable;

import com.evernote.edam.type.User;
import com.evernote.edam.userstore.UserStore;

public class AsyncUserStoreClient {
	private final UserStore.Client mClient;
	private final String mToken;

	AsyncUserStoreClient(UserStore.Client client, String token) {
		mClient = client;
		mToken = token;
	}

	public UserStore.Client getClient() {
		return mClient;
	}

	public void getUser(OnClientCallback<User> callback) {
		AsyncNoteStoreClient.run(new Callable<User>() {
			public User call() throws Exception {
				return mClient.getUser(mToken);
			}
		}, callback);
	}
}
