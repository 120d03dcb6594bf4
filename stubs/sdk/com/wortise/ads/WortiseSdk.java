// Stand-in for the Wortise SDK: WortiseSdk, as the app calls it. The stand-in needs no set-up.
package com.wortise.ads;

import android.content.Context;

public final class WortiseSdk {

    private WortiseSdk() {
    }

    public static void initialize(Context context, String appId) {
    }
}
