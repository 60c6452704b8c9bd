/*
 * Checks the video section at index 9 of the shipped config. It must open VideoPlayerActivity and
 * stream the section's URL into its VideoView. It must show "Loading..." until the player is
 * prepared, and finish once playback completes. When that section has no URL, it must finish at
 * once.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.widget.VideoView;

import com.mobappcreator.app_56674_83124.R;
import com.rallalia.mobappcreator.VideoPlayer.VideoPlayerActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AppTest {

	@Test
	public void streamSectionPlaysItsUrlShowingLoadingUntilPreparedAndClosesAtTheEnd() throws Exception {
		Activity video = section(shippedConfig(), 9, null, null);
		assertEquals(VideoPlayerActivity.class, video.getClass());
		VideoView view = (VideoView) video.findViewById(R.id.myvideoview);
		ShadowVideoView shadow = shadowOf(view);
		assertEquals("https://video.appbuilder.example/live/clip.mp4", shadow.getVideoURIString());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		List<String> onScreen = texts(video);
		assertTrue(onScreen.toString(), onScreen.contains("Loading..."));

		// The shadow VideoView only records the listeners the activity set, so the test fires them
		// itself, passing null as the MediaPlayer argument.
		shadow.getOnPreparedListener().onPrepared(null);
		assertFalse(texts(video).contains("Loading..."));
		assertFalse(video.isFinishing());
		shadow.getOnCompletionListener().onCompletion(null);
		assertTrue(video.isFinishing());
	}

	@Test
	public void withoutAStreamUrlThePlayerCloses() throws Exception {
		JsonObject ws = WebPageTest.shippedJson();
		// Index 9 of sections is the section opened as position 9 below; removing its URL key
		// leaves the player nothing to play.
		ws.getAsJsonArray("sections").get(9).getAsJsonObject().remove("URL");
		Activity video = section(ws.toString(), 9, null, null);
		assertEquals(VideoPlayerActivity.class, video.getClass());
		assertTrue(video.isFinishing());
	}
}
