/*
 * Checks RewardUnlockAds.showRewardUnlockAd under Robolectric. With reward unlock switched on in
 * the saved player settings, each of network codes "1" to "6" must answer nothing during the call
 * and then exactly one onRewardEarned and no onUnavailable once the main looper idles. With it
 * switched off, onUnavailable must come at once, without idling. The callbacks count into a
 * two-slot int array: slot 0 for earned, slot 1 for unavailable.
 */
package com.app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.app.item.PlayerSettings;
import com.app.truefutv.MyApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardUnlockAdsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Constant.interstitialId = "interstitial-unit";
        Constant.appIdOrPublisherId = "app-id";
    }

    // Constant is static and shared by every test of this run
    @After
    public void tearDown() {
        Constant.adNetworkType = "";
        Constant.interstitialId = "";
        Constant.appIdOrPublisherId = "";
    }

    @Test
    public void rewardFlowEndsInOneEarnedCallbackOnEveryNetwork() throws Exception {
        // Saved once for all six networks; the loop changes only the network code.
        saveRewardUnlockSetting("1");

        for (String network : new String[]{"1", "2", "3", "4", "5", "6"}) {
            Constant.adNetworkType = network;
            // A new array for each network, so each network's counts start at zero.
            int[] earnedAndUnavailable = new int[2];

            RewardUnlockAds.showRewardUnlockAd(activity, counting(earnedAndUnavailable));
            // A sum of 0 shows that neither callback ran synchronously inside the call.
            assertEquals("network " + network + " answered before the ad", 0, earnedAndUnavailable[0] + earnedAndUnavailable[1]);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("network " + network + " earned", 1, earnedAndUnavailable[0]);
            assertEquals("network " + network + " unavailable", 0, earnedAndUnavailable[1]);
        }
    }

    @Test
    public void unavailableAtOnceWhenRewardUnlockIsOff() throws Exception {
        saveRewardUnlockSetting("0");
        Constant.adNetworkType = "1";
        int[] earnedAndUnavailable = new int[2];

        // No idle follows, so the unavailable answer must come synchronously.
        RewardUnlockAds.showRewardUnlockAd(activity, counting(earnedAndUnavailable));

        assertEquals(0, earnedAndUnavailable[0]);
        assertEquals(1, earnedAndUnavailable[1]);
    }

    private static void saveRewardUnlockSetting(String onOff) throws Exception {
        // Only the on/off value differs between the tests; the count and hours keys stay at "1"
        // and "2", given as strings.
        MyApplication.getInstance().savePlayerSettings(PlayerSettings.fromJson(new JSONObject()
                .put("reward_unlock_on_off", onOff)
                .put("reward_unlock_ads_count", "1")
                .put("reward_unlock_hours", "2")));
    }

    /**
     * A callback that only counts, so a test can assert both how often one path ran and that the
     * other never ran.
     */
    private static RewardUnlockAds.Callback counting(int[] earnedAndUnavailable) {
        return new RewardUnlockAds.Callback() {
            @Override
            public void onRewardEarned() {
                earnedAndUnavailable[0]++;
            }

            @Override
            public void onUnavailable() {
                earnedAndUnavailable[1]++;
            }
        };
    }
}
