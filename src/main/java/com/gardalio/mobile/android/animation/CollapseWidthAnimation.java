/*
 * Animates a view's layout width from its current value down to zero, then hides the view. The
 * starting width is read on the first frame (-1 means not yet read) and kept from then on. Each
 * frame sets the width to start × (1 − t) and requests a layout. At t = 1 the view becomes GONE
 * and every added AnimationEndListener is called, in the order it was added.
 */
package com.gardalio.mobile.android.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.gardalio.mobile.android.interfaces.AnimationEndListener;

import java.util.ArrayList;

public class CollapseWidthAnimation extends Animation {

    private View view;
    private int initialWidth = -1;
    private ArrayList<AnimationEndListener> listeners = new ArrayList<AnimationEndListener>();

    public CollapseWidthAnimation(View view, long duration) {
        this.view = view;
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transform) {
        if (initialWidth == -1) {
            initialWidth = this.view.getWidth();
        }

        // Example: a start of 120 at t 0.5 gives 60; the int cast drops any fraction.
        int newWidth = (int) (initialWidth * (1 - interpolatedTime));
        this.view.getLayoutParams().width = newWidth;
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
