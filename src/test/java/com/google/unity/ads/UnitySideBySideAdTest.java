/*
 * Drives UnitySideBySideAd over a launched game on a fixed 400x800 dp xhdpi screen. Each listener
 * callback is recorded as a string in events, so whole event sequences can be compared as lists.
 * load creates the ad, requests it and runs what is due on the main looper, so load results arrive
 * before the assertions.
 */
package com.google.unity.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testing.Host.awaitMain;
import static testing.Host.launchGame;

import android.app.Activity;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class UnitySideBySideAdTest {

    /**
     * Copy-on-write so that appends from callbacks and reads in the test cannot interfere.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final UnitySideBySideAdListener listener = new UnitySideBySideAdListener() {
        public void onAdLoaded() { events.add("loaded"); }
        public void onAdFailedToLoad(int errorCode) { events.add("failed " + errorCode); }
        public void onAdClicked() { events.add("clicked"); }
        public void onAdImpression() { events.add("impression"); }
        public void onPaidEvent(long valueMicros, String currencyCode, int precisionType) {
            events.add("paid " + valueMicros + " " + currencyCode + " " + precisionType);
        }
        public void onAdClosed() { events.add("closed"); }
    };

    private Activity game;
    private FrameLayout content;
    private View unityView;
    private DisplayMetrics screen;

    @Before
    public void setUp() {
        game = launchGame();
        content = game.findViewById(android.R.id.content);
        unityView = content.getChildAt(0);
        screen = game.getResources().getDisplayMetrics();
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task due by then; pass(0)
     * runs only tasks already due.
     */
    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private UnitySideBySideAd load(float fraction, int position, boolean resize, String adUnitId) {
        UnitySideBySideAd ad = new UnitySideBySideAd(game, listener);
        ad.create(fraction, position, resize);
        ad.loadAd(adUnitId, new AdRequest.Builder().build());
        pass(0);
        return ad;
    }

    @Test
    public void bottomAdShowsShrinksTheGameAndClosesByItsButton() {
        int gameHeight = unityView.getHeight();
        int gameGravity = ((FrameLayout.LayoutParams) unityView.getLayoutParams()).gravity;
        UnitySideBySideAd ad = load(0.25f, 0, true, "unit-1");
        FrameLayout container = (FrameLayout) content.getChildAt(1);
        // The strip is the fraction of the screen height in pixels: 800 dp at xhdpi (density 2) is
        // 1600 px, and 0.25 of that is 400 px.
        int strip = (int) (screen.heightPixels * 0.25f);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(strip, container.getLayoutParams().height);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        AdView adView = (AdView) container.getChildAt(0);
        // The ad size is in dp, so pixels are divided by density: 400 px / 2 = 200 dp high, and
        // the full 800 px width / 2 = 400 dp wide.
        assertEquals((int) (strip / screen.density), adView.getAdSize().getHeight());
        assertEquals((int) (screen.widthPixels / screen.density), adView.getAdSize().getWidth());
        // A successful load reports loaded, impression and a paid event of 1000 micros in USD with
        // precision 1, in that order, before show is called.
        assertEquals(List.of("loaded", "impression", "paid 1000 USD 1"), events);

        ad.show(true);
        pass(600);
        assertEquals(View.VISIBLE, container.getVisibility());
        // show(true) shrinks the game by the strip's height and pins it top-left.
        assertEquals(gameHeight - strip, unityView.getHeight());
        assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) unityView.getLayoutParams()).gravity);
        assertEquals(2, container.getChildCount());
        container.getChildAt(1).performClick();
        pass(500);
        assertEquals(1, container.getChildCount());
        adView.performClick();
        assertEquals("clicked", events.get(3));

        // The extra child removed by the earlier click is replaced after 2 s by a container whose
        // first child closes the ad.
        pass(2000);
        ViewGroup closeButtonContainer = (ViewGroup) container.getChildAt(1);
        closeButtonContainer.getChildAt(0).performClick();
        // The closed event arrives asynchronously; after it the game's saved height and gravity
        // are restored and the container is hidden again.
        awaitMain(() -> events.contains("closed"));
        pass(600);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(gameHeight, unityView.getHeight());
        assertEquals(gameGravity, ((FrameLayout.LayoutParams) unityView.getLayoutParams()).gravity);
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void rightAdWithoutResizeLeavesTheGameAsItIs() {
        // Position 1 puts the strip on the right; with resize false the game keeps its
        // MATCH_PARENT width.
        UnitySideBySideAd ad = load(0.3f, 1, false, "unit-2");
        FrameLayout container = (FrameLayout) content.getChildAt(1);
        // Width fraction of the pixel width: 800 px times 0.3 is 240 px; the height is the full
        // screen.
        assertEquals((int) (screen.widthPixels * 0.3f), container.getLayoutParams().width);
        assertEquals(screen.heightPixels, container.getLayoutParams().height);
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);

        ad.show(false);
        pass(4000);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, unityView.getLayoutParams().width);
        assertEquals(1, container.getChildCount());
        ad.hide();
        pass(0);
        assertEquals(View.GONE, container.getVisibility());

        AdView first = (AdView) container.getChildAt(0);
        // Loading again reuses the same container, so content still has two children; the earlier
        // AdView's click adds no clicked event, and the list shows a second loaded, impression,
        // paid run.
        ad.loadAd("unit-2", new AdRequest.Builder().build());
        pass(0);
        assertEquals(2, content.getChildCount());
        first.performClick();
        assertEquals(List.of("loaded", "impression", "paid 1000 USD 1", "loaded", "impression", "paid 1000 USD 1"), events);
    }

    @Test
    public void failedLoadAndDestroy() {
        // An empty ad unit id fails with ERROR_CODE_INVALID_REQUEST and reports nothing else.
        UnitySideBySideAd ad = load(0.2f, 3, true, "");
        assertEquals(List.of("failed " + AdRequest.ERROR_CODE_INVALID_REQUEST), events);

        ad.show(true);
        pass(100);
        // destroy removes the container and restores the game's width; show and loadAd afterwards
        // add nothing back, even after 4 s.
        ad.destroy();
        pass(0);
        assertEquals(1, content.getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, unityView.getLayoutParams().width);
        ad.show(true);
        ad.loadAd("unit-3", new AdRequest.Builder().build());
        pass(4000);
        assertEquals(1, content.getChildCount());

        // With a null activity each call does nothing: no view is added and no event follows the
        // earlier failure.
        UnitySideBySideAd withoutActivity = new UnitySideBySideAd(null, listener);
        withoutActivity.create(0.2f, 2, true);
        withoutActivity.loadAd("unit-4", new AdRequest.Builder().build());
        withoutActivity.show(true);
        withoutActivity.hide();
        withoutActivity.destroy();
        pass(4000);
        assertEquals(1, content.getChildCount());
        assertEquals(1, events.size());
    }
}
