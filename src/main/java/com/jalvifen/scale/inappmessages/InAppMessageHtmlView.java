/*
 * Presents one HTML in-app message in a transparent WebView and reports the outcome to Unity.
 * Files come from a local asset directory over an https URL via WebViewAssetLoader. The page calls
 * back through the JavaScript object ScaleSDK: onPresented or onPresentFailed send a present
 * result, and onAction sends the chosen action. A 3000 ms timeout reports failure unless
 * timeoutCanceled is set first. Any error or action posts closeIAM to the main thread, which
 * destroys the WebView and then notifies the owner.
 */
package com.jalvifen.scale.inappmessages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.webkit.WebViewAssetLoader;

import com.jalvifen.scale.ScaleSDK;

import java.io.File;

import org.json.JSONObject;

public class InAppMessageHtmlView extends WebView {

    private static final String HTTPS_SCHEMA = "https";
    private static final String SCALE_SDK_JAVASCRIPT_OBJECT = "ScaleSDK";

    /**
     * Holds page console errors, each appended as " message, source: sourceId(line).". The whole
     * text is added to every failure message.
     */
    private final StringBuilder webViewConsoleErrors = new StringBuilder();

    /**
     * Method names placed in the method field of messages sent to Unity.
     */
    static String CLOSED_ACTION_NATIVE = "OnInAppMessageClosedActionNative";
    static String PRESENT_RESULT_NATIVE = "OnInAppMessagePresentResultNative";

    private String campaignId;
    private String instanceId;
    private int callbackId;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
            // Only ERROR-level messages are kept. The call still goes on to the default handler.
            if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                webViewConsoleErrors
                        .append(" ")
                        .append(consoleMessage.message())
                        .append(", source: ")
                        .append(consoleMessage.sourceId())
                        .append("(")
                        .append(consoleMessage.lineNumber())
                        .append(")")
                        .append(".");
            }
            return super.onConsoleMessage(consoleMessage);
        }
    };

    public interface OnCloseIAMCallback {
        void onClose();
    }

    /**
     * Volatile because JavaScript interface calls, which WebView runs off the main thread, set it,
     * while the timeout reads it on the main looper.
     */
    private volatile boolean timeoutCanceled;
    private OnCloseIAMCallback onCloseIAMCallback;
    private Runnable timeoutRunnable;
    private WebViewAssetLoader assetLoader;

    public InAppMessageHtmlView(Context context, String campaignId, String instanceId, final String assetDirPath, int callbackId, OnCloseIAMCallback onCloseIAMCallback) {
        super(context);
        this.campaignId = campaignId;
        this.instanceId = instanceId;
        this.callbackId = callbackId;
        this.onCloseIAMCallback = onCloseIAMCallback;

        // If the asset loader cannot be built, failure is reported immediately and assetLoader
        // stays null. The view is still configured afterwards.
        try {
            assetLoader = new WebViewAssetLoader.Builder()
                    .addPathHandler("/", new IamPathHandler(new File(assetDirPath)))
                    .build();
        } catch (IllegalArgumentException e) {
            ScaleSDK.logNativeError("Failed to resolve the canonical path for the given directory: " + assetDirPath, e);
            onPresentFailed("Failed to setup assetLoader.");
        }

        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {

        // Configure Webview
        setBackgroundColor(Color.TRANSPARENT);
        // Exposes the @JavascriptInterface methods onAction, onPresentFailed and onPresented to
        // page script as window.ScaleSDK.
        addJavascriptInterface(this, SCALE_SDK_JAVASCRIPT_OBJECT);
        setWebChromeClient(webChromeClient);
        WebSettings webSettings = getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setDatabaseEnabled(false);
        webSettings.setDomStorageEnabled(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);

        setWebViewClient(new IamWebViewClient(assetLoader, new IamWebViewClient.OnErrorCallback() {
            @Override
            public void onError(String error) {
                onPresentFailed(error);
            }
        }));
    }

    /**
     * Any result, success or error, stops the pending timeout from reporting. Only an error also
     * closes the view, posted to the main thread as in onAction.
     */
    private void sendPresentResult(@Nullable final String err) {
        timeoutCanceled = true;
        try {
            JSONObject payload = new JSONObject();
            payload.put("campaignId", campaignId);
            payload.put("instanceId", instanceId);
            payload.put("callbackId", callbackId);
            ScaleSDK.getInstance().unitySendMessageWithPayload(PRESENT_RESULT_NATIVE, err, payload);
        } catch (Exception e) {
            ScaleSDK.logNativeError("Failed to send " + PRESENT_RESULT_NATIVE + " to unity", e);
        } finally {
            if (err != null) {
                postCloseIAM();
            }
        }
    }

    /**
     * The timeout is removed and the flag is set before anything else, so no late failure is
     * reported for a closed message. The owner callback runs only after the WebView is destroyed.
     */
    public void closeIAM() {
        try {
            if (handler != null) {
                handler.removeCallbacks(timeoutRunnable);
            }
            timeoutCanceled = true;
            destroyWebView();
            if (onCloseIAMCallback != null) {
                onCloseIAMCallback.onClose();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroyWebView() {
        // clearCache(true) also deletes disk files. destroy comes last because the WebView cannot
        // be used after it.
        clearHistory();
        clearCache(true);
        this.onPause();
        removeAllViews();
        destroyDrawingCache();
        destroy();
    }

    public void loadLocalFile(final String filePath) {
        // e.g. "https://appassets.androidplatform.net/myFile.html"
        Uri uri = new Uri.Builder()
                .scheme(HTTPS_SCHEMA)
                .authority(WebViewAssetLoader.DEFAULT_DOMAIN)
                .appendEncodedPath(filePath)
                .build();

        loadUrl(uri.toString());

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (timeoutCanceled) {
                    return;
                }

                onPresentFailed("IAM failed to present in time.");
            }
        };

        // Started after loadUrl. A result or closeIAM within 3000 ms stops it from reporting "IAM
        // failed to present in time."
        handler.postDelayed(timeoutRunnable, 3000);
    }

    @JavascriptInterface
    public void onAction(final String id, final String actionType, final String auto, final String payload) {

        try {
            JSONObject action = new JSONObject();
            action.put("id", id);
            action.put("type", actionType);
            // Only the exact string "true" gives true. A null auto throws here and is logged, and
            // the close is still posted.
            action.put("auto", auto.equals("true"));
            action.put("payload", payload);

            JSONObject callbackPayload = new JSONObject();
            callbackPayload.put("campaignId", campaignId);
            callbackPayload.put("instanceId", instanceId);
            callbackPayload.put("callbackId", callbackId);
            // The action is stored as a JSON string, not a nested object, so the receiver has to
            // parse it again.
            callbackPayload.put("action", action.toString());

            ScaleSDK.getInstance().unitySendMessageWithPayload(CLOSED_ACTION_NATIVE, null, callbackPayload);
        } catch (Exception e) {
            ScaleSDK.logNativeError("Failed to send " + CLOSED_ACTION_NATIVE + " with payload to unity", e);
        } finally {
            // Every action ends the message, whether or not sending succeeded.
            postCloseIAM();
        }
    }

    private void postCloseIAM() {
        // Posted because JavaScript interface callers run off the main thread, while WebView
        // methods belong on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                closeIAM();
            }
        });
    }

    @JavascriptInterface
    public void onPresentFailed(final String error) {
        // For example, "IAM failed to present in time." with one logged error becomes "IAM failed
        // to present in time. x is not defined, source: page.js(4)."
        String errorMsg = error;
        if (webViewConsoleErrors.length() > 0) {
            errorMsg += webViewConsoleErrors.toString();
        }

        sendPresentResult(errorMsg);
    }

    @JavascriptInterface
    public void onPresented() {
        sendPresentResult(null);
    }

}
