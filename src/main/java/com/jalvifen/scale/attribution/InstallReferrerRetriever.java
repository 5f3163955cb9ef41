/*
 * Fetches the Play install referrer once and reports it to Unity as an OnInstallReferrer message.
 * Connecting is asynchronous. On success the details are read on an AsyncTask background thread
 * and packed into a payload with the referrer string and the click and install-begin times in
 * seconds, after which the connection is ended. When the feature is unsupported or the service is
 * unavailable, an error string is sent with no payload instead.
 */
package com.jalvifen.scale.attribution;

import android.content.Context;
import android.os.AsyncTask;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.jalvifen.scale.ScaleSDK;

import org.json.JSONObject;

public class InstallReferrerRetriever {

    public static void retrieve(Context context) {
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Response codes other than the three listed fall through the switch and send
                // nothing to Unity.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Any exception here, whether from getInstallReferrer or from
                                // building the JSON, is only logged. In that case Unity receives
                                // no OnInstallReferrer message at all.
                                try {
                                    ReferrerDetails response = referrerClient.getInstallReferrer();
                                    String referrer = response.getInstallReferrer();
                                    long clickTimestamp = response.getReferrerClickTimestampSeconds();
                                    long installTimeStamp = response.getInstallBeginTimestampSeconds();

                                    // Build payload
                                    JSONObject payload = new JSONObject();
                                    payload.put("installReferrer", referrer);
                                    payload.put("clickTs", clickTimestamp);
                                    payload.put("installTs", installTimeStamp);
                                    ScaleSDK.getInstance().unitySendMessageWithPayload("OnInstallReferrer", null, payload);

                                } catch (Exception e) {
                                    ScaleSDK.logNativeError("Could not send the installReferrer info", e);
                                } finally {
                                    // In finally, so the connection closes whether or not the
                                    // message was sent. This only happens in the OK branch.
                                    referrerClient.endConnection();
                                }
                            }
                        });
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        ScaleSDK.getInstance().unitySendMessageWithPayload("OnInstallReferrer", "not supported", null);
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        ScaleSDK.getInstance().unitySendMessageWithPayload("OnInstallReferrer", "not available", null);
                        break;

                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
