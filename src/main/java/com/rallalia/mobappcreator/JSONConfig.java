/*
 * Holds one app's appearance and menu settings as strings, plus two nested objects for a home
 * gallery and a menu page control, all reachable through public fields and matching getter/setter
 * pairs. Most getters replace a null field with a default so callers get a usable string: "0" for
 * flags, sizes and positions, "1.00" or "0.00" for most opacities, six-digit hex colors without a
 * leading hash, and "" for image fields. Only null triggers a default; an empty or odd string is
 * returned unchanged, and nothing is parsed or checked. Setters store whatever they receive, and
 * storing null brings the default back on the next read. Two getters chain: background2 and
 * menuBackground2 fall back to their first-level counterparts.
 */
package com.rallalia.mobappcreator;

/**
 * The fields are public, so code can read them directly. A direct read sees null where the
 * matching getter would return its default, so any read that relies on the defaults has to go
 * through the getter.
 */
public class JSONConfig {

	/**
	 * The getter returns this with no default, so it may be null.
	 */
	public String appName;
	/**
	 * Stored and returned as given, with no default; a caller may see null.
	 */
	public String token;
	
	/**
	 * The getters for this group apply different defaults. appID reads as "-1" when unset.
	 * backgroundColor, overlayBackground and navigationBarColor read as "000000". The other font,
	 * row and border colors read as "FFFFFF", except overlayText, which reads as lowercase
	 * "ffffff". Font sizes read as "12", and the two border opacities as "0". userID, imageRender
	 * and the three font names have no default and can come back null.
	 */
	public String appID, backgroundColor, overlayBackground, overlayText, userID, imageRender,
	titleFont, titleFontColor, titleFontSize, descriptionFont, descriptionFontSize, descriptionFontColor, linkFontColor,
	dateFont, dateFontSize, dateFontColor, rowOddColor, menuRowOddColor, navigationBarColor,
	rowEvenColor, menuRowEvenColor, borderColor, borderOpacity, menuRowBorderColor, menuRowBorderOpacity;

	/**
	 * When unset, background and menuBackground read as "". background2 and menuBackground2 read
	 * as their first-level value instead, so the second image only has to be set when it should
	 * differ from the first.
	 */
	public String background, background2, menuBackground, menuBackground2;
	/**
	 * This field has no default; its getter can return null.
	 */
	public String icon;
	/**
	 * message, detail and menuType have no default and may read as null. Every other field on this
	 * line reads as "0" when unset.
	 */
	public String message, detail, menuType, showMenuLabel, showMenuIcon, menuPosition, menuPositionX, menuPositionY, menuRowHeight, menuRowWidth, menuRowAnimated;
	/**
	 * Kept as a plain string with no default and no date parsing.
	 */
	public String lastUpdate;
	/**
	 * Reads as "0" when unset.
	 */
	public String menuLabelsAlign;
	/**
	 * menuFont has no default and may be null. Size reads as "12", color as "FFFFFF" and shadow
	 * color as "000000". These are the same defaults the title, description and date fonts use.
	 */
	public String menuFontSize, menuFont, menuFontColor, menuFontShadowColor;
	/**
	 * Neither field has a default, so both getters return null when unset.
	 */
	public String menuBackgroundImagePad, appBackgroundImageIpad;
	/**
	 * All four fields read as "0" when unset. The row opacities here default to "0", while the
	 * menu font and icon opacities default to "1.00".
	 */
	public String rowOpacity, menuRowOpacity, menuRowLayout, disableInternalYoutubePlayer;
	
	/**
	 * The selected-row fields mirror the unselected ones, but several defaults differ.
	 * menuRowBorderSize reads "1" while menuSelectedRowBorderSize reads "0". menuRowDividerOpacity
	 * reads "1.00" while the selected row, border and divider opacities read "0.00". The two mask
	 * icon colors default to "0", not a hex color. The image fields, menuHeaderLink and
	 * menuFooterType read as "", and appSocialURL has no default.
	 */
	public String menuFontOpacity,
		menuSelectedFont, menuSelectedFontSize, menuSelectedFontColor, menuSelectedFontOpacity, menuSelectedRowOddColor,
		menuSelectedRowEvenColor, menuSelectedRowOpacity, 
		menuSelectedRowBorderColor, menuSelectedRowBorderOpacity,
 		menuSelectedRowDividerColor, menuSelectedRowDividerOpacity, menuSelectedIconColor, 
 		menuIconColor, menuSelectedMaskIconColor, menuMaskIconColor, menuSelectedIconOpacity, 
 		menuIconOpacity, menuSelectedIconSize, menuIconSize,
		menuSelectedRowBorder_left, menuSelectedRowBorder_bottom, menuSelectedRowBorder_right, menuSelectedRowBorder_top,
		menuSelectedRowDivider_horizontal, menuSelectedRowDivider_icon,
		menuRowBorderSize,
		menuRowBorder_left, menuRowBorder_bottom, menuRowBorder_right, menuRowBorder_top,
 		menuRowDividerColor, menuRowDividerOpacity,menuRowDivider_horizontal, menuRowDivider_icon,
 		menuRowDividerSize, menuRowDivider_vertical, 
 		menuSelectedRowBorderSize, menuSelectedRowDividerSize, menuRowBackgroundImage, menuSelectedRowBackgroundImage,
 		menuHeaderHeight, menuHeaderLink, menuFooterType, 
 		appNavBarAndroidImage, appPlayerBackgroundImage, updateCheckerEnabled, appSocialURL;
	
	/**
	 * hideStatusBar and the two header image positions read as "0" when unset; the header and
	 * footer images read as "".
	 */
	public String hideStatusBar, menuHeaderImage, menuFooterImage, menuHeaderImagePositionX, menuHeaderImagePositionY;
	
	/**
	 * Both nested objects are returned exactly as stored, with no default, so callers must handle
	 * null until one is assigned.
	 */
	public JSONConfigHomeGallery homeGallery;
	public JSONMenuPageControl menuPageControl;
	
	
	public String getDisableInternalYoutubePlayer() {
		// Only null maps to "0". A stored empty string is passed through unchanged rather than
		// being treated as unset.
		return (disableInternalYoutubePlayer == null)?"0":disableInternalYoutubePlayer;
	}




	/**
	 * Storing null does not itself mean off. It makes the getter report "0" again on the next
	 * read.
	 */
	public void setDisableInternalYoutubePlayer(String disableInternalYoutubePlayer) {
		this.disableInternalYoutubePlayer = disableInternalYoutubePlayer;
	}




	public String getAppNavBarAndroidImage() {
		// Returning "" instead of null lets callers test for an empty value without a separate
		// null check.
		return (appNavBarAndroidImage == null)?"":appNavBarAndroidImage;
	}




	public void setAppNavBarAndroidImage(String appNavBarAndroidImage) {
		this.appNavBarAndroidImage = appNavBarAndroidImage;
	}




	public String getAppPlayerBackgroundImage() {
		return (appPlayerBackgroundImage == null)?"":appPlayerBackgroundImage;
	}




	public void setAppPlayerBackgroundImage(String appPlayerBackgroundImage) {
		this.appPlayerBackgroundImage = appPlayerBackgroundImage;
	}




	/**
	 * Unlike most getters here, this one has no fallback and returns null until a value is set.
	 */
	public JSONMenuPageControl getMenuPageControl() {
		return menuPageControl;
	}




	public void setMenuPageControl(JSONMenuPageControl menuPageControl) {
		this.menuPageControl = menuPageControl;
	}




	public String getMenuRowDivider_vertical() {
		// Reads as "0" when unset, the same default as the horizontal and icon divider fields for
		// both selected and unselected rows.
		return (menuRowDivider_vertical == null)?"0":menuRowDivider_vertical;
	}




	public void setMenuRowDivider_vertical(String menuRowDivider_vertical) {
		this.menuRowDivider_vertical = menuRowDivider_vertical;
	}




	public String getMenuRowBackgroundImage() {
		// Row background images default to "" for both plain and selected rows, so an unset image
		// reads the same in both states.
		return (menuRowBackgroundImage == null)?"":menuRowBackgroundImage;
	}




	public void setMenuRowBackgroundImage(String menuRowBackgroundImage) {
		this.menuRowBackgroundImage = menuRowBackgroundImage;
	}




	public String getMenuSelectedRowBackgroundImage() {
		return (menuSelectedRowBackgroundImage == null)?"":menuSelectedRowBackgroundImage;
	}




	public void setMenuSelectedRowBackgroundImage(
			String menuSelectedRowBackgroundImage) {
		this.menuSelectedRowBackgroundImage = menuSelectedRowBackgroundImage;
	}




	public String getMenuRowLayout() {
		// An unset layout reads as "0"; any other stored string is returned as is, without
		// checking it against a known set.
		return (menuRowLayout == null)?"0":menuRowLayout;
	}




	public void setMenuRowLayout(String menuRowLayout) {
		this.menuRowLayout = menuRowLayout;
	}




	public String getMenuFontOpacity() {
		// Opacity defaults are two-decimal strings here. For example, setMenuFontOpacity(null)
		// followed by getMenuFontOpacity() returns "1.00".
		return (menuFontOpacity == null)?"1.00":menuFontOpacity;
	}




	public void setMenuFontOpacity(String menuFontOpacity) {
		this.menuFontOpacity = menuFontOpacity;
	}




	public String getMenuSelectedFont() {
		return (menuSelectedFont == null)?"":menuSelectedFont;
	}




	public void setMenuSelectedFont(String menuSelectedFont) {
		this.menuSelectedFont = menuSelectedFont;
	}




	public String getMenuSelectedFontSize() {
		// The default "12" matches getMenuFontSize, so an unset selected size reads the same as an
		// unset normal size.
		return (menuSelectedFontSize == null)?"12":menuSelectedFontSize;
	}




	public void setMenuSelectedFontSize(String menuSelectedFontSize) {
		this.menuSelectedFontSize = menuSelectedFontSize;
	}




	public String getMenuSelectedFontColor() {
		// The default "FFFFFF" matches getMenuFontColor's default, so with neither set both states
		// read the same color.
		return (menuSelectedFontColor == null)?"FFFFFF":menuSelectedFontColor;
	}




	public void setMenuSelectedFontColor(String menuSelectedFontColor) {
		this.menuSelectedFontColor = menuSelectedFontColor;
	}




	public String getMenuSelectedFontOpacity() {
		return (menuSelectedFontOpacity == null)?"1.00":menuSelectedFontOpacity;
	}




	public void setMenuSelectedFontOpacity(String menuSelectedFontOpacity) {
		this.menuSelectedFontOpacity = menuSelectedFontOpacity;
	}




	public String getMenuIconSize() {
		// Icon sizes default to "100", unlike the "12" used for font sizes. The selected icon size
		// uses the same "100".
		return (menuIconSize == null)?"100":menuIconSize;
	}




	public void setMenuIconSize(String menuIconSize) {
		this.menuIconSize = menuIconSize;
	}




	public String getMenuIconColor() {
		// Defaults to "000000", the same default getMenuSelectedIconColor uses.
		return (menuIconColor == null )?"000000":menuIconColor;
	}




	public void setMenuIconColor(String menuIconColor) {
		this.menuIconColor = menuIconColor;
	}




	public String getMenuSelectedIconSize() {
		return (menuSelectedIconSize == null)?"100":menuSelectedIconSize;
	}




	public void setMenuSelectedIconSize(String menuSelectedIconSize) {
		this.menuSelectedIconSize = menuSelectedIconSize;
	}




	public String getMenuSelectedIconColor() {
		return (menuSelectedIconColor == null)?"000000":menuSelectedIconColor;
	}




	public void setMenuSelectedIconColor(String menuSelectedIconColor) {
		this.menuSelectedIconColor = menuSelectedIconColor;
	}




	public String getMenuSelectedIconOpacity() {
		return (menuSelectedIconOpacity == null)?"1.00":menuSelectedIconOpacity;
	}




	public void setMenuSelectedIconOpacity(String menuSelectedIconOpacity) {
		this.menuSelectedIconOpacity = menuSelectedIconOpacity;
	}




	public String getMenuIconOpacity() {
		// Reads as "1.00" when unset, like the selected icon opacity.
		return (menuIconOpacity == null)?"1.00":menuIconOpacity;
	}




	public void setMenuIconOpacity(String menuIconOpacity) {
		this.menuIconOpacity = menuIconOpacity;
	}




	public String getMenuRowBorderSize() {
		// The unselected border size defaults to "1", while getMenuSelectedRowBorderSize defaults
		// to "0".
		return (menuRowBorderSize == null)?"1":menuRowBorderSize;
	}




	public void setMenuRowBorderSize(String menuRowBorderSize) {
		this.menuRowBorderSize = menuRowBorderSize;
	}




	public String getMenuRowDividerColor() {
		// "1E1E1E" is also the default for the selected divider color, so an unset pair reads
		// identically.
		return (menuRowDividerColor == null)?"1E1E1E":menuRowDividerColor;
	}




	public void setMenuRowDividerColor(String menuRowDividerColor) {
		this.menuRowDividerColor = menuRowDividerColor;
	}




	public String getMenuRowDividerOpacity() {
		// Defaults to "1.00", while the selected divider opacity defaults to "0.00". With neither
		// set, the two states differ only in this value.
		return (menuRowDividerOpacity == null)?"1.00":menuRowDividerOpacity;
	}




	public void setMenuRowDividerOpacity(String menuRowDividerOpacity) {
		this.menuRowDividerOpacity = menuRowDividerOpacity;
	}




	public String getMenuRowDividerSize() {
		return (menuRowDividerSize == null)?"0":menuRowDividerSize;
	}




	public void setMenuRowDividerSize(String menuRowDividerSize) {
		this.menuRowDividerSize = menuRowDividerSize;
	}




	public String getMenuSelectedRowOddColor() {
		// Selected rows default to "505050" (odd) and "414141" (even), while unselected menu rows
		// default to "FFFFFF" for both.
		return (menuSelectedRowOddColor == null)?"505050":menuSelectedRowOddColor;
	}




	public void setMenuSelectedRowOddColor(String menuSelectedRowOddColor) {
		this.menuSelectedRowOddColor = menuSelectedRowOddColor;
	}




	public String getMenuSelectedRowEvenColor() {
		return (menuSelectedRowEvenColor == null)?"414141":menuSelectedRowEvenColor;
	}




	public void setMenuSelectedRowEvenColor(String menuSelectedRowEvenColor) {
		this.menuSelectedRowEvenColor = menuSelectedRowEvenColor;
	}




	public String getMenuSelectedRowOpacity() {
		// Defaults to "0.00", while the unselected menu row opacity defaults to "0". Numeric
		// comparison treats them as equal, but string comparison does not.
		return (menuSelectedRowOpacity == null)?"0.00":menuSelectedRowOpacity;
	}




	public void setMenuSelectedRowOpacity(String menuSelectedRowOpacity) {
		this.menuSelectedRowOpacity = menuSelectedRowOpacity;
	}




	public String getMenuSelectedRowBorderColor() {
		// Defaults to "717171", unlike the "FFFFFF" default of the unselected menu row border
		// color.
		return (menuSelectedRowBorderColor == null)?"717171":menuSelectedRowBorderColor;
	}




	public void setMenuSelectedRowBorderColor(String menuSelectedRowBorderColor) {
		this.menuSelectedRowBorderColor = menuSelectedRowBorderColor;
	}




	public String getMenuSelectedRowBorderOpacity() {
		return (menuSelectedRowBorderOpacity == null)?"0.00":menuSelectedRowBorderOpacity;
	}




	public void setMenuSelectedRowBorderOpacity(String menuSelectedRowBorderOpacity) {
		this.menuSelectedRowBorderOpacity = menuSelectedRowBorderOpacity;
	}




	public String getMenuSelectedRowDividerColor() {
		return (menuSelectedRowDividerColor == null)?"1E1E1E":menuSelectedRowDividerColor;
	}




	public void setMenuSelectedRowDividerColor(String menuSelectedRowDividerColor) {
		this.menuSelectedRowDividerColor = menuSelectedRowDividerColor;
	}




	public String getMenuSelectedRowDividerOpacity() {
		return (menuSelectedRowDividerOpacity == null)?"0.00":menuSelectedRowDividerOpacity;
	}




	public void setMenuSelectedRowDividerOpacity(String menuSelectedRowDividerOpacity) {
		this.menuSelectedRowDividerOpacity = menuSelectedRowDividerOpacity;
	}




	public String getMenuSelectedRowDividerSize() {
		return (menuSelectedRowDividerSize == null )? "0": menuSelectedRowDividerSize;
	}




	public void setMenuSelectedRowDividerSize(String menuSelectedRowDividerSize) {
		this.menuSelectedRowDividerSize = menuSelectedRowDividerSize;
	}




	public String getMenuSelectedRowBorderSize() {
		return (menuSelectedRowBorderSize == null )?"0":menuSelectedRowBorderSize;
	}




	public void setMenuSelectedRowBorderSize(String menuSelectedRowBorderSize) {
		this.menuSelectedRowBorderSize = menuSelectedRowBorderSize;
	}




	public String getMenuMaskIconColor() {
		// Defaults to "0" rather than a six-digit color, as does the selected mask icon color.
		return (menuMaskIconColor == null )?"0":menuMaskIconColor;
	}




	public void setMenuMaskIconColor(String menuMaskIconColor) {
		this.menuMaskIconColor = menuMaskIconColor;
	}




	public String getMenuRowBorder_left() {
		// Each of the four side values for unselected row borders reads as "0" when unset; the
		// getters for right, bottom and top follow the same pattern.
		return (menuRowBorder_left == null )?"0":menuRowBorder_left;
	}




	public void setMenuRowBorder_left(String menuRowBorder_left) {
		this.menuRowBorder_left = menuRowBorder_left;
	}




	public String getMenuRowBorder_bottom() {
		return (menuRowBorder_bottom == null )?"0":menuRowBorder_bottom;
	}




	public void setMenuRowBorder_bottom(String menuRowBorder_bottom) {
		this.menuRowBorder_bottom = menuRowBorder_bottom;
	}




	public String getMenuRowBorder_right() {
		return (menuRowBorder_right == null )?"0":menuRowBorder_right;
	}




	public void setMenuRowBorder_right(String menuRowBorder_right) {
		this.menuRowBorder_right = menuRowBorder_right;
	}




	public String getMenuRowBorder_top() {
		return (menuRowBorder_top == null )?"0":menuRowBorder_top;
	}




	public void setMenuRowBorder_top(String menuRowBorder_top) {
		this.menuRowBorder_top = menuRowBorder_top;
	}




	public String getMenuRowDivider_horizontal() {
		return (menuRowDivider_horizontal == null)?"0":menuRowDivider_horizontal;
	}




	public void setMenuRowDivider_horizontal(String menuRowDivider_horizontal) {
		this.menuRowDivider_horizontal = menuRowDivider_horizontal;
	}




	public String getMenuRowDivider_icon() {
		return (menuRowDivider_icon == null )?"0":menuRowDivider_icon;
	}




	public void setMenuRowDivider_icon(String menuRowDivider_icon) {
		this.menuRowDivider_icon = menuRowDivider_icon;
	}




	public String getMenuSelectedMaskIconColor() {
		return (menuSelectedMaskIconColor == null )?"0":menuSelectedMaskIconColor;
	}




	public void setMenuSelectedMaskIconColor(String menuSelectedMaskIconColor) {
		this.menuSelectedMaskIconColor = menuSelectedMaskIconColor;
	}




	public String getMenuSelectedRowBorder_left() {
		// The selected-row side values likewise each read as "0" independently. Setting one side
		// leaves the others at their own default.
		return (menuSelectedRowBorder_left == null )?"0":menuSelectedRowBorder_left;
	}




	public void setMenuSelectedRowBorder_left(String menuSelectedRowBorder_left) {
		this.menuSelectedRowBorder_left = menuSelectedRowBorder_left;
	}




	public String getMenuSelectedRowBorder_bottom() {
		return (menuSelectedRowBorder_bottom == null )?"0":menuSelectedRowBorder_bottom;
	}




	public void setMenuSelectedRowBorder_bottom(String menuSelectedRowBorder_bottom) {
		this.menuSelectedRowBorder_bottom = menuSelectedRowBorder_bottom;
	}




	public String getMenuSelectedRowBorder_right() {
		return (menuSelectedRowBorder_right == null )?"0":menuSelectedRowBorder_right;
	}




	public void setMenuSelectedRowBorder_right(String menuSelectedRowBorder_right) {
		this.menuSelectedRowBorder_right = menuSelectedRowBorder_right;
	}




	public String getMenuSelectedRowBorder_top() {
		return (menuSelectedRowBorder_top == null )?"0":menuSelectedRowBorder_top;
	}




	public void setMenuSelectedRowBorder_top(String menuSelectedRowBorder_top) {
		this.menuSelectedRowBorder_top = menuSelectedRowBorder_top;
	}




	public String getMenuSelectedRowDivider_horizontal() {
		return (menuSelectedRowDivider_horizontal == null )?"0":menuSelectedRowDivider_horizontal;
	}




	public void setMenuSelectedRowDivider_horizontal(
			String menuSelectedRowDivider_horizontal) {
		this.menuSelectedRowDivider_horizontal = menuSelectedRowDivider_horizontal;
	}




	public String getMenuSelectedRowDivider_icon() {
		return (menuSelectedRowDivider_icon == null)?"0":menuSelectedRowDivider_icon;
	}




	public void setMenuSelectedRowDivider_icon(String menuSelectedRowDivider_icon) {
		this.menuSelectedRowDivider_icon = menuSelectedRowDivider_icon;
	}




	public String getUpdateCheckerEnabled() {
		// Reads as "0" when unset.
		return (updateCheckerEnabled == null)?"0":updateCheckerEnabled;
	}




	public void setUpdateCheckerEnabled(String updateCheckerEnabled) {
		this.updateCheckerEnabled = updateCheckerEnabled;
	}




	public String getMenuFooterType() {
		// Unlike most flag-like fields, an unset footer type reads as "" rather than "0".
		return (menuFooterType == null)?"":menuFooterType;
	}




	public void setMenuFooterType(String menuFooterType) {
		this.menuFooterType = menuFooterType;
	}




	public String getMenuHeaderImagePositionX() {
		// Both header image coordinates read as "0" when unset.
		return (menuHeaderImagePositionX == null )?"0":menuHeaderImagePositionX;
	}




	public void setMenuHeaderImagePositionX(String menuHeaderImagePositionX) {
		this.menuHeaderImagePositionX = menuHeaderImagePositionX;
	}




	public String getMenuHeaderImagePositionY() {
		return (menuHeaderImagePositionY == null )?"0":menuHeaderImagePositionY;
	}




	public void setMenuHeaderImagePositionY(String menuHeaderImagePositionY) {
		this.menuHeaderImagePositionY = menuHeaderImagePositionY;
	}




	public String getHideStatusBar() {
		return (hideStatusBar == null)?"0":hideStatusBar;
	}




	public void setHideStatusBar(String hideStatusBar) {
		this.hideStatusBar = hideStatusBar;
	}




	public String getMenuHeaderHeight() {
		// Reads as "0" when unset.
		return (menuHeaderHeight == null)?"0":menuHeaderHeight;
	}




	public void setMenuHeaderHeight(String menuHeaderHeight) {
		this.menuHeaderHeight = menuHeaderHeight;
	}




	public String getMenuHeaderImage() {
		return (menuHeaderImage == null)?"":menuHeaderImage;
	}




	public void setMenuHeaderImage(String menuHeaderImage) {
		this.menuHeaderImage = menuHeaderImage;
	}




	public String getMenuFooterImage() {
		return (menuFooterImage == null)?"":menuFooterImage;
	}




	public void setMenuFooterImage(String menuFooterImage) {
		this.menuFooterImage = menuFooterImage;
	}




	public String getMenuHeaderLink() {
		// Reads as "" when unset, like the header and footer images.
		return (menuHeaderLink == null)?"":menuHeaderLink;
	}




	public void setMenuHeaderLink(String menuHeaderLink) {
		this.menuHeaderLink = menuHeaderLink;
	}




	/**
	 * Returned as stored; null until set.
	 */
	public JSONConfigHomeGallery getHomeGallery() {
		return homeGallery;
	}




	public void setHomeGallery(JSONConfigHomeGallery homeGallery) {
		this.homeGallery = homeGallery;
	}




	public String getOverlayBackground() {
		// Defaults to "000000" and overlayText to "ffffff", so with neither set the two contrast.
		return (overlayBackground == null)?"000000":overlayBackground;
	}




	public void setOverlayBackground(String overlayBackground) {
		this.overlayBackground = overlayBackground;
	}




	public String getOverlayText() {
		// The lowercase default differs in case from the "FFFFFF" defaults elsewhere; a
		// case-sensitive string comparison sees them as different.
		return (overlayText == null)?"ffffff":overlayText;
	}




	public void setOverlayText(String overlayText) {
		this.overlayText = overlayText;
	}




	/**
	 * No default; may be null.
	 */
	public String getUserID() {
		return userID;
	}




	public void setUserID(String userID) {
		this.userID = userID;
	}




	public String getImageRender() {
		return imageRender;
	}




	public void setImageRender(String imageRender) {
		this.imageRender = imageRender;
	}




	/**
	 * message and detail have no default and are returned as stored.
	 */
	public String getMessage() {
		return message;
	}




	public void setMessage(String message) {
		this.message = message;
	}




	public String getDetail() {
		return detail;
	}




	public void setDetail(String detail) {
		this.detail = detail;
	}




	/**
	 * No default; may be null, unlike the other menu flags, which read as "0".
	 */
	public String getMenuType() {
		return menuType;
	}




	public void setMenuType(String menuType) {
		this.menuType = menuType;
	}




	/**
	 * showMenuLabel and showMenuIcon both read as "0" when unset.
	 */
	public String getShowMenuLabel() {
		return (showMenuLabel == null)?"0":showMenuLabel;
	}




	public void setShowMenuLabel(String showMenuLabel) {
		this.showMenuLabel = showMenuLabel;
	}




	public String getShowMenuIcon() {
		return (showMenuIcon==null)?"0":showMenuIcon;
	}




	public void setShowMenuIcon(String showMenuIcon) {
		this.showMenuIcon = showMenuIcon;
	}




	public String getMenuPosition() {
		return (menuPosition == null)?"0":menuPosition;
	}




	public void setMenuPosition(String menuPosition) {
		this.menuPosition = menuPosition;
	}




	public String getMenuPositionX() {
		return (menuPositionX==null)?"0":menuPositionX;
	}




	public void setMenuPositionX(String menuPositionX) {
		this.menuPositionX = menuPositionX;
	}




	public String getMenuPositionY() {
		return (menuPositionY==null)?"0":menuPositionY;
	}




	public void setMenuPositionY(String menuPositionY) {
		this.menuPositionY = menuPositionY;
	}




	public String getMenuRowHeight() {
		return (menuRowHeight==null)?"0":menuRowHeight;
	}




	public void setMenuRowHeight(String menuRowHeight) {
		this.menuRowHeight = menuRowHeight;
	}




	public String getMenuRowWidth() {
		return (menuRowWidth == null)?"0":menuRowWidth;
	}




	public void setMenuRowWidth(String menuRowWidth) {
		this.menuRowWidth = menuRowWidth;
	}




	public String getMenuRowAnimated() {
		return (menuRowAnimated==null)?"0":menuRowAnimated;
	}




	public void setMenuRowAnimated(String menuRowAnimated) {
		this.menuRowAnimated = menuRowAnimated;
	}




	public String getMenuLabelsAlign() {
		return (menuLabelsAlign==null)?"0":menuLabelsAlign;
	}




	public void setMenuLabelsAlign(String menuLabelsAlign) {
		this.menuLabelsAlign = menuLabelsAlign;
	}




	/**
	 * No default; may be null even though the size and color getters fill in defaults.
	 */
	public String getMenuFont() {
		return menuFont;
	}




	public void setMenuFont(String menuFont) {
		this.menuFont = menuFont;
	}




	public String getMenuFontSize() {
		return (menuFontSize==null)?"12":menuFontSize;
	}




	public void setMenuFontSize(String menuFontSize) {
		this.menuFontSize = menuFontSize;
	}




	public String getMenuFontColor() {
		return (menuFontColor==null)?"FFFFFF":menuFontColor;
	}




	public void setMenuFontColor(String menuFontColor) {
		this.menuFontColor = menuFontColor;
	}




	public String getMenuFontShadowColor() {
		return (menuFontShadowColor==null)?"000000":menuFontShadowColor;
	}




	public void setMenuFontShadowColor(String menuFontShadowColor) {
		this.menuFontShadowColor = menuFontShadowColor;
	}




	/**
	 * Both iPad image getters return the raw field, so they may be null rather than "".
	 */
	public String getMenuBackgroundImagePad() {
		return menuBackgroundImagePad;
	}




	public void setMenuBackgroundImagePad(String menuBackgroundImagePad) {
		this.menuBackgroundImagePad = menuBackgroundImagePad;
	}




	public String getAppBackgroundImageIpad() {
		return appBackgroundImageIpad;
	}




	public void setAppBackgroundImageIpad(String appBackgroundImageIpad) {
		this.appBackgroundImageIpad = appBackgroundImageIpad;
	}




	/**
	 * Defaults to "000000", the same as the navigation bar color.
	 */
	public String getBackgroundColor() {
		return (backgroundColor == null)?"000000":backgroundColor;
	}




	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}




	public String getNavigationBarColor() {
		return (navigationBarColor == null)?"000000":navigationBarColor;
	}




	public void setNavigationBarColor(String navigationBarColor) {
		this.navigationBarColor = navigationBarColor;
	}




	/**
	 * The three font-name getters for title, description and date return null when unset. Only
	 * their sizes and colors have defaults.
	 */
	public String getTitleFont() {
		return titleFont;
	}




	public void setTitleFont(String titleFont) {
		this.titleFont = titleFont;
	}




	/**
	 * Font sizes for title, description and date all default to "12".
	 */
	public String getTitleFontSize() {
		return (titleFontSize == null)?"12":titleFontSize;
	}




	public void setTitleFontSize(String titleFontSize) {
		this.titleFontSize = titleFontSize;
	}




	public String getTitleFontColor() {
		return (titleFontColor == null)?"FFFFFF":titleFontColor;
	}




	public void setTitleFontColor(String titleFontColor) {
		this.titleFontColor = titleFontColor;
	}




	public String getDescriptionFont() {
		return descriptionFont;
	}




	public void setDescriptionFont(String descriptionFont) {
		this.descriptionFont = descriptionFont;
	}




	public String getDescriptionFontSize() {
		return (descriptionFontSize == null)?"12":descriptionFontSize;
	}




	public void setDescriptionFontSize(String descriptionFontSize) {
		this.descriptionFontSize = descriptionFontSize;
	}




	public String getDescriptionFontColor() {
		return (descriptionFontColor == null)?"FFFFFF":descriptionFontColor;
	}




	public void setDescriptionFontColor(String descriptionFontColor) {
		this.descriptionFontColor = descriptionFontColor;
	}




	public String getDateFont() {
		return dateFont;
	}




	public void setDateFont(String dateFont) {
		this.dateFont = dateFont;
	}




	public String getDateFontSize() {
		return (dateFontSize == null)?"12":dateFontSize;
	}




	public void setDateFontSize(String dateFontSize) {
		this.dateFontSize = dateFontSize;
	}




	public String getDateFontColor() {
		return (dateFontColor == null)?"FFFFFF":dateFontColor;
	}




	public void setDateFontColor(String dateFontColor) {
		this.dateFontColor = dateFontColor;
	}




	public String getLinkFontColor() {
		return (linkFontColor == null)?"FFFFFF":linkFontColor;
	}




	public void setLinkFontColor(String linkFontColor) {
		this.linkFontColor = linkFontColor;
	}




	/**
	 * Odd and even row colors both default to "FFFFFF", so with neither set, alternating rows read
	 * the same.
	 */
	public String getRowEvenColor() {
		return (rowEvenColor == null)?"FFFFFF":rowEvenColor;
	}




	public void setRowEvenColor(String rowEvenColor) {
		this.rowEvenColor = rowEvenColor;
	}




	public String getMenuRowEvenColor() {
		return (menuRowEvenColor == null)?"FFFFFF":menuRowEvenColor;
	}




	public void setMenuRowEvenColor(String menuRowEvenColor) {
		this.menuRowEvenColor = menuRowEvenColor;
	}




	public String getRowOddColor() {
		return (rowOddColor == null)?"FFFFFF":rowOddColor;
	}




	public void setRowOddColor(String rowOddColor) {
		this.rowOddColor = rowOddColor;
	}




	public String getMenuRowOddColor() {
		return (menuRowOddColor == null)?"FFFFFF":menuRowOddColor;
	}




	public void setMenuRowOddColor(String menuRowOddColor) {
		this.menuRowOddColor = menuRowOddColor;
	}




	/**
	 * Defaults to "0", written without decimals, unlike the "1.00" and "0.00" opacity defaults
	 * elsewhere.
	 */
	public String getRowOpacity() {
		return (rowOpacity == null)?"0":rowOpacity;
	}




	public void setRowOpacity(String rowOpacity) {
		this.rowOpacity = rowOpacity;
	}




	public String getMenuRowOpacity() {
		return (menuRowOpacity == null)?"0":menuRowOpacity;
	}




	public void setMenuRowOpacity(String menuRowOpacity) {
		this.menuRowOpacity = menuRowOpacity;
	}




	/**
	 * Defaults to "FFFFFF", while borderOpacity defaults to "0".
	 */
	public String getBorderColor() {
		return (borderColor == null)?"FFFFFF":borderColor;
	}




	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}




	public String getBorderOpacity() {
		return (borderOpacity == null)?"0":borderOpacity;
	}




	public void setBorderOpacity(String borderOpacity) {
		this.borderOpacity = borderOpacity;
	}




	public String getMenuRowBorderColor() {
		return (menuRowBorderColor == null)?"FFFFFF":menuRowBorderColor;
	}




	public void setMenuRowBorderColor(String menuRowBorderColor) {
		this.menuRowBorderColor = menuRowBorderColor;
	}




	public String getMenuRowBorderOpacity() {
		return (menuRowBorderOpacity == null)?"0":menuRowBorderOpacity;
	}




	public void setMenuRowBorderOpacity(String menuRowBorderOpacity) {
		this.menuRowBorderOpacity = menuRowBorderOpacity;
	}




	/**
	 * No default; returned as stored.
	 */
	public String getAppName() {
		return appName;
	}




	public void setAppName(String appName) {
		this.appName = appName;
	}




	/**
	 * Returned exactly as stored, possibly null.
	 */
	public String getToken() {
		return token;
	}




	public void setToken(String token) {
		this.token = token;
	}
	 




	/**
	 * No default, unlike the other fields declared alongside it, which read as "" or "0".
	 */
	public String getAppSocialURL() {
		return appSocialURL;
	}




	public void setAppSocialURL(String appSocialURL) {
		this.appSocialURL = appSocialURL;
	}




	/**
	 * An unset ID reads as "-1". For example, a new instance with no call to setAppID returns "-1"
	 * here, not null.
	 */
	public String getAppID() {
		return (appID == null)?"-1":appID;
	}




	public void setAppID(String appID) {
		this.appID = appID;
	}




	/**
	 * Returned as stored with no default, possibly null.
	 */
	public String getLastUpdate() {
		return lastUpdate;
	}




	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}




	/**
	 * No default; may be null.
	 */
	public String getIcon() {
		return icon;
	}




	public void setIcon(String icon) {
		this.icon = icon;
	}




	/**
	 * Reads as "" when unset; getBackground2 relies on this as its own fallback.
	 */
	public String getBackground() {
		return (background == null)?"":background;
	}




	public void setBackground(String background) {
		this.background = background;
	}

	/**
	 * Falls back through getBackground. With background "a.png" and background2 null, this returns
	 * "a.png"; with both null it returns "". A stored "" in background2 is returned as "", not
	 * replaced.
	 */
	public String getBackground2() {
		return (background2 == null)?getBackground():background2;
	}




	public void setBackground2(String background2) {
		this.background2 = background2;
	}




	/**
	 * Reads as "" when unset; getMenuBackground2 uses this as its fallback.
	 */
	public String getMenuBackground() {
		return (menuBackground == null)?"":menuBackground;
	}




	public void setMenuBackground(String menuBackground) {
		this.menuBackground = menuBackground;
	}




	/**
	 * Works like getBackground2. With menuBackground2 null it returns getMenuBackground(), which
	 * is "" when menuBackground is also null.
	 */
	public String getMenuBackground2() {
		return (menuBackground2 == null)?getMenuBackground():menuBackground2;
	}




	/**
	 * Storing null here makes the getter follow menuBackground again instead of returning a value
	 * of its own.
	 */
	public void setMenuBackground2(String menuBackground2) {
		this.menuBackground2 = menuBackground2;
	}
	
	
}
