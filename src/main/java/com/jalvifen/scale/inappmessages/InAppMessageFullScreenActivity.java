/*
 * Shows a locally stored in-app message HTML file in a full-screen WebView and reports how it went
 * through the ScaleSDK singleton. A start intent carries the message id, instance id, file path
 * and callback id. init loads the file and arms a 3-second timeout, which reports a failure unless
 * page JavaScript calls onPresented first. Page scripts call onPresented, onPresentFailed or
 * onAction on the injected "ScaleSDK" object, and load errors and collected console errors feed
 * into the failure text. A failure or an action closes the activity, a success leaves it open, and
 * a repeat start reaches the running instance through onNewIntent.
 */
package com.jalvifen.scale.inappmessages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.jalvifen.scale.ScaleSDK;
import com.safedk.android.utils.Logger;

import org.json.JSONObject;

public class InAppMessageFullScreenActivity extends Activity {

    /**
     * Reads timeoutCanceled when it fires, so a result reported before then stops a second, false
     * timeout failure.
     */
    Runnable timeoutRunnable;

    private  Handler handler;
    private WebView webView;
    private String inAppMessageId;
    private String instanceId;
    private int callbackId;
    /**
     * Volatile because bridge calls set it off the main thread while the timeout runnable reads it
     * on the main looper.
     */
    private volatile boolean timeoutCanceled;

    @SuppressLint("SetJavaScriptEnabled")
    private WebView buildWebView() {
        WebView webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Makes this activity's @JavascriptInterface methods callable from page scripts as the
        // global object ScaleSDK.
        webView.addJavascriptInterface(this, "ScaleSDK");
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setDatabaseEnabled(false);
        webSettings.setDomStorageEnabled(false);
        return webView;
    }

    private void init(Intent intent) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        inAppMessageId = intent.getStringExtra("inAppMessageId");
        instanceId = intent.getStringExtra("instanceId");
        String pathToInAppMessage = intent.getStringExtra("filePath");
        // Falls back to 0 when the intent has no callbackId, and that 0 is echoed back in every
        // payload.
        callbackId = intent.getIntExtra("callbackId",0);

        webView = buildWebView();

        setContentView(webView);

        // The path is appended to the file scheme prefix, so it must name a local file the WebView
        // can read.
        webView.loadUrl("file:///" + pathToInAppMessage);

        // A new handler and runnable are made on each init, and onNewIntent removes the previous
        // pending timeout through resetView before calling init again.
        handler =  new Handler(Looper.getMainLooper());

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if(timeoutCanceled)
                    return;
                onPresentFailed("IAM failed to present in time.");
            }
        };

        // The page has 3000 ms to call onPresented, or the failure is reported and the activity
        // closes.
        handler.postDelayed(timeoutRunnable, 3000L /*timeout*/);
    }

    /**
     * A null errorMessage means success. The flag is set before sending so that the timeout cannot
     * report a second result. The close is posted to the UI thread because bridge calls arrive on
     * another thread, and it happens only on failure.
     */
    private void sendPresentResult(@Nullable final String errorMessage) {
        timeoutCanceled = true;
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("inAppMessageId", inAppMessageId);
            jsonObject.put("instanceId", instanceId);
            jsonObject.put("callbackId", callbackId);
            ScaleSDK.getInstance().unitySendMessageWithPayload("OnInAppMessagePresentResultNative", errorMessage, jsonObject);
        }catch(Exception ex){
            ScaleSDK.logNativeError("Failed to send OnInAppMessagePresentResultNative to unity", ex);
        }finally {
            // Sits in finally, so a failed message still closes the activity, and a message that
            // failed to send does as well.
            if(errorMessage != null)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                });
        }
    }

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Reports a load failure as the description followed by ", path: " and the failing
            // URL.
            onPresentFailed(description + ", path: " + failingUrl);
        }
    };

    /**
     * Gathers ERROR-level console output so that onPresentFailed can append it. onNewIntent clears
     * it, so one message's errors never reach the next message.
     */
    private final StringBuilder webViewConsoleErrors = new StringBuilder();

    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                webViewConsoleErrors.append(" ")
                        .append(consoleMessage.message()).append(", source: ")
                        .append(consoleMessage.sourceId()).append("(")
                        .append(consoleMessage.lineNumber()).append(")")
                        .append(".");
            }
            return super.onConsoleMessage(consoleMessage);
        }
    };

    //#region Static Methods
    public static void startInAppMessageFullScreenActivity(Context context, String inAppMessageId, String instanceId, String pathToInAppMessage, int callbackId){
        Intent intent = new Intent(context, InAppMessageFullScreenActivity.class);
        // Single-top sends a start that finds this activity on top to onNewIntent instead of
        // stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("inAppMessageId", inAppMessageId);
        intent.putExtra("instanceId", instanceId);
        intent.putExtra("filePath", pathToInAppMessage);
        intent.putExtra("callbackId", callbackId);
        safedkStartActivity(context, intent);
    }

    public static void closeCurrent(Context context){
        Intent intent = new Intent(context, InAppMessageFullScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Reuses the start path, and both onCreate and onNewIntent check this extra to finish
        // instead of loading.
        intent.putExtra("shouldFinish", true);
        safedkStartActivity(context, intent);
    }

    // Logs the call and starts the activity unless the intent is null.
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
    //#endregion

    //#region Activity Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only possible before the first content is set, so not in init, which a repeat start runs.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A close that finds no running message has nothing to show.
        if (getIntent().getBooleanExtra("shouldFinish", false)) {
            finish();
            return;
        }
        init(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent.getBooleanExtra("shouldFinish", false)){
            close();
        }else{
            // Rearms the timeout flag, which the previous message's result or close left set.
            timeoutCanceled = false;
            webViewConsoleErrors.setLength(0);
            resetView();
            init(intent);
        }
    }

    /**
     * Sets the flag as well as removing the runnable, so a timeout that is already running reports
     * nothing after the view is gone.
     */
    public void close(){
        resetView();
        timeoutCanceled = true;
        finish();
    }
    //#endregion

    //#region JavaScript Interface
    @JavascriptInterface
    public void onPresented() {
        sendPresentResult(null);
    }

    @JavascriptInterface
    public void onPresentFailed(String msg) {
        if(webViewConsoleErrors.length() > 0)
            msg += webViewConsoleErrors.toString();
        sendPresentResult(msg);
    }

    @JavascriptInterface
    public void onAction(String value, String type, String auto, String payload) {
        try {
            JSONObject actionJsonObj = new JSONObject();
            actionJsonObj.put("id",value);
            actionJsonObj.put("type",type);
            // Only the exact string "true" gives true, and any other value gives false. A null
            // auto throws, which the catch handles.
            actionJsonObj.put("auto", auto.equals("true"));
            actionJsonObj.put("payload",payload);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("inAppMessageId", inAppMessageId);
            jsonObject.put("instanceId", instanceId);
            jsonObject.put("callbackId", callbackId);
            // The action is nested as a JSON string, not as an object, so the receiver must parse
            // it a second time.
            jsonObject.put("action", actionJsonObj.toString());
            ScaleSDK.getInstance().unitySendMessageWithPayload("OnInAppMessageClosedActionNative", null, jsonObject);
        } catch (Exception ex) {
            ScaleSDK.logNativeError("Failed to send OnInAppMessageClosedActionNative with payload to unity", ex);
        } finally {
            // Every action closes the message, even when sending the payload failed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            });
        }
    }
    //#endregion

    //#region Cleanup

    public void resetView(){
        handler.removeCallbacks(timeoutRunnable);
        destroyWebView();
    }
    public void destroyWebView() {
        // The null check turns repeat calls into no-ops, because the view is set to null once it
        // is destroyed.
        if (webView == null) {
            return;
        }
        webView.clearHistory();
        webView.clearCache(true);
        webView.onPause();
        webView.removeAllViews();
        webView.destroyDrawingCache();
        webView.destroy();
        webView = null;
    }

    //#endregion

}
