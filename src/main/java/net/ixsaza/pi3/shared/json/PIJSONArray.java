/*
 * Wraps an org.json JSONArray. Reads by index rethrow JSONException as PIJSONException, and put
 * passes values through PIJSONObject.unwrap, so the inner array holds only org.json types.
 */
package net.ixsaza.pi3.shared.json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array, handed on to org.json.
 */
public class PIJSONArray {
	final JSONArray mArray;

	public PIJSONArray() {
		mArray = new JSONArray();
	}

	/**
	 * Keeps the given array itself rather than a copy, so a wrapper returned by
	 * PIJSONObject.getJSONArray reads that object's live array.
	 */
	PIJSONArray(JSONArray array) {
		mArray = array;
	}

	public PIJSONArray put(Object value) {
		mArray.put(PIJSONObject.unwrap(value));
		return this;
	}

	public int length() {
		return mArray.length();
	}

	public String getString(int index) throws PIJSONException {
		try {
			return mArray.getString(index);
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	public int getInt(int index) throws PIJSONException {
		try {
			return mArray.getInt(index);
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	public PIJSONObject getJSONObject(int index) throws PIJSONException {
		try {
			return new PIJSONObject(mArray.getJSONObject(index));
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	@Override
	public String toString() {
		return mArray.toString();
	}
}
