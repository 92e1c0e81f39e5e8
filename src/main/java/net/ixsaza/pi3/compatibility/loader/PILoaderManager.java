package net.ixsaza.pi3.compatibility.loader;

import android.os.Bundle;

/**
 * Keeps an activity's loaders, in the manner of the platform's LoaderManager (which older
 * platforms lack): each loader is made once by its callbacks, runs while the activity is started
 * and hands its results back to the callbacks.
 */
public abstract class PILoaderManager {

	public interface LoaderCallbacks<D> {
		/** Makes the loader for id. */
		public PILoader<D> onCreateLoader(int id, Bundle args);

		/** New data from loader; it stays the loader's until the next result or a reset. */
		public void onLoadFinished(PILoader<D> loader, D data);

		/** The loader's data is about to be dropped and must no longer be used. */
		public void onLoaderReset(PILoader<D> loader);
	}

	/**
	 * Returns the loader under id, making it with callbacks.onCreateLoader the first time. A
	 * started manager starts a new loader at once; an existing loader that already has data hands
	 * it to the callbacks again.
	 */
	public abstract <D> PILoader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks);
}
