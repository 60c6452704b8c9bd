package com.rallalia.mobappcreator.HelperClasses;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.mobappcreator.app_56674_83124.R;

import java.io.File;

/**
 * Handles the WebView file chooser (input type=file) for WebViewController and PluginVCActivity.
 */
public class UploadHandler {

	/**
	 * What the hosting activity gives the handler: the activity that starts the
	 * chooser and gets the result back in onActivityResult with FILE_SELECTED.
	 */
	public interface Controller {
		int FILE_SELECTED = 4;

		Activity getActivity();
	}

	private ValueCallback<Uri> mUploadMessage;
	private boolean mCaughtActivityNotFoundException;
	private Controller mController;
	private boolean mHandled;
	private String mCameraFilePath;

	public UploadHandler(Controller controller) {
		mController = controller;
	}

	String getFilePath() {
		return mCameraFilePath;
	}

	boolean handled() {
		return mHandled;
	}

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

		if (result == null && intent == null && resultCode == Activity.RESULT_OK) {
			File cameraFile = new File(mCameraFilePath);
			if (cameraFile.exists()) {
				result = Uri.fromFile(cameraFile);
				// Broadcast to the media scanner that we have a new photo
				// so it will be added into the gallery for the user.
				mController.getActivity().sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
			}
		}

		mUploadMessage.onReceiveValue(result);
		mHandled = true;
		mCaughtActivityNotFoundException = false;
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg,
								String acceptType, String capture) {

		String mediaSource = "filesystem";

		if (mUploadMessage != null) {
			return;
		}

		mUploadMessage = uploadMsg;

		String[] params = acceptType.split(";");
		String mimeType = params[0];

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
			if ( mimeType.equals("audio/*")) {
				if (mediaSource.equals("microphone")) {
					startActivity(createSoundRecorderIntent());
				} else {
					// Use cat chooser
					Intent chooser = createChooserIntent(createSoundRecorderIntent());
					chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
					startActivity(chooser);
				}
			} else {
				startActivity(createDefaultOpenableIntent());
			}
		}
	}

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
		return cameraIntent;
	}

	private Intent createCamcorderIntent() {
		return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	}

	private Intent createSoundRecorderIntent() {
		return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	}
}
