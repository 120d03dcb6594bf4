/*
 * Checks, under Robolectric, that BannerAds.showBannerAds fills and shows a given LinearLayout
 * slot for each of the five banner network codes, and that it hides and empties the slot when no
 * banner unit id is set. Each test sets the static Constant ad fields, calls showBannerAds, then
 * idles the main looper so callbacks posted there run before the assertions.
 */
package com.app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the slots are built on a
        // resumed activity's context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Constant.isBanner = true;
        Constant.bannerId = "banner-unit";
        Constant.appIdOrPublisherId = "app-id";
    }

    // Constant is static and shared by every test of this run
    @After
    public void tearDown() {
        Constant.adNetworkType = "";
        Constant.isBanner = false;
        Constant.bannerId = "";
        Constant.appIdOrPublisherId = "";
    }

    @Test
    public void bannerSlotIsFilledOnEveryBannerNetwork() {
        // A new slot for each network keeps one network's child from adding to the next network's
        // expected count of one.
        for (String network : new String[]{"1", "2", "3", "4", "5"}) {
            Constant.adNetworkType = network;
            LinearLayout slot = new LinearLayout(activity);

            BannerAds.showBannerAds(activity, slot);
            // Load callbacks posted to the main looper run only here; without the idle the slot
            // would be checked before any of them ran.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("network " + network, View.VISIBLE, slot.getVisibility());
            assertEquals("network " + network, 1, slot.getChildCount());
        }
    }

    @Test
    public void slotStaysHiddenAndEmptyWithoutABannerId() {
        Constant.adNetworkType = "1";
        Constant.bannerId = "";
        LinearLayout slot = new LinearLayout(activity);
        // The placeholder child makes the test prove that existing views are removed, not only
        // that none is added.
        slot.addView(new View(activity));

        BannerAds.showBannerAds(activity, slot);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, slot.getVisibility());
        assertEquals(0, slot.getChildCount());
    }
}
