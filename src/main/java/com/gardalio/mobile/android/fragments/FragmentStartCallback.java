/*
 * BaseTrackedFragment.onStart calls onFragmentStart on each callback in its list.
 */
package com.gardalio.mobile.android.fragments;

public interface FragmentStartCallback {
    void onFragmentStart();
}
