/*
 * Robolectric tests that drive MainActivity the way the game page does, by posting JSON commands
 * through its JSBridge object and letting the main looper run them. They check the WebView setup,
 * each ad placeholder, banner display and placement, orientation, exit, and that malformed
 * messages change nothing. The static helpers send, shownAd and shownAdWord are public so
 * StoreUtilTest can reuse them.
 */
package com.crazy.craft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ViewGroup content;

    @Before
    public void start() {
        // setupActivity runs create, start and resume, so StoreUtil, the WebView bridge and the
        // banner are set up before each test.
        activity = Robolectric.setupActivity(MainActivity.class);
        // Child 0 of this frame is the WebView and child 1 the banner, in the order MainActivity
        // adds them.
        content = activity.findViewById(android.R.id.content);
    }

    // the page sends a JSON message through the bridge that MainActivity added to its WebView
    public static void send(MainActivity activity, String json) {
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((MainActivity) shadowOf(webView).getJavascriptInterface("JSBridge")).postMessage(json);
        // postMessage only queues a message, so the main looper must run it before the test looks
        // at any view or dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the placeholder ad that is showing now (its word, then its Close button), or null
    public static ViewGroup shownAd() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be one already dismissed, so a closed ad counts as none.
        if (dialog == null || !dialog.isShowing()) return null;
        // The content's first child is the placeholder's layout: the word at index 0, the Close
        // button at index 1.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static String shownAdWord() {
        ViewGroup ad = shownAd();
        return ad == null ? null : ((TextView) ad.getChildAt(0)).getText().toString();
    }

    @Test
    public void startOpensTheGamePageWithJavaScriptAndTheBridge() throws Exception {
        assertTrue(activity.getApplication() instanceof App);
        WebView webView = (WebView) content.getChildAt(0);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertSame(activity, shadowOf(webView).getJavascriptInterface("JSBridge"));
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        // read returns -1 at end of file, so this also checks that index.html is bundled and not
        // empty.
        assertTrue(activity.getAssets().open("index.html").read() > 0);
    }

    @Test
    public void adCommandsShowTheirPlaceholders() {
        send(activity, "{\"cmd\":\"rewardVideoAd\",\"data\":{\"id\":\"r1\"}}");
        assertEquals("Reward video ad", shownAdWord());
        // Close dismisses the dialog, so no ad is showing afterwards.
        shownAd().getChildAt(1).performClick();
        assertNull(shownAd());
        // The next ads are left open; each new dialog becomes the latest one that shownAd reads.
        send(activity, "{\"cmd\":\"interstitialAd\",\"data\":{\"id\":\"i1\"}}");
        assertEquals("Interstitial ad", shownAdWord());
        send(activity, "{\"cmd\":\"fullScreenVideoAd\"}");
        assertEquals("Full-screen video ad", shownAdWord());
        send(activity, "{\"cmd\":\"nativeAd\"}");
        assertEquals("Native ad", shownAdWord());
    }

    @Test
    public void bannerShowsAtBottomCentreIsPlacedAndHides() {
        View banner = content.getChildAt(1);
        assertEquals(View.GONE, banner.getVisibility());
        send(activity, "{\"cmd\":\"bannerAd\"}");
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        // The layout command switches the banner to top-left gravity with these margins and this
        // size.
        send(activity, "{\"cmd\":\"bannerAdLayout\",\"data\":{\"left\":10,\"top\":20,\"width\":300,\"height\":50}}");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(50, params.height);

        send(activity, "{\"cmd\":\"hideBanner\"}");
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void orientationTurnsTheScreen() {
        send(activity, "{\"cmd\":\"orientation\",\"data\":1}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        send(activity, "{\"cmd\":\"orientation\",\"data\":0}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void exitGameFinishesTheActivity() {
        send(activity, "{\"cmd\":\"exitGame\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void malformedMessagesChangeNothing() {
        View banner = content.getChildAt(1);
        ViewGroup.LayoutParams params = banner.getLayoutParams();
        send(activity, "not json");
        // A reward request without an id and a layout without width and height must both be
        // dropped whole.
        send(activity, "{\"cmd\":\"rewardVideoAd\",\"data\":{}}");
        send(activity, "{\"cmd\":\"bannerAdLayout\",\"data\":{\"left\":10,\"top\":20}}");
        assertNull(shownAd());
        // assertSame checks the very same params object, so even a partly applied layout would
        // fail.
        assertSame(params, banner.getLayoutParams());
    }
}
