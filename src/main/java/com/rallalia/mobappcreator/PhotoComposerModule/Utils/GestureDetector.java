/*
 * Extends the platform gesture detector so that a listener also hears about finger-up events. onUp
 * is called only for ACTION_UP events that the base detector did not consume.
 */
package com.rallalia.mobappcreator.PhotoComposerModule.Utils;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Extension of android.view.GestureDetector which adds listener for ACTION_UP events.
 */
public class GestureDetector extends android.view.GestureDetector {

    private OnGestureListener mGestureListener;

    public interface OnGestureListener extends android.view.GestureDetector.OnGestureListener {
        public boolean onUp(MotionEvent e);
    }

    public GestureDetector(Context context, OnGestureListener listener) {
        super(context, listener);
        mGestureListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A consumed event returns true at once, so onUp never sees an up event that the base
        // detector handled.
        boolean wasConsumed = super.onTouchEvent(ev);
        if (wasConsumed) {
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            return mGestureListener.onUp(ev);
        }
        return false;
    }

}
