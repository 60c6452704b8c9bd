/*
 * Holds the settings of one app section as public String fields, with a getter and a setter for
 * most fields, and implements Serializable so an instance can be written through Java
 * serialization. Every value is text, including heights, widths, counts and 0/1 style flags, so
 * callers parse numbers themselves. Many getters replace a null field with a fixed default such as
 * "0", "", "30", "70", "-1", "1" or "index.html", while others return the field unchanged, null
 * included. Because the fields are public, reading one directly skips that default, so code that
 * wants the fallback must go through the getter.
 */
package com.rallalia.mobappcreator;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JSONSections implements Serializable {

	/**
	 * Java serialization compares this value with the one stored in a serialized stream; changing
	 * it makes instances serialized before the change fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -7882238411962286567L;	

	/**
	 * The MELI_ getters further down apply no default, so an unset value comes back as null.
	 */
	public String MELI_siteID; //Meli variables submitted
    public String MELI_siteName;
    public String MELI_catDeep;
    public String MELI_lastUpdate;    
    public String MELI_nickname;
    
    /**
     * Read through getHideNavBar, which yields "0" when this is null.
     */
    public String hideNavBar; //Hide navigation bar (Web App)
    
    public String type;
    public String name;
    public String id;
    
    public String backgroundImage;

    public String footerHeight;
    public String footerImage;
    public String footerLink;
    public String footerWebbrowserTitle;
    public String headerHeight;
    public String headerLink;
    public String headerWebbrowserTitle;
    
    /**
     * Gson reads and writes this field under the JSON key "icon@2x", which cannot be a Java
     * identifier; renaming the field is harmless, but the annotation value must stay equal to the
     * key. getBigIcon returns null when the key is absent, whereas getIcon falls back to "".
     */
    @SerializedName("icon@2x")
    public String bigIcon; //icon@2x
    public String icon;
    public String htmlBody; //Html file
    public String URL; //Web address
    
    public String footer;
    public String header;
    public String subtype;
    public String sectionID;
    
    
    //Category section
    public String categoryStyle;
    /**
     * These two have plain getters that return null when unset, while the matching height fields
     * default to "0".
     */
    public String categoryFooter;
    public String categoryHeader;
    public String categoryFooterHeight;
    public String categoryHeaderHeight;
	//The height of each cell (-1 for default)
    public String categoryCellRowHeight;
    //Background
    public String categoryBackground;
    //Listed information
    public String showCellImage;
	public String showExtraInfo;
	public String highlightItems;
	//Webbrowser section for header and footer
	public String categoryFooterLink;
	public String categoryFooterWebbrowserTitle;
	public String categoryHeaderLink;
	public String categoryHeaderWebbrowserTitle;
	
	/**
	 * getShowCategoryPage and getWaitingMessage apply no default, so both can return null.
	 */
	public String showCategoryPage;
	
	public String waitingMessage;
    
    public String showPageControl;
    
    //Open details automatically ("1" by default)
    public String disableOpenDetailsAutomatically;
    
  //If it is registration in server or not
  	public String disableSignup;
    
                        //Table
        public String maxRows;
        /**
         * Defaults applied by the getters when null: maxRows "30", fixedRowHeight "30",
         * fixedColumnWidth "70", tableImage "".
         */
        public String fixedRowHeight;
        public String fixedColumnWidth;
        public String tableImage;
        //Listed information
        public String hideItemAddress;
		public String hideItemDate;
		public String hideViewAll;
		public String hideShare;
        //The menu button background
        public String menuBtnBackground;
        /**
         * twitter_search has no default, but tweets_count reads as "0" when unset.
         */
        public String twitter_search;
        public String tweets_count;
        
        public String scalesPageToFit;
        
        public String navigationBarColor;
	    
        //Added to webapp, player audio/video
        public String playerControlDisabled;
        public String playerStreamingDescription;
        public String playerCover;
        
        public String watermarkImage;
        
        //Use external url file feed or only file feed
        public String useURLFeed;
        /**
         * getUseURLFeed yields "0" when null, but getUrlExternalFeed returns this field as is,
         * null included.
         */
        public String urlExternalFeed;
        
        //Website zip file
        public String websiteZipFile;
        public String websiteZipFileName;
        public String jsVariables;
        
        /**
         * getBillingURL and getInitialURL both fall back to "index.html", so when neither is set
         * they resolve to the same page.
         */
        public String billingURL;
        public String initialURL;
        public String startup_hash;
        public String termsBody;
        public String termsTitle;
        public String termsButton;
        
        
	public String getHideNavBar() {
		// Only null triggers the default; an empty string set through a setter or parsed from
		// input is returned unchanged, and the same holds for every null-check getter in the class
		// except getMailBody.
		return hideNavBar == null ? "0":  hideNavBar;
	}

	public void setHideNavBar(String hideNavBar) {
		this.hideNavBar = hideNavBar;
	}

	public String getPlayerControlDisabled() {
		return playerControlDisabled == null ? "0":  playerControlDisabled;
	}

	public void setPlayerControlDisabled(String playerControlDisabled) {
		this.playerControlDisabled = playerControlDisabled;
	}

	public String getCategoryStyle() {
		return categoryStyle == null ? "0":  categoryStyle;
	}

	public void setCategoryStyle(String categoryStyle) {
		this.categoryStyle = categoryStyle;
	}

	/**
	 * A stored value such as "abc" is passed back unchanged; no parsing or range check happens
	 * here, so a non-numeric or negative height reaches the caller as text.
	 */
	public String getCategoryCellRowHeight() {
		return categoryCellRowHeight == null ? "-1":  categoryCellRowHeight;
	}

	public void setCategoryCellRowHeight(String categoryCellRowHeight) {
		this.categoryCellRowHeight = categoryCellRowHeight;
	}

	/**
	 * Returns "" rather than null, so callers can call string methods on the result without a null
	 * check.
	 */
	public String getMenuBtnBackground() {
		return menuBtnBackground == null ? "":  menuBtnBackground;
	}

	public void setMenuBtnBackground(String menuBtnBackground) {
		this.menuBtnBackground = menuBtnBackground;
	}

	            
	            public String getHideShare() {
		return hideShare == null ? "0":  hideShare;
	}

	public void setHideShare(String hideShare) {
		this.hideShare = hideShare;
	}

	public String getHideViewAll() {
		return hideViewAll == null ? "0":  hideViewAll;
		
	}

	public void setHideViewAll(String hideViewAll) {
		this.hideViewAll = hideViewAll;
	}

	            public String getHideItemDate() {
		return hideItemDate == null ? "0":  hideItemDate;
	}

	public void setHideItemDate(String hideItemDate) {
		this.hideItemDate = hideItemDate;
	}

	public String getHideItemAddress() {
		return hideItemAddress == null ? "0":  hideItemAddress;
	}

	public void setHideItemAddress(String hideItemAddress) {
		this.hideItemAddress = hideItemAddress;
	}

	            /**
	             * The defaults "70" here and "30" for fixedRowHeight are strings, so a caller
	             * computing with them must parse, e.g. Integer.parseInt("70") gives 70.
	             */
	            public String getFixedColumnWidth() {
		return fixedColumnWidth == null ? "70":  fixedColumnWidth;
	}

		public void setFixedColumnWidth(String fixedColumnWidth) {
		this.fixedColumnWidth = fixedColumnWidth;
	}

		public String getFixedRowHeight() {
		return fixedRowHeight == null ? "30":  fixedRowHeight;
	}

	public void setFixedRowHeight(String fixedRowHeight) {
		this.fixedRowHeight = fixedRowHeight;
	}

		public String getTableImage() {
		return tableImage == null ? "":  tableImage;
	}

	public void setTableImage(String tableImage) {
		this.tableImage = tableImage;
	}

	public void setMaxRows(String maxRows) {
		this.maxRows = maxRows;
	}

	/**
	 * Same "30" default as getFixedRowHeight; the two fields are independent, so setting one does
	 * not change what the other returns.
	 */
	public String getMaxRows() {
		return maxRows == null ? "30":  maxRows;
	}

	public void setDisableSignup(String disableSignup) {
		this.disableSignup = disableSignup;
	}

	public String getDisableSignup() {
		return disableSignup == null ? "0":  disableSignup;
	}

	/**
	 * Passing null here makes getDisableOpenDetailsAutomatically report "1" again; it is the only
	 * getter in the class whose fallback is "1".
	 */
	public void setDisableOpenDetailsAutomatically(
			String disableOpenDetailsAutomatically) {
		this.disableOpenDetailsAutomatically = disableOpenDetailsAutomatically;
	}

	public String getDisableOpenDetailsAutomatically() {
		return disableOpenDetailsAutomatically == null ? "1":disableOpenDetailsAutomatically;
	}

	    public void setShowPageControl(String showPageControl) {
		this.showPageControl = showPageControl;
	}

	public String getShowPageControl() {
		return showPageControl == null ? "0" : showPageControl;
	}

			public String getHighlightItems() {
		return highlightItems == null ? "0":  highlightItems;
	}

	public void setHighlightItems(String highlightItems) {
		this.highlightItems = highlightItems;
	}

                        //Web
                        public String backgroundTransparent;
                        //The background color
                        public String background;
                                                
                                /**
                                 * smsTo, smsText, mailTo and mailSubject read as "" when null;
                                 * mailBody and phone use other fallbacks, described at their
                                 * getters.
                                 */
                                public String smsTo;
                                public String smsText;
                                
                                public String mailTo;
                                public String mailSubject;
                                public String mailBody;
                                public String phone;
        
	/**
	 * The empty-string fallback here and in the player getters below lets callers test for an
	 * unset value with isEmpty() rather than a null check.
	 */
	public String getWatermarkImage() {
		return watermarkImage == null ? "":  watermarkImage;
	}

	public void setWatermarkImage(String watermarkImage) {
		this.watermarkImage = watermarkImage;
	}

	public String getPlayerCover() {
		return playerCover == null ? "":  playerCover;
	}

	public void setPlayerCover(String playerCover) {
		this.playerCover = playerCover;
	}

	public String getPlayerStreamingDescription() {
		return playerStreamingDescription == null ? "":  playerStreamingDescription;
	}

	public void setPlayerStreamingDescription(String playerStreamingDescription) {
		this.playerStreamingDescription = playerStreamingDescription;
	}

	public String getTermsButton() {
		return termsButton == null ? "":  termsButton;
	}

	public void setTermsButton(String termsButton) {
		this.termsButton = termsButton;
	}

	public String getTermsTitle() {
		return termsTitle == null ? "":  termsTitle;
	}

	public void setTermsTitle(String termsTitle) {
		this.termsTitle = termsTitle;
	}

	public String getTermsBody() {
		return termsBody == null ? "":  termsBody;
	}

	public void setTermsBody(String termsBody) {
		this.termsBody = termsBody;
	}

	/**
	 * Returns "" when unset; the value is handed back exactly as stored, with no checking or
	 * transformation here.
	 */
	public String getStartup_hash() {
		return startup_hash == null ? "":  startup_hash;
	}

	public void setStartup_hash(String startup_hash) {
		this.startup_hash = startup_hash;
	}

	public String getNavigationBarColor() {
		return navigationBarColor == null ? "":  navigationBarColor;
	}

	public void setNavigationBarColor(String navigationBarColor) {
		this.navigationBarColor = navigationBarColor;
	}

	public String getBillingURL() {
		return billingURL == null ? "index.html" :  billingURL;
	}

	public void setBillingURL(String billingURL) {
		this.billingURL = billingURL;
	}

	/**
	 * For example, a section whose JSON omits initialURL yields "index.html" here, while one with
	 * initialURL "start.html" yields "start.html".
	 */
	public String getInitialURL() {
		return initialURL == null ? "index.html" :  initialURL;
	}

	public void setInitialURL(String initialURL) {
		this.initialURL = initialURL;
	}

	//Website zip file
	public String getWebsiteZipFile() {
		// websiteZipFile, websiteZipFileName and jsVariables each fall back to "", so a missing
		// archive is seen as an empty name rather than null.
		return websiteZipFile == null ? "":  websiteZipFile;
	}

	public void setWebsiteZipFile(String websiteZipFile) {
		this.websiteZipFile = websiteZipFile;
	}

	public String getWebsiteZipFileName() {
		return websiteZipFileName == null ? "":  websiteZipFileName;
	}

	public void setWebsiteZipFileName(String websiteZipFileName) {
		this.websiteZipFileName = websiteZipFileName;
	}
	
	public String getJsVariables() {
		return jsVariables == null ? "":  jsVariables;
	}

	public void setJsVariables(String jsVariables) {
		this.jsVariables = jsVariables;
	}
	
	
	/**
	 * MELI
	 */

	public String getMELI_nickname() {
		// No default is applied to any MELI_ value, so unlike most getters in the class these may
		// return null.
		return this.MELI_nickname;
	}

	public void setMELI_nickname(String MELI_nickname) {
		this.MELI_nickname = MELI_nickname;
	}

	public String getMELI_siteID() {
		return this.MELI_siteID;
	}

	public void setMELI_siteID(String MELI_siteID) {
		this.MELI_siteID = MELI_siteID;
	}

	public String getMELI_siteName() {
		return this.MELI_siteName;
	}

	public void setMELI_siteName(String MELI_siteName) {
		this.MELI_siteName = MELI_siteName;
	}

	public String getMELI_catDeep() {
		return this.MELI_catDeep;
	}

	public void setMELI_catDeep(String MELI_catDeep) {
		this.MELI_catDeep = MELI_catDeep;
	}

	public String getMELI_lastUpdate() {
		return this.MELI_lastUpdate;
	}

	public void setMELI_lastUpdate(String MELI_lastUpdate) {
		this.MELI_lastUpdate = MELI_lastUpdate;
	}
	
	public String getSmsTo() {
		return smsTo == null ? "":  smsTo;
	}
	
	public void setSmsTo(String smsTo) {
		this.smsTo = smsTo;
	}
	
	public String getSmsText() {
		return smsText == null ? "":  smsText;
	}
	
	public void setSmsText(String smsText) {
		this.smsText = smsText;
	}
	
	public String getMailTo() {
		return mailTo == null ? "":  mailTo;
	}
	
	public void setMailTo(String mailTo) {
		this.mailTo = mailTo;
	}
	
	public String getMailSubject() {
		return mailSubject == null ? "":  mailSubject;
	}
	
	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}
	
	/**
	 * 
	 * @return mailBody, or "Mensaje" when it is null or empty
	 */
	public String getMailBody() {
		// The only getter that treats "" like null: mailBody "" gives "Mensaje", whereas
		// getMailSubject with mailSubject "" gives "".
		return mailBody == null || mailBody.equals("") ? "Mensaje":  mailBody;
	}
	
	public void setMailBody(String mailBody) {
		this.mailBody = mailBody;
	}
	
	/**
	 * 
	 * @return phone, or "911" when it is null
	 */
	public String getPhone() {
		// An empty phone string is not replaced, so "" comes back as "" rather than "911".
		return phone == null ? "911":  phone;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getScalesPageToFit() {
		return scalesPageToFit == null ? "0" : scalesPageToFit;
	}

	public void setScalesPageToFit(String scalesPageToFit) {
		this.scalesPageToFit = scalesPageToFit;
	}

	/**
	 * No default here or in getBackground and getBackgroundImage, so all three can return null.
	 */
	public String getBackgroundTransparent() {
		return backgroundTransparent;
		
	}

	public void setBackgroundTransparent(String backgroundTransparent) {
		this.backgroundTransparent = backgroundTransparent;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	/**
	 * The field is declared further down; Java lets a method read a field declared later in the
	 * class, so that order has no effect.
	 */
	public String getShowFeedbackButton() {
		return showFeedbackButton == null ? "0" : showFeedbackButton;
	}

	public void setShowFeedbackButton(String showFeedbackButton) {
		this.showFeedbackButton = showFeedbackButton;
	}

	public String getShowReviewButton() {
		return showReviewButton == null ? "0" : showReviewButton;
	}

	public void setShowReviewButton(String showReviewButton) {
		this.showReviewButton = showReviewButton;
	}

	/**
	 * Returns null when unset. The setter's parameter is spelled uRL, so its assignment reaches
	 * the field without needing this.
	 */
	public String getURL() {
		return URL;
	}

	public void setURL(String uRL) {
		URL = uRL;
	}

	public String getHtmlBody() {
		return htmlBody == null ? "":  htmlBody;
	}

	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}
	
	/**
	 * Both fields are reached through getters that return "0" when null.
	 */
	public String showFeedbackButton;
	public String showReviewButton;

	/**
	 * sectionID, id, name, type and subtype have plain getters with no default, so each can return
	 * null.
	 */
	public String getSectionID() {
		return sectionID;
	}

	public void setSectionID(String sectionID) {
		this.sectionID = sectionID;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	/**
	 * Falls back to "", while getBigIcon for the field mapped to "icon@2x" does not.
	 */
	public String getIcon() {
		return icon == null ? "":  icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getShowCellImage() {
		return showCellImage == null ? "0" : showCellImage;
	}

	public void setShowCellImage(String showCellImage) {
		this.showCellImage = showCellImage;
	}

	public String getShowExtraInfo() {
		return showExtraInfo == null ? "0" : showExtraInfo;
	}

	public void setShowExtraInfo(String showExtraInfo) {
		this.showExtraInfo = showExtraInfo;
	}

	public String getWaitingMessage() {
		return waitingMessage;
	}

	public void setWaitingMessage(String waitingMessage) {
		this.waitingMessage = waitingMessage;
	}

	/**
	 * Header and footer heights, plain and category alike, read as "0" when null, while their link
	 * and browser-title getters return null when unset.
	 */
	public String getHeaderHeight() {
		return headerHeight == null ? "0" : headerHeight;
	}

	public void setHeaderHeight(String headerHeight) {
		this.headerHeight = headerHeight;
	}

	public String getHeaderLink() {
		return headerLink;
	}

	public void setHeaderLink(String headerLink) {
		this.headerLink = headerLink;
	}

	public String getHeaderWebbrowserTitle() {
		return headerWebbrowserTitle;
	}

	public void setHeaderWebbrowserTitle(String headerWebbrowserTitle) {
		this.headerWebbrowserTitle = headerWebbrowserTitle;
	}

	public String getFooterImage() {
		return footerImage;
	}

	public void setFooterImage(String footerImage) {
		this.footerImage = footerImage;
	}

	public String getFooterHeight() {
		return footerHeight == null ? "0" : footerHeight;
	}

	public void setFooterHeight(String footerHeight) {
		this.footerHeight = footerHeight;
	}

	public String getFooterLink() {
		return footerLink;
	}

	public void setFooterLink(String footerLink) {
		this.footerLink = footerLink;
	}

	public String getFooterWebbrowserTitle() {
		return footerWebbrowserTitle;
	}

	public void setFooterWebbrowserTitle(String footerWebbrowserTitle) {
		this.footerWebbrowserTitle = footerWebbrowserTitle;
	}

	public String getShowCategoryPage() {
		return showCategoryPage;
	}

	public void setShowCategoryPage(String showCategoryPage) {
		this.showCategoryPage = showCategoryPage;
	}

	public String getCategoryHeaderHeight() {
		return categoryHeaderHeight == null ? "0" : categoryHeaderHeight;
	}

	public void setCategoryHeaderHeight(String categoryHeaderHeight) {
		this.categoryHeaderHeight = categoryHeaderHeight;
	}

	public String getCategoryHeaderLink() {
		return categoryHeaderLink;
	}

	public void setCategoryHeaderLink(String categoryHeaderLink) {
		this.categoryHeaderLink = categoryHeaderLink;
	}

	public String getCategoryHeaderWebbrowserTitle() {
		return categoryHeaderWebbrowserTitle;
	}

	public void setCategoryHeaderWebbrowserTitle(
			String categoryHeaderWebbrowserTitle) {
		this.categoryHeaderWebbrowserTitle = categoryHeaderWebbrowserTitle;
	}

	public String getCategoryFooter() {
		return categoryFooter;
	}

	public void setCategoryFooter(String categoryFooter) {
		this.categoryFooter = categoryFooter;
	}

	public String getCategoryHeader() {
		return categoryHeader;
	}

	public void setCategoryHeader(String categoryHeader) {
		this.categoryHeader = categoryHeader;
	}

	public String getCategoryFooterHeight() {
		return categoryFooterHeight == null ? "0" : categoryFooterHeight;
	}

	public void setCategoryFooterHeight(String categoryFooterHeight) {
		this.categoryFooterHeight = categoryFooterHeight;
	}

	public String getCategoryFooterLink() {
		return categoryFooterLink;
	}

	public void setCategoryFooterLink(String categoryFooterLink) {
		this.categoryFooterLink = categoryFooterLink;
	}

	public String getCategoryFooterWebbrowserTitle() {
		return categoryFooterWebbrowserTitle;
	}

	public void setCategoryFooterWebbrowserTitle(
			String categoryFooterWebbrowserTitle) {
		this.categoryFooterWebbrowserTitle = categoryFooterWebbrowserTitle;
	}

	public void setCategoryBackground(String categoryBackground) {
		this.categoryBackground = categoryBackground;
	}
	
	/**
	 * Falls back to "", matching getMenuBtnBackground, unlike getBackground, which can return
	 * null.
	 */
	public String getCategoryBackground() {
		return categoryBackground == null ? "" : categoryBackground;
	}
	
	public String getUseURLFeed() {
		return useURLFeed == null ? "0" : useURLFeed;
	}
	public void setUseURLFeed(String useURLFeed) {
		this.useURLFeed = useURLFeed;
	}
	/**
	 * Can return null even when getUseURLFeed reports a value, since the two fields are set
	 * independently.
	 */
	public String getUrlExternalFeed() {
		return urlExternalFeed;
	}
	public void setUrlExternalFeed(String urlExternalFeed) {
		this.urlExternalFeed = urlExternalFeed;
	}

	public String getBigIcon() {
		return bigIcon;
	}

	public void setBigIcon(String bigIcon) {
		this.bigIcon = bigIcon;
	}

	/**
	 * header and footer have no defaults, so both getters can return null.
	 */
	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	/**
	 * Yields "0" when unset; the count stays text, so Integer.parseInt(getTweets_count()) gives 0
	 * for a missing value.
	 */
	public String getTweets_count() {
		return tweets_count == null ? "0" : tweets_count;
	}

	public void setTweets_count(String tweets_count) {
		this.tweets_count = tweets_count;
	}

	/**
	 * Returns null when unset, unlike the tweets_count getter above.
	 */
	public String getTwitter_search() {
		return twitter_search;
	}

	public void setTwitter_search(String twitter_search) {
		this.twitter_search = twitter_search;
	}
	
}
