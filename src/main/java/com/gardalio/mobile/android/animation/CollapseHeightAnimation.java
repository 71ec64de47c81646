/*
 * Animates a view's layout height from its current value down to zero, then hides the view. The
 * starting height is read on the first frame (-1 means not yet read) and kept from then on. Each
 * frame sets the height to start × (1 − t) and requests a layout. At t = 1 the view becomes GONE
 * and every added AnimationEndListener is called, in the order it was added.
 */
package com.gardalio.mobile.android.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.gardalio.mobile.android.interfaces.AnimationEndListener;

import java.util.ArrayList;

public class CollapseHeightAnimation extends Animation {

    private View view;
    private int initialHeight = -1;
    private ArrayList<AnimationEndListener> listeners = new ArrayList<AnimationEndListener>();

    public CollapseHeightAnimation(View view, long duration) {
        this.view = view;
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transform) {
        if (initialHeight == -1) {
            initialHeight = this.view.getHeight();
        }

        // Example: a start of 200 at t 0.25 gives 150; the int cast drops any fraction.
        int newHeight = (int) (initialHeight * (1 - interpolatedTime));
        this.view.getLayoutParams().height = newHeight;
        this.view.requestLayout();

        if (interpolatedTime == 1) {
            this.view.setVisibility(View.GONE);
            for (AnimationEndListener listener : listeners) {
                listener.onAnimationEnd();
            }
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    public void addListener(AnimationEndListener listener) {
        listeners.add(listener);
    }
}
