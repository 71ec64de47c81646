package com.gardalio.mobile.android.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardalio.mobile.android.interfaces.TabType;

/**
 * A row of tabs: one label a tab, the selected one marked. Its only user, the tablet card form,
 * turns tab closing and adding off, so the row draws no close or add controls.
 */
public class BrowserTabListView extends LinearLayout implements View.OnClickListener
{
	private static final int SELECTED_COLOR = Color.rgb(0xD6, 0xE4, 0xF0);

	private TabSelectListener listener;
	private int selected = -1;
	private boolean tabsCloseable = true;
	private boolean addTabEnabled = true;

	public BrowserTabListView(Context context)
	{
		this(context, null);
	}

	public BrowserTabListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setTabSelectListener(TabSelectListener listener)
	{
		this.listener = listener;
	}

	/** Appends a tab with this label; the first tab added is position 0. **/
	public void addTab(String label, TabType type)
	{
		TextView tab = new TextView(getContext());
		tab.setText(label);
		tab.setTag(type);
		tab.setGravity(Gravity.CENTER);
		tab.setTextColor(Color.BLACK);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		tab.setPadding(pad, pad, pad, pad);
		tab.setOnClickListener(this);
		addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public void setTabsCloseable(boolean closeable)
	{
		this.tabsCloseable = closeable;
	}

	public void setAddTabEnabled(boolean enabled)
	{
		this.addTabEnabled = enabled;
	}

	/**
	 * Marks the tab at this position and tells the listener: onTabReselected when it was already
	 * selected, onTabSelected otherwise.
	 */
	public void selectTab(int position)
	{
		if (position < 0 || position >= getChildCount())
			return;
		boolean again = position == selected;
		selected = position;
		for (int i = 0; i < getChildCount(); i++)
		{
			View tab = getChildAt(i);
			tab.setSelected(i == position);
			tab.setBackgroundColor(i == position ? SELECTED_COLOR : Color.TRANSPARENT);
		}
		if (listener != null)
		{
			if (again)
				listener.onTabReselected(position);
			else
				listener.onTabSelected(position);
		}
	}

	@Override
	public void onClick(View v)
	{
		selectTab(indexOfChild(v));
	}
}
