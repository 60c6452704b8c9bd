/*
 * Shows one app section's content in a WebView, either by loading a remote URL or by rendering
 * base64-encoded HTML inside an asset template. onCreate reads the section index and content from
 * the intent, looks up the app and section config, and builds the menu chosen by the menu type. It
 * then applies colors, the logo, the background and tappable header and footer images, and sets up
 * the WebView for the chosen mode. In URL mode a progress dialog, a page-finished script, file
 * choosers and downloads are added, and onActivityResult routes chooser results back to whichever
 * callback is pending. The lifecycle methods keep cookie syncing, the floating media player's
 * visibility and the app's transition timer in step.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.UploadHandler;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.rallalia.mobappcreator.ResideMenu.InitResideMenu;
import com.rallalia.mobappcreator.SideMenu.InitSideMenu;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;
import com.special.ResideMenu.ResideMenu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements the menu click callback so the drawer and reside menus can route item taps back here
 * through onSideNavigationItemClick.
 */
public class WebViewController extends ActionBarActivity implements
		IResideMenuCallback {

	private WebView wv;
	private JSONConfig config;
	private JSONSections section;
	private Drawable backgroundDraw;
	private Drawable iconDraw;
	private Drawable navbarDraw;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle toggle;
	private MainConfig appState;
	private FlyMediaPlayerView flmp;
	private boolean flmpShown;
	private ResideMenu resideMenu;
	/**
	 * Index into the app's sections list, taken from the "section_pos" extra; it selects the
	 * section, its background, its header and footer image URLs, and the highlighted menu item.
	 */
	int section_pos;
	/**
	 * Created anew by the three-argument openFileChooser; onActivityResult forwards FILE_SELECTED
	 * results to it only when it is non-null.
	 */
	private UploadHandler mUploadHandler;
	/**
	 * Request code for the chooser started by onShowFileChooser; it differs from
	 * Controller.FILE_SELECTED (4), so onActivityResult can tell the two upload paths apart.
	 */
	public final static int INPUT_FILE_REQUEST_CODE = 1;
	/**
	 * The one pending callback from onShowFileChooser; a replaced callback first receives null,
	 * and the field is cleared once a result is delivered.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * "file:" URI string of the temp photo file, returned as the result when the camera reports
	 * RESULT_OK without a data intent.
	 */
	private String mCameraPhotoPath;
	/**
	 * Holds the base64 text from "html_data" and is overwritten with the decoded HTML in HTML
	 * mode.
	 */
	private String data;
	/**
	 * A non-null, non-empty value selects URL mode; otherwise the section is rendered from data.
	 */
	private String weburl;
	/**
	 * Created only in URL mode and dismissed from onPageFinished.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loaded first because every later step reads the config and sections from it.
		appState = Utils.getAppConfig(this);
		Bundle extras = getIntent().getExtras();
		// Assumes the intent carries extras; a missing "section_pos" reads as 0, the first
		// section.
		section_pos = extras.getInt("section_pos");
		data = extras.getString("html_data");
		weburl = extras.getString("html_url");
		config = appState.getWs().getConfig();
		section = appState.getWs().getSections().get(section_pos);
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(),
				appState,
				Utils.makeImageURL(appState, config.getIcon(), 0, -1));
		this.backgroundDraw = Utils.loadBackgroundFromFile(
				getApplicationContext(), appState, section_pos);
		// Config colors are stored without '#', so one is prefixed: "FFFFFF" becomes "#FFFFFF";
		// parseColor throws IllegalArgumentException on anything else.
		final Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"
				+ config.getBackgroundColor()));
		this.getWindow().setBackgroundDrawable(bgDrawColor);
		getSupportActionBar().setLogo(iconDraw);
		
		// Shown only when a URL will be loaded; it is cancelable so the user can dismiss it while
		// the page loads.
		if ((weburl != null) && (!weburl.equals(""))) {
			progressDialog = new ProgressDialog(WebViewController.this);
			progressDialog.setMessage(section.getWaitingMessage());
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		// Menu type "0" uses the tab layout; every other type uses the plain layout, and only "4"
		// (drawer) and "24" (reside menu) add a menu, so other values get none.
		if (config.getMenuType().equals("0")) {
			setContentView(R.layout.webviewcontroller_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		} else {
			setContentView(R.layout.webviewcontroller);
			if ((config.getMenuType().equals("4"))
					|| (config.getMenuType().equals("24"))) {
				if (config.getMenuType().equals("24")) {
					// The reside menu replaces the up icon, and once attached it receives every
					// touch through dispatchTouchEvent.
					getSupportActionBar().setHomeAsUpIndicator(
							R.drawable.sidemenu_icon);
					InitResideMenu rsm = new InitResideMenu(this, section_pos);
					resideMenu = rsm.getResideMenu();
					resideMenu.attachToActivity(this);
					rsm.setupMenu(Utils.getMenuItems(appState));
					rsm.setMenuClickCallback(this);
				} else {
					mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
					mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
					InitSideMenu sm = new InitSideMenu(this, mDrawerLayout,
							mDrawerList, section_pos);
					sm.setupMenu(Utils.getMenuItems(appState));
					sm.setMenuClickCallback(this);

					// toggle is assigned only here, so onPostCreate and onOptionsItemSelected use
					// it only when the menu type is "4".
					toggle = sm.getActionBarDrawerToggle();
				}
			}
		}

		// Both layouts must contain main_view, which takes the section background.
		final RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);

		// setBackground exists from API 16; older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			main_view.setBackground(backgroundDraw);
		} else {
			main_view.setBackgroundDrawable(backgroundDraw);
		}

		// createInstance must come before any getInstance call; syncing is restarted in onResume
		// and flushed in onPause.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();

		// Called after setContentView because it looks up the player view in the layout.
		showFlyPlayer();

		String title = section.getName();
		// The section color wins; an empty section value leaves just "#", which then falls back to
		// the app color, so "" becomes "#" plus the config color.
		String navBarColor = "#" + section.getNavigationBarColor();
		if (navBarColor.equals("#")) {
			navBarColor = "#" + config.getNavigationBarColor();
		}

		getSupportActionBar()
				.setBackgroundDrawable(
						new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A configured navbar image replaces the color background set just above.
		if (config.getAppNavBarAndroidImage().equals("") == false) {
			navbarDraw = Utils.loadDrawableFromFile(
					this.getApplicationContext(),
					appState,
					Utils.makeImageURL(appState,
							config.getAppNavBarAndroidImage(), 1, -1));

			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}

		Resources r = getResources();

		if (section.getHeader() != null && (!section.getHeader().equals(""))) {

			ImageView headerImage = (ImageView) this
					.findViewById(R.id.header_img);

			// Header height is a dp string converted to pixels, e.g. "50" at density 2.0 gives 100
			// px; Float.parseFloat throws NumberFormatException on non-numeric text.
			headerImage.getLayoutParams().height = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							Float.parseFloat(section.getHeaderHeight()),
							r.getDisplayMetrics());

			// The pixel drawable is shown until the remote image arrives.
			UrlImageViewHelper.setUrlDrawable(headerImage, Utils
					.makeImageURL(appState, section.getHeader(), 1,
							section_pos), R.drawable.pixel);

			if (section.getHeaderLink() != null
					&& (!section.getHeaderLink().equals(""))) {
				
				headerImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						if (section.getHeaderLink()
								.startsWith("youtube:") == true) {
							String[] separated = section.getHeaderLink()
									.split(":");
							String url = "ytv://" + separated[1];
							Intent lVideoIntent = new Intent(null, Uri
									.parse(url),
									WebViewController.this,
									OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						} else if (section.getHeaderLink()
								.startsWith("mobileapp://") == true) {
							
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse(section.getHeaderLink()));
							try {
								// With a tab, drawer or reside menu, the target replaces this
								// screen (clear top, no animation, finish); otherwise it is
								// stacked on top. A missing handler is ignored, so the tap does
								// nothing.
								if ((config.getMenuType().equals("0"))
										|| (config.getMenuType().equals("4"))
										|| (config.getMenuType().equals("24"))) {
									intent.addFlags(
											Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(0, 0);
									finish();
								} else {
									startActivity(intent);
								}
							} catch (ActivityNotFoundException anfe) {
							}
							
						} else {
							Intent i = new Intent(WebViewController.this,
									WebBrowserView.class);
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

		// The footer follows the header's logic, using the footer's own height, image and link.
		if (section.getFooter() != null && (!section.getFooter().equals(""))) {

			ImageView footerImage = (ImageView) this
					.findViewById(R.id.footer_img);

			footerImage.getLayoutParams().height = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							Float.parseFloat(section.getFooterHeight()),
							r.getDisplayMetrics());

			UrlImageViewHelper.setUrlDrawable(footerImage, Utils
					.makeImageURL(appState, section.getFooter(), 1,
							section_pos), R.drawable.pixel);

			if (section.getFooterLink() != null
					&& (!section.getFooterLink().equals(""))) {
				
				footerImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						if (section.getFooterLink()
								.startsWith("youtube:") == true) {
							String[] separated = section.getFooterLink()
									.split(":");
							String url = "ytv://" + separated[1];
							Intent lVideoIntent = new Intent(null, Uri
									.parse(url),
									WebViewController.this,
									OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						} else if (section.getFooterLink()
								.startsWith("mobileapp://") == true) {

							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse(section.getFooterLink()));
							try {
								if ((config.getMenuType().equals("0"))
										|| (config.getMenuType().equals("4"))
										|| (config.getMenuType().equals("24"))) {
									intent.addFlags(
											Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(0, 0);
									finish();
								} else {
									startActivity(intent);
								}
							} catch (ActivityNotFoundException anfe) {
							}

						} else {
							Intent i = new Intent(WebViewController.this,
									WebBrowserView.class);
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

		// A plain WebViewClient keeps navigation inside the WebView; each mode replaces it with
		// its own client below.
		wv = (WebView) this.findViewById(R.id.webview);
		wv.setWebViewClient(new WebViewClient());
		wv.getSettings().setSupportZoom(true);
		// Enables pinch zoom but hides the on-screen zoom buttons; setDisplayZoomControls needs
		// API 11.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			wv.getSettings().setBuiltInZoomControls(true);
			wv.getSettings().setDisplayZoomControls(false);
		}
		// "1" turns on overview mode and the wide viewport, so the page is scaled to fit the
		// screen width.
		if (section.getScalesPageToFit().equals("1")) {
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.getSettings().setUseWideViewPort(true);
		}
		
		wv.getSettings().setJavaScriptEnabled(true);
		// These file-URL access settings exist only from API 16.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			wv.getSettings().setAllowFileAccessFromFileURLs(false);
			wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setDatabaseEnabled(true);
		// An explicit database path is set only below KitKat, built from the package name.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			wv.getSettings().setDatabasePath(
					"/data/data/" + wv.getContext().getPackageName()
							+ "/databases/");
		}
		
		if ((weburl != null) && (!weburl.equals(""))) {
			// After each page finishes, this client runs a script that hides the first element
			// with class "aclb" and the element with id "u_0_c", flushes cookies and closes the
			// dialog.
			wv.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					wv.loadUrl("javascript:(function() { "
							+ "document.getElementsByClassName('aclb')[0].style.display = 'none';"
							+ "document.getElementById('u_0_c').style.display = 'none';" + "})()");
					CookieSyncManager.getInstance().sync();
					
					// In this branch weburl is non-empty, so the dialog is dismissed on every
					// finished page.
					if (!weburl.equals("")) {
						progressDialog.dismiss();
					}
				}
			});
			// The openFileChooser methods are not overrides; each overload calls the next, ending
			// in the three-argument form.
			wv.setWebChromeClient(new WebChromeClient() {

				public void openFileChooser(
						ValueCallback<Uri> uploadMsg) {
					openFileChooser(uploadMsg, "");
				}

				public void openFileChooser(
						ValueCallback<Uri> uploadMsg,
						String acceptType) {
					openFileChooser(uploadMsg, "", "filesystem");
				}

				public void openFileChooser(
						ValueCallback<Uri> uploadMsg,
						String acceptType, String capture) {

					// A new handler replaces any earlier one; Controller gives it this activity,
					// and its result comes back through onActivityResult with FILE_SELECTED.
					mUploadHandler = new UploadHandler(new Controller());
					mUploadHandler.openFileChooser(uploadMsg,
							acceptType, capture);

				}

				@Override
				public boolean onShowFileChooser(
						WebView webView,
						final ValueCallback<Uri[]> filePathCallback,
						FileChooserParams fileChooserParams) {
					// An earlier pending callback is answered with null before it is replaced, so
					// the page is not left waiting on it.
					if (mFilePathCallback != null) {
						mFilePathCallback.onReceiveValue(null);
					}
					mFilePathCallback = filePathCallback;

					Intent takePictureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera is offered only if some app handles image capture; if the photo
					// file cannot be created, the camera option is dropped by nulling the intent.
					if (takePictureIntent
							.resolveActivity(getPackageManager()) != null) {
						// Create the File where the photo should go
						File photoFile = null;
						try {
							photoFile = createImageFile();
							takePictureIntent.putExtra(
									"PhotoPath",
									mCameraPhotoPath);
						} catch (IOException ex) {

						}
						// Continue only if the File was successfully
						// created
						if (photoFile != null) {
							mCameraPhotoPath = "file:"
									+ photoFile.getAbsolutePath();
							takePictureIntent.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(photoFile));
						} else {
							takePictureIntent = null;
						}
					}

					// The gallery picker is limited to openable image content.
					Intent contentSelectionIntent = new Intent(
							Intent.ACTION_GET_CONTENT);
					contentSelectionIntent
							.addCategory(Intent.CATEGORY_OPENABLE);
					contentSelectionIntent.setType("image/*");

					Intent[] intentArray;
					if (takePictureIntent != null) {
						intentArray = new Intent[] { takePictureIntent };
					} else {
						intentArray = new Intent[0];
					}

					// The content picker is the main intent and the camera is an extra initial
					// intent; with no camera app, intentArray is empty and only the picker is
					// shown.
					Intent chooserIntent = new Intent(
							Intent.ACTION_CHOOSER);
					chooserIntent.putExtra(Intent.EXTRA_INTENT,
							contentSelectionIntent);
					chooserIntent.putExtra(Intent.EXTRA_TITLE,
							"Image Chooser");
					chooserIntent.putExtra(
							Intent.EXTRA_INITIAL_INTENTS,
							intentArray);

					startActivityForResult(chooserIntent,
							INPUT_FILE_REQUEST_CODE);

					// Returning true tells the WebView that mFilePathCallback will be answered
					// later.
					return true;
				}

			});
			wv.setDownloadListener(new DownloadListener() {
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {

					// Below Gingerbread (API 9) there is no DownloadManager, so the URL is handed
					// to another app via ACTION_VIEW.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setType(mimetype);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} else {
						DownloadManager.Request request = new DownloadManager.Request(
								Uri.parse(url));
						// Media scanning and the completion notification need API 11.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							request.allowScanningByMediaScanner();
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						}
						// The file name is guessed from the URL, content disposition and MIME
						// type; the MIME type is then derived again from the name's extension and
						// may be null.
						String fname = URLUtil.guessFileName(url,
								contentDisposition, mimetype);
						String fmimetype = getMimeType(fname);
						request.setMimeType(fmimetype);
						// The file is saved in the public Downloads folder under the guessed name.
						request.setDestinationInExternalPublicDir(
								Environment.DIRECTORY_DOWNLOADS, fname);
						DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
						dm.enqueue(request);
					}
				}
			});
			// Loading starts only after all clients and the download listener are set.
			wv.loadUrl(weburl);
		} else {
			// data is HTML encoded as a base64 string
			byte[] htmlbinary = Base64.decode(data, Base64.DEFAULT);
			// Every Java platform must support UTF-8, so this catch is not reached in practice.
			try {
				data = new String(htmlbinary, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}

			// Reads the htmlBody.txt template from the assets with a single read into a buffer
			// sized by available().
			byte[] htmlbuffer = null;
			try {
				InputStream is = this.getAssets().open("htmlBody.txt");
				int size = is.available();
				htmlbuffer = new byte[size];
				is.read(htmlbuffer);
				is.close();
			} catch (IOException e) {
			}

			// Placeholders are filled from the config; __htmlContent__ is replaced last, so
			// placeholder-like text inside the section's HTML is left untouched.
			String resultFile = new String(htmlbuffer);
			resultFile = resultFile.replace("__fontName__",
					config.getDescriptionFont());
			resultFile = resultFile.replace("__fontSize__",
					config.getDescriptionFontSize());
			resultFile = resultFile.replace("__fontColor__",
					config.getDescriptionFontColor());
			resultFile = resultFile.replace("__linkColor__",
					config.getLinkFontColor());
			// From API 11 the body is transparent so the layout background shows through; older
			// versions use the odd-row color.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				resultFile = resultFile.replace("__bodyColor__",
						"transparent");
			} else {
				resultFile = resultFile.replace("__bodyColor__",
						config.getRowOddColor());
			}
			resultFile = resultFile.replace("__borderColor__",
					config.getBorderColor());
			resultFile = resultFile.replace("__htmlContent__", data);
			// In HTML mode every link tap goes to an external ACTION_VIEW handler, and returning
			// true keeps the WebView on the template page; a missing handler is ignored.
			wv.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException anfe) {
					}
					return true;
				}
			});
			// A null base URL means relative links in the content have no base to resolve against.
			wv.loadDataWithBaseURL(null, resultFile, "text/html",
					"utf-8", null);
		}

		// Below Jelly Bean the WebView is made fully transparent; later versions use a color with
		// alpha 1 out of 255.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // Support for Android
											// versions lower than JellyBean
			wv.setBackgroundColor(Color.TRANSPARENT);
		} else {
			wv.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}
		
		// Starts an asynchronous event registration keyed by "sectionID" and this section's ID.
		new AsyncEventRegister(this, "sectionID", section.getSectionID())
				.execute();
	}

	/**
	 * Creates the camera's output file in the public Pictures folder: "JPEG_" plus a
	 * yyyyMMdd_HHmmss timestamp and "_", then a unique suffix from createTempFile, ending in
	 * ".jpg"; throws IOException if the file cannot be created.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
		File imageFile = File.createTempFile(imageFileName, ".jpg",
				storageDir);
		return imageFile;
	}

	/**
	 * Returns the MIME type for the name's extension, e.g. "report.pdf" gives "pdf" and then
	 * "application/pdf"; an unknown or absent extension yields null.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extension);
		}
		return type;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// FILE_SELECTED (4) results belong to the older UploadHandler path.
		if (requestCode == Controller.FILE_SELECTED) {
			if (mUploadHandler != null) {
				mUploadHandler.onResult(resultCode, intent);
			}
		} else if (requestCode == INPUT_FILE_REQUEST_CODE
				&& mFilePathCallback != null) {
			Uri[] results = null;

			// Check that the response is a good one
			if (resultCode == Activity.RESULT_OK) {
				if (intent == null) {
					// If there is not data, then we may have taken a photo
					if (mCameraPhotoPath != null) {
						results = new Uri[] { Uri.parse(mCameraPhotoPath) };
					}
				} else {
					String dataString = intent.getDataString();
					if (dataString != null) {
						results = new Uri[] { Uri.parse(dataString) };
					}
				}
			}

			mFilePathCallback.onReceiveValue(results);
			// Cleared so that the check in onShowFileChooser never answers a callback that has
			// already been used.
			mFilePathCallback = null;
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}

	}

	/**
	 * An inner class, so getActivity can return the enclosing activity to UploadHandler.
	 */
	public class Controller implements UploadHandler.Controller {
		public static final int FILE_SELECTED = 4;

		public Activity getActivity() {
			return WebViewController.this;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; only when there is none does default handling
		// run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {

		if (appState.getWs().getSections().get(itemId).getType()
				.equals("RadioVC")) {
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
	 * Looks up the player view on first use, reinitializes it, and force-plays from the given song
	 * index.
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

	/*
	 * If a media player section is set and the player is not yet shown,
	 * display the minified player.
	 */
	public void showFlyPlayer() {
		// Runs only when a media section is set and no player has been looked up yet; once flmp is
		// set, this does nothing.
		if (appState.getMpSection() != -1 && flmp == null) {
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}

	@Override
	public void onBackPressed() {

		// With the reside menu, Back first closes an open menu and only then does default
		// handling.
		if (config.getMenuType().equals("24")) {
			if (resideMenu.isOpened()) {
				resideMenu.closeMenu();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Short-circuiting consults toggle only for menu type "4", where it was set; if toggle
		// handles the item, nothing else runs. Otherwise Home opens the reside menu or acts as
		// Back. Always returns true.
		if ((!config.getMenuType().equals("4"))
				|| !toggle.onOptionsItemSelected(item)) {
			if (item.getItemId() == android.R.id.home) {
				if (config.getMenuType().equals("24")) {
					resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
				} else {
					onBackPressed();
				}
			}
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With menu type "24", every touch goes to the reside menu, which was attached in
		// onCreate.
		return config.getMenuType().equals("24") ? resideMenu
				.dispatchTouchEvent(ev) : super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After restore, syncs the drawer indicator with the drawer's open or closed state.
		if (config.getMenuType().equals("4")) {
			toggle.syncState();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();

		// After a return from the background, the app config is fetched again.
		if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}

		// Stops the timer started in onPause, so only a real departure lets it run.
		appState.stopActivityTransitionTimer();

		// Restores the player only if it was visible at pause time, without auto-playing.
		if (flmp == null) {
			showFlyPlayer();
		} else if (flmpShown) {
			flmp.setAutoPlay(false);
			flmp.showPlayer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().sync();
		appState.startActivityTransitionTimer();

		if (flmp != null) {
			// Visibility is recorded before hiding so onResume can restore it.
			flmpShown = flmp.isShown();
			flmp.hidePlayer();
		}
	}

}
