/*
 * Robolectric tests of StoreUtil's purchase paths, with Payments acting as the buyer and a
 * main-looper Handler recording the what code StoreUtil reports: 0 for an unpaid purchase, 1 for a
 * paid one. They check that remove-ads turns on the ad-free state, stores it in SharedPreferences
 * and gates Ads through the bridge, that another product is consumed without it, and that resuming
 * consumes purchases left unconsumed.
 */
package com.velrelia.sdk;

import static com.crazy.craft.MainActivityTest.send;
import static com.crazy.craft.MainActivityTest.shownAd;
import static com.crazy.craft.MainActivityTest.shownAdWord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.Payments;
import com.crazy.craft.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreUtilTest {
    private ActivityController<MainActivity> controller;
    private final List<Integer> results = new ArrayList<>();
    /**
     * The callback returns add's true, so each message counts as handled and only its what is
     * kept.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> results.add(msg.what));

    @Before
    public void start() {
        // The controller is kept so resumeConsumesWhatIsOwned can pause and resume the same
        // activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidRemoveAdsChangesNothing() {
        StoreUtil.showPurchase(handler);
        idle();
        // With no payment the flow ends cancelled and the handler gets a single 0.
        assertEquals(Arrays.asList(0), results);
        assertFalse(StoreUtil.freeState());
    }

    @Test
    public void paidRemoveAdsStopsTheAdsAndSurvivesARestart() throws Exception {
        StoreUtil.showPurchase(handler);
        // pay calls StoreUtil's listener directly; idle then delivers whatever StoreUtil posts in
        // reply, and only one report, 1, is expected.
        Payments.pay("remove-ads-token");
        idle();
        assertEquals(Arrays.asList(1), results);
        // The remove-ads purchase is consumed once it is granted.
        assertFalse(Payments.owns("remove-ads-token"));
        assertTrue(StoreUtil.freeState());
        MainActivity activity = controller.get();
        // The ad-free flag is kept under jy_adstate in the crazycraft preferences.
        assertTrue(activity.getSharedPreferences("crazycraft", 0).getBoolean("jy_adstate", false));

        send(activity, "{\"cmd\":\"bannerAd\"}");
        assertEquals(View.GONE, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1).getVisibility());
        send(activity, "{\"cmd\":\"interstitialAd\",\"data\":{\"id\":\"i1\"}}");
        send(activity, "{\"cmd\":\"fullScreenVideoAd\"}");
        send(activity, "{\"cmd\":\"nativeAd\"}");
        assertNull(shownAd());
        send(activity, "{\"cmd\":\"rewardVideoAd\",\"data\":{\"id\":\"r1\"}}");
        assertEquals("Reward video ad", shownAdWord());

        Field adFree = StoreUtil.class.getDeclaredField("mAdFree");
        adFree.setAccessible(true);
        // Clearing the in-memory flag and then starting a new activity must bring ad-free back, so
        // StoreUtil is expected to restore it from storage on start.
        adFree.set(null, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(StoreUtil.freeState());
    }

    @Test
    public void paidProductIsConsumedWithoutRemovingAds() throws Exception {
        // A product bought with false as the second argument is reported as paid and consumed, but
        // does not grant ad-free.
        StoreUtil.goPurchase("coins", false, handler);
        Payments.pay("coins-token");
        idle();
        assertEquals(Arrays.asList(1), results);
        assertFalse(Payments.owns("coins-token"));
        assertFalse(StoreUtil.freeState());
    }

    @Test
    public void resumeConsumesWhatIsOwned() {
        Payments.own("unconsumed-token");
        // Pausing and resuming runs StoreUtil.onResume, which is expected to find and consume the
        // owned purchase.
        controller.pause().resume();
        idle();
        assertFalse(Payments.owns("unconsumed-token"));
        assertFalse(StoreUtil.freeState());
    }
}
