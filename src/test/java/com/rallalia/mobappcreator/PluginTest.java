package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.app.AlertDialog;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mobappcreator.app_56674_83124.R;
import com.rallalia.mobappcreator.PluginModule.FBAuthenticationActivity;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginTest.RecordingWebView.class)
public class PluginTest extends AppTest {

	// Keeps every URL a WebView is asked to load, the javascript: calls of the app to the page among them.
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Shadows are created per WebView instance, so each view keeps its own list in call order.
		 */
		public final List<String> urls = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			urls.add(url);
			// Calling super keeps ShadowWebView's own tracking of loaded URLs working.
			super.loadUrl(url);
		}
	}

	static List<String> urls(WebView wv) {
		// The cast holds only because the class-level @Config installs RecordingWebView as the
		// WebView shadow.
		return ((RecordingWebView) Shadow.extract(wv)).urls;
	}

	static String last(WebView wv) {
		// Throws if nothing has been loaded yet.
		return urls(wv).get(urls(wv).size() - 1);
	}

	// Downloads and unpacks the config's files and plug-in packages, as AsyncConfRetrieve does with a new config.
	static void downloadFiles(JsonObject ws) {
		Context ctx = RuntimeEnvironment.getApplication();
		// Gson maps the web-service JSON onto WSResponse.
		WSResponse res = new Gson().fromJson(ws.toString(), WSResponse.class);
		// The application object serves both as Context and as MainConfig; files are downloaded
		// first and renamed afterwards.
		Utils.downloadAppFiles(ctx, (MainConfig) ctx, res);
		Utils.renameDownloadedFiles(ctx, (MainConfig) ctx, res);
	}

	static Activity pluginPage() throws Exception {
		JsonObject ws = WebPageTest.shippedJson();
		downloadFiles(ws);
		// Opens section 22 after its package is unpacked.
		return WebPageTest.section(ws, 22);
	}

	static boolean link(Activity page, String url) {
		WebView wv = WebPageTest.webView(page);
		// Returns the client's decision; true means the app handled the URL itself instead of
		// letting the WebView load it.
		return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
	}

	@Test
	public void packageIsUnpackedAndItsPageGetsTheAppsData() throws Exception {
		// Without downloadFiles there is no package to load.
		Activity missing = WebPageTest.section(WebPageTest.shippedJson(), 22);
		assertEquals(missing.getString(R.string.content_not_found), ShadowToast.getTextOfLatestToast());
		// With the package missing, only mbViewWillAppear is sent and no page is loaded.
		assertEquals(Arrays.asList("javascript:mbViewWillAppear()"), urls(WebPageTest.webView(missing)));

		Activity page = pluginPage();
		// Packages unpack into the app's private "mobappcreator_store" directory, in a folder
		// named after the section ID.
		File index = new File(page.getDir("mobappcreator_store", Context.MODE_PRIVATE), "123_pluginvc/index.html");
		assertTrue(index.isFile());
		WebView wv = WebPageTest.webView(page);
		assertEquals("file://" + index.getPath(), urls(wv).get(0));

		int before = urls(wv).size();
		// Finishing the page triggers the injection whose answers are checked below.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, urls(wv).get(0));
		// Only the URLs loaded after the page finished are the injected scripts.
		List<String> js = urls(wv).subList(before, urls(wv).size());
		// The injected scripts arrive in a fixed order: mbConfig, mbSection, mbDevice, the
		// package's own script, and mbDeviceReady last.
		assertTrue(js.get(0), js.get(0).startsWith("javascript:mbConfig=") && js.get(0).contains("\"appName\":\"Sample App\""));
		assertTrue(js.get(1), js.get(1).startsWith("javascript:mbSection=") && js.get(1).contains("\"sectionID\":\"123\""));
		assertTrue(js.get(2), js.get(2).startsWith("javascript:mbDevice=") && js.get(2).contains("\"platform\":\"Android\""));
		assertEquals("javascript:var sampleVariable = 1;", js.get(3));
		assertEquals("javascript:mbDeviceReady()", js.get(4));
	}

	@Test
	public void pageLinkCommandsActAndAnswerThePage() throws Exception {
		Activity page = pluginPage();
		WebView wv = WebPageTest.webView(page);
		ShadowActivity sa = shadowOf(page);

		link(page, "mobileapp://setpreference?key=color&value=red");
		assertEquals("red", page.getSharedPreferences("mobappcreator_store", 0).getString("mobileapp://color", null));
		assertEquals("javascript:mbDidSuccessSetPreference('color')", last(wv));
		link(page, "mobileapp://getpreference?key=color");
		assertEquals("javascript:mbDidSuccessGetPreference('color','red')", last(wv));
		link(page, "mobileapp://getpreference?key=size");
		// An unknown key gets the fail callback with "Key not set".
		assertEquals("javascript:mbDidFailGetPreference('size','Key not set')", last(wv));
		// a stored text with an apostrophe and a line break comes back as a script string that holds it
		link(page, "mobileapp://setpreference?key=note&value=It%27s%0Adone");
		link(page, "mobileapp://getpreference?key=note");
		// %27 and %0A decode to an apostrophe and a line break, and the answer escapes both as \'
		// and \n inside the quoted string.
		assertEquals("javascript:mbDidSuccessGetPreference('note','It\\'s\\ndone')", last(wv));

		link(page, "mobileapp://getlocation");
		// With no location set, getlocation fails.
		assertEquals("javascript:mbDidFailGetLocation('Location not available')", last(wv));

		link(page, "mobileapp://opensection?sectionID=112");
		Intent open = sa.getNextStartedActivity();
		assertEquals(ModuleLauncher.class.getName(), open.getComponent().getClassName());
		// The section ID is turned into the launcher position: here 112 gives 11.
		assertEquals(11, open.getIntExtra("section_pos", -1));

		// a page of the package, with a query the file check leaves out
		link(page, "mobileapp://navigate.push?page=index.html%3Ftab%3D2");
		// The page parameter decodes to "index.html?tab=2"; the file check looks only at the part
		// before the query, and the pushed page keeps the query.
		Intent push = sa.getNextStartedActivity();
		assertEquals(PluginVCActivity.class.getName(), push.getComponent().getClassName());
		String pushed = urls(WebPageTest.webView(open(push))).get(0);
		assertTrue(pushed, pushed.startsWith("file://") && pushed.endsWith("/123_pluginvc/index.html?tab=2"));

		link(page, "mobileapp://share?text=Look&link=https://www.sample.example/");
		Intent share = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The link parameter, not the text, is what is sent as EXTRA_TEXT.
		assertEquals("https://www.sample.example/", share.getStringExtra(Intent.EXTRA_TEXT));

		link(page, "mobileapp://showmessage?title=Hello&message=From%20the%20plugin");
		// Running the main looper lets the posted dialog show.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("From the plugin", shadowOf(dialog).getMessage().toString());
		// Hiding when nothing is showing must not fail.
		link(page, "mobileapp://hideloading");
		link(page, "mobileapp://showloading");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		link(page, "mobileapp://hideloading");
		// hideloading dismisses the dialog that showloading opened.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());

		int loaded = urls(wv).size();
		// An unknown command is still consumed, but it starts nothing and sends no answer.
		assertTrue(link(page, "mobileapp://nosuchcommand?x=1"));
		assertNull(sa.getNextStartedActivity());
		assertEquals(loaded, urls(wv).size());

		link(page, "https://www.sample.example/more.html");
		// An ordinary web link is loaded in the same WebView.
		assertEquals("https://www.sample.example/more.html", last(wv));
	}

	@Test
	public void onlyThePluginsOwnPagesUseTheCommandsAndNoFileURLReadsOtherFiles() throws Exception {
		Activity page = pluginPage();
		WebView wv = WebPageTest.webView(page);
		assertTrue(!wv.getSettings().getAllowFileAccessFromFileURLs() && !wv.getSettings().getAllowUniversalAccessFromFileURLs());
		Object bridge = shadowOf(wv).getJavascriptInterface("MbAndroid");
		// Reached through reflection because the bridge's class is not visible here; setAccessible
		// allows the call on a non-public class.
		Method sendCmd = bridge.getClass().getMethod("sendCmd", String.class);
		sendCmd.setAccessible(true);
		WebViewClient client = shadowOf(wv).getWebViewClient();

		// the user follows a link of the plug-in to a page on the web: that page gets no answer
		link(page, "https://www.sample.example/more.html");
		// Starting a page that is not the package's own makes the commands from both the link path
		// and the bridge stop answering.
		client.onPageStarted(wv, "https://www.sample.example/more.html", null);
		int loaded = urls(wv).size();
		link(page, "mobileapp://getpreference?key=color");
		sendCmd.invoke(bridge, "mobileapp://getlocation");
		// Idling runs any answer that might have been posted, so an unchanged count means none was
		// sent.
		ShadowLooper.idleMainLooper();
		assertEquals(loaded, urls(wv).size());

		// back on the plug-in's page the commands answer again
		client.onPageStarted(wv, urls(wv).get(0), null);
		link(page, "mobileapp://getpreference?key=color");
		// Preferences start empty in each test, so "color" is not set here.
		assertEquals("javascript:mbDidFailGetPreference('color','Key not set')", last(wv));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void getMediaSendsThePickedPictureToThePage() throws Exception {
		Robolectric.setupContentProvider(WebPageTest.FakeMediaProvider.class, "media");
		Activity page = pluginPage();
		// the chooser takes any file: a sound is no picture, and the page gets nothing
		link(page, "mobileapp://getmedia?type=image&source=library");
		int loaded = urls(WebPageTest.webView(page)).size();
		// The chooser accepts any file, so an audio URI comes back and the page is sent nothing.
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/audio/media/" + new File("stubs/server/data/files/song1.wav").getAbsolutePath())));
		assertEquals(loaded, urls(WebPageTest.webView(page)).size());

		link(page, "mobileapp://getmedia?type=image&source=library");
		ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
		// getmedia opens a chooser for a result.
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// the media provider knows the picked picture's file
		shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/" + new File("stubs/server/data/files/photo1.png").getAbsolutePath())));
		String answer = last(WebPageTest.webView(page));
		// The answer carries the picture's data as its first argument and an empty second one.
		assertTrue(answer, answer.startsWith("javascript:mbDidSuccessGetMedia('/9j/") && answer.endsWith("','')"));
	}

	@Test
	public void javaScriptBridgeCommandsActAndAnswerThePage() throws Exception {
		Activity page = pluginPage();
		WebView wv = WebPageTest.webView(page);
		Object bridge = shadowOf(wv).getJavascriptInterface("MbAndroid");
		Method sendCmd = bridge.getClass().getMethod("sendCmd", String.class);
		sendCmd.setAccessible(true);

		((MainConfig) page.getApplication()).setLat(40.5);
		((MainConfig) page.getApplication()).setLng(-3.25);
		sendCmd.invoke(bridge, "mobileapp://getlocation");
		// The stored coordinates come back as strings in the success callback.
		assertEquals("javascript:mbDidSuccessGetLocation('40.5','-3.25')", last(wv));

		sendCmd.invoke(bridge, "mobileapp://setpreference?key=level&value=3");
		assertEquals("javascript:mbDidSuccessSetPreference('level')", last(wv));
		sendCmd.invoke(bridge, "mobileapp://getpreference?key=level");
		assertEquals("javascript:mbDidSuccessGetPreference('level','3')", last(wv));

		sendCmd.invoke(bridge, "mobileapp://settitle?title=Scores");
		// settitle sets the support action bar's title.
		assertEquals("Scores", ((ActionBarActivity) page).getSupportActionBar().getTitle());

		sendCmd.invoke(bridge, "mobileapp://opensection?sectionID=111");
		assertEquals(10, shadowOf(page).getNextStartedActivity().getIntExtra("section_pos", -1));

		// the page's calls come on the bridge's own thread
		for (String cmd : new String[] {"hideloading", "showloading"}) {
			final Throwable[] thrown = new Throwable[1];
			// Reflection wraps a failure thrown by the command in an InvocationTargetException;
			// getCause brings back the command's own exception.
			Thread call = new Thread(() -> {
				try {
					sendCmd.invoke(bridge, "mobileapp://" + cmd);
				} catch (Exception e) {
					thrown[0] = e.getCause();
				}
			});
			call.start();
			// Joining makes the thread's error visible before the assertion.
			call.join();
			assertNull(cmd + ": " + thrown[0], thrown[0]);
			// Runs whatever the command posted to the main thread.
			ShadowLooper.idleMainLooper();
		}
		// The loop ends with showloading, so the dialog is left showing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void facebookLoginSendsTheTokenOrTheErrorToThePage() throws Exception {
		Activity page = pluginPage();
		WebView wv = WebPageTest.webView(page);
		// The token arrives in the URL fragment and the error in the query; the first redirect
		// should succeed and the second should fail.
		String[] redirects = {"https://www.sample.example/fb#access_token=TOKEN1&expires_in=3600",
				"https://www.sample.example/fb?error_description=Denied"};
		String[] answers = {"javascript:mbDidSuccessAuthenticationFB('TOKEN1')", "javascript:mbDidFailAuthenticationFB('Denied')"};
		for (int k = 0; k < 2; k++) {
			link(page, "mobileapp://authenticateFB?client_id=42&redirect_uri=https://www.sample.example/fb&scope=email");
			ShadowActivity.IntentForResult login = shadowOf(page).getNextStartedActivityForResult();
			assertEquals(FBAuthenticationActivity.class.getName(), login.intent.getComponent().getClassName());
			Activity fb = open(login.intent);
			// The login activity's WebView is the first child of its content view.
			WebView fbView = (WebView) ((ViewGroup) fb.findViewById(android.R.id.content)).getChildAt(0);
			String oauth = last(fbView);
			// The command's parameters are built into the OAuth dialog URL with a token response
			// type.
			assertEquals("https://m.facebook.com/v2.0/dialog/oauth?redirect_uri=https://www.sample.example/fb&client_id=42&response_type=token&scope=email", oauth);
			WebViewClient client = shadowOf(fbView).getWebViewClient();
			client.onPageStarted(fbView, oauth, null);
			// Finishing at the redirect URL ends the login activity with a result.
			client.onPageFinished(fbView, redirects[k]);
			assertTrue(fb.isFinishing());
			// The login's result code and intent are handed back to the page's activity, which
			// turns them into the javascript answer.
			shadowOf(page).receiveResult(login.intent, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
			assertEquals(answers[k], last(wv));
		}
	}
}
