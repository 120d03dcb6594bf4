// Stand-in for the Google Mobile Ads SDK: MobileAds, as the app calls it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                // The status is empty here, while in the Google Mobile Ads SDK it maps each
                // adapter to its state.
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }
}
