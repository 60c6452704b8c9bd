/*
 * Builds one page of the grid menu. The page reads its page number, page size and item count from
 * fragment arguments, picks a column count from the config menu type, and fills a GridView through
 * MenuRowAdapter. A tap turns the grid position into a global section index (page * items_per_page
 * + position). That index then runs the activity's empty-space action, starts the radio player for
 * that section, or opens ModuleLauncher. The nested IconImageAdapter draws cells itself with the
 * same index arithmetic and reads this fragment's config field, so it can only be built after
 * onCreateView has assigned it.
 */
package com.rallalia.mobappcreator.GridMenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalia.mobappcreator.Adapters.MenuRowAdapter;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class MenuFragment extends Fragment {
 /**
  * Zero-based page number, used both as an offset into the section list and to give the grid its
  * view id.
  */
 private int page;
 private GridView gv;
 private int items_per_page;
 private int items_count;
 /**
  * Name and icon pairs for every section, not just this page, so entries are looked up by global
  * section index.
  */
 private ArrayList<String[]> titles;
 private MainConfig appState;
 private JSONConfig config;
 /**
  * Factory method for this fragment class. The page is passed through the fragment arguments.
  */
 public static MenuFragment newInstance() {
  // No arguments are set here; the caller must set "position", "items_per_page" and "items_count"
  // before display, because onCreateView reads getArguments() with no null check.
  MenuFragment fragment = new MenuFragment();
  return fragment;
 }
 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

  appState = Utils.getAppConfig(getActivity());
  config = appState.getWs().getConfig();
  
  // Getting the arguments to the Bundle object
  Bundle b = getArguments();
  // Getting integer data of the key position from the bundle
  page = b.getInt("position");
  items_per_page = b.getInt("items_per_page");
  items_count = b.getInt("items_count");
  
  // Rebuilt on every onCreateView from all menu sections, in section order.
  titles = new ArrayList<String[]>();
  for (int i=0;i<appState.getWs().getMenuSectionsSize();i++){
   String[] f = {appState.getWs().getSections().get(i).getName(), appState.getWs().getSections().get(i).getIcon()};
   titles.add(f);
  }

  // Column count by menu type: 8–11 gives 2, 12–15 gives 4, 16–19 gives 5, 20–23 gives 1, and any
  // other value keeps 3.
  int numColumns = 3;
  // The menu type is stored as text; a non-numeric value throws NumberFormatException here.
  int menuType = Integer.parseInt(config.getMenuType());

  //set grid column numbers according to template number set in the config
  if (menuType >= 8 && menuType <= 11) {
      numColumns = 2;
  } else if (menuType >= 12 && menuType <= 15) {
      numColumns = 4;
  } else if (menuType >= 16 && menuType <= 19) {
      numColumns = 5;
  } else if (menuType >= 20 && menuType <= 23) {
      numColumns = 1;
  }
  
  
  gv = new GridView(getActivity());
  // Gives each page's grid a distinct id, for example page 2 gets 20.
  gv.setId(page * 10);
  gv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,AbsListView.LayoutParams.WRAP_CONTENT));
  gv.setNumColumns(numColumns);
  gv.setColumnWidth(GridView.AUTO_FIT);
  gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
  gv.setAdapter(new MenuRowAdapter(getActivity(), page, titles, items_per_page , items_count));
  gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
  
  gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v,
              int position, long id) {
          // The global index offsets the tapped position by the full pages before it; with 9 items
          // per page, page 1 position 2 is section 11. The cast requires a GridMenuActivity host.
          if (appState.getWs().getSections().get((page * items_per_page) + position).getType().equals("empty_space")) {
               GridMenuActivity a = (GridMenuActivity) getActivity();
               a.launchClick();
          } else if (appState.getWs().getSections().get((page * items_per_page) + position).getType().equals("RadioVC")){
               // The section is recorded as the player section before the player starts, so
               // startFlyPlayer works on this section.
               appState.setMpSection((page * items_per_page) + position);
               ((GridMenuActivity) getActivity()).startFlyPlayer(0);
          } else {
              /* Bundling all data to pass to module launcher activity */
              Bundle bundle = new Bundle();
      
              // ModuleLauncher receives only the global section index and looks up the rest
              // itself.
              bundle.putInt("section_pos", (page * items_per_page) + position);
      
              /* Redirecting to any available module */
              Intent i = new Intent(getActivity(), ModuleLauncher.class);
              i.putExtras(bundle);
              
              startActivity(i);
          } 
      }
  });


  // We return the gridview
  return gv;
 }
  
 /**
  * An inner, non-static class: it reads the enclosing fragment's config and calls getActivity()
  * for the touch animations.
  */
 public class IconImageAdapter extends BaseAdapter  {
  
  private MainConfig appState;
  Context mContext;
  private ArrayList<String[]> titles;
  /**
   * Zero-based page number, combined with items_per_page to turn a cell position into a section
   * index.
   */
  int nro_pagina;
  private int items_per_page;
  private int items_count;
  private Typeface tf;
  private String fontFace;
  private String fontColor;
  private int fontSize;
  
  
  public IconImageAdapter(Context c, MainConfig appState, int page,
          ArrayList<String[]> titulos, int i_per_page, int i_count) {
   this.appState = appState;
   mContext = c;
   nro_pagina = page;
   titles = titulos;
   items_per_page = i_per_page;
   items_count = i_count;
   
//   get the font faces
   fontFace = config.getMenuFont();
   // Keeps the configured font only if fonts/<name>.ttf is among the bundled assets, and otherwise
   // switches to Verdana. If listing the assets fails, the exception is printed and the configured
   // name is kept.
   try {
    // check if there is such font in local assets
    if (!Arrays.asList(mContext.getAssets()
                               .list("fonts")).contains(fontFace+".ttf")) {
     fontFace = "Verdana"; // if not point to default
    }
   } catch (IOException e) {
    e.printStackTrace();
   }
   // Loads whichever name survived the check, so fonts/Verdana.ttf has to be bundled for the
   // fallback to load.
   tf = Typeface.createFromAsset(mContext.getAssets(),
             "fonts/"+fontFace+".ttf");
   
   // The config stores the colour without a hash, so "FF0000" becomes "#FF0000" for
   // Color.parseColor.
   fontColor = "#"+config.getMenuFontColor();
   // The size is parsed as a float and truncated, so "14.7" becomes 14; setTextSize(float) treats
   // it as scaled pixels.
   fontSize = (int) (1.0f * Float.valueOf(config.getMenuFontSize()));
   
  }
  
  
//This method is called by system multiple times
  @Override
  public int getCount() {
   // The number of cells on this page only, not the total section count.
   return items_count;
  }
  
  @Override
  public Object getItem(int arg0) {
   // Cells are built from the section list by index, so no item object or stable id is exposed.
   return null;
  }
  
  @Override
  public long getItemId(int arg0) {
   return 0;
  }
  
  
  
  //This method is called by system multiple times
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
      
   // Same offset as the fragment's click handler: page 2 with 9 items per page maps position 0 to
   // section 18.
   int real_index = (nro_pagina * items_per_page) + position;
   
   // convertView is not reused, so every call inflates a fresh cell.
   View v = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grid_menu_item, null);
   //Setting the measures of the dinamyc image generator
   ImageView bgiv = (ImageView) v.findViewById(R.id.bg_image);
   LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRelativeHeight(appState, 105, 1));
   bgiv.setLayoutParams(parms);
   
  // An empty_space cell only shows its background image view; it gets no label, icon or touch
  // animation.
  if (appState.getWs().getSections().get(real_index).getType().equals("empty_space")) {
      //If it is an empty space, do nothing but return a transparent
      bgiv.setVisibility(View.VISIBLE);
  } else {
   TextView tv = (TextView) v.findViewById(R.id.icon_text);
   tv.setText(titles.get(real_index)[0]);
   tv.setTextColor(Color.parseColor(fontColor));
   tv.setTextSize(fontSize);
   tv.setTypeface(tf);
   tv.setHeight(Utils.getRelativeHeight(appState, 27, 1));
   LinearLayout.LayoutParams parms1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
   parms1.setMargins(0, Utils.getRelativeWidth(appState, 75, 1), 0, 0);
   tv.setLayoutParams(parms1);
   
   //If in the administration the textlabel is not visible, it must not appear in the screen neither
   if(config.getShowMenuLabel().equals("0")) {
       // Only the text is cleared; the label keeps its height and margin, so the icon and
       // background stay in the same place.
       tv.setText(null);
   }
   
   //Only if the item has a background, display it
   if (appState.getWs().getSections().get(real_index).getMenuBtnBackground().length() > 10) {
        // Reached only when the background value is longer than 10 characters, so empty or short
        // values mean no background.
        bgiv.setVisibility(View.VISIBLE);
        UrlImageViewHelper.setUrlDrawable(bgiv, Utils.makeImageURL(appState, appState.getWs().getSections().get(real_index).getMenuBtnBackground(), 1, real_index), R.drawable.pixel);
   }
   
   ImageView iv = (ImageView) v.findViewById(R.id.icon_image);
   LinearLayout.LayoutParams parms2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
   
   int top_margin = Utils.getRelativeWidth(appState, 7, 1);


   // Menu types 16–19, the five-column layouts, double the icon's top margin from 7 to 14 relative
   // units.
   if(config.getMenuType().equals("16") || config.getMenuType().equals("17") || config.getMenuType().equals("18") || config.getMenuType().equals("19")) {
       top_margin = Utils.getRelativeWidth(appState, 14, 1);
   }
   parms2.setMargins(0, top_margin, 0, 0);
   iv.setLayoutParams(parms2);
  
   if (config.getShowMenuIcon().equals("1")) { 
       iv.setImageDrawable(Utils.loadDrawableFromFile(mContext, appState, Utils.makeImageURL(appState, titles.get(real_index)[1], 0, real_index)));
   } else {
       iv.setVisibility(View.GONE);
   }
   // Scales the cell down on press and back up on release. Returning false leaves the event
   // unconsumed, so the grid's own click handling still runs.
   v.setOnTouchListener(new View.OnTouchListener(){
       @Override
       public boolean onTouch(View v, MotionEvent event) {
           
           //for ButtonTouchFX
           if(event.getAction() == MotionEvent.ACTION_DOWN) {
               Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_down);
               v.startAnimation(a);    
           } else if(event.getAction() == MotionEvent.ACTION_UP) {
               Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
               v.startAnimation(a);   
           }
   
           return false;
       }
   });
  }
   
  return v;
  
  
  }
  
  }

}
