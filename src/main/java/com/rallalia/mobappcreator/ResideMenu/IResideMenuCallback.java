/*
 * Callback through which the side menu reports a tapped row position to its host.
 */
package com.rallalia.mobappcreator.ResideMenu;

public interface IResideMenuCallback {

    public void onSideNavigationItemClick(int position);

}
