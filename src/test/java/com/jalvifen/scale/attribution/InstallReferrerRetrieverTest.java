/*
 * Checks install referrer retrieval against the referrer client's STORE object, whose response
 * code and click time a test sets and resetStore restores afterwards. A success reaches Unity as
 * OnInstallReferrer with the referrer text, click time and install time in seconds; a failed
 * response is sent with an error text and no payload.
 */
package com.jalvifen.scale.attribution;

import static org.junit.Assert.assertEquals;
import static testing.Host.awaitUnityMessage;
import static testing.Host.envelope;
import static testing.Host.launchGame;

import android.app.Activity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.jalvifen.scale.ScaleSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerRetrieverTest {

    private Activity game;

    @Before
    public void setUp() {
        game = launchGame();
        ScaleSDK._setGameObjectName("ScaleReceiver");
    }

    @After
    public void resetStore() {
        InstallReferrerClient.STORE.response = InstallReferrerResponse.OK;
        InstallReferrerClient.STORE.clickSeconds = 0;
    }

    @Test
    public void unityEntrySendsTheStoresReferrer() throws Exception {
        InstallReferrerClient.STORE.clickSeconds = 1700000000L;
        // Goes through the Unity entry point, which reads UnityPlayer.currentActivity at call
        // time.
        ScaleSDK_Attribution._retrieveInstallReferrer();

        JSONObject payload = envelope(awaitUnityMessage("OnInstallReferrer")).getJSONObject("payload");
        assertEquals("utm_source=google-play&utm_medium=organic", payload.getString("installReferrer"));
        assertEquals(1700000000L, payload.getLong("clickTs"));
        // installTs is firstInstallTime divided by 1000, milliseconds truncated to whole seconds.
        long installed = game.getPackageManager().getPackageInfo(game.getPackageName(), 0).firstInstallTime / 1000;
        assertEquals(installed, payload.getLong("installTs"));
    }

    @Test
    public void storeErrorsBecomeUnityErrors() throws Exception {
        // FEATURE_NOT_SUPPORTED becomes the error "not supported" and SERVICE_UNAVAILABLE becomes
        // "not available"; each envelope holds only method and error.
        InstallReferrerClient.STORE.response = InstallReferrerResponse.FEATURE_NOT_SUPPORTED;
        InstallReferrerRetriever.retrieve(game);
        assertEquals("{\"method\":\"OnInstallReferrer\",\"error\":\"not supported\"}",
                envelope(awaitUnityMessage("not supported")).toString());

        InstallReferrerClient.STORE.response = InstallReferrerResponse.SERVICE_UNAVAILABLE;
        InstallReferrerRetriever.retrieve(game);
        assertEquals("{\"method\":\"OnInstallReferrer\",\"error\":\"not available\"}",
                envelope(awaitUnityMessage("not available")).toString());
    }
}
