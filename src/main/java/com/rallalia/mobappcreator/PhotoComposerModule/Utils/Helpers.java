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

	/**
	 * @return the metrics of the default display (widthPixels, heightPixels) in pixels
	 */
	public static DisplayMetrics getDeviceScreenSize(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 * The public Pictures/albumName folder, made when missing.
	 * @return the folder, or null when external storage is not mounted or the folder can't be made
	 */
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
