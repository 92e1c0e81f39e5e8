// Stand-in for the vCard composer of Android's vCard library (com.android.vcard, carried by the
// app as com.google.vcard), which no registry serves. init() selects contacts through the Contacts
// provider; each createOneEntry() reads the next one's Data rows (name, organization, phones,
// e-mails, addresses, web sites, birthday, note) and hands the writing of its vCard 3.0 on to
// ez-vcard. The vCard type flags are taken and not otherwise used: the app asks for 3.0 only.
package com.google.vcard;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.time.LocalDate;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;

public class VCardComposer {
	private final Context mContext;
	private Cursor mCursor;

	public VCardComposer(Context context, int type) {
		mContext = context;
	}

	/**
	 * Selects the contacts at contentUri (Contacts.CONTENT_URI, or one contact's URI) that match
	 * the selection; false when there are none.
	 */
	public boolean init(Uri contentUri, String selection, String[] selectionArgs, String sortOrder) {
		mCursor = mContext.getContentResolver().query(contentUri, new String[] { Contacts._ID, Contacts.DISPLAY_NAME },
				selection, selectionArgs, sortOrder);
		return mCursor != null && mCursor.getCount() != 0;
	}

	/**
	 * Closes the selection that init() opened.
	 */
	public void terminate() {
		if (mCursor != null)
			mCursor.close();
	}

	/**
	 * The vCard of the next selected contact; throws when none is left.
	 */
	public String createOneEntry() {
		if (mCursor == null || !mCursor.moveToNext())
			throw new IllegalStateException("No contact left to compose");
		long id = mCursor.getLong(0);
		VCard card = new VCard();
		Cursor c = mContext.getContentResolver().query(Data.CONTENT_URI, null, Data.CONTACT_ID + "=" + id, null,
				Data.RAW_CONTACT_ID + ", " + Data._ID);
		while (c != null && c.moveToNext()) {
			String mimetype = c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE));
			String value = c.getString(c.getColumnIndexOrThrow(Data.DATA1));
			String type = c.getString(c.getColumnIndexOrThrow(Data.DATA2));
			if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) && card.getStructuredName() == null) {
				ezvcard.property.StructuredName n = new ezvcard.property.StructuredName();
				n.setFamily(get(c, StructuredName.FAMILY_NAME));
				n.setGiven(get(c, StructuredName.GIVEN_NAME));
				addIfSet(n.getAdditionalNames(), get(c, StructuredName.MIDDLE_NAME));
				addIfSet(n.getPrefixes(), get(c, StructuredName.PREFIX));
				addIfSet(n.getSuffixes(), get(c, StructuredName.SUFFIX));
				card.setStructuredName(n);
				if (!TextUtils.isEmpty(value))
					card.setFormattedName(value);
			} else if (TextUtils.isEmpty(value)) {
				continue;
			} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
				card.addTelephoneNumber(value, phoneTypes(type));
			} else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
				card.addEmail(value, String.valueOf(Email.TYPE_HOME).equals(type) ? EmailType.HOME
						: String.valueOf(Email.TYPE_WORK).equals(type) ? EmailType.WORK
						: String.valueOf(Email.TYPE_MOBILE).equals(type) ? EmailType.get("CELL") : EmailType.INTERNET);
			} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
				Address adr = new Address();
				adr.setPoBox(get(c, StructuredPostal.POBOX));
				adr.setStreetAddress(get(c, StructuredPostal.STREET));
				adr.setLocality(get(c, StructuredPostal.CITY));
				adr.setRegion(get(c, StructuredPostal.REGION));
				adr.setPostalCode(get(c, StructuredPostal.POSTCODE));
				adr.setCountry(get(c, StructuredPostal.COUNTRY));
				// An address kept only as formatted text goes into the street part.
				if (VCardEntry.join("", adr.getPoBox(), adr.getStreetAddress(), adr.getLocality(), adr.getRegion(),
						adr.getPostalCode(), adr.getCountry()).length() == 0)
					adr.setStreetAddress(value);
				if (String.valueOf(StructuredPostal.TYPE_HOME).equals(type))
					adr.getTypes().add(AddressType.HOME);
				else if (String.valueOf(StructuredPostal.TYPE_WORK).equals(type))
					adr.getTypes().add(AddressType.WORK);
				card.addAddress(adr);
			} else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype) && card.getOrganization() == null) {
				card.setOrganization(value);
				if (!TextUtils.isEmpty(get(c, Organization.TITLE)))
					card.addTitle(get(c, Organization.TITLE));
			} else if (Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
				card.addUrl(value);
			} else if (Event.CONTENT_ITEM_TYPE.equals(mimetype) && String.valueOf(Event.TYPE_BIRTHDAY).equals(type)) {
				try {
					card.setBirthday(new Birthday(LocalDate.parse(value)));
				} catch (Exception e) {
					// a birthday that is not a full date is left out
				}
			} else if (Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
				card.addNote(value);
			}
		}
		if (c != null)
			c.close();
		if (card.getFormattedName() == null)
			card.setFormattedName(TextUtils.isEmpty(mCursor.getString(1)) ? "" : mCursor.getString(1));
		if (mCursor.isLast())
			mCursor.close();
		return Ezvcard.write(card).version(VCardVersion.V3_0).prodId(false).go();
	}

	private static TelephoneType[] phoneTypes(String type) {
		int t = TextUtils.isEmpty(type) ? Phone.TYPE_OTHER : Integer.parseInt(type);
		switch (t) {
		case Phone.TYPE_HOME:
			return new TelephoneType[] { TelephoneType.HOME };
		case Phone.TYPE_MOBILE:
			return new TelephoneType[] { TelephoneType.CELL };
		case Phone.TYPE_WORK:
			return new TelephoneType[] { TelephoneType.WORK };
		case Phone.TYPE_FAX_WORK:
			return new TelephoneType[] { TelephoneType.FAX, TelephoneType.WORK };
		case Phone.TYPE_FAX_HOME:
			return new TelephoneType[] { TelephoneType.FAX, TelephoneType.HOME };
		case Phone.TYPE_PAGER:
			return new TelephoneType[] { TelephoneType.PAGER };
		default:
			return new TelephoneType[] { TelephoneType.VOICE };
		}
	}

	private static String get(Cursor c, String column) {
		String value = c.getString(c.getColumnIndexOrThrow(column));
		return TextUtils.isEmpty(value) ? null : value;
	}

	private static void addIfSet(java.util.List<String> list, String value) {
		if (value != null)
			list.add(value);
	}
}
