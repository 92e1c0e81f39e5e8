/*
 * Ties a loader manager's lifetime to the activity lifecycle: onStart starts it, onStop stops it,
 * and onDestroy destroys it. The manager is created lazily and cached in a sparse array under key
 * -1, so later lookups reuse it and point it at the current activity.
 */
package net.ixsaza.pi3.compatibility.loader;

import android.app.Activity;
import android.util.SparseArray;

/**
 * Base class for activities that have or may have loaders.
 */
public class ActivityWithLoader extends Activity {
    boolean mLoadersStarted;
    SparseArray<PILoaderManagerImpl> mAllLoaderManagers;
    PILoaderManagerImpl mLoaderManager;
    boolean mCheckedForLoaderManager;

    @Override
    protected void onStart() {
        super.onStart();
        if (!mLoadersStarted) {
            mLoadersStarted = true;
            if (mLoaderManager != null) {
                mLoaderManager.doStart();
            } else if (!mCheckedForLoaderManager) {
                // The first start only looks up an existing manager (create is false), so
                // mLoaderManager may stay null here.
                mLoaderManager = getMyLoaderManager(-1, mLoadersStarted,
                        false);
            }
            // Later starts then skip the lookup until getMyLoaderManager() creates a manager.
            mCheckedForLoaderManager = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mLoadersStarted) {
            mLoadersStarted = false;
            if (mLoaderManager != null) {
                mLoaderManager.doStop();
            }
        }
    }

    @Override
    protected void onDestroy() {
    	if (mLoaderManager != null)
    		mLoaderManager.doDestroy();
        super.onDestroy();
    }

    public PILoaderManager getMyLoaderManager() {
    	if (mLoaderManager != null)
    		return mLoaderManager;
    	
        mCheckedForLoaderManager = true;
        // Passing mLoadersStarted makes a manager that is requested after onStart begin in the
        // started state.
        mLoaderManager = getMyLoaderManager(-1,
                mLoadersStarted, true);
        return mLoaderManager;
    }

    PILoaderManagerImpl getMyLoaderManager(int index, boolean started,
            boolean create) {
        if (mAllLoaderManagers == null) {
            mAllLoaderManagers = new SparseArray<PILoaderManagerImpl>();
        }
        PILoaderManagerImpl lm = mAllLoaderManagers.get(index);
        // Returns null when no manager exists and create is false.
        if (lm == null) {
            if (create) {
                lm = new PILoaderManagerImpl(this, started);
                mAllLoaderManagers.put(index, lm);
            }
        } else {
            lm.updateActivity(this);
        }
        return lm;
    }
}
