package com.gardalio.mobile.android.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * The card type spinner of the card form: each row is a brand name from the names array with the
 * icon at the same position of the icons array. Positions are the arrays' indexes; position 0 is
 * the "select a type" placeholder, which has no icon.
 */
public class CardTypeAdapter extends BaseAdapter implements SpinnerAdapter {

	private final Fragment fragment;
	private final Context context;
	private final String[] names;
	private final int iconsArrayRes;
	/** The icons, loaded while the form is started and dropped while it is stopped. */
	private Drawable[] icons;

	public CardTypeAdapter(Fragment fragment, Context context, int namesArrayRes, int iconsArrayRes) {
		this.fragment = fragment;
		this.context = context;
		this.names = context.getResources().getStringArray(namesArrayRes);
		this.iconsArrayRes = iconsArrayRes;
		resume();
	}

	/** Drops the icons while the form is not shown. */
	public void pause() {
		icons = null;
	}

	/** Loads the icons again. */
	public void resume() {
		if (icons == null) {
			TypedArray a = context.getResources().obtainTypedArray(iconsArrayRes);
			icons = new Drawable[names.length];
			for (int i = 0; i < names.length; i++) {
				icons[i] = a.getDrawable(i);
			}
			a.recycle();
		}
	}

	/**
	 * The value sent to a page for this position: the brand name, empty for the placeholder.
	 */
	public String getValue(int position) {
		return position > 0 && position < names.length ? names[position] : "";
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public String getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return row(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return row(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View row(int position, View convertView, ViewGroup parent, int layout) {
		TextView row = (TextView) convertView;
		if (row == null) {
			Context themed = fragment.getActivity() != null ? fragment.getActivity() : context;
			row = (TextView) LayoutInflater.from(themed).inflate(layout, parent, false);
		}
		row.setText(names[position]);
		Drawable icon = icons != null ? icons[position] : null;
		row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		row.setCompoundDrawablePadding(8);
		return row;
	}
}
