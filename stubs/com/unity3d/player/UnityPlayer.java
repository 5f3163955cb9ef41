// Stand-in for the Unity engine's player (the engine is not rebuilt here): a plain view that takes
// the game's place, the current activity, and UnitySendMessage, which logs each message under tag
// "Unity" instead of handing it to a script.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
