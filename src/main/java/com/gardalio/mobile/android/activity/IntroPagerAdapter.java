/*
 * Supplies the intro's view pager with pages built from the parallel TITLES and TEXTS arrays.
 * getItem hands each IntroPage only its position, and the page looks up its title and text by that
 * index when it builds its view. The page count comes from TITLES, so TEXTS needs at least as many
 * entries.
 */
package com.gardalio.mobile.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardalio.mobile.android.R;

/**
 * The three intro pages; IntroActivity has one dot per page.
 */
public class IntroPagerAdapter extends FragmentPagerAdapter
{
	private static final int[] TITLES = { R.string.intro_title_1, R.string.intro_title_2, R.string.intro_title_3 };
	private static final int[] TEXTS = { R.string.intro_text_1, R.string.intro_text_2, R.string.intro_text_3 };

	public IntroPagerAdapter(IntroActivity activity, FragmentManager fm)
	{
		super(fm);
	}

	@Override
	public Fragment getItem(int position)
	{
		Bundle args = new Bundle();
		args.putInt(IntroPage.POSITION, position);
		IntroPage page = new IntroPage();
		page.setArguments(args);
		return page;
	}

	@Override
	public int getCount()
	{
		return TITLES.length;
	}

	/**
	 * One intro page: a picture, a title and a line of text.
	 */
	public static class IntroPage extends Fragment
	{
		static final String POSITION = "position";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// A position outside the arrays would throw ArrayIndexOutOfBoundsException below, and
			// the pager asks only for positions under getCount. The view is inflated with
			// attachToRoot false because the pager adds it to the container itself.
			int position = getArguments().getInt(POSITION);
			View view = inflater.inflate(R.layout.intro_page, container, false);
			((TextView) view.findViewById(R.id.intro_page_title)).setText(TITLES[position]);
			((TextView) view.findViewById(R.id.intro_page_text)).setText(TEXTS[position]);
			return view;
		}
	}
}
