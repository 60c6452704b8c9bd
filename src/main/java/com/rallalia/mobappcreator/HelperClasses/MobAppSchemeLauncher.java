/*
 * Handles a custom-scheme link by mapping its host to an in-app screen. opensection starts
 * ModuleLauncher at the section position looked up from the app config, opencontent starts
 * ContentLauncher with the content ID, and navigate.push opens WebBrowserView on the given page.
 * The chosen screen is started, and this activity then finishes itself whether or not the host
 * matched.
 */
package com.rallalia.mobappcreator.HelperClasses;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rallalia.mobappcreator.ContentLauncher;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;

public class MobAppSchemeLauncher extends Activity 
{
	private MainConfig appState;

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
    	appState = Utils.getAppConfig(this);

        Uri uri = getIntent().getData();
        // Stays null for any other host, in which case nothing is started.
        Intent intent = null;

        if (uri.getHost().equals("opensection"))
		{
			String sectionID = uri.getQueryParameter("sectionID");
			
			intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", appState.getSectionPos(sectionID));
		}
		else if (uri.getHost().equals("opencontent"))
		{
			String contentID = uri.getQueryParameter("contentID");
			
			intent = new Intent(this, ContentLauncher.class);
			intent.putExtra("contentID", contentID);
		}
        else if (uri.getHost().equals("navigate.push"))
		{
        	// Open the in-app web view at the given page
        	String page = uri.getQueryParameter("page");

        	intent = new Intent(this, WebBrowserView.class);

        	Bundle bundle = new Bundle();
            bundle.putString("html_url", page);
            intent.putExtras(bundle);
        }

		if (intent != null)
		{
			// For menu types "0", "4" and "24" the target is started with CLEAR_TOP and no
			// transition animation; other menu types start it plainly.
			if (!appState.getWs().getConfig().getMenuType().equals("0") && !appState.getWs().getConfig().getMenuType().equals("4") && !appState.getWs().getConfig().getMenuType().equals("24"))
				startActivity(intent);
			else
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
		    	overridePendingTransition(0,0);
			}
		}
		
		finish();
    }
}
