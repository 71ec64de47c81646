/*
 * Feeds a view pager with card demo pages. For each position, getItem builds a new DemoPage and
 * hands it the drawable id at that index through its arguments bundle, and DemoPage reads the id
 * back in onCreateView. The page count is the list's size, so the list's order is the page order.
 */
package com.gardalio.mobile.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * The card demo pages: one full-screen picture per drawable.
 */
public class CreditCardIntroPagerAdapter extends FragmentPagerAdapter
{
	private final List<Integer> drawableIds;

	public CreditCardIntroPagerAdapter(Context context, FragmentManager fm, List<Integer> drawableIds)
	{
		super(fm);
		this.drawableIds = drawableIds;
	}

	@Override
	public Fragment getItem(int position)
	{
		Bundle args = new Bundle();
		// The id goes into the arguments rather than a field because arguments are saved with the
		// fragment, so a page the framework recreates still knows its picture.
		args.putInt(DemoPage.DRAWABLE, drawableIds.get(position));
		DemoPage page = new DemoPage();
		page.setArguments(args);
		return page;
	}

	@Override
	public int getCount()
	{
		return drawableIds.size();
	}

	/**
	 * One demo page: its picture fills the page.
	 */
	public static class DemoPage extends Fragment
	{
		static final String DRAWABLE = "drawable";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			ImageView image = new ImageView(inflater.getContext());
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setImageResource(getArguments().getInt(DRAWABLE));
			return image;
		}
	}
}
