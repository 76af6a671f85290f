/*
 * Times labelled actions by wall-clock milliseconds: start stores the current time per label, and
 * stop logs the elapsed time plus an optional suffix.
 */
package com.tellalix.mvolveappcore;

import java.util.HashMap;

public class MMBenchMark {
   
    private static HashMap<String, Long> actions = new HashMap<String, Long>();
    
   public static void startTracking(String str) {
      actions.put(str,  System.currentTimeMillis());
   }
   
   public static void stopTracking(String str) {
      stopTracking(str, "");
   }
   
   public static void stopTracking(String str, String value) {
      if (actions.containsKey(str)) {
         // Removing the entry makes a second stop without a new start log nothing; restarting a
         // label overwrites its time.
         long time = actions.remove(str);
         MMLog.e("BenchMark", str + ": " + String.valueOf(System.currentTimeMillis() - time) + " ms   " + value);
      }
   }
}
