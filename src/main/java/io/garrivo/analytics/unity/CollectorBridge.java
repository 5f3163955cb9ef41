package io.garrivo.analytics.unity;

import android.content.Context;
import android.util.Log;

import io.garrivo.analytics.collector.CollectorAnalyticsProvider;
import io.garrivo.analytics.collector.CollectorConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static entry points for calling the collector from Unity. Every call
 * catches and logs its own failures so nothing is thrown back to Unity.
 */
public final class CollectorBridge {

    private static final String TAG = "AnalyticsCollector";

    private CollectorBridge() {}

    /**
     * Initialize the collector.
     *
     * @param context Android context.
     * @param apiKey  Per-app key; must not be null or empty.
     * @param endpoint Collector endpoint; the dev endpoint is used when
     *                null or empty.
     * @param priorityEvents Priority event names, or null for
     *                {@link CollectorConfig#DEFAULT_PRIORITY_EVENTS}.
     * @param batchIntervalMs Batch interval (ms).
     * @param sessionTimeoutMs Session timeout (ms).
     * @return true if the collector was initialized.
     */
    @SuppressWarnings("unused")
    public static boolean initialize(
            Context context,
            String apiKey,
            String endpoint,
            String[] priorityEvents,
            long batchIntervalMs,
            long sessionTimeoutMs
    ) {
        try {
            if (context == null) {
                return false;
            }
            if (apiKey == null || apiKey.isEmpty()) {
                return false;
            }

            Set<String> prioritySet;
            if (priorityEvents == null) {
                prioritySet = null; // null → default priority events
            } else {
                // Duplicate names collapse to one entry, first-seen order kept. An empty array
                // yields an empty set, not the defaults; only a null array falls back to
                // DEFAULT_PRIORITY_EVENTS.
                prioritySet = new LinkedHashSet<>(Arrays.asList(priorityEvents));
            }
            // An empty endpoint counts as missing, the same as null.
            String resolvedEndpoint = (endpoint == null || endpoint.isEmpty())
                    ? "https://collector-dev.example"
                    : endpoint;

            CollectorConfig config =
                    new CollectorConfig(
                            apiKey,
                            resolvedEndpoint,
                            prioritySet != null
                                    ? prioritySet
                                    : CollectorConfig.DEFAULT_PRIORITY_EVENTS,
                            batchIntervalMs,
                            sessionTimeoutMs
                    );

            CollectorAnalyticsProvider.INSTANCE.initialize(context, config);
            return true;

        } catch (Throwable e) {
            // Throwable, not just Exception, is caught so no error crosses back into Unity; the
            // caller sees only false.
            Log.e(TAG, "Failed to initialize the collector from Unity", e);
            return false;
        }
    }

    @SuppressWarnings("unused")
    public static void logEvent(String name, String paramsJson) {
        try {
            Map<String, Object> params = null;
            // Null or empty JSON sends the event with null params. Malformed JSON throws here, so
            // the event is dropped and only logged.
            if (paramsJson != null && !paramsJson.isEmpty()) {
                JSONObject obj = new JSONObject(paramsJson);
                params = toMap(obj);
            }
            // The name is passed through unchecked, including null or empty.
            CollectorAnalyticsProvider.INSTANCE.logEvent(name, params);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to log event \"" + name + "\" from Unity", e);
        }
    }

    @SuppressWarnings("unused")
    public static void setUserId(String userId) {
        try {
            // An empty string is passed on as null.
            CollectorAnalyticsProvider.INSTANCE.setUserId(
                    (userId == null || userId.isEmpty()) ? null : userId
            );
        } catch (Throwable e) {
            Log.e(TAG, "Failed to set the user ID from Unity", e);
        }
    }

    @SuppressWarnings("unused")
    public static void setUserProperty(String key, String value) {
        try {
            // An empty value is passed on as null.
            CollectorAnalyticsProvider.INSTANCE.setUserProperty(
                    key,
                    (value == null || value.isEmpty()) ? null : value
            );
        } catch (Throwable e) {
            Log.e(TAG, "Failed to set a user property from Unity", e);
        }
    }

    /**
     * The collector's device ID, or null if it can't be read.
     */
    @SuppressWarnings("unused")
    public static String getDeviceId() {
        try {
            return CollectorAnalyticsProvider.getDeviceId();
        } catch (Throwable e) {
            // Any failure is reported as null, the same value the caller gets when no ID exists.
            return null;
        }
    }

    // ── JSON helpers ───────────────────────────────────────────────

    private static Map<String, Object> toMap(JSONObject obj) {
        // A LinkedHashMap keeps parameters in the order the JSON iterator yields its keys.
        Map<String, Object> out = new LinkedHashMap<>();
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String k = it.next();
            // Nested objects and arrays are converted recursively, so the collector gets plain
            // Maps and Lists at every depth.
            out.put(k, toValue(obj.opt(k)));
        }
        return out;
    }

    private static List<Object> toList(JSONArray arr) {
        List<Object> out = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            out.add(toValue(arr.opt(i)));
        }
        return out;
    }

    private static Object toValue(Object v) {
        // JSONObject.NULL is a sentinel object, not Java null; it is mapped to null so the
        // collector never receives the JSON library's placeholder.
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) return toMap((JSONObject) v);
        if (v instanceof JSONArray) return toList((JSONArray) v);
        return v;
    }
}
