/*
 * Checks both ways an in-app message is shown: an overlay WebView added to the game's content
 * frame, and a full-screen activity. Tests make the page's bridge calls (presented, failed,
 * action) off the main thread, then drain the main looper and read the last Unity message. A
 * message that does not report presented within 3 s is closed with an error; failures, actions and
 * explicit closes also remove the overlay or finish the activity. TemporaryFolder gives each test
 * its own asset folder.
 */
package com.jalvifen.scale.inappmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Host.envelope;
import static testing.Host.launchGame;
import static testing.Host.unityMessages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvifen.scale.ScaleSDK;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InAppMessagesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity game;
    private ViewGroup content;

    @Before
    public void setUp() {
        game = launchGame();
        content = game.findViewById(android.R.id.content);
        ScaleSDK._setGameObjectName("ScaleReceiver");
        // Requests a layout and idles so the view tree is laid out before a test adds overlays.
        game.getWindow().getDecorView().requestLayout();
        idle();
    }

    /** Runs call as the page's bridge thread or Unity's thread does: off the main thread. */
    private static void offMain(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        idle();
    }

    private static void idle() {
        // Runs every task already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last Unity message as {method, error?, payload?}. */
    private static JSONObject lastMessage() throws Exception {
        List<String> messages = unityMessages();
        return envelope(messages.get(messages.size() - 1));
    }

    private InAppMessageHtmlView show(String campaignId) {
        // Shows the folder's index.html with callback id 5; the overlay is added last, so it is
        // the content frame's newest child.
        ScaleSDK_InAppMessages._showInAppMessageAt(campaignId, "inst", folder.getRoot().getPath(), "index.html", 5);
        idle();
        return (InAppMessageHtmlView) content.getChildAt(content.getChildCount() - 1);
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET request with no headers, enough for the client's URL-based
        // interception.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void overlayServesTheFolderAndReportsPresented() throws Exception {
        Files.write(new File(folder.getRoot(), "index.html").toPath(), "<p>Sale</p>".getBytes(StandardCharsets.UTF_8));
        // secret.txt sits in the folder's parent, so a path climbing out with .. can be checked
        // for refusal.
        Files.write(new File(folder.getRoot().getParentFile(), "secret.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));

        InAppMessageHtmlView view = show("camp");
        assertEquals(2, content.getChildCount());
        // The page loads from the asset loader's https host, not from a file URL.
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(view).getLastLoadedUrl());

        WebViewClient client = shadowOf(view).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(view, request("https://appassets.androidplatform.net/index.html"));
        assertEquals("text/html", page.getMimeType());
        assertEquals("<p>Sale</p>", new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        // The handler resolves the path canonically and returns null for anything outside the
        // folder, so no response is given.
        assertNull(client.shouldInterceptRequest(view, request("https://appassets.androidplatform.net/../secret.txt")));

        // The view is registered as the page's ScaleSDK JavaScript interface; onPresented sends
        // OnInAppMessagePresentResultNative with the campaign, instance and callback ids.
        offMain(((InAppMessageHtmlView) shadowOf(view).getJavascriptInterface("ScaleSDK"))::onPresented);
        assertEquals("{\"method\":\"OnInAppMessagePresentResultNative\",\"payload\":"
                + "{\"campaignId\":\"camp\",\"instanceId\":\"inst\",\"callbackId\":5}}", lastMessage().toString());
        // Once presented, no timeout message follows after 4 s, and the overlay stays until
        // _closeInAppMessage removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, unityMessages().size());
        assertEquals(2, content.getChildCount());

        offMain(ScaleSDK_InAppMessages::_closeInAppMessage);
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void overlayFailuresActionsAndReplacementCloseIt() throws Exception {
        InAppMessageHtmlView view = show("late");
        // Without a presented call the overlay reports a timeout error after 3 s and removes
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("IAM failed to present in time.", lastMessage().getString("error"));
        assertEquals(1, content.getChildCount());

        view = show("broken");
        // A load error is reported as the description plus the URL, as IamWebViewClient builds it,
        // and closes the overlay.
        shadowOf(view).getWebViewClient().onReceivedError(view, request("https://appassets.androidplatform.net/index.html"),
                new WebResourceError() {
                    public int getErrorCode() { return -2; }
                    public CharSequence getDescription() { return "net::ERR_FAILED"; }
                });
        idle();
        assertEquals("net::ERR_FAILED, path: https://appassets.androidplatform.net/index.html", lastMessage().getString("error"));
        assertEquals(1, content.getChildCount());

        InAppMessageHtmlView page = show("font");
        offMain(() -> page.onPresentFailed("font missing"));
        assertEquals("font missing", lastMessage().getString("error"));
        assertEquals(1, content.getChildCount());

        // A folder path with a NUL character cannot be made canonical, so IamPathHandler's
        // constructor throws and the show reports an asset loader error without adding a view.
        ScaleSDK_InAppMessages._showInAppMessageAt("nul", "inst", "iam\0", "index.html", 5);
        idle();
        assertEquals("Failed to setup assetLoader.", lastMessage().getString("error"));
        assertEquals(1, content.getChildCount());

        show("first");
        // A second overlay replaces the first, so the content frame still has only two children.
        InAppMessageHtmlView second = show("second");
        assertEquals(2, content.getChildCount());
        // An action closes the overlay and sends OnInAppMessageClosedActionNative; its fields go
        // into a JSON string, with auto turned from "true" into a boolean and the payload kept as
        // a string.
        offMain(() -> second.onAction("buy", "link", "true", "{\"sku\":\"coins\"}"));
        JSONObject closed = lastMessage();
        assertEquals("OnInAppMessageClosedActionNative", closed.getString("method"));
        assertEquals("second", closed.getJSONObject("payload").getString("campaignId"));
        assertEquals("{\"id\":\"buy\",\"type\":\"link\",\"auto\":true,\"payload\":\"{\\\"sku\\\":\\\"coins\\\"}\"}",
                closed.getJSONObject("payload").getString("action"));
        assertEquals(1, content.getChildCount());
    }

    private ActivityController<InAppMessageFullScreenActivity> startFullScreen(String id) {
        // Starting only records an intent on the game, so the test builds the activity from that
        // intent itself.
        InAppMessageFullScreenActivity.startInAppMessageFullScreenActivity(game, id, "inst", "data/iam/index.html", 9);
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(InAppMessageFullScreenActivity.class, intent).setup();
    }

    private static WebView webViewOf(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void fullScreenMessageReportsAndCloses() throws Exception {
        ActivityController<InAppMessageFullScreenActivity> controller = startFullScreen("iam1");
        InAppMessageFullScreenActivity activity = controller.get();
        assertEquals("file:///data/iam/index.html", shadowOf(webViewOf(activity)).getLastLoadedUrl());

        ((InAppMessageFullScreenActivity) shadowOf(webViewOf(activity)).getJavascriptInterface("ScaleSDK")).onPresented();
        // The full-screen result names inAppMessageId where the overlay's names campaignId.
        idle();
        assertEquals("{\"method\":\"OnInAppMessagePresentResultNative\",\"payload\":"
                + "{\"inAppMessageId\":\"iam1\",\"instanceId\":\"inst\",\"callbackId\":9}}", lastMessage().toString());

        // A second start while the activity is open arrives through newIntent, which loads the new
        // page in the same WebView and makes iam2 the reported id.
        InAppMessageFullScreenActivity.startInAppMessageFullScreenActivity(game, "iam2", "inst", "data/iam/next.html", 10);
        controller.newIntent(shadowOf(game).getNextStartedActivity());
        assertEquals("file:///data/iam/next.html", shadowOf(webViewOf(activity)).getLastLoadedUrl());
        // An action reports the close under the current id and finishes the activity.
        activity.onAction("ok", "close", "false", "");
        idle();
        assertEquals("iam2", lastMessage().getJSONObject("payload").getString("inAppMessageId"));
        assertEquals("{\"id\":\"ok\",\"type\":\"close\",\"auto\":false,\"payload\":\"\"}",
                lastMessage().getJSONObject("payload").getString("action"));
        assertTrue(activity.isFinishing());

        activity = startFullScreen("iam3").get();
        // Without a presented call the activity reports a timeout after 3 s and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("IAM failed to present in time.", lastMessage().getString("error"));
        assertEquals("iam3", lastMessage().getJSONObject("payload").getString("inAppMessageId"));
        assertTrue(activity.isFinishing());

        controller = startFullScreen("iam4");
        // closeCurrent starts the activity with an intent that, once delivered, finishes it
        // without sending a result for iam4.
        InAppMessageFullScreenActivity.closeCurrent(game);
        controller.newIntent(shadowOf(game).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
        assertFalse(lastMessage().getJSONObject("payload").getString("inAppMessageId").equals("iam4"));
    }
}
