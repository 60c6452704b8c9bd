package com.rallalia.mobappcreator.HelperClasses;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * BitmapDrawable made straight from a drawable resource id, used as a tiled
 * (setTileModeX/Y REPEAT) row background.
 */
public class BitmapDrawableTile extends BitmapDrawable {

	public BitmapDrawableTile(Resources res, int resId) {
		super(res, BitmapFactory.decodeResource(res, resId));
	}
}
