// Stand-in for the Evernote Android SDK's client factory: it builds the served evernote-api
// UserStore and NoteStore clients (Thrift binary protocol over HTTP) for the session's server and
// token, the note store at the address the user store gives for the token.
package com.evernote.client.android;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;

public class ClientFactory {
	private final String mServerUrl;
	private final String mToken;

	ClientFactory(String serverUrl, String token) {
		mServerUrl = serverUrl;
		mToken = token;
	}

	public AsyncUserStoreClient createUserStoreClient() throws TException {
		return new AsyncUserStoreClient(new UserStore.Client(new TBinaryProtocol(new THttpClient(mServerUrl + "/edam/user"))), mToken);
	}

	public AsyncNoteStoreClient createNoteStoreClient() throws TException {
		String noteStoreUrl;
		try {
			noteStoreUrl = createUserStoreClient().getClient().getNoteStoreUrl(mToken);
		} catch (TException e) {
			throw e;
		} catch (Exception e) {
			throw new TException(e);
		}
		return new AsyncNoteStoreClient(new NoteStore.Client(new TBinaryProtocol(new THttpClient(noteStoreUrl))), mToken);
	}
}
