/*
 * Pins the scroll duration: both startScroll overloads pass mDuration to Scroller in place of the
 * caller's value.
 */
package com.renreria.afpmobile.utils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller whose scrolls all take the same time, whatever duration the caller asks for.
 */
public class FixedSpeedScroller extends Scroller {

	/**
	 * Starts at 0, so until setFixedDuration is called every scroll gets duration 0.
	 */
	private int mDuration;

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public void setFixedDuration(int duration) {
		mDuration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		// Covers the four-argument form too, whose default duration would otherwise apply.
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
}
