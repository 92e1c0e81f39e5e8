/*
 * Drives the contact editor end to end: each test sets up accounts and contact rows through
 * ContactsHost and the shared resolver, starts the editor from a plain host activity the way
 * ActionContact does, edits fields or sub-editors, calls saveAndClose, and then reads the Contacts
 * provider back. setUp registers ContactsHost and builds the host activity that every
 * ActionContact call starts from. openFromHost turns the intent the host started into a running
 * editor, button finds a labelled field, and row fetches exactly one data row for the asserts.
 */
package net.ixsaza.pi3.mainview.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;

import com.android.providers.contacts.ContactsHost;

import java.io.ByteArrayOutputStream;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContact;
import net.ixsaza.pi3.controls.contact.ContactDataEditActivity;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.mainview.editors.views.EditFieldView;
import net.ixsaza.pi3.prefs.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The contact editor, opened as ActionContact opens it, saving through the Contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class ContactEditorActivityTest {
	/**
	 * Supplies the resolver in mCr and is torn down after every test.
	 */
	EditorTestKit mKit;
	ContentResolver mCr;
	Activity mHost;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
		mCr = mKit.mCr;
		ContactsHost.register();
		// A plain, fully set up Activity acts as the caller of ActionContact; the intents it
		// starts for a result are read back in openFromHost.
		mHost = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	/**
	 * Takes the intent the host last started for a result, checks its request code, and starts
	 * ContactEditorActivity with that same intent, so the editor receives exactly the extras
	 * ActionContact put in; call it only after an ActionContact call that started the editor.
	 */
	private ContactEditorActivity openFromHost() {
		ShadowActivity.IntentForResult request = EditorTestKit.started(mHost);
		assertEquals(125, request.requestCode);
		return EditorTestKit.start(ContactEditorActivity.class, request.intent);
	}

	/**
	 * Walks every ButtonFieldView under the decor view and returns the first whose label text
	 * equals the resource string; otherwise it fails with an AssertionError naming the label.
	 * Matching is on the text shown, so it follows the current resources.
	 */
	static ButtonFieldView button(Activity editor, int labelId) {
		for (ButtonFieldView b : EditorTestKit.findAll(editor.getWindow().getDecorView(), ButtonFieldView.class))
			if (b.mLabel.getText().toString().equals(editor.getString(labelId)))
				return b;
		throw new AssertionError("no field " + editor.getString(labelId));
	}

	/**
	 * The columns come back in a fixed order: r[0] is the raw contact id and r[1] to r[4] are
	 * DATA1 to DATA4. For StructuredName that makes r[1] the display name, r[2] the given name and
	 * r[3] the family name; for Phone and GroupMembership r[1] is the number or the group row id.
	 */
	private String[] row(String sql, String... args) {
		Cursor c = mCr.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4 }, sql, args, null);
		String[] r = null;
		if (c.moveToFirst())
			r = new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4) };
		// On an empty result this also holds, so row returns null; a second matching row fails the
		// test.
		assertFalse("one row only", c.moveToNext());
		c.close();
		return r;
	}

	@Test
	public void newContactUnderAGroupFilterIsSavedInTheDefaultAccountAndGroup() {
		// The group belongs to the second account, so the asserts below show that the account
		// comes from the group filter and not from the order of the accounts.
		ContactsHost.addAccounts(mHost, ContactsHost.PHONE, ContactsHost.GOOGLE);
		ContentValues group = new ContentValues();
		group.put(Groups.TITLE, "Friends");
		group.put(Groups.ACCOUNT_NAME, ContactsHost.GOOGLE.name);
		group.put(Groups.ACCOUNT_TYPE, ContactsHost.GOOGLE.type);
		long groupId = ContentUris.parseId(mCr.insert(Groups.CONTENT_URI, group));

		ActionContact.newContact(mHost, new ModelContact.ContactFilter(ModelContact.ContactFilter.FILTER_GROUP, "" + groupId));
		assertEquals(ContactsHost.GOOGLE.name, Prefs.getInstance(mHost).getString("defaultContactAccountName"));
		ContactEditorActivity editor = openFromHost();
		// The first EditText is the name field; the asserts expect the prefix "Dr." to stay out of
		// both the given name ("Ann") and the family name ("Lee").
		EditorTestKit.edits(editor).get(0).setText("Dr. Ann Lee");
		editor.saveAndClose();

		String[] name = row("mimetype=?", StructuredName.CONTENT_ITEM_TYPE);
		// name[0] is the raw contact id of the saved name row, used here to look up the account
		// that raw contact belongs to.
		Cursor raw = mCr.query(RawContacts.CONTENT_URI, new String[] { RawContacts.ACCOUNT_NAME }, RawContacts._ID + "=" + name[0], null, null);
		assertTrue(raw.moveToFirst());
		assertEquals(ContactsHost.GOOGLE.name, raw.getString(0));
		raw.close();
		assertEquals("Dr. Ann Lee", name[1]);
		assertEquals("Ann", name[2]);
		assertEquals("Lee", name[3]);
		assertEquals("" + groupId, row("mimetype=?", GroupMembership.CONTENT_ITEM_TYPE)[1]);
	}

	@Test
	public void changingTheAccountRecreatesTheRawContactWithItsDataAndMakeDefaultStoresIt() {
		// The contact starts in the phone account; the asserts expect item 0 of the account list
		// to be the Google account.
		ContactsHost.addAccounts(mHost, ContactsHost.GOOGLE, ContactsHost.PHONE);
		long raw = ContactsHost.addRawContact(mHost, ContactsHost.PHONE, "Bob", "Stone");
		// A work phone on the original raw contact lets the test check that data moves with the
		// contact when it is recreated.
		ContactsHost.addData(mHost, raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555 0100", Phone.TYPE, Phone.TYPE_WORK);

		ActionContact.edit(mHost, (ModelContact) ModelContact.loadContact(mHost, ContactsHost.contactId(mHost, raw)));
		ContactEditorActivity editor = openFromHost();
		button(editor, R.string.label_account).mButton.performClick();
		AlertDialog accounts = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(accounts).clickOnItem(0);
		// The neutral button is what the later assert on defaultContactAccountName relies on to
		// store the chosen account as the default.
		accounts.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		EditorTestKit.idle();
		editor.saveAndClose();

		assertEquals(ContactsHost.GOOGLE.name, Prefs.getInstance(mHost).getString("defaultContactAccountName"));
		// No selection is given: a count of one, with an id different from raw, means the query
		// sees only the recreated raw contact.
		Cursor c = mCr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.ACCOUNT_TYPE }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertTrue(c.getLong(0) != raw);
		assertEquals("com.google", c.getString(1));
		c.close();
		assertEquals("555 0100", row("mimetype=?", Phone.CONTENT_ITEM_TYPE)[1]);
		assertEquals("Bob Stone", row("mimetype=?", StructuredName.CONTENT_ITEM_TYPE)[1]);
	}

	@Test
	public void changingTheAccountKeepsThePhoto() {
		ContactsHost.addAccounts(mHost, ContactsHost.GOOGLE, ContactsHost.PHONE);
		long raw = ContactsHost.addRawContact(mHost, ContactsHost.PHONE, "Bob", "Stone");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 96x64 PNG, so the photo row holds image bytes that can be decoded; PNG ignores
		// the quality argument of 100.
		Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues photo = new ContentValues();
		photo.put(Data.RAW_CONTACT_ID, raw);
		photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photo.put(Photo.PHOTO, png.toByteArray());
		mCr.insert(Data.CONTENT_URI, photo);

		ActionContact.edit(mHost, (ModelContact) ModelContact.loadContact(mHost, ContactsHost.contactId(mHost, raw)));
		ContactEditorActivity editor = openFromHost();
		button(editor, R.string.label_account).mButton.performClick();
		// Only the account is picked here; the default-account button is not pressed.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		EditorTestKit.idle();
		editor.saveAndClose();

		// Exactly one photo row must be left, and it must belong to the new raw contact.
		Cursor c = mCr.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID, Photo.PHOTO }, "mimetype=?", new String[] { Photo.CONTENT_ITEM_TYPE }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertTrue(c.getLong(0) != raw);
		assertNotNull(c.getBlob(1));
		c.close();
	}

	@Test
	public void withoutContactAccountsNothingCanBeCreated() {
		// No accounts were added, so newContact starts nothing and shows the dialog titled with
		// title_no_contact_accounts.
		ActionContact.newContact(mHost, null);
		assertNull(shadowOf(mHost).getNextStartedActivityForResult());
		assertEquals(mHost.getString(R.string.title_no_contact_accounts),
				shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

		// An editor started directly with a bare intent must finish at once when there are no
		// contact accounts.
		ContactEditorActivity editor = EditorTestKit.start(ContactEditorActivity.class, new android.content.Intent(mHost, ContactEditorActivity.class));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void namePartsStarAndPhonesFromTheirEditorsAreSaved() {
		ContactsHost.addAccounts(mHost, ContactsHost.GOOGLE);
		ActionContact.newContact(mHost, null);
		ContactEditorActivity editor = openFromHost();
		EditFieldView name = EditorTestKit.findAll(editor.getWindow().getDecorView(), EditFieldView.class).get(0);
		// The final query for STARRED=1 expects this left-button click to star the contact.
		name.mLeftButton.performClick();

		name.mRightButton.performClick();
		ShadowActivity.IntentForResult request = EditorTestKit.started(editor);
		// The right button opens the name-parts editor for a result; its intent is replayed into
		// ContactNameEditorActivity below.
		assertEquals(202, request.requestCode);
		ContactNameEditorActivity parts = EditorTestKit.start(ContactNameEditorActivity.class, request.intent);
		java.util.ArrayList<EditText> edits = EditorTestKit.edits(parts);
		// Field 0 is left empty; fields 1 to 3 get Ann, Marie and Lee, which the asserts read back
		// as the display name "Ann Marie Lee" with the family name "Lee".
		edits.get(1).setText("Ann");
		edits.get(2).setText("Marie");
		edits.get(3).setText("Lee");
		parts.saveAndClose();
		// Hands the name editor's result back to the contact editor under the same request.
		EditorTestKit.giveBack(editor, request, parts);

		button(editor, R.string.label_phones).mButton.performClick();
		request = EditorTestKit.started(editor);
		assertEquals(126, request.requestCode);
		ContactDataEditActivity phones = EditorTestKit.start(ContactDataEditActivity.class, request.intent);
		EditorTestKit.edits(phones).get(0).setText("555 0199");
		EditorTestKit.click(phones, R.string.button_done);
		EditorTestKit.giveBack(editor, request, phones);
		editor.saveAndClose();

		String[] n = row("mimetype=?", StructuredName.CONTENT_ITEM_TYPE);
		assertEquals("Ann Marie Lee", n[1]);
		assertEquals("Lee", n[3]);
		assertEquals("555 0199", row("mimetype=?", Phone.CONTENT_ITEM_TYPE)[1]);
		// The star is checked on the aggregated Contacts table, not on the data rows.
		Cursor c = mCr.query(Contacts.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME }, Contacts.STARRED + "=1", null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Ann Marie Lee", c.getString(0));
		c.close();
	}

	@Test
	public void aNameTypedBeforeTheScreenIsRebuiltIsSaved() {
		ContactsHost.addAccounts(mHost, ContactsHost.GOOGLE);
		long raw = ContactsHost.addRawContact(mHost, ContactsHost.GOOGLE, "Bob", "Stone");
		ActionContact.edit(mHost, (ModelContact) ModelContact.loadContact(mHost, ContactsHost.contactId(mHost, raw)));
		ShadowActivity.IntentForResult request = EditorTestKit.started(mHost);
		ActivityController<ContactEditorActivity> controller = Robolectric.buildActivity(ContactEditorActivity.class, request.intent).setup();
		EditorTestKit.edits(controller.get()).get(0).setText("Rob Stone");
		// A rotation: the screen is built again from its saved state
		ContactEditorActivity editor = controller.recreate().get();
		EditorTestKit.idle();
		editor.saveAndClose();

		String[] name = row("mimetype=?", StructuredName.CONTENT_ITEM_TYPE);
		assertEquals("Rob Stone", name[1]);
		assertEquals("Rob", name[2]);
	}

	@Test
	public void aSaveTheProviderRejectsIsReported() {
		ContactsHost.addAccounts(mHost, ContactsHost.GOOGLE);
		ActionContact.newContact(mHost, null);
		ContactEditorActivity editor = openFromHost();
		EditorTestKit.edits(editor).get(0).setText("Ann Lee");
		// Opens the provider's own database file and adds a trigger that aborts every insert into
		// data, so the save fails inside the provider; the editor is then expected to show the
		// error_unknown toast.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mHost.getDatabasePath("contacts2.db").getPath(), null, 0);
		db.execSQL("CREATE TRIGGER full BEFORE INSERT ON data BEGIN SELECT RAISE(ABORT, 'disk full'); END");
		db.close();
		editor.saveAndClose();

		assertEquals(editor.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
	}
}
