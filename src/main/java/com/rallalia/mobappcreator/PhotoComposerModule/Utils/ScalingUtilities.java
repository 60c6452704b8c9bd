package com.rallalia.mobappcreator.PhotoComposerModule.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decodes and scales bitmaps to fit the whole image inside a wanted size.
 */
public class ScalingUtilities {

	// FIT keeps the whole image inside the wanted size (the result may be smaller on one side)
	public static enum ScalingLogic {
		FIT
	}

	// The image file subsampled to about the wanted size, or null when it can't be decoded
	public static Bitmap decodePath(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the image size, without decoding pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		// Example: 4000x3000 into 800x800 gives 4000/800 = 5. A source smaller than the target
		// gives 0, which the decoder treats as 1.
		options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight);
		return BitmapFactory.decodeFile(path, options);
	}

	// A new bitmap with the whole image scaled to fit the wanted size
	public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight);
		Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaledBitmap);
		// Filtering smooths the image while it is scaled.
		canvas.drawBitmap(unscaledBitmap, null, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaledBitmap;
	}

	// Largest whole subsampling factor that still leaves the image at least as big as needed
	private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		// dstWidth and dstHeight must be above 0; a 0 makes the int division below throw
		// ArithmeticException.
		final float srcAspect = (float) srcWidth / (float) srcHeight;
		final float dstAspect = (float) dstWidth / (float) dstHeight;
		if (srcAspect > dstAspect) {
			return srcWidth / dstWidth;
		} else {
			return srcHeight / dstHeight;
		}
	}

	// Size of the result: the image's aspect inside the wanted size
	private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		final float srcAspect = (float) srcWidth / (float) srcHeight;
		final float dstAspect = (float) dstWidth / (float) dstHeight;
		if (srcAspect > dstAspect) {
			// Wider than the target: full width, height from the image's aspect. Example: 1000x500
			// into 400x400 gives 400x200.
			return new Rect(0, 0, dstWidth, (int) (dstWidth / srcAspect));
		} else {
			// Taller (or equal aspect): full height. Example: 500x1000 into 400x400 gives 200x400.
			return new Rect(0, 0, (int) (dstHeight * srcAspect), dstHeight);
		}
	}
}
