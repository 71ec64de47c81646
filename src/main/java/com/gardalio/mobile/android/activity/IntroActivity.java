/*
 * Runs the introduction: a three-page pager whose dot indicators follow the selected page. Tapping
 * the pager, or touching outside other views, moves it along, and reaching the last page schedules
 * a DelayedRedirect 700 ms later. The sign-in button instead turns off the application's HTTP
 * cache, dispatches authentication and closes the screen. Screen start and stop are reported to
 * Google Analytics.
 */
package com.gardalio.mobile.android.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.action.ActionHandler;
import com.gardalio.mobile.android.action.ActionType;
import com.gardalio.mobile.android.backup.DeviceUtils;

public class IntroActivity extends WSActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{
	ViewPager pager;
	/**
	 * One dot per page, indexed by page position; updateDots looks each one up in the current
	 * layout.
	 */
	int[] dotIds = { R.id.dot1, R.id.dot2, R.id.dot3};

	@Override
	public void setupContent(Bundle savedInstanceState)
	{
		setContentView(R.layout.intro_layout);

		// Phones stay in portrait; tablets may rotate.
		if(!DeviceUtils.isTablet(getApplicationContext()))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		pager = (ViewPager)findViewById(R.id.pager);
		IntroPagerAdapter adapter = new IntroPagerAdapter(this, getSupportFragmentManager());
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		pager.setOnClickListener(this);
		// The pager does not report its first page through onPageSelected, so the dots are set for
		// page 0 here.
		updateDots(0);
		Button signInButton = (Button)findViewById(R.id.signInButton);
		signInButton.setOnClickListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		updateDots(position);
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0)
	{
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Touches that no view consumed arrive here and are also fed to the pager, so swipes
		// anywhere on the screen turn pages.
		ViewPager pager = (ViewPager)findViewById(R.id.pager);
		pager.onTouchEvent(ev);
	    return super.onTouchEvent(ev);
	}
	
	private void updateDots(int position)
	{
		for(int i = 0; i < dotIds.length; i++)
		{
			ImageView dot = (ImageView)findViewById(dotIds[i]);
			if(position == i)
			{
				dot.setImageResource(R.drawable.dot_select);
			}
			else
			{
				dot.setImageResource(R.drawable.dot);
			}
		}
		
		// On the last page, post the delayed redirect after a short pause.
		if(position == 2)
		{
			new Handler().postDelayed(new DelayedRedirect(this), 700);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.pager:
				ViewPager pager = (ViewPager)findViewById(R.id.pager);
				// A fake drag left by the full pager width moves to the next page; on the last
				// page there is no next page, so nothing changes.
				pager.beginFakeDrag();
				pager.fakeDragBy(-pager.getWidth());
				pager.endFakeDrag();
				break;
			case R.id.signInButton:
				WSApplication.getInstance().setHttpCacheEnabled(false);
				
				// Start the activation/authentication process.
				ActionHandler.getInstance().dispatch(ActionType.AUTHENTICATE, this);
				// Closing the intro keeps back from returning to it once authentication has
				// started.
				finish();
				break;
			default:
				break;
		}
	}
}
