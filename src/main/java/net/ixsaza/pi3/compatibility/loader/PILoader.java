package net.ixsaza.pi3.compatibility.loader;

import android.content.Context;

/**
 * Loads data of type D for a PILoaderManager. It loads while started, delivers each result to the
 * listener the manager registered, and reloads when told its content changed.
 */
public abstract class PILoader<D> {

	interface OnLoadCompleteListener<D> {
		void onLoadComplete(PILoader<D> loader, D data);
	}

	Context mContext;
	int mId;
	OnLoadCompleteListener<D> mListener;
	boolean mStarted;
	boolean mReset = true;
	boolean mContentChanged;

	public PILoader(Context context) {
		Context app = context.getApplicationContext();
		mContext = (app != null) ? app : context;
	}

	public Context getContext() {
		return mContext;
	}

	public int getId() {
		return mId;
	}

	void registerListener(int id, OnLoadCompleteListener<D> listener) {
		mId = id;
		mListener = listener;
	}

	void unregisterListener() {
		mListener = null;
	}

	boolean isStarted() {
		return mStarted;
	}

	/** Hands data to the registered listener. */
	protected void deliverResult(D data) {
		if (mListener != null) {
			mListener.onLoadComplete(this, data);
		}
	}

	/** Starts loading; a loader already started loads again only when its content changed. */
	public void startLoading() {
		mStarted = true;
		mReset = false;
		onStartLoading();
	}

	/** Stops loading; a load under way is dropped and nothing is delivered until started again. */
	public void stopLoading() {
		mStarted = false;
		onStopLoading();
	}

	/** Drops the loader's data and resources; it may be started again later. */
	void reset() {
		onReset();
		mReset = true;
		mStarted = false;
		mContentChanged = false;
	}

	/** Loads now, whether or not the content changed. */
	public void forceLoad() {
		onForceLoad();
	}

	/** The data changed: a started loader loads again, a stopped one does so once started. */
	public void onContentChanged() {
		if (mStarted) {
			forceLoad();
		} else {
			mContentChanged = true;
		}
	}

	/** Whether the content changed while stopped; the flag is cleared. */
	protected boolean takeContentChanged() {
		boolean changed = mContentChanged;
		mContentChanged = false;
		return changed;
	}

	protected abstract void onStartLoading();

	protected abstract void onStopLoading();

	protected abstract void onForceLoad();

	protected abstract void onReset();
}
