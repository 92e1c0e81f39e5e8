/*
 * Tests the contact accounts screen with a Google and a phone account, each holding one raw
 * contact. The visible contacts are read by loading all contacts through ModelContact and joining
 * their names, so each assertion shows the effect of the screen on the contact list. One test
 * hides all accounts and then ticks one; the other makes an account the default, checks how the
 * rows mark it, and stores an account colour through the colour request's result.
 */
package net.ixsaza.pi3.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.android.providers.contacts.ContactsHost;

import java.util.ArrayList;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.IconCheckMenuListItem;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.prefs.AccountColorPrefs;
import net.ixsaza.pi3.prefs.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contact accounts screen: which accounts the contact list shows, and the default one. */
@RunWith(RobolectricTestRunner.class)
public class ContactAccountManagerActivityTest {
	EditorTestKit mKit;
	Context mCtx;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
		mCtx = RuntimeEnvironment.getApplication();
		ContactsHost.register();
		ContactsHost.addAccounts(mCtx, ContactsHost.GOOGLE, ContactsHost.PHONE);
		ContactsHost.addRawContact(mCtx, ContactsHost.GOOGLE, "Ann", "Lee");
		ContactsHost.addRawContact(mCtx, ContactsHost.PHONE, "Bob", "Stone");
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	private String shownContacts() {
		ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		// Loads with the all-contacts filter, so only the account visibility set on the screen
		// limits the result.
		ModelContact.loadContacts(mCtx, models, new ModelContact.ContactFilter(ModelContact.ContactFilter.FILTER_ALL));
		StringBuilder b = new StringBuilder();
		for (BaseModel m : models)
			b.append(((ModelContact) m).getFirstLastName()).append(';');
		return b.toString();
	}

	private static String text(android.view.View row) {
		StringBuilder b = new StringBuilder();
		for (android.widget.TextView t : EditorTestKit.findAll(row, android.widget.TextView.class))
			if (!(t instanceof CheckBox))
				b.append(t.getText());
		return b.toString();
	}

	@Test
	public void hidingAllThenTickingOneAccountShowsOnlyItsContacts() {
		ContactAccountManagerActivity screen = EditorTestKit.start(ContactAccountManagerActivity.class,
				new Intent(mCtx, ContactAccountManagerActivity.class));
		screen.prepareMenuListener().itemSelected(7008);
		// Idles before reading contacts so the hide-all change has been applied.
		EditorTestKit.idle();
		assertEquals("", shownContacts());

		ArrayList<CheckBox> checks = EditorTestKit.findAll(screen.getWindow().getDecorView(), CheckBox.class);
		assertEquals(2, checks.size());
		// After hide-all both checkboxes are unticked; index 1 is the phone account's row.
		assertFalse(checks.get(1).isChecked());
		// Rows are sorted by type label: "com.google", then "Phone contacts".
		checks.get(1).performClick();
		// Ticking only the phone account leaves just its contact visible.
		assertEquals("Bob Stone;", shownContacts());
	}

	@Test
	public void setDefaultMarksTheAccountAndSetColorStoresItsColour() {
		ContactAccountManagerActivity screen = EditorTestKit.start(ContactAccountManagerActivity.class,
				new Intent(mCtx, ContactAccountManagerActivity.class));
		ArrayList<IconCheckMenuListItem> rows = EditorTestKit.findAll(screen.getWindow().getDecorView(), IconCheckMenuListItem.class);
		// Row 1 is the phone account, and 5000 makes it the default.
		rows.get(1).getMenuListener().itemSelected(5000);
		EditorTestKit.idle();
		assertEquals(ContactsHost.PHONE.type, Prefs.getInstance(mCtx).getString("defaultContactAccountType"));
		// The rows are looked up again so the assertions read what the screen shows after the
		// change.
		rows = EditorTestKit.findAll(screen.getWindow().getDecorView(), IconCheckMenuListItem.class);
		String label = ", " + mCtx.getString(R.string.label_calendar_default);
		// The default row's text ends with the account name, a comma and the default label; the
		// other row ends with its bare name.
		assertTrue(text(rows.get(1)).endsWith(ContactsHost.PHONE.name + label));
		assertTrue(text(rows.get(0)).endsWith(ContactsHost.GOOGLE.name));

		rows.get(0).getMenuListener().itemSelected(7009);
		org.robolectric.shadows.ShadowActivity.IntentForResult request = EditorTestKit.started(screen);
		// The result carries back the request's cookie with the chosen colour.
		Intent picked = new Intent().putExtra("color", 0xff336699).putExtra("cookie", request.intent.getStringExtra("cookie"));
		org.robolectric.Shadows.shadowOf(screen).receiveResult(request.intent, android.app.Activity.RESULT_OK, picked);
		// The colour is stored per account, keyed by account name and type.
		assertEquals(0xff336699, AccountColorPrefs.getInstance(mCtx).getColor(ContactsHost.GOOGLE.name, ContactsHost.GOOGLE.type));
	}
}
