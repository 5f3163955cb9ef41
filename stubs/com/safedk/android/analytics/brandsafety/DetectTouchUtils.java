// Stand-in for SafeDK's touch detection (an ad-monitoring service): logs each touch that an
// activity hands on, with the SDK package it is credited to, under tag "SafeDK".
package com.safedk.android.analytics.brandsafety;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(Activity activity, String sdkPackageName, MotionEvent event) {
        Log.d("SafeDK", "Touch " + MotionEvent.actionToString(event.getAction()) + " on "
                + activity.getClass().getSimpleName() + " for " + sdkPackageName);
    }
}
