package com.Sysatec.ChaosRoad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.jalvifen.scale.ScaleSDK;

import io.garrivo.analytics.unity.CollectorBridge;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game under Robolectric, the Android host, doing the Unity host's part: it launches the
 * game activity on the device model given as -Dmodel=..., makes the Unity scripts' start-up calls,
 * and prints the log, Unity messages included. With -Dcollector=ENDPOINT it also starts the event
 * collector on that endpoint and logs a game_start event, which the collector sends on its first or
 * next flush (the run waits 15 s for it). Run: mvn -q test -Dtest=StartGame -Dmodel="moto e5 plus"
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        ShadowBuild.setModel(System.getProperty("model", Build.MODEL));
        System.out.println("Device model: " + Build.MODEL);
        UnityPlayerActivityOverride game = Robolectric.buildActivity(UnityPlayerActivityOverride.class).setup().get();
        ScaleSDK._setGameObjectName("ScaleSDK");
        ScaleSDK._checkScaleClasses();
        String collector = System.getProperty("collector");
        if (collector != null) {
            CollectorBridge.initialize(game, "dev-key", collector, null, 10_000, 1_800_000);
            CollectorBridge.logEvent("game_start", "{\"model\":\"" + Build.MODEL + "\"}");
        }
        for (int i = 0; i < (collector != null ? 150 : 10); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("Game started.");
    }
}
