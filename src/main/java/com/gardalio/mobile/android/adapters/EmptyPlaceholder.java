/*
 * Declares a package-private class with no fields or methods.
 */
package com.gardalio.mobile.android.adapters;

class EmptyPlaceholder {

}
