package net.ixsaza.pi3.shared;

/**
 * Two values whose fields may be changed in place.
 */
public class MutablePair<F, S> {
	public F first;
	public S second;

	public MutablePair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
