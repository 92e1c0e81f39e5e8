package net.ixsaza.pi3.compatibility.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * Queries a content URI on a background thread and delivers the cursor on the main thread. It
 * watches the cursor and loads again when the data behind it changes, at most once per update
 * throttle. With no URI set it loads nothing. Each new cursor replaces (and closes) the one before.
 */
public class PICursorLoader extends PILoader<Cursor> {
	Uri mUri;
	String[] mProjection;
	String mSelection;
	String[] mSelectionArgs;
	String mSortOrder;

	Cursor mCursor;
	long mUpdateThrottle;
	long mLastLoadCompleteTime = -10000;
	// Numbers each load; a result whose number is not the latest is stale and thrown away.
	int mLoadSerial;
	boolean mLoading;

	Handler mHandler;
	ContentObserver mObserver;
	Runnable mDelayedLoad = new Runnable() {
		@Override
		public void run() {
			executeLoad();
		}
	};

	public PICursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		super(context);
		mUri = uri;
		mProjection = projection;
		mSelection = selection;
		mSelectionArgs = selectionArgs;
		mSortOrder = sortOrder;
		mHandler = new Handler(Looper.getMainLooper());
		mObserver = new ContentObserver(mHandler) {
			@Override
			public boolean deliverSelfNotifications() {
				return true;
			}

			@Override
			public void onChange(boolean selfChange) {
				onContentChanged();
			}
		};
	}

	public Uri getUri() {
		return mUri;
	}

	public void setUri(Uri uri) {
		mUri = uri;
	}

	public void setSelection(String selection) {
		mSelection = selection;
	}

	/** Content changes load again at most once every delayMs milliseconds. */
	public void setUpdateThrottle(long delayMs) {
		mUpdateThrottle = delayMs;
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onForceLoad() {
		cancelLoad();
		if (mUri == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		long next = mLastLoadCompleteTime + mUpdateThrottle;
		if (mUpdateThrottle > 0 && now < next) {
			mHandler.postAtTime(mDelayedLoad, next);
		} else {
			executeLoad();
		}
	}

	@Override
	protected void onReset() {
		cancelLoad();
		if (mCursor != null) {
			releaseCursor(mCursor);
			mCursor = null;
		}
	}

	/** Drops a pending or running load: its result will not be delivered. */
	private void cancelLoad() {
		mHandler.removeCallbacks(mDelayedLoad);
		if (mLoading) {
			mLoadSerial++;
			mLoading = false;
		}
	}

	private void executeLoad() {
		final Uri uri = mUri;
		if (uri == null) return;
		final String[] projection = mProjection;
		final String selection = mSelection;
		final String[] selectionArgs = mSelectionArgs;
		final String sortOrder = mSortOrder;
		final int serial = ++mLoadSerial;
		mLoading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Cursor cursor = null;
				try {
					cursor = getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
					if (cursor != null) {
						// Fills the cursor's window here, off the main thread.
						cursor.getCount();
					}
				} catch (RuntimeException e) {
					Log.e("PIA3", "Loader query failed for " + uri, e);
				}
				final Cursor result = cursor;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						loadComplete(serial, uri, result);
					}
				});
			}
		}, "PICursorLoader").start();
	}

	private void loadComplete(int serial, Uri uri, Cursor cursor) {
		if (serial != mLoadSerial || mReset || !isStarted()) {
			// A newer load, a stop or a reset came since this one began.
			if (cursor != null) cursor.close();
			return;
		}
		mLoading = false;
		mLastLoadCompleteTime = SystemClock.uptimeMillis();
		if (cursor == null) return;
		cursor.registerContentObserver(mObserver);
		Cursor old = mCursor;
		mCursor = cursor;
		deliverResult(cursor);
		if (old != null && old != cursor) {
			releaseCursor(old);
		}
	}

	private void releaseCursor(Cursor cursor) {
		if (!cursor.isClosed()) {
			try {
				cursor.unregisterContentObserver(mObserver);
			} catch (IllegalStateException e) {
				// not registered
			}
			cursor.close();
		}
	}
}
