/*
 * Entry activity: passes the launch intent's extras to the application's start, which opens the
 * splash or main screen, then closes itself.
 */
package com.tellalix.mvolveappcore;

import android.app.Activity;
import android.os.Bundle;

public class MMApplicationLauncher extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        MMLog.d("MMApplicationLauncher", "MMApplicationLauncher OnCreate");
        MMLog.d("", "appli: "+getApplication().getPackageName());
        
        ((MMApplication)getApplication()).start(getIntent().getExtras());
        
        // Finishing right away keeps this activity off the back stack; the next screen runs in its
        // own new task.
        finish();
    }
}
