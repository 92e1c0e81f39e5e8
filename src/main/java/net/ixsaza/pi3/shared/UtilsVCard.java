/*
 * Gets a display name from vCard text, first by scanning for an FN line and, if that finds nothing
 * usable, by running a full vCard 3.0 parse. Returns null for empty input or on a parse error.
 */
package net.ixsaza.pi3.shared;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.google.vcard.VCardEntry;
import com.google.vcard.VCardEntryConstructor;
import com.google.vcard.VCardEntryHandler;
import com.google.vcard.VCardParser_V30;

import java.io.ByteArrayInputStream;

public class UtilsVCard {
	
	public static String getName(String vcard) {
		if (TextUtils.isEmpty(vcard))
			return null;
		
		// Fast path: takes the text after a line-initial "FN:" up to the line end (vCard lines
		// end in CRLF). An FN on the very first line is not matched here.
		int fnpos = vcard.indexOf("\nFN:");
		
		if (fnpos != -1) {
			fnpos += "\nFN:".length();
			int i = fnpos;
			
			while (i < vcard.length() && vcard.charAt(i) != '\n' && vcard.charAt(i) != '\r') {
				i++;
			}
	
			String name = vcard.substring(fnpos, i);
			
			// An FN line that is blank or only whitespace falls through to the full parse.
			if (!TextUtils.isEmpty(name.trim()))
				return name;
		}
		
		VCardParser_V30 vCardParser = new VCardParser_V30();
		// Holder the anonymous handler writes into; each parsed entry overwrites the "name" key,
		// so the last entry's display name is returned.
		final ContentValues cv = new ContentValues();
	
		try {
			VCardEntryConstructor vCardEntryConstructor = new VCardEntryConstructor();
			
			VCardEntryHandler vceh = new VCardEntryHandler() {
				public void onEnd() {
				}
				
			    public void onEntryCreated(VCardEntry entry) {
			    	cv.put("name", entry.getDisplayName());
			    }
			    
			    public void onStart() {
			    }
			};
			
			vCardEntryConstructor.addEntryHandler(vceh);
			vCardParser.addInterpreter(vCardEntryConstructor);
			vCardParser.parse(new ByteArrayInputStream(vcard.getBytes()));
		
			return cv.getAsString("name");
		} catch (Exception e) {
			Log.e("PIA3", "", e);
			return null;
		}
	}
}
