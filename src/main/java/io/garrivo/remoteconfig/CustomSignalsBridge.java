package io.garrivo.remoteconfig;

import android.util.Log;

import com.google.firebase.remoteconfig.CustomSignals;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Static bridge for setting Firebase Remote Config custom signals from Unity.
 *
 * <h2>Callback contract</h2>
 * <p>Android upcalls via:</p>
 * <pre>
 * UnityPlayer.UnitySendMessage("CustomSignalsBridge", "OnComplete", payload)
 * </pre>
 * <ul>
 *   <li><b>payload:</b> <code>"&lt;id&gt;|&lt;errorMsg or empty&gt;"</code></li>
 *   <li><b>empty error:</b> success</li>
 *   <li><b>non-empty error:</b> failure</li>
 * </ul>
 *
 * <h2>Value typing rules</h2>
 * <ul>
 *   <li>JSON null values are put as null.</li>
 *   <li>Whole-number JSON values become <b>long</b>.</li>
 *   <li>Fractional JSON values become <b>double</b>.</li>
 *   <li>All other JSON values are converted to <b>string</b>.</li>
 * </ul>
 */
public final class CustomSignalsBridge {

    private static final String GAME_OBJECT = "CustomSignalsBridge";
    private static final String METHOD      = "OnComplete";
    private static final String TAG         = "CustomSignals";

    /** Static bridge; do not instantiate. */
    private CustomSignalsBridge() {}

    /**
     * Sends a completion notification back to Unity.
     *
     * @param id  correlation id from the Unity caller
     * @param msg error message, or empty on success
     */
    private static void send(long id, String msg) {
        if (msg == null) msg = "";
        // Example payload: "7|" for success, "7|timeout" for failure.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, id + "|" + msg);
    }

    /**
     * Applies custom signals from a JSON object and notifies Unity on completion.
     *
     * @param signalsJson JSON object of key → scalar value
     * @param requestId   correlation id from the Unity caller
     */
    public static void setCustomSignals(String signalsJson, long requestId) {
        try {
            CustomSignals.Builder builder = new CustomSignals.Builder();

            JSONObject obj = new JSONObject(signalsJson);
            Iterator<String> keys = obj.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                // Checked before get, which would return JSONObject.NULL and end up as the string
                // "null" below.
                if (obj.isNull(key)) {
                    builder.put(key, null);
                    continue;
                }

                Object v = obj.get(key);

                if (v instanceof Number) {
                    Number n = (Number) v;

                    // Infinity equals its own floor, so the infinity check keeps it out of the
                    // long branch. Example: 3.0 becomes 3L, 2.5 stays 2.5.
                    if (n.doubleValue() == Math.floor(n.doubleValue())
                            && !Double.isInfinite(n.doubleValue())) {
                        builder.put(key, n.longValue());
                    } else {
                        builder.put(key, n.doubleValue());
                    }

                } else {
                    // Booleans and nested arrays or objects are stored as their JSON text.
                    builder.put(key, v.toString());
                }
            }

            // Unity is notified from the task callback, after this method has returned; a failed
            // task without an exception still gets a non-empty error.
            FirebaseRemoteConfig
                    .getInstance()
                    .setCustomSignals(builder.build())
                    .addOnCompleteListener(task -> send(
                            requestId,
                            task.isSuccessful()
                                    ? ""
                                    : (task.getException() != null
                                    ? task.getException().getMessage()
                                    : "unknown error")
                    ));
        }
        catch (Exception e) {
            Log.e(TAG, "setCustomSignals failed", e);
            // A null message is replaced so the payload never has an empty error, which Unity
            // would read as success.
            send(requestId, e.getMessage() != null ? e.getMessage() : "exception");
        }
    }
}
