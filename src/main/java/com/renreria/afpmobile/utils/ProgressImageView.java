/*
 * Image view used as a spinning busy indicator: startProgress shows it and runs an endless
 * rotation, stopProgress hides it and clears the rotation, and either one builds the animation on
 * first use.
 */
package com.renreria.afpmobile.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class ProgressImageView extends ImageView {

	Animation rotate;

	private void initializeAnimation() {
		// One full turn about the view's own centre (pivot at 0.5 of its width and height) every
		// 800 ms at constant speed, repeated without end.
		rotate = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setDuration(800);
		rotate.setInterpolator(new LinearInterpolator());
	}

	public ProgressImageView(Context context) {
		super(context);
	}

	public ProgressImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startProgress() {
		if (rotate == null)
			initializeAnimation();
		setVisibility(View.VISIBLE);
		startAnimation(rotate);
	}

	public void stopProgress() {
		if (rotate == null)
			initializeAnimation();
		// GONE rather than INVISIBLE, so the hidden view takes no layout space.
		setVisibility(View.GONE);
		clearAnimation();
	}

}
