/*
 * Checks whether a debugger is attached or being waited for, and logs both flags. detectDebugging
 * only logs an error when one is found.
 */
package com.fenvero.gamebox.ad;

import android.os.Debug;
import android.util.Log;

public class DebugDetector {

  public static boolean isDebugging() {
    Log.i("DebugDetector", "isDebugging: " + Debug.isDebuggerConnected());
    Log.i("DebugDetector", "isDebugging: " + Debug.waitingForDebugger());
    return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
  }

  public static void detectDebugging() {
    if (isDebugging()) {
      Log.e("DebugDetector", "Debugging detected, exiting...");
    }
  }
}
