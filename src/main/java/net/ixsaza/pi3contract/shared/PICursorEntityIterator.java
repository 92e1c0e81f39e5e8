package net.ixsaza.pi3contract.shared;

import android.database.Cursor;
import android.os.RemoteException;

import java.util.NoSuchElementException;

/**
 * Builds one entity per cursor row. Subclasses read the row the cursor stands on and leave the
 * cursor on the next row.
 */
public abstract class PICursorEntityIterator implements ParcelableEntityIterator {
	private final Cursor mCursor;

	public PICursorEntityIterator(Cursor cursor) {
		mCursor = cursor;
		mCursor.moveToFirst();
	}

	public abstract ParcelableEntity getEntityAndIncrementCursor(Cursor cursor) throws RemoteException;

	@Override
	public final boolean hasNext() {
		return !mCursor.isAfterLast();
	}

	@Override
	public ParcelableEntity next() {
		if (mCursor.isAfterLast()) throw new NoSuchElementException();
		try {
			return getEntityAndIncrementCursor(mCursor);
		} catch (RemoteException e) {
			throw new RuntimeException("Remote exception while reading an entity", e);
		}
	}

	@Override
	public void close() {
		mCursor.close();
	}
}
