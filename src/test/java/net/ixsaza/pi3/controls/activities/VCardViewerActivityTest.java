/*
 * Robolectric test that attaches a contact to a new task and shows that attachment in the vCard
 * viewer. A contact with two phones and a home address is added to the contacts provider set up by
 * ContactsHost. ActionTask.newTask then opens the task editor for it. After saving, the test reads
 * the stored vCard from PIContacts, opens the task's preview by hand and clicks the contact's
 * name. It then starts the viewer from the intent the preview launched and checks the shown texts.
 */
package net.ixsaza.pi3.controls.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.widget.TextView;

import com.android.providers.contacts.ContactsHost;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.editors.TaskEditorActivity;
import net.ixsaza.pi3.mainview.preview.ItemPreviewActivity;
import net.ixsaza.pi3.shared.UtilsVCard;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A contact attached to a task travels as its vCard, and its attachment opens in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class VCardViewerActivityTest {
	EditorTestKit mKit;
	Activity mHost;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
		// ContactsHost.register runs before the host activity is built, and the account is added
		// to that host.
		ContactsHost.register();
		mHost = Robolectric.buildActivity(Activity.class).setup().get();
		ContactsHost.addAccounts(mHost, ContactsHost.GOOGLE);
		mKit.insertPICalendar(0);
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	/**
	 * Joins the text of every TextView in the window with a '|' after each, so the caller can
	 * match a whole text such as "|Ann Lee|" rather than a fragment of a longer one.
	 */
	private static String texts(Activity activity) {
		StringBuilder b = new StringBuilder();
		for (TextView t : EditorTestKit.findAll(activity.getWindow().getDecorView(), TextView.class))
			b.append(t.getText()).append('|');
		return b.toString();
	}

	@Test
	public void aContactWithTwoPhonesAndAnAddressIsAttachedAsVCardAndShownFromIt() {
		long raw = ContactsHost.addRawContact(mHost, ContactsHost.GOOGLE, "Ann", "Lee");
		ContactsHost.addData(mHost, raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555 0100", Phone.TYPE, Phone.TYPE_MOBILE);
		ContactsHost.addData(mHost, raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555 0101", Phone.TYPE, Phone.TYPE_WORK);
		ContactsHost.addData(mHost, raw, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS,
				"12 Main St, Springfield", StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);

		// Starting a task from the contact model opens the task editor, which follow picks up from
		// the host's started activities.
		ActionTask.newTask(mHost, (ModelContact) ModelContact.loadContact(mHost, ContactsHost.contactId(mHost, raw)));
		TaskEditorActivity editor = EditorTestKit.follow(mHost, TaskEditorActivity.class);
		// The first EditText of the task editor holds the title.
		EditorTestKit.edits(editor).get(0).setText("Call Ann");
		EditorTestKit.click(editor, R.string.button_done);

		// Saving the task stores the contact as vCard text in PIContacts; moveToFirst fails the
		// test if no row was written.
		Cursor c = mKit.mCr.query(PIContract.PIContacts.CONTENT_URI, new String[] { "vcard" }, null, null, null);
		assertTrue(c.moveToFirst());
		String vcard = c.getString(0);
		c.close();
		assertEquals("Ann Lee", UtilsVCard.getName(vcard));
		// With the FN value blanked, getName still returns "Ann Lee", so it takes the name from
		// another part of the same vCard.
		assertEquals("Ann Lee", UtilsVCard.getName(vcard.replace("FN:Ann Lee", "FN:")));

		c = mKit.mCr.query(PIContract.PITasks.CONTENT_URI, new String[] { "_id" }, null, null, null);
		assertTrue(c.moveToFirst());
		// Opens the preview the way the list would, with the model class name and the task's row
		// id as a string.
		Intent intent = new Intent(mHost, ItemPreviewActivity.class);
		intent.putExtra("type", ModelTask.class.getName());
		intent.putExtra("rowId", c.getString(0));
		c.close();
		ItemPreviewActivity preview = EditorTestKit.start(ItemPreviewActivity.class, intent);
		// Clicking the contact's name in the preview must start another activity, whose intent is
		// then used to start the viewer.
		EditorTestKit.click(preview, "Ann Lee");
		Intent viewerIntent = shadowOf(preview).getNextStartedActivity();
		assertNotNull(viewerIntent);
		VCardViewerActivity viewer = EditorTestKit.start(VCardViewerActivity.class, viewerIntent);
		String shown = texts(viewer);
		// The assertion message is the full joined text, so a failure shows what the viewer
		// displayed.
		assertTrue(shown, shown.contains("|Ann Lee|") && shown.contains("555 0100") && shown.contains("555 0101")
				&& shown.contains("12 Main St, Springfield"));
	}
}
