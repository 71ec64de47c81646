package com.gardalio.mobile.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A hint text that is shown (expanded) or hidden (collapsed) as a whole.
 */
public class ExpandingTextView extends TextView
{
	public ExpandingTextView(Context context)
	{
		super(context);
	}

	public ExpandingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ExpandingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void expand()
	{
		setVisibility(VISIBLE);
	}

	public void collapse()
	{
		setVisibility(GONE);
	}
}
