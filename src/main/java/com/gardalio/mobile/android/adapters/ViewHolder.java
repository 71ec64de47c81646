/*
 * Holds the name and favicon views of one AccountListAdapter row, stored as the row's tag for
 * reuse.
 */
package com.gardalio.mobile.android.adapters;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    public TextView nameText;
    public ImageView faviconView;
    final AccountListAdapter adapter;

    ViewHolder(AccountListAdapter adapter) {
        this.adapter = adapter;
    }
}
