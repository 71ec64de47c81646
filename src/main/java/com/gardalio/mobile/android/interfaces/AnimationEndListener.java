package com.gardalio.mobile.android.interfaces;

/**
 * Told when a collapse animation has finished.
 */
public interface AnimationEndListener
{
	void onAnimationEnd();
}
