package com.rallalia.mobappcreator.PhotoComposerModule.Utils;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;

/**
 * Screen size and photo album folder for the photo composer.
 */
public class Helpers {

	// Metrics of the default display, in pixels
	public static DisplayMetrics getDeviceScreenSize(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	// The public Pictures/albumName folder, made when missing; null if it can't be
	public static File getAlbumDir(String albumName) {
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
			if (!storageDir.mkdirs() && !storageDir.exists()) {
				Log.d("Helpers", "failed to create directory " + storageDir);
				return null;
			}
		} else {
			Log.v("Helpers", "External storage is not mounted READ/WRITE.");
		}

		return storageDir;
	}
}
