// Stand-in for the Facebook Audience Network SDK: AudienceNetworkAds, as the app calls it. The
// stand-in needs no set-up.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
