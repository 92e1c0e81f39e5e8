package net.ixsaza.pi3.shared.json;

/**
 * A JSON parse or access failure in the PIJSON classes.
 */
public class PIJSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public PIJSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
