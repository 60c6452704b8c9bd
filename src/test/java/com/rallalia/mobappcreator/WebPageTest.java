/*
 * Robolectric tests of the web page sections, each opened through ModuleLauncher with the shipped
 * config saved as the app's. Section 10 must load its URL behind a progress dialog and pass
 * downloads to DownloadManager. File inputs, through both the older openFileChooser call and
 * onShowFileChooser, must open a chooser and hand back the picked Uri. Sections 11 and 12 must
 * show their HTML body and send links to other apps.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobappcreator.app_56674_83124.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends AppTest {

	static JsonObject shippedJson() throws Exception {
		return JsonParser.parseString(shippedConfig()).getAsJsonObject();
	}

	// Opens the section as a menu tap does (ModuleLauncher with section_pos), with this config saved as the app's.
	static Activity section(JsonObject ws, int pos) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		((MainConfig) ctx).setWs(null);
		ctx.getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).edit().putString("appConfig", ws.toString()).commit();
		Activity launcher = Robolectric.buildActivity(ModuleLauncher.class,
				new Intent(ctx, ModuleLauncher.class).putExtra("section_pos", pos)).setup().get();
		// setup() takes the launcher through create, start and resume; the intent it starts there
		// is read from its shadow and passed to open.
		return open(shadowOf(launcher).getNextStartedActivity());
	}

	// The system's "media" provider as far as Intent needs it: it turns the camera's file:// output into a content:// Uri.
	public static class FakeMediaProvider extends ContentProvider {
		public Bundle call(String method, String arg, Bundle in) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + new File(arg).getName()));
			return out;
		}
		public boolean onCreate() { return true; }
		// a picked file: content://media/<volume>/<kind>/media/<its path>
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			c.addRow(new Object[] {u.getPath().replaceFirst("^(/[^/]*){3}", "")});
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static WebView webView(Activity a) {
		return (WebView) a.findViewById(R.id.webview);
	}

	@Test
	public void webSectionLoadsItsUrlAndHandsDownloadsToDownloadManager() throws Exception {
		// Clearing the recorded download requests first makes the count of 1 checked below belong
		// to this test alone.
		ShadowDownloadManager.reset();
		Activity page = section(shippedJson(), 10);
		WebView wv = webView(page);
		ShadowWebView swv = shadowOf(wv);
		assertEquals("https://www.appbuilder.example/welcome.html", swv.getLastLoadedUrl());
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		swv.getWebViewClient().onPageFinished(wv, swv.getLastLoadedUrl());
		assertTrue(!ShadowProgressDialog.getLatestDialog().isShowing());

		// The Content-Disposition names report.pdf, and the request's destination must end in
		// /report.pdf.
		swv.getDownloadListener().onDownloadStart("https://www.appbuilder.example/files/report.pdf", "ua",
				"attachment; filename=report.pdf", "application/pdf", 100);
		DownloadManager dm = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager sdm = shadowOf(dm);
		assertEquals(1, sdm.getRequestCount());
		DownloadManager.Request request = sdm.getRequest(0);
		assertEquals("https://www.appbuilder.example/files/report.pdf", shadowOf(request).getUri().toString());
		assertTrue(shadowOf(request).getDestination().toString(), shadowOf(request).getDestination().toString().endsWith("/report.pdf"));
	}

	@Test
	public void fileInputGoesThroughUploadHandlerAndGetsTheChosenFile() throws Exception {
		Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
		Activity page = section(shippedJson(), 10);
		WebChromeClient chrome = shadowOf(webView(page)).getWebChromeClient();
		final Uri[] chosen = new Uri[1];
		// the <input type=file> call of the older WebViews
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class).invoke(chrome,
				new ValueCallback<Uri>() {
					public void onReceiveValue(Uri value) {
						chosen[0] = value;
					}
				}, "image/*", "");
		Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		Uri file = Uri.parse("content://media/external/images/media/7");
		shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
		assertEquals(file, chosen[0]);

		// the <input type=file> call of today's WebViews
		final Uri[][] chosenNow = new Uri[1][];
		chrome.onShowFileChooser(webView(page), new ValueCallback<Uri[]>() {
			public void onReceiveValue(Uri[] value) {
				chosenNow[0] = value;
			}
		}, null);
		chooser = shadowOf(page).getNextStartedActivityForResult().intent;
		shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
		assertEquals(file, chosenNow[0][0]);
	}

	@Test
	public void htmlBodyPagesShowTheirHtmlAndSendLinksOut() throws Exception {
		// For each HTML-body section, the data given to loadDataWithBaseURL must hold its own
		// text, with no __htmlContent__ marker left in it.
		for (int pos : new int[] {11, 12}) {
			Activity page = section(shippedJson(), pos);
			ShadowWebView swv = shadowOf(webView(page));
			String html = swv.getLastLoadDataWithBaseURL().data;
			assertTrue(html, html.contains(pos == 11 ? "<h1>About us</h1>" : "&copy; 2015 Sample App"));
			assertTrue(html, !html.contains("__htmlContent__"));
			swv.getWebViewClient().shouldOverrideUrlLoading(webView(page), "mailto:info@sample.example");
			Intent out = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, out.getAction());
			assertEquals("mailto:info@sample.example", out.getDataString());
			// a link that no installed app opens leaves the page as it is
			shadowOf(page.getApplication()).checkActivities(true);
			swv.getWebViewClient().shouldOverrideUrlLoading(webView(page), "nosuchapp://open");
			shadowOf(page.getApplication()).checkActivities(false);
			assertTrue(!page.isFinishing());
		}
	}
}
