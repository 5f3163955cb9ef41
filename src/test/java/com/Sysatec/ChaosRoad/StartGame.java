package com.Sysatec.ChaosRoad;

import android.os.Build;

import com.jalvifen.scale.ScaleSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Starts the game under Robolectric, the Android host, doing the Unity host's part: it launches the
 * game activity on the device model given as -Dmodel=..., makes the Unity scripts' start-up calls,
 * and prints the log, Unity messages included. Run: mvn -q test -Dtest=StartGame -Dmodel="moto e5 plus"
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ShadowBuild.setModel(System.getProperty("model", Build.MODEL));
        System.out.println("Device model: " + Build.MODEL);
        Robolectric.buildActivity(UnityPlayerActivityOverride.class).setup();
        ScaleSDK._setGameObjectName("ScaleSDK");
        ScaleSDK._checkScaleClasses();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        System.out.println("Game started.");
    }
}
