package com.gardalio.mobile.android.views;

/**
 * The two arrows of a PickerView.
 */
public enum ArrowDirection {
	UP, DOWN
}
