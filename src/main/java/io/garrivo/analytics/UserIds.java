package io.garrivo.analytics;

import android.app.Activity;
import android.provider.Settings;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

/**
 * Identifier resolution helpers for Unity analytics integrations.
 *
 * <p>This class exposes:</p>
 * <ul>
 *   <li>Google Play Games player ID in {@link #getPlayGamesPlayerId(StringResultListener)}</li>
 *   <li>Android secure ID via {@link #getAndroidId()}</li>
 *   <li>App set ID (ASI) via {@link #getAppSetId(StringResultListener)}</li>
 * </ul>
 *
 * <p>Notes:</p>
 * <ul>
 *   <li>We only return an app set ID when its scope is {@code AppSetIdInfo.SCOPE_DEVELOPER}.</li>
 * </ul>
 */
public class UserIds {

    /**
     * Simple async callback for single string results.
     */
    public interface StringResultListener {
        /**
         * Called when an asynchronous call completes.
         *
         * @param result The resulting value, or {@code null} if unavailable.
         */
        void onResult(String result);
    }

    /**
     * Returns the Android secure ID (ANDROID_ID).
     *
     * @return the ANDROID_ID string or {@code null} if not available at the time of call.
     */
    public static String getAndroidId() {
        // Queried on every call with no caching.
        return Settings.Secure.getString(
                UnityPlayer.currentActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
    }

    /**
     * Fetches the App Set ID (ASI) and returns it only when its scope is developer.
     *
     * @param listener Callback receiving the developer-scoped app set ID, or {@code null} if unavailable
     *                 or if the scope is not developer.
     */
    public static void getAppSetId(StringResultListener listener) {
        Activity activity = UnityPlayer.currentActivity;
        AppSetIdClient client = AppSet.getClient(activity);
        Task<AppSetIdInfo> task = client.getAppSetIdInfo();

        // Binding the listener to the activity means it is removed when the activity stops, so the
        // listener may never be called if that happens first. It runs on the main thread.
        task.addOnCompleteListener(activity, completedTask -> {
            // A failed lookup yields null, the same as a non-developer scope, so callers cannot
            // tell the two apart.
            if (!completedTask.isSuccessful()) {
                listener.onResult(null);
                return;
            }

            AppSetIdInfo info = completedTask.getResult();
            int scope = info.getScope();
            // App-scoped IDs are discarded; only the developer-scoped ID is passed on.
            if (scope == AppSetIdInfo.SCOPE_DEVELOPER) {
                listener.onResult(info.getId());
            } else {
                listener.onResult(null);
            }
        });
    }

    /**
     * Placeholder for Google Play Games player ID (GPGs).
     *
     * @param listener Callback, currently always invoked with {@code null}.
     */
    public static void getPlayGamesPlayerId(StringResultListener listener) {
        String gpgsId = null;
        // Invoked synchronously on the calling thread, unlike getAppSetId.
        listener.onResult(gpgsId);
    }
}
