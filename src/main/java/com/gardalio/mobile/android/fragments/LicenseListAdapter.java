package com.gardalio.mobile.android.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter for license rows. It lets ArrayAdapter inflate or recycle each row, then sets the row's
 * text.
 */
class LicenseListAdapter extends ArrayAdapter<LicenseEntry> {
    public LicenseListAdapter(LicenseListFragment fragment, Context context, int resource, int textViewResourceId, LicenseEntry[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.fragment = fragment;
    }

    final LicenseListFragment fragment;


    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class fills text1 from the item's toString(), so the next line overwrites it
        // with displayName.
        View v = super.getView(position, convertView, parent);
        LicenseEntry item = getItem(position);
        ((TextView) v.findViewById(android.R.id.text1)).setText(item.displayName);
        return v;
    }
}
