/*
 * Shows a three-page pager of credit card demo images with a dot indicator and left and right
 * arrow buttons, and tracks the demo view. currentPage mirrors the pager: an arrow click steps it
 * and asks the pager to scroll, then onPageSelected sets it to the page actually shown and updates
 * the arrows. Screen start and stop are reported to Google Analytics.
 */
package com.gardalio.mobile.android.activity;

import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.tracking.TrackingManager;
import com.gardalio.mobile.android.views.pagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class CreditCardIntroActivity extends WSActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager viewPager;
    private int currentPage = 0;

    private ImageView leftArrow;
    private ImageView rightArrow;

    @Override
    public void setupContent(Bundle savedInstanceState) {

        setContentView(R.layout.fragment_pager);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps one page alive on each side of the current one, so all three images stay loaded
        // while the middle page shows.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(this);

        List<Integer> resList = new ArrayList<Integer>();
        resList.add(R.drawable.cc_demo_1);
        resList.add(R.drawable.cc_demo_2);
        resList.add(R.drawable.cc_demo_3);

        CreditCardIntroPagerAdapter adapter = new CreditCardIntroPagerAdapter(this,
                getSupportFragmentManager(), resList);
        viewPager.setAdapter(adapter);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        rightArrow = (ImageView) findViewById(R.id.right_arrow);
        rightArrow.setOnClickListener(this);

        leftArrow = (ImageView) findViewById(R.id.left_arrow);
        // Hidden at start because the pager opens on page 0, which has no previous page.
        leftArrow.setVisibility(View.GONE);
        leftArrow.setOnClickListener(this);

        // flip the drawable for left arrow
        Matrix matrix = new Matrix();
        leftArrow.setScaleType(ImageView.ScaleType.MATRIX);
        // Rotating 180 degrees about the drawable's centre, e.g. (24, 24) for a 48 by 48 image,
        // turns the arrow round in place. The MATRIX scale type is needed for setImageMatrix to
        // take effect.
        matrix.postRotate(180, leftArrow.getDrawable().getIntrinsicWidth() / 2, leftArrow.getDrawable()
                .getIntrinsicHeight() / 2);
        leftArrow.setImageMatrix(matrix);
        
        TrackingManager.getInstance().trackCreditCardDemo();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_arrow:
            // The pre-decrement moves currentPage before the scroll, and onPageSelected later
            // confirms it. This arrow is hidden on page 0, so a click only comes from a later
            // page.
            viewPager.setCurrentItem(--currentPage, true);
            break;

        case R.id.right_arrow:
            viewPager.setCurrentItem(++currentPage, true);
            break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int page) {
        currentPage = page;
        updateArrows();
    }

    private void updateArrows() {
        // update arrow visibility
        if (currentPage >= (viewPager.getAdapter().getCount() - 1)) {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.GONE);
        } else if (currentPage == 0) {
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.VISIBLE);
        } else {
            rightArrow.setVisibility(View.VISIBLE);
            leftArrow.setVisibility(View.VISIBLE);
        }
    }
}
