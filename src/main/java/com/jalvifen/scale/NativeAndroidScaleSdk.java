/*
 * Looks up the device advertising identifier through Google Play services on a one-off background
 * thread and reports the outcome to a listener on the main thread. The caller gets false at once
 * when the identifier classes cannot be loaded, and true otherwise. After a true return the result
 * arrives later through one listener call: success with the id and limit-tracking flag, or failure
 * with an empty id and stack trace text.
 */
package com.jalvifen.scale;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeAndroidScaleSdk {

    static boolean requestAdvertisingIdentifierAsync(final AdvertisingIdentifierListener listener) {
        // return false if the prerequisite checks fail
        try {
            // Both the client and its nested Info class are loaded by name, so a missing Play
            // services library is caught here before any thread is started.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
        } catch (Exception exception) {
            // no work is scheduled when the checks fail
            return false;
        }
        // asynchronously get the advertising identifier and report it on the main thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Posting through a main-looper handler makes every listener call run on the UI thread,
        // not the worker.
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This call blocks, which is why it runs on the executor; the current Unity
                    // activity supplies the context.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
                    final String advertisingId = adInfo.getId();
                    final boolean limitAdTracking = adInfo.isLimitAdTrackingEnabled();
                    // A null or empty id takes the failure path, so a success callback always
                    // carries a non-empty id.
                    if (advertisingId == null || advertisingId.isEmpty()) {
                        throw new IllegalArgumentException("AdvertisingId is null or empty");
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdvertisingIdentifier(true, advertisingId, limitAdTracking, "");
                        }
                    });
                } catch (final Exception exception) {
                    // fetching advertising Id was unsuccessful
                    StringWriter sw = new StringWriter();
                    // The full stack trace is turned into text so it can be passed to the listener
                    // as the error string.
                    PrintWriter pw = new PrintWriter(sw);
                    exception.printStackTrace(pw);
                    final String exceptionAsString = sw.toString();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Exceptions thrown by the listener here are printed instead of
                                // escaping into the main looper.
                                listener.onAdvertisingIdentifier(false, "", false, exceptionAsString);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
        // The worker thread ends once the lookup is done.
        executor.shutdown();
        // True only means the lookup was scheduled, not that it succeeded.
        return true;
    }
    
}
