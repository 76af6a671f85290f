package com.renreria.afpmobile;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.tellalix.mvolveappcore.MMAbstractSplashScreen;

/**
 * First page: shows the logo, then opens Main with "mustUpdate" so that the home screen downloads the board.
 */
public class SplashScreen extends MMAbstractSplashScreen {

    @Override
    public View createContentView() {
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        logo.setBackgroundColor(Color.parseColor("#1d517d"));
        return logo;
    }

    /**
     * Opens Main itself: the base dismiss goes through MMApplication.didDismissSplashScreen, which would
     * open this class again. A Back press drops the pending timeout, so Main opens once.
     */
    @Override
    public void dismiss() {
        _handler.removeMessages(MMSPLASHSCREEN_DISMISS);
        Intent intent = new Intent(this, Main.class);
        intent.putExtra("mustUpdate", true);
        startActivity(intent);
        finish();
    }
}
