/*
 * Checks PopUpAds.showInterstitialAds under Robolectric. For network codes "1" to "6" the click
 * callback must not run during the call, only after the main looper idles, and by then the latest
 * dialog must be a new one that is already closed, meaning the interstitial window showed and
 * shut. A second test sets the ad count to 2 and checks that the first click passes straight
 * through while the second waits for the ad. Constant fields are set before each test and reset
 * after it.
 */
package com.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopUpAdsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Constant.isInterstitial = true;
        // A count of 1 with no increment makes every call wait for an ad, which the per-network
        // loop relies on.
        Constant.interstitialAdCount = 1;
        Constant.adCountIncrement = 0;
        Constant.interstitialId = "interstitial-unit";
        Constant.appIdOrPublisherId = "app-id";
    }

    // Constant is static and shared by every test of this run
    @After
    public void tearDown() {
        Constant.adNetworkType = "";
        Constant.isInterstitial = false;
        Constant.interstitialAdCount = 0;
        Constant.adCountIncrement = 0;
        Constant.interstitialId = "";
        Constant.appIdOrPublisherId = "";
    }

    @Test
    public void clickGoesOnOnlyAfterTheInterstitialShowedAndClosedOnEveryNetwork() {
        for (String network : new String[]{"1", "2", "3", "4", "5", "6"}) {
            Constant.adNetworkType = network;
            // Read before the call, so a dialog left by an earlier network is not mistaken for
            // this network's ad window.
            Dialog windowBefore = ShadowDialog.getLatestDialog();
            List<Integer> clicks = new ArrayList<>();
            List<Boolean> adClosedAtClick = new ArrayList<>();

            PopUpAds.showInterstitialAds(activity, 4, position -> {
                Dialog adWindow = ShadowDialog.getLatestDialog();
                // Evaluated inside the callback, so it records the window at the moment of the
                // click: a new dialog that is no longer showing.
                adClosedAtClick.add(adWindow != null && adWindow != windowBefore && !adWindow.isShowing());
                clicks.add(position);
            });
            // Checked before idling, while posted callbacks have not run; a non-empty list would
            // mean the click skipped the ad.
            assertTrue("network " + network + " let the click through before the ad", clicks.isEmpty());
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("network " + network, Collections.singletonList(4), clicks);
            assertEquals("network " + network + " ad shown and closed", Collections.singletonList(true), adClosedAtClick);
        }
    }

    @Test
    public void onlyEveryNthClickWaitsForAnAd() {
        Constant.adNetworkType = "1";
        Constant.interstitialAdCount = 2;
        List<Integer> clicks = new ArrayList<>();

        PopUpAds.showInterstitialAds(activity, 1, clicks::add);
        // With a count of 2 the first click needs no ad, so it is recorded synchronously, before
        // any idle.
        assertEquals(Collections.singletonList(1), clicks);

        PopUpAds.showInterstitialAds(activity, 2, clicks::add);
        // The second click is held until the ad closes, which only happens during the idle below.
        assertEquals(Collections.singletonList(1), clicks);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 2), clicks);
    }
}
