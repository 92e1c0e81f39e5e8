/*
 * Keeps one LoaderInfo per id and passes the activity's lifecycle on to its loaders: doStart
 * starts each loader, doStop stops them, and doDestroy resets them all and empties the map. Each
 * LoaderInfo is its loader's listener and passes results on to the callbacks.
 */
package net.ixsaza.pi3.compatibility.loader;

import android.os.Bundle;
import android.util.SparseArray;

/**
 * The loader manager of one ActivityWithLoader: loaders run between doStart and doStop and are
 * reset by doDestroy. Results reach the callbacks only while started, and only when they are new.
 */
public class PILoaderManagerImpl extends PILoaderManager {
	ActivityWithLoader mActivity;
	boolean mStarted;
	SparseArray<LoaderInfo> mLoaders = new SparseArray<LoaderInfo>();

	/** A loader with its callbacks and the last data handed to them. */
	class LoaderInfo implements PILoader.OnLoadCompleteListener<Object> {
		PILoader<Object> mLoader;
		LoaderCallbacks<Object> mCallbacks;
		Object mData;
		boolean mHaveData;

		@Override
		public void onLoadComplete(PILoader<Object> loader, Object data) {
			// A result is dropped if it arrives while the manager is stopped, or if its id now
			// maps to a different LoaderInfo.
			if (!mStarted || mLoaders.get(loader.getId()) != this) return;
			// The data is compared by reference. PICursorLoader's onStartLoading delivers the
			// cursor it kept again, and that same object does not reach onLoadFinished a second
			// time.
			if (!mHaveData || mData != data) {
				mData = data;
				mHaveData = true;
				mCallbacks.onLoadFinished(loader, data);
			}
		}

		void start() {
			mLoader.startLoading();
		}

		void stop() {
			mLoader.stopLoading();
		}

		/**
		 * onLoaderReset runs before reset, so the callbacks let go of the data before the loader
		 * releases it.
		 */
		void destroy() {
			if (mHaveData) {
				mCallbacks.onLoaderReset(mLoader);
			}
			mHaveData = false;
			mData = null;
			mLoader.unregisterListener();
			mLoader.reset();
		}
	}

	PILoaderManagerImpl(ActivityWithLoader activity, boolean started) {
		mActivity = activity;
		mStarted = started;
	}

	void updateActivity(ActivityWithLoader activity) {
		mActivity = activity;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <D> PILoader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
		LoaderInfo info = mLoaders.get(id);
		if (info == null) {
			info = new LoaderInfo();
			info.mCallbacks = (LoaderCallbacks<Object>) (LoaderCallbacks<?>) callbacks;
			info.mLoader = (PILoader<Object>) (PILoader<?>) callbacks.onCreateLoader(id, args);
			info.mLoader.registerListener(id, info);
			mLoaders.put(id, info);
			if (mStarted) {
				info.start();
			}
		} else {
			info.mCallbacks = (LoaderCallbacks<Object>) (LoaderCallbacks<?>) callbacks;
			// A repeat call hands the kept data to the new callbacks at once. When the manager is
			// stopped, clearing mHaveData lets the next result through even if it is the same
			// object.
			if (mStarted && info.mHaveData) {
				callbacks.onLoadFinished((PILoader<D>) (PILoader<?>) info.mLoader, (D) info.mData);
			} else {
				info.mHaveData = false;
			}
		}
		return (PILoader<D>) (PILoader<?>) info.mLoader;
	}

	void doStart() {
		if (mStarted) return;
		mStarted = true;
		for (int i = 0; i < mLoaders.size(); i++) {
			mLoaders.valueAt(i).start();
		}
	}

	void doStop() {
		if (!mStarted) return;
		for (int i = 0; i < mLoaders.size(); i++) {
			mLoaders.valueAt(i).stop();
		}
		mStarted = false;
	}

	void doDestroy() {
		for (int i = 0; i < mLoaders.size(); i++) {
			mLoaders.valueAt(i).destroy();
		}
		mLoaders.clear();
	}
}
