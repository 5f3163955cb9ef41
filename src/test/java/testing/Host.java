package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.Sysatec.ChaosRoad.UnityPlayerActivityOverride;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** What the tests do as the Unity host: launch the game, wait on the main thread, read messages. */
public final class Host {

    public static Activity launchGame() {
        return Robolectric.buildActivity(UnityPlayerActivityOverride.class).setup().get();
    }

    /** Runs the main looper until done holds, while background work goes on; fails after 10 s. */
    public static void awaitMain(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Messages sent through UnitySendMessage, as "gameObject.method(message)". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.contains("(")) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /** Waits for the first Unity message that contains text, and returns it. */
    public static String awaitUnityMessage(String text) {
        String[] found = new String[1];
        awaitMain(() -> {
            for (String message : unityMessages()) {
                if (message.contains(text)) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The JSON message of a Unity message "gameObject.method(message)". */
    public static JSONObject envelope(String unityMessage) throws JSONException {
        return new JSONObject(unityMessage.substring(unityMessage.indexOf('(') + 1, unityMessage.length() - 1));
    }
}
