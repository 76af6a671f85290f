package com.renreria.afpmobile.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * ViewPager that animates its pages while they scroll. The adapter registers each page object
 * with setObjectForPosition so the pager can find the pages on either side of the scroll.
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		ZoomIn
	}

	private static final float ZOOM_MAX = 0.5f;

	private TransitionEffect mEffect;
	private HashMap<Integer, Object> mObjs = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		mEffect = effect;
	}

	public void setObjectForPosition(Object obj, int position) {
		mObjs.put(position, obj);
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		if (mEffect == TransitionEffect.ZoomIn) {
			// The leaving page shrinks while the coming one grows back to full size.
			zoom(findViewFromObject(position), 1 - ZOOM_MAX * offset);
			zoom(findViewFromObject(position + 1), 1 - ZOOM_MAX * (1 - offset));
		}
	}

	private void zoom(View page, float scale) {
		if (page != null) {
			page.setScaleX(scale);
			page.setScaleY(scale);
		}
	}

	private View findViewFromObject(int position) {
		Object o = mObjs.get(position);
		if (o == null || getAdapter() == null)
			return null;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (getAdapter().isViewFromObject(child, o))
				return child;
		}
		return null;
	}
}
