/*
 * Builds the bottom tab bar shared by the section screens and turns tab taps into screen changes.
 * setupViews adds one tab per menu section and caps the bar at five tabs, using a final "more" tab
 * when sections overflow. It then selects the starting tab and installs a listener. The listener
 * opens the tapped section through ModuleLauncher, or TabMenuList for the "more" tab, and finishes
 * the current activity. The context passed in must be an Activity, since the listener and the
 * update checker cast it.
 */
package com.rallalia.mobappcreator.TabMenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.Utils;
import com.mobappcreator.app_56674_83124.R;
import com.rampo.updatechecker.UpdateChecker;

public class TabMenu
{
	private TabHost mTabHost;
    private Context ctx;
    /**
     * Static so the static createTabView can reach it; each new TabMenu overwrites it for every
     * instance.
     */
    private static MainConfig appState;
    /**
     * Index of the last tab slot; the bar holds at most max_tabs+1 tabs.
     */
    int max_tabs = 4;
    /**
     * Tab that belongs to the current screen; the listener compares against it to tell a real tap
     * from a reselection.
     */
    int actualTab;
    
    public TabMenu(Context c, MainConfig appstate, TabHost th)
    {
    	mTabHost = th;
    	ctx=c;
    	appState = appstate;
    }

    public void setupViews(int pos)
    {
        mTabHost.setup();
        mTabHost.getTabWidget().setDividerDrawable(null); // To remove divider on tabs
        actualTab = pos;
     
        Log.d("MobAppCreator","TabMenu - setupViews - actualtab: "+actualTab+" sections: "+appState.getWs().getMenuSectionsSize());
        // With five or fewer sections every section gets a tab. With more, sections 0-3 get tabs
        // and index 4 is skipped. At index 5 the "more" tab is added as tab 4 and the loop stops,
        // so 7 sections give four section tabs plus "more".
        for(int i=0;i<appState.getWs().getMenuSectionsSize();i++)
        {
        	if(i>max_tabs){
        		addMethodTab(new TextView(ctx), ctx.getResources().getString(R.string.more), "");
    			break;
    		}
    		else{
    			if(i!=max_tabs || appState.getWs().getMenuSectionsSize()<=(max_tabs+1))
    				addMethodTab(new TextView(ctx), appState.getWs().getSections().get(i).getName(), Utils.makeImageURL(appState,appState.getWs().getSections().get(i).getIcon(),0,i));
    		}
        }

        // A position past the last slot, such as a section reached from the overflow list, maps to
        // the "more" tab.
        if(appState.getWs().getMenuSectionsSize()>max_tabs && actualTab>max_tabs)
        {
        	actualTab = max_tabs;
        }
        // Selected before the listener is set, so this initial selection launches nothing.
        mTabHost.setCurrentTab(actualTab);
        
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
            	// A different tab opens its screen and closes this one without animation; tapping
            	// the current tab just restores the selection.
            	if(actualTab != mTabHost.getCurrentTab()){
            		Bundle bundle = new Bundle();
    	        	bundle.putInt("section_pos", mTabHost.getCurrentTab());// Setting data to pass
    	        	Intent i = new Intent(ctx,ModuleLauncher.class);// Preparing intent
    	        	i.putExtras(bundle);// Adding data to intent
            		// Tab 4 is the "more" tab only when there are over five sections; otherwise it
            		// is an ordinary section.
            		if(appState.getWs().getMenuSectionsSize()>(max_tabs+1) && mTabHost.getCurrentTab()==max_tabs){
            			i = new Intent(ctx,TabMenuList.class);// Preparing intent
            		}
            		ctx.startActivity(i);
    	        	((Activity) ctx).overridePendingTransition(0,0);
    	        	((Activity) ctx).finish(); 
            	}
            	else
            		mTabHost.setCurrentTab(actualTab);
            }
        });
        
        if(MainConfig.FINAL_APP && (appState.getWs().getConfig().getUpdateCheckerEnabled().equals("1"))){
	        new UpdateChecker((Activity) ctx);
	        UpdateChecker.setSuccessfulChecksRequired(7); // The checker won't check until the
	                                                                // checks are performed 7 times.
	        UpdateChecker.start();
        }
    }
    
    private void addMethodTab(View view, String tag, String iconURL) {
        // The tag is both the tab id and its label text; the passed view is returned as the tab
        // content.
        View tabview = createTabView(mTabHost.getContext(), tag, iconURL);
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabview)
                .setContent(new TabHost.TabContentFactory() {
                    public View createTabContent(String tag) {
                        return view;
                    }
                });
        mTabHost.addTab(tabSpec);
 
    }
 
    private static View createTabView(final Context context, final String text, String iconURL) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        ImageView icon = (ImageView) view.findViewById(R.id.tabsIcon);
        // An empty URL marks the "more" tab, which gets the three-dot icon instead of a section
        // icon.
        if(iconURL.equals("")) icon.setImageResource(R.drawable.three_blue_dot);
        else icon.setImageDrawable(Utils.loadImageFromFile(context, appState, iconURL));
        return view;
    }
}
