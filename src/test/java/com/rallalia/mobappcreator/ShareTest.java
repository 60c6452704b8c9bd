/*
 * Drives the share module under Robolectric. shareMenu goes from the main activity through
 * ModuleLauncher into the share section. rows waits for the icon list's adapter and lays the list
 * out so its child views exist. Each test taps rows and reads the intent that was started. One
 * test registers the Contacts provider under the contacts authority; it answers by URI path, so
 * the contacts screen sees three people, one phone and one mail. The tests cover the menu's two
 * rows, the Facebook login start, the invite title as friends are chosen, SMS and mail invites,
 * and the empty-contacts toast.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.rallalia.mobappcreator.Share.ContactsViewController;
import com.rallalia.mobappcreator.Share.FBFriendsAdapter;
import com.rallalia.mobappcreator.Share.FBViewController;
import com.rallalia.mobappcreator.Share.ShareViewController;
import com.mobappcreator.app_56674_83124.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTest {
	/**
	 * Passed as the "section_pos" extra to ModuleLauncher to reach the share section.
	 */
	static final int SHARE = 19;

	// The phone's contacts: Ana with a phone, Bob with a mail, Carl with neither.
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Each row has two values, so a query must ask for exactly two columns; otherwise
		 * MatrixCursor.addRow throws IllegalArgumentException.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			if (uri.getPath().equals("/contacts")) {
				c.addRow(new Object[] {"1", "Ana"});
				c.addRow(new Object[] {"2", "Bob"});
				c.addRow(new Object[] {"3", "Carl"});
			} else if (uri.getPath().equals("/data/phones")) {
				c.addRow(new Object[] {"1", "5550001"});
			} else if (uri.getPath().equals("/data/emails")) {
				c.addRow(new Object[] {"2", "bob@example.com"});
			}
			// Any other path returns an empty cursor with the requested columns.
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static Activity shareMenu() throws Exception {
		// setup() takes the main activity through create, start and resume before the next screen
		// is read from it.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		open(nextActivity(main));
		Activity launcher = open(new Intent(main, ModuleLauncher.class).putExtra("section_pos", SHARE));
		// ModuleLauncher passes on to the section's own screen, and that screen is the one
		// returned.
		return open(nextActivity(launcher));
	}

	static ListView rows(Activity a) throws Exception {
		final ListView lv = (ListView) a.findViewById(R.id.iconContainer);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter() != null;
			}
		});
		// Measuring and laying out in a 480 by 2000 box makes the list create its row views;
		// without this, getChildAt returns null and the texts are missing.
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 2000);
		return lv;
	}

	@Test
	public void shareMenuRowsOpenFacebookAndContacts() throws Exception {
		Activity menu = shareMenu();
		assertEquals(ShareViewController.class, menu.getClass());
		ListView lv = rows(menu);
		List<String> onScreen = texts(menu);
		assertTrue(onScreen.toString(), onScreen.contains("Search friends in Facebook") && onScreen.contains("Search friends in Contactos"));
		assertNotNull(((android.widget.ImageView) lv.getChildAt(0).findViewById(R.id.logo)).getDrawable());
		// Position 1 is the contacts row and position 0 is the Facebook row; the view argument is
		// null and the id is 0.
		lv.performItemClick(null, 1, 0);
		Intent contacts = nextActivity(menu);
		assertEquals(ContactsViewController.class.getName(), contacts.getComponent().getClassName());
		assertEquals("120", contacts.getStringExtra("section_id"));
		lv.performItemClick(null, 0, 0);
		Intent fb = nextActivity(menu);
		assertEquals(FBViewController.class.getName(), fb.getComponent().getClassName());
	}

	@Test
	public void facebookScreenOpensTheSdkSession() throws Exception {
		Activity menu = shareMenu();
		rows(menu).performItemClick(null, 0, 0);
		Activity fb = open(nextActivity(menu));
		Intent login = nextActivity(fb);
		// Opening the Facebook screen starts the SDK's login activity first.
		assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
	}

	// Past the sign-in (not rebuilt): the friends the Graph request answers, as its callback lists them, chosen by a tap.
	@Test
	public void facebookFriendsAreChosenForTheInvite() throws Exception {
		Activity menu = shareMenu();
		rows(menu).performItemClick(null, 0, 0);
		FBViewController fb = (FBViewController) open(nextActivity(menu));
		List<GraphUser> users = new ArrayList<GraphUser>();
		for (String[] u : new String[][] {{"11", "Ana"}, {"12", "Bob"}}) {
			// The factory builds an empty GraphUser, and its id and name are set next.
			GraphUser user = GraphObject.Factory.create(GraphUser.class);
			user.setId(u[0]);
			user.setName(u[1]);
			users.add(user);
		}
		ListView lv = (ListView) fb.findViewById(R.id.iconContainer);
		lv.setAdapter(new FBFriendsAdapter(fb, Utils.getAppConfig(fb), users));
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 2000);
		assertTrue(texts(fb).contains("Bob"));
		// Tapping a row toggles whether that friend is chosen. After rows 0 and 1 are tapped, two
		// are chosen and the title names the last one and counts the rest; a second tap on row 1
		// leaves only row 0.
		lv.getChildAt(0).performClick();
		lv.getChildAt(1).performClick();
		assertEquals("Invite Bob and 1 more friend", ((TextView) fb.findViewById(R.id.bottom_title)).getText().toString());
		lv.getChildAt(1).performClick();
		assertEquals("Invite Ana", ((TextView) fb.findViewById(R.id.bottom_title)).getText().toString());
	}

	@Test
	public void contactsInviteSendsTheSmsTextToTheChosenAndTheMailToo() throws Exception {
		// Registering under "com.android.contacts" sends the contacts screen's queries to the
		// Contacts provider above.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Activity menu = shareMenu();
		rows(menu).performItemClick(null, 1, 0);
		Activity contacts = open(nextActivity(menu));
		ListView lv = rows(contacts);
		List<String> onScreen = texts(contacts);
		assertTrue(onScreen.toString(), onScreen.contains("Ana") && onScreen.contains("bob@example.com"));
		// Only two rows appear because the contact with neither a phone nor a mail is left out.
		assertEquals(2, lv.getAdapter().getCount());
		lv.getChildAt(0).performClick();
		lv.getChildAt(1).performClick();
		// Tapping the bottom title opens a dialog of ways to send: item 0 is SMS and item 1 is
		// mail.
		contacts.findViewById(R.id.bottom_title).performClick();
		AlertDialog ways = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(ways).clickOnItem(0);
		Intent sms = nextActivity(contacts);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Each chosen number is followed by a semicolon, so the one phone gives "sms:5550001;".
		assertEquals("sms:5550001;", sms.getDataString());
		assertEquals("Try Sample App!", sms.getStringExtra("sms_body"));
		// The choice made by the earlier taps is still in place when the dialog opens a second
		// time.
		contacts.findViewById(R.id.bottom_title).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The mail intent is wrapped in a chooser under EXTRA_INTENT, so the test unwraps it
		// before reading the addresses.
		Intent mail = nextActivity(contacts).getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"bob@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Try Sample App!", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void noContactsShowsNoItemsFound() throws Exception {
		Activity menu = shareMenu();
		rows(menu).performItemClick(null, 1, 0);
		Activity contacts = open(nextActivity(menu));
		// No provider is registered in this test, so the list is empty and a toast reports it.
		assertEquals(0, rows(contacts).getAdapter().getCount());
		assertEquals(contacts.getString(R.string.no_items_found), ShadowToast.getTextOfLatestToast());
	}
}
