/*
 * Feeds the ViewPager one ImageFragment per template, in list order, each given the shared image
 * resize prefix. The templates list must be non-null, which TemplatesVC checks before creating the
 * adapter.
 */
package com.rallalia.mobappcreator.TemplateMenu;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ImageFragmentAdapter extends FragmentPagerAdapter {
    TemplateWS tws; 
    
    public ImageFragmentAdapter(FragmentManager fm, TemplateWS tWS) {
        super(fm);
        tws=tWS;
    }

    @Override
    public Fragment getItem(int position) {
        return ImageFragment.newInstance(tws.getTemplates().get(position),tws.getImageResize());
    }

    @Override
    public int getCount() {
        return tws.getTemplates().size();
    }
}
