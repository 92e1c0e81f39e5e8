// Stand-in for the Evernote Android SDK's client factory: it builds the served evernote-api
// UserStore and NoteStore clients (Thrift binary protocol over HTTP) for the session's server and
// token, the note store at the address sign-in got from the user store. Like the SDK's, it makes no
// call itself, so the app may build clients on its main thread.
package com.evernote.client.android;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;

public class ClientFactory {
	private final String mServerUrl;
	private final String mToken;
	private final String mNoteStoreUrl;

	ClientFactory(String serverUrl, String token, String noteStoreUrl) {
		mServerUrl = serverUrl;
		mToken = token;
		mNoteStoreUrl = noteStoreUrl;
	}

	public AsyncUserStoreClient createUserStoreClient() throws TException {
		return new AsyncUserStoreClient(new UserStore.Client(new TBinaryProtocol(new THttpClient(mServerUrl + "/edam/user"))), mToken);
	}

	public AsyncNoteStoreClient createNoteStoreClient() throws TException {
		if (mNoteStoreUrl == null) {
			throw new IllegalStateException("Not signed in to Evernote");
		}
		return new AsyncNoteStoreClient(new NoteStore.Client(new TBinaryProtocol(new THttpClient(mNoteStoreUrl))), mToken);
	}
}
