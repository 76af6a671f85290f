/*
 * Full-screen splash activity whose subclasses supply the content view, which scales up from the
 * screen centre. The screen closes after the application's timeout or on Back. Both paths go
 * through dismiss, which tells the application and then posts a finish message, so they run on the
 * handler in the same order. Subclasses that override isHybrid to return true turn off both the
 * timer and the Back dismissal.
 */
package com.tellalix.mvolveappcore;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public abstract class MMAbstractSplashScreen extends MMActivity {
	/* Splash screen parameters */
	public enum TextPosition {
		TEXT_BOTTOM, TEXT_LEFT, TEXT_TOP, TEXT_RIGHT
	};

	public enum ProgressPosition {
		PROGRESS_BOTTOM, PROGRESS_CENTER, PROGRESS_TOP
	};

	/* Handler messages */
	protected final static int MMSPLASHSCREEN_DISMISS = 0;
	protected final static int MMSPLASHSCREEN_FINISH = 1;

	/* Properties */
	protected boolean _canHide = false;
	protected View _layout = null;
	protected int _timeout = 0;
	/**
	 * Static, so it holds the start time of the most recently created splash in the process.
	 */
	protected static long _startTime;

	/* Splash screen content selector */
	public abstract View createContentView();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		/* Records splash screen start time */
		_startTime = System.currentTimeMillis();

		// Window features must be requested before setContentView, so these steps come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		/* Actual splash screen creation */
		MMApplication app = MMApplication.getMMApplication();
		_layout = createContentView();
		// The pivot values are absolute pixels from the view's top-left corner: on a 1080x1920
		// screen the content grows from nothing to full size around (540, 960).
		Animation animation = new ScaleAnimation(0, 1.0f, 0.0f, 1.0f, MMDevice.getScreenPixelWidth() / 2,
		        MMDevice.getScreenPixelHeight() / 2);
		animation.setDuration(app.getSplashScreenFadePeriod());
		_layout.setAnimation(animation);
		setContentView(_layout);
		/* Create timeout */
		_timeout = app.getSplashScreenTimeout() * 1000;
		// The timeout is configured in seconds, so 3 gives a 3000 ms delay; zero or less schedules
		// nothing and leaves the splash up until dismiss is called.
		if (_timeout > 0 && !isHybrid()) {
			/* Creates dismiss message to be executed after timeout */
			Message msg = new Message();
			msg.what = MMSPLASHSCREEN_DISMISS;
			_handler.sendMessageDelayed(msg, _timeout);
		}

		super.onCreate(savedInstanceState);
	}

	public void dismiss() {
		// A Back press before the timeout drops the pending dismiss, so the splash closes once.
		_handler.removeMessages(MMSPLASHSCREEN_DISMISS);
		_canHide = false;
		MMApplication app = MMApplication.getMMApplication();
		app.didDismissSplashScreen();
		Message msg = new Message();
		msg.what = MMSPLASHSCREEN_FINISH;
		// Finishing is posted rather than called directly, so it runs on a later pass of the
		// message loop, after the caller has returned.
		_handler.sendMessage(msg);
	}

	/**
	 * Handler bound to the thread that creates the activity; it routes the timeout message to
	 * dismiss and the finish message to finish.
	 */
	protected Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MMSPLASHSCREEN_DISMISS:
				dismiss();
				break;
			case MMSPLASHSCREEN_FINISH:
				finish();
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Hybrid is a special case
	 */
	public boolean isHybrid() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !isHybrid())
			dismiss();
		// Back is always consumed, so the system never finishes the activity on its own; in hybrid
		// mode Back does nothing at all.
		return (keyCode == KeyEvent.KEYCODE_BACK);
	}
}
