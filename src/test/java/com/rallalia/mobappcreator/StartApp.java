package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.rallalia.mobappcreator.MediaPlayerSvc.MediaPlayerService;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test of the suite): mvn -q test -Dtest=StartApp [-Dsection=N]
 * Starts the web-service stand-in with its sample app, runs the app from the manifest's launcher activity
 * to the home screen (or, with -Dsection=N, on into the module of section N), and writes what is on screen:
 * the visible texts to target/screen.txt (also printed) and a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class StartApp extends AppTest {
	/**
	 * The qualifiers give 320dp x 533dp at hdpi, which is 1.5 px per dp, so 320 x 1.5 = 480 and
	 * 533 x 1.5 ≈ 800 px: the screenshot matches the configured screen.
	 */
	private static final int WIDTH = 480, HEIGHT = 800;

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the radio's and albums' player service, which the system binds for the floating player
		MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
		// Binding the player service only connects because this shadow hands back the service's
		// own binder for this one component; without it the floating player never gets its
		// service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, MediaPlayerService.class), service.onBind(null));
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String launcher = launch.getComponent().getClassName();
		Activity screen = follow(open(launch), launcher);
		String section = System.getProperty("section");
		if (section != null && !section.isEmpty()) {
			// A section that is not a whole number makes Integer.parseInt throw
			// NumberFormatException before anything is written.
			Intent intent = new Intent(screen, ModuleLauncher.class).putExtra("section_pos", Integer.parseInt(section));
			screen = follow(open(intent), launcher);
		}
		// First runs the tasks posted for the next 2 seconds of looper time, then waits real time
		// for background loads, then runs what they posted back.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Thread.sleep(1000); // images still arriving from the stand-in
		ShadowLooper.idleMainLooper();

		StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getName() + "\n");
		for (String text : texts(screen))
			out.append(text).append('\n');
		Files.createDirectories(Paths.get("target"));
		Files.write(Paths.get("target/screen.txt"), out.toString().getBytes(StandardCharsets.UTF_8));
		System.out.print(out);

		View root = screen.getWindow().getDecorView();
		// Exact specs pin the decor view to the bitmap's size; drawing a view that was never
		// measured and laid out gives an empty picture.
		root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, WIDTH, HEIGHT);
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		OutputStream png = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("Screenshot: target/screen.png");
	}

	// Follows the launcher and the screens that only pass on to another one (ModuleLauncher)
	private static Activity follow(Activity a, String launcher) throws Exception {
		// Loops while the activity is the launcher or finishing, so screens that only pass on are
		// skipped until one stays.
		while (a.getClass().getName().equals(launcher) || a.isFinishing())
			a = open(nextActivity(a));
		return a;
	}
}
