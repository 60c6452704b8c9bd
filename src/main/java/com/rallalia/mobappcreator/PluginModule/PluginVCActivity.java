package com.rallalia.mobappcreator.PluginModule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.FileUtils;
import com.rallalia.mobappcreator.HelperClasses.UploadHandler;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.rallalia.mobappcreator.ResideMenu.InitResideMenu;
import com.rallalia.mobappcreator.SideMenu.InitSideMenu;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IResideMenuCallback so that both the reside menu and the side drawer built in
 * onCreate can report taps to onSideNavigationItemClick.
 */
public class PluginVCActivity extends ActionBarActivity implements
        IResideMenuCallback {

    /**
     * Request code for the image chooser started by onShowFileChooser; onActivityResult tells it
     * apart from 2 (authentication) and Controller.FILE_SELECTED (4).
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Pending callback handed over by onShowFileChooser. It must get one onReceiveValue: null when
     * a newer chooser replaces it, or the picked URIs in onActivityResult, after which it is
     * cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * "file:" URI string of the photo file the camera was asked to write; onActivityResult uses it
     * when the chooser returns RESULT_OK with no intent.
     */
    private String mCameraPhotoPath;
    private WebView wv;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Position of this section in appState's section list, read from the intent; it also indexes
     * the section JSON sent as mbSection and is passed on to pages this one opens.
     */
    private int section_pos;
    /**
     * How this screen was opened: 0 plain, 1 push, anything else modal; onBackPressed picks its
     * closing animation from it.
     */
    private int navigation_type;
    /**
     * Options menu captured in onCreateOptionsMenu; while it is still null the setMenuOption and
     * showMenuOption helpers do nothing.
     */
    private Menu menu;
    private PopupWindow popupWindow;
    /**
     * Name of the plug-in folder, the section ID followed by "_pluginvc"; local pages,
     * right-button images and pluginDirUrl all resolve against it.
     */
    private String pluginVC_dirname;
    /**
     * Raw "page" extra from the intent, which may be a file name inside the plug-in folder or a
     * full remote URL.
     */
    private String bundle_weburl;
    private String weburl;
    private Drawable iconDraw;
    private Drawable backgroundDraw;
    private Drawable navbarDraw;
    /**
     * At most one loading dialog at a time; showloading dismisses the previous one before creating
     * a new one, and onDestroy dismisses whatever is left.
     */
    private ProgressDialog progressDialog;
    private ResideMenu resideMenu;
    /**
     * Media player view, looked up lazily by showFlyPlayer or startFlyPlayer, so it stays null
     * until a media section needs it.
     */
    private FlyMediaPlayerView flmp;
    /**
     * Whether the player was visible when the activity paused, so onResume only shows it again if
     * it was on screen.
     */
    private boolean flmpShown;
    /**
     * Drawer toggle, set only for menu type "4"; onPostCreate and onOptionsItemSelected check it
     * for null before use.
     */
    private ActionBarDrawerToggle toggle;
    private JSONSections section;
    private JSONConfig config;
    private MainConfig appState;
    /**
     * Handler of the latest getmedia command, replaced on each command; onActivityResult hands it
     * FILE_SELECTED results.
     */
    private CameraHandler mCameraHandler;
    /**
     * Handler of the latest upload started through the openFileChooser overloads; it also receives
     * FILE_SELECTED results.
     */
    private UploadHandler mUploadHandler;
    // the page shown is one of the plug-in's own files: only these pages use the mobileapp:// commands
    private volatile boolean pluginPage;

    /**
     * Scheme prefixes the openapp command in sendCmd compares against, each one mapping to a
     * single package name to check for installation.
     */
    private static final String FB_SCHEME = "fb://";
    private static final String TWITTER_SCHEME = "twitter://";
    private static final String WHATSAPP_SCHEME = "whatsapp://";
    private static final String INSTAGRAM_SCHEME = "instagram://";
    private static final String PINTEREST_SCHEME = "pinterest://";

    /**
     * Reads the section and app config, builds the window chrome and the menu layout, configures
     * the WebView and loads the page, or shows a toast when the content is missing. The second
     * WebViewClient, the download listener, the chrome client and the MbAndroid object are
     * installed only when content exists, so a missing page leaves the WebView with the plain
     * client and nothing loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // appState holds the parsed app config, including the sections, menu type and colours read
        // throughout this class, plus the device details sent to the page.
        appState = Utils.getAppConfig(this);

        // Get the message from the intent
        Bundle b = getIntent().getExtras();
        // getInt falls back to 0 when the extra is absent, which selects the first section.
        section_pos = b.getInt("section_pos");

        // A null or empty page means the section's own initial page is shown.
        bundle_weburl = b.getString("page");
        navigation_type = b.getInt("navigation_type", 0);
        // A startup section skips the tab and side menus below, so it shows only its own page.
        Boolean startup_section = b.getBoolean("startup_section", false);

        section = appState.getWs().getSections().get(section_pos);
        config = appState.getWs().getConfig();

        // For a section whose ID is "abc" the folder is "abc_pluginvc" inside the app's private
        // "mobappcreator_store" directory.
        pluginVC_dirname = section.getSectionID() + "_pluginvc";
        String plugin_filename = "";

        // A page extra is either a local name, resolved inside the plug-in folder, or a remote URL
        // used as it stands; only the local case sets plugin_filename, which the existence check
        // below needs.
        if (bundle_weburl != null && !bundle_weburl.equals("")) {
            if (FileUtils.isLocal(bundle_weburl)) {
                // For page "detail.html?id=3" the path becomes <store
                // dir>/abc_pluginvc/detail.html?id=3; the query stays in weburl but is cut from
                // plugin_filename before the file check.
                plugin_filename = this.getDir("mobappcreator_store",
                        Context.MODE_PRIVATE)
                        + "/"
                        + pluginVC_dirname
                        + "/"
                        + bundle_weburl;
                weburl = "file://" + plugin_filename;
            } else {
                // Remote pages keep plugin_filename empty, so the existence check below is skipped
                // for them.
                weburl = bundle_weburl;
            }

        } else {
            // With no page extra, the section's initial URL is taken as a file inside the plug-in
            // folder.
            plugin_filename = this.getDir("mobappcreator_store",
                    Context.MODE_PRIVATE)
                    + "/"
                    + pluginVC_dirname
                    + "/"
                    + section.getInitialURL();
            weburl = "file://" + plugin_filename;
        }

        // The app icon becomes the action bar logo; image 0 and index -1 are passed to
        // makeImageURL as they stand.
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(),
                appState,
                Utils.makeImageURL(appState, config.getIcon(), 0, -1));

        backgroundDraw = Utils.loadBackgroundFromFile(
                getApplicationContext(), appState, section_pos);

        // Color.parseColor needs a valid colour after the added "#", such as "FFFFFF"; any other
        // text makes it throw IllegalArgumentException.
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"
                + config.getBackgroundColor()));
        getWindow().setBackgroundDrawable(bgDrawColor);

        ActionBar ab = getSupportActionBar();

        ab.setLogo(iconDraw);

        // A section flag of "1" hides the action bar entirely; any other value leaves it shown.
        if (section.getHideNavBar().equals("1")) {
            ab.hide();
        }

        // check if plugin file exists
        boolean flag_file_exists = false;

        // Only local pages are checked; a query such as "index.html?x=1" is cut to "index.html" so
        // File looks for the real file name.
        if (!plugin_filename.equals("")) {
            if (plugin_filename.indexOf("?") > -1)
                plugin_filename = plugin_filename.substring(0,
                        plugin_filename.indexOf("?"));
            File file = new File(plugin_filename);

            if (file.exists()) {
                flag_file_exists = true;
            }
        }

        // Menu type "0" uses the tab layout; every other type uses the plain layout, and types "4"
        // (drawer) and "24" (reside menu) add a side menu there. A startup section always gets the
        // plain layout without a menu.
        if(config.getMenuType().equals("0") && ! startup_section) {
            setContentView(R.layout.webviewcontroller_tab);
            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState,mTabHost);
            tbm.setupViews(section_pos);
        } else {
            setContentView(R.layout.webviewcontroller);

            if ((config.getMenuType().equals("4") || config.getMenuType().equals("24")) && !startup_section) {

                if(config.getMenuType().equals("24")) {

                    // The home button shows the side-menu icon, and onOptionsItemSelected opens
                    // the reside menu when it is tapped.
                    ab.setHomeAsUpIndicator(R.drawable.sidemenu_icon);
                    InitResideMenu rsm = new InitResideMenu(this, section_pos);
                    resideMenu = rsm.getResideMenu();
                    // attachToActivity runs before setupMenu so the menu is part of this
                    // activity's view before its items are added.
                    resideMenu.attachToActivity(this);
                    rsm.setupMenu(Utils.getMenuItems(appState));
                    rsm.setMenuClickCallback(this);
                    // Swiping in DIRECTION_LEFT is turned off, so that side is opened through the
                    // home button in onOptionsItemSelected.
                    resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);

                } else {
                    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
                    InitSideMenu sm = new InitSideMenu(this, mDrawerLayout, mDrawerList, section_pos);
                    sm.setupMenu(Utils.getMenuItems(appState));
                    sm.setMenuClickCallback(this);
                    // The toggle is kept for onPostCreate, which syncs its icon, and for
                    // onOptionsItemSelected, which lets it open and close the drawer.
                    toggle = sm.getActionBarDrawerToggle();
                }

            }
        }

        RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
        // setBackground exists from API 16; older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            main_view.setBackground(backgroundDraw);
        } else {
            main_view.setBackgroundDrawable(backgroundDraw);
        }

        // Cookies are synced when a page finishes and in onPause; onResume restarts the sync.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();

        String title = section.getName();

        // An empty section colour yields just "#", so the app-wide navigation bar colour is used
        // instead.
        String navBarColor = "#" + section.getNavigationBarColor();

        if (navBarColor.equals("#")) {
            navBarColor = "#" + config.getNavigationBarColor();
        }

        ab.setBackgroundDrawable(new ColorDrawable(Color
                .parseColor(navBarColor)));
        ab.setTitle(title);

        ab.setDisplayHomeAsUpEnabled(true);

        // A configured navigation bar image replaces the colour set just above.
        if (!config.getAppNavBarAndroidImage().equals("")) {
            navbarDraw = Utils.loadDrawableFromFile(
                    getApplicationContext(),
                    appState,
                    Utils.makeImageURL(appState,
                            config.getAppNavBarAndroidImage(), 1, -1));
            ab.setBackgroundDrawable(navbarDraw);
        }

        wv = (WebView) findViewById(R.id.webview);
        // A plain client keeps link navigation inside this WebView; it is replaced by the
        // command-aware client below only when the content is found.
        wv.setWebViewClient(new WebViewClient());
        wv.getSettings().setSupportZoom(true);

        // Pinch zoom stays on while the on-screen zoom buttons are hidden; setDisplayZoomControls
        // exists only from API 11.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            wv.getSettings().setBuiltInZoomControls(true);
            wv.getSettings().setDisplayZoomControls(false);
        }

        // With "1", wide pages are laid out at their full width and zoomed out to fit the screen.
        if (section.getScalesPageToFit().equals("1")) {
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.getSettings().setUseWideViewPort(true);
        }

        wv.getSettings().setJavaScriptEnabled(true);

        // Enable Web Storage API
        wv.getSettings().setDomStorageEnabled(true);
        // Enable Database API
        wv.getSettings().setDatabaseEnabled(true);
        // Configure the path (required only till API level 18)
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            wv.getSettings().setDatabasePath(
                    "/data/data/" + wv.getContext().getPackageName()
                            + "/databases/");

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            wv.getSettings().setAllowFileAccessFromFileURLs(false);
            wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // If module content is not found display error, if it exists load it
        if (((!plugin_filename.equals("")) && (plugin_filename.equals("") || !flag_file_exists))
                || (weburl == null || weburl.equals(""))) {

            Toast.makeText(this, R.string.content_not_found, Toast.LENGTH_LONG)
                    .show();

        } else {

            wv.setWebViewClient(new WebViewClient() {
                                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                        pluginPage = url.startsWith(pluginDirUrl());
                                    }

                                    // Injects the app context into the finished page: mbConfig,
                                    // mbSection and mbDevice as globals, then the section's script
                                    // lines, then a call to mbDeviceReady, in that order so the
                                    // callback can rely on all of them.
                                    public void onPageFinished(WebView view, String url) {
                                        CookieSyncManager.getInstance().sync();

                                        if (!weburl.equals("")) {

                                            // appConfig is the whole config JSON kept in shared
                                            // preferences; when it is missing the empty string
                                            // makes new JSONObject throw, so the three globals are
                                            // skipped while the script lines and mbDeviceReady
                                            // still run.
                                            SharedPreferences prefs = getSharedPreferences(
                                                    "mobappcreator_store", Context.MODE_PRIVATE);
                                            String appConfig = prefs.getString(
                                                    "appConfig", "");
                                            // Collects device and app details that the page
                                            // receives as mbDevice.
                                            JSONObject jObjectType = new JSONObject();
                                            try {
                                                jObjectType.put("version",
                                                        appState.getOsVersion());
                                                jObjectType.put("platform", "Android");
                                                jObjectType.put("model",
                                                        appState.getDeviceInfo());
                                                jObjectType.put("language", Locale
                                                        .getDefault().getLanguage());
                                                jObjectType.put("UDID",
                                                        appState.getUser_2());
                                                jObjectType.put("hash",
                                                        appState.getHash());

                                                JSONObject jsonConfig = new JSONObject(
                                                        appConfig);

                                                // Joins the regular, startup and switched-off
                                                // section lists in that order; section_pos is then
                                                // used as an index into the joined list to pick
                                                // mbSection.
                                                JSONArray jsonSections = concatArray(
                                                        jsonConfig.getJSONArray("sections"),
                                                        jsonConfig
                                                                .getJSONArray("sections_startup"),
                                                        jsonConfig
                                                                .getJSONArray("sections_off"));

                                                // Each javascript: URL runs in the current page, so
                                                // these three calls assign page-wide globals.
                                                view.loadUrl("javascript:mbConfig="
                                                        + jsonConfig
                                                        .getJSONObject("config")
                                                        .toString());
                                                view.loadUrl("javascript:mbSection="
                                                        + jsonSections.get(
                                                        section_pos).toString());
                                                view.loadUrl("javascript:mbDevice="
                                                        + jObjectType.toString());

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            // inject js variables defined by
                                            // user
                                            Scanner scanner = new Scanner(
                                                    section.getJsVariables());
                                            while (scanner.hasNextLine()) {
                                                String line = scanner.nextLine();
                                                if (!line.equals("")) {
                                                    view.loadUrl("javascript:" + line);
                                                }
                                            }
                                            scanner.close();

                                            // call the mbDeviceReady callback
                                            view.loadUrl("javascript:mbDeviceReady()");

                                        }
                                    }

                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                        if (!pluginPage && url.toLowerCase().startsWith("mobileapp://")) {
                                            // a page from elsewhere gets none of the commands
                                            return true;
                                        }

                                        if (url.toLowerCase().startsWith("mobileapp://")) {

                                            Uri uri = Uri.parse(url);

                                            if (uri.getHost().equals("settitle")) {
                                                String title = uri
                                                        .getQueryParameter("title");
                                                getSupportActionBar().setTitle(title);

                                            } else if (uri.getHost().equals("share")) {

                                                // The text goes to the share title and subject, and
                                                // the link becomes the shared body, through
                                                // createShareIntent.
                                                String text = uri.getQueryParameter("text");
                                                String link  = uri.getQueryParameter("link");
                                                startActivity(createShareIntent(text,link));

                                            } else if (uri.getHost().equals("sms")) {

                                                // The number follows "sms:" and the body travels in
                                                // the sms_body extra.
                                                String to = uri.getQueryParameter("to");
                                                String body = uri.getQueryParameter("body");

                                                Intent i = new Intent(Intent.ACTION_SENDTO,
                                                        Uri.parse("sms:" + to));
                                                i.putExtra("sms_body", body);
                                                startActivity(i);

                                            } else if (uri.getHost().equals("mail")) {

                                                String to = uri.getQueryParameter("to");
                                                String subject = uri.getQueryParameter("subject");
                                                String body = uri.getQueryParameter("body");

                                                // The rfc822 type offers mail apps in a chooser; the
                                                // empty string is the chooser's title.
                                                Intent i = new Intent(Intent.ACTION_SEND);
                                                i.setType("message/rfc822");
                                                i.putExtra(android.content.Intent.EXTRA_EMAIL,
                                                        new String[] { to });
                                                i.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                                        subject);
                                                i.putExtra(android.content.Intent.EXTRA_TEXT, body);
                                                startActivity(Intent.createChooser(i, ""));

                                            } else if (uri.getHost().equals("tel")) {

                                                String tel = uri.getQueryParameter("tel");

                                                // ACTION_CALL dials at once without a confirmation
                                                // step and needs the CALL_PHONE permission.
                                                Intent i = new Intent(Intent.ACTION_CALL);
                                                i.setData(Uri.parse("tel:" + tel));
                                                startActivity(i);

                                            } else if (uri.getHost().equals("getpreference")) {

                                                String key = uri.getQueryParameter("key");
                                                SharedPreferences prefs = getSharedPreferences(
                                                        "mobappcreator_store", Context.MODE_PRIVATE);
                                                String value = prefs.getString(
                                                        "mobileapp://" + key, null);

                                                if (value == null) {

                                                    // Key and value pass through jsText so quotes,
                                                    // backslashes, line breaks and % cannot end the
                                                    // '...' string early.
                                                    view.loadUrl("javascript:mbDidFailGetPreference('"
                                                            + jsText(key) + "','" + "Key not set" + "')");

                                                } else {

                                                    view.loadUrl("javascript:mbDidSuccessGetPreference('"
                                                            + jsText(key) + "','" + jsText(value) + "')");
                                                }

                                            } else if (uri.getHost().equals("setpreference")) {

                                                String key = uri.getQueryParameter("key");
                                                String value = uri.getQueryParameter("value");

                                                SharedPreferences.Editor editor = getSharedPreferences(
                                                        "mobappcreator_store", Context.MODE_PRIVATE).edit();
                                                editor.putString("mobileapp://" + key, value);
                                                // commit writes synchronously and reports success,
                                                // which picks the callback below.
                                                boolean editor_result = editor.commit();

                                                if (editor_result) {
                                                    view.loadUrl("javascript:mbDidSuccessSetPreference('"
                                                            + jsText(key) + "')");
                                                } else {
                                                    view.loadUrl("javascript:mbDidFailSetPreference('"
                                                            + jsText(key)
                                                            + "','"
                                                            + "Could not write to persistent storage"
                                                            + "')");
                                                }

                                            } else if (uri.getHost().equals("showloading")) {

                                                // Any earlier loading dialog is dismissed first, so
                                                // repeated showloading commands never stack dialogs.
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                                progressDialog = new ProgressDialog(
                                                        PluginVCActivity.this);
                                                progressDialog.setCancelable(false);
                                                progressDialog.setIndeterminate(false);

                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                                }

                                                progressDialog.show();
                                                // The custom layout is set after show, because a
                                                // ProgressDialog builds its own content while it is
                                                // being shown and would replace a layout set
                                                // earlier.
                                                progressDialog.setContentView(R.layout.progress_dialog_style);

                                            } else if (uri.getHost().equals("hideloading")) {

                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }

                                            } else if (uri.getHost().equals("opensection")) {

                                                // ModuleLauncher opens whatever section appState
                                                // maps this ID to; the new screen is stacked on top
                                                // of this one.
                                                String sectionID = uri
                                                        .getQueryParameter("sectionID");
                                                Intent intent = new Intent(
                                                        PluginVCActivity.this,
                                                        ModuleLauncher.class);
                                                intent.putExtra("section_pos",
                                                        appState.getSectionPos(sectionID));
                                                startActivity(intent);

                                            } else if (uri.getHost().equals("showmessage")) {

                                                String title = uri
                                                        .getQueryParameter("title");
                                                String message = uri
                                                        .getQueryParameter("message");
                                                // newInstance is an instance method, so a throwaway
                                                // dialog is made just to build the real one with its
                                                // arguments.
                                                pushMessageDialog pm = new pushMessageDialog();
                                                DialogFragment newFragment = pm.newInstance(
                                                        title, message);
                                                newFragment.setCancelable(false);
                                                newFragment.show(
                                                        getSupportFragmentManager(),
                                                        "native_alert");

                                            } else if (uri.getHost().equals("getlocation")) {

                                                // A position of exactly 0,0 is treated as no
                                                // location and answered through
                                                // mbDidFailGetLocation.
                                                if(appState.getLat() == 0 && appState.getLng() == 0 ) {

                                                    view.loadUrl("javascript:mbDidFailGetLocation('Location not available')");

                                                } else {

                                                    view.loadUrl("javascript:mbDidSuccessGetLocation('" + appState.getLat()
                                                            + "','" + appState.getLng() + "')");
                                                }

                                            } else if (uri.getHost().equals("openapp")) {

                                                // Here the scheme parameter is used as a package
                                                // name: if that package is installed its launch
                                                // intent is started, otherwise the fallback URL is
                                                // loaded in this WebView.
                                                String scheme = uri.getQueryParameter("scheme");
                                                String default_url = uri.getQueryParameter("url");

                                                PackageManager pm = getPackageManager();
                                                boolean app_installed = false;

                                                try {
                                                    pm.getPackageInfo(scheme,
                                                            PackageManager.GET_ACTIVITIES);
                                                    app_installed = true;
                                                } catch (PackageManager.NameNotFoundException e) {
                                                    app_installed = false;
                                                }

                                                if (app_installed) {
                                                    Intent LaunchIntent = getPackageManager()
                                                            .getLaunchIntentForPackage(scheme);
                                                    startActivity(LaunchIntent);
                                                } else {
                                                    view.loadUrl(default_url);
                                                }

                                            } else if (uri.getHost().equals("navigate.push")) {

                                                // Opens the given page in a new screen of this same
                                                // section with push navigation; the new onCreate
                                                // resolves the page as a local file or a remote URL.
                                                String page = uri
                                                        .getQueryParameter("page");
                                                Intent intent = new Intent(
                                                        PluginVCActivity.this,
                                                        PluginVCActivity.class);
                                                intent.putExtra("section_pos",
                                                        section_pos);
                                                intent.putExtra("page", page);
                                                intent.putExtra(
                                                        "navigation_type",
                                                        1);
                                                startActivity(intent);
                                                overridePendingTransition(
                                                        R.anim.push_left_in,
                                                        R.anim.push_left_out);

                                            } else if (uri.getHost().equals(
                                                    "navigate.modal")) {

                                                // Same as navigate.push except the navigation type
                                                // is 2, so the screen slides up now and slides down
                                                // on back.
                                                String page = uri.getQueryParameter("page");
                                                Intent intent = new Intent(PluginVCActivity.this,PluginVCActivity.class);
                                                intent.putExtra("section_pos", section_pos);
                                                intent.putExtra("page", page);
                                                intent.putExtra("navigation_type", 2);
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);

                                            } else if (uri.getHost().equals("closestartupmodule")) {

                                                // Records the section's startup hash in a
                                                // per-section preferences file, then returns
                                                // RESULT_OK to the caller and closes this screen.
                                                SharedPreferences sharedPref = getSharedPreferences( "startup_section_" + section.getSectionID(), Context.MODE_PRIVATE);

                                                if (sharedPref != null) {
                                                    sharedPref.edit().putString( "hash", section.getStartup_hash()).commit();

                                                    Intent returnIntent = new Intent();
                                                    setResult(RESULT_OK, returnIntent);
                                                    finish();
                                                }

                                            } else if (uri.getHost().equals("navigate.back")) {

                                                // Goes through onBackPressed, so an open reside menu
                                                // is closed instead of leaving the screen.
                                                onBackPressed();

                                            } else if (uri.getHost().equals("authenticateFB")) {

                                                // The authentication screen gets the client ID,
                                                // redirect URI and scope, and its result returns
                                                // under request code 2 in onActivityResult.
                                                String appId = uri.getQueryParameter("client_id");
                                                String redirect_uri =  uri.getQueryParameter("redirect_uri");
                                                String permissions =  uri.getQueryParameter("scope");

                                                Intent i = new Intent(PluginVCActivity.this, FBAuthenticationActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("section_pos",
                                                        section_pos);
                                                bundle.putString("appId",appId);
                                                bundle.putString("redirect_uri",redirect_uri);
                                                bundle.putString("permissions",permissions);
                                                i.putExtras(bundle);
                                                startActivityForResult(i,2);
                                                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);

                                            } else if (uri.getHost().equals("getmedia")) {

                                                // An empty accept type splits to a single empty
                                                // entry, matches none of the image, video or audio
                                                // branches, and so opens the default chooser with
                                                // camera, camcorder and recorder options.
                                                mCameraHandler = new CameraHandler(new Controller());
                                                mCameraHandler.openFileChooser("", "filesystem");

                                            } else if (uri.getHost().equals("addrightbuttonimage")) {

                                                // imgSrc is a file name in the plug-in folder; the
                                                // right button is enabled first, then given the
                                                // scaled image as its icon.
                                                String imgSrc = uri.getQueryParameter("imgSrc");
                                                showMenuOption(0);
                                                setMenuOptionIcon(0, getDir("mobappcreator_store",Context.MODE_PRIVATE) + "/" + pluginVC_dirname + "/" + imgSrc);

                                            } else if (uri.getHost().equals("addrightbuttontext")) {

                                                String title = uri.getQueryParameter("title");
                                                showMenuOption(0);
                                                setMenuOptionTitle(0,title);

                                            }

                                        } else {
                                            // Links that are not commands open in the same
                                            // WebView.
                                            view.loadUrl(url);
                                        }

                                        return true;
                                    }
                                }

            );

            // Before API 9 a download is handed to a viewer app; from API 9 on DownloadManager
            // saves it into the public Downloads folder.
            wv.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {

                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setType(mimetype);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);

                    } else {
                        DownloadManager.Request request = new DownloadManager.Request(
                                Uri.parse(url));

                        // Media scanning and the completion notification exist from API 11.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        }

                        // guessFileName takes the name from the Content-Disposition header, the
                        // URL or the MIME type, for example "report.pdf".
                        String fileName = URLUtil.guessFileName(url,
                                contentDisposition, mimetype);
                        // The saved file's MIME type comes from its guessed name's extension and
                        // is null when that extension is unknown.
                        String fileMimeType = getMimeType(fileName);

                        request.setMimeType(fileMimeType);

                        request.setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_DOWNLOADS, fileName);

                        DownloadManager dm = (DownloadManager) PluginVCActivity.this
                                .getSystemService(Context.DOWNLOAD_SERVICE);
                        dm.enqueue(request);
                    }
                }
            });

            wv.setWebChromeClient( new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    // Returning true marks every console message as handled, so page log output is
                    // not passed on.
                    return true;
                }

                // Older WebView versions call these openFileChooser overloads by name; each one
                // forwards to the three-argument form with an empty accept type and "filesystem"
                // capture.
                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    openFileChooser(uploadMsg, "");
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                    openFileChooser(uploadMsg, "", "filesystem");
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                            String acceptType, String capture) {

                    // A new handler per request; the result comes back as a FILE_SELECTED result
                    // in onActivityResult.
                    mUploadHandler = new UploadHandler(new Controller());
                    mUploadHandler.openFileChooser(uploadMsg, acceptType, capture);

                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // An earlier callback still waiting is answered with null first, so that
                    // request is closed before the new one replaces it.
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback  = filePathCallback;

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera is offered only when some app can take the picture.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                            takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                        } catch (IOException ex) {
                            // Error occurred while creating the File
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The "file:" prefix lets onActivityResult turn the path straight into
                            // a URI with Uri.parse.
                            mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(photoFile));
                        } else {
                            // Without a file to write to, the camera option is dropped rather than
                            // offered.
                            takePictureIntent = null;
                        }
                    }

                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("image/*");

                    Intent[] intentArray;
                    if(takePictureIntent != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    } else {
                        intentArray = new Intent[0];
                    }

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

                    // Returning true tells the WebView that the callback will be called later,
                    // from onActivityResult.
                    return true;
                }
            });

            // Pages reach sendCmd as MbAndroid.sendCmd(url), with the same command URLs as the
            // link route.
            wv.addJavascriptInterface(new MbJavaScriptInterface(), "MbAndroid");

            // Set before the first load, so commands from the initial page work even if its
            // onPageStarted comes late.
            pluginPage = weburl.startsWith(pluginDirUrl());
            wv.loadUrl(weburl);
        }

        // Before API 16 the WebView is made fully transparent; later versions get an almost
        // transparent colour (alpha 1 of 255) so the section background shows through.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            wv.setBackgroundColor(Color.TRANSPARENT);
        } else {
            wv.setBackgroundColor(Color.argb(1, 0, 0, 0));
        }

        showFlyPlayer();

        Resources r = getResources();

        // The header height is in dp and converted to pixels, so "50" at density 3 gives 150
        // pixels; the pixel drawable is shown until the image loads.
        if (section.getHeader() != null && !section.getHeader().equals("")) {

            ImageView headerImage = (ImageView) findViewById(R.id.header_img);
            headerImage.getLayoutParams().height = (int) TypedValue
                    .applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            Float.parseFloat(section.getHeaderHeight()),
                            r.getDisplayMetrics());
            UrlImageViewHelper.setUrlDrawable(headerImage, Utils
                    .makeImageURL(appState, section.getHeader(), 1, section_pos),
                    R.drawable.pixel);

            if (section.getHeaderLink() != null
                    && !section.getHeaderLink().equals("")) {

                headerImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        if (section.getHeaderLink().startsWith("youtube:")) {
                            String[] separated = section.getHeaderLink().split(
                                    ":");
                            String url = "ytv://" + separated[1];

                            final Intent lVideoIntent = new Intent(null, Uri
                                    .parse(url), PluginVCActivity.this,
                                    OpenYouTubePlayerActivity.class);
                            startActivity(lVideoIntent);

                        } else if (section.getHeaderLink().startsWith("mobileapp://")) {

                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(section.getHeaderLink()));

                            try {

                                if (config.getMenuType().equals("0") || config.getMenuType().equals("4") || config.getMenuType().equals("24") ) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    finish();
                                } else {
                                    startActivity(intent);
                                }

                            } catch (ActivityNotFoundException e) {
                            }

                        } else {
                            // Any other link opens in the in-app browser, passed as html_url.
                            Intent i = new Intent(PluginVCActivity.this, WebBrowserView.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("html_url",
                                    section.getHeaderLink());
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    }
                });


            }
        }

        // The footer follows the same rules as the header: dp height, placeholder, and the same
        // three link forms.
        if (section.getFooter() != null && !section.getFooter().equals("")) {

            ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
            footerImage.getLayoutParams().height = (int) TypedValue
                    .applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            Float.parseFloat(section.getFooterHeight()),
                            r.getDisplayMetrics());
            UrlImageViewHelper.setUrlDrawable(footerImage, Utils
                    .makeImageURL(appState, section.getFooter(), 1, section_pos),
                    R.drawable.pixel);

            if (section.getFooterLink() != null
                    && !section.getFooterLink().equals("")) {

                footerImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        if (section.getFooterLink().startsWith("youtube:")) {
                            String[] separated = section.getFooterLink().split(
                                    ":");
                            String url = "ytv://" + separated[1];

                            final Intent lVideoIntent = new Intent(null, Uri
                                    .parse(url), PluginVCActivity.this,
                                    OpenYouTubePlayerActivity.class);
                            startActivity(lVideoIntent);

                        } else if (section.getFooterLink().startsWith("mobileapp://")) {

                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(section.getFooterLink()));

                            try {

                                if (config.getMenuType().equals("0") || config.getMenuType().equals("4") || config.getMenuType().equals("24") ) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    finish();
                                } else {
                                    startActivity(intent);
                                }

                            } catch (ActivityNotFoundException e) {
                            }

                        } else {
                            Intent i = new Intent(PluginVCActivity.this, WebBrowserView.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("html_url",
                                    section.getFooterLink());
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    }
                });
            }
        }

        // Runs once per onCreate, after the screen is set up, with this section's ID as the event
        // value.
        new AsyncEventRegister(this, "sectionID", section.getSectionID())
                .execute();
    }

    /**
     * Serves the getmedia command. openFileChooser starts a picker or capture intent for result
     * under Controller.FILE_SELECTED, and onResult turns a picked or captured image into a
     * downscaled JPEG, Base64-encodes it and passes it to mbDidSuccessGetMedia in the page.
     */
    private class CameraHandler {
        /**
         * Set when the requested intent could not start and the default chooser was opened
         * instead; the next cancelled result is then skipped.
         */
        private boolean mCaughtActivityNotFoundException;
        private Controller mController;
        /**
         * Becomes true once a result URI was processed, even if it held no picture.
         */
        private boolean mHandled;
        /**
         * Path the camera was asked to write to; it is cleared in openFileChooser and set again by
         * each createCameraIntent call.
         */
        private String mCameraFilePath;

        public CameraHandler(Controller controller) {
            mController = controller;
        }

        String getFilePath() {
            return mCameraFilePath;
        }

        boolean handled() {
            return mHandled;
        }

        /**
         * Gets the chosen URI from the result intent, or, on RESULT_OK without a data URI, from
         * the camera's target file if that file exists. A file that decodes to a picture is sent
         * to the page; cancelled or failed results send nothing.
         */
        public void onResult(int resultCode, Intent intent) {

            if (resultCode == Activity.RESULT_CANCELED && mCaughtActivityNotFoundException) {
                // Couldn't resolve an activity, we are going to try again so skip
                // this result.

                mCaughtActivityNotFoundException = false;
                return;
            }
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                    : intent.getData();

            // As we ask the camera to save the result of the user taking
            // a picture, the camera application does not return anything other
            // than RESULT_OK. So we need to check whether the file we expected
            // was written to disk in the in the case that we
            // did not get an intent returned but did get a RESULT_OK. If it was,
            // we assume that this result has came back from the camera.

            if (result == null && (intent == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    && resultCode == Activity.RESULT_OK) {
                // The camera writes to the file it was given and may return no data, so an
                // existing file at the expected path is taken as the captured photo.
                File cameraFile = new File(mCameraFilePath);
                if (cameraFile.exists()) {
                    result = Uri.fromFile(cameraFile);
                    // Broadcast to the media scanner that we have a new photo
                    // so it will be added into the gallery for the user.
                    mController.getActivity().sendBroadcast(
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                }
            }

            if(result != null) {
                // Turns the URI into a file path so BitmapFactory can decode the file directly.
                String filepath = FileUtils.getPath(mController.getActivity(),result);

                Bitmap bm = decodeSampledBitmapFromFile(filepath);
                // a file that is no picture (video, sound, a file not on the device) has no bitmap to send
                if (bm != null) {
                    // Base64 uses only letters, digits, +, / and =, with NO_WRAP adding no line
                    // breaks, so the text fits in the '...' string without escaping.
                    String base64EncodedFile = encodeTobase64(bm);
                    wv.loadUrl("javascript:mbDidSuccessGetMedia('" + base64EncodedFile + "','')");
                }

                mHandled = true;
                mCaughtActivityNotFoundException = false;
            }

        }

        public void openFileChooser(String acceptType, String capture) {
            String mediaSource = "filesystem";


            String[] params = acceptType.split(";");
            String mimeType = params[0];

            // A non-empty capture argument replaces the default source; a capture=... entry in the
            // accept string can still override it when the argument is "filesystem".
            if (capture.length() > 0) {
                mediaSource = capture;
            }

            if (capture.equals("filesystem")) {
                for (String p : params) {
                    String[] keyValue = p.split("=");
                    if (keyValue.length == 2) {
                        // Process key=value parameters.
                        if ("capture".equals(keyValue[0])) {
                            mediaSource = keyValue[1];
                        }
                    }
                }
            }
            // Cleared so a path from an earlier request cannot be mistaken for this one's photo.
            mCameraFilePath = null;

            if (mimeType.equals("image/*")) {
                if (mediaSource.equals("camera")) {
                    startActivity(createCameraIntent());
                } else {
                    // Use cat chooser
                    Intent chooser = createChooserIntent(createCameraIntent());
                    chooser.putExtra(Intent.EXTRA_INTENT,
                            createOpenableIntent("image/*"));
                    startActivity(chooser);
                }

            } else if (mimeType.equals("video/*")) {
                if (mediaSource.equals("camcorder")) {
                    startActivity(createCamcorderIntent());
                } else {
                    // Use cat chooser
                    Intent chooser = createChooserIntent(createCamcorderIntent());
                    chooser.putExtra(Intent.EXTRA_INTENT,
                            createOpenableIntent("video/*"));
                    startActivity(chooser);
                }
            } else {
                if (mimeType.equals("audio/*")) {
                    if (mediaSource.equals("microphone")) {
                        startActivity(createSoundRecorderIntent());
                    } else {
                        // Use cat chooser
                        Intent chooser = createChooserIntent(createSoundRecorderIntent());
                        chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
                        startActivity(chooser);
                    }
                } else {
                    // Any type other than image, video or audio gets the chooser over all files
                    // plus all three capture options.
                    startActivity(createDefaultOpenableIntent());
                }
            }
        }

        /**
         * Starts the intent for result under FILE_SELECTED. If no app can handle it, the default
         * chooser is tried and the flag is set so onResult skips the next cancelled result; if
         * that fails too, a toast says uploads are unavailable.
         */
        private void startActivity(Intent intent) {
            try {
                mController.getActivity().startActivityForResult(intent,
                        Controller.FILE_SELECTED);
            } catch (ActivityNotFoundException e) {
                try {

                        mCaughtActivityNotFoundException = true;
                        mController.getActivity().startActivityForResult(createDefaultOpenableIntent(),
                                Controller.FILE_SELECTED);

                } catch (ActivityNotFoundException e1) {

                    Toast.makeText(mController.getActivity(), "File upload disabled",
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        /**
         * A chooser whose main choice is any openable file, with camera, camcorder and sound
         * recorder as extra options.
         */
        private Intent createDefaultOpenableIntent() {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            Intent chooser = createChooserIntent(createCameraIntent(),
                    createCamcorderIntent(),
                    createSoundRecorderIntent());
            chooser.putExtra(Intent.EXTRA_INTENT, i);
            return chooser;
        }

        /**
         * The given intents appear as extra choices; the caller adds the main EXTRA_INTENT
         * afterwards.
         */
        private Intent createChooserIntent(Intent... intents) {
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
            chooser.putExtra(Intent.EXTRA_TITLE, mController.getActivity().getResources().getString(R.string.select_file));
            return chooser;
        }

        private Intent createOpenableIntent(String type) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(type);
            return i;
        }

        /**
         * Each call picks a new target DCIM/browser-photos/<millis>.jpg and stores it in
         * mCameraFilePath, which onResult later checks for the photo.
         */
        private Intent createCameraIntent() {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            File externalDataDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM);

            File cameraDataDir = new File(externalDataDir.getAbsolutePath() +
                    File.separator + "browser-photos"
            );
            cameraDataDir.mkdirs();
            mCameraFilePath = cameraDataDir.getAbsolutePath() +
                    File.separator + System.currentTimeMillis() + ".jpg";
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                cameraIntent.setClipData(ClipData.newRawUri(null, Uri.fromFile(new File(mCameraFilePath))));
            }

            return cameraIntent;
        }

        private Intent createCamcorderIntent() {
            return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        private Intent createSoundRecorderIntent() {
            return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        }

        /**
         * JPEG at quality 80, then Base64 without line breaks, returned as one string.
         */
        public String encodeTobase64(Bitmap image)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] b = baos.toByteArray();
            String imageEncoded = Base64.encodeToString(b,Base64.NO_WRAP);

            return imageEncoded;
        }


        /**
         * Returns the largest power of two that keeps both halved sides above the request. A
         * 3000x4000 image with 640x640 gives halves 1500x2000: 1500>640 and 2000>640 gives 2, 750
         * and 1000 give 4, and 375 stops the loop, so 4, decoding to 750x1000. An image already
         * within the bounds gives 1.
         */
        public int calculateInSampleSize(
                BitmapFactory.Options options, int reqHeight, int reqWidth) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) > reqHeight
                        && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }

        /**
         * Reads only the bounds first, then decodes with a sample size keeping both sides near 640
         * or above. A file that is not a readable image yields no bounds, so the size stays 1 and
         * the second decode returns null, which onResult skips.
         */
        public Bitmap decodeSampledBitmapFromFile(String imagefile) {

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagefile, options);

            final int max_image_size = 640;

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, max_image_size,
                    max_image_size);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(imagefile, options);

        }
    }

    /**
     * Gives both upload handlers the activity to start intents from; FILE_SELECTED (4) is the
     * request code they use and onActivityResult routes back to them.
     */
    public class Controller implements UploadHandler.Controller {
        public final static int FILE_SELECTED = 4;

        public Activity getActivity() {
            return PluginVCActivity.this;
        }
    }

    // The text as the inside of a '...' string of a javascript: URL (the WebView decodes %xx in it first)
    private static String jsText(String text) {
        // Backslashes are doubled first so the ones added for quotes and line breaks stay single;
        // % becomes %25 because the WebView decodes %xx before running the script. "it's 50%"
        // becomes it\'s 50%25, which the page reads as it's 50%. A null value becomes the text
        // "null".
        return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
    }

    // file:// URL of the plug-in's folder, where its own pages are
    private String pluginDirUrl() {
        // The trailing slash keeps a sibling folder such as abc_pluginvc2 from matching the
        // prefix, and the path is built exactly as weburl is, so local plug-in pages match.
        return "file://" + getDir("mobappcreator_store", Context.MODE_PRIVATE) + "/" + pluginVC_dirname + "/";
    }

    /**
     * Looks the type up from the name's extension, so "report.pdf" gives application/pdf; a name
     * with no known extension gives null.
     */
    static public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    extension);
        }
        return type;
    }

    /**
     * Routes results by request code: FILE_SELECTED to the upload and media handlers, 2 to the
     * authentication callbacks, INPUT_FILE_REQUEST_CODE to the pending file chooser callback, and
     * anything else to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent intent) {

        if (requestCode == Controller.FILE_SELECTED) {
            // Each handler that has been created receives the result; they share the same request
            // code.
            if (mUploadHandler != null) {
                mUploadHandler.onResult(resultCode, intent);
            }
            if ( mCameraHandler != null) {
                mCameraHandler.onResult(resultCode, intent);
            }

        } else if ( requestCode == 2) {

            if (resultCode == RESULT_OK) {

                // Only a non-empty token is passed to the page; an empty or missing one produces
                // no callback.
                String appToken = intent.getStringExtra("appToken");
                if(appToken != null && ! appToken.equals("")) {
                    wv.loadUrl("javascript:mbDidSuccessAuthenticationFB('" + appToken + "')");
                }

            } else {

                // A cancelled screen may return no intent, so nothing is sent to the page in that
                // case.
                if (intent != null) {
                    String error_desc = intent.getStringExtra("error_desc");
                    if(error_desc != null && ! error_desc.equals("")) {
                        wv.loadUrl("javascript:mbDidFailAuthenticationFB('" + error_desc + "')");
                    }
                }
            }
        } else if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {

            Uri[] results = null;

            // Check that the response is a good one
            if ( resultCode == RESULT_OK) {
                // The camera returns no data because it wrote to the file given in EXTRA_OUTPUT,
                // so that file's URI is used.
                if (intent == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // Called even when results is null, as for a cancel, so the WebView's request is
            // closed; clearing it lets the next chooser start without a stale callback.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    /**
     * Creates an empty JPEG in the public Pictures folder named JPEG_<yyyyMMdd_HHmmss>_ plus
     * random digits from createTempFile, so two photos in the same second still differ. An
     * IOException here makes onShowFileChooser drop the camera option.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return imageFile;
    }

    /**
     * The first argument fills both the title and subject, the second the body, sent as text/html;
     * the share commands pass the page's text and link in that order.
     */
    private Intent createShareIntent(String title, String html_data) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, html_data);

        return intent;
    }

    /**
     * A "RadioVC" section starts playing in the media player without leaving this screen. Any
     * other section opens through ModuleLauncher with CLEAR_TOP and no animation, and this screen
     * finishes.
     */
    @Override
    public void onSideNavigationItemClick(int itemId) {
        JSONSections current_section = appState.getWs().getSections().get(itemId);

        if (current_section.getType().equals("RadioVC")) {

            appState.setMpSection(itemId);
            startFlyPlayer(0);

        } else {

            Intent intent = new Intent(this, ModuleLauncher.class);
            intent.putExtra("section_pos", itemId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }

    }

    /**
     * Always re-initialises the player, forces playback and jumps to the given song before
     * toggling it, even if the player already existed.
     */
    public void startFlyPlayer(int curSong) {

        if (flmp == null) {

            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
        }

        flmp.initPlayer();
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();
    }

    /**
     * Shows the minified player only when the section allows player controls ("0"), a media
     * section is set (-1 means none), and the player was not looked up yet.
     */
    public void showFlyPlayer() {

        if (section.getPlayerControlDisabled().equals("0")) {

            if (appState.getMpSection() != -1) {

                if (flmp == null) {

                    flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
                    flmp.initPlayer();
                    flmp.showMinifiedPlayer();
                }
            }
        }
    }

    /**
     * Methods here run on a WebView background thread rather than the UI thread, so every command
     * that touches views or the WebView is posted with runOnUiThread. The command set matches the
     * link route in shouldOverrideUrlLoading, except for openapp, which works differently here.
     */
    class MbJavaScriptInterface {

        @JavascriptInterface
        public void sendCmd(String url) {

            // Reads the volatile pluginPage, last set on the UI thread, so pages from outside the
            // plug-in folder get no commands here either.
            if (pluginPage && url.toLowerCase().startsWith("mobileapp://")) {

                Uri uri = Uri.parse(url);

                if (uri.getHost().equals("settitle")) {

                    final String title = uri.getQueryParameter("title");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSupportActionBar().setTitle(title);
                        }
                    });

                } else if (uri.getHost().equals("share")) {

                    String text = uri.getQueryParameter("text");
                    String link  = uri.getQueryParameter("link");
                    startActivity(createShareIntent(text,link));

                } else if (uri.getHost().equals("sms")) {

                    String to = uri.getQueryParameter("to");
                    String body = uri.getQueryParameter("body");

                    Intent i = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse("sms:" + to));
                    i.putExtra("sms_body", body);
                    startActivity(i);

                } else if (uri.getHost().equals("mail")) {

                    String to = uri.getQueryParameter("to");
                    String subject = uri.getQueryParameter("subject");
                    String body = uri.getQueryParameter("body");

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("message/rfc822");
                    i.putExtra(android.content.Intent.EXTRA_EMAIL,
                                new String[] { to });
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                subject);
                    i.putExtra(android.content.Intent.EXTRA_TEXT, body);
                    startActivity(Intent.createChooser(i, ""));

                } else if (uri.getHost().equals("tel")) {

                    String tel = uri.getQueryParameter("tel");

                    Intent i = new Intent(Intent.ACTION_CALL);
                    i.setData(Uri.parse("tel:" + tel));
                    startActivity(i);

                } else if (uri.getHost().equals("getpreference")) {

                    // The preference is read on the calling thread; only the WebView reply is
                    // posted to the UI thread, since WebView calls belong there.
                    final String key = uri.getQueryParameter("key");
                    SharedPreferences prefs = getSharedPreferences(
                            "mobappcreator_store", Context.MODE_PRIVATE);
                    final String value = prefs.getString("mobileapp://"
                            + key, null);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (value == null) {

                                wv.loadUrl("javascript:mbDidFailGetPreference('"
                                        + jsText(key)
                                        + "','"
                                        + "Key not set"
                                        + "')");

                            } else {

                                wv.loadUrl("javascript:mbDidSuccessGetPreference('"
                                        + jsText(key) + "','" + jsText(value) + "')");
                            }
                        }
                    });

                } else if (uri.getHost().equals("setpreference")) {

                    final String key = uri.getQueryParameter("key");
                    String value = uri.getQueryParameter("value");

                    SharedPreferences.Editor editor = getSharedPreferences(
                            "mobappcreator_store", Context.MODE_PRIVATE)
                            .edit();
                    editor.putString("mobileapp://" + key, value);
                    // The write and commit happen on the calling thread; the result is captured in
                    // a final local for the posted reply.
                    final boolean editor_result = editor.commit();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (editor_result) {
                                wv.loadUrl("javascript:mbDidSuccessSetPreference('"
                                        + jsText(key) + "')");
                            } else {
                                wv.loadUrl("javascript:mbDidFailSetPreference('"
                                        + jsText(key)
                                        + "','"
                                        + "Could not write to persistent storage"
                                        + "')");
                            }
                        }
                    });

                } else if (uri.getHost().equals("showloading")) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            progressDialog = new ProgressDialog(PluginVCActivity.this);
                            progressDialog.setCancelable(false);
                            progressDialog.setIndeterminate(false);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            }

                            progressDialog.show();
                            progressDialog.setContentView(R.layout.progress_dialog_style);
                        }
                    });

                } else if (uri.getHost().equals("hideloading")) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    });

                } else if (uri.getHost().equals("opensection")) {

                    String sectionID = uri.getQueryParameter("sectionID");

                    Intent intent = new Intent(PluginVCActivity.this,
                            ModuleLauncher.class);
                    intent.putExtra("section_pos",
                            appState.getSectionPos(sectionID));
                    startActivity(intent);

                } else if (uri.getHost().equals("showmessage")) {

                    String title = uri.getQueryParameter("title");
                    String message = uri.getQueryParameter("message");

                    pushMessageDialog pm = new pushMessageDialog();
                    DialogFragment newFragment = pm.newInstance(title, message);
                    newFragment.setCancelable(false);
                    newFragment.show(getSupportFragmentManager(),
                            "native_alert");

                } else if (uri.getHost().equals("getlocation")) {

                    // The coordinates are read before posting, so the reply uses the values
                    // current at the time of the call.
                    final double lat = appState.getLat();
                    final double lng = appState.getLng();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(lat == 0 && lng == 0 ) {

                                wv.loadUrl("javascript:mbDidFailGetLocation('Location not available')");

                            } else {

                                wv.loadUrl("javascript:mbDidSuccessGetLocation('" + lat
                                    + "','" + lng + "')");
                            }
                        }
                    });

                } else if (uri.getHost().equals("openapp")) {

                    // Here the scheme parameter is a full URI, such as a prefix constant followed
                    // by a path. The prefix picks a package to check for installation; the URI is
                    // then opened as a view intent, falling back to that package's launch intent
                    // if installed, or to a new pushed screen showing the fallback URL if not.
                    String scheme  = uri.getQueryParameter("scheme");
                    final String default_url = uri.getQueryParameter("url");

                    // sometimes passed scheme is different from default scheme
                    // so we default scheme depending on scheme passed
                    String default_package= "";

                    if(scheme.toLowerCase().startsWith(FB_SCHEME)) {
                        default_package = "com.facebook.katana";
                    } else if(scheme.toLowerCase().startsWith(TWITTER_SCHEME)) {
                        default_package = "com.twitter.android";
                    } else if(scheme.toLowerCase().startsWith(WHATSAPP_SCHEME)) {
                        default_package = "com.whatsapp";
                    } else if(scheme.toLowerCase().startsWith(INSTAGRAM_SCHEME)) {
                        default_package = "com.instagram.android";
                    } else if(scheme.toLowerCase().startsWith(PINTEREST_SCHEME)) {
                        default_package = "com.pinterest";
                    }

                    boolean app_installed = false;

                    // A scheme matching none of the prefixes leaves the package empty, so
                    // app_installed stays false and only the view intent is tried.
                    if ( ! default_package.equals("") ) {
                        PackageManager pm = getPackageManager();

                        try {
                            pm.getPackageInfo(default_package,
                                    PackageManager.GET_ACTIVITIES);
                            app_installed = true;
                        } catch (PackageManager.NameNotFoundException e) {
                            app_installed = false;
                        }
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(scheme));
                    // NEW_TASK lets the view intent start outside this activity's task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (app_installed) {

                        Intent LaunchIntent = getPackageManager()
                                .getLaunchIntentForPackage(default_package);

                        try {

                            startActivity(intent);

                        } catch (ActivityNotFoundException e) {

                            startActivity(LaunchIntent);

                        }

                    } else {

                        try {

                            startActivity(intent);

                        } catch (ActivityNotFoundException e) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The fallback URL opens as a pushed page of this section and
                                    // is resolved there as a local name or a remote URL.
                                    Intent intent = new Intent(PluginVCActivity.this, PluginVCActivity.class);
                                    intent.putExtra("section_pos", section_pos);
                                    intent.putExtra("page", default_url);
                                    intent.putExtra("navigation_type", 1);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                }
                            });
                        }
                    }

                } else if (uri.getHost().equals("navigate.push")) {

                    final String page = uri.getQueryParameter("page");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(PluginVCActivity.this, PluginVCActivity.class);
                            intent.putExtra("section_pos", section_pos);
                            intent.putExtra("page", page);
                            intent.putExtra("navigation_type", 1);
                            startActivity(intent);
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }
                    });

                } else if (uri.getHost().equals("navigate.modal")) {

                    final String page = uri.getQueryParameter("page");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(PluginVCActivity.this,PluginVCActivity.class);
                            intent.putExtra("section_pos", section_pos);
                            intent.putExtra("page", page);
                            intent.putExtra("navigation_type", 2);
                            startActivity(intent);
                            overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                        }
                    });

                } else if (uri.getHost().equals("closestartupmodule")) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            SharedPreferences sharedPref = getSharedPreferences( "startup_section_" + section.getSectionID(), Context.MODE_PRIVATE);

                            if (sharedPref != null) {
                                sharedPref.edit().putString( "hash", section.getStartup_hash()).commit();

                                Intent returnIntent = new Intent();
                                setResult(RESULT_OK, returnIntent);
                                finish();
                            }
                        }
                    });

                } else if (uri.getHost().equals("navigate.back")) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            onBackPressed();
                        }
                    });

                } else if (uri.getHost().equals("authenticateFB")) {

                    final String appId = uri.getQueryParameter("client_id");
                    final String redirect_uri = uri.getQueryParameter("redirect_uri");
                    final String permissions = uri.getQueryParameter("scope");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(PluginVCActivity.this, FBAuthenticationActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("section_pos",
                                    section_pos);
                            bundle.putString("appId",appId);
                            bundle.putString("redirect_uri",redirect_uri);
                            bundle.putString("permissions",permissions);
                            i.putExtras(bundle);

                            startActivityForResult(i,2);
                            overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                        }
                    });

                } else if (uri.getHost().equals("getmedia")) {

                    mCameraHandler = new CameraHandler(new Controller());
                    mCameraHandler.openFileChooser("", "filesystem");

                } else if (uri.getHost().equals("addrightbuttonimage")) {

                    final String imgSrc = uri.getQueryParameter("imgSrc");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMenuOption(0);
                            setMenuOptionIcon(0, getDir("mobappcreator_store",Context.MODE_PRIVATE) + "/" + pluginVC_dirname + "/" + imgSrc);
                        }
                    });

                } else if (uri.getHost().equals("addrightbuttontext")) {

                    final String title= uri.getQueryParameter("title");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMenuOption(0);
                            setMenuOptionTitle(0, title);
                        }
                    });

                }
            }
        }
    }

    /**
     * A static DialogFragment, so the system can recreate it; title and message live in its
     * arguments and survive that recreation.
     */
    public static class pushMessageDialog extends DialogFragment {
        private pushMessageDialog newInstance(String title, String message) {
            pushMessageDialog frag = new pushMessageDialog();
            Bundle args = new Bundle();
            args.putString("message", message);
            args.putString("title", title);
            frag.setArguments(args);
            return frag;
        }

        /**
         * Builds the alert from the stored arguments; the OK button's empty listener just lets the
         * dialog close itself.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString("message");
            String title = getArguments().getString("title");

            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.icon)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create();

            return dialog;
        }
    }

    /**
     * An open reside menu is closed instead of leaving the screen. Otherwise the screen closes
     * with the reverse of its opening animation: push pages slide right, modal pages slide down,
     * and plain ones use the default.
     */
    public void onBackPressed() {

        boolean resideMenuHandled = false;

        if(config.getMenuType().equals("24")  && resideMenu != null && resideMenu.isOpened()) {
            resideMenu.closeMenu();
            resideMenuHandled = true;
        }

        if (! resideMenuHandled) {

            int in_anim = 0;
            int out_anim = 0;

            // navigation_type: 0 = none, 1 = push, otherwise modal
            if (navigation_type != 0) {
                if (navigation_type == 1) {
                    in_anim = R.anim.push_right_in;
                    out_anim = R.anim.push_right_out;
                } else {
                    in_anim = R.anim.push_down_in;
                    out_anim = R.anim.push_down_out;
                }
            }

            // super.onBackPressed finishes the activity, and overridePendingTransition after it
            // sets the closing animation for that finish.
            super.onBackPressed();

            if (popupWindow != null)
                popupWindow.dismiss();

            if (navigation_type != 0) {
                overridePendingTransition(in_anim, out_anim);
            }
        }
    }

    /**
     * With a drawer (type "4") the toggle handles its own item first. The home button opens the
     * reside menu for type "24" and goes back otherwise, and item 0 is the page's right button,
     * reported to mbTapRightButton. Returns true for every item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        if(config.getMenuType().equals("4")) {
            if( toggle != null && toggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        if (item.getItemId() == android.R.id.home) {

            if (config.getMenuType().equals("24") && resideMenu != null) {
                resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
            } else {
                onBackPressed();
            }

        } else if(item.getItemId() == 0) {
            wv.loadUrl("javascript:mbTapRightButton()");
        }

        return true;
    }

    /**
     * Adds one disabled right-side item with ID 0 and an empty title, always shown in the bar;
     * pages enable it and give it text or an icon through the addrightbutton commands. The
     * findItem check stops a second copy on a later call.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        this.menu = menu;

        if(menu.findItem(0) == null) {
            MenuItem item = menu.add(0, 0, Menu.NONE,"").setEnabled(false);
            MenuItemCompat.setShowAsAction(item,
                    MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    /**
     * Sets the title of the item with the given ID once the menu exists.
     */
    private void setMenuOptionTitle(int id,String title) {
        if(this.menu != null) {
            MenuItem item = this.menu.findItem(id);
            item.setTitle(title);
        }
    }

    /**
     * Scales the icon like calculateInSampleSize does for images: bounds first, then a
     * power-of-two sample for a target of Utils.getRelativeHeight(appState, 24) pixels. A 512x512
     * file with a target of 72 gives halves of 256, then 2, then 4, and 64 stops the loop, so
     * 128x128 is decoded.
     */
    private void setMenuOptionIcon(int id,String iconFile) {
        if(this.menu != null) {
            int icon_size = Utils.getRelativeHeight(appState, 24);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(iconFile, options);

            options.inSampleSize = calculateInSampleSize(options,icon_size,icon_size);
            options.inJustDecodeBounds = false;

            Drawable d = new BitmapDrawable(getResources(),BitmapFactory.decodeFile(iconFile, options));

            MenuItem item = this.menu.findItem(id);
            item.setIcon(d);
        }
    }

    /**
     * Hides the item with the given ID once the menu exists.
     */
    private void hideMenuOption(int id) {
        if(this.menu != null) {
            MenuItem item = this.menu.findItem(id);
            item.setVisible(false);
        }
    }

    /**
     * Only enables the item; it is already in the bar from onCreateOptionsMenu, and enabling it
     * lets taps reach onOptionsItemSelected.
     */
    private void showMenuOption(int id) {
        if(this.menu != null) {
            MenuItem item = this.menu.findItem(id);
            item.setEnabled(true);
        }
    }

    /**
     * Syncs the drawer icon with the drawer state once the activity's state is restored.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if( config.getMenuType().equals("4") && toggle != null) {
            toggle.syncState();
        }
    }

    /**
     * Tells the page it is visible again through mbViewWillAppear, reloads the config when
     * appState reports the app was in the background, stops the timer started in onPause, and
     * brings back the player if it was showing.
     */
    protected void onResume() {
        super.onResume();

        CookieSyncManager.getInstance().startSync();
        wv.loadUrl("javascript:mbViewWillAppear()");

        if(appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }

        appState.stopActivityTransitionTimer();

        if(flmp == null) {
            showFlyPlayer();
        } else if(flmpShown) {
            flmp.setAutoPlay(false);
            flmp.showPlayer();
        }
    }


    /**
     * Syncs cookies, tells the page through mbViewWillDisappear, and starts the timer that
     * onResume stops.
     */
    public void onPause() {
        super.onPause();

        CookieSyncManager.getInstance().sync();
        wv.loadUrl("javascript:mbViewWillDisappear()");
        appState.startActivityTransitionTimer();

        if (flmp != null) {
            // Visibility is read before the player is hidden, so onResume knows whether to show it
            // again.
            flmpShown = flmp.isShown();
            flmp.hidePlayer();
        }
    }

    /**
     * A loading dialog still showing when the activity is destroyed would leak its window, so it
     * is dismissed first.
     */
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Same power-of-two rule as the CameraHandler copy, with height first, used by
     * setMenuOptionIcon for the right-button icon.
     */
    public int calculateInSampleSize( BitmapFactory.Options options, int reqHeight, int reqWidth) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Appends every element of each array in the order given, so [a,b], [] and [c] give [a,b,c];
     * empty arrays add nothing.
     */
    private JSONArray concatArray(JSONArray... arrs)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }
}
