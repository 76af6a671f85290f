/*
 * Shows and hides a dimmed loading overlay over any view group. startActivityForViewGroup builds
 * the overlay on first use and identifies it by a fixed view id. The overlay holds a tinted
 * backdrop and a centred loading layout, and the backdrop fades in. stopActivityForViewGroup fades
 * the overlay and removes it from the group, so each start after a stop builds a new one.
 */
package com.tellalix.mvolveappcore;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MMActivityView {
	
	/**
	 * Fixed ids let the overlay and its text be found again by lookup; another view in the group
	 * using 1000 or 1001 would be matched instead.
	 */
	private final static int MMACTIVITYVIEW_ID = 1000;
	private final static int MMACTIVITYVIEWTEXT_ID = 1001;
	
	protected static View getActivityViewForViewGroup(ViewGroup viewgroup) {
		// findViewById also searches descendants, so an overlay added to a nested group is found
		// as well.
		return viewgroup.findViewById(MMACTIVITYVIEW_ID);
	}
	
	public static void startActivityForViewGroup(ViewGroup viewgroup, String text) {
		/* Return activity view if already there */
		RelativeLayout av = (RelativeLayout) getActivityViewForViewGroup(viewgroup);
				
		/* Or create a new one for viewgroup */
		FrameLayout back = null;
			
		if (av == null) {
			MMApplication app = MMApplication.getMMApplication();
			Context ctx = MMApplication.getMMApplicationContext();
			av = new RelativeLayout(ctx);
			av.setId(MMACTIVITYVIEW_ID);
			av.setGravity(Gravity.CENTER);
			// Created hidden, so the visibility check below treats it as not yet shown.
			av.setVisibility(View.GONE);
				
			back = new FrameLayout(ctx);
			back.setBackgroundColor(app.getActivityViewBackgroundColor());
			av.addView(back, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				
			LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout loadingLayout = (RelativeLayout)inflater.inflate(R.layout.mvolveappcore_mmactivityview, null);
			TextView tv = (TextView)loadingLayout.findViewById(R.id.loadingtxt);
			// The inflated text view is given the fixed id so later calls can reach it through the
			// overlay.
			tv.setId(MMACTIVITYVIEWTEXT_ID);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			av.addView(loadingLayout, rllp);
			viewgroup.addView(av,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
			
		// An overlay already on screen is left alone, so repeated starts neither restart the fade
		// nor change the text.
		if (av == null || av.getVisibility() == View.VISIBLE)
			return;
			
		// A null or empty text keeps whatever message the view already shows.
		if (!MMString.isEmpty(text))
			((TextView)av.findViewById(MMACTIVITYVIEWTEXT_ID)).setText(text);
			
		Animation animation = new AlphaAnimation(0.0F, 0.4f);
		// Fill-after holds the backdrop at 0.4 alpha once the fade ends, leaving the group dimmed
		// instead of snapping back to full opacity.
		animation.setFillAfter(true);
		animation.setDuration(MMApplication.getMMApplication().getActivityViewFadePeriod());
		back.setAnimation(animation);
		av.setVisibility(View.VISIBLE);
		back.startAnimation(animation);
	}
		
	/**
	 * Removes the overlay, which fades out as it goes, so the next start builds a new one.
	 */
	public static void stopActivityForViewGroup(ViewGroup viewgroup) {
		View av = getActivityViewForViewGroup(viewgroup);
		// Only a visible overlay is faded and removed; otherwise the call does nothing.
		if (av == null || av.getVisibility() != View.VISIBLE)
			return;
		
		Animation animation = new AlphaAnimation(0.4f, 0.0F);
		animation.setDuration(MMApplication.getMMApplication().getActivityViewFadePeriod());
		av.startAnimation(animation);
		viewgroup.removeView(av);
	}

}
