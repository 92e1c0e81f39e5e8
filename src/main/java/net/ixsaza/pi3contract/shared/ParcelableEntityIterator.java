package net.ixsaza.pi3contract.shared;

/**
 * Walks a set of entities, usually one per row of a cursor. close() releases what the iterator
 * holds.
 */
public interface ParcelableEntityIterator {
	public boolean hasNext();

	public ParcelableEntity next();

	public void close();
}
