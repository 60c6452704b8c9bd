/*
 * Builds the rows of the app's main menu from a list of name/icon pairs, in one of two modes
 * chosen by the constructor: a paged grid, where each call renders one cell of page nro_pagina, or
 * a single list or side menu in which one position can be drawn as selected. initAdapter reads
 * every size, font, colour and icon tint once from the app configuration. getView then copies
 * either the normal or the selected style into locals and builds a fresh row from
 * R.layout.menu_row. Row index i is matched both to data.get(i) for the label and icon path and to
 * the i-th section of the app config for its type and button background, so the two lists must
 * line up. Some list row layouts write back into the config, turning icons or labels off for later
 * rows too.
 */
package com.rallalia.mobappcreator.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rallalia.mobappcreator.HelperClasses.EllipsizingTextView;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class MenuRowAdapter extends BaseAdapter {
	private Context mContext;
	private int nro_pagina; //Indicates the page to be loaded on the grid menu
	/**
	 * Index in the whole data list of the row drawn with the selected style, or -1 when none is;
	 * the grid constructor always sets -1.
	 */
	private int actual_pos;
	private ArrayList<String[]> data; //Array with all names and icons to be loaded
	/**
	 * Cells per grid page, used with nro_pagina to turn a position on the page into an index into
	 * data; -1 in list mode, where it is ignored.
	 */
	private int items_per_page;
	/**
	 * Returned by getCount; in grid mode it comes from the caller, in list mode it is the size of
	 * the data list.
	 */
	private int items_count;
	/**
	 * Grid column count, derived from the menu type in initAdapter; it drives cell width and which
	 * cells get a vertical divider.
	 */
	private int numColumns;
	private LayoutInflater li;
	/**
	 * Icon drawable of the row built last; overwritten on each getView call that shows an icon.
	 */
	private Drawable mDrawable;
	/**
	 * Section matching the row being built, reassigned at the start of every getView call.
	 */
	private JSONSections section;
	private JSONConfig config;
	/**
	 * Base sizes fixed in initAdapter through Utils.getRelativeHeight and getRelativeWidth;
	 * grid_menu_text_def_height and grid_menu_text_def_top are recomputed inside getView from the
	 * cell height.
	 */
	private int grid_menu_def_height;
	private int grid_menu_def_width;
	private int grid_menu_icon_def_width;
	private int grid_menu_icon_five_width;
	private int grid_menu_text_def_height;
	private int grid_menu_text_def_top;
	private int grid_menu_image_def_top;
	private int grid_menu_image_five_top;
	private int dividerX_reduce_size;
	private int dividerY_reduce_size;
	private int side_menu_icon_def_width;
	private int list_menu_icon_def_width;
	private int menuRowHeight;
	private int menuRowWidth;
	/**
	 * Height of the row currently being built, either the grid cell height or the configured list
	 * row height; it is set in getView before the dividers and side borders that read it.
	 */
	private int final_row_height;
	private int list_menu_icon_Xpadding;
	private int list_menu_icon_Ypadding;
	
	/**
	 * Normal style, resolved once in initAdapter. Colours are packed ARGB ints; X sizes are
	 * thicknesses of horizontal lines, scaled by height, and Y sizes are thicknesses of vertical
	 * lines, scaled by width.
	 */
	private int menuIconSize;
	private Typeface menuFontFace;
	private String menuFont;
	private int menuFontSize;
	private int menuFontColor;
	private ColorFilter iconMaskColor;
	private int iconAlpha;
	private int menuRowEvenColor;
	private int menuRowOddColor;
	private int menuRowXBorderSize;
	private int menuRowYBorderSize;
	private int menuRowXDividerSize;
	private int menuRowYDividerSize;
	private int menuRowBorderColor;
	private int menuRowDividerColor;
	/**
	 * Selected style, with the same meaning as the fields above; getView swaps these in only for
	 * the row at actual_pos.
	 */
	private int menuSelectedIconSize;
	private Typeface menuSelectedFontFace;
	private String menuSelectedFont;
	private int menuSelectedFontSize;
	private int menuSelectedFontColor;
	private ColorFilter selectedIconMaskColor;
	private int iconSelectedAlpha;
	private int menuSelectedRowEvenColor;
	private int menuSelectedRowOddColor;
	private int menuSelectedRowXBorderSize;
	private int menuSelectedRowYBorderSize;
	private int menuSelectedRowXDividerSize;
	private int menuSelectedRowYDividerSize;
	private int menuSelectedRowBorderColor;
	private int menuSelectedRowDividerColor;
	private MainConfig appState;
	
	/**
	 * Grid constructor: renders page "page" of i_path with i_per_page cells per page and reports
	 * i_count cells through getCount. No row is marked selected.
	 */
	public MenuRowAdapter(Context c, int page, ArrayList<String[]> i_path, int i_per_page, int i_count) {
        mContext = c;
        nro_pagina=page;
        data=i_path;
        items_per_page=i_per_page;
        items_count=i_count;
        actual_pos=-1;
        initAdapter();
    }
	
	/**
	 * List constructor: shows every entry of i_path and draws entry pos with the selected style.
	 * Setting page and cells per page to -1 switches getItem and getView to direct indexing.
	 */
	public MenuRowAdapter(Context c, ArrayList<String[]> i_path, int pos) {
        mContext = c;
        nro_pagina=-1;
        data=i_path;
        items_per_page=-1;
        items_count=i_path.size();
        actual_pos=pos;
        initAdapter();
    }
	
	//Defines default icon width and height as default
	private void initAdapter() {
		// Every style comes from the app-wide configuration. Numeric settings are strings passed
		// through Integer.parseInt or Float.parseFloat, so a non-numeric value throws here and the
		// adapter is never built.
		appState=Utils.getAppConfig(mContext);
		config=appState.getWs().getConfig();
   		grid_menu_def_height=Utils.getRelativeHeight(appState, 105,1);
   		grid_menu_icon_def_width=Utils.getRelativeWidth(appState, 45,1);
   		grid_menu_icon_five_width=Utils.getRelativeWidth(appState, 45,1);
   		grid_menu_text_def_height=Utils.getRelativeHeight(appState, 27,1);
   		grid_menu_text_def_top=Utils.getRelativeHeight(appState, 75,1);
   		side_menu_icon_def_width=Utils.getRelativeWidth(appState, 50,1);
   		list_menu_icon_def_width=Utils.getRelativeWidth(appState, 50,1);
   		grid_menu_image_def_top=Utils.getRelativeHeight(appState, 15,1);
   		grid_menu_image_five_top=Utils.getRelativeHeight(appState, 15,1);
   		dividerX_reduce_size=Utils.getRelativeWidth(appState, 30,1);
   		dividerY_reduce_size=Utils.getRelativeHeight(appState, 30,1);
   		list_menu_icon_Xpadding=Utils.getRelativeWidth(appState, 15,1);
   		list_menu_icon_Ypadding=Utils.getRelativeHeight(appState, 15,1);
                // Menu types 8 to 23 fall in groups of four per column count; any other type,
                // including 0 to 7 and 24, keeps three columns.
                numColumns=3;
   		int menuType=Integer.parseInt(config.getMenuType());
   		if (menuType>=8 && menuType<=11) {//2 columns grid layout
   			numColumns=2;
   		}
                else if (menuType>=12 && menuType<=15) {//4 columns grid layout
   			numColumns=4;
   		}
                else if (menuType>=16 && menuType<=19) {//5 columns grid layout
   			numColumns=5;
   		}
                else if (menuType>=20 && menuType<=23) {//1 columns grid layout
   			numColumns=1;
   		}
   		// Cell width is an integer share of the screen, e.g. 1080 px over 4 columns gives 270 px
   		// per cell.
   		grid_menu_def_width=appState.getDisplayWidth()/numColumns;
   		// Without labels the icon may fill the whole cell width, so both icon bases are widened to
   		// it.
   		if (config.getShowMenuLabel().equals("0")) {
   			grid_menu_icon_def_width=grid_menu_def_width;
   			grid_menu_icon_five_width=grid_menu_def_width;
   		}
   		li=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   		
   		// Icon sizes are configured as percentages, e.g. "80" becomes 0.8.
   		float mIconSize=Integer.parseInt(config.getMenuIconSize())/100f;
   		float msIconSize=Integer.parseInt(config.getMenuSelectedIconSize())/100f;
   		// Grid mode sizes icons from the grid base width, e.g. a 90 px base at 0.8 gives 72 px.
   		// List mode uses the side-menu base for types 4 and 24 and the list base for type 6. Any
   		// other type gets a fixed 70 and ignores the percentage.
   		if (nro_pagina!=-1) {
	   		if (numColumns==5) {
	   			menuIconSize=(int)(grid_menu_icon_five_width*mIconSize);
	   			menuSelectedIconSize=(int)(grid_menu_icon_five_width*msIconSize);
	   		} else {
	   			menuIconSize=(int)(grid_menu_icon_def_width*mIconSize);
	   			menuSelectedIconSize=(int)(grid_menu_icon_def_width*msIconSize);
	   		}
   		} else {
   			if (menuType==4 || menuType==24) {
   				menuIconSize=(int)(side_menu_icon_def_width*mIconSize);
   				menuSelectedIconSize=(int)(side_menu_icon_def_width*msIconSize);
   			} else if (menuType==6) {
   				menuIconSize=(int)(list_menu_icon_def_width*mIconSize);
   				menuSelectedIconSize=(int)(list_menu_icon_def_width*msIconSize);
   			} else {
   				menuIconSize=70;
   				menuSelectedIconSize=70;
   			}
   		}
   		menuRowHeight=Utils.getRelativeHeight(appState, Integer.parseInt(config.getMenuRowHeight()),1);
   		menuRowWidth=Utils.getRelativeWidth(appState, Integer.parseInt(config.getMenuRowWidth()),1);
   		menuFont=config.getMenuFont();
   		// A font is used only if fonts/<name>.ttf is among the assets; otherwise Verdana is
   		// loaded. If listing the folder throws, the exception is printed and the configured name
   		// is kept.
   		try {
			if (!Arrays.asList(mContext.getAssets().list("fonts")).contains(menuFont+".ttf")) {
				menuFont="Verdana";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
   		menuFontFace=Typeface.createFromAsset(mContext.getAssets(), "fonts/"+menuFont+".ttf"); // default font
   		// Builds #AARRGGBB from an opacity fraction and an RRGGBB string. The alpha is ORed with
   		// 0x100 so toHexString always yields three digits, and substring(1) keeps two with any
   		// leading zero: opacity 0.5 gives 127, then 0x17f, then "7f"; 0 gives "00"; 1 gives "ff".
   		// Every colour below uses the same recipe.
   		menuFontColor=Color.parseColor("#"+Integer.toHexString((int)(Float.parseFloat(config.getMenuFontOpacity())*255) | 0x100).substring(1)+config.getMenuFontColor()); //Menu row text color
		menuFontSize=Integer.parseInt(config.getMenuFontSize()); //Font size for menu row
		// Splits the icon tint into channel values close to 0 to 255, e.g. a red byte of 0x80
		// gives 0x800000 / 0xffff = 128.
		int iColor=Color.parseColor("#"+config.getMenuIconColor());
		int red=(iColor & 0xff0000) / 0xffff;
		int green=(iColor & 0xff00) / 0xff;
		int blue=iColor & 0xff;
		// A 4x5 colour matrix with zero weights for R, G and B and only constant offsets, while
		// alpha passes through unchanged, so every visible icon pixel becomes the tint colour and
		// the icon keeps its shape.
		float[] matrix = { 0, 0, 0, 0, red, 0, 0, 0, 0, green, 0, 0, 0, 0,
				   blue, 0, 0, 0, 1f, 0 };
		iconMaskColor=new ColorMatrixColorFilter(matrix);
		// Icon alpha on the 0 to 255 scale, e.g. opacity 0.6 gives 153.
		iconAlpha=(int)(Float.parseFloat(config.getMenuIconOpacity())*255);
		menuRowOddColor=Color.parseColor("#"+Integer.toHexString((int)(Float.parseFloat(config.getMenuRowOpacity())*255) | 0x100).substring(1)+config.getMenuRowOddColor()); //Menu row odd color
		menuRowEvenColor=Color.parseColor("#"+Integer.toHexString((int)(Float.parseFloat(config.getMenuRowOpacity())*255) | 0x100).substring(1)+config.getMenuRowEvenColor());
		// Border and divider thickness each come from one configured number, scaled twice: by
		// height for horizontal lines (X) and by width for vertical lines (Y).
		menuRowXBorderSize=Utils.getRelativeHeight(appState, Integer.parseInt(config.getMenuRowBorderSize()),1);
   		menuRowYBorderSize=Utils.getRelativeWidth(appState, Integer.parseInt(config.getMenuRowBorderSize()),1);
   		menuRowBorderColor=Color.parseColor("#"+Integer.toHexString((int)(Float.parseFloat(config.getMenuRowBorderOpacity())*255) | 0x100).substring(1)+config.getMenuRowBorderColor());
   		menuRowXDividerSize=Utils.getRelativeHeight(appState, Integer.parseInt(config.getMenuRowDividerSize()),1);
   		menuRowYDividerSize=Utils.getRelativeWidth(appState, Integer.parseInt(config.getMenuRowDividerSize()),1);
   		menuRowDividerColor=Color.parseColor("#"+Integer.toHexString((int)(Float.parseFloat(config.getMenuRowDividerOpacity())*255) | 0x100).substring(1)+config.getMenuRowDividerColor());
   		// The selected style mirrors the normal one step for step, with its own font fallback,
   		// colours and tint matrix.
   		menuSelectedFont=config.getMenuSelectedFont();
   		try {
			if (!Arrays.asList(mContext.getAssets().list("fonts")).contains(menuSelectedFont+".ttf")) {
				menuSelectedFont="Verdana";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
   		menuSelectedFontFace=Typeface.createFromAsset(mContext.getAssets(), "fonts/"+menuSelectedFont+".ttf"); // default font
   		menuSelectedFontColor=Color.parseColor("#"+Integer.toHexString((int)(Float.parseFloat(config.getMenuSelectedFontOpacity())*255) | 0x100).substring(1)+config.getMenuSelectedFontColor()); //Menu row selected text color
		menuSelectedFontSize=Integer.parseInt(config.getMenuSelectedFontSize());
		iColor=Color.parseColor("#"+config.getMenuSelectedIconColor());
		red=(iColor & 0xff0000) / 0xffff;
		green=(iColor & 0xff00) / 0xff;
		blue=iColor & 0xff;
		float[] matrixSelected = { 0, 0, 0, 0, red, 0, 0, 0, 0, green, 0, 0, 0, 0,
				   blue, 0, 0, 0, 1f, 0 };
		selectedIconMaskColor=new ColorMatrixColorFilter(matrixSelected);
		iconSelectedAlpha=(int)(Float.parseFloat(config.getMenuSelectedIconOpacity())*255);
		menuSelectedRowOddColor=Color.parseColor("#"+Integer.toHexString((int)(Float.parseFloat(config.getMenuSelectedRowOpacity())*255) | 0x100).substring(1)+config.getMenuSelectedRowOddColor()); //Menu row selected odd color
		menuSelectedRowEvenColor=Color.parseColor("#"+Integer.toHexString((int)(Float.parseFloat(config.getMenuSelectedRowOpacity())*255) | 0x100).substring(1)+config.getMenuSelectedRowEvenColor());
		menuSelectedRowXBorderSize=Utils.getRelativeHeight(appState, Integer.parseInt(config.getMenuSelectedRowBorderSize()),1);
		menuSelectedRowYBorderSize=Utils.getRelativeWidth(appState, Integer.parseInt(config.getMenuSelectedRowBorderSize()),1);
		menuSelectedRowBorderColor=Color.parseColor("#"+Integer.toHexString((int)(Float.parseFloat(config.getMenuSelectedRowBorderOpacity())*255) | 0x100).substring(1)+config.getMenuSelectedRowBorderColor());
		menuSelectedRowXDividerSize=Utils.getRelativeHeight(appState, Integer.parseInt(config.getMenuSelectedRowDividerSize()),1);
		menuSelectedRowYDividerSize=Utils.getRelativeWidth(appState, Integer.parseInt(config.getMenuSelectedRowDividerSize()),1);
		menuSelectedRowDividerColor=Color.parseColor("#"+Integer.toHexString((int)(Float.parseFloat(config.getMenuSelectedRowDividerOpacity())*255) | 0x100).substring(1)+config.getMenuSelectedRowDividerColor());
   	}
	
	/**
	 * Reports items_count rather than data.size(); in grid mode that is the count the caller
	 * passed for this page.
	 */
	@Override
	public int getCount() {
		return items_count;
	}
	
	/**
	 * Maps a page position into the data list: page 2 with 9 cells per page and position 4 gives
	 * index 22. In list mode nro_pagina is -1, so the product is discarded and the position is
	 * used as is.
	 */
	@Override
	public Object getItem(int position) {
		int real_index=nro_pagina*items_per_page+position;
		if (nro_pagina==-1)
			real_index=position;
      	return data.get(real_index);
	}
	
	/**
	 * The id is the position on the page, not the index into data.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	// create a new row view for each item referenced by the Adapter
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is built from scratch on each call and convertView is not reused, so the dividers
		// and borders added below always start from a freshly inflated layout.
		View v=null;
		LinearLayout divider_vert = null;
		LinearLayout.LayoutParams parms = null;
		LinearLayout.LayoutParams parms1 = null;
		RelativeLayout.LayoutParams parms2 = null;
        // Same page-to-data index as getItem; it also picks the section, the striping colour and
        // which cells get dividers.
        int real_index=nro_pagina*items_per_page+position;
        if (nro_pagina==-1)
        	real_index=position;
        
      	section=appState.getWs().getSections().get(real_index);
      	// Starts from the normal style; the block below swaps in the selected style for the single
      	// row matching actual_pos.
      	Typeface _menuFontFace=menuFontFace;
      	int _menuFontSize=menuFontSize;
      	int _menuFontColor=menuFontColor;
      	int _menuIconSize=menuIconSize;
      	ColorFilter _iconMaskColor=iconMaskColor;
      	int _iconAlpha=iconAlpha;
      	int _menuRowOddColor=menuRowOddColor;
      	int _menuRowEvenColor=menuRowEvenColor;
      	int _menuRowXBorderSize=menuRowXBorderSize;
      	int _menuRowYBorderSize=menuRowYBorderSize;
      	int _menuRowBorderColor=menuRowBorderColor;
      	int _menuRowXDividerSize=menuRowXDividerSize;
      	int _menuRowYDividerSize=menuRowYDividerSize;
      	int _menuRowDividerColor=menuRowDividerColor;
      	String _menuRowBackgroundImage=config.getMenuRowBackgroundImage();
      	String _menuRowBorder_left=config.getMenuRowBorder_left();
      	String _menuRowBorder_right=config.getMenuRowBorder_right();
      	String _menuRowBorder_top=config.getMenuRowBorder_top();
      	String _menuRowBorder_bottom=config.getMenuRowBorder_bottom();
      	String _menuRowDivider_horizontal=config.getMenuRowDivider_horizontal();
      	String _menuRowDivider_icon=config.getMenuRowDivider_icon();
      	if (actual_pos!=-1 && (actual_pos==real_index))  {
      		_menuFontFace=menuSelectedFontFace;
      		_menuFontSize=menuSelectedFontSize;
      		_menuFontColor=menuSelectedFontColor;
      		_menuIconSize=menuSelectedIconSize;
      		_iconMaskColor=selectedIconMaskColor;
      		_iconAlpha=iconSelectedAlpha;
      		_menuRowOddColor=menuSelectedRowOddColor;
      		_menuRowEvenColor=menuSelectedRowEvenColor;
      		_menuRowXBorderSize=menuSelectedRowXBorderSize;
      		_menuRowYBorderSize=menuSelectedRowYBorderSize;
      		_menuRowBorderColor=menuSelectedRowBorderColor;
      		_menuRowXDividerSize=menuSelectedRowXDividerSize;
      		_menuRowYDividerSize=menuSelectedRowYDividerSize;
      		_menuRowDividerColor=menuSelectedRowDividerColor;
      		_menuRowBackgroundImage=config.getMenuSelectedRowBackgroundImage();
        	_menuRowBorder_left=config.getMenuSelectedRowBorder_left();
        	_menuRowBorder_right=config.getMenuSelectedRowBorder_right();
        	_menuRowBorder_top=config.getMenuSelectedRowBorder_top();
        	_menuRowBorder_bottom=config.getMenuSelectedRowBorder_bottom();
        	_menuRowDivider_horizontal=config.getMenuSelectedRowDivider_horizontal();
	      	_menuRowDivider_icon=config.getMenuSelectedRowDivider_icon();
      	}
      	
      	boolean has_view=false;
       	
       	if (!has_view) {
       		v=li.inflate(R.layout.menu_row, null);
       		RelativeLayout rowContainer=(RelativeLayout)v.findViewById(R.id.row_container);
        	ImageView bgiv=(ImageView)v.findViewById(R.id.bg_image);
        	ImageView global_bgiv=(ImageView)v.findViewById(R.id.global_bg_image);
        	EllipsizingTextView tv=(EllipsizingTextView)v.findViewById(R.id.module_name);
        	ImageView iv = (ImageView)v.findViewById(R.id.module_icon);
        	// Grid mode: fixed cell height, with the label in the lower half and the icon above
        	// it.
        	if (nro_pagina!=-1) {
        		final_row_height=grid_menu_def_height;
	        	parms1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, grid_menu_def_height);
	        	bgiv.setLayoutParams(parms1);
	        	// Empty spacer cells show only their sized background view and return before any
	        	// label, icon, divider, border or colour is set.
	        	if (section.getType().equals("empty_space")) {
	        		bgiv.setVisibility(View.VISIBLE);
	        		return v;
	        	}
	        	// The label box is half the cell minus 10 scaled units and starts just below the
	        	// middle. For a 210 px cell, with 10 and 5 scaling to 10 px and 5 px, that is a 95
	        	// px box starting at 110 px. Without icons the label starts at the top.
	        	grid_menu_text_def_height=grid_menu_def_height/2-Utils.getRelativeHeight(appState, 10,1);
	        	if (config.getMenuRowBackgroundImage().length()>10) {
	        		parms1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, grid_menu_def_height);
	        		global_bgiv.setLayoutParams(parms1);
	        	}
	        	grid_menu_text_def_top=grid_menu_def_height/2+Utils.getRelativeHeight(appState, 5,1);
	        	if (config.getShowMenuIcon().equals("0")) {
	        		grid_menu_text_def_top=0;
	        	}
	        	parms1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, grid_menu_text_def_height);
	        	parms1.setMargins(0, grid_menu_text_def_top, 0, 0);
	        	tv.setLayoutParams(parms1);
	        	tv.setGravity(Gravity.CENTER);
	        	
	        	// Five-column types 16 to 19 use their own icon top offset. Without labels the
	        	// icon gets no top offset and is centred vertically below.
	        	parms1 = new LinearLayout.LayoutParams(_menuIconSize,_menuIconSize);
	        	int top_margin=grid_menu_image_def_top;
	        	if (config.getMenuType().equals("16") || config.getMenuType().equals("17") || 
	        			config.getMenuType().equals("18") || config.getMenuType().equals("19"))
	        		top_margin=grid_menu_image_five_top;
	        	if (config.getShowMenuLabel().equals("0"))
	        		top_margin=0;
	        	parms1.setMargins(0, top_margin, 0, 0);
	        	iv.setLayoutParams(parms1);
	        	
	        	// The icon and label containers are centred horizontally in the cell; each is also
	        	// centred vertically only when the other element is hidden.
	        	LinearLayout l=(LinearLayout)iv.getParent();
	        	parms2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				parms2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if (config.getShowMenuLabel().equals("0")) {
					parms2.addRule(RelativeLayout.CENTER_VERTICAL);
				}
				l.setLayoutParams(parms2);
	        	
	        	LinearLayout l1=(LinearLayout)tv.getParent();
	        	parms2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				parms2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if (config.getShowMenuIcon().equals("0")) {
					parms2.addRule(RelativeLayout.CENTER_VERTICAL);
				}
				l1.setLayoutParams(parms2);
				
				// Puts a vertical divider on the right of every cell except those in the last
				// column: with 3 columns, indices 0 and 1 of each grid row get one and index 2
				// does not. It is shortened by dividerY_reduce_size and centred.
				if (numColumns>1 && (real_index%numColumns<(numColumns-1))) {
		        	if (config.getMenuRowDivider_vertical().equals("1")) {
		        		divider_vert=new LinearLayout(mContext);
		        		divider_vert.setBackgroundColor(_menuRowDividerColor);
		        		parms2 = new RelativeLayout.LayoutParams(_menuRowYDividerSize,final_row_height-dividerY_reduce_size);
		        		parms2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		        		parms2.addRule(RelativeLayout.CENTER_VERTICAL);
		        		divider_vert.setLayoutParams(parms2);
		        		rowContainer.addView(divider_vert);
		        	}
		        }
				// Adds a bottom divider to each cell only when there are more items than columns;
				// it is shortened by dividerX_reduce_size and centred.
				if (items_count>numColumns && _menuRowDivider_horizontal.equals("1")) {
					divider_vert=new LinearLayout(mContext);
	        		divider_vert.setBackgroundColor(_menuRowDividerColor);
	        		parms2 = new RelativeLayout.LayoutParams(grid_menu_def_width-dividerX_reduce_size,_menuRowXDividerSize);
	        		parms2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        		parms2.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        		divider_vert.setLayoutParams(parms2);
	        		rowContainer.addView(divider_vert);
				}
				
				// Scales the cell down on press and back up on release; returning false leaves the
				// event to the host's own click handling.
				v.setOnTouchListener(new View.OnTouchListener() {
    	        	@Override
    	        	public boolean onTouch(View v, MotionEvent event) {
    	                if (event.getAction() == MotionEvent.ACTION_DOWN) {
    	                    Animation a=AnimationUtils.loadAnimation(mContext, R.anim.scale_down);
    	                    v.startAnimation(a);
    	                } else if (event.getAction() == MotionEvent.ACTION_UP) {
    	                    Animation a=AnimationUtils.loadAnimation(mContext, R.anim.scale_up);
    	                    v.startAnimation(a);
    	                }
    	                return false;
    	            }
    	        });
        	} else {
        		// List mode: the row and its background image take the configured row width and
        		// height.
        		final_row_height=menuRowHeight;
        		parms = new LinearLayout.LayoutParams(menuRowWidth, menuRowHeight);
	        	bgiv.setLayoutParams(parms);
	        	parms = new LinearLayout.LayoutParams(menuRowWidth, menuRowHeight);
	        	rowContainer.setLayoutParams(parms);
	        	LinearLayout iv_l = (LinearLayout)iv.getParent();
	        	LinearLayout tv_l = (LinearLayout)tv.getParent();
	        	// Gives the icon container an id so the label can be placed RIGHT_OF or LEFT_OF
	        	// it; index*10+1 is never zero, e.g. row 0 gets 1 and row 3 gets 31.
	        	iv_l.setId(real_index*10+1);
	        	
	        	parms = new LinearLayout.LayoutParams(_menuIconSize,_menuIconSize);
        		LinearLayout.LayoutParams tv_parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        		RelativeLayout.LayoutParams rl_parms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        		RelativeLayout.LayoutParams tv_rl_parms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        	// The row layout code sets where icon and label sit. 1: icon left, label beside
	        	// it. 2: icon left, label at the right edge. 3: icon right, label at the left
	        	// edge. 4: icon right, label just left of it. 5: icon at the top, label at the
	        	// bottom, both centred.
	        	if (config.getMenuRowLayout().equals("1")) {
	        		parms.setMargins(list_menu_icon_Xpadding, 0, list_menu_icon_Xpadding, 0);
	        		tv_parms.setMargins(0, 0, 0, 0);
	        		rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
					rl_parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        		tv_rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
	        		tv_rl_parms.addRule(RelativeLayout.RIGHT_OF, iv_l.getId());
	        	} else if (config.getMenuRowLayout().equals("2")) {
	        		parms.setMargins(list_menu_icon_Xpadding, 0, list_menu_icon_Xpadding, 0);
	        		tv_parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        		tv_parms.setMargins(0, 0, list_menu_icon_Xpadding, 0);
	        		rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
					rl_parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        		tv_rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
					tv_rl_parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        	} else if (config.getMenuRowLayout().equals("3")) {
	        		parms.setMargins(list_menu_icon_Xpadding, 0, list_menu_icon_Xpadding, 0);
	        		tv_parms.setMargins(list_menu_icon_Xpadding, 0, 0, 0);
	        		rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
					rl_parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        		tv_rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
	        		tv_rl_parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        	} else if (config.getMenuRowLayout().equals("4")) {
	        		parms.setMargins(list_menu_icon_Xpadding, 0, list_menu_icon_Xpadding, 0);
	        		tv_parms.setMargins(0, 0, 0, 0);
	        		rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
					rl_parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        		tv_rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
	        		tv_rl_parms.addRule(RelativeLayout.LEFT_OF, iv_l.getId());
	        	} else if (config.getMenuRowLayout().equals("5")) {
	        		parms.setMargins(list_menu_icon_Xpadding, list_menu_icon_Ypadding, list_menu_icon_Xpadding, 0);
	        		tv_parms.setMargins(0, 0, 0, list_menu_icon_Ypadding);
	        		rl_parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        		rl_parms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        		tv_rl_parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        		tv_rl_parms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        	} else if (config.getMenuRowLayout().equals("6")) {
	        		parms.setMargins(list_menu_icon_Xpadding, 0, list_menu_icon_Xpadding, 0);
	        		tv_parms.setMargins(list_menu_icon_Xpadding, 0, 0, 0);
	        		rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
	        		rl_parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        		tv_rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
	        		tv_rl_parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        		// Layouts 6, 7 and 8 set the icon flag to "0" in the config object, 9 clears
	        		// the label flag and 0 clears both. The change outlasts this call, so later
	        		// rows are affected as well as the checks further down in this one.
	        		config.setShowMenuIcon("0");
	        	} else if (config.getMenuRowLayout().equals("7")) {
	        		parms.setMargins(list_menu_icon_Xpadding, 0, list_menu_icon_Xpadding, 0);
	        		tv_parms.setMargins(0, 0, list_menu_icon_Xpadding, 0);
	        		rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
	        		rl_parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        		tv_rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
	        		tv_rl_parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        		config.setShowMenuIcon("0");
	        	} else if (config.getMenuRowLayout().equals("8")) {
	        		parms.setMargins(list_menu_icon_Xpadding, 0, list_menu_icon_Xpadding, 0);
	        		tv_parms.setMargins(0, 0, 0, 0);
	        		rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
	        		rl_parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        		tv_rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
	        		tv_rl_parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        		config.setShowMenuIcon("0");
	        	} else if (config.getMenuRowLayout().equals("9")) {
	        		parms.setMargins(list_menu_icon_Xpadding, 0, list_menu_icon_Xpadding, 0);
	        		tv_parms.setMargins(0, 0, 0, 0);
	        		rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
	        		rl_parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        		tv_rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
	        		tv_rl_parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        		config.setShowMenuLabel("0");
	        	} else if (config.getMenuRowLayout().equals("0")) {
	        		parms.setMargins(list_menu_icon_Xpadding, 0, list_menu_icon_Xpadding, 0);
	        		tv_parms.setMargins(0, 0, 0, 0);
	        		rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
	        		rl_parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        		tv_rl_parms.addRule(RelativeLayout.CENTER_VERTICAL);
	        		tv_rl_parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        		config.setShowMenuLabel("0");
	        		config.setShowMenuIcon("0");
	        	}
	        	// The parameters chosen above are applied only here, once per row.
	        	iv.setLayoutParams(parms);
	        	tv.setLayoutParams(tv_parms);
	        	iv_l.setLayoutParams(rl_parms);
	        	tv_l.setLayoutParams(tv_rl_parms);
	        	
	        	// The background view is sized only when the normal-style image path is longer
	        	// than ten characters.
	        	if (config.getMenuRowBackgroundImage().length()>10) {
	        		parms = new LinearLayout.LayoutParams(menuRowWidth, menuRowHeight);
	        		global_bgiv.setLayoutParams(parms);
	        	}
	        	// Adds a bottom divider to every list row except the last entry in data.
	        	if (position+1<data.size() && _menuRowDivider_horizontal.equals("1")) {
	        		divider_vert=new LinearLayout(mContext);
	        		divider_vert.setBackgroundColor(_menuRowDividerColor);
	        		rl_parms = new RelativeLayout.LayoutParams(menuRowWidth-dividerX_reduce_size,_menuRowXDividerSize);
	        		rl_parms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        		rl_parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        		divider_vert.setLayoutParams(rl_parms);
	        		rowContainer.addView(divider_vert);
	        	} 
	        	// Optional divider between icon and label. Layouts 1 and 2 append a vertical bar
	        	// after the icon, 3 and 4 insert it before the icon, and 5 adds a horizontal bar
	        	// under the icon; other layouts add none.
	        	if (_menuRowDivider_icon.equals("1")) {
	        		LinearLayout icon_div=new LinearLayout(mContext);
	        		if (config.getMenuRowLayout().equals("1") || config.getMenuRowLayout().equals("2")) {
	        			icon_div.setBackgroundColor(_menuRowDividerColor);
	        			parms = new LinearLayout.LayoutParams(_menuRowYDividerSize, final_row_height-dividerY_reduce_size);
	        			parms.setMargins(0, 0, list_menu_icon_Xpadding, 0);
	        			icon_div.setLayoutParams(parms);
		        		iv_l.setOrientation(LinearLayout.HORIZONTAL);
		        		iv_l.addView(icon_div);
	        		} else if (config.getMenuRowLayout().equals("3") || config.getMenuRowLayout().equals("4")) {
	        			icon_div.setBackgroundColor(_menuRowDividerColor);
	        			parms = new LinearLayout.LayoutParams(_menuRowYDividerSize, final_row_height-dividerY_reduce_size);
	        			parms.setMargins(list_menu_icon_Xpadding, 0, 0, 0);
	        			icon_div.setLayoutParams(parms);
		        		iv_l.setOrientation(LinearLayout.HORIZONTAL);
		        		iv_l.addView(icon_div,0);
	        		} else if (config.getMenuRowLayout().equals("5")) {
	        			icon_div.setBackgroundColor(_menuRowDividerColor);
	        			parms = new LinearLayout.LayoutParams(menuRowWidth-dividerX_reduce_size, _menuRowXDividerSize);
	        			parms.setMargins(0, list_menu_icon_Ypadding, 0, list_menu_icon_Ypadding);
	        			icon_div.setLayoutParams(parms);
		        		iv_l.addView(icon_div);
	        		}
	        	}
        	}
        	// Borders are drawn in both modes. Top and bottom span the row at the X thickness;
        	// left and right use the Y thickness and final_row_height, which must already be set
        	// for this row.
        	if (_menuRowBorder_top.equals("1")) {
        		LinearLayout border_top=new LinearLayout(mContext);
        		border_top.setBackgroundColor(_menuRowBorderColor);
        		parms2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,_menuRowXBorderSize);
        		parms2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        		border_top.setLayoutParams(parms2);
        		rowContainer.addView(border_top);
        	}
        	if (_menuRowBorder_bottom.equals("1")) {
        		LinearLayout border_bottom=new LinearLayout(mContext);
        		border_bottom.setBackgroundColor(_menuRowBorderColor);
        		parms2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,_menuRowXBorderSize);
        		parms2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        		border_bottom.setLayoutParams(parms2);
        		rowContainer.addView(border_bottom);
        	}
        	if (_menuRowBorder_right.equals("1")) {
        		LinearLayout border_right=new LinearLayout(mContext);
        		border_right.setBackgroundColor(_menuRowBorderColor);
        		parms2 = new RelativeLayout.LayoutParams(_menuRowYBorderSize, final_row_height);
        		parms2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        		border_right.setLayoutParams(parms2);
        		rowContainer.addView(border_right);
        	}
        	if (_menuRowBorder_left.equals("1")) {
        		LinearLayout border_left=new LinearLayout(mContext);
        		border_left.setBackgroundColor(_menuRowBorderColor);
        		parms2 = new RelativeLayout.LayoutParams(_menuRowYBorderSize, final_row_height);
        		parms2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        		border_left.setLayoutParams(parms2);
        		rowContainer.addView(border_left);
        	}
        	// Even indices take the odd colour because striping counts rows from 1: index 0 is the
        	// first, odd row.
        	if (real_index % 2 == 0) {
        		v.setBackgroundColor(_menuRowOddColor);
        	} else
        		v.setBackgroundColor(_menuRowEvenColor);
        	
        	// Element 0 of each data entry is the label and element 1 is the icon path. The label
        	// is fully styled first and emptied afterwards only when labels are off.
        	tv.setText(data.get(real_index)[0]);
        	tv.setTextColor(_menuFontColor);
        	tv.setTextSize(_menuFontSize);
        	tv.setTypeface(_menuFontFace);
        	if (config.getShowMenuLabel().equals("0")) {
                tv.setText(null);
            }
        	
        	// Loads the per-section button background by URL, with a one-pixel placeholder, when
        	// its path is longer than ten characters.
        	if (section.getMenuBtnBackground().length()>10) {
        		bgiv.setVisibility(View.VISIBLE);
        		UrlImageViewHelper.setUrlDrawable(bgiv, Utils.makeImageURL(appState,section.getMenuBtnBackground(),1,real_index), R.drawable.pixel);
        	}
        	
        	// Uses the background path of the row's current state, so the selected row can show
        	// its own image.
        	if (_menuRowBackgroundImage.length()>10)
        		UrlImageViewHelper.setUrlDrawable(global_bgiv, Utils.makeImageURL(appState,_menuRowBackgroundImage,1,-1), R.drawable.pixel);
        	
        	// Icons are shown only when the flag is "1"; layouts 6, 7, 8 and 0 clear it above.
        	if (config.getShowMenuIcon().equals("1")) {
	    		mDrawable=Utils.loadDrawableFromFile(mContext, appState, Utils.makeImageURL(appState,data.get(real_index)[1],0,real_index));
	    		// Tint and alpha are applied only when masking is on for the row's state. mutate()
	    		// keeps the tint from spreading to other drawables that share the same state.
	    		// setImageAlpha exists from API 16 on; older versions use setAlpha.
	    		if ((actual_pos!=real_index && config.getMenuMaskIconColor().equals("1")) || 
	    				(actual_pos==real_index && config.getMenuSelectedMaskIconColor().equals("1"))) {
					mDrawable.mutate().setColorFilter(_iconMaskColor);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						iv.setImageAlpha(_iconAlpha);
				     }else{
						iv.setAlpha(_iconAlpha);
				     }
				}
	    		iv.setImageDrawable(mDrawable);
	    	} else
	    		iv.setVisibility(View.GONE);
        	
       	}
       	// Every non-spacer row returns from here, whether or not its icon was shown.
       	return v;
	}
	
}
