package com.gardalio.mobile.android.views.pagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of a ViewPager, the current page's filled. It follows the pager without
 * taking over the pager's page listener (support-v4 keeps only one, which the host activity
 * holds): it reads the current item each time the pager draws.
 */
public class CirclePageIndicator extends View {

	private ViewPager viewPager;
	private int shownPage = -1;
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 4 * getResources().getDisplayMetrics().density;
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.DKGRAY);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.DKGRAY);
	}

	public void setViewPager(ViewPager view) {
		viewPager = view;
		viewPager.getViewTreeObserver().addOnPreDrawListener(new android.view.ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (viewPager != null && viewPager.getCurrentItem() != shownPage) {
					invalidate();
				}
				return true;
			}
		});
		invalidate();
	}

	/** The page the filled circle marks, -1 without a pager. */
	public int getCurrentPage() {
		return viewPager == null ? -1 : viewPager.getCurrentItem();
	}

	/** The number of circles. */
	public int getCount() {
		return (viewPager == null || viewPager.getAdapter() == null) ? 0 : viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize((int) (getCount() * radius * 4 + getPaddingLeft() + getPaddingRight()), widthMeasureSpec);
		int height = resolveSize((int) (radius * 4 + getPaddingTop() + getPaddingBottom()), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		shownPage = getCurrentPage();
		float left = (getWidth() - count * radius * 4) / 2 + radius * 2;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			float cx = left + i * radius * 4;
			canvas.drawCircle(cx, cy, radius, i == shownPage ? fillPaint : strokePaint);
		}
	}
}
