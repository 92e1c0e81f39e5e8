/*
 * Runs ModelContact's list, filter, search and name index queries on a Contacts provider
 * registered through ContactsHost. setUp adds two accounts and one raw contact in each, and gives
 * mBob a mobile number and a company. The names helper loads through a filter and flattens the
 * models to their "last, first" names. The tests cover the account filter preference, group,
 * company and starred filters, a search that appends to one list across calls, and a name index
 * keyed by contact id after raw contacts have been joined and split.
 */
package net.ixsaza.pi3.data.model;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import com.android.providers.contacts.ContactsHost;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.prefs.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contact list's queries and selections, run on the Contacts provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ModelContactTest {
	/**
	 * Created anew before each test and torn down after it.
	 */
	EditorTestKit mKit;
	Context mCtx;
	/**
	 * These are raw contact ids from addRawContact, not contact ids; tests convert them with
	 * ContactsHost.contactId where needed.
	 */
	long mAnn, mBob;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
		mCtx = RuntimeEnvironment.getApplication();
		// The provider is registered and both accounts are added before any raw contact is placed
		// in them.
		ContactsHost.register();
		ContactsHost.addAccounts(mCtx, ContactsHost.GOOGLE, ContactsHost.PHONE);
		mAnn = ContactsHost.addRawContact(mCtx, ContactsHost.GOOGLE, "Ann", "Lee");
		mBob = ContactsHost.addRawContact(mCtx, ContactsHost.PHONE, "Bob", "Stone");
		ContactsHost.addData(mCtx, mBob, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+1 555 0100", Phone.TYPE, Phone.TYPE_MOBILE);
		// The company name holds an apostrophe and an ampersand, so the organization filter must
		// carry them through its query intact to match.
		ContactsHost.addData(mCtx, mBob, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "O'Neil & Co");
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	/**
	 * Loads through the filter and returns each contact's "last, first" name in load order, so a
	 * test can compare the whole list as one string.
	 */
	private ArrayList<String> names(ModelContact.ContactFilter filter) {
		ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		ModelContact.loadContacts(mCtx, models, filter);
		ArrayList<String> names = new ArrayList<String>();
		for (BaseModel m : models)
			names.add(((ModelContact) m).getLastFirstName());
		return names;
	}

	@Test
	public void accountFilterHidesTheExcludedAccountsContacts() {
		// With the first value only the contact in the GOOGLE account is listed; the second,
		// longer value leaves neither contact.
		Prefs.getInstance(mCtx).setString("appContactAccountFilter", "vnd.sec.contact.phone,vnd.sec.contact.phone");
		assertEquals("[Lee, Ann]", names(new ModelContact.ContactFilter(ModelContact.ContactFilter.FILTER_ALL)).toString());
		Prefs.getInstance(mCtx).setString("appContactAccountFilter", "ann.lee@gmail.com,com.google:vnd.sec.contact.phone,vnd.sec.contact.phone");
		assertEquals("[]", names(new ModelContact.ContactFilter(ModelContact.ContactFilter.FILTER_ALL)).toString());
	}

	@Test
	public void groupCompanyAndStarredFiltersSelectTheirContacts() {
		ContentValues group = new ContentValues();
		group.put(Groups.TITLE, "Friends");
		group.put(Groups.ACCOUNT_NAME, ContactsHost.GOOGLE.name);
		group.put(Groups.ACCOUNT_TYPE, ContactsHost.GOOGLE.type);
		// The group belongs to the GOOGLE account, the same one as mAnn's raw contact.
		long groupId = ContentUris.parseId(mCtx.getContentResolver().insert(Groups.CONTENT_URI, group));
		// Only mAnn's raw contact joins the group, so the group filter lists that contact alone.
		ContactsHost.addData(mCtx, mAnn, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, groupId);

		// The group filter takes the group's row id as a string.
		assertEquals("[Lee, Ann]", names(new ModelContact.ContactFilter(ModelContact.ContactFilter.FILTER_GROUP, "" + groupId)).toString());
		assertEquals("[Stone, Bob]", names(new ModelContact.ContactFilter(ModelContact.ContactFilter.FILTER_ORG, "O'Neil & Co")).toString());
		// No contact was starred, so the starred filter lists none.
		assertEquals("[]", names(new ModelContact.ContactFilter(ModelContact.ContactFilter.FILTER_STARRED)).toString());
		// The description of a group filter is the group's title.
		assertEquals("Friends", new ModelContact.ContactFilter(ModelContact.ContactFilter.FILTER_GROUP, "" + groupId).getDescription(mCtx, true));
	}

	@Test
	public void searchMatchesNameWordsAndNumbers() {
		ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		// Each call appends to the same list, so results follow the order of the calls: sto
		// matches the start of a name, 0100 the end of the phone number, and lower-case lee a
		// capitalised name; three results mean each search found exactly one contact.
		ModelContact.searchContacts(mCtx, models, "sto", null);
		ModelContact.searchContacts(mCtx, models, "0100", null);
		ModelContact.searchContacts(mCtx, models, "lee", null);
		assertEquals(3, models.size());
		assertEquals("Bob Stone", ((ModelContact) models.get(0)).getFirstLastName());
		assertEquals("Bob Stone", ((ModelContact) models.get(1)).getFirstLastName());
		assertEquals("Ann Lee", ((ModelContact) models.get(2)).getFirstLastName());
	}

	@Test
	public void nameIndexHoldsTheNamesOfEachContact() {
		// Ann's second raw contact joins her contact, then splits off under a new name, so contact
		// ids and raw contact ids no longer run side by side.
		long second = ContactsHost.addRawContact(mCtx, ContactsHost.PHONE, "Ann", "Lee");
		// A raw contact with the same name in the other account is joined into mAnn's contact.
		assertEquals(ContactsHost.contactId(mCtx, mAnn), ContactsHost.contactId(mCtx, second));
		ContentValues cv = new ContentValues();
		cv.put(StructuredName.DISPLAY_NAME, "Cy Young");
		cv.put(StructuredName.GIVEN_NAME, "Cy");
		cv.put(StructuredName.FAMILY_NAME, "Young");
		// The update touches only the second raw contact's data rows, selected by RAW_CONTACT_ID.
		mCtx.getContentResolver().update(Data.CONTENT_URI, cv, Data.RAW_CONTACT_ID + "=" + second, null);
		long dan = ContactsHost.addRawContact(mCtx, ContactsHost.GOOGLE, "Dan", "Wu");

		HashMap<Long, Account> accounts = new HashMap<Long, Account>();
		HashMap<Long, Long> rawMap = new HashMap<Long, Long>();
		// loadContactAccounts fills rawMap, which loadNameIndex needs, so the two calls must run
		// in this order.
		ModelContact.loadContactAccounts(mCtx, accounts, rawMap);
		HashMap<Long, String> first = new HashMap<Long, String>();
		HashMap<Long, String> last = new HashMap<Long, String>();
		ModelContact.loadNameIndex(mCtx, rawMap, first, last);

		// Each name is looked up by contact id, so the renamed raw contact must show under its own
		// contact after the split.
		assertEquals("Cy", first.get(ContactsHost.contactId(mCtx, second)));
		assertEquals("Wu", last.get(ContactsHost.contactId(mCtx, dan)));
		assertEquals("Stone", last.get(ContactsHost.contactId(mCtx, mBob)));
		assertEquals(ContactsHost.GOOGLE, accounts.get(ContactsHost.contactId(mCtx, dan)));
	}
}
