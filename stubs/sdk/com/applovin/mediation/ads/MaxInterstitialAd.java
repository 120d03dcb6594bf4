// Stand-in for the AppLovin MAX SDK: an interstitial. It loads no content; shown, it is an empty
// full-screen window that closes at once, and each load shows once.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import stub.sdk.EmptyFullScreenAd;

public class MaxInterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final Activity activity;
    private final MaxAd ad = new MaxAd() {
    };
    private MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            if (TextUtils.isEmpty(adUnitId) || activity == null) {
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, new MaxError() {
                    });
                }
                return;
            }
            // Unlike the AppLovin MAX SDK, which requests an ad over the network and can fail,
            // here any non-empty unit id with an activity counts as loaded.
            ready = true;
            if (listener != null) {
                listener.onAdLoaded(ad);
            }
        });
    }

    public void showAd() {
        if (!ready) {
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onAdDisplayFailed(ad, new MaxError() {
                    });
                }
            });
            return;
        }
        ready = false;
        EmptyFullScreenAd.show(activity, () -> {
            if (listener != null) {
                listener.onAdDisplayed(ad);
            }
        }, () -> {
            if (listener != null) {
                listener.onAdHidden(ad);
            }
        });
    }
}
