package com.rallalia.mobappcreator.HelperClasses;

import android.support.v7.app.ActionBarActivity;

/**
 * Base of the list screens (TableViewController, CategoryViewController, LinksModule,
 * PlaylistActivity, TabMenuList and the ML catalogue lists): an ActionBarActivity, so
 * they keep the support action bar, the drawer toggle and the ResideMenu. Each screen
 * finds and fills its own ListView.
 */
public abstract class ActionBarListActivity extends ActionBarActivity {

}
