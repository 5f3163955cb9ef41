/*
 * Checks that setCustomSignals converts JSON signals to typed values and answers Unity through
 * OnComplete with the caller's id. null is kept and whole numbers become integers (4.0 to 4).
 * Decimals stay as they are, while booleans and arrays become strings. A malformed JSON string is
 * answered with an error text after the bar, and nothing new is logged for it.
 */
package io.garrivo.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Host.awaitUnityMessage;
import static testing.Host.launchGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomSignalsBridgeTest {

    @Test
    public void signalsAreTypedSetAndAnswered() {
        launchGame();
        CustomSignalsBridge.setCustomSignals(
                "{\"none\":null,\"level\":3,\"whole\":4.0,\"ratio\":2.5,\"vip\":true,\"tags\":[1],\"name\":\"ann\"}", 7);
        // Nothing after the bar means the signals were set without error.
        assertEquals("CustomSignalsBridge.OnComplete(7|)", awaitUnityMessage("OnComplete"));
        assertEquals("custom signals {\"none\":null,\"level\":3,\"whole\":4,\"ratio\":2.5,\"vip\":\"true\",\"tags\":\"[1]\",\"name\":\"ann\"}",
                ShadowLog.getLogsForTag("RemoteConfig").get(0).msg);

        CustomSignalsBridge.setCustomSignals("{broken", 8);
        String failure = awaitUnityMessage("(8|");
        assertTrue(failure, failure.length() > "CustomSignalsBridge.OnComplete(8|)".length());
        // The failed call adds no RemoteConfig line; the only one is from the first call.
        assertEquals(1, ShadowLog.getLogsForTag("RemoteConfig").size());
    }
}
