package com.rallalia.mobappcreator.YouTube;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Plays the YouTube video given as data Uri ytv://<videoId>: the video is handed
 * to the YouTube app, or to whatever opens the watch page, and the activity finishes.
 */
public class OpenYouTubePlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri lVideoIdUri = getIntent().getData();
		if (lVideoIdUri == null) {
			finish();
			return;
		}

		// ytv://<id> -> "//<id>"
		String lVideoIdStr = lVideoIdUri.getEncodedSchemeSpecificPart();
		if (lVideoIdStr.startsWith("//")) {
			lVideoIdStr = lVideoIdStr.substring(2);
		}

		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + lVideoIdStr)));
		} catch (ActivityNotFoundException e) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + lVideoIdStr)));
			} catch (ActivityNotFoundException acta) {
			}
		}
		finish();
	}
}
