/*
 * Adds in-app message views to the activity's android.R.id.content frame and removes them by view
 * id; attaching uses the activity passed in, while removal reads UnityPlayer.currentActivity at
 * call time and so searches only that activity's frame.
 */
package com.jalvifen.scale.inappmessages;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

/**
 * Places in-app message views over the game's content.
 */
public class ScaleViewUtils {

    public static ViewGroup getParentViewGroup(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    public static void attachToView(Activity activity, View view) {
        getParentViewGroup(activity).addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void removeIamView(Integer viewId) {
        // A null id does nothing, and an id with no matching view in the frame is ignored as well.
        if (viewId == null) {
            return;
        }
        ViewGroup parent = getParentViewGroup(UnityPlayer.currentActivity);
        View view = parent.findViewById(viewId);
        if (view != null) {
            parent.removeView(view);
        }
    }
}
