// Stand-in for the vCard 3.0 parser of Android's vCard library (com.android.vcard, carried by the
// app as com.google.vcard), which no registry serves. Parsing is handed on to ez-vcard; each
// vCard read becomes a VCardEntry given to the interpreters added.
package com.google.vcard;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;

public class VCardParser_V30 {
	private final ArrayList<VCardEntryConstructor> mInterpreters = new ArrayList<VCardEntryConstructor>();

	public void addInterpreter(VCardEntryConstructor interpreter) {
		mInterpreters.add(interpreter);
	}

	public void parse(InputStream is) throws IOException {
		List<VCard> cards = Ezvcard.parse(is).all();
		for (VCardEntryConstructor interpreter : mInterpreters) {
			interpreter.onStart();
			for (VCard card : cards)
				interpreter.onEntry(new VCardEntry(card));
			interpreter.onEnd();
		}
	}
}
