// Stand-in for Firebase Remote Config (the service is not rebuilt here): logs the custom signals it
// is given, as JSON so that their types show, under tag "RemoteConfig", and completes the task.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setCustomSignals(CustomSignals signals) {
        Log.i("RemoteConfig", "custom signals " + new JSONObject(signals.values));
        return Task.forResult(null);
    }
}
