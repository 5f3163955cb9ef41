/*
 * Checks two behaviours of UnityPlayerActivityOverride under Robolectric: at launch it sets the
 * "unity" intent extra to -force-gles30 only for two exact device model names, and every touch is
 * logged under its own tag and then dispatched as usual. launchOn sets the faked Build model
 * before building the activity, because the model is checked during launch.
 */
package com.Sysatec.ChaosRoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityOverrideTest {

    private static UnityPlayerActivityOverride launchOn(String model) {
        ShadowBuild.setModel(model);
        return Robolectric.buildActivity(UnityPlayerActivityOverride.class).setup().get();
    }

    @Test
    public void launchForcesGles30OnlyOnTheTwoMotorolaModels() {
        assertEquals("-force-gles30", launchOn("moto e5 plus").getIntent().getStringExtra("unity"));
        // The first Unity log line reports the chosen command line.
        assertTrue(ShadowLog.getLogsForTag("Unity").get(0).msg.endsWith("command line: -force-gles30"));
        assertEquals("-force-gles30", launchOn("moto g(6) play").getIntent().getStringExtra("unity"));
        // Model names are matched case-sensitively, so the same model in capitals gets no extra.
        assertFalse(launchOn("Moto E5 Plus").getIntent().hasExtra("unity"));
        assertFalse(launchOn("Pixel 8").getIntent().hasExtra("unity"));
    }

    @Test
    public void touchGoesToSafeDkAndReturnsTheUnityActivitysAnswer() {
        UnityPlayerActivityOverride activity = launchOn("Pixel 8");
        UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);

        // With no touch listener the UnityPlayer view does not consume the event, so dispatch
        // returns false; once its listener returns true, dispatch returns true as well.
        assertFalse(activity.dispatchTouchEvent(down));
        player.setOnTouchListener((v, e) -> true);
        assertTrue(activity.dispatchTouchEvent(down));

        // One log line per dispatch, so two in all.
        assertEquals(2, ShadowLog.getLogsForTag("SafeDK").size());
        assertEquals("Touch ACTION_DOWN on UnityPlayerActivityOverride for com.google.firebase.messaging",
                ShadowLog.getLogsForTag("SafeDK").get(0).msg);
    }
}
