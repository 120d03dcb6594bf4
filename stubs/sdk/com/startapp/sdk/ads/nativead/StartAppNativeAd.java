// Stand-in for the StartApp SDK: a native ad request. It loads as many content-less ads as asked.
package com.startapp.sdk.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.util.ArrayList;

public class StartAppNativeAd extends Ad {

    private final Context context;
    private final ArrayList<NativeAdDetails> nativeAds = new ArrayList<>();

    public StartAppNativeAd(Context context) {
        this.context = context;
    }

    public void loadAd(NativeAdPreferences nativeAdPreferences, AdEventListener adEventListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            int adsNumber = nativeAdPreferences == null ? 1 : nativeAdPreferences.getAdsNumber();
            if (context == null || adsNumber <= 0) {
                adEventListener.onFailedToReceiveAd(this);
                return;
            }
            nativeAds.clear();
            // This always yields exactly adsNumber ads, while the StartApp SDK loads over the
            // network and may fill fewer.
            for (int i = 0; i < adsNumber; i++) {
                nativeAds.add(new NativeAdDetails());
            }
            adEventListener.onReceiveAd(this);
        });
    }

    public ArrayList<NativeAdDetails> getNativeAds(String tag) {
        return new ArrayList<>(nativeAds);
    }
}
