package com.jalvifen.scale.inappmessages;

import com.unity3d.player.UnityPlayer;

/**
 * Static entry points for Unity. Each call uses UnityPlayer.currentActivity as it is at call time.
 */
public class ScaleSDK_InAppMessages {

    /**
     * Unity calls from its own thread; the close is posted to the main looper, where views may be touched.
     */
    public static void _closeInAppMessage() {
        InAppMessageHandler.getMainLoopHandler().post(new Runnable() {
            @Override
            public void run() {
                InAppMessageHandler.closeInAppMessage();
            }
        });
    }

    public static void _showInAppMessageAt(String campaignId, String instanceId, String assetDirPath, String filePath, int callbackId) {
        InAppMessageHandler.showInAppMessageHTML(UnityPlayer.currentActivity, campaignId, instanceId, assetDirPath, filePath, callbackId);
    }


}
