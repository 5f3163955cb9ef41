package com.jalvifen.scale.attribution;

import com.unity3d.player.UnityPlayer;

/**
 * Static entry point for Unity. Uses UnityPlayer.currentActivity as it is at call time.
 */
public class ScaleSDK_Attribution {

    public static void _retrieveInstallReferrer() {
        InstallReferrerRetriever.retrieve(UnityPlayer.currentActivity);
    }
}
