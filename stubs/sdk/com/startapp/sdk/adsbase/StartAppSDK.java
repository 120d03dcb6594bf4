// Stand-in for the StartApp SDK: StartAppSDK, as the app calls it. The stand-in serves no content,
// so test ads and return ads change nothing.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {

    private StartAppSDK() {
    }

    public static void setTestAdsEnabled(boolean enabled) {
    }

    public static void init(Context context, String appId) {
    }

    public static void enableReturnAds(boolean enabled) {
    }
}
