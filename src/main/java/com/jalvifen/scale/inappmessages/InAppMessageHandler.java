/*
 * Keeps at most one HTML in-app message on screen, tracked by the static view id currentViewId.
 * Showing is posted to the main looper. It closes any current message, assigns a fresh id and
 * attaches a new web view. Closing finds that view by id, and the view's close callback removes it
 * and clears the id.
 */
package com.jalvifen.scale.inappmessages;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

public class InAppMessageHandler {
    /**
     * Null means no message is showing.
     */
    static Integer currentViewId;

    public static void closeInAppMessage() {
        if (currentViewId == null) {
            return;
        }
        ViewGroup rootView = ScaleViewUtils.getParentViewGroup(UnityPlayer.currentActivity);
        View view = rootView.findViewById(currentViewId);
        // Only a matching InAppMessageHtmlView is closed. If the id finds nothing, the stale id
        // stays until the next show replaces it.
        if (view instanceof InAppMessageHtmlView) {
            ((InAppMessageHtmlView) view).closeIAM();
        }
    }

    static Handler getMainLoopHandler() {
        return new Handler(Looper.getMainLooper());
    }

    protected static void removeInAppMessageView() {
        ScaleViewUtils.removeIamView(currentViewId);
        currentViewId = null;
    }

    public static void showInAppMessageHTML(final Activity activity, final String campaignId, final String instanceId, final String assetDirPath, final String filePath, final int callbackId) {
        getMainLoopHandler().post(new Runnable() {
            @Override
            public void run() {

                // Clear out any IAM already showing.
                if (currentViewId != null) {
                    closeInAppMessage();
                }
                // A new id is generated here because closing the previous message above may have
                // cleared currentViewId through its close callback.
                currentViewId = View.generateViewId();

                InAppMessageHtmlView webView = new InAppMessageHtmlView(activity,
                        campaignId,
                        instanceId,
                        assetDirPath,
                        callbackId,
                        new InAppMessageHtmlView.OnCloseIAMCallback() {
                            @Override
                            public void onClose() {
                                removeInAppMessageView();
                            }
                        });
                webView.setId(currentViewId);
                webView.loadLocalFile(filePath);
                ScaleViewUtils.attachToView(activity, webView);
            }
        });

    }


}
