/*
 * Checks the ScaleSDK native bridge: Unity messages sent from any thread and delivered on the main
 * looper as JSON envelopes, native logging, the advertising identifier lookup, and billing
 * purchase updates. setUp names the receiving game object and swaps System.out and System.err for
 * buffers so printed output can be asserted; restore puts the originals back after each test.
 */
package com.jalvifen.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Host.awaitMain;
import static testing.Host.awaitUnityMessage;
import static testing.Host.envelope;
import static testing.Host.launchGame;
import static testing.Host.unityMessages;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScaleSDKTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private final PrintStream systemOut = System.out;
    private final PrintStream systemErr = System.err;
    private Activity game;

    @Before
    public void setUp() {
        game = launchGame();
        ScaleSDK._setGameObjectName("ScaleReceiver");
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() {
        System.setOut(systemOut);
        System.setErr(systemErr);
    }

    @Test
    public void messagesReachUnityOnTheMainThreadWithNullKeysLeftOut() throws Exception {
        JSONObject payload = new JSONObject("{\"a\":1}");
        // Sent from a plain thread; right after join nothing has arrived yet, because delivery is
        // posted to the main looper.
        Thread sender = new Thread(() -> {
            ScaleSDK.getInstance().unitySendMessageWithPayload("First", null, null);
            ScaleSDK.getInstance().unitySendMessageWithPayload("Second", "bad", payload);
        });
        sender.start();
        sender.join();
        assertTrue(unityMessages().isEmpty());

        awaitMain(() -> unityMessages().size() == 2);
        // Each message is GameObject.NativeMessageReceiver(envelope); null error and payload keys
        // are left out, while the second message keeps both, with the payload as a nested object.
        assertEquals("ScaleReceiver.NativeMessageReceiver({\"method\":\"First\"})", unityMessages().get(0));
        assertEquals("ScaleReceiver.NativeMessageReceiver({\"method\":\"Second\",\"error\":\"bad\",\"payload\":{\"a\":1}})",
                unityMessages().get(1));

        ScaleSDK._checkScaleClasses();
        assertEquals("", err.toString());
    }

    @Test
    public void nativeLogsKeepTheConsoleOpen() {
        ScaleSDK.logNative("one");
        // An error log with a null throwable must not stop later logging: the third message still
        // reaches System.out.
        ScaleSDK.logNativeError("two", null);
        ScaleSDK.logNative("three");
        assertTrue(out.toString().contains("ScaleSDK Native: three"));
        assertTrue(err.toString().contains("ScaleSDK Native error: two"));
    }

    private Object[] requestAdvertisingId() {
        // Slots hold success, id, limit-ad-tracking flag, error text, and whether the callback ran
        // on the main looper; the test waits until the success slot is filled.
        Object[] result = new Object[5];
        assertTrue(NativeAndroidScaleSdk.requestAdvertisingIdentifierAsync((success, id, limited, error) -> {
            result[0] = success;
            result[1] = id;
            result[2] = limited;
            result[3] = error;
            result[4] = Looper.myLooper() == Looper.getMainLooper();
        }));
        awaitMain(() -> result[0] != null);
        return result;
    }

    @Test
    public void advertisingIdComesFromTheDeviceOnTheMainThread() {
        Object[] first = requestAdvertisingId();
        // The expected id is read from the same secure setting, and a success carries an empty
        // error string.
        String deviceId = Settings.Secure.getString(game.getContentResolver(), "advertising_id");
        assertEquals(Arrays.asList(true, deviceId, false, "", true), Arrays.asList(first));
        assertEquals(36, deviceId.length());

        // Setting limit_ad_tracking to 1 changes only the flag.
        Settings.Secure.putInt(game.getContentResolver(), "limit_ad_tracking", 1);
        assertEquals(Arrays.asList(true, deviceId, true, "", true), Arrays.asList(requestAdvertisingId()));
    }

    @Test
    public void emptyAdvertisingIdGivesTheStackTrace() {
        // An empty id fails with an empty id, a false flag and the exception's stack trace as
        // error text, starting with its class and message and including NativeAndroidScaleSdk
        // frames.
        Settings.Secure.putString(game.getContentResolver(), "advertising_id", "");
        Object[] result = requestAdvertisingId();
        assertEquals(Arrays.asList(false, "", false), Arrays.asList(result).subList(0, 3));
        assertTrue(((String) result[3]).startsWith("java.lang.IllegalArgumentException: AdvertisingId is null or empty"));
        assertTrue(((String) result[3]).contains("at com.jalvifen.scale.NativeAndroidScaleSdk"));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void billingConnectsAndSendsOnlyPurchasedPurchases() throws Exception {
        // Creating the billing object connects the client; the test waits for the connection log.
        ScaleSDKBilling billing = new ScaleSDKBilling();
        awaitMain(() -> out.toString().contains("ScaleSDK Native: Billing client is connected"));

        // The store stand-in answers unpaid; this test plays a paid store.
        String json = "{\"productId\":\"coins_100\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"tok\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":1}";
        Purchase purchased = new Purchase(json, "sig");
        Purchase pending = new Purchase(json.replace("\"purchaseState\":1", "\"purchaseState\":2"), "sig");
        // Of a pending (state 2) and a purchased (state 1) purchase only the purchased one is
        // sent, while a non-OK code 7 and a null list send nothing, so exactly one message
        // arrives.
        billing.billingListener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Arrays.asList(pending, purchased));
        billing.billingListener.onPurchasesUpdated(result(7), Arrays.asList(purchased));
        billing.billingListener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), null);

        String message = awaitUnityMessage("OnNativePurchase");
        // The payload carries productId, orderId as transactionId, the original JSON as
        // purchaseReceipt, purchaseTime, and the signature as receiptSignature.
        JSONObject payload = envelope(message).getJSONObject("payload");
        assertEquals("coins_100", payload.getString("productId"));
        assertEquals("GPA.1", payload.getString("transactionId"));
        assertEquals(json, payload.getString("purchaseReceipt"));
        assertEquals(1700000000000L, payload.getLong("purchaseTime"));
        assertEquals("sig", payload.getString("receiptSignature"));
        assertEquals(1, unityMessages().size());

        ScaleSDK.disconnectBillingClient();
        // Disconnecting ends the billing connection, which is the last log under the Billing tag.
        assertEquals("Connection ended", ShadowLog.getLogsForTag("Billing").get(ShadowLog.getLogsForTag("Billing").size() - 1).msg);
    }
}
