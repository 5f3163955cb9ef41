/*
 * Activity that, on two named device models, adds a "-force-gles30" argument to its launch intent
 * before normal creation, and reports each touch event to DetectTouchUtils before the usual
 * dispatch.
 */
package com.Sysatec.ChaosRoad;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class UnityPlayerActivityOverride extends MessagingUnityPlayerActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The match is exact and case-sensitive, so any other model string keeps the default path.
        if (Build.MODEL.equals("moto e5 plus") || Build.MODEL.equals("moto g(6) play"))
        {
            //ces appareils Motorola utilisent OpenGL ES 3.0
            Log.d("Changing to OpenGL", "This device will use OpenGL ES 3.");
            getIntent().putExtra("unity", "-force-gles30");
        }
        // Runs after the extra is added, so the parent's creation finds it in the intent.
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        DetectTouchUtils.activityOnTouch(UnityPlayerActivityOverride.this, "com.google.firebase.messaging", event);
        // The result comes from the parent alone; the report never consumes the event.
        return super.dispatchTouchEvent(event);
    }
}
