/*
 * A list adapter decorator that plays a flip animation on each item view of the wrapped
 * BaseAdapter, turning it a full turn around the vertical axis while it swings from upside down to
 * flat around the horizontal axis; the superclass drives timing with the values below.
 */
package com.rallalia.mobappcreator.Adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class FlipAnimationAdapter  extends AnimationAdapter {

    public FlipAnimationAdapter(BaseAdapter baseAdapter) {
        super(baseAdapter);
    }

    /**
     * The duration of the animation in milliseconds
     */
    @Override
    protected long getAnimationDurationMillis() {
        // Each item's flip lasts 700 ms.
        return 700;
    }

    /**
     * The delay of succeeding animations in milliseconds
     */
    @Override
    protected long getAnimationDelayMillis() {
        // Items appearing together start 50 ms apart, so a batch of five staggers over 200 ms
        // before the last one starts.
        return 50;
    }

    /**
     * Provides the {@link com.nineoldandroids.animation.Animator}s
     */
    @Override
    public Animator[] getAnimators(ViewGroup parent, View view) {

        // A full 0 to 360 degree turn ends where it started, so the item ends facing forward.
        Animator rotateY = ObjectAnimator.ofFloat(view, "rotationY", 0, 360);
        // Running from 180 to 0 makes the item start upside down and settle flat, in parallel with
        // the Y turn.
        Animator rotateX = ObjectAnimator.ofFloat(view, "rotationX", 180,0);

        return new Animator[]{rotateY, rotateX};
    }
}
