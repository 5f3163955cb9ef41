/*
 * Listens for Google Play purchase updates and forwards each completed purchase to Unity as an
 * OnNativePurchase message. The billing client is built from UnityPlayer.currentActivity with this
 * listener. Construction starts a connection on a background task, and the connection starts again
 * whenever the service reports a disconnect. disconnect ends the connection through the client.
 */
package com.jalvifen.scale;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScaleSDKBilling {

    /**
     * Must stay above scaleBillingClient. Field initializers run in textual order, so moving this
     * field below it would hand null to setListener.
     */
    PurchasesUpdatedListener billingListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            // Non-OK results and a null list are ignored. Each purchase in the list is handled on
            // its own.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        }
    };


    BillingClient scaleBillingClient = BillingClient.newBuilder(UnityPlayer.currentActivity).enablePendingPurchases().setListener(billingListener).build();


    /**
     * The field initializers have already built the client by this point, so connect can use it.
     */
    ScaleSDKBilling() {
        connect();
    }

    private void connect() {
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                scaleBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The BillingClient is ready.
                            ScaleSDK.logNative("Billing client is connected");
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        ScaleSDK.logNative("Billing client disconnected");
                        // Each disconnect schedules a fresh connection attempt on a new background
                        // task.
                        connect();
                    }
                });
            }
        });

    }

    private void handlePurchase(Purchase purchase) {
        // Only the PURCHASED state is forwarded. Pending or other states send nothing.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            try {

                JSONObject data = new JSONObject();
                data.put("productId", purchase.getSku());
                data.put("transactionId", purchase.getOrderId());
                // The receipt is the raw purchase JSON and receiptSignature is its signature, both
                // as strings. purchaseTime is the millisecond epoch value from Purchase.
                data.put("purchaseReceipt", purchase.getOriginalJson());
                data.put("purchaseTime", purchase.getPurchaseTime());
                data.put("receiptSignature", purchase.getSignature());
                ScaleSDK.getInstance().unitySendMessageWithPayload("OnNativePurchase", null, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void disconnect() {
        scaleBillingClient.endConnection();
    }


}
