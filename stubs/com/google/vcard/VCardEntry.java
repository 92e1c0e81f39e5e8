// Stand-in for the parsed entry of Android's vCard library (com.android.vcard, carried by the app
// as com.google.vcard), which no registry serves. It wraps a vCard read by ez-vcard: its display
// name, and its rows as Contacts-provider data (name, phones, e-mails, addresses, notes) in the
// app's ParcelableEntity.
package com.google.vcard;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.util.List;

import ezvcard.VCard;
import ezvcard.parameter.VCardParameter;
import ezvcard.property.Address;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class VCardEntry {
	private final VCard mCard;

	VCardEntry(VCard card) {
		mCard = card;
	}

	/**
	 * FN, else the name joined from N, else the organization, a phone number or an e-mail address;
	 * "" when the vCard has none of them.
	 */
	public String getDisplayName() {
		if (mCard.getFormattedName() != null && !TextUtils.isEmpty(mCard.getFormattedName().getValue()))
			return mCard.getFormattedName().getValue();
		StructuredName n = mCard.getStructuredName();
		if (n != null) {
			String name = join(" ", TextUtils.join(" ", n.getPrefixes()), n.getGiven(),
					TextUtils.join(" ", n.getAdditionalNames()), n.getFamily(), TextUtils.join(" ", n.getSuffixes()));
			if (name.length() != 0)
				return name;
		}
		if (mCard.getOrganization() != null && mCard.getOrganization().getValues().size() != 0)
			return mCard.getOrganization().getValues().get(0);
		if (mCard.getTelephoneNumbers().size() != 0)
			return mCard.getTelephoneNumbers().get(0).getText();
		if (mCard.getEmails().size() != 0)
			return mCard.getEmails().get(0).getValue();
		return "";
	}

	/**
	 * Puts the display name into the entity's values and one Data row per phone, e-mail, address
	 * and note into its sub-values.
	 */
	public void createEntity(ParcelableEntity entity) {
		entity.getEntityValues().put(Contacts.DISPLAY_NAME, getDisplayName());
		for (Telephone tel : mCard.getTelephoneNumbers()) {
			List<? extends VCardParameter> t = tel.getTypes();
			int type = has(t, "cell") ? Phone.TYPE_MOBILE : has(t, "fax") ? (has(t, "work") ? Phone.TYPE_FAX_WORK : Phone.TYPE_FAX_HOME)
					: has(t, "pager") ? Phone.TYPE_PAGER : has(t, "work") ? Phone.TYPE_WORK : has(t, "home") ? Phone.TYPE_HOME : Phone.TYPE_OTHER;
			addRow(entity, Phone.CONTENT_ITEM_TYPE, tel.getText(), type);
		}
		for (ezvcard.property.Email email : mCard.getEmails()) {
			List<? extends VCardParameter> t = email.getTypes();
			addRow(entity, Email.CONTENT_ITEM_TYPE, email.getValue(), has(t, "cell") ? Email.TYPE_MOBILE
					: has(t, "work") ? Email.TYPE_WORK : has(t, "home") ? Email.TYPE_HOME : Email.TYPE_OTHER);
		}
		for (Address adr : mCard.getAddresses()) {
			List<? extends VCardParameter> t = adr.getTypes();
			ContentValues cv = addRow(entity, StructuredPostal.CONTENT_ITEM_TYPE, join(" ", adr.getPoBox(), adr.getExtendedAddress(),
					adr.getStreetAddress(), adr.getLocality(), adr.getRegion(), adr.getPostalCode(), adr.getCountry()),
					has(t, "work") ? StructuredPostal.TYPE_WORK : has(t, "home") ? StructuredPostal.TYPE_HOME : StructuredPostal.TYPE_OTHER);
			cv.put(StructuredPostal.STREET, adr.getStreetAddress());
			cv.put(StructuredPostal.POBOX, adr.getPoBox());
			cv.put(StructuredPostal.CITY, adr.getLocality());
			cv.put(StructuredPostal.REGION, adr.getRegion());
			cv.put(StructuredPostal.POSTCODE, adr.getPostalCode());
			cv.put(StructuredPostal.COUNTRY, adr.getCountry());
		}
		for (ezvcard.property.Note note : mCard.getNotes()) {
			ContentValues cv = new ContentValues();
			cv.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
			cv.put(Note.NOTE, note.getValue());
			entity.addSubValue(Data.CONTENT_URI, cv);
		}
	}

	private static ContentValues addRow(ParcelableEntity entity, String mimetype, String value, int type) {
		ContentValues cv = new ContentValues();
		cv.put(Data.MIMETYPE, mimetype);
		cv.put(Data.DATA1, value);
		cv.put(Data.DATA2, type);
		entity.addSubValue(Data.CONTENT_URI, cv);
		return cv;
	}

	private static boolean has(List<? extends VCardParameter> types, String type) {
		for (VCardParameter t : types) {
			if (type.equalsIgnoreCase(t.getValue()))
				return true;
		}
		return false;
	}

	/** Joins the non-empty parts with the separator. */
	static String join(String separator, String... parts) {
		StringBuilder b = new StringBuilder();
		for (String p : parts) {
			if (!TextUtils.isEmpty(p)) {
				if (b.length() != 0)
					b.append(separator);
				b.append(p);
			}
		}
		return b.toString();
	}
}
