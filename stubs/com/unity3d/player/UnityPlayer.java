/*
 * Stand-in for Unity's player class, which Unity's Android build gives at run time and which can't
 * be had here. It holds only the member the plug-in calls, and logs what Unity would receive so a
 * run shows it and a test can read it back. It is compiled with the plug-in but left out of its jar.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
  public static void UnitySendMessage(String gameObject, String methodName, String message) {
    // Only logs, where Unity's own calls the game object's method.
    Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
  }
}
