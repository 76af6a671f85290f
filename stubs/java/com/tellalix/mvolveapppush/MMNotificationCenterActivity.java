// Stand-in for the push client's notification center screen, not the real one: the stand-in
// client never holds a notification, so the screen stays empty.
package com.tellalix.mvolveapppush;

import android.app.Activity;

public class MMNotificationCenterActivity extends Activity {
}
