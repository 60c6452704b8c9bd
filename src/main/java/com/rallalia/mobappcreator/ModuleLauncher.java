/*
 * Routes a section to its screen. It reads the section at "section_pos" from the app config and
 * picks an activity class from the section's type and subtype. It packs the position, the section
 * id, cat_id and any type-specific extras into a bundle, starts that activity without a transition
 * animation, and finishes itself. Sections with a category page show category screens until a
 * category is chosen that has no more subcategories.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rallalia.mobappcreator.Coverflow.CoverflowActivity;
import com.rallalia.mobappcreator.EventModule.EventViewController;
import com.rallalia.mobappcreator.FlyMediaPlayer.PlaylistActivity;
import com.rallalia.mobappcreator.FlyMediaPlayer.TabRadioPlayerActivity;
import com.rallalia.mobappcreator.GraphCalendar.GraphCalendarView;
import com.rallalia.mobappcreator.Links.LinksModule;
import com.rallalia.mobappcreator.ML.CatsViewController;
import com.rallalia.mobappcreator.ML.CatsViewControllerMS;
import com.rallalia.mobappcreator.ML.ItemsViewController;
import com.rallalia.mobappcreator.PhotoComposerModule.PhotoComposerActivity;
import com.rallalia.mobappcreator.PhotoViewModule.PhotoViewController;
import com.rallalia.mobappcreator.PhotoViewModule.SwypePhotoView;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;
import com.rallalia.mobappcreator.Share.ShareViewController;
import com.rallalia.mobappcreator.Twitter.TwitterVC;
import com.rallalia.mobappcreator.VideoPlayer.VideoPlayerActivity;

/**
 * Opens the module screen of the section at extra "section_pos", by its type and
 * subtype, and finishes. Category screens send back "cat_id" (the chosen category,
 * "" for "View all") with "has_more_cats"; the ML category screens send "cat_level".
 */
public class ModuleLauncher extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainConfig appState = Utils.getAppConfig(this);

		Bundle extras = getIntent().getExtras();
		// A missing "section_pos" reads as 0, the first section.
		int section_pos = extras.getInt("section_pos");
		// cat_id is null on first entry to a section; it is passed on so the next screen knows the
		// chosen category.
		String cat_id = extras.getString("cat_id");
		// section_pos must be a valid index into the full section list.
		JSONSections section = appState.getWs().getSections().get(section_pos);
		String type = section.getType();
		String subtype = section.getSubtype();

		Bundle b = new Bundle();
		b.putInt("section_pos", section_pos);
		b.putString("section_id", section.getSectionID());
		b.putString("cat_id", cat_id);
		Intent intent = null;

		// Example: a TableViewController whose ShowCategoryPage is "1" first arrives with cat_id
		// null and shows categories. With cat_id "5" and has_more_cats "1" it shows categories
		// again. With cat_id set and has_more_cats anything else, it falls to the item screens
		// below.
		if ((type.equals("TableViewController") || type.equals("PhotoViewController") || type.equals("AlbumViewController"))
				&& "1".equals(section.getShowCategoryPage())
				&& (cat_id == null || "1".equals(extras.getString("has_more_cats")))) {
			// first the categories, then their subcategories, before the items
			if (section.getCategoryStyle().equals("1"))
				intent = new Intent(this, CoverflowActivity.class);
			else
				intent = new Intent(this, CategoryViewController.class);
		} else if (type.equals("TableViewController")) {
			// Subtypes other than link or event get the plain table list.
			if (subtype.equals("link"))
				intent = new Intent(this, LinksModule.class);
			else if (subtype.equals("event"))
				intent = new Intent(this, EventViewController.class);
			else
				intent = new Intent(this, TableViewController.class);
		} else if (type.equals("PhotoViewController")) {
			if (subtype.equals("swipe"))
				intent = new Intent(this, SwypePhotoView.class);
			else
				intent = new Intent(this, PhotoViewController.class);
		} else if (type.equals("AlbumViewController")) {
			intent = new Intent(this, PlaylistActivity.class);
		} else if (type.equals("WebViewController") || type.equals("AboutUsViewController") || type.equals("CopyrightVC")) {
			// WebViewController loads the URL, or else the base64 HTML body
			b.putString("html_url", section.getURL());
			b.putString("html_data", section.getHtmlBody());
			intent = new Intent(this, WebViewController.class);
		} else if (type.equals("RadioVC")) {
			intent = new Intent(this, TabRadioPlayerActivity.class);
		} else if (type.equals("VideoStreamingVC")) {
			intent = new Intent(this, VideoPlayerActivity.class);
			// A null URL starts the player with no data Uri.
			if (section.getURL() != null)
				intent.setData(Uri.parse(section.getURL()));
		} else if (type.equals("ClickTo")) {
			b.putString("subtype", subtype);
			intent = new Intent(this, ClickToController.class);
		} else if (type.equals("MercadolibreVC") || type.equals("MercadoshopVC")) {
			// the category screens pass their level on unchanged; one level deeper here
			b.putInt("cat_level", extras.getInt("cat_level", 0) + 1);
			if (type.equals("MercadolibreVC"))
				intent = new Intent(this, CatsViewController.class);
			else
				intent = new Intent(this, CatsViewControllerMS.class);
		} else if (type.equals("MercadolibreItemsVC")) {
			intent = new Intent(this, ItemsViewController.class);
		} else if (type.equals("ShareVC")) {
			intent = new Intent(this, ShareViewController.class);
		} else if (type.equals("TableImageVC")) {
			intent = new Intent(this, GraphCalendarView.class);
		} else if (type.equals("TwitterVC")) {
			intent = new Intent(this, TwitterVC.class);
		} else if (type.equals("PluginVC")) {
			intent = new Intent(this, PluginVCActivity.class);
		} else if (type.equals("PhotoComposerVC")) {
			intent = new Intent(this, PhotoComposerActivity.class);
		} else if (!type.equals("empty_space")) {
			intent = new Intent(this, MainActivity.class);
		}

		// intent is null only for "empty_space", where the launcher just finishes.
		if (intent != null) {
			intent.putExtras(b);
			startActivity(intent);
			// Zero animations make the hop through this launcher invisible.
			overridePendingTransition(0, 0);
		}
		// Finishing removes the launcher from the back stack, so Back skips it.
		finish();
	}
}
