/*
 * Each call to hide, and the timer it may start, either dismisses the splash screen when the
 * inherited _canHide flag is already set or sets that flag, so if the flag starts clear, dismissal
 * waits for a second signal.
 */
package com.tellalix.mvolveapphybrid;

import android.graphics.Bitmap;
import android.os.Handler;

import com.tellalix.mvolveappcore.MMAbstractSplashScreen;

public abstract class MMAbstractHybridSplashScreen extends MMAbstractSplashScreen {
	
	protected void hide() {
		if (_timeout > 0
				&& (MMHybridApplication.getMMHybridApplication() == null || MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getSplashscreenType() == 0)) {
			// The delay is the part of _timeout not yet used: with a 3000 ms timeout and 1000 ms
			// elapsed, the timer fires after 2000 ms.
			new Handler().postDelayed(new Runnable() {
				public void run() 
				{
					if (_canHide) {
						dismiss();
					} else {
						_canHide = true;
					}
				}
			}, _timeout - (System.currentTimeMillis() - _startTime));
		}		
		if (_canHide) {
			dismiss();
		} else {
			_canHide = true;
		}
	}

	public boolean isHybrid()
	{
		return true;
	}
	
	public abstract Bitmap getContentImage();
}
