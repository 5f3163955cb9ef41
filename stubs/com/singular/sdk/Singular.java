// Stand-in for the Singular attribution SDK (the service is not rebuilt here): logs what it is
// handed (init, events, revenue, ad revenue, custom user id, global properties) under tag
// "Singular".
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

public final class Singular {
    private static final String TAG = "Singular";

    public static boolean init(Context context, SingularConfig config) {
        Log.i(TAG, "init " + config.apiKey + " open URI " + config.openUri);
        return true;
    }

    public static boolean event(String name) {
        Log.i(TAG, "event " + name);
        return true;
    }

    public static boolean eventJSON(String name, JSONObject args) {
        Log.i(TAG, "event " + name + " " + args);
        return true;
    }

    public static boolean revenue(String currency, double amount, Object purchase, Map<String, ?> attributes) {
        Log.i(TAG, "revenue " + amount + " " + currency + " " + new JSONObject(attributes));
        return true;
    }

    public static boolean adRevenue(SingularAdData data) {
        Log.i(TAG, "ad revenue " + data);
        return true;
    }

    public static void setCustomUserId(String customId) {
        Log.i(TAG, "custom user id " + customId);
    }

    public static void unsetCustomUserId() {
        Log.i(TAG, "custom user id unset");
    }

    /**
     * overrideExisting is ignored and true is always returned; Singular's SDK keeps an existing
     * property when it is false and reports that with false.
     */
    public static boolean setGlobalProperty(String key, String value, boolean overrideExisting) {
        Log.i(TAG, "global property " + key + "=" + value);
        return true;
    }

    public static void unsetGlobalProperty(String key) {
        Log.i(TAG, "global property " + key + " unset");
    }
}
