/*
 * Builds the splash screen's view and lets the base class capture it as a bitmap.
 * createContentView first paints the background from the hybrid configuration through
 * applyBackground. It then builds one of two things: a centered logo, optionally with a progress
 * wheel or a widget loaded by reflection, or a full-screen video that calls hide() when playback
 * ends. The fields _wheel, _widget and _point are set while the view is built and are read again
 * by getContentImage. That method therefore only works after createContentView has run.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMDevice;
import com.tellalix.mvolveappcore.MMReflection;
import com.tellalix.mvolveappcore.MMXMLElement;

public class MMHybridSplashScreen extends MMAbstractHybridSplashScreen {
	/**
	 * Sampled in the video branch before playback starts and read by the prepared listener to
	 * decide whether to pause other audio.
	 */
	protected boolean _isMusicActive = false;
	RelativeLayout _layout = null;
	ProgressBar _wheel = null;
	MMWidget _widget = null;
	/**
	 * Configured position for the progress wheel or widget, shared by the layout listener, the
	 * widget and getContentImage; null or (-1,-1) means centered.
	 */
	Point _point = null;

	/**
	 * Picks the background from the configured type (0 color, 1 linear gradient, 2 radial
	 * gradient, 3 image); any other type, or a null configuration, leaves the layout's default
	 * background.
	 */
	private void applyBackground(RelativeLayout layout) {
		MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
		MMHybridConfigurationFile conf = app.getMMHybridConfigurationFile();
		if (conf != null) {
			int type = conf.getSplashscreenBackgroundType();
			switch (type) {
			// plain color
			case 0:
				try {
					// A color string that cannot be parsed is swallowed, so the layout keeps its
					// default background.
					layout.setBackgroundColor(Color.parseColor(conf
							.getSplashscreenBackgroundColor()));
				} catch (Exception e) {
				}
				break;
			// linear gradient
			case 1:
				String[] tx = conf.getSplashscreenBackgroundGradientColors();
				int[] colors = { Color.parseColor(tx[0]),
						Color.parseColor(tx[1]) };
				// The angle is reduced to one of the eight platform orientations by index; for
				// example, 135 gives 135 % 360 / 45 = 3, the fourth Orientation constant.
				Drawable back = new GradientDrawable(GradientDrawable.Orientation.values()[conf
						.getSplashscreenBackgroundGradientAngle() % 360 / 45],
						colors);
				layout.setBackgroundDrawable(back);
				break;
			// radial gradient
			case 2:
				String[] txtrad = conf.getSplashscreenBackgroundGradientColors();
				int[] colorsrad = { Color.parseColor(txtrad[0]),
						Color.parseColor(txtrad[1]) };
				GradientDrawable backrad = new GradientDrawable(
						GradientDrawable.Orientation.values()[0], colorsrad);
				backrad.setGradientType(GradientDrawable.RADIAL_GRADIENT);
				// For radial gradients the angle setting is reused as a percentage of screen
				// width; for example, 50 on a 1080 px wide screen gives a 540 px radius.
				backrad.setGradientRadius(MMDevice.getScreenPixelWidth()
						* (conf.getSplashscreenBackgroundGradientAngle() / 100f));
				layout.setBackgroundDrawable(backrad);
				break;
			// image
			case 3:
				// Uses the cached download when present; otherwise it falls back to the bundled
				// drawable of the same name.
				Bitmap backImg = MMCache.getImage(
						"splashscreen_background",
						conf.getSplashscreenBackgroundImageUrl());
				if (backImg != null) {
					layout.setBackgroundDrawable(new BitmapDrawable(backImg));
				} else {
					layout.setBackgroundResource(MMApplication
							.getMMApplicationResources().getIdentifier(
									"splashscreen_background", "drawable",
									MMApplication
											.getMMApplicationPackageName()));
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public View createContentView() {
		// BACKGROUND RECTANGLE
		_layout = new RelativeLayout(this);
		applyBackground(_layout);
		MMHybridApplication app = MMHybridApplication
				.getMMHybridApplication();
		MMHybridConfigurationFile conf = app.getMMHybridConfigurationFile();

		// Read before the branches so that the wheel listener and the widget both see the same
		// position.
		_point = MMHybridApplication
				.getMMHybridApplication()
				.getMMHybridConfigurationFile().getSplashscreenActivityPosition();

		// type 0: image splash screen, otherwise video
		if (conf.getSplashscreenType() == 0) {
			_layout.setLayoutParams(new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));

			// LOGO
			ImageView image = new ImageView(this);
			Bitmap img = app.getSplashScreenImage();
			if (img != null) {
				image.setImageBitmap(img);
			} else {
				image.setImageResource(MMApplication
						.getMMApplicationResources().getIdentifier("splash",
								"drawable",
								MMApplication.getMMApplicationPackageName()));
			}

			RelativeLayout.LayoutParams imglp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			imglp.addRule(RelativeLayout.CENTER_IN_PARENT,
					RelativeLayout.TRUE);

			_layout.addView(image, imglp);

			// The activity type selects the indicator: "1" is an indeterminate wheel, "0" is none,
			// and any other value is looked up as a widget id.
			if (app.isSplashScreenProgressBar()) {
				RelativeLayout progress = new RelativeLayout(this);
				String activityType = MMHybridApplication
						.getMMHybridApplication()
						.getMMHybridConfigurationFile().getSplashscreenActivityType();
				// Circular progress
				if (activityType.equals("1")) {
					_wheel = new ProgressBar(this);
					_wheel.setIndeterminate(true);

					progress.addView(_wheel);
					
					_layout.addView(progress, new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));

					// The wheel's size is only known after layout, so positioning waits for the
					// first global layout pass.
					_wheel.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									// Margins center the wheel on the point; for example, point
									// (200,400) with a 48x48 wheel gives left 176 and top 376.
									if (_point != null && (_point.x != -1 || _point.y != -1)) {
										wlp.leftMargin = _point.x - _wheel.getWidth() / 2;
										wlp.topMargin = _point.y - _wheel.getHeight() / 2;
									} else {
										wlp.addRule(
												RelativeLayout.CENTER_IN_PARENT,
												RelativeLayout.TRUE);
									}
									_wheel.setLayoutParams(wlp);

									// Removing the listener makes it run once; otherwise the
									// setLayoutParams call would trigger a new layout and call it
									// again.
									_wheel.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
								}
							});
				} else /*noprogress*/ if (!activityType.equals("0")) { 
					// Widgets
					try{
						// The widget's class name comes from its "class" element and is built
						// through a (MMXMLElement, MMActivity) constructor with this activity.
						MMXMLElement widget = conf
								.getWidget(activityType);
						Class[] types = new Class[]{MMXMLElement.class, MMActivity.class};
						String mClass = widget.getElementForKey("class")._foundCharacters;
						_widget = (MMWidget) MMReflection.newInstance(mClass, types, widget, this);
						
						if (_widget != null)
							_widget.show(_point, _layout);
					} catch (Exception e) {
						// On any failure _widget stays null, and the splash is shown without a
						// widget.
						e.printStackTrace();
					}
					
				}
			}
		} else {
			// SPLASHSCREEN VIDEO
			_layout.setBackgroundColor(Color.BLACK);
			final VideoView video = new VideoView(this);
			video.setBackgroundColor(Color.BLACK);
			video.setClickable(false);

			video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// When the video ends, playback completion dismisses the splash.
					hide();
				}
			});
			String key = "";
			String url = "";
			int orientation = MMApplication.getMMApplication().getResources()
					.getConfiguration().orientation;
			switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				key = "splashscreen_landscape";
				url = conf.getSplashscreenLandscapeUrl();
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				key = "splashscreen_portrait";
				url = conf.getSplashscreenPortraitUrl();
				break;
			}
			String path;
			// The cached file is used only when the value cached for this orientation's key still
			// equals the configured URL.
			boolean cache = MMCache.getValueForKey(key).equals(url);
			if (cache) {
				path = MMCache.getPermanentFile(key, url);
			} else {
				// Otherwise the path falls back to a raw resource named by the key; resource URIs
				// address raw files by name, so a dot within the last five characters is cut from
				// the last dot.
				path = "android.resource://"
						+ MMApplication.getMMApplicationPackageName() + "/"
						+ "raw" + "/" + key;
				// strip a file extension from the resource name
				if (path
						.substring(path.length() - 5,
								path.length()).contains(".")) {
					path = path.substring(0, path.lastIndexOf("."));
				}
			}			
			video.setVideoPath(path);

			AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			_isMusicActive = manager.isMusicActive();
			video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					video.start();

					// The view stays black until playback starts and turns transparent only
					// afterwards.
					video.setBackgroundColor(Color.TRANSPARENT);

					// pause music that was playing before the video
					if (_isMusicActive) {
						// Sends the music service's "togglepause" command, which pauses music that
						// was found playing before the video.
						Intent i = new Intent("com.android.music.musicservicecommand");
		                i.putExtra("command", "togglepause");
		                sendBroadcast(i);
					}
				}
			});

			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rllp.addRule(RelativeLayout.CENTER_IN_PARENT,
					RelativeLayout.TRUE);

			_layout.addView(video, rllp);
		}

		return _layout;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed; it only dismisses the splash when this is not a hybrid
		// splash. Other keys are reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isHybrid())
			hide();
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	@Override
	public Bitmap getContentImage() {
		// Captures the layout without the wheel and the widget, then restores both. This needs
		// createContentView to have set _layout.
		_layout.setDrawingCacheEnabled(true);

		if (_wheel != null)
			_wheel.setVisibility(View.INVISIBLE);

		if (_widget != null)
			_widget.hide(_layout);
		
		Bitmap content = _layout.getDrawingCache();

		if (_wheel != null)
			_wheel.setVisibility(View.VISIBLE);

		if (_widget != null)
			_widget.show(_point, _layout);
		return content;
	}
	
	public static enum TextPosition {
		TEXT_BOTTOM, TEXT_LEFT, TEXT_TOP, TEXT_RIGHT
	}

	public static enum ProgressPosition {
		PROGRESS_BOTTOM, PROGRESS_CENTER, PROGRESS_TOP
	}
}
