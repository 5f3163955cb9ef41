/*
 * Bridges native Android code to Unity through one shared instance. Unity sets the receiving
 * GameObject name first. Native features then call unitySendMessageWithPayload, which wraps a
 * method name, an optional error and an optional payload into one JSON string and posts it to the
 * main looper for UnitySendMessage. Creating the instance also creates the billing helper, so
 * first use of this class starts a billing connection.
 */
package com.jalvifen.scale;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.unity3d.player.UnityPlayer;

import java.io.PrintWriter;

import org.json.JSONObject;

public class ScaleSDK {

    private String gameObjectName;

    /**
     * Built while the static instance is initialized, so UnityPlayer.currentActivity must already
     * be set when this class is first touched, because the billing client is created from it.
     */
    private final ScaleSDKBilling scaleSDKBilling = new ScaleSDKBilling();

    private final static ScaleSDK instance = new ScaleSDK();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each name that Class.forName cannot load is reported through logNativeError. Nothing is
     * thrown, so startup continues.
     */
    public static void _checkScaleClasses() {
        checkClassByName("com.jalvifen.scale.attribution.ScaleSDK_Attribution");
        checkClassByName("com.jalvifen.scale.inappmessages.ScaleSDK_InAppMessages");
        checkClassByName("com.jalvifen.scale.pushnotifications.ScaleSDK_PushNotifications");
    }

    /**
     * Must be set before messages are delivered. The posted runnable reads this field when it
     * runs, not when the message is built.
     */
    public static void _setGameObjectName(String gameObjectName) {
        ScaleSDK.instance.gameObjectName = gameObjectName;
    }

    private static void checkClassByName(String className) {
        if (!classExists(className)) {
            logNativeError("Could not find class: " + className + ". Did you forget to add it to the obfuscator ignore file?", null);
        }
    }

    private static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void disconnectBillingClient(){
        instance.scaleSDKBilling.disconnect();
    }

    // For getting a reference to the SDK instance
    public static ScaleSDK getInstance() {
        return instance;
    }

    public static void logNative(String msg) {
        PrintWriter out = new PrintWriter(System.out);
        // The writer is flushed but not closed, because closing it would also close System.out.
        out.printf("ScaleSDK Native: %s %n", msg);
        out.flush();
    }

    public static void logNativeError(String msg, @Nullable Exception exception) {
        PrintWriter out = new PrintWriter(System.err);
        out.printf("ScaleSDK Native error: %s %n", msg);
        if (exception != null) {
            exception.printStackTrace(out);
        }
        out.flush();
    }

    // This is the method to use for sending to unity
    public void unitySendMessageWithPayload(String method, String error, JSONObject payload) {

        // The error and payload keys are left out when null. For example, method OnInstallReferrer
        // with error "not supported" and no payload becomes
        // {"method":"OnInstallReferrer","error":"not supported"}.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("method", method);
            if (error != null) {
                jsonObj.put("error", error);
            }
            if (payload != null) {
                jsonObj.put("payload", payload);
            }
        } catch (Exception e) {
            logNativeError("Failed to build message for callback: " + method, e);
            return;
        }

        final String messageStr = jsonObj.toString();
        if (messageStr == null) {
            logNativeError("Could not serialize JSON message for callback: " + method, null);
            return;
        }

        // Delivery is posted to the main looper, so this method can be called from any thread. A
        // failure inside UnitySendMessage is only logged.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    UnityPlayer.UnitySendMessage(gameObjectName, "NativeMessageReceiver", messageStr);
                } catch (Exception e) {
                    logNativeError("Could not send to NativeMessageReceiver with messageStr: " + messageStr, e);
                }
            }
        });
    }
}
