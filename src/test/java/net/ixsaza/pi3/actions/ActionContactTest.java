/*
 * Drives the contact actions (edit, demo limit, copy, star, send, delete, phone and note editors,
 * group membership and group deletion) against the Contacts provider registered in setUp, and
 * checks each by the intents and dialogs it leaves or by querying the provider. Every test starts
 * from one contact, Ann Lee, with a single raw contact in the phone account and one home phone
 * row; tests that need more add raw contacts or groups themselves. Editor round trips run the real
 * editor activity, take its result intent and pass it to ActionUtils.processEdits with the request
 * code the action used, which writes the rows back.
 */
package net.ixsaza.pi3.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.android.providers.contacts.ContactsHost;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.controls.contact.ContactDataEditActivity;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The contact actions of the preview and lists, on the Contacts provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActionContactTest {
	/**
	 * Built first in setUp; it supplies mCr, and tearDown ends it after each test.
	 */
	EditorTestKit mKit;
	ContentResolver mCr;
	/**
	 * A plain Activity that every action gets as its context, so the editors and choosers they
	 * start are read back from its shadow.
	 */
	Activity mHost;
	/**
	 * Row id of the phone-account raw contact made in setUp; contact() turns it into the aggregate
	 * contact id the model is loaded by.
	 */
	long mRaw;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
		mCr = mKit.mCr;
		// Registered before the accounts, raw contact and phone row below are added, and before
		// count reads rows back through mCr.
		ContactsHost.register();
		mHost = Robolectric.buildActivity(Activity.class).setup().get();
		ContactsHost.addAccounts(mHost, ContactsHost.GOOGLE, ContactsHost.PHONE);
		mRaw = ContactsHost.addRawContact(mHost, ContactsHost.PHONE, "Ann", "Lee");
		// The single phone row is typed home, which the phones editor later shows as the home
		// label, a space, then the number.
		ContactsHost.addData(mHost, mRaw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555 0100", Phone.TYPE, Phone.TYPE_HOME);
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	/**
	 * Loads the contact anew on each call, so a test reads the provider's state after the last
	 * action rather than a model held from before it.
	 */
	private ModelContact contact() {
		return (ModelContact) ModelContact.loadContact(mHost, ContactsHost.contactId(mHost, mRaw));
	}

	/**
	 * Counts the rows a query returns; selection may be null for the whole table, and args fill
	 * its ? marks in order.
	 */
	private int count(Uri uri, String selection, String... args) {
		Cursor c = mCr.query(uri, null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void editOfAContactInTwoAccountsOpensTheRawContactOfThePickedAccount() {
		// A second raw contact in the Google account; edit then shows a picker instead of opening
		// the editor at once.
		long google = ContactsHost.addRawContact(mHost, ContactsHost.GOOGLE, "Ann", "Lee");
		ActionContact.edit(mHost, contact());
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// Accounts are listed by type label: "com.google" before "Phone contacts".
		shadowOf(picker).clickOnItem(0);
		Intent editor = EditorTestKit.started(mHost).intent;
		// The editor gets the picked raw contact's row id as rowId, not the aggregate contact's
		// id.
		assertEquals(google, editor.getLongExtra("rowId", 0));
	}

	@Test
	public void aDemoCopyOpensNoEditorOnceItHoldsTenContacts() {
		// A provider under the demo authority in the app's own package, so newContact treats this
		// copy as a demo.
		ProviderInfo demo = new ProviderInfo();
		demo.authority = PIContract.AUTHORITY_DEMO;
		demo.packageName = mHost.getPackageName();
		demo.name = "net.ixsaza.pi3demo.DemoProvider";
		shadowOf(mHost.getPackageManager()).addOrUpdateProvider(demo);
		// Nine more raw contacts (i from 1 to 9) plus setUp's one make ten, the count at which no
		// editor opens and the demo dialog shows instead.
		for (int i = 1; i < 10; i++)
			ContactsHost.addRawContact(mHost, ContactsHost.GOOGLE, "Contact", "No" + i);
		ActionContact.newContact(mHost, null);
		assertNull(shadowOf(mHost).getNextStartedActivityForResult());
		assertEquals(mHost.getString(R.string.title_demo), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void copyOpensTheEditorOnTheDataWithoutIds() {
		ActionContact.copy(mHost, contact());
		ShadowActivity.IntentForResult request = EditorTestKit.started(mHost);
		// 125 is the request code the copy action starts the editor with.
		assertEquals(125, request.requestCode);
		ParcelableEntity model = request.intent.getParcelableExtra("model");
		// The copy drops both ids, so saving it makes a new contact, but keeps the account; of its
		// two data rows the phone is the second.
		assertNull(model.getEntityValues().get(RawContacts._ID));
		assertNull(model.getEntityValues().get(RawContacts.CONTACT_ID));
		assertEquals(ContactsHost.PHONE.name, model.getEntityValues().getAsString(RawContacts.ACCOUNT_NAME));
		ArrayList<ContentValues> rows = model.getSubValues(Data.CONTENT_URI);
		assertEquals(2, rows.size());
		assertNull(rows.get(1).get(Data._ID));
		assertEquals("555 0100", rows.get(1).getAsString(Phone.NUMBER));
	}

	@Test
	public void starSendAndDeleteActOnTheWholeContact() throws Exception {
		// Read back from a freshly loaded contact, so the starred flag is checked in the provider,
		// not in a model.
		ActionContact.toggleStarred(mHost, contact());
		assertTrue(contact().isStarred());

		ActionContact.send(mHost, contact());
		Intent chooser = shadowOf(mHost).getNextStartedActivity();
		// send starts a chooser; the intent wrapped in EXTRA_INTENT carries the vCard as its
		// stream uri.
		Uri vcard = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		// Left open: closing a descriptor under Robolectric needs java.io opened to reflection.
		InputStream in = mCr.openInputStream(vcard);
		// The \A delimiter makes Scanner return the whole stream as one token.
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		assertTrue(text, text.contains("FN:Ann Lee") && text.contains("TEL;TYPE=home:555 0100"));

		// delete only asks; the positive button confirms, and idle runs the pending work before
		// the counts.
		ActionContact.delete(mHost.getWindow().getDecorView(), contact(), null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditorTestKit.idle();
		// Both the aggregate contact and all its data rows are gone, not only the raw contact.
		assertEquals(0, count(Contacts.CONTENT_URI, null));
		assertEquals(0, count(Data.CONTENT_URI, null));
	}

	@Test
	public void phonesAndNoteComeBackFromTheirEditorsIntoTheRows() {
		ActionContact.editPhones(mHost, contact());
		ShadowActivity.IntentForResult request = EditorTestKit.started(mHost);
		assertEquals(126, request.requestCode);
		// The phones editor is run for real: its home row is clicked, the first text field edited
		// and done pressed; the result intent then goes to processEdits with the same code 126.
		ContactDataEditActivity phones = EditorTestKit.start(ContactDataEditActivity.class, request.intent);
		EditorTestKit.click(phones, mHost.getString(R.string.label_type_home) + " 555 0100");
		EditorTestKit.edits(phones).get(0).setText("555 0199");
		EditorTestKit.click(phones, R.string.button_done);
		assertTrue(ActionUtils.processEdits(mHost, shadowOf(phones).getResultIntent(), 126, Activity.RESULT_OK));
		assertEquals(1, count(Data.CONTENT_URI, "mimetype=? AND data1='555 0199'", Phone.CONTENT_ITEM_TYPE));
		// The number is changed in place: one phone row has the new number and there is still only
		// one phone row.
		assertEquals(1, count(Data.CONTENT_URI, "mimetype=?", Phone.CONTENT_ITEM_TYPE));

		ActionContact.editNote(mHost, contact());
		request = EditorTestKit.started(mHost);
		assertEquals(143, request.requestCode);
		// The note editor is a different activity, code 143, closed with its finish button rather
		// than done.
		NoteEditActivity note = EditorTestKit.start(NoteEditActivity.class, request.intent);
		EditorTestKit.edits(note).get(0).setText("Met at the fair");
		EditorTestKit.click(note, R.string.button_finish);
		assertTrue(ActionUtils.processEdits(mHost, shadowOf(note).getResultIntent(), 143, Activity.RESULT_OK));
		assertEquals(1, count(Data.CONTENT_URI, "mimetype=? AND data1='Met at the fair'", Note.CONTENT_ITEM_TYPE));
	}

	@Test
	public void groupsOfTheAccountAreEditedAndADeletedGroupLeavesNoMembers() {
		long[] ids = new long[2];
		String[] titles = { "Work", "Family" };
		// Two groups in the phone account, the account of the contact's only raw contact; ids
		// keeps their row ids for the membership checks.
		for (int i = 0; i < 2; i++) {
			ContentValues group = new ContentValues();
			group.put(Groups.TITLE, titles[i]);
			group.put(Groups.ACCOUNT_NAME, ContactsHost.PHONE.name);
			group.put(Groups.ACCOUNT_TYPE, ContactsHost.PHONE.type);
			ids[i] = ContentUris.parseId(mCr.insert(Groups.CONTENT_URI, group));
		}
		ActionContact.editGroups(mHost, contact());
		AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
		// Sorted by title: Family first.
		shadowOf(groups).clickOnItem(0);
		groups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditorTestKit.idle();
		// One membership row, whose data1 is the Family group's id, ids[1].
		assertEquals(1, count(Data.CONTENT_URI, "mimetype=? AND data1=" + ids[1], GroupMembership.CONTENT_ITEM_TYPE));

		ArrayList<String> family = new ArrayList<String>();
		family.add("" + ids[1]);
		// deleteGroup takes group ids as strings; after confirming, Work is the one group left and
		// no membership row remains.
		ActionContact.deleteGroup(mHost, family, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditorTestKit.idle();
		assertEquals(1, count(Groups.CONTENT_URI, null));
		assertEquals(0, count(Data.CONTENT_URI, "mimetype=?", GroupMembership.CONTENT_ITEM_TYPE));
	}
}
