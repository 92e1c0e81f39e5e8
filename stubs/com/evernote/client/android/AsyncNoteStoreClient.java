// Stand-in for the Evernote Android SDK's asynchronous NoteStore client: the served client's calls
// run on a thread of their own and answer on the main thread.
package com.evernote.client.android;

import java.util.List;
import java.util.concurrent.Callable;

import android.os.Handler;
import android.os.Looper;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Notebook;

public class AsyncNoteStoreClient {
	private final NoteStore.Client mClient;
	private final String mToken;

	AsyncNoteStoreClient(NoteStore.Client client, String token) {
		mClient = client;
		mToken = token;
	}

	public NoteStore.Client getClient() {
		return mClient;
	}

	public void listNotebooks(OnClientCallback<List<Notebook>> callback) {
		run(new Callable<List<Notebook>>() {
			public List<Notebook> call() throws Exception {
				return mClient.listNotebooks(mToken);
			}
		}, callback);
	}

	static <T> void run(final Callable<T> call, final OnClientCallback<T> callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				try {
					final T result = call.call();
					handler.post(new Runnable() {
						public void run() {
							callback.onSuccess(result);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						public void run() {
							callback.onException(e);
						}
					});
				}
			}
		}.start();
	}
}
