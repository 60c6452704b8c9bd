/*
 * Lets the user pick phone contacts and invite them by SMS or e-mail, using the texts from the
 * section's config. onCreate sets up the action bar and the app's menu type, then LoadContactsTask
 * reads the contacts provider off the main thread and hands the reachable contacts to
 * ContactsAdapter. Tapping a row moves that contact in or out of selected through addContact and
 * removeContact, which also rewrite the bottom button's label. The button then asks for SMS or
 * mail and sends to every selected contact that has that kind of address. onPause and onResume use
 * MainConfig's transition timer and floating player state.
 */
package com.rallalia.mobappcreator.Share;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.rallalia.mobappcreator.ResideMenu.InitResideMenu;
import com.rallalia.mobappcreator.SideMenu.InitSideMenu;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ContactsViewController extends ActionBarActivity implements IResideMenuCallback {
	private MainConfig appState;
	private FlyMediaPlayerView flmp;
	/**
	 * Whether the floating player was visible when the screen paused, so onResume can show it
	 * again.
	 */
	private boolean flmpShown;
	/**
	 * Set only for menu type 24; the back, home and touch handlers read it only under that type.
	 */
	private ResideMenu resideMenu;
	private TextView myButton;
	private ListView lv;
	private ProgressDialog progressDialog;
	
	//Each contact is {name, phone, e-mail}; phone or e-mail may be ""
	private ArrayList<String[]> contacts;
	/**
	 * Contacts picked for the invitation; it holds the same array objects as contacts, and
	 * contains/remove compare arrays by identity.
	 */
	private ArrayList<String[]> selected;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	/**
	 * Set only for menu type 4; onPostCreate and onOptionsItemSelected read it only under that
	 * type.
	 */
	private ActionBarDrawerToggle toggle;
	private Drawable backgroundDraw, iconDraw, navbarDraw;
	/**
	 * Index of this section in the config's section list, received as the section_pos extra.
	 */
	private int section_pos;
	
	// JSON files
	private JSONConfig config;
	private JSONSections section;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The starting intent must carry the section_pos extra.
		section_pos = getIntent().getExtras().getInt("section_pos");
		
		appState = Utils.getAppConfig(this);
		config = appState.getWs().getConfig();
		section = appState.getWs().getSections().get(section_pos);
		
		// get the right UI Image Views to show
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		getWindow().setBackgroundDrawable(backgroundDraw);
		getSupportActionBar().setLogo(iconDraw);
		
		String title = section.getName();
		String navBarColor = "#" + section.getNavigationBarColor();
		// An empty section color leaves just "#", so the app-wide navigation bar color is used
		// instead.
		if (navBarColor.equals("#"))
			navBarColor = "#" + config.getNavigationBarColor();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// When it is not empty, the app's nav bar image replaces the color set above.
		if (!config.getAppNavBarAndroidImage().equals("")) {
			navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}
		
		// Menu type 0 uses the tab layout, 24 attaches a ResideMenu and 4 a drawer side menu; any
		// other type gets the plain layout with no menu.
		if (config.getMenuType().equals("0")) {
			setContentView(R.layout.contacts_view_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		} else {
			setContentView(R.layout.contacts_view);
			if (config.getMenuType().equals("4") || config.getMenuType().equals("24")) {
				if (config.getMenuType().equals("24")) {
					getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
					InitResideMenu rsm = new InitResideMenu(ContactsViewController.this, section_pos);
					resideMenu = rsm.getResideMenu();
					resideMenu.attachToActivity(ContactsViewController.this);
					rsm.setupMenu(Utils.getMenuItems(appState));
					rsm.setMenuClickCallback(ContactsViewController.this);
				} else {
					mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
					mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
					
					InitSideMenu sm = new InitSideMenu(this, mDrawerLayout, mDrawerList, section_pos);
					sm.setupMenu(Utils.getMenuItems(appState));
					sm.setMenuClickCallback(this);
					toggle = sm.getActionBarDrawerToggle();
				}
			}
		}
		// Shows the minified player only when MainConfig already names a player section.
		showFlyPlayer();
		
		myButton = (TextView) findViewById(R.id.bottom_title);
		myButton.setText(R.string.select_friends_to_invite);
		myButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Choose how the invitation goes out
				String[] ways = {getResources().getString(R.string.contacts_sms), getResources().getString(R.string.contacts_mail)};
				new AlertDialog.Builder(ContactsViewController.this)
					.setTitle(R.string.contacts_invite_by)
					.setItems(ways, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which follows the order of ways: 0 is SMS, 1 is e-mail.
							if (which == 0)
								sendSms();
							else
								sendMail();
						}
					})
					.show();
			}
		});
		
		// Both lists are created before the load task starts, because the task fills contacts in
		// the background.
		contacts = new ArrayList<String[]>();
		selected = new ArrayList<String[]>();
		
		lv = (ListView) findViewById(R.id.iconContainer);
		lv.setDivider(null);
		lv.setDividerHeight(2);
		
		// The list gets its adapter only in onPostExecute, after contacts has been filled.
		new LoadContactsTask().execute();
	}
	
	/**
	 * Fills contacts from three provider queries, then shows them; a cancelable progress dialog
	 * covers the load.
	 */
	private class LoadContactsTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ContactsViewController.this);
			progressDialog.setMessage(getResources().getString(R.string.loading));
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Keyed by contact _ID. Insertion order keeps the first query's sort, so the final
			// list is ordered by display name.
			LinkedHashMap<String, String[]> found = new LinkedHashMap<String, String[]>();
			
			//All contacts by name
			Cursor cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
					null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
			if (cur != null) {
				while (cur.moveToNext()) {
					// Phone and e-mail start as "" and are filled in by the next two queries.
					String[] c = {cur.getString(1), "", ""};
					found.put(cur.getString(0), c);
				}
				cur.close();
			}
			
			//First phone number of each
			cur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
					null, null, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					String[] c = found.get(cur.getString(0));
					// Only the first non-null number per contact is kept, in this unsorted
					// cursor's order; rows whose id was not in the first query are skipped.
					if (c != null && c[1].equals("") && cur.getString(1) != null)
						c[1] = cur.getString(1);
				}
				cur.close();
			}
			
			//First e-mail of each
			cur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					new String[] {ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS},
					null, null, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					String[] c = found.get(cur.getString(0));
					// Same rule as for phones: the first non-null address in cursor order is kept.
					if (c != null && c[2].equals("") && cur.getString(1) != null)
						c[2] = cur.getString(1);
				}
				cur.close();
			}
			
			//Only those that can be reached
			for (String[] c : found.values()) {
				// A contact with neither a phone nor an e-mail is dropped, since neither way of
				// inviting could reach it.
				if (!c[1].equals("") || !c[2].equals(""))
					contacts.add(c);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// The adapter is set even when nothing was found, which leaves an empty list under the
			// toast.
			if (contacts.size() <= 0)
				Toast.makeText(ContactsViewController.this, R.string.no_items_found, Toast.LENGTH_LONG).show();
			lv.setAdapter(new ContactsAdapter(ContactsViewController.this));
		}
	}
	
	/**
	 * Joins the phones of the selected contacts into one sms: URI, each followed by ';'. For
	 * example, phones A and B give "sms:A;B;". Contacts without a phone are skipped, and if there
	 * are none the URI is just "sms:".
	 */
	private void sendSms() {
		StringBuffer numbers = new StringBuffer();
		for (String[] c : selected) {
			if (!c[1].equals(""))
				numbers.append(c[1] + ";");
		}
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + numbers.toString()));
		i.putExtra("sms_body", section.getSmsText());
		startActivity(i);
	}
	
	private void sendMail() {
		ArrayList<String> mails = new ArrayList<String>();
		for (String[] c : selected) {
			if (!c[2].equals(""))
				mails.add(c[2]);
		}
		// The message/rfc822 type asks for apps that handle mail; selected contacts without an
		// e-mail are left out of EXTRA_EMAIL.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, mails.toArray(new String[mails.size()]));
		i.putExtra(Intent.EXTRA_SUBJECT, section.getMailSubject());
		i.putExtra(Intent.EXTRA_TEXT, section.getMailBody());
		startActivity(Intent.createChooser(i, ""));
	}
	
	/**
	 * Adds a contact once and relabels the button. With one selected, the label names that
	 * contact; with more, it names the contact just added plus the count of the others. For
	 * example, three selected gives that name, 2 and the plural suffix "s".
	 */
	public void addContact(String[] contact) {
		Resources r = this.getResources();
		if (!selected.contains(contact)) {
			selected.add(contact);
			if (selected.size() == 1) {
				myButton.setText(String.format(r.getString(R.string.invite_to), contact[0]));
			} else if (selected.size() == 2) {
				myButton.setText(String.format(r.getString(R.string.invite_more), contact[0], 1, ""));
			} else if (selected.size() > 2) {
				myButton.setText(String.format(r.getString(R.string.invite_more), contact[0], selected.size()-1, "s"));
			}
		}
	}
	
	public boolean contactSelected(String[] contact) {
		return selected.contains(contact);
	}
	
	/**
	 * Removes the contact and relabels from what is left. None restores the prompt; otherwise the
	 * first selected contact is named with the count of the others, so two left gives its name, 1
	 * and no suffix.
	 */
	public void removeContact(String[] contact) {
		Resources r = this.getResources();
		selected.remove(contact);
		if (selected.size() == 0) {
			myButton.setText(r.getString(R.string.select_friends_to_invite));
		} else if (selected.size() == 1) {
			myButton.setText(String.format(r.getString(R.string.invite_to), selected.get(0)[0]));
		} else if (selected.size() == 2) {
			myButton.setText(String.format(r.getString(R.string.invite_more), selected.get(0)[0], 1, ""));
		} else if (selected.size() > 2) {
			myButton.setText(String.format(r.getString(R.string.invite_more), selected.get(0)[0], selected.size()-1, "s"));
		}
	}
	
	//Rows of share_module_row: name, phone or e-mail, check box
	private class ContactsAdapter extends BaseAdapter {
		LayoutInflater li;
		
		public ContactsAdapter(Context c) {
			li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return contacts.size();
		}
		
		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row whose check box is set from selected below, so
			// selection state lives only in selected.
			View v = li.inflate(R.layout.share_module_row, null);
			v.setBackgroundColor(Color.WHITE);
			
			final String[] contact = contacts.get(position);
			
			TextView tv = (TextView) v.findViewById(R.id.label);
			tv.setText(contact[0]);
			tv.setTextColor(Color.parseColor("#000000"));
			tv.setTextSize(14f);
			
			TextView descTextView = (TextView) v.findViewById(R.id.description);
			// Shows the phone when there is one, else the e-mail; every kept contact has at least
			// one of them.
			descTextView.setText(contact[1].equals("") ? contact[2] : contact[1]);
			descTextView.setTextColor(Color.parseColor("#808080"));
			
			v.findViewById(R.id.logo).setVisibility(View.GONE);
			
			final ImageView ivCheckBox = (ImageView) v.findViewById(R.id.checkBox);
			ivCheckBox.setImageResource(contactSelected(contact) ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggles membership in selected and flips this row's box directly, without
					// refreshing the adapter.
					if (contactSelected(contact)) {
						removeContact(contact);
						ivCheckBox.setImageResource(android.R.drawable.checkbox_off_background);
					} else {
						addContact(contact);
						ivCheckBox.setImageResource(android.R.drawable.checkbox_on_background);
					}
				}
			});
			return v;
		}
	}
	
	@Override
	public void onSideNavigationItemClick(int position) {
		// A RadioVC section plays in the floating player on this screen, starting from its first
		// song; any other section replaces this screen.
		if (appState.getWs().getSections().get(position).getType().equals("RadioVC")) {
			appState.setMpSection(position);
			startFlyPlayer(0);
		} else {
			Intent intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", position);
			// CLEAR_TOP with finish() and zero animations swaps this screen for the chosen section
			// with no visible transition.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}
	
	/**
	 * Finds the player view on first use, then forces playback from song curSong and toggles the
	 * player.
	 */
	public void startFlyPlayer(int curSong) {
		if (flmp == null)
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}
	
	public void showFlyPlayer() {
		// Runs only when MainConfig names a player section and this screen has no player yet, so
		// repeated calls do nothing.
		if (appState.getMpSection() != -1 && flmp == null) {
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Under menu type 24, back first closes an open ResideMenu; it leaves the screen only when
		// the menu is closed.
		if (config.getMenuType().equals("24")) {
			if (resideMenu.isOpened())
				resideMenu.closeMenu();
			else
				super.onBackPressed();
		} else
			super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app icon touch event
		if (config.getMenuType().equals("4") && toggle.onOptionsItemSelected(item)) {
			return true;
		}
		
		// Under type 24, Home opens the ResideMenu; otherwise it acts as back. Every item is
		// reported as handled.
		switch(item.getItemId()) {
		case android.R.id.home:
			if (config.getMenuType().equals("24")) {
				resideMenu.openMenu(0);
			} else
				onBackPressed();
			break;
		}
		
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Under type 24, every touch is routed through the ResideMenu.
		if (config.getMenuType().equals("24"))
			return resideMenu.dispatchTouchEvent(ev);
		else return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Aligns the drawer toggle icon with the drawer's open state once the activity is set up.
		if (config.getMenuType().equals("4"))
			toggle.syncState();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// wasInBackground is set by the timer that onPause starts, if no screen resumes within
		// MainConfig's transition time. So the config is refreshed only after a real trip to the
		// background.
		if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}
		// Cancels the pending timer and clears wasInBackground for the next pause.
		appState.stopActivityTransitionTimer();
		// A player that already exists is shown again only if it was visible at pause, and without
		// starting playback.
		if (flmp == null)
			showFlyPlayer();
		else if (flmpShown) {
			flmp.setAutoPlay(false);
			flmp.showPlayer();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Starts the background timer; the next screen's onResume stops it if that screen opens in
		// time.
		appState.startActivityTransitionTimer();
		if (flmp != null) {
			// Visibility is saved before hiding, so onResume can restore it.
			flmpShown = flmp.isShown();
			flmp.hidePlayer();
		}
	}
	
}
