/*
 * Tests the contact preview by filling a contacts provider host with one Google contact carrying
 * an organisation, phone, e-mail, address, website, birthday, note, group membership and photo,
 * then starting ItemPreviewActivity for it as the program does. The row helpers find
 * TitleValueButtonItemView rows by their title text, counting repeated titles in layout order, and
 * toolbarButton finds a toolbar button through its hidden label. The tests check what each row
 * shows, that the field and contact menus start a map search, star the contact and open the raw
 * contact's editor, and that data-change broadcasts after the contact is deleted finish the
 * preview.
 */
package net.ixsaza.pi3.mainview.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ImageButton;

import com.android.providers.contacts.ContactsHost;

import java.io.ByteArrayOutputStream;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.mainview.editors.ContactEditorActivity;
import net.ixsaza.pi3.mainview.listitems.TitleValueButtonItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contact preview, opened as the program opens it for a contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactPreviewTest {
	/**
	 * Gives access to the content resolver used for direct provider inserts and is torn down after
	 * each test.
	 */
	EditorTestKit mKit;
	Context mCtx;
	/**
	 * Raw contact id of the one test contact; the preview is opened with the aggregate contact id,
	 * while the editor is expected to receive this raw id.
	 */
	long mRaw;
	/**
	 * The preview activity started at the end of setUp, shared by every test.
	 */
	ItemPreviewActivity mPreview;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
		mCtx = RuntimeEnvironment.getApplication();
		// Registers the contacts provider host before any data is added, so the inserts below have
		// a provider to go to.
		ContactsHost.register();
		ContactsHost.addAccounts(mCtx, ContactsHost.GOOGLE);
		mRaw = ContactsHost.addRawContact(mCtx, ContactsHost.GOOGLE, "Ann", "Lee");
		ContactsHost.addData(mCtx, mRaw, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme", Organization.TITLE, "CEO");
		ContactsHost.addData(mCtx, mRaw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555 0100", Phone.TYPE, Phone.TYPE_HOME);
		ContactsHost.addData(mCtx, mRaw, Email.CONTENT_ITEM_TYPE, Email.DATA, "ann@acme.com", Email.TYPE, Email.TYPE_WORK);
		ContactsHost.addData(mCtx, mRaw, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, "12 Main St", StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
		ContactsHost.addData(mCtx, mRaw, Website.CONTENT_ITEM_TYPE, Website.URL, "www.acme.com", Website.TYPE, Website.TYPE_WORK);
		ContactsHost.addData(mCtx, mRaw, Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1980-05-01", Event.TYPE, Event.TYPE_BIRTHDAY);
		ContactsHost.addData(mCtx, mRaw, Note.CONTENT_ITEM_TYPE, Note.NOTE, "Likes tea");
		ContentValues group = new ContentValues();
		group.put(Groups.TITLE, "Friends");
		group.put(Groups.ACCOUNT_NAME, ContactsHost.GOOGLE.name);
		group.put(Groups.ACCOUNT_TYPE, ContactsHost.GOOGLE.type);
		// Groups are inserted directly because the membership row below needs the new group's row
		// id.
		long groupId = ContentUris.parseId(mKit.mCr.insert(Groups.CONTENT_URI, group));
		ContactsHost.addData(mCtx, mRaw, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, groupId);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Builds a blank 96 by 64 bitmap and stores it as PNG bytes, giving the contact a photo
		// for the header icon to show.
		Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues photo = new ContentValues();
		photo.put(Data.RAW_CONTACT_ID, mRaw);
		photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photo.put(Photo.PHOTO, png.toByteArray());
		mKit.mCr.insert(Data.CONTENT_URI, photo);

		Intent intent = new Intent(mCtx, ItemPreviewActivity.class);
		intent.putExtra("type", ModelContact.class.getName());
		// The row id is passed as a String extra, built by appending the contact id to an empty
		// string.
		intent.putExtra("rowId", "" + ContactsHost.contactId(mCtx, mRaw));
		mPreview = EditorTestKit.start(ItemPreviewActivity.class, intent);
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	private TitleValueButtonItemView row(String title) {
		// Shorthand for the first row with the title.
		return row(title, 0);
	}

	/** The n-th row (from 0) under the title. */
	private TitleValueButtonItemView row(String title, int n) {
		// n is decremented only when the title matches, because && stops before n-- on a mismatch;
		// with n = 1 the first matching row sets n to 0 and the second is returned.
		for (TitleValueButtonItemView row : EditorTestKit.findAll(mPreview.getWindow().getDecorView(), TitleValueButtonItemView.class))
			if (title.equals(row.getTitle().getText().toString()) && n-- == 0)
				return row;
		// Fails the test with the wanted title when fewer matching rows exist than asked for.
		throw new AssertionError("no row " + title);
	}

	/** Phones come first, then e-mails, then addresses: the second "Home" row. */
	private TitleValueButtonItemView address() {
		// Phone and address both use the Home label, so index 1 picks the address given the row
		// order described above.
		return row(mCtx.getString(R.string.label_type_home), 1);
	}

	private static View toolbarButton(View root, String label) {
		// When a TextView shows the label, the first child of its parent is returned as the button
		// beside it.
		if (root instanceof android.widget.TextView && label.equals(((android.widget.TextView) root).getText().toString()))
			return ((android.view.ViewGroup) root.getParent()).getChildAt(0);
		// Searches depth-first and returns the first hit, or null when no view in the tree shows
		// the label.
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				View v = toolbarButton(((android.view.ViewGroup) root).getChildAt(i), label);
				if (v != null)
					return v;
			}
		}
		return null;
	}

	@Test
	public void showsEachKindOfDataUnderItsLabelWithTheAccountAndPhoto() {
		TitleValueButtonItemView header = EditorTestKit.findAll(mPreview.getWindow().getDecorView(), TitleValueButtonItemView.class).get(0);
		// The header's value joins the full name, title and company, and the account type with its
		// account name, on three lines.
		assertEquals("Ann Lee\nCEO, Acme\ncom.google (ann.lee@gmail.com)", header.getValue().getText().toString());
		// The header icon is visible only because the setUp photo was stored.
		assertEquals(View.VISIBLE, header.getIcon().getVisibility());
		assertEquals("555 0100", row(mCtx.getString(R.string.label_type_home)).getValue().getText().toString());
		// E-mail and website both carry the Work label; e-mail comes first, so index 0 is the
		// e-mail and index 1 the website.
		assertEquals("ann@acme.com", row(mCtx.getString(R.string.label_type_work), 0).getValue().getText().toString());
		assertEquals("12 Main St", address().getValue().getText().toString());
		assertEquals("www.acme.com", row(mCtx.getString(R.string.label_type_work), 1).getValue().getText().toString());
		assertEquals("1980-05-01", row(mCtx.getString(R.string.label_type_birthday)).getValue().getText().toString());
		assertEquals("Friends", row(mCtx.getString(R.string.label_groups)).getValue().getText().toString());
		assertEquals("Likes tea", row(mCtx.getString(R.string.label_note)).getValue().getText().toString());
	}

	@Test
	public void fieldMenusMapTheAddressStarTheContactAndEditOpensItsRawContact() {
		ContactPreviewAdapter adapter = (ContactPreviewAdapter) mPreview.mPreview.mList.mAdapter;
		// Clicking the address row's first image button opens its field menu before the menu
		// command is sent to the adapter.
		EditorTestKit.findAll(address(), ImageButton.class).get(0).performClick();
		adapter.itemSelected(4006);
		// The address text goes into the geo URI query with its spaces encoded as +, so "12 Main
		// St" becomes "12+Main+St".
		assertEquals("geo:0,0?q=12+Main+St", org.robolectric.Shadows.shadowOf(mPreview).getNextStartedActivity().getData().toString());

		adapter.itemSelected(7014);
		// The star is checked by reloading the contact from the provider rather than reading the
		// preview's state.
		assertTrue(((ModelContact) ModelContact.loadContact(mCtx, ContactsHost.contactId(mCtx, mRaw))).isStarred());

		// The toolbar shows its buttons as icons; the label beside each is hidden.
		toolbarButton(mPreview.getWindow().getDecorView(), mCtx.getString(R.string.button_edit)).performClick();
		Intent editor = EditorTestKit.started(mPreview).intent;
		assertEquals(ContactEditorActivity.class.getName(), editor.getComponent().getClassName());
		// The editor gets the raw contact id as a long extra, unlike the String contact id the
		// preview was opened with.
		assertEquals(mRaw, editor.getLongExtra("rowId", 0));
	}

	@Test
	public void deletedContactThenDataChangeDoesNotCrash() {
		// Deleting the raw contact removes the contact while the preview is still showing it.
		mKit.mCr.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, mRaw), null, null);
		// The first change finds the contact gone and closes the preview; the second comes before
		// it is paused.
		mPreview.sendBroadcast(new Intent("net.ixsaza.pi3.provider.ACTION_DATA_CHANGED"));
		// Idling the main looper after each broadcast makes its receiver run before the next
		// broadcast is sent, so the second change arrives after the first has closed the preview.
		shadowOf(Looper.getMainLooper()).idle();
		mPreview.sendBroadcast(new Intent("net.ixsaza.pi3.provider.ACTION_DATA_CHANGED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mPreview.isFinishing());
	}
}
