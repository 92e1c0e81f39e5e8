/*
 * Converts between the server's JSON encoding and model values: "0" means no id, and dates are in
 * seconds on the wire but in millis in the models.
 */
package net.ixsaza.pi3.sync.net.toodledo.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class UtilsToodledoModel {
	
	/**
	 * Returns null both for "0" and for a missing field.
	 */
	public static String getUid(JSONObject iObj, String iField) {
		try { 
			/* the server uses 0 for no uid */
			String oString = iObj.getString(iField);
			if(!"0".equals(oString)) return oString;
		} catch (Exception e) {}
		return null;
	}

	public static void setUid(JSONObject iObj, String iField, String iUid) {
		try { 
			/* the server uses 0 for no uid */
			if(TextUtils.isEmpty(iUid)) iObj.put(iField, "0"); else iObj.put(iField, iUid);
		} catch (Exception e) {}
	}

	/**
	 * Example: 1,500 seconds gives 1,500,000 ms; a missing field returns iDefault multiplied by
	 * 1000 as well.
	 */
	public static long getDate(JSONObject iObj, String iField, long iDefault) {
		long oTime = getLong(iObj, iField, iDefault);
		oTime *= 1000; // convert to millis
		return oTime;
	}

	public static void setDate(JSONObject iObj, String iField, long iTime) {
		long oTime = iTime;
		// Integer division truncates, so 1,999 ms is sent as 1 second.
		oTime /= 1000; // convert to seconds
		try { iObj.put(iField, oTime); } catch (Exception e) {}
	}

	public static long getLong(JSONObject iObj, String iField, long iDefault) {
		try { return iObj.getLong(iField); } catch (Exception e) {}
		return iDefault;
	}

}
