// Stand-in for the entry constructor of Android's vCard library (com.android.vcard, carried by the
// app as com.google.vcard), which no registry serves. It passes the entries VCardParser_V30
// builds on to its handlers.
package com.google.vcard;

import java.util.ArrayList;

public class VCardEntryConstructor {
	private final ArrayList<VCardEntryHandler> mHandlers = new ArrayList<VCardEntryHandler>();

	public void addEntryHandler(VCardEntryHandler handler) {
		mHandlers.add(handler);
	}

	void onStart() {
		for (VCardEntryHandler handler : mHandlers)
			handler.onStart();
	}

	void onEntry(VCardEntry entry) {
		for (VCardEntryHandler handler : mHandlers)
			handler.onEntryCreated(entry);
	}

	void onEnd() {
		for (VCardEntryHandler handler : mHandlers)
			handler.onEnd();
	}
}
