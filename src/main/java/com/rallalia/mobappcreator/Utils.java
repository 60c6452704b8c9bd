package com.rallalia.mobappcreator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.Xml;

import com.rallalia.mobappcreator.HelperClasses.Unpacker;
import com.rallalia.mobappcreator.HelperClasses.WebService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.developerworks.android.Message;
import org.xmlpull.v1.XmlPullParser;

public class Utils {

	// Private storage (getDir) of the downloaded app files and of the plugin packages
	public static final String STORE_DIR = "mobappcreator_store";
	// Plugin package of a section: STORE_DIR/<sectionID>_pluginvc/ (read by PluginVCActivity)
	public static final String PLUGIN_DIR_SUFFIX = "_pluginvc";
	// Name a new config's files get until renameDownloadedFiles puts them in place
	private static final String TMP_PREFIX = "tmp_";

	// loadBackgroundFromFile position of the login screen
	public static final int LOGIN_POS = 1000;

	// Design screen the config sizes refer to, in points (@1x); pixel values of @2x images are twice that
	private static final int BASE_WIDTH = 320;
	private static final int BASE_HEIGHT = 480;
	private static final int BASE_HEIGHT_BIG = 568;
	// Render width, in points, of icons (kind 0)
	private static final int ICON_WIDTH = 60;
	// Render width that asks for the image in its original size
	private static final int ORIGINAL_WIDTH = 5000;

	public static MainConfig getAppConfig(Context ctx) {
		// The application object must be MainConfig.
		MainConfig appState = (MainConfig) ctx.getApplicationContext();
		if (appState.getWs() == null) {
			// The process was started again: take back the last accepted config
			String appConfig = ctx.getSharedPreferences(STORE_DIR,
					Context.MODE_PRIVATE).getString("appConfig", "");
			// Any failure leaves ws null; callers then see no config.
			if (!appConfig.equals("")) {
				try {
					WSResponse ws = new Gson().fromJson(appConfig, WSResponse.class);
					// Gson fills fields directly, so the list is passed through setSections once.
					ws.setSections(ws.getSections());
					appState.setWs(ws);
				} catch (Exception e) {
				}
			}
		}
		return appState;
	}

	/*
	 * Images
	 */

	// Image-server URL of a config image. kind: 0 icon, 1 image; sectionPos: owning section, -1 for the app
	public static String makeImageURL(MainConfig appState, String name, int kind, int sectionPos) {
		// Icons use 60 points scaled to the display. Example: 60*640/320 = 120 px on a 640 px wide
		// display; images use the full display width.
		int width = (kind == 0) ? getRelativeWidth(appState, ICON_WIDTH, 1) : appState.getDisplayWidth();
		return makeImageURL(appState, name, kind, sectionPos, width);
	}

	// width: render width in px; 5000 or more asks for the original size
	public static String makeImageURL(MainConfig appState, String name, int kind, int sectionPos, int width) {
		return getImageURL(appState.getWs().getConfig(), name, width);
	}

	private static String getImageURL(JSONConfig config, String name, int width) {
		// Example: <imageRender>w120/<userID>/<appID>/<name>.
		return config.getImageRender() + "w" + width + "/" + config.getUserID() + "/" + config.getAppID() + "/" + name;
	}

	// Local file of an image: its name, the last part of the image URL (a plain name works too)
	private static String getFileName(String url) {
		// With no "/", lastIndexOf gives -1 and the whole string is kept.
		return url.substring(url.lastIndexOf("/") + 1);
	}

	// An image downloaded with the config (see downloadAppFiles); no network here
	public static Drawable loadDrawableFromFile(Context ctx, MainConfig appState, String url) {
		// Only the last URL segment is used, so the width in the URL does not matter. A missing or
		// unreadable file gives a null bitmap and so an empty drawable.
		File file = new File(ctx.getDir(STORE_DIR, Context.MODE_PRIVATE), getFileName(url));
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		return new BitmapDrawable(ctx.getResources(), bitmap);
	}

	public static Drawable loadImageFromFile(Context ctx, MainConfig appState, String url) {
		return loadDrawableFromFile(ctx, appState, url);
	}

	// pos: section position, -1 for the menu, LOGIN_POS for the login screen
	public static Drawable loadBackgroundFromFile(Context ctx, MainConfig appState, int pos) {
		return loadBackgroundFromFile(ctx, appState, pos, 0);
	}

	// variant 1: the category screens, which use the section's category background
	public static Drawable loadBackgroundFromFile(Context ctx, MainConfig appState, int pos, int variant) {
		WSResponse ws = appState.getWs();
		JSONConfig config = ws.getConfig();
		String name;
		if (pos == -1) {
			name = getMenuBackgroundName(appState, config);
		} else {
			// LOGIN_POS is checked first because it is not an index into sections.
			JSONSections section = (pos == LOGIN_POS) ? ws.getLoginVCSection() : ws.getSections().get(pos);
			name = getSectionBackgroundName(appState, config, section, variant);
		}
		if (name == null || name.equals("")) {
			return null;
		}
		return loadDrawableFromFile(ctx, appState, makeImageURL(appState, name, 1, pos));
	}

	private static String getMenuBackgroundName(MainConfig appState, JSONConfig config) {
		return appState.getIsBigScreen() ? config.getMenuBackground2() : config.getMenuBackground();
	}

	private static String getAppBackgroundName(MainConfig appState, JSONConfig config) {
		return appState.getIsBigScreen() ? config.getBackground2() : config.getBackground();
	}

	private static String getSectionBackgroundName(MainConfig appState, JSONConfig config,
			JSONSections section, int variant) {
		if (section != null) {
			// Order: the category background (variant 1 only), then the section image, then the
			// app background for this screen size. getCategoryBackground must not be null.
			if (variant == 1 && !section.getCategoryBackground().equals("")) {
				return section.getCategoryBackground();
			}
			if (section.getBackgroundImage() != null && !section.getBackgroundImage().equals("")) {
				return section.getBackgroundImage();
			}
		}
		return getAppBackgroundName(appState, config);
	}

	/*
	 * Files of a new config
	 */

	// Downloads every file the config names under a temporary name; true if all arrived
	public static boolean downloadAppFiles(Context ctx, MainConfig appState, WSResponse ws) {
		boolean success = true;
		File store = ctx.getDir(STORE_DIR, Context.MODE_PRIVATE);
		// Every file is tried even after one fails; any failure makes the result false.
		for (Map.Entry<String, String> file : getAppFiles(appState, ws).entrySet()) {
			if (!downloadFile(file.getValue(), new File(store, TMP_PREFIX + file.getKey()))) {
				success = false;
			}
		}
		for (Map.Entry<String, String> pack : getPluginPackages(ws).entrySet()) {
			File dir = new File(store, TMP_PREFIX + pack.getKey() + PLUGIN_DIR_SUFFIX);
			// Clears a temp directory left by an earlier attempt so the new package does not mix
			// with old files.
			deleteRecursive(dir);
			dir.mkdirs();
			if (!downloadPackage(pack.getValue(), dir)) {
				success = false;
			}
		}
		return success;
	}

	// Puts the files of downloadAppFiles in place of the old ones; true if all were there
	public static boolean renameDownloadedFiles(Context ctx, MainConfig appState, WSResponse ws) {
		boolean success = true;
		File store = ctx.getDir(STORE_DIR, Context.MODE_PRIVATE);
		for (String name : getAppFiles(appState, ws).keySet()) {
			File tmp = new File(store, TMP_PREFIX + name);
			File file = new File(store, name);
			// A missing temp file keeps the old file and makes the result false.
			if (!tmp.exists()) {
				success = false;
				continue;
			}
			// Deleted first because File.renameTo onto an existing file depends on the platform.
			file.delete();
			if (!tmp.renameTo(file)) {
				success = false;
			}
		}
		for (String sectionID : getPluginPackages(ws).keySet()) {
			File tmp = new File(store, TMP_PREFIX + sectionID + PLUGIN_DIR_SUFFIX);
			File dir = new File(store, sectionID + PLUGIN_DIR_SUFFIX);
			if (!tmp.exists()) {
				success = false;
				continue;
			}
			// The old package directory must be gone before the rename.
			deleteRecursive(dir);
			if (!tmp.renameTo(dir)) {
				success = false;
			}
		}
		if (ws.getPhotocomposer() != null)
			ctx.getSharedPreferences(STORE_DIR, Context.MODE_PRIVATE).edit().putString("photocomposerJSON", ws.getPhotocomposer().toString()).commit();
		return success;
	}

	// Home, startup and off sections of a config (after setSections the home list holds them all; a file named twice is kept once)
	private static ArrayList<JSONSections> getAllSections(WSResponse ws) {
		ArrayList<JSONSections> all = new ArrayList<JSONSections>();
		if (ws.getSections() != null)
			all.addAll(ws.getSections());
		if (ws.getSections_startup() != null)
			all.addAll(ws.getSections_startup());
		if (ws.getSections_off() != null)
			all.addAll(ws.getSections_off());
		return all;
	}

	// file name -> URL of every image the app loads from file
	private static LinkedHashMap<String, String> getAppFiles(MainConfig appState, WSResponse ws) {
		// Keyed by local file name: a name given twice is downloaded once, from the last URL put,
		// in first-seen order.
		LinkedHashMap<String, String> files = new LinkedHashMap<String, String>();
		JSONConfig config = ws.getConfig();
		int iconWidth = getRelativeWidth(appState, ICON_WIDTH, 1);
		int imageWidth = appState.getDisplayWidth();
		addAppFile(files, config, config.getIcon(), iconWidth);
		addAppFile(files, config, config.getAppNavBarAndroidImage(), imageWidth);
		addAppFile(files, config, config.getMenuFooterImage(), ORIGINAL_WIDTH);
		addAppFile(files, config, getMenuBackgroundName(appState, config), imageWidth);
		addAppFile(files, config, getAppBackgroundName(appState, config), imageWidth);
		for (JSONSections section : getAllSections(ws)) {
			addAppFile(files, config, section.getIcon(), iconWidth);
			addAppFile(files, config, section.getBackgroundImage(), imageWidth);
			addAppFile(files, config, section.getCategoryBackground(), imageWidth);
			addAppFile(files, config, section.getWatermarkImage(), getRelativeWidth(appState, 40, 1));
		}
		if (ws.getPhotocomposer() != null)
			for (JsonElement item : ws.getPhotocomposer().getAsJsonArray("items"))
				addAppFile(files, config, item.getAsJsonObject().get("image").getAsString(), ORIGINAL_WIDTH);
		return files;
	}

	private static void addAppFile(LinkedHashMap<String, String> files, JSONConfig config, String name, int width) {
		if (name != null && !name.equals("")) {
			files.put(getFileName(name), getImageURL(config, name, width));
		}
	}

	// sectionID -> URL of the section's plugin package (a ZIP)
	private static LinkedHashMap<String, String> getPluginPackages(WSResponse ws) {
		LinkedHashMap<String, String> packs = new LinkedHashMap<String, String>();
		for (JSONSections section : getAllSections(ws)) {
			// getWebsiteZipFile must not be null; "" means no package.
			if (!section.getWebsiteZipFile().equals("")) {
				packs.put(section.getSectionID(), section.getWebsiteZipFile());
			}
		}
		return packs;
	}

	private static boolean downloadFile(String url, File dest) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(WebService.localUrl(url)).openConnection();
			// Only 2xx is accepted. Otherwise dest is never created.
			if (conn.getResponseCode() / 100 != 2) {
				return false;
			}
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			return true;
		} catch (IOException e) {
			// Removes a partly written file.
			dest.delete();
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static boolean downloadPackage(String url, File dir) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(WebService.localUrl(url)).openConnection();
			if (conn.getResponseCode() / 100 != 2) {
				return false;
			}
			InputStream in = conn.getInputStream();
			// Unpacker gets the directory path with a trailing "/".
			boolean unpacked = new Unpacker().unzipPack(dir.getAbsolutePath() + "/", in);
			in.close();
			return unpacked;
		} catch (IOException e) {
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static void deleteRecursive(File f) {
		// listFiles is null for a plain file or a missing path, so only delete runs; a missing
		// path changes nothing.
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		f.delete();
	}

	/*
	 * Menu
	 */

	// {name, icon name} of each menu section, in menu order
	public static ArrayList<String[]> getMenuItems(MainConfig appState) {
		ArrayList<String[]> items = new ArrayList<String[]>();
		// The first getMenuSectionsSize sections are the menu ones.
		for (int i = 0; i < appState.getWs().getMenuSectionsSize(); i++) {
			JSONSections section = appState.getWs().getSections().get(i);
			items.add(new String[]{section.getName(), section.getIcon()});
		}
		return items;
	}

	/*
	 * Sizes: design values scaled to this screen
	 */

	// value in pixels of a @2x design image
	public static int getRelativeWidth(MainConfig appState, int value) {
		return getRelativeWidth(appState, value, 2);
	}

	// scale 1: value in points; 2: in @2x pixels
	public static int getRelativeWidth(MainConfig appState, int value, int scale) {
		// The float keeps the fraction before rounding. Example: value 100 at scale 2 on a 1080 px
		// display gives 100*1080/640 = 168.75, rounded to 169.
		return Math.round((float) value * appState.getDisplayWidth() / (BASE_WIDTH * scale));
	}

	public static int getRelativeHeight(MainConfig appState, int value) {
		return getRelativeHeight(appState, value, 2);
	}

	public static int getRelativeHeight(MainConfig appState, int value, int scale) {
		int base = appState.getIsBigScreen() ? BASE_HEIGHT_BIG : BASE_HEIGHT;
		// Big screens use 568 as the base. Example: value 100 at scale 1 with height 1136 gives
		// 100*1136/568 = 200.
		return Math.round((float) value * appState.getDisplayHeight() / (base * scale));
	}

	public static int getRelativeXPosition(MainConfig appState, String x) {
		// A non-numeric x throws NumberFormatException.
		return getRelativeWidth(appState, Integer.parseInt(x), 1);
	}

	public static int getRelativeYPosition(MainConfig appState, String y) {
		return getRelativeHeight(appState, Integer.parseInt(y), 1);
	}

	public static int getStatusBarHeight(Context ctx) {
		int result = 0;
		// getIdentifier returns 0 when the resource does not exist, and the height stays 0.
		int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = ctx.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	// true if the device shows a soft navigation bar
	public static boolean hasNavBar(Context ctx) {
		Resources res = ctx.getResources();
		int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
		return resourceId > 0 && res.getBoolean(resourceId);
	}

	public static int getNavBarHeight(Context ctx) {
		int result = 0;
		int resourceId = ctx.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = ctx.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/*
	 * Text
	 */

	// "x minutes ago" for a time that many seconds back; longForm false gives the abbreviated form
	public static String getTimeAsString(Context ctx, int seconds, boolean longForm) {
		long now = System.currentTimeMillis();
		int flags = longForm ? 0 : DateUtils.FORMAT_ABBREV_RELATIVE;
		// 1000L keeps the product in long; seconds * 1000 in int overflows past about 24 days.
		// Minutes are the smallest unit shown.
		return DateUtils.getRelativeTimeSpanString(now - seconds * 1000L, now,
				DateUtils.MINUTE_IN_MILLIS, flags).toString();
	}

	// Hex md5 of the string; "" for null
	public static String md5(String s) {
		if (s == null) {
			return "";
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				// Two lowercase hex digits per byte, 32 characters in all.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		} catch (IOException e) {
			// An unsupported encoding is an IOException.
			return "";
		}
	}

	/*
	 * Feeds
	 */

	// Downloads and parses an RSS feed; an empty list when it cannot be read
	public static List<Message> loadFeed(String url) {
		ArrayList<Message> messages = new ArrayList<Message>();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(WebService.localUrl(url)).openConnection();
			InputStream in = conn.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			Message message = null;
			// Depth of the open <item>. Only its direct children (itemDepth + 1) are text fields;
			// deeper or unknown elements go to readItemMedia.
			int itemDepth = 0;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					// Elements outside an <item> are ignored.
					if (message == null) {
						if (name.equals("item")) {
							message = new Message();
							itemDepth = parser.getDepth();
						}
					} else if (parser.getDepth() != itemDepth + 1 || !readItemField(parser, name, message)) {
						readItemMedia(parser, name, message);
					}
				} else if (eventType == XmlPullParser.END_TAG && message != null
						&& parser.getDepth() == itemDepth && parser.getName().equals("item")) {
					messages.add(message);
					message = null;
				}
				eventType = parser.next();
			}
			in.close();
		} catch (Exception e) {
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return messages;
	}

	// Text fields (unprefixed direct children of <item>, and dc:date); false if the element is not one
	private static boolean readItemField(XmlPullParser parser, String name, Message message) throws Exception {
		// dc:date is matched by namespace before the prefix check, because it is prefixed.
		if (name.equals("date") && parser.getNamespace().startsWith("http://purl.org/dc/")) {
			message.setDate(parser.nextText());
			return true;
		}
		// Prefixed elements such as media:content go to readItemMedia.
		if (parser.getPrefix() != null) {
			return false;
		}
		if (name.equals("title")) {
			message.setTitle(parser.nextText().trim());
		} else if (name.equals("link")) {
			message.setLink(parser.nextText().trim());
		} else if (name.equals("description")) {
			message.setDescription(parser.nextText().trim());
		} else if (name.equals("pubDate")) {
			message.setDate(parser.nextText());
		} else if (name.equals("guid")) {
			message.setGuid(parser.nextText().trim());
		} else if (name.equals("media")) {
			message.setMedia(parser.nextText().trim());
		} else if (name.equals("lat")) {
			message.setLat(parser.nextText().trim());
		} else if (name.equals("lng")) {
			message.setLng(parser.nextText().trim());
		} else if (name.equals("address")) {
			message.setAddress(parser.nextText().trim());
		} else if (name.equals("distance")) {
			message.setDistance(parser.nextText().trim());
		} else if (name.equals("extras")) {
			message.setExtras(parser.nextText().trim());
		} else {
			return false;
		}
		return true;
	}

	// Media RSS thumbnails and contents, and enclosures: images give the picture, other types the media
	private static void readItemMedia(XmlPullParser parser, String name, Message message) {
		String url = parser.getAttributeValue(null, "url");
		if (url == null) {
			return;
		}
		// The first thumbnail wins.
		if (name.equals("thumbnail")) {
			if (message.getMediaThumb() == null)
				message.setMediaThumb(url);
		} else if (name.equals("content") || name.equals("enclosure")) {
			String type = parser.getAttributeValue(null, "type");
			String medium = parser.getAttributeValue(null, "medium");
			boolean image = (type == null && (medium == null || medium.equals("image")))
					|| (type != null && type.startsWith("image/"));
			if (image) {
				if (message.getMediaContent() == null)
					message.setMediaContent(url);
			} else {
				// A later unprefixed <media> text element overwrites this in readItemField.
				if (message.getMedia() == null)
					message.setMedia(url);
			}
		}
	}
}
