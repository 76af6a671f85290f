/*
 * Shows and hides a loading overlay inside a given ViewGroup. startActivityForViewGroup finds the
 * overlay by its fixed id or builds one. A new overlay holds a tinted background frame, an
 * optional splash image, and either an inflated loading-text layout (type "1") or a widget created
 * by reflection from the configuration (any type other than "0"); the background then fades in.
 * stopActivityForViewGroup finds the same overlay by id, hides and forgets its widget, fades it
 * out and removes it. A static map links each overlay to its widget so the stop call can reach it.
 */
package com.tellalix.mvolveapphybrid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMReflection;
import com.tellalix.mvolveappcore.MMXMLElement;

import java.util.ArrayList;
import java.util.HashMap;

public class MMHybridActivityView {
	/**
	 * Both start and stop locate the overlay through this id alone, so no other child of the group
	 * may use it.
	 */
	private final static int MMACTIVITYVIEW_ID     = 1000;
	private final static int MMACTIVITYVIEWTEXT_ID = 1001;
	/**
	 * Shared by all view groups: start adds an entry only when it builds a widget, and stop
	 * removes it.
	 */
	protected static HashMap<RelativeLayout, MMWidget> _widgets = new HashMap<RelativeLayout, MMWidget>();

	/**
	 * findViewById also searches descendants, and returns null when no overlay has been added to
	 * this group yet.
	 */
	protected static View getActivityViewForViewGroup(ViewGroup viewgroup) {
		return viewgroup.findViewById(MMACTIVITYVIEW_ID);
	}

	@SuppressLint("InflateParams")
	public static void startActivityForViewGroup(
			final ViewGroup viewgroup,
			final String loadingstring,
			final String activitytype,
			final Activity activity,
			final Bitmap background) {
		MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
		Context aplctx = MMHybridApplication.getMMApplicationContext();
		RelativeLayout av =
				(RelativeLayout) MMHybridActivityView.getActivityViewForViewGroup(viewgroup);
		final Point point =
				MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getActivityPosition();
		FrameLayout back = null;
		// The overlay is built only once per group; later calls reuse the one already attached.
		if (av == null) {
			av = new RelativeLayout(aplctx);
			av.setId(MMACTIVITYVIEW_ID);
			av.setGravity(Gravity.CENTER);
			// Starting as GONE lets the visibility check at the end of this method run the fade-in
			// on first display.
			av.setVisibility(View.GONE);
			back = new FrameLayout(aplctx);
			back.setBackgroundColor(app.getActivityViewBackgroundColor());
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			av.addView(back, lp);
			// The image is added only when a bitmap is passed and the first tracked activity is
			// the splash-screen class.
			if (background != null) { // put an image if it's the splashscreen
				ArrayList<Activity> arr = app.getActivities();
				if (arr.size() > 0) {
					if (arr.get(0).getClass().equals(app.getSplashScreenActivityClass())) {
						ImageView image = new ImageView(aplctx);
						image.setImageBitmap(background);
						image.setScaleType(ImageView.ScaleType.CENTER_CROP);
						RelativeLayout.LayoutParams imglp = new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						imglp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						// getIdentifier returns 0 when the platform dimension is absent, and then
						// no bottom padding is applied.
						int resId = aplctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
						if (resId > 0) {
							image.setPadding(0, 0, 0, aplctx.getResources().getDimensionPixelSize(resId));
						}
						av.addView(image, imglp);
					}
				}
			}
			LayoutInflater inflater =
					(LayoutInflater) aplctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// "1" shows the standard loading text; "0" shows only the background; any other value
			// is taken as a widget name.
			if (activitytype.equals("1")) { // for standard activity layout
				final RelativeLayout loadingLayout =
						(RelativeLayout) inflater.inflate(R.layout.mvolveappcore_mmactivityview, null);
				TextView tv = (TextView) loadingLayout.findViewById(R.id.loadingtxt);
				tv.setId(MMACTIVITYVIEWTEXT_ID);
				tv.setText(loadingstring);
				av.addView(loadingLayout);
				// Width and height are zero until the first layout pass, so positioning waits for
				// it. With point (540, 960) and a 200x100 layout, the margins become 440 and 910,
				// centring the layout on the point. A null point or (-1, -1) centres it in the
				// parent instead.
				loadingLayout.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {

							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								LayoutParams rllp = new LayoutParams(LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);
								if (point != null && (point.x != -1 || point.y != -1)) {
									rllp.leftMargin = point.x - loadingLayout.getWidth() / 2;
									rllp.topMargin = point.y - loadingLayout.getHeight() / 2;
								} else {
									rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
								}
								loadingLayout.setLayoutParams(rllp);
								// The listener removes itself because setLayoutParams triggers
								// another layout pass, which would otherwise call it again.
								loadingLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}

						});
			} else if (!activitytype.equals("0")) { // for a widget
				try {
					// The widget's "class" element names the class to instantiate, using its
					// (MMXMLElement, MMActivity) constructor with conf and activity. Any exception
					// is printed, and the overlay is then shown without a widget.
					MMXMLElement conf = app.getMMHybridConfigurationFile().getWidget(activitytype);
					final Class<?>[] types =
							new Class<?>[] { MMXMLElement.class, MMActivity.class };
					String mClass = conf.getElementForKey("class")._foundCharacters;
					MMWidget widget = (MMWidget) MMReflection.newInstance(mClass, types, conf, activity);
					widget.show(point, av);
					_widgets.put(av, widget);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			viewgroup.addView(av, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if (av != null && av.getVisibility() != View.VISIBLE) {
			// setFillAfter keeps the frame at 0.4 alpha after the animation ends, instead of
			// snapping back to full opacity.
			Animation animation = new AlphaAnimation(0.f, 0.4f);
			animation.setFillAfter(true);
			animation.setDuration(MMApplication.getMMApplication().getActivityViewFadePeriod());
			back.setAnimation(animation);
			av.setVisibility(View.VISIBLE);
			back.startAnimation(animation);
		}
	}

	public static void stopActivityForViewGroup(ViewGroup viewgroup) {
		View av = MMHybridActivityView.getActivityViewForViewGroup(viewgroup);
		// Only a visible overlay is torn down. Because the view is removed, the next start call
		// builds a fresh overlay.
		if (av != null && av.getVisibility() == View.VISIBLE) {
			MMWidget widget = _widgets.get(av);
			if (widget != null) {
				widget.hide(viewgroup);
				_widgets.remove(av);
			}
			Animation animation = new AlphaAnimation(0.4f, 0.f);
			animation.setDuration(MMApplication.getMMApplication().getActivityViewFadePeriod());
			av.startAnimation(animation);
			viewgroup.removeView(av);
		}
	}
}
