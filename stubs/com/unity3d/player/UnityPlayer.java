package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player: the engine isn't rebuilt here. UnitySendMessage logs
 * "object method message" under the tag UnityPlayer, so that runs and tests see what reaches the game.
 */
public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + " " + method + " " + message);
    }
}
