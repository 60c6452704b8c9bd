/*
 * Shows one cached product listing. onCreate reads the section and item index from the launching
 * intent's extras, styles the window and action bar from the app config, loads the item array from
 * the object cache, and fills the layout's text views, image and two buttons. Both buttons open
 * BuyWebView: one with the section's billing URL, the other with a description URL built from the
 * section, the item and the app's credentials. The options menu adds a share action whose chooser
 * is built by createShareIntent. onPause and onResume keep the floating media player's visibility
 * and the app's transition timer in step across the lifecycle.
 */
package com.rallalia.mobappcreator.ML;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductViewer extends ActionBarActivity {
	
	private JSONConfig config;
	private MainConfig appState;
	private Drawable iconDraw;
	private Drawable navbarDraw;
	private JSONSections section;
	/**
	 * Index into the workspace section list; it is also passed on to TabMenu and BuyWebView.
	 */
	private int section_pos;
	/**
	 * Index of the shown item inside items, taken from the msg_pos extra.
	 */
	private int msg_pos;
	/**
	 * Starts as the section name for the action bar title, then is overwritten with the item's
	 * title, which is what the share action sends.
	 */
	private String title;
	private String cat_id;
	private String pictureUrl;
	private String price;
	private String stock;
	private String cuotas;
	private String condition;
	private String mlid;
	private String searchStr;
	private String oddBackColor;
	private String titleColor;
	private String descColor;
	private String descFontFace;
	private String titleFontFace;
	private String extraFontFace;
	private int opacity;
	private String bgDataColor;
	private ObjectCache oc;
	/**
	 * Item array read from the ObjectCache; null means the read failed and the activity finishes.
	 */
	private ItemO[] items;
	private FlyMediaPlayerView flmp;
	/**
	 * Whether the player was showing at the last onPause, so onResume can reopen it.
	 */
	private boolean flmpShown;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		oc = new ObjectCache();
		appState = Utils.getAppConfig(this);
		
        Bundle b;
        b = this.getIntent().getExtras();
    	// The launching intent must carry extras, otherwise b is null and getInt throws.
    	msg_pos = b.getInt("msg_pos");
    	section_pos = b.getInt("section_pos");
    	cat_id = b.getString("cat_id");
    	searchStr = b.getString("search_str");

		config = appState.getWs().getConfig();
		section = appState.getWs().getSections().get(section_pos);
		
		oddBackColor = "#"+config.getRowOddColor();
		titleColor = "#"+config.getTitleFontColor();
		descColor = "#"+config.getDescriptionFontColor();
		// Row opacity is a fraction string scaled to an alpha byte, e.g. "0.5" gives 127 because
		// the cast truncates 127.5.
		opacity = (int)(Float.valueOf(config.getRowOpacity())*255);
		descFontFace = config.getDescriptionFont();
		titleFontFace = config.getTitleFont();
		extraFontFace = config.getDateFont();
		// OR-ing with 0x100 forces a three-digit hex string whose first digit is then dropped,
		// giving a two-digit alpha with its leading zero, e.g. opacity 10 becomes 0x10a, "10a",
		// "0a", so the colour is "#0a" followed by the even-row RGB.
		bgDataColor = "#"+Integer.toHexString(opacity| 0x100).substring(1)+config.getRowEvenColor();
		// Same padding with a fixed alpha: 204 | 0x100 is 0x1cc, so the overlay colour is "#cc"
		// followed by the configured overlay RGB.
		String overlayBackColor = "#"+Integer.toHexString(204| 0x100).substring(1)+config.getOverlayBackground();
		
		// Each configured font is kept only if a matching .ttf exists in assets/fonts, otherwise
		// Verdana is used; an IOException leaves the names not yet checked as configured.
		try {
			if(!Arrays.asList(getAssets().list("fonts")).contains(descFontFace+".ttf"))
				descFontFace = "Verdana";
			if(!Arrays.asList(getAssets().list("fonts")).contains(titleFontFace+".ttf"))
				titleFontFace = "Verdana";
			if(!Arrays.asList(getAssets().list("fonts")).contains(extraFontFace+".ttf"))
				extraFontFace = "Verdana";
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"+config.getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);
		
		getSupportActionBar().setLogo(iconDraw);
		
		title = section.getName();
		// An empty section colour yields just "#", which Color.parseColor cannot parse, so the
		// app-wide navigation bar colour is used instead.
		String navBarColor = "#"+section.getNavigationBarColor();
		if(navBarColor.equals("#"))
			navBarColor = "#"+config.getNavigationBarColor();			
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A configured navigation bar image replaces the colour background set just above.
		if(!config.getAppNavBarAndroidImage().equals("")) {
			navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}


		// Menu type "0" uses the tabbed layout and lets TabMenu fill the TabHost for this section;
		// any other value uses the plain layout.
		if(config.getMenuType().equals("0")) { 
        	// Test for tabbed layout
            setContentView(R.layout.product_view_tab);
            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);
		} else {
			setContentView(R.layout.product_view);
		}
		
		// Must run after setContentView, because showFlyPlayer looks up the player view by id.
		this.showFlyPlayer();
		
        try {
        	// The key combines the MD5 of the search string, the section position and the category
        	// id, so a read finds data only for that exact combination; both exception types leave
        	// items null.
        	items = (ItemO[]) oc.readObject(getApplicationContext(), "id_"+Utils.md5(searchStr)+"_section_"+section_pos+"_cat_"+cat_id);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
        
        // Finishing and returning here keeps the view setup below from dereferencing a null array.
        if(items == null) {
        	Toast.makeText(this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
        	this.finish();
        	return;
        }
        
        mlid = items[msg_pos].getMLID();
        title = items[msg_pos].getTitle();
		price = items[msg_pos].getPrice();
		stock = items[msg_pos].getQuantity();
		cuotas = items[msg_pos].getInstallments();
		condition = items[msg_pos].getItem_condition();
		
		// Uses the app icon image when the item has no picture array, otherwise its first picture.
		pictureUrl = Utils.makeImageURL(appState, "icon.png", 1, -1);
		if(items[msg_pos].getPictures() != null)
			pictureUrl = items[msg_pos].getPictures()[0];
        
        RelativeLayout rlData = (RelativeLayout) findViewById(R.id.data_container);
        rlData.setBackgroundColor(Color.parseColor(bgDataColor));

        TextView tvTitle = (TextView)findViewById(R.id.title);
        tvTitle.setText(title);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setBackgroundColor(Color.parseColor(overlayBackColor));
        
        TextView tvCuotas = (TextView)findViewById(R.id.cuotas);
        tvCuotas.setText(cuotas);
        tvCuotas.setTextColor(Color.parseColor(titleColor));
        
        TextView tvStock = (TextView)findViewById(R.id.stock);
        tvStock.setText(stock);
        tvStock.setTextColor(Color.parseColor(descColor));        

        // Resolves a string resource named after the condition, e.g. condition "new" looks up the
        // string named "new_product".
        int nameResourceID = getResources().getIdentifier(condition+"_product", "string", getApplicationInfo().packageName);
        TextView tvCondition = (TextView)findViewById(R.id.condition);
        tvCondition.setText(nameResourceID);
        tvCondition.setTextColor(Color.parseColor(descColor));
        
        final TextView textViewPrice = (TextView)findViewById(R.id.price);
        textViewPrice.setText(price);   
        textViewPrice.setTextColor(Color.parseColor(titleColor));
        
        Button btnBuy = (Button)findViewById(R.id.buy_button);
        btnBuy.setBackgroundColor(Color.parseColor(overlayBackColor));
        btnBuy.setTextColor(Color.WHITE);
        btnBuy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
            	Intent i = new Intent(ProductViewer.this, BuyWebView.class);
                Bundle b = new Bundle();
                // The billing URL carries a %%%item_id%%% placeholder, which is replaced with the
                // item's MLID before BuyWebView loads it.
                String buy_url = section.getBillingURL().replace("%%%item_id%%%",mlid);
                b.putString("MLID", mlid);
                b.putInt("section_pos", section_pos);
                b.putString("html_url", buy_url);
                i.putExtras(b);
                startActivity(i);
			}
        });
        
        Button btnDesc = (Button)findViewById(R.id.desc_button);
        btnDesc.setBackgroundColor(Color.parseColor(oddBackColor));
        btnDesc.setTextColor(Color.parseColor(descColor));
        btnDesc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
            	Intent i = new Intent(ProductViewer.this, BuyWebView.class);
                Bundle b = new Bundle();
                b.putInt("section_pos", section_pos);
                // The description page is requested by section id, the item's id rather than its
                // MLID, and the app's hash, token and user values.
                b.putString("html_url", "https://api.builder.example/api/v3/?m=getMLDescription&secID="+section.getSectionID()+"&id="+items[msg_pos].getId()+"&hash="+appState.getHash()+"&token="+config.getToken()+"&user="+appState.getUser_2());
                i.putExtras(b);
                startActivity(i);
			}
        });
        
		ImageView imageView = (ImageView)findViewById(R.id.logo);	
		UrlImageViewHelper.setUrlDrawable(imageView, pictureUrl);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the share entry with item id 0, which onOptionsItemSelected matches to start
		// sharing.
		MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, R.string.share).setIcon(R.drawable.ic_action_share), MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	/**
	 * Builds a chooser whose main target is an email-type intent carrying the HTML converted to
	 * plain text, with the title as subject and title. It then queries the activities that handle
	 * a text/plain send. For each package whose name contains one of the listed substrings, it
	 * adds a LabeledIntent aimed at that exact component as an extra initial choice. A package
	 * matching "android.email" is instead set as the package of emailIntent.
	 */
	private Intent createShareIntent(String title, String html_data) {
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html_data).toString());
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(Intent.EXTRA_TITLE, title);
		emailIntent.setType("message/rfc822");

    	PackageManager pm = getPackageManager();
    	// sendIntent serves only as the query template for finding text/plain share targets.
    	Intent sendIntent = new Intent(Intent.ACTION_SEND);         
    	sendIntent.setType("text/plain");


    	Intent openInChooser = Intent.createChooser(emailIntent, "");

    	List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
    	List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();        
    	for (int i = 0; i < resInfo.size(); i++) {
    		// Extract the intent resolve info here
    		ResolveInfo ri = resInfo.get(i);
    		String packageName = ri.activityInfo.packageName;
    		if(packageName.contains("android.email")) {
    			emailIntent.setPackage(packageName);
    		} else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm") || packageName.contains("whatsapp") || packageName.contains("skype")) {
    			Intent appIntent = new Intent();
    			appIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
    			appIntent.setAction(Intent.ACTION_SEND);
    			appIntent.setType("text/plain");
    			appIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html_data).toString());
    			// Packages matching "android.gm" also get the subject, the title and the
    			// message/rfc822 type, like the email intent.
    			if(packageName.contains("android.gm")) {
    				appIntent.putExtra(Intent.EXTRA_SUBJECT, title);
    				appIntent.putExtra(Intent.EXTRA_TITLE, title);
    				appIntent.setType("message/rfc822");
    			}
    			intentList.add(new LabeledIntent(appIntent, packageName, ri.loadLabel(pm), ri.icon));
    		}      
    	}

    	// An empty list still gives an empty array, so the chooser then lists only the handlers of
    	// the email intent.
    	LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);          
    	openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		return openInChooser; 
	}
    
    /**
     * Finds the player view on first use, then initialises it, forces playback, selects song
     * curSong and toggles the player to start it.
     */
    public void startFlyPlayer(int curSong) {
    	if(flmp == null)
    		flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
    	flmp.initPlayer();
    	flmp.setForcePlay(true);
    	flmp.setCurrentSongIndex(curSong);
    	flmp.togglePlayer();
    }
    
	public void showFlyPlayer() {
		// Runs only when a media player section is configured (not -1) and no player has been set
		// up yet; later calls do nothing.
		if(appState.getMpSection() != -1 && flmp == null) {
	    	flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}	

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
        	onBackPressed();
        else if(item.getItemId() == 0)
        	this.startActivity(createShareIntent(title, "http://articulo.mercadolibre.com.ar/descriptions/"+mlid));
        return true;
    }
    
    @Override
    protected void onResume() {   
    	super.onResume();  
    	// After the app has been in the background, the config is fetched again asynchronously.
    	if(appState.wasInBackground) {
    		new AsyncConfRetrieve(this).execute();
    	}
		
		// Pairs with startActivityTransitionTimer in onPause.
		appState.stopActivityTransitionTimer();
		// With no player yet, tries to create the minified one; otherwise it reopens the full
		// player, with autoplay off, only if the player was showing when the activity paused.
		if(flmp == null)
	    	this.showFlyPlayer();
		else if(flmpShown) {
	    	flmp.setAutoPlay(false);
	    	flmp.showPlayer();
		}
    }       
    
    @Override 
    public void onPause() {
    	super.onPause();
    	appState.startActivityTransitionTimer();
    	if(flmp != null) {
    		// Records visibility before hiding the player, so onResume can decide whether to show
    		// it again.
    		flmpShown = flmp.isShown();
    		flmp.hidePlayer();
    	}
    }
}
