package com.renreria.afpmobile;

import com.tellalix.mvolveappcore.MMApplication;

/**
 * Application class that supplies MMApplication with the splash screen and cache lifetime.
 */
public class MainApplication extends MMApplication {

    /*
    * Splash Activity class
    * */
    @Override
    public Class<?> getMainActivityClass() {
        return SplashScreen.class;
    }

    /*
    * Number of days kept in cache (one month)
    * */
    @Override
    public int getCacheDays() {
        return 30;
    }

}
