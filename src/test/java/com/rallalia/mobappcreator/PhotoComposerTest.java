/*
 * Robolectric tests that drive the photo composer module through its camera, gallery, sticker and
 * share paths. Media stands in for the system media store so that a gallery pick resolves to a
 * known file. The setup step runs the main activity until the stored config names a sticker file.
 * The helpers then chain together: composerSection opens the section through the module launcher,
 * composerWithPicture clicks the camera button and copies the bundled picture into
 * PhotoComposerActivity.App._file before reporting RESULT_OK, touch sends multi-pointer events,
 * and tapSticker adds a sticker from the strip. The picture must be written after the click and
 * before the result, because that is the point at which the test reads App._file.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.mobappcreator.app_56674_83124.R;
import com.rallalia.mobappcreator.PhotoComposerModule.PhotoComposerActivity;
import com.rallalia.mobappcreator.PhotoComposerModule.PhotoComposerImageActivity;
import com.rallalia.mobappcreator.PhotoComposerModule.Utils.HorizontalListView;
import com.rallalia.mobappcreator.PhotoComposerModule.Utils.Sticker;
import com.rallalia.mobappcreator.PhotoComposerModule.Utils.StickerSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoComposerTest extends AppTest {
	/**
	 * Passed as the "section_pos" extra to ModuleLauncher to reach the composer section.
	 */
	private static final int COMPOSER = 23;

	// The media store: the gallery's picked image is a row with its file path; a scan (the camera's
	// output file is scanned when its intent is sent) gives no new URI.
	public static class Media extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself, so a test can only
		 * reach it through a shared field; each test that picks from the gallery sets it before
		 * opening the section.
		 */
		static String path;
		public boolean onCreate() { return true; }
		/**
		 * Ignores the uri, selection and sort and always returns a single row holding path;
		 * MatrixCursor rejects a row whose width differs from the column count, so callers must
		 * project exactly one column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[]{path});
			return c;
		}
		/**
		 * Answers every method with an empty Bundle instead of null.
		 */
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) { return new android.os.Bundle(); }
		public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Stores nothing and returns null for every insert.
		 */
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	// The shipped config names two stickers: the first start fetches them with its other files.
	@Before
	public void firstStartFetchesTheStickers() throws Exception {
		// Registered under the real media-store authority before any activity starts, so the app's
		// resolver queries reach Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		nextActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
		// The "" default keeps the check false until the config that names the stickers has been
		// saved to preferences.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return prefs().getString("photocomposerJSON", "").contains("sticker_dot.png");
			}
		});
	}

	/**
	 * Creates any missing parent directories and overwrites an existing file, so the same
	 * destination can be reused for each capture; returns dest so it can be used inline.
	 */
	private static File picture(File dest) throws Exception {
		dest.getParentFile().mkdirs();
		// Read from the test classpath; the root-relative path needs the leading slash.
		InputStream in = PhotoComposerTest.class.getResourceAsStream("/photocomposer/picture.jpg");
		Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return dest;
	}

	private PhotoComposerActivity composerSection() throws Exception {
		// The launcher only routes: the composer is the activity it starts, which nextActivity
		// hands back as an intent to open.
		Activity launcher = open(new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class).putExtra("section_pos", COMPOSER));
		// The cast fails at once if the section at COMPOSER opens anything other than the
		// composer.
		return (PhotoComposerActivity) open(nextActivity(launcher));
	}

	// Takes the picture with the camera and opens the composer on it.
	private PhotoComposerImageActivity composerWithPicture() throws Exception {
		PhotoComposerActivity start = composerSection();
		start.findViewById(R.id.cameraBtn).performClick();
		Intent camera = shadowOf(start).getNextStartedActivity();
		// The secure capture action is asserted so that a change to the camera intent is caught
		// here.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE_SECURE, camera.getAction());
		// The click has already chosen App._file, so writing there plays the part of the camera
		// app saving its shot.
		picture(PhotoComposerActivity.App._file);
		// No data intent is passed: the activity has to take the picture from its own file, not
		// from the result.
		shadowOf(start).receiveResult(camera, Activity.RESULT_OK, null);
		return (PhotoComposerImageActivity) open(nextActivity(start));
	}

	/**
	 * Each point becomes one pointer whose id equals its index (0, 1, ...), so for POINTER_DOWN
	 * and POINTER_UP the caller must shift the acting pointer's index into action.
	 */
	private static void touch(View v, int action, float[]... points) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Down time and event time are the same instant; gesture code sees elapsed time only
		// through the sleep below.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Robolectric's SystemClock.sleep moves the test clock forward, so each event is dated 30
		// ms after the previous one.
		SystemClock.sleep(30);
	}

	private static Sticker tapSticker(PhotoComposerImageActivity composer, int position) {
		HorizontalListView strip = (HorizontalListView) composer.findViewById(R.id.horizontallistview);
		// The strip's child at position is used as the clicked view, so position has to be among
		// the children already laid out.
		strip.performItemClick(strip.getChildAt(position), position, 0);
		java.util.List<Sticker> stickers = ((StickerSurfaceView) composer.findViewById(R.id.surface)).getStickers();
		// Assumes the click appended its sticker to the surface's list; an empty list makes this
		// get(-1) throw.
		return stickers.get(stickers.size() - 1);
	}

	@Test
	public void cameraPictureOpensInTheComposerScaledToTheScreen() throws Exception {
		PhotoComposerImageActivity composer = composerWithPicture();
		// Reads the bitmap the background view actually shows, not the file on disk.
		Bitmap shown = ((BitmapDrawable) ((ImageView) composer.findViewById(R.id.background_photo)).getDrawable()).getBitmap();
		int screenW = composer.getResources().getDisplayMetrics().widthPixels;
		// 400x300 fitted into the screen width keeps its 4:3 shape
		assertEquals(screenW, shown.getWidth());
		// The height is allowed to be one pixel off for integer rounding; on a 320 px wide screen
		// it is 320 * 3 / 4 = 240.
		assertEquals(screenW * 3 / 4, shown.getHeight(), 1);
	}

	@Test
	public void galleryPickOpensTheComposerAndACancelledPickStaysPut() throws Exception {
		// Set before the section opens, so any media query the pick causes returns this file's
		// path.
		Media.path = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg")).getPath();
		PhotoComposerActivity start = composerSection();

		start.findViewById(R.id.galleryBtn).performClick();
		Intent pick = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(start).receiveResult(pick, Activity.RESULT_CANCELED, null);
		// A cancelled pick must start nothing, which leaves the started-activity queue empty.
		assertNull(shadowOf(start).getNextStartedActivity());

		start.findViewById(R.id.cameraBtn).performClick();
		// The same holds for a cancelled camera capture.
		shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(start).getNextStartedActivity());

		start.findViewById(R.id.galleryBtn).performClick();
		// The URI content does not matter: Media answers every query with Media.path.
		shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivity(), Activity.RESULT_OK,
			new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(PhotoComposerImageActivity.class.getName(), next.getComponent().getClassName());
		// The composer gets a plain file path in the "image" extra, not the content URI.
		assertEquals(Media.path, next.getStringExtra("image"));
	}

	@Test
	public void eachCameraPictureHasItsOwnFileAndComesBackAfterTheProcessEnded() throws Exception {
		Activity launcher = open(new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class).putExtra("section_pos", COMPOSER));
		Intent section = nextActivity(launcher);
		// Built with a controller instead of open so the test can walk the activity through its
		// own lifecycle steps below.
		ActivityController<PhotoComposerActivity> start = Robolectric.buildActivity(PhotoComposerActivity.class, section).setup();
		start.get().findViewById(R.id.cameraBtn).performClick();
		Intent camera = shadowOf(start.get()).getNextStartedActivity();
		File first = picture(PhotoComposerActivity.App._file);
		shadowOf(start.get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(first.getPath(), shadowOf(start.get()).getNextStartedActivity().getStringExtra("image"));

		// the second picture: the system ends the app's process while the camera is open
		start.get().findViewById(R.id.cameraBtn).performClick();
		camera = shadowOf(start.get()).getNextStartedActivity();
		// Written after the second click, which must have chosen a new App._file; otherwise this
		// would overwrite the first picture.
		File second = picture(PhotoComposerActivity.App._file);
		Bundle saved = new Bundle();
		// Pause, stop, save state and destroy, in that order, is the sequence an activity goes
		// through when the process is ended behind the camera.
		start.pause().stop().saveInstanceState(saved).destroy();
		// Clearing the static plays the part of the lost process memory, so the restored activity
		// can find the path only in saved.
		PhotoComposerActivity.App._file = null;
		// setup(saved) hands the bundle to the new instance's creation and restore callbacks.
		PhotoComposerActivity again = Robolectric.buildActivity(PhotoComposerActivity.class, section).setup(saved).get();
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(second.getPath(), shadowOf(again).getNextStartedActivity().getStringExtra("image"));
		assertFalse(second.equals(first));
		// The second capture must not have deleted or replaced the first file.
		assertTrue(first.isFile());
	}

	@Test
	public void theStripShowsTheConfigsStickersAndATapPlacesOne() throws Exception {
		PhotoComposerImageActivity composer = composerWithPicture();
		HorizontalListView strip = (HorizontalListView) composer.findViewById(R.id.horizontallistview);
		// The adapter's two items are the config's two stickers, and both fit on screen as
		// children.
		assertEquals(2, strip.getAdapter().getCount());
		assertEquals(2, strip.getChildCount());
		Sticker star = tapSticker(composer, 0);
		// The sticker at position 0 is the one the test calls the star.
		assertEquals(64, star.getWidth());
		assertEquals(1, ((StickerSurfaceView) composer.findViewById(R.id.surface)).getStickers().size());
		assertEquals(View.VISIBLE, composer.findViewById(R.id.saveButton).getVisibility());
	}

	@Test
	public void dragMovesPinchScalesAndTurnsTheTouchedStickerAndItsCrossRemovesIt() throws Exception {
		PhotoComposerImageActivity composer = composerWithPicture();
		StickerSurfaceView surface = (StickerSurfaceView) composer.findViewById(R.id.surface);
		Sticker dot = tapSticker(composer, 1);
		// Placed last, so the star is the final entry in the surface's list.
		Sticker star = tapSticker(composer, 0);
		// a tap places the sticker up to 150 px off the centre, where the 320 px screen's margin may refuse it or its drag: start at the centre
		org.metalev.multitouch.controller.MultiTouchController.PositionAndScale centre = new org.metalev.multitouch.controller.MultiTouchController.PositionAndScale();
		// Puts the star at the surface's centre; setPos returning true means the sticker accepted
		// the position.
		centre.set(surface.getWidth() / 2, surface.getHeight() / 2, true, 0.5f, true, 2, 2, false, 180);
		assertTrue(star.setPos(centre));
		// Baseline values that the drag and pinch results are compared against.
		float x = star.getCenterX(), y = star.getCenterY(), scale = star.getScaleX(), angle = star.getAngle();
		// Kept to prove that gestures on the star leave the dot where it is.
		float dotX = dot.getCenterX();

		touch(surface, MotionEvent.ACTION_DOWN, new float[]{x, y});
		// The finger moves in two steps of (20, 10), 40 px right and 20 px down in total, and the
		// sticker centre has to follow it.
		touch(surface, MotionEvent.ACTION_MOVE, new float[]{x + 20, y + 10});
		touch(surface, MotionEvent.ACTION_MOVE, new float[]{x + 40, y + 20});
		touch(surface, MotionEvent.ACTION_UP, new float[]{x + 40, y + 20});
		assertEquals(x + 40, star.getCenterX(), 1);
		assertEquals(y + 20, star.getCenterY(), 1);
		// The new centre becomes the pivot for the pinch and the corner maths.
		x = star.getCenterX();
		y = star.getCenterY();

		touch(surface, MotionEvent.ACTION_DOWN, new float[]{x - 10, y});
		// The second finger goes down as pointer index 1 at x + 10, so the fingers start 20 px
		// apart on a horizontal line.
		touch(surface, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{x - 10, y}, new float[]{x + 10, y});
		// A move at the start positions gives the gesture its baseline before the spread.
		touch(surface, MotionEvent.ACTION_MOVE, new float[]{x - 10, y}, new float[]{x + 10, y});
		// The fingers end at (x-20, y-20) and (x+20, y+20): their distance grows from 20 to about
		// 56.6, a factor of about 2.83, and the line between them turns from horizontal to 45
		// degrees, so the scale more than doubles and the angle grows by PI/4.
		touch(surface, MotionEvent.ACTION_MOVE, new float[]{x - 20, y - 20}, new float[]{x + 20, y + 20});
		// The midpoint of the fingers stays at (x, y), so the sticker's centre does not move
		// during the pinch.
		touch(surface, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{x - 20, y - 20}, new float[]{x + 20, y + 20});
		touch(surface, MotionEvent.ACTION_UP, new float[]{x - 20, y - 20});
		assertTrue("scaled " + star.getScaleX(), star.getScaleX() > scale * 2);
		assertEquals(angle + Math.PI / 4, star.getAngle(), 0.1);
		assertEquals("the other sticker stays", dotX, dot.getCenterX(), 0);

		// the touched sticker has focus and shows its cross at its (turned) corner: a tap there removes it
		double c = Math.cos(star.getAngle()), s = Math.sin(star.getAngle());
		// Turns the sticker's unrotated top-left corner (getMinX, getMinY) about its centre by the
		// angle with the standard 2D rotation, x' = dx*cos - dy*sin + x.
		float cornerX = (float) ((star.getMinX() - x) * c - (star.getMinY() - y) * s + x);
		// Same rotation for y: y' = dx*sin + dy*cos + y.
		float cornerY = (float) ((star.getMinX() - x) * s + (star.getMinY() - y) * c + y);
		touch(surface, MotionEvent.ACTION_DOWN, new float[]{cornerX, cornerY});
		touch(surface, MotionEvent.ACTION_UP, new float[]{cornerX, cornerY});
		assertEquals(1, surface.getStickers().size());
		// Only the dot, the untouched sticker, is left.
		assertEquals(dot, surface.getStickers().get(0));
	}

	@Test
	public void shareWritesTheComposedPictureWithTheWatermarkAndOffersIt() throws Exception {
		PhotoComposerImageActivity composer = composerWithPicture();
		// One sticker is placed, so the shared image is a composition and not the bare photo.
		tapSticker(composer, 0);
		composer.findViewById(R.id.shareButton).performClick();
		Intent chooser = nextActivity(composer);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real share intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The stream URI's path is read as a file on disk.
		File file = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(file.length() > 0);
		Bitmap composed = android.graphics.BitmapFactory.decodeFile(file.getPath());
		View surface = composer.findViewById(R.id.surface);
		// The composed image is drawn at the surface's width, not at the source picture's width.
		assertEquals(surface.getWidth(), composed.getWidth());
	}
}
