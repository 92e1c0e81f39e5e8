// Stand-in for the entry handler of Android's vCard library (com.android.vcard, carried by the app
// as com.google.vcard), which no registry serves: told when parsing starts, of each entry it
// creates, and when it ends. The parsing itself is handed on to ez-vcard (see VCardParser_V30).
package com.google.vcard;

public interface VCardEntryHandler {
	void onStart();

	void onEntryCreated(VCardEntry entry);

	void onEnd();
}
