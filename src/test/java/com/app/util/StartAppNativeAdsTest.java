/*
 * Checks StartAppNativeAds with network code "2". Showing an inline native ad into a container
 * that is the activity's content view must leave it visible with the title view set to the default
 * title string. Clearing right after the call, before the main looper idles, must leave the
 * container hidden and empty. Constant fields are set before each test and reset after it.
 */
package com.app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.truefutv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAppNativeAdsTest {

    private Activity activity;
    private LinearLayout container;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new LinearLayout(activity);
        // Attaching the container to the activity's window puts it in a real view hierarchy when
        // the ad is bound.
        activity.setContentView(container);
        Constant.adNetworkType = "2";
        Constant.isBanner = true;
        Constant.appIdOrPublisherId = "app-id";
    }

    // Constant is static and shared by every test of this run
    @After
    public void tearDown() {
        Constant.adNetworkType = "";
        Constant.isBanner = false;
        Constant.appIdOrPublisherId = "";
    }

    @Test
    public void inlineNativeAdIsBoundIntoTheContainer() {
        StartAppNativeAds.showInlineNativeAd(activity, container);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, container.getVisibility());
        TextView title = container.findViewById(R.id.tvNativeAdTitle);
        assertEquals(activity.getString(R.string.startapp_native_default_title), title.getText().toString());
    }

    @Test
    public void clearingDropsAnAdStillLoading() {
        StartAppNativeAds.showInlineNativeAd(activity, container);
        // Cleared before idling, while the load is still pending, so the test shows that a late
        // load is dropped rather than bound.
        StartAppNativeAds.clearInlineNativeAd(container);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }
}
