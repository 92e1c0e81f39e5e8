/*
 * Fills a contacts provider with two raw contacts in two accounts, one of them in a group and the
 * other with a company, and turns on the group and company filters. It then opens the contacts tab
 * of MainActivity. The tests search the visible view tree for text after settle has let background
 * loads and main-looper posts run. EditorTestKit is created in setUp and torn down after each
 * test.
 */
package net.ixsaza.pi3.mainview.contact;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Groups;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsHost;

import java.time.Duration;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contacts view of the main screen: its contact list and its filter list of groups and companies. */
@RunWith(RobolectricTestRunner.class)
public class ContactViewsTest {
	/**
	 * Created first in setUp; its content resolver inserts the group, and its tearDown runs after
	 * each test.
	 */
	EditorTestKit mKit;
	Context mCtx;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
		mCtx = RuntimeEnvironment.getApplication();
		// The host is registered before any account or contact is added through it.
		ContactsHost.register();
		ContactsHost.addAccounts(mCtx, ContactsHost.GOOGLE, ContactsHost.PHONE);
		long ann = ContactsHost.addRawContact(mCtx, ContactsHost.GOOGLE, "Ann", "Lee");
		long bob = ContactsHost.addRawContact(mCtx, ContactsHost.PHONE, "Bob", "Stone");
		// Only Bob has a company, so the Acme filter must leave him and drop Ann.
		ContactsHost.addData(mCtx, bob, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme");
		ContentValues group = new ContentValues();
		group.put(Groups.TITLE, "Friends");
		group.put(Groups.ACCOUNT_NAME, ContactsHost.GOOGLE.name);
		group.put(Groups.ACCOUNT_TYPE, ContactsHost.GOOGLE.type);
		long groupId = ContentUris.parseId(mKit.mCr.insert(Groups.CONTENT_URI, group));
		// Only Ann joins Friends, so that filter must keep her and drop Bob.
		ContactsHost.addData(mCtx, ann, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, groupId);
		Prefs.getInstance(mCtx).setBoolean("contactGroupFilter", true);
		Prefs.getInstance(mCtx).setBoolean("contactCompanyFilter", true);
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	/**
	 * A fixed wait with no condition: 20 rounds of 30 ms real sleep plus 20 ms of looper time,
	 * about 0.6 s real and 0.4 s looper time in all.
	 */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/**
	 * Depth-first search for the first visible TextView whose text contains the string, or null
	 * when there is none; a view that is not VISIBLE hides its whole subtree.
	 */
	static TextView text(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = text(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private MainActivity startInContacts() throws InterruptedException {
		// The activity is built with a main-launcher intent and is left to settle before and after
		// the tab switch.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		settle();
		a.tabClicked(MainActivity.BUTTON_CONTACT);
		settle();
		return a;
	}

	@Test
	public void listsContactsAndItsGroupAndCompanyFiltersNarrowThem() throws Exception {
		MainActivity a = startInContacts();
		MainViewContact view = (MainViewContact) a.getMainView();
		MainContactContainer container = view.getCurrentSwipeView().mContainer;
		assertNotNull(text(container.mContacts, "Ann Lee"));
		assertNotNull(text(container.mContacts, "Bob Stone"));

		// Each entry gives the filter's title, a contact that must stay shown, and one that must
		// disappear.
		for (String[] filter : new String[][] { { "Friends", "Ann Lee", "Bob Stone" }, { "Acme", "Bob Stone", "Ann Lee" } }) {
			// On a phone in portrait the filter pane is swiped away; its rows are there all the same.
			ListView filters = container.mFilters;
			int position = -1;
			for (int i = 0; i < filters.getAdapter().getCount(); i++) {
				// "" + turns the title into a String even when it is null; if titles repeat, the
				// last matching row wins.
				Object item = filters.getAdapter().getItem(i);
				if (item instanceof GroupedListAdapter.GroupedListItem && filter[0].equals("" + ((GroupedListAdapter.GroupedListItem) item).mTitle))
					position = i;
			}
			// The title appears in the message if the filter row is missing.
			assertTrue(filter[0], position != -1);
			// A click by position needs no row view, so a null view works even while the pane is
			// swiped away.
			filters.performItemClick(null, position, 0);
			settle();
			assertNotNull(text(container.mContacts, filter[1]));
			assertNull(text(container.mContacts, filter[2]));
		}
	}

	@Test
	public void displayOrderPutsFamilyNamesFirst() throws Exception {
		// displayOrder 1 makes the list show "Lee, Ann" instead of "Ann Lee".
		Prefs.getInstance(mCtx).setInt("displayOrder", 1);
		MainActivity a = startInContacts();
		MainContactContainer container = ((MainViewContact) a.getMainView()).getCurrentSwipeView().mContainer;
		assertNotNull(text(container.mContacts, "Lee, Ann"));
		assertTrue(text(container.mContacts, "Stone, Bob") != null);
	}
}
