// Stand-in for the Google Mobile Ads SDK: a banner size.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    private static final int ANCHORED_BANNER_HEIGHT_DP = 50;

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(ANCHORED_BANNER_HEIGHT_DP);
    }

    int getHeightDp() {
        return heightDp;
    }
}
