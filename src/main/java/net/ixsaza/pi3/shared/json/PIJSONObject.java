/*
 * Wraps an org.json JSONObject so callers deal only with PIJSON types and PIJSONException. Each
 * getter calls the matching org.json getter and rethrows its JSONException as PIJSONException.
 * Nested objects and arrays come back as new wrappers around the inner org.json values. Incoming
 * PIJSON values go through unwrap before they are stored, which keeps the inner object made only
 * of org.json types.
 */
package net.ixsaza.pi3.shared.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object, handed on to org.json. PIJSONObject and PIJSONArray values are stored as the
 * org.json objects they wrap.
 */
public class PIJSONObject {
	final JSONObject mObject;

	public PIJSONObject() {
		mObject = new JSONObject();
	}

	public PIJSONObject(String json) throws PIJSONException {
		try {
			mObject = new JSONObject(json);
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	/**
	 * Package-private so PIJSONArray and PIJSONObject can wrap an existing org.json object without
	 * copying it.
	 */
	PIJSONObject(JSONObject object) {
		mObject = object;
	}

	/**
	 * Shared with PIJSONArray.put. Any value that is not a PIJSON wrapper, strings and numbers
	 * included, passes through unchanged for org.json to check.
	 */
	static Object unwrap(Object value) {
		if (value instanceof PIJSONObject) return ((PIJSONObject) value).mObject;
		if (value instanceof PIJSONArray) return ((PIJSONArray) value).mArray;
		return value;
	}

	public boolean has(String name) {
		return mObject.has(name);
	}

	public PIJSONObject put(String name, Object value) throws PIJSONException {
		try {
			mObject.put(name, unwrap(value));
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
		return this;
	}

	public String getString(String name) throws PIJSONException {
		try {
			return mObject.getString(name);
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	public int getInt(String name) throws PIJSONException {
		try {
			return mObject.getInt(name);
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	public long getLong(String name) throws PIJSONException {
		try {
			return mObject.getLong(name);
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	public double getDouble(String name) throws PIJSONException {
		try {
			return mObject.getDouble(name);
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	public boolean getBoolean(String name) throws PIJSONException {
		try {
			return mObject.getBoolean(name);
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	public PIJSONArray getJSONArray(String name) throws PIJSONException {
		try {
			return new PIJSONArray(mObject.getJSONArray(name));
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	public PIJSONObject getJSONObject(String name) throws PIJSONException {
		try {
			return new PIJSONObject(mObject.getJSONObject(name));
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	/**
	 * Unlike has, this is also true for a key that is present but holds JSON null.
	 */
	public boolean isNull(String name) {
		return mObject.isNull(name);
	}

	@Override
	public String toString() {
		return mObject.toString();
	}
}
