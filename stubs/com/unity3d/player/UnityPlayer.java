/*
 * Stand-in for the Unity engine's player (the host program is not rebuilt here): it only logs each
 * message that the Android side sends to a GameObject, which is how a run sees them.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
    }
}
